// Stands in for the Adlib ad SDK's AdlibManager: no ad network here, so no ad is ever shown. Once
// the banner container is set its handler hears -2 (all banner networks failed); each interstitial
// request tells its handler 8526 (all interstitial networks failed).
package com.rentanix.adlib;

import android.app.Activity;
import android.os.Handler;

public class AdlibManager {
    private Handler adsHandler;
    private Handler interstitialHandler;

    public AdlibManager(String key) {
    }

    public void onCreate(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onDestroy(Activity activity) {
        adsHandler = null;
        interstitialHandler = null;
    }

    public void setAdlibTestMode(boolean testMode) {
    }

    public void setAdsHandler(Handler handler) {
        adsHandler = handler;
    }

    public void setAdsContainer(int viewId) {
        if (adsHandler != null) adsHandler.sendEmptyMessage(-2);
    }

    public void requestInterstitial(Handler handler) {
        interstitialHandler = handler;
        requestInterstitial();
    }

    public void requestInterstitial() {
        if (interstitialHandler != null) interstitialHandler.sendEmptyMessage(8526);
    }

    public boolean isLoadedInterstitial() {
        return false;
    }

    public void showInterstitial() {
    }
}
