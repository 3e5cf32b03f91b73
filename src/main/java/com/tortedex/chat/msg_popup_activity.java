/*
 * Popup activity for a newly received message that can appear over the lock screen. onCreate loads
 * the saved settings, prepares the image loader, copies the sender and message fields from the
 * intent extras, then shows either the text or a picture preview. OK restarts main_activity in a
 * fresh task with the same fields as extras and calls ensureConfirmRow for the sender id. Cancel
 * goes to the home screen, and both buttons then finish this activity.
 */
package com.tortedex.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.chat.ui.ChatDbHelper;

/**
 * 이 클라스는 새로 받은 메쎄지를 알려주는 팝업창이다.
 */
public class msg_popup_activity extends Activity {

    public TextView nickNameView;
    public TextView sexAgeView;
    public TextView contentView;
    public _FadeInNetworkImageView photoView;
    public _FadeInNetworkImageView pictureView;

    /**
     * These fields are filled from the extras in onCreate. The OK button sends them back unchanged
     * under the same keys.
     */
    public String userId;
    public String nickName;
    public int sex;
    public int age;
    public String picture;
    public String photo;
    public int pictureType;
    public int messageType;
    public String messageContent;
    public int senderType;

    /// 화상 기초주소
    public String baseUrl;

    /// 단추누름갈고리
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnMsgPopupOk :  	// 확인단추를 눌렀을때
                    Intent mainIntent = new Intent(msg_popup_activity.this, main_activity.class);
                    // CLEAR_TASK together with NEW_TASK removes the existing task, so
                    // main_activity starts as the new root.
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    mainIntent.putExtra(Staticskw.chatCode212, userId);
                    mainIntent.putExtra(Staticskw.chatCode214, nickName);
                    mainIntent.putExtra(Staticskw.chatCode215, sex);
                    mainIntent.putExtra(Staticskw.chatCode216, age);
                    mainIntent.putExtra(Staticskw.chatCode217, picture);
                    mainIntent.putExtra(Staticskw.chatCode218, photo);

                    mainIntent.putExtra(Staticskw.chatCode219, pictureType);
                    mainIntent.putExtra(Staticskw.chatCode220, messageType);
                    mainIntent.putExtra(Staticskw.chatCode221, messageContent);
                    mainIntent.putExtra(Staticskw.chatCode222, senderType);

                    msg_popup_activity.this.startActivity(mainIntent);

                    final ChatDbHelper helper = new ChatDbHelper(msg_popup_activity.this);
                    // userId must be a decimal integer string here, because Integer.valueOf parses
                    // it.
                    helper.ensureConfirmRow(Integer.valueOf(userId));
                    helper.close();
                    break;

                case R.id.btnMsgPopupCancel : 	// 취소단추를 눌렀을때
                    // A MAIN intent with the HOME category sends the user to the launcher instead
                    // of into the app.
                    final Intent i = new Intent(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.addCategory(Intent.CATEGORY_HOME);
                    msg_popup_activity.this.startActivity(i);
                    break;
            }

            // Runs after either button and after any other view id, so the popup always closes.
            msg_popup_activity.this.finish();
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_popup_activity);

        // These flags let the window show above the keyguard, dismiss it and turn the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        ChatDbHelper dbHelper = new ChatDbHelper(this);
        dbHelper.loadAllSettings();
        dbHelper.close();

        // Must run before the setImageUrl calls below, which pass Statics.imageLoader.
        Statics.initImageLoader(this);

        photoView = (_FadeInNetworkImageView)findViewById(R.id.imgMsgPopupPhoto);
        nickNameView = (TextView)findViewById(R.id.txtMsgPopupNickName);
        sexAgeView = (TextView)findViewById(R.id.txtMsgPopupSexAge);
        contentView = (TextView)findViewById(R.id.txtMsgPopupContent);
        pictureView = (_FadeInNetworkImageView)findViewById(R.id.imgMsgPopupPicture);

        ((Button)findViewById(R.id.btnMsgPopupOk)).setOnClickListener(clickListener);
        ((Button)findViewById(R.id.btnMsgPopupCancel)).setOnClickListener(clickListener);

        // The activity must be started with extras, because the bundle is used without a null
        // check.
        Bundle bundle = getIntent().getExtras();

        userId = bundle.getString(Staticskw.chatCode212);
        nickName = bundle.getString(Staticskw.chatCode214);
        sex = bundle.getInt(Staticskw.chatCode215);
        age = bundle.getInt(Staticskw.chatCode216);
        picture = bundle.getString(Staticskw.chatCode217);
        photo = bundle.getString(Staticskw.chatCode218);

        // pictureType defaults to 1 when absent. The other int extras default to 0, so a missing
        // messageType means the text branch below.
        pictureType = bundle.getInt(Staticskw.chatCode219, 1);
        messageType = bundle.getInt(Staticskw.chatCode220);
        messageContent = bundle.getString(Staticskw.chatCode221);
        senderType = bundle.getInt(Staticskw.chatCode222);

        // baseUrl is used only for the sender photo. Message pictures use Statics.imageServerUrl or
        // Statics.videoServerUrl.
        baseUrl = bundle.getString(Staticskw.chatSlot16);

        photoView.setVisibility(View.VISIBLE);
        // The photo view is driven by picture, not photo. chatCode308 shows the launcher icon, and
        // any other value loads from baseUrl with a sex-based avatar as the default and error
        // image.
        if (picture.equals(Staticskw.chatCode308)) {
            photoView.setDefaultImageResId(R.mipmap.ic_launcher);													// 기정 그림을 배경화면으로 설정
            photoView.setErrorImageResId(R.mipmap.ic_launcher);
            photoView.setImageUrl(null, null);
        }
        else {
            final int resId = Statics.getAvatarDrawable(sex);
            photoView.setDefaultImageResId(resId);												// 기정, 오류 그림들을 배경화면으로 설정
            photoView.setErrorImageResId(resId);
            photoView.setImageUrl(baseUrl + Staticskw.chatCode295 + "/" + picture, Statics.imageLoader);
        }

        nickNameView.setText(nickName);
        sexAgeView.setText(Statics.formatSexAge(this, sex, age));

        // Text is shown for messageType 0, or for any message type while previewEnabled is off. With
        // the flag off, a generic new-message string replaces the real content.
        if(messageType == 0 || !Statics.previewEnabled){
            pictureView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
            if(Statics.previewEnabled) {
                contentView.setText(messageContent);
            }else{
                contentView.setText(getResources().getString(R.string.msg_new_msg));
            }
        }else{
            pictureView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
            pictureView.setCornerRadius(0f);
            // Type 1 loads from Statics.imageServerUrl. Any other non-zero type loads from
            // Statics.videoServerUrl with the name's extension replaced by png.
            if(messageType == 1)
                pictureView.setImageUrl(Statics.imageServerUrl + Staticskw.chatCode296 + "/" + messageContent, Statics.imageLoader);
            else
                pictureView.setImageUrl(Statics.videoServerUrl + Staticskw.chatCode296 + "/" + Statics.replaceExtensionWithPng(messageContent), Statics.imageLoader);
        }
    }

    /**
     * These lifecycle overrides only call through to the superclass.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

}
