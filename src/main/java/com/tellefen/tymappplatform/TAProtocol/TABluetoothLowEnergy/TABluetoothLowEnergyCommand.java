/*
 * Holds one BLE operation as plain values: a command type, service and characteristic UUID
 * strings, and a payload. TABluetoothLowEnergyCentral.execute picks the action from the type and
 * parses both strings with UUID.fromString to find the characteristic. For writes it sends the
 * data array, which is stored as the same reference that was passed in.
 */
package com.tellefen.tymappplatform.TAProtocol.TABluetoothLowEnergy;

import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TACommand;

public class TABluetoothLowEnergyCommand extends TACommand {

    private CommandType type;
    private String serviceUUID;
    private String characteristicUUID;
    private byte[] data;

    public String getCharacteristicUUID() {
        return characteristicUUID;
    }

    public byte[] getData() {
        return data;
    }

    public String getServiceUUID() {
        return serviceUUID;
    }

    public CommandType getType() {
        return type;
    }

    public void setCharacteristicUUID(String characteristicUUID) {
        this.characteristicUUID = characteristicUUID;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setServiceUUID(String serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public void setType(CommandType type) {
        this.type = type;
    }

    /**
     * Leaves every field null until the setters are called.
     */
    public TABluetoothLowEnergyCommand() {

    }

    public TABluetoothLowEnergyCommand(CommandType type, String serviceUUID, String characteristicUUID, byte[] data) {
        setType(type);
        setServiceUUID(serviceUUID);
        setCharacteristicUUID(characteristicUUID);
        setData(data);
    }
}
