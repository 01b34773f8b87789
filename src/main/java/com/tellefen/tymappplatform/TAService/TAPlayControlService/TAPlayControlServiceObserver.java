/*
 * Callback that TAPlayControlService calls with the system and its newly reported volume.
 */
package com.tellefen.tymappplatform.TAService.TAPlayControlService;

import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;
import com.tellefen.tymappplatform.TAService.TAService.TAServiceObserver;

public interface TAPlayControlServiceObserver extends TAServiceObserver {
    void didUpdateVolume(TASystem system,int volume);
}
