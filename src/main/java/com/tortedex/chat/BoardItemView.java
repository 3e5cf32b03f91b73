/*
 * Builds one board post row from a BoardItem, in a list or grid layout picked by viewType, and
 * wires taps on its message button, name labels, picture and photo. The constructor inflates the
 * layout, binds the views, installs the listeners, then copies the item's fields in through the
 * setters. It assigns ownerKey before setButton runs because setButton reads it, and the listeners
 * read it later. The message button and the grid name labels first call sendBlockBroadcast. While
 * the report switch is on, that method broadcasts on Statics.boardAction instead of opening a
 * dialog. Confirming the delete dialog posts to endpoint140 and broadcasts a different action code
 * on the same action.
 */
package com.tortedex.chat;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chat.ui.BoardItem;
import app.chat.ui.RequestTask;
import app.chat.ui.SendMessageDialog;

/**
 * 이 클라스는 게시판 목록에서 각각의 게시물 항목을 표시하기 위한 클라스이다.
 */
public final class BoardItemView extends LinearLayout {

    /**
     * viewType 0 selects board_list_view. Any other value selects board_grid_view and the grid
     * view ids.
     */
    public static final int LIST_TYPE = 0;

    public final TextView contentView;   /// 내용
    public final TextView timeView;      /// 게시시간
    public final TextView nickNameView;  /// 별명
    /**
     * Bound only in the grid layout and stays null in the list layout. setNickNameSexAge and the
     * name tap use that null to choose combined or separate text.
     */
    public TextView sexAgeView;    /// 성별 년령
    public final TextView distanceView;  /// 거리
    /**
     * Bound only in the list layout, so it is null in grid rows. That is why its visibility change
     * is guarded by a null check.
     */
    public TextView locationView;  /// 위치
    public final Button messageButton;   /// 메쎄지 단추
    public final _FadeInNetworkImageView pictureView;    /// 보내온 화상
    public final _FadeInNetworkImageView photoView;      /// 게시자의 화상

    /**
     * Looked up after either layout is inflated, so both layouts are expected to contain
     * layout_list_cps_badge.
     */
    public final View badgeView;
    public final Context context;

    /**
     * Filled by setNickNameSexAge in both layouts. The list-layout message button passes it as the
     * target label to SendMessageDialog instead of reading a view's text.
     */
    public String locationText;    /// 별명, 성별, 년령을 합친 문자렬
    public String picture;         /// 그림
    public String photo;
    /**
     * Sent to the server and put in broadcasts. ownerKey is the value compared with
     * Statics.userId, "0" and "2", and parsed as an int in setButton.
     */
    public String ownerId;         /// 게시자의 아이디(남 아이디)
    public String ownerKey;        /// 게시자의 아이디(련락용)
    public boolean cert = false;   /// 인증여부

    public int viewType;

    /**
     * Created anew on each message-button tap that leads to deletion. okListener dismisses it, so
     * okListener must only fire while this is set.
     */
    public OkCancelDialog dialog;

    /// 삭제확인대화창의 단추누름처리
    public final OkCancelDialog.ButtonListener okListener = new OkCancelDialog.ButtonListener() {
        @Override
        public void onButtonClick(View v) {
            if (v.getId() == R.id.btnDlgOkCancelOk) {
                // The request carries the user id, the token and ownerId, and no handler is
                // passed.
                RequestTask request = new RequestTask(null, Statics.serverUrl + Staticsu.endpoint140);
                request.addParam(Staticskw.chatCode212, Statics.userId);
                request.addParam(Staticskw.chatCode213, Statics.userToken);
                request.addParam(Staticskw.chatCode312, ownerId);
                // The level is sent only when Statics.userLevel is 5 or more. This is the same
                // threshold that makes messageButton open the delete dialog.
                if (Statics.userLevel >= 5) {
                    request.addParam(Staticskw.chatCode313, String.valueOf(Statics.userLevel));
                }
                request.start();

                // Sent right after request.start() without waiting for a reply. The extras hold
                // action code chatCode306, ownerId under chatCode293, and ownerKey under
                // chatCode293 with "2" appended.
                Intent intent = new Intent(Statics.boardAction);
                intent.putExtra(Staticskw.chatCode202, Staticskw.chatCode306);
                intent.putExtra(Staticskw.chatCode293, ownerId);
                intent.putExtra(Staticskw.chatCode293 + "2", ownerKey);
                context.sendBroadcast(intent);
            }
            dialog.dismiss();
        }
    };

