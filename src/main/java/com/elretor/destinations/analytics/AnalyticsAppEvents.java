/*
 * Turns activity lifecycle signals into app-level analytics actions. The constructor injects
 * itself, then registers one handler for started and resumed activities and another for paused and
 * stopped ones. Both handlers share a list of running activity names, guarded by the list's own
 * lock. The first start or resume after the list empties sends AppStartup, preceded by AppInstall
 * and RegisterPush when trackInstall was called. Emptying the list sends AppSentToBackground.
 */
package com.elretor.destinations.analytics;

import android.app.Activity;
import android.content.Context;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.analytics.metrics.AppMetrics;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.ActivityLifecycleService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsAppEvents {

    private final AtomicBoolean _shouldDispatchStartupEvent = new AtomicBoolean(true);
    private final AtomicBoolean _needsContext = new AtomicBoolean(true);
    private boolean _needsInstall = false;

    @Inject
    ActivityLifecycleService _activityLifecycleService;
    @Inject
    AnalyticsTracker _tracker;
    @Inject
    SettingsService _settingsService;

    private final AppMetrics _appMetrics;
    private final List<String> _startedActivities;

    @Inject
    public AnalyticsAppEvents() {
        // The @Inject fields must be filled first, since the next line reads _settingsService.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _appMetrics = new AppMetrics(_settingsService.getProjectId());
        _startedActivities = new LinkedList<>();

        // The handler fields are already set here, because Java runs field initializers before the
        // constructor body.
        _activityLifecycleService.getActivityStartedSignal().add(_activityStartResumeHandler);
        _activityLifecycleService.getActivityResumedSignal().add(_activityStartResumeHandler);
        _activityLifecycleService.getActivityPausedSignal().add(_activityPauseStopHandler);
        _activityLifecycleService.getActivityStoppedSignal().add(_activityPauseStopHandler);
    }

    public void activityCreated(Context applicationContext) {
        // getAndSet lets only the first call report the application launch, even across threads.
        if (_needsContext.getAndSet(false))
            _tracker.trackApplicationLaunched(applicationContext);
    }

    public void trackInstall() {
        _needsInstall = true;
    }

    private final Signal.Handler<Activity> _activityStartResumeHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            _tracker.onActivityResume(activity);
            synchronized (_startedActivities) {
                // Start and resume each add an entry, so names repeat: activity A started then
                // resumed gives [A, A], and it takes both a pause and a stop to empty the list.
                _startedActivities.add(activity.getLocalClassName());

                // This is true only on the first dispatch since creation or since the list last
                // emptied.
                if (_shouldDispatchStartupEvent.getAndSet(false)) {

                    Map<String, Object> stateObject = _appMetrics.getMapForObject();

                    if (_needsInstall) {
                        _tracker.trackAction("AppInstall", stateObject);
                        _tracker.trackAction("RegisterPush", stateObject);
                        // Cleared so the install pair is sent only once.
                        _needsInstall = false;
                    }

                    _tracker.trackAction("AppStartup", stateObject);
                }
            }
        }
    };

    private final Signal.Handler<Activity> _activityPauseStopHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            _tracker.onActivityPause();

            synchronized (_startedActivities) {
                // Removes one matching entry, balancing one earlier start or resume.
                _startedActivities.remove(activity.getLocalClassName());
                if (_startedActivities.size() == 0) {
                    // Re-arms the startup event for the next activity that starts.
                    _shouldDispatchStartupEvent.set(true);
                    Map<String, Object> stateObject = _appMetrics.getMapForObject();
                    _tracker.trackAction("AppSentToBackground", stateObject);
                }
            }
        }
    };
}
