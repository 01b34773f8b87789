/*
 * Callbacks an adapter raises for app-level events: discovery with signal strength, connection
 * changes, RSSI updates, and results of property read, write, subscribe and unsubscribe, each
 * result carrying a TAErrorCode and a message. TAProtocolAdapter both implements this interface
 * and fans each call out to its own registered observers.
 */
package com.tellefen.tymappplatform.TAProtocol.TAProtocol;

import com.tellefen.tymappplatform.utils.TACommonDefinitions;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.util.HashMap;

public interface TAProtocolAdapterObserver {

    void didDiscoverSystem(TASystem system, int rssi);

    void didConnectionStateChanged(TASystem system, int state);

    void didUpdateRssi(TASystem device, int rssi);

    void didRead(TASystem system, HashMap<TAPropertyType, Object> data, TACommonDefinitions.TAErrorCode status, String message);

    void didWrite(TASystem system, TAPropertyType property, Object data, TACommonDefinitions.TAErrorCode status, String message);

    void didUpdateProperty(TASystem system, HashMap<TAPropertyType, Object> data);

    void didSubscribe(TASystem system, TAPropertyType property, TACommonDefinitions.TAErrorCode status, String message);

    void didUnSubscribe(TASystem system, TAPropertyType property, TACommonDefinitions.TAErrorCode status, String message);
}
