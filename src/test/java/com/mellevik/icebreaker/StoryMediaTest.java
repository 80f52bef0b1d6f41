/*
 * Calls StoryMedia's saveToGallery through Page and inspects Robolectric's ShadowContentResolver,
 * which records each insert, update and delete and hands out the output stream registered for a
 * uri. The tests pin the order a save follows: insert a row marked pending, write the bytes, then
 * clear the pending flag. They also check that validation happens before any insert and that a
 * failed write deletes the row.
 */
package com.mellevik.icebreaker;

import static android.provider.MediaStore.Images.Media.DISPLAY_NAME;
import static android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
import static android.provider.MediaStore.Images.Media.IS_PENDING;
import static android.provider.MediaStore.Images.Media.MIME_TYPE;
import static android.provider.MediaStore.Images.Media.RELATIVE_PATH;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import standins.Page;

@RunWith(RobolectricTestRunner.class)
public class StoryMediaTest {
    /**
     * InstagramStoryTest also imports IMAGE and BASE64: BASE64 is the input both tests send, and
     * IMAGE holds the bytes they expect the plugin to write.
     */
    static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 13, 10};
    static final String BASE64 = "iVBORw0K";
    /**
     * The test registers its output stream at id 1 and expects the save to resolve with this uri,
     * so the first inserted row is assumed to get id 1.
     */
    private final Uri row = ContentUris.withAppendedId(EXTERNAL_CONTENT_URI, 1);
    private Page page;
    private ShadowContentResolver media;

    @Before
    public void launch() {
        page = Page.launch();
        media = shadowOf(page.activity.getContentResolver());
    }

    private JSObject save(String base64) throws Exception {
        return page.call("StoryMedia", "saveToGallery",
            "{\"base64\":\"" + base64 + "\",\"mimeType\":\"image/png\",\"fileName\":\"poster\"}");
    }

    @Test
    public void savesThePendingImageUnderPicturesUnfoldAndResolvesItsUri() throws Exception {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The bytes the plugin writes to the row land in written, so they can be compared with
        // IMAGE after the call.
        media.registerOutputStream(row, written);

        assertEquals(row.toString(), save(BASE64).getJSObject("data").getString("uri"));

        ContentValues inserted = media.getInsertStatements().get(0).getContentValues();
        // The fileName was sent as poster without an extension; the expected display name
        // poster.png takes its extension from the mime type.
        assertEquals("poster.png", inserted.getAsString(DISPLAY_NAME));
        assertEquals("image/png", inserted.getAsString(MIME_TYPE));
        assertEquals("Pictures/Unfold", inserted.getAsString(RELATIVE_PATH));
        // The insert carries IS_PENDING 1 and the first update sets it to 0, the order that keeps
        // the image hidden until its bytes are written.
        assertEquals(1, (int) inserted.getAsInteger(IS_PENDING));
        assertEquals(0, (int) media.getUpdateStatements().get(0).getContentValues().getAsInteger(IS_PENDING));
        assertArrayEquals(IMAGE, written.toByteArray());
    }

    @Test
    public void rejectsAnEmptyOrMalformedImageBeforeAnyRowExists() throws Exception {
        // Both the empty string and a one-character string must fail, and no insert may be
        // recorded, so input is checked before the media store is touched.
        assertFalse(save("").getBoolean("success"));
        assertFalse(save("A").getBoolean("success"));
        assertTrue(media.getInsertStatements().isEmpty());
    }

    @Test
    public void deletesTheRowAndRejectsWhenTheWriteFails() throws Exception {
        // Every write to this stream throws, so the save fails after the row already exists and
        // the test can check that the row is deleted rather than left pending.
        media.registerOutputStream(row, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("The disk is full.");
            }
        });

        assertFalse(save(BASE64).getBoolean("success"));
        assertEquals(row, media.getDeletedUris().get(0));
    }
}
