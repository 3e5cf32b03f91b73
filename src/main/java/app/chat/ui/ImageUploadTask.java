/*
 * Runs on its own thread: the bitmap becomes a multipart form body, RequestTask.post sends it and
 * parses the XML reply, and RequestTask.send hands each reply Bundle to the handler as a Message.
 */
package app.chat.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;

import com.tortedex.chat.Staticskw;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Uploads the bitmap as a JPEG in a multipart form and hands the reply to the handler the way
 * RequestTask does. A failed upload answers the upload failure, a bitmap too big to encode "outofmemory".
 */
public final class ImageUploadTask extends Thread {
    public final Handler handler;
    public final String url;
    public final Bitmap bitmap;

    public ImageUploadTask(Handler handler, String url, Bitmap bitmap) {
        this.handler = handler;
        this.url = url;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        ArrayList<Bundle> replies;
        try {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // Quality 90 of 100; the whole JPEG is held in memory, and an OutOfMemoryError while
            // encoding or buffering is caught below.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            HttpEntity entity = MultipartEntityBuilder.create().addBinaryBody("file", jpeg.toByteArray(), ContentType.create("image/jpeg"), "photo.jpg").build();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The entity is written into a byte array so post can send it as one body, with the
            // content type, boundary included, read from the same entity.
            entity.writeTo(body);
            replies = RequestTask.post(url, entity.getContentType().getValue(), body.toByteArray());
        } catch (OutOfMemoryError e) {
            replies = result("outofmemory");
        } catch (Exception e) {
            e.printStackTrace();
            replies = result(Staticskw.chatCode225);
        }
        RequestTask.send(handler, replies);
    }

    /**
     * Builds a one-element reply shaped like a successful upload: the upload action under the
     * action key and the given text under the result key, so handlers read failures and successes
     * the same way.
     */
    public static ArrayList<Bundle> result(String result) {
        ArrayList<Bundle> replies = new ArrayList<>();
        replies.add(new Bundle());
        replies.get(0).putString(Staticskw.chatCode202, Staticskw.chatCode209);
        replies.get(0).putString(Staticskw.chatCode287, result);
        return replies;
    }
}
