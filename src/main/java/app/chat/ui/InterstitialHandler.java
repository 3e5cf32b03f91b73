/*
 * Receives Adlib interstitial messages for InterstitialAdHelper. Every code only logs, except 8527
 * (ad closed). That code ends the screen if a close was requested, or else asks Adlib for the next
 * interstitial.
 */
package app.chat.ui;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public final class InterstitialHandler extends Handler {
    public final InterstitialAdHelper manager;

    public InterstitialHandler(InterstitialAdHelper manager) {
        this.manager = manager;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Codes not listed here are ignored.
        switch (msg.what) {
            case 8526:
                Log.d("ADLIBr", "[Interstitial] All Failed.");
                break;
            case 1:
                Log.d("ADLIBr", "[Interstitial] onReceiveAd " + (String) msg.obj);
                break;
            case -1:
                Log.d("ADLIBr", "[Interstitial] onFailedToReceiveAd " + (String) msg.obj);
                break;
            case 8527:
                Log.d("ADLIBr", "[Interstitial] onClosedAd " + (String) msg.obj);
                if (manager.showRequested) manager.closeAndFinish();
                else manager.adlibManager.requestInterstitial();
                break;
        }
    }
}
