/*
 * Shows a screen for buying points and drives each purchase from product choice to server record.
 * A tap maps the checked radio button to a product id. When Statics.purchaseLink is empty, the
 * purchase goes through BillingManager. Otherwise the link's prefix picks a browser, web view or
 * store route, which gets an encrypted query string. Purchases that BillingManager reports through
 * purchaseQueryListener are kept in purchases and sent to the server by RequestTask.
 * SkuDetailsListener handles every server reply by its action string and starts consuming a kept
 * purchase once the server echoes its order id.
 */
package com.tortedex.chat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import app.chat.ui.RequestTask;

public class billing_activity extends Activity {
    /**
     * Set only in onCreate, and only when Statics.purchaseLink is empty; otherwise it stays null,
     * which is why onDestroy checks it.
     */
    public BillingManager billingManager;
    /**
     * These product ids serve two checks: the radio button choice in googlePurchaseListener, and
     * the product lists of queried purchases in purchaseQueryListener.
     */
    public static final String sku1000 = Statics.encodedKeyLowerN;
    public static final String sku5000 = Statics.encodedKeyLowerO;
    public static final String sku10000 = Statics.encodedKeyLowerP;
    public static final String sku30000 = Statics.encodedKeyQ;
    public static final String sku50000 = Statics.encodedKeyR;

    /**
     * Holds Purchase objects already sent to the server and waiting for its order-id reply; an
     * entry is removed when consumption starts or is found already pending.
     */
    public final ArrayList purchases = new ArrayList();
    public OkCancelDialog dialog;
    public RadioGroup goodsGroup;
    public TextView pointText;
    public TextView noticeText;
    /**
     * Receives the replies of every RequestTask started here: onResume's point request and
     * recordPurchase's purchase record. It is created in onCreate, before either can run.
     */
    public SkuDetailsListener resultHandler;

