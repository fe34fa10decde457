/*
 * Exposes "get" and "set" actions that read and write typed values in the app's default
 * SharedPreferences. Each action walks the argument array, and each element is a JSON object
 * naming a preference and its type. "get" answers with a JSON array of the values it read. "set"
 * stages every value in one editor and saves them all together. Errors go back to the caller
 * through the callback.
 */
package com.dalrotia.plugin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PreferencesPlugin reads and writes typed values in the default shared preferences.
 * Each argument is a JSON object with "name", "type" and, for "set", "value".
 */
public class PreferencesPlugin extends CordovaPlugin {

	/**
	 * Type names are compared with the lowercased "type" field, so callers may use any letter
	 * case, e.g. "INT" matches TYPE_INT.
	 */
	public static final String TYPE_BOOLEAN = "boolean";
	public static final String TYPE_FLOAT = "float";
	public static final String TYPE_INT = "int";
	public static final String TYPE_LONG = "long";
	public static final String TYPE_STRING = "string";
	public static final String GET = "get";
	public static final String SET = "set";

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// Only the failure paths set this, because each successful branch returns true directly.
		boolean status;
		try {
			if(GET.equals(action)) {
				final Activity activity = cordova.getActivity();
				try {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
					JSONArray preferenceValues = new JSONArray();
					int len = args.length();
					System.out.println("Length:"+len);
					for (int cont = 0;cont < len;cont++) {
						// Each element is read with optString and parsed again, so it may be a
						// JSON object or a string holding JSON object text; anything else throws
						// JSONException.
						JSONObject preference = new JSONObject(args.optString(cont));

						String name = preference.optString("name","");
						// A missing "type" falls back to "string".
						String type = preference.optString("type",TYPE_STRING).toLowerCase();
						System.out.println(name+type);
						// org.json turns a JSON null into the text "null", so this check also
						// catches explicit nulls; a skipped entry adds nothing to the result.
						if ("".equals(name)||"null".equals(name)  || "null".equals(type)) {
							continue;
						}
						// These are separate ifs, but at most one can match; an unknown type adds
						// nothing, so results can shift against the input, e.g. [a:int,
						// b:"double", c:string] yields two values.
						if (type.equals(TYPE_BOOLEAN)) {
							// A missing key gives the fallback (false, -1 or ""); a key stored
							// under another type makes the Android getter throw
							// ClassCastException, which the outer catch reports.
							preferenceValues.put(settings.getBoolean(name,false));
						} 
						if (type.equals(TYPE_FLOAT)) {
							preferenceValues.put(settings.getFloat(name,-1));
						} 
						if (type.equals(TYPE_INT)) {
							preferenceValues.put(settings.getInt(name,-1));
						} 
						if (type.equals(TYPE_LONG)) {
							preferenceValues.put(settings.getLong(name,-1));
						} 
						if (type.equals(TYPE_STRING)) {
							preferenceValues.put(settings.getString(name,""));
						}	
					}
					callbackContext.success(preferenceValues);
					return true;
				} catch (JSONException jsonException) {
					System.err.println("Locale: "+jsonException.getMessage());
					callbackContext.error(jsonException.getMessage());
				}
			} else if(SET.equals(action)) {
				final Activity activity = cordova.getActivity();
				try {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
					// All writes are staged in this one editor and saved only by the commit after
					// the loop, so a parse failure partway through the array leaves the stored
					// values unchanged.
					SharedPreferences.Editor prefEditor = settings.edit();
					
					int len = args.length();
					System.out.println("Length:"+len);
					for (int cont = 0;cont < len;cont++) {
						JSONObject preference = new JSONObject(args.optString(cont,""));

						String name = preference.optString("name","");
						String type = preference.optString("type",TYPE_STRING).toLowerCase();
						if ("".equals(name)||"null".equals(name) || "null".equals(type)) {
							continue;
						}
						if (type.equals(TYPE_BOOLEAN)) {
							boolean value = preference.optBoolean("value", false);
							prefEditor.putBoolean(name, value);
						} 
						if (type.equals(TYPE_FLOAT)) {
							// The value is read as a double and narrowed to float, so 0.1 is
							// stored only approximately.
							float value = (float)preference.optDouble("value",-1);
							prefEditor.putFloat(name, value);
						} 
						if (type.equals(TYPE_INT)) {
							int value = preference.optInt("value",-1);
							prefEditor.putInt(name, value);
						} 
						if (type.equals(TYPE_LONG)) {
							long value = preference.optLong("value",-1);
							prefEditor.putLong(name, value);
						} 
						if (type.equals(TYPE_STRING)) {
							String value = preference.optString("value","");
							prefEditor.putString(name, value);
						}	
					}
					// commit writes to storage synchronously, so the values are saved before
					// success is reported.
					prefEditor.commit();
					callbackContext.success();
					return true;
				} catch (JSONException jsonException) {
					System.err.println("Locale: "+jsonException.getMessage());
					callbackContext.error(jsonException.getMessage());
				}
			}
			callbackContext.error("Invalid action");
			status = false;
		} catch(Exception e) {
			System.err.println("Exception: " + e.getMessage());
			callbackContext.error(e.getMessage());
			status = false;
		} 
		return status;
	}
}
