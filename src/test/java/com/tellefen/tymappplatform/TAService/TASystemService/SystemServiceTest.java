package com.tellefen.tymappplatform.TAService.TASystemService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.tellefen.tymappplatform.TAProtocol.TABluetoothLowEnergy.TABluetoothLowEnergyDevice;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocol;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;
import com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService.TADigitalSignalProcessingService;
import com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService.TADigitalSignalProcessingServiceObserver;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import fake.FakeSubwoofer;

/** The BLE layer's jobs against the fake subwoofer: scan, connect, read and write properties. */
@RunWith(RobolectricTestRunner.class)
public class SystemServiceTest implements TASystemServiceObserver, TADigitalSignalProcessingServiceObserver {

    private final List<TASystem> found = new ArrayList<>();
    private final Map<TAPropertyType, Object> values = new HashMap<>();
    private final Map<Integer, String> names = new HashMap<>();
    private final List<Object> lowPassOnOff = new ArrayList<>();
    private int state = -1;

    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void findsConnectsReadsAndWritesTheSubwoofer() {
        Application app = RuntimeEnvironment.getApplication();
        FakeSubwoofer sub = new FakeSubwoofer("00:11:22:33:44:55", "Sub One", "MODEL-X").install(app);
        TASystemService system = new TASystemService(app, TAProtocol.ProtocolType.BLE);
        TADigitalSignalProcessingService dsp = new TADigitalSignalProcessingService(app, TAProtocol.ProtocolType.BLE);
        system.registerObserver(this);
        dsp.registerObserver(this);

        assertTrue(system.startScanSystems());
        sub.advertise();
        waitFor(() -> !found.isEmpty());
        assertEquals("Sub One", found.get(0).deviceName);
        assertEquals(List.of(found.get(0)), system.getSystemList());

        system.connectToSystem(found.get(0));
        waitFor(() -> state == 0);
        TASystem s = found.get(0);
        // a system the phone is not connected to has no status, though another is connected
        TASystem other = new TASystem();
        other.setDeviceAddress("00:11:22:33:44:57");
        assertEquals(-1, system.status(other));

        dsp.writeEqualizer(s, TAPropertyType.Phase, 900);
        system.writePresetName(s, 2, "CINEMA");
        waitFor(() -> sub.register(TAPropertyType.Phase) == 900 && "CINEMA".equals(sub.presetName(2)));

        ArrayList<TAPropertyType> range = new ArrayList<>();
        range.add(TAPropertyType.LPOnOff);
        range.add(TAPropertyType.Phase);
        system.readProperty(s, range);
        waitFor(() -> values.containsKey(TAPropertyType.Phase));
        assertEquals((short) 900, values.get(TAPropertyType.Phase));
        assertEquals((short) -200, values.get(TAPropertyType.Volume));
        // the read request itself is never taken for a written value
        assertEquals(List.of((short) 10), lowPassOnOff);

        system.readPresetName(s, 2);
        waitFor(() -> names.containsKey(2));
        assertEquals("CINEMA", names.get(2));
    }

    @Test
    public void aWriteToACharacteristicTheConnectionLacksLeavesTheQueueRunning() {
        Application app = RuntimeEnvironment.getApplication();
        FakeSubwoofer sub = new FakeSubwoofer("00:11:22:33:44:56", "Sub One", "MODEL-X").install(app);
        TABluetoothLowEnergyDevice device = new TABluetoothLowEnergyDevice(app);
        device.connect(sub.address);
        waitFor(() -> device.getDeviceStatus() == TAProtocol.kDeviceStatusConnected);

        // the firmware data characteristic FE24 is listed only in update mode
        device.writeCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000FE24-8E22-4541-9D4C-21EDAE82ED19"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic name = device.createGattCharacterisiticFromList(FakeSubwoofer.SERVICE, FakeSubwoofer.DEVICE_NAME);
        name.setValue("Sub Two".getBytes());
        device.writeCharacteristic(name);
        waitFor(() -> "Sub Two".equals(sub.name));
    }

    @Override public void didDiscoverSystem(TASystem system, int rssi) { found.add(system); }
    @Override public void didConnectionStateChanged(TASystem system, int status) { state = status; }
    @Override public void didUpdateBrightness(TASystem system, int brightness) { }
    @Override public void didUpdatePresetName(TASystem system, int index, String name) { names.put(index, name); }
    @Override public void didUpdateRssi(TASystem system, int rssi) { }
    @Override public void didUpdateEqualizer(TASystem device, HashMap<TAPropertyType, Object> valueMap) {
        if (valueMap.containsKey(TAPropertyType.LPOnOff)) lowPassOnOff.add(valueMap.get(TAPropertyType.LPOnOff));
        values.putAll(valueMap);
    }
}
