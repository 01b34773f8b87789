/*
 * Callback through which the signal-processing service passes on each non-null property update
 * map, unchanged, as an equalizer update.
 */
package com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService;

import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;
import com.tellefen.tymappplatform.TAService.TAService.TAServiceObserver;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.util.HashMap;

public interface TADigitalSignalProcessingServiceObserver extends TAServiceObserver {
    void didUpdateEqualizer(TASystem device, HashMap<TAPropertyType, Object> valueMap);
}
