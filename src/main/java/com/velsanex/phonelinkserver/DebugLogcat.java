/*
 * Writes verbose logcat lines under tag PHONELINK, only while Config.DEBUG_OUTPUT is true.
 */
package com.velsanex.phonelinkserver;

import android.util.Log;

public class DebugLogcat {
	static final String TAG = "PHONELINK";

	public void log(String s) {
		if (Config.DEBUG_OUTPUT) {
			Log.v(TAG, s);
		}		
	}		
}
