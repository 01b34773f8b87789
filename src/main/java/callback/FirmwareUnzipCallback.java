package callback;

import java.io.File;

import app.common.UnzipCallback;

/**
 * An unzip listener that takes the extracted folder onOutputDir and ignores progress.
 */
public interface FirmwareUnzipCallback extends UnzipCallback {
    void onOutputDir(File outputDir);

    @Override
    default void onSuccess(File outputDir) {
        onOutputDir(outputDir);
    }

    @Override
    default void onProgress(int progress) {
    }
}
