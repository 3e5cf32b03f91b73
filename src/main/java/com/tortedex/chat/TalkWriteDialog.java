/*
 * Shows a dialog where the user types a talk message and, on OK, either posts it through a
 * RequestTask or, if URL encoding failed, hands it straight to the listener. The request carries
 * session, location and profile fields, and its replies go to this dialog's WriteHandler.
 * handleMessage closes the progress dialog and lets Statics.handleServiceEvent claim shared events
 * first. It then turns either a send result or a returned item into a ChatIndexInfo for
 * OnTalkSubmitListener.
 */
package com.tortedex.chat;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

import app.chat.ui.ChatIndexInfo;
import app.chat.ui.RequestTask;

public final class TalkWriteDialog extends Dialog implements View.OnClickListener {

    /**
     * Public and never assigned in this class; while it is null, every onApprove call below is
     * skipped.
     */
    public OnTalkSubmitListener listener;
    public Context context;
    public EditText editContent;

    public interface OnTalkSubmitListener {
        void onApprove(ChatIndexInfo info);
    }

    /**
     * Built in the constructor with no Looper argument, so it binds to the Looper of the thread
     * that creates the dialog.
     */
    public WriteHandler handler;

    public TalkWriteDialog(board_write_approve_activity context) {
        super(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.talk_write_dialog);
        Window window = getWindow();
        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, so the edit box and
        // buttons stay visible.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View v = window.getDecorView();
        // Clears the decor view's background so only the layout's own background shows around the
        // dialog content.
        v.setBackgroundResource(android.R.color.transparent);

        editContent = (EditText) findViewById(R.id.edit_content);

        Button btn = (Button) findViewById(R.id.btn_ok);
        btn.setOnClickListener(this);
        btn = (Button) findViewById(R.id.btn_cancel);
        btn.setOnClickListener(this);

        handler = new WriteHandler();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_ok:
                // Trimming makes whitespace-only input count as empty, which shows a prompt toast
                // and leaves the dialog open.
                String content = editContent.getText().toString().trim();
                if (content.length() <= 0) {
                    Statics.showToast(
                            context,
                            context.getResources().getString(R.string.boardwrite_input_talk));
                    return;
                }
                String encodedKey = null;
                String encodedContent = null;
                try {
                    // If the charset name is rejected, the exception leaves one or both values
                    // null, and the null check below picks the local path.
                    encodedKey = URLEncoder.encode(Statics.nickName, Staticskw.chatCode392);
                    encodedContent = URLEncoder.encode(content, Staticskw.chatCode392);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The progress dialog is shown before either branch runs, on both the network path
                // and the local fallback.
                Statics.showProgressDialog(
                        context,
                        context.getResources().getString(R.string.wait_sending));
                if (encodedKey == null || encodedContent == null) {
                    // Encoding failed: hand the raw text to the listener locally instead of sending it
                    ChatIndexInfo info = new ChatIndexInfo();
                    // Unlike the sent text, the local label is the untrimmed field content.
                    info.label = editContent.getText().toString();
                    // nextInt(3) yields 0, 1 or 2.
                    info.count = new Random().nextInt(3);
                    if (listener != null)
                        listener.onApprove(info);
                } else {
                    // The target URL is the base server URL with the endpoint constant appended.
                    RequestTask request = new RequestTask(
                            handler, Statics.serverUrl + Staticsu.endpoint152);
                    request.addParam(Staticskw.chatCode212, Statics.userId);
                    request.addParam(Staticskw.chatCode213, Statics.userToken);
                    request.addParam(Staticskw.chatCode223, String.valueOf(Statics.latitude));
                    request.addParam(Staticskw.chatCode224, String.valueOf(Statics.longitude));
                    request.addParam(Staticskw.chatCode270, encodedKey);
                    request.addParam(Staticskw.chatCode221, encodedContent);
                    request.addParam(Staticskw.chatCode321, Staticskw.chatCode308);
                    request.addParam(Staticskw.chatCode275, Statics.loginType);
                    request.addParam(Staticskw.chatCode215, String.valueOf(Statics.sex));
                    request.addParam(Staticskw.chatCode216, String.valueOf(Statics.age));
                    request.addParam("target", "w");
                    request.addParam("target_param", "");
                    request.start();
                }
                break;
        }
    }

    public final class WriteHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Dismissed first, so the progress dialog also clears for replies that return early
            // below.
            Statics.dismissProgressDialog();
            Bundle data = msg.getData();
            String serviceInvoked = data.getString(Staticskw.chatCode202);
            if (serviceInvoked.length() == 0) {
                return;
            }
            if (context == null) {
                return;
            }
            // A true result means Statics.handleServiceEvent consumed the reply, and none of the
            // branches below run.
            if (Statics.handleServiceEvent(context, serviceInvoked,
                    context.getResources().getString(R.string.boardwrite_title),
                    data))
                return;

            if (serviceInvoked.equals(Staticskw.chatSlot24)) {
                String result = data.getString(Staticskw.chatCode287);
                // On the success code the user sees a toast, the listener gets an empty
                // ChatIndexInfo and the dialog closes. Any other result only shows a failure toast
                // and keeps the dialog open for another try.
                if (result.equals(Staticskw.chatCode327)) {
                    Statics.showToast(context, context.getResources().getString(R.string.boardwrite_sent_ok));

                    ChatIndexInfo info = new ChatIndexInfo();
                    if (listener != null)
                        listener.onApprove(info);

                    dismiss();
                } else
                    Statics.showToast(context, context.getResources().getString(R.string.boardwrite_sent_fail));
            }
            else if (serviceInvoked.equals("talk_item")) {
                String lastIndex = data.getString(Staticskw.chatSlot28);
                String label = data.getString(Staticskw.chatCode221);
                // A missing "approve" value falls back to "0". Integer.valueOf then parses it, so
                // "3" gives count 3, and non-numeric text throws NumberFormatException.
                String countstr = data.getString("approve", "0");
                ChatIndexInfo info = new ChatIndexInfo();
                info.lastIndex = lastIndex;
                info.label = label;
                info.count = Integer.valueOf(countstr);
                if (listener != null)
                    listener.onApprove(info);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Defers to the default Dialog behaviour, which cancels the dialog.
        super.onBackPressed();
    }

}
