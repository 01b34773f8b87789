/*
 * Exposes system discovery, connection, property read/write and preset commands, passing each
 * straight to the protocol adapter. It turns adapter callbacks into TASystemServiceObserver
 * notifications. Two synchronized lists record systems seen during discovery and systems reported
 * as connected. getInstance caches one service per protocol type in a static map, and cleanup
 * empties both lists and that whole map. Notifications copy the observers list under its lock and
 * call observers outside it.
 */
package com.tellefen.tymappplatform.TAService.TASystemService;

import android.content.Context;
import android.util.Log;

import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocol;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;
import com.tellefen.tymappplatform.TAService.TAService.TAService;
import com.tellefen.tymappplatform.utils.TACommonDefinitions;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class TASystemService extends TAService<TASystemServiceObserver> {
    /**
     * Static cache keyed by protocol type and shared by all instances. cleanup on any instance
     * clears it for every protocol type.
     */
    private static HashMap instances = new HashMap();
    public  enum TASystemServicePowerStatus {
        Unknown,
        Off,
        On,
        StandbyLow,
        StandbyHigh;
    }

    /**
     * Discovered systems in order of first discovery, with no two equal entries. getSystemList
     * hands out this live list.
     */
    private final List systemList = Collections.synchronizedList(new ArrayList());
    /**
     * Maintained from connection-state callbacks. add does not check for duplicates, so two
     * state-0 callbacks for one system add it twice, while a state-1 callback removes only one
     * occurrence.
     */
    private final List connectedSystems = Collections.synchronizedList(new ArrayList());

    /**
     * context and config are used only when the first service for this protocol type is created;
     * later calls return the cached service and ignore them. The public constructors bypass the
     * cache.
     */
    public static TASystemService getInstance(Context context, TAProtocol.ProtocolType protocolType, HashMap<String, Object> config) {
        TASystemService instance = (TASystemService) instances.get(protocolType);
        if (instance == null) {
            instance = new TASystemService(context, protocolType, config);
            instances.put(protocolType, instance);
        }
        return instance;
    }

    public TASystemService(Context context, TAProtocol.ProtocolType protocolType, HashMap<String, Object> config) {
        super(context, protocolType,config);
    }

    public TASystemService(Context context, TAProtocol.ProtocolType protocolType) {
        super(context, protocolType,null);
    }

    /**
     * Each list is cleared under its own lock. After clearing the static cache, the next
     * getInstance builds a new service with a new adapter, while this instance stays registered
     * with its adapter.
     */
    public void cleanup() {
        synchronized (systemList) {
            systemList.clear();
        }
        synchronized (connectedSystems) {
            connectedSystems.clear();
        }
        instances.clear();
    }

    public void resetToFactory(TASystem system){
        // The value is null; the property type alone names the command.
        protocolAdapter.write(system, TAPropertyType.FactoryReset,null);
    }

    public void resetMenu(TASystem system, TAPropertyType menuType){
        // Any property type given is written with a null value; there is no check that it is a
        // menu type.
        protocolAdapter.write(system,menuType,null);
    }
    public void renameDevice(TASystem system, String newName){
        protocolAdapter.rename(system, newName);
    }

    public boolean refreshSystem(TASystem system){
        return protocolAdapter.refresh(system);
    }

    public boolean startScanSystems(){
        return protocolAdapter.startScan();
    }

    public void stopScanSystems(){
        protocolAdapter.stopScan();
    }

    public boolean connectToSystem(TASystem system){
        return protocolAdapter.connect(system);
    }

    public void closeSystem(TASystem system){
        protocolAdapter.close(system);
    }

    public void disconnectToSystem(TASystem system){
        protocolAdapter.disconnect(system);
    }

    public void readRssi(TASystem system){
        protocolAdapter.readRssi(system);
    }

    public void writeProperty(TASystem system,TAPropertyType type, Object value){
        protocolAdapter.write(system,type, value);
    }

    public void readProperty(TASystem system,TAPropertyType type){
        protocolAdapter.read(system,type);
    }

    public void readProperty(TASystem system,ArrayList<TAPropertyType> types){
        protocolAdapter.read(system,types);
    }

    /**
     * Indices 1 to 3 map to PresetName1 to PresetName3, and any other index returns without
     * reading. For example, index 2 reads PresetName2 and index 4 does nothing. The initial
     * Display value is never used.
     */
    public void readPresetName(TASystem system, int index){

        TAPropertyType type = TAPropertyType.Display;
        switch (index){
            case 1:
                type = TAPropertyType.PresetName1;
                break;
            case 2:
                type = TAPropertyType.PresetName2;
                break;
            case 3:
                type = TAPropertyType.PresetName3;
                break;
            default:
                return;
        }
        protocolAdapter.read(system, type);
    }

    /**
     * Uses the same 1 to 3 mapping as readPresetName; a name for any other index is dropped
     * without notice.
     */
    public void writePresetName(TASystem system, int index, String name){
        TAPropertyType type = TAPropertyType.Display;
        switch (index){
            case 1:
                type = TAPropertyType.PresetName1;
                break;
            case 2:
                type = TAPropertyType.PresetName2;
                break;
            case 3:
                type = TAPropertyType.PresetName3;
                break;
            default:
                return;
        }
        protocolAdapter.write(system, type, name);
    }

    /**
     * Accepts indices 1 to 4, one more than saveToPreset, and writes the index itself as the
     * value. For example, loadPreset(s, 4) writes Preset4Load with value 4, while index 0 or 5
     * writes nothing.
     */
    public void loadPreset(TASystem system,int index){
        TAPropertyType type = TAPropertyType.Display;
        switch (index){
            case 1:
                type = TAPropertyType.Preset1Load;
                break;
            case 2:
                type = TAPropertyType.Preset2Load;
                break;
            case 3:
                type = TAPropertyType.Preset3Load;
                break;
            case 4:
                type = TAPropertyType.Preset4Load;
                break;
            default:
                return;
        }
        protocolAdapter.write(system, type, index);
    }

    /**
     * Only indices 1 to 3 are saved; index 4 returns without writing, even though loadPreset
     * accepts it.
     */
    public void saveToPreset(TASystem system,int index){
        TAPropertyType type = TAPropertyType.Display;
        switch (index){
            case 1:
                type = TAPropertyType.Preset1Save;
                break;
            case 2:
                type = TAPropertyType.Preset2Save;
                break;
            case 3:
                type = TAPropertyType.Preset3Save;
                break;
            default:
                return;
        }
        protocolAdapter.write(system, type, index);
    }

    /**
     * Returns the live synchronized list, not a copy. Callers that iterate it must lock on it, as
     * Collections.synchronizedList requires.
     */
    public List<TASystem> getSystemList(){
        return systemList;
    }

    /**
     * Also live; its content depends only on state-0 and state-1 connection callbacks.
     */
    public List<TASystem> getConnectedSystems(){
        return connectedSystems;
    }

    public int status(TASystem system){
        return protocolAdapter.status(system);
    }

    public boolean systemIsSTM2(TASystem system){
        return protocolAdapter.systemIsSTM2(system);
    }


    public boolean systemInSTM2DFUMode(TASystem system){
        return protocolAdapter.systemInSTM2DFUMode(system);

    }


    public boolean systemInSTM2StandardMode(TASystem system){
        return protocolAdapter.systemInSTM2StandardMode(system);

    }


    // callbacks
    @Override
    public void didDiscoverSystem(final TASystem system, int rssi){
        // Null systems are dropped before touching the list or observers.
        if (system == null) {
            return;
        }
        synchronized (systemList) {
            // contains matches by equals. A system discovered again is not added twice, but
            // observers are still notified on every discovery.
            if (!systemList.contains(system)) {
                systemList.add(system);
            }
        }

        // Create a copy of observers to avoid ConcurrentModificationException
        final List<TASystemServiceObserver> observersCopy;
        synchronized(observers) {
            observersCopy = new ArrayList<>(observers);
        }

        // Notify observers outside the synchronized block
        for (TASystemServiceObserver observer : observersCopy) {
            // An exception from one observer is logged, and the remaining observers are still
            // notified.
            try {
                observer.didDiscoverSystem(system, rssi);
            } catch (Exception e) {
                Log.e("TASystemService", "Error notifying observer", e);
            }
        }
    }

    @Override
    public void didConnectionStateChanged(TASystem system, int connectionStatus){

        // A null system neither changes the list nor reaches observers.
        if(system == null) return;

        // state 0 adds the system to the connected list, state 1 removes it
        synchronized (connectedSystems) {
            // Status values other than 0 and 1 leave the list unchanged but are still passed to
            // observers.
            if (connectionStatus == 0) {
                connectedSystems.add(system);
            } else if (connectionStatus == 1) {
                connectedSystems.remove(system);
            }
        }

        final List<TASystemServiceObserver> observersCopy;
        synchronized(observers) {
            observersCopy = new ArrayList<>(observers);
        }
        for (TASystemServiceObserver observer: observersCopy) {
            observer.didConnectionStateChanged(system,connectionStatus);
        }
    }

    /**
     * errorCode and errorString are accepted but not forwarded; observers receive only the system,
     * index and name.
     */
    private void notifyPresetNameObservers(TASystem system, int index, String name, TACommonDefinitions.TAErrorCode errorCode, String errorString){

        final List<TASystemServiceObserver> observersCopy;
        synchronized(observers) {
            observersCopy = new ArrayList<>(observers);
        }
        for (TASystemServiceObserver observer: observersCopy) {
            observer.didUpdatePresetName(system,index,name);
        }
    }

    private void notifyBrightnessObservers(TASystem system, int value){
        final List<TASystemServiceObserver> observersCopy;
        synchronized(observers) {
            observersCopy = new ArrayList<>(observers);
        }
        for (TASystemServiceObserver observer: observersCopy) {
            observer.didUpdateBrightness(system,value);
        }
    }

    @Override
    public void didUpdateRssi(TASystem system, int rssi){
        if(system == null) return;

        final List<TASystemServiceObserver> observersCopy;
        synchronized(observers) {
            observersCopy = new ArrayList<>(observers);
        }
        for (TASystemServiceObserver observer: observersCopy) {
            observer.didUpdateRssi(system,rssi);
        }
    }

    /**
     * Read completions are ignored here, so observers learn of values only through
     * didUpdateProperty.
     */
    @Override
    public void didRead(TASystem system,HashMap<TAPropertyType, Object> property,TACommonDefinitions.TAErrorCode errorCode,String errorString){
    }

    @Override
    public void didUpdateProperty(TASystem system,HashMap<TAPropertyType, Object> property){
        // Each key is checked on its own, so one map can trigger several notifications, in the
        // order preset 1, 2, 3, then brightness.
        Log.d("TASystemService","didUpdateProperty:" + property);

        if(property == null){
            return;
        }

        if(property.containsKey(TAPropertyType.PresetName1)){
            var value = "";
            try{
                // A non-String entry makes the cast throw; value stays "" and observers are still
                // told the name is "". A null entry casts without error and is passed on as null.
                value = (String) property.get(TAPropertyType.PresetName1);
            }catch (Exception e){
                e.printStackTrace();
            }
            notifyPresetNameObservers(system,1,value, TACommonDefinitions.TAErrorCode.TAErrorCodeNone,"");
        }

        if(property.containsKey(TAPropertyType.PresetName2)){
            var value = "";
            try{
                value = (String) property.get(TAPropertyType.PresetName2);
            }catch (Exception e){
                e.printStackTrace();
            }
            notifyPresetNameObservers(system,2,value, TACommonDefinitions.TAErrorCode.TAErrorCodeNone,"");
        }

        if(property.containsKey(TAPropertyType.PresetName3)){
            var value = "";
            try{
                value = (String) property.get(TAPropertyType.PresetName3);
            }catch (Exception e){
                e.printStackTrace();
            }
            notifyPresetNameObservers(system,3,value, TACommonDefinitions.TAErrorCode.TAErrorCodeNone,"");
        }

        if(property.containsKey(TAPropertyType.Brightness)){
            try{
                // The Object is cast to Short and then unboxed, so a null or non-Short entry
                // throws. Unlike the preset names, observers are then not notified at all.
                var value = (short) property.get(TAPropertyType.Brightness);
                notifyBrightnessObservers(system,value);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void didSubscribe(TASystem system, TAPropertyType type, TACommonDefinitions.TAErrorCode errorCode, String errorString){
        // Every case only breaks, so subscription results have no effect.
        switch (type){
            case PresetName1:
            case PresetName2:
            case PresetName3:
                break;
            default:
                break;
        }
    }

    @Override
    public void didUnSubscribe(TASystem system, TAPropertyType type, TACommonDefinitions.TAErrorCode errorCode, String errorString){
        // Every case only breaks, so unsubscription results have no effect.
        switch (type){
            case PresetName1:
            case PresetName2:
            case PresetName3:
                break;
            default:
                break;
        }
    }


}
