/*
 * Downloads a URL into a private app directory and reports progress, failure or the saved file
 * name through a callback interface. One lazily created instance holds a single OkHttpClient with
 * fixed timeouts. download enqueues the request, and the response handler streams the body to disk
 * in chunks of up to 2048 bytes, then closes both streams whatever the outcome. Callbacks run on
 * the client's worker thread, not the caller's.
 */
package app.common;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileDownloader {
    private final OkHttpClient client;
    /**
     * Created on the first getInstance call and returned from then on, so all downloads share one
     * client and its connection pool.
     */
    private static FileDownloader instance;

    public static FileDownloader getInstance() {
        if (instance == null) {
            instance = new FileDownloader();
        }

        return instance;
    }

    private FileDownloader () {
        // 超时设置（秒）
        client = new OkHttpClient().newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Takes the text after the last slash and drops any query string: "a/b/fw.bin?v=2" and
     * "a/b/fw.bin" both give "fw.bin".
     */
    private String fileNameFromUrl (String src) {
        if (src.contains("?")) {
            return src.substring(src.lastIndexOf("/") + 1, src.lastIndexOf("?"));
        } else {
            return src.substring(src.lastIndexOf("/") + 1);
        }
    }

    public void download(final Context context, final String url, final String folder, final DownloadCallback callback) {
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    // A non-2xx status is turned into an exception so the catch below reports it
                    // through onFailure instead of saving the error body as the file.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // contentLength is -1 when the size is unknown, and then the total > 0 check
                    // below suppresses every progress report.
                    long total = response.body().contentLength();
                    long sum = 0;
                    String fileName = fileNameFromUrl(url);
                    // getDir creates the folder if needed; Android places it, with an app_ prefix,
                    // inside the app's data directory.
                    File directory = context.getDir(folder, context.MODE_PRIVATE);
                    System.out.println(directory.getAbsolutePath());
                    File file = new File(directory, fileName);
                    System.out.println(file.getAbsolutePath());
                    fos = new FileOutputStream(file);
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        if (total > 0) {
                            // Percentage of bytes read so far, truncated: 512 of 2048 bytes gives
                            // 0.25 * 100 = 25.
                            int progress = (int) (sum * 1.0f / total * 100);
                            // 下载中
                            callback.onProgress(progress);
                        }
                    }
                    // onSuccess is called before the finally block closes the file stream.
                    fos.flush();
                    // 下载完成
                    callback.onSuccess(fileName);

                } catch (Exception e) {
                    callback.onFailure();

                } finally {
                    // Close errors are ignored, and the names from context.fileList are only
                    // printed.
                    try {
                        String[] fileList = context.fileList();
                        for (String fn : fileList) {
                            System.out.println(fn);
                        }
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    public interface DownloadCallback {
        void onFailure();
        void onProgress(int progress);
        void onSuccess(String fileName);
    }
}
