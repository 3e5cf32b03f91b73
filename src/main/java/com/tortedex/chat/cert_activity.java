/*
 * Sends one certification request on create and waits behind a progress dialog. CertHandler takes
 * the first reply with a non-empty action, sets the result and finishes, so the screen lives for a
 * single round trip.
 */
package com.tortedex.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Window;
import android.widget.TextView;

import app.chat.ui.RequestTask;

/**
 * Identity certification, opened by cert_notice_activity for request 1002. It sends the device and
 * account the way main_activity's certification check does; the certification reply's result goes
 * back as the extra that cert_notice_activity reads. Any other reply ends without RESULT_OK.
 */
public class cert_activity extends Activity {

    public CertHandler handler;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.cert_activity);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.abe_custom_title);
        ((TextView) findViewById(R.id.txtTitle)).setText(getResources().getString(R.string.cert_title));

        handler = new CertHandler();
        // The Android ID is sent twice, plain and run through encryptWithKeyToken.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        RequestTask task = new RequestTask(handler, Statics.serverUrl + Staticsu.endpoint154);
        // Without a session token the fixed fallback constant is sent in its place; loginToken
        // must not be null, since its length is read.
        task.addParam(Staticskw.chatCode229, Statics.loginToken.length() > 0 ? Statics.loginToken : Staticskw.chatCode308);
        task.addParam(Staticskw.chatCode235, Statics.getDeviceIdToken(getBaseContext()));
        task.addParam(Staticskw.chatCode233, androidId);
        task.addParam(Staticskw.chatSlot5, Statics.encryptWithKeyToken(getBaseContext(), androidId));
        // The account name is AES-encrypted with Statics.encryptKey.
        task.addParam(Staticskw.chatCode232, Statics.encryptAes(Statics.accountName, Statics.encryptKey));
        task.start();
        // Shown after the task starts; the handler dismisses it on any reply.
        Statics.showProgressDialog(this, getResources().getString(R.string.wait_wait));
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Paired with stopTimers in onStop, like the other screens.
        main_activity.startTimers();
    }

    @Override
    public final void onStop() {
        super.onStop();
        main_activity.stopTimers();
    }

    public final class CertHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            // Replies after finish are ignored.
            if (isFinishing()) return;
            Statics.dismissProgressDialog();

            Bundle bundle = msg.getData();
            String action = bundle.getString(Staticskw.chatCode202);
            // An empty action leaves the screen open, with the progress dialog already dismissed.
            if (action.length() == 0) return;
            // The result is success, already joined or an error text; cert_notice_activity tells
            // them apart.
            if (action.equals(Staticskw.chatCode390)) {
                // Only the certification action carries a result back; the extra uses the same key
                // as the reply field.
                Intent data = new Intent();
                data.putExtra(Staticskw.chatCode287, bundle.getString(Staticskw.chatCode287));
                setResult(RESULT_OK, data);
            }
            // Every other non-empty action, a failed request's included, finishes with the default
            // RESULT_CANCELED and no data.
            finish();
        }
    }
}
