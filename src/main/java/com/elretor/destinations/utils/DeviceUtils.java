/*
 * Collects device, display, memory, package and accessibility facts from Android system services,
 * and applies orientation locks to activities. An orientation request flows from setOrientation
 * through the "initialOrientation" intent extra, then the preflight preference, then the app
 * settings, and ends in setRequestedOrientation. That method posts the lock to the UI thread and
 * reports whether the lock flips the current orientation. The soft navigation bar queries build on
 * a static check that compares the real display size with the usable size and is computed once.
 * The injected SettingsService and PreferencesService must be set before the settings-based
 * methods run.
 */
package com.elretor.destinations.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.articlemodel.SupportedOrientations;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.enums.Orientation;

import java.lang.ref.WeakReference;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utilities for accessing data related to the current device.
 */

@Singleton
public class DeviceUtils {
    /**
     * Scale factors returned by getImageSizePercent, one for each screen density band.
     */
    public static float IMAGE_FULL_SIZE = 1.0f;
    public static float IMAGE_70_SIZE = 0.7f;
    public static float IMAGE_50_SIZE = 0.5f;

    private MemoryProfile _memoryProfile = null;
    /**
     * Shared by all instances and null until hasSoftNavigationBar first computes it, so the answer
     * is fixed for the life of the process.
     */
    private static Boolean _hasSoftNavigationBar = null;

    private Dimension _portraitDisplaySpace = null;
    private Dimension _landscapeDisplaySpace = null;
	
    /**
     * Each profile carries an upper memory bound in MB; HIGH uses Integer.MAX_VALUE, so it has no
     * upper bound.
     */
    public enum MemoryProfile {
        LOW(180),
        MEDIUM(240),
        HIGH(Integer.MAX_VALUE);

        private final int _maxMemoryMB;

        private MemoryProfile(int maxMemoryMB) {
            _maxMemoryMB = maxMemoryMB;
        }
    }

    /**
     * Returned by getSoftNavigationBarPosition: the side of the screen that holds the bar.
     */
    public enum NavBarPosition {
        LEFT,
        RIGHT,
        BOTTOM
    }

    @Inject
    Resources _resources;
    @Inject
    SettingsService _settingsService;
    @Inject
    PreferencesService _preferencesService;
    
    @Inject
    public DeviceUtils() {}
    
    /**
     * Returns the concatenated manufacturer and device name.
     */
    public String getDeviceName() {
        // Lowercasing with Locale.US keeps the prefix test the same under any default locale. For
        // example, manufacturer "acme" with model "x1" gives "acme x1", while model "acme x1" is
        // returned unchanged.
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
        String model = Build.MODEL.toLowerCase(Locale.US);
        if (!model.startsWith(manufacturer)) {
            model = manufacturer + " " + model;
        }
        return model;
    }

    /**
     * Returns the concatenated manufacturer and device name with capitalized first letter of each.
     */
    public String getDeviceReadableName() {
        // Only the first character is uppercased and the rest is kept as is. Trimming happens
        // after capitalizing, so a value with a leading space keeps a lowercase first letter, and
        // a null value becomes "".
        String manufacturer = getCapitalizedString(Build.MANUFACTURER).trim();
        String model = getCapitalizedString(Build.MODEL).trim();

        // An empty model falls back to the manufacturer, and an empty manufacturer leaves the
        // model alone, so the result never starts with a stray space. Unlike getDeviceName, the
        // prefix test here is case-sensitive.
        if (model.isEmpty()) {
            model = manufacturer;
        }
        else if (!manufacturer.isEmpty() &&
                 !model.startsWith(manufacturer)) {
            model = manufacturer + " " + model;
        }

        return model;
    }

    private String getCapitalizedString(String value) {
        String capitalizedValue;

        if (value == null) {
            capitalizedValue = "";
        }
        else if (!value.isEmpty()) {
            capitalizedValue = Character.toUpperCase(value.charAt(0)) + value.substring(1);
        }
        else {
            capitalizedValue = value;
        }

        return capitalizedValue;
    }
    
