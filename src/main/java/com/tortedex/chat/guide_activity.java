/*
 * Runs the help screen. A WebView loads the server guide page, three buttons open webview_activity
 * with a terms URL and title, and a fourth button starts account withdrawal. Withdrawal flows from
 * an OK/Cancel dialog to a RequestTask that posts userId and userToken, then to
 * WithdrawResultHandler. On success the handler clears the static login state, the t_msg table and
 * the msgimg_ files, then finishes. onStart and onStop start and stop main_activity's shared
 * timers.
 */
package com.tortedex.chat;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import app.chat.ui.ChatDbHelper;
import app.chat.ui.RequestTask;

public class guide_activity extends Activity {

	public WebView helpWebView;
	
	// 회원 탈퇴
	public OkCancelDialog withdrawDialog = null;
	/**
	 * Created at the end of onCreate on the main thread, so handleMessage runs on the UI thread.
	 */
	public WithdrawResultHandler resultHandler = null;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires this before setContentView; setFeatureInt is then applied after the
		// layout is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.guide_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.abe_custom_title);

		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtTitle.setText(getResources().getString(R.string.help_title));
		
		Button btnHelpTerms = (Button) findViewById(R.id.btnHelpTerms);
		btnHelpTerms.setOnClickListener(helpTermsListener);
		Button btnHelpTerms2 = (Button) findViewById(R.id.btnHelpTerms2);
		btnHelpTerms2.setOnClickListener(helpTermsListener);
		Button btnHelpTerms3 = (Button) findViewById(R.id.btnHelpTerms3);
		btnHelpTerms3.setOnClickListener(helpTermsListener);
		
		Button btnHelpWithdraw = (Button) findViewById(R.id.btnHelpWithdraw);
		btnHelpWithdraw.setOnClickListener(withdrawListener);
		
		helpWebView = (WebView) findViewById(R.id.webviewHelp);
		
		WebSettings webSetting = helpWebView.getSettings();
		// The guide page is fetched fresh on every load, never from cache.
		webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSetting.setJavaScriptEnabled(true);
		webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		webSetting.setSupportMultipleWindows(false);
	
		helpWebView.setWebViewClient(new HelpWebViewClient());
		helpWebView.setWebChromeClient(new WebChromeClient());
		
		// Unlike the terms links, head is appended here even when encodedKeyLowerM is empty.
		String url = Statics.serverUrl + Staticsu.endpoint109 + "?head=" + Statics.encodedKeyLowerM;
		
		helpWebView.loadUrl(url);
		
		resultHandler = new WithdrawResultHandler();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A WebViewClient that overrides nothing keeps link navigation inside helpWebView instead of
	 * handing it to a browser.
	 */
	public final class HelpWebViewClient extends WebViewClient {
	}

	@Override
	public final void onResume() {
		super.onResume();

		// An empty userId closes this screen. This check runs on every return to the activity, not
		// only on first creation.
		if (Statics.userId.length() <= 0) {
			Statics.showToast(this, getResources().getString(R.string.re_start));
			finish();
		}
	}

	@Override
	public final void onStart() {
		super.onStart();
		// Paired with stopTimers in onStop, so the timers run only while this screen is visible.
		main_activity.startTimers();
	}

	@Override
	public final void onStop() {
		super.onStop();
		main_activity.stopTimers();
	}
	
	// 이용안내 화면
	public final OnClickListener helpTermsListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final Intent intent = new Intent(guide_activity.this.getBaseContext(), webview_activity.class);
			String urlTerms = Statics.serverUrl + Staticsu.endpoint108;

			// The first button starts the query with "?head=". The other two already have "?num=",
			// so they join head with "&". For example, with key k, button 2 gives
			// endpoint108?num=2&head=k, and without a key, endpoint108?num=2.
			switch (v.getId()) {
				case R.id.btnHelpTerms:
					if (!Statics.encodedKeyLowerM.isEmpty())
						urlTerms += "?head=" + Statics.encodedKeyLowerM;

					intent.putExtra(Staticskw.chatSlot9, getResources().getString(R.string.terms_title));
					break;
				case R.id.btnHelpTerms2:
					urlTerms += "?num=2";

					if (!Statics.encodedKeyLowerM.isEmpty())
						urlTerms += "&head=" + Statics.encodedKeyLowerM;

					intent.putExtra(Staticskw.chatSlot9, getResources().getString(R.string.terms_title_2));
					break;
				case R.id.btnHelpTerms3:
					urlTerms += "?num=3";

					if (!Statics.encodedKeyLowerM.isEmpty())
						urlTerms += "&head=" + Statics.encodedKeyLowerM;

					intent.putExtra(Staticskw.chatSlot9, getResources().getString(R.string.terms_title_3));
					break;
			}

			intent.putExtra(Staticskw.chatSlot16, urlTerms);

