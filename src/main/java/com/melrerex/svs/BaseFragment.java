/*
 * Base Android fragment that keeps a shared TASystem reference, a menu listener and a handler tied
 * to the creating thread's looper, and lets subclasses queue a rescan of the main activity, then a
 * delayed reset of global screen and mode-label values in AppConstants.
 */
package com.melrerex.svs;

import android.app.Fragment;
import android.os.Handler;

import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;

import app.common.AppConstants;

public class BaseFragment extends Fragment {

    protected Handler handler = new Handler();
    MenuListener listener;
    protected TASystem taSystem;

    public TASystem getTaSystem() {
        return taSystem;
    }

    // Runs the main activity's mode reset at once, then restores the default mode labels after the delay.
    public void scheduleModeReset(int delayMillis) {
            // A zero delay still defers disconnectAndRescan until the looper next runs, after this
            // method returns.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.currentActivity.disconnectAndRescan();
                }
            }, 0);

        // With delayMillis of 0 both runnables share a due time and run in posting order, rescan
        // first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppConstants.screenOn = true;

                AppConstants.movieMode = " MOVIE  ";
                AppConstants.musicMode = " MUSIC  ";
                AppConstants.customMode = " CUSTOM ";

            }
        }, delayMillis);

    }


    public void setListener(MenuListener listener) {
        this.listener = listener;
    }
    public void setTaSystem(TASystem taSystem) {
        this.taSystem = taSystem;
    }

    public void releaseTaSystem(TASystem taSystem) {
        // The argument is ignored; the stored reference is cleared whatever is passed.
        this.taSystem = null;
    }

    @Override
    public void onStart() {
        // Exceptions from the superclass start are printed and swallowed rather than rethrown.
        try {
            super.onStart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
