/*
 * Adapts a list of NearUser entries to AroundUserView rows in view type 0. It builds a new row
 * when the list has none to recycle, and otherwise rebinds the recycled row field by field. Unlike
 * FooterUserListAdapter it has no extra row, and it also sets the time text.
 */
package app.chat.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

public final class UserListAdapter extends BaseAdapter {
	
	public final Context context;
	/**
	 * Declared raw; getView casts each element to NearUser.
	 */
	public final ArrayList items = new ArrayList<NearUser>();
	
	public UserListAdapter(FragmentActivity context) {
		super();
		this.context = context;
	}
	
	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int position) {
		// Positions at or past the end return null instead of throwing.
		if(position >= items.size()) {
			return null;
		}
		return items.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View retValue = null;
		// A null convertView builds a row from the item. Any non-null one is cast to
		// AroundUserView, so the list must only hand back rows this adapter made.
		if(convertView == null) {
			NearUser userInfo = (NearUser)items.get(position);
			AroundUserView userListItemView = new AroundUserView(context, userInfo, 0);
			retValue = userListItemView;
		}
		else {
			AroundUserView userListItemView = (AroundUserView)convertView;

			int updateSex        = ((NearUser)items.get(position)).sex;
			int updateAge        = ((NearUser)items.get(position)).age;
            String updateNickName = ((NearUser)items.get(position)).nickname;
            userListItemView.setViewType(0);
			userListItemView.setUserIndex(((NearUser)items.get(position)).userId);
			userListItemView.setMessageButton(((NearUser)items.get(position)).isMe);
			userListItemView.setProfile(updateSex, updateAge, updateNickName);

			userListItemView.setPhotoPath(((NearUser)items.get(position)).photoPath);

			userListItemView.setSubject(((NearUser)items.get(position)).subjectId, ((NearUser)items.get(position)).todaySubject);
			userListItemView.setDistance(String.valueOf(((NearUser)items.get(position)).distance));

			String regTime = ((NearUser)items.get(position)).time;
			// A null time is passed to setTime as an empty string.
			if(regTime == null){
				regTime = "";
			}
			userListItemView.setTime(regTime);
			// A certified value of 1 or more sets the badge; 0 or less clears it.
			boolean certifiedCert = ((NearUser)items.get(position)).certified <= 0 ? false : true;
			userListItemView.setCert(certifiedCert);

			retValue = userListItemView;
		}
		return retValue;
	}

}
