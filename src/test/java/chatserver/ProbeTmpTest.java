package chatserver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import com.tortedex.chat.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ProbeTmpTest {
    static void idle() throws Exception {
        for (int i = 0; i < 30; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
    }

    String[] signUp(String nick, boolean male) throws Exception {
        Statics.valueT = ""; Statics.valueV = ""; Statics.valueW = ""; Statics.valueX = ""; Statics.valueY = -1;
        ActivityController<profile_activity> c = Robolectric.buildActivity(profile_activity.class).setup();
        profile_activity p = c.get();
        p.nickInput.setText(nick);
        (male ? p.maleRadio : p.femaleRadio).setChecked(true);
        p.ageInput.setText("30");
        p.findViewById(R.id.btnProfileSave).performClick();
        idle();
        System.out.println("PROBE signup " + nick + " -> " + Statics.valueV + " " + Statics.valueW + " token " + Statics.valueT + " finishing=" + p.isFinishing());
        return new String[]{Statics.valueV, Statics.valueW, Statics.valueT};
    }

    @Test
    public void run() throws Exception {
        ChatServer server = ChatServer.start(0);
        System.setProperty("chat.server", server.base);
        Statics.initConfig(RuntimeEnvironment.getApplication());
        System.out.println("PROBE P=" + Statics.encodedPrefKeyP + " K=" + Statics.encodedKeyLowerK);
        String[] a = signUp("Ann", false);
        String[] b = signUp("Bob", true);
        Robolectric.buildActivity(cert_activity.class).setup();
        idle();
        main_activity ma = asUser(a, 37.50);
        System.out.println("PROBE main A valueV=" + Statics.valueV + " frag=" + ma.getSupportFragmentManager().findFragmentById(R.id.fragment_view));
        board_write_activity bw = Robolectric.buildActivity(board_write_activity.class).setup().get();
        bw.contentInput.setText("hello from Ann");
        bw.findViewById(R.id.btnBoardWriteSend).performClick();
        idle();
        System.out.println("PROBE board write finishing=" + bw.isFinishing());
        ma.findViewById(R.id.btnTabNear).performClick();
        idle();
        androidx.fragment.app.Fragment f = ma.getSupportFragmentManager().findFragmentById(R.id.fragment_view);
        System.out.println("PROBE near frag=" + f);
        if (f instanceof AroundFragment) {
            for (Object o : ((AroundFragment) f).listAdapter.items) System.out.println("PROBE near item " + ((app.chat.ui.NearUser) o).nickname + " d=" + ((app.chat.ui.NearUser) o).distance);
        }
        chatting_activity ca = chat(b[0], "Bob");
        ca.inputEdit.setText("hi Bob");
        ca.sendButton.performClick();
        idle();
        System.out.println("PROBE chat A items=" + ca.chatAdapter.items.size());
        ca.finish();

        main_activity mb = asUser(b, 37.51);
        f = mb.getSupportFragmentManager().findFragmentById(R.id.fragment_view);
        if (f instanceof BoardFragment) {
            for (Object o : ((BoardFragment) f).listAdapter.items) System.out.println("PROBE board item " + ((app.chat.ui.BoardItem) o).content + " by " + ((app.chat.ui.BoardItem) o).nickName);
        }
        mb.findViewById(R.id.btnTabMessage).performClick();
        idle();
        f = mb.getSupportFragmentManager().findFragmentById(R.id.fragment_view);
        if (f instanceof MessageFragment) {
            for (Object o : ((MessageFragment) f).adapter.items) System.out.println("PROBE conv " + ((app.chat.ui.MessageItem) o).nickname + " unread=" + ((app.chat.ui.MessageItem) o).unreadCount + " last=" + ((app.chat.ui.MessageItem) o).lastMessage);
        }
        chatting_activity cb = chat(a[0], "Ann");
        System.out.println("PROBE chat B items=" + cb.chatAdapter.items.size());
        for (app.chat.ui.ChatMessageItem it : cb.chatAdapter.items) System.out.println("PROBE  B sees " + it.content);
        java.io.File img = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png");
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(img)) { bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
        cb.onActivityResult(100, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(img)));
        idle();
        System.out.println("PROBE chat B after photo items=" + cb.chatAdapter.items.size());
        for (app.chat.ui.ChatMessageItem it : cb.chatAdapter.items) System.out.println("PROBE  B sees " + it.content);
        cb.finish();
        asUser(a, 37.50);
        chatting_activity ca2 = chat(b[0], "Bob");
        for (app.chat.ui.ChatMessageItem it : ca2.chatAdapter.items) System.out.println("PROBE  A sees " + it.content);
    }

    main_activity asUser(String[] u, double lat) throws Exception {
        Statics.valueT = u[2];
        Statics.valueU = "user" + u[0] + "@example.com";
        ChatDbHelper db = new ChatDbHelper(RuntimeEnvironment.getApplication());
        db.saveSetting(db.keyText5);
        db.close();
        android.location.Location loc = new android.location.Location("gps");
        loc.setLatitude(lat); loc.setLongitude(127.0); loc.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE)).setLastKnownLocation("gps", loc);
        main_activity m = Robolectric.buildActivity(main_activity.class).setup().get();
        idle();
        return m;
    }

    chatting_activity chat(String id, String nick) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), chatting_activity.class);
        i.putExtra(Staticskw.chatCode212, id);
        i.putExtra(Staticskw.chatCode214, nick);
        i.putExtra(Staticskw.chatCode340, 1);
        chatting_activity c = Robolectric.buildActivity(chatting_activity.class, i).setup().get();
        idle();
        return c;
    }
}
