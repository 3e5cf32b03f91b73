/*
 * Fills the form from the Statics profile on create. On save, a picked photo is first uploaded
 * through ImageUploadTask, then the profile is sent through RequestTask. ProfileHandler drives
 * that sequence: it sends the profile after the upload reply and, on the profile reply, copies the
 * returned fields into Statics and saves the token through ChatDbHelper. All replies reach
 * ProfileHandler on the UI thread, and the progress dialog is shown again between the two
 * requests.
 */
package com.tortedex.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.chat.ui.ChatDbHelper;
import app.chat.ui.ImageUploadTask;
import app.chat.ui.RequestTask;

/**
 * Sign-up and profile editing. The reply carries the login reply's fields plus the session token;
 * RESULT_OK is set only once the user id and key are held. A photo picked from the gallery is
 * uploaded first, as board_write_activity does, and its name goes with the profile.
 */
public class profile_activity extends Activity {

    /**
     * Receives both the upload reply and the profile reply, told apart by action.
     */
    public ProfileHandler handler;

    public EditText nickInput;
    public RadioButton maleRadio;
    public RadioButton femaleRadio;
    public EditText ageInput;
    // Position 0 is the free text (or the default subject), position n the preset index n - 1, as
    // AroundUserView.setSubject reads them.
    public Spinner subjectSpinner;
    /**
     * Opens SubjectEditDialog for a free-text subject.
     */
    public Button subjectButton;
    /**
     * Set only through setSubjectText, which also relabels the button.
     */
    public String subjectText;
    public SubjectEditDialog subjectDialog;
    public ImageView photoView;
    /**
     * The gallery photo awaiting upload; cleared once an upload succeeds, so a retried save does
     * not upload it again.
     */
    public Bitmap selectedBitmap;
    // The uploaded photo's name; empty leaves the server's photo as it is.
    public String photoName = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.profile_activity);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.abe_custom_title);
        ((TextView) findViewById(R.id.txtTitle)).setText(getResources().getString(R.string.etc_profile));

        handler = new ProfileHandler();
        nickInput = (EditText) findViewById(R.id.editProfileNickName);
        maleRadio = (RadioButton) findViewById(R.id.rbProfileMale);
        femaleRadio = (RadioButton) findViewById(R.id.rbProfileFemale);
        ageInput = (EditText) findViewById(R.id.editProfileAge);
        subjectSpinner = (Spinner) findViewById(R.id.spProfileSubject);
        subjectButton = (Button) findViewById(R.id.btnProfileSubject);
        photoView = (ImageView) findViewById(R.id.imgProfilePhoto);
        ((Button) findViewById(R.id.btnProfilePhoto)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 100 ties the permission answer and the picked image back to this
                // screen.
                Statics.checkPermissions(profile_activity.this, 100);
            }
        });

        // Editing starts from the profile held since login; sign-up starts empty.
        nickInput.setText(Statics.nickName);
        // With a sex value other than 0 or 1, both radios stay unchecked and save asks for input.
        maleRadio.setChecked(Statics.sex == 0);
        femaleRadio.setChecked(Statics.sex == 1);
        // Age is filled in only when a user id is held, so sign-up leaves the field empty.
        if (Statics.userId.length() > 0) ageInput.setText(String.valueOf(Statics.age));
        // The spinner keeps the free-text slot at 0, so preset index k sits at k + 1: index 2
        // selects position 3, and index -1 selects position 0. An index past the list leaves the
        // spinner where it is.
        if (Statics.subjectIndex + 1 < subjectSpinner.getCount()) subjectSpinner.setSelection(Statics.subjectIndex + 1);
        setSubjectText(Statics.subjectText);

        subjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subjectDialog = new SubjectEditDialog(profile_activity.this, subjectText);
                subjectDialog.callback = new OkCancelDialog.ButtonListener() {
                    @Override
                    public void onButtonClick(View view) {
                        // Own text replaces the preset choice.
                        if (view.getId() == R.id.btnDlgSubjectOk) {
                            setSubjectText(subjectDialog.contentEditText.getText().toString().trim());
                            // Position 0 makes sendProfile send index -1 along with the text.
                            subjectSpinner.setSelection(0);
                        }
                        // Both buttons close the dialog; Cancel keeps the old text.
                        subjectDialog.dismiss();
                    }
                };
                subjectDialog.show();
            }
        });
        ((Button) findViewById(R.id.btnProfileSave)).setOnClickListener(saveClickListener);
    }

    public final void setSubjectText(String text) {
        subjectText = text;
        // An empty subject shows the edit prompt instead of a blank label; a null text throws
        // here.
        subjectButton.setText(text.length() > 0 ? text : getResources().getString(R.string.profile_subject_edit));
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any denied permission ends here without a message; an empty result array, as on a
        // cancelled request, passes the loop and starts the pick.
        for (int result : grantResults) if (result != PackageManager.PERMISSION_GRANTED) return;
        if (requestCode == 100) Statics.startImagePick(this, requestCode);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful pick for request 100 with a URI goes on; cancelling keeps any earlier
        // choice.
        if (requestCode != 100 || resultCode != RESULT_OK || intent == null || intent.getData() == null) return;
        Bitmap bitmap = Statics.loadOrientedBitmap(this, intent.getData());
        // A null bitmap is reported with the photo-memory toast and keeps the previous choice.
        if (bitmap == null) {
            Statics.showToast(this, getResources().getString(R.string.err_photo_mem));
            return;
        }
        selectedBitmap = bitmap;
        photoView.setImageBitmap(bitmap);
    }

    @Override
    public final void onStart() {
        super.onStart();
        main_activity.startTimers();
    }

    @Override
    public final void onStop() {
        super.onStop();
        main_activity.stopTimers();
    }

    public final View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            String nick = nickInput.getText().toString().trim();
            // Nickname, a gender choice and an age are required; the subject is optional.
            if (nick.length() <= 0 || (!maleRadio.isChecked() && !femaleRadio.isChecked()) || ageInput.length() <= 0) {
                Statics.showToast(v.getContext(), getResources().getString(R.string.profile_input));
                return;
            }
            // The dialog stays up across both requests: ProfileHandler dismisses it on each reply
            // and shows it again before the profile send.
            Statics.showProgressDialog(v.getContext(), getResources().getString(R.string.wait_sending));
            // The picked photo goes first; the handler sends the profile with the name it gets.
            if (selectedBitmap != null) {
                // Uploads go to the image server, not to serverUrl.
                new ImageUploadTask(handler, Statics.imageServerUrl + Staticsu.endpoint107, selectedBitmap).start();
            } else {
                sendProfile();
            }
        }
    };

    public final void sendProfile() {
        // The nickname is read again here, so the upload path sends what the field holds when the
        // upload reply arrives.
        String nick = nickInput.getText().toString().trim();
        String encodedName = null;
        String encodedSubject = null;
        try {
            encodedName = URLEncoder.encode(nick, Staticskw.chatCode392);
            encodedSubject = URLEncoder.encode(subjectText, Staticskw.chatCode392);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // An encoding failure sends nothing.
            return;
        }
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // The session token finds the account when editing; a new one is made without it.
        RequestTask task = new RequestTask(handler, Statics.serverUrl + Staticsu.endpoint153);
        task.addParam(Staticskw.chatCode229, Statics.loginToken.length() > 0 ? Statics.loginToken : Staticskw.chatCode308);
        task.addParam(Staticskw.chatCode270, encodedName);
        // 0 for male and 1 for female, matching the values the form was filled from.
        task.addParam(Staticskw.chatCode215, maleRadio.isChecked() ? "0" : "1");
        // Age is sent as typed; the handler parses the reply's age as an int.
        task.addParam(Staticskw.chatCode216, ageInput.getText().toString());
        // Position minus one: the free-text slot sends -1, and position 3 sends preset index 2.
        task.addParam(Staticskw.chatCode271, String.valueOf(subjectSpinner.getSelectedItemPosition() - 1));
        task.addParam(Staticskw.chatCode272, encodedSubject);
        // A failed RSA encryption sends an empty value instead of stopping the save.
        task.addParam(Staticskw.chatCode232, rsaEncrypt(Statics.accountName));
        task.addParam(Staticskw.chatSlot5, rsaEncrypt(androidId));
        // Only a name taken from a successful upload reply is sent.
        if (photoName.length() > 0) task.addParam(Staticskw.chatCode304, photoName);
        task.start();
    }

    /**
     * URL-safe Base64 of the RSA form, so the value goes into the form as it is; "" if it fails.
     */
    public final String rsaEncrypt(String value) {
        try {
            // NO_WRAP keeps line breaks out of the value, and URL_SAFE swaps + and / for - and _.
            return Base64.encodeToString(Statics.rsaEncryptWithRsaKey(this, value), Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public final class ProfileHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            // Replies after finish are dropped.
            if (isFinishing()) return;
            Statics.dismissProgressDialog();

            Bundle bundle = msg.getData();
            // A failed RequestTask arrives with the connection-error code as its action, which
            // matches no branch, so it only dismisses the dialog.
            String action = bundle.getString(Staticskw.chatCode202);
            // Upload reply: the result is the stored photo name, or one of ImageUploadTask's
            // failure texts.
            if (action.equals(Staticskw.chatCode209)) {
                String url = bundle.getString(Staticskw.chatCode287);
                if (url.equals(Staticskw.chatCode225) || url.equals("outofmemory")) {
                    // On upload failure the bitmap is kept, so the next save tries the upload
                    // again.
                    Statics.showToast(profile_activity.this, getResources().getString(R.string.boardwrite_err_photo));
                    return;
                }
                // With the name kept and the bitmap cleared, a later save, say after a failed
                // profile send, goes straight to sendProfile with the same name.
                photoName = url;
                selectedBitmap = null;
                // Shown again because the dismiss above closed it while the profile request is
                // still to come.
                Statics.showProgressDialog(profile_activity.this, getResources().getString(R.string.wait_sending));
                sendProfile();
            } else if (action.equals(Staticskw.chatCode267)) {
                // Reply fields are copied into the shared Statics profile; a missing numeric field
                // makes parseInt throw.
                Statics.userId = bundle.getString(Staticskw.chatCode268);
                Statics.userToken = bundle.getString(Staticskw.chatCode269);
                Statics.nickName = bundle.getString(Staticskw.chatCode270);
                Statics.sex = Integer.parseInt(bundle.getString(Staticskw.chatCode215));
                Statics.age = Integer.parseInt(bundle.getString(Staticskw.chatCode216));
                Statics.subjectIndex = Integer.parseInt(bundle.getString(Staticskw.chatCode271));
                // The subject defaults to empty, since setSubjectText reads its length on the next
                // visit.
                Statics.subjectText = bundle.getString(Staticskw.chatCode272, "");
                // The token is what main_activity and permission_activity log in with next time.
                Statics.loginToken = bundle.getString(Staticskw.chatCode229);
                // saveSetting is called with the login-token key alone, after Statics.loginToken
                // has been set.
                ChatDbHelper dbHelper = new ChatDbHelper(getBaseContext());
                dbHelper.saveSetting(dbHelper.keyLoginToken);
                dbHelper.close();
                Statics.showToast(profile_activity.this, getResources().getString(R.string.profile_saved));
                setResult(RESULT_OK);
                finish();
            } else if (action.equals(Staticskw.chatCode203)) {
                String errMsg = bundle.getString(Staticskw.chatCode287);
                // A result equal to the connection-error code shows the login message instead of
                // the raw code.
                if (errMsg.equals(Staticskw.chatCode288)) {
                    errMsg = getResources().getString(R.string.main_toast_login);
                }
                Statics.showToast(profile_activity.this, errMsg);
            }
        }
    }
}
