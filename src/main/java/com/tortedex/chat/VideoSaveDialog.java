/*
 * Shows a dialog that checks with the server whether a chat video may be saved, shows its size and
 * price, and on confirmation copies it to device storage. onStart runs fetchSizeTask on a new
 * thread, which reads the content length and sends a "video_save" request that carries the
 * handler. SaveResultHandler turns an "OK" reply into saveState 1 and relabels the cancel button
 * as Save. A click in that state starts mediaStoreSaveTask on API 29 and later, or downloadTask
 * below that. Both worker threads report their results through handler messages keyed by
 * Staticskw.chatCode202, and both poll saveState so that a cancel or back press stops the copy
 * loop.
 */
package com.tortedex.chat;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import app.chat.ui.GalleryScanner;
import app.chat.ui.RequestTask;

public final class VideoSaveDialog extends Dialog {
    public Context context;

    public TextView titleView, messageView, noticeView;
    public Button cancelButton;
    public ProgressBar progressBar;

    /**
     * Created in the constructor with the no-argument Handler constructor, so it is bound to the
     * looper of the thread that built the dialog. Messages posted from the worker threads are
     * handled on that thread.
     */
    public SaveResultHandler handler;

    public String videoUrl, savePath;
    /**
     * videoSize holds the byte length read by fetchSizeTask. It stays 0 until then, and it is 0 or
     * negative when the length could not be read. getCostText uses it, and it is sent as
     * "video_size".
     */
    public int videoSize = 0, videoId;

    /**
     * The only moves are 0 to 1 on an "OK" reply and 1 to 2 on the Save click. Any other click, a
     * back press, or cancelling from state 0 or 2 sets 4, which is the flag the copy loops test.
     */
    public int saveState = 0;  //0=not_init, 1=can_save, 2=saving, 4=stop_saving

    public VideoSaveDialog(int videoId, Context context, String videoUrl, String savePath) {
        super(context);

        this.videoUrl = videoUrl;
        this.savePath = savePath;
        this.videoId = videoId;
        this.context = context;

        // Android requires requestWindowFeature to be called before setContentView. The title is
        // therefore shown in titleView rather than in the window title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.video_save_dialog);
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        // A touch outside the dialog cannot close it, so the only ways out are the button, the
        // back key and the handler's own dismiss calls.
        setCanceledOnTouchOutside(false);

        titleView = (TextView) findViewById(R.id.txtDlgSaveVideoTitle);
        messageView = (TextView) findViewById(R.id.txtDlgSaveVideoMessage);
        noticeView = (TextView) findViewById(R.id.txtDlgSaveVideoNotice);

        cancelButton = (Button) findViewById(R.id.btnDlgSaveVideoCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View e) {
                // The click is passed on to cancelClickListener, where the same button either
                // starts the save or cancels, depending on saveState.
                cancelClickListener.onButtonClick(e);
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.barDlgSaveVideoProgressBar);
        // The bar is determinate because the copy loops set a per-mille value computed from the
        // bytes copied.
        progressBar.setIndeterminate(false);

        handler = new SaveResultHandler();

        // This must come after titleView is assigned, because the setTitle override writes into
        // titleView.
        setTitle(R.string.video_save_ready);
        messageView.setVisibility(View.GONE);

        // Builds one line per paid tier, in the order large, medium, small. A tier whose cost is 0
        // or less gets no line.
        String costMessage = "";
        if (Statics.videoCostLarge > 0)
            costMessage += String.format(
                this.context.getResources().getString(R.string.video_save_size_cost),
                Statics.integerFormat.format(Statics.videoSizeLarge),
                formatCost(Statics.videoCostLarge)
            );

        if (Statics.videoCostMedium > 0)
            costMessage += String.format(
                this.context.getResources().getString(R.string.video_save_size_cost),
                Statics.integerFormat.format(Statics.videoSizeMedium),
                formatCost(Statics.videoCostMedium)
            );

        if (Statics.videoCostSmall > 0)
            costMessage += String.format(
                this.context.getResources().getString(R.string.video_save_size_cost),
                Statics.integerFormat.format(Statics.videoSizeSmall),
                formatCost(Statics.videoCostSmall)
            );

        // The free line is always appended and quotes videoSizeSmall, which is the same threshold
        // below which getCostText reports the video as free.
        costMessage += String.format(
            this.context.getResources().getString(R.string.video_save_size_free),
            Statics.integerFormat.format(Statics.videoSizeSmall)
        );

        noticeView.setText(costMessage);

        cancelButton.setText(R.string.button_cancel);
    }

