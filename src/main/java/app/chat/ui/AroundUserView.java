/*
 * Shows one nearby user as either a list row or a grid tile, chosen by the type passed to the
 * constructor. The constructor inflates the matching layout and fills it from a NearUser. It wires
 * taps on the message button, on the photo and, in grid tiles only, on the name to listeners.
 * Those listeners hold this view and read its public fields: userIndex, photoPath, viewType and
 * the nickname and distance text on screen. Each listener first calls reportIfChecked, so while
 * the main screen's report switch is on, a tap sends a report broadcast instead of its normal
 * action. The setters can be called again later to refresh one part of the row.
 */
package app.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortedex.chat.R;
import com.tortedex.chat.Statics;
import com.tortedex.chat.Staticskw;
import com.tortedex.chat._FadeInNetworkImageView;
import com.tortedex.chat.main_activity;

public final class AroundUserView extends LinearLayout {
    public final Context context;
    public final TextView nickNameView;
    public final TextView subjectView;
    public final TextView distanceView;
    public final Button messageButton;
    public String userIndex;
    /**
     * defaultType (0) selects the list layout and any other value selects the grid layout.
     * Changing it later through setViewType affects the photo folder and the button choice, but
     * not the layout that was already inflated.
     */
    public int viewType;
    public final _FadeInNetworkImageView photoView;
    public String photoPath;
    public String gender;
    public int age;
    public int sex;
    public boolean certified;
    public final View badgeView;
    /**
     * Assigned only in the list layout and left null in the grid layout, which is why the
     * constructor and setTime check it before use.
     */
    public TextView timeView;
    public static final int defaultType = 0;

    public AroundUserView(Context context, NearUser model, int type) {
        super(context);
        certified = false;
        this.context = context;
        viewType = type;
        String service = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(service);

        if (viewType == defaultType) {
            inflater.inflate(R.layout.around_list_view, this, true);
            photoView = (_FadeInNetworkImageView) findViewById(R.id.imgUserPhoto);
            nickNameView = (TextView) findViewById(R.id.textUserNickNameSexAge);
            subjectView = (TextView) findViewById(R.id.textUserSubject);
            distanceView = (TextView) findViewById(R.id.textUserDistance);
            timeView = (TextView) findViewById(R.id.textUserTime);
            messageButton = (Button) findViewById(R.id.btnUserMessage);
            float radius = _FadeInNetworkImageView.NONE;
            radius = 15;
            // List photos get rounded corners of radius 15, while grid photos below stay square
            // with radius 0.
            photoView.setCornerRadius(radius);
        } else {
            inflater.inflate(R.layout.around_grid_view, this, true);
            photoView = (_FadeInNetworkImageView) findViewById(R.id.imgPhotoPhoto);
            nickNameView = (TextView) findViewById(R.id.textPhotoNickNameSexAge);
            subjectView = (TextView) findViewById(R.id.textPhotoSubject);
            distanceView = (TextView) findViewById(R.id.textPhotoDistance);
            messageButton = (Button) findViewById(R.id.btnPhotoMessage);
            photoView.setCornerRadius(0.0F);
            // Grid tiles show no subject and no message button, so the name click listener below
            // takes over the message action.
            subjectView.setVisibility(View.GONE);
            messageButton.setVisibility(View.GONE);
            nickNameView.setOnClickListener(new NameClickListener(this));
        }

        messageButton.setOnClickListener(new MessageClickListener(this));
        userIndex = model.userId;
        // setProfile must run before setPhotoPath, which picks the avatar from the sex kept in age.
        setProfile(model.sex, model.age, model.nickname);
        setPhotoPath(model.photoPath);
        // A negative subjectId means the free text in todaySubject is shown instead of an entry
        // from the subject array.
        setSubject(model.subjectId, model.todaySubject);
        distanceView.setText(String.valueOf(model.distance));

        if (timeView != null) {
            String timeText = model.time;

            if (timeText == null) {
                timeText = "";
            }

            timeView.setText(timeText);
        }

        badgeView = findViewById(R.id.layout_list_cps_badge);
        // model.isMe is passed as the blocked flag, so the button is hidden on the entry whose
        // isMe is true.
        setMessageButton(model.isMe);
        photoView.setOnClickListener(new PhotoClickListener(this));
        // Any certified value above 0 counts as certified.
        setCert(model.certified > 0 ? true : false);
    }

    /**
     * The badge shows only when the user is certified and Statics.certBadgeEnabled is on. It is hidden
     * first, so a later call with false hides it again.
     */
    public void setCert(boolean certified) {
        this.certified = certified;
        badgeView.setVisibility(View.GONE);

        if (Statics.certBadgeEnabled && this.certified) {
            badgeView.setVisibility(View.VISIBLE);
        }
    }

