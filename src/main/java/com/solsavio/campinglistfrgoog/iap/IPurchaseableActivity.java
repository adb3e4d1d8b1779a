/*
 * Callbacks and the host Activity a screen supplies to take part in upgrade purchases.
 */
package com.solsavio.campinglistfrgoog.iap;

import android.app.Activity;

public interface IPurchaseableActivity {
	void onUserPreviouslyBoughtUpgrade();
	void onPurchaseSuccess();
	void onPurchaseFail();
	Activity getActivity();
}
