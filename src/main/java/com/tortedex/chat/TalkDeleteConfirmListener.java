/*
 * Handles the delete confirmation dialog's buttons. On OK it sends a delete command for the item
 * whose lastIndex was stored in the dialog, tells the row's listener with action "d" so the
 * adapter drops the row, and shows a success toast.
 */
package com.tortedex.chat;

import android.view.View;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.chat.ui.RequestTask;

/**
 * 톡 삭제를 확인하는 버튼 클릭 이벤트 리스너
 */
public final class TalkDeleteConfirmListener implements OkCancelDialog.ButtonListener {

	public final TalkDeleteClickListener clickListener;
	
	public TalkDeleteConfirmListener(TalkDeleteClickListener clickListener) {
		this.clickListener = clickListener;
	}
	
	@Override
	public void onButtonClick(View v) {
		if (v.getId() == R.id.btnDlgOkCancelOk) {
			String lastIndex = clickListener.listItemView.deleteDialog.cancelText;
			
			String encodedId = null;
			String encodedNm = null;
			try {
				// The charset name comes from Staticskw.chatCode392; if it is unsupported, both
				// values stay null and are passed to the task as null.
				encodedId = URLEncoder.encode(Statics.nickName, Staticskw.chatCode392);
				encodedNm = URLEncoder.encode("", Staticskw.chatCode392);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// 승인톡의 항목을 삭제하는 명령을 서버에 전송한다.
			String params = Statics.serverUrl + Staticsu.endpoint152;
			RequestTask task = new RequestTask(null, params);
			task.addParam(Staticskw.chatCode212, Statics.userId);
			task.addParam(Staticskw.chatCode213, Statics.userToken);
			task.addParam(Staticskw.chatCode215, String.valueOf(Statics.sex));
			task.addParam(Staticskw.chatCode216, String.valueOf(Statics.age));
			task.addParam(Staticskw.chatCode270, encodedId);
			task.addParam(Staticskw.chatCode221, encodedNm);
			task.addParam(Staticskw.chatCode321, Staticskw.chatCode308);
			task.addParam(Staticskw.chatCode275, Statics.loginType);
			task.addParam(Staticskw.chatCode223, String.valueOf(Statics.latitude));
			task.addParam(Staticskw.chatCode224, String.valueOf(Statics.longitude));
			task.addParam("target", "d");
			task.addParam("target_param", lastIndex);
			task.start();
			
			if (clickListener.listItemView.itemClickListener != null) {
				// The local removal and toast follow task.start() directly, without waiting on any
				// reply from the task.
				clickListener.listItemView.itemClickListener.onItemAction(v, "d", lastIndex);
			}
			Statics.showToast(clickListener.listItemView.context, clickListener.listItemView.getResources().getString(R.string.board_delete_talk_success));
		}
		
		// Runs for every button, so cancel only closes the dialog.
		clickListener.listItemView.deleteDialog.dismiss();
	}
	
}
