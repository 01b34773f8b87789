/*
 * Extends the observer-forwarding TAProtocol with the device operations a concrete transport
 * supplies. Only getConnectList and refresh must be implemented; the other operations default to
 * doing nothing, connect and both startScan forms report false, and status reports 1, the value of
 * TAProtocol.kDeviceStatusDisconnected.
 */
package com.tellefen.tymappplatform.TAProtocol.TAProtocol;

import android.content.Context;

import java.util.List;
import java.util.UUID;

public abstract class TAInterfaceProtocol extends TAProtocol{

    public TAInterfaceProtocol(Context c) {
        super(c);
    }
    public abstract List<TASystem> getConnectList(TASystem system);
    public abstract boolean refresh(TASystem system);
    public boolean connect(TASystem system) {return false;}
    public void disconnect(TASystem system) {}
    public void unregisterObserver(TASystem system){}
    public int status(TASystem system) {return 1;}
    public boolean startScan() {return false;}
    public boolean startScan(UUID[] services) {return false;}
    public void stopScan() {}
    public void readRssi(TASystem system){}
    public void execute(TASystem system,TACommand operation){}
    public void close(TASystem system){}
}
