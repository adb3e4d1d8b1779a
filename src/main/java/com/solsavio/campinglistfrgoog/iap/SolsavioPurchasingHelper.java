/*
 * Wraps in-app billing for a single upgrade item behind one process-wide instance, rebound to
 * whichever IPurchaseableActivity last asked for it. Setup creates an IabHelper, starts it
 * asynchronously, and tracks progress in the shared Constants.GOOGLE_IAP_STATUS: 2 once setup
 * succeeds, 3 on any failure, and 1 once a purchase is recorded. invokePurchaseOption asks the
 * user, and displayPurchaseOption then launches the flow. The host activity must forward its
 * onActivityResult here so the result can reach mPurchaseFinishedListener. Items that are already
 * owned or newly bought and carry the expected payload are written to the database and reported
 * back to the activity, and destroy disposes the helper so late callbacks are ignored.
 */
package com.solsavio.campinglistfrgoog.iap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.solsavio.campinglistfrgoog.R;
import com.solsavio.campinglistfrgoog.constants.Constants;
import com.solsavio.campinglistfrgoog.db.DBHelper;
import com.solsavio.campinglistfrgoog.googleiap.IabHelper;
import com.solsavio.campinglistfrgoog.googleiap.IabResult;
import com.solsavio.campinglistfrgoog.googleiap.Inventory;
import com.solsavio.campinglistfrgoog.googleiap.Purchase;
import com.solsavio.campinglistfrgoog.utility.GeneralUtility;

public class SolsavioPurchasingHelper {
	
	/**
	 * Shared instance, created on the first call to the one-argument getter and kept for the life
	 * of the process.
	 */
	private static SolsavioPurchasingHelper solsavioPurchasingHelper = null;
	private IPurchaseableActivity purchaseableActivity = null;
	private SolsavioPurchasingHelper(IPurchaseableActivity purchaseableActivity){
		this.purchaseableActivity = purchaseableActivity;
	}
	
	/**
	 * Rebinds the shared instance to the caller on every call so callbacks and dialogs go to the
	 * latest activity; mHelper and the setup status carry over unchanged.
	 */
	public static SolsavioPurchasingHelper getSolsavioPurchasingHelper(IPurchaseableActivity purchaseableActivity){
		if (solsavioPurchasingHelper == null) {
			solsavioPurchasingHelper = new SolsavioPurchasingHelper(purchaseableActivity);
			// Runs on first creation only; the value set here is the key later passed to
			// IabHelper.
			if (!GeneralUtility.isValid(Constants.DOODLY_APP)) {
				// Google Play license public key
				Constants.DOODLY_APP = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
			}
		} else {
			solsavioPurchasingHelper.purchaseableActivity = purchaseableActivity;
		}
		
		return solsavioPurchasingHelper;
	}
	
	/**
	 * Returns null until the one-argument overload has run at least once.
	 */
	public static SolsavioPurchasingHelper getSolsavioPurchasingHelper(){
		return solsavioPurchasingHelper;
	}

