/*
 * Runs the preflight sign-in screen, which has a learn-more link and a sign-in button and reacts
 * to Adobe authentication changes. In preflight mode, onCreate creates an AdobeAuthSessionHelper
 * with _statusCallback, and the lifecycle methods and onActivityResult forward to it. Otherwise
 * the helper stays null and each forward is skipped. Sign-in goes straight to the drawer when a
 * session already exists, or else starts the Adobe login, whose result returns through
 * onActivityResult to the helper and then to _statusCallback. The callback unpins collections when
 * the account changed, and on logout it clears the stored accounts and the publication that
 * PreflightDrawerActivity checks in onStart.
 */
package com.elretor.destinations.preflightview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.collectionview.pinning.PinManager;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.utils.DpsActivity;
import com.elretor.destinations.utils.ExternalIntentHandler;
import com.elretor.destinations.utils.PreferencesService;

import javax.inject.Inject;

public class PreflightLoginActivity extends DpsActivity
{
    @Inject
    PinManager _pinManager;
    @Inject
    ExternalIntentHandler _externalIntentHandler;
    @Inject
    PreferencesService _preferenceService;
    @Inject
    PreflightModel _preflightModel;

    /**
     * Taken once at construction; both the sign-in button and the status callback use it.
     */
    private final AdobeUXAuthManager _uxAuthManager = AdobeUXAuthManager.getSharedAuthManager();

    /**
     * Stays null outside preflight mode, which is why every lifecycle forward checks it.
     */
    public AdobeAuthSessionHelper _authSessionHelper = null;

    public PreflightLoginActivity()
    {
        // Injects at construction, so the @Inject fields are set before any click handler or
        // callback reads them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Window window = getWindow();
        // Lets the layout draw beneath a translucent status bar.
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.activity_preflight_login);

        final View learnMoreButton = findViewById(R.id.button_learn_more);
        learnMoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The learn-more URL comes from resources and is passed to the injected handler.
                _externalIntentHandler.handleUri(Uri.parse(getResources().getString(R.string.preflight_learn_more_url)));
            }
        });

        final View signInButton = findViewById(R.id.button_sign_in);
        signInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onPreflightSignInPressed();
            }
        });

        if (MainApplication.isPreflight())
        {
            _authSessionHelper = new AdobeAuthSessionHelper(_statusCallback);
            _authSessionHelper.onCreate(savedInstanceState);
        }
    }

    public void onPreflightSignInPressed()
    {
        DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: Sign in pressed");

        // An existing session skips login and goes directly to the drawer.
        if (_uxAuthManager.isAuthenticated())
            PreflightNavigator.goToDrawerActivity(this);
        else
            _uxAuthManager.login(new AdobeAuthSessionLauncher.Builder()
                .withActivity(this)
                .withRequestCode(2002)
                .build()
            );
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (_authSessionHelper != null) _authSessionHelper.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_authSessionHelper != null) _authSessionHelper.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_authSessionHelper != null) _authSessionHelper.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (_authSessionHelper != null) _authSessionHelper.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_authSessionHelper != null) _authSessionHelper.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper sees the result first so the login outcome reaches _statusCallback; super
        // still runs for every result.
        if (_authSessionHelper != null)
            _authSessionHelper.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    public AdobeAuthSessionHelper.IAdobeAuthStatusCallback _statusCallback = new AdobeAuthSessionHelper.IAdobeAuthStatusCallback() {
        @Override
        public void call(AdobeAuthSessionHelper.AdobeAuthStatus status, AdobeAuthException ex) {
            // Example: saved ID "A" and current "B" unpins all collections, as does no saved ID;
            // saved "A" and current "A" keeps the pins. The drawer opens in every logged-in case.
            if (status == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedIn) {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoggedIn");
                final String savedAccountID = _preferenceService.getString("PreflightAccountInfo");
                final String currentAccountID =  _uxAuthManager.getUserProfile().getAdobeID();

                //if saved accountinfo tag is null or if the saved user doesnt match current adobeID then it was a different user, empty pinned
                if(savedAccountID == null || !savedAccountID.equals(currentAccountID)){
                    _pinManager.unpinAllCollections();
                }

                PreflightNavigator.goToDrawerActivity(PreflightLoginActivity.this);
            }
            else if (status == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedOut) {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoggedOut");

                // Clearing PreflightPublication stops PreflightDrawerActivity.onStart from sending
                // the next user into the previous user's collection.
                _preflightModel.clearAccounts();
                _preferenceService.setString("PreflightPublication", null);
            }
            else if (status == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoginAttemptFailed) {
                // Failed login and logout attempts are only logged; the screen stays as it is.
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoginAttemptFailed");
            }
            else if (status == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLogoutAttemptFailed) {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLogoutAttemptFailed");
            }
        }
    };
}
