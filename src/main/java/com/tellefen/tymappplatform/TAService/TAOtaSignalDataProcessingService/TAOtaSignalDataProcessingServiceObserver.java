/*
 * Callbacks fired by the OTA processing service for raw OTA bytes, write acknowledgements, STV2
 * write and finish replies with the full property map, and STM2 errors. It also covers write
 * failures, whose flag the service always sets to false.
 */
package com.tellefen.tymappplatform.TAService.TAOtaSignalDataProcessingService;

import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;
import com.tellefen.tymappplatform.TAService.TAService.TAServiceObserver;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.util.HashMap;

public interface TAOtaSignalDataProcessingServiceObserver extends TAServiceObserver {
    void didUpdateOtaData(TASystem device, byte[] values);

    void didWriteSuccess(TASystem device, byte[] data);

    void didSTV2WriteSuccess(TASystem device, HashMap<TAPropertyType, Object> property);

    void didSTV2FinishSuccess(TASystem device, HashMap<TAPropertyType, Object> property);

    void didSTM2OTAError(TASystem device, HashMap<TAPropertyType, Object> property);

    void didWriteFail(boolean result);

}
