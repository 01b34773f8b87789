/*
 * Mirrors settings that a device reports over BLE into static fields of AppConstants, then tells
 * one registered listener when any of them changed. The constructor creates a play-control
 * service, a system service and a DSP service, and registers this object as observer on each; the
 * read methods ask the system service for pairs of properties. The main path is
 * didUpdateEqualizer. For each key present in the incoming map, it converts the raw number,
 * compares it with the stored field to decide hasChanges, and overwrites the field. After all keys
 * are handled, it uses the static flags initialSync, pendingPresetChange and notifyAllowed, plus
 * the IsPresetChange preference, to decide whether to reset presetMode, persist PresetNumber and
 * call the listener. State lives in static fields, so every instance reads and writes the same
 * flags and AppConstants values.
 */
package com.melrerex.svs;

import android.util.Log;

import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocol;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;
import com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService.TADigitalSignalProcessingService;
import com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService.TADigitalSignalProcessingServiceObserver;
import com.tellefen.tymappplatform.TAService.TAPlayControlService.TAPlayControlService;
import com.tellefen.tymappplatform.TAService.TAPlayControlService.TAPlayControlServiceObserver;
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemService;
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemServiceObserver;
import com.tellefen.tymappplatform.utils.TACommonDefinitions;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.util.ArrayList;
import java.util.HashMap;

import app.common.AppConstants;
import app.common.SharedPrefs;

/**
 * Implements all three observer interfaces so that one object receives callbacks from each service
 * it creates. Only didUpdateEqualizer and didUpdateBrightness change state; the remaining
 * overrides here have empty bodies.
 */