			startActivity(intent);
		}
	};
	
	///////////////////////////////////////////////// 회원 탈퇴 시작 /////////////////////////////////////////////////////
	// 회원 탈퇴 확인 dialog
	public final OnClickListener withdrawListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A new dialog is built on each click and replaces the field, which
			// withdrawDialogListener dismisses.
			withdrawDialog = new OkCancelDialog(v.getContext());
			withdrawDialog.setTitle(getResources().getString(R.string.withdraw_title));   // dialog title 만들기
			withdrawDialog.setMessage(getResources().getString(R.string.withdraw_confirm));  //dialog message 만들기
			withdrawDialog.setOkText(getResources().getString(R.string.withdraw_btn_ok));
			withdrawDialog.setButtonListener(withdrawDialogListener);  // dialog button click listener
			withdrawDialog.show();    // dialog show
		}
	};
	
	// 탈퇴 확인 Click Listener
	public final OkCancelDialog.ButtonListener withdrawDialogListener = new OkCancelDialog.ButtonListener() {
		@Override
		public void onButtonClick(View v) {
			switch (v.getId()) {
				case R.id.btnDlgOkCancelOk:
					// The loading indicator stays up until WithdrawResultHandler calls
					// dismissProgressDialog.
					Statics.showLoading(v.getContext());
					// The request runs on its own thread and posts its reply to resultHandler.
					RequestTask thread = new RequestTask(resultHandler, Statics.serverUrl + Staticsu.endpoint143);
					thread.addParam(Staticskw.chatCode212, Statics.userId);
					thread.addParam(Staticskw.chatCode213, Statics.userToken);
					thread.start();
					break;
			}
			
			withdrawDialog.dismiss();
		}
	};
	
	public final class WithdrawResultHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			// Replies that arrive while the activity is finishing are dropped before any UI work.
			if (guide_activity.this.isFinishing()) return;
			
			Statics.dismissProgressDialog();
			
			Bundle data = msg.getData();

	    	String code = data.getString(Staticskw.chatCode202);
			// An empty code ends handling with no toast.
			if (code.length() == 0) return;

			if (code.equals(Staticskw.chatSlot41)) {
				// 토스트 나타내고 로그인 정보 초기화
            	Statics.showToast(guide_activity.this, getResources().getString(R.string.withdraw_ok));
            	
				// Resets every static session field to its logged-out value before the settings
				// are saved below.
				Statics.userId = "";
				Statics.userToken = "";
				Statics.loginToken = "";
				Statics.accountName = "";
				Statics.sex = -1;
				Statics.age = 20;
				Statics.subjectIndex = -1;
				Statics.subjectText = "";
				Statics.loginType = Staticskw.chatCode308;
				Statics.pushToken = "";
				
				ChatDbHelper dbHelper = new ChatDbHelper(getBaseContext());
				dbHelper.saveSetting(dbHelper.keyLoginToken);
				dbHelper.saveSetting(dbHelper.keyAccountName);
				dbHelper.saveSetting(dbHelper.keyPushToken);
				
				SQLiteDatabase dbWrite = dbHelper.getWritableDatabase();
			    // A failed delete is swallowed, so the database and helper are still closed.
			    try {
			    	dbWrite.execSQL("DELETE FROM t_msg");
			    }
			    catch (Exception e) { }
			    dbWrite.close();
			    dbHelper.close();
    			
    			// Image File 삭제
				String [] fileNames = guide_activity.this.getBaseContext().fileList();
				for (int ii = 0; ii < fileNames.length; ii++) {
					// The length check keeps substring from throwing on short names. For example,
					// "a.png" is skipped, "msgimg_3.jpg" is deleted, and "msg.txt" is kept.
					if (fileNames[ii].length() >= 7 && (fileNames[ii].substring(0, 7)).equals("msgimg_")) {
						guide_activity.this.getBaseContext().deleteFile(fileNames[ii]);
					}
				}
				
				String authCode = data.getString(Staticskw.chatCode287);
				// authCode may be absent. Only a match with chatSlot7 broadcasts; every other case
				// sets needRestart instead.
				if (authCode != null && authCode.equals(Staticskw.chatSlot7)) {
		    		Intent intent = new Intent(Statics.mainAction);
		    		intent.putExtra(Staticskw.chatCode202, Staticskw.chatSlot7);
		       		sendBroadcast(intent);
				} else {
	    			Statics.needRestart = true;
				}
    			
				// Closes the screen on both the broadcast and the needRestart path.
				finish();
    			
			} else if (code.equals(Staticskw.chatCode203)) {
				String errorMsg = data.getString(Staticskw.chatCode287);
				// The special code chatCode288 is replaced by the login toast text, and any other
				// message is shown as received. Codes other than chatSlot41 and chatCode203 do
				// nothing.
				Statics.showToast(guide_activity.this, (errorMsg.equals(Staticskw.chatCode288) ? getResources().getString(R.string.main_toast_login) : errorMsg));
			}
		}
	}
	///////////////////////////////////////////////// 회원 탈퇴 끝 /////////////////////////////////////////////////////
	
}
