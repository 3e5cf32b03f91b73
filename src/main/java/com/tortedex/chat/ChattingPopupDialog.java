/*
 * Two-button dialog that copies activity.selectedMessageText to the clipboard or reports it
 * through chatting_activity.reportUser. It reaches the activity by casting listener to
 * chatting_activity.PopupMenuListener, so listener must be assigned after construction and before
 * a tap. Either button then dismisses activity.messageMenuDialog.
 */
package com.tortedex.chat;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * 이 클라스는 대화창에서 메쎄지를 복사하거나 신고할때 쓰는 대화창이다.
 */
public final class ChattingPopupDialog extends Dialog implements View.OnClickListener {

    public ChattingPopupListener listener;

    public ChattingPopupDialog(final Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chatting_popup_dialog);

        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

        ((Button)findViewById(R.id.btn_copy)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_report)).setOnClickListener(this);

        listener = null;
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onClick(View v) {
        final chatting_activity activity = ((chatting_activity.PopupMenuListener) listener).activity;
        final int id = v.getId();
        if (id == R.id.btn_copy) {
            // The text goes in as a plain-text clip labelled "Text". Any exception while copying
            // is swallowed, and the menu is still dismissed below.
            try {
                ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("Text", activity.selectedMessageText));
            } catch (Exception e) {
                // 복사에 실패하면 무시한다.
            }
        } else if (id == R.id.btn_report) {
            // The selected message text is passed along, while the chat menu's report button
            // passes null.
            chatting_activity.reportUser(activity, activity.selectedMessageText);
        }
        // The activity's messageMenuDialog is dismissed after either button.
        activity.messageMenuDialog.dismiss();
    }

    public interface ChattingPopupListener {
    }
}
