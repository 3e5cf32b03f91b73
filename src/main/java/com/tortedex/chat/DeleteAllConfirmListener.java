/*
 * Handles the delete-all confirmation. On OK it starts a server request with no response handler
 * and then empties the activity's report list locally. It dismisses the dialog whichever button
 * was pressed.
 */
package com.tortedex.chat;

import android.view.View;

import app.chat.ui.RequestTask;

/**
 * 전체 삭제 버튼 클릭시 삭제 확인.
 */
public final class DeleteAllConfirmListener implements OkCancelDialog.ButtonListener {
	public final OkCancelDialog dialog;
	public final DeleteAllClickListener owner;

	public DeleteAllConfirmListener(DeleteAllClickListener owner, OkCancelDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public final void onButtonClick(View view) {
		switch (view.getId()) {
		case R.id.btnDlgOkCancelOk:
			// 서버 처리
			RequestTask requestTask = new RequestTask(
					null,
					Statics.serverUrl + Staticsu.endpoint138);
			requestTask.addParam(Staticskw.chatCode212, Statics.userId);
			requestTask.addParam(Staticskw.chatCode213, Statics.userToken);
			// Sending chatSlot10 with "0" in the chatCode322 slot is what separates this bulk call
			// from the per-row delete, which sends chatSlot8 with the row's nickname.
			requestTask.addParam(Staticskw.chatCode202, Staticskw.chatSlot10);
			requestTask.addParam(Staticskw.chatCode322, "0");
			requestTask.start();

			// UI 처리
			owner.activity.adapter.items.clear();
			// The empty view is a plain TextView whose visibility this code manages by hand, so
			// clearing the items alone would leave it hidden.
			owner.activity.adapter.notifyDataSetChanged();
			owner.activity.emptyView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		dialog.dismiss();
	}
}
