/*
 * Declares an Application subclass that adds no behavior of its own.
 */
package com.melrerex.svs;

import android.app.Application;

public class AnalyticsApplication extends Application {

}
