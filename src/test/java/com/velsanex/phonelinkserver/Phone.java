package com.velsanex.phonelinkserver;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import headunit.HeadUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests do on the phone around the app: start its service, install apps, wait. */
final class Phone {
	static final String DRIVER = "com.velsanex.driver";

	static ServerManager start_server_manager() {
		// The intent is empty and carries no extras, as a bare start would.
		return Robolectric.buildService(ServerManager.class, new Intent()).create().startCommand(0, 1).get();
	}

	/** Starts ServerManager as MainActivity asks for it, with the head unit plugged in, and waits for the session. */
	static ServerManager connect(HeadUnit unit) throws InterruptedException {
		ServerManager service = start_server_manager();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
		assertNotNull(unit.await(HeadUnit.PHONE_DISPLAY_INFO));
		// The service writes connect_flag "connected" once the head unit session is up.
		wait_until(() -> "connected".equals(prefs.getString("connect_flag", "")));
		return service;
	}

	/** Unplugs the head unit, waits for the service to stop itself and ends its threads. */
	static void disconnect(HeadUnit unit, ServerManager service) throws Exception {
		unit.unplug();
		wait_until(() -> shadowOf(service).isStoppedBySelf());
		stop_threads(service);
	}

	/** Ends the service's threads as onDestroy does, without its System.exit. */
	static void stop_threads(ServerManager service) throws Exception {
		// Both threads are cancelled and woken, because a thread waiting on its monitor would
		// otherwise never see the cancel.
		for (String name : new String[] { "m_SendScreenThread", "m_Jni1CheckInfoThread" }) {
			Object thread = field(service, name);
			// notify must be called holding the thread's monitor, or it throws
			// IllegalMonitorStateException.
			synchronized (thread) {
				Method cancel = thread.getClass().getDeclaredMethod("cancel");
				cancel.setAccessible(true);
				cancel.invoke(thread);
				thread.notify();
			}
			((Thread) thread).join(2000);
		}
	}

	static Object field(Object object, String name) throws Exception {
		// getDeclaredField finds only fields declared by the object's own class, not inherited
		// ones.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	private static PackageInfo package_info(String package_name) {
		PackageInfo info = new PackageInfo();
		info.packageName = package_name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = package_name;
		return info;
	}

	static void install(String package_name) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).installPackage(package_info(package_name));
		ComponentName main = new ComponentName(package_name, package_name + ".Main");
		// The MAIN/LAUNCHER filter gives the package an activity that can be started as its
		// launcher.
		shadowOf(pm).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(main, filter);
	}

	/** Another app's context, of the vendor's (it holds the permission that the app's receivers ask of senders) or not. */
	static Context other_app(String package_name, boolean vendor) throws Exception {
		PackageInfo info = package_info(package_name);
		if (vendor) {
			// Only the vendor's context gets this permission granted, so senders without it can be
			// tested.
			info.requestedPermissions = new String[] { "com.velsanex.phonelinkserver.permission.BROADCAST" };
			info.requestedPermissionsFlags = new int[] { PackageInfo.REQUESTED_PERMISSION_GRANTED };
		}
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		return RuntimeEnvironment.getApplication().createPackageContext(package_name, 0);
	}

	/** Runs the main looper until the condition holds, five seconds at the most. */
	static void wait_until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			// The condition is checked before each idle, so one that already holds returns at
			// once, and the test fails after five seconds.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			// The pause lets the service's own threads progress between runs of the looper.
			Thread.sleep(20);
		}
	}
}
