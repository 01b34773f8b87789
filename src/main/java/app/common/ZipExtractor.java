/*
 * Extracts a zip archive into a folder with zip4j running the work on its own thread, while a
 * second thread polls the progress monitor every 5 ms and reports to an optional Handler. Messages
 * are 10000 at start, 10001 carrying PERCENT, 10002 when done and 10003 carrying ERROR; when
 * isDeleteSuccess is set the archive is deleted after success or error.
 */
package app.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.progress.ProgressMonitor;

import net.lingala.zip4j.exception.ZipException;

public abstract class ZipExtractor {
    public static void extractZip(final File file, String destPath, final Handler handler, final boolean isDeleteSuccess) throws ZipException {
        final ProgressMonitor progressMonitor;
        ZipFile zipFile = new ZipFile(file);
        // Entry names are decoded as GBK, so archives whose names use that encoding extract with
        // the right file names.
        zipFile.setCharset(java.nio.charset.Charset.forName("GBK"));
        // An invalid archive throws here, before the polling thread starts, so no messages are
        // sent.
        if (!zipFile.isValidZipFile()) {
            throw new ZipException("exception!");
        }
        File dirPath = new File(destPath);
        if (dirPath.isDirectory() && !dirPath.exists()) {
            dirPath.mkdir();
        }
        if (zipFile.isEncrypted()) {
            zipFile.setPassword("ZIP_PASSWORD_PLACEHOLDER".toCharArray());
        }
        progressMonitor = zipFile.getProgressMonitor();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (handler != null) {
                        handler.sendEmptyMessage(10000);
                        while (true) {
                            // Polls every 5 ms; the loop ends when percent reaches 100 or the
                            // extraction reports an error.
                            Thread.sleep(5);
                            int percent = progressMonitor.getPercentDone();
                            // A percent of 0 is not sent, and an unchanged percent is sent again
                            // on every poll.
                            if (percent > 0) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("PERCENT", percent);
                                Message msg = new Message();
                                msg.what = 10001;
                                msg.setData(bundle);
                                handler.sendMessage(msg);
                            }
                            if (percent >= 100) {
                                break;
                            }
                            if (progressMonitor.getResult() == ProgressMonitor.Result.ERROR) {
                                Exception ex = progressMonitor.getException();
                                // Rethrown as InterruptedException so the catch below sends 10003
                                // with the cause's message, or null when the monitor holds no
                                // exception.
                                throw new InterruptedException(ex != null ? ex.getMessage() : null);
                            }
                        }
                        handler.sendEmptyMessage(10002);
                        if (isDeleteSuccess) {
                            file.delete();
                            return;
                        }
                        return;
                    }
                    // Without a handler the thread only waits for completion or an error and then
                    // deletes the file, so the archive is not removed while percent is below 100
                    // unless an error is reported.
                    if (isDeleteSuccess) {
                        while (progressMonitor.getPercentDone() < 100
                                && progressMonitor.getResult() != ProgressMonitor.Result.ERROR) {
                            Thread.sleep(5);
                        }
                        file.delete();
                    }
                } catch (InterruptedException e) {
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("ERROR", e.getMessage());
                    Message errMsg = new Message();
                    errMsg.what = 10003;
                    errMsg.setData(bundle2);
                    handler.sendMessage(errMsg);
                    e.printStackTrace();
                    if (isDeleteSuccess) {
                        file.delete();
                    }
                } catch (Throwable th) {
                    if (isDeleteSuccess) {
                        file.delete();
                    }
                    throw th;
                }
            }
        }).start();
        // Runs extraction on zip4j's own thread, so extractAll returns without waiting; progress
        // and errors reach the caller through the handler messages.
        zipFile.setRunInThread(true);
        zipFile.extractAll(destPath);
    }
}
