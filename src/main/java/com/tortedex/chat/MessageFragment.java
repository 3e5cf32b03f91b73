/*
 * Shows the signed-in user's conversation list and keeps it in step with server replies,
 * broadcasts and local storage. loadMessages starts a server request whose replies arrive on
 * MessageHandler, which buffers row replies in pendingMessages and moves them into the adapter
 * when a paging reply comes in. messageReceiver patches single rows as new messages arrive, while
 * dialog callbacks delete or mark conversations through further requests and also remove local
 * database rows and cached image files. The single dialog field is shared by every confirmation
 * flow, and openChatting leaves currentId set so that the next loadMessages re-inserts that
 * conversation's row directly.
 */
package com.tortedex.chat;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import app.chat.ui.ChatDbHelper;
import app.chat.ui.MessageItem;
import app.chat.ui.RequestTask;

public class MessageFragment extends Fragment {
    /**
     * Backs the ListView, and its items list is read and changed directly by the receiver and by
     * the handler.
     */
    public FriendListAdapter adapter;
    /**
     * Row items buffered by the handler until the paging reply arrives; loadMessages empties it
     * before each request so a page never mixes with the previous one.
     */
    public ArrayList pendingMessages;
    public Button loversButton;
    public ListView messageList;
    public View footerView;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Sent with every list request; the lovers button toggles it between 0 and 1, a server reply
     * can overwrite it, and a reset lowers any value above 1 to 1.
     */
    public int page = 0;
    /**
     * Paging cursor sent to the server. "0" means the first page is being fetched, and "-1" from
     * the server means there is nothing more.
     */
    public String lastId = "0";
    /**
     * User id of the conversation last opened from the list, or "0". loadMessages sends it, then
     * turns it into insertPending and resets it.
     */
    public String currentId = "0";
    /**
     * Id of the row chosen by long press, read later by deleteOneCallback once the user confirms.
     */
    public String selectedId = "";
    /**
     * When true, the next row reply replaces that user's row in the adapter at once instead of
     * waiting in pendingMessages.
     */
    public boolean insertPending = false;

    /**
     * One dialog shared by every confirmation flow; each opener dismisses it if showing before
     * replacing it, so only one is visible at a time.
     */
    public OkCancelDialog dialog;

    public MessageHandler handler;

    public TextView noMessageText;

