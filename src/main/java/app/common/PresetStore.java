/*
 * Keeps per-device audio presets in app preferences under the key "presetParamList", one entry per
 * device address, each a snapshot of the current values in AppConstants. savePreset copies those
 * values in and replaces or appends the entry. verifyPreset checks a stored entry against the same
 * values. The number and name helpers map the stored 1-based preset index to a 0-based position in
 * a fixed list of mode names. Every call re-reads the list from AppPrefs, and every change writes
 * the whole list back.
 */
package app.common;

import android.content.Context;
import android.util.Log;

import com.melrerex.svs.utils.PresetParam;

import java.util.ArrayList;
import java.util.List;

public abstract class PresetStore {
    /**
     * Compares each stored field with its AppConstants counterpart using ==, returning false and
     * logging the field name at the first difference; a missing entry also returns false. A true
     * result means the device's saved preset matches the live settings field for field.
     */
    public static boolean verifyPreset(Context context, String address) {
        PresetParam check = PresetStore.findPreset(context, address);
        if (check==null) {
            Log.e("robin", "check为空");
            return false;
        }
        if (!(check.getVolume() == AppConstants.volume)) {
            Log.e("robin", "check volume失败");
            return false;
        }
        if (!(check.isLPFOn() == AppConstants.lpfOn)) {
            Log.e("robin", "check isLPFOn失败");
            return false;
        }
        if (!(check.getLpfFreq() == AppConstants.lpfFreq)) {
            Log.e("robin", "check lpfFreq失败");
            return false;
        }
        if (!(check.getLpfSlope() == AppConstants.lpfSlope)) {
            Log.e("robin", "check lpfSlope失败");
            return false;
        }
        if (!(check.getPhase() == AppConstants.phase)) {
            Log.e("robin", "check phase失败");
            return false;
        }
        if (!(check.getTurning() == AppConstants.tuning)) {
            Log.e("robin", "check tuning失败");
            return false;
        }
        if (!(check.isPositive() == AppConstants.polarityPositive)) {
            Log.e("robin", "check.isPositive失败");
            return false;
        }
        // The PEQ arrays are checked band by band for indices 0 to 5, so both the stored and the
        // AppConstants arrays must hold at least six elements or this throws
        // ArrayIndexOutOfBoundsException.
        if (!(check.getIsPEQOn()[0] == AppConstants.peqOn[0])) {
            Log.e("robin", "check.isPEQOn0失败");
            return false;
        }
        if (!(check.getIsPEQOn()[1] == AppConstants.peqOn[1])) {
            Log.e("robin", "check.isPEQOn1失败" +"===》"+ AppConstants.peqOn[1]+check.getIsPEQOn()[1]);
            return false;
        }

        if (!(check.getIsPEQOn()[2] == AppConstants.peqOn[2])) {
            Log.e("robin", "check.isPEQOn2失败");
            return false;
        }
        if (!(check.getIsPEQOn()[3] == AppConstants.peqOn[3])) {
            Log.e("robin", "check.isPEQOn3失败");
            return false;
        }
        if (!(check.getIsPEQOn()[4] == AppConstants.peqOn[4])) {
            Log.e("robin", "check.isPEQOn4失败");
            return false;
        }
        if (!(check.getIsPEQOn()[5] == AppConstants.peqOn[5])) {
            Log.e("robin", "check.isPEQOn5失败");
            return false;
        }
        if (!(check.getPeqFreq()[0] == AppConstants.peqFreq[0])) {
            Log.e("robin", "check.peqFreq0失败");
            return false;
        }
        if (!(check.getPeqFreq()[1] == AppConstants.peqFreq[1])) {
            Log.e("robin", "check.peqFreq1失败");
            return false;
        }
        if (!(check.getPeqFreq()[2] == AppConstants.peqFreq[2])) {
            Log.e("robin", "check.peqFreq2失败");
            return false;
        }
        if (!(check.getPeqFreq()[3] == AppConstants.peqFreq[3])) {
            Log.e("robin", "check.peqFreq3失败");
            return false;
        }
        if (!(check.getPeqFreq()[4] == AppConstants.peqFreq[4])) {
            Log.e("robin", "check.peqFreq4失败");
            return false;
        }
        if (!(check.getPeqFreq()[5] == AppConstants.peqFreq[5])) {
            Log.e("robin", "check.peqFreq5失败");
            return false;
        }
        if (!(check.getPeqBoost()[0] == AppConstants.peqBoost[0])) {
            Log.e("robin", "check.peqBoost0失败");
            return false;
        }
        if (!(check.getPeqBoost()[1] == AppConstants.peqBoost[1])) {
            Log.e("robin", "check.peqBoost1失败");
            return false;
        }
        if (!(check.getPeqBoost()[2] == AppConstants.peqBoost[2])) {
            Log.e("robin", "check.peqBoost2失败");
            return false;
        }
        if (!(check.getPeqBoost()[3] == AppConstants.peqBoost[3])) {
            Log.e("robin", "check.peqBoost3失败");
            return false;
        }
        if (!(check.getPeqBoost()[4] == AppConstants.peqBoost[4])) {
            Log.e("robin", "check.peqBoost4失败");
            return false;
        }
        if (!(check.getPeqBoost()[5] == AppConstants.peqBoost[5])) {
            Log.e("robin", "check.peqBoost5失败");
            return false;
        }
        if (!(check.getPeqQFactor()[0] == AppConstants.peqQFactor[0])) {
            Log.e("robin", "check.peqQFactor0失败");
            return false;
        }
        if (!(check.getPeqQFactor()[1] == AppConstants.peqQFactor[1])) {
            Log.e("robin", "check.peqQFactor1失败");
            return false;
        }
        if (!(check.getPeqQFactor()[2] == AppConstants.peqQFactor[2])) {
            Log.e("robin", "check.peqQFactor2失败");
            return false;
        }
        if (!(check.getPeqQFactor()[3] == AppConstants.peqQFactor[3])) {
            Log.e("robin", "check.peqQFactor3失败");
            return false;
        }
        if (!(check.getPeqQFactor()[4] == AppConstants.peqQFactor[4])) {
            Log.e("robin", "check.peqQFactor4失败");
            return false;
        }
        if (!(check.getPeqQFactor()[5] == AppConstants.peqQFactor[5])) {
            Log.e("robin", "check.peqQFactor5失败");
            return false;
        }
        if (!(check.isRGCOn() == AppConstants.rgcOn)) {
            Log.e("robin", "check.isRGCOn失败");
            return false;
        }
        if (!(check.getRgcFreq() == AppConstants.rgcFreq)) {
            Log.e("robin", "check.rgcFreq失败");
            return false;
        }
        if (!(check.getRgcSlope() == AppConstants.rgcSlope)) {
            Log.e("robin", "check.rgcSlope失败");
            return false;
        }
        // Reached only when every field matched.
        Log.e("robin", "check 成功");
        return true;
    }

