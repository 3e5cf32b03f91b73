package com.tortedex.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.ListView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.chat.ui.ChatIndexInfo;

@RunWith(RobolectricTestRunner.class)
public class Issue8TmpSmokeTest {
    static void send(Handler h, String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        Message m = Message.obtain();
        m.setData(b);
        h.handleMessage(m);
    }

    @Test
    public void profile() {
        profile_activity a = Robolectric.buildActivity(profile_activity.class).setup().get();
        ((EditText) a.findViewById(R.id.editProfileNickName)).setText("bob");
        ((RadioButton) a.findViewById(R.id.rbProfileFemale)).setChecked(true);
        ((EditText) a.findViewById(R.id.editProfileAge)).setText("30");
        a.findViewById(R.id.btnProfileSubject).performClick();
        a.subjectDialog.contentEditText.setText("hi there");
        a.subjectDialog.findViewById(R.id.btnDlgSubjectOk).performClick();
        assertEquals("hi there", a.subjectText);
        a.findViewById(R.id.btnProfileSave).performClick();
        assertEquals(3, ((Spinner) a.findViewById(R.id.spProfileSubject)).getCount());
        send(a.handler, Staticskw.chatCode202, Staticskw.chatCode267, Staticskw.chatCode268, "7", Staticskw.chatCode269, "k7",
                Staticskw.chatCode270, "bob", Staticskw.chatCode215, "1", Staticskw.chatCode216, "30", Staticskw.chatCode271, "-1",
                Staticskw.chatCode272, "hi there", Staticskw.chatCode229, "tok");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("tok", Statics.valueT);
        assertTrue(a.isFinishing());
    }

    @Test
    public void cert() throws Exception {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] xml = ("<r><m><p k=\"" + Staticskw.chatCode202 + "\">" + Staticskw.chatCode390 + "</p><p k=\"" + Staticskw.chatCode287 + "\">" + Staticskw.chatCode378 + "</p></m></r>").getBytes("UTF-8");
            System.out.println("CERT PATH " + ex.getRequestURI() + " BODY " + new String(ex.getRequestBody().readAllBytes()));
            ex.sendResponseHeaders(200, xml.length); ex.getResponseBody().write(xml); ex.close();
        });
        server.start();
        Statics.encodedPrefKeyP = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        cert_activity a = Robolectric.buildActivity(cert_activity.class).setup().get();
        for (int i = 0; i < 50 && !a.isFinishing(); i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        server.stop(0);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(Staticskw.chatCode378, shadowOf(a).getResultIntent().getStringExtra(Staticskw.chatCode287));
    }

    @Test
    public void subject() {
        Statics.stringCache = new HashMap<>();
        Statics.stringCache.put("0", "A"); Statics.stringCache.put("1", "B");
        Statics.valueV = "7";
        board_write_subject_activity a = Robolectric.buildActivity(board_write_subject_activity.class).setup().get();
        assertEquals(2, a.subjectSpinner.getCount());
        send(a.handler, Staticskw.chatCode202, Staticskw.chatCode375, Staticskw.chatCode287, Staticskw.chatCode327);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void approve() {
        Statics.stringCache = new HashMap<>();
        Statics.stringCache.put("0", "A"); Statics.stringCache.put("1", "B");
        board_write_approve_activity a = Robolectric.buildActivity(board_write_approve_activity.class).setup().get();
        send(a.handler, Staticskw.chatCode202, "talk_item", Staticskw.chatSlot28, "3", Staticskw.chatCode221, "hello", "approve", "1");
        assertEquals(2, a.adapter.getCount());
        ListView lv = (ListView) a.findViewById(R.id.listApproveTalk);
        shadowOf(lv).populateItems();
        a.findViewById(R.id.btnApproveWrite).performClick();
        new TalkSubmitHandler(a).onApprove(new ChatIndexInfo());
        assertEquals(3, a.adapter.getCount());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        a.adapter.selectedIndex = 3;
        a.findViewById(R.id.btnApproveSend).performClick();
        send(a.handler, Staticskw.chatCode202, Staticskw.chatCode375, Staticskw.chatCode287, Staticskw.chatCode327);
        assertTrue(a.isFinishing());
    }
}
