/*
 * Fragment base that caches the connected TASystem, owns a Handler bound to the Looper of the
 * thread that builds it, and copies the device's stored preset into shared app state. Subclasses
 * get the system from MenuManager through setSystem or pull it from MainActivity with getSystem.
 * Any work posted on the handler is dropped when the fragment is destroyed.
 */
package com.melrerex.svs;

import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;

import app.common.AppConstants;
import app.common.PresetStore;
import app.common.SharedPrefs;

/**
 * Base for screens that hold the connected TASystem and a main-thread handler whose pending work
 * is dropped in onDestroy.
 */
public class BaseSystemFragment extends Fragment {
    protected TASystem system;
    protected Handler handler = new Handler();
    private String presetKey = "PresetNumber";
    /**
     * Does nothing while system is null. A stored preset index of 0 becomes presetMode 1, and
     * presetMode 0 means no verified preset. Either way the value is saved and the contact
     * callback fires. Needs an attached fragment for requireContext and needs MenuManager.init to
     * have run.
     */
    public void syncPresetIndex(){
        if (system != null) {
            if (PresetStore.verifyPreset(requireContext(),system.deviceAddress)) {
                int index = PresetStore.getPresetNumber(requireContext(),system.deviceAddress);
                AppConstants.presetMode = index+1;
                Log.e("casey","Config.currentPresetIndex==>"+AppConstants.presetMode);
                SharedPrefs.putInt(presetKey, AppConstants.presetMode);
                MenuManager.getInstance().fireContactCallback();
            }else{
                AppConstants.presetMode = 0;
                SharedPrefs.putInt(presetKey, AppConstants.presetMode);
                MenuManager.getInstance().fireContactCallback();
            }
        }
    }

    public void setSystem(TASystem system) {
        this.system = system;
    }

    /**
     * Ignores its argument and always drops the cached system.
     */
    public void clearSystem(TASystem sys) {
        system = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Passing null clears every pending runnable, so a scheduleLabelReset that is still
            // waiting will not run after destroy.
            handler.removeCallbacksAndMessages(null);
        }
    }

    MenuListener menuListener;

    public void setMenuListener(MenuListener listener) {
        menuListener = listener;
    }

    @Override
    public void onStart() {
        try {
            super.onStart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the cached field on success but leaves it untouched when returning null.
     */
    public TASystem getSystem() {
        if(MainActivity.currentActivity != null && MainActivity.currentActivity.getConnectedSystem()!= null){
            system = MainActivity.currentActivity.getConnectedSystem();
            return MainActivity.currentActivity.getConnectedSystem();
        }
        return null;
    }

    public void scheduleLabelReset(int appOnScreenTime) {
        // Posted with delay 0, so the disconnect runs on a later loop pass rather than inside this
        // call; the label reset follows appOnScreenTime ms later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.currentActivity.disconnectAndRescan();
            }
        }, 0);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppConstants.screenOn = true;
                AppConstants.movieMode = " MOVIE  ";
                AppConstants.musicMode = " MUSIC  ";
                AppConstants.customMode = " CUSTOM ";
            }
        }, appOnScreenTime);
    }
}
