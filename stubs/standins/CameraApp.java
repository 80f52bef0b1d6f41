package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Stand-in for the device's camera app: once installed it answers the image-capture intent by
 * writing a given photo file into the intent's EXTRA_OUTPUT uri and returning RESULT_OK, or by
 * returning RESULT_CANCELED when no photo is given.
 */
public final class CameraApp {
    private static final ComponentName CAMERA =
        new ComponentName("com.android.camera", "com.android.camera.Capture");

    private CameraApp() {
    }

    public static void install() {
        var packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(CAMERA);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(CAMERA, filter);
    }

    public static void answer(Activity activity, Intent capture, File photo) throws Exception {
        if (photo != null) {
            Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
            try (OutputStream stream = activity.getContentResolver().openOutputStream(output)) {
                Files.copy(photo.toPath(), stream);
            }
        }
        int resultCode = photo != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        shadowOf(activity).receiveResult(capture, resultCode, new Intent());
    }
}
