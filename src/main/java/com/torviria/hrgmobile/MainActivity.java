package com.torviria.hrgmobile;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This must run first, because it loads config.xml, which supplies launchUrl.
		super.onCreate(savedInstanceState);
		// Set by the <content> element in config.xml
		loadUrl(launchUrl);
	}
}
