package com.melrerex.svs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melrerex.svs.model.TAPSystemProductType;
import com.tellefen.tymappplatform.TAProtocol.TABluetoothLowEnergy.Proxy.TABluetoothLowEnergyDefaults;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocolFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import app.audio3.MenuItem;
import app.common.AppConstants;
import app.common.ProductSupportChecker;
import fake.FakeSubwoofer;
import fake.FirmwareServer;
import fake.LicenceServer;

/**
 * The start (README "Start": mvn -B -q test -Dtest=Start). Does the host's part and no more: grants
 * the runtime permissions, puts the fake subwoofer in range, points the app's server settings at the
 * firmware and licence stand-ins on this machine, creates, starts and resumes the
 * manifest's launcher activity as Android does, lets the subwoofer advertise, then prints what the
 * screen shows and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO};

    /** A product name that the code's own parser takes as a supported model. */
    static String supportedProductName() {
        for (TAPSystemProductType type : TAPSystemProductType.values()) {
            if (type.getProductName() != null && ProductSupportChecker.isSupported(type)) return type.getProductName();
        }
        throw new IllegalStateException("no supported product");
    }

    static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /**
     * The host's part before the launcher runs: the phone's id, the granted permissions, the
     * subwoofer in range, and the app's server settings pointed at the stand-ins on this machine.
     */
    static FakeSubwoofer host(Application app, String address, String name) throws Exception {
        freshProcess();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        shadowOf(app).grantPermissions(PERMISSIONS);
        File packages = new File("target/firmware-packages");
        packages.mkdirs();
        AppConstants.otaServerUrl = new FirmwareServer(packages, new ArrayList<>()).otaUrl();
        AppConstants.licenseServerUrl = new LicenceServer().baseUrl();
        return new FakeSubwoofer(address, name, supportedProductName()).install(app);
    }

    /**
     * What a new process starts with, for the statics that outlive a test in this JVM: the BLE
     * stack built around the previous test's adapter, the connection and setup flags, the menu's
     * selection, the footer's reset and the first sync.
     */
    static void freshProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{TAProtocolFactory.class, TABluetoothLowEnergyDefaults.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Field connected = MainActivity.class.getDeclaredField("systemConnected");
        connected.setAccessible(true);
        connected.set(null, false);
        MainActivity.subwooferSetupMode = MainActivity.setupCompleted = false;
        MenuManager.selectedId = -1;
        com.melrerex.svs.views.FooterView.resetPending = com.melrerex.svs.views.FooterView.resetActive = false;
        DeviceSyncController.initialSync = true;
    }

    /** As a user connects: tap the title, let the subwoofer advertise, tap its row, wait for its name and the first reads. */
    static void connect(MainActivity activity, FakeSubwoofer sub) throws Exception {
        MainActivity.titleText.performClick();
        idle(300);
        sub.advertise();
        idle(500);
        ListView list = activity.findViewById(R.id.dut_drop_down_list);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (sub.name.equalsIgnoreCase(((TextView) row.findViewById(R.id.dut_name)).getText().toString())) {
                list.performItemClick(row, i, i);
                break;
            }
        }
        // bounded in real time: the radio runs on real threads
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end
                && !(MainActivity.isSystemConnected() && sub.name.equalsIgnoreCase(String.valueOf(MainActivity.titleText.getText()))); ) idle(100);
        idle(1000);
        initEnded(activity);
    }

    /**
     * Until the app's reads after connecting or a refresh have ended: the queue stays empty for a
     * second, as it is empty for a moment between the feature answer and the lock pairing.
     */
    static void initEnded(MainActivity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < end; ) {
            idle(100);
            quiet = activity.isInitQueueEmpty() ? quiet + 1 : 0;
        }
    }

    /** The screen on show in the navigation host. */
    static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** As a user chooses a side-menu row: open the menu, tap the row with this menu id. */
    static void choose(Activity activity, int id) throws Exception {
        activity.findViewById(R.id.imageView_menu).performClick();
        ListView list = activity.findViewById(R.id.listView_menu);
        for (int i = 0; i < list.getCount(); i++) {
            if (((MenuItem) list.getItemAtPosition(i)).getId() == id) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        idle(500);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeSubwoofer sub = host(app, "00:11:22:33:44:55", "SUB ONE");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        sub.advertise();
        idle(3000);

        System.out.println("Title: " + MainActivity.titleText.getText());
        MenuManager menu = MenuManager.getInstance();
        for (int i = 0; i < menu.getCount(); i++) System.out.println("Menu: " + ((MenuItem) menu.getItem(i)).getText());
        Fragment host = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        Fragment shown = host.getChildFragmentManager().getPrimaryNavigationFragment();
        System.out.println("Screen: " + (shown == null ? null : shown.getClass().getSimpleName()));
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) System.out.println("Started: " + next.getComponent().getShortClassName());

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
