/*
 * Acts as the Bluetooth LE transport behind TAInterfaceProtocol, using the adapter's legacy
 * startLeScan API. Named scan results become TASystem objects reported through didDiscoverDevice.
 * connect creates or reuses one TABluetoothLowEnergyDevice per address in devices and registers
 * this object as its observer, and the per-device calls look the wrapper up by address and
 * delegate to it. execute turns a TABluetoothLowEnergyCommand into a characteristic read, write or
 * notification change. close is the only method that removes a wrapper, while disconnect leaves it
 * tracked for a later reconnect.
 */
package com.tellefen.tymappplatform.TAProtocol.TABluetoothLowEnergy;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.tellefen.tymappplatform.TAProtocol.TABluetoothLowEnergy.Proxy.PacketEncoder;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TACommand;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAInterfaceProtocol;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocol;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class TABluetoothLowEnergyCentral extends TAInterfaceProtocol {

    private final String tag = "TACentral";
    private BluetoothAdapter adapter = null;
    /**
     * Created on the constructing thread and bound to that thread's Looper; the delayed second
     * half of split writes runs there.
     */
    private Handler handler = new Handler();

    private ArrayList<TABluetoothLowEnergyDevice> devices = new ArrayList<>();

    /**
     * Devices without a name are ignored, and the same address can be reported again for each
     * advertisement received.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String deviceName = device.getName();
            if (deviceName == null) return;

            TASystem system = new TASystem();
            system.setDeviceName(deviceName);
            system.setDeviceAddress(device.getAddress());

            didDiscoverDevice(system, rssi);
        }
    };

    @Override
    public boolean startScan() {
        // Scanning needs an adapter and BLE support with Bluetooth switched on; the return value
        // is startLeScan's own result.
        if (null == adapter || !BluetoothLeSupport.isBluetoothLeSupported(context)) {
            return false;
        }
        return adapter.startLeScan(scanCallback);
    }

    @Override
    public boolean startScan(UUID[] services) {
        if (null == adapter || !BluetoothLeSupport.isBluetoothLeSupported(context)) {
            return false;
        }
        return adapter.startLeScan(services, scanCallback);
    }

    @Override
    public void stopScan() {
        // With Bluetooth switched off the support check fails, so stopLeScan is not called at all.
        if (null == adapter || !BluetoothLeSupport.isBluetoothLeSupported(context)) {
            return;
        }
        adapter.stopLeScan(scanCallback);
    }

    public TABluetoothLowEnergyCentral(Context context) {
        super(context);
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Does a linear search comparing address strings. Entries without a system or address are
     * skipped, and a null argument counts as not contained.
     */
    private boolean containsDevice(TASystem device) {
        if (device == null || device.deviceAddress == null) {
            Log.e(tag, "containsDevice: device or device.deviceAddress is null");
            return false;
        }

        for (int i=0; i<devices.size(); i++) {
            TABluetoothLowEnergyDevice p = devices.get(i);
            if (p != null && p.getSystem() != null && p.getSystem().deviceAddress != null) {
                String deviceAddress =  device.deviceAddress;
                if (deviceAddress.equals(p.getSystem().deviceAddress)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the first tracked wrapper whose address equals the system's, or null. connect, close
     * and the per-device calls all rely on this lookup.
     */
    private TABluetoothLowEnergyDevice findDevice(TASystem system) {
        if (system == null)
            return null;

        int i=0;
        TABluetoothLowEnergyDevice device = null;

        for (i=0; i<devices.size(); i++) {
            device = devices.get(i);
            if (device == null || device.getSystem() == null || device.getSystem().deviceAddress == null)
                continue;

            String deviceAddress = system.deviceAddress;
            if (deviceAddress.equals(device.getSystem().deviceAddress)) {
                return device;
            }
        }

        return null;
    }

    @Override
    public void close(TASystem system) {
        TABluetoothLowEnergyDevice device = findDevice(system);
        if (device == null) return;

        device.close();
        // After removal, lookups for this address return null, so status reports -1 and execute
        // does nothing until connect is called again.
        devices.remove(device);
    }

    @Override
    public boolean connect(TASystem system) {
        // A new wrapper is added to devices before it connects, so it stays tracked even if
        // connect returns false.
        if (!containsDevice(system)) {
            TABluetoothLowEnergyDevice device = new TABluetoothLowEnergyDevice(context);
            device.registerObserver(this);
            devices.add(device);
            return device.connect(system.deviceAddress);
        } else {
            // Refresh connect
            TABluetoothLowEnergyDevice device = findDevice(system);
            // The existing wrapper is registered again because disconnect unregisters this object.
            device.registerObserver(this);
            return device.connect(system.deviceAddress);
        }
    }

    public boolean containsCharacteristic(TASystem system, String serviceUUID, String characteristicUUID) {
        TABluetoothLowEnergyDevice device = findDevice(system);
        if (device == null) return false;

        // UUID.fromString throws IllegalArgumentException for a string not in UUID form.
        if (device.createGattCharacterisiticFromList(UUID.fromString(serviceUUID), UUID.fromString(characteristicUUID)) != null) {
            return true;
        }

        return false;
    }

    @Override
    public void disconnect(TASystem system) {
        TABluetoothLowEnergyDevice device = findDevice(system);
        if (device == null) return;

        // The observer is removed before disconnecting, and the wrapper stays in devices so
        // connect can reuse it.
        device.unregisterObserver(this);
        device.disconnect();
    }

    @Override
    public void execute(TASystem system, TACommand command) {
        if (!(command instanceof TABluetoothLowEnergyCommand)) {
            return;
        }

        TABluetoothLowEnergyCommand bleCommand = (TABluetoothLowEnergyCommand)command;
        TABluetoothLowEnergyDevice device = findDevice(system);
        // Commands are accepted only at status 0, the same value status passes on to callers.
        if (device == null || device.getDeviceStatus() != 0) {
            Log.i(tag, "execute: This device is not connected!");
            return;
        }

        final BluetoothGattCharacteristic characteristic = device.createGattCharacterisiticFromList(UUID.fromString(bleCommand.getServiceUUID()), UUID.fromString(bleCommand.getCharacteristicUUID()));
        if (characteristic == null) {
            return;
        }

        final TACommand.CommandType type = bleCommand.getType();
        if (type == TACommand.CommandType.Read) {
            device.readCharacteristic(characteristic);

        } else if (type == TACommand.CommandType.Write) {
            // For example, a 5-byte payload goes out as 1 byte now and the remaining 4 bytes
            // through handler 10 ms later. Both writes use the same characteristic object, whose
            // value is replaced before the second write.
            if(PacketEncoder.vgdDevice && PacketEncoder.encodingReady){
                // send the first byte alone, the rest 10 ms later
                final byte[] data = bleCommand.getData();
                final byte[] firstData = new byte[1];
                final byte[] secondData = new byte[data.length-1];

                System.arraycopy(data, 0, firstData, 0, 1);
                System.arraycopy(data, 1, secondData, 0, data.length - 1);

                Log.e("Dana","第一次发：" + Arrays.toString(firstData));
                characteristic.setValue(firstData);
                device.writeCharacteristic(characteristic);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("Dana","第二次发：" +  Arrays.toString(secondData));
                        characteristic.setValue(secondData);
                        device.writeCharacteristic(characteristic);
                    }
                }, 10);
            } else {

                // Otherwise the whole payload goes out in a single write.
                characteristic.setValue(bleCommand.getData());
                device.writeCharacteristic(characteristic);
            }

        } else if (type == TACommand.CommandType.Subscribe) {
            device.setCharacteristicNotification(characteristic, true);

        } else if (type == TACommand.CommandType.UnSubscribe) {
            device.setCharacteristicNotification(characteristic, false);
        } else if (type == TACommand.CommandType.STV2OTASubscribe) {
            device.setSTV2OTACharacteristicNotification(characteristic, true);
        } else if (type == TACommand.CommandType.STV2OTAModeSubscribe) {
            device.setSTV2OTAModeCharacteristicNotification(characteristic, true);
        }
    }

    @Override
    public List<TASystem> getConnectList(TASystem device) {
        List<TASystem> list = new ArrayList<>();
        for (TABluetoothLowEnergyDevice p : devices) {
            list.add(p.getSystem());
        }
        return list;
    }

    @Override
    public void readRssi(TASystem system) {
        if (system == null || system.deviceAddress == null) {
            Log.e(tag, "readRssi: system or system.deviceAddress is null");
            return;
        }

        TABluetoothLowEnergyDevice device = findDevice(system);
        if (device == null) return;

        device.readRemoteRssi();
    }

    @Override
    public boolean refresh(TASystem system) {
        TABluetoothLowEnergyDevice device = findDevice(system);
        if (device == null) return false;

        return device.refresh();
    }

    /**
     * -1 marks an address that is not tracked; any other value comes from the wrapper.
     */
    @Override
    public int status(TASystem system) {
        TABluetoothLowEnergyDevice device = findDevice(system);
        if (device == null) return -1;

        return device.getDeviceStatus();
    }

    @Override
    public void unregisterObserver(TASystem p) {
        // The assignment to TAProtocol means the wrapper is itself a TAProtocol that accepts
        // observers.
        TAProtocol device = findDevice(p);
        if (device == null) return;

        device.unregisterObserver(this);
    }

}
