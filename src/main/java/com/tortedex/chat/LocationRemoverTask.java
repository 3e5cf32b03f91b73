/*
 * A timer task that, when run, asks the system location service to stop sending updates to
 * main_activity's shared network location listener.
 */
package com.tortedex.chat;

import android.content.Context;
import android.location.LocationManager;

import java.util.TimerTask;

public final class LocationRemoverTask extends TimerTask {
	public final main_activity activity;

	public LocationRemoverTask(final main_activity activity) {
		this.activity = activity;
	}

	@Override
    public final void run() {
		((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(main_activity.networkListener);
    }
}
