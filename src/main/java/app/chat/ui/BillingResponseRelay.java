/*
 * Forwards a product-details query result to a wrapped listener after recording its response code
 * on the given BillingManager, so the manager's lastResponseCode reflects the latest reply.
 */
package app.chat.ui;

import com.tortedex.chat.BillingManager;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;

import java.util.List;

public final class BillingResponseRelay implements ProductDetailsResponseListener
{
    public BillingResponseRelay(BillingManager billingManager, ProductDetailsResponseListener mOnPurchaseFinishedListener)
    {this.billingManager = billingManager; listener = mOnPurchaseFinishedListener;}

    @Override
    public final void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {

        // This is set before forwarding, so the wrapped listener already sees this response's code
        // on the manager.
        billingManager.lastResponseCode = billingResult.getResponseCode();

        listener.onProductDetailsResponse(billingResult, list);
    }

    public final BillingManager billingManager;
    public final ProductDetailsResponseListener listener;
}
