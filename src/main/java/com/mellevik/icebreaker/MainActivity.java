package com.mellevik.icebreaker;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so the bridge built there includes them.
        registerPlugin(StoryMediaPlugin.class);
        registerPlugin(UnfoldCameraPlugin.class);
        registerPlugin(InstagramStoryPlugin.class);
        registerPlugin(UnfoldFeelPlugin.class);
        super.onCreate(savedInstanceState);
        // Pin the WebView text zoom so the device font-size setting does not
        // rescale the web layout.
        getBridge().getWebView().getSettings().setTextZoom(100);
    }
}
