/*
 * Feeds a list view from one shared list whose element kind depends on the type fixed at
 * construction: types 0 and 1 hold BoardItem entries drawn with BoardItemView, and other types
 * hold EventItem entries drawn with EventItemView. Callers fill the public items list directly,
 * and removeItem and clearItems shrink it. Count, item and id are read straight from that list for
 * every type. getView either builds a fresh row from the item or rebinds a recycled row field by
 * field.
 */
package app.chat.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.fragment.app.FragmentActivity;

import com.tortedex.chat.BoardItemView;
import com.tortedex.chat.Statics;

import java.util.ArrayList;

public final class ChatListAdapter extends BaseAdapter
{
    /**
     * The type never changes after construction, so getView always takes the same branch for this
     * adapter.
     */
    public ChatListAdapter(FragmentActivity context, int type)
    {
        this.context = context;
        this.items   = new ArrayList();
        this.type    = type;
    }

    /**
     * Every branch clears the same list, so the result does not depend on type. The list view
     * redraws only after notifyDataSetChanged.
     */
    public final void clearItems()
    {
        ArrayList items;

        switch (type) {
            default: items = this.items; items.clear(); break;

            case 1: items = this.items; items.clear(); break;
            case 2: items = this.items; items.clear(); break;
        }
    }

    /**
     * Scans from the front and removes only the first item whose ownerId equals the argument. It
     * returns true when one was removed and false for no match or an empty list. For example, with
     * owners A, B, A and ownerId A, only index 0 goes and the later A stays.
     */
    public final boolean removeItem(String ownerId)
    {
        boolean s = false;

        switch (type)
        {
            default:
            case 0:
            {
                for (int i = 0; i < items.size(); i++)
                {
                    BoardItem item = (BoardItem)items.get(i);
                    if (item.ownerId.equals(ownerId))
                    {
                        items.remove(i);
                        s = true;
                        // Breaking right after the removal stops the loop before it can skip the
                        // element that shifted into index i.
                        break;
                    }
                }
            }
            break;

            case 1:
            {
                for (int i = 0; i < items.size(); i++)
                {
                    BoardItem item = (BoardItem)items.get(i);
                    if (item.ownerId.equals(ownerId))
                    {
                        items.remove(i);
                        s = true;
                        break;
                    }
                }
            }
            break;

            case 2:
            {
                for (int i = 0; i < items.size(); i++)
                {
                    BoardItem item = (BoardItem)items.get(i);
                    if (item.ownerId.equals(ownerId))
                    {
                        items.remove(i);
                        s = true;
                        break;
                    }
                }
            }
            break;
        }

        return s;
    }

    /**
     * The size is the same for every type; the switch does not change the result.
     */
    @Override
    public final int getCount() {
        switch (type) {
            default: return items.size();
            case 1 : return items.size();
            case 2 : return items.size();
        }
    }

    @Override
    public final Object getItem(int position) {
        switch (type) {
            default: return items.get(position);
            case 1 : return items.get(position);
            case 2 : return items.get(position);
        }
    }

    /**
     * The id is just the row position, so ids shift when items are removed or inserted before a
     * row.
     */
    @Override
    public final long getItemId(int position)
    {
        long s;

        switch (type)
        {
            default: s = position; break;

            case 1: s = position; break;
            case 2: s = position; break;
        }

        return s;
    }


