/*
 * Sets up the banner ad for an activity from two static switches: an AdMob view added to the given
 * RelativeLayout container, and an Adlib banner shown in the layout's adlib_ads container. When
 * both are on, the AdMob view is created and starts loading but is paused and hidden at once.
 * BannerHandler then switches between the two views as Adlib reports its results. destroy releases
 * whichever of the two was set up.
 */
package app.chat.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tortedex.chat.R;
import com.tortedex.chat.Statics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.rentanix.adlib.AdlibAdViewContainer;
import com.rentanix.adlib.AdlibManager;

public final class BannerAdManager {
    public final Activity activity;
    public AdView adView;
    public AdlibManager adlibManager;
    public AdlibAdViewContainer adlibContainer;

    public BannerAdManager(Activity activity, int adContainerId) {
        this.activity = activity;

        if (Statics.adMobBannerEnabled) {
            adView = new AdView(activity);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(Statics.adMobBannerUnitId);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            RelativeLayout container = (RelativeLayout) activity.findViewById(adContainerId);
            container.addView(adView, params);
            adView.setVisibility(View.VISIBLE);

            // Loading starts as soon as the view is attached, using a default request with no
            // extra targeting.
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            if (adView != null) {
                adView.setVisibility(View.GONE);
                adView.destroy();
                adView = null;
            }
        }

        // Adlib takes priority: the AdMob banner is paused and hidden but kept, so that
        // BannerHandler can bring it back when Adlib has no ad.
        if (Statics.adlibBannerEnabled) {
            if (adView != null) {
                adView.pause();
                adView.setVisibility(View.GONE);
            }
            adlibManager = new AdlibManager(Statics.adlibKey);
            adlibManager.onCreate(activity);
            adlibManager.setAdlibTestMode(false);
            // Adlib results arrive as messages to BannerHandler, which holds this manager so it
            // can toggle both views.
            adlibManager.setAdsHandler(new BannerHandler(this));

            adlibContainer = (AdlibAdViewContainer) activity.findViewById(R.id.adlib_ads);
            adlibContainer.setVisibility(View.VISIBLE);
            adlibManager.setAdsContainer(R.id.adlib_ads);
        }
    }

    /**
     * Each part is set to null after it is released, so a second call skips it.
     */
    public final void destroy() {
        if (adView != null) {
            adView.destroy();
            adView.setVisibility(View.GONE);
            adView = null;
        }

        if (adlibManager != null) {
            // adlibContainer is assigned in the constructor whenever adlibManager is, so it is set
            // here.
            adlibContainer.setVisibility(View.GONE);
            adlibManager.onDestroy(activity);
            adlibManager = null;
        }
    }
}
