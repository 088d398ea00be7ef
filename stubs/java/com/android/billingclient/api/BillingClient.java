/* Stand-in for Google Play Billing (com.android.billingclient:billing 3.x): only the members PremiumManager calls. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * No store is reached: the client is ready at once and answers unpaid. It owns no purchase and a
 * purchase flow ends without one, unless a test has called {@link #addTestPurchase(String)}.
 */
public class BillingClient {
	private static final List<Purchase> testPurchases = new ArrayList<>();
	private final PurchasesUpdatedListener listener;
	private boolean ready;

	public interface SkuType {
		String INAPP = "inapp";
	}

	public interface BillingResponseCode {
		int OK = 0;
		int USER_CANCELED = 1;
	}

	/** Only for tests: the store reports this product as bought from now on. */
	public static void addTestPurchase(String sku) {
		testPurchases.add(new Purchase(sku));
	}

	/** Only for tests: forgets the purchases given by {@link #addTestPurchase(String)}. */
	public static void clearTestPurchases() {
		testPurchases.clear();
	}

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder enablePendingPurchases() {
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	public void startConnection(BillingClientStateListener stateListener) {
		ready = true;
		stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
	}

	public boolean isReady() {
		return ready;
	}

	public void endConnection() {
		ready = false;
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		return new Purchase.PurchasesResult(new ArrayList<>(testPurchases));
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
		for (Purchase purchase : testPurchases)
			if (purchase.getPurchaseToken().equals(params.getPurchaseToken()))
				purchase.acknowledged = true;
		responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
		List<SkuDetails> details = new ArrayList<>();
		for (String sku : params.getSkusList())
			details.add(new SkuDetails(sku));
		responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		List<Purchase> bought = new ArrayList<>();
		for (Purchase purchase : testPurchases)
			if (purchase.getSku().equals(params.getSkuDetails().getSku()))
				bought.add(purchase);
		BillingResult result = new BillingResult(bought.isEmpty() ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK);
		listener.onPurchasesUpdated(result, bought.isEmpty() ? null : Collections.unmodifiableList(bought));
		return result;
	}
}
