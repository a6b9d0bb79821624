/*
 * The tests open MainActivity under Robolectric and drive it the way a user or the system would:
 * button clicks, options-menu choices, raw touch events and broadcasts. After each, they idle the
 * main looper so queued work runs before the assertions. The static helpers menu_items, choose and
 * tap_corners are package-visible for other tests. Preferences such as auth_mode and
 * client_version are set through the shared default preferences before the screen opens. Tests
 * that need the service start it through Phone and end its threads afterwards.
 */
package com.velsanex.phonelinkserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The app's default preferences, the same store MainActivity and ServerManager read.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	private MainActivity open() {
		// setup() runs create, start, post-create, resume and visible, so the view tree and
		// options menu can be used.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The items of the options menu that is on screen. */
	static List<TextView> menu_items() {
		List<TextView> items = new ArrayList<>();
		for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
			View root = WindowManagerGlobal.getInstance().getRootView(name);
			collect_menu_items(root, items);
		}
		return items;
	}

	private static void collect_menu_items(View view, List<TextView> items) {
		// A menu item is recognised by its view class's simple name, and a match is not searched
		// further down.
		if (view.getClass().getSimpleName().equals("IconMenuItemView"))
			items.add((TextView) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect_menu_items(((ViewGroup) view).getChildAt(i), items);
	}

	/**
	 * The first idle lets the menu appear. Every item whose text equals the title is clicked, and
	 * the second idle runs what the click queued. A title that matches nothing does nothing.
	 */
	static void choose(MainActivity activity, String title) {
		activity.findViewById(R.id.Button_setting).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for (TextView item : menu_items())
			if (item.getText().toString().equals(title))
				item.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Down and up at the same point and time form one tap. Events go through dispatchTouchEvent,
	 * so the activity's own touch handling sees them.
	 */
	private static void tap(MainActivity activity, int x, int y) {
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Taps the corners: top left, bottom left, top right, as many times each as given. */
	static void tap_corners(MainActivity activity, int top_left, int bottom_left, int top_right) {
		int w = activity.getWindowManager().getDefaultDisplay().getWidth();
		int h = activity.getWindowManager().getDefaultDisplay().getHeight();
		for (int i = 0; i < top_left; i++)
			tap(activity, 5, h / 4);
		for (int i = 0; i < bottom_left; i++)
			tap(activity, 5, h - h / 3 + 10);
		for (int i = 0; i < top_right; i++)
			tap(activity, w - 5, h / 4);
	}

	private void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Idling lets the registered receivers run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mainScreenOpensAndAsksForTheServer() {
		MainActivity activity = open();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Button_setting).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Button_manual).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.reinstall_app).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.auth_text).getVisibility());
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(ServerManager.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void settingButtonOpensTheMenu() {
		MainActivity activity = open();
		activity.findViewById(R.id.Button_setting).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> titles = new ArrayList<>();
		for (TextView item : menu_items())
			titles.add(item.getText().toString());
		// The menu holds exactly these two items, in this order.
		assertEquals(List.of("Settings", "Version"), titles);
	}

	@Test
	public void settingsChangeTheDisplayModeOfTheServer() throws Exception {
		// A running ServerManager is needed to receive the set_end broadcast. The finally block
		// ends its threads even if an assertion fails.
		ServerManager service = Phone.start_server_manager();
		try {
			MainActivity activity = open();
			choose(activity, "Settings");
			Intent settings = shadowOf(activity).getNextStartedActivity();
			assertEquals(preferences.class.getName(), settings.getComponent().getClassName());
			ActivityController<preferences> screen = Robolectric.buildActivity(preferences.class, settings).setup();
			ListPreference mode = (ListPreference) screen.get().findPreference("displaymode");
			assertEquals(List.of("0", "1"), List.of(mode.getEntryValues())); // no graphic mode on this phone
			mode.setValue("0");
			// Pausing the settings screen sends set_end, and the idle lets ServerManager act on it
			// before the field is read.
			screen.pause();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, Phone.field(service, "m_display_method"));
		} finally {
			Phone.stop_threads(service);
		}
	}

	@Test
	public void versionShowsTheAppAndHeadUnitVersions() {
		MainActivity activity = open();
		choose(activity, "Version");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.contains("App version: 35.1.00"));
		assertTrue(message, message.contains("Head unit version: Unknow"));

		// The head unit version comes from the client_version preference, so a fresh screen shows
		// the stored value.
		prefs.edit().putString("client_version", "HU-2.3").commit();
		choose(open(), "Version");
		message = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
		assertTrue(message, message.contains("Head unit version: HU-2.3"));
	}

	@Test
	public void manualButtonOpensTheManual() {
		MainActivity activity = open();
		activity.findViewById(R.id.Button_manual).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The manual's address is built from the default server address, because no
		// phonelink.server property is set here.
		assertEquals("http://vendor.example/manual", intent.getDataString());
	}

	@Test
	public void cornerTapsTurnAuthModeOn() {
		MainActivity activity = open();
		tap_corners(activity, 2, 0, 0);
		// The taps here show the order the screen counts: three top-left, then four bottom-left,
		// then five top-right. A tap elsewhere, or only one top-left tap, leaves auth_mode at 0.
		tap(activity, 160, 200); // a wrong tap starts the count again
		tap_corners(activity, 1, 4, 5);
		assertEquals(0, prefs.getInt("auth_mode", 0));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.auth_text).getVisibility());

		tap_corners(activity, 3, 4, 5);
		assertEquals(1, prefs.getInt("auth_mode", 0));
		TextView auth_text = activity.findViewById(R.id.auth_text);
		assertEquals(View.VISIBLE, auth_text.getVisibility());
		// In auth mode, the text ends with an ID made from fields Robolectric's device gives.
		assertTrue(auth_text.getText().toString(), auth_text.getText().toString().endsWith("ID: robolectric.null"));
	}

	@Test
	public void reinstallNoticeFollowsTheBroadcast() throws Exception {
		MainActivity activity = open();
		String action = activity.getPackageName() + ".action.msg_reinstall";
		// A broadcast from an app without the vendor permission is not delivered, so the notice
		// stays hidden.
		Phone.other_app("com.example.other", false).sendBroadcast(new Intent(action).putExtra("display_str", "show"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.reinstall_app).getVisibility());
		broadcast(new Intent(action).putExtra("display_str", "show"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.reinstall_app).getVisibility());
		// Any display_str other than "show" is expected to hide the notice again, as "hide" does
		// here.
		broadcast(new Intent(action).putExtra("display_str", "hide"));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.reinstall_app).getVisibility());
	}

	@Test
	public void connectedStartsTheDriverAndClosesTheScreen() {
		// The driver app must be installed with a launcher activity for the screen to find and
		// start it.
		Phone.install(Phone.DRIVER);
		MainActivity activity = open();
		broadcast(new Intent(activity.getPackageName() + ".action.msg_connected").putExtra("start_flag", "true"));
		assertEquals(Phone.DRIVER, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
		// With start_flag "true", the screen launches the driver and finishes itself.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void reconnectOnlyClosesTheScreen() {
		Phone.install(Phone.DRIVER);
		MainActivity activity = open();
		broadcast(new Intent(activity.getPackageName() + ".action.msg_connected").putExtra("start_flag", "false"));
		// With start_flag "false", no activity is started but the screen still closes.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void connectedInAuthModeKeepsTheScreen() {
		Phone.install(Phone.DRIVER);
		prefs.edit().putInt("auth_mode", 1).commit();
		MainActivity activity = open();
		broadcast(new Intent(activity.getPackageName() + ".action.msg_connected").putExtra("start_flag", "true"));
		// With auth_mode 1, the connected broadcast neither starts the driver nor closes the
		// screen.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void startingAppliesThisBuildsSwitches() {
		// The switches are set opposite to what the build wants, so the test shows that opening
		// the screen overwrites them.
		Config.CONTROL_BT = true;
		Config.RECONNECT_NOT_START_DRIVER = false;
		Config.DEBUG_OUTPUT = false;
		open();
		assertFalse(Config.CONTROL_BT);
		assertTrue(Config.RECONNECT_NOT_START_DRIVER);
		assertTrue(Config.DEBUG_OUTPUT);
	}
}
