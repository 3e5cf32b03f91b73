/*
 * Runs one conversation screen with a single other user, identified by chatRoomId, in either
 * anonymous mode (chatMode 0) or regular mode (chatMode 1), which keeps history in the local
 * SQLite table t_msg. Server requests report back to ChatHandler as a Bundle whose chatCode202
 * entry names the action. Pushed events arrive through chatReceiver. Both feed rows into
 * ChatMessageAdapter through addMessageItem. In regular mode, one handler action saves rows one at
 * a time and a completion action acknowledges the saved range, then reads up to pageSize rows back
 * from the database and prepends them. Paging, batch acknowledgement and date separators share the
 * fields oldestMsgId, firstSentId, newestSentId, saveFailed, newestDate and oldestDate.
 */
package com.tortedex.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.BaseAdView;
import com.rentanix.adlib.AdlibManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.chat.ui.BannerAdManager;
import app.chat.ui.ChatDbHelper;
import app.chat.ui.ChatMessageAdapter;
import app.chat.ui.ChatMessageItem;
import app.chat.ui.ImageUploadTask;
import app.chat.ui.ReportDialog;
import app.chat.ui.RequestTask;

/**
 * Holds the per-room state shared by the handler, the receiver and the listeners. Listeners are
 * field initializers, but views and chatHandler are only assigned in onCreate, so none of these
 * callbacks may fire before onCreate has run.
 */
public class chatting_activity extends Activity {

