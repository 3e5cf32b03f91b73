/*
 * Menu dialog for a chat room whose buttons send a request to endpoint141 with the room id and a
 * type code, store a media request code on the activity, open reporting or the report list, or
 * start a permission check. onClick reaches chatting_activity by casting listener to
 * chatting_activity.MoreMenuListener. The constructor leaves listener null, so a caller must
 * assign such an instance before any button is tapped. Every tap ends by dismissing
 * activity.chatMenuDialog, which is expected to be this dialog.
 */
package com.tortedex.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import app.chat.ui.RequestTask;

/**
 * 이 클라스는 대화창의 추가기능들을 보여주는 대화창이다.
 */
public final class ChattingMoreDialog extends Dialog implements View.OnClickListener {

    public ChattingMoreListener listener;
    /**
     * Kept as fields, unlike the other buttons, which only get this object as their click
     * listener.
     */
    public Button loverButton, videoButton, blockButton;

    public ChattingMoreDialog(final Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chatting_more_dialog);

        // Makes the window background transparent so only the layout's own background shows around
        // the menu.
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

        ((Button)findViewById(R.id.btnDlgUserPopupPhoto)).setOnClickListener(this);
        ((Button)findViewById(R.id.btnDlgUserPopupCamera)).setOnClickListener(this);
        ((Button)findViewById(R.id.btnDlgUserPopupReport)).setOnClickListener(this);
        blockButton = ((Button)findViewById(R.id.btnDlgUserPopupBlock));
        blockButton.setOnClickListener(this);
        loverButton = ((Button)findViewById(R.id.btnDlgUserPopupLover));
        loverButton.setOnClickListener(this);
        videoButton = ((Button)findViewById(R.id.btnDlgUserPopupVideo));
        videoButton.setOnClickListener(this);
        ((Button)findViewById(R.id.btnDlgUserPopupReportList)).setOnClickListener(this);

        ((Button)findViewById(R.id.btnDlgUserPopupSS)).setOnClickListener(this);

        listener = null;
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onClick(View v) {
        final chatting_activity activity = ((chatting_activity.MoreMenuListener) listener).activity;
        // A value of 0 means no media button was pressed, and it skips the shared request below.
        int requestCode = 0;    /// 사진, 촬영, 동영상 단추를 눌렀을때의 요청코드
        switch (v.getId()) {
            // Block and lover both post to endpoint141 and differ only in the type code, "2" or
            // "1". Replies go to activity.chatHandler.
            case R.id.btnDlgUserPopupBlock: {
                RequestTask request = new RequestTask(activity.chatHandler, Statics.serverUrl + Staticsu.endpoint141);
                request.addParam(Staticskw.chatCode212, Statics.userId);
                request.addParam(Staticskw.chatCode213, Statics.userToken);
                request.addParam(Staticskw.chatCode301, activity.chatRoomId);
                request.addParam(Staticskw.chatCode202, "2");
                request.start();
                break;
            }
            case R.id.btnDlgUserPopupLover: {
                RequestTask request = new RequestTask(activity.chatHandler, Statics.serverUrl + Staticsu.endpoint141);
                request.addParam(Staticskw.chatCode212, Statics.userId);
                request.addParam(Staticskw.chatCode213, Statics.userToken);
                request.addParam(Staticskw.chatCode301, activity.chatRoomId);
                request.addParam(Staticskw.chatCode202, "1");
                request.start();
                break;
            }
            // Photo, camera and video map to 100, 101 and 102. Code 103 is passed only to the
            // permission check below.
            case R.id.btnDlgUserPopupPhoto:
                requestCode = 100;
                break;
            case R.id.btnDlgUserPopupCamera:
                requestCode = 101;
                break;
            case R.id.btnDlgUserPopupVideo:
                requestCode = 102;
                break;
            case R.id.btnDlgUserPopupReport:
                chatting_activity.reportUser(activity, null);
                break;
            case R.id.btnDlgUserPopupReportList:
                activity.startActivity(new Intent(activity, report_list_activity.class));
                break;
            case R.id.btnDlgUserPopupSS:
                Statics.checkPermissions(activity, 103);
                break;
            default:
                break;
        }
        // For the three media codes, the request with type "4372" is started first. The code is
        // then stored in activity.pendingRequestCode for the activity to read later.
        if (requestCode != 0) {
            RequestTask request = new RequestTask(activity.chatHandler, Statics.serverUrl + Staticsu.endpoint141);
            request.addParam(Staticskw.chatCode212, Statics.userId);
            request.addParam(Staticskw.chatCode213, Statics.userToken);
            request.addParam(Staticskw.chatCode301, activity.chatRoomId);
            request.addParam(Staticskw.chatCode202, "4372");
            request.start();
            activity.pendingRequestCode = requestCode;
        }
        // Every button, including unknown ids, closes the activity's chatMenuDialog.
        activity.chatMenuDialog.dismiss();
    }

    /**
     * Declares no methods. Its only use here is as the declared type of listener, which onClick
     * casts to a concrete class.
     */
    public interface ChattingMoreListener {
    }
}
