package com.tortedex.chat;

import static com.tortedex.chat.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import app.chat.ui.ImageUploadTask;
import app.chat.ui.RequestTask;
import chatserver.ChatServer;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** J43-J45: Bob's device sends Mina a message through the stand-in server, whose push data the push host hands to fcm_service. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    User bob;
    User mina;

    /** Bob and Mina signed up through the app (each test's server is empty); Mina's app is running. */
    main_activity mina() throws Exception {
        device();
        signUp("Bob", 0, 30);
        bob = user();
        main_activity main = signUp("Mina", 1, 27);
        mina = user();
        return main;
    }

    /** Bob's device sends Mina a message as chatting_activity does (kind 0 text, 1 photo name); the server's push data for it. */
    Map<String, String> bobSends(int kind, String content) throws Exception {
        RequestTask task = new RequestTask(null, Statics.serverUrl + Staticsu.endpoint124);
        task.addParam(Staticskw.chatCode212, bob.id);
        task.addParam(Staticskw.chatCode213, bob.key);
        task.addParam(Staticskw.chatCode301, mina.id);
        task.addParam(Staticskw.chatCode220, String.valueOf(kind));
        task.addParam(Staticskw.chatCode221, URLEncoder.encode(content, Staticskw.chatCode392));
        task.addParam(Staticskw.chatCode302, "chat");
        task.run();
        return ChatServer.started.get(base).push(mina.id);
    }

    /** The push host delivering to Mina's device. */
    static void deliver(Map<String, String> data) {
        Robolectric.setupService(fcm_service.class).onMessageReceived(new RemoteMessage(data));
        settle();
    }

    /** The home key (or the screen going off): the app's screens stop. */
    static void home() {
        top().startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        settle();
    }

    /** A switch of the settings screen (opened from the More tab) flipped, then the home key. */
    static void flip(int id) {
        click(R.id.btnSetting);
        screen(setting_activity.class);
        click(id);
        back();
        home();
    }

    static int badge() {
        int count = -1;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (i.getAction().equals("android.intent.action.BADGE_COUNT_UPDATE")) count = i.getIntExtra("badge_count", -1);
        }
        return count;
    }

    @Test
    public void j43PushShowsInConversationListAndOpenChat() throws Exception {
        main_activity main = mina();
        click(R.id.btnTabMessage);
        waitFor(() -> Statics.progressDialog == null || !Statics.progressDialog.isShowing()); // the list's first load is over
        // A push without its code is dropped.
        Map<String, String> data = bobSends(0, "hello Mina");
        Map<String, String> noCode = new HashMap<>(data);
        noCode.remove(Staticskw.chatSlot20);
        deliver(noCode);
        assertFalse(shows(main).contains("hello Mina"));

        deliver(data);
        // The row of a sender not yet confirmed hides the text until the read-confirm step.
        waitFor(() -> shows(main).contains("Bob") && shows(main).contains(main.getString(R.string.msg_new_msg)));
        ListView list = main.findViewById(R.id.message_list);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        dialog().okButton.performClick(); // the read-confirm step
        chatting_activity chat = screen(chatting_activity.class);
        waitFor(() -> shows(chat).contains("hello Mina"));

        deliver(bobSends(0, "are you there?"));
        waitFor(() -> shows(chat).contains("are you there?"));
        // The push relay's receivers take the app's own broadcasts only.
        int checked = 0;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (!w.intentFilter.hasAction(Statics.pushMessageAction) && !w.intentFilter.hasAction(Statics.messageListAction)) continue;
            assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags & (Context.RECEIVER_EXPORTED | Context.RECEIVER_NOT_EXPORTED));
            checked++;
        }
        assertTrue(checked >= 3);
    }

    @Test
    public void j44ToastNotificationAndBadge() throws Exception {
        main_activity main = mina();
        deliver(bobSends(0, "in the app"));
        StringBuilder toast = new StringBuilder();
        texts(ShadowToast.getLatestToast().getView(), toast);
        assertTrue(toast.toString(), toast.toString().contains("Bob") && toast.toString().contains(main.getString(R.string.msg_new_msg)));
        deliver(bobSends(1, "photo.png")); // nor a photo's preview
        toast.setLength(0);
        texts(ShadowToast.getLatestToast().getView(), toast);
        assertTrue(toast.toString(), toast.toString().contains(main.getString(R.string.msg_new_msg)));

        // Notifications switched off in the settings: none, but the badge counts.
        click(R.id.btnTabEtc);
        flip(R.id.switchSettingNotification);
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        deliver(bobSends(0, "quietly"));
        assertEquals(0, shadowOf(nm).size());
        int count = badge();

        back();
        flip(R.id.switchSettingNotification);
        deliver(bobSends(0, "in the background"));
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("channel_msg", n.getChannelId());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("Bob"));
        assertEquals(main.getString(R.string.msg_new_msg), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(count + 1, badge());

        // Sound switched off: the notification comes on a channel without sound.
        back();
        flip(R.id.switchSettingSound);
        deliver(bobSends(0, "no sound"));
        assertNull(nm.getNotificationChannel(shadowOf(nm).getNotification(0).getChannelId()).getSound());

        n.contentIntent.send(); // the notification tapped
        waitFor(() -> dialog() != null);
        dialog().okButton.performClick();
        assertEquals(bob.id, screen(chatting_activity.class).chatRoomId);
    }

    @Test
    public void j45LockScreenPopup() throws Exception {
        mina();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        home();
        String[] photo = new String[1];
        new ImageUploadTask(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                photo[0] = msg.getData().getString(Staticskw.chatCode287);
            }
        }, Statics.imageServerUrl + Staticsu.endpoint107, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)).run();
        settle();
        deliver(bobSends(1, photo[0]));
        msg_popup_activity popup = screen(msg_popup_activity.class);
        assertTrue(shows(popup).contains("Bob"));
        assertTrue(shows(popup).contains(popup.getString(R.string.msg_new_msg))); // not yet confirmed: no preview
        click(R.id.btnMsgPopupOk);
        assertEquals(bob.id, screen(chatting_activity.class).chatRoomId);

        home();
        deliver(bobSends(1, photo[0]));
        popup = screen(msg_popup_activity.class);
        assertTrue(shows(popup).contains(popup.getString(R.string.msg_picture)));
        click(R.id.btnMsgPopupCancel);
        assertTrue(outside.get(outside.size() - 1).hasCategory(Intent.CATEGORY_HOME));
    }
}
