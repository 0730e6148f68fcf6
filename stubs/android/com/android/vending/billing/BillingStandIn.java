/*
 * Stand-in for Google Play billing, which is not rebuilt here. Asked to buy a product id it
 * answers paid or unpaid: unpaid, unless a test's own call to setPaidForTest has set it to paid.
 */
package com.android.vending.billing;

import android.content.Context;

public class BillingStandIn {
	private static boolean sPaid = false;

	/** For tests only. */
	public static void setPaidForTest(boolean paid) {
		sPaid = paid;
	}

	/** @return true when the purchase of productId was paid */
	public static boolean purchase(Context context, String productId) {
		return sPaid;
	}
}
