/*
 * Stand-in for Google Play billing, which cannot be had here and is not rebuilt. It answers as the
 * store of an unpaid user would: setup succeeds, the inventory holds no purchase and every purchase
 * flow fails, so nothing is unlocked. Only a test's own call to IabHelper.grantPurchase gives it a
 * purchase; nothing in src/main calls that.
 */
package com.solsavio.campinglistfrgoog.googleiap;

public class Purchase {

	private final String sku;
	private final String orderId;
	private final long purchaseTime;
	private final String developerPayload;

	/**
	 * Takes the fields directly, where Google's Purchase parses them from the store's signed JSON.
	 */
	public Purchase(String sku, String orderId, long purchaseTime, String developerPayload) {
		this.sku = sku;
		this.orderId = orderId;
		this.purchaseTime = purchaseTime;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
