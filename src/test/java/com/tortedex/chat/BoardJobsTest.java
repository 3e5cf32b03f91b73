package com.tortedex.chat;

import static com.tortedex.chat.AppHarness.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.chat.ui.BoardItem;
import app.chat.ui.SendMessageDialog;

/** The board jobs (J12-J19) as two users do them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BoardJobsTest {
    @Before
    public void firstRun() throws Exception {
        device();
        BoardFragment.viewMode = BoardFragment.category = 0;
    }

    @After
    public void serverSettings() {
        for (String setting : new String[] {"chat.subject", "chat.approve", "chat.admin", "chat.event"}) System.clearProperty(setting);
    }

    static BoardFragment board() {
        settle();
        return (BoardFragment) ((main_activity) top()).getSupportFragmentManager().findFragmentById(R.id.fragment_view);
    }

    static BoardItem item(String content) {
        for (Object o : board().listAdapter.items) if (((BoardItem) o).content.equals(content)) return (BoardItem) o;
        return null;
    }

    /** The row of the list showing this post. */
    static BoardItemView row(String content) {
        for (int i = 0; i < board().listView.getChildCount(); i++) {
            View v = board().listView.getChildAt(i);
            if (v instanceof BoardItemView && ((BoardItemView) v).contentView.getText().toString().equals(content)) return (BoardItemView) v;
        }
        return null;
    }

    /** The list as the board shows it once a pull has reloaded it. */
    static void refresh() throws Exception {
        pull(board().listRefresh);
        waitFor(() -> !board().listRefresh.isRefreshing());
    }

    /** Pulls again (the request before it may still be on its way) until the board shows this. */
    static void refreshUntil(BooleanSupplier shown) throws Exception {
        refresh();
        for (int i = 0; i < 20 && !shown.getAsBoolean(); i++) refresh();
        assertTrue(shown.getAsBoolean());
    }

    /** A long press on the post's row. */
    static void press(String content) {
        BoardFragment f = board();
        int at = f.listAdapter.items.indexOf(item(content));
        f.listView.getOnItemLongClickListener().onItemLongClick(f.listView, row(content), at, at);
    }

    /** The message dialog the post's button opens, the text, OK; returns the dialog once the reply closed it. */
    static SendMessageDialog message(String post, String text) {
        row(post).messageButton.performClick();
        SendMessageDialog d = (SendMessageDialog) ShadowDialog.getLatestDialog();
        d.contentInput.setText(text);
        d.findViewById(R.id.btnDlgSendMsgOk).performClick();
        waitFor(() -> !d.isShowing());
        return d;
    }

    /** The board's write button, the text, send; back on the board once it shows the post. */
    static void write(String text) {
        click(R.id.btnBoardSubWrite);
        screen(board_write_activity.class).contentInput.setText(text);
        click(R.id.btnBoardWriteSend);
        screen(main_activity.class);
        waitFor(() -> item(text) != null);
    }

    @Test
    public void browsePosts() throws Exception {
        moveTo(64.1466, -21.9426); // Reykjavik
        signUp("Bob", 0, 30);
        for (int i = 0; i < 21; i++) write("post " + i);
        moveTo(63.9998, -22.5583); // Keflavik, 36 km off: local, not town
        signUp("Ann", 1, 25);
        BoardFragment f = board();
        waitFor(() -> f.listAdapter.getCount() >= 20);
        assertEquals("post 20", ((BoardItem) f.listAdapter.getItem(0)).content);
        assertEquals("Bob (M30)", row("post 20").nickNameView.getText().toString());
        click(R.id.btnBoardSubTown);
        waitFor(() -> f.listAdapter.getCount() == 0);
        click(R.id.btnBoardSubLocal);
        waitFor(() -> f.listAdapter.getCount() == 20 && f.listView.getFooterViewsCount() == 1);
        f.listView.performItemClick(f.footerView, 20, -1);
        waitFor(() -> f.listAdapter.getCount() == 21);
        assertTrue(toast().contains(top().getString(R.string.no_more)));
        assertEquals(0, f.listView.getFooterViewsCount());
        refresh();
        assertEquals(20, f.listAdapter.getCount());
        assertEquals(1, f.listView.getFooterViewsCount());
        click(R.id.btnViewGrid);
        waitFor(() -> f.gridAdapter.getCount() == 20 && f.hasMore);
        click(R.id.btnBoardGridMore);
        waitFor(() -> f.gridAdapter.getCount() == 21);
    }

    @Test
    public void writePostWithAndWithoutPhoto() throws Exception {
        signUp("Ann", 1, 25);
        click(R.id.btnBoardSubWrite);
        board_write_activity w = screen(board_write_activity.class);
        click(R.id.btnBoardWriteSend); // nothing written yet
        assertTrue(toast().contains(w.getString(R.string.boardwrite_input_talk)));
        assertSame(w, top());
        w.contentInput.setText("no photo");
        click(R.id.btnBoardWriteSend);
        screen(main_activity.class);
        waitFor(() -> item("no photo") != null);
        assertEquals(Staticskw.chatCode308, item("no photo").picture);
        assertEquals(View.GONE, row("no photo").pictureView.getVisibility());

        click(R.id.btnBoardSubWrite);
        board_write_activity p = screen(board_write_activity.class);
        click(R.id.btnBoardWriteCamera);
        assertNotNull(Statics.cameraImageFile);
        back(); // the camera left without a photo
        assertFalse(String.valueOf(toast()).contains(p.getString(R.string.err_photo_mem)));
        click(R.id.btnBoardWritePhoto);
        assertEquals(Intent.ACTION_PICK, outside.get(outside.size() - 1).getAction());
        Robolectric.setupContentProvider(ChatJobsTest.Media.class, MediaStore.AUTHORITY);
        answer(Activity.RESULT_OK, new Intent().setData(ChatJobsTest.gallery("beach.png", ChatJobsTest.png())));
        assertNotNull(p.selectedBitmap);
        p.contentInput.setText("with photo");
        click(R.id.btnBoardWriteSend);
        screen(main_activity.class);
        waitFor(() -> item("with photo") != null);
        assertEquals(Statics.boardPhoto, item("with photo").picture);
        assertTrue(Statics.boardPhoto.endsWith(".jpg"));
        assertEquals(View.VISIBLE, row("with photo").pictureView.getVisibility());
        // The server's photo, through Volley, which hands pictures over a moment later: the clock goes on.
        waitFor(() -> {
            SystemClock.sleep(50);
            return row("with photo").pictureView.getDrawable() != null;
        });
    }

    /** J12's event: points for a post today, offered at the start; OK opens the write screen. */
    @Test
    public void eventPoints() {
        signUp("Ann", 1, 25);
        System.setProperty("chat.event", "500");
        end();
        launch();
        waitFor(() -> dialog() != null);
        assertEquals(String.format(top().getString(R.string.board_event_content), "500"), dialog().messageView.getText().toString());
        dialog().okButton.performClick();
        screen(board_write_activity.class);
    }

    @Test
    public void writePostWithSubject() {
        System.setProperty("chat.subject", "1"); // the server's start-up config asks for subjects
        signUp("Ann", 1, 25);
        click(R.id.btnBoardSubWrite);
        board_write_subject_activity w = screen(board_write_subject_activity.class);
        assertEquals(Statics.stringCache.get("1"), w.subjectSpinner.getAdapter().getItem(1));
        w.subjectSpinner.setSelection(1);
        w.contentInput.setText("lunch at noon");
        click(R.id.btnBoardWriteSend);
        screen(main_activity.class);
        waitFor(() -> item("lunch at noon") != null);
    }

    static TalkListItemView talkRow(board_write_approve_activity a, int i) {
        settle();
        return (TalkListItemView) ((ListView) a.findViewById(R.id.listApproveTalk)).getChildAt(i);
    }

    /** A new talk: it goes right under the subject row. */
    static void talk(board_write_approve_activity a, String text) {
        int count = a.adapter.getCount();
        click(R.id.btnApproveWrite);
        a.talkDialog.editContent.setText(text);
        a.talkDialog.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> a.adapter.getCount() == count + 1 && text.equals(a.adapter.items.get(1).label));
        assertFalse(a.talkDialog.isShowing());
        dialog().okButton.performClick(); // the notice that the talk waits for approval
    }

    /** How many talks the server lists for the user signed in now. */
    static int talksOnServer() {
        try {
            return StartupJobsTest.post(Staticsu.endpoint152, Staticskw.chatCode212 + "=" + Statics.userId + "&" + Staticskw.chatCode213 + "=" + Statics.userToken + "&target=l").size();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The talk's delete button and OK; the row goes, and the server (sent to with no handler) holds one talk less. */
    static void deleteTalk(board_write_approve_activity a, int row) {
        int count = a.adapter.getCount();
        talkRow(a, row).deleteButton.performClick();
        dialog().okButton.performClick();
        waitFor(() -> a.adapter.getCount() == count - 1 && talksOnServer() == count - 2);
    }

    @Test
    public void writeAndDeleteApprovalTalks() {
        System.setProperty("chat.approve", "1"); // the server's start-up config asks for approved talks
        signUp("Ann", 1, 25);
        click(R.id.btnBoardSubWrite);
        board_write_approve_activity a = screen(board_write_approve_activity.class);
        talk(a, "coffee anyone?");
        talk(a, "walk at six");
        deleteTalk(a, 2); // the coffee
        talk(a, "lunch?");
        deleteTalk(a, 1); // the lunch, written after a delete, beside the walk
        back();
        click(R.id.btnBoardSubWrite);
        board_write_approve_activity b = screen(board_write_approve_activity.class);
        waitFor(() -> b.adapter.getCount() == 2); // only the one left, approved by now
        assertEquals("walk at six", b.adapter.items.get(1).label);
        assertEquals(1, b.adapter.items.get(1).count);
        talkRow(b, 1).selectedRadio.performClick();
        click(R.id.btnApproveSend);
        screen(main_activity.class);
        waitFor(() -> item("walk at six") != null);
    }

    @Test
    public void deleteMyPost() throws Exception {
        moveTo(-33.8688, 151.2093); // Sydney
        signUp("Bob", 0, 30);
        write("bob was here");
        signUp("Ann", 1, 25);
        write("ann was here");
        row("ann was here").messageButton.performClick();
        dialog().okButton.performClick();
        waitFor(() -> item("ann was here") == null);
        refreshUntil(() -> item("ann was here") == null);
        assertNotNull(item("bob was here"));
        // The server's admin (level 5 from the login) deletes another's post.
        System.setProperty("chat.admin", "Ann");
        logIn(user());
        waitFor(() -> item("bob was here") != null);
        row("bob was here").messageButton.performClick();
        dialog().okButton.performClick();
        refreshUntil(() -> item("bob was here") == null);
    }

    @Test
    public void reportPost() throws Exception {
        moveTo(-34.6037, -58.3816); // Buenos Aires
        signUp("Bob", 0, 30);
        write("buy cheap watches");
        signUp("Ann", 1, 25);
        waitFor(() -> item("buy cheap watches") != null);
        press("buy cheap watches");
        dialog().okButton.performClick();
        waitFor(() -> item("buy cheap watches") == null);
        assertTrue(toast().contains(top().getString(R.string.report_ok)));
        refresh(); // the server still lists it; this device leaves it out
        assertNull(item("buy cheap watches"));
    }

    @Test
    public void blockUser() throws Exception {
        moveTo(30.0444, 31.2357); // Cairo
        signUp("Bob", 0, 30);
        write("rude words");
        System.setProperty("chat.admin", "Ann");
        signUp("Ann", 1, 25);
        logIn(user()); // the admin's level comes with the login
        waitFor(() -> item("rude words") != null);
        press("rude words");
        assertEquals("Block", dialog().okButton.getText().toString()); // not the report of a user below level 5
        dialog().okButton.performClick();
        refreshUntil(() -> item("rude words") == null);
    }

    @Test
    public void firstMessagesFromPosts() {
        moveTo(1.3521, 103.8198); // Singapore
        signUp("Bob", 0, 30);
        AppHarness.User bob = user();
        write("bob says hi");
        signUp("Ann", 1, 25);
        write("ann says hi");
        SendMessageDialog d = message("bob says hi", "hello Bob");
        assertEquals(String.format(top().getString(R.string.point_remaining), "100"), d.myPointView.getText().toString());
        assertEquals(String.format(top().getString(R.string.sendmsg_notice), 10), d.noticeView.getText().toString());
        assertTrue(toast().contains(top().getString(R.string.sendmsg_send_ok)));
        assertEquals(90, Statics.points);
        logIn(bob);
        waitFor(() -> item("ann says hi") != null);
        for (int i = 0; i < 10; i++) message("ann says hi", "hello Ann " + i);
        assertEquals(0, Statics.points);
        message("ann says hi", "one more");
        dialog().okButton.performClick(); // the no-points prompt
        screen(billing_activity.class);
    }
}
