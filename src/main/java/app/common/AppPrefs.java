package app.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A small store of Java-serialised values, one file a key, in one folder: the app's "AppPrefs"
 * folder (getInstance) or a folder the caller names (get, e.g. the cache folder).
 */
public class AppPrefs {
    private final File dir;

    private AppPrefs(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static AppPrefs getInstance(Context context) {
        return new AppPrefs(context.getDir("AppPrefs", Context.MODE_PRIVATE));
    }

    public static AppPrefs get(File dir) {
        return new AppPrefs(new File(dir, "AppPrefs"));
    }

    private File fileFor(String key) {
        return new File(dir, Integer.toHexString(key.hashCode()) + "_" + key.replaceAll("[^A-Za-z0-9_-]", "_"));
    }

    /** The value stored under key, or null when there is none or it can't be read. */
    public Object get(String key) {
        File file = fileFor(key);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    public void put(String key, Object value) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileFor(key)))) {
            out.writeObject(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Object getObject(String key) {
        return get(key);
    }

    public void putObject(String key, Object value) {
        put(key, value);
    }

    public String getAsString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public boolean remove(String key) {
        return fileFor(key).delete();
    }
}
