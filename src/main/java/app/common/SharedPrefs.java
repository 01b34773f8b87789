/*
 * Static wrapper over one SharedPreferences file named after the app's package; getters fall back
 * to the given default and each setter commits at once.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class SharedPrefs {
    private static SharedPreferences.Editor editor;
    private static SharedPreferences shared;

    public static boolean getBoolean(String key) {
        return shared.getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return shared.getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return shared.getInt(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return shared.getString(key, defValue);
    }

    /**
     * Must run before any get or put, since both fields stay null until then and every other
     * method would throw NullPointerException; mode 0 is MODE_PRIVATE.
     */
    public static void init(Context context) {
        shared = context.getSharedPreferences(context.getPackageName(), 0);
        editor = shared.edit();
    }

    public static void putInt(String key, int value) {
        editor.putInt(key, value);
        // commit writes synchronously on the calling thread; its success result is not checked.
        editor.commit();
    }

    public static void putString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public static void putBoolean(String key, boolean bool) {
        editor.putBoolean(key, bool);
        editor.commit();
    }
}