	/**
	 * Null before setup and again after destroy; every listener checks it so callbacks arriving
	 * after disposal are dropped.
	 */
	private IabHelper mHelper = null;
	
	
	/**
	 * Skips setup when status is 1 or a helper already exists, so repeated calls start at most one
	 * setup. Unlike initialize, a successful setup goes on to query owned items, which can restore
	 * an earlier upgrade.
	 */
	public void initializeFirstTime() {
		if (Constants.GOOGLE_IAP_STATUS != 1
				&& mHelper == null) {
			try {
				mHelper = new IabHelper(purchaseableActivity.getActivity(), Constants.DOODLY_APP);
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						Log.d("uc_google_iap", "Setup finished.");

						if (!result.isSuccess()) {
							// There was a problem.
							Constants.GOOGLE_IAP_STATUS = 3;
						} else {
							// Status 2 is the only state in which displayPurchaseOption launches a
							// purchase flow.
							Constants.GOOGLE_IAP_STATUS = 2;
							// Have we been disposed of in the meantime? If so, quit.
							if (mHelper == null){ 
								return;
							}
							
							// IAB is fully set up. Now, let's get an inventory of stuff we own.
							Log.d("uc_google_iap", "Setup successful. Querying inventory.");
							// Results arrive in mGotInventoryListener below.
							mHelper.queryInventoryAsync(false, mGotInventoryListener);
						}
					}
				});
			} catch (Throwable t) {
				Constants.GOOGLE_IAP_STATUS = 3;
			}
		}
	}

	/**
	 * Same setup as initializeFirstTime but without the inventory query; invokePurchaseOption
	 * calls it just before asking the user.
	 */
	public void initialize() {
		if (Constants.GOOGLE_IAP_STATUS != 1
				&& mHelper == null) {
			try {
				mHelper = new IabHelper(purchaseableActivity.getActivity(), Constants.DOODLY_APP);
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						Log.d("uc_google_iap", "Setup finished.");

						if (!result.isSuccess()) {
							// There was a problem.
							Constants.GOOGLE_IAP_STATUS = 3;
						} else {
							Constants.GOOGLE_IAP_STATUS = 2;
						}
					}
				});
			} catch (Throwable t) {
				Constants.GOOGLE_IAP_STATUS = 3;
			}
		}
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Records and reports the upgrade only when it is owned with the expected payload; a null
		// purchase fails verifyDeveloperPayload, so an item not owned ends here quietly.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			try {
				
				Log.d("uc_google_iap", "Query inventory finished.");
	
				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) return;
		
				// Is it a failure?
				if (result.isFailure()) {
					Log.e("uc_google_iap", "**** Failed to query inventory : " + result);
					Constants.GOOGLE_IAP_STATUS = 3;
					return;
				}

				Log.d("uc_google_iap", "Query inventory was successful.");
				
				// Google App Items
				Purchase premiumPurchase = inventory.getPurchase("com.solsavio.campinglistfrgoog.google.unlt");
				if (verifyDeveloperPayload(premiumPurchase)) {
					Log.d("uc_google_iap", "User has purchased upgrade.");
					recordPurchase(premiumPurchase);
					if (purchaseableActivity != null) {
						purchaseableActivity.onUserPreviouslyBoughtUpgrade();
					}
				}
				
			} catch (Throwable t) {
				// Any exception while handling the inventory marks status 3.
				Constants.GOOGLE_IAP_STATUS = 3;
			}
		}
	};

	
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    // Every failure path (failed result, payload mismatch or an exception) reports
	    // onPurchaseFail. Success is reported only for the upgrade item, and any other item ends
	    // after logging.
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	    	try {
	    		
		        Log.d("uc_google_iap", "Purchase finished: " + result + ", purchase: " + purchase);
	
				// if we were disposed of in the meantime, quit.
				if (mHelper == null) return;
	
				if (result.isFailure()) {
					Log.d("uc_google_iap", "Error purchasing: " + result);
					if (purchaseableActivity != null) {
						purchaseableActivity.onPurchaseFail();
					}
					return;
				}
				if (!verifyDeveloperPayload(purchase)) {
					Log.d("uc_google_iap", "Error purchasing. Authenticity verification failed.");
					if (purchaseableActivity != null) {
						purchaseableActivity.onPurchaseFail();
					}
					return;
				}
	
				Log.d("uc_google_iap", "Purchase successful.");
				
				// recordPurchase sets status 1 before onPurchaseSuccess runs, so later setup and
				// purchase prompts are skipped.
				if (purchase.getSku().equals("com.solsavio.campinglistfrgoog.google.unlt")) {
					// bought the premium upgrade!
					// Google App Item
					recordPurchase(purchase);
					Log.d("uc_google_iap", "Purchase is premium upgrade. Congratulating user.");
                    if (purchaseableActivity != null) {
						purchaseableActivity.onPurchaseSuccess();
					}
				}
				
			} catch (Throwable t) {
				if (purchaseableActivity != null) {
					purchaseableActivity.onPurchaseFail();
				}
			}
	    }
	};

	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p) {
	    // Accepts a purchase only when it exists and its payload equals exactly the string
	    // displayPurchaseOption passes when launching; a null or invalid payload returns false.
	    String payload = null;
	    if (p != null) {
	    	payload = p.getDeveloperPayload();
		    if (GeneralUtility.isValid(payload)) {
		    	return "com.solsavio.campinglistfrgoog.goog".equals(payload);
		    } else {
		    	return false;
		    }
	    } else {
	    	return false;
    	}
	}
	
	/**
	 * Launches the flow only in status 2. In any other state, including 1 after a recorded
	 * purchase, it shows the unavailable dialog instead.
	 */
	public void displayPurchaseOption() {
		if (Constants.GOOGLE_IAP_STATUS == 2) {
			try {
				Log.d("uc_google_iap", "Launching purchase flow for upgrade.");
				// The request code and payload given here come back through onActivityResult, and
				// the payload is checked by verifyDeveloperPayload.
				mHelper.launchPurchaseFlow(
						purchaseableActivity.getActivity(),
						"com.solsavio.campinglistfrgoog.google.unlt",
						146,
						mPurchaseFinishedListener,
						"com.solsavio.campinglistfrgoog.goog"
				);
			} catch (Throwable t) {
				if (purchaseableActivity != null) {
					purchaseableActivity.onPurchaseFail();
				}
			}
		} else {
			new AlertDialog.Builder(purchaseableActivity.getActivity())
			.setTitle(R.string.unlockmoretemplatesunavailabletitle)
			.setMessage(purchaseableActivity.getActivity().getResources().getText(R.string.unlockmoretemplatesunavailabletext))
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setPositiveButton(android.R.string.ok, null)
			.show();
		}
	}
	
	public void invokePurchaseOption() {
		// Does nothing once status is 1. Setup is asynchronous, so a Yes tapped before it finishes
		// reaches displayPurchaseOption with status not yet 2 and shows the unavailable dialog.
		if (Constants.GOOGLE_IAP_STATUS != 1) {
			initialize();
			new AlertDialog.Builder(purchaseableActivity.getActivity())
		    .setTitle(R.string.upgradeoptiontitle)
		    .setMessage(purchaseableActivity.getActivity().getResources().getText(R.string.generalupgradeoptiontext))
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		            displayPurchaseOption();
		        }})
		    .setNegativeButton(android.R.string.no, null).show();
		}
	}
	public void invokeOnPurchaseSuccess() {
	}

	public void invokeOnPurchaseFailed() {
		// Uses the activity bound by the latest getSolsavioPurchasingHelper call.
		new AlertDialog.Builder(purchaseableActivity.getActivity())
		.setTitle(R.string.unlockmoretemplatesfailedpurchasetitle)
		.setMessage(purchaseableActivity.getActivity().getResources().getText(R.string.unlockmoretemplatesfailedpurchasetext))
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setPositiveButton(android.R.string.ok, null)
		.show();
	}

	private void recordPurchase(Purchase purchase) {
		long purchasedTime = purchase.getPurchaseTime();
		String orderId = purchase.getOrderId();
		// Stores the order id and purchase time joined by a comma; for example, order "X1" at time
		// 1500 gives "X1,1500".
		String purchaseRecord = new StringBuilder().append(orderId).append(",").append(purchasedTime).toString();
		// Status 1 marks the upgrade as owned for the rest of the process, which stops further
		// setup and purchase prompts.
		Constants.GOOGLE_IAP_STATUS = 1;
		DBHelper.getDBHelper(purchaseableActivity.getActivity()).insertGoogleIAPPurchaseRecord(purchaseRecord);
	}
	
	/**
	 * Returns true only when mHelper exists and claims the result, so the caller can handle other
	 * results itself. Exceptions are swallowed and yield false.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean result = false;
		try {
			Log.d("uc_google_iap", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	        if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
	        	Log.d("uc_google_iap", "onActivityResult handled by IABUtil.");
	        	result = true;
	        }
		} catch (Throwable t) { }
        return result;
	}

	/**
	 * Clearing mHelper makes pending listeners quit on their null check; a second call does
	 * nothing. Afterwards initialize can create a new helper unless status is 1.
	 */
	public void destroy() {
		try {
	        Log.d("uc_google_iap", "Destroying helper.");
	        if (mHelper != null) {
				mHelper.dispose();
				mHelper = null;
			}
		} catch (Throwable t) { }
	}
}
