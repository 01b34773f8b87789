package com.melrerex.svs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.tellefen.tymappplatform.utils.TAPropertyType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.common.PresetConfigStore;
import fake.FakeSubwoofer;

/** Home (volume), presets and the footer, run through the screens against the fake subwoofer. */
@RunWith(RobolectricTestRunner.class)
public class HomePresetsFooterTest {
    private FakeSubwoofer sub;
    private MainActivity activity;
    private ActivityController<? extends Activity> dialog;
    private Intent request;

    @Before
    public void connect() throws Exception {
        sub = Start.host(RuntimeEnvironment.getApplication(), "00:11:22:33:44:77", "SUB I7");
        sub.setRegister(TAPropertyType.Volume, -350);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.idle(500);
        Start.connect(activity, sub);
        await(() -> "-35".equals(text(R.id.textView_setting_value)));
    }

    private void await(BooleanSupplier done) throws Exception {
        // bounded in real time: the radio runs on real threads
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end && !done.getAsBoolean(); ) Start.idle(100);
        assertTrue(done.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String label(int option) {
        return ((TextView) activity.findViewById(option).findViewById(R.id.textView_selected_option)).getText().toString();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    /** Runs the dialog that the last tap started, as Android runs it. */
    private Activity open(Class<? extends Activity> type) {
        request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), request.getComponent().getClassName());
        dialog = Robolectric.buildActivity(type, request).setup();
        return dialog.get();
    }

    /** The dialog has finished: its result goes back to the app. */
    private void close() throws Exception {
        Activity d = dialog.get();
        assertTrue(d.isFinishing());
        shadowOf(activity).receiveResult(request, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        dialog.pause().stop().destroy();
        Start.idle(300);
    }

    /** Taps the row of the RadioSelectDialog that the last tap opened. */
    private void pick(String row) throws Exception {
        ViewGroup rows = open(RadioSelectDialog.class).findViewById(R.id.layout_dialog);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (row.equals(((TextView) rows.getChildAt(i)).getText().toString())) rows.getChildAt(i).performClick();
        }
        close();
    }

    @Test
    public void volumeSliderShowsTheDevicesVolumeAndWritesIt() throws Exception {
        assertEquals(-350, sub.register(TAPropertyType.Volume));
        tap(R.id.btn_setting_up);
        await(() -> sub.register(TAPropertyType.Volume) == -340);
        assertEquals("-34", text(R.id.textView_setting_value));
    }

    @Test
    public void homeLoadsAPresetFromTheDialogAndTheLabelsFollowTheDevice() throws Exception {
        // The app's first sync is over (it ends 6 s after a first read that changes a value; the values this
        // JVM's earlier tests left may leave nothing to change).
        DeviceSyncController.initialSync = false;
        tap(R.id.option_preset);
        pick("DEFAULT");
        await(() -> sub.register(TAPropertyType.PresetChange) == 0x5034 && "-20".equals(text(R.id.textView_setting_value)));
        assertEquals("DEFAULT", label(R.id.option_preset));
        Start.choose(activity, 8);
        assertEquals("DEFAULT", label(R.id.preset_option_feature_list));
        Start.choose(activity, 0);
        assertEquals("DEFAULT", label(R.id.option_preset));
        sub.setRegister(TAPropertyType.Phase, 900); // turned on the subwoofer itself
        Start.choose(activity, 3);
        Start.choose(activity, 0);
        assertEquals("NONE", label(R.id.option_preset));
    }

    @Test
    public void homeOptionsOpenAScreen() throws Exception {
        tap(R.id.option_options);
        pick("PHASE");
        assertTrue(Start.shown(activity) instanceof PhaseFragment);
    }

    @Test
    public void homeDisplayKeySwitchesTheDisplayOffAndOn() throws Exception {
        tap(R.id.display_toggle);
        await(() -> sub.displayOff);
        tap(R.id.display_toggle_lay);
        await(() -> !sub.displayOff);
    }

    @Test
    public void homeOpensAutoEqAndContact() throws Exception {
        tap(R.id.display_auto_room_correction);
        Start.idle(500);
        assertEquals("DorreLinMainFragment", Start.shown(activity).getClass().getSimpleName());
        Start.choose(activity, 0);
        tap(R.id.contact_svs_support);
        Start.idle(500);
        assertTrue(Start.shown(activity) instanceof ContactFragment);
    }

    @Test
    public void homeDebugButtonWritesTheStoredPresetConfig() throws Exception {
        byte[] config = {1, 2, 3, 4, 5, 6};
        Map<TAPropertyType, Object> stored = new HashMap<>();
        stored.put(TAPropertyType.Preset2Config, config);
        PresetConfigStore.savePreset(activity, sub.address, stored);
        tap(R.id.debugBtn);
        await(() -> Arrays.equals(config, sub.presetConfig(2)));
    }

    @Test
    public void homeDebugButtonWithoutAStoredPresetConfigWritesNothing() throws Exception {
        byte[] before = sub.presetConfig(2);
        tap(R.id.debugBtn);
        Start.idle(500);
        assertSame(before, sub.presetConfig(2));
    }

    @Test
    public void presetsScreenLoadsAPreset() throws Exception {
        Start.choose(activity, 8);
        tap(R.id.preset_option_feature_list);
        pick("PRESET 3");
        await(() -> sub.register(TAPropertyType.PresetChange) == 0x5033);
        Start.idle(1000);
        assertEquals("PRESET 3", label(R.id.preset_option_feature_list));
    }

    @Test
    public void presetsScreenRenamesAPresetAsTheDeviceKeepsIt() throws Exception {
        Start.choose(activity, 8);
        assertEquals("PRESET 2", text(R.id.preset_EditText2));
        tap(R.id.name_TextView1);
        EditText field = activity.findViewById(R.id.preset_EditText1);
        field.setText("");
        for (char c : "hi-fi 2 room".toCharArray()) field.getText().insert(field.getSelectionEnd(), String.valueOf(c));
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> "HIFI 2 R".equals(sub.presetName(1)));
        Start.choose(activity, 0);
        Start.choose(activity, 8);
        assertEquals("HIFI 2 R", text(R.id.preset_EditText1));
    }

    @Test
    public void footerResetRestoresTheShownScreensSettingsAndReadsThemBack() throws Exception {
        tap(R.id.btn_setting_up);
        await(() -> sub.register(TAPropertyType.Volume) == -340);
        tap(R.id.view_reset);
        await(() -> sub.register(TAPropertyType.Volume) == -200 && "-20".equals(text(R.id.textView_setting_value)));
    }

    @Test
    public void footerSavesIntoTheChosenPresets() throws Exception {
        tap(R.id.view_save);
        ViewGroup rows = open(MultiSelectDialog.class).findViewById(R.id.view_select_items);
        rows.getChildAt(0).performClick();
        rows.getChildAt(2).performClick();
        dialog.get().findViewById(R.id.tv_save).performClick();
        close();
        await(() -> sub.presetRegister(1, TAPropertyType.Volume) == -350 && sub.presetRegister(3, TAPropertyType.Volume) == -350);
        assertEquals(-200, sub.presetRegister(2, TAPropertyType.Volume));
    }

    @Test
    public void footerHelpOpensTheShownScreensTutorial() throws Exception {
        tap(R.id.view_about);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(0, help.getIntExtra("TUTORIAL_LIST_NUMBER", -1));
        Start.choose(activity, 3);
        tap(R.id.view_about);
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("TUTORIAL_LIST_NUMBER", -1));
    }
}
