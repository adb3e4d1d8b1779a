/*
 * Stand-in for Google Play billing, which cannot be had here and is not rebuilt. It answers as the
 * store of an unpaid user would: setup succeeds, the inventory holds no purchase and every purchase
 * flow fails, so nothing is unlocked. Only a test's own call to IabHelper.grantPurchase gives it a
 * purchase; nothing in src/main calls that.
 */
package com.solsavio.campinglistfrgoog.googleiap;

public class Inventory {

	/**
	 * Holds at most one purchase, where Google's Inventory maps every owned SKU.
	 */
	private final Purchase ownedPurchase;

	Inventory(Purchase ownedPurchase) {
		this.ownedPurchase = ownedPurchase;
	}

	public Purchase getPurchase(String sku) {
		return ownedPurchase != null && ownedPurchase.getSku().equals(sku) ? ownedPurchase : null;
	}
}
