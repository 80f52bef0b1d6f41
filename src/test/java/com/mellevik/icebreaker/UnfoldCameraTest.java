/*
 * Runs UnfoldCamera's takePhoto through the whole capture round trip. The call starts a capture
 * intent and sends no reply yet; CameraApp then writes a photo into the intent's output uri or
 * cancels; Page.settle lets the activity result reach the plugin before the reply is read. Native
 * graphics mode lets the tests build, compress, decode and sample real bitmaps. Each outcome must
 * leave no unfold-selfie- file in the cache.
 */
package com.mellevik.icebreaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standins.CameraApp;
import standins.Page;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnfoldCameraTest {
    private Page page;

    @Before
    public void launch() {
        page = Page.launch();
    }

    /** Takes a photo that the camera app answers with the given file, and returns the reply. */
    private JSObject shoot(File photo) throws Exception {
        CameraApp.install();
        // A null reply means the call stays pending until the activity result arrives.
        assertNull(page.call("UnfoldCamera", "takePhoto", "{}"));
        Intent capture = shadowOf(page.activity).getNextStartedActivity();
        // getIntExtra's default of 0 differs from CAMERA_FACING_FRONT (1), so an intent missing
        // the extra fails this check.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, capture.getIntExtra("android.intent.extras.CAMERA_FACING", 0));
        assertEquals(
            "com.mellevik.icebreaker.fileprovider",
            capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class).getAuthority()
        );
        CameraApp.answer(page.activity, capture, photo);
        // Settling idles every looper twice, so the result delivered by answer reaches the plugin
        // and its reply script is recorded before reply reads it.
        Page.settle();
        return page.reply();
    }

    private void assertNoTempFile() {
        assertArrayEquals(new String[0], page.activity.getCacheDir().list((dir, name) -> name.startsWith("unfold-selfie-")));
    }

    @Test
    public void resolvesTheUprightPhotoWithinTheSizeCap() throws Exception {
        // A landscape photo, red on the left and blue on the right, that EXIF says to turn 90 degrees.
        Bitmap landscape = Bitmap.createBitmap(4000, 2000, Bitmap.Config.ARGB_8888);
        landscape.eraseColor(Color.BLUE);
        for (int x = 0; x < 2000; x++) {
            for (int y = 0; y < 2000; y++) {
                landscape.setPixel(x, y, Color.RED);
            }
        }
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream output = new FileOutputStream(photo)) {
            landscape.compress(Bitmap.CompressFormat.JPEG, 90, output);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        JSObject data = shoot(photo).getJSObject("data");

        assertEquals("image/jpeg", data.getString("mimeType"));
        byte[] jpeg = Base64.decode(data.getString("base64"), Base64.DEFAULT);
        Bitmap result = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Being taller than wide shows the EXIF rotation was applied; a height of at most 1920
        // shows the 4000-pixel long side was scaled down.
        assertTrue(result.getHeight() > result.getWidth() && result.getHeight() <= 1920);
        // Sampling 10 pixels in from each end stays clear of the colour boundary, and a threshold
        // above 200 leaves room for JPEG loss.
        assertTrue(Color.red(result.getPixel(result.getWidth() / 2, 10)) > 200);
        assertTrue(Color.blue(result.getPixel(result.getWidth() / 2, result.getHeight() - 10)) > 200);
        assertNoTempFile();
    }

    @Test
    public void aCancelledCaptureResolvesCancelled() throws Exception {
        // A null file makes CameraApp return RESULT_CANCELED, which resolves with cancelled true
        // instead of rejecting.
        assertTrue(shoot(null).getJSObject("data").getBoolean("cancelled"));
        assertNoTempFile();
    }

    @Test
    public void anEmptyPhotoRejects() throws Exception {
        // createTempFile gives a zero-byte file, so the camera reports success but leaves an empty
        // output, and the call must reject.
        JSObject reply = shoot(File.createTempFile("empty", ".jpg"));

        assertEquals("The camera did not return a photo.", reply.getJSObject("error").getString("message"));
        assertNoTempFile();
    }

    @Test
    public void withoutACameraAppRejects() throws Exception {
        // CameraApp is not installed here, so nothing can take the capture intent and the call
        // rejects at once instead of staying pending.
        JSObject reply = page.call("UnfoldCamera", "takePhoto", "{}");

        assertEquals("No camera app is available on this device.", reply.getJSObject("error").getString("message"));
        assertNoTempFile();
    }
}
