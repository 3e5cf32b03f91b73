/*
 * Feeds chat rows to a list view from a list of ChatMessageItem. addItem lets callers append
 * messages at the bottom or insert them at the top, and removeLeadingItem drops a leading date
 * separator. getView builds or rebinds a ChatMessageView, then applies the adapter-wide
 * certEnabled flag to every row.
 */
package app.chat.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public final class ChatMessageAdapter extends BaseAdapter {

    /**
     * This is applied to every row in getView; any value above zero asks the view to show its
     * certification badge where the row allows it.
     */
    public int certEnabled;

    public ChatMessageAdapter(Context context, String friendId) {
        this.context = context;
        this.items   = new ArrayList<>();
        this.friendId = friendId;

        this.certEnabled = 0;
    }

    public final int getCount() {
        return items.size();
    }

    public final Object getItem(int position) {
        // Out-of-range positions, such as -1 or the list size, yield null instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public final long getItemId(int position) {
        return position;
    }

    public final void addItem(boolean isEarliest, ChatMessageItem mItem) {
        // isEarliest true inserts at index 0, shifting every existing position up by one; false
        // appends at the end.
        if (isEarliest) items.add(0, mItem); else items.add(mItem);
    }

    /**
     * Removes the top item only when it is a date separator (viewType -1) and its content equals chatIndex. An
     * empty list or any mismatch leaves the list unchanged.
     */
    public final void removeLeadingItem(String chatIndex) {

        if (items.size() <= 0) return;
        if (items.get(0).viewType != -1) return;
        if (!items.get(0).content.equals(chatIndex)) return;

        items.remove(0);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        
        ChatMessageView messageView;

        if (convertView == null) {
            messageView = new ChatMessageView(context, items.get(position), friendId);
        } else {
            // The setters run in the same order as in the ChatMessageView constructor. Index,
            // image flag and side come before setType, since setType and the content setters read
            // isImage and ownerSide.
            messageView = (ChatMessageView)convertView;
            
            int colorIndex = items.get(position).colorIndex;
            messageView.setFriendIndex(friendId);
            messageView.setChatIndex(items.get(position).chatIndex);
            messageView.setIsImage(items.get(position).isImage);
            messageView.setIsMe(items.get(position).ownerSide);
            messageView.setType(items.get(position).viewType);
            messageView.setPhoto(colorIndex, items.get(position).photoName);
            messageView.setNickName(colorIndex, items.get(position).nickname);
            messageView.setContent(items.get(position).content);
            messageView.setTime(items.get(position).time);
            messageView.setRead(items.get(position).read);
        }

        messageView.setCert(certEnabled > 0 ? true : false);

        return messageView;
    }

    public  final Context context;
    public  final ArrayList<ChatMessageItem> items;
    public  final String friendId;
}
