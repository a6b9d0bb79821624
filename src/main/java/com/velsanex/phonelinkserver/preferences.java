/*
 * onCreate loads the preference XML and then rewrites the displaymode list in place, so the XML
 * must keep entries and entryValues the same length and order. Leaving the screen broadcasts the
 * package's set_end action from onPause, so ServerManager rereads the settings each time the
 * screen is paused.
 */
package com.velsanex.phonelinkserver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen: display mode, landscape while connected and power save. It offers only the
 * display modes ServerManager found this phone to support, and tells ServerManager when it is left.
 */
public class preferences extends PreferenceActivity {
	private DebugLogcat debug_logcat = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		log("preferences:onCreate");
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		ListPreference display_mode = (ListPreference) findPreference("displaymode");
		CharSequence[] names = display_mode.getEntries();
		CharSequence[] values = display_mode.getEntryValues();
		// Two parallel lists keep each shown name paired with its value.
		List<CharSequence> shown_names = new ArrayList<CharSequence>();
		List<CharSequence> shown_values = new ArrayList<CharSequence>();
		for (int i = 0; i < values.length; i++) {
			// Mode "0" shows unless support_disp0 was stored as false. Mode "2" shows only if
			// support_disp2 was stored as true. With both keys unset, XML values 0, 1 and 2 become
			// 0 and 1.
			if ("0".equals(values[i]) && !prefs.getBoolean("support_disp0", true))
				continue;
			if ("2".equals(values[i]) && !prefs.getBoolean("support_disp2", false))
				continue;
			shown_names.add(names[i]);
			shown_values.add(values[i]);
		}
		display_mode.setEntries(shown_names.toArray(new CharSequence[0]));
		display_mode.setEntryValues(shown_values.toArray(new CharSequence[0]));

		// Without SUPPORT_LANDSCAPE, the landscape item is removed from the screen.
		if (!Config.SUPPORT_LANDSCAPE) {
			getPreferenceScreen().removePreference(findPreference("landscape"));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		log("preferences:onPause send set_end");
		sendBroadcast(new Intent(getPackageName() + ".action.set_end"));
	}

	public void log(String s) {
		if (debug_logcat == null) {
			debug_logcat = new DebugLogcat();
		}
		debug_logcat.log(s);
	}
}
