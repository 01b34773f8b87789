/*
 * Stand-in for the Bluetooth LE subwoofer (a device, not rebuilt here). It sits behind Robolectric's
 * Bluetooth shadows: it advertises under a name (again and again after a lost link), answers
 * connectGatt with the TPSignal GATT service, delivers every GATT callback on its own "radio" thread
 * a little later (as a real radio does), and answers the frames that the app's PacketEncoder
 * builds. It keeps a register table, three presets with names and config blobs, a feature list,
 * product name, firmware version, the display (on/off, lock) and the Bluetooth lock, so what the app writes is what it reads
 * back.
 */
package fake;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.tellefen.tymappplatform.TAProtocol.TABluetoothLowEnergy.Proxy.PacketEncoder;
import com.tellefen.tymappplatform.utils.TACommonDefinitions;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class FakeSubwoofer {

    public static final UUID SERVICE = UUID.fromString("1FEE6ACF-A826-4E37-9635-4D8A01642C5D");
    public static final UUID TP_SIGNAL = UUID.fromString("6409D79D-CD28-479C-A639-92F9E1948B43");
    public static final UUID DEVICE_NAME = UUID.fromString("7691B78A-9015-4367-9B95-FC631C412CC6");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int REGISTERS = TAPropertyType.DISPLAYFlip.ordinal() + 1;
    static final int RADIO_DELAY_MS = 15;

    public final String address;
    public volatile String name;
    public volatile String productName;
    public volatile String firmwareVersion = "1.0.0";
    /** Feature ids the device reports (TAPSystemFeatureType raw values). */
    public final List<Integer> features = new java.util.ArrayList<>();
    /** The front panel's display lock (the LOCK_OFF keys release it). */
    public volatile boolean displayLocked;
    /** Id of the phone the Bluetooth lock is paired with; null while unpaired. */
    public volatile String lockedTo;
    /** The firmware-update mode (FakeDfu.java). */
    public final FakeDfu dfu = new FakeDfu(this);
    /** The front display, switched off and on by its key. */
    public volatile boolean displayOff;
    /** Sweeps started (the sweep command's start). */
    public volatile int sweeps;

    final short[] registers = new short[REGISTERS];
    final short[][] presets = new short[4][];
    public final String[] presetNames = {"PRESET 1", "PRESET 2", "PRESET 3"};
    final byte[][] presetConfigs = new byte[4][];
    private volatile Thread radioThread;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "fake-subwoofer-radio");
        t.setDaemon(true);
        radioThread = t;
        return t;
    });
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    BluetoothGatt gatt;
    BluetoothGattCallback app;
    private BluetoothDevice device;
    private BluetoothAdapter adapter;
    private ScheduledFuture<?> advertising;

    public FakeSubwoofer(String address, String name, String productName) {
        this.address = address;
        this.name = name;
        this.productName = productName;
        for (int i = 0; i <= 20; i++) features.add(i);
        features.add(-124); // shows its firmware update
        factoryDefaults();
    }

    /** Bluetooth on, LE supported, and this device answering connections to its address. */
    public FakeSubwoofer install(Context context) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        return this;
    }

    /** One advertisement: every running LE scan sees this device (call on the main thread). */
    public void advertise() {
        shadowOf(device).setName(name);
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
            cb.onLeScan(device, -50, new byte[0]);
        }
    }

    /** After a lost link the device advertises every half second (for a minute) until it is connected. */
    private synchronized void advertiseUntilConnected() {
        if (advertising != null) return;
        Handler main = new Handler(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 60_000;
        advertising = radio.scheduleWithFixedDelay(() -> {
            if (System.currentTimeMillis() < end) main.post(this::advertise);
        }, 300, 500, TimeUnit.MILLISECONDS);
    }

    /** The device drops the link (power loss, out of range). */
    public void dropConnection() {
        radio.execute(() -> {
            if (gatt != null) shadowOf(gatt).notifyDisconnection(address);
        });
    }

    public short register(TAPropertyType type) {
        synchronized (registers) {
            return registers[type.ordinal()];
        }
    }

    public void setRegister(TAPropertyType type, int value) {
        synchronized (registers) {
            registers[type.ordinal()] = (short) value;
        }
    }

    public String presetName(int index) {
        return presetNames[index - 1];
    }

    /** A register as saved in preset 1-3 (0 and 4: the defaults that the DEFAULT load restores). */
    public short presetRegister(int preset, TAPropertyType type) {
        synchronized (registers) {
            return presets[preset % 4][type.ordinal()];
        }
    }

    /** The config blob kept under a preset index (0 = current, 1-3), or null. */
    public byte[] presetConfig(int index) {
        return presetConfigs[index];
    }

    /** Waits until the radio has delivered everything queued so far. */
    public void settle() {
        try {
            radio.submit(() -> { }).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        synchronized (this) {
            if (advertising != null) advertising.cancel(false);
            advertising = null;
        }
        gatt = newGatt;
        app = shadowOf(newGatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic signal = new BluetoothGattCharacteristic(TP_SIGNAL,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        signal.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(signal);
        service.addCharacteristic(new BluetoothGattCharacteristic(DEVICE_NAME,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).setRssi(-50);
        dfu.addTo(service);
        shadowOf(newGatt).setGattCallback(new Radio());
        // the link comes up shortly after connectGatt has returned
        radio.schedule(() -> shadowOf(newGatt).notifyConnection(address), 50, TimeUnit.MILLISECONDS);
    }

    /**
     * Receives the shadow's synchronous callbacks and hands them on from the radio thread. An
     * operation's answer comes only once the thread that started it waits for it, as over the air.
     */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED && g == gatt) advertiseUntilConnected();
            later(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            answer(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            answer(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            answer(() -> app.onReadRemoteRssi(g, rssi, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] written = c.getValue().clone();
            UUID uuid = c.getUuid();
            answer(() -> {
                BluetoothGattCharacteristic copy = new BluetoothGattCharacteristic(uuid, c.getProperties(), c.getPermissions());
                copy.setValue(written);
                if (uuid.equals(TP_SIGNAL)) {
                    receive(written);
                } else if (uuid.equals(DEVICE_NAME)) {
                    name = new String(written, StandardCharsets.UTF_8);
                } else {
                    dfu.write(uuid, written);
                }
                app.onCharacteristicWrite(g, copy, status);
            });
        }
    }

    /**
     * Delivers the answer to an operation once its caller waits (at most 2 s): for the answer, or
     * idle, out of the operation, when a notification has already released it.
     */
    private void answer(Runnable r) {
        Thread caller = Thread.currentThread();
        later(() -> {
            for (int i = 0; i < 2000 && caller != radioThread && !waits(caller); i++) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
            r.run();
        });
    }

    private static boolean waits(Thread caller) {
        if (caller.getState() == Thread.State.TIMED_WAITING) return true;
        if (caller.getState() != Thread.State.WAITING) return false;
        for (StackTraceElement f : caller.getStackTrace()) if (f.getClassName().endsWith("OperationRunnable")) return false;
        return true;
    }

    void later(Runnable r) {
        radio.schedule(() -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, RADIO_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /** Reassembles the written blocks into frames. */
    private void receive(byte[] block) {
        // 0xAA starts a frame, unless the block completes the frame begun with a good CRC (a CRC may begin with 0xAA)
        if (block.length > 0 && block[0] == (byte) 0xAA && !completes(incoming.toByteArray(), block)) incoming.reset();
        incoming.write(block, 0, block.length);
        byte[] buf = incoming.toByteArray();
        if (buf.length < 4 || buf.length < (buf[3] & 0xFF)) return;
        incoming.reset();
        PacketEncoder.ParsedPacket p = PacketEncoder.parsePacket(buf);
        int n = buf[3] & 0xFF;
        if (p == null || p.crc != PacketEncoder.readShort(buf, n - 2)) return;
        byte[] frame = Arrays.copyOf(buf, n);
        handle(frame, p);
    }

    private static boolean completes(byte[] begun, byte[] block) {
        if (begun.length < 4 || begun.length + block.length != (begun[3] & 0xFF)) return false;
        byte[] frame = Arrays.copyOf(begun, begun.length + block.length);
        System.arraycopy(block, 0, frame, begun.length, block.length);
        return PacketEncoder.crc16(frame, frame.length - 2) == PacketEncoder.readShort(frame, frame.length - 2);
    }

    private void handle(byte[] f, PacketEncoder.ParsedPacket p) {
        int cmd = f[1] & 0xFF;
        int n = f.length;
        byte[] body = Arrays.copyOfRange(f, 8, n - 2);
        switch (cmd) {
            case PacketEncoder.CMD_SETTING:
                if ((f[5] & 0xFF) == PacketEncoder.SETTING_ID_KEY_EVT) { // key frames are too short for parsePacket's setting fields
                    keyEvent(body[0] & 0xFF);
                } else if (p.packetType >= 0x08 && p.packetType <= 0x0A) {
                    int i = p.packetType - 0x08;
                    if (f[4] == PacketEncoder.SIG_WRITE_REQ) presetNames[i] = (String) p.rawPayload();
                    byte[] text = presetNames[i].getBytes(StandardCharsets.UTF_8);
                    if (f[4] == PacketEncoder.SIG_READ_REQ) reply(~cmd, p.packetType, setting(0, text));
                } else if (p.packetType == PacketEncoder.SETTING_ID_VALUE) {
                    int first = p.dataOffset / 2;
                    if (f[4] == PacketEncoder.SIG_WRITE_REQ) {
                        synchronized (registers) {
                            for (int i = 0; i + 2 <= p.maxIndex && first + i / 2 < REGISTERS; i += 2) {
                                registers[first + i / 2] = p.readValue(i);
                            }
                        }
                    } else {
                        sendRegisters(first, first + (f[10] & 0xFF) / 2 - 1);
                    }
                }
                break;
            case PacketEncoder.CMD_FEATURE: {
                byte[] b = new byte[3 + features.size()];
                b[1] = (byte) features.size();
                for (int i = 0; i < features.size(); i++) b[3 + i] = features.get(i).byteValue();
                reply(~cmd, PacketEncoder.SETTING_ID_FEATURE, b);
                break;
            }
            case PacketEncoder.CMD_PRODUCT_NAME:
                reply(~cmd, 0, lengthPrefixed(productName));
                break;
            case PacketEncoder.CMD_OTA_VERSION:
                reply(~cmd, 0, lengthPrefixed(firmwareVersion));
                break;
            case PacketEncoder.CMD_MENU_RESET:
                menuReset(TACommonDefinitions.MenuReset.values()[body[0]]);
                break;
            case PacketEncoder.CMD_BT_LOCK_PAIR: {
                String phone = new String(body, StandardCharsets.UTF_8);
                boolean other = register(TAPropertyType.BTLock) == TACommonDefinitions.kBTLockOn
                        && lockedTo != null && !lockedTo.equals(phone);
                if (!other && register(TAPropertyType.BTLock) == TACommonDefinitions.kBTLockOn) lockedTo = phone;
                reply(~cmd, other ? 1 : 0, new byte[0]);
                break;
            }
            case PacketEncoder.CMD_SWEEP:
            case PacketEncoder.CMD_ROOM_FIX:
            case PacketEncoder.CMD_TONE_INCREMENT:
                if (cmd == PacketEncoder.CMD_SWEEP && body.length > 0 && body[0] == 1) sweeps++;
                replyStatus(~cmd, body.length > 0 ? body[0] : 0, new byte[0]);
                break;
            case PacketEncoder.CMD_ROOM_EQ:
                replyStatus(~cmd, body[0], new byte[]{0, 0, 0, body[4]});
                break;
            case PacketEncoder.CMD_PRESET_WRITE:
                presetConfigs[body[0]] = Arrays.copyOfRange(body, 4, body.length);
                replyStatus(~cmd, body[0], new byte[0]);
                break;
            case PacketEncoder.CMD_PRESET_READ: {
                byte[] data = presetConfigs[body[0]] == null ? new byte[0] : presetConfigs[body[0]];
                byte[] b = new byte[7 + data.length];
                b[1] = body[0];
                b[5] = (byte) data.length;
                System.arraycopy(data, 0, b, 7, data.length);
                reply(~cmd, 0, b);
                break;
            }
            case PacketEncoder.CMD_ROOM_EQ_DATA: {
                int first = (PacketEncoder.readShort(body, 0) & 0xFFFF) / 2;
                int count = PacketEncoder.readShort(body, 2) & 0xFFFF;
                synchronized (registers) {
                    for (int i = 0; i + 2 <= count; i += 2) registers[first + i / 2] = PacketEncoder.readShort(body, 4 + i);
                }
                send(~cmd, 1, 0, first * 2, new byte[0]);
                break;
            }
            default:
                break;
        }
    }

    private void keyEvent(int key) {
        if (key == TACommonDefinitions.SCREEN_OFF_KEY) {
            displayOff = !displayOff;
        } else if (key == TACommonDefinitions.RESET_KEY) {
            factoryDefaults();
            reply(~0x09, 4, new byte[0]);
        } else if (key == TACommonDefinitions.LOCK_OFF_KEY || key == TACommonDefinitions.GD_LOCK_OFF_KEY) {
            displayLocked = false;
        } else if (key >= TACommonDefinitions.PRESET_KEY_1_LOAD && key <= TACommonDefinitions.PRESET_KEY_4_LOAD) {
            int n = key - TACommonDefinitions.PRESET_KEY_1_LOAD + 1;
            synchronized (registers) {
                short[] p = presets[n % 4];
                System.arraycopy(p, 0, registers, 0, p.length);
                registers[TAPropertyType.PresetChange.ordinal()] = (short) (0x5030 + n);
            }
            sendRegisters(0, TAPropertyType.Turning.ordinal());
        } else if (key >= TACommonDefinitions.PRESET_KEY_1_SAVE && key <= TACommonDefinitions.PRESET_KEY_3_SAVE) {
            synchronized (registers) {
                presets[key - TACommonDefinitions.PRESET_KEY_1_SAVE + 1] = Arrays.copyOf(registers, TAPropertyType.PresetChange.ordinal());
            }
        }
    }

    private void menuReset(TACommonDefinitions.MenuReset menu) {
        if (menu == TACommonDefinitions.MenuReset.PRESET_NAME) {
            for (int i = 0; i < 3; i++) presetNames[i] = "PRESET " + (i + 1);
            return;
        }
        short[] defaults = defaults();
        EnumSet<TAPropertyType> group = resetGroup(menu);
        synchronized (registers) {
            for (TAPropertyType t : group) registers[t.ordinal()] = defaults[t.ordinal()];
        }
        sendRegisters(0, TAPropertyType.Turning.ordinal());
        // Groups past the main table (PEQ4-6, room EQ) are reported too.
        if (!group.isEmpty() && group.iterator().next().ordinal() > TAPropertyType.Turning.ordinal()) {
            sendRegisters(group.iterator().next().ordinal(), Collections.max(group).ordinal());
        }
    }

    /** The registers that each menu's reset restores. */
    static EnumSet<TAPropertyType> resetGroup(TACommonDefinitions.MenuReset menu) {
        switch (menu) {
            case DISPLAY: return EnumSet.of(TAPropertyType.Display);
            case SYSTEM_TIMEOUT: return EnumSet.of(TAPropertyType.Timeout);
            case SYSTEM_STANDBY: return EnumSet.of(TAPropertyType.Standby);
            case LP: return EnumSet.range(TAPropertyType.LPOnOff, TAPropertyType.LowPassSlope);
            case PEQ1: return EnumSet.range(TAPropertyType.PEQ1OnOff, TAPropertyType.EQ1QFactor);
            case PEQ2: return EnumSet.range(TAPropertyType.PEQ2OnOff, TAPropertyType.EQ2QFactor);
            case PEQ3: return EnumSet.range(TAPropertyType.PEQ3OnOff, TAPropertyType.EQ3QFactor);
            case PEQ4: return EnumSet.range(TAPropertyType.PEQ4OnOff, TAPropertyType.EQ4QFactor);
            case PEQ5: return EnumSet.range(TAPropertyType.PEQ5OnOff, TAPropertyType.EQ5QFactor);
            case PEQ6: return EnumSet.range(TAPropertyType.PEQ6OnOff, TAPropertyType.EQ6QFactor);
            case RGC: return EnumSet.range(TAPropertyType.RGCOnOff, TAPropertyType.RGCSlope);
            case PHASE: return EnumSet.of(TAPropertyType.Phase);
            case POLARITY: return EnumSet.of(TAPropertyType.Polarity);
            case TURNNING: return EnumSet.of(TAPropertyType.Turning);
            case VOLUME: return EnumSet.of(TAPropertyType.Volume);
            case BRIGHTNESS: return EnumSet.of(TAPropertyType.Brightness);
            case BT_LOCK: return EnumSet.of(TAPropertyType.BTLock);
            case ROOM_EQ: {
                EnumSet<TAPropertyType> r = EnumSet.range(TAPropertyType.ROOMEQ1OnOff, TAPropertyType.ROOMEQ_Gain);
                r.addAll(EnumSet.range(TAPropertyType.ROOMEQ9OnOff, TAPropertyType.ROOMEQ16QFactor));
                return r;
            }
            default: return EnumSet.noneOf(TAPropertyType.class);
        }
    }

    private void factoryDefaults() {
        synchronized (registers) {
            System.arraycopy(defaults(), 0, registers, 0, REGISTERS);
            for (int i = 0; i < 4; i++) presets[i] = Arrays.copyOf(registers, TAPropertyType.PresetChange.ordinal());
        }
        for (int i = 0; i < 3; i++) presetNames[i] = "PRESET " + (i + 1);
        lockedTo = null;
    }

    /**
     * Factory values: the defaults of the app's tables (display 0 = VOLUME, timeout 100 = 10 SEC,
     * brightness 20 = step 2), on/off 10 = on, frequencies and gains ×10, volume in 0.1 dB.
     */
    static short[] defaults() {
        short[] r = new short[REGISTERS];
        r[TAPropertyType.Timeout.ordinal()] = 100;
        r[TAPropertyType.Brightness.ordinal()] = 20;
        r[TAPropertyType.LPOnOff.ordinal()] = 10;
        r[TAPropertyType.LowPassFreq.ordinal()] = 800;
        r[TAPropertyType.LowPassSlope.ordinal()] = 240;
        for (TAPropertyType t : TAPropertyType.values()) {
            if (t.ordinal() >= REGISTERS) break;
            if (t.name().matches("(ROOM)?EQ\\d+Freq")) r[t.ordinal()] = 500;
            if (t.name().matches("(ROOM)?EQ\\d+QFactor")) r[t.ordinal()] = 10;
        }
        r[TAPropertyType.RGCFreq.ordinal()] = 250;
        r[TAPropertyType.RGCSlope.ordinal()] = 60;
        r[TAPropertyType.Turning.ordinal()] = 200;
        r[TAPropertyType.Volume.ordinal()] = -200;
        r[TAPropertyType.PresetChange.ordinal()] = 0x5030;
        return r;
    }

    private void sendRegisters(int first, int last) {
        last = Math.min(last, REGISTERS - 1);
        if (last < first) return;
        byte[] data = new byte[(last - first + 1) * 2];
        synchronized (registers) {
            for (int i = first; i <= last; i++) {
                data[2 * (i - first)] = (byte) (registers[i] >> 8);
                data[2 * (i - first) + 1] = (byte) registers[i];
            }
        }
        reply(~PacketEncoder.CMD_SETTING, PacketEncoder.SETTING_ID_VALUE, setting(first * 2, data));
    }

    private static byte[] setting(int address, byte[] data) {
        byte[] b = new byte[4 + data.length];
        b[0] = (byte) (address >> 8);
        b[1] = (byte) address;
        b[2] = (byte) (data.length >> 8);
        b[3] = (byte) data.length;
        System.arraycopy(data, 0, b, 4, data.length);
        return b;
    }

    private static byte[] lengthPrefixed(String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        byte[] b = new byte[2 + t.length];
        b[1] = (byte) t.length;
        System.arraycopy(t, 0, b, 2, t.length);
        return b;
    }

    private void reply(int cmd, int id, byte[] body) {
        send(cmd, 3, id, 0, body);
    }

    /** An acknowledgement: [7] status, [8] the sub-command it answers, then the rest of the body. */
    private void replyStatus(int cmd, int sub, byte[] rest) {
        byte[] b = new byte[1 + rest.length];
        b[0] = (byte) sub;
        System.arraycopy(rest, 0, b, 1, rest.length);
        send(cmd, 1, 0, 0, b);
    }

    private void send(int cmd, int sig, int id, int status, byte[] body) {
        byte[] out = PacketEncoder.frame(cmd & 0xFF, sig, id, body);
        out[7] = (byte) status;
        short crc = PacketEncoder.crc16(out, out.length - 2);
        out[out.length - 2] = (byte) (crc >> 8);
        out[out.length - 1] = (byte) crc;
        notifyApp(out);
    }

    /** Sends the frame as notifications of at most 20 bytes, none but the first starting with 0xAA. */
    private void notifyApp(byte[] frame) {
        for (int i = 0, end; i < frame.length; i = end) {
            end = Math.min(frame.length, i + 20);
            while (end < frame.length && frame[end] == (byte) 0xAA && end > i + 1) end--;
            byte[] block = Arrays.copyOfRange(frame, i, end);
            later(() -> {
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(TP_SIGNAL, 0, 0);
                c.setValue(block);
                app.onCharacteristicChanged(gatt, c);
            });
        }
    }
}
