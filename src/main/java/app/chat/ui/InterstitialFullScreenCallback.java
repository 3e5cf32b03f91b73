/*
 * Handles the life of a shown AdMob interstitial for InterstitialAdHelper. Once the ad is shown,
 * the helper's reference to it is cleared so the same ad is not shown twice. When the ad is
 * dismissed, the screen closes if a close was requested; otherwise a new interstitial is loaded
 * with the helper's request.
 */
package app.chat.ui;

import com.tortedex.chat.Statics;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

public final class InterstitialFullScreenCallback extends FullScreenContentCallback {
    public final InterstitialLoadCallback owner;

    public InterstitialFullScreenCallback(InterstitialLoadCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void onAdDismissedFullScreenContent() {
        super.onAdDismissedFullScreenContent();
        InterstitialAdHelper manager = owner.manager;
        // Cleared again here because dismissal can also follow a failed show, where
        // onAdShowedFullScreenContent never ran.
        manager.interstitialAd = null;
        if (manager.showRequested) {
            manager.closeAndFinish();
        } else {
            // The new load reports through a fresh InterstitialLoadCallback, which stores the ad
            // in the helper when it arrives.
            InterstitialAd.load(manager.activity, Statics.adMobInterstitialUnitId, manager.adRequest, new InterstitialLoadCallback(manager));
        }
    }

    @Override
    public final void onAdFailedToShowFullScreenContent(AdError adError) {
        super.onAdFailedToShowFullScreenContent(adError);
        // An ad that could not show ends as a dismissed one does: the screen closes or a new ad
        // loads.
        onAdDismissedFullScreenContent();
    }

    @Override
    public final void onAdShowedFullScreenContent() {
        super.onAdShowedFullScreenContent();
        owner.manager.interstitialAd = null;
    }
}
