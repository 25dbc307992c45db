package com.elretor.destinations.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adobe.mobile.Analytics;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

/**
 * A receiver which receives the install referrer intent and passes it on to Analytics.
 */

public class InstallReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// This only logs and has no effect on tracking.
		DpsLog.i(DpsLogCategory.ACQUISITION_TRACKING, "Install Referrer received.");
		// The intent is passed to the Adobe Mobile SDK unchanged; nothing is parsed here.
		Analytics.processReferrer(context, intent);
	}
}
