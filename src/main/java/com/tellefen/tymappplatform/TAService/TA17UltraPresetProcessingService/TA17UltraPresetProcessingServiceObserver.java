/*
 * Callbacks through which the preset service reports results: read delivers the extracted payload
 * bytes under the matched preset key, and write delivers a single result byte.
 */
package com.tellefen.tymappplatform.TAService.TA17UltraPresetProcessingService;

import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;
import com.tellefen.tymappplatform.TAService.TAService.TAServiceObserver;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.util.HashMap;

public interface TA17UltraPresetProcessingServiceObserver extends TAServiceObserver {
    void didRead17UltraPresetProperty(TASystem device, HashMap<TAPropertyType, Object> valueMap);
    void didWrite17UltraPresetProperty(TASystem device, HashMap<TAPropertyType, Object> valueMap);
}