    /**
     * Returns the logical density of the display.
     */
    public float getDeviceDensity() {
	// Android density scale relative to the 160 dpi baseline, so 2.0 means 320 dpi.
	return MainApplication.getAppContext().getResources().getDisplayMetrics().density;
    }

    public float getImageSizePercent() {
        float imageSizePercent;

        // A missing or null setting counts as false through Boolean.TRUE.equals, which gives full
        // size.
        Boolean useImageOptimization = _settingsService.getBoolean("EnableImageSizeOptimization");

        if (Boolean.TRUE.equals(useImageOptimization)) {
            // The bands are at most 280 dpi, at most 360 dpi, and above. For example, 240 dpi
            // gives 1.0, 320 dpi gives 0.7 and 480 dpi gives 0.5.
            float densityDpi = MainApplication.getAppContext().getResources().getDisplayMetrics().densityDpi;
            
            if (densityDpi <= 280.0f) {
                imageSizePercent = IMAGE_FULL_SIZE;
            }
            else if (densityDpi <= 360.0f) {
                imageSizePercent = IMAGE_70_SIZE;
            }
            else {
                imageSizePercent = IMAGE_50_SIZE;
            }
        }
        else {
            imageSizePercent = IMAGE_FULL_SIZE;
        }

        return imageSizePercent;
    }

