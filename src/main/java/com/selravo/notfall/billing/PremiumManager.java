/*
 * Wraps the Play Billing client in a process-wide singleton that tracks whether the user owns
 * premium. Every public entry point goes through connectBillingClient, which builds and connects
 * the client lazily and runs a callback once setup finishes, or at once if a client already
 * exists. restorePurchases and onPurchasesUpdated pass each purchase to handlePurchase, which
 * acknowledges it and updates the shared premiumState field. Listeners then read that field.
 * purchasePremium stores its listener so that onPurchasesUpdated can report the outcome of the
 * billing flow.
 */
package com.selravo.notfall.billing;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.selravo.notfall.log.AppLog;

import java.util.ArrayList;
import java.util.List;

public class PremiumManager implements PurchasesUpdatedListener {
	private static final String TAG = PremiumManager.class.getSimpleName();
	/**
	 * Created eagerly; the private constructor keeps it the only instance.
	 */
	private static final PremiumManager INSTANCE = new PremiumManager();
	/**
	 * Null until connectBillingClient builds it, and set back to null on disconnect or by
	 * destroyBillingClient, so the next connect builds a fresh client.
	 */
	private BillingClient billingClient;
	/**
	 * Set only by purchasePremium and read only by onPurchasesUpdated.
	 */
	private PremiumListener listener = null;
	/**
	 * Reset to NO_PREMIUM on setup, on disconnect and before handling a purchase update, so
	 * matching purchases then decide its value.
	 */
	private PremiumState premiumState = PremiumState.NO_PREMIUM;

	/**
	 * PREMIUM_OLD marks ownership of one of the extension products rather than the premium
	 * product.
	 */
	public enum PremiumState {
		NO_PREMIUM, PREMIUM, PREMIUM_OLD
	}

	private interface PurchaseCallback {
		void run();
	}

	private PremiumManager() {
	}

	public static PremiumManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Queries owned in-app purchases synchronously and hands each one to handlePurchase. Without a
	 * ready client it does nothing, and premiumState keeps its value.
	 */
	private void restorePurchases() {
		if (billingClient == null || !billingClient.isReady())
			return;
		Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
		if (result != null && result.getPurchasesList() != null) {
			List<Purchase> purchases = result.getPurchasesList();
			for (Purchase purchase : purchases)
				handlePurchase(purchase);
			AppLog.info(TAG, "Purchases result: " + result.toString());
		}
	}

	/**
	 * Acknowledges a purchased item if needed and derives the premium state
	 * from its product id. Products of the old app version count as premium too.
	 */
	private void handlePurchase(Purchase purchase) {
		// Purchases in any other state are ignored completely, with no acknowledgement and no
		// state change.
		if (purchase.getPurchaseState() == 1) {
			if (!purchase.isAcknowledged()) {
				AcknowledgePurchaseParams.Builder ackBuilder = AcknowledgePurchaseParams.newBuilder();
				ackBuilder.setPurchaseToken(purchase.getPurchaseToken());
				AcknowledgePurchaseParams params = ackBuilder.build();
				// The acknowledgement result is ignored; the state below is set whether or not it
				// succeeds.
				billingClient.acknowledgePurchase(params, billingResult -> {});
			}
			// Starts from the current state, so an unknown product returns early and changes
			// nothing. With several purchases the last matching one wins: the premium product
			// followed by an extension ends as PREMIUM_OLD.
			PremiumState nextState = premiumState;
			if (purchase.getSku().equals("pass_notfallhilfe_premium"))
				nextState = PremiumState.PREMIUM;
			else if (purchase.getSku().equals("pass_notfallhilfe_extension_allergy")
					|| purchase.getSku().equals("pass_notfallhilfe_extension_cards")
					|| purchase.getSku().equals("pass_notfallhilfe_extension_family")
					|| purchase.getSku().equals("pass_notfallhilfe_extension_travel")) {
				AppLog.info(TAG, "User bought something in old app version, enable premium features");
				nextState = PremiumState.PREMIUM_OLD;
			} else
				return;
			premiumState = nextState;
		}
	}

	/**
	 * Builds a client only when none exists, and then runs the callback asynchronously after setup
	 * finishes, even when setup fails. With an existing client the callback runs immediately,
	 * without checking isReady.
	 */
	private void connectBillingClient(Context context, PurchaseCallback callback) {
		if (billingClient == null) {
			BillingClient.Builder builder = BillingClient.newBuilder(context);
			builder.enablePendingPurchases();
			// Routes results of the billing flow to onPurchasesUpdated.
			builder.setListener(this);
			billingClient = builder.build();
			billingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingServiceDisconnected() {
					// Clearing the client lets the next connectBillingClient call build and
					// connect a new one.
					billingClient = null;
					premiumState = PremiumState.NO_PREMIUM;
				}

				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					// Recomputed from scratch, so a non-zero response code skips restoring and
					// leaves NO_PREMIUM for the callback.
					premiumState = PremiumState.NO_PREMIUM;
					if (billingResult.getResponseCode() == 0)
						restorePurchases();
					premiumState = premiumState;
					callback.run();
				}
			});
		} else
			callback.run();
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		AppLog.info(TAG, "onPurchasesUpdated");
		// Only a successful update that carries a list rebuilds the state; a cancelled or failed
		// flow reports nothing to the listener.
		if (billingResult.getResponseCode() == 0 && purchases != null) {
			// Reset first, so the reported state reflects only the purchases in this update.
			premiumState = PremiumState.NO_PREMIUM;
			for (Purchase purchase : purchases) {
				handlePurchase(purchase);
			}
			PremiumState state = premiumState;
			listener.onPremiumStatus(state);
		}
	}

	/**
	 * Reports the state after a purchase query; this listener is used only for this call and is
	 * never stored in the field.
	 */
	public void checkPremium(Context context, PremiumListener listener) {
		connectBillingClient(context, () -> {
			restorePurchases();
			listener.onPremiumStatus(premiumState);
		});
	}

	/**
	 * Ends the connection and clears the client, while premiumState keeps its last value.
	 */
	public void destroyBillingClient() {
		AppLog.info(TAG, "Destroy mHelper");
		if (billingClient != null)
			billingClient.endConnection();
		billingClient = null;
	}

	/**
	 * Stores the listener, queries the details of the premium product and launches the billing
	 * flow with the first result. The outcome arrives later through onPurchasesUpdated.
	 */
	public void purchasePremium(Activity activity, PremiumListener listener) {
		this.listener = listener;
		connectBillingClient(activity, () -> {
			AppLog.info(TAG, "Premium purchase started");
			List<String> productIds = new ArrayList<>();
			productIds.add("pass_notfallhilfe_premium");
			SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
			paramsBuilder.setSkusList(productIds);
			paramsBuilder.setType("inapp");
			billingClient.querySkuDetailsAsync(paramsBuilder.build(), (billingResult, productDetails) -> {
				// A failed query or an empty details list shows a toast instead of starting the
				// flow.
				if (billingResult.getResponseCode() == 0 && productDetails != null && !productDetails.isEmpty()) {
					BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();
					flowBuilder.setSkuDetails(productDetails.get(0));
					BillingFlowParams flowParams = flowBuilder.build();
					billingClient.launchBillingFlow(activity, flowParams);
				} else
					Toast.makeText(activity, "Kaufprozess nicht m\u00f6glich.", Toast.LENGTH_LONG).show();
			});
		});
	}
}
