/* Stand-in for Google Play Billing (com.android.billingclient:billing 3.x): only the members PremiumManager calls. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(BillingResult billingResult);
	void onBillingServiceDisconnected();
}
