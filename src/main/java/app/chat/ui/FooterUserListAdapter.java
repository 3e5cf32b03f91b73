/*
 * Adapts a list of NearUser entries to AroundUserView rows in view type 1, with an optional footer
 * view shown as one extra last row. getCount adds a slot when footerView is non-null, and getView
 * returns the footer itself for that last position instead of building a user row. Callers fill
 * items and set footerView directly, and the list then calls getCount, getItem and getView in its
 * usual cycle.
 */
package app.chat.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

public final class FooterUserListAdapter extends BaseAdapter {

    public final Context context;
    /**
     * Raw list whose elements getView casts to NearUser; an element of any other type fails that
     * cast.
     */
    public final ArrayList items = new ArrayList();
    /**
     * Null means no footer row; once set, the footer takes position items.size().
     */
    public View footerView;

    public FooterUserListAdapter(FragmentActivity ctx) {
        context = ctx;
    }

    // one extra row for the footer view when it is set
    public final int getCount() {
        View view = footerView;
        ArrayList items = this.items;
        return view == null ? items.size() : items.size()+1;
    }

    public final Object getItem(int i) {
        ArrayList items = this.items;
        // Positions at or past items.size(), which includes the footer slot, yield null instead of
        // throwing.
        return i >= items.size() ? null : items.get(i);
    }

    public final long getItemId(int i) {
        return (long)i;
    }

    public final View getView(int position, View view, ViewGroup viewGroups) {
        View view2 = null;
        boolean certified = false;
        ArrayList items = this.items;
        // With 3 items and a footer, getCount is 4, so position 3 returns the footer view.
        if(footerView != null && position == this.getCount()-1) {
            view2 = footerView;
        } else {
            // The list may hand back the footer as a recycled row, so only a user row is rebound.
            if(!(view instanceof AroundUserView)) {
                NearUser userInfo = (NearUser)items.get(position);
                AroundUserView userListItemView = new AroundUserView(this.context, userInfo, 1);
                view2 = userListItemView;
            } else {
                AroundUserView userListItemView2 = (AroundUserView)view;
                int updateSex = ((NearUser)items.get(position)).sex;
                int updateAge = ((NearUser)items.get(position)).age;
                String updateNickName = ((NearUser)items.get(position)).nickname;
                userListItemView2.setViewType(1);
                userListItemView2.setUserIndex(((NearUser)items.get(position)).userId);
                userListItemView2.setMessageButton(((NearUser)items.get(position)).isMe);
                userListItemView2.setProfile(updateSex, updateAge, updateNickName);
                userListItemView2.setPhotoPath(((NearUser)items.get(position)).photoPath);
                userListItemView2.setSubject(((NearUser)items.get(position)).subjectId, ((NearUser)items.get(position)).todaySubject);
                userListItemView2.setDistance(String.valueOf(((NearUser)items.get(position)).distance));
                // certified starts false on each call, so a value of zero or less clears a badge
                // left on the recycled row.
                if(((NearUser)items.get(position)).certified > 0) {
                    certified = true;
                }
                userListItemView2.setCert(certified);
                view2 = userListItemView2;
            }
        }
        return view2;
    }
}
