/*
 * Robolectric tests of the app's start: launching through Host must store device facts in the
 * shared preferences, put the engine's view inside the game layout and start the engine, and a
 * wide screen must switch the app to tablet mode.
 */
package com.ralnorel.pokerlt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class StartTest {
    @After
    public void finish() {
        Host.finish();
    }

    @Test
    public void startWritesPrefsAndInitsTheEngineInItsView() throws Exception {
        // On the default test device the app stores its files folder, SDK level 35, a phone form
        // factor and density 1.0.
        OFCActivity activity = Host.start();
        SharedPreferences prefs = OFCLib.preferences;
        assertEquals(activity.getFilesDir().getAbsolutePath(), prefs.getString("DocumentsDirectory", null));
        assertEquals(35, prefs.getInt("DeviceSDKVersion", 0));
        assertEquals(false, prefs.getBoolean("IsTablet", true));
        assertEquals(1.0f, prefs.getFloat("MetricsDensity", 0), 0);
        assertSame(activity.findViewById(R.id.openglView), activity.mView.getParent());
        String apk = activity.getPackageManager().getApplicationInfo("com.ralnorel.pokerlt", 0).sourceDir;
        // The engine is initialised with the installed package's own path and the language code
        // en.
        Host.await("init(" + apk + ", en)");
    }

    @Test
    public void smallestSideOf600dpIsATablet() throws Exception {
        // 1024 by 768 dp gives a smallest side of 768dp, so the app must flag a tablet and ask for
        // sensor-driven landscape.
        RuntimeEnvironment.setQualifiers("w1024dp-h768dp");
        OFCActivity activity = Host.start();
        assertTrue(OFCLib.is_tablet);
        assertTrue(OFCLib.preferences.getBoolean("IsTablet", false));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }
}
