package com.melrerex.svs;

import static org.junit.Assert.*;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Every layout inflates, with its custom views, in the started app. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    @Test
    public void everyLayoutInflates() throws Exception {
        Start.host(RuntimeEnvironment.getApplication(), "00:11:22:33:44:88", "SUB");
        MainActivity themed = Robolectric.buildActivity(MainActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(themed);
        List<String> failed = new ArrayList<>();
        for (Field f : R.layout.class.getFields()) {
            FrameLayout parent = new FrameLayout(themed);
            try {
                View v = inflater.inflate(f.getInt(null), parent, false);
                assertNotNull(v);
            } catch (RuntimeException e) {
                try {
                    inflater.inflate(f.getInt(null), parent, true);
                } catch (RuntimeException again) {
                    Throwable c = again; while (c.getCause() != null) c = c.getCause(); failed.add(f.getName() + ": " + c + " @ " + c.getStackTrace()[0]);
                }
            }
        }
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }
}
