/*
 * Plays haptic patterns and changes the system bars through the UnfoldFeel plugin, then compares
 * what reached Robolectric's ShadowVibrator and the window with what is expected. assertPlays
 * compares an expected VibrationEffect's segments with the shadow's static record of the effect
 * last played, so each call checks only the latest vibration. Setup reports a vibrator in every
 * test; amplitude control and SDK level are set test by test.
 */
package com.mellevik.icebreaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import standins.Page;

@RunWith(RobolectricTestRunner.class)
public class UnfoldFeelTest {
    private Page page;
    private ShadowVibrator vibrator;

    @Before
    public void launch() {
        page = Page.launch();
        vibrator = shadowOf(page.activity.getSystemService(Vibrator.class));
        vibrator.setHasVibrator(true);
    }

    private void assertPlays(String options, VibrationEffect expected) throws Exception {
        // Each play must resolve with success before its effect is compared.
        assertTrue(page.call("UnfoldFeel", "play", options).getBoolean("success"));
        assertEquals(
            ((VibrationEffect.Composed) expected).getSegments(),
            ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments")
        );
    }

    @Test
    public void playsTheNamedPatternWithAndWithoutAmplitudeControl() throws Exception {
        // The timings in milliseconds alternate off and on: a first off of 0, then pulses of 10,
        // 12, 16, 20, 26 and 34 separated by fixed gaps of 18. The paired amplitudes are 0 on each
        // off step and rise 40, 70, 100, 140, 190, 255 on the on steps; a repeat of -1 plays the
        // pattern once.
        long[] rumble = {0, 10, 18, 12, 18, 16, 18, 20, 18, 26, 18, 34};
        vibrator.setHasAmplitudeControl(true);
        assertPlays("{\"name\":\"medium\"}", VibrationEffect.createOneShot(20, 150));
        assertPlays("{\"name\":\"rumble\"}", VibrationEffect.createWaveform(
            rumble, new int[]{0, 40, 0, 70, 0, 100, 0, 140, 0, 190, 0, 255}, -1));
        assertPlays("{\"name\":\"boing\"}", VibrationEffect.createOneShot(10, 100));
        // Empty options fall back to a 12 ms one-shot at amplitude 90.
        assertPlays("{}", VibrationEffect.createOneShot(12, 90));

        // Without amplitude control, one-shots keep their duration but use DEFAULT_AMPLITUDE,
        // rumble keeps its timings with no amplitude array, and tick maps to the predefined tick
        // effect.
        vibrator.setHasAmplitudeControl(false);
        assertPlays("{\"name\":\"medium\"}", VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE));
        assertPlays("{\"name\":\"rumble\"}", VibrationEffect.createWaveform(rumble, -1));
        assertPlays("{\"name\":\"tick\"}", VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK));
    }

    @Test
    public void predefinedEffectsFallBackBelowAndroid10() throws Exception {
        // Forcing SDK_INT to P (API 28) puts the device below API 29, where
        // VibrationEffect.createPredefined was added, so heavy and double both become the same 34
        // ms one-shot at 240.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        vibrator.setHasAmplitudeControl(true);
        assertPlays("{\"name\":\"heavy\"}", VibrationEffect.createOneShot(34, 240));
        assertPlays("{\"name\":\"double\"}", VibrationEffect.createOneShot(34, 240));
    }

    @Test
    public void playResolvesWithoutAVibrator() throws Exception {
        // Even with no vibrator the call must resolve with success, and nothing may vibrate.
        vibrator.setHasVibrator(false);

        assertTrue(page.call("UnfoldFeel", "play", "{\"name\":\"heavy\"}").getBoolean("success"));
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void chromeSetsTheIconsAndKeepsTheColoursWhenOneIsMalformed() throws Exception {
        Window window = page.activity.getWindow();
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, window.getDecorView());

        // With darkIcons true both bars get the light appearance, which draws dark icons; #102030
        // gives rgb(0x10, 0x20, 0x30) = (16, 32, 48) for both bars.
        page.call("UnfoldFeel", "chrome", "{\"darkIcons\":true,\"color\":\"#102030\"}");
        assertTrue(bars.isAppearanceLightStatusBars() && bars.isAppearanceLightNavigationBars());
        assertEquals(Color.rgb(16, 32, 48), window.getStatusBarColor());
        assertEquals(Color.rgb(16, 32, 48), window.getNavigationBarColor());

        // #1020 is malformed, so both bars keep the earlier rgb(16, 32, 48), while darkIcons false
        // is still applied to both.
        page.call("UnfoldFeel", "chrome", "{\"darkIcons\":false,\"color\":\"#1020\"}");
        assertFalse(bars.isAppearanceLightStatusBars() || bars.isAppearanceLightNavigationBars());
        assertEquals(Color.rgb(16, 32, 48), window.getStatusBarColor());
        assertEquals(Color.rgb(16, 32, 48), window.getNavigationBarColor());
    }

    @Test
    public void exitMovesTheTaskToTheBack() throws Exception {
        // exit must resolve with success and leave the task moved to the back.
        assertTrue(page.call("UnfoldFeel", "exit", "{}").getBoolean("success"));
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());
    }
}
