/*
 * The test drives one whole session with no assertions and writes a readable trace to standard
 * output. After the service starts, it waits for the PHONE_DISPLAY_INFO packet and answers with
 * packets of codes 2, 10 and 5, as given. It then lets the emulated head unit run for five
 * one-second steps, printing new log lines after each. At the end it lists every received packet
 * except screen frames, which are only counted, and then unplugs.
 */
package com.velsanex.phonelinkserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import headunit.HeadUnit;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import vendorserver.VendorServer;

/**
 * Starts the app on its host, Robolectric, as Android would: the vendor server's stand-in on
 * loopback (update folder target/update), the head unit's stand-in plugged in, the main screen,
 * then the service it asks for. Prints the screen, what the head unit receives and the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	/**
	 * The log lines already printed; print_log resumes from here, so each line appears once.
	 */
	private int log_lines = 0;

	@Test
	public void start() throws Exception {
		File update_folder = new File("target/update");
		update_folder.mkdirs();
		VendorServer server = new VendorServer(update_folder);
		// Must be set before the app's code builds any server address, because JsonUtils reads the
		// property on each call.
		System.setProperty("phonelink.server", server.address());
		Application app = RuntimeEnvironment.getApplication();
		HeadUnit unit = HeadUnit.attach(app);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
		System.out.println("== Main screen");
		print_views(activity.findViewById(android.R.id.content), "");

		// The service MainActivity requested is started by hand, because Robolectric only records
		// the start.
		Intent intent = shadowOf(app).getNextStartedService();
		Robolectric.buildService(ServerManager.class, intent).create().startCommand(0, 1);
		unit.await(HeadUnit.PHONE_DISPLAY_INFO);
		unit.send(2, "0=UCODE-1", "3=MID-1", "4=1.00", "5=HU-2.3", "6=CLIENT-1", "7=PLATFORM-1", "10=SYS-1");
		unit.send(10);
		unit.send(5);
		for (int second = 0; second < 5; second++) {
			HeadUnit.run_for(1000);
			print_log();
		}

		System.out.println("== The head unit received");
		int frames = 0;
		for (HeadUnit.Packet packet : unit.received()) {
			if (packet.code == HeadUnit.PHONE_FRAME)
				frames++;
			else
				System.out.println(packet);
		}
		System.out.println(frames + " screen frames");
		unit.unplug();
		HeadUnit.run_for(500);
		print_log();
		server.stop();
	}

	/**
	 * Prints one line per view: the class, the id's entry name if it has one, any text, and
	 * "(hidden)" for anything not VISIBLE. Children are indented two spaces per level.
	 */
	private void print_views(View view, String indent) {
		String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		String shown = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
		System.out.println(indent + view.getClass().getSimpleName() + id + text + shown);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print_views(((ViewGroup) view).getChildAt(i), indent + "  ");
	}

	private void print_log() {
		java.util.List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(DebugLogcat.TAG);
		// Reads only the entries past log_lines.
		for (; log_lines < items.size(); log_lines++)
			System.out.println("log: " + items.get(log_lines).msg);
	}
}
