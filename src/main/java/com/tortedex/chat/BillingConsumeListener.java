package com.tortedex.chat;

import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;

/**
 * Handles the Play Billing reply to a consume request and reports it through the activity held by
 * the host's callback.
 */
public final class BillingConsumeListener implements ConsumeResponseListener {
    public final BillingManager host;

    public BillingConsumeListener(BillingManager manager) {
        host = manager;
    }

    @Override
    public final void onConsumeResponse(BillingResult result, String str) {
        BillingManager.Callback managerCallback = host.callback;
        int responseCode = result.getResponseCode();
        // The host's callback must be a BillingCallback, or this cast throws before anything is
        // logged.
        com.tortedex.chat.BillingCallback callback = (com.tortedex.chat.BillingCallback) managerCallback;
        Log.i("billing_activity", "Consumption finished. Purchase token: " + str + ", result: " + responseCode);
        billing_activity activity = callback.activity;
        // A response code of 0 is the Billing library's OK code. Any other code is shown to the
        // user as an error.
        if (responseCode == 0) {
            Log.i("billing_activity", "Consumption successful. Provisioning.");
        } else {
            activity.showError(activity.getResources().getString(R.string.bill_err_comsuming),
                    String.valueOf(responseCode));
        }
        // The waiting state is cleared on both success and failure.
        activity.setWaiting(false);
        Log.i("billing_activity", "End consumption flow.");
    }
}
