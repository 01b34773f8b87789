/*
 * Callbacks from TASystemService, each naming the TASystem concerned: discovery with signal
 * strength, connection status, brightness, preset names indexed 1 to 3, and RSSI updates.
 */
package com.tellefen.tymappplatform.TAService.TASystemService;

import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;
import com.tellefen.tymappplatform.TAService.TAService.TAServiceObserver;

public interface TASystemServiceObserver  extends TAServiceObserver {

    void didDiscoverSystem(TASystem system, int rssi);

    void didConnectionStateChanged(TASystem system, int status);

    void didUpdateBrightness(TASystem system, int brightness);

    void didUpdatePresetName(TASystem system, int index, String name);

    void didUpdateRssi(TASystem system, int rssi);
}
