/* Stand-in for Google Play Billing (com.android.billingclient:billing 3.x): only the members PremiumManager calls. */
package com.android.billingclient.api;

public class BillingResult {
	private final int responseCode;

	BillingResult(int responseCode) {
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
