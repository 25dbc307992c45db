/*
 * In its constructor it registers itself with the Application reached through the given context,
 * so the process-wide lifecycle callbacks feed four signals. Start, resume, pause and stop each
 * dispatch the activity to the handlers of their signal. Create, save-state and destroy are
 * ignored. Callers get the signals through the getters and add their handlers there.
 */
package com.elretor.destinations.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Signals the start, resume, pause and stop of every activity of the app, with that activity.
 */
@Singleton
public class ActivityLifecycleService implements Application.ActivityLifecycleCallbacks {

    /**
     * Held as SignalImpl, whose dispatch is called by the callbacks below. The getters expose them
     * typed as Signal.
     */
    private final SignalFactory.SignalImpl<Activity> _activityStartedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityStoppedSignal;

    @Inject
    public ActivityLifecycleService(Context context, SignalFactory signalFactory) {
        _activityStartedSignal = signalFactory.createSignal();
        _activityResumedSignal = signalFactory.createSignal();
        _activityPausedSignal = signalFactory.createSignal();
        _activityStoppedSignal = signalFactory.createSignal();

        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    public Signal<Activity> getActivityStartedSignal() {
        return _activityStartedSignal;
    }

    public Signal<Activity> getActivityResumedSignal() {
        return _activityResumedSignal;
    }

    public Signal<Activity> getActivityPausedSignal() {
        return _activityPausedSignal;
    }

    public Signal<Activity> getActivityStoppedSignal() {
        return _activityStoppedSignal;
    }

    /**
     * Creation, saving state and destruction have no signal, so these callbacks stay empty.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        _activityStartedSignal.dispatch(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        _activityResumedSignal.dispatch(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        _activityPausedSignal.dispatch(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        _activityStoppedSignal.dispatch(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
