/*
 * Checks BeaconService and BeaconUtils.checkUUID using Robolectric's Bluetooth shadows. record
 * builds a 30-byte advertisement: a flags structure, then a manufacturer structure with a
 * little-endian company id, the 02 15 prefix, the 16 UUID bytes and five trailing bytes. The
 * service test turns RBCApplication.sBeaconEnabled on only while creating the service, then feeds
 * scan results straight into its registered callback.
 */
package jp.valsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Vibrator;

import java.nio.ByteBuffer;
import java.util.UUID;

import jp.valsafen.common.RBCConstants;
import jp.valsafen.util.BeaconUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

/** A beacon nearby opens the main screen. */
public class BeaconTest extends AppTestBase {

	/** A scan record: a flags structure, then an iBeacon frame with the given company id and UUID. */
	static byte[] record(int company, String uuid) {
		UUID u = UUID.fromString(uuid);
		// 3 bytes for the flags structure plus 27 for the second one: a length byte of 26 covering
		// type, company id, 02 15, 16 UUID bytes and 5 more.
		ByteBuffer b = ByteBuffer.allocate(3 + 27);
		b.put(new byte[] { 2, 1, 6, 26, (byte) 0xff, (byte) company, (byte) (company >> 8), 2, 0x15 });
		// ByteBuffer is big-endian by default, so the UUID bytes come out in the order of its hex
		// text, which is how checkUUID reads them.
		b.putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
		// These bytes follow the UUID inside the frame; checkUUID never reads them.
		b.put(new byte[] { 0, 1, 0, 2, (byte) 0xc5 });
		return b.array();
	}

	private static BluetoothAdapter adapter() {
		return ((BluetoothManager) context().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	@Test
	public void matchingBeaconVibratesAndOpensMainOncePerHour() {
		shadowOf(adapter()).setEnabled(true);
		RBCApplication.sBeaconEnabled = true;
		try {
			Robolectric.buildService(BeaconService.class).create();
		} finally {
			// Reset in finally so the flag does not carry into other tests even if create throws.
			RBCApplication.sBeaconEnabled = false;
		}
		assertEquals(1, shadowOf(adapter()).getLeScanCallbacks().size());
		BluetoothAdapter.LeScanCallback callback = shadowOf(adapter()).getLeScanCallbacks().iterator().next();
		BluetoothDevice device = adapter().getRemoteDevice("00:11:22:33:AA:BB");
		ShadowApplication app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());

		// An Apple frame with another UUID starts nothing.
		callback.onLeScan(device, -60, record(0x004c, "00000000-1111-2222-3333-444444444444"));
		assertNull(app.getNextStartedActivity());

		callback.onLeScan(device, -60, record(0x004c, RBCConstants.BEACON_UUID));
		// The matching UUID vibrates for 600 ms and starts the main screen.
		assertEquals(600, shadowOf((Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals(RBCMainActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

		// A second match right after the first starts nothing, since the clock has not moved an
		// hour on.
		callback.onLeScan(device, -60, record(0x004c, RBCConstants.BEACON_UUID));
		assertNull(app.getNextStartedActivity());
	}

	@Test
	public void flagOffScansNothing() {
		shadowOf(adapter()).setEnabled(true);
		Robolectric.buildService(BeaconService.class).create();
		// Without sBeaconEnabled the service registers no scan callback.
		assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void checkUuidNeedsAnAppleIBeaconFrameWithTheUuid() {
		assertTrue(BeaconUtils.checkUUID(record(0x004c, RBCConstants.BEACON_UUID)));
		// Any company id other than 0x004C fails, even with the right UUID.
		assertFalse(BeaconUtils.checkUUID(record(0x0059, RBCConstants.BEACON_UUID)));
		byte[] truncated = new byte[20];
		System.arraycopy(record(0x004c, RBCConstants.BEACON_UUID), 0, truncated, 0, 20);
		// The first 20 bytes keep the length byte 26 at index 3, so end 30 exceeds 20 and the scan
		// stops without a match.
		assertFalse(BeaconUtils.checkUUID(truncated));
		// The first length byte is 0, which ends the scan at once.
		assertFalse(BeaconUtils.checkUUID(new byte[62]));
	}
}
