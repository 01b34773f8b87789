/*
 * Hands out one TAProtocolAdapter per ProtocolType from a lazily created singleton. The first
 * request for a type builds the adapter by reflection and caches it; later requests return that
 * same instance and only refresh its configuration.
 */
package com.tellefen.tymappplatform.TAProtocol.TAProtocol;

import android.content.Context;
import android.util.Log;

import com.tellefen.tymappplatform.TAProtocol.TABluetoothLowEnergy.Proxy.TABluetoothLowEnergyProxy;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class TAProtocolFactory {

    private static String tag = TAProtocolFactory.class.getSimpleName();
    private static TAProtocolFactory instance = null;
    /**
     * Keyed by ProtocolType; only successfully built adapters are stored, so an unsupported type
     * is never cached.
     */
    private HashMap adapters = new HashMap();

    private TAProtocolFactory() {
        Log.d(tag, "TAProtocolFactory create");
    }

    public static TAProtocolFactory getInstance() {
        synchronized (TAProtocolFactory.class) {

            if (instance == null) {
                instance = new TAProtocolFactory();
            }
        }
        return instance;
    }

    @Override
    protected void finalize() throws Throwable {
        Log.d(tag, "finalize()");
        super.finalize();
    }

    public TAProtocolAdapter generateProtocol(Context context, TAProtocol.ProtocolType protocolType, HashMap<String, Object> config) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

        TAProtocolAdapter adapter = (TAProtocolAdapter) adapters.get(protocolType);
        Class protocolClass = null;

        if (adapter != null) {

            // A null config keeps the adapter's current map; the context passed on a repeat call
            // is ignored, because the cached adapter keeps the one it was built with.
            if (config != null) {
                adapter.setConfig(config);
            }
            return adapter;
        }
        /**
         * 每种协议类型只创建一个适配器
         * 此处调用时，只需给定 协议类型 和 config就可
         */
        switch (protocolType) {
            case BLE:
                protocolClass = TABluetoothLowEnergyProxy.class;
                break;

            default:
                break;
        }
        // Only BLE maps to a class; HTTP and ALLPLAY reach this point with null, and the caller
        // gets null back.
        if (protocolClass == null) {
            return null;
        }
        // The adapter class needs a public (Context, HashMap) constructor; any failure propagates
        // as one of the declared reflection exceptions and nothing is cached.
        Constructor constructor = protocolClass.getConstructor(Context.class, HashMap.class);
        adapter = (TAProtocolAdapter) constructor.newInstance(context, config);

        adapters.put(protocolType, adapter);

        return adapter;
    }

}
