package app.common;

import static org.junit.Assert.*;

import android.content.Context;

import com.tellefen.tymappplatform.utils.TAPropertyType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Presets, preset configs and room-fix settings are kept per device address. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStoresTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void presetStoreSavesVerifiesAndFindsByAddress() {
        AppConstants.lpfFreq = 90;
        PresetStore.savePreset(context, "AA:BB", 2);
        PresetStore.savePreset(context, "CC:DD", 1);
        assertTrue(PresetStore.verifyPreset(context, "AA:BB"));
        assertEquals(2, PresetStore.findPreset(context, "AA:BB").getPresetIndex());
        AppConstants.lpfFreq = 91;
        assertFalse(PresetStore.verifyPreset(context, "AA:BB"));
        PresetStore.removePreset(context, "AA:BB");
        assertNull(PresetStore.findPreset(context, "AA:BB"));
        assertNotNull(PresetStore.findPreset(context, "CC:DD"));
    }

    @Test
    public void presetConfigStoreKeepsTheFirstSettingsOfAMac() {
        Map<TAPropertyType, Object> first = new HashMap<>();
        first.put(TAPropertyType.Display, 1);
        Map<TAPropertyType, Object> second = new HashMap<>();
        second.put(TAPropertyType.Display, 2);
        PresetConfigStore.savePreset(context, "AA:BB", first);
        PresetConfigStore.savePreset(context, "AA:BB", second);
        assertTrue(PresetConfigStore.hasPresetForMac(context, "AA:BB"));
        assertFalse(PresetConfigStore.hasPresetForMac(context, "CC:DD"));
        assertEquals(first, PresetConfigStore.findPresetByMac(context, "AA:BB").getPresetSetting());
    }

    @Test
    public void roomFixCacheSavesAndRemovesPerAddress() {
        Map<TAPropertyType, Object> settings = new HashMap<>();
        settings.put(TAPropertyType.Timeout, 3);
        RoomFixCache.saveRoomFixConfig(context, "AA:BB", settings);
        RoomFixCache.saveRoomEQBandNumber(context, "AA:BB", 8);
        assertTrue(RoomFixCache.hasRoomFixConfig(context, "AA:BB"));
        assertFalse(RoomFixCache.hasRoomFixConfig(context, "CC:DD"));
        assertEquals(8, RoomFixCache.getRoomEQBandNumber(context, "AA:BB").getBandNumber());
        RoomFixCache.removeRoomFixConfig(context, "AA:BB");
        RoomFixCache.removeRoomEQBandNumber(context, "AA:BB");
        assertFalse(RoomFixCache.hasRoomFixConfig(context, "AA:BB"));
        assertNull(RoomFixCache.getRoomEQBandNumber(context, "AA:BB"));
    }
}