    /**
     * Deletes the first entry whose address matches and stops; the list is written back even when
     * nothing matched. The index loop with break avoids changing the list under a for-each
     * iterator.
     */
    public static void removePreset(Context context, String address) {
        if (context == null || address == null) {
            return;
        }
        AppPrefs sp = AppPrefs.getInstance(context);
        // The stored value is cast to ArrayList, so this key must hold an ArrayList of
        // PresetParam.
        ArrayList<PresetParam> presetParamList = (ArrayList<PresetParam>) sp.get("presetParamList");
        if (presetParamList != null) {
            for (int i=0; i<presetParamList.size(); i++) {
                if (presetParamList.get(i).getAddress().equals(address)) {
                    presetParamList.remove(i);
                    break;
                }
            }
            sp.put("presetParamList", presetParamList);
        }
    }

    /**
     * Converts the stored 1-based presetIndex to 0-based: an index of 3 gives 2. A missing entry,
     * an index of 0 or below, or null arguments all give 0.
     */
    public static int getPresetNumber(Context context, String address) {
        if (context == null || address == null) {
            return 0;
        }
        PresetParam preset = findPreset(context, address);
        if (preset != null && preset.getPresetIndex() > 0) {
            return preset.getPresetIndex() - 1;
        }
        return 0;
    }

