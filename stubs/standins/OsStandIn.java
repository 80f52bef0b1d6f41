package standins;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.FileDescriptor;

/**
 * Stand-in for the device's dup(2), which Robolectric's host lacks (it answers null): the copy is
 * the same open descriptor, which is enough for ExifInterface to read an open file.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class OsStandIn extends ShadowLinux {
    @Implementation
    protected FileDescriptor dup(FileDescriptor descriptor) {
        return descriptor;
    }
}
