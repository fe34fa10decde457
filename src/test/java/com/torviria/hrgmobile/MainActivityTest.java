/*
 * Checks that starting MainActivity loads the bundled launch page into the Cordova web view and
 * registers the six plugin classes under the service names that Bridge.call uses.
 */
package com.torviria.hrgmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.dalrotia.plugin.HotelShopperPlugin;
import com.dalrotia.plugin.HttpRequestPlugin;
import com.dalrotia.plugin.LocalePlugin;
import com.dalrotia.plugin.NativeControlsPlugin;
import com.dalrotia.plugin.PreferencesPlugin;
import com.dalrotia.plugin.ResourcesPlugin;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsLaunchPageAndRegistersThePlugins() {
        Bridge bridge = new Bridge();
        // The URL comes from the Robolectric shadow of the underlying WebView, which records the
        // last URL loaded.
        assertEquals("file:///android_asset/www/index.html",
                shadowOf((WebView) bridge.webView.getView()).getLastLoadedUrl());
        PluginManager plugins = bridge.webView.getPluginManager();
        // getPlugin looks a service up by name, so each check proves both the name and its plugin
        // class.
        assertTrue(plugins.getPlugin("HotelShopper") instanceof HotelShopperPlugin);
        assertTrue(plugins.getPlugin("HttpRequest") instanceof HttpRequestPlugin);
        assertTrue(plugins.getPlugin("Locale") instanceof LocalePlugin);
        assertTrue(plugins.getPlugin("NativeControls") instanceof NativeControlsPlugin);
        assertTrue(plugins.getPlugin("Preferences") instanceof PreferencesPlugin);
        assertTrue(plugins.getPlugin("Resources") instanceof ResourcesPlugin);
    }
}
