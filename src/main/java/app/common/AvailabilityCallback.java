package app.common;

import com.melrerex.svs.utils.FirmwareUpdateAvailableState;

/**
 * Answer of the firmware-update permission check: a state, or a failure to ask the server.
 */
public interface AvailabilityCallback {
    void onAvailableState(FirmwareUpdateAvailableState state);

    void onFailure();
}
