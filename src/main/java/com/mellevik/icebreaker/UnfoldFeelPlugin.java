/*
 * Gives the web layer vibration patterns, system bar styling and a way to send the app to the
 * background. load picks the device Vibrator once. play passes a pattern name to buzz, which
 * routes it to a one-shot pulse, a waveform or a predefined effect. chrome sets the bar icon tint
 * and colour on the UI thread, and exit moves the task to the back. Every plugin method resolves,
 * and none calls reject.
 */
package com.mellevik.icebreaker;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Native haptic feedback, system bar styling and app exit for the web layer.
 */
@CapacitorPlugin(name = "UnfoldFeel")
public class UnfoldFeelPlugin extends Plugin {
    /**
     * Null when the system service is absent. play then resolves without vibrating, and shot, wave
     * and predefined are reached only after that check.
     */
    private Vibrator vibrator;

    @Override
    @SuppressWarnings("deprecation")
    public void load() {
        Context context = getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = (VibratorManager) context.getSystemService(
                Context.VIBRATOR_MANAGER_SERVICE
            );
            // API 31 and later take the default vibrator from VibratorManager. Older releases use
            // VIBRATOR_SERVICE, which is deprecated, hence the suppression.
            vibrator = manager != null ? manager.getDefaultVibrator() : null;
        } else {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    @PluginMethod
    public void play(PluginCall call) {
        if (vibrator == null || !vibrator.hasVibrator()) {
            call.resolve();
            return;
        }

        buzz(call.getString("name", "light"));
        call.resolve();
    }

    @PluginMethod
    public void chrome(PluginCall call) {
        if (getActivity() == null) {
            call.resolve();
            return;
        }

        // Boolean.TRUE.equals treats a null argument as false. Light appearance means dark icons,
        // so darkIcons true suits light bar colours.
        boolean darkIcons = Boolean.TRUE.equals(call.getBoolean("darkIcons", false));
        String colour = call.getString("color");
        // The call resolves right after this block is handed to the UI thread, so the bar change
        // may land after the web side sees success.
        getActivity().runOnUiThread(() -> {
            Window window = getActivity().getWindow();
            WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, window.getDecorView());
            controller.setAppearanceLightStatusBars(darkIcons);
            controller.setAppearanceLightNavigationBars(darkIcons);

            if (colour != null) {
                try {
                    // parseColor accepts forms such as #RRGGBB and #AARRGGBB, and the same colour
                    // goes to both bars.
                    int parsedColor = Color.parseColor(colour);
                    window.setStatusBarColor(parsedColor);
                    window.setNavigationBarColor(parsedColor);
                } catch (IllegalArgumentException ignored) {
                    // Icon appearance should still change even if a malformed
                    // colour reaches the bridge. Keep the previous bar colours.
                }
            }
        });
        call.resolve();
    }

    @PluginMethod
    public void exit(PluginCall call) {
        // Send the app to the background instead of finishing the activity.
        if (getActivity() != null) getActivity().moveTaskToBack(true);
        call.resolve();
    }

    private void buzz(String name) {
        // Names not listed here fall through to a 10 ms pulse at amplitude 100.
        switch (name) {
            case "tick" -> predefined(VibrationEffect.EFFECT_TICK, 8, 80);
            case "light" -> shot(12, 90);
            case "medium" -> shot(20, 150);
            case "heavy" -> predefined(VibrationEffect.EFFECT_HEAVY_CLICK, 34, 240);
            case "double" -> predefined(VibrationEffect.EFFECT_DOUBLE_CLICK, 0, 0);
            // Timings alternate off and on, starting with a 0 ms off slot, and zero amplitudes
            // mark the off slots. The rumble pulses grow from 10 ms at 40 to 34 ms at 255, with 18
            // ms gaps between them.
            case "rumble" -> wave(
                new long[]{0, 10, 18, 12, 18, 16, 18, 20, 18, 26, 18, 34},
                new int[]{0, 40, 0, 70, 0, 100, 0, 140, 0, 190, 0, 255}
            );
            case "snap" -> predefined(VibrationEffect.EFFECT_CLICK, 18, 190);
            case "pop" -> wave(new long[]{0, 16, 20, 10}, new int[]{0, 200, 0, 90});
            case "thud" -> wave(new long[]{0, 42, 22, 16}, new int[]{0, 255, 0, 120});
            case "success" -> wave(
                new long[]{0, 14, 26, 18, 26, 30},
                new int[]{0, 120, 0, 180, 0, 255}
            );
            case "error" -> wave(
                new long[]{0, 40, 28, 40, 28, 70},
                new int[]{0, 255, 0, 200, 0, 255}
            );
            default -> shot(10, 100);
        }
    }

    private void shot(long milliseconds, int amplitude) {
        // Amplitude runs from 1 to 255. Devices without amplitude control get the default strength
        // instead.
        int supportedAmplitude = vibrator.hasAmplitudeControl() ?
            amplitude : VibrationEffect.DEFAULT_AMPLITUDE;
        vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, supportedAmplitude));
    }

    private void wave(long[] timings, int[] amplitudes) {
        // A repeat index of -1 plays the waveform once.
        if (vibrator.hasAmplitudeControl()) {
            vibrator.vibrate(VibrationEffect.createWaveform(
                timings,
                amplitudes,
                -1
            ));
            return;
        }
        // Without amplitude control, the timings alone still alternate off and on, so the rhythm
        // stays and every pulse plays at default strength. For example, pop becomes 16 ms on, 20
        // ms off, then 10 ms on.
        vibrator.vibrate(VibrationEffect.createWaveform(
            timings,
            -1
        ));
    }

    private void predefined(int effect, long fallbackMilliseconds, int fallbackAmplitude) {
        // Predefined effects exist from Android 10 (Q). Older releases play the fallback shot, and
        // a 0 ms fallback plays nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            vibrator.vibrate(VibrationEffect.createPredefined(effect));
        } else if (fallbackMilliseconds > 0) {
            shot(fallbackMilliseconds, fallbackAmplitude);
        }
    }
}
