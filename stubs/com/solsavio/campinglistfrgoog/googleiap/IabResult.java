/*
 * Stand-in for Google Play billing, which cannot be had here and is not rebuilt. It answers as the
 * store of an unpaid user would: setup succeeds, the inventory holds no purchase and every purchase
 * flow fails, so nothing is unlocked. Only a test's own call to IabHelper.grantPurchase gives it a
 * purchase; nothing in src/main calls that.
 */
package com.solsavio.campinglistfrgoog.googleiap;

public class IabResult {

	private final int response;
	private final String message;

	/**
	 * Keeps the message as given, while Google's IabResult appends a response description.
	 */
	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
