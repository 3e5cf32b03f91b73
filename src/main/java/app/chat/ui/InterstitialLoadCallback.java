/*
 * Stores a freshly loaded AdMob interstitial in InterstitialAdHelper and attaches an
 * InterstitialFullScreenCallback, which reaches the helper through this object. A failed load is
 * only logged with its error code; no retry starts here.
 */
package app.chat.ui;

import android.util.Log;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public final class InterstitialLoadCallback extends InterstitialAdLoadCallback {
    public final InterstitialAdHelper manager;

    public InterstitialLoadCallback(InterstitialAdHelper manager) {
        this.manager = manager;
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError adError) {
        super.onAdFailedToLoad(adError);
        Log.d("InterstitialAd", String.format("onAdFailedToLoad (%d)", adError.getCode()));
    }

    @Override
    public final void onAdLoaded(InterstitialAd interstitialAd) {
        super.onAdLoaded(interstitialAd);
        manager.interstitialAd = interstitialAd;
        interstitialAd.setFullScreenContentCallback(new InterstitialFullScreenCallback(this));
    }
}
