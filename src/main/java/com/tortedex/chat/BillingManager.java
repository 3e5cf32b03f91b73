/*
 * Wraps a Play Billing client for one activity. The constructor builds the client with this object
 * as its purchase listener and starts the connection. purchaseProduct looks up one in-app product
 * and opens the purchase screen, and onPurchasesUpdated receives the outcome. Product lookup uses
 * the ProductDetails API and switches to the older SkuDetails API through SkuDetailsListener when
 * the device reports the feature unsupported. Accepted purchases collect in the shared purchases
 * list, lastResponseCode keeps the latest result code for getErrorMessage, and results go to the
 * BillingResultCallback as that list, or as null on failure.
 */
package com.tortedex.chat;

import android.app.Activity;
import android.util.Log;

import app.chat.ui.BillingResponseRelay;
import app.chat.ui.SkuDetailsForwarder;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetailsParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class BillingManager implements PurchasesUpdatedListener {
	final static String TAG = "billing_manager";
	/**
	 * Declared as BillingCallback, but the constructor, the only place it is assigned, takes a
	 * BillingResultCallback, so the casts to BillingResultCallback at each use hold.
	 */
	public final BillingCallback callback;
	public final Activity activity;
	public HashSet<String> pendingSkus;
	public BillingClient billingClient;
	/**
	 * Holds purchases that passed the check in onPurchasesUpdated. It grows across calls and is
	 * emptied by PurchaseQueryListener before that listener replays a query result.
	 */
	public final ArrayList<Purchase> purchases = new ArrayList<>();
	/**
	 * Stays -1 until a result arrives. It is written by onPurchasesUpdated and by
	 * SkuDetailsListener on a failed query, and read by getErrorMessage.
	 */
	public int lastResponseCode = -1;

	public interface BillingCallback {}

	/**
	 * Queries ProductDetails first. FEATURE_NOT_SUPPORTED retries through SkuDetails, while other
	 * errors log and hand null to the callback.
	 */
	public final void purchaseProduct(final String sku) {
		// Builds a one-entry query for sku as an in-app (INAPP) product.
		List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
		productList.add(
				QueryProductDetailsParams.Product.newBuilder()
						.setProductId(sku)
						.setProductType(BillingClient.ProductType.INAPP)
						.build()
		);
		QueryProductDetailsParams queryProductDetailsParams =
				QueryProductDetailsParams.newBuilder()
						.setProductList(productList)
						.build();

		ProductDetailsResponseListener purchaseListener = new ProductDetailsResponseListener() {
			@Override
			public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
				final int responseCode = billingResult.getResponseCode();

				// This failure path does not write lastResponseCode, so getErrorMessage keeps
				// describing the previous result.
				if(responseCode != BillingResponseCode.OK){
					Log.w(TAG, "Unsuccessful query for type: " + BillingClient.ProductType.INAPP + ". Error code: " + billingResult.getResponseCode());
					if( billingResult.getResponseCode() == BillingResponseCode.FEATURE_NOT_SUPPORTED ) {
						// fall back to the SkuDetails query
						ArrayList<String> skuList = new ArrayList<>();
						skuList.add(sku);

						// SkuDetailsListener repeats the match-and-launch step with the older API
						// and reports its own failures to the callback.
						final SkuDetailsListener subsListener = new SkuDetailsListener(BillingManager.this, sku);
						final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
						params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
						billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsForwarder(subsListener));
						return;
					}
					((BillingResultCallback) callback).onResult(null);
					return;
				}

				// An OK response that is empty, or that has no product whose id equals sku,
				// launches nothing and does not call the callback.
				if( productDetailsList != null && productDetailsList.size() > 0 ) {
					for (ProductDetails productDetails : productDetailsList) {
						Log.i(TAG, "Adding sku: " + productDetails);

						final String detailsSku = productDetails.getProductId();

						if( !(sku.equals(detailsSku)) )
							continue;

						Log.i(TAG, "Launching in-app purchase flow.");

						ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
						productDetailsParamsList.add(
								BillingFlowParams.ProductDetailsParams.newBuilder()
										.setProductDetails(productDetails)
										.build()
						);

						BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
								.setProductDetailsParamsList(productDetailsParamsList)
								.build();
						// The return value is not checked here. The purchase outcome arrives later
						// in onPurchasesUpdated, because this object is the client's
						// PurchasesUpdatedListener, and the break stops after the first match.
						billingClient.launchBillingFlow(activity, billingFlowParams);
						break;
					}
				}
			}
		};

		// The listener is passed wrapped in a BillingResponseRelay together with this manager. The
		// query returns at once and its response comes back asynchronously.
		billingClient.queryProductDetailsAsync(
				queryProductDetailsParams,
				new BillingResponseRelay(this, purchaseListener));
	}

	/**
	 * The connection started here must finish before purchaseProduct can query products, and
	 * BillingSetupListener receives the setup result.
	 */
	public BillingManager(Activity activity, BillingResultCallback callback) {
		Log.i(TAG, "Creating Billing client.");
		this.activity = activity;
		this.callback = callback;
		this.billingClient = BillingClient.newBuilder(activity)
				.enablePendingPurchases()
				.setListener(this)
				.build();

		Log.i(TAG, "Starting setup.");

		// Start setup. This is asynchronous and the specified listener will be called once setup completes.
		this.billingClient = BillingClient.newBuilder(activity)
				.setListener(this)
				.enablePendingPurchases()
				.build();
		// Only the client assigned by this second build is kept and connected. Both builds enable
		// pending purchases and register this object as listener.
		this.billingClient.startConnection(new BillingSetupListener(this));
	}

	/**
	 * Maps lastResponseCode to a Korean message for display. Library constants are matched by
	 * name, 0 and 12 are matched as plain numbers, and any code not listed gives the unknown-error
	 * text.
	 */
	public final String getErrorMessage() {
		String errorMessage;

		switch (lastResponseCode) {
			case BillingResponseCode.BILLING_UNAVAILABLE:
				errorMessage = "요청한 유형에 결제 API 버전이 지원되지 않습니다";
				break;
			case BillingResponseCode.ERROR:
				//Google Play 결제 시스템 내부에서 치명적인 오류를 감지
				errorMessage = "API 작업 중 치명적인 오류";
				break;
			case BillingResponseCode.ITEM_ALREADY_OWNED:
				errorMessage = "상품이 이미 소유되어있어 구매하지 못했습니다";
				break;
			case BillingResponseCode.ITEM_NOT_OWNED:
				errorMessage = "아이템을 소유하지 않아 소비하지 못했습니다.";
				break;
			case BillingResponseCode.ITEM_UNAVAILABLE:
				errorMessage = "요청하신 제품을 구매할 수 없습니다";
				break;
			case BillingResponseCode.DEVELOPER_ERROR:
				errorMessage = "API에 잘못된 인수가 제공되었습니다.";
				break;
			case BillingResponseCode.SERVICE_DISCONNECTED:
				errorMessage = "Play 스토어 서비스가 현재 연결되어 있지 않아 잠재적으로 일시적인 상태입니다.";
				break;
			case BillingResponseCode.SERVICE_UNAVAILABLE:
				errorMessage = "Google Play가 응답하기 전에 요청이 최대 시간 초과에 도달했습니다.";
				break;
			case 12:
				// network error
				errorMessage = "네트워크 연결이 끊어졌습니다";
				break;
			case BillingResponseCode.FEATURE_NOT_SUPPORTED:
				errorMessage = "현재 기기의 Play 스토어에서 요청한 기능을 지원하지 않습니다.";
				break;
			case BillingResponseCode.USER_CANCELED:
				//사용자가 구매 화면을 닫음
				errorMessage = "충전이 취소되었습니다.";
				break;
			case 0:
				errorMessage = "성공";
				break;
			default:
				errorMessage = "알수 없는 오류";
				break;
		}

		return errorMessage;
	}

	@Override
	public final void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		// Recorded before the OK check so that getErrorMessage can also describe a failed or
		// cancelled purchase.
		lastResponseCode = result.getResponseCode();

		int responseCode = result.getResponseCode();
		if( responseCode != BillingResponseCode.OK ) {
			((BillingResultCallback) this.callback).onResult(null);
			return;
		}

		// Each purchase is checked using its JSON and signature, and only those that pass are
		// appended. The same purchase reported twice without a clear in between appears twice.
		for( Purchase pur: purchases ) {
			String signedData = pur.getOriginalJson();
			String signature = pur.getSignature();

			boolean verified;
			String base64EncodedPublicKey = Statics.encodedKeyS;

			try {
				// An IOException from the check counts as not verified, so the purchase is logged
				// and skipped and the loop goes on.
				verified = androidx.activity.k_2.E(base64EncodedPublicKey, signedData, signature);
			} catch (IOException e) {
				Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
				verified = false;
			}

			if (!verified) {
				Log.i(TAG, "Got a purchase: " + pur + "; but signature is bad. Skipping...");
			} else {
				Log.i(TAG, "Got a verified purchase: " + pur);
				this.purchases.add(pur);
			}
		}

		((BillingResultCallback) this.callback).onResult(this.purchases);
	}
}
