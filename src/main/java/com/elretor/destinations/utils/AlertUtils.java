package com.elretor.destinations.utils;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.chrome.ChromeAlertDialog;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.chrome.ChromeViewType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds alert dialogs in the app's settings chrome style.
 */
@Singleton
public class AlertUtils {

    @Inject
    ChromeCustomization _chromeCustomization;

    @Inject
    FontUtils _fontUtils;

    @Inject
    public AlertUtils() {
    }

    /**
     * @return a new alert builder attached to the current activity
     */
    public ChromeAlertDialog createAlertBuilder() {
        return new ChromeAlertDialog(MainApplication.getCurrentActivity(),
                _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS), _fontUtils);
    }
}
