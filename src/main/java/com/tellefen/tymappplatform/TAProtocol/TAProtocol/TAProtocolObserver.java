/*
 * Low-level protocol events: discovery, connection state, RSSI, and operation results whose code
 * uses TAProtocol's status constants.
 */
package com.tellefen.tymappplatform.TAProtocol.TAProtocol;

public interface TAProtocolObserver {

    public void didDiscoverDevice(TASystem system, int rssi);

    public void onConnectionState(TASystem system, int state);

    public void onUpdateRssi(TASystem system, int rssi);

    public void onOperationResult(TASystem system, String action, Object value, int code);
}
