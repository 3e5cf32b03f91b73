/*
 * Receives Adlib banner result messages and shows whichever banner has content. A received ad
 * (what == 1) hides and pauses the AdMob view and shows the Adlib container. Any other message
 * hides the Adlib container and brings back a hidden AdMob view. It reaches both views through the
 * BannerAdManager it was given.
 */
package app.chat.ui;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

public final class BannerHandler extends Handler {
    public final BannerAdManager manager;

    public BannerHandler(BannerAdManager manager) {
        this.manager = manager;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Every message other than 1, including codes not listed below, counts as no ad.
        boolean isAny = false;
        try {
            switch (msg.what) {
                case 1:
                    isAny = true;
                    Log.i("ADLIBr", "[Banner] onReceiveAd " + (String) msg.obj);
                    break;
                case -1:
                    Log.i("ADLIBr", "[Banner] onFailedToReceiveAd " + (String) msg.obj);
                    break;
                case -2:
                    Log.i("ADLIBr", "[Banner] All Failed.");
                    break;
            }
        } catch (Exception e) {
            // If msg.obj is not a String, the cast throws and the message counts as no ad, even
            // when the code was 1.
            isAny = false;
        }

        if (isAny) {
            if (manager.adView != null) {
                manager.adView.pause();
                manager.adView.setVisibility(View.GONE);
            }
            // adlibContainer is used without a null check, because this handler is only installed
            // once the Adlib banner is set up.
            if (manager.adlibContainer.getVisibility() != View.VISIBLE) {
                manager.adlibContainer.setVisibility(View.VISIBLE);
            }
        } else {
            if (manager.adlibContainer.getVisibility() == View.VISIBLE) {
                manager.adlibContainer.setVisibility(View.GONE);
                // isShown is false while the view is GONE, so the AdMob banner is only resumed
                // when it was hidden.
                if (manager.adView != null && !manager.adView.isShown()) {
                    manager.adView.setVisibility(View.VISIBLE);
                    manager.adView.resume();
                }
            }
        }
    }
}
