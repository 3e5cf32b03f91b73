/*
 * Drives the app's conversation list, chat screen, photo and video sending, reports, likes and
 * blocks through its own screens under Robolectric, one user job per test. The helpers build on
 * each other: pair() signs up two users and sends the first message, friends() adds the reply that
 * unlocks media, and list() and open() sign in and enter a chat, while AppHarness's waitFor and
 * settle carry each step past the app's background requests. The nested Media provider imitates
 * the device's media store with a static map from Uri to file, which gallery() fills and the app's
 * own inserts extend. firstRun must run before each test so that map, the FileProvider root cache
 * and the mounted storage start fresh.
 */
package com.tortedex.chat;

import static com.tortedex.chat.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.chat.ui.AroundUserView;
import app.chat.ui.BitmapCache;
import app.chat.ui.ChatDbHelper;
import app.chat.ui.ChatMessageItem;
import app.chat.ui.ChatMessageView;
import app.chat.ui.MessageItem;
import app.chat.ui.MessageItemView;
import app.chat.ui.NearUser;
import app.chat.ui.ReportDialog;
import app.chat.ui.RequestTask;
import app.chat.ui.SendMessageDialog;
import chatserver.ChatServer;
import com.google.firebase.messaging.RemoteMessage;

/** The conversation and chat jobs (J22-J36) as two users do them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Set only by pair(); helpers that read them (friends, pictureToBob) must call pair() first.
     * JUnit builds a new instance per test, so they never carry a user over from another test.
     */
    User bob, ann;

    /** A documents provider, which gives no _data path. */
    static final String DOWNLOADS = "com.android.providers.downloads.documents";

    /** The device's media store: files the gallery hands out (by their _data path) and videos saved to Movies/. */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric builds the provider itself, so tests reach it only through
         * the class; each entry maps a content Uri to the file behind it, and firstRun clears it.
         */
        static final Map<Uri, File> files = new HashMap<>();

        /**
         * Returning true tells the framework the provider loaded, so queries reach it.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // The column depends on the authority: a downloads-documents Uri gets only
            // _display_name, any other only _data, so code asking a documents Uri for _data finds
            // no such column.
            MatrixCursor c = new MatrixCursor(new String[] {uri.getAuthority().equals(DOWNLOADS) ? "_display_name" : "_data"});
            // One row holding the backing file's path; the Uri must already be in the map.
            c.addRow(new Object[] {files.get(uri).getPath()});
            return c;
        }
        @Override public Uri insert(Uri uri, ContentValues v) {
            // The new item's id is the map size plus one, so an empty map yields ".../1" and a map
            // holding one gallery file yields ".../2".
            Uri item = Uri.withAppendedPath(uri, String.valueOf(files.size() + 1));
            // Relative path and display name are joined with no separator, so the relative path
            // must carry its trailing slash, e.g. "Movies/" plus "clip.mp4".
            files.put(item, new File(Environment.getExternalStorageDirectory(), v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
            return item;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the mapped file in the mode parsed from the mode string, so writes the app
            // makes through the Uri land in the real file the test later reads.
            return ParcelFileDescriptor.open(files.get(uri), ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * Accepts any update and reports one row changed without storing anything.
         */
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 1; }
        /**
         * Deletes only the backing file and leaves the map entry, which saveAndPlayVideo relies on
         * to see that a video entry was made even though its file is gone.
         */
        @Override public int delete(Uri uri, String s, String[] a) { return files.get(uri).delete() ? 1 : 0; }
        /**
         * No MIME type for any Uri.
         */
        @Override public String getType(Uri uri) { return null; }
    }

    @Before
    public void firstRun() throws Exception {
        // Harness set-up runs first; the provider and storage steps below then work on the device
        // it prepared.
        device();
        // Clears the files of the previous test before the provider is registered again.
        Media.files.clear();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test has its own external storage; FileProvider keeps the first one's paths for the process.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // The cache field is private, so it must be opened by reflection; if it were renamed,
        // getDeclaredField would throw and every test's set-up would fail.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Reads the text from the app's own toast layout; it throws when no toast has been shown or
     * the toast has no such view, so waitToast checks for null first.
     */
    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    static void waitToast(String text) {
        // Keeps waiting until a toast exists and its text matches exactly, since the toast may
        // come after a background reply.
        waitFor(() -> ShadowToast.getLatestToast() != null && toast().equals(text));
    }

    static MessageFragment messages() {
        // The cast holds only while the message tab is the one in fragment_view.
        return (MessageFragment) ((main_activity) top()).getSupportFragmentManager().findFragmentById(R.id.fragment_view);
    }

    static boolean has(String file) {
        // Looks in the app's private files dir, where openFileOutput puts the msgimg_ files the
        // tests create.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), file).exists();
    }

    /** A long press on a row of a list. */
    static void hold(android.widget.ListView list, int position) {
        // getChildAt counts from the first visible row, so position 5 with row 3 at the top gives
        // child 2; callers must already include any header rows.
        View v = list.getChildAt(position - list.getFirstVisiblePosition());
        // The position doubles as the id; the listener is called directly rather than through a
        // touch.
        list.getOnItemLongClickListener().onItemLongClick(list, v, position, position);
        settle();
    }

    static String string(int id, Object... args) {
        // Formats the resource string with the given arguments, as the app's toasts and titles do.
        return String.format(RuntimeEnvironment.getApplication().getString(id), args);
    }

    static <T> T tab(int button) {
        click(button);
        // The cast is unchecked and T is taken from the assignment, so a wrong fragment type fails
        // there with ClassCastException.
        return (T) ((main_activity) top()).getSupportFragmentManager().findFragmentById(R.id.fragment_view);
    }

    /** From the people nearby, the first message to a user (the message button, the text, OK). */
    static void firstMessage(User to, String text) {
        AroundFragment near = tab(R.id.btnTabNear);
        waitFor(() -> near.listAdapter.getCount() > 0);
        // The target must be the first nearby user; the test fails here rather than writing to
        // someone else.
        assertEquals(to.id, ((NearUser) near.listAdapter.getItem(0)).userId);
        ((AroundUserView) near.nearList.getChildAt(0)).messageButton.performClick();
        SendMessageDialog d = (SendMessageDialog) ShadowDialog.getLatestDialog();
        d.contentInput.setText(text);
        d.findViewById(R.id.btnDlgSendMsgOk).performClick();
        waitFor(() -> !d.isShowing());
    }

    /** A request of another user's phone, as the app sends it; returns the reply's first message. */
    static Bundle request(String script, String... params) {
        // A one-element array lets the anonymous handler hand its result back to this method.
        Bundle[] got = new Bundle[1];
        RequestTask task = new RequestTask(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // Only the first reply message is kept; later ones from the same task are ignored.
                if (got[0] == null) got[0] = m.getData();
            }
        }, Statics.serverUrl + script);
        // Parameters come as key and value pairs, so an odd count runs past the end of the array.
        for (int i = 0; i < params.length; i += 2) task.addParam(params[i], params[i + 1]);
        task.start();
        waitFor(() -> got[0] != null);
        return got[0];
    }

    /** Someone else signs up on their phone (as profile_activity sends it) and writes to a user. */
    static void stranger(String nick, User to) {
        // Signs up a fresh user; the reply's chatCode268 and chatCode269 values are then passed as
        // chatCode212 and chatCode213, the same keys talksOnServer uses for id and token.
        Bundle me = request(Staticsu.endpoint153, Staticskw.chatCode229, Staticskw.chatCode308, Staticskw.chatCode270, nick,
                Staticskw.chatCode215, "1", Staticskw.chatCode216, "20", Staticskw.chatCode271, "-1", Staticskw.chatCode272, "");
        request(Staticsu.endpoint124, Staticskw.chatCode212, me.getString(Staticskw.chatCode268), Staticskw.chatCode213, me.getString(Staticskw.chatCode269),
                Staticskw.chatCode301, to.id, Staticskw.chatCode220, "0", Staticskw.chatCode221, "hello", Staticskw.chatCode302, Staticskw.chatSlot14);
    }

    /** Bob and Ann signed up; Ann's first message to Bob sent from the people nearby. */
    void pair() {
        // The order matters: Bob is read from user() before Ann's sign-up changes it, and Ann ends
        // signed in, so the first message is hers.
        signUp("Bob", 0, 30);
        bob = user();
        signUp("Ann", 1, 25);
        ann = user();
        firstMessage(bob, "hi Bob");
    }

    /** Signed in as u, on the conversation list once it shows a row. */
    static MessageFragment list(User u) {
        // Signs in before the tab switch so the list loads for this user.
        logIn(u);
        MessageFragment f = tab(R.id.btnTabMessage);
        waitFor(() -> f.messageList.getChildCount() > 0);
        return f;
    }

    /** A tap on a row of the list; the read-confirm step answered; the chat. */
    static chatting_activity open(MessageFragment f, int position) {
        // The row has to exist before its view can be clicked.
        waitFor(() -> f.messageList.getChildCount() > position);
        f.messageList.performItemClick(f.messageList.getChildAt(position), position, position);
        // The read-confirm dialog appears only for some rows; when none is showing the chat opens
        // directly.
        if (dialog() != null) dialog().okButton.performClick();
        return screen(chatting_activity.class);
    }

    /** Bob answers Ann, so both may send photos and videos; then Ann's chat with Bob. */
    chatting_activity friends() {
        pair();
        // Bob's reply is what lets both sides send photos and videos, as sendPhoto shows.
        chatting_activity c = open(list(bob), 0);
        send(c, "hi Ann");
        // Signed back in as Ann, so the returned chat is hers, with Bob.
        return open(list(ann), 0);
    }

    static ChatMessageItem item(chatting_activity c, String text) {
        // Rows with viewType below zero, such as the separator textChat counts, carry no message
        // and are skipped; the first match wins.
        for (ChatMessageItem item : c.chatAdapter.items) if (item.viewType >= 0 && item.content.equals(text)) return item;
        return null;
    }

    static void send(chatting_activity c, String text) {
        c.inputEdit.setText(text);
        c.sendButton.performClick();
        // Sending is asynchronous; the message shows once it is in the adapter.
        waitFor(() -> item(c, text) != null);
    }

    /** The chat menu (+) and one of its buttons. */
    static void more(chatting_activity c, int button) {
        c.findViewById(R.id.btnChatEtc).performClick();
        // chatMenuDialog is built by the + button, so it is read only after that click.
        c.chatMenuDialog.findViewById(button).performClick();
        settle();
    }

    /** A long press on a message: its menu. */
    static ChattingPopupDialog press(chatting_activity c, String text) {
        // Adapter index plus header count gives the list position hold() expects; for a message at
        // index 4 under one header that is 5.
        int position = c.chatAdapter.items.indexOf(item(c, text)) + c.chatListView.getHeaderViewsCount();
        hold(c.chatListView, position);
        return c.messageMenuDialog;
    }

    /** The row showing the newest message of this kind (1 photo, 2 video) from the other side, scrolled to. */
    static ChatMessageView received(chatting_activity c, int isImage) {
        // A holder the polling lambda can fill.
        ChatMessageView[] row = new ChatMessageView[1];
        waitFor(() -> {
            ChatMessageItem newest = null;
            // The loop keeps the last match, the newest photo or video from the other side
            // (ownerSide 0).
            for (ChatMessageItem item : c.chatAdapter.items) if (item.viewType >= 0 && item.isImage == isImage && item.ownerSide == 0) newest = item;
            // Scrolling to the item makes the list build its row, which may not exist while it is
            // off screen.
            if (newest != null) c.chatListView.setSelection(c.chatAdapter.items.indexOf(newest) + c.chatListView.getHeaderViewsCount());
            for (int i = 0; i < c.chatListView.getChildCount() && newest != null; i++) {
                View v = c.chatListView.getChildAt(i);
                // Rows are matched by chatIndex because views are reused and their order need not
                // follow the adapter.
                if (v instanceof ChatMessageView && ((ChatMessageView) v).chatIndex == newest.chatIndex) row[0] = (ChatMessageView) v;
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** A file in the phone's gallery, as the picker hands it back. */
    static Uri gallery(String name, byte[] data) throws Exception {
        // The file sits under DCIM in the test's external storage so the app can read it through
        // its _data path.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        // The Uri id is the name's hash, so the same name always gives the same Uri and a second
        // call replaces the first entry.
        Uri uri = Uri.parse("content://media/external/file/" + name.hashCode());
        Media.files.put(uri, file);
        return uri;
    }

    /** The picker the app opened hands back this file. */
    static void pick(Uri uri) {
        // top() turns null once the app has left for the picker; the result must not be sent
        // before that.
        waitFor(() -> top() == null);
        pop(Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 64 by 48 bitmap; PNG is lossless, so the quality 100 has no effect.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Ann sends Bob a photo from her gallery; Bob then opens the chat and taps it. */
    picture_activity pictureToBob() throws Exception {
        chatting_activity c = friends();
        more(c, R.id.btnDlgUserPopupPhoto);
        pick(gallery("photo.png", png()));
        // The last row is the photo once the send has gone through.
        waitFor(() -> c.chatAdapter.items.get(c.chatAdapter.getCount() - 1).isImage == 1);
        // Bob opens the chat and taps the received photo's image.
        received(open(list(bob), 0), 1).otherPicture.performClick();
        picture_activity p = screen(picture_activity.class);
        // The viewer loads its bitmap in the background.
        waitFor(() -> p.bitmap != null);
        return p;
    }

    /** Ann sends Bob a video of this size from her gallery (VideoSendDialog, UploadTask); returns its bytes. */
    static byte[] sendVideo(chatting_activity c, int size) throws Exception {
        byte[] video = new byte[size];
        // The byte cast wraps, so 255 stays 0xFF, 256 becomes 0 and the pattern repeats, which
        // lets a saved copy be compared byte by byte.
        for (int i = 0; i < video.length; i++) video[i] = (byte) i;
        more(c, R.id.btnDlgUserPopupVideo);
        pick(gallery("clip.mp4", video));
        // isImage 2 marks a video row in the sender's chat.
        waitFor(() -> c.chatAdapter.items.get(c.chatAdapter.getCount() - 1).isImage == 2);
        return video;
    }

    /** What the message relay (receiver.MessageReceiver) hands the open chat and the conversation list. */
    static void relay(String action, User from, String text, int seq) {
        // The same extras go to both receivers, so the open chat and the conversation list each
        // see one event.
        for (String to : new String[] {Statics.chatAction, Statics.messageListAction}) {
            Intent i = new Intent(to).putExtra(Staticskw.chatCode202, action).putExtra(Staticskw.chatCode358, from.id)
                    .putExtra(Staticskw.chatCode212, from.id).putExtra(Staticskw.chatCode214, from.nick).putExtra(Staticskw.chatCode217, Staticskw.chatCode308)
                    .putExtra(Staticskw.chatCode305, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                    .putExtra(Staticskw.chatCode221, text).putExtra(Staticskw.chatCode222, seq);
            // setPackage keeps the broadcast inside the app.
            top().sendBroadcast(i.setPackage(top().getPackageName()));
        }
        settle();
    }

    /** A finger drawn down the list; the spinner's animation ends as the screen's frames would end it (Robolectric draws none). */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        // Every event shares one time stamp; only the y coordinate moves.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // Moves in 30-pixel steps from 60 to 570 and lifts at 600, a 550-pixel drag from the 50
        // where the finger went down.
        for (int y = 60; y < 600; y += 30) layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        // onAnimationEnd is protected, so it is reached by reflection on the layout's second
        // child.
        java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(layout.getChildAt(1));
        settle();
    }

    static long rows(String user) {
        ChatDbHelper db = new ChatDbHelper(RuntimeEnvironment.getApplication());
        // Counts the local rows stored for this user in the app's message table; the helper is
        // closed again so each call opens a fresh one.
        long n = DatabaseUtils.longForQuery(db.getReadableDatabase(), "select count(*) from t_msg where user_index = ?", new String[] {user});
        db.close();
        return n;
    }

    static MessageItem row(MessageFragment f, int i) {
        // The conversation at adapter position i.
        return (MessageItem) f.adapter.getItem(i);
    }

    @Test
    public void conversationList() throws Exception {
        pair();
        // With Ann's message, Bob now has 21 conversations, one more than the first page holds.
        for (int i = 0; i < 20; i++) stranger("S" + i, bob);
        MessageFragment f = list(bob);
        waitFor(() -> f.adapter.getCount() == 20);
        main_activity main = (main_activity) top();
        // 21 is 20 strangers plus Ann's one unread message.
        assertEquals("21", main.unreadBadge.getText().toString());
        stranger("Cy", bob);
        pull(f.refreshLayout);
        // The pull reloads the first page with the newest conversation, Cy's, on top.
        waitFor(() -> row(f, 0).nickname.equals("Cy"));
        assertEquals(1, f.messageList.getFooterViewsCount());
        // The footer is clicked at position 20, after the 20 rows, with id -1.
        f.messageList.performItemClick(f.footerView, 20, -1);
        // 20 on the page plus the 2 the footer brings makes 22.
        waitFor(() -> f.adapter.getCount() == 22);
        assertEquals(string(R.string.no_more), toast());
        assertEquals(0, f.messageList.getFooterViewsCount());
        // Ann's conversation is the oldest, so it ends up last.
        assertEquals(ann.id, row(f, 21).userId);
        relay(Staticskw.chatCode361, ann, "again", 1000);
        assertEquals("again", row(f, 0).lastMessage);
        // Two unread: her first message and the relayed one.
        assertEquals(2, row(f, 0).unreadCount);
        f.messageList.performItemClick(f.messageList.getChildAt(0), 0, 0);
        assertEquals(string(R.string.msg_read_confirm_title), dialog().titleView.getText().toString());
        dialog().okButton.performClick();
        chatting_activity c = screen(chatting_activity.class);
        assertEquals(ann.id, c.chatRoomId);
        c.likeToggle.performClick();
        waitFor(() -> c.likeStateText.getVisibility() == View.VISIBLE);
        back();
        // After the chat the list reloads with her row back at the end, read and marked by the
        // like.
        waitFor(() -> row(f, 21).userId.equals(ann.id) && row(f, 21).unreadCount == 0 && row(f, 21).extraFlag == 1);
        // Back to 21: the 21 strangers' messages, with Ann's read.
        waitFor(() -> main.unreadBadge.getText().toString().equals("21"));
        click(R.id.btnMsgSubLovers);
        waitFor(() -> f.adapter.getCount() == 1 && row(f, 0).userId.equals(ann.id));
    }

    @Test
    public void deleteConversations() throws Exception {
        pair();
        stranger("Cy", bob);
        MessageFragment f = list(bob);
        waitFor(() -> f.adapter.getCount() == 2);
        // Cy's conversation is the newer, so it is row 0 and Ann's is row 1.
        String cy = row(f, 0).userId;
        chatting_activity c = open(f, 1);
        // Leaving before the load returns would leave no local rows to check.
        waitFor(() -> item(c, "hi Bob") != null); // the chat's load came back before the user leaves
        back();
        // Opening the chat stored Ann's message locally.
        assertEquals(1, rows(ann.id));
        // Empty image files for both users, to see that deleting one conversation removes only its
        // own files.
        for (String name : new String[] {"msgimg_" + ann.id + "_1.jpg", "msgimg_" + cy + "_1.jpg"}) top().openFileOutput(name, 0).close();
        hold(f.messageList, 1);
        dialog().okButton.performClick();
        waitFor(() -> f.adapter.getCount() == 1);
        assertEquals(string(R.string.msg_delete_ok), toast());
        assertEquals(0, rows(ann.id));
        assertFalse(has("msgimg_" + ann.id + "_1.jpg"));
        // Cy's file stays, since only Ann's conversation was deleted.
        assertTrue(has("msgimg_" + cy + "_1.jpg"));
        click(R.id.btnMsgSubEraseAll);
        dialog().okButton.performClick();
        waitFor(() -> f.adapter.getCount() == 0 && f.noMessageText.getVisibility() == View.VISIBLE);
        // The erase-all also removes the images of every remaining conversation.
        assertFalse(has("msgimg_" + cy + "_1.jpg"));
    }

    @Test
    public void markAllRead() {
        pair();
        logIn(ann); // her next start finds her device certified, and so her account
        MessageFragment f = list(bob);
        // The badge counts Ann's one unread message.
        waitFor(() -> ((main_activity) top()).unreadBadge.getText().toString().equals("1"));
        assertEquals(1, row(f, 0).unreadCount);
        assertEquals(View.VISIBLE, ((MessageItemView) f.messageList.getChildAt(0)).badgeView.getVisibility());
        click(R.id.btnMsgSubReadAll);
        dialog().okButton.performClick();
        waitFor(() -> row(f, 0).unreadCount == 0 && ((main_activity) top()).unreadBadge.getVisibility() == View.GONE);
        assertEquals(string(R.string.msg_read_ok), toast());
    }

    @Test
    public void textChat() {
        pair();
        chatting_activity c = open(list(bob), 0);
        waitFor(() -> item(c, "hi Bob") != null);
        // 31 more messages, so the chat holds 32 with the first.
        for (int i = 0; i < 31; i++) send(c, "m" + i);
        back();
        chatting_activity again = open(messages(), 0);
        // On reopening, the first load shows 31 rows with the footer, leaving the oldest to load.
        waitFor(() -> again.chatAdapter.getCount() == 31 && again.footerView.getVisibility() == View.VISIBLE);
        // All 32 messages, hers and his, are stored under Ann's id.
        assertEquals(32, rows(ann.id));
        // The footer click fetches the older messages.
        again.chatListView.performItemClick(again.footerView, 0, -1);
        waitFor(() -> item(again, "hi Bob") != null);
        int separators = 0;
        for (ChatMessageItem item : again.chatAdapter.items) if (item.viewType == -1) separators++;
        // Exactly one separator row remains after the older page is merged in.
        assertEquals(1, separators);
        // The first relayed action adds a message to the open chat.
        relay(Staticskw.chatCode361, ann, "still there?", 99);
        assertNotNull(item(again, "still there?"));
        assertFalse(item(again, "m30").read);
        // The second, with empty text and sequence 0, turns the sent message to read.
        relay(Staticskw.chatCode236, ann, "", 0);
        assertTrue(item(again, "m30").read);
    }

    @Test
    public void emptyMessage() {
        pair();
        chatting_activity c = open(list(bob), 0);
        waitFor(() -> item(c, "hi Bob") != null);
        int count = c.chatAdapter.getCount();
        c.inputEdit.setText("");
        c.sendButton.performClick();
        // A fixed wait, since there is nothing to wait for when the app adds nothing.
        SystemClock.sleep(300);
        settle();
        assertEquals(count, c.chatAdapter.getCount());
    }

    @Test
    public void sendPhoto() throws Exception {
        pair();
        more(open(list(ann), 0), R.id.btnDlgUserPopupPhoto);
        // Before Bob has answered, the photo button refuses with this toast.
        waitToast(string(R.string.err_not_friend));
        send(open(list(bob), 0), "hi Ann");
        chatting_activity c = open(list(ann), 0);
        more(c, R.id.btnDlgUserPopupPhoto);
        pick(gallery("photo.png", png()));
        waitFor(() -> c.chatAdapter.items.get(c.chatAdapter.getCount() - 1).isImage == 1);
        assertNotNull(received(open(list(bob), 0), 1).imageName);
    }

    @Test
    public void sendVideo() throws Exception {
        chatting_activity c = friends();
        String server = Statics.videoServerUrl;
        // Port 1 on the local host accepts no connection, so the upload fails.
        Statics.videoServerUrl = "http://127.0.0.1:1/";
        more(c, R.id.btnDlgUserPopupVideo);
        pick(gallery("clip.mp4", new byte[1000]));
        VideoSendDialog d = (VideoSendDialog) ShadowDialog.getLatestDialog();
        // The dialog shows the failure in its title.
        waitFor(() -> d.titleView.getText().toString().equals(string(R.string.video_send_fail)));
        d.cancelButton.performClick();
        // The real address comes back before the next send.
        Statics.videoServerUrl = server;
        sendVideo(c, 3000);
        ChatMessageView v = received(open(list(bob), 0), 2);
        // The receiving row shows its video button.
        assertEquals(View.VISIBLE, v.videoButton.getVisibility());
    }

    /** The dialog a tap on the video's button opens, once the server has answered whether it can be saved. */
    static VideoSaveDialog saveDialog(ChatMessageView v) {
        v.videoButton.performClick();
        settle();
        VideoSaveDialog d = (VideoSaveDialog) ShadowDialog.getLatestDialog();
        // saveState 1 means the video can be saved; otherwise the dialog shows the failure title.
        waitFor(() -> d.saveState == 1 || d.titleView.getText().toString().equals(string(R.string.video_save_fail)));
        return d;
    }

    /** J28 with a video of 12 MiB (the middle cost): the size check leaves its download unread, the server answers on. */
    @Test
    public void saveAndPlayVideo() throws Exception {
        // 12 << 20 is 12,582,912 bytes, 12 MiB.
        byte[] video = sendVideo(friends(), 12 << 20);
        list(bob);
        // Without this permission the save must go through the media store entries Media records.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.READ_MEDIA_VIDEO");
        ChatMessageView v = received(open(messages(), 0), 2);
        VideoSaveDialog stopped = saveDialog(v);
        stopped.cancelButton.performClick(); // save
        stopped.cancelButton.performClick(); // and stop at once: nothing is left in the gallery
        File saved = new File(Statics.getMoviesFilePath(v.videoName));
        // A video entry was made, yet its file is gone, since delete keeps the map entry.
        waitFor(() -> Media.files.keySet().stream().anyMatch(u -> u.getPath().contains("/video/")) && !saved.exists());
        VideoSaveDialog d = saveDialog(v);
        // The second dialog starts in the saved-able state.
        assertEquals(1, d.saveState);
        // Cleared so the play intent is the first one recorded.
        outside.clear();
        d.cancelButton.performClick();
        waitFor(() -> !outside.isEmpty());
        Intent play = outside.get(0);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("content", play.getData().getScheme());
        // The file in Movies must hold exactly the bytes sent.
        assertArrayEquals(video, Files.readAllBytes(new File(Statics.getMoviesFilePath(v.videoName)).toPath()));
        back();
        v.videoButton.performClick();
        settle();
        // A second tap plays the same saved Uri straight away.
        assertEquals(play.getData(), outside.get(1).getData());
    }

    /** J28: a video that arrives while its chat is open (by push) saves as one the chat loaded. */
    @Test
    public void saveVideoReceivedLive() throws Exception {
        chatting_activity c = friends();
        sendVideo(c, 3000);
        // The sender's last row holds the video's file name as its content.
        String name = c.chatAdapter.items.get(c.chatAdapter.getCount() - 1).content;
        chatting_activity b = open(list(bob), 0);
        received(b, 2);
        // Sends the same name again as Ann through the script stranger uses, with 2 where stranger
        // sends 0.
        request(Staticsu.endpoint124, Staticskw.chatCode212, ann.id, Staticskw.chatCode213, ann.key, Staticskw.chatCode301, bob.id,
                Staticskw.chatCode220, "2", Staticskw.chatCode221, name, Staticskw.chatCode302, "chat");
        int count = b.chatAdapter.getCount();
        // The message the server queued for Bob is handed to the app's messaging service as a
        // push.
        Robolectric.setupService(fcm_service.class).onMessageReceived(new RemoteMessage(ChatServer.started.get(base).push(bob.id)));
        waitFor(() -> b.chatAdapter.getCount() > count);
        // The pushed video opens the same save dialog as a loaded one.
        assertEquals(1, saveDialog(received(b, 2)).saveState);
    }

    /** J25: a message the other side has read shows read when the sender's chat opens again. */
    @Test
    public void readStateReachesSender() {
        pair();
        chatting_activity c = open(list(ann), 0);
        waitFor(() -> item(c, "hi Bob") != null);
        // Still unread, since Bob has not opened the chat.
        assertFalse(item(c, "hi Bob").read);
        chatting_activity b = open(list(bob), 0); // Bob reads it
        waitFor(() -> item(b, "hi Bob") != null);
        chatting_activity again = open(list(ann), 0);
        // The read state arrives only when Ann's chat loads again.
        waitFor(() -> item(again, "hi Bob") != null && item(again, "hi Bob").read);
    }

    @Test
    public void likeAndBlock() {
        pair();
        chatting_activity c = open(list(bob), 0);
        c.likeToggle.performClick();
        waitFor(() -> c.likeStateText.getVisibility() == View.VISIBLE);
        assertEquals(string(R.string.chat_friend_ok), toast());
        c.blockToggle.performClick();
        // Blocking also clears the like.
        waitFor(() -> c.blockStateText.getVisibility() == View.VISIBLE && !c.likeToggle.isChecked());
        c.blockToggle.performClick();
        waitFor(() -> c.blockStateText.getVisibility() == View.GONE);
        assertEquals(string(R.string.chat_remove_ok), toast());
        more(c, R.id.btnDlgUserPopupBlock);
        waitFor(() -> c.blockToggle.isChecked());
        more(c, R.id.btnDlgUserPopupLover);
        // Liking from the menu clears the block.
        waitFor(() -> c.likeToggle.isChecked() && !c.blockToggle.isChecked());
        back();
        waitFor(() -> Statics.progressDialog == null || !Statics.progressDialog.isShowing()); // the list reloads on the way back; its spinner keeps the user's hands off till then
        click(R.id.btnMsgSubLovers);
        MessageFragment f = messages();
        // Only the liked conversation is listed, marked by extraFlag 1.
        waitFor(() -> f.adapter.getCount() == 1 && row(f, 0).extraFlag == 1);
    }

    @Test
    public void report() {
        pair();
        chatting_activity c = open(list(bob), 0);
        waitFor(() -> item(c, "hi Bob") != null);
        more(c, R.id.btnDlgUserPopupReport);
        ReportDialog r = (ReportDialog) ShadowDialog.getLatestDialog();
        r.findViewById(R.id.btn_dialog_ok).performClick();
        // OK with no text is refused with a hint.
        assertEquals(string(R.string.report_list_hint), toast());
        r.contentInput.setText("spam");
        r.findViewById(R.id.btn_dialog_ok).performClick();
        waitFor(() -> !r.isShowing());
        // The toast names the reported user, Ann.
        assertEquals(string(R.string.chat_report_ok, "Ann"), toast());
        press(c, "hi Bob").findViewById(R.id.btn_report).performClick();
        ReportDialog r2 = (ReportDialog) ShadowDialog.getLatestDialog();
        // Reporting a message pre-fills its text.
        assertEquals("hi Bob", r2.contentInput.getText().toString());
        r2.findViewById(R.id.btn_dialog_ok).performClick();
        waitFor(() -> !r2.isShowing());
    }

    @Test
    public void copyMessage() {
        pair();
        chatting_activity c = open(list(bob), 0);
        waitFor(() -> item(c, "hi Bob") != null);
        ChattingPopupDialog menu = press(c, "hi Bob");
        menu.findViewById(R.id.btn_copy).performClick();
        // The copy closes the message menu.
        assertFalse(menu.isShowing());
        ClipboardManager clipboard = (ClipboardManager) c.getSystemService(ClipboardManager.class);
        assertEquals("hi Bob", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deleteChatRoom() throws Exception {
        pair();
        chatting_activity c = open(list(bob), 0);
        waitFor(() -> item(c, "hi Bob") != null);
        c.openFileOutput("msgimg_" + ann.id + "_1.jpg", 0).close();
        click(R.id.btnChatDel);
        dialog().okButton.performClick();
        main_activity main = screen(main_activity.class);
        // Deleting the room removes its local rows and image files.
        assertEquals(0, rows(ann.id));
        assertFalse(has("msgimg_" + ann.id + "_1.jpg"));
        MessageFragment f = (MessageFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_view);
        pull(f.refreshLayout);
        waitFor(() -> f.adapter.getCount() == 0 && f.noMessageText.getVisibility() == View.VISIBLE);
        chatting_activity empty = MoreJobsTest.openChat(ann); // nothing left to delete: the server says so
        click(R.id.btnChatDel);
        dialog().okButton.performClick();
        waitToast(string(R.string.msg_delete_fail));
        // The chat stays open after the refusal.
        assertSame(empty, top());
    }

    @Test
    public void screenshot() {
        pair();
        chatting_activity c = open(list(bob), 0);
        more(c, R.id.btnDlgUserPopupSS);
        waitFor(() -> !outside.isEmpty());
        assertEquals("image/*", outside.get(0).getType());
        // The shot lands in a folder named by Statics.encodedKeyLowerM under Pictures.
        String[] shots = new File(Environment.getExternalStorageDirectory() + "/Pictures", Statics.encodedKeyLowerM).list();
        assertEquals(1, shots.length);
        assertTrue(shots[0].startsWith("img_"));
    }

    /** The report list opened from the chat, its first page shown. */
    static report_list_activity reports(chatting_activity c) {
        more(c, R.id.btnDlgUserPopupReportList);
        report_list_activity list = screen(report_list_activity.class);
        // The list's first load shows a progress dialog until it ends.
        waitFor(() -> Statics.progressDialog == null || !Statics.progressDialog.isShowing());
        return list;
    }

    /** The report list opened again until it shows what its deletes (sent with no handler) have done. */
    static report_list_activity reopened(chatting_activity c, Predicate<report_list_activity> shows) {
        report_list_activity[] list = new report_list_activity[1];
        waitFor(() -> {
            // Backs out of the previous list before opening it again.
            if (list[0] != null) back();
            list[0] = reports(c);
            return shows.test(list[0]);
        });
        return list[0];
    }

    static String reportText(report_list_activity list, int row) {
        return ((TextView) list.listView.getChildAt(row).findViewById(R.id.tv_content)).getText().toString();
    }

    /** J34: 21 reports of one user; one deleted off the first page, "more" brings the one left; delete-all. */
    @Test
    public void reportList() {
        pair();
        chatting_activity c = open(list(bob), 0);
        for (int i = 0; i < 21; i++) {
            more(c, R.id.btnDlgUserPopupReport);
            ReportDialog r = (ReportDialog) ShadowDialog.getLatestDialog();
            r.contentInput.setText("report " + i);
            r.findViewById(R.id.btn_dialog_ok).performClick();
            waitFor(() -> !r.isShowing());
        }
        report_list_activity list = reports(c);
        waitFor(() -> list.adapter.getCount() == 20 && list.listView.getFooterViewsCount() == 1);
        View first = list.listView.getChildAt(0);
        // Rows show the reporter's name with sex and age.
        assertEquals(Statics.formatNameWithSexAge(list, "Ann", 1, 25), ((TextView) first.findViewById(R.id.tv_nickname)).getText().toString());
        assertEquals("report 20", reportText(list, 0));
        // Row 1 is report 19, the second newest.
        list.listView.getChildAt(1).findViewById(R.id.btn_delete).performClick(); // report 19
        dialog().okButton.performClick();
        assertEquals(19, list.adapter.getCount());
        // With 19 rows, the footer sits at position 19.
        list.listView.performItemClick(list.footerView, 19, -1);
        waitFor(() -> list.adapter.getCount() == 20);
        // Report 0, the oldest, comes on the next page; its text is read from the field distance
        // as it stands.
        assertEquals("report 0", list.adapter.items.get(19).distance);
        back();
        // Reopened until the server reflects the delete: 20 reports, one page, no footer.
        report_list_activity again = reopened(c, l -> l.adapter.getCount() == 20 && l.listView.getFooterViewsCount() == 0);
        assertEquals("report 20", reportText(again, 0));
        assertEquals("report 18", reportText(again, 1));
        click(R.id.btn_delete_all);
        dialog().okButton.performClick();
        // The delete-all empties the list at once.
        assertEquals(View.VISIBLE, again.emptyView.getVisibility());
        back();
        // Reopened until the server holds none.
        reopened(c, l -> l.adapter.getCount() == 0);
        back();
        more(c, R.id.btnDlgUserPopupReport);
        ReportDialog late = (ReportDialog) ShadowDialog.getLatestDialog();
        late.contentInput.setText("late");
        late.findViewById(R.id.btn_dialog_ok).performClick();
        waitFor(() -> !late.isShowing());
        report_list_activity last = reports(c);
        // Only the new report is listed.
        waitFor(() -> last.adapter.getCount() == 1 && last.adapter.items.get(0).distance.equals("late"));
    }

    @Test
    public void viewAndSavePicture() throws Exception {
        picture_activity p = pictureToBob();
        // The view shows the very bitmap the viewer loaded.
        assertSame(p.bitmap, ((android.graphics.drawable.BitmapDrawable) p.imageView.getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, p.saveButton.getVisibility());
        click(R.id.btnSavePicture);
        waitFor(() -> ShadowToast.getLatestToast() != null && toast().equals(string(R.string.picture_saved)));
        // The saved file's name starts with Statics.encodedKeyLowerL and an underscore.
        String[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures").list((dir, name) -> name.startsWith(Statics.encodedKeyLowerL + "_"));
        assertEquals(1, saved.length);
        // the view as a layout with its own image inflates it
        new _TouchImageView(p, Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "@drawable/abe_btn_grid_mtrl").build());
        // opened again once the process has come back with the chat alone (no picture cache yet)
        back();
        // With no picture cache, the viewer must load the photo without one.
        Statics.imageLruCache = null;
        received((chatting_activity) top(), 1).otherPicture.performClick();
        picture_activity again = screen(picture_activity.class);
        waitFor(() -> again.bitmap != null);
        // A fresh cache for the code that runs after this test.
        Statics.imageLruCache = new BitmapCache();
    }
}