    /**
     * Receives the results of the background requests and uploads started here and dispatches on
     * the action string stored under chatCode202; most branches read their payload from
     * chatCode287. It is constructed in onCreate, so messages are handled on the main thread and
     * may touch views and adapter items directly.
     */
    public final class ChatHandler extends Handler {
        @Override
        public final void handleMessage(Message message) {
            // Results that arrive after finish() are dropped, so no toast, dialog or list update
            // is attempted on a closing screen.
            if (isFinishing()) return;
            // Any progress dialog, such as the one shown while a photo uploads, is closed before
            // dispatch, whatever the action turns out to be.
            Statics.dismissProgressDialog();

            Bundle b = message.getData();
            String strAction = b.getString(Staticskw.chatCode202);
            // An empty action carries nothing to dispatch.
            if (strAction.length() == 0) return;

            // The shared handler in Statics gets the first look; when it reports the event as
            // handled, none of the branches below run.
            if (Statics.handleServiceEvent(chatting_activity.this, strAction, getResources().getString(R.string.main_title_msg), b)) return;

            // Photo upload finished. A failure code or the outofmemory marker only produces a
            // toast. Any other result is taken as the uploaded image reference and posted to the
            // same chat endpoint used for text, with message type 1.
            if (strAction.equals(Staticskw.chatCode209)) {
                // 사진 전송 결과
                String result = b.getString(Staticskw.chatCode287);
                if (result.equals(Staticskw.chatCode225)) { // 사진 전송 실패
                    String msg2 = getResources().getString(R.string.chat_err_send_photo);
                    Statics.showToast(chatting_activity.this, msg2);
                } else if (result.equals("outofmemory")) { // 사진 용량 초과
                    String msg2 = getResources().getString(R.string.chat_err_photo_size);
                    Statics.showToast(chatting_activity.this, msg2);
                } else {
                    // In anonymous mode the photo message is never posted, but the bitmap below is
                    // still released.
                    if (chatMode != 0) { // 익명채팅 사진 불가
                        try {
                            // If the charset is rejected, the exception is printed and the
                            // unencoded string is sent as it is.
                            result = URLEncoder.encode(result, Staticskw.chatCode392);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        RequestTask task = new RequestTask(chatHandler, Statics.serverUrl + Staticsu.endpoint124);
                        task.addParam(Staticskw.chatCode212, Statics.userId);
                        task.addParam(Staticskw.chatCode213, Statics.userToken);
                        task.addParam(Staticskw.chatCode301, chatRoomId);
                        task.addParam(Staticskw.chatCode220, "1");
                        task.addParam(Staticskw.chatCode221, result);
                        task.addParam(Staticskw.chatCode302, "chat");
                        task.start();
                    }
                }
                // The bitmap handed to ImageUploadTask in onActivityResult is recycled here on
                // every outcome, so its memory is released only after the upload has reported
                // back.
                if (photoBitmap != null) {
                    photoBitmap.recycle();
                    photoBitmap = null;
                }

            } else if (strAction.equals(Staticskw.chatCode226)) {
                // 동영상 전송 결과
                String result = b.getString(Staticskw.chatCode287);
                // Video upload finished: same flow as the photo branch, but the message type is 2
                // and no bitmap is involved.
                if (result.equals(Staticskw.chatCode225)) { // 동영상 전송 실패
                    String msg = getResources().getString(R.string.chat_err_send_video);
                    Statics.showToast(chatting_activity.this, msg);
                } else {
                    // Returning here skips the post entirely in anonymous mode.
                    if (chatMode == 0) return; // 익명채팅 동영상 불가
                    try {
                        result = URLEncoder.encode(result, Staticskw.chatCode392);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    RequestTask task = new RequestTask(chatHandler, Statics.serverUrl + Staticsu.endpoint124);
                    task.addParam(Staticskw.chatCode212, Statics.userId);
                    task.addParam(Staticskw.chatCode213, Statics.userToken);
                    task.addParam(Staticskw.chatCode301, chatRoomId);
                    task.addParam(Staticskw.chatCode220, "2");
                    task.addParam(Staticskw.chatCode221, result);
                    task.addParam(Staticskw.chatCode302, "chat");
                    task.start();
                }
            } else if (strAction.equals(Staticskw.chatCode227)) {
                // DB 로컬 저장 요청
                int chat_id = Integer.parseInt(b.getString(Staticskw.chatCode234));
                // Local save request. The numeric fields are parsed with Integer.parseInt, so a
                // missing or non-numeric value throws out of handleMessage before anything is
                // written.
                String user_index = b.getString(Staticskw.chatCode212);
                String date = b.getString(Staticskw.chatCode305);
                String content = b.getString(Staticskw.chatCode221);
                int read = Integer.parseInt(b.getString(Staticskw.chatCode236));
                int type = Integer.parseInt(b.getString(Staticskw.chatCode219));
                int msg_type = Integer.parseInt(b.getString(Staticskw.chatCode220));
                int send = Integer.parseInt(b.getString(Staticskw.chatCode276));
                String json = b.getString(Staticskw.chatCode290);
                
                // A fresh helper is opened for each save; the readable handle is closed before the
                // writable one is taken.
                ChatDbHelper dbHelper = new ChatDbHelper(getBaseContext());
                SQLiteDatabase db1 = dbHelper.getReadableDatabase();
                String query1 = "select _id from t_msg WHERE _id = " + chat_id;
                Cursor cursor = db1.rawQuery(query1, null);
                // count is 1 when a row with this id is already stored.
                int count = cursor.getCount() > 0 ? 1 : 0;
                cursor.close();
                db1.close();
                // The flag is inverted so 1 means insert and 0 means update. Example: id 57
                // already stored gives a cursor count of 1, count becomes 1 and then 0, and the
                // update path runs. An unknown id ends with 1 and is inserted.
                count = count > 0 ? 0 : 1; // 없으면 count(1), 있으면 count(0)

                boolean success = true;
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {
                    String query = "";
                    if (count > 0) { // insert
                        // Only user_index and date go through bind arguments. Content is quoted by
                        // sqlEscapeString, and a null content is stored as a single period, so the
                        // column never receives null.
                        query = "insert into t_msg(_id, user_index, date, send, read, type, is_image, content) values ('"
                                + chat_id + "', ?, ?, '"
                                + send + "', '"
                                + read + "', '"
                                + type + "', '"
                                + msg_type + "', "
                                + DatabaseUtils.sqlEscapeString(content == null ? "." : content)
                                + ")";
                    } else { // update
                        // The update rewrites every column of the existing row, so a repeated save
                        // with the same id leaves one row holding the latest values.
                        query = "update t_msg set user_index = ?, "
                                + "date = ?, "
                                + "send = '" + send + "', "
                                + "read = '" + read + "', "
                                + "type = '" + type + "', "
                                + "is_image = '" + msg_type + "', "
                                + "content = " + DatabaseUtils.sqlEscapeString(content == null ? "." : content) + " "
                                + "where _id = " + chat_id;
                    }
                    // Both statements use exactly two placeholders, filled in order with
                    // user_index and date.
                    db.execSQL(query, new Object[] { user_index, date });
                } catch (Exception e) {
                    // A failing statement does not stop the handler; it only marks this save as
                    // failed.
                    success = false;
                }
                db.close();
                if (!success) {
                    // saveFailed is sticky: once set, it stays true for the rest of the batch
                    // until the completion branch reports and clears it.
                    saveFailed = true;
                }
                // Ids are recorded only while the batch has no failure. firstSentId keeps the
                // first id saved and newestSentId the latest in arrival order; saves of ids 120
                // then 118 give firstSentId 120 and newestSentId 118. After a failure, both keep
                // their last values.
                if (!saveFailed) {
                    newestSentId = chat_id;
                    if (firstSentId == 0) firstSentId = chat_id;
                }
                
                dbHelper.close();

                // Only rows whose chatCode290 value equals chatCode291 are shown immediately,
                // appended at the bottom. Other saved rows appear only when a page is read back
                // from the database.
                if (json.equals(Staticskw.chatCode291)) { // 메시지 화면에 표시
                    addMessageItem(false, chat_id, user_index, date, content, read, msg_type, send == 1 ? true : false);
                }

            } else if (strAction.equals(Staticskw.chatCode292)) {
                // DB 로컬 저장 완료
                if (firstSentId > 0) {
                    // Batch complete. When at least one id was saved, the range between
                    // firstSentId and newestSentId is reported to the server; with no saved id,
                    // nothing is sent.
                    RequestTask task = new RequestTask(chatHandler, Statics.serverUrl + Staticsu.endpoint105);
                    task.addParam(Staticskw.chatCode212, Statics.userId);
                    task.addParam(Staticskw.chatCode213, Statics.userToken);
                    task.addParam(Staticskw.chatCode301, chatRoomId);
                    task.addParam(Staticskw.chatCode202, Staticskw.chatCode297);
                    task.addParam(Staticskw.chatCode298, String.valueOf(newestSentId));
                    task.addParam(Staticskw.chatCode299, String.valueOf(firstSentId));
                    task.start();
                }

                // Both ids and the failure flag are reset so the next batch starts clean, even
                // when the report above was skipped.
                newestSentId = 0;
                firstSentId = 0;

                // One toast covers every failed save in the batch.
                if (saveFailed) {
                    String msg = getResources().getString(R.string.chat_err_save_msg);
                    Statics.showToast(chatting_activity.this, msg);
                }
                saveFailed = false;

                // DB로 메시지를 쌓은 이후, 로컬DB의 최신것부터 화면에 표시
                boolean scroll = oldestMsgId == Integer.MAX_VALUE;
                // scroll is true only while oldestMsgId still holds its Integer.MAX_VALUE start
                // value, that is, on the first page, so only the initial load jumps to the bottom.
                ChatDbHelper dbHelper = new ChatDbHelper(chatting_activity.this);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // Reads the next page for this room: rows below oldestMsgId, highest id first, at
                // most pageSize of them. Each row is inserted at the head, so descending order
                // leaves the oldest on top. oldestMsgId ends at the smallest id read; ids 90 down
                // to 61 leave it at 61, and the next page asks for ids below 61.
                String query = "SELECT * FROM t_msg WHERE user_index = ?"
                        + " AND _id < " + oldestMsgId + " ORDER BY _id DESC LIMIT " + pageSize;

                Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(chatRoomId) });
                int loadedCount = 0;
                while (cursor.moveToNext()) {
                    loadedCount++;
                    int chat_id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String user_index = cursor.getString(cursor.getColumnIndex(Staticskw.userIndex));
                    String date = cursor.getString(cursor.getColumnIndex(Staticskw.date));
                    String content = cursor.getString(cursor.getColumnIndex(Staticskw.content));
                    int read = cursor.getInt(cursor.getColumnIndex(Staticskw.read));
                    int type = cursor.getInt(cursor.getColumnIndex(Staticskw.type));
                    int msg_type = cursor.getInt(cursor.getColumnIndex(Staticskw.isImage));
                    int localSend = cursor.getInt(cursor.getColumnIndex(Staticskw.send));

                    addMessageItem(true, chat_id, user_index, date, content, read, msg_type, localSend == 1);
                    oldestMsgId = chat_id;
                }
                cursor.close();
                db.close();
                dbHelper.close();

                // A short page means the history is exhausted: the load-more header is hidden, and
                // an empty page also shows a no-more toast. A full page keeps the header so the
                // user can tap it for more.
                if (loadedCount < pageSize) {
                    footerView.setVisibility(View.GONE);
                    footerView.findViewById(R.id.textListMore).setVisibility(View.GONE);
                    if (loadedCount == 0) {
                        Statics.showToast(chatting_activity.this, getResources().getString(R.string.no_more));
                    }
                } else {
                    footerView.setVisibility(View.VISIBLE);
                    footerView.findViewById(R.id.textListMore).setVisibility(View.VISIBLE);
                }

                // After prepending, the topmost block of messages has no separator above it,
                // because addMessageItem only inserts one when the day changes. A separator for
                // newestDate is added unless the first row already is that separator.
                if (loadedCount > 0 && newestDate != null && newestDate.length() > 0) {
                    // 맨 위에 날짜 구분선이 없으면 추가
                    boolean hasHeadDate = chatAdapter.items.size() > 0
                            && chatAdapter.items.get(0).viewType == -1
                            && chatAdapter.items.get(0).content.equals(newestDate);
                    if (!hasHeadDate) {
                        chatAdapter.addItem(true, new ChatMessageItem(
                                -1, Staticskw.chatCode308, -1, 0, 0, 0, Staticskw.chatCode308, newestDate, newestDate, true));
                    }
                }
                chatAdapter.notifyDataSetChanged();
                if (scroll) {
                    // Selecting the last index shows the newest message at the bottom of the list.
                    chatListView.setSelection(chatAdapter.getCount() - 1);
                }

            } else if (strAction.equals(Staticskw.chatCode334)) {
                // DB 로컬 삭제 명령
                int chat_id = Integer.parseInt(b.getString(Staticskw.chatCode287));

                // Local delete command: removes this room's rows with ids strictly below the given
                // id. SQL errors are swallowed, so a failed delete gives no sign.
                ChatDbHelper dbHelper = new ChatDbHelper(getBaseContext());

                // Rows are keyed by the room id, the same value the page query filters on.
                String user_index = chatRoomId;

                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {
                    String query = "DELETE FROM t_msg WHERE user_index = ? AND _id < " + chat_id;
                    db.execSQL(query, new Object[] { user_index });
                } catch (Exception e) {
                }
                db.close();

                dbHelper.close();

            } else if (strAction.equals(Staticskw.chatCode342)) {
                // 채팅 메시지 전송 결과
                String result = b.getString(Staticskw.chatCode287);
                // Text send result. Success gives a toast, the chatCode343 code opens
                // BillingPromptDialog, and any other code gives a generic failure toast.
                if (result.equals(Staticskw.chatCode327)) {
                    String msg = getResources().getString(R.string.chat_sent_ok);
                    Statics.showToast(chatting_activity.this, msg);
                } else if (result.equals(Staticskw.chatCode343)) {
                    BillingPromptDialog noticeDialog = new BillingPromptDialog(chatting_activity.this);
                    noticeDialog.show();
                } else {
                    String msg = getResources().getString(R.string.chat_sent_fail);
                    Statics.showToast(chatting_activity.this, msg);
                }

            } else if (strAction.equals(Staticskw.chatCode335)) {
                // 채팅방 삭제 결과
                String result = b.getString(Staticskw.chatCode287);
                // Room delete result. Success closes the screen at once; any other code leaves it
                // open with the failure toast.
                String msg = getResources().getString(R.string.msg_delete_fail);
                if (result.equals(Staticskw.chatCode327)) {
                    finish();
                    return;
                }
                Statics.showToast(chatting_activity.this, msg);

            } else if (strAction.equals(Staticskw.chatCode325)) {
                // 불량사용자 신고 결과
                String result = b.getString(Staticskw.chatCode287);
                // Report result. On success, the default failure text is replaced by a
                // mode-specific message formatted with chatName.
                String msg = getResources().getString(R.string.chat_report_fail);
                if (result.equals(Staticskw.chatCode327)) {
                    if (chatMode == 0) {
                        msg = String.format(getResources().getString(R.string.chat_report_ok_2), chatName);
                    } else {
                        msg = String.format(getResources().getString(R.string.chat_report_ok), chatName);
                    }
                }
                Statics.showToast(chatting_activity.this, msg);

            } else if (strAction.equals(Staticskw.chatCode326)) {
                // 친구상태 변경 결과
                int result = Integer.parseInt(b.getString(Staticskw.chatCode287));
                // Friend state result; pendingRequestCode says which action was waiting on it.
                // With 100 and 101, the permission check runs only when result is 1. With 102, a
                // result of 1 triggers a video chat version check. Any other value treats result
                // as the new friendState from the like or block toggles.
                if (pendingRequestCode == 100 || pendingRequestCode == 101) {
                    if (result == 1) {
                        Statics.checkPermissions(chatting_activity.this, pendingRequestCode);
                    } else {
                        Statics.showToast(chatting_activity.this, getResources().getString(R.string.err_not_friend));
                    }
                } else if (pendingRequestCode == 102) {
                    if (result == 1) {
                        RequestTask task = new RequestTask(chatHandler, Statics.serverUrl + Staticsu.endpoint106);
                        task.addParam(Staticskw.chatCode212, Statics.userId);
                        task.addParam(Staticskw.chatCode213, Statics.userToken);
                        task.addParam(Staticskw.chatCode301, chatRoomId);
                        task.addParam(Staticskw.chatCode202, Staticskw.chatCode336);
                        task.start();
                    } else {
                        Statics.showToast(chatting_activity.this, getResources().getString(R.string.err_not_friend));
                    }
                } else {
                    // Returning here leaves pendingRequestCode untouched; the reset below follows
                    // only the 100 to 102 paths.
                    friendState = result;
                    applyFriendState(true);
                    return;
                }
                pendingRequestCode = 0;

            } else if (strAction.equals(Staticskw.chatCode201)) {
                // 채팅공지사항
                String notice = b.getString(Staticskw.chatCode287);
                // Notice text: shown, then blinked by a new NoticeBlinkThread, whose messages
                // return to the chatCode337 branch.
                noticeText.setText(notice);
                noticeText.setVisibility(View.VISIBLE);

                noticeThread = new NoticeBlinkThread();
                noticeThread.start();
                
            } else if (strAction.equals(Staticskw.chatCode337)) {
                // 채팅공지사항 blink
                String visible = b.getString(Staticskw.chatCode287);
                // Any value other than visible hides the notice, so the thread's final gone
                // message leaves it hidden.
                if (!visible.equals("visible")) {
                    noticeText.setVisibility(View.GONE);
                } else {
                    noticeText.setVisibility(View.VISIBLE);
                }
                
            } else if (strAction.equals(Staticskw.chatCode338)) {
                // 메시지 전송 결과
                String result = b.getString(Staticskw.chatCode287);
                // General message send result. Success is silent; otherwise the billing prompt or
                // a failure toast is shown, as in the text send result branch.
                if (result.equals(Staticskw.chatCode327)) {
                    return;
                } else if (result.equals(Staticskw.chatCode343)) {
                    BillingPromptDialog noticeDialog = new BillingPromptDialog(chatting_activity.this);
                    noticeDialog.show();
                } else {
                    String msg = getResources().getString(R.string.sendmsg_send_fail);
                    Statics.showToast(chatting_activity.this, msg);
                }

            } else if (strAction.equals(Staticskw.chatCode336)) {
                // 영상 채팅 버전 확인 결과
                String result = b.getString(Staticskw.chatCode287);
                // Video chat version check. Only OK continues, to the permission request for code
                // 102; FAIL and any other value show two different version messages.
                if (result.equals("OK")) {
                    Statics.checkPermissions(chatting_activity.this, 102);
                } else {
                    String msg;
                    if (result.equals("FAIL")) {
                        msg = getResources().getString(R.string.chat_err_video_version);
                    } else {
                        msg = getResources().getString(R.string.chat_err_video_version_to);
                    }
                    Statics.showToast(chatting_activity.this, msg);
                }
                
            } else if (strAction.equals(Staticskw.chatCode324)) { 
                // 해당 메시지 내용 뒤에 줄바꿈 후 텍스트 추가
                Statics.dismissProgressDialog();

                // Append to a message. The target id is read with getInt rather than parsed from a
                // string. The text is added after a newline to the first item whose chatIndex
                // matches, and no match leaves the list untouched.
                int target_id = b.getInt(Staticskw.chatCode268);
                String s2 = b.getString(Staticskw.chatCode287);
                boolean changed = false;

                for (int idx = 0; idx < chatAdapter.items.size(); idx++) {
                    if (chatAdapter.items.get(idx).chatIndex == target_id) {
                        String text = chatAdapter.items.get(idx).content;
                        text += "\n" + s2;
                        chatAdapter.items.get(idx).content = text;
                        changed = true;
                        break;
                    }
                }
                if (changed) {
                    chatAdapter.notifyDataSetChanged();
                }
                
            } else if (strAction.equals(Staticskw.chatCode339)) {
                // 첫 메시지 안내 표시 여부
                String flag = b.getString(Staticskw.chatCode287);
                // Only the value 1 shows the first-message notice; any other value hides it.
                if (flag.equals("1")) {
                    onlyFirstText.setVisibility(View.VISIBLE);
                } else {
                    onlyFirstText.setVisibility(View.GONE);
                }
               
            } else if (strAction.equals(Staticskw.chatCode203)) {
                // 서버 메시지 표시 (로그인 필요 시 안내)
                String msg = b.getString(Staticskw.chatCode287);
                // Server message. The chatCode288 code is replaced by the local login prompt; any
                // other text is shown as it is.
                if (msg.equals(Staticskw.chatCode288)) {
                    msg = getResources().getString(R.string.main_toast_login);
                }
                Statics.showToast(chatting_activity.this, msg);

            }
        }
    }

