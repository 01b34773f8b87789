/*
 * Connects volume requests from the app to the protocol adapter, and volume updates from the
 * adapter back to registered TAPlayControlServiceObserver instances. volume and writeVolume return
 * nothing. A value reaches observers only when the adapter calls didUpdateProperty with a map that
 * holds a Volume entry. Observers are notified from a copy of the shared observers list.
 */
package com.tellefen.tymappplatform.TAService.TAPlayControlService;

import android.content.Context;
import android.util.Log;

import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocol;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;
import com.tellefen.tymappplatform.TAService.TAService.TAService;
import com.tellefen.tymappplatform.utils.TACommonDefinitions;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.util.ArrayList;
import java.util.HashMap;

public class TAPlayControlService extends TAService<TAPlayControlServiceObserver> {

    public TAPlayControlService(Context context, TAProtocol.ProtocolType protocolType){
        // A null config is passed, so the adapter is generated for the protocol type alone.
        super(context,protocolType,null);
    }

    public void volume(TASystem system){
        protocolAdapter.read(system, TAPropertyType.Volume);
    }

    public void writeVolume(TASystem system,Integer volume){
        protocolAdapter.write(system, TAPropertyType.Volume, volume);
    }

    /**
     * The copy is taken under the list's own lock, the same lock the registration methods use.
     * Callbacks then run outside the lock, so an observer may register or unregister during a
     * callback without disturbing the loop.
     */
    private void notifyVolumeObservers(TASystem system, int value){
        ArrayList<TAPlayControlServiceObserver> observersCopy;
        synchronized (observers) {
            observersCopy = new ArrayList<TAPlayControlServiceObserver>(observers);
        }
        for(TAPlayControlServiceObserver observer: observersCopy){
            observer.didUpdateVolume(system,value);
        }
    }

    // protocol observer
    @Override
    public void didUpdateProperty(TASystem system, HashMap<TAPropertyType, Object> property){

        Log.d("TAPlayControlService","didUpdateProperty");
        if(property == null){
            return;
        }

        TAPropertyType type = null;

        if(property.containsKey(TAPropertyType.Volume)){
            type = TAPropertyType.Volume;
            short value = 0;
            try{
                // If the entry is not a Short, or is null, the cast or the unboxing throws. The
                // stack trace is printed, value stays 0, and observers are still told the volume
                // is 0.
                value = (Short) property.get(type);
            }catch (Exception e){
                e.printStackTrace();
            }
            notifyVolumeObservers(system,value);
        }
    }

    /**
     * Subscription results are ignored by this service.
     */
    @Override
    public void didSubscribe(TASystem system, TAPropertyType type, TACommonDefinitions.TAErrorCode errorCode, String errorString){

    }

    @Override
    public void didUnSubscribe(TASystem system, TAPropertyType type, TACommonDefinitions.TAErrorCode errorCode, String errorString){

    }
}