    public void setDistance(String distance) {
        distanceView.setText(distance);
    }

    /**
     * The button shows only in the list layout, and only when userIndex is not "0" and blocked is
     * false. Its background follows the report switch at the time of the call, so the method has
     * to be called again to reflect a later change of that switch.
     */
    public void setMessageButton(boolean blocked) {
        boolean blockedFlag = userIndex.equals("0");

        if (!blockedFlag && !blocked) {
            if (viewType == defaultType) {
                if (main_activity.reportSwitch.isChecked()) {
                    messageButton.setBackgroundResource(R.drawable.abe_btn_report_on_mtrl);
                } else {
                    messageButton.setBackgroundResource(R.drawable.abe_btn_send_msg_mtrl_002);
                }

                messageButton.setEnabled(true);
                messageButton.setVisibility(View.VISIBLE);
            } else {
                messageButton.setVisibility(View.GONE);
            }
        } else {
            messageButton.setVisibility(View.GONE);
        }
    }

    public final void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
        // The placeholder, shown while loading and on error, is chosen from the age field, which
        // setProfile fills from its first argument.
        int resultID = Statics.getAvatarDrawable(age);
        photoView.setDefaultImageResId(resultID);
        photoView.setErrorImageResId(resultID);

        // The URL is set only when Statics.profilePhotoEnabled is on and the path differs from chatCode308;
        // otherwise it is cleared.
        if (Statics.profilePhotoEnabled) {
            if (!this.photoPath.equals(Staticskw.chatCode308)) {
                String fullPath;

                if (viewType == defaultType) {
                    // The URL is built as imageServerUrl, then a folder, then "/", then the path.
                    // List rows use the chatCode295 folder and grid tiles use the chatCode296
                    // folder.
                    fullPath = Statics.imageServerUrl + Staticskw.chatCode295 + "/" + this.photoPath;
                } else {
                    fullPath = Statics.imageServerUrl + Staticskw.chatCode296 + "/" + this.photoPath;
                }

                photoView.setImageUrl(fullPath, Statics.imageLoader);
            } else {
                photoView.setImageUrl(null, null);
            }
        } else {
            photoView.setImageUrl(null, null);
        }
    }

    /**
     * Stores the three values, then colours the nickname by the age field and formats the shown
     * name from gender, age and sex. The constructor passes the nickname as the gender argument.
     */
    public final void setProfile(int age, int sex, String gender) {
        this.gender = gender;
        this.age = age;
        this.sex = sex;
        Context selectedContext = context;
        int fontColor = Statics.getColorByIndex(selectedContext, this.age);
        String displayName = Statics.formatNameWithSexAge(selectedContext, this.gender, this.age, this.sex);
        nickNameView.setText(displayName);
        nickNameView.setTextColor(fontColor);
    }

    public final void setSubject(int index, String subjectText) {
        String[] subjectArray = getResources().getStringArray(R.array.profile_subject);

        // Empty or null free text falls back to array entry 0.
        if (index < 0) {
            if (subjectText != null && subjectText.length() > 0) {
                subjectView.setText(subjectText);
                return;
            }

            index = 0;
        } else {
            // Real indexes are shifted by one and fall back to entry 0 when they run past the end.
            // With 5 entries, index 3 shows entry 4, and index 4 gives 5, which is not below 5, so
            // it shows entry 0.
            int nextIndex = index + 1;
            int safeIndex = nextIndex < subjectArray.length ? nextIndex : 0;
            index = safeIndex;
        }

        subjectView.setText(subjectArray[index]);
    }

    public void setTime(String time) {
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    public void setUserIndex(String userIndex) {
        this.userIndex = userIndex;
    }

    public void setViewType(int type) {
        this.viewType = type;
    }

    /**
     * Returns false and does nothing when the report switch is off. When the switch is on, it
     * broadcasts a near_report request for userIndex on Statics.aroundAction and returns true. The
     * click listeners use that true result to skip their normal action.
     */
    public final boolean reportIfChecked() {
        if (!main_activity.reportSwitch.isChecked()) {
            return false;
        }

        Intent intent = new Intent(Statics.aroundAction);
        intent.putExtra(Staticskw.chatCode202, "near_report");
        intent.putExtra(Staticskw.chatCode293, "0");
        // The reported user's index goes under the chatCode293 key with "2" appended, while the
        // plain key carries "0".
        intent.putExtra(Staticskw.chatCode293 + "2", userIndex);
        context.sendBroadcast(intent);
        return true;
    }
}
