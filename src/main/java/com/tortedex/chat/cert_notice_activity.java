/*
 * Start screen for certification. The user either opens cert_activity and waits for its result, or
 * logs in with an account id and password. For the login, the credentials and device identifiers
 * are passed through Statics encryption helpers and posted by a RequestTask that is given
 * CertNoticeHandler for its replies. Either path sets the global Statics.certified flag and closes
 * the activity with RESULT_OK on success. main_activity's timers are started in onStart and
 * stopped in onStop.
 */
package com.tortedex.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.chat.ui.ChatDbHelper;
import app.chat.ui.RequestTask;

public class cert_notice_activity extends Activity {
	public OkCancelDialog dialog;
	public CertNoticeHandler handler;
	public _EllipsizeEditText accountIdInput;
	public _EllipsizeEditText accountPwInput;
	
	public cert_notice_activity() {
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must be called before setContentView or the custom title cannot be
		// used; the title layout is applied just after.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.cert_notice_activity2);
		Window window = this.getWindow();
		window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.abe_custom_title);

		TextView labelTitle = (TextView) this.findViewById(R.id.txtTitle);
		String appName = this.getString(R.string.app_name); 
		labelTitle.setText(appName + " 시작하기");
		ImageView ivTitleIcon = (ImageView) this.findViewById(R.id.ivTitleIcon);
		ivTitleIcon.setVisibility(View.INVISIBLE);
		
		// With no extras, sn and type stay empty; the "0" default for type applies only when a
		// bundle exists.
		Intent i = getIntent();
		Bundle bu = i.getExtras();
		String sn = "";
		String type = "";
		if( bu != null ) {
			sn = bu.getString(Staticskw.chatCode302, "");
			type = bu.getString(Staticskw.chatSlot4, "0");
		}
		
		if( sn.equals(Staticskw.chatSlot36) ) {
		} else if( sn.equals(Staticskw.chatCode363) ) {
		}

		// Clears the token from any earlier session. The login below therefore sends
		// Staticskw.chatCode308 unless a cmdTokenReceived message stores a new one first.
		Statics.loginToken = "";

