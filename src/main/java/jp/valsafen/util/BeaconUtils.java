/*
 * Static beacon checks: whether the OS level supports BLE scanning, and whether a raw
 * advertisement record carries an Apple iBeacon frame holding the app's proximity UUID.
 */
package jp.valsafen.util;

import android.os.Build;

import java.util.Locale;

import jp.valsafen.common.RBCConstants;

/**
 * ビーコン判定.
 */
public class BeaconUtils {

	/** BLEスキャンはAPI 18以上 */
	public static boolean checkOSVersionForBeacon() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	/**
	 * スキャンレコードにiBeaconフレーム(Apple 0x004C, 0x02 0x15)があり、
	 * そのProximity UUIDがRBCConstants.BEACON_UUIDならtrue.
	 */
	public static boolean checkUUID(byte[] scanRecord) {
		if (scanRecord == null) {
			return false;
		}
		// Reduces the constant to 32 lowercase hex digits, the same form String.format("%02x")
		// yields below.
		String expected = RBCConstants.BEACON_UUID.replace("-", "").toLowerCase(Locale.US);
		// AD構造を順に読む: [長さ][タイプ][データ...]
		int i = 0;
		while (i < scanRecord.length) {
			// The length byte counts the type byte plus the data, so the next structure starts at
			// i + 1 + length; example: a flags structure 02 01 06 at 0 gives end 3. A zero length
			// ends the scan, and so does a structure that would run past the array.
			int length = scanRecord[i] & 0xff;
			if (length == 0) {
				break;
			}
			int end = i + 1 + length;
			if (end > scanRecord.length) {
				break;
			}
			// タイプ0xFF(製造者固有)でAppleのiBeacon: 4C 00 02 15 + UUID(16バイト)
			if ((scanRecord[i + 1] & 0xff) == 0xff && length >= 1 + 4 + 16
					&& (scanRecord[i + 2] & 0xff) == 0x4c && (scanRecord[i + 3] & 0xff) == 0x00
					&& (scanRecord[i + 4] & 0xff) == 0x02 && (scanRecord[i + 5] & 0xff) == 0x15) {
				StringBuilder uuid = new StringBuilder();
				// Bytes i+6 to i+21 are the 16 UUID bytes after length, type, company id 4C 00 and
				// 02 15; length >= 21 puts end at least at i+22, so they lie inside the array.
				for (int j = i + 6; j < i + 22; j++) {
					uuid.append(String.format("%02x", scanRecord[j] & 0xff));
				}
				// A frame with another UUID does not stop the scan; later structures are still
				// checked.
				if (uuid.toString().equals(expected)) {
					return true;
				}
			}
			i = end;
		}
		return false;
	}
}
