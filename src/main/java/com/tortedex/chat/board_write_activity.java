/*
 * Lets the user write a board post, optionally with a photo picked from the gallery, taken with
 * the camera, or reused from the stored board photo in Statics.boardPhoto. The send button either
 * uploads a locally picked bitmap with ImageUploadTask or calls submitPost directly. Both
 * background tasks report back through the same WriteHandler, which chains an upload success into
 * submitPost and finishes with RESULT_OK once the post succeeds. selectedBitmap, imageUrl and
 * hasRemoteImage record which photo the preview shows and which one will be sent. Request codes
 * 100 (gallery) and 101 (camera) carry a photo request from the permission check through to
 * onActivityResult.
 */
package com.tortedex.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.chat.ui.ImageUploadTask;
import app.chat.ui.RequestTask;

public class board_write_activity extends Activity {

    /**
     * Receives the results of both ImageUploadTask and RequestTask; it is created in onCreate,
     * before any button can start a task.
     */
    public WriteHandler handler;

    public ImageView photoView;
    public EditText contentInput;
    /**
     * A decoded local photo that has not been uploaded yet; when it is non-null, sending uploads
     * it first. It is recycled whenever it is replaced or cleared.
     */
    public Bitmap selectedBitmap;
    /**
     * Photo name sent with the post; an empty string means the post has no photo.
     */
    public String imageUrl;
    /**
     * True only while the preview shows the stored board photo rather than a local pick.
     */
    public boolean hasRemoteImage = false;
    // Set by board_write_subject_activity; the post then carries the chosen subject's position.
    public Spinner subjectSpinner;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.board_write_activity);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.abe_custom_title);
        ((TextView) findViewById(R.id.txtTitle)).setText(getResources().getString(R.string.boardwrite_title));

        // The age and the sex-based colour both feed the nickname label shown above the input.
        int nTime = Statics.age;
        int nColor = Statics.getColorByIndex(this, Statics.sex);
        TextView txtNickName = (TextView) findViewById(R.id.txtBoardWriteNickName);
        txtNickName.setText(Statics.formatNameWithSexAge(this, Statics.nickName, Statics.sex, nTime));
        txtNickName.setTextColor(nColor);

        contentInput = (EditText) findViewById(R.id.editBoardWrite);
        ((Button) findViewById(R.id.btnBoardWritePhoto)).setOnClickListener(photoClickListener);
        ((Button) findViewById(R.id.btnBoardWriteCamera)).setOnClickListener(cameraClickListener);
        ((Button) findViewById(R.id.btnBoardWriteSend)).setOnClickListener(sendClickListener);
        ((Button) findViewById(R.id.btnBoardWriteReUse)).setOnClickListener(reuseClickListener);

        handler = new WriteHandler();

        photoView = (ImageView) findViewById(R.id.imgBoardWrite);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the preview opens the full-size viewer only when it shows a stored board
                // photo that no local pick has replaced.
                if (!hasRemoteImage || selectedBitmap != null) return;
                if (Statics.boardPhoto.length() <= 0) return;

                Intent intent = new Intent(v.getContext(), picture_activity.class);
                intent.putExtra(Staticskw.chatCode294, Statics.boardPhoto);
                intent.putExtra(Staticskw.chatCode309, Staticskw.chatCode295);
                intent.putExtra(Staticskw.chatCode310, photoView.getWidth());
                intent.putExtra(Staticskw.chatCode311, photoView.getHeight());
                startActivity(intent);
            }
        });
        // Restores any saved draft text into the input.
        if (Statics.boardDraft != null) {
            contentInput.setText(Statics.boardDraft);
        }

        // Start with an empty preview
        RequestManager requestManager = Glide.with(this);
        RequestBuilder<Drawable> requestBuilder = requestManager.asDrawable();
        requestBuilder.load("");
        requestBuilder.apply(new RequestOptions().centerCrop());
        requestBuilder.into(photoView);
        // Replaces the empty preview with the stored board photo at once, if there is one.
        loadPreview(true);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // An empty userId means the session state is gone, so the screen is closed instead of
        // letting a post go out without credentials.
        if (Statics.userId.length() <= 0) {
            Statics.showToast(this, getResources().getString(R.string.re_start));
            finish();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Paired with stopTimers in onStop, so the main timers run only while this screen is
        // visible.
        main_activity.startTimers();
    }

    @Override
    public final void onStop() {
        super.onStop();
        main_activity.stopTimers();
    }

    public final class WriteHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            // Results that arrive after finish() are dropped, so no toast or dialog appears on a
            // closing screen.
            if (isFinishing()) return;
            // Every task shows a progress dialog before it starts, so each reply dismisses it
            // first.
            Statics.dismissProgressDialog();

            Bundle bundle = msg.getData();
            String mode = bundle.getString(Staticskw.chatCode202);
            // A message with an empty mode is ignored.
            if (mode.length() == 0) return;

            String errMsg;
            // Upload reply: two marker values become error toasts; any other value is taken as the
            // uploaded photo name and is posted straight away.
            if (mode.equals(Staticskw.chatCode209)) {
                String url = bundle.getString(Staticskw.chatCode287);
                if (url.equals(Staticskw.chatCode225)) {
                    errMsg = getResources().getString(R.string.boardwrite_err_photo);
                } else if (url.equals("outofmemory")) {
                    errMsg = getResources().getString(R.string.boardwrite_err_photo_size);
                } else {
                    // The dialog was dismissed above, so it is shown again for the post request
                    // that follows.
                    Statics.showProgressDialog(board_write_activity.this,
                            getResources().getString(R.string.wait_sending));
                    // The new name becomes the stored board photo unless the stored value is
                    // "GONE", and it is always used for this post.
                    if (!Statics.boardPhoto.equals("GONE")) {
                        Statics.boardPhoto = url;
                    }
                    imageUrl = url;
                    submitPost();
                    return;
                }
            } else if (mode.equals(Staticskw.chatCode375)) {
                // Post reply: only the success marker closes the screen with RESULT_OK; any other
                // value shows the failure toast.
                String final_result = bundle.getString(Staticskw.chatCode287);
                if (final_result.equals(Staticskw.chatCode327)) {
                    Statics.showToast(board_write_activity.this,
                            getResources().getString(R.string.boardwrite_sent_ok));
                    setResult(RESULT_OK);
                    finish();
                    return;
                } else {
                    errMsg = getResources().getString(R.string.boardwrite_sent_fail);
                }
            } else if (mode.equals(Staticskw.chatCode273)) {
                // Points update with no toast; a non-numeric value would make parseInt throw.
                Statics.points = Integer.parseInt(bundle.getString(Staticskw.chatCode287));
                return;
            } else if (mode.equals(Staticskw.chatCode203)) {
                // Server error text is shown as is, except one marker value, which is swapped for
                // the login prompt.
                errMsg = bundle.getString(Staticskw.chatCode287);
                if (errMsg.equals(Staticskw.chatCode288)) {
                    errMsg = getResources().getString(R.string.main_toast_login);
                }
            } else {
                return;
            }
            // Every error branch above falls through to this single toast.
            Statics.showToast(board_write_activity.this, errMsg);
        }
    }

    public final View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // Request code 100 leads, once permissions are granted, to the gallery pick; the
            // camera button uses 101.
            Statics.checkPermissions(board_write_activity.this, 100);
        }
    };

    public final View.OnClickListener cameraClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            Statics.checkPermissions(board_write_activity.this, 101);
        }
    };

    public final View.OnClickListener reuseClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // Works as a toggle. When imageUrl is empty, loadPreview(true) shows the stored board
            // photo; when it holds a name, loadPreview(false) clears the preview and imageUrl.
            loadPreview(imageUrl.isEmpty());
        }
    };

    /**
     * Always drops the local bitmap and resets imageUrl. With reuse true and a non-empty
     * boardPhoto, it loads imageServerUrl + chatCode295 + "/" + boardPhoto. Otherwise it blanks
     * the preview. hasRemoteImage ends up true only in the first case.
     */
    public final void loadPreview(boolean reuse) {
        if (selectedBitmap != null) {
            selectedBitmap.recycle();
            selectedBitmap = null;
        }
        imageUrl = "";
        hasRemoteImage = reuse;
        if (reuse && Statics.boardPhoto.length() > 0) {
            imageUrl = Statics.boardPhoto;
            RequestManager requestManager = Glide.with(this);
            RequestBuilder<Drawable> requestBuilder = requestManager.asDrawable();
            requestBuilder.load(Statics.imageServerUrl + Staticskw.chatCode295 + "/" + Statics.boardPhoto);
            requestBuilder.apply(new RequestOptions().centerCrop());
            requestBuilder.into(photoView);
        } else {
            // reuse may have been true while boardPhoto was empty, so the flag is forced back to
            // false.
            hasRemoteImage = false;
            RequestManager requestManager = Glide.with(this);
            RequestBuilder<Drawable> requestBuilder = requestManager.asDrawable();
            requestBuilder.load("");
            requestBuilder.apply(new RequestOptions().centerCrop());
            requestBuilder.into(photoView);
        }
    }

    public final View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            String content = contentInput.getText().toString();
            // The text is checked before the dialog is shown, so an empty post never leaves a
            // spinner on screen.
            if (content.length() <= 0) {
                Statics.showToast(v.getContext(), getResources().getString(R.string.boardwrite_input_talk));
                return;
            }
            Statics.showProgressDialog(v.getContext(), getResources().getString(R.string.wait_sending));
            if (selectedBitmap != null) {
                // submitPost is not called here; the handler calls it once the upload returns a
                // name.
                new ImageUploadTask(handler, Statics.imageServerUrl + Staticsu.endpoint107, selectedBitmap).start();
            } else {
                imageUrl = "";
                // The stored photo is attached only if the preview still shows it and its name is
                // neither empty nor "GONE".
                if (hasRemoteImage && Statics.boardPhoto.length() > 0 && !Statics.boardPhoto.equals("GONE")) {
                    imageUrl = Statics.boardPhoto;
                }
                submitPost();
            }
        }
    };

    public final void submitPost() {
        String content = contentInput.getText().toString();
        // Checked again because the handler can also reach this method after an upload.
        if (content.length() <= 0) {
            Statics.showToast(this, getResources().getString(R.string.boardwrite_input_talk));
            return;
        }
        String encodedName = null;
        String encodedContent = null;
        try {
            encodedName = URLEncoder.encode(Statics.nickName, Staticskw.chatCode392);
            encodedContent = URLEncoder.encode(content, Staticskw.chatCode392);
            URLEncoder.encode("aaaaa", Staticskw.chatCode392);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Both encoded values are needed; if encoding fails, no request is sent.
        if (encodedName == null || encodedContent == null) return;

        RequestTask task = new RequestTask(handler, Statics.serverUrl + Staticsu.endpoint122);
        task.addParam(Staticskw.chatCode212, Statics.userId);
        task.addParam(Staticskw.chatCode213, Statics.userToken);
        task.addParam(Staticskw.chatCode215, String.valueOf(Statics.sex));
        task.addParam(Staticskw.chatCode216, String.valueOf(Statics.age));
        task.addParam(Staticskw.chatCode270, encodedName);
        task.addParam(Staticskw.chatCode221, encodedContent);
        // An empty imageUrl means no photo, so the no-photo value is sent.
        if (imageUrl.isEmpty()) {
            task.addParam(Staticskw.chatCode321, Staticskw.chatCode308);
        } else {
            task.addParam(Staticskw.chatCode321, imageUrl);
        }
        task.addParam(Staticskw.chatCode275, Statics.loginType);
        task.addParam(Staticskw.chatCode223, String.valueOf(Statics.latitude));
        task.addParam(Staticskw.chatCode224, String.valueOf(Statics.longitude));
        // The subject position is sent only when a spinner has been attached.
        if (subjectSpinner != null) task.addParam(Staticskw.chatCode371, String.valueOf(subjectSpinner.getSelectedItemPosition()));
        task.start();
    }

    @Override
    public final void onDestroy() {
        // Frees a pending local photo that was never sent.
        if (selectedBitmap != null) {
            selectedBitmap.recycle();
            selectedBitmap = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int cnt = 0;
        // The action goes ahead only when every requested permission is granted. An empty result
        // array, which Android delivers when the request is interrupted, also passes, because 0
        // equals 0.
        for (int i = 0; i < permissions.length; i++) if (grantResults[i] == PackageManager.PERMISSION_GRANTED) cnt++;
        if (cnt == permissions.length) {
            if (requestCode == 100) {
                Statics.startImagePick(this, requestCode);
            } else if (requestCode == 101) {
                Statics.startCameraCapture(this, requestCode);
            }
        }
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch-down outside the focused text input hides the keyboard and removes focus from
        // the input.
        if(ev.getAction()==MotionEvent.ACTION_DOWN) {
            View v=contentInput;
            if(v!=null&&v.isFocused()) {
                Rect outRect=new Rect();
                v.getGlobalVisibleRect(outRect);
                // Raw screen coordinates are compared with the input's visible rectangle in screen
                // coordinates.
                if(!outRect.contains((int)ev.getRawX(),(int)ev.getRawY())) {
                    ((InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
                    contentInput.clearFocus();
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Camera results are read from the shared capture file on RESULT_OK, while
        // gallery results need RESULT_OK and a data URI.
        if (requestCode != 100 && requestCode != 101) return;
        Uri imageUri = null;
        // The camera writes to the shared capture file, so its URI comes from that file rather
        // than from the result intent.
        if (requestCode == 101 && resultCode == RESULT_OK && Statics.cameraImageFile != null) {
            imageUri = Uri.fromFile(Statics.cameraImageFile);
        }
        if (requestCode == 100 && resultCode == RESULT_OK && intent != null) {
            imageUri = intent.getData();
        }
        // A cancelled pick or a missing URI leaves the current preview and photo state unchanged.
        if (imageUri == null) return;
        try {
            // The previous local photo is recycled before the new one is decoded, so only one
            // bitmap is held at a time.
            if (selectedBitmap != null) {
                selectedBitmap.recycle();
                selectedBitmap = null;
            }
            selectedBitmap = Statics.loadOrientedBitmap(this, imageUri);
            // A null decode is reported with the same memory error as an exception.
            if (selectedBitmap == null) {
                Statics.showToast(this, getResources().getString(R.string.err_photo_mem));
                return;
            }
            RequestManager requestManager = Glide.with(this);
            RequestBuilder<Drawable> requestBuilder = requestManager.asDrawable();
            requestBuilder.load(selectedBitmap);
            requestBuilder.apply(new RequestOptions().centerCrop());
            requestBuilder.into(photoView);
            // A local pick overrides the stored photo: tapping the preview no longer opens the
            // viewer, and sending uploads this bitmap.
            hasRemoteImage = false;
        } catch (Exception e) {
            e.printStackTrace();
            Statics.showToast(this, getResources().getString(R.string.err_photo_mem));
        }
    }
}
