/*
 * Base for adapters that expose property-level operations (scan, connect, read, write, subscribe,
 * rename, STM2 mode checks) as abstract methods and relay results to registered
 * TAProtocolAdapterObserver listeners. It implements TAProtocolAdapterObserver itself, so each did
 * callback it receives is passed to every registered observer in registration order. Subclasses
 * receive a Context and a configuration map at construction; TAProtocolFactory may later replace
 * the map through setConfig when it hands out a cached adapter.
 */
package com.tellefen.tymappplatform.TAProtocol.TAProtocol;

import android.content.Context;

import com.tellefen.tymappplatform.utils.TACommonDefinitions;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public abstract class TAProtocolAdapter implements TAProtocolAdapterObserver {
    protected Context context;
    /**
     * setConfig swaps the reference rather than merging, so code that reads this field at use time
     * sees the newest map, while a reference kept earlier still points at the old one.
     */
    protected HashMap config;
    protected ArrayList observers = new ArrayList();

    public TAProtocolAdapter(Context c, HashMap<String, Object> config) {
        this.context = c;
        this.config = config;
    }

    /**
     * 注册观测者，重复注册将被忽略
     *
     * @param observer 观测对象
     */
    public void registerObserver(TAProtocolAdapterObserver observer) {

        // Null is ignored rather than stored, so the forwarding loops never meet a null entry
        // added through this method.
        if (observer == null) {
            return;
        }

        synchronized (observers) {

            // The duplicate check uses equals, so one observer registered twice is still notified
            // once per event.
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public void unregisterObserver(TAProtocolAdapterObserver observer) {

        if (observer == null) {
            return;
        }

        synchronized (observers) {

            // The match is by equals; at most one entry is removed.
            int index = observers.indexOf(observer);

            if (index != -1) {

                observers.remove(index);
            }
        }
    }

    public void unregisterAll() {
        synchronized (observers) {
            observers.clear();
        }
    }

    @Override
    public void didDiscoverSystem(TASystem system, int rssi) {
        // The lock is held for the whole loop, so register, unregister and unregisterAll called
        // from other threads wait until every observer has been called for this event; the other
        // forwarding methods below work the same way.
        synchronized (observers) {
            for (TAProtocolAdapterObserver o : (ArrayList<TAProtocolAdapterObserver>) (observers)) {
                o.didDiscoverSystem(system, rssi);
            }
        }
    }

    @Override
    public void didConnectionStateChanged(TASystem system, int state) {
        synchronized (observers) {
            for (TAProtocolAdapterObserver o : (ArrayList<TAProtocolAdapterObserver>) observers) {
                o.didConnectionStateChanged(system, state);
            }
        }
    }

    @Override
    public void didUpdateRssi(TASystem system, int rssi) {
        synchronized (observers) {
            for (TAProtocolAdapterObserver o : (ArrayList<TAProtocolAdapterObserver>) observers) {
                o.didUpdateRssi(system, rssi);
            }

        }
    }

    @Override
    public void didRead(TASystem system, HashMap<TAPropertyType, Object> data, TACommonDefinitions.TAErrorCode status, String message) {
        synchronized (observers) {
            for (TAProtocolAdapterObserver o : (ArrayList<TAProtocolAdapterObserver>) observers) {
                o.didRead(system, data, status, message);
            }
        }
    }

    @Override
    public void didWrite(TASystem system, TAPropertyType property, Object value, TACommonDefinitions.TAErrorCode status, String message) {
        synchronized (observers) {
            for (TAProtocolAdapterObserver o : (ArrayList<TAProtocolAdapterObserver>) observers) {
                o.didWrite(system, property, value, status, message);
            }
        }
    }

    @Override
    public void didUpdateProperty(TASystem system, HashMap<TAPropertyType, Object> data) {
        synchronized (observers) {
            for (TAProtocolAdapterObserver o : (ArrayList<TAProtocolAdapterObserver>) observers) {
                o.didUpdateProperty(system, data);
            }
        }
    }

    @Override
    public void didSubscribe(TASystem system, TAPropertyType property, TACommonDefinitions.TAErrorCode status, String message) {
        synchronized (observers) {
            for (TAProtocolAdapterObserver o : (ArrayList<TAProtocolAdapterObserver>) observers) {
                o.didSubscribe(system, property, status, message);
            }
        }
    }

    @Override
    public void didUnSubscribe(TASystem system, TAPropertyType property, TACommonDefinitions.TAErrorCode status, String message) {
        synchronized (observers) {
            for (TAProtocolAdapterObserver o : (ArrayList<TAProtocolAdapterObserver>) observers) {
                o.didUnSubscribe(system, property, status, message);
            }
        }
    }
    /**
     * 设置配置
     */
    public void setConfig(HashMap<String, Object> config) {
        // Null is accepted and stored here; TAProtocolFactory only calls this with a non-null map.
        this.config = config;
    }

    /**
     * Each abstract operation names its target by TASystem, whose equality depends only on the
     * device address.
     */
    public abstract void close(TASystem system);

    public abstract boolean connect(TASystem system);

    public abstract void disconnect(TASystem system);

    public abstract boolean refresh(TASystem system);

    public abstract int status(TASystem system);

    public abstract boolean systemIsSTM2(TASystem system);
    public abstract boolean systemInSTM2StandardMode(TASystem system);
    public abstract boolean systemInSTM2DFUMode(TASystem system);
    public abstract void rename(TASystem system, String newName);

    public abstract boolean startScan();

    public abstract boolean startScan(UUID[] services);

    public abstract void stopScan();

    public abstract void readRssi(TASystem system);

    public abstract void read(TASystem system, ArrayList<TAPropertyType> properties);
    public abstract void read(TASystem system, TAPropertyType property);

    public abstract void write(TASystem system, TAPropertyType property, Object data);

    public abstract void subscribe(TASystem system, TAPropertyType property);

    public abstract void unSubscribe(TASystem system, TAPropertyType property);


}
