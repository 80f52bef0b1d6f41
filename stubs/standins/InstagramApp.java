/*
 * Registers only an activity and an intent filter; nothing here handles or answers the intent.
 */
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;

/** Stand-in for an installed com.instagram.android that accepts the ADD_TO_STORY intent. */
public final class InstagramApp {
    private static final ComponentName STORY =
        new ComponentName("com.instagram.android", "com.instagram.android.StoryShare");

    private InstagramApp() {
    }

    public static void install() throws Exception {
        var packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(STORY);
        IntentFilter filter = new IntentFilter("com.instagram.share.ADD_TO_STORY", "image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(STORY, filter);
    }
}
