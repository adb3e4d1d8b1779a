/*
 * Sets up in-app purchasing for the app. On creation it has DBHelper populate the stored Google
 * purchase status, then fetches the shared SolsavioPurchasingHelper and initializes it. On
 * destruction it releases the helper and DBHelper before the base class tears down. The activity
 * also acts as the helper's IPurchaseableActivity: it forwards purchase success and failure back
 * into the helper and sends activity results to the helper first.
 */
package com.solsavio.campinglistfrgoog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solsavio.campinglistfrgoog.db.DBHelper;
import com.solsavio.campinglistfrgoog.iap.IPurchaseableActivity;
import com.solsavio.campinglistfrgoog.iap.SolsavioPurchasingHelper;

public class MainActivity extends Activity implements IPurchaseableActivity {

	private SolsavioPurchasingHelper solsavioPurchasingHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the helper is fetched, so the status is already populated when
		// initializeFirstTime starts.
		DBHelper.getDBHelper(this).populateGoogleIAPPurchaseStatus();
		solsavioPurchasingHelper = SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this);
		solsavioPurchasingHelper.initializeFirstTime();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A true return means the helper consumed the result, and only a false one reaches the
		// base Activity.
		if (!solsavioPurchasingHelper.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		solsavioPurchasingHelper.destroy();
		DBHelper.cleanup();
		super.onDestroy();
	}

	// The helper has already recorded the purchase.
	public void onUserPreviouslyBoughtUpgrade() {
	}

	public void onPurchaseSuccess() {
		solsavioPurchasingHelper.invokeOnPurchaseSuccess();
	}

	public void onPurchaseFail() {
		solsavioPurchasingHelper.invokeOnPurchaseFailed();
	}

	public Activity getActivity() {
		return this;
	}
}
