package com.melrerex.svs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melrerex.svs.views.peq.PEQPlotView;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.audio3.MenuItem;
import fake.FakeSubwoofer;

/**
 * The sound screens, connected to the fake subwoofer: each control writes the device value, and the screen shows
 * the device's value when opened and after the footer's reset or a refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundScreensTest {
    private MainActivity activity;
    private FakeSubwoofer sub;
    private Fragment screen;

    private void connect(Integer... withoutFeatures) throws Exception {
        sub = Start.host(RuntimeEnvironment.getApplication(), "00:11:22:33:44:88", "SUB EIGHT");
        sub.features.removeAll(Arrays.asList(withoutFeatures));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.idle(500);
        Start.connect(activity, sub);
        assertEquals(sub.name, String.valueOf(MainActivity.titleText.getText()));
    }

    private void open(int menuId) throws Exception {
        activity.findViewById(R.id.imageView_menu).performClick();
        ListView list = activity.findViewById(R.id.listView_menu);
        for (int i = 0; i < list.getCount(); i++) {
            if (((MenuItem) list.getItemAtPosition(i)).getId() == menuId) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        Start.idle(500);
        screen = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static void await(BooleanSupplier condition) throws Exception {
        for (int t = 0; t < 300 && !condition.getAsBoolean(); t++) Start.idle(100);
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the device holds the value and the screen's view shows the text. */
    private void await(TAPropertyType type, int value, View parent, int textId, String text) throws Exception {
        await(() -> sub.register(type) == value && text.equals(text(parent, textId)));
    }

    private View view(int id) {
        return screen.requireView().findViewById(id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps the option row's button and answers the RadioSelectDialog it opens with row `index`. */
    private void choose(View option, int index) {
        option.findViewById(R.id.imageView_option_select).performClick();
        Intent dialog = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(RadioSelectDialog.class.getName(), dialog.getComponent().getClassName());
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent().putExtra(RadioSelectDialog.EXTRA_KEY_SELECTED_ITEM, index));
    }

    private void footerReset() throws Exception {
        activity.findViewById(R.id.footer_baseboard).performClick();
        Start.idle(500);
        activity.findViewById(R.id.view_reset).performClick();
    }

    @Test
    public void lowPassFilter() throws Exception {
        connect();
        sub.setRegister(TAPropertyType.LowPassFreq, 1200);
        open(2);
        View root = screen.requireView();
        await(TAPropertyType.LowPassFreq, 1200, root, R.id.textView_setting_value, "120");
        assertEquals("24 dB", text(root, R.id.textView_selected_option));
        Start.idle(1000); // the screen takes no changes just while it shows a device value, as a user sees

        view(R.id.btn_setting_up).performClick();
        await(TAPropertyType.LowPassFreq, 1210, root, R.id.textView_setting_value, "121");
        view(R.id.switch_button).performClick();
        await(TAPropertyType.LPOnOff, 0, root, R.id.switch_text, "OFF");
        choose(view(R.id.option_slope), 1);
        await(TAPropertyType.LowPassSlope, 120, root, R.id.textView_selected_option, "12 dB (DEFAULT)");

        footerReset();
        await(TAPropertyType.LowPassFreq, 800, root, R.id.textView_setting_value, "80");
        await(TAPropertyType.LPOnOff, 10, root, R.id.switch_text, "ON");
        assertEquals("24 dB", text(root, R.id.textView_selected_option));
    }

    @Test
    public void phase() throws Exception {
        connect();
        sub.setRegister(TAPropertyType.Phase, 900);
        open(3);
        View root = screen.requireView();
        await(TAPropertyType.Phase, 900, root, R.id.textView_setting_value, "90");
        Start.idle(1000);
        view(R.id.btn_setting_up).performClick();
        await(TAPropertyType.Phase, 910, root, R.id.textView_setting_value, "91");
        footerReset();
        await(TAPropertyType.Phase, 0, root, R.id.textView_setting_value, "0");
    }

    @Test
    public void polarity() throws Exception {
        connect();
        sub.setRegister(TAPropertyType.Polarity, 10);
        open(4);
        await(() -> view(R.id.view_negative).isSelected() && view(R.id.view_negative).isEnabled());
        view(R.id.view_positive).performClick();
        await(() -> sub.register(TAPropertyType.Polarity) == 0 && view(R.id.view_positive).isSelected());
        footerReset();
        await(() -> sub.register(TAPropertyType.Polarity) == 0 && view(R.id.view_positive).isSelected());
    }

    @Test
    public void roomGainCompensation() throws Exception {
        connect();
        sub.setRegister(TAPropertyType.RGCOnOff, 10);
        open(6);
        View root = screen.requireView();
        await(TAPropertyType.RGCFreq, 250, root, R.id.textView_setting_value, "25");
        await(TAPropertyType.RGCOnOff, 10, root, R.id.switch_text, "ON");
        assertEquals("6 dB", text(root, R.id.textView_selected_option));
        Start.idle(1000);

        view(R.id.btn_setting_up).performClick();
        await(TAPropertyType.RGCFreq, 310, root, R.id.textView_setting_value, "31");
        choose(view(R.id.option_slope), 1);
        await(TAPropertyType.RGCSlope, 120, root, R.id.textView_selected_option, "12 dB (DEFAULT)");
        view(R.id.switch_button).performClick();
        await(TAPropertyType.RGCOnOff, 0, root, R.id.switch_text, "OFF");

        footerReset();
        await(TAPropertyType.RGCFreq, 250, root, R.id.textView_setting_value, "25");
        await(TAPropertyType.RGCSlope, 60, root, R.id.textView_selected_option, "6 dB");
    }

    @Test
    public void portTuning() throws Exception {
        connect();
        open(7);
        View root = screen.requireView();
        await(TAPropertyType.Turning, 200, root, R.id.textView_selected_option, "STANDARD (DEFAULT)");
        choose(view(R.id.option_tuning), 2);
        await(TAPropertyType.Turning, 120, root, R.id.textView_selected_option, "SEALED");
        assertEquals(R.drawable.port_tuning_sealed, shadowOf(((android.widget.ImageView) view(R.id.tuning_drawable)).getDrawable()).getCreatedFromResId());
        footerReset();
        await(TAPropertyType.Turning, 200, root, R.id.textView_selected_option, "STANDARD (DEFAULT)");
    }

    @Test
    public void parametricEqSixBands() throws Exception {
        connect();
        sub.setRegister(TAPropertyType.EQ5Freq, 800);
        open(5);
        View root = screen.requireView();
        PEQPlotView plot = (PEQPlotView) view(R.id.imageView_Curve);
        View band5 = view(R.id.button_peq5);
        assertEquals(View.VISIBLE, band5.getVisibility());
        band5.performClick();
        View freq = view(R.id.peq_freq), boost = view(R.id.peq_boost);
        await(() -> "80".equals(text(freq, R.id.peq_slider_value)));
        assertEquals("DISABLED", text(root, R.id.textView_ButtonStatus5));
        assertEquals(0, curveLines(plot));

        view(R.id.switch_button).performClick();
        await(TAPropertyType.PEQ5OnOff, 10, root, R.id.textView_ButtonStatus5, "ACTIVE");
        tap(boost.findViewById(R.id.slider_inc));
        tap(boost.findViewById(R.id.slider_inc));
        await(TAPropertyType.EQ5Boost, 10, boost, R.id.peq_slider_value, "1.0");
        int lines = curveLines(plot);
        assertTrue(lines > 0);

        // changed on the device; the refresh that ends the device's init (as after a firmware update) re-reads it
        sub.setRegister(TAPropertyType.EQ5Boost, 30);
        activity.startInitQueue();
        TextView band1 = (TextView) view(R.id.textView_ButtonTitle1);
        Start.initEnded(activity);
        await(() -> band1.getCurrentTextColor() == 0xffff6a00); // the refresh selects band 1
        band5.performClick();
        await(TAPropertyType.EQ5Boost, 30, boost, R.id.peq_slider_value, "3.0");
        assertEquals(lines, curveLines(plot));

        footerReset();
        await(TAPropertyType.EQ5Boost, 0, boost, R.id.peq_slider_value, "0.0");
        await(TAPropertyType.PEQ5OnOff, 0, root, R.id.textView_ButtonStatus5, "DISABLED");
        assertEquals(0, curveLines(plot));
    }

    @Test
    public void parametricEqThreeBands() throws Exception {
        connect(18, 19, 20);
        open(5);
        assertEquals(View.VISIBLE, view(R.id.button_peq3).getVisibility());
        assertEquals(View.GONE, view(R.id.button_peq4).getVisibility());
        view(R.id.button_peq3).performClick();
        view(R.id.switch_button).performClick();
        await(TAPropertyType.PEQ3OnOff, 10, screen.requireView(), R.id.textView_ButtonStatus3, "ACTIVE");
    }

    /** A tap on a slider's step button, as the finger gives it. */
    private static void tap(View button) throws Exception {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Start.idle(300);
    }

    /** The line segments of the response curves that the plot's render pass draws now. */
    private static int curveLines(PEQPlotView plot) throws Exception {
        int[] lines = {0};
        Canvas canvas = new Canvas() {
            @Override
            public void drawColor(int color) {
            }

            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                lines[0]++;
            }
        };
        Method draw = PEQPlotView.class.getDeclaredMethod("drawContent", Canvas.class);
        draw.setAccessible(true);
        draw.invoke(plot, canvas);
        return lines[0];
    }
}
