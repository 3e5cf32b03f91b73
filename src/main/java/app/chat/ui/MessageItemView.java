/*
 * Builds one row of the message list from a MessageItem: photo, unread count, name with gender and
 * age, friend type, time, distance, last message and certification badge. Tapping the photo opens
 * picture_activity with the photo name and the view's size. The field age holds item.userId.
 * setConfirm parses it: for ids under 100 the message text always shows, while for larger ids a
 * "new message" string replaces the text until the item is confirmed. The constructor calls
 * setContent before setConfirm because setConfirm reads the stored content.
 */
package app.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortedex.chat.R;
import com.tortedex.chat.Statics;
import com.tortedex.chat.Staticskw;
import com.tortedex.chat._FadeInNetworkImageView;
import com.tortedex.chat.picture_activity;

public final class MessageItemView extends LinearLayout {
    public final Context context;
    public final _FadeInNetworkImageView photoView;
    public final TextView distanceView;
    public final TextView nickNameView;
    public final TextView friendTypeView;
    public final TextView timeView;
    public String content;
    public final TextView contentView;
    public boolean confirmed = false;
    public final TextView unreadView;
    public String photoPath;
    public String age;
    public final View badgeView;
    public boolean certified = false;

    public MessageItemView(Context context, MessageItem item) {
        super(context);
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.message_list_view, this, true);

        photoView = (_FadeInNetworkImageView) findViewById(R.id.imgMessagePhoto);
        unreadView = (TextView) findViewById(R.id.textMessageUnread);
        nickNameView = (TextView) findViewById(R.id.textMessageNickName);
        friendTypeView = (TextView) findViewById(R.id.textMessageFriendType);
        timeView = (TextView) findViewById(R.id.textMessageTime);
        distanceView = (TextView) findViewById(R.id.textMessageDistance);
        contentView = (TextView) findViewById(R.id.textMessageContent);

        String color;

        int sex = item.gender;
        // The field age receives the user id string; both setConfirm and the badge check below
        // parse it as an integer, so it must be numeric.
        age = item.userId;
        String photoPath = item.profileImage;
        int unread = item.unreadCount;
        String nickName = item.nickname;
        int userAge = item.age;
        String time = item.timeText;
        String distance = item.distance;
        String content = item.lastMessage;
        boolean confirm = item.confirmed;

        loadPhoto(sex, photoPath);
        setUnread(unread);

        // Both the text color and the label come from gender; the label combines nickname, gender
        // and age through Statics.
        int themeColor = Statics.getColorByIndex(context, sex);
        color = Statics.formatNameWithSexAge(context, nickName, sex, userAge);

        nickNameView.setText(color);
        nickNameView.setTextColor(themeColor);

        setFriendType(item.extraFlag);
        setTime(time);
        setDistance(distance);
        setContent(content);
        setConfirm(confirm);

        int corner = _FadeInNetworkImageView.NONE;
        // Gives the photo a corner radius of 15.
        photoView.setCornerRadius(15);

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The field is read at click time, so a later loadPhoto call changes which photo
                // opens.
                String currentPhoto = MessageItemView.this.photoPath;
                // A photo name equal to the marker value means there is no photo, and the click
                // does nothing.
                if (!currentPhoto.equals(Staticskw.chatCode308)) {
                    Intent intent = new Intent(v.getContext(), picture_activity.class);
                    intent.putExtra(Staticskw.chatCode294, currentPhoto);
                    intent.putExtra(Staticskw.chatCode309, Staticskw.chatCode295);
                    // The view's current size is passed along with the photo name.
                    intent.putExtra(Staticskw.chatCode310, photoView.getWidth());
                    intent.putExtra(Staticskw.chatCode311, photoView.getHeight());

                    v.getContext().startActivity(intent);
                }
            }
        });
        badgeView = findViewById(R.id.layout_list_cps_badge);
        // The badge is only updated for ids of 100 or more; below that it keeps the layout's
        // default visibility. Example: id "42" skips setCert; id "250" with cert 1 shows the badge
        // if badges are enabled.
        if (Integer.parseInt(item.userId) >= 100) {
            boolean cert = (item.cert > 0);
            setCert(cert);
        }
    }

    public final void loadPhoto(int sex, String photoPath) {
        this.photoPath = photoPath;
        // The gender-based default image shows until the URL loads, and stays when no photo is
        // set.
        int def = Statics.getAvatarDrawable(sex);
        photoView.setDefaultImageResId(def);
        if (!this.photoPath.equals(Staticskw.chatCode308))
            photoView.setImageUrl(Statics.imageServerUrl + Staticskw.chatCode295 + "/" + this.photoPath, Statics.imageLoader);
        else
            photoView.setImageUrl(null, null);
    }

    public void setCert(final boolean cert) {
        certified = cert;
        // Hidden first, so a false cert or a disabled global switch always leaves the badge gone.
        badgeView.setVisibility(View.GONE);
        if (Statics.certBadgeEnabled && certified)
            badgeView.setVisibility(View.VISIBLE);
    }

    public void setConfirm(final boolean confirm) {
        confirmed = confirm;

        // Throws NumberFormatException if the id set by the constructor or setUserIndex is not a
        // number.
        int num = Integer.parseInt(age);
        // Ids below 100 count as confirmed whatever was passed. Example: id "7" with false still
        // shows the content; id "120" with false shows msg_new_msg.
        if (num < 100) confirmed = true;
        contentView.setText((confirmed ? content : context.getResources().getString(R.string.msg_new_msg)));
    }

    public void setContent(final String content) {
        // Kept so that setConfirm can show the real text later.
        this.content = content;
        contentView.setText(content);
    }

    public void setDistance(final String distance) {
        distanceView.setText(distance);
    }

    public void setFriendType(int type) {
        // Types 1 and 2 use the first two entries of friend_type, so that array needs at least two
        // items.
        String[] type_array = getResources().getStringArray(R.array.friend_type);

        switch (type) {
            case 1:
                friendTypeView.setVisibility(View.VISIBLE);
                friendTypeView.setText(type_array[0]);
                friendTypeView.setTextColor(getResources().getColor(R.color.color_text_love));
                break;
            case 2:
                friendTypeView.setVisibility(View.VISIBLE);
                friendTypeView.setText(type_array[1]);
                friendTypeView.setTextColor(getResources().getColor(R.color.color_text_bad));
                break;
            default:
                // Any other type, including 0, hides the label.
                friendTypeView.setVisibility(View.GONE);
                break;
        }
    }

    public void setTime(final String time) {
        timeView.setText(time);
    }

    public void setUnread(int count) {
        // Zero or negative counts hide the label instead of showing "0".
        if (count <= 0) {
            unreadView.setVisibility(View.GONE);
        } else {
            unreadView.setVisibility(View.VISIBLE);
            unreadView.setText(String.valueOf(count));
        }
    }

    /**
     * Sets the same field the constructor fills from userId; setConfirm must run afterwards for
     * the new id to take effect.
     */
    public void setUserIndex(final String userIDX) {
        this.age = userIDX;
    }
}
