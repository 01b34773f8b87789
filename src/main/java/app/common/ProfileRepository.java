package app.common;

import java.io.File;

/**
 * Hears how a file download goes: progress in percent, an error text, or the finished file.
 */
public interface ProfileRepository {
    void onProgress(int progress);

    void onError(String msg);

    void onComplete(File downloadFile);
}
