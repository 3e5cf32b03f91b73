package com.tortedex.chat;

import android.app.Activity;

import app.chat.ui.ChatIndexInfo;

/**
 * 이 클라스는 좌담자료 입력대화창의 제출단추를 눌렀을때 실행되는 처리기 클라스이다.
 */
public final class TalkSubmitHandler implements TalkWriteDialog.OnTalkSubmitListener {

    public final board_write_approve_activity activity;

    public TalkSubmitHandler(final board_write_approve_activity activity) {
        this.activity = activity;
    }

    /**
     * The new item's key is the talk's id from the server's reply, which a later delete sends back.
     * The write dialog is closed before the notice dialog opens.
     */
    @Override
    public final void onApprove(final ChatIndexInfo chatIndexInfo) {

        // 화면을 갱신한다.
        activity.addItem(chatIndexInfo.lastIndex, chatIndexInfo.label, chatIndexInfo.count, true);
        activity.adapter.notifyDataSetChanged();
        activity.noticeText.setText(activity.getResources().getString(R.string.boardwrite_notice_approve3));
        activity.talkDialog.dismiss();

        // 업로드 완료안내창을 열어준다.
        final OkCancelDialog dialog = new OkCancelDialog(activity);
        dialog.setTitle(activity.getResources().getString(R.string.talk_approve_title));
        dialog.setMessage(activity.getResources().getString(R.string.talk_approve_upload));
        dialog.setOkText(activity.getResources().getString(R.string.button_ok));
        dialog.setCancelText("");
        dialog.setButtonListener(null);
        dialog.show();

        // RESULT_OK tells the caller that started this activity for a result that a talk was
        // approved.
        activity.setResult(Activity.RESULT_OK);
    }
}
