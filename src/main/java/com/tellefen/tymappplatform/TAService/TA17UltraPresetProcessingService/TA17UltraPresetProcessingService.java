/*
 * Turns raw preset frames from the protocol layer into read and write results for observers.
 * didUpdateProperty finds one of four preset keys, checks the command byte at index 1, and then
 * either cuts out the payload (0xE3) or takes one result byte (0xE5). The result goes into a new
 * map under the same key. It is sent out through the read or write notifier, each of which calls
 * every observer from a snapshot of the inherited observer list.
 */
package com.tellefen.tymappplatform.TAService.TA17UltraPresetProcessingService;

import android.content.Context;
import android.util.Log;

import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocol;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;
import com.tellefen.tymappplatform.TAService.TAService.TAService;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.util.ArrayList;
import java.util.HashMap;

public class TA17UltraPresetProcessingService extends TAService<TA17UltraPresetProcessingServiceObserver> {

    /**
     * Passes the device info map through to TAService unchanged, whereas the other services here
     * pass null.
     */
    public TA17UltraPresetProcessingService(Context context, TAProtocol.ProtocolType protocolType, HashMap<String, Object> deviceInfo) {
        super(context, protocolType, deviceInfo);
    }

    private void notifyRead17UltraPresetProperty(TASystem system, HashMap<TAPropertyType, Object> valueMap) {
        ArrayList<TA17UltraPresetProcessingServiceObserver> observers;
        // The list is copied under its lock so callbacks run without holding it and may add or
        // remove observers without disturbing the loop.
        synchronized (this.observers) {
            observers = new ArrayList<TA17UltraPresetProcessingServiceObserver>(this.observers);
        }
        for (TA17UltraPresetProcessingServiceObserver o : observers) {
            o.didRead17UltraPresetProperty(system, valueMap);
        }
    }

    private void notifyWrite17UltraPresetProperty(TASystem system, HashMap<TAPropertyType, Object> valueMap) {
        ArrayList<TA17UltraPresetProcessingServiceObserver> observers;
        synchronized (this.observers) {
            observers = new ArrayList<TA17UltraPresetProcessingServiceObserver>(this.observers);
        }
        for (TA17UltraPresetProcessingServiceObserver o : observers) {
            o.didWrite17UltraPresetProperty(system, valueMap);
        }
    }


    /**
     * 0xE3：读取结果，数据长度在第13字节，数据从第15字节开始；0xE5：写入结果，取第7字节。
     */
    @Override
    public void didUpdateProperty(TASystem device, HashMap<TAPropertyType, Object> valueMap) {
        Log.e("Robin","didUpdateProperty(TASystem system, HashMap<TAPropertyType, Object> valueMap)==SDK");
        // Only the first key present is handled, tested in the order Preset1, Preset2, Preset3,
        // CurrentPreset; the output map keeps that key so observers know which preset replied.
        if(valueMap.containsKey(TAPropertyType.Preset1Config)) {
            byte[] value = (byte[]) valueMap.get(TAPropertyType.Preset1Config);

            // Frames whose command byte is neither 0xE3 nor 0xE5 fall through and notify nobody.
            if(value[1] == (byte)0xE3) {
                // The length byte is read unsigned: a byte of 0xC8 gives 200, so indices 15
                // through 214 are copied.
                int valueLength = byte2Int(value[13]);

                byte[] subValue = new byte[valueLength];
                // If the frame is shorter than 15 plus the length, copyBytes copies nothing and
                // observers receive an all-zero array of that length.
                copyBytes(value, 15, subValue, 0, valueLength);
                HashMap<TAPropertyType, Object> valMap=new HashMap<>();
                valMap.put(TAPropertyType.Preset1Config, subValue);
                notifyRead17UltraPresetProperty(device, valMap);
            }
            else  if(value[1] == (byte)0xE5){
                HashMap<TAPropertyType, Object> valMap=new HashMap<>();
                // The result is stored as a Byte, not a byte[], so observers must cast
                // accordingly.
                byte result=value[7];
                valMap.put(TAPropertyType.Preset1Config,result);
                notifyWrite17UltraPresetProperty(device,valMap);
            }
        }
        else if(valueMap.containsKey(TAPropertyType.Preset2Config)) {
            byte[] value = (byte[]) valueMap.get(TAPropertyType.Preset2Config);

            if(value[1] == (byte)0xE3) {
                int valueLength = byte2Int(value[13]);

                byte[] subValue = new byte[valueLength];
                copyBytes(value, 15, subValue, 0, valueLength);
                HashMap<TAPropertyType, Object> valMap=new HashMap<>();
                valMap.put(TAPropertyType.Preset2Config, subValue);
                notifyRead17UltraPresetProperty(device, valMap);
            }
            else  if(value[1] == (byte)0xE5){
                HashMap<TAPropertyType, Object> valMap=new HashMap<>();
                byte result=value[7];
                valMap.put(TAPropertyType.Preset2Config,result);
                notifyWrite17UltraPresetProperty(device,valMap);
            }
        }
        else if(valueMap.containsKey(TAPropertyType.Preset3Config)) {
            byte[] value = (byte[]) valueMap.get(TAPropertyType.Preset3Config);

            if(value[1] == (byte)0xE3) {
                int valueLength = byte2Int(value[13]);

                byte[] subValue = new byte[valueLength];
                copyBytes(value, 15, subValue, 0, valueLength);
                HashMap<TAPropertyType, Object> valMap=new HashMap<>();
                valMap.put(TAPropertyType.Preset3Config, subValue);
                notifyRead17UltraPresetProperty(device, valMap);
            }
            else  if(value[1] == (byte)0xE5){
                HashMap<TAPropertyType, Object> valMap=new HashMap<>();
                byte result=value[7];
                valMap.put(TAPropertyType.Preset3Config,result);
                notifyWrite17UltraPresetProperty(device,valMap);
            }

        }
        else if(valueMap.containsKey(TAPropertyType.CurrentPresetConfig)) {
            byte[] value = (byte[]) valueMap.get(TAPropertyType.CurrentPresetConfig);

            if(value[1] == (byte)0xE3) {
                int valueLength = byte2Int(value[13]);

                byte[] subValue = new byte[valueLength];
                copyBytes(value, 15, subValue, 0, valueLength);
                HashMap<TAPropertyType, Object> valMap=new HashMap<>();
                valMap.put(TAPropertyType.CurrentPresetConfig, subValue);
                notifyRead17UltraPresetProperty(device, valMap);
            }
            else  if(value[1] == (byte)0xE5){
                HashMap<TAPropertyType, Object> valMap=new HashMap<>();
                byte result=value[7];
                valMap.put(TAPropertyType.CurrentPresetConfig,result);
                notifyWrite17UltraPresetProperty(device,valMap);
            }
        }
    }

    /**
     * Copies byte by byte and returns without copying if either array is null or either range
     * overruns its array; for example a 20-byte src with srcOff 15 and length 6 needs 21 bytes, so
     * nothing is copied.
     */
    public static void copyBytes(byte[] src, int srcOff, byte[] dst, int dstOff, int length) {
        if (src == null || dst == null) return;
        if(src.length<srcOff+length) return;
        if(dst.length<dstOff+length) return;
        for (int i=0; i<length; i++) {
            dst[dstOff+i] = src[srcOff+i];
        }
    }

    /**
     * Masks off sign extension so the byte reads as 0 to 255, e.g. (byte)0xFF gives 255 instead of
     * -1.
     */
    public static int byte2Int(byte b) {
        return b & 0xFF;
    }
}
