/*
 * Checks what launching MainActivity does to the bridge's plugins, the WebView's text zoom and the
 * cache directory. The second test seeds the cache before Page.launch, so any removal it sees
 * happens during launch itself.
 */
package com.mellevik.icebreaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import standins.Page;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchLoadsTheFourPluginsAndPinsTheTextZoom() {
        // The WebView's text zoom follows the font scale, giving Math.round(1.3 * 100) = 130, so
        // reading 100 afterwards shows that launch pins it.
        RuntimeEnvironment.setFontScale(1.3f);
        Bridge bridge = Page.launch().activity.getBridge();

        for (String plugin : new String[]{"StoryMedia", "UnfoldCamera", "InstagramStory", "UnfoldFeel"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin).getInstance());
        }
        assertEquals(100, bridge.getWebView().getSettings().getTextZoom());
    }

    @Test
    public void launchRemovesOnlyStaleSelfieAndStoryFiles() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // Launch must remove two of these four files: the .jpg selfie and the story file. It must
        // keep the .png selfie and poster.jpg, so matching the prefix alone is not enough.
        for (String name : new String[]{"unfold-selfie-1.jpg", "unfold-story-2.png", "unfold-selfie-3.png", "poster.jpg"}) {
            new File(cache, name).createNewFile();
        }

        Page.launch();

        String[] left = cache.list();
        // File.list returns names in no fixed order, so they are sorted before the comparison.
        Arrays.sort(left);
        assertArrayEquals(new String[]{"poster.jpg", "unfold-selfie-3.png"}, left);
    }
}
