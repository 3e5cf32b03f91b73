/*
 * Shows three terms checkboxes, each with a button that opens its terms page in webview_activity,
 * and an OK button. OK first requires a Wi-Fi or cellular network, showing a finish dialog and
 * setting Statics.needRestart when there is none, then requires all three boxes checked, then
 * starts cert_notice_activity with request code 1001. When that returns, onActivityResult opens
 * main_activity only on RESULT_OK and finishes this screen either way.
 */
package com.tortedex.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

public class terms_activity extends Activity {

	public CheckBox termsCheck1;
	public CheckBox termsCheck2;
	public CheckBox termsCheck3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.terms_activity);

        termsCheck1 = (CheckBox) findViewById(R.id.chkTerms);
        termsCheck2 = (CheckBox) findViewById(R.id.chkTerms2);
		termsCheck3 = (CheckBox) findViewById(R.id.chkTerms3);
		// Every creation starts with all three boxes unchecked, so consent must be given again
		// each time.
		termsCheck1.setChecked(false);
		termsCheck2.setChecked(false);
		termsCheck3.setChecked(false);
		
		((Button) findViewById(R.id.btnTerms)).setOnClickListener(termsButtonListener);
		((Button) findViewById(R.id.btnTerms2)).setOnClickListener(termsButtonListener);
		((Button) findViewById(R.id.btnTerms3)).setOnClickListener(termsButtonListener);
		
		((Button) findViewById(R.id.btnOk)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 네트워크 연결상태 확인.
				int debug = Statics.appVersion;
				boolean isConnectable;
				// The connectivity query runs while holding the lock on Statics.class, shared with
				// any other code that synchronizes on that class.
				synchronized (Statics.class) {
					ConnectivityManager connectivityManager = (ConnectivityManager) terms_activity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
					// getActiveNetwork exists from API 23, so older devices fall back to
					// NetworkInfo. Either way only Wi-Fi or cellular counts, so a network with
					// neither transport, such as Ethernet alone, is treated as offline.
					if (Build.VERSION.SDK_INT >= 23) {
						NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
						isConnectable = capabilities != null
								&& (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
					}
					else {
						NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
						isConnectable = activeNetworkInfo != null
								&& (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI
								|| activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
					}
				}
				if (isConnectable == false) {
					// 네트워크 연결이 되지 않았다면 종료 대화상자를 표시한다.
					String mesStr = getString(R.string.main_toast_connect);
					Statics.dismissProgressDialog();
					
					// The dialog is skipped when the activity is already finishing, and
					// needRestart is set only when it is shown.
					if (!terms_activity.this.isFinishing()) {
						OkCancelDialog dlg = new OkCancelDialog(terms_activity.this);
						dlg.setTitle(terms_activity.this.getResources().getString(R.string.main_finish_title));
						dlg.setMessage(mesStr);
						dlg.setCancelText("");
						dlg.setButtonListener(new TermsDismissListener(terms_activity.this, dlg));
						dlg.show();
						Statics.needRestart = true;
					}
					return;
				}

				// Checks run in order and stop at the first unchecked box, so the toast names only
				// that one.
				if (termsCheck1.isChecked() == false) {
					Statics.showToast(terms_activity.this, terms_activity.this.getResources().getString(R.string.profile_after_terms));
					return;
				}
				if (termsCheck2.isChecked() == false) {
					Statics.showToast(terms_activity.this, terms_activity.this.getResources().getString(R.string.profile_after_terms_2));
					return;
				}
				if (termsCheck3.isChecked() == false) {
					Statics.showToast(terms_activity.this, terms_activity.this.getResources().getString(R.string.profile_after_terms_3));
					return;
				}
				
				Intent intent = new Intent(terms_activity.this.getBaseContext(), cert_notice_activity.class);
				terms_activity.this.startActivityForResult(intent, 1001);		// 본인인증 페이지로 이동한다.
			}
		});
    }

	/**
	 * Builds the terms URL from the server base: the first button adds only head, while the others
	 * add num first so head joins with &. E.g. btnTerms2 with an empty key gives base?num=2, and
	 * with a key gives base?num=2&head= plus the key. The title extra follows the button.
	 */
	public final View.OnClickListener termsButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(terms_activity.this.getBaseContext(), webview_activity.class);
			
			String url = Statics.serverUrl + Staticsu.endpoint108;
			
			switch (v.getId()) {
				case R.id.btnTerms:
					if (Statics.encodedKeyLowerM.isEmpty() == false) {
						url = url + "?head=" + Statics.encodedKeyLowerM;
					}
					intent.putExtra(Staticskw.chatSlot9, getResources().getString(R.string.terms_title));
					break;
					
				case R.id.btnTerms2:
					url = url + "?num=2";
					if (Statics.encodedKeyLowerM.isEmpty() == false) {
						url = url + "&head=" + Statics.encodedKeyLowerM;
					}
					intent.putExtra(Staticskw.chatSlot9, getResources().getString(R.string.terms_title_2));
					break;
					
				case R.id.btnTerms3:
					url = url + "?num=3";
					if (Statics.encodedKeyLowerM.isEmpty() == false) {
						url = url + "&head=" + Statics.encodedKeyLowerM;
					}
					intent.putExtra(Staticskw.chatSlot9, getResources().getString(R.string.terms_title_3));
					break;
					
				default:
					break;
			}
			
			intent.putExtra(Staticskw.chatSlot16, url);
			terms_activity.this.startActivity(intent);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case 1001:
				if (resultCode == Activity.RESULT_OK) {
					Intent intent = new Intent(terms_activity.this.getBaseContext(), main_activity.class);
					terms_activity.this.startActivity(intent);
				}
				
				// Finishes on any result for request 1001, so leaving verification without success
				// also closes this screen.
				terms_activity.this.finish();
				break;
				
			default:
				break;
		}
		
	}
}
