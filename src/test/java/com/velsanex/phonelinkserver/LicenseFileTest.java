/*
 * The tests write PhoneLinkLicense.txt into the emulated external storage and check what
 * LicenseFile hands back. A line starting with "-" is an unused licence. Each call returns the
 * next one and rewrites its "-" to "#" in the file, keeping the CRLF endings. Once none are left,
 * the call returns the text "null".
 */
package com.velsanex.phonelinkserver;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseFileTest {
	private static final String FIRST = "0123456789abcdef0123456789ABCDEF";
	private static final String SECOND = "fedcba9876543210FEDCBA9876543210";

	@Test
	public void handsOutEachLicenceOnce() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File file = new File(Environment.getExternalStorageDirectory(), "PhoneLinkLicense.txt");
		Files.write(file.toPath(), ("-" + FIRST + "\r\n-" + SECOND + "\r\n").getBytes(StandardCharsets.US_ASCII));
		LicenseFile licences = new LicenseFile();
		assertEquals(FIRST, licences.get_one_license_string());
		assertEquals(SECOND, licences.get_one_license_string());
		// The third call finds only "#" lines, so it gets "null".
		assertEquals("null", licences.get_one_license_string());
		assertEquals("#" + FIRST + "\r\n#" + SECOND + "\r\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII));
	}

	@Test
	public void saysWhenThereIsNoFileOrNoStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Environment.getExternalStorageDirectory(), "PhoneLinkLicense.txt").delete();
		assertEquals("nofile", new LicenseFile().get_one_license_string());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals("null", new LicenseFile().get_one_license_string());
	}
}
