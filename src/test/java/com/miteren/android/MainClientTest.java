/*
 * Robolectric checks of the home screen's start-up. One test seeds the saved preferences and
 * checks that the version label, printer list and copy count come back into ResourceService. The
 * other checks on a dense screen that the screen size is stored in pixels. This happens both when
 * the app starts from home and when a share opens CommonViewer directly.
 */
package com.miteren.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.miteren.android.service.ResourceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainClientTest {

    @Before
    public void setUp() throws Exception {
        // ResourceService is one object for the whole process, so it is cleared to stop one test's
        // printers and settings from reaching the next.
        TestSupport.newProcess();
    }

    @Test
    public void homeScreenShowsVersionAndLoadsSavedSettings() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MiterenMobilePrint", Context.MODE_PRIVATE)
                .edit().putString("DEFAULT_PRINTERLIST", "Office;127.0.0.1:8111")
                .putString("DEFAULT_COPY", "2").commit();

        MainClient home = Robolectric.buildActivity(MainClient.class).setup().get();

        assertEquals("Version V2.1.13", ((TextView) home.findViewById(R.id.currentVersion)).getText().toString());
        assertEquals("Office", ResourceService.getInstance().printerDropdown.get(0));
        assertEquals("127.0.0.1:8111", ResourceService.getInstance().printerList.get(0).hostName);
        assertEquals(2, ResourceService.getInstance().currentCopy);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void screenSizeIsKeptInPixelsOnADenseScreen() throws Exception {
        DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        Robolectric.buildActivity(MainClient.class).setup();
        assertEquals(screen.widthPixels, ResourceService.getInstance().screenWidth);
        assertEquals(screen.heightPixels, ResourceService.getInstance().screenHeight);

        // After a reset, a share intent starts CommonViewer with no home screen before it, so the
        // viewer must fill in the screen size itself.
        TestSupport.newProcess();
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///none"));
        Robolectric.buildActivity(CommonViewer.class, share).setup();
        assertEquals(screen.widthPixels, ResourceService.getInstance().screenWidth);
        assertEquals(screen.heightPixels, ResourceService.getInstance().screenHeight);
    }
}
