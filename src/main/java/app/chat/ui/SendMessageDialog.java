/*
 * Shows a message form for one target user, sends the text through a RequestTask and handles the
 * reply in SendMessageHandler. The constructor fills the cost notice from Statics.messageCost,
 * shows the remaining points, and restores the last sent text from Statics.messageDraft.
 * setTargetInfo must be called before OK so that targetId and the name line are set. onClick
 * encodes the text, shows a progress dialog and starts the request. The handler then dismisses the
 * progress dialog, defers to Statics.handleServiceEvent and acts on the task id, while onStop
 * clears context so late replies are dropped.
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
import android.widget.TextView;

import com.tortedex.chat.BillingPromptDialog;
import com.tortedex.chat.R;
import com.tortedex.chat.Statics;
import com.tortedex.chat.Staticskw;
import com.tortedex.chat.Staticsu;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class SendMessageDialog extends Dialog implements View.OnClickListener {
	
	public Context context;
	
	public SendMessageHandler handler;
	
	public TextView titleView;
	public TextView myPointView;
	public TextView nickNameView;
	public TextView noticeView;
	public EditText contentInput;
	
	public String targetId;
	
	public SendMessageDialog(Context context) {
		super(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
		
		this.context = context;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.msg_send_dialog);
		getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
		
		titleView = (TextView) findViewById(R.id.txtDlgSendMsgTitle);
		nickNameView = (TextView) findViewById(R.id.txtDlgSendMsgNickName);
		myPointView = (TextView) findViewById(R.id.txtDlgSendMsgMyPoint);
		noticeView = (TextView) findViewById(R.id.txtDlgSendMsgNotice);
		
		setTitle(context.getResources().getString(R.string.sendmsg_title));
		titleView.setText(context.getResources().getString(R.string.sendmsg_title));
		
		// The cost and point values are read once here, so the texts show them as they were at
		// construction.
		final String notice = String.format(context.getResources().getString(R.string.sendmsg_notice), Statics.messageCost);
		noticeView.setText(notice);
		
		myPointView.setText(String.format(context.getResources().getString(R.string.point_remaining), Statics.integerFormat.format(Statics.points)));
		contentInput = (EditText) findViewById(R.id.editDlgSendMsgContent);
		
		((Button) findViewById(R.id.btnDlgSendMsgOk)).setOnClickListener(this);
		((Button) findViewById(R.id.btnDlgSendMsgCancel)).setOnClickListener(this);
		
		handler = new SendMessageHandler();
		
		// restore the last message text
		if (Statics.messageDraft != null) {
			contentInput.setText(Statics.messageDraft);
		}
	}
	
	public final void setTargetInfo(final String receiverId, final String nickName, final String addr) {
		targetId = receiverId;
		// For nickname "abc" and addr "xyz" the line reads "abc, xyz"; a null part is appended as
		// the text null.
		final String userInfo = new StringBuilder().append(nickName).append(", ").append(addr).toString();
		nickNameView.setText(userInfo);
	}
	
	@Override
	public final boolean dispatchTouchEvent(MotionEvent ev) {
		// hide the keyboard when touching outside the focused input
		if (ev.getAction() == MotionEvent.ACTION_DOWN
				&& contentInput != null && contentInput.isFocused()) {
			final Rect rect = new Rect();
			contentInput.getGlobalVisibleRect(rect);
			final int x = (int) ev.getRawX();
			final int y = (int) ev.getRawY();
			if (!rect.contains(x, y)) {
				final InputMethodManager imm = 
						(InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				contentInput.clearFocus();
			}
		}

		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public final void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public final void onClick(final View v) {
		switch (v.getId()) {
		case R.id.btnDlgSendMsgOk: 
			String content = contentInput.getText().toString().trim();
			// Input that trims to empty only shows a prompt toast and sends nothing.
			if (content.length() <= 0) {
				Statics.showToast(context, context.getResources().getString(R.string.sendmsg_input_msg));
			} else {
				// If encoding throws, content keeps its unencoded trimmed text and the request is
				// still sent.
				try {
					content = URLEncoder.encode(content, Staticskw.chatCode392);
				} catch (final UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				// Shown before start, so it is already up when the handler's first message
				// dismisses it.
				Statics.showProgressDialog(context, context.getResources().getString(R.string.wait_sending));
				
				final RequestTask sm = new RequestTask(handler, Statics.serverUrl + Staticsu.endpoint124);
				sm.addParam(Staticskw.chatCode212, Statics.userId);
				sm.addParam(Staticskw.chatCode213, Statics.userToken);
				sm.addParam(Staticskw.chatCode301, targetId);
				sm.addParam(Staticskw.chatCode220, "0");
				sm.addParam(Staticskw.chatCode221, content);
				sm.addParam(Staticskw.chatCode302, Staticskw.chatSlot14);
				sm.start();
				
				// Saves the untrimmed text as typed, and the constructor restores it into the next
				// dialog.
				Statics.messageDraft = contentInput.getText().toString();
			}
			 
			break;
		case R.id.btnDlgSendMsgCancel:
			this.dismiss();
			break;
		}
	}

	@Override
	public final void onStop() {
		super.onStop();
		context = null;
	}

	public final class SendMessageHandler extends Handler {
		@Override
		public final void handleMessage(final android.os.Message msg) {
			Statics.dismissProgressDialog();
			
			final Bundle bundle = msg.getData();
			
			final String taskId = bundle.getString(Staticskw.chatCode202);
			
			if (taskId.length() == 0) {
				return;
			}
			
			if (context == null) {
				return;
			}
			
			if (Statics.handleServiceEvent(context, taskId, context.getResources().getString(R.string.sendmsg_title), bundle)) {
				return;
			} else if (taskId.equals(Staticskw.chatCode342)) {
				// Success shows a toast and dismisses. A chatCode343 result opens
				// BillingPromptDialog and also dismisses. Any other result shows the failure toast
				// and keeps the form open.
				if (bundle.getString(Staticskw.chatCode287).equals(Staticskw.chatCode327)) {
					final String msgSendOK = context.getResources().getString(R.string.sendmsg_send_ok);
					Statics.showToast(context, msgSendOK);
				} else if (bundle.getString(Staticskw.chatCode287).equals(Staticskw.chatCode343)) {
					new BillingPromptDialog(context).show();
				} else {
					final String msgSendFail = context.getResources().getString(R.string.sendmsg_send_fail);
					Statics.showToast(context, msgSendFail);
					return;
				}
			} else if (taskId.equals(Staticskw.chatCode273)) {
				// This task only updates Statics.points and keeps the dialog open; the result text
				// must be a decimal integer for Integer.parseInt.
				Statics.points = Integer.parseInt(bundle.getString(Staticskw.chatCode287));
				return;
			} else if (!taskId.equals(Staticskw.chatCode345)) {
				return;
			}
			
			dismiss();
		}
	}

}
