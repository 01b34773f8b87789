/*
 * Abstract base for services that sit between the app and one protocol adapter. The constructor
 * gets an adapter from the factory for the given protocol type and registers the service as its
 * observer. From then on, adapter events arrive through the no-op callbacks below, which
 * subclasses override. Subclasses keep their observers of type T in the shared observers list.
 * Registration guards that list with its own monitor, and subclasses copy it under the same
 * monitor before notifying. finalize detaches the service from the adapter.
 */
package com.tellefen.tymappplatform.TAService.TAService;

import android.content.Context;

import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocol;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocolAdapter;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocolAdapterObserver;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocolFactory;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;
import com.tellefen.tymappplatform.utils.TACommonDefinitions;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class TAService <T extends TAServiceObserver> implements TAProtocolAdapterObserver {

    /**
     * Raw list of registered observers, kept in registration order. Every access locks on this
     * list object, and subclasses treat its elements as their own observer type.
     */
    protected ArrayList observers = new ArrayList();
    protected Context context;
    protected TAProtocol.ProtocolType protocolType;
    /**
     * Set once in the constructor; subclasses route every command through it.
     */
    protected TAProtocolAdapter protocolAdapter;

    @Override
    protected void finalize() throws Throwable {
        // A finalizer can run on an object whose constructor threw before the adapter was
        // assigned, so the null check keeps finalize from failing in that case.
        if(protocolAdapter !=null) {
            protocolAdapter.unregisterObserver(this);
        }
        super.finalize();
    }

    public TAService(Context context, TAProtocol.ProtocolType protocolType, HashMap<String, Object> config){
        this.context = context;
        this.protocolType = protocolType;

        try {
            // If generation throws, construction fails with an IllegalStateException carrying the cause.
            // Every method that reads or writes through it depends on this step succeeding.
            protocolAdapter = TAProtocolFactory.getInstance().generateProtocol(context,protocolType,config);
            // 关联service和protocol adapter
            protocolAdapter.registerObserver(this);

        } catch (NoSuchMethodException e) {
            // Each of the five reflection-related failures is wrapped the same way, with the
            // protocol type in the message.
            throw new IllegalStateException("Failed to generate protocol adapter for " + protocolType, e);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("Failed to generate protocol adapter for " + protocolType, e);
        } catch (InstantiationException e) {
            throw new IllegalStateException("Failed to generate protocol adapter for " + protocolType, e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Failed to generate protocol adapter for " + protocolType, e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Failed to generate protocol adapter for " + protocolType, e);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //       Manage observer registration list
    //////////////////////////////////////////////////////////////////////////////////////
    /**
     * Registers an observer to receive callbacks when events occur.
     */
    public void registerObserver(T observer) {
        // Null is rejected before the lock is taken. A second registration of an equal observer
        // throws instead of adding a duplicate, so each observer gets one callback per event.
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized(observers) {
            if (observers.contains(observer)) {
                throw new IllegalStateException("Observer " + observer + " is already registered.");
            }
            observers.add(observer);
        }
    }

    /**
     * Unregisters an observer that previously registered to receive callbacks when events occur.
     */
    public void unregisterObserver(T observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized(observers) {
            // indexOf matches by equals. Since registration forbids duplicates, removing at this
            // index removes the only occurrence.
            int index = observers.indexOf(observer);
            if (index == -1) {
                throw new IllegalStateException("Observer " + observer + " was not registered.");
            }
            observers.remove(index);
        }
    }

    /**
     * Unregisters all observers
     */
    public void unregisterAll() {
        // Only the observer list is cleared. The service stays registered with the adapter, so
        // adapter callbacks still arrive and simply reach no one.
        synchronized(observers) {
            observers.clear();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //       protocol adapter observers callback functions; default do nothing
    //////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void didDiscoverSystem(TASystem system, int rssi){
    }

    @Override
    public void didUpdateProperty(TASystem system,HashMap<TAPropertyType, Object> property){
    }

    @Override
    public void didRead(TASystem system,HashMap<TAPropertyType, Object> property,TACommonDefinitions.TAErrorCode errorCode,String errorString){
    }

    @Override
    public void didWrite(TASystem system, TAPropertyType type, Object value, TACommonDefinitions.TAErrorCode errorCode, String errorString){
    }

    @Override
    public void didConnectionStateChanged(TASystem system, int state){
    }

    @Override
    public void didUpdateRssi(TASystem system, int rssi){
    }

    @Override
    public void didSubscribe(TASystem system, TAPropertyType type, TACommonDefinitions.TAErrorCode errorCode, String errorString){
    }

    @Override
    public void didUnSubscribe(TASystem system, TAPropertyType type, TACommonDefinitions.TAErrorCode errorCode, String errorString){
    }
}
