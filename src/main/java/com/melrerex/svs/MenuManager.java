/*
 * Drives the app's side menu: a singleton list adapter whose rows come from one of two static item
 * tables, chosen by the build config, and a click handler that turns a menu id into a
 * NavController move or a browser launch. init must run before getInstance returns anything.
 * Clicks arrive through onItemClick or onMenuSelected, are resolved by id with findItem, and go to
 * navigateTo, which also sets the footer and logs a screen view. It keeps the connected TASystem
 * for the active fragment and one listener per callback type, which the refresh methods fire so
 * the shown page re-reads its values.
 */
package com.melrerex.svs;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.melrerex.svs.model.AppBuildConfigType;
import com.melrerex.svs.views.DorreLinMainFragment;
import com.melrerex.svs.views.FooterView;
import com.melrerex.svs.views.MenuItemView;
import com.melrerex.svs.views.TuningFragment;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;

import java.util.ArrayList;
import java.util.Collections;

import analytics.AnalyticsTracker;
import app.audio3.MenuItem;
import app.common.AnalyticsHub;
import app.common.AppConstants;

public class MenuManager extends BaseAdapter implements AdapterView.OnItemClickListener, MenuListener {
    private AppCompatActivity activity;
    private int containerId;
    /**
     * Set only by init; null until then, and a second init replaces it.
     */
    private static MenuManager instance;
    /**
     * Kept across navigations and handed to each new fragment; see attachSystem for when it
     * changes.
     */
    private TASystem system = null;
    private ContactCallback contactCallback;
    private DismissCallback dismissCallback;
    private SettingsCallback settingsCallback;
    private ModeCallback modeCallback;
    private FooterCallback footerCallback;
    private RoomCallback roomCallback;
    private ReadyCallback readyCallback;
    private ResetCallback resetCallback;
    /**
     * activeFragment is the instance built by reflection for the last item navigated to; right
     * after a navigation newFragment is the same object.
     */
    private BaseSystemFragment activeFragment = null;
    private BaseSystemFragment newFragment = null;
    /**
     * Id, not list position, of the item last navigated to; -1 before any. Static, so every
     * instance shares it.
     */
    public static int selectedId = -1;
    /**
     * Holds the target id when onItemClick holds a click back for the exit dialog.
     */
    public int selectedIndex = 0;

    /**
     * Full menu; ids are not positions, and id 12 appears in neither table because the firmware
     * page is reached only through onMenuSelected(12).
     */
    private static MenuItem[] rootItems = new MenuItem[]{
            new MenuItem(0, "HOME / VOLUME", R.drawable.vol_ico, VolumeFragment.class),
            new MenuItem(1, "SVS AUTO EQ", R.drawable.microphone_black,DorreLinMainFragment.class),
            new MenuItem(2, "LOW PASS FILTER", R.drawable.low_pass_ico, LowPassFilterFragment.class),
            new MenuItem(3, "PHASE", R.drawable.phase_ico, PhaseFragment.class),
            new MenuItem(4, "POLARITY", R.drawable.polar_ico, PolarityFragment.class),
            new MenuItem(5, "PARAMETRIC EQ", R.drawable.peq_ico, PEQFragment.class),
            new MenuItem(6, "ROOM GAIN COMPENSATION", R.drawable.room_gain_ico, RGCFragment.class),
            new MenuItem(7, "PORT TUNING", R.drawable.port_tuning_ico, TuningFragment.class),
            new MenuItem(8, "PRESETS", R.drawable.preset_ico, PresetFragment.class),
            new MenuItem(9, "SYSTEM SETTINGS", R.drawable.settings_ico, SettingFragment.class),
            new MenuItem(10, "CONTACT SVS SUPPORT", R.drawable.contact_ico, ContactFragment.class),
            new MenuItem(11, "TUTORIAL",  R.drawable.tutorial_ico, TutorialFragment.class),
            new MenuItem(13, "VISIT MELREREX.COM", -1, null),
    };

