package com.miteren.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.miteren.android.service.ResourceService;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/** What the job tests share: a fresh app state, the device's Wi-Fi address, waiting for threads. */
final class TestSupport {

    /** The app keeps its state in one ResourceService for the process: each test starts anew. */
    static void newProcess() throws Exception {
        // Clearing the private static instance gives the next test a new ResourceService, while
        // saved preferences stay. The name must match the field in ResourceService, or this throws
        // NoSuchFieldException.
        Field instance = ResourceService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void setWifiAddress(String address) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The app reads the device's address from this connection info.
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Runs the main looper until the app's worker threads have brought the condition about. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 20-second limit turns a condition that never comes true into a failure rather than a
        // hang.
        long end = System.currentTimeMillis() + 20000;
        // Work that threads post to the main thread runs only when the looper is idled, so it is
        // idled before every check.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // This is null when no dialog is showing, so a dismissed dialog does not count.
        return dialog == null || !dialog.isShowing() ? null
                : String.valueOf(shadowOf(dialog).getMessage());
    }

    private TestSupport() {
    }
}
