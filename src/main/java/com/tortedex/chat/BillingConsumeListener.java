/*
 * Logs the Play Billing reply to a consume request, shows an error dialog on the host's activity
 * for any nonzero response code, and then hides that activity's progress indicator.
 */
package com.tortedex.chat;

import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;

/**
 * Handles the Play Billing reply to a consume request and reports it through the host's activity.
 */
public final class BillingConsumeListener implements ConsumeResponseListener {
    /**
     * Owning manager; only its activity field is read, and it is cast to billing_activity.
     */
    public final BillingManager host;

    public BillingConsumeListener(BillingManager manager) {
        host = manager;
    }

    @Override
    public final void onConsumeResponse(BillingResult result, String str) {
        int responseCode = result.getResponseCode();
        Log.i("billing_activity", "Consumption finished. Purchase token: " + str + ", result: " + responseCode);
        billing_activity activity = (billing_activity) host.activity;
        // Zero is the library's OK code. Success only logs here, and nothing else runs on that
        // path.
        if (responseCode == 0) {
            Log.i("billing_activity", "Consumption successful. Provisioning.");
        } else {
            activity.showDialog(activity.getResources().getString(R.string.bill_err_comsuming),
                    String.valueOf(responseCode));
        }
        // Runs on both paths, so the spinner clears whether or not consumption failed.
        activity.showProgress(false);
        Log.i("billing_activity", "End consumption flow.");
    }
}
