/*
 * The manager keeps one shared byte buffer under its own lock: the reader thread appends to it,
 * and the handler's side drains it through available() and read() after each READ. write() goes
 * straight to the accessory's output stream. disable() closes the descriptor and posts
 * DISCONNECTED. Because disable() clears connected first, the reader thread's exit afterwards
 * posts no READ_EXCEPTION.
 */
package com.velsanex.phonelinkserver;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import com.velsanex.phonelinkserver.USBAccessoryManagerMessage.MessageType;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The USB accessory link to the head unit. enable() opens the attached accessory (when the app has
 * its permission) and reads it on a thread of its own into a buffer; each event is posted to the
 * handler as a USBAccessoryManagerMessage under `what`.
 */
public class USBAccessoryManager {
	private final Handler handler;
	private final int what;
	private final Context context;
	/**
	 * Created on the first log() call.
	 */
	private DebugLogcat debug_logcat = null;

	private ParcelFileDescriptor file_descriptor = null;
	private FileInputStream input_stream = null;
	private FileOutputStream output_stream = null;
	/**
	 * Volatile because the reader thread clears it while other threads read it through
	 * isConnected(), write() and enable().
	 */
	private volatile boolean connected = false;
	/**
	 * Bytes received but not yet taken by read(). The valid bytes always sit at the front and
	 * buffer_len counts them. Both fields are guarded by this manager's lock.
	 */
	private byte[] buffer = new byte[16384];
	private int buffer_len = 0;

	public USBAccessoryManager(Handler handler, int what, Context context) {
		this.handler = handler;
		this.what = what;
		this.context = context;
	}

	/**
	 * Returns silently when already connected. It logs and returns with nothing opened when there
	 * is no accessory, no permission, or openAccessory gives null. Only the first accessory in the
	 * list is tried.
	 */
	public void enable() {
		if (connected)
			return;
		UsbManager usb_manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		UsbAccessory[] accessories = usb_manager.getAccessoryList();
		if (accessories == null || accessories.length == 0) {
			log("USBAccessoryManager: enable no accessory");
			return;
		}
		UsbAccessory accessory = accessories[0];
		if (!usb_manager.hasPermission(accessory)) {
			log("USBAccessoryManager: enable no permission for " + accessory);
			return;
		}
		file_descriptor = usb_manager.openAccessory(accessory);
		if (file_descriptor == null) {
			log("USBAccessoryManager: enable openAccessory failed");
			return;
		}
		FileDescriptor fd = file_descriptor.getFileDescriptor();
		input_stream = new FileInputStream(fd);
		output_stream = new FileOutputStream(fd);
		// Set before READY is posted and before the thread starts, so the end-of-loop check in
		// read_loop sees a live session.
		connected = true;
		post(MessageType.READY);
		new Thread() {
			@Override
			public void run() {
				read_loop(input_stream);
			}
		}.start();
	}

	private void read_loop(FileInputStream in) {
		byte[] packet = new byte[4096];
		try {
			while (true) {
				int len = in.read(packet);
				// A negative count means end of stream, which ends the loop the same way an
				// IOException does.
				if (len < 0)
					break;
				synchronized (this) {
					if (buffer_len + len > buffer.length) {
						// Grows to at least double. With 15000 bytes held and a 4096-byte packet,
						// 19096 exceeds 16384, so the new size is max(32768, 19096) = 32768.
						byte[] bigger = new byte[Math.max(buffer.length * 2, buffer_len + len)];
						System.arraycopy(buffer, 0, bigger, 0, buffer_len);
						buffer = bigger;
					}
					System.arraycopy(packet, 0, buffer, buffer_len, len);
					buffer_len += len;
				}
				// One READ goes out per packet, so a READ can arrive after an earlier read()
				// already drained the buffer; check available().
				post(MessageType.READ);
			}
		} catch (IOException e) {
			log("USBAccessoryManager: read IOException " + e.getMessage());
		}
		if (connected) {
			connected = false;
			post(MessageType.READ_EXCEPTION);
		}
	}

	public void disable(Context context) {
		if (!connected)
			return;
		connected = false;
		try {
			file_descriptor.close();
		} catch (IOException e) {
			log("USBAccessoryManager: disable IOException " + e.getMessage());
		}
		post(MessageType.DISCONNECTED);
	}

	public boolean isConnected() {
		return connected;
	}

	public synchronized int available() {
		return buffer_len;
	}

	/**
	 * Copies up to data.length bytes from the front and shifts the rest down. With 10 bytes held
	 * and a 4-byte array, it returns 4 and 6 bytes move to the front. It returns 0 when the buffer
	 * is empty.
	 */
	public synchronized int read(byte[] data) {
		int len = Math.min(data.length, buffer_len);
		System.arraycopy(buffer, 0, data, 0, len);
		System.arraycopy(buffer, len, buffer, 0, buffer_len - len);
		buffer_len -= len;
		return len;
	}

	public void write(byte[] data) {
		// Drops null or empty data and anything sent while disconnected. A write failure is
		// logged, not thrown.
		if (!connected || data == null || data.length == 0)
			return;
		try {
			// Locking the stream keeps writes from different threads from interleaving.
			synchronized (output_stream) {
				output_stream.write(data);
			}
		} catch (IOException e) {
			log("USBAccessoryManager: write IOException " + e.getMessage());
		}
	}

	private void post(MessageType type) {
		handler.obtainMessage(what, new USBAccessoryManagerMessage(type)).sendToTarget();
	}

	public void log(String s) {
		if (debug_logcat == null) {
			debug_logcat = new DebugLogcat();
		}
		debug_logcat.log(s);
	}
}
