/*
 * Application subclass whose constructor and onCreate only defer to the platform.
 */
package com.melrerex.svs.utils;

import android.app.Application;

public class App extends Application{

    public App() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
