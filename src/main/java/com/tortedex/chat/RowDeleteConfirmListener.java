/*
 * Handles a single-row delete confirmation. On OK it sends a delete request carrying the row's
 * nickname and removes that row from the adapter locally. The dialog is dismissed whichever button
 * was pressed.
 */
package com.tortedex.chat;

import android.view.View;

import app.chat.ui.RequestTask;

/**
 * 항목의 삭제 버튼 클릭 후 확인
 */
public final class RowDeleteConfirmListener implements OkCancelDialog.ButtonListener {
	public final OkCancelDialog dialog;
	public final RowDeleteClickListener owner;

	public RowDeleteConfirmListener(RowDeleteClickListener owner, OkCancelDialog dialog) {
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
			// chatSlot8 plus a nickname marks a single-row delete, unlike the bulk call's
			// chatSlot10 with "0".
			requestTask.addParam(Staticskw.chatCode202, Staticskw.chatSlot8);
			requestTask.addParam(Staticskw.chatCode322, owner.userInfo.nickname);
			requestTask.start();

			// UI 처리
			if (owner.position >= 0 && owner.position < owner.adapter.items.size())
				owner.adapter.items.remove(owner.position);
			// This refresh runs even when the bounds check above skipped the removal. For example,
			// a captured position of 3 in a list that has shrunk to 2 rows removes nothing.
			owner.adapter.notifyDataSetChanged();
			break;
		case R.id.btnDlgOkCancelCancel:
		default:
			break;
		}
		dialog.dismiss();
	}
}
