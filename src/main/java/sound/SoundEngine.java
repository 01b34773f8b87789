package sound;

import android.app.Application;

/**
 * The app's sound output settings: whether it plays, and whether it asks for low latency.
 */
public class SoundEngine {
    private static SoundEngine instance;
    private boolean enabled = true;
    private boolean lowLatency;

    public static synchronized SoundEngine getInstance(Application application) {
        if (instance == null) {
            instance = new SoundEngine();
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLowLatency(boolean lowLatency) {
        this.lowLatency = lowLatency;
    }
}
