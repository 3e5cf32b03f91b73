/*
 * Draws one chat list row, which can be a date separator, a system notice, or a text, picture or
 * video message from the other side or the own side. Tapping its pictures, avatar or video button
 * opens a viewer, a player or a save dialog. The constructor inflates the row layout, then applies
 * the item through the same setters the adapter calls on recycled rows. Order matters:
 * setChatIndex, setIsImage and setIsMe store the state that setType uses to choose visible parts.
 * The photo, name, content, time, read and badge setters then read viewType, ownerSide and isImage
 * to decide what to fill.
 */
package app.chat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.tortedex.chat.R;
import com.tortedex.chat.Statics;
import com.tortedex.chat.Staticskw;
import com.tortedex.chat.VideoSaveDialog;
import com.tortedex.chat._FadeInNetworkImageView;
import com.tortedex.chat.chatting_image_view;
import com.tortedex.chat.chatting_activity;
import com.tortedex.chat.picture_activity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class ChatMessageView extends LinearLayout {

    /**
     * Views are looked up once and kept in final fields. The listeners built here read the mutable
     * fields at click time, so a recycled row acts on whatever item was bound last.
     */
    public ChatMessageView(final Context context, ChatMessageItem mItem, String friendId) {
        super(context);
        this.context = context;

        final View.OnClickListener videoClick = new View.OnClickListener()
        {
            public final void onClick(View v)
            {
                // Nothing happens for rows with no video, which setContent marks by leaving
                // videoName null.
                if (videoName == null || context == null) return;
                String videoUrl = Statics.videoServerUrl + "videos/" + videoName;
                final String savePath = Statics.getMoviesFilePath(videoName);
                // An existing file under the movies path opens in an external player. The URI
                // comes from a FileProvider with the package name plus .FileProvider as authority,
                // read permission is granted to the receiver, and the button switches to the play
                // icon.
                if (isVideoDownloaded(savePath)) {
                    videoButton.setImageResource(R.drawable.abe_btn_video_play_mtrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri videoUri = FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", new File(savePath));
                    intent.setDataAndType(videoUri, "video/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);
                    return;
                }

                videoButton.setImageResource(R.drawable.abe_btn_video_save_mtrl);
                // The tapped view is stored on chatting_activity before the permission check, so
                // it is already recorded when checkPermissions returns false and the method stops
                // here.
                if (context instanceof chatting_activity) ((chatting_activity) context).videoSaveButton = v;
                if (!Statics.checkPermissions((Activity)context, 10104)) return;
                // The save dialog opens only once the check passes, and it receives the chat
                // index, the remote URL and the local path.
                VideoSaveDialog dialog = new VideoSaveDialog(chatIndex, context, videoUrl, savePath);
                dialog.show();
            }
        };

        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true makes the layout's views children of this row, so
        // findViewById below finds them.
        inflater.inflate(R.layout.chatting_list_view, this, true);

        dateView       = (TextView)findViewById(R.id.textChatDate);
        systemView     = (TextView)findViewById(R.id.textChatSystemMessage);
        otherPhoto     = (_FadeInNetworkImageView)findViewById(R.id.imgChatPhoto);
        otherNickName  = (TextView)findViewById(R.id.textChatNickName);
        otherContent   = (TextView)findViewById(R.id.textChatContent);
        otherPicture   = (chatting_image_view)findViewById(R.id.imgChatPicture);
        otherTime      = (TextView)findViewById(R.id.textChatTime);
        videoButton    = (ImageView)findViewById(R.id.btnChatVideo);
        otherLayout    = (RelativeLayout)findViewById(R.id.layoutChatContent);

        videoButton.setOnClickListener(videoClick);

        // The avatar gets a corner radius of 15, while both message pictures use square corners.
        otherPhoto.setCornerRadius(15);
        otherPicture.setCornerRadius(0.0f);

        myNickName  = (TextView)findViewById(R.id.textChatMyNickName);
        myContent   = (TextView)findViewById(R.id.textChatMyContent);
        myPicture   = (chatting_image_view)findViewById(R.id.imgChatMyPicture);
        myTime      = (TextView)findViewById(R.id.textChatMyTime);
        unreadView  = (TextView)findViewById(R.id.textChatUnread);
        myLayout    = (RelativeLayout)findViewById(R.id.layoutChatMyContent);
        myVideoButton  = (ImageView)findViewById(R.id.imgChatMyVideo);
        myPicture.setCornerRadius(0.0f);

        setChatIndex(mItem.chatIndex);
        setIsImage(mItem.isImage);
        setIsMe(mItem.ownerSide);
        setType(mItem.viewType);
        String photoName = mItem.photoName;
        int colorIndex = mItem.colorIndex;
        setPhoto(colorIndex, photoName);
        setNickName(colorIndex, mItem.nickname);
        setContent(mItem.content);
        setTime(mItem.time);
        setRead(mItem.read);

        otherPhoto.setOnClickListener(new View.OnClickListener(){
            public final void onClick(View v){

                // The field is read at tap time, so a recycled row opens the avatar of its current
                // item. Null and the chatCode308 value are ignored, the same value for which
                // setPhoto clears the avatar URL.
                String photoName = ChatMessageView.this.photoName;
                if(photoName == null)return;
                if(photoName.equals(Staticskw.chatCode308))return;

                Intent in = new Intent(v.getContext(), picture_activity.class);

                in.putExtra(Staticskw.chatCode294, photoName);

                // chatCode295 is the same segment setPhoto puts in the avatar URL. Width and
                // height pass the current on-screen size of the tapped view.
                in.putExtra(Staticskw.chatCode309, Staticskw.chatCode295);
                in.putExtra(Staticskw.chatCode310, otherPhoto.getWidth());
                in.putExtra(Staticskw.chatCode311, otherPhoto.getHeight());

                v.getContext().startActivity(in);
            }
        });

        otherPicture.setOnClickListener(new View.OnClickListener(){
            public final void onClick(View v){
                // This opens the viewer only for picture rows, because video rows keep videoName
                // set and use the video button instead. Only this launch adds the save extra; taps
                // on own pictures omit it.
                if(videoName == null) {
                    if(imageName == null)return;
                    if(imageName.equals(Staticskw.chatCode308))return;

                    Intent in = new Intent(v.getContext(), picture_activity.class);

                    in.putExtra(Staticskw.chatCode294, imageName);

                    in.putExtra(Staticskw.chatCode309, Staticskw.chatCode296);
                    in.putExtra(Staticskw.chatCode310, otherPicture.getWidth());
                    in.putExtra(Staticskw.chatCode311, otherPicture.getHeight());

                    in.putExtra(Staticskw.chatCode220, isImage);
                    in.putExtra("save", true);

                    v.getContext().startActivity(in);
                }
            }
        });

        myPicture.setOnClickListener(new View.OnClickListener(){
            public final void onClick(View v){

                if(imageName == null)return;
                if(imageName.equals(Staticskw.chatCode308))return;

                Intent in = new Intent(v.getContext(), picture_activity.class);

                in.putExtra(Staticskw.chatCode294, imageName);

                in.putExtra(Staticskw.chatCode309, Staticskw.chatCode296);
                in.putExtra(Staticskw.chatCode310, myPicture.getWidth());
                in.putExtra(Staticskw.chatCode311, myPicture.getHeight());

                in.putExtra(Staticskw.chatCode220, isImage);

                v.getContext().startActivity(in);
            }
        });

        // The own video button opens the same viewer as the own picture, with the preview image
        // name and myPicture's size, not the video file.
        myVideoButton.setOnClickListener(new View.OnClickListener(){
            public final void onClick(View v){

                if(imageName == null)return;
                if(imageName.equals(Staticskw.chatCode308))return;

                Intent in = new Intent(v.getContext(), picture_activity.class);

                in.putExtra(Staticskw.chatCode294, imageName);

                in.putExtra(Staticskw.chatCode309, Staticskw.chatCode296);
                in.putExtra(Staticskw.chatCode310, myPicture.getWidth());
                in.putExtra(Staticskw.chatCode311, myPicture.getHeight());

                in.putExtra(Staticskw.chatCode220, isImage);

                v.getContext().startActivity(in);
            }
        });

        // The badge is looked up last, and setCert is not called here, so it keeps its layout
        // default until ChatMessageAdapter calls setCert in getView.
        this.certBadge = findViewById(R.id.layout_list_cps_badge);
    }

    /**
     * Returns false when there is no video or no context. A null savePath is rebuilt from
     * videoName the same way the click handler builds it. The result only says whether that file
     * exists, not whether it is complete.
     */
    public final boolean isVideoDownloaded(String savePath) {
        if (videoName == null || null == context) return false;
        if (null == savePath) {
            savePath = Statics.getMoviesFilePath(videoName);
        }
        File videoFile = new File(savePath);
        if (!videoFile.exists()) return false;
        return true;
    }

    /**
     * The badge is hidden first so a recycled view never keeps it. It shows only for message rows
     * not from own side (ownerSide 0 or below), when Statics.certBadgeEnabled is set and certified is true.
     */
    public void setCert(boolean certified) {

        this.certified = certified;

        certBadge.setVisibility(View.GONE);
        if (this.viewType < 0) return;

        if (this.ownerSide > 0) return;

        if (!Statics.certBadgeEnabled) return;

        if (this.certified)
            certBadge.setVisibility(View.VISIBLE);
    }

    public void setFriendIndex(String friendIndex) {

    }

    public void setChatIndex(int chatIndex) {
        this.chatIndex = chatIndex;
    }

    public void setIsImage(int isImage) {
        this.isImage = isImage;
    }

    public void setIsMe(int ownerSide) {
        this.ownerSide = ownerSide;
    }

    /**
     * Hides every part first, so a recycled row never keeps parts from its previous layout. It
     * then shows the date for -1, the system notice for other negatives, and for message rows the
     * side chosen by ownerSide. Pictures, captions and the video button follow isImage: 1 shows
     * the picture only, 2 the picture plus caption and button, and 0 or below text only.
     */
    public void setType(int viewType) {
        this.viewType = viewType;

        dateView.setVisibility(View.GONE);
        systemView.setVisibility(View.GONE);
        otherPhoto.setVisibility(View.GONE);
        otherNickName.setVisibility(View.GONE);
        otherLayout.setVisibility(View.GONE);
        otherTime.setVisibility(View.GONE);

        myNickName.setVisibility(View.GONE);
        myLayout.setVisibility(View.GONE);
        myTime.setVisibility(View.GONE);
        if (viewType >= 0) {

            // An ownerSide other than 0 or 1 leaves every message part hidden.
            switch (ownerSide) {

                case 0:

                    otherPhoto.setVisibility(View.VISIBLE);
                    otherNickName.setVisibility(View.VISIBLE);
                    otherLayout.setVisibility(View.VISIBLE);
                    otherTime.setVisibility(View.VISIBLE);

                    if (isImage >= 1) {
                        otherPicture.setVisibility(View.VISIBLE);
                        if (isImage == 2) {

                            otherContent.setVisibility(View.VISIBLE);
                            videoButton.setVisibility(View.VISIBLE);
                        }

                        else {
                            otherContent.setVisibility(View.GONE);
                            videoButton.setVisibility(View.GONE);
                        }
                    }

                    else if (isImage < 1) {

                        otherContent.setVisibility(View.VISIBLE);
                        otherPicture.setVisibility(View.GONE);
                        videoButton.setVisibility(View.GONE);
                        // Text rows get their text color reset to the normal color.
                        otherContent.setTextColor(getResources().getColor(R.color.color_text_normal));
                    }


                    break;

                case 1:

                    myNickName.setVisibility(View.VISIBLE);
                    myLayout.setVisibility(View.VISIBLE);
                    myTime.setVisibility(View.VISIBLE);

                    if (isImage >= 1) {

                        myPicture.setVisibility(View.VISIBLE);

                        if (isImage == 2) {

                            myContent.setVisibility(View.VISIBLE);
                            myVideoButton.setVisibility(View.VISIBLE);
                        }
                        else{
                            myContent.setVisibility(View.GONE);
                            myVideoButton.setVisibility(View.GONE);

                        }

                    } else if (isImage < 1) {

                        myContent.setVisibility(View.VISIBLE);
                        myPicture.setVisibility(View.GONE);
                        myVideoButton.setVisibility(View.GONE);
                        myContent.setTextColor(getResources().getColor(R.color.color_text_normal));
                    }


                    break;
            }

        } else if (viewType == -1) {

            dateView.setVisibility(View.VISIBLE);

        } else {

            systemView.setVisibility(View.VISIBLE);
        }

        // The unread mark is always hidden here; setRead decides later whether to show it.
        unreadView.setVisibility(View.GONE);
    }

    /**
     * Date and system rows keep no name. The color comes from colorIndex through
     * Statics.getColorByIndex and goes to the nickname view of the row's side. Other ownerSide
     * values store the name without showing it.
     */
    public void setNickName(int colorIndex, String nickname) {

        if (viewType < 0) return;

        int color = Statics.getColorByIndex(context, colorIndex);
        this.nickname = nickname;

        switch (ownerSide) {

            case 0:

                otherNickName.setText(this.nickname);
                otherNickName.setTextColor(color);

                break;

            case 1:

                myNickName.setText(this.nickname);
                myNickName.setTextColor(color);

                break;
        }
    }

    /**
     * Only message rows store the name, and only rows from the other side draw an avatar. The
     * avatar for colorIndex is the fallback image. The chatCode308 value clears the URL so that
     * fallback shows; any other name loads from imageServerUrl joined with chatCode295 and the
     * name.
     */
    public void setPhoto(int colorIndex, String photoName) {
        if (viewType < 0) return;
        this.photoName = photoName;
        if (ownerSide == 0) {
            int defaultDrawable = Statics.getAvatarDrawable(colorIndex);
            otherPhoto.setDefaultImageResId(defaultDrawable);
            if (!this.photoName.equals(Staticskw.chatCode308)) {
                String photoUrl = Statics.imageServerUrl + Staticskw.chatCode295 + "/" + this.photoName;
                otherPhoto.setImageUrl(photoUrl, Statics.imageLoader);
            } else {
                otherPhoto.setImageUrl(null, null);
            }
        }
    }

    public void setContent(String content) {
        // Cleared first, so a recycled row that showed a video does not keep a stale name for the
        // click handlers.
        videoName = null;
        if (viewType >= 0) {

            if (isImage >= 1) {
                // For isImage 2, the content is the video name and the preview image name is
                // derived from it with replaceExtensionWithPng. On the other side the button shows
                // play when the file already exists locally and save otherwise.
                if (isImage == 2) {
                    videoName = content;
                    imageName = Statics.replaceExtensionWithPng(content);
                    if (ownerSide == 0) {
                        int buttonImage = isVideoDownloaded(null) ? R.drawable.abe_btn_video_play_mtrl : R.drawable.abe_btn_video_save_mtrl;
                        videoButton.setImageResource(buttonImage);
                        otherContent.setText(getResources().getString(R.string.msg_video));
                    } else {
                        myContent.setText(getResources().getString(R.string.msg_video));
                    }
                } else {
                    // For isImage 1, the content is used as the image name directly.
                    videoName = null;
                    imageName = content;
                }

                // without image loading enabled only the placeholder is shown
                switch (ownerSide) {

                    case 0:

                        // The early return skips loadImage, so only the gallery placeholder shows
                        // while Statics.chatPhotoEnabled is off.
                        if (!Statics.chatPhotoEnabled) {
                            otherPicture.setDefaultImageResId(R.drawable.abe_ic_gallery);
                            return;
                        }
                        otherPicture.setDefaultImageResId(R.drawable.abe_bg_img_loading_mtrl);

                        otherPicture.loadImage(chatIndex, isImage, imageName);

                        break;

                    // Any ownerSide other than 0 goes to the own picture, unlike setType, which
                    // only handles 1.
                    default:

                        if (!Statics.chatPhotoEnabled) {
                            myPicture.setDefaultImageResId(R.drawable.abe_ic_gallery);
                            return;
                        }
                        myPicture.setDefaultImageResId(R.drawable.abe_bg_img_loading_mtrl);

                        myPicture.loadImage(chatIndex, isImage, imageName);

                        break;
                }

                // Picture rows end here, so the final otherContent.setText never runs for them.
                return;

            } else if (isImage < 1) {

                // Own-side text goes to myContent. The other side's text falls through to the
                // otherContent.setText after the branches.
                if (ownerSide != 0) {
                    myContent.setText(content);
                    return;
                }
            }
        }

        else if (viewType == -1) {

            // Content of at least 10 characters is read as yyyy-MM-dd at fixed offsets, and
            // shorter content is shown unchanged.
            if (content.length() >= 10) {
                String[] day_of_week = getResources().getStringArray(R.array.day_of_week);
                int y = Integer.parseInt(content.substring(0, 4));
                int m = Integer.parseInt(content.substring(5, 7));
                int d = Integer.parseInt(content.substring(8, 10));

                Calendar cal = Calendar.getInstance();
                // Calendar months count from 0, hence m - 1.
                cal.set(y, m - 1, d);
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so yoil - 1 indexes
                // day_of_week from 0; Sunday picks entry 0.
                int yoil = cal.get(Calendar.DAY_OF_WEEK);
                Date nowDate = null;
                SimpleDateFormat date_formatter = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // If parsing fails, the stack trace is printed and nowDate stays null, and
                    // that null is still passed to the format.
                    nowDate = date_formatter.parse(content.substring(0, 10));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The same Date fills three format arguments, followed by the weekday name.
                content = String.format(getResources().getString(R.string.date_chat), nowDate, nowDate, nowDate, day_of_week[yoil - 1]);
            }
            dateView.setText(content);
            return;
        } else {

            systemView.setText(content);
            return;
        }
        otherContent.setText(content);
    }

    public void setTime(String time) {

        if (viewType < 0) return;

        // Only values of 16 characters or more are reformatted, taking the hour from characters 11
        // to 13 and the minutes from 14 to 16. Hour 15 with minute 07 becomes the pm string with 3
        // and 07. Hour 12 stays 12 on pm, and hour 0 stays 0 on am. Shorter values are shown as
        // given.
        if (time.length() >= 16) {

            int h = Integer.parseInt(time.substring(11, 13));

            String strH;

            if (h >= 12) {
                if (h > 12) h = h - 12;
                strH = String.format(getResources().getString(R.string.time_pm), h, time.substring(14, 16));
            } else {
                strH = String.format(getResources().getString(R.string.time_am), h, time.substring(14, 16));
            }
            time = strH;
        }

        // ownerSide values other than 0 or 1 set no time.
        switch (ownerSide) {

            case 0:

                otherTime.setText(time);

                break;

            case 1:

                myTime.setText(time);

                break;
        }
    }

    /**
     * The mark is hidden first so a recycled row loses an old one. It is shown only on own-side
     * message rows whose read flag is false.
     */
    public void setRead(boolean read) {

        unreadView.setVisibility(View.GONE);
        if (viewType < 0) return;

        if (ownerSide == 1) {

            if (!read) unreadView.setVisibility(View.VISIBLE);
        }
    }

    public static final int DEFAULT_VALUE = 0;

    /**
     * Passed to the picture loader and the video save dialog to identify the message.
     */
    public int chatIndex;
    /**
     * 0 or below is text, 1 a picture, and 2 a picture with video caption and button.
     */
    public int isImage;

    public String nickname;
    /**
     * photoName, imageName and videoName are read by the click listeners at tap time.
     */
    public String photoName;
    public String imageName;
    public String videoName;

    /**
     * 0 or above is a message, -1 a date separator, and any other negative a system notice.
     */
    public int viewType;
    /**
     * 0 is the other side and 1 the own side; setContent's picture branch sends any non-zero value
     * to the own side.
     */
    public int ownerSide;

    public final Context context;
    public final TextView dateView;
    public final TextView systemView;
    public final _FadeInNetworkImageView otherPhoto;
    public final TextView otherNickName;
    public final TextView otherContent;
    public final TextView otherTime;
    public final chatting_image_view otherPicture;
    public final TextView myNickName;
    public final TextView myContent;
    public final TextView myTime;
    public final TextView unreadView;
    public final chatting_image_view myPicture;
    public final ImageView videoButton;
    public final ImageView myVideoButton;
    public final RelativeLayout otherLayout;
    public final RelativeLayout myLayout;

    public final View certBadge;
    public boolean certified = false;
}
