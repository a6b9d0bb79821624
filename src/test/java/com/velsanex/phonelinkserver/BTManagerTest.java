/*
 * Each test sets the static Config switches, and the adapter state comes from Robolectric's
 * shadow, so no real hardware is touched.
 */
package com.velsanex.phonelinkserver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BTManagerTest {
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * Config's switches are static, so they are reset after every test to keep them from leaking
	 * into later tests.
	 */
	@After
	public void restore_build_switches() {
		Config.CONTROL_BT = false;
		Config.BT_NOT_CLOSE = false;
	}

	/** Runs a session's enable and disable with the adapter on or off before it; returns whether it ends on. */
	private boolean session(boolean on_before) {
		shadowOf(adapter).setEnabled(on_before);
		BTManager manager = new BTManager(RuntimeEnvironment.getApplication());
		manager.enable();
		// When CONTROL_BT is on, enable must leave the adapter on whatever its state before.
		assertTrue(!Config.CONTROL_BT || adapter.isEnabled());
		manager.disable();
		return adapter.isEnabled();
	}

	@Test
	public void closesOnlyWhatItOpened() {
		Config.CONTROL_BT = true;
		assertFalse(session(false));
		assertTrue(session(true));
	}

	@Test
	public void btNotCloseLeavesTheAdapterOn() {
		Config.CONTROL_BT = true;
		Config.BT_NOT_CLOSE = true;
		// BT_NOT_CLOSE wins even when the session is the one that switched the adapter on.
		assertTrue(session(false));
	}
}
