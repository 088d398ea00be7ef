/* Stand-in for Google Play Billing (com.android.billingclient:billing 3.x): only the members PremiumManager calls. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