    /**
     * A null convertView builds a new row from the item. Otherwise the recycled row is cast back
     * to its view class and each shown field is set again, so the values of the row it last showed
     * are replaced.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        BoardItemView itemView;

        // types 0 and 1 show board items, any other type shows info items
        switch (type)
        {
            case 0:
            {
                if (convertView == null) {
                    // Type 0 passes view type 1 to BoardItemView, while type 1 passes 0. The
                    // recycled path calls setViewType with the same value so both paths match.
                    itemView = new BoardItemView(context, (BoardItem)items.get(position), 1);
                } else {
                    itemView = (BoardItemView)convertView;
                    itemView.setViewType(1);
                    itemView.setContent(((BoardItem)items.get(position)).content);
                    itemView.setTime(((BoardItem)items.get(position)).time);

                    String ownerId  = ((BoardItem)items.get(position)).ownerId;
                    String ownerKey = ((BoardItem)items.get(position)).ownerKey;
                    // ownerId and ownerKey are assigned as fields, not through setters, so the
                    // view holds the identity of the row now bound to it.
                    itemView.ownerId  = ownerId;
                    itemView.ownerKey = ownerKey;

                    String nickName = ((BoardItem)items.get(position)).nickName;
                    itemView.setNickNameSexAge(((BoardItem)items.get(position)).sex, ((BoardItem)items.get(position)).age, nickName);
                    itemView.setDistance(((BoardItem)items.get(position)).distance);
                    itemView.setPicture(((BoardItem)items.get(position)).picture);
                    itemView.setPhoto(((BoardItem)items.get(position)).photo);
                    itemView.setButton(((BoardItem)items.get(position)).button);
                    // The certification mark shows for any certCount above zero: 3 gives true, 0
                    // gives false.
                    itemView.setCert(((BoardItem)items.get(position)).certCount > 0 ? true : false);
                }
            }
            break;

            case 1:
            {
                if (convertView == null) {
                    itemView = new BoardItemView(context, (BoardItem)items.get(position), 0);
                } else {
                    itemView = (BoardItemView)convertView;
                    itemView.setViewType(0);
                    itemView.setContent(((BoardItem)items.get(position)).content);
                    itemView.setTime(((BoardItem)items.get(position)).time);

                    String ownerId  = ((BoardItem)items.get(position)).ownerId;
                    String ownerKey = ((BoardItem)items.get(position)).ownerKey;
                    itemView.ownerId  = ownerId;
                    itemView.ownerKey = ownerKey;

                    String nickName = ((BoardItem)items.get(position)).nickName;
                    itemView.setNickNameSexAge(((BoardItem)items.get(position)).sex, ((BoardItem)items.get(position)).age, nickName);
                    itemView.setDistance(((BoardItem)items.get(position)).distance);
                    itemView.setPicture(((BoardItem)items.get(position)).picture);
                    itemView.setPhoto(((BoardItem)items.get(position)).photo);
                    itemView.setButton(((BoardItem)items.get(position)).button);

                    {
                        double latitude  = ((BoardItem)items.get(position)).latitude;
                        double longitude = ((BoardItem)items.get(position)).longitude;
                        // The location view is hidden while Statics.userLevel is below 10 and shown
                        // from 10 up. It is null-checked before use.
                        if (Statics.userLevel < 10) {
                            if (itemView.locationView != null)
                                itemView.locationView.setVisibility(View.GONE);
                        } else {
                            if (itemView.locationView != null)
                                itemView.locationView.setVisibility(View.VISIBLE);
                        }
                    }

                    itemView.setCert(((BoardItem)items.get(position)).certCount > 0 ? true : false);
                }
            }
            break;

            // This branch returns its EventItemView itself, because itemView is typed
            // BoardItemView and cannot hold it.
            default:
            {
                EventItemView infoView;
                if (convertView == null) {
                    infoView = new EventItemView(context, (EventItem)items.get(position));
                } else {
                    infoView = (EventItemView)convertView;
                    infoView.setIcon(((EventItem)items.get(position)).icon);
                    infoView.setTitle(((EventItem)items.get(position)).title);
                    infoView.setContent(((EventItem)items.get(position)).content);
                    infoView.setType(((EventItem)items.get(position)).type);
                    infoView.setInfo(((EventItem)items.get(position)).value);
                }
                return infoView;
            }
        }

        return itemView;
    }

    public final Context context;
    /**
     * This raw list is shared with callers. Its elements must be BoardItem for types 0 and 1 and
     * EventItem otherwise, since getView and removeItem cast by type.
     */
    public final ArrayList items;
    public final int type;
}
