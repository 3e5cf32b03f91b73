/*
 * Runs one video upload off the UI thread and reports its outcome to the owning VideoSendDialog
 * through that dialog's ResultHandler. run first checks for a file path and a size limit. It then
 * posts the file, the user id and the token as a multipart request wrapped in UploadEntity for
 * progress, and feeds the reply body to parseResponse. parseResponse posts one message when it
 * recognises the reply; when it sends nothing, or the request fails, run posts a generic failure.
 * Each message carries a command string under Staticskw.chatCode202 and a detail string under
 * Staticskw.chatCode287.
 */
package com.tortedex.chat;

import android.os.Bundle;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class UploadTask implements Runnable {

    /**
     * Supplies the file path, the upload URL and the result handler, and owns the cancel flag and
     * the progress bar that UploadEntity's stream uses.
     */
    public final VideoSendDialog dialog;

    public UploadTask(VideoSendDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Parses the XML reply of the upload and posts the result to the dialog's handler.
     * Returns true when a result message was sent, false otherwise.
     */
    public final boolean parseResponse(String xmlResponse) {
        Document doc;
        NodeList nl;
        Element el;

        int len=0;

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Parses the string's bytes in the platform default charset; any parse failure lands
            // in the catch, so the method returns false.
            doc = db.parse(new ByteArrayInputStream(xmlResponse.getBytes()));
            doc.getDocumentElement().normalize();
            // Tags are tried in a fixed order and the first one present wins, so a reply holding
            // both video_fail and chatCode226 elements is reported as video_fail.
            nl = doc.getElementsByTagName ("video_fail");
            len = nl.getLength ();
            if (len > 0) {
                el = (Element) nl.item (0);

                Message msg = dialog.resultHandler.obtainMessage();

                // Prepare to send bundle
                Bundle bun = new Bundle();
                bun.putString(Staticskw.chatCode202, "video_fail");

                // Only the first matching element's text is sent, as the reason the dialog's
                // handler compares with format_err and too_big.
                bun.putString(Staticskw.chatCode287, el.getTextContent());
                msg.setData(bun);
                dialog.resultHandler.sendMessage(msg);
                return true;

            }
            nl = doc.getElementsByTagName (Staticskw.chatCode226);
            len = nl.getLength ();
            if (len > 0) {
                el = (Element) nl.item (0);

                Message msg = dialog.resultHandler.obtainMessage();

                // Prepare to send bundle
                Bundle bun = new Bundle();
                bun.putString(Staticskw.chatCode202, Staticskw.chatCode226);

                // The element text becomes the payload, which the dialog passes on unchanged to
                // the activity handler.
                bun.putString(Staticskw.chatCode287, el.getTextContent());
                msg.setData(bun);
                dialog.resultHandler.sendMessage(msg);
                return true;

            }
            // A chatSlot39 element's content is ignored; it maps to the same generic failure that
            // run sends itself.
            nl = doc.getElementsByTagName (Staticskw.chatSlot39);
            len = nl.getLength ();
            if (len > 0) {
                el = (Element) nl.item (0);

                Message msg = dialog.resultHandler.obtainMessage();

                // Prepare to send bundle
                Bundle bun = new Bundle();
                bun.putString(Staticskw.chatCode202, "video_fail");

                bun.putString(Staticskw.chatCode287, "unknown_err");
                msg.setData(bun);
                dialog.resultHandler.sendMessage(msg);
                return true;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // False when none of the three tags exists or parsing threw, which lets run send its
        // fallback failure.
        return false;
    }

    /**
     * Uses HttpPost with multipart entity
     */
    @Override
    public final void run() {
        HttpClient hc;
        HttpPost post;
        HttpResponse resp = null;
        HttpEntity entityResponse;

        // Without a path no File can be built, so the failure is reported at once and nothing is
        // posted.
        if (VideoSendDialog.getFilePath(dialog) == null) {
            // No file to send, send failure message
            Message msg = VideoSendDialog.getResultHandler(dialog).obtainMessage();
            Bundle dataItems = new Bundle();
            dataItems.putString(Staticskw.chatCode202, "video_fail");
            dataItems.putString(Staticskw.chatCode287, "unknown_err");
            msg.setData(dataItems);
            VideoSendDialog.getResultHandler(dialog).sendMessage(msg);
            return;
        }

        File file = new File (VideoSendDialog.getFilePath(dialog));
        long len = file.length();
        // Counts whole mebibytes by integer division. With maxVideoSizeMb at 10, a file of
        // 10485760 bytes gives 10 and is rejected, while 10485759 bytes gives 9 and is sent.
        if ((len / (1024 * 1024)) >= Statics.maxVideoSizeMb) {
            // Send message to send out failure result
            Message msg = VideoSendDialog.getResultHandler(dialog).obtainMessage();
            Bundle dataItems = new Bundle();
            dataItems.putString(Staticskw.chatCode202, "video_fail");
            dataItems.putString(Staticskw.chatCode287, "too_big");
            msg.setData(dataItems);
            VideoSendDialog.getResultHandler(dialog).sendMessage(msg);
            return;
        }
        hc = new DefaultHttpClient();
        hc.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
        post = new HttpPost(VideoSendDialog.getUploadUrl(dialog));
        post.setHeader ("Connection", "Keep-Alive");
        post.setHeader ("Accept-Charset", Staticskw.chatCode392);
        post.setHeader ("ENCTYPE", "multipart/form-data");
        MultipartEntityBuilder mpb = MultipartEntityBuilder.create();
        mpb.addBinaryBody("file", file);
        mpb.addTextBody (Staticskw.chatCode212, Statics.userId, ContentType.create("text/plain", MIME.UTF8_CHARSET));
        mpb.addTextBody (Staticskw.chatCode213, Statics.userToken, ContentType.create("text/plain", MIME.UTF8_CHARSET));

        HttpEntity entity1 = mpb.build();
        // The file length, not the length of the multipart body, becomes the total the progress
        // stream divides by.
        UploadEntity uploadEntity = new UploadEntity(this, entity1
                , len);
        post.setEntity(uploadEntity);
        try {
            // Network errors and a cancel from the dialog both end up here with resp still null; a
            // cancel arrives as an IOException thrown by the progress stream.
            resp = hc.execute(post);
        }
        catch (ClientProtocolException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // resp stays null when execute threw, which skips parsing and falls through to the generic
        // failure below.
        entityResponse = resp == null ? null : resp.getEntity();
        String returnBody = null;
        if (entityResponse != null) {
            try {
                returnBody = EntityUtils.toString(entityResponse);
                // parseResponse has already posted a recognised reply; the finally block still
                // shuts the connection manager down before the return.
                if (parseResponse(returnBody)) {
                    return;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                hc.getConnectionManager().shutdown();
            }
        }
        // Send message to send out failure result
        Message msg = VideoSendDialog.getResultHandler(dialog).obtainMessage();
        Bundle dataItems = new Bundle();
        dataItems.putString(Staticskw.chatCode202, "video_fail");
        dataItems.putString(Staticskw.chatCode287, "unknown_err");
        msg.setData(dataItems);
        VideoSendDialog.getResultHandler(dialog).sendMessage(msg);
    }
}
