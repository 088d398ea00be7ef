/*
 * Callback that receives the premium state after a billing check or a purchase update.
 */
package com.selravo.notfall.billing;

public interface PremiumListener {
	void onPremiumStatus(PremiumManager.PremiumState state);
}
