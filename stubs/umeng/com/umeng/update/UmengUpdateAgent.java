package com.umeng.update;

import android.content.Context;

/**
 * Stand-in for UMeng's update SDK, which no registry here serves: it asks no server and never
 * finds an update, so that the app's calls run.
 */
public class UmengUpdateAgent {
	/**
	 * These settings are dropped here, whereas UMeng's SDK applies them to later update checks.
	 */
	public static void setUpdateCheckConfig(boolean value) {
	}

	public static void setUpdateOnlyWifi(boolean value) {
	}

	public static void setDeltaUpdate(boolean value) {
	}

	public static void update(Context context) {
	}

	public static void forceUpdate(Context context) {
	}
}
