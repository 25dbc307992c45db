/*
 * Carries one analytics request to AnalyticsEventHandler, where its type chooses the handling.
 * Only some fields matter for each type: context for APP_LAUNCH, activity for APP_RESUME,
 * configValue for SET_PRIVACY and pushIdentifier for SET_PUSH_IDENTIFIER.
 */
package com.elretor.destinations.analytics;

import android.app.Activity;
import android.content.Context;

import com.elretor.destinations.model.enums.Orientation;

import java.util.Map;

public class AnalyticsEvent  {

    enum EventType {
        SETUP,
        ACTION,
        STATE,
        APP_LAUNCH,
        APP_RESUME,
        APP_PAUSE,
        MEDIA,
        SET_PRIVACY,
        SET_PUSH_IDENTIFIER;
    }

    public EventType type;

    public String eventName;

    public String pageName; // If not specified, the event name is used.

    public Map<String, Object> eventData;

    public boolean configValue;

    public Context context;

    public Activity activity;

    public String pushIdentifier;

    public AnalyticsEvent(EventType type, String eventName, Map<String, Object> eventData) {
        this.type = type;
        this.eventName = eventName;
        this.eventData = eventData;
    }

    public AnalyticsEvent(EventType type, String eventName, Map<String, Object> eventData, String pageName) {
        this.type = type;
        this.eventName = eventName;
        this.eventData = eventData;
        this.pageName = pageName;
    }

    /**
     * Writes into the caller's map in place; events built without data, such as by the type-only
     * constructor, are left unchanged.
     */
    public void addNetwork(boolean isNetworkOnline) {
        if (eventData != null)
            eventData.put("dps.app.network", isNetworkOnline ? "Online" : "Offline");
    }
    public void addOrientation(Orientation orientation) {
        // orientation must be non-null here whenever eventData is set.
        if (eventData != null)
        eventData.put("dps.app.orientation", orientation.toString());
    }

    public AnalyticsEvent(EventType type) {
        this.type = type;
    }

    public EventType getEventType() {
        return type;
    }

    public String getEventName() {
        return eventName;
    }

    public String getPageName() {
        // Falls back to the event name, so trackState still has a page name when only eventName
        // was given.
        return pageName != null ? pageName : eventName;
    }

    public Map<String, Object> getEventData() {
        return eventData;
    }

    /**
     * The privacy update reads true as opt-in and false as opt-out.
     */
    public boolean getEventConfigValue() {
        return configValue;
    }

    public Context getContextForAnalytics() {
        return context;
    }

    public Activity getActivityForAnalytics() {
        return activity;
    }
}
