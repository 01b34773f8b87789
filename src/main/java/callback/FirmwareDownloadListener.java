package callback;

import java.io.File;

import app.common.ProfileRepository;

/**
 * A download listener that names the finished file onSuccess.
 */
public interface FirmwareDownloadListener extends ProfileRepository {
    void onSuccess(File downloadFile);

    @Override
    default void onComplete(File downloadFile) {
        onSuccess(downloadFile);
    }
}
