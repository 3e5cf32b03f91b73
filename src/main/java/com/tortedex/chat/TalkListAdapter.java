/*
 * Backs the approval list: holds ChatIndexInfo items, builds or recycles a TalkListItemView per
 * row, and gives every row one shared listener. Rows report "s" (select), "d" (deleted) and "t"
 * (subject picked); the listener updates selectedIndex, selectedRadio and talkSubjectIndex, which
 * getView pushes back into each row it binds. Indexes for "s" and "t" must parse as integers, or
 * Integer.valueOf throws.
 */
package com.tortedex.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import java.util.ArrayList;

import app.chat.ui.ChatIndexInfo;

/**
 * 톡 승인 목록을 표시하기 위한 항목들이 들어있는 리스트를 관리하는 BaseAdapter
 */
public final class TalkListAdapter extends BaseAdapter {

	public int selectedIndex = -1;			// 선택된 승인 항목의 lastIndex
	public RadioButton selectedRadio;		// 선택된 라디오 버튼 View
	public int talkSubjectIndex = -1;		// 글을 작성할 때 선택된 카테고리 인덱스
	
	public final ArrayList<ChatIndexInfo> items = new ArrayList<ChatIndexInfo>();
	
	public final Context context;

	public final TalkListItemView.ItemActionListener itemListener;
	
	/**
	 * 아이템과 연결되는 이벤트 리스너 정의
	 */
	private class TalkListItemViewListener implements TalkListItemView.ItemActionListener {

		@Override
		public void onItemAction(View view, String action, String index) {
			if (action.equals("s")) {
				// 선택한 라디오 버튼이 바뀌면 이전에 선택됐던 라디오의 선택을 해제한다.
				if (selectedRadio != view) {
					// Each row owns its own radio button, so the previous one is unchecked by hand
					// to keep a single row checked.
					if (selectedRadio != null) {
						selectedRadio.setChecked(false);
					}
				}
				selectedRadio = (RadioButton) view;
				selectedIndex = Integer.valueOf(index);
			}
			else if (action.equals("d")) {
				// 사용자가 삭제를 선택한다.
				if (index.equals(String.valueOf(selectedIndex))) {
					// Deleting the selected row clears the selection; e.g. selectedIndex 7 and
					// index "7" reset it to -1.
					selectedIndex = -1;
					if (selectedRadio != null) {
						selectedRadio.setChecked(false);
					}
				}
				
				// 리스트에서 인덱스에 해당하는 항목을 삭제한다.
				boolean isFound = false;
				for (int inx = 0; inx < items.size(); inx++) {
					if (items.get(inx).lastIndex.equals(index)) {
						items.remove(inx);
						isFound = true;
						break;
					}
				}
				
				// Only the first row with a matching lastIndex is removed, and the list redraws
				// only when one was found.
				if (isFound) {
					notifyDataSetChanged();
				}
			}
			else if (action.equals("t")) {
				// 카테고리 버튼 또는 spinner를 클릭했을 때
				talkSubjectIndex = Integer.valueOf(index);
			}
		}
	}
	
	/**
	 * 생성자
	 */
	public TalkListAdapter(Context context) {
		this.context = context;
		itemListener = new TalkListItemViewListener();
	}

	/**
	 * 항목을 추가한다.
	 */
	public void addItem(int position, ChatIndexInfo item) {
		items.add(position, item);
	}
	
	public ChatIndexInfo findSelectedItem() {
		ChatIndexInfo item = null;
		
		for (int inx = 0; inx < items.size(); inx++) {
			// Compares as strings, so while selectedIndex is -1 the result is null unless some
			// item's lastIndex is "-1".
			if (items.get(inx).lastIndex.equals(String.valueOf(selectedIndex))) {
				item = items.get(inx);
				break;
			}
		}
		
		return item;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TalkListItemView itemView;
		
		if (convertView == null) {
			itemView = new TalkListItemView(context, items.get(position));
		}
		else {
			itemView = (TalkListItemView) convertView;
			itemView.setData(items.get(position));
		}
		
		// Recycled views keep their old check and subject state, so both are reapplied on every
		// bind.
		itemView.setSelectedIndex(selectedIndex);
		itemView.setTalkSubjectIndex(talkSubjectIndex);
		itemView.setItemClickListener(itemListener);
		
		return itemView;
	}
	
}
