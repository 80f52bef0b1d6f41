/*
 * Captures a selfie through the device's camera app and returns it to the web layer as a base64
 * JPEG no larger than 1920 px on its longer side. takePhoto creates a temp file in the cache,
 * exposes it with FileProvider as the capture output and starts the camera intent. photoResult
 * reads that file back, runs it through preparePosterImage for sampling, EXIF orientation and
 * scaling, and deletes it. The pendingPhoto field carries the file between those two calls, so
 * only one capture is tracked at a time. load sweeps leftover selfie and story files from the
 * cache.
 */
package com.mellevik.icebreaker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

@CapacitorPlugin(name = "UnfoldCamera")
public class UnfoldCameraPlugin extends Plugin {
    private static final String TEMP_PREFIX = "unfold-selfie-";
    /**
     * Set by takePhoto, and read and cleared by photoResult or discardPendingPhoto. It is null
     * when no capture is outstanding.
     */
    private File pendingPhoto;

    @Override
    public void load() {
        cleanStalePhotos();
    }

    @PluginMethod
    public void takePhoto(PluginCall call) {
        try {
            // An earlier capture that never finished leaves its file here, so that file is deleted
            // before the field is replaced.
            if (pendingPhoto != null) {
                //noinspection ResultOfMethodCallIgnored
                pendingPhoto.delete();
            }
            pendingPhoto = File.createTempFile(
                TEMP_PREFIX,
                ".jpg",
                getContext().getCacheDir()
            );

            Uri photoUri = FileProvider.getUriForFile(
                getActivity(),
                getContext().getPackageName() + ".fileprovider",
                pendingPhoto
            );

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The temp file already exists, so it is discarded before rejecting when no activity
            // handles image capture.
            if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
                discardPendingPhoto();
                call.reject("No camera app is available on this device.");
                return;
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Ask the camera app to open the front camera.
            intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
            intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
            intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
            // Read and write grants let the camera app open the FileProvider URI given in
            // EXTRA_OUTPUT.
            intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            );

            startActivityForResult(call, intent, "photoResult");
        } catch (Exception error) {
            discardPendingPhoto();
            call.reject("The camera could not be opened.", error);
        }
    }

    @ActivityCallback
    private void photoResult(PluginCall call, ActivityResult result) {
        File source = pendingPhoto;

        try {
            // Any result other than OK, such as the user backing out, resolves with cancelled true
            // instead of rejecting.
            if (result.getResultCode() != Activity.RESULT_OK) {
                JSObject cancelled = new JSObject();
                cancelled.put("cancelled", true);
                call.resolve(cancelled);
                return;
            }

            // Even an OK result is rejected unless a non-empty file sits at the output path.
            if (source == null || !source.isFile() || source.length() == 0) {
                call.reject("The camera did not return a photo.");
                return;
            }

            byte[] image = preparePosterImage(source);
            JSObject response = new JSObject();
            response.put("mimeType", "image/jpeg");
            response.put("base64", Base64.encodeToString(image, Base64.NO_WRAP));
            call.resolve(response);
        } catch (Exception error) {
            call.reject("The photo could not be prepared.", error);
        } finally {
            // Runs on every path, including cancel and error, so the temp file is deleted and the
            // field cleared whatever the outcome.
            if (source != null) {
                //noinspection ResultOfMethodCallIgnored
                source.delete();
            }
            pendingPhoto = null;
        }
    }

    private byte[] preparePosterImage(File source) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode reads width and height without allocating pixels. If the file
        // cannot be decoded, both stay at -1, the loop below is skipped, and the full decode
        // returns null and throws.
        BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);

        int maxDimension = 1920;
        int largestSource = Math.max(bounds.outWidth, bounds.outHeight);
        int sampleSize = 1;
        // Doubles the sample size until the longer side fits. For a 4032x3024 photo the longer
        // side goes 4032, 2016, then 1008, so sampleSize is 4 and the bitmap is about 1008x756.
        while (largestSource / sampleSize > maxDimension) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap photo = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        if (photo == null) {
            throw new IllegalStateException("The camera image could not be decoded.");
        }

        try (FileInputStream input = new FileInputStream(source)) {
            ExifInterface exif = new ExifInterface(input.getFD());
            int orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            );

            Matrix transform = new Matrix();
            // Maps the EXIF orientation to the transform that shows the image upright. ROTATE_270
            // uses -90, which is the same turn. TRANSPOSE and TRANSVERSE add a horizontal mirror
            // after a 90 or -90 rotation.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90 -> transform.setRotate(90);
                case ExifInterface.ORIENTATION_ROTATE_180 -> transform.setRotate(180);
                case ExifInterface.ORIENTATION_ROTATE_270 -> transform.setRotate(-90);
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> transform.setScale(-1, 1);
                case ExifInterface.ORIENTATION_FLIP_VERTICAL -> transform.setScale(1, -1);
                case ExifInterface.ORIENTATION_TRANSPOSE -> {
                    transform.setRotate(90);
                    transform.postScale(-1, 1);
                }
                case ExifInterface.ORIENTATION_TRANSVERSE -> {
                    transform.setRotate(-90);
                    transform.postScale(-1, 1);
                }
                default -> {
                }
            }

            if (!transform.isIdentity()) {
                Bitmap rotated = Bitmap.createBitmap(
                    photo,
                    0,
                    0,
                    photo.getWidth(),
                    photo.getHeight(),
                    transform,
                    true
                );
                // createBitmap can return the source itself, so the old bitmap is recycled only
                // when a new one was made.
                if (rotated != photo) {
                    photo.recycle();
                }
                photo = rotated;
            }
        }

        int finishedSize = Math.max(photo.getWidth(), photo.getHeight());
        // If the longer side still exceeds 1920, both sides are scaled by 1920 divided by that
        // side, keeping the aspect ratio; for example, 2400x1800 becomes 1920x1440.
        if (finishedSize > maxDimension) {
            float scale = maxDimension / (float) finishedSize;
            Bitmap resized = Bitmap.createScaledBitmap(
                photo,
                Math.round(photo.getWidth() * scale),
                Math.round(photo.getHeight() * scale),
                true
            );
            if (resized != photo) {
                photo.recycle();
            }
            photo = resized;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 88, output);
        photo.recycle();
        return output.toByteArray();
    }

    private void discardPendingPhoto() {
        if (pendingPhoto != null) {
            //noinspection ResultOfMethodCallIgnored
            pendingPhoto.delete();
        }
        pendingPhoto = null;
    }

    private void cleanStalePhotos() {
        File directory = getContext().getCacheDir();
        // Matches selfie temp files ending in .jpg and any file with the story prefix that
        // InstagramStoryPlugin uses. listFiles returns null when the directory cannot be listed.
        File[] residues = directory.listFiles((folder, name) ->
            (name.startsWith(TEMP_PREFIX) && name.endsWith(".jpg")) ||
            name.startsWith("unfold-story-")
        );
        if (residues == null) return;

        for (File residue : residues) {
            //noinspection ResultOfMethodCallIgnored
            residue.delete();
        }
    }
}
