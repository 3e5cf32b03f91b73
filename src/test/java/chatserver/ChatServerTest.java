package chatserver;

import static com.tortedex.chat.Staticskw.*;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import app.chat.ui.RequestTask;
import com.tortedex.chat.Statics;
import com.tortedex.chat.Staticsu;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Two users sign up, see each other nearby, post and read the board, and exchange a message and a photo. */
@RunWith(RobolectricTestRunner.class)
public class ChatServerTest {
    ChatServer server;

    ArrayList<Bundle> post(String script, String... pairs) throws Exception {
        return RequestTask.post(server.base + script, "application/x-www-form-urlencoded", String.join("&", pairs).getBytes("UTF-8"));
    }

    String[] signUp(String nick, String sex, String lat) throws Exception {
        Bundle b = post(Staticsu.endpoint153, chatCode229 + "=" + chatCode308, chatCode270 + "=" + nick, chatCode215 + "=" + sex,
                chatCode216 + "=25", chatCode271 + "=-1", chatCode272 + "=").get(0);
        String[] user = {b.getString(chatCode268), b.getString(chatCode269)};
        post(Staticsu.endpoint101, chatCode212 + "=" + user[0], chatCode213 + "=" + user[1], chatCode223 + "=" + lat, chatCode224 + "=127.0");
        return user;
    }

    @Test
    public void twoUsersMeetPostAndChat() throws Exception {
        server = ChatServer.start(0);
        System.setProperty("chat.server", server.base);
        Statics.initConfig(RuntimeEnvironment.getApplication());
        String[] a = signUp("Ann", "1", "37.50"), b = signUp("Bob", "0", "37.51");
        String ka = chatCode212 + "=" + a[0], kb = chatCode212 + "=" + b[0];

        ArrayList<Bundle> near = post(Staticsu.endpoint121, ka, chatCode213 + "=" + a[1], "list_sex=-1", "list_time=0", chatCode319 + "=0");
        assertEquals("Bob", near.get(0).getString(chatCode270));

        post(Staticsu.endpoint122, kb, chatCode213 + "=" + b[1], chatCode221 + "=hello%20board", chatCode321 + "=" + chatCode308);
        ArrayList<Bundle> board = post(Staticsu.endpoint104, ka, chatCode213 + "=" + a[1], chatCode318 + "=3", chatCode319 + "=0");
        assertEquals("hello board", board.get(0).getString(chatCode221));
        assertEquals(chatCode322, board.get(1).getString(chatCode202));

        ArrayList<Bundle> sent = post(Staticsu.endpoint124, ka, chatCode213 + "=" + a[1], chatCode301 + "=" + b[0], chatCode220 + "=0",
                chatCode221 + "=hi", chatCode302 + "=" + chatSlot14);
        assertEquals(chatCode327, sent.get(1).getString(chatCode287));
        assertEquals("1", post(Staticsu.endpoint117, kb, chatCode213 + "=" + b[1], chatCode319 + "=0").get(0).getString(chatCode282));

        HttpEntity photo = MultipartEntityBuilder.create().addBinaryBody("file", new byte[]{1, 2, 3}, ContentType.create("image/jpeg"), "photo.jpg").build();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        photo.writeTo(body);
        String name = RequestTask.post(server.base + Staticsu.endpoint107, photo.getContentType().getValue(), body.toByteArray()).get(0).getString(chatCode287);
        post(Staticsu.endpoint124, kb, chatCode213 + "=" + b[1], chatCode301 + "=" + a[0], chatCode220 + "=1", chatCode221 + "=" + name, chatCode302 + "=chat");
        ArrayList<Bundle> chat = post(Staticsu.endpoint111, ka, chatCode213 + "=" + a[1], chatCode301 + "=" + b[0], chatCode319 + "=2147483647");
        assertEquals(name, chat.get(1).getString(chatCode221));
        assertEquals(chatCode292, chat.get(2).getString(chatCode202));
        URLConnection download = new URL(server.base + chatCode295 + "/" + name).openConnection();
        assertEquals(3, download.getContentLength());
        server.stop();
    }
}
