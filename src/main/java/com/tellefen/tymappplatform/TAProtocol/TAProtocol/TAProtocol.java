/*
 * Base for transport protocols that keep a list of TAProtocolObserver listeners and relay events
 * to them. Because it implements TAProtocolObserver itself, a lower layer can register a protocol
 * as an observer, and each event it receives is passed on to every listener registered here.
 * Registration, removal and notification all synchronize on the observers list, but notifications
 * iterate over a copy taken under that lock.
 */
package com.tellefen.tymappplatform.TAProtocol.TAProtocol;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public abstract class TAProtocol implements TAProtocolObserver {

    protected Context context;
    /**
     * Every method here locks this list itself before reading or changing it.
     */
    protected ArrayList observers = new ArrayList();

    public TAProtocol (Context c){
        context = c;
    }

    public enum ProtocolType{
        BLE,
        HTTP,
        ALLPLAY
    }

    /**
     * Connection states passed to onConnectionState; the operation codes below reuse the same
     * numbers, e.g. 0 is both connected and read success, so a code is read according to the
     * callback that carries it.
     */
    public static final int kDeviceStatusConnected = 0;
    public static final int kDeviceStatusDisconnected = 1;
    public static final int kDeviceStatusTimeout = 2;
    public static final int kDeviceStatusError = -1;
    public static final int kDeviceReadSuccess = 0;
    public static final int kDeviceReadFailed = 1;
    public static final int kDeviceWriteSuccess = 2;
    public static final int kDeviceWriteFailed = 3;
    public static final int kDeviceSubscribeSuccess = 4;
    public static final int kDeviceSubscribeFailed = 5;
    public static final int kDeviceUnsubscribeSuccess = 6;
    public static final int kDeviceUnsubscribeFailed = 7;
    public static final int kDeviceDataChangedSuccess = 8;

    /**
     * 注册观测者，重复注册将被忽略
     * @param observer  观测对象
     */
    public void registerObserver(TAProtocolObserver observer){
        if (observer == null){
            return;
        }

        // contains uses equals, so an observer equal to one already present is not added a second
        // time.
        synchronized (observers){
            if(!observers.contains(observer)){
                observers.add(observer);
            }
        }
    }

    public void unregisterObserver(TAProtocolObserver observer){
        if (observer == null){
            return;
        }
        synchronized (observers){
            // indexOf also matches by equals; at most one entry is removed, which, given the
            // duplicate check in registerObserver, is the only one.
            int index = observers.indexOf(observer);
            if(index != -1){
                observers.remove(index);
            }
        }
    }
    public void unregisterAll(){
        synchronized (observers){
            observers.clear();
        }
    }

    /**
     * Copies the list under the lock so callbacks run without holding it; an observer that
     * registers or unregisters during a callback changes the live list, not the copy being
     * iterated, and the change takes effect from the next event.
     */
    private ArrayList<TAProtocolObserver> snapshotObservers() {
        synchronized (observers) {
            return new ArrayList<TAProtocolObserver>(observers);
        }
    }

    @Override
    public void didDiscoverDevice(TASystem system, int rssi) {
        for (TAProtocolObserver observer : snapshotObservers()) {
            Log.d("TAProtocol", "didDiscoverDevice: " + TAProtocol.this.getClass().getSimpleName() + " Ob:" + observer.getClass().getSimpleName());
            observer.didDiscoverDevice(system, rssi);
        }
    }

    @Override
    public void onUpdateRssi(TASystem system, int rssi) {
        for (TAProtocolObserver observer : snapshotObservers()) {
            observer.onUpdateRssi(system, rssi);
        }
    }

    @Override
    public void onOperationResult(TASystem system, String action, Object value, int code) {
        for (TAProtocolObserver observer : snapshotObservers()) {
            observer.onOperationResult(system,action, value,code);
        }
    }


    @Override
    public void onConnectionState(TASystem system, int state) {
        for (TAProtocolObserver observer : snapshotObservers()) {
            Log.d("TAProtocol", "onConnectionState: " + TAProtocol.this.getClass().getSimpleName() + " Ob:" + observer.getClass().getSimpleName());
            observer.onConnectionState(system, state);
        }
    }
}
