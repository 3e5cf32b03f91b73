/*
 * Passes billing SKU detail responses on to a SkuDetailsListener unchanged. The constructor's
 * assignment requires that listener type to be a SkuDetailsResponseListener itself.
 */
package app.chat.ui;

import com.tortedex.chat.SkuDetailsListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

public final class SkuDetailsForwarder implements SkuDetailsResponseListener {
    public final SkuDetailsResponseListener delegate;

    public SkuDetailsForwarder(SkuDetailsListener listener) {
        this.delegate = listener;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetails) {
        delegate.onSkuDetailsResponse(result, skuDetails);
    }
}
