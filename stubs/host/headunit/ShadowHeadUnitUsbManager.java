package headunit;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Part of the head unit's stand-in: opening the accessory plugs the app into the attached
 * HeadUnit over a live two-way link, where Robolectric's own openAccessory gives a temp file.
 */
@Implements(UsbManager.class)
public class ShadowHeadUnitUsbManager extends ShadowUsbManager {
	@Implementation
	@Override
	protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
		HeadUnit unit = HeadUnit.attached();
		return unit == null ? null : unit.connect();
	}
}
