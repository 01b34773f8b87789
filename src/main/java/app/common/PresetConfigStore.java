/*
 * Keeps per-device PresetConfig entries, matched by MAC, in one list stored whole under the key
 * PresetConfigList_v2 through AppPrefs. Each method loads the list and scans it comparing getMac()
 * with equals, and the two that change it write the whole list back.
 */
package app.common;

import android.content.Context;

import com.melrerex.svs.utils.PresetConfig;

import java.util.ArrayList;
import java.util.Map;

public abstract class PresetConfigStore {
    /**
     * Scans every entry without stopping early; any stored entry with a null MAC makes the scan
     * throw NullPointerException, and no stored list gives false.
     */
    public static boolean hasPresetForMac(Context context, String mac) {
        boolean isExisted = false;
        ArrayList<PresetConfig> initPresetList = (ArrayList) AppPrefs.getInstance(context).getObject("PresetConfigList_v2");
        if (initPresetList != null) {
            for (PresetConfig pc : initPresetList) {
                if (pc.getMac().equals(mac)) {
                    isExisted = true;
                }
            }
        }
        return isExisted;
    }

    /**
     * Returns the last entry with the MAC when several match, or null when none does or nothing is
     * stored.
     */
    public static PresetConfig findPresetByMac(Context context, String mac) {
        PresetConfig lastPresetByMac = null;
        ArrayList<PresetConfig> initPresetList = (ArrayList) AppPrefs.getInstance(context).getObject("PresetConfigList_v2");
        if (initPresetList != null) {
            for (PresetConfig pc : initPresetList) {
                if (pc.getMac().equals(mac)) {
                    lastPresetByMac = pc;
                }
            }
        }
        return lastPresetByMac;
    }

    public static void removePresetByMac(Context context, String mac) {
        AppPrefs appPrefs = AppPrefs.getInstance(context);
        ArrayList<PresetConfig> initPresetList = (ArrayList) appPrefs.getObject("PresetConfigList_v2");
        // A missing stored list (null) leaves nothing to remove. Only the first
        // entry with the mac is removed.
        if (initPresetList == null) {
            return;
        }
        for (PresetConfig preset : initPresetList) {
            if (preset.getMac().equals(mac)) {
                initPresetList.remove(preset);
                appPrefs.putObject("PresetConfigList_v2", initPresetList);
                // Stop here: the list was modified, continuing the iteration would fail.
                break;
            }
        }
    }

    /**
     * Adds an entry only when the MAC is not stored yet; for an existing MAC the new settings are
     * dropped and nothing is written. A missing or empty list starts a fresh one, so the first
     * save writes a one-entry list.
     */
    public static void savePreset(Context context, String mac, Map settings) {
        AppPrefs sd = AppPrefs.getInstance(context);
        ArrayList<PresetConfig> initPresetList = (ArrayList) sd.getObject("PresetConfigList_v2");
        boolean existed = false;
        if (initPresetList == null || initPresetList.isEmpty()) {
            initPresetList = new ArrayList();
        } else {
            for (PresetConfig pc : initPresetList) {
                if (pc.getMac().equals(mac)) {
                    existed = true;
                }
            }
        }
        if (!existed) {
            PresetConfig presetConfig = new PresetConfig();
            presetConfig.setMac(mac);
            presetConfig.setPresetSetting(settings);
            initPresetList.add(presetConfig);
            sd.putObject("PresetConfigList_v2", initPresetList);
        }
    }
}
