package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for UMeng's analytics SDK, which no registry here serves: it records nothing and sends
 * nothing, so that the app's calls run.
 */
public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