    // Updates or inserts the conversation row when a new message is broadcast.
    public final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only the broadcast whose action extra matches this value is handled; any other
            // broadcast on the same action is ignored.
            if (intent.getExtras().getString(Staticskw.chatCode202).equals(Staticskw.chatCode361)) {
                intent.getExtras().getString(Staticskw.chatCode234);
                String userId = intent.getExtras().getString(Staticskw.chatCode212);
                String nickname = intent.getExtras().getString(Staticskw.chatCode214);
                String photo = intent.getExtras().getString(Staticskw.chatCode217);
                int gender = intent.getExtras().getInt(Staticskw.chatCode215, 0);
                int age = intent.getExtras().getInt(Staticskw.chatCode216, 0);
                intent.getExtras().getString(Staticskw.chatCode305);
                intent.getExtras().getInt(Staticskw.chatCode219, 1);
                int messageType = intent.getExtras().getInt(Staticskw.chatCode220, 0);
                String messageText = intent.getExtras().getString(Staticskw.chatCode221);
                int messageSeq = intent.getExtras().getInt(Staticskw.chatCode222, 0);
                ChatDbHelper chatDbHelper = new ChatDbHelper(context);
                chatDbHelper.loadAllSettings();
                // Integer.valueOf throws NumberFormatException if the user id extra is absent or
                // not numeric.
                boolean confirmed = chatDbHelper.hasConfirmRow(Integer.valueOf(userId));
                chatDbHelper.close();
                // Picture and video messages show a fixed label instead of their body; type 0 and
                // other types keep the sent text.
                if (messageType == 1) {
                    messageText = getResources().getString(R.string.msg_picture);
                } else if (messageType == 2) {
                    messageText = getResources().getString(R.string.msg_video);
                }
                String secondText = getResources().getString(R.string.msg_1second);
                FriendListAdapter listAdapter = MessageFragment.this.adapter;
                final ArrayList arrayList = listAdapter.items;
                int index = 0;
                // Linear search for an existing row with this user id; it leaves index at -1 when
                // none matches.
                while (true) {
                    if (index >= arrayList.size()) {
                        index = -1;
                        break;
                    } else if (userId.equals(((MessageItem) arrayList.get(index)).userId)) {
                        break;
                    } else {
                        index += 1;
                    }
                }
                if (index < 0) {
                    // A new conversation starts with an unread count of 1, level 0 and the "just
                    // now" time text, then is moved by bubbleUp from the end of the list.
                    arrayList.add(new MessageItem(photo, userId, nickname, gender, age, 0, secondText, messageText, 1, false, "??km", 0, messageSeq, confirmed));
                    listAdapter.bubbleUp(arrayList.size() - 1);
                } else {
                    boolean isNew = false;
                    // A row counts as new when the broadcast carries a higher sequence than the
                    // row holds, or when the row's level is negative. For example, a stored seq of
                    // 10 and an incoming 11 give true, while an incoming 10 gives false.
                    if (((MessageItem) arrayList.get(index)).messageSeq < messageSeq || ((MessageItem) arrayList.get(index)).level < 0) {
                        isNew = true;
                    }
                    ((MessageItem) arrayList.get(index)).userId = userId;
                    ((MessageItem) arrayList.get(index)).nickname = nickname;
                    ((MessageItem) arrayList.get(index)).gender = gender;
                    ((MessageItem) arrayList.get(index)).age = age;
                    // Profile fields above are refreshed either way, but the unread count, text
                    // and position change only for a new message.
                    if (isNew) {
                        ((MessageItem) arrayList.get(index)).unreadCount++;
                    } else {
                        // For a repeated or older sequence, the main activity's handler is told
                        // instead, with "-1" as its value.
                        Message obtainMessage = main_activity.handler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putString(Staticskw.chatCode202, Staticskw.chatCode283);
                        bundle.putString(Staticskw.chatCode287, "-1");
                        obtainMessage.setData(bundle);
                        main_activity.handler.sendMessage(obtainMessage);
                    }
                    if (isNew) {
                        ((MessageItem) arrayList.get(index)).timeText = secondText;
                        ((MessageItem) arrayList.get(index)).lastMessage = messageText;
                        ((MessageItem) arrayList.get(index)).deleted = false;
                        ((MessageItem) arrayList.get(index)).messageSeq = messageSeq;
                        ((MessageItem) arrayList.get(index)).confirmed = confirmed;
                        listAdapter.bubbleUp(index);
                    }
                }
                // 8 is View.GONE: once any row exists, the empty-list text is hidden.
                MessageFragment.this.noMessageText.setVisibility(8);
                MessageFragment.this.adapter.notifyDataSetChanged();
            }
        }
    };

    public final void showToast(String text) {
        Statics.showToast(getActivity(), text);
    }

    public final void loadMessages(boolean reset) {
        this.pendingMessages.clear();
        // While the swipe spinner is already showing, the separate loading indicator is skipped so
        // the two don't appear together.
        if (!(this.refreshLayout != null && this.refreshLayout.isRefreshing())) {
            Statics.showLoading(getActivity());
        }
        if (reset || this.currentId.equals("0")) {
            this.noMessageText.setVisibility(8);
        }
        // A reset restarts paging from the first page; page 0 stays 0, so the lovers toggle
        // survives a refresh.
        if (reset) {
            this.lastId = "0";
            if (this.page > 1) {
                this.page = 1;
            }
        }
        RequestTask requestTask = new RequestTask(handler, Statics.serverUrl + Staticsu.endpoint117);
        requestTask.addParam(Staticskw.chatCode212, Statics.userId);
        requestTask.addParam(Staticskw.chatCode213, Statics.userToken);
        requestTask.addParam(Staticskw.chatCode362, String.valueOf(this.page));
        requestTask.addParam(Staticskw.chatCode364, this.currentId);
        requestTask.addParam(Staticskw.chatCode223, String.valueOf(Statics.latitude));
        requestTask.addParam(Staticskw.chatCode224, String.valueOf(Statics.longitude));
        requestTask.addParam(Staticskw.chatCode319, this.lastId);
        requestTask.start();
        // Must be computed before currentId is cleared. A non-"0" value means the user came back
        // from a chat, so the first row reply updates that row in place.
        this.insertPending = !this.currentId.equals("0");
        this.currentId = "0";
    }

    public final void openMessage(int position) {
        int userNumber;
        String userId = null;
        // A non-negative position picks a list row; -1 (from onStart) uses the user stored in
        // Statics.pendingUserId, and with none stored nothing happens.
        if (position >= 0) {
            userId = ((MessageItem) this.adapter.getItem(position)).userId;
            userNumber = Integer.valueOf(userId);
        } else if (Statics.pendingUserId == null) {
            userNumber = 0;
        } else {
            userId = Statics.pendingUserId;
            userNumber = Integer.valueOf(Statics.pendingUserId);
        }
        if (userNumber != 0) {
            boolean canOpen;
            ChatDbHelper chatDbHelper = new ChatDbHelper(getContext());
            chatDbHelper.loadAllSettings();
            boolean hasConfirmRow = chatDbHelper.hasConfirmRow(userNumber);
            chatDbHelper.close();
            // User numbers below 100 open straight away; others need a confirmation row stored
            // earlier, or the user is asked first.
            if (userNumber < 100) {
                canOpen = true;
            } else {
                canOpen = hasConfirmRow;
            }
            if (canOpen) {
                openChatting(position);
                return;
            }
            if (this.dialog != null && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            this.dialog = new OkCancelDialog(getContext());
            this.dialog.setTitle(getResources().getString(R.string.msg_read_confirm_title));
            this.dialog.setMessage(getResources().getString(R.string.msg_read_confirm_content));
            this.dialog.setOkText(getResources().getString(R.string.button_ok));
            // The dialog carries the position and user number in its button text fields for
            // readConfirmCallback. For example, row 3 for user 1234 stores "3" and "1234".
            this.dialog.cancelText = String.valueOf(position);
            this.dialog.okText = String.valueOf(userNumber);
            this.dialog.setButtonListener(readConfirmCallback);
            this.dialog.show();
        }
    }

    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // A row id of -1, such as the footer added by the handler when more pages exist, loads
            // the next page with the current cursor instead of opening a chat.
            if (id == -1) {
                loadMessages(false);
            } else {
                openMessage(position);
            }
        }
    };

    public final void openChatting(int position) {
        Intent intent = new Intent(getActivity(), chatting_activity.class);
        if (position >= 0) {
            MessageItem messageItem = (MessageItem) this.adapter.getItem(position);
            // Opening a row marks it confirmed in memory, and currentId makes the next
            // loadMessages refresh this row from the server.
            messageItem.confirmed = true;
            intent.putExtra(Staticskw.chatCode212, messageItem.userId);
            intent.putExtra(Staticskw.chatCode214, messageItem.nickname);
            intent.putExtra(Staticskw.chatCode215, messageItem.gender);
            intent.putExtra(Staticskw.chatCode216, messageItem.age);
            intent.putExtra(Staticskw.chatCode217, messageItem.profileImage);
            intent.putExtra(Staticskw.chatCode344, messageItem.extraFlag);
            // Any positive cert value is sent as 1, and zero or negative values as 0.
            intent.putExtra(Staticskw.chatCode341, messageItem.cert > 0 ? 1 : 0);
            intent.putExtra(Staticskw.chatCode340, 1);
            this.currentId = messageItem.userId;
        } else if (Statics.pendingUserId == null) {
            return;
        } else {
            intent.putExtra(Staticskw.chatCode212, Statics.pendingUserId);
            intent.putExtra(Staticskw.chatCode214, Statics.pendingNickName);
            intent.putExtra(Staticskw.chatCode215, Statics.pendingSex);
            intent.putExtra(Staticskw.chatCode216, Statics.pendingAge);
            intent.putExtra(Staticskw.chatCode217, Statics.pendingPhoto);
            intent.putExtra(Staticskw.chatCode344, 0);
            intent.putExtra(Staticskw.chatCode341, 0);
            intent.putExtra(Staticskw.chatCode340, 1);
            // Cleared so that onStart does not open the same pending chat again.
            Statics.pendingUserId = null;
        }
        startActivity(intent);
    }

    public final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public final boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            boolean isDeleted;
            ArrayList arrayList = adapter.items;
            // Positions past the item list, such as the footer row, are treated like deleted rows
            // and only show a toast.
            if (position >= arrayList.size() || ((MessageItem) arrayList.get(position)).deleted) {
                isDeleted = true;
            } else {
                isDeleted = false;
            }
            if (isDeleted) {
                showToast(getResources().getString(R.string.msg_deleted_msg));
            } else {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                MessageItem messageItem = (MessageItem) adapter.getItem(position);
                selectedId = messageItem.userId;
                dialog = new OkCancelDialog(view.getContext());
                dialog.setTitle(getResources().getString(R.string.msg_delete_title));
                dialog.setMessage(String.format(getResources().getString(R.string.msg_delete_confirm), new Object[]{messageItem.nickname}));
                dialog.setOkText(getResources().getString(R.string.msg_delete_button));
                dialog.setButtonListener(deleteOneCallback);
                dialog.show();
            }
            // Returning true consumes the long press, so the item click listener doesn't also
            // fire.
            return true;
        }
    };

    public final View.OnClickListener eraseAllClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = new OkCancelDialog(view.getContext());
            dialog.setTitle(getResources().getString(R.string.msg_delete_title));
            dialog.setMessage(getResources().getString(R.string.msg_delete_all_confirm));
            dialog.setOkText(getResources().getString(R.string.msg_delete_button));
            dialog.setButtonListener(eraseAllCallback);
            dialog.show();
        }
    };

    public final View.OnClickListener readAllClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = new OkCancelDialog(view.getContext());
            dialog.setTitle(getResources().getString(R.string.msg_read_title));
            dialog.setMessage(getResources().getString(R.string.msg_read_confirm));
            dialog.setButtonListener(readAllCallback);
            dialog.show();
        }
    };

    public final View.OnClickListener loversClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // Toggles page between 0 and 1, marks the button as selected while page is 1, and
            // reloads from the first page.
            if (page == 0) {
                page = 1;
                loversButton.setSelected(true);
            } else {
                page = 0;
                loversButton.setSelected(false);
            }
            loadMessages(true);
        }
    };

    public final OkCancelDialog.ButtonListener eraseAllCallback = new OkCancelDialog.ButtonListener() {
        @Override
        public final void onButtonClick(View view) {
            // Only the OK button acts; the dialog is dismissed below for either button.
            if (view.getId() == R.id.btnDlgOkCancelOk) {
                Statics.showLoading(getActivity());
                RequestTask requestTask = new RequestTask(handler, Statics.serverUrl + Staticsu.endpoint118);
                requestTask.addParam(Staticskw.chatCode212, Statics.userId);
                requestTask.addParam(Staticskw.chatCode213, Statics.userToken);
                // "-1" as the target asks the server to delete every conversation.
                requestTask.addParam(Staticskw.chatCode365, "-1");
                requestTask.start();
                ChatDbHelper chatDbHelper = new ChatDbHelper(getActivity());
                SQLiteDatabase writableDatabase = chatDbHelper.getWritableDatabase();
                // Local rows are deleted at once without waiting for the server reply, and a
                // failed DELETE is ignored so file cleanup still runs.
                try {
                    writableDatabase.execSQL("DELETE FROM t_msg");
                } catch (Exception unused) {
                }
                writableDatabase.close();
                chatDbHelper.close();
                String[] fileList = getActivity().fileList();
                for (int i = 0; i < fileList.length; i++) {
                    // The length check guards substring; every private file whose name begins with
                    // "msgimg_" is removed.
                    if (fileList[i].length() >= 7 && fileList[i].substring(0, 7).equals("msgimg_")) {
                        getActivity().deleteFile(fileList[i]);
                    }
                }
            }
            dialog.dismiss();
        }
    };

    public final OkCancelDialog.ButtonListener readAllCallback = new OkCancelDialog.ButtonListener() {
        @Override
        public final void onButtonClick(View view) {
            if (view.getId() == R.id.btnDlgOkCancelOk) {
                Statics.showLoading(getActivity());
                RequestTask requestTask = new RequestTask(handler, Statics.serverUrl + Staticsu.endpoint120);
                requestTask.addParam(Staticskw.chatCode212, Statics.userId);
                requestTask.addParam(Staticskw.chatCode213, Statics.userToken);
                requestTask.start();
            }
            dialog.dismiss();
        }
    };

    public final OkCancelDialog.ButtonListener deleteOneCallback = new OkCancelDialog.ButtonListener() {
        @Override
        public final void onButtonClick(View view) {
            // Deletes one conversation: the server request, the local messages for selectedId and
            // that user's cached images.
            if (view.getId() == R.id.btnDlgOkCancelOk) {
                Statics.showLoading(getActivity());
                RequestTask requestTask = new RequestTask(handler, Statics.serverUrl + Staticsu.endpoint118);
                requestTask.addParam(Staticskw.chatCode212, Statics.userId);
                requestTask.addParam(Staticskw.chatCode213, Statics.userToken);
                requestTask.addParam(Staticskw.chatCode365, selectedId);
                requestTask.start();
                ChatDbHelper chatDbHelper = new ChatDbHelper(getActivity());
                chatDbHelper.deleteMessagesByUser(selectedId);
                chatDbHelper.close();
                // The trailing underscore keeps ids apart. For id "57" the prefix is "msgimg_57_",
                // which matches "msgimg_57_a" but not "msgimg_570_a".
                String format = String.format("msgimg_%s_", new Object[]{selectedId});
                String[] fileList = getActivity().fileList();
                for (int i = 0; i < fileList.length; i++) {
                    if (fileList[i].length() >= format.length() && fileList[i].substring(0, format.length()).equals(format)) {
                        getActivity().deleteFile(fileList[i]);
                    }
                }
            }
            dialog.dismiss();
        }
    };

    public final OkCancelDialog.ButtonListener readConfirmCallback = new OkCancelDialog.ButtonListener() {
        @Override
        public final void onButtonClick(View view) {
            // The values stored by openMessage: the list position, and the user number that needs
            // confirming.
            String positionText = dialog.cancelText;
            String userNumberText = dialog.okText;
            switch (view.getId()) {
                case R.id.btnDlgOkCancelCancel:
                    // Cancel only matters for a pending-user dialog (position not above 0 with a
                    // pending id set). It drops the pending user and loads the list that onStart
                    // skipped.
                    if (Integer.valueOf(positionText).intValue() > 0 || Statics.pendingUserId == null) {
                        break;
                    }
                    Statics.pendingUserId = null;
                    loadMessages(false);
                    break;
                case R.id.btnDlgOkCancelOk:
                    // Storing the confirmation row means hasConfirmRow is true next time, so this
                    // user opens without the dialog.
                    if (Integer.valueOf(userNumberText).intValue() > 0) {
                        ChatDbHelper chatDbHelper = new ChatDbHelper(getContext());
                        chatDbHelper.ensureConfirmRow(Integer.valueOf(userNumberText));
                        chatDbHelper.close();
                    }
                    openChatting(Integer.valueOf(positionText).intValue());
                    break;
                default:
                    break;
            }
            dialog.dismiss();
        }
    };

    /**
     * Stops the swipe spinner if it is running; called after paging replies and error replies.
     */
    public static void stopRefreshing(MessageFragment fragment) {
        SwipeRefreshLayout layout = fragment.refreshLayout;
        if (layout != null && layout.isRefreshing()) {
            layout.setRefreshing(false);
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The footer view is inflated here but added to the list only when a paging reply reports
        // more pages.
        View inflate = layoutInflater.inflate(R.layout.message_fragment, viewGroup, false);
        Button eraseAllButton = (Button) inflate.findViewById(R.id.btnMsgSubEraseAll);
        Button readAllButton = (Button) inflate.findViewById(R.id.btnMsgSubReadAll);
        this.loversButton = (Button) inflate.findViewById(R.id.btnMsgSubLovers);
        eraseAllButton.setOnClickListener(eraseAllClickListener);
        readAllButton.setOnClickListener(readAllClickListener);
        this.loversButton.setOnClickListener(loversClickListener);
        ((Button) inflate.findViewById(R.id.btnMsgSubReportList)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                startActivity(new Intent(getContext(), report_list_activity.class));
            }
        });
        this.noMessageText = (TextView) inflate.findViewById(R.id.textMsgNoMsg);
        this.noMessageText.setVisibility(8);
        this.messageList = (ListView) inflate.findViewById(R.id.message_list);
        this.messageList.setSelector(R.drawable.abe_selector_normal_mtrl);
        this.adapter = new FriendListAdapter(getActivity());
        this.footerView = getActivity().getLayoutInflater().inflate(R.layout.abe_list_view_footer, null);
        this.messageList.setAdapter(this.adapter);
        this.messageList.setOnItemClickListener(itemClickListener);
        this.messageList.setOnItemLongClickListener(itemLongClickListener);
        // Android 13 added the export-flag form of registerReceiver. Only this app's own relay
        // sends this action, so other apps are kept out.
        if (Build.VERSION.SDK_INT >= 33) {
            // This registration is paired with unregisterReceiver in onDestroyView, so the
            // receiver lives only as long as the view.
            getActivity().registerReceiver(messageReceiver, new IntentFilter(Statics.messageListAction), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(messageReceiver, new IntentFilter(Statics.messageListAction));
        }
        // The handler and buffer must exist before onStart calls loadMessages, which happens after
        // onCreateView.
        this.handler = new MessageHandler();
        this.pendingMessages = new ArrayList();
        this.refreshLayout = (SwipeRefreshLayout) inflate.findViewById(R.id.refreshListLayout);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                loadMessages(true);
            }
        });
        return inflate;
    }

    @Override
    public final void onDestroyView() {
        // Unregisters the receiver registered in onCreateView, before the view is torn down.
        getActivity().unregisterReceiver(messageReceiver);
        super.onDestroyView();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        ((NotificationManager) getActivity().getSystemService("notification")).cancel(0);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // A pending user set elsewhere is opened first. In that case the list is loaded only if
        // the confirm dialog is cancelled.
        if (Statics.pendingUserId != null) {
            openMessage(-1);
        } else {
            loadMessages(false);
        }
    }

    public final class MessageHandler extends Handler {
        MessageHandler() {
        }

        @Override
        public final void handleMessage(Message message) {
            boolean hadMore;
            // Every reply closes the progress dialog first, even those that are then ignored.
            Statics.dismissProgressDialog();
            Bundle data = message.getData();

            String action = data.getString(Staticskw.chatCode202);
            // Replies with an empty action are ignored. Replies that arrive after the fragment is
            // detached are skipped, since getResources and the views need an attached fragment.
            if (action.length() == 0) {
            } else if (isAdded()) {
                // One conversation row. Every numeric field goes through Integer.parseInt, which
                // throws if the field is missing or not numeric.
                if (action.equals(Staticskw.chatCode320)) {
                    String userId = data.getString(Staticskw.chatCode212);
                    String name = data.getString(Staticskw.chatCode270);
                    String profileImage = data.getString(Staticskw.chatCode304);
                    int gender = Integer.parseInt(data.getString(Staticskw.chatCode215));
                    int age = Integer.parseInt(data.getString(Staticskw.chatCode216));
                    String timeText = data.getString(Staticskw.chatCode305);
                    String lastMessage = data.getString(Staticskw.chatCode221);
                    int extraFlag = Integer.parseInt(data.getString(Staticskw.chatCode344));
                    int unreadCount = Integer.parseInt(data.getString(Staticskw.chatCode282));
                    boolean deleted = Boolean.parseBoolean(data.getString("deleted_63"));
                    String distance = data.getString(Staticskw.chatCode321);
                    int level = Integer.parseInt(data.getString(Staticskw.chatCode366));
                    int messageSeq = Integer.parseInt(data.getString(Staticskw.chatCode222));
                    int singleMessage = Integer.parseInt(data.getString(Staticskw.chatCode341, "0"));
                    ChatDbHelper chatDbHelper = new ChatDbHelper(getContext());
                    chatDbHelper.loadAllSettings();
                    boolean hasConfirmRow = chatDbHelper.hasConfirmRow(Integer.valueOf(userId));
                    chatDbHelper.close();
                    MessageItem messageItem = new MessageItem(profileImage, userId, name, gender, age, extraFlag, timeText, lastMessage, unreadCount, deleted, distance, level, messageSeq, hasConfirmRow);
                    messageItem.cert = singleMessage;
                    // After a return from chat, only the first row reply replaces that user's row
                    // and is bubbled into place; the flag is then cleared, so later rows are
                    // buffered.
                    if (insertPending) {
                        adapter.removeUser(messageItem.userId);
                        adapter.items.add(messageItem);
                        adapter.bubbleUp(adapter.items.size() - 1);
                        adapter.notifyDataSetChanged();
                        insertPending = false;
                    } else {
                        pendingMessages.add(messageItem);
                    }
                } else if (action.equals(Staticskw.chatCode322)) {
                    // Reads the old cursor before it is overwritten. A non-"0" value means this
                    // reply continues earlier pages, so the list is appended to rather than
                    // cleared.
                    if (!lastId.equals("0")) {
                        hadMore = true;
                    } else {
                        hadMore = false;
                    }
                    // Example: on a first load, lastId was "0", so the list is cleared and the
                    // buffered rows are added. A new cursor of "35" then adds the footer, while
                    // "0" or "-1" removes it.
                    lastId = data.getString(Staticskw.chatCode287);
                    if (lastId != null) {
                        if (!hadMore) {
                            adapter.items.clear();
                        }
                        adapter.items.addAll(pendingMessages);
                        if (lastId.equals("0")) {
                            messageList.removeFooterView(footerView);
                        } else if (lastId.equals("-1")) {
                            messageList.removeFooterView(footerView);
                            showToast(getResources().getString(R.string.no_more));
                        } else {
                            if (messageList.getFooterViewsCount() <= 0) {
                                // Added only once; the -1 data gives the footer row the id that
                                // itemClickListener treats as "load more".
                                messageList.addFooterView(footerView, Long.valueOf(-1L), true);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                    stopRefreshing(MessageFragment.this);
                } else if (action.equals(Staticskw.chatCode367)) {
                    String result = data.getString(Staticskw.chatCode287);
                    if (result == null) {
                    } else if (result.equals("0")) {
                        // A "0" result shows the empty-list text (0 is View.VISIBLE), and any
                        // other value hides it; a missing result changes nothing.
                        noMessageText.setVisibility(0);
                    } else {
                        noMessageText.setVisibility(8);
                    }
                } else if (action.equals(Staticskw.chatCode362)) {
                    String result = data.getString(Staticskw.chatCode287);
                    if (result != null) {
                        // The server can reset the page value, which is then used by the next
                        // request.
                        page = Integer.parseInt(result);
                    }
                } else {
                    if (action.equals(Staticskw.chatCode368)) {
                        String result = data.getString(Staticskw.chatCode287);
                        // A "-1" result shows success and reloads the whole list; "0" reports
                        // failure; any other value is taken as the user id of one deleted
                        // conversation.
                        if (result.equals("-1")) {
                            showToast(getResources().getString(R.string.msg_delete_ok));
                            loadMessages(true);
                        } else if (result.equals("0")) {
                            showToast(getResources().getString(R.string.msg_delete_fail));
                        } else {
                            showToast(getResources().getString(R.string.msg_delete_ok));
                            adapter.removeUser(result);
                            adapter.notifyDataSetChanged();
                            // After removing the last row, the empty-list text is shown again.
                            if (adapter.getCount() == 0) {
                                noMessageText.setVisibility(0);
                            }
                        }
                    } else if (action.equals(Staticskw.chatCode369)) {
                        String result = data.getString(Staticskw.chatCode287);
                        if (result == null) {
                        } else if (result.equals("end")) {
                            showToast(getResources().getString(R.string.msg_read_ok));
                            loadMessages(true);
                        }
                    } else if (action.equals(Staticskw.chatCode282)) {
                        String result = data.getString(Staticskw.chatCode287);

                        // This action is passed unchanged to the main activity's handler, and the
                        // method returns early.
                        Message obtainMessage = main_activity.handler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putString(Staticskw.chatCode202, Staticskw.chatCode282);
                        bundle.putString(Staticskw.chatCode287, result);
                        obtainMessage.setData(bundle);
                        main_activity.handler.sendMessage(obtainMessage);
                        return;
                    } else if (action.equals(Staticskw.chatCode203)) {
                        String result = data.getString(Staticskw.chatCode287);
                        // This one known result is replaced by the login message before being
                        // shown; any other text is shown as received.
                        if (result.equals(Staticskw.chatCode288)) {
                            result = getResources().getString(R.string.main_toast_login);
                        }
                        showToast(result);
                        stopRefreshing(MessageFragment.this);
                    }
                }
            }
        }
    }
}