    /**
     * Same as rootItems without id 1, so here position 1 holds id 2.
     */
    private static MenuItem[] compactItems = new MenuItem[]{
            new MenuItem(0, "HOME / VOLUME", R.drawable.vol_ico, VolumeFragment.class),
            new MenuItem(2, "LOW PASS FILTER", R.drawable.low_pass_ico, LowPassFilterFragment.class),
            new MenuItem(3, "PHASE", R.drawable.phase_ico, PhaseFragment.class),
            new MenuItem(4, "POLARITY", R.drawable.polar_ico, PolarityFragment.class),
            new MenuItem(5, "PARAMETRIC EQ", R.drawable.peq_ico, PEQFragment.class),
            new MenuItem(6, "ROOM GAIN COMPENSATION", R.drawable.room_gain_ico, RGCFragment.class),
            new MenuItem(7, "PORT TUNING", R.drawable.port_tuning_ico, TuningFragment.class),
            new MenuItem(8, "PRESETS", R.drawable.preset_ico, PresetFragment.class),
            new MenuItem(9, "SYSTEM SETTINGS", R.drawable.settings_ico, SettingFragment.class),
            new MenuItem(10, "CONTACT SVS SUPPORT", R.drawable.contact_ico, ContactFragment.class),
            new MenuItem(11, "TUTORIAL",  R.drawable.tutorial_ico, TutorialFragment.class),
            new MenuItem(13, "VISIT MELREREX.COM", -1, null),
    };

    /**
     * Raw list shared by all instances; the constructor and reloadItems clear and refill it, and
     * removeItem shrinks it.
     */
    private static ArrayList items = new ArrayList<>();

    public static MenuManager getInstance() {
        return instance;
    }

