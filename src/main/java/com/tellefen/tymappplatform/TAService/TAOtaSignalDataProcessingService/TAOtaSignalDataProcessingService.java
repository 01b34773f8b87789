/*
 * Sorts OTA-related property updates from the protocol layer into separate observer callbacks.
 * didUpdateProperty checks the keys in a fixed order and handles only the first one present. Raw
 * OTA and write-acknowledge byte arrays are forwarded as bytes, while the STV2 and STM2 updates
 * pass the whole map along. Each notify method copies the inherited observer list under its lock
 * and then calls every observer outside the lock.
 */
package com.tellefen.tymappplatform.TAService.TAOtaSignalDataProcessingService;

import android.content.Context;

import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocol;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;
import com.tellefen.tymappplatform.TAService.TAService.TAService;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.util.ArrayList;
import java.util.HashMap;

public class TAOtaSignalDataProcessingService extends TAService<TAOtaSignalDataProcessingServiceObserver> {

    public TAOtaSignalDataProcessingService(Context context, TAProtocol.ProtocolType protocolType) {
        super(context, protocolType, null);
    }

    /**
     * The value is cast to byte[] here, so a map entry of any other type would throw
     * ClassCastException at the first observer.
     */
    private void notifyOtaData(TASystem device, Object value) {
        ArrayList<TAOtaSignalDataProcessingServiceObserver> observers;
        synchronized (this.observers) {
            observers = new ArrayList<TAOtaSignalDataProcessingServiceObserver>(this.observers);
        }
        for (TAOtaSignalDataProcessingServiceObserver o : observers) {
            o.didUpdateOtaData(device, (byte[]) value);
        }
    }

    private void notifyWriteSuccess(TASystem device, Object value) {
        ArrayList<TAOtaSignalDataProcessingServiceObserver> observers;
        synchronized (this.observers) {
            observers = new ArrayList<TAOtaSignalDataProcessingServiceObserver>(this.observers);
        }
        for (TAOtaSignalDataProcessingServiceObserver o : observers) {
            o.didWriteSuccess(device, (byte[]) value);
        }
    }

    /**
     * Carries no device or data and always reports false, so observers learn only that a write
     * failed.
     */
    private void notifyWriteFail() {
        ArrayList<TAOtaSignalDataProcessingServiceObserver> observers;
        synchronized (this.observers) {
            observers = new ArrayList<TAOtaSignalDataProcessingServiceObserver>(this.observers);
        }
        for (TAOtaSignalDataProcessingServiceObserver o : observers) {
            o.didWriteFail(false);
        }
    }

    private void notifySTV2WriteSuccess(TASystem device, HashMap<TAPropertyType, Object> property) {
        ArrayList<TAOtaSignalDataProcessingServiceObserver> observers;
        synchronized (this.observers) {
            observers = new ArrayList<TAOtaSignalDataProcessingServiceObserver>(this.observers);
        }
        for (TAOtaSignalDataProcessingServiceObserver o : observers) {
            o.didSTV2WriteSuccess(device, property);
        }
    }

    private void notifySTV2FinishSuccess(TASystem device, HashMap<TAPropertyType, Object> property) {
        ArrayList<TAOtaSignalDataProcessingServiceObserver> observers;
        synchronized (this.observers) {
            observers = new ArrayList<TAOtaSignalDataProcessingServiceObserver>(this.observers);
        }
        for (TAOtaSignalDataProcessingServiceObserver o : observers) {
            o.didSTV2FinishSuccess(device, property);
        }
    }

    private void notifySTM2OTAError(TASystem device, HashMap<TAPropertyType, Object> property) {
        ArrayList<TAOtaSignalDataProcessingServiceObserver> observers;
        synchronized (this.observers) {
            observers = new ArrayList<TAOtaSignalDataProcessingServiceObserver>(this.observers);
        }
        for (TAOtaSignalDataProcessingServiceObserver o : observers) {
            o.didSTM2OTAError(device, property);
        }
    }


    @Override
    public void didUpdateProperty(TASystem device, HashMap<TAPropertyType, Object> valueMap) {
        if (valueMap != null) {
            // Order matters: a map holding both OtaWrite and another OTA key reports only through
            // the OtaWrite branch.
            if (valueMap.containsKey(TAPropertyType.OtaWrite)) {

                Object rst = null;
                try {
                    rst = valueMap.get(TAPropertyType.OtaWrite);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A one-byte payload of 0x00 is treated as a failure marker; any other array,
                // including an empty one, goes to didUpdateOtaData. For example, {0x00} fails
                // while {0x00, 0x01} is forwarded.
                if (((byte[]) rst).length == 1 && ((byte[]) rst)[0] == 0x00) {
                    notifyWriteFail();
                } else {
                    notifyOtaData(device, rst);
                }
            } else if (valueMap.containsKey(TAPropertyType.WriteOTASuccess)) {
                Object rst = null;
                try {
                    rst = valueMap.get(TAPropertyType.WriteOTASuccess);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Same failure rule as for OtaWrite; otherwise the bytes go to didWriteSuccess.
                if (((byte[]) rst).length == 1 && ((byte[]) rst)[0] == 0x00) {
                    notifyWriteFail();
                } else {
                    notifyWriteSuccess(device, rst);
                }
            }
            else if (valueMap.containsKey(TAPropertyType.STV2OTAReboot)) {
                // The reboot and raw-data replies both surface as didSTV2WriteSuccess, so
                // observers must read the key from the map to tell them apart.
                notifySTV2WriteSuccess(device, valueMap);

            }
            else if (valueMap.containsKey(TAPropertyType.STV2OTARawData)){
                notifySTV2WriteSuccess(device, valueMap);
            }
            else if (valueMap.containsKey(TAPropertyType.STV2OTABaseAddress)){
                Object rst = null;
                try {
                    rst = valueMap.get(TAPropertyType.STV2OTABaseAddress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only a base-address reply whose first byte is 0x02 is reported; any other first
                // byte, or a null value, notifies nobody.
                if (rst != null && ((byte[]) rst)[0] == 0x02)
                    notifySTV2WriteSuccess(device, valueMap);

            }
            else if (valueMap.containsKey(TAPropertyType.STV2OTAFinish)){
                // Finish and error updates are forwarded with the full map, unchecked.
                notifySTV2FinishSuccess(device, valueMap);
            }
            else if (valueMap.containsKey(TAPropertyType.STM2OTAError)){
                notifySTM2OTAError(device, valueMap);
            }
        }
    }
}
