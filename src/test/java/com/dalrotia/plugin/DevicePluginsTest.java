/*
 * Calls the Locale, NativeControls, Preferences and Resources plugins by service name through
 * Bridge, which starts MainActivity under Robolectric and returns each plugin's first reply. Every
 * test builds its own Bridge. Each one checks the PluginResult status by its ordinal and reads the
 * message as text or as parsed JSON.
 */
package com.dalrotia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import com.torviria.hrgmobile.Bridge;

/** The device jobs, through the started app's plugins by service name. */
@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest {

    @Test
    @Config(qualifiers = "fr-rCA")
    public void localeGetGivesTheDeviceLocale() throws Exception {
        // The fr-rCA qualifier runs the test in a French (Canada) configuration, so the expected
        // display name joins fr and CA.
        PluginResult result = new Bridge().call("Locale", "get");
        JSONObject locale = new JSONObject(result.getStrMessage());
        assertEquals("fr", locale.getString("language"));
        assertEquals("CA", locale.getString("country"));
        assertEquals("fr_CA", locale.getString("displayName"));
    }

    @Test
    public void nativeControlsHideSplashAndKeyboard() throws Exception {
        Bridge bridge = new Bridge();
        assertEquals("Native Controls Success Hide Splash Screen",
                bridge.call("NativeControls", "hideSplashScreen").getStrMessage());

        // The keyboard state is read from the Robolectric shadow of the activity's input manager.
        // requestFocus comes first so that hiding is seen to turn a visible keyboard off.
        InputMethodManager keyboard = (InputMethodManager) bridge.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        bridge.call("NativeControls", "requestFocus");
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        bridge.call("NativeControls", "hideKeyboard");
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void nativeControlsAppInfo() throws Exception {
        // The Build values are set before the Bridge starts the app. The expected device name Acme
        // X1 is the manufacturer capitalised and joined to the model.
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("X1");
        JSONObject info = new JSONObject(new Bridge().call("NativeControls", "getAppInfo").getMessage());
        assertEquals("HRG Mobile", info.getString("appName"));
        assertEquals("1.0.0", info.getString("appVersionName"));
        assertEquals(1, info.getInt("appVersionCode"));
        assertEquals("Acme X1", info.getString("deviceName"));
    }

    @Test
    public void preferencesSetThenGetEachType() throws Exception {
        Bridge bridge = new Bridge();
        // 9000000000 exceeds the int range, hence type long. The ratio is set as Float but read
        // back below as float.
        PluginResult set = bridge.call("Preferences", "set",
                pref("flag", "boolean").put("value", true).toString(),
                pref("ratio", "Float").put("value", 1.5).toString(),
                pref("count", "int").put("value", 42).toString(),
                pref("", "int").put("value", 7).toString(),
                pref("big", "long").put("value", 9000000000L).toString(),
                pref("city", "string").put("value", "Paris").toString());
        assertEquals(PluginResult.Status.OK.ordinal(), set.getStatus());

        PluginResult get = bridge.call("Preferences", "get", pref("flag", "boolean").toString(),
                pref("ratio", "float").toString(), pref("count", "int").toString(), pref("", "int").toString(),
                pref("big", "long").toString(), pref("city", "string").toString());
        // Six names are read but only five values are expected, in request order, so the entry
        // with the empty name adds nothing to the reply.
        assertEquals(new JSONArray("[true,1.5,42,9000000000,\"Paris\"]").toString(), get.getMessage());
    }

    @Test
    public void resourcesGetLocalizedWithFallbackAndErrors() throws Exception {
        Bridge bridge = new Bridge();
        assertEquals("Bienvenue", new JSONObject(bridge.call("Resources", "get", "labels", "fr_FR").getStrMessage())
                .getString("welcome"));
        // de_DE, with an extra json argument, is expected to fall back to the English label.
        assertEquals("Welcome", new JSONObject(bridge.call("Resources", "get", "labels", "de_DE", "json").getStrMessage())
                .getString("welcome"));

        PluginResult empty = bridge.call("Resources", "get", "");
        assertEquals(PluginResult.Status.ERROR.ordinal(), empty.getStatus());
        assertEquals("Resource name cannot be empty", empty.getStrMessage());
        // Calling with no arguments at all answers a usage text rather than the empty-name error.
        assertTrue(bridge.call("Resources", "get").getStrMessage().startsWith("ResourceProvider plugin usage"));
    }

    @Test
    public void unknownActionsAnswerInvalidAction() throws Exception {
        Bridge bridge = new Bridge();
        for (String service : new String[] {"Locale", "NativeControls", "Preferences", "Resources"}) {
            PluginResult result = bridge.call(service, "remove");
            // Passing the service name as the assertion message tells which plugin failed.
            assertEquals(service, PluginResult.Status.ERROR.ordinal(), result.getStatus());
            assertEquals(service, "Invalid action", result.getStrMessage());
        }
    }

    /**
     * Builds the name/type pair of a Preferences entry. put returns the same object, so callers
     * chain a value onto it.
     */
    private static JSONObject pref(String name, String type) throws Exception {
        return new JSONObject().put("name", name).put("type", type);
    }
}
