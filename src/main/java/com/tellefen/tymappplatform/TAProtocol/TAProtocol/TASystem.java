/*
 * Identifies a device by name and address; null values are stored as empty strings, and equality
 * and hashing use only the address, so lists and maps treat two entries with the same address as
 * one system.
 */
package com.tellefen.tymappplatform.TAProtocol.TAProtocol;

import android.bluetooth.BluetoothDevice;

import java.util.Objects;

public class TASystem {
    public String deviceName = "";
    public String deviceAddress = "";

    public void setDevice(BluetoothDevice device) {
        if (device == null) {
            throw new IllegalArgumentException("BluetoothDevice cannot be null");
        }

        // BluetoothDevice.getName can return null, which setDeviceName turns into an empty string.
        setDeviceName(device.getName());
        setDeviceAddress(device.getAddress());
    }

    public void setDeviceAddress(String deviceAddress) {
        if (deviceAddress == null) {
            this.deviceAddress = "";
        } else {
            this.deviceAddress = deviceAddress;
        }
    }

    public void setDeviceName(String deviceName) {
        if (deviceName == null) {
            this.deviceName = "";
        } else {
            this.deviceName = deviceName;
        }
    }

    @Override
    public String toString() {

        String description;

        description = "TASystem[deviceName:" + this.deviceName + "; deviceAddress:" + this.deviceAddress + "]";
        return description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TASystem system = (TASystem) o;
        // The name is ignored here, e.g. a renamed device with the same address still equals its
        // old entry; hashCode agrees by hashing the address alone.
        return Objects.equals(deviceAddress, system.deviceAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceAddress);
    }
}
