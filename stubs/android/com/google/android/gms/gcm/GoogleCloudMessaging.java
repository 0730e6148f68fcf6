/*
 * Stand-in for Google Cloud Messaging, which is not served as a jar. It is not the real client:
 * register() makes a registration token locally from the sender ids and the package name.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("MISSING_SENDER");
		}
		String key = String.join(",", senderIds) + ":" + mContext.getPackageName();
		return UUID.nameUUIDFromBytes(key.getBytes("UTF-8")).toString();
	}
}