    /**
     * Returns the current Orientation.
     */
    public Orientation getCurrentOrientation() {
        Dimension screenDimension = getUsableScreenDimensions();

        // The usable width is compared with the height, so a square area counts as portrait.
        return screenDimension.width > screenDimension.height ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    /**
     * Sets the device's orientation to what the article supports.
     */
    public boolean setRequestedOrientation(Activity activity, SupportedOrientations requestedOrientation) {

        // The current orientation is read before the lock is posted, so the comparison below uses
        // the orientation from before the change.
        Orientation currentOrientation = getCurrentOrientation();
        int ActivityInfoScreenOrientation;

        // Each of the three supported values maps to a user-rotatable variant of that orientation;
        // any other value throws, and a null value makes the switch throw NullPointerException.
        switch(requestedOrientation) {
            case LANDSCAPE_ONLY:
                DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Restricting the device orientation to landscape.");
                ActivityInfoScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
                break;

            case PORTRAIT_ONLY:
                DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Restricting the device orientation to portrait.");
                ActivityInfoScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
                break;

            case BOTH:
                DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Permitting any device orientation.");
                ActivityInfoScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                break;

            default:
                throw new IllegalArgumentException("Unable to set device orientation to " + requestedOrientation);
        }

        // The weak reference keeps the posted runnable from holding a destroyed activity alive.
        // runOnUiThread runs the runnable at once when called on the UI thread, and otherwise
        // queues it.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
        final int orientationValue = ActivityInfoScreenOrientation;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = activityRef.get();
                if (activity != null) {
                    activity.setRequestedOrientation(orientationValue);
                }
            }
        });

        // This is true only when the lock is opposite to the current orientation, so BOTH never
        // asks for a recreate. For example, a device now in portrait that requests LANDSCAPE_ONLY
        // returns true.
        boolean shouldRecreate = false;

        // if we are changing the orientation to a different orientation
        if (ActivityInfoScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
            && currentOrientation == Orientation.PORTRAIT
            || ActivityInfoScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                && currentOrientation == Orientation.LANDSCAPE) {

            // go ahead and recreate the activity
            shouldRecreate = true;
        }

        DpsLog.d(DpsLogCategory.ACTIVITY, "shouldRecreate:%s, currentOrientation:%s, requestedOrientation:%s",
                shouldRecreate, currentOrientation,
                getStringFromActivityInfoScreenOrientation(ActivityInfoScreenOrientation));

        return shouldRecreate;
    }
    /**
     * Turns an ActivityInfo orientation constant into a label for the log line; the user, sensor,
     * reverse and fixed variants of an orientation all share one label.
     */
    private String getStringFromActivityInfoScreenOrientation(int requestedOrientation){
        String orientationString;
        switch(requestedOrientation){
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                orientationString = "Landscape";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                orientationString = "Portrait";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
                orientationString = "Unspecified";
                break;
            default:
                orientationString = "Other";
                break;
        }
        return orientationString;
    }
    /**
     * Tablets and phones read separate setting keys. The value matches the enum names without
     * regard to case, and null or any other value allows both orientations.
     */
    public boolean setOrientationFromAppSettings(Activity activity) {
        String savedOrientation;

        if (MainApplication.isTablet()) {
            savedOrientation = _settingsService.getString("ScreenOrientation/Tablet");
        }
        else {
            savedOrientation = _settingsService.getString("ScreenOrientation/Phone");
        }

        boolean shouldReloadWebView;
        if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(savedOrientation)) {
            shouldReloadWebView = setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY);
        }
        else if (Orientation.PORTRAIT.toString().equalsIgnoreCase(savedOrientation)) {
            shouldReloadWebView = setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY);
        }
        else {
            shouldReloadWebView = setRequestedOrientation(activity, SupportedOrientations.BOTH);
        }
        
        return shouldReloadWebView;
    }

    /**
     * The preflight preference wins only when the app runs in preflight mode and the preference
     * names landscape or portrait; otherwise the app settings decide.
     */
    public boolean setOrientationFromPreflightOrientationThenAppSettings(Activity activity) {
        if (MainApplication.isPreflight()) {
            String preflightOrientation = _preferencesService.getString("PreflightOrientation");
            if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(preflightOrientation)) {
                return setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY);
            }
            else if (Orientation.PORTRAIT.toString().equalsIgnoreCase(preflightOrientation)) {
                return setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY);
            }
        }
        return setOrientationFromAppSettings(activity);
    }

    /**
     * @return whether or not the orientation change requires recreating the activity.
     */
    public boolean setOrientation(Activity activity) {
        // Order of precedence: the "initialOrientation" intent extra, then the preflight
        // preference, then the app settings. The extra must be a String for the cast below to
        // succeed.
        Bundle extras = activity.getIntent().getExtras();

        boolean reloadWebView;
        if (extras != null && extras.containsKey("initialOrientation")) {
            String initialOrientation = (String) extras.get("initialOrientation");
            if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(initialOrientation)) {
                reloadWebView = setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY);
            }
            else if (Orientation.PORTRAIT.toString().equalsIgnoreCase(initialOrientation)) {
                reloadWebView = setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY);
            }
            else {
                reloadWebView = setOrientationFromPreflightOrientationThenAppSettings(activity);
            }
        }
        else {
            reloadWebView = setOrientationFromPreflightOrientationThenAppSettings(activity);
        }
        
        return reloadWebView;
    }
    
    public String getMarketingVersion() {
        String clientVersion = "";

        try {
            PackageManager packageManager = MainApplication.getAppContext().getPackageManager();
            // Reads this package's versionName with no extra flags; the result is "" when the
            // package lookup throws.
            PackageInfo packageInfo = packageManager.getPackageInfo(MainApplication.getAppContext().getPackageName(), 0);
            clientVersion = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            // we should never get into this exception
            DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app isn't installed?");
        }

        return clientVersion;
    }

    /**
     * @return the package name of the app
     */
    public String getApplicationId() {
        return MainApplication.getAppContext().getPackageName();
    }

    /**
     * @return the readable name of the app on the device
     */
    public String getApplicationLabel() {
        String applicationName = "";

        try {
            PackageManager packageManager = MainApplication.getAppContext().getPackageManager();
            // String.valueOf turns the CharSequence label into a String; the result is "" when the
            // lookup throws.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getApplicationId(), PackageManager.GET_META_DATA);
            applicationName = String.valueOf(packageManager.getApplicationLabel(applicationInfo));
        }
        catch (PackageManager.NameNotFoundException e) {
            // we should never get into this exception
            DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app should always have a name");
        }

        return applicationName;
    }
    
    /**
     * @return the version of the Destinations viewer client
     */
    public String getClientVersion() {
        // Gives a value of the form "<viewer version> (<git hash>)".
        return MainApplication.getViewerVersion() + " (" + MainApplication.getGitHash() + ")";
    }

    /**
     * Determines effective screen/window dimensions to be used.
     *
     * @return The size of the usable screen dimensions.
     */
    public Dimension getUsableScreenDimensions() {

        // With null, the overload below uses the application context's window manager.
        return getUsableScreenDimensions(null);

    }

    /**
     * Determines effective screen/window dimensions to be used.
     *
     * @param context to use for this request, or null to use default context.
     *
     * @return The size of the usable screen dimensions.
     */
    public Dimension getUsableScreenDimensions(Context context) {

        WindowManager w;

        if (context != null) {
            w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        else {
            w = (WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        }

        Display d = w.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics reports the usable area without system decorations such as a navigation bar,
        // unlike the getRealMetrics call in hasSoftNavigationBar.
        d.getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        return new Dimension(widthPixels, heightPixels);

    }

    /**
     * @return Max app memory (MB). On most devices, max heap size is greater than the cap imposed by the OS, so we
     * return what the OS stipulates as the limit instead.
     */
    public int getMaxMemory() {

        // maxMemory is in bytes and is divided by 1024 twice to get MB. For example, 268435456
        // bytes gives 256; with a large memory class of 512 the result is 256, the smaller of the
        // two.
        long maxMemory = Runtime.getRuntime().maxMemory();

        int maxHeapSize = (int) ((maxMemory / 1024L) / 1024L);

        ActivityManager am = (ActivityManager)MainApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE );
        int osMemoryClass = am.getLargeMemoryClass();

        // we only want positive values that b/w 0 and the OS memory class
        return Math.max(0, Math.min(osMemoryClass, maxHeapSize));

    }

    /**
     * @return How much memory the app's runtime is currently using (bytes)
     */
    public int getCurrentMemoryUsage() {

        // Used heap is the heap the runtime has claimed minus its free part. The int cast keeps
        // the low 32 bits, so totals above Integer.MAX_VALUE bytes do not come through intact.
        long totalMemory = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        long amountUsed = totalMemory - free;

        return (int)amountUsed;
    }

    /**
     * @return whether or not the app is running in a primary user. This is important to know
     * because an app cannot request information about all users. If we are running in
     * a secondary user, then we cannot collect information about the owner.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isPrimaryUser() {

        // The method reports true below API 17 and when no UserManager is available. Otherwise, a
        // user serial number of 0 marks the primary user, and any other number gives false.
        boolean isPrimaryUser = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            UserManager userManager = (UserManager)MainApplication.getAppContext().getSystemService(Context.USER_SERVICE);
            if (userManager != null) {
                long serialNumberForUser = userManager.getSerialNumberForUser(android.os.Process.myUserHandle());

                if (serialNumberForUser != 0) {
                    isPrimaryUser = false;
                }
            }
        }

        return isPrimaryUser;

    }

    /**
     * Determines once, by comparing the real display size with the usable display size, whether the
     * device shows a soft navigation bar. Before KitKat this always reports false.
     *
     * @return Whether or not the device has a soft navigation bar
     */
    @SuppressLint("NewApi")
    private static boolean hasSoftNavigationBar(Context ctx) {
        // Computed on the first call only; later calls ignore ctx and return the cached value.
        if (_hasSoftNavigationBar == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                _hasSoftNavigationBar = false;
            }
            else {
                Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                DisplayMetrics realMetrics = new DisplayMetrics();
                display.getRealMetrics(realMetrics);

                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);

                // The real size includes the area taken by system bars. For example, a real size
                // of 1080x1920 against a usable size of 1080x1794 gives true.
                _hasSoftNavigationBar =
                        (realMetrics.widthPixels > metrics.widthPixels)
                                || (realMetrics.heightPixels > metrics.heightPixels);
            }
        }

        return _hasSoftNavigationBar;
    }

    public boolean isImmersiveModeEnabled(Activity activity) {

        // True when the device has a soft navigation bar. From API 24 on, it is also false while
        // the activity is in multi-window mode.
        boolean returnValue = DeviceUtils.hasSoftNavigationBar(activity.getApplicationContext());
        if (returnValue && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            returnValue = !activity.isInMultiWindowMode();
        }

        return  returnValue;
    }

    /**
     * The height, width and docked checks all use this gate, so each of them gives 0 or false when
     * it fails.
     */
    public boolean hasSoftNavigationBarInActivity(Activity activity) {
        // before N, the bar is not counted while TalkBack is enabled
        return (isImmersiveModeEnabled(activity))
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                || !isTalkbackEnabled());
    }

    public int getSoftNavigationBarHeightInActivity(Activity activity) {
        int softNavigationHeightInActivity = 0;
        if (hasSoftNavigationBarInActivity(activity)) {
            // Looks up the platform's "navigation_bar_height" dimension by name; the value is 0
            // when the resource is absent.
            softNavigationHeightInActivity = getResourceDimension("navigation_bar_height");
        }

        DpsLog.v(DpsLogCategory.BROWSE_VIEW, "getSoftNavigationBarHeightInActivity=%d", softNavigationHeightInActivity);
        return softNavigationHeightInActivity;
    }

    /**
     * Determines on which side of the screen the soft navigation bar is shown.
     */
    public NavBarPosition getSoftNavigationBarPosition(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // The bar is at the bottom unless the screen is in landscape with a smallest width under
        // 600dp. In that case it is on the left only when it stays docked and the rotation is 270
        // degrees, and on the right otherwise. For example, a phone at 270 degrees gives LEFT on
        // API 26 but RIGHT on API 24, because the docked check needs API 25 or higher.
        return (config.orientation == Configuration.ORIENTATION_LANDSCAPE && config.smallestScreenWidthDp < 600) ?
                ((softNavigationBarStaysDocked(activity) && rotation == Surface.ROTATION_270) ?
                        NavBarPosition.LEFT : NavBarPosition.RIGHT) : NavBarPosition.BOTTOM;
    }

    public boolean softNavigationBarStaysDocked (Activity activity) {
        boolean result = false;

        // The comparison is strictly above N, so API 24 always gives false here.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N
                && hasSoftNavigationBarInActivity(activity)) {
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            Configuration config = activity.getResources().getConfiguration();
            // The display must not be square and its smallest width must be under 600dp.
            result =  displayMetrics.widthPixels != displayMetrics.heightPixels
                    && config.smallestScreenWidthDp < 600;
        }

        return result;
    }

    public int getSoftNavigationBarWidthInActivity(Activity activity) {
        int softNavigationBarWidth = 0;

        if (hasSoftNavigationBarInActivity(activity)) {
             // This is the bar's thickness when it sits at the side; the value is 0 when the
             // resource is absent.
             softNavigationBarWidth = getResourceDimension("navigation_bar_width");
        }

        return softNavigationBarWidth;
    }

    /**
     * @return Returns the height of the status bar panel
     */
    public int getStatusBarHeight() {
        return getResourceDimension("status_bar_height");
    }

    /**
     * Finds the dimension for a size android attribute
     * @return Returns the size int dimension for a size in dimens
     */
    private int getResourceDimension(String name) {
        Resources resources = MainApplication.getAppContext().getResources();
        // getIdentifier returns 0 for a missing resource, so any id that is not positive is
        // treated as absent and gives 0.
        int resourceId = resources.getIdentifier(name, "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * An API agnostic lookup for the action bar height. Uses getDimension internally.
     * @return Action bar height in pixels.
     */
    public int getActionBarHeight(Activity activity) {
        // The attribute resolves through the activity's theme, and the size is 0 when the theme
        // does not define it. recycle returns the TypedArray to the framework pool, so ta must not
        // be read after it.
        TypedArray ta = activity.getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        int actionBarHeight = (int) ta.getDimension(0, 0);
        ta.recycle();
        return actionBarHeight;
    }

    public AccessibilityManager getAccessibilityManager() {
        // Uses the application object as the context, so the lookup does not depend on any
        // activity.
        Context context = MainApplication.getApplication();

        return (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    public boolean isTalkbackEnabled() {
        // Both flags must be on: accessibility must be enabled and touch exploration must be
        // active, which is the mode TalkBack runs in.
        return getAccessibilityManager().isEnabled()
                && getAccessibilityManager().isTouchExplorationEnabled();
    }

    /**
     * @return the value of the environment variable, or null if it is not set
     */
    public String getEnv(String name) {
        return System.getenv(name);
    }
}