    public final View.OnClickListener googlePurchaseListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (Statics.userId .length() <= 0) {
                Statics.showToast(view.getContext(), getResources().getString(R.string.re_login));
            } else {
                String sku = "";
                // getCheckedRadioButtonId returns -1 when nothing is checked, so that case reaches
                // the else branch, shows a toast and starts no purchase.
                if (goodsGroup.getCheckedRadioButtonId() == R.id.radio1000p) {
                    sku = sku1000;
                } else if (goodsGroup.getCheckedRadioButtonId() == R.id.radio5000p) {
                    sku = sku5000;
                } else if (goodsGroup.getCheckedRadioButtonId() == R.id.radio10000p) {
                    sku = sku10000;
                } else if (goodsGroup.getCheckedRadioButtonId() == R.id.radio30000p) {
                    sku = sku30000;
                } else if (goodsGroup.getCheckedRadioButtonId() == R.id.radio50000p) {
                    sku = sku50000;
                } else {
                    Statics.showToast(view.getContext(),getResources().getString(R.string.bill_select_point));
                    return;
                }
                startPurchase(billing_activity.this, sku);
            }
        }
    };

    public final View.OnClickListener freePointListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // The free point buttons only check the login state here; the id check leads to no
            // action.
            if (Statics.userId .length() <= 0) {
                Statics.showToast(view.getContext(), getResources().getString(R.string.re_login));
            } else if (view.getId() == R.id.btnFreePoint) {
                // the free point buttons trigger no further action
            }
        }
    };

    public final BillingResultCallback purchaseQueryListener = new  BillingResultCallback() {
        // BillingManager calls this with its queried purchases, or with null when the query
        // failed. Only the null case hides the progress dialog. On success it stays up until a
        // server reply other than the point count dismisses it.
        public final void onResult(ArrayList purchasesList) {
            if (purchasesList == null) {
                showProgress(false);
                showDialog(getResources().getString(R.string.bill_err_query), billingManager.getErrorMessage());
            } else {
                Iterator i = purchasesList.iterator();
                while (i.hasNext()) {
                    Purchase purchase = (Purchase) i.next();
                    // A purchase counts when any one of its products matches one of the five ids;
                    // purchases of other products are not stored or reported.
                    if (purchase.getProducts().contains(sku1000) || purchase.getProducts().contains(sku5000) || purchase.getProducts().contains(sku10000) || purchase.getProducts().contains(sku30000) || purchase.getProducts().contains(sku50000)) {
                        recordPurchase(billing_activity.this, purchase);
                    }
                }
            }
        }
    };

    public final OkCancelDialog.ButtonListener dismissListener = new OkCancelDialog.ButtonListener() {
        @Override
        public final void onButtonClick(View view) {
            dialog.dismiss();
        }
    };

    /**
     * Static, so the activity is passed in and every field is reached through it.
     */
    public static void startPurchase(final billing_activity activity, final String sku) {
        // An empty purchaseLink means in-app billing through BillingManager. onCreate only builds
        // billingManager in that case, so this branch never sees it unset for that reason.
        if (Statics.purchaseLink.isEmpty()) {
            activity.showProgress(true);
            try {
                // An IllegalStateException from purchaseProduct is caught here; the progress
                // dialog closes and a fixed error message is shown instead of the flow crashing.
                activity.billingManager.purchaseProduct(sku);
            } catch (IllegalStateException e) {
                activity.showProgress(false);
                e.printStackTrace();
                activity.showDialog(activity.getResources().getString(R.string.bill_title),"결제 모듈이 세팅되지 않아 결제를 진행할 수 없습니다.");
            }
            return;
        }
        // The payload is userId, time in seconds, token and sku, joined by single spaces. For
        // example "u1 123 tok X" is AES-encrypted with Statics.encryptKey and then URL-encoded for
        // the query.
        long tst = System.currentTimeMillis() / 1000;
        String str = Statics.userId + " " + String.valueOf(tst) + " " + Statics.userToken + " " + sku;
        String encode = Statics.encryptAes(str, Statics.encryptKey);
        try {
            // If encoding throws, the trace is printed and the encrypted text is used as it
            // stands.
            encode = URLEncoder.encode(encode, Staticskw.chatCode392);
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        }
        // Builds "?sku=<encoded>&<param>=<locale>_<value>&<param>=<appVersion>", which is appended
        // to the action:: and view:: routes but not to market::.
        String url2 = "?sku=" + encode;
        String url3 = url2 + "&" + Staticskw.chatCode211 + "=" + Statics.localeCode + "_" + Statics.encodedKeyLowerM;
        String url4 = url3 + "&" + Staticskw.chatCode238 + "=" + String.valueOf(Statics.appVersion);
        // the prefix of the configured payment route selects how it is opened
        if (Statics.purchaseLink.indexOf("action::") > -1) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(Statics.purchaseLink.substring("action::".length()) + url4));
            activity.startActivity(intent);
        } else if (Statics.purchaseLink.indexOf("view::") <= -1) {
            if (Statics.purchaseLink.indexOf("market::") > -1) {
                Intent intent3 = new Intent("android.intent.action.VIEW");
                intent3.setData(Uri.parse(Statics.purchaseLink.substring("market::".length())));
                activity.startActivity(intent3);
            }
        } else {
            // The view:: route opens the payment page inside webview_activity, passing the screen
            // title and the full URL as extras.
            Intent intent2 = new Intent(activity, webview_activity.class);
            intent2.putExtra(Staticskw.chatSlot9, activity.getResources().getString(R.string.bill_title));
            intent2.putExtra(Staticskw.chatSlot16, Statics.purchaseLink.substring("view::".length()) + url4);
            activity.startActivity(intent2);
        }
    }

    // 새로운 구매 -> 서버에 기록
    public static void recordPurchase(final billing_activity activity, Purchase purchase) {
        // Added before the request starts, so the later consume reply can find this purchase by
        // order id.
        activity.purchases.add(purchase);
        RequestTask reqTask = new RequestTask(activity.resultHandler, Statics.serverUrl + Staticsu.endpoint126);
        reqTask.addParam(Staticskw.chatCode212, Statics.userId);
        reqTask.addParam(Staticskw.chatCode213, Statics.userToken);
        reqTask.addParam(Staticskw.chatCode347, "inapp");
        reqTask.addParam(Staticskw.chatCode348, purchase.getOrderId());
        // Only the first product id of the purchase is sent.
        reqTask.addParam(Staticskw.chatCode349, (String) purchase.getSkus().get(0));
        reqTask.addParam(Staticskw.chatCode350, purchase.getPurchaseToken());
        reqTask.start();
    }

    /**
     * Each message's bundle carries the action under chatCode202 and its value under chatCode287;
     * the action picks the branch below.
     */
    public final class  SkuDetailsListener extends Handler {
        @Override
        public final void handleMessage(Message message) {
            int val;
            String msg;
            // Replies that arrive after the activity began finishing are dropped, so no dialog is
            // opened on a closing screen.
            if (!isFinishing()) {
                Bundle bundle = message.getData();
                String action = bundle.getString(Staticskw.chatCode202);
                if (action.length() != 0) {
                    // Every action except the point-count reply closes the progress dialog; a
                    // point refresh leaves it as it is.
                    if (!action.equals(Staticskw.chatCode273)) {
                        Statics.dismissProgressDialog();
                    }
                    if (action.equals(Staticskw.chatCode351)) {
                        msg = bundle.getString(Staticskw.chatCode287);
                        if (msg != null) {
                            // The value must be numeric, or parseInt throws. For example "1000" is
                            // shown with integerFormat inside the bill_point_ok text.
                            int val2 = Integer.parseInt(msg);
                            msg = String.format(getResources().getString(R.string.bill_point_ok), Statics.integerFormat.format((long) val2));
                            Statics.showAlertDialog(billing_activity.this, getResources().getString(R.string.bill_title), msg);
                        }
                    } else if (action.equals(Staticskw.chatCode352)) {
                        val = Integer.parseInt(bundle.getString(Staticskw.chatCode287));
                        // Only negative values are reported; for example -3 is put into the
                        // bill_point_fail text as a toast.
                        if (val < 0) {
                            msg = String.format(getResources().getString(R.string.bill_point_fail), val);
                            Statics.showToast(billing_activity.this, msg);
                        }
                    } else if (action.equals(Staticskw.chatCode273)) {
                        // Replaces the cached point count with the server's figure, then redraws
                        // the label.
                        Statics.points = Integer.parseInt(bundle.getString(Staticskw.chatCode287));
                        updatePointText();
                    } else if (action.equals(Staticskw.chatCode201)) {
                        String notice = bundle.getString(Staticskw.chatCode287);
                        if (notice != null) {
                            noticeText.setText(notice);
                            noticeText.setVisibility(View.VISIBLE);
                        }
                    } else if (action.equals(Staticskw.chatCode353)) {
                    } else if (action.equals(Staticskw.chatCode354)) {
                    } else if (action.equals(Staticskw.chatCode355)) {
                        // Scans for the first kept purchase whose order id equals the reply value;
                        // if none matches, nothing happens.
                        String orderId = bundle.getString(Staticskw.chatCode287);
                        val = 0;
                        while (val < purchases.size()) {
                            if (((Purchase) purchases.get(val)).getOrderId().equals(orderId)) {
                                showProgress(true);
                                String purchaseToken = ((Purchase) purchases.get(val)).getPurchaseToken();
                                // pendingSkus holds the tokens already being consumed, so a
                                // repeated reply for the same token is dropped rather than
                                // consumed twice.
                                HashSet tokens = billingManager.pendingSkus;
                                if (tokens == null) {
                                    billingManager.pendingSkus = new HashSet<>();
                                } else if (tokens.contains(purchaseToken)) {
                                    // this purchase is already being consumed
                                    purchases.remove(val);
                                    return;
                                }
                                // The token is recorded before consumeAsync is called, so a
                                // duplicate reply that arrives before the consume callback is
                                // still caught.
                                billingManager.pendingSkus.add(purchaseToken);
                                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                                billingManager.billingClient.consumeAsync(params, new BillingConsumeListener(billingManager));
                                // Removing by index while returning at once is what keeps the loop
                                // index valid.
                                purchases.remove(val);
                                return;
                            }
                            val++;
                        }
                    } else if (action.equals(Staticskw.chatCode345)) {
                        msg = bundle.getString(Staticskw.chatCode287);
                        if (msg != null) {
                            Statics.showAlertDialog(billing_activity.this, getResources().getString(R.string.bill_title), msg);
                        }
                    } else if (action.equals(Staticskw.chatCode356)) {
                        msg = bundle.getString(Staticskw.chatCode287);
                        // A message of the form "title@@body" is split at the first "@@":
                        // "Done@@Thanks" gives the title "Done" and the body "Thanks". A leading
                        // "@@" (index 0) falls back to the default title, and messages under four
                        // characters are ignored.
                        if (msg != null && msg.length() >= 4) {
                            val = msg.indexOf("@@");
                            if (val > 0) {
                                Statics.showAlertDialog(billing_activity.this, msg.substring(0, val), msg.substring(val + 2));
                            } else {
                                Statics.showAlertDialog(billing_activity.this, getResources().getString(R.string.bill_title), msg);
                            }
                        }
                    } else if (action.equals(Staticskw.chatCode203)) {
                        msg = bundle.getString(Staticskw.chatCode287);
                        // A null value or the chatCode288 value is replaced by the login toast
                        // text.
                        if (msg == null || msg.equals(Staticskw.chatCode288)) {
                            msg = getResources().getString(R.string.main_toast_login);
                        }
                        Statics.showToast(billing_activity.this, msg);
                    }
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
        if (billingManager != null) {
            Log.i("billing_manager", "Destroying the manager.");
            // The connection is ended only when the client reports ready, and the client reference
            // is then cleared.
            if (billingManager.billingClient != null && billingManager.billingClient.isReady()) {
                billingManager.billingClient.endConnection();
                billingManager.billingClient = null;
            }
        }
        super.onDestroy();
    }

    public final void showDialog(String title, String message) {
        Statics.dismissProgressDialog();
        // Each call builds a new dialog and replaces the field, so dismissListener closes only the
        // latest one.
        this.dialog = new OkCancelDialog(this);
        this.dialog.setTitle(title);
        this.dialog.setMessage(message);
        this.dialog.setCancelText("");
        this.dialog.setButtonListener(this.dismissListener);
        this.dialog.show();
    }

    public final void updatePointText() {
        String str = getResources().getString(R.string.bill_point);
        Object[] objArr = new Object[1];
        // integerFormat formats the cached points for the bill_point format string.
        objArr[0] = Statics.integerFormat.format(Statics.points);
        this.pointText.setText(String.format(str, objArr));
    }

    public final void showProgress(boolean show) {
        if (show) {
            // Showing is skipped while finishing, since a dialog cannot attach to a closing
            // activity; hiding runs in any state.
            if (!isFinishing()) {
                Statics.showProgressDialog(this, getResources().getString(R.string.wait_wait));
            }
        } else {
            Statics.dismissProgressDialog();
        }
    }

    @Override
    public final void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        Bundle appData = getIntent().getExtras();
        // The extras must be present or getExtras returns null; getInt gives 0 for a missing key.
        // 0 selects the paid layout and any other value the free layout, and both layouts must
        // hold every view id looked up below.
        int action = appData.getInt(Staticskw.chatCode219);
        // 7 is Window.FEATURE_CUSTOM_TITLE. It has to be requested before setContentView, and
        // setFeatureInt can set the title layout only after it.
        requestWindowFeature(7);
        setContentView(action == 0 ? R.layout.billing_activity : R.layout.billing_free_activity);
        getWindow().setFeatureInt(7, R.layout.abe_custom_title);
        TextView txtView = (TextView) findViewById(R.id.txtTitle);
        txtView.setText(getResources().getString(R.string.bill_title));
        this.pointText = (TextView) findViewById(R.id.txtBillingPoint);
        updatePointText();
        this.goodsGroup = (RadioGroup) findViewById(R.id.radioGoods);
        Button GoogleBtn = (Button) findViewById(R.id.btnBillingGoogle);
        GoogleBtn.setOnClickListener(this.googlePurchaseListener);
        Button freePointBtn1 = (Button) findViewById(R.id.btnFreePoint);
        freePointBtn1.setOnClickListener(this.freePointListener);
        Button freePointBtn2 = (Button) findViewById(R.id.btnFreePoint2);
        freePointBtn2.setOnClickListener(this.freePointListener);
        this.noticeText = (TextView) findViewById(R.id.txtBillNotice);
        if (Statics.googlePurchaseEnabled) {
            GoogleBtn.setVisibility(View.VISIBLE);
        } else {
            GoogleBtn.setVisibility(View.GONE);
        }
        float density = getResources().getDisplayMetrics().density;
        // The Google button gets a fixed width of 200dp only when it is enabled and both flags are
        // false.
        if (Statics.googlePurchaseEnabled && !Statics.flagO0 && !Statics.flagP0) {
            GoogleBtn.setWidth((int) (density * 200.0f));
        }
        LinearLayout purchaseBtnLayout = (LinearLayout) findViewById(R.id.layoutPurchase);
        // The purchase row stays visible while any one of its three options is enabled.
        if (Statics.googlePurchaseEnabled || Statics.flagO0 || Statics.flagP0) {
            purchaseBtnLayout.setVisibility(View.VISIBLE);
        } else {
            purchaseBtnLayout.setVisibility(View.GONE);
        }
        if (Statics.freePoint1Enabled) {
            freePointBtn1.setVisibility(View.VISIBLE);
        } else {
            freePointBtn1.setVisibility(View.GONE);
        }
        if (Statics.freePoint2Enabled) {
            freePointBtn2.setVisibility(View.VISIBLE);
        } else {
            freePointBtn2.setVisibility(View.GONE);
        }
        if (Statics.freePoint1Enabled || Statics.freePoint2Enabled) {
            LinearLayout freePointBtnLayout = (LinearLayout) findViewById(R.id.layoutFreePoint);
            freePointBtnLayout.setVisibility(View.VISIBLE);
        } else {
            LinearLayout freePointBtnLayout2 = (LinearLayout) findViewById(R.id.layoutFreePoint);
            freePointBtnLayout2.setVisibility(View.GONE);
        }
        RadioButton radioButton50000p = (RadioButton) findViewById(R.id.radio50000p);
        // The 50000 option is always hidden, so the user cannot check it and sku50000 is never
        // chosen from this screen.
        radioButton50000p.setVisibility(View.GONE);
        // A Handler built with no arguments binds to the current thread's looper, here the main
        // thread, so handleMessage may touch views.
        this.resultHandler = new SkuDetailsListener();
        if (Statics.purchaseLink .isEmpty()) {
            this.billingManager = new BillingManager(this, this.purchaseQueryListener);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Without userId the screen cannot work, so it closes. Each time the screen resumes, the
        // current point count is requested.
        if (Statics.userId .length() <= 0) {
            Statics.showToast(this, getResources().getString(R.string.re_start));
            finish();
        } else {
            // Requests the current point count; the reply comes back as action chatCode273, which
            // updates pointText.
            RequestTask reqTask = new RequestTask(this.resultHandler, Statics.serverUrl + Staticsu.endpoint142);
            reqTask.addParam(Staticskw.chatCode212, Statics.userId);
            reqTask.addParam(Staticskw.chatCode213, Statics.userToken);
            reqTask.addParam(Staticskw.chatCode346, Staticskw.chatCode273);
            reqTask.start();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The timers run only while this screen is visible; onStop stops them.
        main_activity.startTimers();
    }

    @Override
    public final void onStop() {
        super.onStop();
        main_activity.stopTimers();
    }
}
