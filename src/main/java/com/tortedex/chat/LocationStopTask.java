/*
 * TimerTask that, when its timer fires, unregisters main_activity.gpsListener from the system
 * LocationManager and so ends location updates started elsewhere. run executes on the Timer's own
 * thread.
 */
package com.tortedex.chat;

import android.content.Context;
import android.location.LocationManager;

import java.util.TimerTask;

/**
 * 이 클라스는 위치갱신받기를 중지하는 타이머작업이다.
 */
public final class LocationStopTask extends TimerTask {

    public final main_activity activity;

    public LocationStopTask(final main_activity activity) {
        this.activity = activity;
    }

    @Override
    final public void run() {
        ((LocationManager)activity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(main_activity.gpsListener);
    }
}
