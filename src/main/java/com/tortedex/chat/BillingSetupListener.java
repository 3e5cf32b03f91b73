/*
 * Bridges BillingClient's connection callback to BillingManager through its billingClient,
 * lastResponseCode and callback fields; the callback must be a BillingResultCallback for the cast
 * on failure to succeed.
 */
package com.tortedex.chat;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

/**
 * Told when BillingManager's connection is set up. On success the owned in-app purchases are
 * queried through PurchaseQueryListener; on failure the callback gets null.
 */
public final class BillingSetupListener implements BillingClientStateListener {

	public final BillingManager billingManager;

	public BillingSetupListener(BillingManager billingManager) {
		this.billingManager = billingManager;
	}

	@Override
	public final void onBillingSetupFinished(BillingResult billingResult) {
		Log.i(BillingManager.TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
		if (billingResult.getResponseCode() == BillingResponseCode.OK) {
			billingManager.billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchaseQueryListener(billingManager));
		} else {
			// The failing code is stored before the callback runs, so the callback can read it
			// from billingManager.
			billingManager.lastResponseCode = billingResult.getResponseCode();
			((BillingResultCallback) billingManager.callback).onResult(null);
		}
	}

	/**
	 * A disconnect does nothing here: no reconnect is attempted and the callback is not told.
	 */
	@Override
	public final void onBillingServiceDisconnected() {
	}
}
