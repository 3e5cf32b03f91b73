/*
 * Loads the user's talks into the list on create; the send button then posts the selected row as a
 * board post. Every reply comes back through ApproveHandler, which appends talk rows, closes the
 * screen after a successful post, or shows an error toast.
 */
package com.tortedex.chat;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.chat.ui.ChatIndexInfo;
import app.chat.ui.RequestTask;

/**
 * Board writing when posts need approval: the first row posts one of the board subjects, the
 * others are the user's talks (approved, rejected or waiting), of which an approved one can be
 * posted. New talks are written in TalkWriteDialog and wait for approval.
 */
public class board_write_approve_activity extends Activity {

    /**
     * Receives every RequestTask reply of this screen: the talk list, the post result and errors.
     */
    public ApproveHandler handler;
    public TalkListAdapter adapter;
    public TextView noticeText;
    public TalkWriteDialog talkDialog;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.board_write_approve_activity);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.abe_custom_title);
        ((TextView) findViewById(R.id.txtTitle)).setText(getResources().getString(R.string.boardwrite_title));

        // Created on the UI thread, so replies sent from the request threads are handled there.
        handler = new ApproveHandler();
        noticeText = (TextView) findViewById(R.id.txtApproveNotice);
        adapter = new TalkListAdapter(this);
        // Row "0" is the subject choice that TalkListItemView draws with its spinner.
        addItem("0", "", 0, false);
        ((ListView) findViewById(R.id.listApproveTalk)).setAdapter(adapter);

        ((Button) findViewById(R.id.btnApproveWrite)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                talkDialog = new TalkWriteDialog(board_write_approve_activity.this);
                talkDialog.listener = new TalkSubmitHandler(board_write_approve_activity.this);
                talkDialog.show();
            }
        });
        ((Button) findViewById(R.id.btnApproveSend)).setOnClickListener(sendClickListener);

        // The user's talks come from the script that writes ("w") and deletes ("d") them.
        RequestTask task = new RequestTask(handler, Statics.serverUrl + Staticsu.endpoint152);
        // The user id and token identify the account, as in the post request below.
        task.addParam(Staticskw.chatCode212, Statics.userId);
        task.addParam(Staticskw.chatCode213, Statics.userToken);
        // Target "l" with an empty parameter is the request whose reply ApproveHandler turns into
        // talk rows.
        task.addParam("target", "l");
        task.addParam("target_param", "");
        task.start();
    }

    /**
     * A new talk goes right under the subject row; listed ones are appended in reply order.
     */
    public final void addItem(String key, String label, int count, boolean isNew) {
        // The row key goes in lastIndex, the talk text in label and the approval value in count;
        // the send listener tells the subject row apart by key "0".
        ChatIndexInfo info = new ChatIndexInfo();
        info.lastIndex = key;
        info.label = label;
        info.count = count;
        // Example: with the subject row and two talks (count 3), a new talk goes to position 1 and
        // pushes the others down, while a listed one goes to position 3.
        adapter.addItem(isNew ? 1 : adapter.getCount(), info);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Paired with stopTimers in onStop, so the timers main_activity keeps run while this
        // screen is started.
        main_activity.startTimers();
    }

    @Override
    public final void onStop() {
        super.onStop();
        main_activity.stopTimers();
    }

    public final View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // A null item means no row is chosen and ends at the select-title toast.
            ChatIndexInfo item = adapter.findSelectedItem();
            // For the subject row the text comes from the subject cache under the spinner's index
            // as a string, e.g. index 2 reads key "2"; a talk row sends its own label. A missing
            // cache entry also gives null.
            String content = item == null ? null : item.lastIndex.equals("0")
                    ? Statics.stringCache.get(String.valueOf(adapter.talkSubjectIndex)) : item.label;
            if (content == null) {
                Statics.showToast(v.getContext(), getResources().getString(R.string.boardwrite_select_title));
                return;
            }
            String encodedName = null;
            String encodedContent = null;
            try {
                // Values are URL-encoded here because addParam appends them unchanged.
                encodedName = URLEncoder.encode(Statics.nickName, Staticskw.chatCode392);
                encodedContent = URLEncoder.encode(content, Staticskw.chatCode392);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // An encoding failure drops the send; no progress dialog has been shown yet at
                // this point.
                return;
            }
            // The post goes out as board_write_activity sends one without a photo.
            RequestTask task = new RequestTask(handler, Statics.serverUrl + Staticsu.endpoint122);
            task.addParam(Staticskw.chatCode212, Statics.userId);
            task.addParam(Staticskw.chatCode213, Statics.userToken);
            task.addParam(Staticskw.chatCode215, String.valueOf(Statics.sex));
            task.addParam(Staticskw.chatCode216, String.valueOf(Statics.age));
            task.addParam(Staticskw.chatCode270, encodedName);
            task.addParam(Staticskw.chatCode221, encodedContent);
            task.addParam(Staticskw.chatCode321, Staticskw.chatCode308);
            task.addParam(Staticskw.chatCode275, Statics.loginType);
            task.addParam(Staticskw.chatCode223, String.valueOf(Statics.latitude));
            task.addParam(Staticskw.chatCode224, String.valueOf(Statics.longitude));
            task.start();
            // Shown after the task starts; ApproveHandler dismisses it on any reply.
            Statics.showProgressDialog(v.getContext(), getResources().getString(R.string.wait_sending));
        }
    };

    public final class ApproveHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            // Replies arriving after finish are dropped, so a closing screen gets no toast or
            // result.
            if (isFinishing()) return;
            // Dismissed on every message, each talk row included, so the dialog closes on the
            // first reply.
            Statics.dismissProgressDialog();

            Bundle bundle = msg.getData();
            // A failed request arrives with the connection-error code as its action, which none of
            // the branches below takes, so it only dismisses the dialog.
            String action = bundle.getString(Staticskw.chatCode202);
            // One message per talk, with the keys TalkWriteDialog reads.
            if (action.equals("talk_item")) {
                // Without an "approve" value the talk counts as 0; a non-numeric value makes
                // parseInt throw NumberFormatException on the UI thread.
                addItem(bundle.getString(Staticskw.chatSlot28), bundle.getString(Staticskw.chatCode221),
                        Integer.parseInt(bundle.getString("approve", "0")), false);
                // The list is refreshed after each talk, since talks arrive as separate messages.
                adapter.notifyDataSetChanged();
            } else if (action.equals(Staticskw.chatCode375)) {
                // Only the success result closes the screen with RESULT_OK; any other result keeps
                // it open for another try.
                if (bundle.getString(Staticskw.chatCode287).equals(Staticskw.chatCode327)) {
                    Statics.showToast(board_write_approve_activity.this, getResources().getString(R.string.boardwrite_sent_ok));
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Statics.showToast(board_write_approve_activity.this, getResources().getString(R.string.boardwrite_sent_fail));
                }
            } else if (action.equals(Staticskw.chatCode203)) {
                String errMsg = bundle.getString(Staticskw.chatCode287);
                // A result equal to the connection-error code is shown as the login message
                // instead of the raw code.
                if (errMsg.equals(Staticskw.chatCode288)) {
                    errMsg = getResources().getString(R.string.main_toast_login);
                }
                Statics.showToast(board_write_approve_activity.this, errMsg);
            }
        }
    }
}
