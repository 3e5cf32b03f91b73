/*
 * Handles one row's delete button by showing the same OkCancelDialog confirmation as delete-all.
 * It passes the row's UserInfo and list position, captured when the row was bound, to a
 * RowDeleteConfirmListener.
 */
package com.tortedex.chat;

import android.view.View;

import app.chat.ui.UserInfo;

/**
 * 항목의 삭제 버튼 클릭
 */
public final class RowDeleteClickListener implements View.OnClickListener {
	public final UserInfo userInfo;
	/**
	 * This is the position the row had when getView bound it; getView installs a new listener on
	 * every bind.
	 */
	public final int position;
	public final report_list_activity.ReportListAdapter adapter;

	public RowDeleteClickListener(report_list_activity.ReportListAdapter adapter, UserInfo userInfo, int position) {
		this.adapter = adapter;
		this.userInfo = userInfo;
		this.position = position;
	}

	@Override
	public final void onClick(View view) {
		// The adapter's context is the report list activity, which is what the dialog needs as its
		// owner.
		OkCancelDialog dialog = new OkCancelDialog(adapter.context);
		dialog.setTitle(adapter.context.getString(R.string.report_list_delete_title));
		dialog.setMessage(adapter.context.getResources().getString(R.string.report_list_delete_msg));
		dialog.setOkText(adapter.context.getString(R.string.board_delete_talk));
		dialog.setCancelText(adapter.context.getString(R.string.button_cancel));
		dialog.setButtonListener(new RowDeleteConfirmListener(this, dialog));
		dialog.show();
	}
}
