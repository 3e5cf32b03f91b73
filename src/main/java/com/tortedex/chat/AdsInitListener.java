/*
 * Receives the Mobile Ads initialization-complete callback and ignores it, because the method body
 * is empty.
 */
package com.tortedex.chat;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class AdsInitListener implements OnInitializationCompleteListener {

    public void onInitializationComplete(InitializationStatus initializationStatus) {
  }
}