    /**
     * Returns the point-price string when cost is above zero, and the "free" string when cost is
     * zero or negative. The constructor only calls it with positive costs.
     */
    public final String formatCost(int cost) {
        String result = "";

        if (cost > 0)
            result = String.format(
                context.getResources().getString(R.string.bill_point_2),
                Statics.integerFormat.format(cost)
            );
        else
            result = context.getResources().getString(R.string.video_cost_free);

        return result;
    }

    /**
     * Reveals the message view, which starts out hidden, and makes it scroll so that long texts
     * still fit in the dialog.
     */
    public final void showMessage(int resId) {
        this.messageView.setVisibility(View.VISIBLE);
        this.messageView.setText(this.context.getResources().getString(resId));
        this.messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        // Setting saveState to 4 makes a running copy loop stop at its next chunk and keeps the
        // worker from posting a "failed" message.
        this.saveState = 4;
        this.dismiss();
    }

    /**
     * Copies the video with a plain file write for API levels below 29. It writes to a temporary
     * file and renames it to savePath only after every byte has arrived.
     */
    public final Runnable downloadTask = new Runnable() {
        @Override
        public final void run() {
            String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString(Staticskw.chatCode202, "failed");
                bundle.putString(Staticskw.chatCode287, "no_storage");
                msg.setData(bundle);
                handler.sendMessage(msg);
                return;
            }

            boolean completed = false;
            InputStream input = null;
            OutputStream output = null;
            int fileSize;
            long freeSpace;
            // For a savePath of "/dir/v.mp4", the data goes to "/dir/v.mp4_tmp" until the copy is
            // complete.
            String tmpPath = savePath + "_tmp";
            File tmpFile = new File(tmpPath);
            File dstFile = new File(savePath);

            // Leftovers from an earlier attempt are removed first, so a stale target cannot be
            // taken for the new download.
            tmpFile.delete();
            dstFile.delete();

            try {
                URL url = new URL(videoUrl);
                URLConnection connection = url.openConnection();
                connection.connect();

                fileSize = connection.getContentLength();
                // Free space is measured on the directory part of savePath. A path with no slash
                // leaves freeSpace at 0, so any positive length fails the check below.
                int idx = savePath.lastIndexOf("/");
                if (idx != -1) {
                    String dir = savePath.substring(0, idx);
                    freeSpace = new File(dir).getFreeSpace();
                }
                else
                    freeSpace = 0;

                if (fileSize > freeSpace) {
                    Message msg = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putString(Staticskw.chatCode202, "failed");
                    bundle.putString(Staticskw.chatCode287, "not_enough_storage");
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                    return;
                }

                input = new BufferedInputStream(connection.getInputStream());
                output = new FileOutputStream(tmpPath);

                // The buffer is 1 MiB, so progress and the stop flag are checked about once per
                // read of up to that size.
                byte data[] = new byte[1024 * 1024];
                int count;
                int totalBytesRead = 0;

                // saveState is tested before each read. Because of short-circuit evaluation, no
                // further bytes are read once a stop has been requested.
                while (saveState != 4 && (count = input.read(data)) != -1) {
                    output.write(data, 0, count);

                    totalBytesRead += count;
                    // The value is in thousandths of the length. For example, 5,242,880 bytes read
                    // of 20,971,520 gives 5,242,880,000 / 20,971,520 = 250. The 1000L factor makes
                    // the multiplication long, so it cannot overflow int.
                    progressBar.setProgress((int) ((totalBytesRead * 1000L) / fileSize));

                    // completed turns true only when the byte count reaches the advertised length,
                    // so a stopped or truncated stream leaves it false.
                    if (totalBytesRead >= fileSize)
                        completed = true;
                }

                output.flush();
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // The streams are closed here, outside the try, so that they are also released when an
            // exception skipped the rest of the copy.
            if (output != null) {
                try {
                    output.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (completed) {
                completed = false;

                if (context != null) {
                    // Any file at the target path is removed right before the rename, so the
                    // rename can take its place.
                    dstFile.delete();

                    // If the rename fails, completed stays false and the cleanup below deletes
                    // both files.
                    if (tmpFile.renameTo(dstFile)) {
                        completed = true;

                        // After the file is in place, GalleryScanner is given its path. A
                        // "video_cost" request reports videoSize to the server, and "completed"
                        // tells the handler to open the video.
                        new GalleryScanner(context, savePath);

                        RequestTask worker = new RequestTask(
                            handler,
                            Statics.serverUrl + Staticsu.endpoint139
                        );
                        worker.addParam(Staticskw.chatCode212, Statics.userId);
                        worker.addParam(Staticskw.chatCode213, Statics.userToken);
                        worker.addParam(Staticskw.chatCode202, "video_cost");
                        worker.addParam("video_size", String.valueOf(videoSize));
                        worker.start();

                        Message msg = handler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putString(Staticskw.chatCode202, "completed");
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                }
            }

            // Any unfinished end removes both files. A "failed" message is sent only when the user
            // did not stop the copy, because in that case the dialog has already been dismissed.
            if (!completed) {
                if (context != null) {
                    tmpFile.delete();
                    dstFile.delete();
                }

                if (saveState != 4) {
                    Message msg = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putString(Staticskw.chatCode202, "failed");
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Copies the video for API 29 and later through a MediaStore entry under Movies/. The entry is
     * written while pending and is published only when the copy is complete.
     */
    public final Runnable mediaStoreSaveTask = new Runnable() {
        @Override
        public final void run() {
            String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString(Staticskw.chatCode202, "failed");
                bundle.putString(Staticskw.chatCode287, "no_storage");
                msg.setData(bundle);
                handler.sendMessage(msg);
                return;
            }

            boolean completed = false;
            InputStream input = null;
            OutputStream output = null;
            Uri uri = null;
            ParcelFileDescriptor pfd = null;
            int idx = savePath.lastIndexOf("/");
            // The display name is the text after the last slash: "/dir/v.mp4" gives "v.mp4". When
            // there is no slash, idx is -1 and the whole path is used.
            String name = savePath.substring(idx + 1, savePath.length());
            int fileSize;
            long freeSpace;

            try {
                URL url = new URL(videoUrl);
                URLConnection connection = url.openConnection();
                connection.connect();
                fileSize = connection.getContentLength();

                idx = savePath.lastIndexOf("/");
                if (idx != -1) {
                    String dir = savePath.substring(0, idx);
                    freeSpace = new File(dir).getFreeSpace();
                }
                else {
                    freeSpace = 0;
                }

                if (fileSize > freeSpace) {
                    Message msg = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putString(Staticskw.chatCode202, "failed");
                    bundle.putString(Staticskw.chatCode287, "not_enough_storage");
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                    return;
                }

                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.VideoColumns.RELATIVE_PATH, "Movies/");
                values.put(MediaStore.Video.VideoColumns.TITLE, name);
                values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, name);
                values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/*");
                // MediaStore stores DATE_ADDED in seconds and DATE_TAKEN in milliseconds, which is
                // why only the first value is divided by 1000.
                values.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, System.currentTimeMillis());
                // While IS_PENDING is 1, the entry is hidden from other apps, so a partial file is
                // never listed.
                values.put(MediaStore.Video.VideoColumns.IS_PENDING, 1);

                uri = context.getContentResolver().insert(MediaStore.Video.Media.getContentUri("external_primary"), values);
                // The entry's file is opened for writing through a descriptor, and the bytes go
                // straight into the MediaStore file.
                pfd = context.getContentResolver().openFileDescriptor(uri, "w");
                output = new FileOutputStream(pfd.getFileDescriptor());

                input = new BufferedInputStream(connection.getInputStream());
                byte data[] = new byte[1024 * 1024];
                int count;
                int totalBytesRead = 0;
                while (saveState != 4 && (count = input.read(data)) != -1) {
                    output.write(data, 0, count);

                    totalBytesRead += count;
                    progressBar.setProgress((int) ((totalBytesRead * 1000L) / fileSize));

                    if (totalBytesRead >= fileSize)
                        completed = true;
                }

                // The streams and the descriptor are closed before IS_PENDING is cleared, so the
                // data is fully written when the entry becomes visible.
                output.close();
                input.close();
                pfd.close();

                // The values are cleared so the update changes only IS_PENDING and leaves the
                // fields set at insert alone. Only a complete copy is published; any other end
                // removes the entry below.
                values.clear();
                values.put(MediaStore.Video.VideoColumns.IS_PENDING, 0);
                values.put(MediaStore.Video.VideoColumns.IS_PENDING, 0);

                if (completed) context.getContentResolver().update(uri, values, null, null);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // These closes cover the exception path, where the closes inside the try were never
            // reached.
            if (output != null) {
                try {
                    output.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (pfd != null) {
                try {
                    pfd.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A stopped, short or failed copy leaves no entry in the media collection.
            if (!completed && uri != null) context.getContentResolver().delete(uri, null, null);

            // This path has no temporary file to rename, because the data was written directly
            // into the MediaStore entry.
            if (completed) {
                completed = false;

                if (context != null) {
                    completed = true;

                    // As in downloadTask, a successful copy triggers the gallery scan, the
                    // "video_cost" report and the "completed" message, in that order.
                    new GalleryScanner(context, savePath);

                    RequestTask worker = new RequestTask(
                            handler,
                            Statics.serverUrl + Staticsu.endpoint139
                    );
                    worker.addParam(Staticskw.chatCode212, Statics.userId);
                    worker.addParam(Staticskw.chatCode213, Statics.userToken);
                    worker.addParam(Staticskw.chatCode202, "video_cost");
                    worker.addParam("video_size", String.valueOf(videoSize));
                    worker.start();

                    Message msg = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putString(Staticskw.chatCode202, "completed");
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }

            // A "failed" message is sent only when the copy was neither completed nor stopped by
            // the user.
            if (!completed && saveState != 4) {
                Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString(Staticskw.chatCode202, "failed");
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * Maps videoSize to a tier price and formats it the same way formatCost does.
     */
    public final String getCostText() {
        String result = "";

        // Integer division converts bytes to whole MiB, rounding down. For example, 157,286,400
        // bytes gives 150, and 10,485,759 bytes gives 9.
        int size = videoSize / (1024 * 1024);
        int paidCash = 0;

        // Tiers are tested from the largest threshold down, so a video takes the cost of the
        // highest threshold it reaches. Below videoSizeSmall it is free.
        if (size >= Statics.videoSizeLarge)
            paidCash = Statics.videoCostLarge;
        else if (size >= Statics.videoSizeMedium)
            paidCash = Statics.videoCostMedium;
        else if (size >= Statics.videoSizeSmall)
            paidCash = Statics.videoCostSmall;

        if (paidCash > 0) {
            result = String.format(
                    context.getResources().getString(R.string.bill_point_2),
                    Statics.integerFormat.format(paidCash)
            );
        }
        else
            result = context.getResources().getString(R.string.video_cost_free);

        return result;
    }

    /**
     * Runs once the dialog starts. It reads the content length and asks the server whether this
     * video may be saved.
     */
    public final Runnable fetchSizeTask = new Runnable() {
        @Override
        public final void run() {
            videoSize = 0;
            try {
                URL url = new URL(videoUrl);
                URLConnection connection = url.openConnection();
                connection.connect();
                videoSize = connection.getContentLength();
                // Only the length is needed here; the download opens its own connection.
                ((HttpURLConnection) connection).disconnect();
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // URLConnection reports -1 when the length is unknown, and an exception leaves
            // videoSize at 0. Both cases end in a "not_found" failure rather than a request.
            if (videoSize > 0) {
                RequestTask worker = new RequestTask(handler, Statics.serverUrl + Staticsu.endpoint139);
                worker.addParam(Staticskw.chatCode212, Statics.userId);
                worker.addParam(Staticskw.chatCode213, Statics.userToken);
                worker.addParam(Staticskw.chatCode202, "video_save");
                worker.addParam(Staticskw.chatSlot38, String.valueOf(videoId));
                worker.addParam("video_size", String.valueOf(videoSize));
                worker.start();
            }
            else {
                Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString(Staticskw.chatCode202, "failed");
                bundle.putString(Staticskw.chatCode287, "not_found");
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
    };

    @Override
    public final void onStart() {
        super.onStart();
        // Each start of the dialog spawns a new thread to fetch the size.
        new Thread(fetchSizeTask).start();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void setTitle(int titleId) {
        super.setTitle(titleId);
        // The window title is also set, but it is hidden by FEATURE_NO_TITLE, so titleView is what
        // the user sees.
        this.titleView.setText(this.context.getResources().getString(titleId));
    }

    @Override
    public final void setTitle(CharSequence title) {
        super.setTitle(title);
        this.titleView.setText(title);

        // An empty title hides the view, and nothing in this class makes it visible again.
        if (title.length() <= 0)
            this.titleView.setVisibility(View.GONE);
    }

    public final OkCancelDialog.ButtonListener cancelClickListener = new OkCancelDialog.ButtonListener() {
        @Override
        public final void onButtonClick(View e) {
            // The switch holds one case, the save/cancel button. Clicks on any other view do
            // nothing.
            switch(e.getId()) {
                case R.id.btnDlgSaveVideoCancel:
                    // State 1 means the server accepted the save, so this click acts as Save. Any
                    // other state makes the click a cancel, which sets 4 so that a running copy
                    // loop stops.
                    if (saveState == 1) {
                        saveState = 2;

                        setTitle(R.string.video_save_saving);
                        cancelButton.setText(R.string.button_cancel);

                        // API 29 (Android 10) introduced MediaStore RELATIVE_PATH and IS_PENDING,
                        // which mediaStoreSaveTask depends on.
                        if (android.os.Build.VERSION.SDK_INT >= 29)
                            new Thread(mediaStoreSaveTask).start();
                        else
                            new Thread(downloadTask).start();
                    }
                    else {
                        saveState = 4;
                        dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * Receives results from the worker threads and from the RequestTask instances given this
     * handler. It dispatches on the string stored under Staticskw.chatCode202.
     */
    public final class SaveResultHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String result = bundle.getString(Staticskw.chatCode202);

            // An empty result string is ignored.
            if (result.length() == 0)
                return;

            // Statics.handleServiceEvent gets the first look at every result. When it returns
            // true, the message counts as handled and none of the branches below run.
            if (!Statics.handleServiceEvent(context, result, context.getResources().getString(R.string.video_save_title), bundle)) {
                if (result.equals("failed")) {
                    int color;
                    String errCode = bundle.getString(Staticskw.chatCode287);

                    color = context.getResources().getColor(R.color.color_text_bad);
                    titleView.setTextColor(color);
                    setTitle(R.string.video_save_fail);

                    // A failure without an error code still turns the title red and shows the fail
                    // text, but shows no detail message.
                    if (errCode != null) {
                        if (errCode.equals("no_storage"))
                            showMessage(R.string.err_no_storage);
                        else if (errCode.equals("not_enough_storage"))
                            showMessage(R.string.err_not_enough_storage);
                        else if (errCode.equals("not_found"))
                            showMessage(R.string.video_err_not_found);
                        else
                            showMessage(R.string.err_unknown);
                    }
                }
                else if (result.equals("completed")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The file is shared through the FileProvider authority formed from the
                    // package name plus ".FileProvider". Read permission is granted so that the
                    // chosen viewer can open savePath.
                    intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", new File(savePath)), "video/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);

                    dismiss();
                }
                else if (result.equals("video_save")) {
                    int color;
                    String message;
                    String code = bundle.getString(Staticskw.chatCode287);

                    // On "OK", the button is relabeled Save and saveState becomes 1, which is the
                    // state cancelClickListener checks before it starts a copy.
                    if (code.equals("OK")) {
                        saveState = 1;
                        setTitle(R.string.video_save_title);
                        cancelButton.setText(R.string.button_save);

                        message = String.format(
                            context.getResources().getString(R.string.video_cost),
                            Statics.formatFileSize(videoSize),
                            getCostText()
                        );
                        messageView.setVisibility(View.VISIBLE);
                        messageView.setText(message);
                        messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
                    }
                    else {
                        // Besides the message, the no-cash answer also opens a BillingPromptDialog.
                        if (code.equals(Staticskw.chatCode343)) {
                            new BillingPromptDialog(context).show();
                            message = String.format(
                                context.getResources().getString(R.string.video_err_no_cash),
                                Statics.formatFileSize(videoSize),
                                getCostText()
                            );
                            messageView.setVisibility(View.VISIBLE);
                            messageView.setText(message);
                            messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
                        }
                        else if (code.equals("FAIL")) {
                            showMessage(R.string.video_err_date);
                        }
                        else if (code.equals("not_found")) {
                            showMessage(R.string.video_err_not_found);
                        }
                        else {
                            showMessage(R.string.err_unknown);
                        }

                        // Every answer other than "OK" ends with the red fail title, on top of its
                        // own message.
                        color = context.getResources().getColor(R.color.color_text_bad);
                        titleView.setTextColor(color);
                        setTitle(R.string.video_save_fail);
                    }
                }
            }
        }
    }
}
