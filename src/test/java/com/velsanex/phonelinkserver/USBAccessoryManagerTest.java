/*
 * Checks one case of USBAccessoryManager: with a head unit attached but the app's permission to it
 * revoked, enable() leaves the manager unconnected and no message with what 0 waits on the
 * handler.
 */
package com.velsanex.phonelinkserver;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import headunit.HeadUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class USBAccessoryManagerTest {
	@Test
	public void withoutPermissionTheAccessoryStaysClosed() {
		Application app = RuntimeEnvironment.getApplication();
		HeadUnit.attach(app);
		UsbManager usb_manager = (UsbManager) app.getSystemService(Application.USB_SERVICE);
		// The only accessory in the list is the one attach just set.
		shadowOf(usb_manager).revokePermission(usb_manager.getAccessoryList()[0], app.getPackageName());
		Handler handler = new Handler(Looper.getMainLooper());
		USBAccessoryManager manager = new USBAccessoryManager(handler, 0, app);
		manager.enable();
		assertFalse(manager.isConnected());
		assertFalse(handler.hasMessages(0));
	}
}
