package com.velsanex.phonelinkserver;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Bluetooth calls that the SDK of the app's time kept hidden, made through reflection.
 */
public class ClsUtils {

	/** Asks btDevice to bond through btClass's createBond() and returns what it answered. */
	public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
		Method createBondMethod = btClass.getMethod("createBond");
		// createBond takes no arguments, so invoke gets only the device, and its boolean answer
		// comes back boxed.
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}
}
