package com.melrerex.svs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellefen.tymappplatform.utils.TACommonDefinitions;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import app.audio3.MenuItem;
import app.common.AppConstants;
import app.common.SharedPrefs;
import fake.FakeSubwoofer;

/** Finding, connecting and setting up a subwoofer, from the start as a user does it. */
@RunWith(RobolectricTestRunner.class)
public class SubwooferConnectionTest {
    private static final String ADDRESS = "00:11:22:33:44:88";
    private FakeSubwoofer sub;
    private ActivityController<MainActivity> main;
    private MainActivity activity;

    @Before
    public void host() throws Exception {
        if (System.getProperty("i6log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        sub = Start.host(RuntimeEnvironment.getApplication(), ADDRESS, "SUB THREE");
    }

    @After
    public void quit() {
        if (main != null) main.pause().stop().destroy();
    }

    private void launch() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        Start.idle(500);
    }

    /** Idles until the condition holds, for at most 30 s of real time (the radio runs on real threads). */
    private static void await(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Start.idle(50);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private int icon() {
        ImageView icon = activity.findViewById(R.id.imageView_connection);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static boolean shows(View view, String text) {
        if (!view.isShown()) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
    }

    private boolean menuHas(String title) {
        MenuManager menu = MenuManager.getInstance();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItem(i)).getText().equals(title)) return true;
        }
        return false;
    }

    /** A finger's tap at the view's centre on the screen, through the activity's window. */
    private void touch(View view) throws Exception {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Start.idle(100);
    }

    /** The picker as Android runs it: ADD touched, the dialog activity started for 1008, its row tapped, its result handed back. */
    private void pickInPicker() throws Exception {
        touch(activity.findViewById(R.id.textView_add));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RadioSelectDialog.class.getName(), started.getComponent().getClassName());
        ActivityController<RadioSelectDialog> picker = Robolectric.buildActivity(RadioSelectDialog.class, started).setup();
        sub.advertise();
        Start.idle(500);
        View row = picker.get().findViewById(R.id.layout_dialog).findViewWithTag(0);
        assertEquals(sub.name, ((TextView) row).getText().toString());
        row.performClick();
        assertTrue(picker.get().isFinishing());
        shadowOf(activity).receiveResult(started, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        picker.destroy();
    }

