/*
 * Stand-in for Facebook's app events logger, an analytics service that can't be had here: it
 * records nothing.
 */
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
	public static void activateApp(Context context, String applicationId) {
	}
}
