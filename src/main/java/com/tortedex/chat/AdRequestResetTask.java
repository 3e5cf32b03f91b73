package com.tortedex.chat;

import android.os.Bundle;
import android.os.Message;

import java.util.TimerTask;

/**
 * Timer task scheduled on a tab change. It asks main_activity's handler for the interstitial action (H0), which
 * shows an interstitial and clears adRequestPending.
 */
public final class AdRequestResetTask extends TimerTask {

    @Override
    public final void run() {
        if (main_activity.handler != null) {
            Message msg = main_activity.handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString(Staticskw.chatCode202, Staticskw.chatCode286);
            msg.setData(bundle);
            main_activity.handler.sendMessage(msg);
        }
    }
}
