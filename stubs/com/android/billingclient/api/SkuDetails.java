// Stand-in for Google Play billing (not served here): only the members BillingProvider calls.
package com.android.billingclient.api;

public class SkuDetails
{
	private final String sku;

	SkuDetails(String sku)
	{
		this.sku = sku;
	}

	public String getSku() { return sku; }

	public String getTitle() { return sku + " (Tides)"; }

	public String getDescription() { return "Tide tables " + sku; }

	/**
	 * Fixed here; the library gives the store's price.
	 */
	public String getPrice() { return "£4.99"; }
}
