/*
 * Opens a confirmation dialog for deleting one approval item and stores it on the owning list row,
 * so the confirm step can reach and dismiss it.
 */
package com.tortedex.chat;

import android.view.View;

import app.chat.ui.ChatIndexInfo;

/**
 * 삭제 버튼이 클릭됐을 때 확인 팝업을 시작한다.
 */
public final class TalkDeleteClickListener implements View.OnClickListener {

	public final TalkListItemView listItemView;
	public final ChatIndexInfo item;
	
	public TalkDeleteClickListener(TalkListItemView listItemView, ChatIndexInfo item) {
		this.listItemView = listItemView;
		this.item = item;
	}
	
	@Override
	public void onClick(View v) {
		listItemView.deleteDialog = new OkCancelDialog(listItemView.context);
		listItemView.deleteDialog.setTitle(listItemView.context.getResources().getString(R.string.board_delete_talk_title));
		listItemView.deleteDialog.setMessage(listItemView.context.getResources().getString(R.string.board_delete_talk_msg));
		listItemView.deleteDialog.setOkText(listItemView.context.getResources().getString(R.string.board_delete_talk_btn_ok));
		// The dialog's cancelText field carries the item's lastIndex rather than button text;
		// TalkDeleteConfirmListener reads it back as the id to delete.
		listItemView.deleteDialog.cancelText = item.lastIndex;
		listItemView.deleteDialog.setButtonListener(new TalkDeleteConfirmListener(this));
		listItemView.deleteDialog.show();
	}
	
}
