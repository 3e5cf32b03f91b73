/*
 * Runs on its own thread to read the device advertising ID through Google Play services, using the
 * context held in a shared Statics.ContextHolder. It writes the raw ID back into that holder and,
 * when it is non-empty, publishes a hyphen-free copy as the global Statics.deviceKey. Call start()
 * so the blocking lookup stays off the caller's thread.
 */
package com.tortedex.chat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public final class AdvertisingIdFetcher extends Thread {
  public final Statics.ContextHolder adState;

  public void run() {
    Statics.ContextHolder state = adState;
    String adKey = "";
    try {
      AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(state.context);
      adKey = adInfo.getId();
    }
    catch (GooglePlayServicesNotAvailableException ex) {
      ex.printStackTrace();
    }
    catch (GooglePlayServicesRepairableException ex) {
      ex.printStackTrace();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    // On any failure adKey stays "", so value is cleared and deviceKey keeps its previous value.
    state.value = adKey;
    if (state.value != null && !(state.value.isEmpty())) {
      // 여기서 ad_id 를 키로 쓰자!
      String convertKey;
      // Strips hyphens, so an ID such as "ab-12-cd" becomes the key "ab12cd".
      convertKey = state.value.replace("-", "");
      Statics.deviceKey = convertKey;
    }
  }

  public AdvertisingIdFetcher(Statics.ContextHolder adState) {
    super();
    this.adState = adState;
  }
}