    @Test
    public void titleDropDownFindsTheSubwoofer() throws Exception {
        launch();
        MainActivity.titleText.performClick();
        Start.idle(300);
        sub.advertise();
        Start.idle(300);
        ListView list = activity.findViewById(R.id.dut_drop_down_list);
        assertTrue(list.isShown());
        assertTrue(activity.findViewById(R.id.textView_add).isShown());
        assertEquals(1, list.getCount());
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.dut_name);
        assertEquals("SUB THREE", row.getText().toString());
    }

    @Test
    public void connectShowsTheNameSavesTheDeviceAndReadsItToTheEnd() throws Exception {
        sub.firmwareVersion = "1.2.3";
        sub.setRegister(TAPropertyType.ROOMEQ16QFactor, 37); // read by the queue's last step
        sub.presetNames[0] = "MOVIE NIGHT";
        launch();
        Start.connect(activity, sub);
        await(() -> AppConstants.bandQFactor[15] == 3.7f);
        assertEquals("1.2.3", AppConstants.firmwareVersion);
        assertEquals("SUB THREE", MainActivity.titleText.getText().toString());
        assertEquals(R.drawable.connection_bt_sub, icon());
        assertEquals(ADDRESS, SharedPrefs.getString("KEY_CONNECTED_SYSTEMS", null));
        assertEquals("SUB THREE," + ADDRESS, SharedPrefs.getString(AppConstants.dutAllDeviceKey, null));
        assertEquals("MOVIE NIGHT", AppConstants.movieMode);
        assertEquals(sub.productName, AppConstants.brandName);
        await(() -> shows(activity.findViewById(R.id.volumeSettingView), "-20"));
    }

    @Test
    public void aSecondSubwooferIsSavedBesideTheFirst() throws Exception {
        launch();
        Start.connect(activity, sub);
        FakeSubwoofer other = new FakeSubwoofer("00:11:22:33:44:99", "SUB FOUR", sub.productName).install(RuntimeEnvironment.getApplication());
        Start.connect(activity, other);
        assertEquals("SUB FOUR,00:11:22:33:44:99;SUB THREE," + ADDRESS, SharedPrefs.getString(AppConstants.dutAllDeviceKey, null));
    }

    @Test
    public void featureListShapesTheMenuAndTheSettings() throws Exception {
        sub.features.removeAll(java.util.List.of(0, 8, 9)); // no display, room gain or phase
        launch();
        Start.connect(activity, sub);
        await(() -> !menuHas("PHASE"));
        assertFalse(menuHas("ROOM GAIN COMPENSATION"));
        assertTrue(menuHas("POLARITY"));
        MenuManager.getInstance().onMenuSelected(9);
        Start.idle(500);
        assertFalse(activity.findViewById(R.id.option_display).isShown());
        assertTrue(activity.findViewById(R.id.subwoofer_display).isShown());
    }

    @Test
    public void deviceLockedToAnotherPhoneIsRefusedWithTheDialog() throws Exception {
        sub.setRegister(TAPropertyType.BTLock, TACommonDefinitions.kBTLockOn);
        sub.lockedTo = "1234567890";
        launch();
        Start.connect(activity, sub);
        await(() -> dialogShows("This device is locked"));
        assertTrue(dialogShows("BLUETOOTH LOCK"));
        assertFalse(MainActivity.isSystemConnected());
        assertEquals("", SharedPrefs.getString("KEY_CONNECTED_SYSTEMS", null));
        assertFalse(SharedPrefs.getString(AppConstants.dutAllDeviceKey, "").contains(ADDRESS));
        assertEquals(R.drawable.connection_bt, icon());
    }

    @Test
    public void pickerConnectsTheSubwooferFoundWhileItIsOpen() throws Exception {
        launch();
        MainActivity.titleText.performClick();
        Start.idle(300);
        pickInPicker();
        await(() -> dialogShows("SUBWOOFER NOW CONNECTED"));
        assertEquals("SUB THREE", MainActivity.titleText.getText().toString());
        assertTrue(MainActivity.isSystemConnected());
    }

    @Test
    public void firstRunSetsUpUntilTheFirstConnection() throws Exception {
        launch();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubwooferActivity.class.getName(), started.getComponent().getClassName());
        main.pause().stop();
        ActivityController<SubwooferActivity> setup = Robolectric.buildActivity(SubwooferActivity.class, started).setup();
        setup.get().findViewById(R.id.connect_subwoofer).performClick();
        assertTrue(setup.get().isFinishing());
        setup.pause();
        main.restart().start().resume();
        setup.stop().destroy();
        View overlay = activity.findViewById(R.id.subselete_pic_view);
        assertTrue(overlay.isShown());
        assertTrue(activity.findViewById(R.id.sub_tut_arrow_1).isShown());
        MainActivity.titleText.performClick();
        Start.idle(300);
        assertTrue(activity.findViewById(R.id.sub_tut_arrow_2).isShown());
        pickInPicker();
        await(() -> dialogShows("SUBWOOFER NOW CONNECTED"));
        ShadowDialog.getLatestDialog().findViewById(R.id.subwoofer_enter_app).performClick();
        assertFalse(MainActivity.subwooferSetupMode);
        assertFalse(overlay.isShown());

        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Intent next; (next = shadowOf(again).getNextStartedActivity()) != null; ) {
            assertNotEquals(SubwooferActivity.class.getName(), next.getComponent() == null ? null : next.getComponent().getClassName());
        }
    }

    @Test
    public void lostConnectionRescansAndReconnectsWhenFoundAgain() throws Exception {
        launch();
        Start.connect(activity, sub);
        sub.dropConnection();
        await(() -> !MainActivity.isSystemConnected());
        assertEquals(R.drawable.connection_bt, icon());
        await(MainActivity::isSystemConnected);
        await(() -> icon() == R.drawable.connection_bt_sub);
        assertEquals("SUB THREE", MainActivity.titleText.getText().toString());
    }

    @Test
    public void bluetoothOffAndOnAgainReconnects() throws Exception {
        launch();
        Start.connect(activity, sub);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        await(() -> icon() == R.drawable.connection_none);
        assertFalse(MainActivity.isSystemConnected());
        MainActivity.titleText.performClick();
        Start.idle(100);
        assertTrue(dialogShows("BLUETOOTH IS NOT ENABLED"));
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(adapter).setEnabled(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        await(MainActivity::isSystemConnected);
        await(() -> icon() == R.drawable.connection_bt_sub);
    }
}