    /**
     * Linear search returning the first item with this id, or null when the id is not in the
     * current list, such as 12, or 1 with the compact table.
     */
    private MenuItem findItem(int id) {
        for (MenuItem item : (ArrayList<MenuItem>) items) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Builds a VIEW intent from a string resource. If no app can open it, startActivity throws,
     * the exception is printed, and the callback and analytics call are skipped.
     */
    private void openContactSite() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.contact_web_uri)));

        try {
            this.activity.startActivity(i);

            if (contactCallback != null) {
                contactCallback.onEvent();
            }

            AnalyticsTracker.logAction("Contact SVS",
                    AppConstants.openLabel,
                    "Website",
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Items with a fragment class navigate; of the classless ones only id 13 does anything.
     */
    private void openItem(MenuItem item) {
        if (item.getMClass() != null) {
            navigateTo(item);
        } else {
            openSiteIfContact(item);
        }
    }

    private void openSiteIfContact(MenuItem item) {
        if (item.getId() == 13) {
            openContactSite();
        }
    }

    public static void init(AppCompatActivity activity, int containerId) {
        instance = new MenuManager(activity, containerId);
    }

    private MenuManager(AppCompatActivity activity, int containerId) {
        this.activity = activity;
        this.containerId = containerId;

        try {
            // Builds a throwaway home item just to read its class and create the first active
            // fragment; if that fails, activeFragment stays null.
            Class domeClass = new MenuItem(0, "HOME / VOLUME", R.drawable.vol_ico, VolumeFragment.class).getMClass();
            this.newFragment = (BaseSystemFragment) domeClass.newInstance();
            this.newFragment.setMenuListener(this);
            activeFragment = newFragment;
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        // Clears before filling because items is static and would otherwise keep rows from an
        // earlier instance.
        items.clear();
        if (AppBuildConfigType.getCurrent().shouldDisplayRoomFix()) {
            Collections.addAll(items, rootItems);
        } else {
            Collections.addAll(items, compactItems);
        }
    }


    /**
     * Creates the new fragment, records it and its id, then moves the NavController. selectedId
     * and activeFragment are set before navigating, so they already name the new item if
     * navigation throws. Every exception is caught and printed, which also skips the footer and
     * analytics steps after the switch.
     */
    private void navigateTo(MenuItem item) {
        try {
            newFragment = (BaseSystemFragment) item.getMClass().newInstance();
            newFragment.setMenuListener(this);

            NavHostFragment navHostFragment = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(containerId);
            NavController navController = navHostFragment.getNavController();

            selectedId = item.getId();
            activeFragment = newFragment;
            activeFragment.setSystem(system);

            // Each non-home id first steps back once and then follows an action named from the
            // volume screen; home only steps back, inside its own case.
            if (item.getId() != 0) {
                navController.navigateUp();
            }
            // The footer is shown for ids 0 to 9 and hidden for 10 to 12.
            switch (item.getId()) {
                case 0: {
                    if (activeFragment != null) {
                        FooterView.instance.showFooter();
                        navController.navigateUp();
                    }
                }
                break;
                case 1: {
                    FooterView.instance.showFooter();
                    navController.navigate(R.id.action_volumeFragment_to_dorreLinMainFragment);
                    break;
                }
                case 2: {
                    FooterView.instance.showFooter();
                    navController.navigate(R.id.action_volumeFragment_to_lowPassFilterFragment);
                    break;
                }
                case 3: {
                    FooterView.instance.showFooter();
                    navController.navigate(R.id.action_volumeFragment_to_phaseFragment);
                    break;
                }
                case 4: {
                    FooterView.instance.showFooter();
                    navController.navigate(R.id.action_volumeFragment_to_polarityFragment);
                    break;
                }
                case 5: {
                    FooterView.instance.showFooter();
                    navController.navigate(R.id.action_volumeFragment_to_PEQFragment);
                    break;
                }
                case 6: {
                    FooterView.instance.showFooter();
                    navController.navigate(R.id.action_volumeFragment_to_rgcFragment);
                    break;
                }
                case 7: {
                    FooterView.instance.showFooter();
                    navController.navigate(R.id.action_volumeFragment_to_tuningFragment);
                    break;
                }
                case 8: {
                    FooterView.instance.showFooter();
                    navController.navigate(R.id.action_volumeFragment_to_presetFragment);
                    break;
                }
                case 9: {
                    FooterView.instance.showFooter();
                    navController.navigate(R.id.action_volumeFragment_to_settingFragment);
                    break;
                }
                case 10: {
                    FooterView.instance.hideFooter();
                    navController.navigate(R.id.action_volumeFragment_to_contactFragment);
                    break;
                }
                case 11: {
                    FooterView.instance.hideFooter();
                    navController.navigate(R.id.action_volumeFragment_to_tutorialFragment);
                    break;
                }
                case 12: {
                    FooterView.instance.hideFooter();
                    navController.navigate(R.id.action_volumeFragment_to_aboutThisSubFragment);
                    break;
                }
                case 13:{
                    openContactSite();
                    break;
                }
            }
            // Runs after every case, so the footer buttons match the new page.
            FooterView.instance.updateResetState();
            FooterView.instance.updateAboutButton();
            AnalyticsTracker.logScreenView(AnalyticsHub.instance.getScreenName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets endColor on ACTION_DOWN and restores startColor on UP or CANCEL; only UP opens the
     * site. Returning true consumes every touch on that row.
     */
    private void bindTouchColors(MenuItemView textView, AppCompatActivity context, int startColor, int endColor) {
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    textView.setTextColor(endColor);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    textView.setTextColor(startColor);
                    openContactSite();
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    textView.setTextColor(startColor);
                }
                return true;
            }
        });
    }


    /**
     * Each fire method is a no-op while its slot is empty.
     */
    public void fireSettingsCallback() {
        if (settingsCallback != null) {
            settingsCallback.onEvent();
        }
    }

    public void fireDismissCallback() {
        if (dismissCallback != null) {
            dismissCallback.onEvent();
        }
    }

    public void fireModeCallback() {
        if (modeCallback != null) {
            modeCallback.onEvent();
        }
    }

    public void fireFooterCallback() {
        if (footerCallback != null) {
            footerCallback.onEvent();
        }
    }

    public void fireRoomCallback() {
        if (roomCallback != null) {
            roomCallback.onEvent();
        }
    }

    public void fireReadyCallback(){
        if(readyCallback != null){
            readyCallback.onEvent();
        }
    }

    public void fireResetCallback(){
        if(resetCallback != null){
            resetCallback.onEvent();
        }
    }

    /** The list shows the current rows, and the preset label on Volume/Presets is re-read. */
    public void refreshMenu() {
        notifyDataSetChanged();
        fireContactCallback();
    }

    // Each page re-reads its values from the device when its callback fires (only the page shown
    // has one set).
    public void refreshHomePage() {
        fireContactCallback();
    }

    public void refreshSettingsPage() {
        fireSettingsCallback();
    }

    /**
     * The home and preset pages share the contact slot, so both refresh methods fire the same
     * listener.
     */
    public void refreshPresetPage() {
        fireContactCallback();
    }

    /**
     * Fires three slots in a fixed order: dismiss, then mode, then footer.
     */
    public void refreshEqPage() {
        fireDismissCallback();
        fireModeCallback();
        fireFooterCallback();
    }

    public void refreshRoomEqPage() {
        fireRoomCallback();
    }

    public void refreshTuningPage() {
        fireResetCallback();
    }

    public void fireContactCallback() {
        if (contactCallback != null) {
            contactCallback.onEvent();
        }
    }

    @Override
    public void onMenuSelected(int id) {
        // Re-selecting the current id does nothing. Example: onMenuSelected(1) with the compact
        // table finds no item and also does nothing.
        if (id != selectedId) {
            // 12 is handled before findItem because the firmware item is not in items.
            if (id == 12) {
                showFirmwareUpdate();
                return;
            }
            MenuItem item = findItem(id);
            if (item != null) {
                openItem(item);
            }
        }
    }

    /**
     * Clears the fragment's system and the manager's own, so the next attachSystem sets a new one.
     */
    public void detachFragment() {
        if (activeFragment != null) {
            activeFragment.clearSystem(system);
        }

        system = null;
    }

    public BaseSystemFragment getFragment() {
        return activeFragment;
    }

    public int getSelectedId() {
        return selectedId;
    }

    /**
     * Null for ids not in the list, including 12.
     */
    public String getTitle(int id) {
        MenuItem item = findItem(id);
        if (item != null) {
            return item.getText();
        }
        return null;
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    /**
     * Returns the position, not the menu id.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Builds a fresh row on each call and ignores the recycled view; a position past the end
        // of the list yields an empty row.
        MenuItemView v = new MenuItemView(activity);
        if (items.size() > i) {
            v.setText(((MenuItem) items.get(i)).getText());
            // The website row is found by its text, so renaming it drops the colour and touch
            // handling.
            if(((MenuItem) items.get(i)).getText().equals("VISIT MELREREX.COM")){
                v.setTextColor(Color.parseColor("#386caf"));
                bindTouchColors(v, activity, Color.parseColor("#386caf"), Color.parseColor("#ff6a00"));
            }
            v.setIconRes(((MenuItem) items.get(i)).getIco());
        }
        return v;
    }

    public void showFirmwareUpdate(){
        try{
            // Uses an item made here with id 12, so selectedId becomes 12 and a second
            // onMenuSelected(12) is ignored.
            navigateTo(new MenuItem(12, "FIRMWARE UPDATE", R.drawable.settings_ico, AboutThisSubwooferFragment.class));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same table choice as the constructor, followed by a list refresh so the view redraws.
     */
    public void reloadItems(){
        items.clear();
        if (AppBuildConfigType.getCurrent().shouldDisplayRoomFix()) {
            Collections.addAll(items, rootItems);
            this.notifyDataSetChanged();
        } else {
            Collections.addAll(items, compactItems);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        MenuItem item = (MenuItem) adapterView.getItemAtPosition(i);

        if (item != null) {
            Log.d("MenuManager", "home on click!");
            // While isSaved is set, the click does not navigate: the target id is kept in
            // selectedIndex and the activity shows its dialog. Unlike onMenuSelected, this path
            // does not skip the current item.
            if (AppConstants.isSaved) {
                selectedIndex = item.getId();
                MainActivity.currentActivity.showExitDorreLinDialogForTab();
            } else {
                openItem(item);
            }
        }
    }

    /**
     * Removes the first match only; unknown ids change nothing and skip the refresh.
     */
    public void removeItem(int id) {
        MenuItem item = findItem(id);
        if (item != null) {
            items.remove(item);
            this.notifyDataSetChanged();
        }

    }

    /**
     * The fragment always gets sys, but the manager keeps the first system until detachFragment
     * clears it. Example: attach A, then B, and the fragment holds B while later navigations hand
     * out A.
     */
    public void attachSystem(TASystem sys) {
        if (activeFragment != null) {
            activeFragment.setSystem(sys);
        }

        if (system == null) {
            system = sys;
        }
    }

    /**
     * Each setter replaces its slot's single listener; passing null empties it.
     */
    public void setDismissCallback(DismissCallback callback) {
        dismissCallback = callback;
    }

    public void setContactCallback(ContactCallback callback) {
        contactCallback = callback;
    }

    public void setSettingsCallback(SettingsCallback settingsCallback) {
        this.settingsCallback = settingsCallback;
    }

    public void setModeCallback(ModeCallback modeCallback) {
        this.modeCallback = modeCallback;
    }

    public void setFooterCallback(FooterCallback callback) {
        this.footerCallback = callback;
    }

    public void setRoomCallback(RoomCallback callback) {
        this.roomCallback = callback;
    }

    public void setReadyCallback(ReadyCallback callback){
        this.readyCallback = callback;
    }

    public void setResetCallback(ResetCallback callback){
        this.resetCallback = callback;
    }

    public interface ContactCallback {
        void onEvent();
    }

    public interface DismissCallback {
        void onEvent();
    }

    public interface ReadyCallback {
        void onEvent();
    }

    public interface SettingsCallback {
        void onEvent();
    }

    public interface ModeCallback {
        void onEvent();
    }

    public interface FooterCallback {
        void onEvent();
    }

    public interface RoomCallback {
        void onEvent();
    }

    public interface ResetCallback {
        void onEvent();
    }
}
