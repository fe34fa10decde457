/*
 * Returns the text of a resource file from the app's assets, chosen by resource name, locale and
 * file extension. The language part of the locale picks a subdirectory under www/resources. If
 * that file cannot be opened, the English directory is used instead. Any failure is sent back
 * through the callback as an error.
 */
package com.dalrotia.plugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * ResourcesPlugin retrieves locale specific resource files from the app assets.
 */
public class ResourcesPlugin extends CordovaPlugin {
	public static final String DEFAULT_RESOURCES_DIRECTORY = "www/resources";
	public static final String ACTION = "get";
	public static final String DEFAULT_LOCALE = "en_GB";
	public static final String DEFAULT_LANGUAGE = "en";
	public static final String DEFAULT_FILE_EXTENSION = "json";

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		boolean status = true;
		try {
			if(ACTION.equals(action)) {
				// Only the resource name is required; the locale and extension arguments are
				// optional.
				if (args.length() == 0) {
					callbackContext.error("ResourceProvider plugin usage actionName : resources, args : [resourceName, locale /*optional*/, fileExtension /*optional*/]");
					status = false;
				} else {
					String resourceName = args.getString(0);
					if ("".equals(resourceName)) {
						callbackContext.error("Resource name cannot be empty");
						status = false;
					} else {
						// Defaults to en_GB when only the name is given.
						String locale = DEFAULT_LOCALE;
						if (args.length() > 1) {
							locale = args.getString(1);
						}
						// The language is the text before the first underscore: "fr_CA" gives
						// "fr", and "de" stays "de".
						String language = locale.split("_")[0];
						String fileExtension = DEFAULT_FILE_EXTENSION;
						if (args.length() > 2) {
							fileExtension = args.getString(2);
						}
						// For example, name "strings" with locale "fr_CA" resolves to
						// www/resources/fr/strings.json.
						String fileName = DEFAULT_RESOURCES_DIRECTORY+"/"+language+"/"+resourceName+"."+fileExtension;
						BufferedReader bufferedReader;
						try {
							InputStreamReader inputReader = new InputStreamReader(cordova.getActivity().getAssets().open(fileName));
							bufferedReader = new BufferedReader(inputReader);
						} catch (IOException ioException) {
							//load the default resource file
							fileName = DEFAULT_RESOURCES_DIRECTORY+"/"+DEFAULT_LANGUAGE+"/"+resourceName+"."+fileExtension;
							// If the English fallback is also missing, this IOException goes to
							// the outer catch and becomes an error callback.
							InputStreamReader inputReader = new InputStreamReader(cordova.getActivity().getAssets().open(fileName));
							bufferedReader = new BufferedReader(inputReader);
						}
						StringBuffer resourceData = new StringBuffer();
						String line;
						// readLine drops line terminators and nothing is appended between lines,
						// so a multi-line file comes back as a single line.
						while((line=bufferedReader.readLine()) != null) {
							resourceData.append(line);
						}
						bufferedReader.close();
						callbackContext.success(resourceData.toString());
					}
				}
			} else {
				callbackContext.error("Invalid action");
				status = false;
			}
		} catch(Exception e) {
			System.err.println("Exception: " + e.getMessage());
			callbackContext.error(e.getMessage());
			status = false;
		} 
		return status;
	}
}
