/*
 * Binds MessageItem entries to MessageItemView rows and keeps them ordered by messageSeq, with
 * subSortKey breaking ties. Callers mutate the public items list directly or through bubbleUp and
 * removeUser. Neither of those methods notifies the list, so callers must call
 * notifyDataSetChanged afterwards.
 */
package com.tortedex.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import app.chat.ui.MessageItem;
import app.chat.ui.MessageItemView;

public final class FriendListAdapter extends BaseAdapter {
	public final Context context;
	/**
	 * Row order is the display order; bubbleUp assumes every entry above the moved one is already
	 * sorted.
	 */
	public final ArrayList<MessageItem> items;

	public FriendListAdapter(FragmentActivity context) {
		this.context	= context;
		this.items		= new ArrayList<MessageItem>();
	}

	public int getCount() {
		return this.items.size();
	}

	public Object getItem(int position) {
		return this.items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * When no view can be reused, a new MessageItemView is built from the item. A recycled view is
	 * rebound field by field instead, so any field left out of that branch keeps the previous
	 * row's value.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		MessageItemView itemView;
		if (convertView == null) {
			itemView = new MessageItemView(context, items.get(position));
		} else {
			// The cast assumes this adapter only ever hands out MessageItemView rows.
			itemView = (MessageItemView)convertView;

			int sex = items.get(position).gender;
			int age = items.get(position).age;
			String nick 				= items.get(position).nickname;
			itemView.setUserIndex(items.get(position).userId);
			itemView.loadPhoto(sex, items.get(position).profileImage);
			// The nickname colour depends only on the gender value.
			int color 					= Statics.getColorByIndex(itemView.context, sex);
			itemView.nickNameView.setText(Statics.formatNameWithSexAge(itemView.context, nick, sex, age));
			itemView.nickNameView.setTextColor(color);
			itemView.setFriendType(items.get(position).extraFlag);
			itemView.setTime(items.get(position).timeText);
			itemView.setContent(items.get(position).lastMessage);
			itemView.setUnread(items.get(position).unreadCount);
			itemView.setDistance(items.get(position).distance);
			itemView.setConfirm(items.get(position).confirmed);
			// Any cert value above zero counts as certified.
			itemView.setCert(items.get(position).cert > 0);
		}
		return itemView;
	}

	// 정렬 기준이 앞 항목보다 크면 앞으로 옮김
	public void bubbleUp(int position) {
		boolean shouldBubbleUp	= true;
		// An out-of-range position, including any position in an empty list, returns without
		// change.
		if (position < 0 || position >= items.size())
			return;
	
		// Each pass swaps the item one step toward the front. For example, seqs [9,5,3,7] with
		// bubbleUp(3) give [9,5,7,3], then [9,7,5,3], and stop because 7 is not above 9.
		while (shouldBubbleUp) {
			MessageItem item = items.get(position);
			// An item moves ahead when its messageSeq is larger than its neighbour's. subSortKey
			// decides only between equal messageSeq values.
			if (position - 1 >= 0 && (item.messageSeq > items.get(position - 1).messageSeq || item.messageSeq == items.get(position - 1).messageSeq && item.subSortKey > items.get(position - 1).subSortKey)) {
				items.set(position, items.get(position - 1));
				items.set(position - 1, item);
				position--;
			} else {
				shouldBubbleUp = false;
			}
		}
	}

	public void removeUser(String userIndex) {
		// Caching size is fine because the loop breaks right after the one removal. Only the first
		// matching userId is removed. userIndex must not be null, since equals is called on it.
		for (int i = 0, size = items.size(); i < size; i++) {
			if (userIndex.equals(items.get(i).userId)) {
				items.remove(i);
				break;
			}
		}
	}

}
