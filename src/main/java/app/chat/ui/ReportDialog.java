/*
 * Shows a report form for another user, sends the typed reason with the reporter's profile to the
 * report server through a RequestTask, and reacts to the reply. onClick checks and URL-encodes the
 * text, then starts the request and a progress dialog. ReportHandler dismisses that progress
 * dialog and lets Statics.handleServiceEvent take shared events first. It then shows a toast for
 * the report result. The caller sets reportedUserId, reportedName and reportType before OK is
 * pressed, and onStop clears context so the handler ignores replies that arrive afterwards.
 */
package app.chat.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.tortedex.chat.R;
import com.tortedex.chat.Statics;
import com.tortedex.chat.Staticskw;
import com.tortedex.chat.Staticsu;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class ReportDialog extends Dialog implements View.OnClickListener {
	public Context context;
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * constructs the dialog.
	 */
	public ReportHandler handler;
	
	public EditText contentInput;
	
	public String reportedUserId;
	public String reportedName;
	public int reportType;
	
	public ReportDialog(Context context) {
		super(context);
		
		this.context = context;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.report_dialog);
		getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
		contentInput = (EditText) findViewById(R.id.et_dialog_content);
		((Button) findViewById(R.id.btn_dialog_ok)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_dialog_cancel)).setOnClickListener(this);
		
		handler = new ReportHandler();
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_dialog_ok:
			String content = contentInput.getText().toString().trim();
			// Input that is only whitespace trims to empty and only shows the hint toast; nothing
			// is sent.
			if (content.length() <= 0) {
				String msg =  context.getString(R.string.report_list_hint);
				if(msg != null && context != null){
					Statics.showToast(context, msg);
				}
				
			} else {
				// These stay null if encoding throws, and the check below then skips sending.
				String encodedId = null;
				String encodedRName = null;
				try {
					encodedId = URLEncoder.encode(Statics.nickName,
								Staticskw.chatCode392);
					encodedRName = URLEncoder.encode(reportedName,
							Staticskw.chatCode392);
					content = URLEncoder.encode(content, Staticskw.chatCode392);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				if (encodedId != null && encodedRName != null) {
					RequestTask sm = new RequestTask(
							handler, Statics.reportServerUrl + Staticsu.endpoint131);
					sm.addParam(Staticskw.chatCode212, Statics.userId);
					sm.addParam(Staticskw.chatCode213, Statics.userToken);

					sm.addParam(Staticskw.chatCode270, encodedId);
					sm.addParam(Staticskw.chatCode221, content);
					sm.addParam(Staticskw.chatCode302, String.valueOf(reportType));
					sm.addParam(Staticskw.chatCode314, reportedUserId);
					sm.addParam(Staticskw.chatCode315, encodedRName);
					sm.addParam(Staticskw.chatCode215, String.valueOf(Statics.sex));
					sm.addParam(Staticskw.chatCode216, String.valueOf(Statics.age));
					sm.start();
					
					// Shown after start; ReportHandler dismisses it on the first message it
					// handles, whatever the task.
					Statics.showProgressDialog(context, context.getResources().getString(R.string.wait_sending));
				}
			}

			break;
		case R.id.btn_dialog_cancel:
			this.dismiss();
			break;
		}
	}

	public final class ReportHandler extends Handler {
		@Override
		public final void handleMessage(android.os.Message message) {
			Statics.dismissProgressDialog();
			
			Bundle bundle = message.getData();
			
			String taskId = bundle.getString(Staticskw.chatCode202);
			
			if (taskId.length() == 0) {
				return;
			}
			
			if (context == null) {
				return;
			}
			
			if (Statics.handleServiceEvent(context, taskId, context.getResources().getString(R.string.report_title), bundle)) {
				return;
			} else if (taskId.equals("report")) {
				// On success the toast fills in reportedName and the code falls through to
				// dismiss. Any other result shows the failure toast and returns, keeping the form
				// open for another try.
				if (bundle.getString(Staticskw.chatCode287).equals(Staticskw.chatCode327)) {
					String msg = context.getString(R.string.chat_report_ok);
					
					msg = String.format(msg, reportedName);
					if(msg != null && context != null){
						Statics.showToast(context, msg);
					}
				} else {
					String msg = context.getString(R.string.chat_report_fail);
					if(msg != null && context != null){
						Statics.showToast(context, msg);
					}
					return;
				}
			} else if (!taskId.equals("msgbox")) {
				return;
			}
			ReportDialog.this.dismiss();
		}
	}
	@Override
	public final void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent ev) {
		// hide the keyboard when touching outside the focused input
		if (ev.getAction() == MotionEvent.ACTION_DOWN
				&& contentInput != null && contentInput.isFocused()) {
			Rect rect = new Rect();
			contentInput.getGlobalVisibleRect(rect);
			int x = (int) ev.getRawX();
			int y = (int) ev.getRawY();
			// Raw coordinates are screen-based, matching the global visible rect; the event is
			// still passed on below so the touched view receives it.
			if (!rect.contains(x, y)) {
				InputMethodManager imm = 
						(InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				contentInput.clearFocus();
			}
		}

		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public final void onStop() {
		super.onStop();
		context = null;
	}
}