    /**
     * Blinks the notice through chatHandler, posting chatCode337 messages every 500 ms. count
     * starts at 12, so the first two ticks post nothing and the notice stays visible for about a
     * second. Ticks 10 down to 0 post eleven messages, gone on even counts and visible on odd
     * ones, ending on gone. A full run takes about 6.5 seconds. It stops early when the activity
     * is finishing or the interrupted flag is seen at the top of the loop.
     */
    public final class NoticeBlinkThread extends Thread {
        @Override
        public final void run() {
            super.run();
            int maxCount = 12;
            int count = maxCount;
            while (!Thread.currentThread().isInterrupted()) {
                if (isFinishing()) break;
                
                if (count >= 0) {
                    if (count <= 10) {
                        Message msg = chatHandler.obtainMessage();
                        Bundle b = new Bundle();
                        b.putString(Staticskw.chatCode202, Staticskw.chatCode337);
                        b.putString(Staticskw.chatCode287, count % 2 == 0 ? "gone" : "visible");
                        msg.setData(b);
                        chatHandler.sendMessage(msg);
                    }
                } else {
                    break;
                }
                
                count--;
                
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Created at the end of onCreate; paused, resumed and destroyed along with the activity.
     */
    public BannerAdManager adBannerHolder;
    public NoticeBlinkThread noticeThread = null;

    /**
     * Also used as user_index for local rows, compared with sender ids in broadcasts, and parsed
     * as an int in reportUser.
     */
    public String chatRoomId; // 1:1대화 그룹채팅 상대방 사용자ID
    public String chatName;
    public String selectedMessageText;
    public int friendState;
    /**
     * Day keys for the separators. newestDate tracks the day at the head of the list and
     * oldestDate the day at the tail; both are set from the first message added.
     */
    public String newestDate, oldestDate;
    public OkCancelDialog confirmDialog;
    /**
     * Copied to the adapter's certEnabled in onCreate.
     */
    public int chatTypeFlag;

    /**
     * Load-more row, added as a list header only in regular mode. It stays null in anonymous mode,
     * so code that touches it must run only when chatMode is 1.
     */
    public View footerView;

    public ListView chatListView;
    public ChatMessageAdapter chatAdapter;
    public EditText inputEdit;
    public Button sendButton;
    public TextView likeStateText, blockStateText, onlyFirstText;
    public ToggleButton likeToggle, blockToggle;
    public _OutlineTextView noticeText;

    /**
     * Read from the launch extras. 0 marks anonymous chat, where the send paths return early and
     * nothing is paged from the database; 1 marks regular chat.
     */
    public int chatMode;
    public String otherSendId;
    public int userGrade;
    public int userLevel;
    /**
     * Names the action waiting on a friend state result. It is matched against 100, 101 and 102 in
     * the chatCode326 branch and cleared after those paths.
     */
    public int pendingRequestCode;

    public ChatHandler chatHandler;

    /**
     * Bitmap being uploaded; recycled when a new image is picked or when the upload result
     * arrives.
     */
    public Bitmap photoBitmap = null;

    /**
     * Rows per page, used by both the server request and the local query.
     */
    public final int pageSize = 30;
    /**
     * Lowest message id loaded so far. Integer.MAX_VALUE means no page has been loaded, so the
     * first query takes the newest rows.
     */
    public int oldestMsgId = Integer.MAX_VALUE;
    /**
     * Batch state between save requests and the completion message; 0 means no id has been saved
     * yet.
     */
    public int newestSentId = 0;
    public int firstSentId = 0;

    /**
     * Set by any failed save in the current batch; cleared after the completion toast.
     */
    public boolean saveFailed = false;
    /** The video button waiting for storage access (request 10104); tapped again once it is granted. */
    public View videoSaveButton;

    /**
     * Hands this activity to ChattingMoreDialog, which reads it back through the listener.
     */
    public final class MoreMenuListener implements ChattingMoreDialog.ChattingMoreListener {
        public final chatting_activity activity = chatting_activity.this;
    }

    /**
     * One listener instance is shared by every ChattingMoreDialog opened from etcClickListener.
     */
    public final ChattingMoreDialog.ChattingMoreListener moreListener = new MoreMenuListener();

    /**
     * Hands this activity to ChattingPopupDialog, which reads it back through the listener.
     */
    public final class PopupMenuListener implements ChattingPopupDialog.ChattingPopupListener {
        public final chatting_activity activity = chatting_activity.this;
    }

    /**
     * One listener instance is shared by every ChattingPopupDialog opened on a long click.
     */
    public final ChattingPopupDialog.ChattingPopupListener messageMenuListener = new PopupMenuListener();

    // 친구 상태에 따라 토글버튼과 상태 텍스트 갱신
    public final void applyFriendState(boolean bShowMessage) {
        // friend_type index 0 labels the like state and index 1 the block state. Values other than
        // 1 and 2 clear both toggles and labels. With bShowMessage false, as in onCreate, the
        // views update without a toast.
        String[] friendTypes = getResources().getStringArray(R.array.friend_type);
        if (friendState == 1) {
            likeToggle.setChecked(true);
            blockToggle.setChecked(false);
            likeStateText.setText(friendTypes[0]);
            likeStateText.setTextColor(getResources().getColor(R.color.color_text_love));
            likeStateText.setVisibility(View.VISIBLE);
            blockStateText.setVisibility(View.GONE);
            if (!bShowMessage) return;
            String msg = getResources().getString(R.string.chat_friend_ok);
            Statics.showToast(chatting_activity.this, msg);

        } else if (friendState == 2) {
            likeToggle.setChecked(false);
            blockToggle.setChecked(true);
            blockStateText.setText(friendTypes[1]);
            blockStateText.setTextColor(getResources().getColor(R.color.color_text_bad));
            likeStateText.setVisibility(View.GONE);
            blockStateText.setVisibility(View.VISIBLE);
            if (!bShowMessage) return;
            String msg = getResources().getString(R.string.chat_block_ok);
            Statics.showToast(chatting_activity.this, msg);

        } else {
            if (likeToggle.isChecked()) likeToggle.setChecked(false);
            if (blockToggle.isChecked()) blockToggle.setChecked(false);

            likeStateText.setText("");
            blockStateText.setText("");

            likeStateText.setVisibility(View.GONE);
            blockStateText.setVisibility(View.GONE);

            if (!bShowMessage) return;
            String msg = getResources().getString(R.string.chat_remove_ok);
            Statics.showToast(chatting_activity.this, msg);
        }
    }

    /**
     * Handles the keyboard action key. It always returns true, so the action is consumed even in
     * anonymous mode, where nothing is sent.
     */
    public final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int aId, KeyEvent event) {
            if (chatMode == 0) return true;
            sendChatText();
            return true;
        }
    };

