package com.torviria.hrgmobile;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;

/** Starts MainActivity and calls its plugins by service name, as cordova.exec reaches them. */
public final class Bridge {
    public final MainActivity activity;
    public final CordovaWebView webView;

    public Bridge() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = ((SystemWebView) activity.findViewById(100)).getCordovaWebView();
    }

    /** The plugin's first reply, waited for up to ten seconds; null when none came. */
    public PluginResult call(String service, String action, Object... args) throws Exception {
        final BlockingQueue<PluginResult> replies = new LinkedBlockingQueue<PluginResult>();
        CallbackContext callback = new CallbackContext("test", webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                replies.add(pluginResult);
            }
        };
        webView.getPluginManager().getPlugin(service).execute(action, new JSONArray(args).toString(), callback);
        return replies.poll(10, TimeUnit.SECONDS);
    }
}
