/*
 * Bridges the protocol layer's generic system operations onto a Bluetooth LE central. Calls such
 * as read, write, subscribe and rename become characteristic commands in sendData, which the
 * central executes. This object is registered as the central's observer, so connection, RSSI and
 * operation callbacks come back here and are turned into did... notifications for the adapter's
 * listeners. The mode from the KEY_MODE config entry, TP_Signal by default, decides how scans are
 * filtered, whether per-property subscriptions are skipped, and whether outgoing payloads are
 * split into 20-byte writes. Read, write, subscribe and unsubscribe return silently, with no
 * callback, unless status(system) is 0.
 */
package com.tellefen.tymappplatform.TAProtocol.TABluetoothLowEnergy.Proxy;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.tellefen.tymappplatform.TAProtocol.TABluetoothLowEnergy.TABluetoothLowEnergyCentral;
import com.tellefen.tymappplatform.TAProtocol.TABluetoothLowEnergy.TABluetoothLowEnergyCommand;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TACommand;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TACommandFactory;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocolAdapter;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocolObserver;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;
import com.tellefen.tymappplatform.utils.Logger;
import com.tellefen.tymappplatform.utils.TACommonDefinitions;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class TABluetoothLowEnergyProxy extends TAProtocolAdapter implements TAProtocolObserver {
    /**
     * Created once by initCentral in the constructor and never replaced in this class; all device
     * I/O is delegated to it.
     */
    private TABluetoothLowEnergyCentral central;
    /**
     * Defaults to TP_Signal when no config or no KEY_MODE entry is given; read by startScan,
     * subscribe, unSubscribe, sendData and onConnectionState on every call, so a later setConfig
     * changes only subsequent behaviour.
     */
    private TACommonDefinitions.TAPModeType modeType=TACommonDefinitions.TAPModeType.TP_Signal;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the proxy, so
     * construction needs a thread with a Looper, and the delayed chunk writes in sendData run on
     * that thread.
     */
    private Handler handler=new Handler();

    /**
     * Masks away sign extension, e.g. (byte) 0xFF, which is -1, becomes 255; used when reading the
     * property index byte of incoming frames.
     */
    protected int toUnsignedByte(byte value) {
        return ((int) value) & 0xff;
    }

    public TABluetoothLowEnergyProxy(Context context){
       this(context,null);
    }

    /**
     * The central is created before the null check, so it exists even when config is null. A
     * KEY_MODE value that is not a TAPModeType throws ClassCastException here. A KEY_MODE mapped
     * to null leaves modeType null, which every mode check treats as not TP_Signal.
     */
    public TABluetoothLowEnergyProxy(Context context, HashMap<String,Object> config){
        super(context,config);
        initCentral();
        if (config==null){
            return;
        }
        if (config.containsKey("KEY_MODE")){
            this.modeType= (TACommonDefinitions.TAPModeType) config.get("KEY_MODE");
        }
    }

    @Override
    public void close(TASystem system) {
        central.close(system);
    }

    @Override
    public boolean connect(TASystem system) {
        return central.connect(system);
    }

    @Override
    public void didDiscoverDevice(TASystem system,int rssi) {
        Log.d("TABLEProxy", "didDiscoverDevice:"+system);
        didDiscoverSystem(system, rssi);
    }


    @Override
    public void disconnect(TASystem system) {
        central.disconnect(system);
    }

    @Override
    public void read(TASystem system, TAPropertyType propertyType) {
        Log.d("TABLEProxy", "read:"+system);
        // A non-zero status ends the call with no didRead, so callers get no answer for systems
        // that are not in state 0.
        if(status(system)!=0)
            return;

        try{
            // The TP-signal read packet is built in every mode; the mode only affects how sendData
            // transmits it.
            TABLEProxyReadData proxyReadData=TABLEProxyReadData.generateTPSignalReadData(propertyType);
            sendData(system,TACommand.CommandType.Read,proxyReadData.getCharacteristicType(),proxyReadData.getData());
        }catch (Exception e){
            // On any failure, building the packet or sending it, the caller still receives didRead
            // with the property mapped to null and a generic error code.
            HashMap<TAPropertyType,Object> value=new HashMap<>();
            value.put(propertyType,null);
            didRead(system,value,TACommonDefinitions.TAErrorCode.TAErrorCodeGeneric,"");

            e.printStackTrace();
        }
    }

    @Override
    public void read(TASystem system, ArrayList<TAPropertyType> propertyTypes) {
        Log.d("TABLEProxy", "read:"+system);
        if(status(system)!=0)
            return;

        try{
            // Same path as the single-property read, with all requested properties packed into one
            // read packet.
            TABLEProxyReadData proxyReadData=TABLEProxyReadData.generateTPSignalReadData(propertyTypes);
            sendData(system,TACommand.CommandType.Read,proxyReadData.getCharacteristicType(),proxyReadData.getData());
        }catch (Exception e){
            // Every requested property is reported as null, so the listener sees one failure entry
            // per requested type.
            HashMap<TAPropertyType,Object> value=new HashMap<>();
            for(TAPropertyType propertyType:propertyTypes){
                value.put(propertyType,null);
            }
            didRead(system,value,TACommonDefinitions.TAErrorCode.TAErrorCodeGeneric,"");

            e.printStackTrace();
        }
    }

    @Override
    public void rename(TASystem system, String name) {
        try {
            // Writes the name's bytes in the platform default charset to the DeviceName
            // characteristic. There is no status check, and a failure is only printed, with no
            // callback.
            sendData(system, TACommand.CommandType.Write,TABluetoothLowEnergyDefaults.CharacteristicType.DeviceName,name.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean startScan() {
        // In TP_Signal mode the scan is limited to devices advertising one fixed service UUID; in
        // any other mode the central scans unfiltered.
        if (modeType== TACommonDefinitions.TAPModeType.TP_Signal){
            UUID[] filter=new UUID[]{UUID.fromString("1FEE6ACF-A826-4E37-9635-4D8A01642C5D")};
            return this.startScan(filter);
        }
        return central.startScan();
    }

    @Override
    public boolean startScan(UUID[] scanFilters) {
        return central.startScan(scanFilters);
    }

    @Override
    public int status(TASystem system) {
        return central.status(system);
    }

    @Override
    public void stopScan() {
        central.stopScan();
    }

    @Override
    public void subscribe(TASystem system, TAPropertyType propertyType) {
        // In TP_Signal mode the call returns with no didSubscribe; that mode instead subscribes
        // once to a fixed characteristic in onConnectionState.
        if (modeType== TACommonDefinitions.TAPModeType.TP_Signal){
            return;
        }
        if(status(system)!=0)
            return;

        try{
            TABluetoothLowEnergyDefaults.CharacteristicType characteristicType= TABluetoothLowEnergyDefaults.CharacteristicType.Unknown;
            if (modeType== TACommonDefinitions.TAPModeType.TP_Signal){
                characteristicType= TABluetoothLowEnergyDefaults.CharacteristicType.TPSignal;
            }else{
                // The property type is mapped to its characteristic through the defaults
                // singleton; a missing mapping surfaces as an exception and reaches the catch
                // below.
                characteristicType=TABluetoothLowEnergyDefaults.getInstance(context).toCharacteristicType(propertyType);
            }

            // Subscriptions carry no payload, so null data goes to sendData, whose non-TP branch
            // passes it straight to the command factory.
            sendData(system,TACommand.CommandType.Subscribe,characteristicType,null);
        }catch (Exception e){

            // Any failure is reported to the listener as a generic subscribe error for the
            // requested property.
            didSubscribe(system,propertyType, TACommonDefinitions.TAErrorCode.TAErrorCodeGeneric,"");

            e.printStackTrace();
        }
    }

    @Override
    public boolean systemIsSTM2(TASystem system) {
        // True when either of the two characteristic checks below finds its characteristic on the
        // connected system.
        return systemInSTM2DFUMode(system) || systemInSTM2StandardMode(system);
    }

    @Override
    public boolean systemInSTM2StandardMode(TASystem system) {
        // Detection rests only on whether the central's discovered services for this system
        // include the given characteristic under the given service.
        return central.containsCharacteristic(system,"1FEE6ACF-A826-4E37-9635-4D8A01642C5D","0000FE11-8E22-4541-9D4C-21EDAE82ED19");
    }

    @Override
    public boolean systemInSTM2DFUMode(TASystem system) {
        return central.containsCharacteristic(system,"1FEE6ACF-A826-4E37-9635-4D8A01642C5D","0000FE24-8E22-4541-9D4C-21EDAE82ED19");
    }

    @Override
    public void unSubscribe(TASystem system, TAPropertyType propertyType) {
        // Mirrors subscribe: skipped in TP_Signal mode, otherwise the property's characteristic is
        // resolved and an UnSubscribe command is sent, with failures reported through
        // didUnSubscribe.
        if (modeType== TACommonDefinitions.TAPModeType.TP_Signal){
            return;
        }
        if(status(system)!=0)
            return;

        try{
            TABluetoothLowEnergyDefaults.CharacteristicType characteristicType= TABluetoothLowEnergyDefaults.CharacteristicType.Unknown;
            if (modeType== TACommonDefinitions.TAPModeType.TP_Signal){
                characteristicType= TABluetoothLowEnergyDefaults.CharacteristicType.TPSignal;
            }else{
                characteristicType=TABluetoothLowEnergyDefaults.getInstance(context).toCharacteristicType(propertyType);
            }

            sendData(system,TACommand.CommandType.UnSubscribe,characteristicType,null);
        }catch (Exception e){
            didUnSubscribe(system,propertyType, TACommonDefinitions.TAErrorCode.TAErrorCodeGeneric,"");
            e.printStackTrace();
        }
    }

    @Override
    public void write(TASystem system, TAPropertyType propertyType, Object property) {
        if(status(system)!=0)
            return;

        try{
            // The write payload is built before any branching, so an unsupported property or value
            // fails here and is reported through didWrite with a generic error.
            TABLEProxyWriteData proxyWriteData=TABLEProxyWriteData.generate(propertyType,property);
            if (propertyType==TAPropertyType.STV2OTAFinish){
                // For STV2OTAFinish a subscribe command on one OTA characteristic is executed
                // first, so its replies can arrive. The payload then goes to the characteristic
                // mapped from STV2OTABaseAddress, not from STV2OTAFinish.
                TACommand command= TACommandFactory.getInstance().generateBLECommand(TACommand.CommandType.STV2OTASubscribe,"1FEE6ACF-A826-4E37-9635-4D8A01642C5D","0000FE23-8E22-4541-9D4C-21EDAE82ED19",null);
                central.execute(system,command);
                sendData(system,TACommand.CommandType.Write,proxyWriteData.getCharacteristicType(TAPropertyType.STV2OTABaseAddress),proxyWriteData.getData());
            }else if (propertyType==TAPropertyType.STV2OTAProductName||propertyType==TAPropertyType.STV2OTAVersion){
                // Product name and version writes are also preceded by a subscribe, on a different
                // OTA characteristic, before the payload goes to the property's own
                // characteristic.
                TACommand command= TACommandFactory.getInstance().generateBLECommand(TACommand.CommandType.STV2OTAModeSubscribe,"1FEE6ACF-A826-4E37-9635-4D8A01642C5D","0000FE25-8E22-4541-9D4C-21EDAE82ED19",null);
                central.execute(system,command);
                Log.e("Frankie","STV2订阅成功");
                sendData(system,TACommand.CommandType.Write,proxyWriteData.getCharacteristicType(propertyType),proxyWriteData.getData());
            }
            else {
                sendData(system,TACommand.CommandType.Write,proxyWriteData.getCharacteristicType(propertyType),proxyWriteData.getData());
            }
        }catch (Exception e){
            didWrite(system,propertyType,property, TACommonDefinitions.TAErrorCode.TAErrorCodeGeneric,"");
            e.printStackTrace();
        }
    }

    private void initCentral(){
        // Registering this object as observer is what routes connection, RSSI and operation
        // results back into the on... methods below.
        central =new TABluetoothLowEnergyCentral(context);
        central.registerObserver(this);
    }


    /**
     * Resolves the characteristic UUID from the type, then the owning service from that UUID.
     * Reflection exceptions from the command factory propagate to the callers, which turn them
     * into error callbacks or printed stack traces.
     */
    protected void sendData(TASystem system, TACommand.CommandType commandType,TABluetoothLowEnergyDefaults.CharacteristicType characteristicType,byte[] data) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        String mc=TABluetoothLowEnergyDefaults.getInstance(context).getCharacteristicUuid(characteristicType);
        String mg=TABluetoothLowEnergyDefaults.getInstance(context).getServiceUuid(mc);


        // In TP_Signal mode commandType is not used: every chunk is sent as a Write, and data must
        // be non-null because its length is read.
        if (modeType== TACommonDefinitions.TAPModeType.TP_Signal){
            Logger.e("发送数据"+data.length,bytesToHexString(data));
            Log.d("TABLEProxy", "Send Data: "+bytesToHexString(data));
            TACommandFactory.getInstance().generateBLECommand(TACommand.CommandType.Write,mg,mc,data);
            // Split the payload into 20-byte packets; packets after the first are sent with a delay
            for (int i=0;i<data.length;i++) {
                // Only indices that are multiples of 20 start a chunk. For a 45-byte payload: i=0
                // gives 20 bytes, i=20 gives 20 bytes, i=40 gives the remaining 5.
                if (i%20==0){
                    int chunkSize=Math.min(data.length-i,20);
                    byte [] block=new byte[chunkSize];
                    PacketCodec.copyChunk(data,i,block,0,block.length);
                    final TACommand command= TACommandFactory.getInstance().generateBLECommand(TACommand.CommandType.Write,mg,mc,block);
                    // The first chunk executes immediately on the calling thread. Every later
                    // chunk is posted with the same fixed 100 ms delay measured from this call,
                    // not from the previous chunk. The command is final so the Runnable can
                    // capture it.
                    if (i>0){
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("Frankie","发送时间====》"+System.currentTimeMillis());
                                byte[] dian=((TABluetoothLowEnergyCommand) command).getData();
                                Log.e("Frankie","发送内容====》"+bytesToHexString(dian));
                                central.execute(system,command);
                            }
                        },100);

                    }else {
                        central.execute(system,command);
                    }
                }
            }


            }else{

               // Outside TP_Signal the whole payload goes in one command of the requested type,
               // with no splitting.
               TACommand command= TACommandFactory.getInstance().generateBLECommand(commandType,mg,mc,data);
            central.execute(system,command);

        }


    }
    @Override
    public void setConfig(HashMap<String, Object> config) {
        super.setConfig(config);
        if (config == null)
            return;
        if (config.containsKey("KEY_MODE")) {
            this.modeType = (TACommonDefinitions.TAPModeType) config.get("KEY_MODE");
        }
    }
    @Override
    protected void finalize() throws Throwable {
        // Detaches from the central's observer list when the proxy is garbage collected; the null
        // check covers a proxy whose construction failed before initCentral finished.
        if (central!=null){
            central.unregisterObserver(this);
        }
        super.finalize();
    }


    @Override
    public void onConnectionState(TASystem system, int state) {
        Log.d("TABLEProxy", "onConnectionState:"+system+"; status:"+state);
        // When the state is 0 in TP_Signal mode, a Subscribe on a fixed service and characteristic
        // pair is executed before listeners hear of the state. Factory exceptions are only
        // printed, and the state is forwarded in every case.
        if(state==0){
            if (modeType== TACommonDefinitions.TAPModeType.TP_Signal){
                try {
                    String m="1FEE6ACF-A826-4E37-9635-4D8A01642C5D";
                    String mk="6409D79D-CD28-479C-A639-92F9E1948B43";
                    TACommand command= TACommandFactory.getInstance().generateBLECommand(TACommand.CommandType.Subscribe,m,mk,null);
                    central.execute(system,command);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }


            }
        }
        didConnectionStateChanged(system, state);
    }

    @Override
    public void onOperationResult(TASystem system, String identifier, Object responseData, int operationType) {
        // Dispatches on the central's operation type. Type 1 only logs. Type 2 handles incoming
        // characteristic values. Type 3 reports OTA write failures. Every other value is parsed
        // into response data and mapped to listener callbacks.
        switch (operationType){
            case 1:
                Log.d("TABLEProxy", "Read fail");
                break;
            case 2:
                // Incoming values are ignored unless the system's status is 0.
                boolean i=status(system)==0;
                if(i) {
                    BluetoothGattCharacteristic btCharacteristic1= (BluetoothGattCharacteristic) responseData;
                    // The three OTA characteristics are matched by UUID first and forwarded as raw
                    // value bytes under their OTA property types, before any frame parsing.
                    if (btCharacteristic1.getUuid().equals(UUID.fromString("0000FE11-8E22-4541-9D4C-21EDAE82ED19"))){
                         HashMap<TAPropertyType, Object> map = new HashMap<>();
                         map.put(TAPropertyType.STV2OTAReboot, btCharacteristic1.getValue());
                         didUpdateProperty(system, map);

                     }else if (btCharacteristic1.getUuid().equals(UUID.fromString("0000FE22-8E22-4541-9D4C-21EDAE82ED19"))){
                        HashMap<TAPropertyType, Object> map = new HashMap<>();
                        map.put(TAPropertyType.STV2OTABaseAddress, btCharacteristic1.getValue());
                        didUpdateProperty(system, map);

                    }else if (btCharacteristic1.getUuid().equals(UUID.fromString("0000FE24-8E22-4541-9D4C-21EDAE82ED19"))){
                        HashMap<TAPropertyType, Object> map = new HashMap<>();
                        map.put(TAPropertyType.STV2OTARawData, btCharacteristic1.getValue());
                        didUpdateProperty(system, map);
                    } else if (btCharacteristic1.getValue().length>13&&btCharacteristic1.getValue()[5]==0x04){
                        // Byte 9 holds the property index (doubled), byte 13 the value
                        int propertyIndex=toUnsignedByte(btCharacteristic1.getValue()[9])/2;
                        // Frames reach here only with more than 13 bytes and byte 5 equal to 0x04,
                        // so bytes 9 and 13 exist. Example: byte 9 = 0x0A gives index 5. Byte 9 =
                        // 0xFF gives 127, which is kept only if the enum has more than 127
                        // constants.
                        if (propertyIndex>=TAPropertyType.values().length){
                            return;
                        }
                        final TAPropertyType propertyType= TAPropertyType.values()[propertyIndex];

                        // Only the room EQ band, room EQ gain, PEQ on/off, LP, RGC and room-fix
                        // properties listed here are forwarded; any other decoded property is
                        // dropped silently.
                        if (propertyType==TAPropertyType.ROOMEQ1OnOff||propertyType==TAPropertyType.ROOMEQ2OnOff||propertyType==TAPropertyType.ROOMEQ3OnOff||
                                propertyType==TAPropertyType.ROOMEQ4OnOff||propertyType==TAPropertyType.ROOMEQ5OnOff||propertyType==TAPropertyType.ROOMEQ6OnOff||
                                propertyType==TAPropertyType.ROOMEQ7OnOff||propertyType==TAPropertyType.ROOMEQ8OnOff||propertyType==TAPropertyType.ROOMEQ9OnOff||
                                propertyType==TAPropertyType.ROOMEQ10OnOff||propertyType==TAPropertyType.ROOMEQ11OnOff||propertyType==TAPropertyType.ROOMEQ12OnOff||
                                propertyType==TAPropertyType.ROOMEQ13OnOff||propertyType==TAPropertyType.ROOMEQ14OnOff||propertyType==TAPropertyType.ROOMEQ15OnOff||
                                propertyType==TAPropertyType.ROOMEQ16OnOff||

                                propertyType==TAPropertyType.ROOMEQ1Freq||propertyType==TAPropertyType.ROOMEQ2Freq||propertyType==TAPropertyType.ROOMEQ3Freq||
                                propertyType==TAPropertyType.ROOMEQ4Freq||propertyType==TAPropertyType.ROOMEQ5Freq||propertyType==TAPropertyType.ROOMEQ6Freq||
                                propertyType==TAPropertyType.ROOMEQ7Freq||propertyType==TAPropertyType.ROOMEQ8Freq||propertyType==TAPropertyType.ROOMEQ9Freq||
                                propertyType==TAPropertyType.ROOMEQ10Freq||propertyType==TAPropertyType.ROOMEQ11Freq||propertyType==TAPropertyType.ROOMEQ12Freq||
                                propertyType==TAPropertyType.ROOMEQ13Freq||propertyType==TAPropertyType.ROOMEQ14Freq||propertyType==TAPropertyType.ROOMEQ15Freq||
                                propertyType==TAPropertyType.ROOMEQ16Freq||

                                propertyType==TAPropertyType.ROOMEQ1Boost||propertyType==TAPropertyType.ROOMEQ2Boost||propertyType==TAPropertyType.ROOMEQ3Boost||
                                propertyType==TAPropertyType.ROOMEQ4Boost||propertyType==TAPropertyType.ROOMEQ5Boost||propertyType==TAPropertyType.ROOMEQ6Boost||
                                propertyType==TAPropertyType.ROOMEQ7Boost||propertyType==TAPropertyType.ROOMEQ8Boost||propertyType==TAPropertyType.ROOMEQ9Boost||
                                propertyType==TAPropertyType.ROOMEQ10Boost||propertyType==TAPropertyType.ROOMEQ11Boost||propertyType==TAPropertyType.ROOMEQ12Boost||
                                propertyType==TAPropertyType.ROOMEQ13Boost||propertyType==TAPropertyType.ROOMEQ14Boost||propertyType==TAPropertyType.ROOMEQ15Boost||
                                propertyType==TAPropertyType.ROOMEQ16Boost||

                                propertyType==TAPropertyType.ROOMEQ1QFactor||propertyType==TAPropertyType.ROOMEQ2QFactor||propertyType==TAPropertyType.ROOMEQ3QFactor||
                                propertyType==TAPropertyType.ROOMEQ4QFactor||propertyType==TAPropertyType.ROOMEQ5QFactor||propertyType==TAPropertyType.ROOMEQ6QFactor||
                                propertyType==TAPropertyType.ROOMEQ7QFactor||propertyType==TAPropertyType.ROOMEQ8QFactor||propertyType==TAPropertyType.ROOMEQ9QFactor||
                                propertyType==TAPropertyType.ROOMEQ10QFactor||propertyType==TAPropertyType.ROOMEQ11QFactor||propertyType==TAPropertyType.ROOMEQ12QFactor||
                                propertyType==TAPropertyType.ROOMEQ13QFactor||propertyType==TAPropertyType.ROOMEQ14QFactor||propertyType==TAPropertyType.ROOMEQ15QFactor||
                                propertyType==TAPropertyType.ROOMEQ16QFactor||propertyType==TAPropertyType.ROOMEQ_Gain||

                                propertyType==TAPropertyType.PEQ1OnOff||propertyType==TAPropertyType.PEQ2OnOff||propertyType==TAPropertyType.PEQ3OnOff||
                                propertyType==TAPropertyType.PEQ4OnOff||propertyType==TAPropertyType.PEQ5OnOff||propertyType==TAPropertyType.PEQ6OnOff||

                                propertyType==TAPropertyType.LPOnOff||propertyType==TAPropertyType.RGCOnOff|| propertyType==TAPropertyType.ROOMFIXFreqStart||
                                propertyType==TAPropertyType.ROOMFIXFreqStop||propertyType==TAPropertyType.ROOMFIXToneType||propertyType==TAPropertyType.ROOMFIXToneCycle||
                                propertyType==TAPropertyType.ROOMFIXToneSteps){

                            HashMap<TAPropertyType, Object> map = new HashMap<>();
                            // Byte 13 is signed, and the short cast sign-extends it, so 0x7F is
                            // reported as 127 but 0xFF as -1.
                            map.put(propertyType, (short) btCharacteristic1.getValue()[13]);
                            didUpdateProperty(system, map);

                        }else {
                            return;
                        }
                    }else {
                        return;
                    }

                }
                break;
            case 3:
                // When the system's status is 0 and the failed characteristic matches a known
                // UUID, an error property is pushed to listeners. For the first UUID this is
                // WriteOTAError with a single zero byte. For the three OTA characteristics it is
                // STM2OTAError carrying the property type of the failed characteristic. The
                // failure is logged in every case.
                if(status(system)==0 && ((BluetoothGattCharacteristic)responseData).getUuid().equals(UUID.fromString("FA302D24-D775-4343-B9ED-8CC68ACE3284"))){
                    HashMap<TAPropertyType, Object> dinfo = new HashMap<>();
                    byte[] lengthBuffer = new byte[1];
                    lengthBuffer[0]=0x00;
                    dinfo.put(TAPropertyType.WriteOTAError, lengthBuffer);
                    didUpdateProperty(system, dinfo);
                }else  if(status(system)==0 && ((BluetoothGattCharacteristic)responseData).getUuid().equals(UUID.fromString("0000FE22-8E22-4541-9D4C-21EDAE82ED19"))) {
                    HashMap<TAPropertyType, Object> dinfo = new HashMap<>();
                    dinfo.put(TAPropertyType.STM2OTAError, TAPropertyType.STV2OTABaseAddress);
                     didUpdateProperty(system, dinfo);

                } else if(status(system)==0 && ((BluetoothGattCharacteristic)responseData).getUuid().equals(UUID.fromString("0000FE24-8E22-4541-9D4C-21EDAE82ED19"))) {
                    HashMap<TAPropertyType, Object> dinfo = new HashMap<>();
                    dinfo.put(TAPropertyType.STM2OTAError, TAPropertyType.STV2OTARawData);
                    didUpdateProperty(system, dinfo);
                } else  if(status(system)==0 && ((BluetoothGattCharacteristic)responseData).getUuid().equals(UUID.fromString("0000FE11-8E22-4541-9D4C-21EDAE82ED19"))) {
                    HashMap<TAPropertyType, Object> dinfo = new HashMap<>();
                    dinfo.put(TAPropertyType.STM2OTAError, TAPropertyType.STV2OTAReboot);
                    didUpdateProperty(system, dinfo);
                }
                Log.d("TABLEProxy", "Write fail");
                break;
            default:
                // The response data is built from the characteristic; how its property type and
                // value map are derived lives in TABLEProxyResponseData.
                BluetoothGattCharacteristic btCharacteristic= (BluetoothGattCharacteristic) responseData;
                TABLEProxyResponseData proxyResponseData=TABLEProxyResponseData.generate(btCharacteristic);
                // When no response data can be built, the method logs and returns with no listener
                // callback for this operation.
                if(proxyResponseData==null){
                    HashMap<TAPropertyType,Object> dinfo=new HashMap<>();
                    dinfo.put(TAPropertyType.STV2OTARawData,btCharacteristic.getValue());
                    Log.e("frankie","responseData == null");
                    return;
                }
                TAPropertyType propertyType=proxyResponseData.getPropertyType();
                HashMap<TAPropertyType,Object> value=proxyResponseData.getValueMap();
                Log.e("frankie","responseData !== null");
                switch (operationType){
                    case 0:
                        // Read success
                        didRead(system,value, TACommonDefinitions.TAErrorCode.TAErrorCodeNone,"");
                        break;
                    case 4:
                        // Subscribe success
                        didSubscribe(system, propertyType, TACommonDefinitions.TAErrorCode.TAErrorCodeNone,"");
                        break;
                    // Type 5 reports a failed subscribe and type 7 a failed unsubscribe, each with
                    // the generic error code and the parsed property type.
                    case 5:
                        didSubscribe(system, propertyType, TACommonDefinitions.TAErrorCode.TAErrorCodeGeneric,"");
                        break;
                    case 6:
                        didUnSubscribe(system, propertyType, TACommonDefinitions.TAErrorCode.TAErrorCodeNone,"");
                        break;
                    case 7:
                        didUnSubscribe(system, propertyType, TACommonDefinitions.TAErrorCode.TAErrorCodeGeneric,"");
                        break;
                    // Type 8 forwards the parsed value map unchanged as a property update.
                    case 8:
                        didUpdateProperty(system, value);
                        break;
                    // Operation types with no case here are parsed but produce no callback.
                    default:
                        break;
                }
                break;
        }

    }

    /**
     * Each byte is masked to 0–255, written as two lowercase hex digits and preceded by a space,
     * so {0x0A, (byte) 0xFF} gives " 0a ff" and an empty array gives an empty string.
     */
    private String bytesToHexString(byte[] src){
        String re = "";

        for (int i = 0; i < src.length; i++) {
            String hex = Integer.toHexString(src[i] & 0xFF);

            if (hex.length() < 2) {
                hex = "0" + hex;
            }

            re = re + " " + hex;
        }

        return re;
    }

    @Override
    public void onUpdateRssi(TASystem system, int rssi) {
        // Passes the central's RSSI reading through to the adapter's listeners unchanged.
        didUpdateRssi(system,rssi);
    }

    @Override
    public void readRssi(TASystem system) {
        // Only asks the central to read RSSI; this method itself reports nothing back to the
        // caller.
        central.readRssi(system);
    }

    @Override
    public boolean refresh(TASystem system) {
        // Returns the central's own result, passed through unchanged.
        return central.refresh(system);
    }

}
