/*
 * Saves a base64 image from the web layer into the shared Pictures/Unfold collection through
 * MediaStore and returns the new content URI as a string. saveToGallery inserts a row marked
 * pending, writes the decoded bytes into it, then clears the pending flag. Any failure after the
 * insert deletes the row, so no partial entry is left behind.
 */
package com.mellevik.icebreaker;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;

@CapacitorPlugin(name = "StoryMedia")
public class StoryMediaPlugin extends Plugin {

    @PluginMethod
    public void saveToGallery(PluginCall call) {
        String encodedImage = call.getString("base64");
        String mimeType = call.getString("mimeType", "image/jpeg");
        // The display name is this prefix plus an extension chosen from the type, so fileName
        // "poster" with image/png becomes "poster.png". Without fileName, the prefix is Unfold-
        // followed by the current epoch milliseconds.
        String fileNamePrefix = call.getString("fileName", "Unfold-" + System.currentTimeMillis());

        if (encodedImage == null || encodedImage.isEmpty()) {
            call.reject("The story image was empty.");
            return;
        }

        if (mimeType == null || !mimeType.startsWith("image/")) {
            mimeType = "image/jpeg";
        }

        String extension = mimeType.equals("image/png") ? ".png" : ".jpg";
        Uri imageUri = null;

        try {
            byte[] imageBytes = Base64.decode(encodedImage, Base64.DEFAULT);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileNamePrefix + extension);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            values.put(
                MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/Unfold"
            );
            // IS_PENDING 1 keeps the entry hidden from other apps while its bytes are written. The
            // update after the write sets it to 0 to publish it.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);

            imageUri = getContext().getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            );

            // insert returns null when the provider cannot create the row. Throwing here sends
            // that case through the same reject path as other failures.
            if (imageUri == null) {
                throw new IllegalStateException("Android could not create the image.");
            }

            try (OutputStream output = getContext().getContentResolver().openOutputStream(imageUri)) {
                if (output == null) {
                    throw new IllegalStateException("Android could not open the image file.");
                }

                output.write(imageBytes);
                output.flush();
            }

            ContentValues completedValues = new ContentValues();
            completedValues.put(MediaStore.Images.Media.IS_PENDING, 0);
            getContext().getContentResolver().update(imageUri, completedValues, null, null);

            JSObject result = new JSObject();
            result.put("uri", imageUri.toString());
            call.resolve(result);
        } catch (Exception error) {
            if (imageUri != null) {
                getContext().getContentResolver().delete(imageUri, null, null);
            }

            call.reject("The story image could not be saved.", error);
        }
    }
}
