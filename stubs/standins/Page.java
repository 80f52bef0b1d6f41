package standins;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.mellevik.icebreaker.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's web page, which is built elsewhere: it posts bridge messages to the
 * androidBridge interface that the bridge added to its WebView, as the page does, and reads the
 * scripts the bridge sends back.
 */
public final class Page {
    private static final String REPLY = "window.Capacitor.fromNative(";
    public final MainActivity activity;
    private int read;
    private int calls;

    private Page(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Android's start of MainActivity. FileProvider keeps the roots it has read for the life of the
     * process, and Robolectric gives each test a new cache directory, so they are read anew.
     */
    public static Page launch() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        return new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Posts one message, then lets the plugin thread and the main thread finish their work. */
    public void post(String message) {
        WebViewStandIn webView = Shadow.extract(activity.getBridge().getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message);
        settle();
    }

    public static void settle() {
        for (int round = 0; round < 2; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** The scripts that the bridge has evaluated in the page since the last call. */
    public List<String> scripts() {
        WebViewStandIn webView = Shadow.extract(activity.getBridge().getWebView());
        List<String> scripts = new ArrayList<>(webView.scripts.subList(read, webView.scripts.size()));
        read = webView.scripts.size();
        return scripts;
    }

    /** Calls a plugin method as the page does and returns the bridge's reply, if it came. */
    public JSObject call(String pluginId, String methodName, String options) throws Exception {
        post("{\"type\":\"message\",\"callbackId\":\"" + ++calls + "\",\"pluginId\":\"" + pluginId
            + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        return reply();
    }

    /** The last reply to a plugin call among the scripts since the last read, or null. */
    public JSObject reply() throws Exception {
        JSObject reply = null;
        for (String script : scripts()) {
            if (script.startsWith(REPLY)) {
                reply = new JSObject(script.substring(REPLY.length(), script.length() - 1));
            }
        }
        return reply;
    }
}