    /**
     * Maps the preset number onto four fixed names: index 1 gives movieMode, 2 gives musicMode, 3
     * gives customMode and 4 gives "DEFAULT". With no saved preset the number is 0, so the result
     * is movieMode; "NONE" comes only from null arguments. A stored index above 4 gives a number
     * past the end, and get throws IndexOutOfBoundsException.
     */
    public static String getPresetName(Context context, String address) {
        if (context == null || address == null) {
            return "NONE";
        }

        List<String> presetArray = new ArrayList<String>();
        presetArray.clear();
        presetArray.add(AppConstants.movieMode);
        presetArray.add(AppConstants.musicMode);
        presetArray.add(AppConstants.customMode);
        presetArray.add("DEFAULT");

        return presetArray.get(PresetStore.getPresetNumber(context, address));
    }

    /**
     * Linear scan returning the first entry whose address equals the given one, or null when the
     * list is absent or nothing matches.
     */
    public static PresetParam findPreset(Context context, String address) {
        if (context == null || address == null) {
            return null;
        }

        AppPrefs sp = AppPrefs.getInstance(context);
        List<PresetParam> list = (List<PresetParam>)sp.get("presetParamList");
        if (list != null) {
            for (PresetParam param : list) {
                if (param.getAddress().equals(address)) {
                    return param;
                }
            }
        }

        return null;
    }

    /**
     * Builds a fresh entry from the current AppConstants values and stores number as presetIndex
     * unchanged, so callers pass the 1-based index that getPresetNumber expects; saving 0 reads
     * back the same as saving 1. A negative number or a null argument makes the call do nothing.
     */
    public static void savePreset(Context context, String address, int number) {
        if (context == null || address == null || number < 0) {
            return;
        }

        PresetParam newPreset = new PresetParam();
        AppPrefs sp = AppPrefs.getInstance(context);
        newPreset.setAddress(address);
        newPreset.setPresetIndex(number);
        newPreset.setVolume(AppConstants.volume);
        newPreset.setLPFOn(AppConstants.lpfOn);
        newPreset.setLpfFreq(AppConstants.lpfFreq);
        newPreset.setLpfSlope(AppConstants.lpfSlope);
        newPreset.setPhase(AppConstants.phase);
        newPreset.setPositive(AppConstants.polarityPositive);
        newPreset.setTurning(AppConstants.tuning);
        newPreset.setIsPEQOn(AppConstants.peqOn);
        newPreset.setPeqFreq(AppConstants.peqFreq);
        newPreset.setPeqBoost(AppConstants.peqBoost);
        newPreset.setPeqQFactor(AppConstants.peqQFactor);
        newPreset.setRGCOn(AppConstants.rgcOn);
        newPreset.setRgcFreq(AppConstants.rgcFreq);
        newPreset.setRgcSlope(AppConstants.rgcSlope);

        // A missing list starts empty, so the first save for any device creates the preference
        // entry.
        ArrayList<PresetParam> presetParamList = (ArrayList<PresetParam>) sp.get("presetParamList");
        if (presetParamList == null) {
            presetParamList = new ArrayList<>();
        }

        // Replacing in place keeps one entry per address and keeps that entry's position in the
        // list; only an unseen address is appended.
        boolean b_replace = false;
        for (int i = 0; i < presetParamList.size(); i++) {
            PresetParam param = presetParamList.get(i);
            if (param.getAddress().equals(address)) {
                b_replace = true;
                presetParamList.set(i,newPreset);
                break;
            }
        }

        if (!b_replace) {
            presetParamList.add(newPreset);
        }

        // The whole list is written back under the same key that findPreset reads.
        sp.put("presetParamList", presetParamList);

    }

}
