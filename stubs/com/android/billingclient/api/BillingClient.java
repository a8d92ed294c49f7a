// Stand-in for Google Play billing (not served here): only the members BillingProvider calls.
// It answers unpaid: setup succeeds and every asked SKU is offered, but no purchase exists and the purchase
// flow answers that the user cancelled, unless a test has called recordPurchase for that SKU.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient
{
	public static class BillingResponseCode
	{
		public static final int USER_CANCELED = 1;
		public static final int OK = 0;
	}

	public static class SkuType
	{
		public static final String INAPP = "inapp";
	}

	private static final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

	/** Only a test's own call records a purchase. */
	public static void recordPurchase(String sku)
	{
		purchases.put(sku, new Purchase(sku));
	}

	public static void clearPurchases()
	{
		purchases.clear();
	}

	private PurchasesUpdatedListener listener;

	public static Builder newBuilder(Context context) { return new Builder(); }

	public static class Builder
	{
		private final BillingClient client = new BillingClient();

		public Builder setListener(PurchasesUpdatedListener listener) { client.listener = listener; return this; }

		public Builder enablePendingPurchases() { return this; }

		public BillingClient build() { return client; }
	}

	private static BillingResult result(int code)
	{
		return new BillingResult(code, code == BillingResponseCode.OK ? "" : "User cancelled");
	}

	/**
	 * Calls back at once on the caller's thread with OK, unlike the real client, which binds to
	 * the Play service and answers later.
	 */
	public void startConnection(BillingClientStateListener stateListener)
	{
		stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
	}

	public void endConnection() {}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener)
	{
		List<SkuDetails> details = new ArrayList<SkuDetails>();
		for (String sku : params.skus)
			details.add(new SkuDetails(sku));
		responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
	}

	public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener)
	{
		responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<Purchase>(purchases.values()));
	}

	/**
	 * Opens no purchase screen, unlike the real client: it reports the result to the listener
	 * before returning, as cancelled unless a purchase was recorded for that SKU.
	 */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
	{
		Purchase purchase = purchases.get(params.skuDetails.getSku());
		BillingResult answer = result(purchase == null ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK);
		List<Purchase> bought = new ArrayList<Purchase>();
		if (purchase != null)
			bought.add(purchase);
		listener.onPurchasesUpdated(answer, bought);
		return answer;
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener)
	{
		for (Purchase purchase : purchases.values())
			if (purchase.getPurchaseToken().equals(params.purchaseToken))
				purchase.acknowledged = true;
		responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
	}
}
