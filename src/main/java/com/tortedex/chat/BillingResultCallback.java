package com.tortedex.chat;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

/**
 * BillingManager's callback. It gets the verified purchases, or null when the connection, the
 * purchase query or a purchase flow failed.
 */
public interface BillingResultCallback extends BillingManager.BillingCallback {
	void onResult(ArrayList<Purchase> purchases);
}
