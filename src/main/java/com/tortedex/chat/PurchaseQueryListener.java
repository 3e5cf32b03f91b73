/*
 * Handles the result of an owned-purchases query for BillingManager. A failed query logs the debug
 * message and reports null to the callback. A successful one empties the manager's purchases list
 * and replays the result through onPurchasesUpdated, so the callback gets only the checked
 * purchases from this query.
 */
package com.tortedex.chat;

import android.util.Log;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

public final class PurchaseQueryListener implements PurchasesResponseListener {

	public final BillingManager billingManager;

	public PurchaseQueryListener(BillingManager billingManager) {
		this.billingManager = billingManager;
	}

	@Override
	public final void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

		if( billingResult.getResponseCode() != BillingResponseCode.OK ) {

			Log.e(BillingManager.TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
			Log.i(BillingManager.TAG, "Billing client was null or result code (" + billingResult.getResponseCode() + ") was bad - quitting");
			((BillingResultCallback) billingManager.callback).onResult(null);

		} else {

			Log.i(BillingManager.TAG, "Query inventory was successful.");
			// Clearing first matters because onPurchasesUpdated appends; without it, earlier
			// purchases would be reported again.
			billingManager.purchases.clear();

			billingManager.onPurchasesUpdated(billingResult, list);
			
		}
	}
}
