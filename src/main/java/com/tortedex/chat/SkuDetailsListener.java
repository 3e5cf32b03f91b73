/*
 * Fallback for BillingManager.purchaseProduct when the ProductDetails query is unsupported. It
 * receives the older SkuDetails response and launches the purchase flow for the first entry whose
 * id equals the stored sku. A failed query stores its code in the manager's lastResponseCode and
 * reports null to the callback. An OK response with no matching entry does nothing.
 */
package com.tortedex.chat;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

public final class SkuDetailsListener implements SkuDetailsResponseListener {

	public final BillingManager billingManager;
	public final String sku;

	public SkuDetailsListener(BillingManager billingManager, final String sku) {
		this.billingManager = billingManager;
		this.sku = sku;
	}

	@Override
	public final void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

		int responseCode = billingResult.getResponseCode();

		if(responseCode != BillingResponseCode.OK){
			Log.w(BillingManager.TAG, "Unsuccessful query for type: " + BillingClient.SkuType.INAPP + ". Error code: " + billingResult.getResponseCode());
			billingManager.lastResponseCode = responseCode;
			// The returned message is not used, since getErrorMessage only reads state. The code
			// stored above is what later getErrorMessage calls report.
			billingManager.getErrorMessage();
			((BillingResultCallback) billingManager.callback).onResult(null);
			return;
		}

		if( skuDetailsList != null && skuDetailsList.size() > 0 ) {
			for (SkuDetails skuDetails : skuDetailsList) {
				Log.i(BillingManager.TAG, "Adding sku: " + skuDetails);

				final String detailsSku = skuDetails.getSku();

				if( !(sku.equals(detailsSku)) )
					continue;

				BillingFlowParams purchaseParams =
						BillingFlowParams.newBuilder()
								.setSkuDetails(skuDetails)
								.build();
				// The outcome arrives in BillingManager.onPurchasesUpdated, the client's listener,
				// and the break stops after the first match.
				billingManager.billingClient.launchBillingFlow(billingManager.activity, purchaseParams);
				break;
			}
		}
	}
}