    // 버튼 리스너

    public final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The confirmation text is built from the title view, which onCreate fills with
            // chatName.
            String title = ((TextView) findViewById(R.id.txtTitle)).getText().toString();
            
            confirmDialog = new OkCancelDialog(v.getContext());
            confirmDialog.setTitle(getResources().getString(R.string.msg_delete_title));
            confirmDialog.setMessage(String.format(getResources().getString(R.string.msg_delete_confirm), title));
            confirmDialog.setOkText(getResources().getString(R.string.msg_delete_button));
            // The actual delete happens in deleteConfirmListener, and only when OK is pressed.
            confirmDialog.setButtonListener(deleteConfirmListener);

            confirmDialog.show();
        }
        
    };

    /**
     * By the time onClick runs, the toggle has already flipped, so isChecked gives the new state:
     * checked sends 1, unchecked 0. The toggle's final state is set by applyFriendState when the
     * server answers.
     */
    public final View.OnClickListener likeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RequestTask task = new RequestTask(chatHandler, Statics.serverUrl + Staticsu.endpoint141);
            task.addParam(Staticskw.chatCode212, Statics.userId);
            task.addParam(Staticskw.chatCode213, Statics.userToken);
            task.addParam(Staticskw.chatCode301, chatRoomId);
            task.addParam(Staticskw.chatCode202, likeToggle.isChecked() ? "1" : "0");
            task.start();
        }
    };

    /**
     * Same as the like toggle, but checked sends 2.
     */
    public final View.OnClickListener blockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RequestTask task = new RequestTask(chatHandler, Statics.serverUrl + Staticsu.endpoint141);
            task.addParam(Staticskw.chatCode212, Statics.userId);
            task.addParam(Staticskw.chatCode213, Statics.userToken);
            task.addParam(Staticskw.chatCode301, chatRoomId);
            task.addParam(Staticskw.chatCode202, blockToggle.isChecked() ? "2" : "0");
            task.start();
        }
    };

    public ChattingMoreDialog chatMenuDialog;
    public ChattingPopupDialog messageMenuDialog;
    
    public final View.OnClickListener etcClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A new dialog is built on each tap. Block and like entries are hidden in anonymous
            // mode, while the video entry is always offered.
            chatMenuDialog = new ChattingMoreDialog(v.getContext());

            if (chatMode == 0) {
                chatMenuDialog.blockButton.setVisibility(View.GONE);
                chatMenuDialog.loverButton.setVisibility(View.GONE);
            } else {
                chatMenuDialog.blockButton.setVisibility(View.VISIBLE);
                chatMenuDialog.loverButton.setVisibility(View.VISIBLE);
            }
            chatMenuDialog.videoButton.setVisibility(View.VISIBLE);
            chatMenuDialog.listener = moreListener;
            
            chatMenuDialog.show();
        }
    };

    public final View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Anonymous mode ignores the tap.
            if (chatMode == 0) return;
            sendChatText();
        }
    };

    /**
     * Posts the input as a text message of type 0 after URL-encoding it. Empty input sends
     * nothing. The field is cleared in both cases, before the server has answered.
     */
    public final void sendChatText() {
        String s2 = inputEdit.getText().toString();
        if (s2.length() > 0) {
            try {
                s2 = URLEncoder.encode(s2, Staticskw.chatCode392);
            } catch (UnsupportedEncodingException e1) { e1.printStackTrace(); }
            RequestTask task = new RequestTask(chatHandler, Statics.serverUrl + Staticsu.endpoint124);
            task.addParam(Staticskw.chatCode212, Statics.userId);
            task.addParam(Staticskw.chatCode213, Statics.userToken);
            task.addParam(Staticskw.chatCode301, chatRoomId);
            task.addParam(Staticskw.chatCode220, "0");
            task.addParam(Staticskw.chatCode221, s2);
            task.addParam(Staticskw.chatCode302, "chat");
            task.start();
        }
        inputEdit.setText("");
    }

    // 입력창과 전송 버튼 밖을 터치하면 소프트 키보드 숨김
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // Only a touch-down outside both the input and the send button hides the keyboard and
        // drops focus, so tapping send keeps the keyboard open. The event always continues to
        // super, so the touched view still receives it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (inputEdit != null && inputEdit.isFocused()) {
                Rect outRect = new Rect();
                Rect outRect2 = new Rect();
                inputEdit.getGlobalVisibleRect(outRect);
                sendButton.getGlobalVisibleRect(outRect2);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())
                        && !outRect2.contains((int) event.getRawX(), (int) event.getRawY())) {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // The input was checked as focused above, so getCurrentFocus is expected to
                    // return a view here.
                    mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    inputEdit.clearFocus();
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Uri imageUri = null;
        
        // Image result for album (100) or camera (101). A capture is read from
        // Statics.cameraImageFile when that is set; otherwise the picker's data URI is used, and a
        // null intent ends here.
        if (requestCode == 100 || requestCode == 101) {
            
            try {
                if (resultCode == RESULT_OK) { // 성공
                    if (Statics.cameraImageFile != null) {
                        imageUri = Uri.fromFile(Statics.cameraImageFile);
                    } else {
                        if (data == null) return;
                        imageUri = data.getData();
                    }
                } else if (resultCode == RESULT_CANCELED) { // 사용자 취소
                    // A cancelled pick deletes any pending camera file and clears the reference.
                    if (Statics.cameraImageFile != null) {
                        Statics.cameraImageFile.delete();
                        Statics.cameraImageFile = null;
                    }
                    return;
                } else {
                    return;
                }
                if (imageUri == null) return;

                // A previous bitmap is recycled before the new one is loaded.
                if (photoBitmap != null) {
                    photoBitmap.recycle();
                    photoBitmap = null;
                }

                photoBitmap = Statics.loadOrientedBitmap(this, imageUri);
                // A null from loadOrientedBitmap is reported as a memory problem, and nothing is
                // uploaded.
                if (photoBitmap == null) {                    
                    String msg = getResources().getString(R.string.err_photo_mem);
                    Statics.showToast(chatting_activity.this, msg);
                    return;
                }

                // The upload result returns to chatHandler under the photo result action, where
                // the progress dialog shown next is dismissed.
                ImageUploadTask task = new ImageUploadTask(chatHandler, Statics.imageServerUrl + Staticsu.endpoint107, photoBitmap);
                task.start();

                Statics.showProgressDialog(chatting_activity.this, getResources().getString(R.string.wait_sending_photo));

            } catch (Exception e) {
                // Any exception in this path is only printed; the user sees no message.
                e.printStackTrace();
            }
            
        } else if (requestCode == 102) {
            // Video pick: the file path is read from the content provider's _data column and
            // handed to VideoSendDialog. A null cursor or a missing column throws, and the
            // exception is only printed.
            if (resultCode == RESULT_OK && data != null) {
                try {
                    Uri selectedVideo = data.getData();
                    Cursor returnCursor = getContentResolver().query(selectedVideo, null, null, null, null);
                    returnCursor.moveToFirst();
                    String path = returnCursor.getString(returnCursor.getColumnIndex("_data"));
                    returnCursor.close();

                    VideoSendDialog dialog = new VideoSendDialog(this, chatHandler, Statics.videoServerUrl + Staticsu.endpoint110, path);
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, and its layout is set
        // afterwards.
        requestWindowFeature (Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.chatting_activity);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.abe_custom_title_chatting);

        // The launch extras are required; without them, the first read throws.
        Bundle b = getIntent().getExtras();
        chatRoomId = b.getString(Staticskw.chatCode212);
        chatName = b.getString(Staticskw.chatCode214);
        userLevel = b.getInt(Staticskw.chatCode215);
        userGrade = b.getInt(Staticskw.chatCode216);
        otherSendId = b.getString(Staticskw.chatCode217);
        chatMode = b.getInt(Staticskw.chatCode340);
        chatTypeFlag = b.getInt(Staticskw.chatCode341);

        // 타이틀 설정
        TextView v = (TextView) findViewById(R.id.txtTitle);
        v.setText(chatName);
        v = (TextView) findViewById(R.id.txtTitleSub);
        v.setText(" " + Statics.formatSexAge(chatting_activity.this, userLevel, userGrade));
        v.setVisibility(View.VISIBLE);

        chatListView = (ListView) findViewById(R.id.chat_list);
        chatAdapter = new ChatMessageAdapter(chatting_activity.this, chatRoomId);
        chatAdapter.certEnabled = chatTypeFlag;
        
        // Anonymous mode keeps the list pinned to the bottom and has no paging. Regular mode adds
        // the load-more row as a header at the top, which the list reports with id -1 when tapped.
        if (chatMode == 0) {
            chatListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            
        } else {

            footerView = getLayoutInflater().inflate(R.layout.abe_list_view_footer, null);
            chatListView.addHeaderView(footerView, -1L, true);
            chatListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        }

        chatListView.setAdapter(chatAdapter);
        chatListView.setOnItemClickListener(itemClickListener);
        chatListView.setOnItemLongClickListener(itemLongClickListener);
        chatListView.setSelector(R.drawable.abe_selector_none_mtrl);

        inputEdit = (EditText) findViewById(R.id.editChatContent);
        // Anonymous input is a single line with a send key. Regular input allows up to five lines
        // and sends from the action key only when Statics.sendEnterEnabled is set.
        if (chatMode == 0) {
            inputEdit.setOnEditorActionListener(editorActionListener);
            inputEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
            inputEdit.setHorizontallyScrolling(true);
            inputEdit.setSingleLine(true);
            inputEdit.setMaxLines(1);
            inputEdit.setHint(getResources().getString(R.string.chat_input_hint_2));

        } else {
            if (Statics.sendEnterEnabled) {
                inputEdit.setOnEditorActionListener(editorActionListener);
                inputEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
            } else {
                inputEdit.setImeOptions(EditorInfo.IME_ACTION_NONE);
            }
            inputEdit.setHorizontallyScrolling(false);
            inputEdit.setSingleLine(false);
            inputEdit.setMaxLines(5);
            inputEdit.setHint(getResources().getString(R.string.chat_input_hint));
        }
        
        Button delButton = (Button) findViewById(R.id.btnChatDel);
        delButton.setOnClickListener(deleteClickListener);

        likeToggle = (ToggleButton) findViewById(R.id.btnChatLike);
        likeToggle.setOnClickListener(likeClickListener);
        blockToggle = (ToggleButton) findViewById(R.id.btnChatBlock);
        blockToggle.setOnClickListener(blockClickListener);
        Button etcButton = (Button) findViewById(R.id.btnChatEtc);
        etcButton.setOnClickListener(etcClickListener);
        sendButton = (Button) findViewById(R.id.btnChatSend);
        sendButton.setOnClickListener(sendClickListener);
        
        likeStateText = (TextView) findViewById(R.id.textChatLike);
        blockStateText = (TextView) findViewById(R.id.textChatBlock);

        if (chatMode == 0) {
            friendState = 0; // 익명채팅은 친구 설정 변경 불가
        } else {
            // 친구상태
            // 0: 친구상태 일반  1: 좋아요  2: 블럭
            friendState = b.getInt(Staticskw.chatCode344);
            // Sets the toggles for the stored state without a toast.
            applyFriendState(false);
        }

        noticeText = (_OutlineTextView) findViewById(R.id.textChatNotice);
        noticeText.setOutlineColor(Color.BLACK);
        noticeText.setOutlineRadius(3);
        
        onlyFirstText = (TextView) findViewById(R.id.textChatOnlyFirst);
        onlyFirstText.setText("");
        onlyFirstText.setVisibility(View.GONE);

        // The handler is created here on the main thread, before the receiver is registered and
        // the first load starts, since both post through it.
        chatHandler = new ChatHandler();

        // 메시지 수신
        int sdkVersion = Build.VERSION.SDK_INT;
        // From API level TIRAMISU on, the receiver is registered as not exported, so broadcasts
        // from other apps do not reach it.
        if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(chatReceiver, new IntentFilter(Statics.chatAction), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(chatReceiver, new IntentFilter(Statics.chatAction));
        }

        // Regular mode requests the first page; anonymous mode starts empty.
        if (chatMode == 1) { // DB에서 가장 최신 메시지 가져와서 화면에 표시
            loadOlderMessages();
        } 
        chatAdapter.notifyDataSetChanged();
        adBannerHolder = new BannerAdManager(this, R.id.layoutChatAd);
    }

    /**
     * Requests the page below oldestMsgId from the server, passing the page size; the reply comes
     * back to chatHandler. It hides the load-more row while loading, and because it uses
     * footerView it is only called in regular mode.
     */
    public final void loadOlderMessages() {
        Statics.showLoading(this);
        footerView.setVisibility(View.GONE);
        footerView.findViewById(R.id.textListMore).setVisibility(View.GONE);
        // 서버로부터 DB작업 후 최신 목록을 받아서 화면에 표시
        RequestTask task = new RequestTask(chatHandler, Statics.serverUrl + Staticsu.endpoint111);
        task.addParam(Staticskw.chatCode212, Statics.userId);
        task.addParam(Staticskw.chatCode213, Statics.userToken);
        task.addParam(Staticskw.chatCode301, chatRoomId);
        task.addParam(Staticskw.chatCode319, String.valueOf(oldestMsgId));
        task.addParam(Staticskw.chatCode357, String.valueOf(pageSize));
        task.start();
    }

    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg) {
            // A tap on the header row (id -1) in regular mode loads the next older page; taps on
            // messages do nothing.
            if (arg == -1 && chatMode == 1) {
                loadOlderMessages();
            }
        }
    };

    public final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> aParent, View aView, int position, long id) {
            // 헤더뷰 개수만큼 위치 보정
            position = position - chatListView.getHeaderViewsCount();
            // The list position includes the header rows, 1 in regular mode and 0 in anonymous
            // mode, so it is shifted to an adapter position first.
            ChatMessageItem listItem = (ChatMessageItem) chatAdapter.getItem(position);
            // Only message rows (viewType 0 or above) open the menu. Separators and other rows fall through
            // and do not consume the long click.
            if (listItem != null && listItem.viewType >= 0) {
                // The text is kept so the popup listener can read it back.
                selectedMessageText = listItem.content;
                messageMenuDialog = new ChattingPopupDialog(aView.getContext());
                messageMenuDialog.listener = messageMenuListener;

                if (listItem.ownerSide > 0) {   // 신고 버튼 숨김
                    Button reportBtn = (Button) messageMenuDialog.findViewById(R.id.btn_report);
                    reportBtn.setVisibility(View.GONE);
                }

                messageMenuDialog.show();
                return true;
            }
            return false;
        }
    };

    /**
     * Adds one row at the head (bFromHead, used for older pages) or at the tail (new messages),
     * inserting day separators in regular mode. There the first ten characters of date are the day
     * key, so date must be at least ten characters long. order is the read flag for own messages
     * only; received rows are always marked read. An aId of -1 becomes a chat-end row appended at
     * the tail, whatever bFromHead says.
     */
    public final void addMessageItem(boolean bFromHead, int chatId, String aId, String date, String message, int order, int msgType, boolean localSend) {
        String f_date = null;
        if (chatMode == 1) {
            f_date = date.substring(0, 10);
            if (bFromHead) {
                // When prepending on the same day, the head separator is removed so the block
                // grows upward without one. When the day changes, the old day's separator is put
                // back before the new row and newestDate moves on. Example: the head day is A and
                // a day-B message arrives; A's separator ends up just below the B message, and
                // newestDate becomes B.
                if (newestDate != null && newestDate.length() > 0) {
                    if (newestDate.equals(f_date)) { // 기존 날짜 구분선 삭제
                        chatAdapter.removeLeadingItem(newestDate);
                    } else {
                        chatAdapter.removeLeadingItem(newestDate);
                        chatAdapter.addItem(bFromHead, new ChatMessageItem(
                                -1, Staticskw.chatCode308, -1, 0, 0, 0, Staticskw.chatCode308, newestDate, newestDate, true));
                        newestDate = f_date;
                    }
                }
            } else {
                // When appending, a separator is added only when the day differs from the tail
                // day.
                if (oldestDate == null || !oldestDate.equals(f_date)) {
                    chatAdapter.addItem(bFromHead, new ChatMessageItem(
                            -1, Staticskw.chatCode308, -1, 0, 0, 0, Staticskw.chatCode308, f_date, f_date, true));
                    oldestDate = f_date;
                }
            }
            // The first message added sets both day keys.
            if (oldestDate == null || oldestDate.length() <= 0) oldestDate = f_date;
            if (newestDate == null || newestDate.length() <= 0) newestDate = f_date;
        }
        
        // 대화내용을 리스트에 추가
        if (aId.equals("-1")) { // 채팅종료 메시지
            chatAdapter.addItem(false, new ChatMessageItem(
                    chatId, Staticskw.chatCode308, -2, 0, -1, 0, Staticskw.chatCode308, message, date, true));
        } else {
            
            // Own messages use the local nickname and sex and take their read state from order;
            // others use the room's name and level.
            if (localSend) {
                chatAdapter.addItem(bFromHead, new ChatMessageItem(chatId, Staticskw.chatCode308, chatMode, msgType, 1, Statics.sex, Statics.nickName, message, date, order == 1 ? true : false));
            } else {
                chatAdapter.addItem(bFromHead, new ChatMessageItem(chatId, otherSendId, chatMode, msgType, 0, userLevel, chatName, message, date, true));
            }
        }


        chatAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onDestroy() {
        // Matches the registration made in onCreate.
        unregisterReceiver(chatReceiver);
        
        if (adBannerHolder != null) {
            adBannerHolder.destroy();
        }
        
        // Only the most recently started blink thread is interrupted.
        if (noticeThread != null) {
            noticeThread.interrupt();
        }
        
        super.onDestroy();
    }

    /**
     * Only OK deletes. The server is asked to delete the room, and the local rows for chatRoomId
     * and the image files are removed at once, without waiting for the reply. The screen closes
     * when the success reply reaches the handler. Any button dismisses the dialog.
     */
    public final OkCancelDialog.ButtonListener deleteConfirmListener = new OkCancelDialog.ButtonListener() {

        @Override
        public void onButtonClick(View vButton) {
            if (vButton.getId() == R.id.btnDlgOkCancelOk) {
                RequestTask task = new RequestTask(chatHandler, Statics.serverUrl + Staticsu.endpoint115);
                task.addParam(Staticskw.chatCode212, Statics.userId);
                task.addParam(Staticskw.chatCode213, Statics.userToken);
                task.addParam(Staticskw.chatCode301, chatRoomId);
                task.start();
                
                // 로컬DB 삭제
                ChatDbHelper dbHelper = new ChatDbHelper(getBaseContext());
                dbHelper.deleteMessagesByUser(chatRoomId);
                dbHelper.close();
                
                // 사진 파일 삭제
                String str = String.format("msgimg_%s_", chatRoomId);
                String[] files = fileList();
                for (int i = 0; i < files.length; i++) {
                    // Names shorter than the prefix are skipped so the substring call cannot run
                    // past the end.
                    if (files[i].length() < str.length()) continue;
                    if (files[i].substring(0, str.length()).equals(str)) {
                        deleteFile(files[i]);
                    }
                }
            }
            confirmDialog.dismiss();
        }
    };

    /**
     * Opens the report dialog for the room's user, optionally prefilled with a message text. The
     * room id is parsed as an int, so a non-numeric id throws. Ids below 100 get a refusal toast
     * instead of a dialog.
     */
    public static void reportUser(chatting_activity activity, String aAlertText) {
        int id = Integer.parseInt(activity.chatRoomId);
        if (id < 100) { // 익명채팅
            Statics.showToast(activity, String.format(activity.getString(R.string.chat_report_fail_user), activity.chatName));
            return;
        }
        ReportDialog reportDialog = new ReportDialog(activity);
        reportDialog.reportedUserId = activity.chatRoomId;
        reportDialog.reportedName = activity.chatName;

        reportDialog.reportType = activity.chatMode;
        if (aAlertText != null) { // 채팅 아이템의 텍스트 문구 사용
            // The input view is looked up if the dialog has not assigned it yet.
            if (reportDialog.contentInput == null) {
                reportDialog.contentInput = (EditText) reportDialog.findViewById(R.id.et_dialog_content);
            }
            reportDialog.contentInput.setText(aAlertText);
        }

        reportDialog.show();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Acts only when every requested permission was granted. 100 and 102 open the picker, 101
        // the camera, 103 a screenshot, and 10104 replays the stored video save tap.
        int count = 0;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) count++;
        }
        if (count == permissions.length) {
            if (requestCode == 100 || requestCode == 102) { // 앨범, 동영상 Intent 실행
                Statics.startImagePick(this, requestCode);
            } else if (requestCode == 101) {
                Statics.startCameraCapture(this, requestCode);
            } else if (requestCode == 103) { // 스크린 캡쳐
                Statics.captureScreenshot(this);
            } else if (requestCode == 10104 && videoSaveButton != null) { // 동영상 저장
                videoSaveButton.performClick();
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Timers from main_activity run only while this screen is visible; onStop stops them.
        main_activity.startTimers();
        
        // Regular mode records the open room in Statics.currentChatUser until onStop clears it.
        if (chatMode == 1) {
            Statics.currentChatUser = chatRoomId;
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        main_activity.stopTimers();
        
        Statics.currentChatUser = "";
    }
    
    @Override
    public final void onPause() {
        // Ad views are paused before super.onPause here and resumed after super.onResume below.
        if (adBannerHolder != null) {
            BaseAdView adView = adBannerHolder.adView;
            if (adView != null) {
                adView.pause();
            }
            AdlibManager adlibManager = adBannerHolder.adlibManager;
            if (adlibManager != null) {
                adlibManager.onPause(adBannerHolder.activity);
            }
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        
        // An empty Statics.userId means there is no signed-in session, so the screen shows a
        // restart message and finishes before touching the ads.
        if (Statics.userId.length() <= 0) {
            String msg = getResources().getString(R.string.re_start);
            Statics.showToast(chatting_activity.this, msg);
            finish();
            return;
        }
        
        if (adBannerHolder != null) {
            BaseAdView adView = adBannerHolder.adView;
            if (adView != null) {
                adView.resume();
            }
            AdlibManager adlibManager = adBannerHolder.adlibManager;
            if (adlibManager != null) {
                adlibManager.onResume(adBannerHolder.activity);
            }
        }
    }

    /**
     * Handles three pushed events: read receipts, the end of an anonymous chat, and an incoming
     * message. Each is acted on only when the mode and the sender id match this screen.
     */
    public final BroadcastReceiver chatReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {

            String message = intent.getExtras().getString(Staticskw.chatCode202);
            String oppositeId = intent.getExtras().getString(Staticskw.chatCode358);
            // A read receipt for this room marks every row read and refreshes the list only if
            // something changed.
            if (message.equals(Staticskw.chatCode236)) {
                if (chatMode == 1 && oppositeId.equals(chatRoomId)) {
                    boolean changed = false;
                    for (int i = 0, id = chatAdapter.items.size(); i < id; i++) {
                        if (chatAdapter.items.get(i).read != true) {
                            chatAdapter.items.get(i).read = true;
                            changed = true;
                        }
                    }
                    if (changed) chatAdapter.notifyDataSetChanged();
                }
                
            } else if (message.equals(Staticskw.chatCode359)) {
                // Only an anonymous chat closes on the end event, and only when the sender field
                // equals chatCode360.
                if (chatMode == 0 && oppositeId.equals(Staticskw.chatCode360)) {
                    finish();
                }
                
            } else if (message.equals(Staticskw.chatCode361)) {
                String oppositeSendId = intent.getExtras().getString(Staticskw.chatCode212);
                // An incoming message for this room in regular mode is appended at the tail as a
                // received row.
                if (chatMode == 1 && oppositeSendId.equals(chatRoomId)) {
                    String user = intent.getExtras().getString(Staticskw.chatCode214);
                    String address = intent.getExtras().getString(Staticskw.chatCode217);
                    int uLevel = intent.getExtras().getInt(Staticskw.chatCode215, 0);
                    int uGrade = intent.getExtras().getInt(Staticskw.chatCode216, 0);
                    String send_time = intent.getExtras().getString(Staticskw.chatCode305);
                    int certFlag = intent.getExtras().getInt(Staticskw.chatCode219, 1);
                    int msgType = intent.getExtras().getInt(Staticskw.chatCode220, 0);
                    String msgText = intent.getExtras().getString(Staticskw.chatCode221);
                    int messageId = intent.getExtras().getInt(Staticskw.chatCode222, 0);
                    
                    // A received message keeps the server's id; one without it gets a negative
                    // placeholder, more negative as the list grows, e.g. 40 items gives -140.
                    int lastIndex = chatAdapter.getCount() + 100;
                    int chatId = messageId > 0 ? messageId : -lastIndex;
                    addMessageItem(false, chatId, oppositeSendId, send_time, msgText, 1, msgType, false);
                    // Every incoming message displayed here is followed by a request to
                    // endpoint116 carrying the room id.
                    RequestTask task = new RequestTask(chatHandler, Statics.serverUrl + Staticsu.endpoint116);
                    task.addParam(Staticskw.chatCode212, Statics.userId);
                    task.addParam(Staticskw.chatCode213, Statics.userToken);
                    task.addParam(Staticskw.chatCode301, chatRoomId);
                    task.start();
                }
            }
        }
    };
}
