/*
 * Fills one row of the event list from an EventItem: an icon, a title and a content text from an
 * inflated layout. The icon is fetched from the server's event_icon path through the shared image
 * loader. When its name equals a marker value, the icon is hidden instead. setInfo and setType
 * accept values but change nothing.
 */
package app.chat.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortedex.chat.R;
import com.tortedex.chat.Statics;
import com.tortedex.chat.Staticskw;
import com.tortedex.chat._FadeInNetworkImageView;

public final class EventItemView extends LinearLayout {
    public String iconUrl;
    public final _FadeInNetworkImageView iconView;
    public final TextView titleView;
    public final TextView contentView;

    public EventItemView(Context context, EventItem item) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.more_list_view, this, true);

        iconView = (_FadeInNetworkImageView) findViewById(R.id.imgEventIcon);
        titleView = (TextView) findViewById(R.id.textEventTitle);
        contentView = (TextView) findViewById(R.id.textEventContent);

        setIcon(item.icon);
        setTitle(item.title);
        setContent(item.content);
    }

    public void setContent(final String content) {
        contentView.setText(content);
    }

    public void setIcon(String icon) {
        iconUrl = icon;
        // icon must be non-null or this throws. Example: icon "a.png" loads serverUrl +
        // "event_icon/a.png".
        if (!iconUrl.equals(Staticskw.chatCode308)) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageUrl(Statics.serverUrl + "event_icon/" + iconUrl, Statics.imageLoader);
        } else {
            iconView.setVisibility(View.GONE);
            // Resets the image so that a hidden icon keeps no URL from an earlier call.
            iconView.setImageUrl(null, null);
        }
    }

    public void setInfo(String info) {
    }

    public void setTitle(final String title) {
        titleView.setText(title);
    }

    public void setType(String type) {
    }
}