		Button btnStart = (Button) this.findViewById(R.id.btnCertStart);
		btnStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), cert_activity.class);
				intent.putExtra( Staticskw.chatCode302, "" );
				// onActivityResult handles this launch by request code 1002.
				startActivityForResult(intent, 1002);
			}
		});

		LinearLayout layoutCertAccount = (LinearLayout) this.findViewById(R.id.layout_cert_account);
		layoutCertAccount.setVisibility(View.VISIBLE);
		
		handler = new CertNoticeHandler();
		accountIdInput = (_EllipsizeEditText) findViewById(R.id.editCertAccountId);
		accountPwInput = (_EllipsizeEditText) findViewById(R.id.editCertAccountPw);
		Button btnCertAccountLogin = (Button) this.findViewById(R.id.btnCertAccountLogin);
		btnCertAccountLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty id or password only shows a toast. Both fields are cleared afterwards
				// in every case, so a failed attempt also wipes what was typed.
				if( accountIdInput.length() == 0 || accountPwInput.length() == 0 ) {
					Statics.showToast(cert_notice_activity.this, getString(R.string.err_wrong_idpw));
				} else {
					// The device token, the Android ID and an encrypted form of the Android ID go
					// with the credentials.
					String token = Statics.getDeviceIdToken(cert_notice_activity.this.getBaseContext());
					String androidId = Settings.Secure.getString(cert_notice_activity.this.getContentResolver(), Settings.Secure.ANDROID_ID);

					String encReturn = Statics.encryptWithKeyToken(cert_notice_activity.this.getBaseContext(), androidId);
					String accountID = Statics.encryptAes(accountIdInput.getText().toString(), Statics.encryptKey);
					String accountPW = Statics.encryptAes(accountPwInput.getText().toString(), Statics.encryptKey);
					
					RequestTask rt = new RequestTask(handler, Statics.serverUrl + Staticsu.endpoint150);
					String inviteCode = Statics.loginToken;
					// Both branches send their value under the same key, chatCode229.
					if( inviteCode.length() <= 0 ) {
						inviteCode = Staticskw.chatCode308;
						rt.addParam(Staticskw.chatCode229, inviteCode);
					} else {
						rt.addParam(Staticskw.chatCode229, Statics.loginToken);
					}
					rt.addParam(Staticskw.chatCode235, token);
					rt.addParam(Staticskw.chatCode233, androidId);
					rt.addParam(Staticskw.chatSlot5, encReturn);
					rt.addParam(Staticskw.chatCode232, Statics.encryptAes(Statics.accountName, Statics.encryptKey));
					rt.addParam(Staticskw.chatCode376, accountID);
					rt.addParam(Staticskw.chatCode377, accountPW);
					// The progress dialog shown next is dismissed in the handler's chatCode390 and
					// chatCode203 branches, or in certFinish.
					rt.start();
	
					Statics.showProgressDialog(cert_notice_activity.this, getString(R.string.wait_wait));
				}
				
				accountIdInput.setText("");
				accountPwInput.setText("");
			}
		});

		// scroll to top
		ScrollView sv = (ScrollView) this.findViewById(R.id.sv_cert_notice);
		// Posting defers the scroll until the view has been laid out.
		sv.post(new ScrollToTopTask(sv));
	}

	@Override
	public final void onStart() {
		super.onStart();
		// Starting here and stopping in onStop ties the timers to the time this screen is visible.
		main_activity.startTimers();
	}

	@Override
	public final void onStop() {
		super.onStop();
		main_activity.stopTimers();
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		String errQr = "";
		// Only the cert_activity launch is handled here. Any result other than RESULT_OK shows a
		// toast and closes this screen without setting a result.
		if( requestCode == 1002 ) {
			if( resultCode == Activity.RESULT_OK ) {
				// If RESULT_OK arrives with no value under chatCode287, no dialog is shown and the
				// screen stays open.
				String rtnVal = data.getStringExtra(Staticskw.chatCode287);
				
				if( rtnVal != null ) {
					dialog = new OkCancelDialog(this);
					dialog.setTitle(this.getResources().getString(R.string.cert_title));

					// Success and already-joined both count as certified. Any other value is shown
					// verbatim and leaves certified unchanged.
					if( rtnVal.equals(Staticskw.chatCode327) ) {
						Statics.certified = true;
						dialog.setMessage(this.getResources().getString(R.string.cert_succ));
					} else if( rtnVal.equals(Staticskw.chatCode378) ) {
						Statics.certified = true;
						dialog.setMessage(getString(R.string.cert_already_succ));
					} else {
						// any other result is shown as the error text
						errQr = rtnVal;
						dialog.setMessage(errQr);
					}

					dialog.setCancelText("");
					dialog.setButtonListener(new OkCancelDialog.ButtonListener() {
						@Override
						public void onButtonClick(View v) {
							dialog.dismiss();
							// Statics.certified is global, so a value set before this screen
							// also yields RESULT_OK here.
							if( Statics.certified ) {
								setResult(Activity.RESULT_OK);
							}
							finish();
						}
					});
					dialog.show();
				}
			} else {
				Statics.showToast(this, this.getString(R.string.cert_cancel));
				finish();
			}
		}
	}

	/**
	 * Dispatches replies by the command string under chatCode202. Statics.handleActivityAction
	 * gets the first chance, and a true return ends handling.
	 */
	public final class CertNoticeHandler extends Handler {

		public CertNoticeHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle bu = msg.getData();

			String curCmd = bu.getString(Staticskw.chatCode202);
			if( curCmd.length() == 0 ) return;
			
			if( Statics.handleActivityAction(cert_notice_activity.this, curCmd, bu) ) {
				return;
			}
			
			// Login reply. Only the chatCode327 value certifies the user and closes with
			// RESULT_OK; any other value just hides the progress dialog and keeps the screen open.
			if( curCmd.equals(Staticskw.chatCode390) ) {
				Statics.dismissProgressDialog();
				if( bu.getString(Staticskw.chatCode287).equals(Staticskw.chatCode327) == true ) {
					Statics.certified = true;
					cert_notice_activity.this.setResult(Activity.RESULT_OK);
					cert_notice_activity.this.finish();
				}
				
			} else if( curCmd.equals(Staticskw.chatCode379) ) {
				// Token reply. It stores the new token ("none" if absent) and marks the user
				// certified. It copies the two settings when present, with "1" meaning true, then
				// saves through ChatDbHelper. It does not close the activity.
				Statics.loginToken = bu.getString(Staticskw.chatCode229, "none");
				Statics.certified = true;
				if( bu.getString(Staticskw.chatCode380) != null ) {
					Statics.privacyAgreed = bu.getString(Staticskw.chatCode380).equals("1");
				}
				if( bu.getString(Staticskw.chatCode381) != null ) {
					Statics.receiveMessageAllowed = bu.getString(Staticskw.chatCode381).equals("1");
				}
				
				ChatDbHelper dbHelper = new ChatDbHelper(cert_notice_activity.this.getBaseContext());
				dbHelper.saveSetting(dbHelper.keyLoginToken);
				dbHelper.close();
				
			} else if( curCmd.equals(Staticskw.chatCode203) ) {
				Statics.dismissProgressDialog();
				String callErrorMessage = bu.getString(Staticskw.chatCode287);
				// A chatCode288 reply is replaced by a localized login message; any other text is
				// shown as sent.
				if(callErrorMessage.equals(Staticskw.chatCode288)){
					callErrorMessage = getResources().getString(R.string.main_toast_login);
				}
				Statics.showToast(cert_notice_activity.this, callErrorMessage);
				
			} else if( curCmd.equals(Staticskw.chatCode382) ) {
				String curRtnCode = bu.getString(Staticskw.chatCode287);
				// Shows a closing dialog with the text the server returned.
				certFinish(curRtnCode);
			}
		}
	}

	/**
	 * When the activity is already finishing, this only hides the progress dialog. Otherwise it
	 * shows the message and sets Statics.needRestart, and CertNoticeDismissListener handles the
	 * button.
	 */
	private void certFinish(String message) {
		Statics.dismissProgressDialog();

		if( ! isFinishing() ) {
			OkCancelDialog mainDialog = new OkCancelDialog(cert_notice_activity.this);
			mainDialog.setTitle(this.getResources().getString(R.string.main_finish_title));
			mainDialog.setMessage(message);
			mainDialog.setCancelText("");
			mainDialog.setButtonListener(new CertNoticeDismissListener(this, mainDialog));
			mainDialog.show();
			
			Statics.needRestart = true;
		}
	}

}
