/*
 * Exposes small native UI and device actions to the web layer, chosen by exact action name.
 * hideSplashScreen only answers success, requestFocus focuses the WebView and forces the soft
 * keyboard open, and hideKeyboard closes the keyboard. getAppInfo reports the app name, version
 * and a readable device name. View work is posted to the activity's UI thread, and success is sent
 * right after posting, before that work has run.
 */
package com.dalrotia.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeControlsPlugin extends CordovaPlugin {
    public static final String HIDE_SPASHSCREEN = "hideSplashScreen";
    public static final String REQUEST_FOCUS = "requestFocus";
    public static final String HIDE_KEYBOARD = "hideKeyboard";
    public static final String GET_APP_INFO = "getAppInfo";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        try {
            if (HIDE_SPASHSCREEN.equals(action)) {
                callbackContext.success("Native Controls Success Hide Splash Screen");
                return true;
            }

            if (REQUEST_FOCUS.equals(action)) {
                // Views and the input method manager must be used from the UI thread, so the work
                // is posted there rather than run inline in execute.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.getView().requestFocus(View.FOCUS_DOWN);
                        InputMethodManager mgr = (InputMethodManager) cordova.getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, for
                        // example by hideKeyboard.
                        mgr.showSoftInput(webView.getView(), InputMethodManager.SHOW_FORCED);
                    }
                });
                callbackContext.success();
                return true;
            }

            if (HIDE_KEYBOARD.equals(action)) {
                cordova.getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        InputMethodManager mgr = (InputMethodManager) cordova.getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        // Flag 0 hides the keyboard whether it was shown implicitly or forced.
                        mgr.hideSoftInputFromWindow(webView.getView().getWindowToken(), 0);
                    }
                });
                callbackContext.success();
                return true;
            }

            if (GET_APP_INFO.equals(action)) {
                Activity activity = cordova.getActivity();
                try {
                    // Looks up app_name by name at run time. An id of 0 means the resource does
                    // not exist, which leaves appName empty.
                    int appNameId = activity.getResources().getIdentifier("app_name", "string",
                            activity.getPackageName());
                    String appName = "";
                    if (appNameId != 0) {
                        appName = activity.getString(appNameId);
                    }

                    // Both version fields come from the app's own package info. A lookup failure
                    // is handled by the NameNotFoundException clause below.
                    String appVerName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                    int appVerCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                    String manufacturer = Build.MANUFACTURER;
                    String model = Build.MODEL;
                    String deviceName;
                    // Avoids repeating the maker's name, with a case-sensitive prefix check.
                    // Manufacturer motorola with model moto g gives Motorola moto g, while
                    // manufacturer LGE with model LGE-X1 gives just LGE-X1.
                    if (model.startsWith(manufacturer)) {
                        deviceName  = capitalize(model);
                    } else {
                        deviceName  = capitalize(manufacturer) + " " + model;
                    }
                    JSONObject ret = new JSONObject();
                    ret.put("appName", appName);
                    ret.put("appVersionName", appVerName);
                    ret.put("appVersionCode", appVerCode);
                    ret.put("deviceName", deviceName);

                    callbackContext.success(ret);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    callbackContext.error(e.getMessage());
                    e.printStackTrace();
                }
                catch (JSONException e) {
                    callbackContext.error(e.getMessage());
                    e.printStackTrace();
                }

            }
            // Reached for any action that matched none of the checks above.
            callbackContext.error("Invalid action");

        } catch (Exception e) {
            System.err.println("Exception: " + e.getMessage());
            callbackContext.error(e.getMessage());
            return false;
        }

        return false;
    }

    /**
     * Uppercases only the first character and leaves the rest unchanged: samsung becomes Samsung,
     * and HTC stays HTC. Null or empty input gives an empty string.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
