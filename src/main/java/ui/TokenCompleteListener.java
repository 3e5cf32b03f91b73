package ui;

import android.content.Intent;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.tortedex.chat.Statics;
import com.tortedex.chat.Staticskw;
import com.tortedex.chat.main_activity;

/**
 * Hands the push token to main_activity's receiver as fcm_service.onNewToken does; the receiver
 * sends it to the server when it differs from the stored one.
 */
public final class TokenCompleteListener implements OnCompleteListener<String> {

    public final main_activity activity;

    public TokenCompleteListener(main_activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onComplete(Task<String> task) {
        if (!task.isSuccessful()) return;
        Intent iToken = new Intent(Statics.mainAction);
        iToken.putExtra(Staticskw.chatCode202, Staticskw.chatCode204);
        iToken.putExtra(Staticskw.chatCode210, task.getResult());
        iToken.setPackage(activity.getPackageName());
        activity.sendBroadcast(iToken);
    }
}
