/*
 * Drives the InstagramStory plugin's shareToStories method through a freshly launched Page and
 * checks the outcome on the Android side: the intent it starts, that intent's file provider uri
 * and flags, the bytes behind the uri, and any cached files left behind. Each test gets a new Page
 * from launch. Only tests that call InstagramApp.install have an app registered to receive the
 * story intent, so the second test runs with nothing to receive it.
 */
package com.mellevik.icebreaker;

import static com.mellevik.icebreaker.StoryMediaTest.BASE64;
import static com.mellevik.icebreaker.StoryMediaTest.IMAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

import standins.InstagramApp;
import standins.Page;

@RunWith(RobolectricTestRunner.class)
public class InstagramStoryTest {
    private Page page;

    @Before
    public void launch() {
        page = Page.launch();
    }

    /**
     * Builds the options JSON by string concatenation with mimeType fixed to image/png; the base64
     * text goes in unescaped, so it must hold no quote or backslash.
     */
    private JSObject share(String base64) throws Exception {
        return page.call("InstagramStory", "shareToStories", "{\"base64\":\"" + base64 + "\",\"mimeType\":\"image/png\"}");
    }

    @Test
    public void handsTheImageToInstagramStoriesThroughTheFileProvider() throws Exception {
        InstagramApp.install();

        assertTrue(share(BASE64).getBoolean("success"));

        // Robolectric records started intents instead of launching them, so the test can inspect
        // the exact intent the plugin started.
        Intent story = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("com.instagram.share.ADD_TO_STORY", story.getAction());
        assertEquals("com.instagram.android", story.getPackage());
        assertEquals("image/png", story.getType());
        assertEquals("com.mellevik.icebreaker.fileprovider", story.getData().getAuthority());
        assertTrue((story.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver proves that the file provider uri resolves to a
        // file holding the expected bytes, not merely that a uri was built.
        try (InputStream shared = page.activity.getContentResolver().openInputStream(story.getData())) {
            assertArrayEquals(IMAGE, shared.readAllBytes());
        }
    }

    @Test
    public void withoutInstagramRejectsAndRemovesTheFile() throws Exception {
        JSObject reply = share(BASE64);

        assertEquals("Instagram is not installed on this phone.", reply.getJSObject("error").getString("message"));
        // An empty array means no unfold-story- file is left in the cache after the rejected
        // share; a filtered list of an existing directory gives an empty array, not null.
        assertArrayEquals(new String[0], page.activity.getCacheDir().list((dir, name) -> name.startsWith("unfold-story-")));
    }

    @Test
    public void rejectsAnEmptyImage() throws Exception {
        InstagramApp.install();

        assertFalse(share("").getBoolean("success"));
        // A null next intent shows the empty image was rejected before any activity was started.
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }
}
