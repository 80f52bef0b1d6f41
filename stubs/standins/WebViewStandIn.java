package standins;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's WebView (a host piece, not the app's): an installed WebView package
 * that the bridge's version check reads, a text zoom that follows the device's font size, and a
 * page that keeps each script the bridge evaluates in it, the bridge's replies among them, instead
 * of running it.
 */
@Implements(WebView.class)
public class WebViewStandIn extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();

    {
        float fontScale = RuntimeEnvironment.getApplication().getResources().getConfiguration().fontScale;
        getSettings().setTextZoom(Math.round(fontScale * 100));
    }

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        return webView;
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }
}
