/*
 * Starts Mobile Ads SDK initialization once, when the process creates the application.
 */
package com.tortedex.chat;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;

public class app
extends Application {

  public final void onCreate() {
    super.onCreate();
    MobileAds.initialize(this, new AdsInitListener());
  }
}
