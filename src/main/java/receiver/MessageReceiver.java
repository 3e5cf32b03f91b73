package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tortedex.chat.Statics;
import com.tortedex.chat.Staticskw;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * main_activity's receiver for the ordered push-message broadcast, ahead of receiver_notification
 * (priority 10 against 1). It hands the new message to the open chat (Statics.chatAction) and
 * to the conversation list (Statics.messageListAction) with the push extras as they came, plus the
 * new-message action and the time of arrival, then lets the broadcast go on unchanged.
 */
public final class MessageReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        for (String action : new String[] {Statics.chatAction, Statics.messageListAction}) {
            Intent relay = new Intent(action);
            relay.putExtras(intent);
            relay.putExtra(Staticskw.chatCode202, Staticskw.chatCode361);
            relay.putExtra(Staticskw.chatCode305, date);
            relay.setPackage(context.getPackageName());
            context.sendBroadcast(relay);
        }
    }
}
