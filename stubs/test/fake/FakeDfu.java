/*
 * Stand-in for the subwoofer's firmware-update mode (STM2 DFU, part of the device; not rebuilt here),
 * an addition to FakeSubwoofer. Its GATT service carries the update characteristics: FE11 (reboot
 * into update mode), FE22 (start address / finish), FE23 (finish indication), FE25 (firmware name and
 * version) and, only while in update mode, FE24 (raw image data). What it does with the app's writes:
 *   FE11 [1, 0x10, blocks]  reboots into update mode: drops the link; the next connection shows FE24
 *   FE25 [2] / [1]          notifies the firmware name / version on FE25
 *   FE22 [2, address]       starts a new image;  FE22 [7, size]: the image is complete: indicates on
 *                           FE23, reboots into normal mode running it (reporting its version)
 *   FE24 data               appends to the image (the write's own echo is the app's acknowledgement)
 * An image carries its version as text at its start, ended by a zero byte.
 */
package fake;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class FakeDfu {
    static final UUID REBOOT = dfu("FE11"), ADDRESS = dfu("FE22"), FINISH = dfu("FE23"), DATA = dfu("FE24"), INFO = dfu("FE25");
    static final int REBOOT_MS = 300;

    private final FakeSubwoofer sub;
    private final ScheduledExecutorService power = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "fake-subwoofer-power");
        t.setDaemon(true);
        return t;
    });
    /** True while the device runs its update loader (FE24 present from the next connection on). */
    public volatile boolean updateMode;
    /** The image received on FE24 since the last start command. */
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    /** Images applied so far (a finish command after a start). */
    public volatile int applied;
    private volatile int rssi = -50;

    FakeDfu(FakeSubwoofer sub) {
        this.sub = sub;
    }

    private static UUID dfu(String id) {
        return UUID.fromString("0000" + id + "-8E22-4541-9D4C-21EDAE82ED19");
    }

    /** The update characteristics of a new connection's service. */
    void addTo(BluetoothGattService service) {
        service.addCharacteristic(characteristic(REBOOT, BluetoothGattCharacteristic.PROPERTY_WRITE, false));
        service.addCharacteristic(characteristic(ADDRESS, BluetoothGattCharacteristic.PROPERTY_WRITE, false));
        service.addCharacteristic(characteristic(FINISH, BluetoothGattCharacteristic.PROPERTY_INDICATE, true));
        service.addCharacteristic(characteristic(INFO, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true));
        if (updateMode) {
            service.addCharacteristic(characteristic(DATA, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, false));
        }
        shadowOf(sub.gatt).setRssi(rssi);
    }

    /** The signal strength the phone reads from the device. */
    public void setRssi(int value) {
        rssi = value;
        if (sub.gatt != null) shadowOf(sub.gatt).setRssi(value);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, boolean cccd) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (cccd) c.addDescriptor(new BluetoothGattDescriptor(FakeSubwoofer.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** A write on one of the update characteristics (on the radio thread, before its echo). */
    void write(UUID uuid, byte[] value) {
        if (uuid.equals(REBOOT) && value.length > 0 && value[0] == 0x01) {
            reboot(true);
        } else if (uuid.equals(INFO) && value.length > 0) {
            notifyApp(INFO, (value[0] == 0x02 ? sub.productName : sub.firmwareVersion).getBytes(StandardCharsets.UTF_8));
        } else if (uuid.equals(ADDRESS) && value.length > 0 && value[0] == 0x02) {
            image.reset();
        } else if (uuid.equals(ADDRESS) && value.length > 0 && value[0] == 0x07 && updateMode) {
            applied++;
            String received = new String(image.toByteArray(), StandardCharsets.ISO_8859_1);
            if (received.indexOf(0) >= 0) sub.firmwareVersion = received.substring(0, received.indexOf(0));
            notifyApp(FINISH, new byte[]{0x07, 0x00});
            reboot(false);
        } else if (uuid.equals(DATA) && updateMode) {
            image.write(value, 0, value.length);
        }
    }

    /** The device restarts: the next connection sees the new mode, and the link drops. */
    private void reboot(boolean toUpdateMode) {
        updateMode = toUpdateMode;
        power.schedule(sub::dropConnection, REBOOT_MS, TimeUnit.MILLISECONDS);
    }

    private void notifyApp(UUID uuid, byte[] value) {
        sub.later(() -> {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, 0, 0);
            c.setValue(value);
            sub.app.onCharacteristicChanged(sub.gatt, c);
        });
    }
}
