/*
 * Runs the Capacitor bridge activity full-screen with the screen kept on, and reports app state to
 * the web page as window events. Focus changes, pause and resume dispatch 'appfocus' with true or
 * false. While the activity is resumed, a main-thread tick reads thermal status, thermal headroom
 * and battery temperature every ten seconds and dispatches them as 'appthermal'.
 */
package com.solmevik.game;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private final Handler heatHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each send, so it repeats every 10000 ms until onPause removes it.
     */
    private final Runnable heatTick = new Runnable() {
        @Override public void run() { sendHeat(); heatHandler.postDelayed(this, 10000); }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the screen from going to sleep while the game is open
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideSystemBars();
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars are hidden again on regaining focus, because a swipe only shows them transiently.
        if (hasFocus) hideSystemBars();
        appFocus(hasFocus);
    }
    private void appFocus(boolean f) {
        try {
            if (getBridge() != null && getBridge().getWebView() != null)
                getBridge().getWebView().evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('appfocus',{detail:" + f + "}))", null);
        } catch (Exception ignored) {}
    }
    @Override public void onPause() { super.onPause(); appFocus(false); heatHandler.removeCallbacks(heatTick); }
    /**
     * Removing any pending tick before posting keeps a repeated resume from starting a second
     * parallel loop.
     */
    @Override public void onResume() { super.onResume(); appFocus(true); heatHandler.removeCallbacks(heatTick); heatHandler.post(heatTick); }
    private void sendHeat() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Each -1 marks a value as unavailable when the API level is too low or the service or
            // broadcast is missing.
            int status = -1; float headroom = -1f; float tempC = -1f;
            if (pm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) status = pm.getCurrentThermalStatus();
            if (pm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Requests the headroom forecast 10 seconds ahead; a NaN result leaves headroom at
                // -1.
                float hr = pm.getThermalHeadroom(10);
                if (!Float.isNaN(hr)) headroom = hr;
            }
            // A null receiver returns the sticky battery broadcast without registering anything.
            Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // The extra is in tenths of a degree, so 312 becomes 31.2; a missing extra gives -10 /
            // 10 = -1.0.
            if (battery != null) tempC = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -10) / 10f;
            if (getBridge() != null && getBridge().getWebView() != null)
                getBridge().getWebView().evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('appthermal',{detail:{status:" + status + ",headroom:" + headroom + ",temp:" + tempC + "}}))", null);
        } catch (Exception ignored) {}
    }
    private void hideSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat w = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        w.hide(WindowInsetsCompat.Type.systemBars());
        w.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
