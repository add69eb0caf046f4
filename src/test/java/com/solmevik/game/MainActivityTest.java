package com.solmevik.game;

import static android.view.WindowInsets.Type.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.*;
import android.view.*;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ActivityController<MainActivity> c;

    MainActivity launch() {
        PackageInfo w = new PackageInfo();
        w.packageName = "com.google.android.webview";
        w.versionName = "120";
        // A current WebView package is registered with the shadow before setup so the activity's
        // WebView is created against it.
        ShadowWebView.setCurrentWebViewPackage(w);
        return (c = Robolectric.buildActivity(MainActivity.class).setup()).get();
    }

    /**
     * Only the most recent script is returned, so each assertion sees just the event sent last.
     */
    String heard() { return shadowOf(c.get().getBridge().getWebView()).getLastEvaluatedJavascript(); }

    WindowInsetsController bars() { return c.get().getWindow().getInsetsController(); }

    @Test
    public void startsOnTheBridgeFullScreen() throws Exception {
        MainActivity a = launch();
        assertEquals("https://localhost", shadowOf(a.getBridge().getWebView()).getLastLoadedUrl());
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(0, bars().getRequestedVisibleTypes() & (statusBars() | navigationBars()));
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars().getSystemBarsBehavior());
        // Every field of every nested R class must resolve to a name of the form package:type/name
        // once its dots are replaced by underscores.
        for (Class<?> k : R.class.getClasses())
            for (Field f : k.getFields())
                assertEquals("com_solmevik_game:" + k.getSimpleName() + "/" + f.getName(),
                    a.getResources().getResourceName(f.getInt(null)).replace('.', '_'));
    }

    @Test
    public void pageHearsFocus() {
        MainActivity a = launch();
        a.onWindowFocusChanged(false);
        assertTrue(heard().contains("'appfocus',{detail:false}"));
        // Showing the status bar first proves that regaining focus hides it again.
        bars().show(statusBars());
        a.onWindowFocusChanged(true);
        assertTrue(heard().contains("'appfocus',{detail:true}"));
        assertEquals(0, bars().getRequestedVisibleTypes() & statusBars());
        c.pause();
        assertTrue(heard().contains("'appfocus',{detail:false}"));
        c.resume();
        assertTrue(heard().contains("'appfocus',{detail:true}"));
    }

    @Test
    public void pageHearsHeatWhileResumed() {
        // Set before launch so the first thermal event already carries status 3, with -1.0 for the
        // values not yet known.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class)).setCurrentThermalStatus(3);
        launch();
        assertTrue(heard().contains("'appthermal',{detail:{status:3,headroom:-1.0,temp:-1.0}}"));
        // The temperature extra is in tenths of a degree: 315 should appear as 31.5, but only
        // after ten seconds of looper time, not nine.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
            new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertTrue(heard().contains("temp:-1.0"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(heard().contains("temp:31.5"));
        // Pausing sends appfocus false, and because that stays the last script through ten more
        // seconds, no thermal event fires while paused.
        c.pause();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(heard().contains("appthermal"));
    }
}
