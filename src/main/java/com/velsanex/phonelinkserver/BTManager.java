/*
 * Switches the device Bluetooth adapter on and off for the app, starts pairing with a device by
 * address, and reads the adapter's own address. It remembers whether it was this class that turned
 * Bluetooth on, so disable can leave a user-enabled adapter alone. Switching is gated on
 * Config.CONTROL_BT. enable is meant to run before disable, because disable reads the flag that
 * enable sets.
 */
package com.velsanex.phonelinkserver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class BTManager {
	
	/**
	 * True only when the last enable call found the adapter off and switched it on. It is false by
	 * default, so disable without a prior enable closes Bluetooth only under
	 * Config.BT_ALWAYS_CLOSE.
	 */
	private boolean last_BT_enabled;
	BluetoothAdapter bluetoothAdapter = null;
	private DebugLogcat debug_logcat = null;
	
	public BTManager(Context context) {
		log("BTManager: BTManager");
		// getDefaultAdapter returns null on hardware without Bluetooth, which is why each method
		// checks for null.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	public void enable() {
		if (Config.CONTROL_BT) {
			if (bluetoothAdapter != null) {
				if (!bluetoothAdapter.isEnabled()) {//蓝牙不可用
					last_BT_enabled = true;
					bluetoothAdapter.enable();
				} else {
					last_BT_enabled = false;
				}
			}
		}
	}
	
	public void disable() {
		if (Config.CONTROL_BT) {
			log("BT disable --:" + last_BT_enabled);
			// Example: enable found the adapter off (flag true) and both Config flags are false,
			// so Bluetooth is closed. BT_NOT_CLOSE set to true stops the close in every case.
			if ((Config.BT_ALWAYS_CLOSE || last_BT_enabled) && !Config.BT_NOT_CLOSE
					&& bluetoothAdapter != null) {//如果蓝牙是由本程序打开的，关闭
				bluetoothAdapter.disable();
			}
		}
	}
	
	public void log(String s) {
		if (debug_logcat == null) {
			debug_logcat = new DebugLogcat();
		}
		debug_logcat.log(s);
	}
	
	public boolean pair(String strAddr, String strPsw) { 
		boolean result = false; 
		if(bluetoothAdapter != null) { 
			if(!BluetoothAdapter.checkBluetoothAddress(strAddr))// 检查蓝牙地址是否有效 
			{ 
				log( "devAdd un effient!"); 
			} 
			else { 
					
				BluetoothDevice device = bluetoothAdapter.getRemoteDevice(strAddr); 
				// Returns true only when a bond request was issued without an exception. An
				// invalid address, an existing bond or a missing adapter all give false.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) { 
					try { 
						log("NOT BOND_BONDED"); 
						ClsUtils.createBond(device.getClass(), device); 
						result = true; 
					} catch (Exception e) { 
						log("pair Exception:" + e.getMessage()); 
					} 
				} else { 
					log("HAS BOND_BONDED"); 
				}
			}
		} 
		return result; 
	} 
	
	public String get_BT_mac() {
		String m_szBTMAC = "n";
		int counter;
		if (bluetoothAdapter != null) {
			// Retries getAddress up to six times back to back with no delay. It returns "n" when
			// there is no adapter, and null if all six reads are null.
			for (counter = 0;counter < 6; counter++) {
				log("get_BT_mac counter:" + String.valueOf(counter));
				m_szBTMAC = bluetoothAdapter.getAddress(); 
				if (m_szBTMAC != null)
					break;
			}
		}
		log("BTManager: BTManager m_szBTMAC = " + m_szBTMAC);
		return m_szBTMAC;
	}
}