public class DeviceSyncController implements
        TAPlayControlServiceObserver,
        TASystemServiceObserver,
        TADigitalSignalProcessingServiceObserver {

    /**
     * Static, so shared by every instance. It stays true until 6000 ms after the first update that
     * notifies. While it is true, PresetNumber is not written to SharedPrefs and presetMode is
     * not reset to 0.
     */
    public static boolean initialSync = true;
    /**
     * Read once for each update that notifies. If it is true, presetMode keeps its value on that
     * update, and the flag is then cleared to false, so it covers exactly one notifying update.
     * Nothing in this class sets it to true.
     */
    public static boolean pendingPresetChange = false;
    /**
     * Gates the listener call in didUpdateEqualizer. This class only ever sets it to true. While
     * the selected menu id is 5, that assignment is deferred by 10 ms on the handler, so an update
     * that arrives while the flag is false is written into AppConstants but not announced.
     */
    public static boolean notifyAllowed = true;

    /**
     * Created and registered as an observer source in the constructor; no other method in this
     * class calls it.
     */
    private TAPlayControlService playControlService;
    /**
     * The only service the read methods use; each of them passes a two-entry property list to
     * readProperty on it.
     */
    private TASystemService systemService;
    /**
     * Created and registered in the constructor like the play-control service; no other method
     * here calls it.
     */
    private TADigitalSignalProcessingService dspService;
    /**
     * Holds at most one listener. setSyncListener replaces it, and null turns notification off,
     * because didUpdateEqualizer checks for null before calling it.
     */
    private SyncListener syncListener = null;

    /**
     * Builds each service with a null first argument and the BLE protocol type, then registers
     * this object as its observer. Two controllers therefore get two separate sets of services,
     * each reporting to its own controller, while both write the same static state.
     */
    public DeviceSyncController() {
        playControlService = new TAPlayControlService(null, TAProtocol.ProtocolType.BLE);
        playControlService.registerObserver(this);
        systemService = new TASystemService(null, TAProtocol.ProtocolType.BLE);
        systemService.registerObserver(this);
        dspService = new TADigitalSignalProcessingService(null, TAProtocol.ProtocolType.BLE);
        dspService.registerObserver(this);
    }

    /**
     * Replaces any earlier listener; passing null stops notifications. AppConstants is still
     * updated when no listener is set, because only the final call depends on it.
     */
    public void setSyncListener(SyncListener listener) {
        this.syncListener = listener;
    }



    /**
     * Applies one batch of device settings. Each branch runs only if its key is present, so an
     * empty map changes no field, leaves hasChanges false and never reaches the listener; the
     * notifyAllowed step at the end still runs. Each branch compares before it assigns, so
     * hasChanges turns true if at least one stored field differs, and the listener is called at
     * most once per batch however many fields changed.
     */
    @Override
    public void didUpdateEqualizer(TASystem taSystem, HashMap settings) {
        // Values arrive as Short (sometimes Integer) and most are scaled by ten.
        boolean hasChanges = false;
        // The (short) cast binds before the division, so the map value is unboxed as a Short and
        // divided as an int. Raw 125 gives 12, and raw -125 gives -12, because integer division
        // truncates toward zero. This key has no Integer fallback: a boxed Integer throws
        // ClassCastException out of the method, and a null value throws NullPointerException, so
        // the keys after it in the batch are not applied.
        if(settings.containsKey(TAPropertyType.Display)) {
            if(AppConstants.display != (short)settings.get(TAPropertyType.Display)/10)
            {
                hasChanges = true;
            }
            // Assigned even when the value is equal, so the field always matches the latest
            // report; the comparison above only decides hasChanges.
            AppConstants.display = (short)settings.get(TAPropertyType.Display)/10;
        }
        if(settings.containsKey(TAPropertyType.Timeout)) {
            // Uses the same conversion as Display. Raw 300 and raw 305 both store 30, so two raw
            // values that differ only in the last digit leave hasChanges false.
            if(AppConstants.timeout != (short)settings.get(TAPropertyType.Timeout)/10)
            {
                hasChanges = true;
            }
            AppConstants.timeout = (short)settings.get(TAPropertyType.Timeout)/10;
        }

        if(settings.containsKey(TAPropertyType.Standby)) {
            // Raw values 0 to 9 all become 0, so they compare equal to a stored 0 and do not count
            // as a change.
            if(AppConstants.standby != (short)settings.get(TAPropertyType.Standby)/10)
            {
                hasChanges = true;
            }
            AppConstants.standby = (short)settings.get(TAPropertyType.Standby)/10;
        }

        if(settings.containsKey(TAPropertyType.LPOnOff)) {
            // isOn starts false, so any value other than kSettingOn reads as off. The try block
            // casts to short first; a boxed Integer makes that cast throw ClassCastException, and
            // the catch repeats the test as an int.
            boolean isOn = false;
            try {
                if ((short) settings.get(TAPropertyType.LPOnOff) == TACommonDefinitions.kSettingOn) {
                    isOn = true;
                }
            } catch (Exception e) {
                // This fallback catches any exception, including the NullPointerException from a
                // null value, but the int cast of that same null throws again and leaves the
                // method.
                isOn = (int) settings.get(TAPropertyType.LPOnOff) == TACommonDefinitions.kSettingOn;
            }

            // Compares booleans, so a stored true followed by another kSettingOn report counts as
            // no change.
            if(AppConstants.lpfOn != isOn)
            {
                hasChanges = true;
            }
            AppConstants.lpfOn = isOn;
        }

        // Whole units only: raw 805 stores 80, and the last digit is dropped.
        if(settings.containsKey(TAPropertyType.LowPassFreq)) {
            if(AppConstants.lpfFreq != (short)settings.get(TAPropertyType.LowPassFreq)/10)
            {
                hasChanges = true;
            }
            AppConstants.lpfFreq = (short)settings.get(TAPropertyType.LowPassFreq)/10;
        }

        // Same Short-only, divide-by-ten rule as the other int fields; raw 120 stores 12.
        if(settings.containsKey(TAPropertyType.LowPassSlope)) {
            if(AppConstants.lpfSlope != (short)settings.get(TAPropertyType.LowPassSlope)/10)
            {
                hasChanges = true;
            }
            AppConstants.lpfSlope = (short)settings.get(TAPropertyType.LowPassSlope)/10;
        }

        // Raw -95 stores -9, not -10, because the division rounds toward zero rather than down.
        if(settings.containsKey(TAPropertyType.Phase)) {
            if(AppConstants.phase != (short)settings.get(TAPropertyType.Phase)/10)
            {
                hasChanges = true;
            }
            AppConstants.phase = (short)settings.get(TAPropertyType.Phase)/10;
        }
        // The key Turning writes the field tuning, scaled and Short-only like Display.
        if(settings.containsKey(TAPropertyType.Turning)) {
            if(AppConstants.tuning != (short)settings.get(TAPropertyType.Turning)/10)
            {
                hasChanges = true;
            }

            AppConstants.tuning = (short)settings.get(TAPropertyType.Turning)/10;
        }
        if(settings.containsKey(TAPropertyType.Polarity)) {
            // Unscaled comparison. polarityPositive is true only when the raw value equals
            // kPolarityPositive.
            if(AppConstants.polarityPositive != (((short)settings.get(TAPropertyType.Polarity)) == TACommonDefinitions.kPolarityPositive))
            {
                hasChanges = true;
            }
            // Only that exact raw value counts as positive; every other raw value stores false.
            AppConstants.polarityPositive = ((short)settings.get(TAPropertyType.Polarity)) == TACommonDefinitions.kPolarityPositive;
        }

        // Uses the same Short-then-Integer test as LPOnOff, but here the result is assigned
        // directly inside the try instead of through an if.
        if(settings.containsKey(TAPropertyType.RGCOnOff)) {
            boolean isOn = false;
            try {
                isOn = (short) settings.get(TAPropertyType.RGCOnOff) == TACommonDefinitions.kSettingOn;
            } catch (Exception e) {
                isOn = (int) settings.get(TAPropertyType.RGCOnOff) == TACommonDefinitions.kSettingOn;
            }

            if(AppConstants.rgcOn != isOn)
            {
                hasChanges = true;
            }
            AppConstants.rgcOn = isOn;
        }
        // RGCFreq and RGCSlope accept only a Short; raw 455 stores 45.
        if(settings.containsKey(TAPropertyType.RGCFreq)) {
            if(AppConstants.rgcFreq != (short)settings.get(TAPropertyType.RGCFreq)/10)
            {
                hasChanges = true;
            }
            AppConstants.rgcFreq = (short)settings.get(TAPropertyType.RGCFreq)/10;
        }
        // Raw 60 stores 6; a boxed Integer throws out of the method, as for the other keys without
        // a try block.
        if(settings.containsKey(TAPropertyType.RGCSlope)) {
            if(AppConstants.rgcSlope != (short)settings.get(TAPropertyType.RGCSlope)/10)
            {
                hasChanges = true;
            }
            AppConstants.rgcSlope = (short)settings.get(TAPropertyType.RGCSlope)/10;
        }

        // PEQ1 to PEQ6 map to indices 0 to 5 of peqOn, peqFreq, peqBoost and
        // peqQFactor. Those arrays need at least 6 entries, or ArrayIndexOutOfBoundsException is
        // thrown.
        if(settings.containsKey(TAPropertyType.PEQ1OnOff)) {
            // muteOn is true when the raw value equals kSettingOn, and the result goes into
            // peqOn[0]. Short and Integer values are both accepted.
            boolean muteOn = false;
            try {
                muteOn = (short) settings.get(TAPropertyType.PEQ1OnOff) == TACommonDefinitions.kSettingOn;
            } catch (Exception e) {
                muteOn = (int) settings.get(TAPropertyType.PEQ1OnOff) == TACommonDefinitions.kSettingOn;
            }

            // Index 0 belongs to PEQ1. Each PEQn block below uses index n minus one in the same
            // four arrays.
            if(AppConstants.peqOn[0] != muteOn)
            {
                hasChanges = true;
            }
            AppConstants.peqOn[0] = muteOn;
        }

        // PEQ frequencies are truncated to whole units (raw 1005 stores 100). Boost and QFactor
        // below divide by 10f and keep one decimal.
        if(settings.containsKey(TAPropertyType.EQ1Freq)) {
            if(AppConstants.peqFreq[0] != (short)settings.get(TAPropertyType.EQ1Freq)/10)
            {
                hasChanges = true;
            }
            AppConstants.peqFreq[0] = (short)settings.get(TAPropertyType.EQ1Freq)/10;
        }

        if(settings.containsKey(TAPropertyType.EQ1Boost)) {
            // Dividing by 10f makes the expression a float, so raw -35 stores -3.5f and raw 7
            // stores 0.7f. An unchanged raw value works out to the same float again, so the
            // comparison finds it equal.
            if(AppConstants.peqBoost[0] != (short)settings.get(TAPropertyType.EQ1Boost)/10f)
            {
                hasChanges = true;
            }
            AppConstants.peqBoost[0] = (short)settings.get(TAPropertyType.EQ1Boost)/10f;
        }

        // Raw 14 stores 1.4f. The PEQ frequency, boost and Q keys have no Integer fallback, unlike
        // the PEQ on/off keys.
        if(settings.containsKey(TAPropertyType.EQ1QFactor)) {
            if(AppConstants.peqQFactor[0] != (short)settings.get(TAPropertyType.EQ1QFactor)/10f)
            {
                hasChanges = true;
            }
            AppConstants.peqQFactor[0] = (short)settings.get(TAPropertyType.EQ1QFactor)/10f;
        }


        // PEQ2 writes index 1 of peqOn, with the same Short-then-Integer test as PEQ1.
        if(settings.containsKey(TAPropertyType.PEQ2OnOff)) {
            boolean muteOn = false;
            try {
                muteOn = (short) settings.get(TAPropertyType.PEQ2OnOff) == TACommonDefinitions.kSettingOn;
            } catch (Exception e) {
                muteOn = (int) settings.get(TAPropertyType.PEQ2OnOff) == TACommonDefinitions.kSettingOn;
            }

            if(AppConstants.peqOn[1] != muteOn)
            {
                hasChanges = true;
            }
            AppConstants.peqOn[1] = muteOn;
        }

        // Raw 2500 stores 250 in peqFreq[1]; there is no Integer fallback.
        if(settings.containsKey(TAPropertyType.EQ2Freq)) {
            if(AppConstants.peqFreq[1] != (short)settings.get(TAPropertyType.EQ2Freq)/10)
            {
                hasChanges = true;
            }
            AppConstants.peqFreq[1] = (short)settings.get(TAPropertyType.EQ2Freq)/10;
        }

        // Raw 25 stores 2.5f in peqBoost[1].
        if(settings.containsKey(TAPropertyType.EQ2Boost)) {
            if(AppConstants.peqBoost[1] != (short)settings.get(TAPropertyType.EQ2Boost)/10f)
            {
                hasChanges = true;
            }
            AppConstants.peqBoost[1] = (short)settings.get(TAPropertyType.EQ2Boost)/10f;
        }
        // Raw 7 stores 0.7f in peqQFactor[1].
        if(settings.containsKey(TAPropertyType.EQ2QFactor)) {
            if(AppConstants.peqQFactor[1] != (short)settings.get(TAPropertyType.EQ2QFactor)/10f)
            {
                hasChanges = true;
            }
            AppConstants.peqQFactor[1] = (short)settings.get(TAPropertyType.EQ2QFactor)/10f;
        }

        // PEQ3
        if(settings.containsKey(TAPropertyType.PEQ3OnOff)) {
            boolean muteOn = false;
            try {
                muteOn = (short) settings.get(TAPropertyType.PEQ3OnOff) == TACommonDefinitions.kSettingOn;
            } catch (Exception e) {
                muteOn = (int) settings.get(TAPropertyType.PEQ3OnOff) == TACommonDefinitions.kSettingOn;
            }

            if(AppConstants.peqOn[2] != muteOn)
            {
                hasChanges = true;
            }
            AppConstants.peqOn[2] = muteOn;
        }

        // peqFreq[2] truncates like the other PEQ frequencies: raw 639 stores 63.
        if(settings.containsKey(TAPropertyType.EQ3Freq)) {
            if(AppConstants.peqFreq[2] != (short)settings.get(TAPropertyType.EQ3Freq)/10)
            {
                hasChanges = true;
            }
            AppConstants.peqFreq[2] = (short)settings.get(TAPropertyType.EQ3Freq)/10;
        }

        // Raw -120 stores -12.0f in peqBoost[2].
        if(settings.containsKey(TAPropertyType.EQ3Boost)) {
            if(AppConstants.peqBoost[2] != (short)settings.get(TAPropertyType.EQ3Boost)/10f)
            {
                hasChanges = true;
            }
            AppConstants.peqBoost[2] = (short)settings.get(TAPropertyType.EQ3Boost)/10f;
        }
        if(settings.containsKey(TAPropertyType.EQ3QFactor)) {
            if(AppConstants.peqQFactor[2] != (short)settings.get(TAPropertyType.EQ3QFactor)/10f)
            {
                hasChanges = true;
            }
            AppConstants.peqQFactor[2] = (short)settings.get(TAPropertyType.EQ3QFactor)/10f;
        }

        // PEQ4
        if(settings.containsKey(TAPropertyType.PEQ4OnOff)) {
            boolean muteOn = false;
            try {
                muteOn = (short) settings.get(TAPropertyType.PEQ4OnOff) == TACommonDefinitions.kSettingOn;
            } catch (Exception e) {
                muteOn = (int) settings.get(TAPropertyType.PEQ4OnOff) == TACommonDefinitions.kSettingOn;
            }

            if(AppConstants.peqOn[3] != muteOn)
            {
                hasChanges = true;
            }
            AppConstants.peqOn[3] = muteOn;
        }

        if(settings.containsKey(TAPropertyType.EQ4Freq)) {
            if(AppConstants.peqFreq[3] != (short)settings.get(TAPropertyType.EQ4Freq)/10)
            {
                hasChanges = true;
            }
            AppConstants.peqFreq[3] = (short)settings.get(TAPropertyType.EQ4Freq)/10;
        }

        // Boost at index 3 keeps one decimal: raw 45 stores 4.5f.
        if(settings.containsKey(TAPropertyType.EQ4Boost)) {
            if(AppConstants.peqBoost[3] != (short)settings.get(TAPropertyType.EQ4Boost)/10f)
            {
                hasChanges = true;
            }
            AppConstants.peqBoost[3] = (short)settings.get(TAPropertyType.EQ4Boost)/10f;
        }
        // Here the brace sits on the same line as the if, but the logic matches the other Q
        // blocks: raw 30 stores 3.0f.
        if(settings.containsKey(TAPropertyType.EQ4QFactor)) {
            if(AppConstants.peqQFactor[3] != (short)settings.get(TAPropertyType.EQ4QFactor)/10f) {
                hasChanges = true;
            }
            AppConstants.peqQFactor[3] = (short) settings.get(TAPropertyType.EQ4QFactor) / 10f;
        }


        // PEQ5
        if(settings.containsKey(TAPropertyType.PEQ5OnOff)) {
            boolean muteOn = false;
            try {
                muteOn = (short) settings.get(TAPropertyType.PEQ5OnOff) == TACommonDefinitions.kSettingOn;
            } catch (Exception e) {
                muteOn = (int) settings.get(TAPropertyType.PEQ5OnOff) == TACommonDefinitions.kSettingOn;
            }

            if(AppConstants.peqOn[4] != muteOn)
            {
                hasChanges = true;
            }
            AppConstants.peqOn[4] = muteOn;
        }

        // Raw 8000 stores 800 in peqFreq[4].
        if(settings.containsKey(TAPropertyType.EQ5Freq)) {
            if(AppConstants.peqFreq[4] != (short)settings.get(TAPropertyType.EQ5Freq)/10)
            {
                hasChanges = true;
            }
            AppConstants.peqFreq[4] = (short)settings.get(TAPropertyType.EQ5Freq)/10;
        }

        if(settings.containsKey(TAPropertyType.EQ5Boost)) {
            if(AppConstants.peqBoost[4] != (short)settings.get(TAPropertyType.EQ5Boost)/10f)
            {
                hasChanges = true;
            }
            AppConstants.peqBoost[4] = (short)settings.get(TAPropertyType.EQ5Boost)/10f;
        }
        if(settings.containsKey(TAPropertyType.EQ5QFactor)) {
            if(AppConstants.peqQFactor[4] != (short)settings.get(TAPropertyType.EQ5QFactor)/10f)
            {
                hasChanges = true;
            }
            AppConstants.peqQFactor[4] = (short)settings.get(TAPropertyType.EQ5QFactor)/10f;
        }


        // PEQ6
        if(settings.containsKey(TAPropertyType.PEQ6OnOff)) {
            boolean muteOn = false;
            try {
                muteOn = (short) settings.get(TAPropertyType.PEQ6OnOff) == TACommonDefinitions.kSettingOn;
            } catch (Exception e) {
                muteOn = (int) settings.get(TAPropertyType.PEQ6OnOff) == TACommonDefinitions.kSettingOn;
            }

            if(AppConstants.peqOn[5] != muteOn)
            {
                hasChanges = true;
            }
            AppConstants.peqOn[5] = muteOn;
        }

        if(settings.containsKey(TAPropertyType.EQ6Freq)) {
            if(AppConstants.peqFreq[5] != (short)settings.get(TAPropertyType.EQ6Freq)/10)
            {
                hasChanges = true;
            }
            AppConstants.peqFreq[5] = (short)settings.get(TAPropertyType.EQ6Freq)/10;
        }

        if(settings.containsKey(TAPropertyType.EQ6Boost)) {
            if(AppConstants.peqBoost[5] != (short)settings.get(TAPropertyType.EQ6Boost)/10f)
            {
                hasChanges = true;
            }
            AppConstants.peqBoost[5] = (short)settings.get(TAPropertyType.EQ6Boost)/10f;
        }
        // The EQ6QFactor key is also one of the two properties that readBtLockAndEq6Q requests.
        if(settings.containsKey(TAPropertyType.EQ6QFactor)) {
            if(AppConstants.peqQFactor[5] != (short)settings.get(TAPropertyType.EQ6QFactor)/10f)
            {
                hasChanges = true;
            }
            AppConstants.peqQFactor[5] = (short)settings.get(TAPropertyType.EQ6QFactor)/10f;
        }

        // Volume is set here from the map, not in didUpdateVolume, whose body is empty. Short and
        // Integer values are both accepted, and raw 255 stores 25.
        if(settings.containsKey(TAPropertyType.Volume)) {
            int volumeVl = 0;
            try {
                volumeVl = ((short) settings.get(TAPropertyType.Volume)) / 10;
            } catch (Exception e) {
                volumeVl = (int) settings.get(TAPropertyType.Volume) / 10;
            }
            if (AppConstants.volume != volumeVl) {
                hasChanges = true;
            }
            AppConstants.volume = volumeVl;
        }

        if(settings.containsKey(TAPropertyType.BTLock)) {
            // Logs the raw value at error level on every BTLock report, whether or not it changed.
            Log.e("Morgan","BTLOCKKK=====>"+settings.get(TAPropertyType.BTLock));
            // Compared with kBTLockOn rather than kSettingOn, and with no Integer fallback, so a
            // boxed Integer throws ClassCastException out of the method.
            boolean isOn = (short)settings.get(TAPropertyType.BTLock) == TACommonDefinitions.kBTLockOn;
            if(AppConstants.btLock != isOn)
            {
                hasChanges = true;
            }
            AppConstants.btLock = isOn;
        }

        // Start and stop values accept a Short or an Integer and are truncated to int: raw 2005
        // stores 200.
        if(settings.containsKey(TAPropertyType.ROOMFIXFreqStart)) {
            int numberIR = 0;
            try {
                numberIR = ((short) settings.get(TAPropertyType.ROOMFIXFreqStart)) / 10;
            } catch (Exception e) {
                numberIR = (int) settings.get(TAPropertyType.ROOMFIXFreqStart) / 10;
            }

            if(AppConstants.roomFixFreqStart != numberIR)
            {
                hasChanges = true;
            }
            AppConstants.roomFixFreqStart = numberIR;
        }


        // Same rule as the start value; a stop of raw 19999 stores 1999.
        if(settings.containsKey(TAPropertyType.ROOMFIXFreqStop)) {
            int stopFr = 0 ;

            try {
                stopFr = ((short) settings.get(TAPropertyType.ROOMFIXFreqStop))/10;
            } catch (Exception e) {
                stopFr = (int) settings.get(TAPropertyType.ROOMFIXFreqStop)/10;
            }


            if(AppConstants.roomFixFreqStop != stopFr)
            {
                hasChanges = true;
            }
            AppConstants.roomFixFreqStop = stopFr;
        }

        // The tone cycle is divided by ten like the frequencies: raw 30 stores 3, and raw 9 stores
        // 0.
        if(settings.containsKey(TAPropertyType.ROOMFIXToneCycle)) {
            int toneCycle = 0;

            try {
                toneCycle = ((short) settings.get(TAPropertyType.ROOMFIXToneCycle))/10;
            } catch (Exception e) {
                toneCycle = (int) settings.get(TAPropertyType.ROOMFIXToneCycle)/10;
            }

            if(AppConstants.roomFixToneCycle != toneCycle)
            {
                hasChanges = true;
            }
            AppConstants.roomFixToneCycle = toneCycle;
        }

        // Steps follow the same Short-or-Integer, divide-by-ten rule; raw 15 stores 1.
        if(settings.containsKey(TAPropertyType.ROOMFIXToneSteps)) {

            int toneDuration = 0;

            try {
                toneDuration = ((short) settings.get(TAPropertyType.ROOMFIXToneSteps))/10;
            } catch (Exception e) {
                toneDuration = (int) settings.get(TAPropertyType.ROOMFIXToneSteps)/10;
            }

            if(AppConstants.roomFixToneSteps != toneDuration)
            {
                hasChanges = true;
            }
            AppConstants.roomFixToneSteps = toneDuration;
        }

        // Not divided by ten. roomFixToneTypeOff is true when the raw value equals kSettingOff, so it
        // is inverted relative to the kSettingOn checks elsewhere.
        if(settings.containsKey(TAPropertyType.ROOMFIXToneType)) {
            int toneType = 0;
            try {
                toneType = ((short) settings.get(TAPropertyType.ROOMFIXToneType));
            } catch (Exception e) {
                toneType = (int) settings.get(TAPropertyType.ROOMFIXToneType);
            }

            // Compares booleans, so a move between two raw values that both differ from
            // kSettingOff is not a change.
            if(AppConstants.roomFixToneTypeOff != (toneType == TACommonDefinitions.kSettingOff))
            {
                hasChanges = true;
            }
            AppConstants.roomFixToneTypeOff = toneType == TACommonDefinitions.kSettingOff;
        }

        // ROOMEQ1 to ROOMEQ16 map to indices 0 to 15 of bandOn, bandFreq, bandBoost and
        // bandQFactor. Those arrays need at least 16 entries.
        if(settings.containsKey(TAPropertyType.ROOMEQ1OnOff)) {

            // Decodes the ROOMEQ1 on state for bandOn[0]. Any value other than kSettingOn,
            // including an unexpected one, stores false.
            boolean peq1OnOff = false;
            try {
                peq1OnOff = (short) settings.get(TAPropertyType.ROOMEQ1OnOff) == TACommonDefinitions.kSettingOn;
            } catch (Exception e) {
                peq1OnOff = (int) settings.get(TAPropertyType.ROOMEQ1OnOff) == TACommonDefinitions.kSettingOn;
            }

            if(AppConstants.bandOn[0] != peq1OnOff)
            {
                hasChanges = true;
            }
            // Logs the decoded ROOMEQ1 state at error level on every report, before the field is
            // written.
            Log.e("Morgan","roomeq===？"+peq1OnOff);
            AppConstants.bandOn[0] = peq1OnOff;
        }
        // Room EQ frequencies keep one decimal, unlike the PEQ frequencies: raw 1005 stores 100.5f
        // here but would store 100 in peqFreq.
        if(settings.containsKey(TAPropertyType.ROOMEQ1Freq)) {
            float freq1 = 0;
            try {
                freq1 = ((short) settings.get(TAPropertyType.ROOMEQ1Freq))/10f;
            } catch (Exception e) {
                freq1 = (int) settings.get(TAPropertyType.ROOMEQ1Freq)/10f;
            }

            if(AppConstants.bandFreq[0] != freq1)
            {
                hasChanges = true;
            }
            AppConstants.bandFreq[0] = freq1;
        }
        // Room EQ boosts accept a Short or an Integer; raw -60 stores -6.0f.
        if(settings.containsKey(TAPropertyType.ROOMEQ1Boost)) {
            float boost1 = 0;

            try {
                // The parentheses wrap the whole division, but the cast still applies only to the
                // map value, so the result equals that of the Freq form above.
                boost1 = ((short) settings.get(TAPropertyType.ROOMEQ1Boost)/10f);
            } catch (Exception e) {
                boost1 = (int) settings.get(TAPropertyType.ROOMEQ1Boost)/10f;
            }

            if(AppConstants.bandBoost[0] != boost1)
            {
                hasChanges = true;
            }
            AppConstants.bandBoost[0] = boost1;
        }
        // Raw 71 stores 7.1f in bandQFactor[0].
        if(settings.containsKey(TAPropertyType.ROOMEQ1QFactor)) {
            float q1 = 0;

            try {
                q1 = ((short) settings.get(TAPropertyType.ROOMEQ1QFactor)/10f);
            } catch (Exception e) {
                q1 = (int) settings.get(TAPropertyType.ROOMEQ1QFactor)/10f;
            }

            if(AppConstants.bandQFactor[0] != q1)
            {
                hasChanges = true;
            }
            AppConstants.bandQFactor[0] = q1;
        }

        //ROOM EQ2

        if(settings.containsKey(TAPropertyType.ROOMEQ2OnOff)) {

            // ROOMEQ2 writes index 1 of bandOn, bandFreq, bandBoost and bandQFactor.
            boolean peq2OnOff = false;
            try {
                peq2OnOff = (short) settings.get(TAPropertyType.ROOMEQ2OnOff) == TACommonDefinitions.kSettingOn;
            } catch (Exception e) {
                peq2OnOff = (int) settings.get(TAPropertyType.ROOMEQ2OnOff) == TACommonDefinitions.kSettingOn;
            }

            if(AppConstants.bandOn[1] != peq2OnOff)
            {
                hasChanges = true;
            }
            AppConstants.bandOn[1] = peq2OnOff;
        }
        // Raw 1254 stores 125.4f in bandFreq[1].
        if(settings.containsKey(TAPropertyType.ROOMEQ2Freq)) {
            float freq2 = 0;
            try {
                freq2 = ((short) settings.get(TAPropertyType.ROOMEQ2Freq))/10f;
            } catch (Exception e) {
                freq2 = (int) settings.get(TAPropertyType.ROOMEQ2Freq)/10f;
            }

            if(AppConstants.bandFreq[1] != freq2)
            {
                hasChanges = true;
            }
            AppConstants.bandFreq[1] = freq2;
        }
        // Raw 35 stores 3.5f in bandBoost[1]; an Integer value takes the catch path and gives the
        // same float.
        if(settings.containsKey(TAPropertyType.ROOMEQ2Boost)) {
            float boost2 = 0;

            try {
                boost2 = ((short) settings.get(TAPropertyType.ROOMEQ2Boost)/10f);
            } catch (Exception e) {
                boost2 = (int) settings.get(TAPropertyType.ROOMEQ2Boost)/10f;
            }

            if(AppConstants.bandBoost[1] != boost2)
            {
                hasChanges = true;
            }
            AppConstants.bandBoost[1] = boost2;
        }
        if(settings.containsKey(TAPropertyType.ROOMEQ2QFactor)) {
            float q2 = 0;
            try {
                q2 = ((short) settings.get(TAPropertyType.ROOMEQ2QFactor)/10f);
            } catch (Exception e) {
                q2 = (int) settings.get(TAPropertyType.ROOMEQ2QFactor)/10f;
            }

            if(AppConstants.bandQFactor[1] != q2)
            {
                hasChanges = true;
            }
            AppConstants.bandQFactor[1] = q2;
        }

        //ROOMEQ3
        if(settings.containsKey(TAPropertyType.ROOMEQ3OnOff)) {

            // ROOMEQ3 writes index 2. Its QFactor key is one of the two properties that
            // readPresetAndRoomEq3Q requests.
            boolean peq3OnOff = false;
            try {
                peq3OnOff = (short) settings.get(TAPropertyType.ROOMEQ3OnOff) == TACommonDefinitions.kSettingOn;
            } catch (Exception e) {
                peq3OnOff = (int) settings.get(TAPropertyType.ROOMEQ3OnOff) == TACommonDefinitions.kSettingOn;
            }

            if(AppConstants.bandOn[2] != peq3OnOff)
            {
                hasChanges = true;
            }
            AppConstants.bandOn[2] = peq3OnOff;
        }
        // Raw 2000 stores 200.0f in bandFreq[2].
        if(settings.containsKey(TAPropertyType.ROOMEQ3Freq)) {
            float freq3 = 0;
            try {
                freq3 = ((short) settings.get(TAPropertyType.ROOMEQ3Freq))/10f;
            } catch (Exception e) {
                freq3 = (int) settings.get(TAPropertyType.ROOMEQ3Freq)/10f;
            }

            if(AppConstants.bandFreq[2] != freq3)
            {
                hasChanges = true;
            }
            AppConstants.bandFreq[2] = freq3;
        }
        if(settings.containsKey(TAPropertyType.ROOMEQ3Boost)) {
            float boost3 = 0;
            try {
                boost3 = ((short) settings.get(TAPropertyType.ROOMEQ3Boost)/10f);
            } catch (Exception e) {
                boost3 = (int) settings.get(TAPropertyType.ROOMEQ3Boost)/10f;
            }

            if(AppConstants.bandBoost[2] != boost3)
            {
                hasChanges = true;
            }
            AppConstants.bandBoost[2] = boost3;
        }
        // Raw 10 stores 1.0f in bandQFactor[2].
        if(settings.containsKey(TAPropertyType.ROOMEQ3QFactor)) {
            float q3 = 0;
            try {
                q3 = ((short) settings.get(TAPropertyType.ROOMEQ3QFactor)/10f);
            } catch (Exception e) {
                q3 = (int) settings.get(TAPropertyType.ROOMEQ3QFactor)/10f;
            }


            if(AppConstants.bandQFactor[2]!= q3)
            {
                hasChanges = true;
            }
            AppConstants.bandQFactor[2] = q3;
        }
        //ROOMEQ4

        if(settings.containsKey(TAPropertyType.ROOMEQ4OnOff)) {

            // ROOMEQ4 writes index 3. Its OnOff key is requested by readRoomEq4OnOffAndRoomEq6Q.
            boolean peq4OnOff = false;
            try {
                peq4OnOff = (short) settings.get(TAPropertyType.ROOMEQ4OnOff) == TACommonDefinitions.kSettingOn;
            } catch (Exception e) {
                peq4OnOff = (int) settings.get(TAPropertyType.ROOMEQ4OnOff) == TACommonDefinitions.kSettingOn;
            }

            if(AppConstants.bandOn[3] != peq4OnOff)
            {
                hasChanges = true;
            }
            AppConstants.bandOn[3] = peq4OnOff;
        }
        if(settings.containsKey(TAPropertyType.ROOMEQ4Freq)) {
            float freq4 = 0;
            try {
                freq4 = ((short) settings.get(TAPropertyType.ROOMEQ4Freq))/10f;
            } catch (Exception e) {
                freq4 = (int) settings.get(TAPropertyType.ROOMEQ4Freq)/10f;
            }

            if(AppConstants.bandFreq[3] != freq4)
            {
                hasChanges = true;
            }
            AppConstants.bandFreq[3] = freq4;
        }

        // Raw -15 stores -1.5f in bandBoost[3].
        if(settings.containsKey(TAPropertyType.ROOMEQ4Boost)) {
            float boost4 = 0;
            try {
                boost4 = ((short) settings.get(TAPropertyType.ROOMEQ4Boost)/10f);
            } catch (Exception e) {
                boost4 = (int) settings.get(TAPropertyType.ROOMEQ4Boost)/10f;
            }

            if(AppConstants.bandBoost[3] != boost4)
            {
                hasChanges = true;
            }
            AppConstants.bandBoost[3] = boost4;
        }
        if(settings.containsKey(TAPropertyType.ROOMEQ4QFactor)) {
            float q4 = 0;

            try {
                q4 = ((short) settings.get(TAPropertyType.ROOMEQ4QFactor)/10f);
            } catch (Exception e) {
                q4 = (int) settings.get(TAPropertyType.ROOMEQ4QFactor)/10f;
            }


            if(AppConstants.bandQFactor[3] != q4)
            {
                hasChanges = true;
            }
            AppConstants.bandQFactor[3] = q4;
        }

        //ROOMEQ5

        if(settings.containsKey(TAPropertyType.ROOMEQ5OnOff)) {

            // ROOMEQ5 writes index 4. A present key with any value other than kSettingOn turns
            // that band off.
            boolean peq5OnOff = false;
            try {
                peq5OnOff = (short) settings.get(TAPropertyType.ROOMEQ5OnOff) == TACommonDefinitions.kSettingOn;
            } catch (Exception e) {
                peq5OnOff = (int) settings.get(TAPropertyType.ROOMEQ5OnOff) == TACommonDefinitions.kSettingOn;
            }

            if(AppConstants.bandOn[4] != peq5OnOff)
            {
                hasChanges = true;
            }
            AppConstants.bandOn[4] = peq5OnOff;
        }
        // Raw 3157 stores 315.7f in bandFreq[4].
        if(settings.containsKey(TAPropertyType.ROOMEQ5Freq)) {
            float freq5 = 0;
            try {
                freq5 = ((short) settings.get(TAPropertyType.ROOMEQ5Freq))/10f;
            } catch (Exception e) {
                freq5 = (int) settings.get(TAPropertyType.ROOMEQ5Freq)/10f;
            }

            if(AppConstants.bandFreq[4] != freq5)
            {
                hasChanges = true;
            }
            AppConstants.bandFreq[4] = freq5;
        }
        if(settings.containsKey(TAPropertyType.ROOMEQ5Boost)) {
            float boost5 = 0;
            try {
                boost5 = ((short) settings.get(TAPropertyType.ROOMEQ5Boost)/10f);
            } catch (Exception e) {
                boost5 = (int) settings.get(TAPropertyType.ROOMEQ5Boost)/10f;
            }

            if(AppConstants.bandBoost[4] != boost5)
            {
                hasChanges = true;
            }
            AppConstants.bandBoost[4] = boost5;
        }
        if(settings.containsKey(TAPropertyType.ROOMEQ5QFactor)) {
            float q5 = 0;
            try {
                q5 = ((short) settings.get(TAPropertyType.ROOMEQ5QFactor)/10f);
            } catch (Exception e) {
                q5 = (int) settings.get(TAPropertyType.ROOMEQ5QFactor)/10f;
            }


            if(AppConstants.bandQFactor[4] != q5)
            {
                hasChanges = true;
            }
            AppConstants.bandQFactor[4] = q5;
        }

        //ROOMEQ6

        if(settings.containsKey(TAPropertyType.ROOMEQ6OnOff)) {

            // ROOMEQ6 writes index 5. Its QFactor key is requested along with ROOMEQ4OnOff.
            boolean peq6OnOff = false;
            try {
                peq6OnOff = (short) settings.get(TAPropertyType.ROOMEQ6OnOff) == TACommonDefinitions.kSettingOn;
            } catch (Exception e) {
                peq6OnOff = (int) settings.get(TAPropertyType.ROOMEQ6OnOff) == TACommonDefinitions.kSettingOn;
            }

            if(AppConstants.bandOn[5] != peq6OnOff)
            {
                hasChanges = true;
            }
            AppConstants.bandOn[5] = peq6OnOff;
        }
        if(settings.containsKey(TAPropertyType.ROOMEQ6Freq)) {
            float freq6 = 0;
            try {
                freq6 = ((short) settings.get(TAPropertyType.ROOMEQ6Freq))/10f;
            } catch (Exception e) {
                freq6 = (int) settings.get(TAPropertyType.ROOMEQ6Freq)/10f;
            }

            if(AppConstants.bandFreq[5] != freq6)
            {
                hasChanges = true;
            }
            AppConstants.bandFreq[5] = freq6;
        }
        if(settings.containsKey(TAPropertyType.ROOMEQ6Boost)) {
            float boost6 = 0;
            try {
                boost6 = ((short) settings.get(TAPropertyType.ROOMEQ6Boost)/10f);
            } catch (Exception e) {
                boost6 = (int) settings.get(TAPropertyType.ROOMEQ6Boost)/10f;
            }

            if(AppConstants.bandBoost[5] != boost6)
            {
                hasChanges = true;
            }
            AppConstants.bandBoost[5] = boost6;
        }
        // Raw 43 stores 4.3f in bandQFactor[5].
        if(settings.containsKey(TAPropertyType.ROOMEQ6QFactor)) {
            float q6 = 0;
            try {
                q6 = ((short) settings.get(TAPropertyType.ROOMEQ6QFactor)/10f);
            } catch (Exception e) {
                q6 = (int) settings.get(TAPropertyType.ROOMEQ6QFactor)/10f;
            }


            if(AppConstants.bandQFactor[5] != q6)
            {
                hasChanges = true;
            }
            AppConstants.bandQFactor[5] = q6;
        }

        //ROOMEQ7
        if(settings.containsKey(TAPropertyType.ROOMEQ7OnOff)) {

            // ROOMEQ7 writes index 6. Its OnOff key is one of the two properties that
            // readRoomEq7OnOffAndGain requests.
            boolean peq7OnOff = false;
            try {
                peq7OnOff = (short) settings.get(TAPropertyType.ROOMEQ7OnOff) == TACommonDefinitions.kSettingOn;
            } catch (Exception e) {
                peq7OnOff = (int) settings.get(TAPropertyType.ROOMEQ7OnOff) == TACommonDefinitions.kSettingOn;
            }

            if(AppConstants.bandOn[6] != peq7OnOff)
            {
                hasChanges = true;
            }
            AppConstants.bandOn[6] = peq7OnOff;
        }
        if(settings.containsKey(TAPropertyType.ROOMEQ7Freq)) {
            float freq7 = 0;
            try {
                freq7 = ((short) settings.get(TAPropertyType.ROOMEQ7Freq))/10f;
            } catch (Exception e) {
                freq7 = (int) settings.get(TAPropertyType.ROOMEQ7Freq)/10f;
            }

            if(AppConstants.bandFreq[6] != freq7)
            {
                hasChanges = true;
            }
            AppConstants.bandFreq[6] = freq7;
        }
        // Raw 0 stores 0.0f, which equals a stored 0.0f and so counts as no change.
        if(settings.containsKey(TAPropertyType.ROOMEQ7Boost)) {
            float boost7 = 0;
            try {
                boost7 = ((short) settings.get(TAPropertyType.ROOMEQ7Boost)/10f);
            } catch (Exception e) {
                boost7 = (int) settings.get(TAPropertyType.ROOMEQ7Boost)/10f;
            }

            if(AppConstants.bandBoost[6] != boost7)
            {
                hasChanges = true;
            }
            AppConstants.bandBoost[6] = boost7;
        }
        if(settings.containsKey(TAPropertyType.ROOMEQ7QFactor)) {
            float q7 = 0;
            try {
                q7 = ((short) settings.get(TAPropertyType.ROOMEQ7QFactor)/10f);
            } catch (Exception e) {
                q7 = (int) settings.get(TAPropertyType.ROOMEQ7QFactor)/10f;
            }


            if(AppConstants.bandQFactor[6] != q7)
            {
                hasChanges = true;
            }
            AppConstants.bandQFactor[6] = q7;
        }

       //ROOMEQ8
        if(settings.containsKey(TAPropertyType.ROOMEQ8OnOff)) {

            // ROOMEQ8 writes index 7.
            boolean peq8OnOff = false;
            try {
                peq8OnOff = (short) settings.get(TAPropertyType.ROOMEQ8OnOff) == TACommonDefinitions.kSettingOn;
            } catch (Exception e) {
                peq8OnOff = (int) settings.get(TAPropertyType.ROOMEQ8OnOff) == TACommonDefinitions.kSettingOn;
            }

            if(AppConstants.bandOn[7] != peq8OnOff)
            {
                hasChanges = true;
            }
            AppConstants.bandOn[7] = peq8OnOff;
        }
        // Raw 6300 stores 630.0f in bandFreq[7].
        if(settings.containsKey(TAPropertyType.ROOMEQ8Freq)) {
            float freq8 = 0;
            try {
                freq8 = ((short) settings.get(TAPropertyType.ROOMEQ8Freq))/10f;
            } catch (Exception e) {
                freq8 = (int) settings.get(TAPropertyType.ROOMEQ8Freq)/10f;
            }

            if(AppConstants.bandFreq[7] != freq8)
            {
                hasChanges = true;
            }
            AppConstants.bandFreq[7] = freq8;
        }
        if(settings.containsKey(TAPropertyType.ROOMEQ8Boost)) {
            float boost8 = 0;
            try {
                boost8 = ((short) settings.get(TAPropertyType.ROOMEQ8Boost)/10f);
            } catch (Exception e) {
                boost8 = (int) settings.get(TAPropertyType.ROOMEQ8Boost)/10f;
            }

            if(AppConstants.bandBoost[7] != boost8)
            {
                hasChanges = true;
            }
            AppConstants.bandBoost[7] = boost8;
        }
        if(settings.containsKey(TAPropertyType.ROOMEQ8QFactor)) {
            float q8 = 0;

            try {
                q8 = ((short) settings.get(TAPropertyType.ROOMEQ8QFactor)/10f);
            } catch (Exception e) {
                q8 = (int) settings.get(TAPropertyType.ROOMEQ8QFactor)/10f;
            }


            if(AppConstants.bandQFactor[7] != q8)
            {
                hasChanges = true;
            }
            AppConstants.bandQFactor[7] = q8;
        }

        //ROOMEQ9
        if(settings.containsKey(TAPropertyType.ROOMEQ9OnOff)) {

            // ROOMEQ9 writes index 8. Its OnOff key is requested by readRoomEq9OnOffAndRoomEq12Q.
            boolean peq9OnOff = false;
            try {
                peq9OnOff = (short) settings.get(TAPropertyType.ROOMEQ9OnOff) == TACommonDefinitions.kSettingOn;
            } catch (Exception e) {
                peq9OnOff = (int) settings.get(TAPropertyType.ROOMEQ9OnOff) == TACommonDefinitions.kSettingOn;
            }

            if(AppConstants.bandOn[8] != peq9OnOff)
            {
                hasChanges = true;
            }
            AppConstants.bandOn[8] = peq9OnOff;
        }
        if(settings.containsKey(TAPropertyType.ROOMEQ9Freq)) {
            float freq9 = 0;
            try {
                freq9 = ((short) settings.get(TAPropertyType.ROOMEQ9Freq))/10f;
            } catch (Exception e) {
                freq9 = (int) settings.get(TAPropertyType.ROOMEQ9Freq)/10f;
            }

            if(AppConstants.bandFreq[8] != freq9)
            {
                hasChanges = true;
            }
            AppConstants.bandFreq[8] = freq9;
        }
        // Raw -90 stores -9.0f in bandBoost[8].
        if(settings.containsKey(TAPropertyType.ROOMEQ9Boost)) {
            float boost9 = 0;
            try {
                boost9 = ((short) settings.get(TAPropertyType.ROOMEQ9Boost)/10f);
            } catch (Exception e) {
                boost9 = (int) settings.get(TAPropertyType.ROOMEQ9Boost)/10f;
            }

            if(AppConstants.bandBoost[8] != boost9)
            {
                hasChanges = true;
            }
            AppConstants.bandBoost[8] = boost9;
        }
        if(settings.containsKey(TAPropertyType.ROOMEQ9QFactor)) {
            float q9 = 0;

            try {
                q9 = ((short) settings.get(TAPropertyType.ROOMEQ9QFactor)/10f);
            } catch (Exception e) {
                q9 = (int) settings.get(TAPropertyType.ROOMEQ9QFactor)/10f;
            }


            if(AppConstants.bandQFactor[8] != q9)
            {
                hasChanges = true;
            }
            AppConstants.bandQFactor[8] = q9;
        }

        //ROOMEQ10
        if(settings.containsKey(TAPropertyType.ROOMEQ10OnOff)) {

            // ROOMEQ10 writes index 9.
            boolean peq10OnOff = false;
            try {
                peq10OnOff = (short) settings.get(TAPropertyType.ROOMEQ10OnOff) == TACommonDefinitions.kSettingOn;
            } catch (Exception e) {
                peq10OnOff = (int) settings.get(TAPropertyType.ROOMEQ10OnOff) == TACommonDefinitions.kSettingOn;
            }

            if(AppConstants.bandOn[9] != peq10OnOff)
            {
                hasChanges = true;
            }
            AppConstants.bandOn[9] = peq10OnOff;
        }
        if(settings.containsKey(TAPropertyType.ROOMEQ10Freq)) {
            float freq10 = 0;

            try {
                freq10 = ((short) settings.get(TAPropertyType.ROOMEQ10Freq))/10f;
            } catch (Exception e) {
                freq10 = (int) settings.get(TAPropertyType.ROOMEQ10Freq)/10f;
            }

            if(AppConstants.bandFreq[9] != freq10)
            {
                hasChanges = true;
            }
            AppConstants.bandFreq[9] = freq10;
        }

        // Raw 45 stores 4.5f in bandBoost[9].
        if(settings.containsKey(TAPropertyType.ROOMEQ10Boost)) {
            float boost10 = 0;

            try {
                boost10 = ((short) settings.get(TAPropertyType.ROOMEQ10Boost)/10f);
            } catch (Exception e) {
                boost10 = (int) settings.get(TAPropertyType.ROOMEQ10Boost)/10f;
            }

            if(AppConstants.bandBoost[9] != boost10)
            {
                hasChanges = true;
            }
            AppConstants.bandBoost[9] = boost10;
        }
        if(settings.containsKey(TAPropertyType.ROOMEQ10QFactor)) {
            float q10 = 0;
            try {
                q10 = ((short) settings.get(TAPropertyType.ROOMEQ10QFactor)/10f);
            } catch (Exception e) {
                q10 = (int) settings.get(TAPropertyType.ROOMEQ10QFactor)/10f;
            }


            if(AppConstants.bandQFactor[9] != q10)
            {
                hasChanges = true;
            }
            AppConstants.bandQFactor[9] = q10;
        }

        //ROOMEQ11
        if(settings.containsKey(TAPropertyType.ROOMEQ11OnOff)) {

            // ROOMEQ11 writes index 10.
            boolean peq11OnOff = false;
            try {
                peq11OnOff = (short) settings.get(TAPropertyType.ROOMEQ11OnOff) == TACommonDefinitions.kSettingOn;
            } catch (Exception e) {
                peq11OnOff = (int) settings.get(TAPropertyType.ROOMEQ11OnOff) == TACommonDefinitions.kSettingOn;
            }

            if(AppConstants.bandOn[10] != peq11OnOff)
            {
                hasChanges = true;
            }
            AppConstants.bandOn[10] = peq11OnOff;
        }
        // Raw 125 stores 12.5f in bandFreq[10].
        if(settings.containsKey(TAPropertyType.ROOMEQ11Freq)) {
            float freq11 = 0;
            try {
                freq11 = ((short) settings.get(TAPropertyType.ROOMEQ11Freq))/10f;
            } catch (Exception e) {
                freq11 = (int) settings.get(TAPropertyType.ROOMEQ11Freq)/10f;
            }

            if(AppConstants.bandFreq[10] != freq11)
            {
                hasChanges = true;
            }
            AppConstants.bandFreq[10] = freq11;
        }
        if(settings.containsKey(TAPropertyType.ROOMEQ11Boost)) {
            float boost11 = 0;

            try {
                boost11 = ((short) settings.get(TAPropertyType.ROOMEQ11Boost)/10f);
            } catch (Exception e) {
                boost11 = (int) settings.get(TAPropertyType.ROOMEQ11Boost)/10f;
            }

            if(AppConstants.bandBoost[10] != boost11)
            {
                hasChanges = true;
            }
            AppConstants.bandBoost[10] = boost11;
        }
        if(settings.containsKey(TAPropertyType.ROOMEQ11QFactor)) {
            float q11 = 0;

            try {
                q11 = ((short) settings.get(TAPropertyType.ROOMEQ11QFactor)/10f);
            } catch (Exception e) {
                q11 = (int) settings.get(TAPropertyType.ROOMEQ11QFactor)/10f;
            }

            if(AppConstants.bandQFactor[10] != q11)
            {
                hasChanges = true;
            }
            AppConstants.bandQFactor[10] = q11;
        }

        //ROOMEQ12
        if(settings.containsKey(TAPropertyType.ROOMEQ12OnOff)) {

            // ROOMEQ12 writes index 11. Its QFactor key is requested with ROOMEQ9OnOff.
            boolean peq12OnOff = false;

            try {
                peq12OnOff = (short) settings.get(TAPropertyType.ROOMEQ12OnOff) == TACommonDefinitions.kSettingOn;
            } catch (Exception e) {
                peq12OnOff = (int) settings.get(TAPropertyType.ROOMEQ12OnOff) == TACommonDefinitions.kSettingOn;
            }

            if(AppConstants.bandOn[11] != peq12OnOff)
            {
                hasChanges = true;
            }
            AppConstants.bandOn[11] = peq12OnOff;
        }
        if(settings.containsKey(TAPropertyType.ROOMEQ12Freq)) {
            float freq12 = 0;
            try {
                freq12 = ((short) settings.get(TAPropertyType.ROOMEQ12Freq))/10f;
            } catch (Exception e) {
                freq12 = (int) settings.get(TAPropertyType.ROOMEQ12Freq)/10f;
            }


            if(AppConstants.bandFreq[11] != freq12)
            {
                hasChanges = true;
            }
            AppConstants.bandFreq[11] = freq12;
        }
        if(settings.containsKey(TAPropertyType.ROOMEQ12Boost)) {
            float boost12 = 0;

            try {
                boost12 = ((short) settings.get(TAPropertyType.ROOMEQ12Boost)/10f);
            } catch (Exception e) {
                boost12 = (int) settings.get(TAPropertyType.ROOMEQ12Boost)/10f;
            }

            if(AppConstants.bandBoost[11] != boost12)
            {
                hasChanges = true;
            }
            AppConstants.bandBoost[11] = boost12;
        }
        // Raw 25 stores 2.5f in bandQFactor[11].
        if(settings.containsKey(TAPropertyType.ROOMEQ12QFactor)) {
            float q12 = 0;
            try {
                q12 = ((short) settings.get(TAPropertyType.ROOMEQ12QFactor)/10f);
            } catch (Exception e) {
                q12 = (int) settings.get(TAPropertyType.ROOMEQ12QFactor)/10f;
            }


            if(AppConstants.bandQFactor[11] != q12)
            {
                hasChanges = true;
            }
            AppConstants.bandQFactor[11] = q12;
        }

        //ROOMEQ13
        if(settings.containsKey(TAPropertyType.ROOMEQ13OnOff)) {

            // ROOMEQ13 writes index 12. Its OnOff key is requested by
            // readRoomEq13OnOffAndRoomEq16Q.
            boolean peq13OnOff = false;
            try {
                peq13OnOff = (short) settings.get(TAPropertyType.ROOMEQ13OnOff) == TACommonDefinitions.kSettingOn;
            } catch (Exception e) {
                peq13OnOff = (int) settings.get(TAPropertyType.ROOMEQ13OnOff) == TACommonDefinitions.kSettingOn;
            }

            if(AppConstants.bandOn[12] != peq13OnOff)
            {
                hasChanges = true;
            }
            AppConstants.bandOn[12] = peq13OnOff;
        }
        if(settings.containsKey(TAPropertyType.ROOMEQ13Freq)) {
            float freq13 = 0;

            try {
                freq13 = ((short) settings.get(TAPropertyType.ROOMEQ13Freq))/10f;
            } catch (Exception e) {
                freq13 = (int) settings.get(TAPropertyType.ROOMEQ13Freq)/10f;
            }

            if(AppConstants.bandFreq[12] != freq13)
            {
                hasChanges = true;
            }
            AppConstants.bandFreq[12] = freq13;
        }
        // Raw 60 stores 6.0f in bandBoost[12].
        if(settings.containsKey(TAPropertyType.ROOMEQ13Boost)) {
            float boost13 = 0;
            try {
                boost13 = ((short) settings.get(TAPropertyType.ROOMEQ13Boost)/10f);
            } catch (Exception e) {
                boost13 = (int) settings.get(TAPropertyType.ROOMEQ13Boost)/10f;
            }

            if(AppConstants.bandBoost[12] != boost13)
            {
                hasChanges = true;
            }
            AppConstants.bandBoost[12] = boost13;
        }
        if(settings.containsKey(TAPropertyType.ROOMEQ13QFactor)) {
            float q13 = 0;
            try {
                q13 = ((short) settings.get(TAPropertyType.ROOMEQ13QFactor)/10f);
            } catch (Exception e) {
                q13 = (int) settings.get(TAPropertyType.ROOMEQ13QFactor)/10f;
            }


            if(AppConstants.bandQFactor[12] != q13)
            {
                hasChanges = true;
            }
            AppConstants.bandQFactor[12] = q13;
        }

        //ROOMEQ14
        if(settings.containsKey(TAPropertyType.ROOMEQ14OnOff)) {

            // ROOMEQ14 writes index 13.
            boolean peq14OnOff = false;
            try {
                peq14OnOff = (short) settings.get(TAPropertyType.ROOMEQ14OnOff) == TACommonDefinitions.kSettingOn;
            } catch (Exception e) {
                peq14OnOff = (int) settings.get(TAPropertyType.ROOMEQ14OnOff) == TACommonDefinitions.kSettingOn;
            }

            if(AppConstants.bandOn[13] != peq14OnOff)
            {
                hasChanges = true;
            }
            AppConstants.bandOn[13] = peq14OnOff;
        }
        // Raw 405 stores 40.5f in bandFreq[13].
        if(settings.containsKey(TAPropertyType.ROOMEQ14Freq)) {
            float freq14 = 0;
            try {
                freq14 = ((short) settings.get(TAPropertyType.ROOMEQ14Freq))/10f;
            } catch (Exception e) {
                freq14 = (int) settings.get(TAPropertyType.ROOMEQ14Freq)/10f;
            }


            if(AppConstants.bandFreq[13] != freq14)
            {
                hasChanges = true;
            }
            AppConstants.bandFreq[13] = freq14;
        }

        if(settings.containsKey(TAPropertyType.ROOMEQ14Boost)) {
            float boost14 = 0;

            try {
                boost14 = ((short) settings.get(TAPropertyType.ROOMEQ14Boost)/10f);
            } catch (Exception e) {
                boost14 = (int) settings.get(TAPropertyType.ROOMEQ14Boost)/10f;
            }

            if(AppConstants.bandBoost[13] != boost14)
            {
                hasChanges = true;
            }
            AppConstants.bandBoost[13] = boost14;
        }
        if(settings.containsKey(TAPropertyType.ROOMEQ14QFactor)) {
            float q14 = 0;

            try {
                q14 = ((short) settings.get(TAPropertyType.ROOMEQ14QFactor)/10f);
            } catch (Exception e) {
                q14 = (int) settings.get(TAPropertyType.ROOMEQ14QFactor)/10f;
            }


            if(AppConstants.bandQFactor[13] != q14)
            {
                hasChanges = true;
            }
            AppConstants.bandQFactor[13] = q14;
        }

        //ROOMEQ15

        if(settings.containsKey(TAPropertyType.ROOMEQ15OnOff)) {

            // ROOMEQ15 writes index 14.
            boolean peq15OnOff = false;
            try {
                peq15OnOff = (short) settings.get(TAPropertyType.ROOMEQ15OnOff) == TACommonDefinitions.kSettingOn;
            } catch (Exception e) {
                peq15OnOff = (int) settings.get(TAPropertyType.ROOMEQ15OnOff) == TACommonDefinitions.kSettingOn;
            }

            if(AppConstants.bandOn[14] != peq15OnOff)
            {
                hasChanges = true;
            }
            AppConstants.bandOn[14] = peq15OnOff;
        }
        if(settings.containsKey(TAPropertyType.ROOMEQ15Freq)) {
            float freq15 = 0;

            try {
                freq15 = ((short) settings.get(TAPropertyType.ROOMEQ15Freq))/10f;
            } catch (Exception e) {
                freq15 = (int) settings.get(TAPropertyType.ROOMEQ15Freq)/10f;
            }

            if(AppConstants.bandFreq[14] != freq15)
            {
                hasChanges = true;
            }
            AppConstants.bandFreq[14] = freq15;
        }
        if(settings.containsKey(TAPropertyType.ROOMEQ15Boost)) {
            float boost15 = 0;

            try {
                boost15 = ((short) settings.get(TAPropertyType.ROOMEQ15Boost)/10f);
            } catch (Exception e) {
                boost15 = (int) settings.get(TAPropertyType.ROOMEQ15Boost)/10f;
            }

            if(AppConstants.bandBoost[14] != boost15)
            {
                hasChanges = true;
            }
            AppConstants.bandBoost[14] = boost15;
        }
        // Raw 8 stores 0.8f in bandQFactor[14].
        if(settings.containsKey(TAPropertyType.ROOMEQ15QFactor)) {
            float q15 = 0;

            try {
                q15 = ((short) settings.get(TAPropertyType.ROOMEQ15QFactor)/10f);
            } catch (Exception e) {
                q15 = (int) settings.get(TAPropertyType.ROOMEQ15QFactor)/10f;
            }


            if(AppConstants.bandQFactor[14] != q15)
            {
                hasChanges = true;
            }
            AppConstants.bandQFactor[14] = q15;
        }

        //ROOMEQ16
        if(settings.containsKey(TAPropertyType.ROOMEQ16OnOff)) {

            // ROOMEQ16 writes index 15, the last index the band arrays must hold.
            boolean peq16OnOff = false;
            try {
                peq16OnOff = (short) settings.get(TAPropertyType.ROOMEQ16OnOff) == TACommonDefinitions.kSettingOn;
            } catch (Exception e) {
                peq16OnOff = (int) settings.get(TAPropertyType.ROOMEQ16OnOff) == TACommonDefinitions.kSettingOn;
            }

            if(AppConstants.bandOn[15] != peq16OnOff)
            {
                hasChanges = true;
            }
            AppConstants.bandOn[15] = peq16OnOff;
        }
        if(settings.containsKey(TAPropertyType.ROOMEQ16Freq)) {
            float freq16 = 0;
            try {
                freq16 = ((short) settings.get(TAPropertyType.ROOMEQ16Freq))/10f;
            } catch (Exception e) {
                freq16 = (int) settings.get(TAPropertyType.ROOMEQ16Freq)/10f;
            }


            if(AppConstants.bandFreq[15] != freq16)
            {
                hasChanges = true;
            }
            AppConstants.bandFreq[15] = freq16;
        }
        if(settings.containsKey(TAPropertyType.ROOMEQ16Boost)) {
            float boost16 = 0;

            try {
                boost16 = ((short) settings.get(TAPropertyType.ROOMEQ16Boost)/10f);
            } catch (Exception e) {
                boost16 = (int) settings.get(TAPropertyType.ROOMEQ16Boost)/10f;
            }

            if(AppConstants.bandBoost[15] != boost16)
            {
                hasChanges = true;
            }
            AppConstants.bandBoost[15] = boost16;
        }
        // The ROOMEQ16QFactor key is also requested by readRoomEq13OnOffAndRoomEq16Q. It is the
        // last per-key branch before the notification logic.
        if(settings.containsKey(TAPropertyType.ROOMEQ16QFactor)) {
            float q16 = 0;
            try {
                q16 = ((short) settings.get(TAPropertyType.ROOMEQ16QFactor)/10f);
            } catch (Exception e) {
                q16 = (int) settings.get(TAPropertyType.ROOMEQ16QFactor)/10f;
            }


            if(AppConstants.bandQFactor[15] != q16)
            {
                hasChanges = true;
            }
            AppConstants.bandQFactor[15] = q16;
        }

        // On menu kind 5 notifications are re-enabled only after a short delay.
        if(MenuManager.getInstance().getSelectedId() == 5)
        {
            // Needs MainActivity.currentActivity and its handler to be non-null whenever the
            // selected id is 5. The runnable runs later on the handler, so the notifyAllowed check
            // below sees the value the flag had before this call.
            MainActivity.currentActivity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyAllowed = true;
                }
            }, 10);
        }
        else
        {
            // Outside menu 5 the flag is true before the check, so the listener is called whenever
            // something changed and a listener is set.
            notifyAllowed = true;
        }

        // If this test fails for any of its three reasons, pendingPresetChange keeps its value,
        // and presetMode and PresetNumber are left untouched.
        if(hasChanges && syncListener != null && notifyAllowed) {
            // presetMode is reset to 0 only if all three are false: no preset change is pending,
            // the initial sync is over, and the stored IsPresetChange preference is false.
            if(pendingPresetChange == false && initialSync == false && SharedPrefs.getBoolean("IsPresetChange",false) == false)
            {
                AppConstants.presetMode = 0;
            }

            // Cleared after its single use, so it only exempts this update. Suppose it is true on
            // entry: presetMode keeps its value, and if initialSync and IsPresetChange are both
            // false, that kept value is saved as PresetNumber. On the next changed batch,
            // presetMode resets to 0 and 0 is saved.
            pendingPresetChange = false;
            // PresetNumber is written only after the initial sync ends and only while
            // IsPresetChange is false. Under those same conditions, presetMode was just reset to 0
            // unless pendingPresetChange was true on entry.
            if(initialSync == false) {
                if(SharedPrefs.getBoolean("IsPresetChange",false) == false) {
                    SharedPrefs.putInt("PresetNumber", AppConstants.presetMode);
                }
            } else {
                // Each notifying update during the initial sync posts its own 6000 ms runnable.
                // They all set the same flag to false, so extra posts only repeat that write.
                // Needs MainActivity.currentActivity and its handler to be non-null.
                MainActivity.currentActivity.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initialSync = false;
                    }
                }, 6000);
            }

            // Called once per batch with no arguments, so the listener must read the new values
            // from AppConstants. It runs synchronously on the thread that delivered the update.
            syncListener.onSettingsChanged();
        }
    }

    /**
     * Requests Display and then Turning through the system service; the method returns nothing.
     * Both keys map to divide-by-ten branches in didUpdateEqualizer.
     */
    public void readDisplayAndTurning(TASystem taSystem) {
        ArrayList<TAPropertyType> properties = new ArrayList<>();
        properties.add(TAPropertyType.Display);
        properties.add(TAPropertyType.Turning);
        systemService.readProperty(taSystem,properties);
    }

    /**
     * Requests BTLock and EQ6QFactor in one two-entry list; the method returns nothing.
     */
    public void readBtLockAndEq6Q(TASystem taSystem) {
        ArrayList<TAPropertyType> properties = new ArrayList<>();
        properties.add(TAPropertyType.BTLock);
        properties.add(TAPropertyType.EQ6QFactor);
        systemService.readProperty(taSystem,properties);
    }

    /**
     * Requests PresetChange and ROOMEQ3QFactor through the system service, in that order.
     */
    public void readPresetAndRoomEq3Q(TASystem taSystem) {
        ArrayList<TAPropertyType> properties = new ArrayList<>();
        properties.add(TAPropertyType.PresetChange);
        properties.add(TAPropertyType.ROOMEQ3QFactor);
        systemService.readProperty(taSystem,properties);
    }

    /**
     * Requests ROOMEQ7OnOff and ROOMEQ_Gain through the system service, in that order.
     */
    public void readRoomEq7OnOffAndGain(TASystem taSystem) {
        ArrayList<TAPropertyType> properties = new ArrayList<>();
        properties.add(TAPropertyType.ROOMEQ7OnOff);
        properties.add(TAPropertyType.ROOMEQ_Gain);
        systemService.readProperty(taSystem,properties);
    }

    /**
     * Requests ROOMEQ13OnOff and ROOMEQ16QFactor; a fresh list is built on every call.
     */
    public void readRoomEq13OnOffAndRoomEq16Q(TASystem taSystem) {
        ArrayList<TAPropertyType> properties = new ArrayList<>();
        properties.add(TAPropertyType.ROOMEQ13OnOff);
        properties.add(TAPropertyType.ROOMEQ16QFactor);
        systemService.readProperty(taSystem,properties);
    }

    /**
     * Requests ROOMEQ4OnOff and ROOMEQ6QFactor through the system service.
     */
    public void readRoomEq4OnOffAndRoomEq6Q(TASystem taSystem) {
        ArrayList<TAPropertyType> properties = new ArrayList<>();
        properties.add(TAPropertyType.ROOMEQ4OnOff);
        properties.add(TAPropertyType.ROOMEQ6QFactor);
        systemService.readProperty(taSystem,properties);
    }

    /**
     * Requests ROOMEQ9OnOff and ROOMEQ12QFactor through the system service.
     */
    public void readRoomEq9OnOffAndRoomEq12Q(TASystem taSystem) {
        ArrayList<TAPropertyType> properties = new ArrayList<>();
        properties.add(TAPropertyType.ROOMEQ9OnOff);
        properties.add(TAPropertyType.ROOMEQ12QFactor);
        systemService.readProperty(taSystem,properties);
    }

    /**
     * Empty body, so a volume reported through this callback changes nothing; AppConstants.volume
     * is set only from the Volume key in didUpdateEqualizer.
     */
    @Override
    public void didUpdateVolume(TASystem taSystem, int i) {

    }

    @Override
    public void didUpdateBrightness(TASystem taSystem, int i) {
        // Integer division: 57 stores 5, and 9 stores 0. This write does not count toward any
        // hasChanges and never calls the listener.
        AppConstants.brightness = i/10;
    }

    /**
     * Empty body; discovery events change no state here.
     */
    @Override
    public void didDiscoverSystem(TASystem taSystem, int i) {

    }

    /**
     * Empty body; connection state changes change no state and are not passed to the listener.
     */
    @Override
    public void didConnectionStateChanged(TASystem taSystem, int i) {

    }

    /**
     * Empty body; preset name updates are not stored.
     */
    @Override
    public void didUpdatePresetName(TASystem taSystem, int i, String s) {

    }

    /**
     * Empty body; signal strength reports are dropped.
     */
    @Override
    public void didUpdateRssi(TASystem taSystem, int i) {

    }


    /**
     * A single callback with no arguments. didUpdateEqualizer calls it only when hasChanges is
     * true, a listener is set and notifyAllowed holds, after all AppConstants fields and the
     * preset state have been written.
     */
    public interface SyncListener {
        void onSettingsChanged();
    }

}
