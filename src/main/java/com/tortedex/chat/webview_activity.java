/*
 * Displays a page in a WebView under a custom title bar, taking the title, URL and optional POST
 * body from the launching intent's extras. JavaScript is on and a WebAppInterface bridge is
 * attached as AndroidInterface; UrlOverrideClient then decides every navigation, handing intent
 * and market links to other apps and reloading http(s) links in place. Timers in main_activity run
 * only between onStart and onStop.
 */
package com.tortedex.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.net.URISyntaxException;
import java.util.regex.Pattern;

import common.WebAppInterface;

public class webview_activity extends Activity {

	public WebView webView;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.webview_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.abe_custom_title);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String title = bundle.getString(Staticskw.chatSlot9);
		String url = bundle.getString(Staticskw.chatSlot16);
		String postParam = bundle.getString(Staticskw.chatSlot15);
		
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText(title);
		
		webView = (WebView) findViewById(R.id.webViewCommon);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);		// 페이지 요청시 캐시 사용 안함.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.setWebViewClient(new UrlOverrideClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.addJavascriptInterface(new WebAppInterface(this), "AndroidInterface");
        // A non-empty POST body is sent as bytes in the platform default charset; otherwise a
        // plain GET load is used.
        if (postParam != null && postParam.isEmpty() == false)
        {
        	webView.postUrl(url, postParam.getBytes());
        }
        else
        {
        	webView.loadUrl(url);
        }
     
        int debug = Statics.appVersion;
	}

    
    public final class UrlOverrideClient extends WebViewClient {
    	
    	@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Intent intent = null;
			try {
				// A malformed URI throws here and leaves intent null. Clearing component and
				// selector means the system resolves the target from the intent's other fields
				// rather than a named class.
				intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);
			} catch (URISyntaxException e) {
	            e.printStackTrace();
	        }
	        
			Boolean urlFilter = false;
			urlFilter = Pattern.matches("^intent:?\\w*://\\S+$", url);
			if (urlFilter == true) {
				if (url.indexOf("activity_billing") > 0) {		// activity_billing 링크이면 화면을 종료한다.
					webview_activity.this.finish();
					return true;
				}
				// 앱 설치 유무 검사
	        	Boolean isInstalled = false;
	        	try {
	        		// getPackageInfo throws when the package is absent, which leaves isInstalled
	        		// false.
	        		isInstalled = intent != null && view.getContext().getPackageManager().getPackageInfo(intent.getPackage(), PackageManager.GET_ACTIVITIES) != null;
	        	} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
	        	if (isInstalled == false) {
	        		Boolean isRunnable = false;

	        		// 실행 가능 유무 검사
	        		isRunnable = intent != null && view.getContext().getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null;
	        		// A package that is neither installed nor launchable sends the user to its
	        		// market details page instead.
	        		if (isRunnable == false) {
              			// Market 이동
	            		if (intent != null) view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intent.getPackage())));
	            		return true;
	        		}
	        	}
				view.getContext().startActivity(intent);
			}
			else {
				Boolean mlsUrl = false;
				mlsUrl = Pattern.matches("^market://\\S+$", url);
				if (mlsUrl == true) {
					view.getContext().startActivity(intent);
				}
				else {
					Boolean noneMlsUrl = false;
					noneMlsUrl = Pattern.matches("^https://\\S+$", url) || Pattern.matches("^http://\\S+$", url);
					if (noneMlsUrl == true) {
						// Only pages of the host this screen opened get the bridge, again when a link leads back.
						if (Uri.parse(getIntent().getExtras().getString(Staticskw.chatSlot16)).getHost().equals(Uri.parse(url).getHost())) webView.addJavascriptInterface(new WebAppInterface(webview_activity.this), "AndroidInterface");
						else webView.removeJavascriptInterface("AndroidInterface");
						webView.loadUrl(url);		// 직접 새로운 링크 문서를 로딩한다.
					}
				}
			}
			// Always true, so the WebView never loads a URL on its own; http(s) pages load through
			// loadUrl above and other schemes are dropped.
			return true;
		}
    }

    @Override
    public void onStart() {
    	super.onStart();
    	// Timers start and stop with this screen's visibility.
    	main_activity.startTimers();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	main_activity.stopTimers();
    }
}
