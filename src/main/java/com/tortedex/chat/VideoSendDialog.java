/*
 * Progress dialog that starts an UploadTask thread when shown and then displays the upload's
 * outcome. The upload thread reads filePath and uploadUrl through the static getters and advances
 * progressBar. Its stream checks cancelled, which the cancel button and the back key set. Results
 * come back as messages to the inner ResultHandler: a failure recolours the title and shows a
 * reason, while a success is forwarded to the activity handler and closes the dialog.
 */
package com.tortedex.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class VideoSendDialog extends Dialog implements View.OnClickListener {
    /**
     * Created by the field initialiser before the constructor body runs, so it holds this dialog
     * before the dialog's fields are assigned; it reads them only once run starts.
     */
    public final UploadTask uploadTask = new UploadTask(this);
    public ResultHandler resultHandler;
    public String filePath;
    /**
     * Read by the upload thread's progress stream on every chunk; once it is true, the next write
     * throws and the upload ends.
     */
    public boolean cancelled = false;
    public String uploadUrl;
    // UI elements
    public TextView titleView, messageView;
    public ProgressBar progressBar;
    public Button cancelButton;
    /**
     * Sets the cancel flag only for the cancel button's id, but dismisses the dialog for any view
     * it is given.
     */
    public final OkCancelDialog.ButtonListener cancelListener = new OkCancelDialog.ButtonListener() {
        @Override
        public final void onButtonClick(View v) {
            switch (v.getId()) {
                case R.id.btnDlgSendVideoCancel:
                    cancelled = true;
                    break;
            }
            dismiss();
        }

    };
    public Context context;
    public Handler activityHandler;
    public VideoSendDialog(Context context, chatting_activity.ChatHandler activityHandler
            , String uploadUrl, String filePath) {
        super(context);
        this.activityHandler = activityHandler;
        this.uploadUrl = uploadUrl;
        this.filePath = filePath;
        this.context = context;

        // requestWindowFeature must run before setContentView, or the platform rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView (R.layout.video_send_dialog);
        View v = this.getWindow().getDecorView();
        v.setBackgroundResource (android.R.color.transparent);
        // Do not cancel on touch outside the dialog area
        setCanceledOnTouchOutside(false);

        // titleView must be found before any setTitle call, because both setTitle overrides write
        // to it.
        titleView = (TextView) findViewById (R.id.txtDlgSendVideoTitle);
        messageView = (TextView) findViewById (R.id.txtDlgSendVideoMessage);

        cancelButton = (Button) findViewById (R.id.btnDlgSendVideoCancel);
        cancelButton.setOnClickListener (this);

        progressBar = (ProgressBar) findViewById (R.id.barDlgSendVideoProgressBar);
        progressBar.setIndeterminate (false);

        // Handler() binds to the Looper of the thread that creates it, so results sent from the
        // upload thread are handled on the thread that built the dialog.
        resultHandler = new ResultHandler ();

        // Default title
        setTitle (R.string.video_send_title);
        messageView.setVisibility (TextView.GONE);
    }

    /**
     * Static accessors through which the upload thread reads this dialog's path, handler and URL.
     */
    public static String getFilePath(VideoSendDialog dialog) {
        return dialog.filePath;
    }

    public static ResultHandler getResultHandler(VideoSendDialog dialog) {
        return dialog.resultHandler;
    }

    public static String getUploadUrl(VideoSendDialog dialog) {
        return dialog.uploadUrl;
    }

    /**
     * Looks the text up by resource id and makes the hidden message area visible; the scrolling
     * movement lets long text scroll inside the view.
     */
    public final void showMessage (int id) {
        messageView.setVisibility (TextView.VISIBLE);
        Resources res = context.getResources();
        String message = res.getString(id);
        messageView.setText (message);
        // Scroll long messages
        messageView.setMovementMethod (ScrollingMovementMethod.getInstance());
    }

    @Override
    public final void onBackPressed() {
        // super.onBackPressed closes the dialog. The listener call then passes the cancel button,
        // whose id matches, so the cancel flag is raised and the dialog is dismissed again.
        super.onBackPressed();
        cancelListener.onButtonClick(cancelButton);
    }

    @Override
    public final void onClick (View v) {
        cancelListener.onButtonClick(v);
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Start the upload immediately at the start of this dialog
        Thread uploadThread = new Thread (uploadTask);
        // The upload runs on its own thread so the network call stays off the thread that draws
        // the dialog; it reports back only through resultHandler.
        uploadThread.start();

    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void setTitle (int titleId) {
        super.setTitle (titleId);
        Resources res = context.getResources();
        String title = res.getString (titleId);
        titleView.setText (title);
    }
    @Override
    public final void setTitle (CharSequence title) {
        super.setTitle (title);
        titleView.setText (title);
        // An empty title hides the title view; a later non-empty title does not make it visible
        // again.
        if (title.length() <= 0) {
            titleView.setVisibility (TextView.GONE);
        }
    }
    /**
     * Receives the results of the upload thread and updates the dialog.
     */
    public final class ResultHandler extends Handler {
        @Override
        public final void handleMessage (Message msg) {
            // Retrieve data from the Bundle
            Bundle data = msg.getData();
            String cmd = data.getString (Staticskw.chatCode202);
            // An empty command is dropped without touching the UI.
            if (cmd.length() == 0) {
                // Empty command, something must be wrong
                return;
            }

            // If video upload failed event
            if (cmd.equals("video_fail")) {
                String reason = data.getString (Staticskw.chatCode287);
                // Diplay type of failure
                int colorBad = context.getResources().getColor (R.color.color_text_bad);
                titleView.setTextColor (colorBad);
                setTitle (R.string.video_send_fail);
                // Reasons come from parseResponse's element text or from run's fixed codes;
                // anything other than format_err and too_big shows the generic error.
                if (reason.equals("format_err")) {
                    showMessage(R.string.video_err_format );
                } else if (reason.equals("too_big")) {
                    Resources res = context.getResources();
                    String format = res.getString (R.string.video_err_too_big);
                    // Display the maximum file size setting
                    String size = Statics.formatFileSize(Statics.maxVideoSizeMb * 1024 * 1024);
                    // The format string gets the limit after it is converted from MB to bytes for
                    // formatFileSize, so a limit of 10 is formatted from 10485760 bytes.
                    String message = String.format(format, size);
                    messageView.setVisibility(TextView.VISIBLE);
                    messageView.setText(message);
                    messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
                } else {
                    showMessage(R.string.err_unknown );
                }
            } else if (cmd.equals(Staticskw.chatCode226)) {
                // On success the payload is put into a fresh bundle under the same keys and sent
                // to the activity, then the dialog closes; the cancel flag is left unset.
                String vid = data.getString (Staticskw.chatCode287);

                // Pass the result on to the activity
                Message msg1 = activityHandler.obtainMessage();

                Bundle bun = new Bundle();
                bun.putString(Staticskw.chatCode202, Staticskw.chatCode226);
                bun.putString(Staticskw.chatCode287, vid);
                msg1.setData(bun);
                activityHandler.sendMessage(msg1);
                VideoSendDialog.this.dismiss ();
            }
        }
    };
}
