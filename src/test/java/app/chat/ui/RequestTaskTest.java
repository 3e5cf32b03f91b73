/*
 * Checks how RequestTask reports a failed request to its handler. A local HTTP server answers
 * /fail with status 500, the task runs on its own thread and is joined, and then the main looper
 * is drained so that the handler's message reaches got.
 */
package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;
import com.tortedex.chat.Staticskw;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestTaskTest {
    HttpServer server;
    final ArrayList<Bundle> got = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            got.add(msg.getData());
        }
    };

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which run reads back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fail", ex -> {
            // A length of -1 sends the 500 with no body.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    void run(String path) throws Exception {
        RequestTask task = new RequestTask(handler, "http://127.0.0.1:" + server.getAddress().getPort() + path);
        task.addParam("a", "1");
        task.start();
        task.join();
        // join only waits for the thread; the handler's message stays queued on the main looper
        // until idle() runs it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void failureGivesConnectionErrorMessage() throws Exception {
        run("/fail");
        assertEquals(1, got.size());
        assertEquals(Staticskw.chatCode288, got.get(0).getString(Staticskw.chatCode202));
    }
}
