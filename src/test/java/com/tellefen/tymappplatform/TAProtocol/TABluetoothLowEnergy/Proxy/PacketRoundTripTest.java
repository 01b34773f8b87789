package com.tellefen.tymappplatform.TAProtocol.TABluetoothLowEnergy.Proxy;

import static org.junit.Assert.*;

import android.bluetooth.BluetoothGattCharacteristic;

import com.tellefen.tymappplatform.utils.TAPropertyType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.UUID;

/** Frames built by the write path come back through the response path as the same property and value. */
@RunWith(RobolectricTestRunner.class)
public class PacketRoundTripTest {

    private static final UUID TP_SIGNAL = UUID.fromString("6409D79D-CD28-479C-A639-92F9E1948B43");

    /** Hands the frame to the response path in 20-byte notifications, as the radio delivers it. */
    private static TABLEProxyResponseData receive(byte[] frame) {
        TABLEProxyResponseData last = null;
        for (int i = 0; i < frame.length; i += 20) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(TP_SIGNAL, 0, 0);
            c.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
            last = TABLEProxyResponseData.generate(c);
        }
        return last;
    }

    @Test
    public void registerWriteIsParsedBackAsPropertyAndValue() {
        byte[] frame = TABLEProxyWriteData.generate(TAPropertyType.Volume, 355).getData();
        assertTrue(frame.length <= 20);
        TABLEProxyResponseData r = receive(frame);
        assertEquals(TAPropertyType.Volume, r.getPropertyType());
        assertEquals((short) 355, r.getValueMap().get(TAPropertyType.Volume));
    }

    @Test
    public void presetNameIsParsedBackAsText() {
        byte[] frame = TABLEProxyWriteData.generate(TAPropertyType.PresetName2, "MOVIE 2").getData();
        TABLEProxyResponseData r = receive(frame);
        assertEquals(TAPropertyType.PresetName2, r.getPropertyType());
        assertEquals("MOVIE 2", r.getValueMap().get(TAPropertyType.PresetName2));
    }

    @Test
    public void featureListSpanningNotificationsIsParsed() {
        byte[] body = new byte[3 + 20];
        body[1] = 20;
        for (int i = 0; i < 20; i++) body[3 + i] = (byte) i;
        byte[] frame = PacketEncoder.frame(~PacketEncoder.CMD_FEATURE, 3, PacketEncoder.SETTING_ID_FEATURE, body);
        TABLEProxyResponseData r = receive(frame);
        assertEquals(TAPropertyType.Feature, r.getPropertyType());
        assertEquals("20;0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19", r.getValueMap().get(TAPropertyType.Feature));
    }

    @Test
    public void frameWithWrongCrcIsDropped() {
        byte[] frame = TABLEProxyWriteData.generate(TAPropertyType.Phase, 90).getData();
        frame[frame.length - 1] ^= 0x01;
        assertNull(receive(frame));
        // the next good frame is read again
        assertNotNull(receive(TABLEProxyWriteData.generate(TAPropertyType.Phase, 90).getData()));
    }
}
