// Stand-in for Google Play billing (not served here): only the members BillingProvider calls.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase
{
	public static class PurchaseState
	{
		public static final int PURCHASED = 1;
	}

	private final String sku;
	boolean acknowledged;

	Purchase(String sku)
	{
		this.sku = sku;
	}

	public List<String> getSkus() { return Collections.singletonList(sku); }

	/**
	 * Every purchase reports PURCHASED here; the real class can also report PENDING.
	 */
	public int getPurchaseState() { return PurchaseState.PURCHASED; }

	public boolean isAcknowledged() { return acknowledged; }

	public String getPurchaseToken() { return "token-" + sku; }

	public String getPackageName() { return "uk.co.ralnetix.tides"; }
}
