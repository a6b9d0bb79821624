package headunit;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the car head unit, a device: it attaches itself to the phone as a USB accessory,
 * holds the other end of the link, writes packets in the layout of stubs/native/phonelinkRFB.c and
 * collects the packets the app sends. Waiting for a packet runs the app's main looper meanwhile.
 */
public class HeadUnit {
	public static final int PHONE_INFO = 0x81;
	public static final int PHONE_DISPLAY_INFO = 0x82;
	public static final int PHONE_TIME = 0x83;
	public static final int PHONE_AUTH_RESULT = 0x84;
	public static final int PHONE_SERVER_RESULT = 0x85;
	public static final int PHONE_CONTROL_SHOW = 0x86;
	public static final int PHONE_CONTROL_KEY = 0x87;
	public static final int PHONE_SCREEN_ON_OFF = 0x88;
	public static final int PHONE_DATA = 0x89;
	public static final int PHONE_ROTATION = 0x8A;
	public static final int PHONE_FRAME = 0x8B;

	/** The phone ends of every link, kept so that no collector closes a descriptor the app holds. */
	private static final List<SocketChannel> phone_ends = new ArrayList<>();
	private static HeadUnit attached;

	private SocketChannel link;
	private final List<Packet> received = new ArrayList<>();

	public static class Packet {
		public final int code;
		public final byte[] payload;

		Packet(int code, byte[] payload) {
			this.code = code;
			this.payload = payload;
		}

		public String text() {
			return new String(payload, StandardCharsets.UTF_8);
		}

		@Override
		public String toString() {
			return String.format("0x%02X %s", code, code == PHONE_FRAME ? "(" + payload.length + " bytes)" : "\"" + text() + "\"");
		}
	}

	/** Plugs a new head unit into the phone, with the app's permission to use it. */
	public static HeadUnit attach(Context context) {
		UsbAccessory accessory = new UsbAccessory("Velsanex", "PhoneLinkBox", "PhoneLink head unit", "1.0",
				"http://vendor.example/", "0001");
		UsbManager usb_manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		shadowOf(usb_manager).setAttachedUsbAccessory(accessory);
		shadowOf(usb_manager).grantPermission(accessory);
		attached = new HeadUnit();
		return attached;
	}

	static HeadUnit attached() {
		return attached;
	}

	/** Opens the link: the phone's end goes to the app, this unit reads the other. */
	synchronized ParcelFileDescriptor connect() {
		try {
			Path path = Files.createTempDirectory("headunit").resolve("link");
			UnixDomainSocketAddress address = UnixDomainSocketAddress.of(path);
			ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
			server.bind(address);
			SocketChannel phone_end = SocketChannel.open(address);
			link = server.accept();
			server.close();
			Files.delete(path);
			synchronized (phone_ends) {
				phone_ends.add(phone_end);
			}
			Field fd = phone_end.getClass().getDeclaredField("fd");
			fd.setAccessible(true);
			final SocketChannel unit_end = link;
			new Thread(() -> read_loop(unit_end), "HeadUnit").start();
			return new ParcelFileDescriptor((FileDescriptor) fd.get(phone_end));
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException("head unit link", e);
		}
	}

	private void read_loop(SocketChannel channel) {
		ByteBuffer in = ByteBuffer.allocate(65536);
		try {
			while (channel.read(in) >= 0) {
				in.flip();
				while (in.remaining() >= 5) {
					in.mark();
					if ((in.get() & 0xFF) != 0xFD)
						continue;
					int code = in.get() & 0xFF;
					int len = in.getShort() & 0xFFFF;
					if (in.remaining() < len + 1) {
						in.reset();
						break;
					}
					byte[] payload = new byte[len];
					in.get(payload);
					if ((in.get() & 0xFF) != 0xFE)
						continue;
					synchronized (received) {
						received.add(new Packet(code, payload));
					}
				}
				in.compact();
			}
		} catch (IOException e) {
			// the link was closed
		}
	}

	/** Sends a packet whose payload is text fields, each "N=value" with N an F_GET_STR_* index. */
	public void send(int code, String... fields) {
		send_bytes(code, String.join("\n", fields).getBytes(StandardCharsets.UTF_8));
	}

	public void send_bytes(int code, byte[] payload) {
		ByteBuffer out = ByteBuffer.allocate(payload.length + 5);
		out.put((byte) 0xFD).put((byte) code).putShort((short) payload.length).put(payload).put((byte) 0xFE);
		out.flip();
		try {
			while (out.hasRemaining())
				link.write(out);
		} catch (IOException e) {
			throw new IllegalStateException("head unit send", e);
		}
	}

	/** Every packet the app sent so far, oldest first. */
	public List<Packet> received() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	/** Waits up to five seconds for the first packet with the code, running the main looper. */
	public Packet await(int code) {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Packet packet : received())
				if (packet.code == code)
					return packet;
			sleep(20);
		}
		return null;
	}

	/** Runs the main looper for a while so that the app answers what it was sent. */
	public static void run_for(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** Unplugs: the app's end reads the end of the link. */
	public void unplug() {
		try {
			link.close();
		} catch (IOException e) {
			throw new IllegalStateException("head unit unplug", e);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
