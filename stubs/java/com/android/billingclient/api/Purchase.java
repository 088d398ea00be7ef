/* Stand-in for Google Play Billing (com.android.billingclient:billing 3.x): only the members PremiumManager calls. */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
	private final String sku;
	boolean acknowledged;

	public interface PurchaseState {
		int PURCHASED = 1;
	}

	Purchase(String sku) {
		this.sku = sku;
	}

	public int getPurchaseState() {
		return PurchaseState.PURCHASED;
	}

	public String getSku() {
		return sku;
	}

	public boolean isAcknowledged() {
		return acknowledged;
	}

	public String getPurchaseToken() {
		return "token-" + sku;
	}

	public static class PurchasesResult {
		private final List<Purchase> purchases;

		PurchasesResult(List<Purchase> purchases) {
			this.purchases = purchases;
		}

		public List<Purchase> getPurchasesList() {
			return purchases;
		}
	}
}
