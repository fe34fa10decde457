/*
 * Reports the device's current locale to the web layer through the single action get. The answer
 * is a JSON string holding language, country and a language_country display name such as en_US.
 */
package com.dalrotia.plugin;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalePlugin extends CordovaPlugin {

    public static final String ACTION = "get";

    /**
     * Returns true only after a successful get. Every other path sends an error to the callback
     * and returns false.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
            throws JSONException {
        try {

            if (ACTION.equals(action)) {
                try {
                    Locale locale = cordova.getActivity().getResources().getConfiguration().locale;
                    JSONObject jsonLocale = new JSONObject();
                    jsonLocale.put("language", locale.getLanguage());
                    jsonLocale.put("country", locale.getCountry());
                    // Built by joining the two parts, so a locale with no country gives, for
                    // example, fr_.
                    jsonLocale.put("displayName", locale.getLanguage() + "_" + locale.getCountry());

                    // Sent as the object's JSON text rather than as a JSON object, so the JS side
                    // receives a string it must parse.
                    callbackContext.success(jsonLocale.toString());
                    return true;
                } catch (JSONException jsonException) {
                    System.err.println("Locale: " + jsonException.getMessage());
                    callbackContext.error(jsonException.getMessage());
                }
            }
            callbackContext.error("Invalid action");
        } catch (Exception e) {
            System.err.println("Exception: " + e.getMessage());
            callbackContext.error(e.getMessage());
        }
        return false;
    }
}
