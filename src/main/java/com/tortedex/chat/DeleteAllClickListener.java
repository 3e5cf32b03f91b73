/*
 * Opens a confirmation dialog when the report list's delete-all button is clicked. It fills the
 * dialog's texts from string resources and passes the OK or Cancel outcome to a
 * DeleteAllConfirmListener.
 */
package com.tortedex.chat;

import android.view.View;

/**
 * 전체 삭제 버튼 클릭.
 */
public final class DeleteAllClickListener implements View.OnClickListener {
	public final report_list_activity activity;

	public DeleteAllClickListener(report_list_activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		OkCancelDialog dialog = new OkCancelDialog(activity);
		dialog.setTitle(activity.getString(R.string.report_list_delete_title));
		dialog.setMessage(activity.getString(R.string.report_list_delete_msg));
		dialog.setOkText(activity.getString(R.string.board_delete_talk));
		dialog.setCancelText(activity.getString(R.string.button_cancel));

		// The confirm listener reaches the activity's adapter and empty view through this
		// listener's public activity field.
		dialog.setButtonListener(new DeleteAllConfirmListener(this, dialog));
		dialog.show();
	}
}
