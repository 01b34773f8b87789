package app.common;

import java.io.File;

/**
 * Hears how a firmware zip extraction goes: progress in percent, an error text, or the folder.
 */
public interface UnzipCallback {
    void onError(String msg);

    void onProgress(int progress);

    void onSuccess(File outputDir);
}
