/*
 * Shows the app's acknowledgement text in a scrollable text view that is styled by the chrome
 * customization. The constructor injects DeviceUtils, ChromeCustomization and FontUtils from the
 * application graph, so they are ready before onCreate runs. onCreate styles the action bar, the
 * status bar and the window background from the descriptors the customization returns, and sets
 * the orientation. It then loads an HTML raw resource, parses it and shows it; a failure while
 * loading is logged and leaves the text unset. The home button acts like Back.
 */
package com.elretor.destinations.library.settings;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.chrome.ChromeStyleDescriptor;
import com.elretor.destinations.chrome.ChromeTextView;
import com.elretor.destinations.chrome.ChromeViewType;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.DpsActivity;
import com.elretor.destinations.utils.FontUtils;

import java.io.InputStream;

import javax.inject.Inject;

public class AcknowledgementActivity extends DpsActivity {

    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    ChromeCustomization _chromeCustomization;
    @Inject
    FontUtils _fontUtils;

    public AcknowledgementActivity() {
        // Injection happens here rather than in onCreate, so the three fields are set as soon as
        // the activity is instantiated.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acknowledgement);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // A null descriptor means no navigation bar styling, and the else branch keeps the plain
        // action bar title.
        ChromeStyleDescriptor csd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
        if (csd != null) {
            // The built-in title is hidden and replaced by a ChromeTextView that is styled from
            // the descriptor with FontUtils.
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            if (csd.backgroundColor != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(csd.backgroundColor));
            }
            ChromeTextView titleView = new ChromeTextView(getBaseContext());
            titleView.setText(R.string.acknowledgements);
            titleView.setCustomStyle(csd, _fontUtils);
            actionBar.setCustomView(titleView);
            // When this drawable is null, the default up indicator stays in place.
            Drawable backArrow = _chromeCustomization.getCustomDrawable(ChromeViewType.NAVIGATION_BAR_STYLE, R.drawable.ic_action_back_white, false);
            if (backArrow != null) {
                actionBar.setHomeAsUpIndicator(backArrow);
            }
            // The status bar is tinted only inside this branch, so a status bar descriptor has no
            // effect when the navigation bar descriptor is null.
            ChromeStyleDescriptor statusBarStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);
            if ((statusBarStyleDescriptor != null) && (statusBarStyleDescriptor.backgroundColor!=null)) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // The flag is added on every version, but setStatusBarColor is called only from
                // Lollipop on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.setStatusBarColor(statusBarStyleDescriptor.backgroundColor);
                }
            }
        } else {
            actionBar.setTitle(R.string.acknowledgements);
        }

        _deviceUtils.setOrientation(this);

        // A SETTINGS descriptor with a color paints the whole window background behind the text;
        // without one the theme background stays.
        ChromeStyleDescriptor app_ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);
        if(app_ccsd != null && app_ccsd.backgroundColor != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(app_ccsd.backgroundColor));
        }

        try {
            CharSequence charSequence;
            ChromeTextView txtView = (ChromeTextView) this.findViewById(R.id.text_view);
            txtView.setMovementMethod(new ScrollingMovementMethod());
            _chromeCustomization.registerViews(ChromeViewType.SETTINGS,txtView);

            Resources res = getResources();
            InputStream acknowledgementStream = res.openRawResource(R.raw.acknowledgement);

            byte[] bytes;
            try {
                // The buffer is sized from available() and filled by a single read call; the
                // finally block closes the stream even when reading throws.
                bytes = new byte[acknowledgementStream.available()];
                acknowledgementStream.read(bytes);
            } finally {
                acknowledgementStream.close();
            }
            // The bytes are decoded with the platform default charset.
            String sourceText = new String(bytes);

            // The one-argument fromHtml is deprecated from N. It parses as FROM_HTML_MODE_LEGACY, so
            // both branches parse the same way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                charSequence = Html.fromHtml(sourceText, Html.FROM_HTML_MODE_LEGACY);
            } else {
                charSequence = Html.fromHtml(sourceText);
            }
            txtView.setText(charSequence);
        } catch (Exception ex){
            DpsLog.e(DpsLogCategory.ACTIVITY, "Failed to display acknowledgement.");
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home calls onBackPressed, but the item is still passed to the superclass and its result
        // is returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