    /**
     * viewType must be set before the layout choice below, and each final view field is assigned
     * in exactly one branch.
     */
    public BoardItemView(final Context context, final BoardItem item, final int viewType) {
        super(context);

        this.context = context;
        this.viewType = viewType;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (this.viewType == LIST_TYPE) {
            inflater.inflate(R.layout.board_list_view, this, true);

            pictureView = (_FadeInNetworkImageView)findViewById(R.id.imgPicture);
            contentView = (TextView)findViewById(R.id.textContent);
            timeView = (TextView)findViewById(R.id.textTime);
            photoView = (_FadeInNetworkImageView)findViewById(R.id.imgBoardPhoto);
            nickNameView = (TextView)findViewById(R.id.textNickNameSexAge);
            distanceView = (TextView)findViewById(R.id.textDistance);
            locationView = (TextView) findViewById(R.id.textLocation);

            messageButton = (Button)findViewById(R.id.btnMessage);
            // This starts hidden. It is shown further down only when Statics.userLevel is 10 or more.
            locationView.setVisibility(GONE);

            // List rows round both images by 15. Grid rows use 0 for the picture and 10 for the
            // photo.
            pictureView.setCornerRadius(15f);
            photoView.setCornerRadius(15f);

        } else {
            inflater.inflate(R.layout.board_grid_view, this, true);

            pictureView = (_FadeInNetworkImageView)findViewById(R.id.imgPicturePicture);
            contentView = (TextView)findViewById(R.id.textPictureContent);
            timeView = (TextView)findViewById(R.id.textPictureTime);
            photoView = (_FadeInNetworkImageView)findViewById(R.id.imgPicturePhoto);
            nickNameView = (TextView)findViewById(R.id.textPictureNickName);
            sexAgeView = (TextView)findViewById(R.id.textPictureSexAge);
            distanceView = (TextView)findViewById(R.id.textPictureDistance);

            messageButton = (Button)findViewById(R.id.btnPictureMessage);

            pictureView.setCornerRadius(0f);
            photoView.setCornerRadius(10);

            // Grid rows hide the content text and the message button. setButton keeps the button
            // GONE for every non-list viewType as well.
            contentView.setVisibility(GONE);

            messageButton.setVisibility(GONE);

            // In the grid the name label acts as the message button. It opens SendMessageDialog
            // with the name, a space and the sex/age text, so name "A" and sex/age "B" give "A B".
            nickNameView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(sendBlockBroadcast()) return;
                    // No dialog opens when ownerKey equals Statics.userId. ownerKey must be
                    // non-null by the time of a tap.
                    if (!ownerKey.equals(Statics.userId)) {
                        String nameSexAge = nickNameView.getText().toString();
                        if (sexAgeView != null)
                            nameSexAge += " " + sexAgeView.getText().toString();

                        SendMessageDialog messageDialog = new SendMessageDialog(context);
                        messageDialog.setTargetInfo(ownerKey, nameSexAge, distanceView.getText().toString());
                        messageDialog.show();
                    }
                }
            });

            // Gives the sex/age label the same tap action as the name label.
            if (sexAgeView != null)
                sexAgeView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(sendBlockBroadcast()) return;
                        if (!ownerKey.equals(Statics.userId)) {
                            String nameSexAge = nickNameView.getText().toString();
                            if (sexAgeView != null)
                                nameSexAge += " " + sexAgeView.getText().toString();

                            SendMessageDialog messageDialog = new SendMessageDialog(context);
                            messageDialog.setTargetInfo(ownerKey, nameSexAge, distanceView.getText().toString());
                            messageDialog.show();
                        }
                    }
                });
        }

        badgeView = findViewById(R.id.layout_list_cps_badge);
        // The message button is shared by both layouts, but only list rows make it visible.
        messageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(sendBlockBroadcast()) return;
                // The delete dialog opens for ownerKey equal to Statics.userId, for userLevel of 5 or
                // more, or for ownerKey "2". Everyone else gets the message dialog.
                if (ownerKey.equals(Statics.userId) || Statics.userLevel >= 5 || ownerKey.equals("2")) {
                    dialog = new OkCancelDialog(context);
                    dialog.setTitle(getResources().getString(R.string.board_delete_talk_title));
                    dialog.setMessage(getResources().getString(R.string.board_delete_talk_msg));
                    dialog.setOkText(getResources().getString(R.string.board_delete_talk_btn_ok));
                    dialog.setButtonListener(okListener);

                    dialog.show();
                } else {
                    SendMessageDialog messageDialog = new SendMessageDialog(context);
                    // The label comes from locationText, which is the combined name, sex and age,
                    // and not from the grid's separate labels.
                    messageDialog.setTargetInfo(ownerKey, locationText, distanceView.getText().toString());
                    messageDialog.show();
                }
            }
        });

        // Keeps the button from taking focus, which inside a list row would otherwise keep clicks
        // from reaching the row itself.
        messageButton.setFocusable(false);

        // Must come before setButton below, which calls equals on ownerKey and may parse it.
        ownerId = item.ownerId;
        ownerKey = item.ownerKey;

        contentView.setText(item.content);
        timeView.setText(item.time);

        String nickName = item.nickName;
        int sex = item.sex;
        int age = item.age;

        // The colour and text depend on the sex index, for example a sex value picks a colour
        // through Statics.getColorByIndex.
        setNickNameSexAge(sex, age, nickName);
        distanceView.setText(item.distance);
        // setPicture calls equals on the value, so item.picture must not be null. setPhoto accepts
        // null.
        setPicture(item.picture);
        setPhoto(item.photo);
        setButton(item.button);
        // The outer check already requires level 10 or more, so the inner expression always yields
        // VISIBLE. The null check skips grid rows, which have no locationView.
        if(Statics.userLevel >= 10 ) {
            if (locationView != null)
                locationView.setVisibility(Statics.userLevel < 10 ? GONE : VISIBLE);
        }

        // Opens picture_activity with the picture name, a fixed code and the view's current width
        // and height. Nothing happens when picture equals chatCode308, the value setPicture treats
        // as no picture.
        pictureView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(!picture.equals(Staticskw.chatCode308)) {
                    Intent intent = new Intent(arg0.getContext(), picture_activity.class);
                    intent.putExtra(Staticskw.chatCode294, picture);
                    intent.putExtra(Staticskw.chatCode309, Staticskw.chatCode295);
                    intent.putExtra(Staticskw.chatCode310, pictureView.getWidth());
                    intent.putExtra(Staticskw.chatCode311, pictureView.getHeight());

                    getContext().startActivity(intent);
                }
            }
        });

        // Reads the photo field stored by setPhoto and checks it against the same chatCode308
        // value.
        photoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The viewer opens only while Statics.profilePhotoEnabled is set. That is the same flag
                // setPhoto requires before showing photoView.
                if(Statics.profilePhotoEnabled)
                if(!photo.equals(Staticskw.chatCode308)) {
                    Intent intent = new Intent(arg0.getContext(), picture_activity.class);
                    intent.putExtra(Staticskw.chatCode294, photo);
                    intent.putExtra(Staticskw.chatCode309, Staticskw.chatCode295);
                    intent.putExtra(Staticskw.chatCode310, photoView.getWidth());
                    intent.putExtra(Staticskw.chatCode311, photoView.getHeight());

                    getContext().startActivity(intent);
                }
            }
        });
        // A certCount of 1 or more turns the badge on, subject to Statics.certBadgeEnabled.
        setCert(item.certCount > 0);
    }
    /**
     * Returns true after broadcasting, and each caller then returns without opening any dialog.
     * The extras have the same layout as the delete broadcast but carry action code chatCode307.
     */
    public final boolean sendBlockBroadcast(){
        if(main_activity.reportSwitch.isChecked()){
            Intent intent = new Intent(Statics.boardAction);
            intent.putExtra(Staticskw.chatCode202, Staticskw.chatCode307);
            intent.putExtra(Staticskw.chatCode293, ownerId);
            intent.putExtra(Staticskw.chatCode293 + "2", ownerKey);
            context.sendBroadcast(intent);
            return true;
        }
        return false;
    }

    /// 사용자 정보 설정
    public final void setNickNameSexAge(final int sex, final int age, final String nickName) {
        // The same sex-based colour is applied to whichever labels are filled. locationText always
        // gets the combined form, whatever the layout.
        final int Color = Statics.getColorByIndex(context, sex);
        locationText = Statics.formatNameWithSexAge(context, nickName, sex, age);
        // A null sexAgeView means the list layout, where one label holds the name, sex and age
        // together. The grid splits them over two labels.
        if (sexAgeView == null) {
            nickNameView.setText(Statics.formatNameWithSexAge(context, nickName, sex, age));
            nickNameView.setTextColor(Color);
        } else {
            nickNameView.setText(nickName);
            nickNameView.setTextColor(Color);
            sexAgeView.setText(Statics.formatSexAge(context, sex, age));
            sexAgeView.setTextColor(Color);
        }
    }

    /// 버튼 화면 출력
    public void setButton(boolean cps) {
        // ownerKey "2" always counts as cps. ownerKey "0" hides the button and skips both the
        // visibility and the icon logic below.
        if (ownerKey.equals("2")) cps = true;
        if(ownerKey.equals("0")){
            messageButton.setVisibility(GONE);
            return;
        }
        if (viewType == LIST_TYPE) {
            // Because of short-circuiting, ownerKey is parsed only when cps is false, and then it
            // must be a decimal integer. For example, "150" shows the button and "42" hides it.
            if (cps || Integer.parseInt(ownerKey) >= 100) {
                messageButton.setVisibility(VISIBLE);
            } else {
                messageButton.setVisibility(GONE);
            }
        }
        if (viewType == LIST_TYPE) {
            // The first match wins: cps gives delete, then userLevel of 5 or more or key "2" gives
            // delete, then report switch on gives the report icon, and otherwise the send-message
            // icon.
            int resId = cps ? R.drawable.abe_btn_delete_mtrl_002 : Statics.userLevel >= 5 || ownerKey.equals("2") ? R.drawable.abe_btn_delete_mtrl_002 : main_activity.reportSwitch.isChecked() ? R.drawable.abe_btn_report_on_mtrl : R.drawable.abe_btn_send_msg_mtrl_002;
            messageButton.setBackgroundResource(resId);
        } else {
            // Grid rows never show the message button, whatever cps or ownerKey is.
            messageButton.setVisibility(GONE);
        }
    }
    /**
     * The badge is hidden first, then shown only when both Statics.certBadgeEnabled and cert are true.
     * Calling again with false hides it.
     */
    public void setCert(boolean cert) {
        this.cert = cert;
        badgeView.setVisibility(GONE);
        if(Statics.certBadgeEnabled && this.cert) {
            badgeView.setVisibility(VISIBLE);
        }
    }

    /// 내용 설정
    public void setContent(String content) {
        contentView.setText(content);
    }

    /// 거리 설정
    public void setDistance(String distance) {
        distanceView.setText(distance);
    }

    /// 게시자 화상 설정
    public void setPhoto(String photo) {
        // The value is stored even when the view is hidden, because the photo tap listener reads
        // this field.
        this.photo = photo;

        // The photo shows only when profilePhotoEnabled is set, photo is non-null, and photo is not
        // chatCode308. Otherwise the view is GONE.
        if(Statics.profilePhotoEnabled && photo != null && !photo.equals(Staticskw.chatCode308)) {
            photoView.setVisibility(VISIBLE);
            // The URL is Statics.imageServerUrl, then chatCode295, then "/", then the photo name.
            photoView.setImageUrl(Statics.imageServerUrl + Staticskw.chatCode295 + "/" + this.photo, Statics.imageLoader);
        } else {
            photoView.setVisibility(GONE);
        }
    }

    /// 전송화상 설정
    public void setPicture(String picture) {
        // In the list layout a chatCode308 picture hides the view. In the grid the view always
        // stays visible and shows a placeholder instead.
        this.picture = picture;

        if (viewType == LIST_TYPE) {
            if (picture.equals(Staticskw.chatCode308)) {
                pictureView.setVisibility(GONE);
            } else {
                pictureView.setVisibility(VISIBLE);
                // The list uses the chatCode295 path segment, while the grid below loads from
                // chatCode296.
                pictureView.setImageUrl(Statics.imageServerUrl + Staticskw.chatCode295 + "/" + picture, Statics.imageLoader);
            }
        } else {
            pictureView.setVisibility(VISIBLE);
            if (this.picture.equals(Staticskw.chatCode308)) {
                // With no picture the grid shows the profile placeholder and passes no URL. With a
                // picture it shows a loading image and falls back to the profile image on error.
                pictureView.setDefaultImageResId(R.drawable.abe_bg_profile_img_mtrl);
                pictureView.setImageUrl(null, null);
            } else {
                pictureView.setDefaultImageResId(R.drawable.abe_bg_img_loading_mtrl);
                pictureView.setErrorImageResId(R.drawable.abe_bg_profile_img_mtrl);
                pictureView.setImageUrl(Statics.imageServerUrl + Staticskw.chatCode296 + "/" + this.picture, Statics.imageLoader);
            }
        }
    }

    /// 전송시간 설정
    public void setTime(String time) {
        timeView.setText(time);
    }

    /// 보기형식 설정
    public void setViewType(final int viewType) {
        // Only stores the value. The layout and views chosen in the constructor stay as they are,
        // so only later setButton and setPicture calls see the change.
        this.viewType = viewType;
    }
}
