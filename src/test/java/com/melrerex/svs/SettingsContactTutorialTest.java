package com.melrerex.svs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.melrerex.svs.views.DebugActivity;
import com.melrerex.svs.views.FilterSlider;
import com.tellefen.tymappplatform.utils.Logger;
import com.tellefen.tymappplatform.utils.TACommonDefinitions;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import app.common.AppConstants;
import app.common.SharedPrefs;
import fake.FakeSubwoofer;

/** System settings, contact, tutorial and the debug log screen, from the start, connected to the fake subwoofer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsContactTutorialTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private FakeSubwoofer sub;

    @Before
    public void host() throws Exception {
        sub = Start.host(app, "00:11:22:33:44:77", "SUB SET");
    }

    private void connect() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.idle(500);
        Start.connect(activity, sub);
    }

    private Fragment shown() {
        return Start.shown(activity);
    }

    private void choose(int id) throws Exception {
        Start.choose(activity, id);
    }

    /** The picker the screen started: the user taps the row named item, Android hands its result back. */
    private void pick(String item) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<RadioSelectDialog> dialog = Robolectric.buildActivity(RadioSelectDialog.class, request.intent).setup();
        ViewGroup rows = dialog.get().findViewById(R.id.layout_dialog);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row instanceof TextView && item.equals(((TextView) row).getText().toString())) row.performClick();
        }
        shadowOf(activity).receiveResult(request.intent, shadowOf(dialog.get()).getResultCode(), shadowOf(dialog.get()).getResultIntent());
        dialog.pause().stop().destroy();
        Start.idle(300);
    }

    private String shownOption(int option) {
        return ((TextView) activity.findViewById(option).findViewById(R.id.textView_selected_option)).getText().toString();
    }

    private void tap(View button) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void settingRowsWriteToTheSubwoofer() throws Exception {
        sub.setRegister(TAPropertyType.Brightness, 50);
        sub.displayLocked = true;
        connect();
        choose(9);
        activity.findViewById(R.id.option_display).performClick();
        pick("LOGO");
        activity.findViewById(R.id.option_timeout).performClick();
        pick("30 SEC");
        activity.findViewById(R.id.option_standby).performClick();
        pick("TRIGGER");
        tap(activity.findViewById(R.id.brightness_slider).findViewById(R.id.slider_inc));
        activity.findViewById(R.id.display_lock_lay).performClick();
        View btLock = activity.findViewById(R.id.switch_on_off_btlock).findViewById(R.id.switch_button);
        btLock.performClick();
        // each write waits for the subwoofer's answer before the next goes
        for (int t = 0; t < 100 && (sub.displayLocked || sub.register(TAPropertyType.BTLock) != TACommonDefinitions.kBTLockOn); t++) {
            Start.idle(100);
            sub.settle();
        }
        assertEquals(20, sub.register(TAPropertyType.Display));
        assertEquals(300, sub.register(TAPropertyType.Timeout));
        assertEquals(10, sub.register(TAPropertyType.Standby));
        assertEquals(60, sub.register(TAPropertyType.Brightness));
        assertFalse(sub.displayLocked);
        assertEquals((int) TACommonDefinitions.kBTLockOn, sub.register(TAPropertyType.BTLock));
        btLock.performClick();
        for (int t = 0; t < 100 && sub.register(TAPropertyType.BTLock) != TACommonDefinitions.kBTLockOff; t++) {
            Start.idle(100);
            sub.settle();
        }
        assertEquals((int) TACommonDefinitions.kBTLockOff, sub.register(TAPropertyType.BTLock));
    }

    @Test
    public void renameFollowsTitleSavedNameAndDeviceList() throws Exception {
        connect();
        choose(9);
        EditText name = activity.findViewById(R.id.name_EditText);
        name.requestFocus();
        name.setText("den sub");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Start.idle(800);
        sub.settle();
        assertEquals("DEN SUB", sub.name);
        assertEquals("DEN SUB", MainActivity.titleText.getText().toString());
        assertEquals("DEN SUB", SharedPrefs.getString("KEY_CONNECTED_SYSTEMS_NAME", null));
        assertTrue(SharedPrefs.getString(AppConstants.dutAllDeviceKey, "").startsWith("DEN SUB,"));
        MainActivity.titleText.performClick();
        Start.idle(300);
        sub.advertise();
        Start.idle(300);
        ListView list = activity.findViewById(R.id.dut_drop_down_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("DEN SUB", ((TextView) row.findViewById(R.id.dut_name)).getText().toString());
    }

    @Test
    public void factoryResetResetsTheSubwooferAndTheAppReconnects() throws Exception {
        sub.setRegister(TAPropertyType.Display, 20);
        sub.setRegister(TAPropertyType.Timeout, 300);
        sub.setRegister(TAPropertyType.Brightness, 50);
        connect();
        choose(9);
        assertEquals("LOGO", shownOption(R.id.option_display));
        activity.findViewById(R.id.tv_reset).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("RESET TO FACTORY SETTINGS", ((TextView) dialog.findViewById(R.id.textView_dialog_title)).getText());
        dialog.findViewById(R.id.tv_yes).performClick();
        for (int t = 0; t < 100 && MainActivity.isSystemConnected(); t++) Start.idle(100);
        assertEquals(0, sub.register(TAPropertyType.Display));
        assertFalse(MainActivity.isSystemConnected());
        for (int t = 0; t < 40 && !MainActivity.isSystemConnected(); t++) {
            sub.advertise();
            Start.idle(500);
        }
        assertTrue(MainActivity.isSystemConnected());
        assertFalse(dialog.isShowing());
        assertEquals("SUB SET", MainActivity.titleText.getText().toString());
        // Once the reads after connecting have ended, the settings screen shows the subwoofer's factory values.
        Start.initEnded(activity);
        assertEquals("VOLUME (DEFAULT)", shownOption(R.id.option_display));
        assertEquals("10 SEC (DEFAULT)", shownOption(R.id.option_timeout));
        assertEquals(2f, ((FilterSlider) activity.findViewById(R.id.brightness_slider)).getValue(), 0f);
    }

    @Test
    public void aboutAppOpensTheAppDetailsAndAboutSubwooferTheFirmwareScreen() throws Exception {
        sub.features.add(-124); // SHOULD_DISPLAY_FIRMWARE_UPDATE
        connect();
        choose(9);
        activity.findViewById(R.id.tv_about_app).performClick();
        ShadowActivity.IntentForResult about = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2016, about.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, about.intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), about.intent.getData());
        activity.findViewById(R.id.tv_about_subwoofer).performClick();
        Start.idle(500);
        assertTrue(shown() instanceof AboutThisSubwooferFragment);
    }

    @Test
    public void settingRowsThatTheFeatureListHidesStayHidden() throws Exception {
        sub.features.removeAll(Arrays.asList(0, 14, 17)); // DISPLAY, BRIGHTNESS, BT_LOCK
        sub.features.add(-128); // REMOVE_LOCK
        connect();
        choose(9);
        assertEquals(View.GONE, activity.findViewById(R.id.option_display).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.option_timeout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.brightness_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.display_lock_lay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.subwoofer_btlock).getVisibility());
    }

    @Test
    public void contactLinksOpenTheirIntents() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        connect();
        choose(10);
        ListView list = activity.findViewById(R.id.contact_list);
        String[] expected = {"tel:" + app.getString(R.string.contact_phone), "mailto:",
                app.getString(R.string.contact_web_customer_uri), app.getString(R.string.contact_web_register_uri)};
        for (int i = 0; i < expected.length; i++) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            assertEquals(expected[i], shadowOf(app).getNextStartedActivity().getDataString());
        }
        int[] social = {R.id.fb_social, R.id.in_social, R.id.tw_social, R.id.youtube_social, R.id.pin_social, R.id.linkedin_social, R.id.tiktok_social};
        int[] uris = {R.string.contact_facebook_uri, R.string.contact_instagram_uri, R.string.contact_twitter_uri, R.string.contact_youtube_uri,
                R.string.contact_pinterest_uri, R.string.contact_linkedin_uri, R.string.contact_tiktok_uri};
        for (int i = 0; i < social.length; i++) {
            activity.findViewById(social[i]).performClick();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(app.getString(uris[i]), opened.getDataString());
        }
        choose(13);
        assertEquals(app.getString(R.string.contact_web_uri), shadowOf(app).getNextStartedActivity().getDataString());
    }

    private TutorialActivity showTutorial(Intent intent) throws Exception {
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.viewPager);
        for (int t = 0; t < 50 && pager.getAdapter() == null; t++) Start.idle(100);
        ImageView page = (ImageView) pager.getChildAt(0);
        assertNotNull(((BitmapDrawable) page.getDrawable()).getBitmap());
        return tutorial;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the images as Android does
    public void tutorialShowsAllImagesOrOneFeature() throws Exception {
        connect();
        choose(11);
        activity.findViewById(R.id.display_all_feature).performClick();
        TutorialActivity all = showTutorial(shadowOf(app).getNextStartedActivity());
        ViewPager pager = all.findViewById(R.id.viewPager);
        View indicator = ((ViewGroup) all.findViewById(R.id.selete_pic_view)).getChildAt(0);
        assertEquals(10, pager.getAdapter().getCount());
        all.findViewById(R.id.tut_next_arrow).performClick();
        all.findViewById(R.id.tut_next_arrow).performClick();
        all.findViewById(R.id.tut_prev_arrow).performClick();
        Start.idle(300);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, (int) ReflectionHelpers.getField(indicator, "currentPage"));
        all.findViewById(R.id.gallery_text_close).performClick();
        assertTrue(all.isFinishing());

        activity.findViewById(R.id.option_feature_list).performClick();
        pick("PARAMETRIC EQ");
        TutorialActivity peq = showTutorial(shadowOf(app).getNextStartedActivity());
        assertEquals(2, ((ViewPager) peq.findViewById(R.id.viewPager)).getAdapter().getCount());
    }

    @Test
    public void debugScreenShowsTheLog() throws Exception {
        connect();
        Intent intent = new Intent().setClassName(app, DebugActivity.class.getName());
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, intent).setup().get();
        ListView log = debug.findViewById(R.id.logList);
        assertTrue(log.getCount() > 0);
        assertEquals(Logger.getList().size(), log.getCount());
        View row = log.getAdapter().getView(0, null, log);
        assertEquals(Logger.getList().get(0).getMsg(), ((TextView) row.findViewById(R.id.msg)).getText().toString());
        debug.findViewById(R.id.clear).performClick();
        assertEquals(0, log.getAdapter().getCount());
    }
}
