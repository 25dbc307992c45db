/*
 * Runs analytics calls to the Adobe Mobile SDK on a dedicated looper thread. Callers post messages
 * through sendMessage. The inner handler checks each message, skips everything in preflight mode,
 * and dispatches on the event type to configuration, tracking, lifecycle, media or privacy calls.
 * All private flags are read and written only from handler methods, so they stay on that one
 * thread. A SET_PRIVACY event handled before APP_LAUNCH decides whether tracking is enabled;
 * otherwise the launch sets the privacy status itself.
 */
package com.elretor.destinations.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;
import com.adobe.mobile.MobilePrivacyStatus;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.analytics.metrics.AppMetrics;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

import java.util.Map;

/**
 * This handler supports a set of analytic events and forwards them to Adobe Analytics
 * on its own thread.
 *
 * Each event has an event type, an event name, a set of parameters, and optional configuration data.
 */


public class AnalyticsEventHandler extends HandlerThread {
    private final AnalyticsTracker _tracker;

    private final Handler _handler;
    private boolean _isAnalyticsEnabled = false;
    private boolean _isPrivacyStatusUpdated = false;
    private boolean _isDebugLogging = false;

    public AnalyticsEventHandler(AnalyticsTracker tracker) {
        super("AnalyticsEventHandler");
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive and otherwise waits until the looper is ready.
        start();
        _tracker = tracker;
        _handler = new AnalyticsHandler(this.getLooper());

    }

    public void sendMessage(Message message) {
        // Delivery is asynchronous: the message is queued and handled later on this thread, in
        // posting order.
        _handler.sendMessage(message);
    }

    private class AnalyticsHandler extends Handler {
        public AnalyticsHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only what == 1 is accepted, and obj must hold an AnalyticsEvent.
            if (msg.what != 1) {
                throw new IllegalArgumentException("Message is not sent for Analytics ");
            }

            // In preflight mode every event is dropped, launch and privacy events included.
            if (!MainApplication.isPreflight()) {

                AnalyticsEvent event = (AnalyticsEvent) msg.obj;
                switch (event.getEventType()) {

                    case ACTION:
                        trackAction(event);
                        break;
                    case STATE:
                        trackState(event);
                        break;
                    case APP_LAUNCH:
                        initAnalytics(event);
                        break;
                    case APP_RESUME:
                        trackResumeLifecycle(event);
                        break;
                    case APP_PAUSE:
                        trackPauseLifecycle();
                        break;
                    case MEDIA:
                        trackMedia(event);
                        break;
                    case SET_PRIVACY:
                        updatePrivacySettings(event);
                        break;
                    case SET_PUSH_IDENTIFIER:
                        setPushIdentifier(event);
                        break;

                    // Types without a case above, such as SETUP, end here and throw.
                    default:
                        throw new IllegalArgumentException("Unrecognized eventType: " + event.getEventType());
                }
            }
        }

        private boolean isStartupEvent(String eventName) {
            // The name must be non-null; only the three startup action names match.
            return eventName.compareTo("AppStartup") == 0 ||
                   eventName.compareTo("AppInstall") == 0 ||
                   eventName.compareTo("RegisterPush") == 0;
        }

        private void initAnalytics(AnalyticsEvent event) {
            Context context = event.getContextForAnalytics();
            Config.setContext(context);
            Config.setSmallIconResourceId(R.drawable.ic_announcement_white);
            _isAnalyticsEnabled = true;
            // An earlier SET_PRIVACY choice is kept; otherwise an existing opt-out disables
            // tracking, and any other status becomes unknown with tracking left on.
            if(!_isPrivacyStatusUpdated) {
                if (Config.getPrivacyStatus() != MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT) {
                    Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN);
                }
                else {
                    _isAnalyticsEnabled = false;
                }
            }
            Config.setDebugLogging(_isDebugLogging);
        }

        private void setPushIdentifier(AnalyticsEvent event) {
            Config.setPushIdentifier(event.pushIdentifier);
        }

        private void trackState(AnalyticsEvent event) {
            if (_isAnalyticsEnabled) {
                Analytics.trackState(event.getPageName(), event.getEventData());
            }
        }

        private void trackAction(AnalyticsEvent event) {
            if (_isAnalyticsEnabled) {
                String eventName = event.getEventName();
                Map<String, Object> eventData = event.getEventData();

                // eventData must be non-null for these names, since the ids are written into it in
                // place before the call.
                if (isStartupEvent(eventName)) {
                    // Startup events also carry the visitor and user ids
                    eventData.put(AppMetrics.APP_PREFIX + "visitorId", _tracker.getDeviceId());
                    String userID = Config.getUserIdentifier();
                    // The user id is added only when one is set.
                    if(userID!=null) {
                        eventData.put(AppMetrics.APP_PREFIX + "userId", Config.getUserIdentifier());
                    }

                    DpsLog.d(
                            DpsLogCategory.ANALYTICS,
                            "Adding visitorID and UserId to App Startup: eventName %s eventData: %s",
                            eventName,
                            eventData.toString());
                }

                Analytics.trackAction(eventName, eventData);
            }
        }

        /**
         * Lifecycle collection starts and pauses regardless of the enable flag.
         */
        private void trackResumeLifecycle(AnalyticsEvent event) {
            Activity activity = event.getActivityForAnalytics();
            Config.collectLifecycleData(activity);
        }

        private void trackPauseLifecycle() {
            Config.pauseCollectingLifecycleData();
        }

        private void trackMedia(AnalyticsEvent event) {
            if (_isAnalyticsEnabled) {
                String eventName = event.getEventName();
                Map<String, Object> eventData = event.getEventData();

                // The data must hold videoName, mediaSettings and progress; a missing progress
                // fails when unboxed to double.
                String videoName = (String)eventData.get("videoName");
                MediaSettings mediaSettings = (MediaSettings)eventData.get("mediaSettings");
                double progress = (Double)eventData.get("progress");

                if ("VideoStart".equals(eventName)) {
                    Map<String, Object> mediaData = null;

                    // Opens the session with no extra media data, then plays from the given
                    // offset.
                    Media.open(mediaSettings, mediaData);
                    Media.play(videoName, progress);
                }
                else if ("VideoPause".equals(eventName)) {
                    // Pause stops playback but keeps the session open, so VideoResume can play it
                    // again; only VideoStop closes it, and other names are ignored.
                    Media.stop(videoName, progress);
                }
                else if ("VideoResume".equals(eventName)) {
                    Media.play(videoName, progress);
                }
                else if ("VideoStop".equals(eventName)) {
                    Media.stop(videoName, progress);
                    Media.close(videoName);
                }
            }
        }

        private void updatePrivacySettings(AnalyticsEvent event) {
            Boolean optInStatus = event.getEventConfigValue();
            // Boxed from a primitive boolean, so it is never null.
            if (optInStatus) {
                Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
                _isAnalyticsEnabled = true;
            }
            else {
                Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
                _isAnalyticsEnabled = false;
            }
            // Records the choice so a later APP_LAUNCH does not reset the privacy status.
            _isPrivacyStatusUpdated = true;
        }
    }
}
