/*
 * Tests a ServerManager session end to end under Robolectric, with a HeadUnit that attaches itself
 * as a USB accessory, writes framed packets (0xFD, code, 16-bit length, payload, 0xFE) to the app
 * and records the packets the app sends back. Before each test, connect() attaches a fresh unit
 * and gets the connected service from Phone.connect. After each test, unplug() disconnects them
 * unless the test already did. Tests send a request code with "N=value" fields and check the app's
 * answer in received packets, recorded broadcasts, default shared preferences, started activities,
 * toasts or the overlay view.
 */
package com.velsanex.phonelinkserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.View;
import android.view.WindowManager;

import headunit.HeadUnit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

/**
 * Robolectric supplies the Android framework here, so broadcasts, started activities, toasts and
 * wake locks are recorded by shadows where the tests can inspect them.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * These are the default preferences the app under test also uses. Tests read keys it writes,
	 * such as connect_flag, and preset keys it reads, such as last_disconnect_date.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private HeadUnit unit;
	private ServerManager service;
	/**
	 * Only unpluggingEndsTheSession sets this, because that test disconnects itself, so that
	 * unplug() does not disconnect the same session a second time.
	 */
	private boolean unplugged = false;

	/** The map-save provider of another app, answering one package name or "system". */
	public static class MapSaveProvider extends ContentProvider {
		/**
		 * This is static because the test cannot reach the instance Robolectric creates. Set it
		 * before sending code 16, since query returns it as the only row whatever the uri,
		 * projection or selection.
		 */
		static String answer;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "package" });
			cursor.addRow(new Object[] { answer });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Attach must come before Phone.connect: HeadUnit.attach grants the USB permission and records
	 * the unit that the shadow UsbManager's openAccessory links to, and with no unit attached
	 * openAccessory gives null.
	 */
	@Before
	public void connect() throws Exception {
		unit = HeadUnit.attach(app);
		service = Phone.connect(unit);
	}

	@After
	public void unplug() throws Exception {
		// Skipped when the test already ended the session itself.
		if (!unplugged)
			Phone.disconnect(unit, service);
	}

	/**
	 * Scans every broadcast sent since the test began, not only new ones. Callers therefore wait
	 * for the list to grow to 1, 2 and so on, and index the match they expect in send order.
	 */
	private List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				found.add(intent);
		return found;
	}

	/**
	 * Reads the service's private orientation_view by reflection. A non-null parent means the
	 * overlay is currently added to the window.
	 */
	private View overlay() throws Exception {
		return (View) Phone.field(service, "orientation_view");
	}

	@Test
	public void sessionStartsWhenTheHeadUnitIsReady() throws Exception {
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertNotNull(overlay().getParent());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// await runs the main looper for up to five seconds and gives null on timeout, so a
		// missing packet fails here with a NullPointerException from text() rather than an
		// assertion message.
		assertEquals("display=1,rotation=0", unit.await(HeadUnit.PHONE_DISPLAY_INFO).text());
		assertEquals("connected", prefs.getString("connect_flag", ""));
	}

	@Test
	public void verifyInfoStoresTheVersions() throws Exception {
		String reinstall = app.getPackageName() + ".action.msg_reinstall";
		// Fields are joined with newlines, so the payload is "5=HU-2.3\n4=1.01". With local
		// version 1.01 the reinstall broadcast says show, and the second request with 1.00 says
		// hide. The two stored versions come from fields 5 and 4.
		unit.send(2, "5=HU-2.3", "4=1.01");
		// Because broadcasts() returns every reinstall broadcast so far, the wait is on the count
		// reaching 1 here and 2 after the second request.
		Phone.wait_until(() -> broadcasts(reinstall).size() == 1);
		assertEquals("show", broadcasts(reinstall).get(0).getStringExtra("display_str"));
		assertEquals("HU-2.3", prefs.getString("client_version", ""));
		assertEquals("1.01", prefs.getString("local_app_version", ""));
		assertNotNull(unit.await(HeadUnit.PHONE_INFO));

		unit.send(2, "4=1.00");
		Phone.wait_until(() -> broadcasts(reinstall).size() == 2);
		assertEquals("hide", broadcasts(reinstall).get(1).getStringExtra("display_str"));
	}

	@Test
	public void timeRequestIsAnsweredWithThePhonesTime() throws Exception {
		// Truncated to whole seconds because the reply text has second precision. For example,
		// 12345678 ms becomes 12345000, so a reply sent within that same second still passes the
		// lower bound.
		long before = System.currentTimeMillis() / 1000 * 1000;
		unit.send(8);
		Date sent = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(unit.await(HeadUnit.PHONE_TIME).text());
		assertTrue(sent.getTime() >= before && sent.getTime() <= System.currentTimeMillis());
	}

	@Test
	public void btAddressAsksForABondOnlyWhenValid() throws Exception {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		// Lets a bond request for this address succeed in Robolectric, so only the app's check on
		// the address decides whether the state reaches BOND_BONDED.
		shadowOf(device).setCreatedBond(true);
		// This address has five groups instead of six, so no bond may start. The 300 ms of looper
		// time gives the app the chance to act before the check.
		unit.send(9, "12=00:11:22:33:44");
		HeadUnit.run_for(300);
		assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
		unit.send(9, "12=00:11:22:33:44:55");
		Phone.wait_until(() -> device.getBondState() == BluetoothDevice.BOND_BONDED);
	}

	@Test
	public void connectOkTellsTheScreenWhetherToStartTheDriver() throws Exception {
		String connected = app.getPackageName() + ".action.msg_connected";
		unit.send(10);
		Phone.wait_until(() -> broadcasts(connected).size() == 1);
		assertEquals("true", broadcasts(connected).get(0).getStringExtra("start_flag"));

		Time now = new Time();
		now.setToNow();
		// Stores a disconnect today, 10 seconds ago, as day of month and second of day. For
		// example, 14:30:20 gives 52220 - 10 = 52210. With this recent disconnect stored, the
		// second connect OK must answer start_flag false.
		prefs.edit().putInt("last_disconnect_date", now.monthDay)
				.putInt("last_disconnect_second", now.hour * 3600 + now.minute * 60 + now.second - 10).commit();
		unit.send(10);
		Phone.wait_until(() -> broadcasts(connected).size() == 2);
		assertEquals("false", broadcasts(connected).get(1).getStringExtra("start_flag"));
	}

	@Test
	public void startDriverLaunchesTheDriverOrSaysItIsMissing() throws Exception {
		// With the driver package not installed, code 11 only shows the App not found toast and
		// starts no activity.
		unit.send(11);
		Phone.wait_until(() -> "App not found".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(app).getNextStartedActivity());

		Phone.install(Phone.DRIVER);
		unit.send(11);
		// peek leaves the intent queued so that getNextStartedActivity below returns the same one.
		Phone.wait_until(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(Phone.DRIVER, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void dataToPhoneIsBroadcast() throws Exception {
		String action = "com.velsanex.datacommunication.datatophone";
		// The payload holds 0xFE and 0xFD, the end and start markers of the packet framing, to
		// check that such bytes come through the link and into the broadcast unchanged.
		byte[] data = { 1, (byte) 0xFE, (byte) 0xFD, 4 };
		unit.send_bytes(12, data);
		Phone.wait_until(() -> broadcasts(action).size() == 1);
		assertArrayEquals(data, broadcasts(action).get(0).getByteArrayExtra("senddata"));
	}

	@Test
	public void externalFunctionStoresTheAppToStart() throws Exception {
		// Field 13 names the package, and the app records it with is_start_other_app set to 1.
		unit.send(13, "13=com.example.radio");
		Phone.wait_until(() -> prefs.getInt("is_start_other_app", 0) == 1);
		assertEquals("com.example.radio", prefs.getString("start_app_package", ""));
	}

	@Test
	public void homeKeyIsBroadcast() throws Exception {
		unit.send(14);
		Phone.wait_until(() -> broadcasts("com.velsanex.phonelinkserver.DFSOURCEOFF").size() == 1);
	}

	@Test
	public void framesFlowBetweenScreenStartAndStop() throws Exception {
		// Code 5 starts frames and code 6 stops them. The first 300 ms lets frames already in
		// flight arrive, after which the received count must not change over another 300 ms.
		unit.send(5);
		assertNotNull(unit.await(HeadUnit.PHONE_FRAME));
		unit.send(6);
		HeadUnit.run_for(300);
		int frames = unit.received().size();
		HeadUnit.run_for(300);
		assertEquals(frames, unit.received().size());
	}

	/**
	 * Wraps the checked exception of overlay() so this can be called inside the wait conditions
	 * below.
	 */
	private int orientation() {
		try {
			return ((WindowManager.LayoutParams) overlay().getLayoutParams()).screenOrientation;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void landscapeChangeReaddsTheOverlay() throws Exception {
		// The overlay starts unspecified, and code 7 must switch its LayoutParams to landscape and
		// leave it attached.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, orientation());
		unit.send(7);
		Phone.wait_until(() -> orientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		assertNotNull(overlay().getParent());
	}

	@Test
	public void temporaryLandscapeLastsAWhile() throws Exception {
		// Config flags are static and outlive the test, hence the reset in finally. With this flag
		// on, landscape must still hold after 500 ms and later revert to unspecified.
		Config.TEMP_CHANGE_LANDSCAPE = true;
		try {
			unit.send(7);
			Phone.wait_until(() -> orientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			HeadUnit.run_for(500);
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, orientation());
			Phone.wait_until(() -> orientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} finally {
			Config.TEMP_CHANGE_LANDSCAPE = false;
		}
	}

	@Test
	public void permitAppInFrontIsShownOnTheHeadUnit() throws Exception {
		long now = System.currentTimeMillis();
		// Adds a usage record that makes the map package the one last used now. With
		// ONLY_SHOW_PERMIT_APP on, the unit must then receive control-show 3.
		shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
				ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.baidu.BaiduMap")
						.setFirstTimeStamp(now).setLastTimeStamp(now + 60000).setLastTimeUsed(now).build());
		Config.ONLY_SHOW_PERMIT_APP = true;
		try {
			assertEquals("3", unit.await(HeadUnit.PHONE_CONTROL_SHOW).text());
		} finally {
			Config.ONLY_SHOW_PERMIT_APP = false;
		}
	}

	@Test
	public void startNavFollowsTheMapSaveProvider() throws Exception {
		// With no provider at the authority, code 16 starts nothing.
		unit.send(16);
		HeadUnit.run_for(300);
		assertNull(shadowOf(app).getNextStartedActivity());

		// Registers the provider under the authority the app queries. The answer "system" leads to
		// a geo:0,0 intent, and an installed package name leads to launching that package.
		Robolectric.setupContentProvider(MapSaveProvider.class, "com.hhy.dalink.main.util");
		MapSaveProvider.answer = "system";
		unit.send(16);
		// As above, peek keeps the intent for the get on the next line.
		Phone.wait_until(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("geo:0,0", shadowOf(app).getNextStartedActivity().getDataString());

		Phone.install("com.example.nav");
		MapSaveProvider.answer = "com.example.nav";
		unit.send(16);
		Phone.wait_until(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("com.example.nav", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void unpluggingEndsTheSession() throws Exception {
		// Captured before disconnecting so the check below is on the lock the session held.
		PowerManager.WakeLock wake_lock = ShadowPowerManager.getLatestWakeLock();
		Phone.disconnect(unit, service);
		unplugged = true;
		assertNull(overlay().getParent());
		assertFalse(wake_lock.isHeld());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals("disconnect", prefs.getString("connect_flag", ""));
		// The stored date must be today's day of month and the second of day must be present;
		// these are the two keys connectOkTellsTheScreenWhetherToStartTheDriver presets.
		Time now = new Time();
		now.setToNow();
		assertEquals(now.monthDay, prefs.getInt("last_disconnect_date", 0));
		assertTrue(prefs.contains("last_disconnect_second"));
	}

	@Test
	public void broadcastsOfOtherAppsReachTheHeadUnit() throws Exception {
		// The expected string below has no 87:5, so the key sent by com.example.other is not
		// forwarded. Data sent by com.velsanex.datacommunication must reach the unit as a
		// PHONE_DATA packet.
		Phone.other_app("com.example.other", false).sendBroadcast(new Intent("com.velsanex.datacommunication.controlkeys").putExtra("keyid", 5));
		Phone.other_app("com.velsanex.datacommunication", true)
				.sendBroadcast(new Intent("com.velsanex.datacommunication.datatovehicle").putExtra("senddata", new byte[] { 9, 8 }));
		assertArrayEquals(new byte[] { 9, 8 }, unit.await(HeadUnit.PHONE_DATA).payload);

		// Expected packets, in order: controlshow flags 0 and 1 as 86:0 and 86:1, quit_to_wince as
		// 86:2, key 7 as 87:7, and screen off and on as 88:0 and 88:1.
		app.sendBroadcast(new Intent("com.velsanex.datacommunication.controlshow").putExtra("flag", 0));
		app.sendBroadcast(new Intent("com.velsanex.datacommunication.controlshow").putExtra("flag", 1));
		app.sendBroadcast(new Intent("com.velsanex.phonelinkserver.action.msg_quit_to_wince"));
		app.sendBroadcast(new Intent("com.velsanex.datacommunication.controlkeys").putExtra("keyid", 7));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertNotNull(unit.await(HeadUnit.PHONE_SCREEN_ON_OFF));
		// await returns at the first screen packet, so 200 ms more lets the screen-on packet
		// arrive before collecting.
		HeadUnit.run_for(200);
		StringBuilder sent = new StringBuilder();
		for (HeadUnit.Packet packet : unit.received())
			if (packet.code >= HeadUnit.PHONE_CONTROL_SHOW && packet.code <= HeadUnit.PHONE_SCREEN_ON_OFF)
				sent.append(Integer.toHexString(packet.code)).append(':').append(packet.text()).append(' ');
		assertEquals("86:0 86:1 86:2 87:7 88:0 88:1 ", sent.toString());
	}

	@Test
	public void leavingTheSettingsPutsAnUnsupportedDisplayModeBack() throws Exception {
		// Display mode 2 followed by the set_end broadcast must be rewritten to 1, both in
		// preferences and in the service's m_display_method field.
		prefs.edit().putString("displaymode", "2").commit();
		app.sendBroadcast(new Intent(app.getPackageName() + ".action.set_end"));
		Phone.wait_until(() -> "1".equals(prefs.getString("displaymode", "")));
		assertEquals(1, Phone.field(service, "m_display_method"));
	}

	@Test
	public void sessionLeavesBluetoothAsItWasInThisBuild() throws Exception {
		// The adapter must still report disabled after the session that connect() started.
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}
}
