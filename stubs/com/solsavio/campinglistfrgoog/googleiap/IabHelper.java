/*
 * Stand-in for Google Play billing, which cannot be had here and is not rebuilt. It answers as the
 * store of an unpaid user would: setup succeeds, the inventory holds no purchase and every purchase
 * flow fails, so nothing is unlocked. Only a test's own call to IabHelper.grantPurchase gives it a
 * purchase; nothing in src/main calls that.
 */
package com.solsavio.campinglistfrgoog.googleiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

	private static final int RESULT_OK = 0;
	private static final int RESULT_ERROR = 6;

	private static Purchase grantedPurchase = null;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** For tests only: the store then owns this purchase, as if it had been paid for; null empties it. */
	public static void grantPurchase(Purchase purchase) {
		grantedPurchase = purchase;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		// Answers at once on the caller's thread, unlike Google's IabHelper, which binds the
		// billing service and calls back later; queryInventoryAsync does the same.
		listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."),
				new Inventory(grantedPurchase));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) {
		// No store screen opens, and the result comes straight back, not through
		// handleActivityResult.
		Purchase purchase = new Inventory(grantedPurchase).getPurchase(sku);
		if (purchase != null) {
			listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Success"), purchase);
		} else {
			listener.onIabPurchaseFinished(new IabResult(RESULT_ERROR, "No store to buy " + sku + " from"), null);
		}
	}

	// The stand-in starts no store activity, so no activity result is its own.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
