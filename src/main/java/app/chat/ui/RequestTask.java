package app.chat.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tortedex.chat.Staticskw;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Posts the added params to url as a form and hands each <m> of the XML reply to the handler as one
 * Message, in reply order. A failed request gives one Message whose action is the connection error.
 */
public class RequestTask extends Thread {
    public final Handler handler;
    public final String url;
    public final StringBuilder params = new StringBuilder();

    public RequestTask(Handler handler, String url) {
        this.handler = handler;
        this.url = url;
    }

    /**
     * The value is sent as the caller encoded it.
     */
    public void addParam(String name, String value) {
        if (params.length() > 0) params.append('&');
        params.append(name).append('=').append(value);
    }

    @Override
    public void run() {
        ArrayList<Bundle> replies;
        try {
            replies = post(url, "application/x-www-form-urlencoded", params.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            replies = new ArrayList<>();
            replies.add(new Bundle());
            replies.get(0).putString(Staticskw.chatCode202, Staticskw.chatCode288);
        }
        send(handler, replies);
    }

    /**
     * Each <p k=".."> of an <m> goes into its Bundle as a String, or as an int when t="i".
     */
    public static ArrayList<Bundle> post(String url, String contentType, byte[] body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", contentType);
        conn.getOutputStream().write(body);
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + conn.getResponseCode());
        NodeList ms = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(conn.getInputStream()).getElementsByTagName("m");
        ArrayList<Bundle> replies = new ArrayList<>();
        for (int i = 0; i < ms.getLength(); i++) {
            Bundle b = new Bundle();
            NodeList ps = ((Element) ms.item(i)).getElementsByTagName("p");
            for (int j = 0; j < ps.getLength(); j++) {
                Element p = (Element) ps.item(j);
                if (p.getAttribute("t").equals("i")) b.putInt(p.getAttribute("k"), Integer.parseInt(p.getTextContent()));
                else b.putString(p.getAttribute("k"), p.getTextContent());
            }
            replies.add(b);
        }
        return replies;
    }

    /**
     * A null handler gets nothing.
     */
    public static void send(Handler handler, ArrayList<Bundle> replies) {
        if (handler == null) return;
        for (Bundle b : replies) {
            Message msg = handler.obtainMessage();
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }
}
