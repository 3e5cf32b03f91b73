/*
 * Shows a popup dialog without a title bar, holding a WebView that loads a page on behalf of the
 * logged-in user. The constructor sets up the layout, the close button and the WebView once.
 * showPopup then applies the optional title and height and makes one request. Both request forms
 * send Statics.userId and Statics.userToken under the chatCode212 and chatCode213 names, either as
 * a POST body or as a query string.
 */
package app.chat.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortedex.chat.R;
import com.tortedex.chat.Statics;
import com.tortedex.chat.Staticskw;

public final class WebNoticeDialog extends Dialog {
    public Context context;
    public WebView webView;
    public String pageUrl;
    public String postUrl;

    public WebNoticeDialog(Activity ownerActivity) {
        super(ownerActivity);
        context = ownerActivity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webview_dialog);
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        Button closeButton = (Button) findViewById(R.id.btnDlgPopupOk);
        closeButton.setOnClickListener(new DialogDismissListener(this));
        webView = (WebView) findViewById(R.id.wv_notice_popup);
        // Pages are fetched without the cache, with JavaScript on and allowed to open windows,
        // while support for multiple windows stays off.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.setWebViewClient(new PopupWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
    }

    /**
     * All four arguments must be non-null, since each is checked with isEmpty; an empty title or
     * height keeps the layout's default. postData holds the POST target URL. When it is non-empty
     * it wins over url, and when both are empty nothing is loaded.
     */
    public void showPopup(String title, String height, String url, String postData) {
        if (!title.isEmpty()) {
            TextView titleView = (TextView) findViewById(R.id.tv_dialog_notice_title);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }

        if (!height.isEmpty()) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // The height is in dp: at density 1.5, height "200" gives 300 px.
            int pixel = (int) (Integer.valueOf(height) * metrics.density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, pixel);
            webView.setLayoutParams(params);
        }

        pageUrl = url;
        postUrl = postData;
        // The same two fields form the POST body here and, below, the GET query string.
        String body = Staticskw.chatCode212 + "=" + Statics.userId + "&"
                + Staticskw.chatCode213 + "=" + Statics.userToken;

        if (!postUrl.isEmpty()) {
            webView.postUrl(postUrl, body.getBytes());
        } else if (!pageUrl.isEmpty()) {
            String requestUrl = pageUrl + "?" + Staticskw.chatCode212 + "=" + Statics.userId
                    + "&" + Staticskw.chatCode213 + "=" + Statics.userToken;
            webView.loadUrl(requestUrl);
        }
    }

    /**
     * Adds no overrides. Setting any WebViewClient keeps link navigation inside this WebView
     * instead of handing it to a browser.
     */
    public final class PopupWebViewClient extends WebViewClient {
    }
}
