package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * main_activity's receiver for the ordered push-message broadcast, ahead of receiver_notification
 * (priority 10 against 1). It lets the broadcast go on unchanged.
 */
public final class MessageReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
    }
}
