/*
 * Runs the app against a VendorServer on loopback; each test puts its address into the
 * phonelink.server system property, and it records every form posted to it. The licence paths
 * refuse, so tests check what the app sends and how it reports refusal or a failed request. The
 * update tests put an apk named NAME_VERSION.apk in the temporary folder. The app then finds it
 * through app_update.php, downloads it from /update/ with UpdateService and hands it to the
 * package installer.
 */
package com.velsanex.phonelinkserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import headunit.HeadUnit;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import vendorserver.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class VendorServerTest {
	/**
	 * A new empty folder is made for each test and served by the server. Only files placed in it
	 * exist for app_update.php and /update/.
	 */
	@Rule
	public TemporaryFolder update_folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private VendorServer server;
	/**
	 * Holds the property's value from before the test. It is put back afterwards, and used
	 * mid-test to make the app's next request fail.
	 */
	private String closed_port;

	@Before
	public void start_server() throws Exception {
		server = new VendorServer(update_folder.getRoot());
		closed_port = System.setProperty("phonelink.server", server.address());
	}

	@After
	public void stop_server() {
		System.setProperty("phonelink.server", closed_port);
		server.stop();
	}

	/**
	 * Polls until a form with this path has been posted, then returns the earliest one. Each form
	 * holds the posted fields plus its path under "path".
	 */
	private Map<String, String> await_form(String path) throws InterruptedException {
		Phone.wait_until(() -> server.forms().stream().anyMatch(form -> path.equals(form.get("path"))));
		return server.forms().stream().filter(form -> path.equals(form.get("path"))).findFirst().get();
	}

	@Test
	public void authModeAsksForTheClientInfo() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// These three corner taps lead the app to post get_client_info.php. The phone_mime it
		// sends is then shown after "ID: " in auth_text.
		MainActivityTest.tap_corners(activity, 3, 4, 5);
		assertEquals("robolectric.null", await_form("get_client_info.php").get("phone_mime"));
		HeadUnit.run_for(200);
		TextView auth_text = activity.findViewById(R.id.auth_text);
		assertTrue(auth_text.getText().toString().endsWith("ID: robolectric.null"));
	}

	@Test
	public void headUnitAuthRequestIsRefused() throws Exception {
		HeadUnit unit = HeadUnit.attach(app);
		ServerManager service = Phone.connect(unit);
		try {
			// Code 15 with field 14 is forwarded as auth_uid. The server's refusal comes back to
			// the unit as "2,null", REFUSED and a second value, along with a refusal toast.
			unit.send(15, "14=UID-42");
			Map<String, String> form = await_form("request_auth.php");
			assertEquals("UID-42", form.get("auth_uid"));
			assertEquals("null", form.get("phone_mime"));
			assertEquals(VendorServer.REFUSED + ",null", unit.await(HeadUnit.PHONE_AUTH_RESULT).text());
			assertEquals("授权失败!", ShadowToast.getTextOfLatestToast());

			// With the property back to its earlier value the request fails. The first packet
			// after the snapshot count then carries AUTH_RESULT_TYPE_EXCEPTION instead.
			System.setProperty("phonelink.server", closed_port);
			int sent = unit.received().size();
			unit.send(15, "14=UID-42");
			Phone.wait_until(() -> unit.received().size() > sent);
			assertEquals(ConnectServer.AUTH_RESULT_TYPE_EXCEPTION + ",null", unit.received().get(sent).text());
			assertEquals("授权超时，请确认手机联网正常!", ShadowToast.getTextOfLatestToast());
		} finally {
			Phone.disconnect(unit, service);
		}
	}

	@Test
	public void verifyIsAskedAndItsRefusalSendsNoResult() throws Exception {
		HeadUnit unit = HeadUnit.attach(app);
		ServerManager service = Phone.connect(unit);
		try {
			// Field 0 goes out as ucode, 5 as client_soft_ver and 4 as server_soft_ver.
			// verify_user.php answers 0, and within 300 ms no PHONE_SERVER_RESULT packet may
			// follow.
			unit.send(2, "0=UCODE-7", "5=HU-2.3", "4=1.00");
			Map<String, String> form = await_form("verify_user.php");
			assertEquals("UCODE-7", form.get("ucode"));
			assertEquals("HU-2.3", form.get("client_soft_ver"));
			assertEquals("1.00", form.get("server_soft_ver"));
			HeadUnit.run_for(300);
			for (HeadUnit.Packet packet : unit.received())
				assertFalse(packet.code == HeadUnit.PHONE_SERVER_RESULT);
		} finally {
			Phone.disconnect(unit, service);
		}
	}

	private AlertDialog open_with_update_dialog() throws Exception {
		// The name carries version 2, so app_update.php reports version 2 with this file name. The
		// four bytes are compared with the installer's file later.
		Files.write(new File(update_folder.getRoot(), "PhoneLinkServer_2.apk").toPath(), new byte[] { 'P', 'K', 3, 4 });
		ServerManager service = Phone.start_server_manager();
		Phone.stop_threads(service);
		// Waits until the service has stored the reported version. MainActivity then opens the App
		// update dialog from it.
		Phone.wait_until(() -> prefs.getInt("server_app_ver", 0) == 2);
		assertEquals("PhoneLinkServer_2.apk", prefs.getString("server_app_name", ""));
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("App update", shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	private Notification update(Intent intent) {
		// Starts UpdateService with the given intent and returns the first notification posted,
		// from which the tests read the download state.
		Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		return shadowOf(notifications).getAllNotifications().get(0);
	}

	private String title(Notification notification) {
		// Inflates the notification's custom view to read the title it shows.
		View view = notification.contentView.apply(app, null);
		return ((TextView) view.findViewById(R.id.notificationTitle)).getText().toString();
	}

	@Test
	public void updateDownloadsTheNewVersionAndOpensTheInstaller() throws Exception {
		AlertDialog dialog = open_with_update_dialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(app).getNextStartedService();
		// Services started earlier, such as the ServerManager of open_with_update_dialog, are
		// queued too. Started services are therefore skipped until UpdateService's intent.
		while (!UpdateService.class.getName().equals(intent.getComponent().getClassName()))
			intent = shadowOf(app).getNextStartedService();
		assertEquals("PhoneLinkServer_update", intent.getStringExtra("app_name"));
		assertEquals("PhoneLinkServer_2.apk", intent.getStringExtra("file_name"));

		Notification notification = update(intent);
		Phone.wait_until(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The file handed to the installer must hold exactly the bytes written into the update
		// folder, which shows it was fetched from /update/.
		assertEquals("[80, 75, 3, 4]", java.util.Arrays.toString(Files.readAllBytes(new File(installer.getData().getPath()).toPath())));
		assertEquals("Download complete", title(notification));
	}

	@Test
	public void aFileTheServerLacksFailsTheDownload() throws Exception {
		// Version 9 has no file in the folder, so /update/ answers 404. The notification title
		// then turns to Download failed, with no installer started.
		Notification notification = update(new Intent(app, UpdateService.class)
				.putExtra("app_name", "PhoneLinkServer_update").putExtra("file_name", "PhoneLinkServer_9.apk"));
		Phone.wait_until(() -> "Download failed".equals(title(notification)));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void cancelClosesTheUpdateDialog() throws Exception {
		AlertDialog dialog = open_with_update_dialog();
		// Cancel must dismiss the dialog once the main looper has run.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}
}
