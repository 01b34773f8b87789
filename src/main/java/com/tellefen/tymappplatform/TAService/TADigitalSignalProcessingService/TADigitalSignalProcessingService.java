/*
 * Lets callers read and write equalizer properties of a device through the inherited
 * protocolAdapter, and passes whatever property updates come back to observers as equalizer
 * updates. Reads and writes go out by property type. Replies arrive later in didUpdateProperty,
 * which hands the map to each observer from a snapshot of the observer list.
 */
package com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService;

import android.content.Context;
import android.util.Log;

import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocol;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;
import com.tellefen.tymappplatform.TAService.TAService.TAService;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.util.ArrayList;
import java.util.HashMap;

public class TADigitalSignalProcessingService extends TAService<TADigitalSignalProcessingServiceObserver> {

    public TADigitalSignalProcessingService(Context context, TAProtocol.ProtocolType protocolType) {
        super(context, protocolType, null);
    }

    /**
     * Requests a single property; the value is not returned here but arrives later through
     * didUpdateProperty.
     */
    public void equalizer(TASystem device, TAPropertyType type) {
        Log.d("DSPService", "equalizer");
        protocolAdapter.read(device, type);
    }

    /**
     * Batch form: all listed property types are requested in one adapter call.
     */
    public void equalizer(TASystem device, ArrayList<TAPropertyType> types) {
        Log.d("DSPService", "equalizer");
        protocolAdapter.read(device, types);
    }

    public void equalizer(TASystem device) {

    }

    public void startMonitorEqualizerOfSystem(TASystem device) {

    }

    /**
     * The value is handed to the adapter as is, and any reply arrives through didUpdateProperty.
     */
    public void writeEqualizer(TASystem device, TAPropertyType propertyType, Integer value) {
        protocolAdapter.write(device, propertyType, value);
    }

    public void stopMonitorEqualizerOfSystem(TASystem device) {

    }

    ////////////////////////////////////////////////////////////////////
    ///////////////////////////////Notifier/////////////////////////////
    ////////////////////////////////////////////////////////////////////
    private void notifyEqualizerUpdate(TASystem device, HashMap<TAPropertyType, Object> valueMap) {
        ArrayList<TADigitalSignalProcessingServiceObserver> observers;
        synchronized (this.observers) {
            observers = new ArrayList<TADigitalSignalProcessingServiceObserver>(this.observers);
        }
        for (TADigitalSignalProcessingServiceObserver o : observers) {
            o.didUpdateEqualizer(device, valueMap);
        }
    }
    @Override
    public void didUpdateProperty(TASystem device, HashMap<TAPropertyType, Object> valueMap) {

        // A null map is dropped; any other map is forwarded whole, whatever property types it
        // holds.
        if (valueMap == null) return;
        notifyEqualizerUpdate(device, valueMap);
        // 返回到上游的observer
    }
}
