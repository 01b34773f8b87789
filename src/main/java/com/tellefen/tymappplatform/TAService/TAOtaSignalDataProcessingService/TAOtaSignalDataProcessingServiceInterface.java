/*
 * Declares OTA control calls for a device: checking OTA status, subscribing or unsubscribing to
 * it, and starting or stopping a firmware update from a file.
 */
package com.tellefen.tymappplatform.TAService.TAOtaSignalDataProcessingService;

import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;

import java.io.File;

public interface TAOtaSignalDataProcessingServiceInterface {

    void checkOTAStatus(TASystem device);

    void subscribeOTAStatue(TASystem device);

    void unSubscribeOTAStatue(TASystem device);

    void startOtaUpdate(TASystem device, File firmwareData, String firmwareDataType);

    void stopOtaUpdate(TASystem otaDevice);
}
