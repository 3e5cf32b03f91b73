package app.chat.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tortedex.chat.Staticskw;

import java.net.URL;

/**
 * Fetches the picture at url and hands it to the handler as the picture action with the bitmap. A
 * failed fetch sends an empty action, which only ends the wait.
 */
public final class PictureDownloader extends Thread {
    public final Handler handler;
    public final String url;

    public PictureDownloader(Handler handler, String url) {
        this.handler = handler;
        this.url = url;
    }

    @Override
    public void run() {
        Bundle b = new Bundle();
        b.putString(Staticskw.chatCode202, "");
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(new URL(url).openStream());
            if (bitmap != null) {
                b.putString(Staticskw.chatCode202, Staticskw.chatSlot33);
                b.putParcelable(Staticskw.chatSlot34, bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Message msg = handler.obtainMessage();
        msg.setData(b);
        handler.sendMessage(msg);
    }
}
