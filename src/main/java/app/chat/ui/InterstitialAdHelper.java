/*
 * Loads interstitial ads from up to two sources at construction, chosen by Statics flags, and
 * shows one when showInterstitial is called. showInterstitial tries the Adlib manager first, then
 * the Google Mobile Ads interstitial. When neither can show, it calls closeAndFinish, which clears
 * the Google ad, releases the Adlib manager and finishes the activity.
 */
package app.chat.ui;

import android.app.Activity;

import com.tortedex.chat.Statics;
import com.tortedex.chat.main_activity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.rentanix.adlib.AdlibManager;

public final class InterstitialAdHelper {

    public InterstitialAd interstitialAd;
    public AdlibManager adlibManager;
    public final Activity activity;

    public AdRequest adRequest;
    /**
     * Counts calls to showInterstitial; from the third call on, the ads are skipped and the
     * activity finishes.
     */
    public int showCount = 0;
    public boolean showRequested = false;

    public InterstitialAdHelper(main_activity activity) {
        this.activity = activity;

        if (Statics.adlibInterstitialEnabled) {
            adlibManager = new AdlibManager(Statics.adlibKey);
            adlibManager.onCreate(activity);
            adlibManager.setAdlibTestMode(false);
            adlibManager.requestInterstitial(new InterstitialHandler(this));
        }

        if (Statics.adMobInterstitialEnabled) {
            adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(activity, Statics.adMobInterstitialUnitId, adRequest, new InterstitialLoadCallback(this));
        }
    }

    public final void showInterstitial() {
        showRequested = true;
        int count = ++showCount;
        // The first and second calls (count 1 and 2) may show an ad; count 3 or more goes straight
        // to closeAndFinish.
        if (count > 2) {
            closeAndFinish();
            return;
        }

        boolean shown = false;

        if (adlibManager != null) {
            if (adlibManager.isLoadedInterstitial()) {
                adlibManager.showInterstitial();
                shown = true;
            } else {
                // If no ad is loaded yet, this asks for another load for a later call, and this
                // call falls back to the Google interstitial.
                adlibManager.requestInterstitial();
            }
        }

        if (shown) return;

        // A null interstitialAd here means nothing is ready to show, so the call ends by finishing
        // the activity.
        if (interstitialAd != null) {
            interstitialAd.show(activity);
            shown = true;
        }

        if (shown) return;

        closeAndFinish();
    }

    /**
     * The Adlib manager exists only when adlibInterstitialEnabled was set at construction, hence the null check.
     */
    public final void closeAndFinish() {
        interstitialAd = null;

        AdlibManager adlibManager = this.adlibManager;
        Activity activity = this.activity;
        if (adlibManager != null) {
            adlibManager.onDestroy(activity);
        }
        activity.finish();
    }
}
