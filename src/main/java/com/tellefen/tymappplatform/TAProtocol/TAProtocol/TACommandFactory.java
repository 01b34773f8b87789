/*
 * Builds protocol commands by reflection: generateBLECommand always creates a
 * TABluetoothLowEnergyCommand through its public four-argument constructor and returns it as a
 * TACommand. getInstance lazily creates one shared factory while holding a lock on the class, and
 * the factory itself keeps no state.
 */
package com.tellefen.tymappplatform.TAProtocol.TAProtocol;

import com.tellefen.tymappplatform.TAProtocol.TABluetoothLowEnergy.TABluetoothLowEnergyCommand;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class TACommandFactory {
    private static TACommandFactory instance = null;
    public static TACommandFactory getInstance() {
        synchronized (TACommandFactory.class){
            if (instance == null) {
                instance = new TACommandFactory();
            }
        }
        return instance;
    }

    public TACommand generateBLECommand(TACommand.CommandType command, String serviceUUID, String characteristicUUID, byte[] data) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Class commandClass = TABluetoothLowEnergyCommand.class;
        // The lookup needs a public constructor taking exactly (CommandType, String, String,
        // byte[]); otherwise NoSuchMethodException propagates, and an exception thrown inside that
        // constructor arrives wrapped in InvocationTargetException.
        Constructor constructor = commandClass.getConstructor(new Class[]{TACommand.CommandType.class,String.class,String.class,byte[].class});
        return (TACommand)constructor.newInstance(new Object[]{command,serviceUUID,characteristicUUID,data});
    }
}
