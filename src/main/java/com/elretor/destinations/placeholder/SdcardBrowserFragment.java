package com.elretor.destinations.placeholder;

import android.support.v4.app.Fragment;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * Start and stop reports stay paired across this fragment's lifecycle; keep both calls or neither.
 */
@Instrumented
public class SdcardBrowserFragment extends Fragment implements TraceFieldInterface {

    /**
     * Reports to New Relic that the application has started.
     * */
    @Override
    protected void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    /**
     * Reports to New Relic that the application has stopped.
     * */
    @Override
    protected void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
