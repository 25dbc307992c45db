/*
 * Runs the native sign-in dialog: a themed alert holding user ID and password fields, a sign-in
 * button and two optional web links, with every sign-in action handed to an AuthenticationHandler.
 * Public methods here let that handler read the fields, run validation, show or clear errors, and
 * show or dismiss a separate AuthProgressDialog fragment. A transient error registers an
 * ErrorClearingTextWatcher on an input, and a SparseArray keeps at most one such watcher per view
 * ID. The watchers' messages and the progress flag are saved in the Bundle and restored when the
 * dialog is recreated. onResume reconnects the handler to a sign-in that is still running or
 * reports one that finished, and onPause detaches it.
 */
package com.elretor.destinations.auth;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.articlemodel.parser.OverlayType;
import com.elretor.destinations.chrome.ChromeAlertDialog;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.chrome.ChromeStyleDescriptor;
import com.elretor.destinations.chrome.ChromeViewType;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.controller.HudViewController;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationState;
import com.elretor.destinations.operation.SignInOperation;
import com.elretor.destinations.utils.ExternalIntentHandler;
import com.elretor.destinations.utils.FontUtils;
import com.elretor.destinations.utils.NetworkUtils;

import javax.inject.Inject;

/**
 * A class to allow us to show our native (not WebView) authentication dialog.
 */
public class NativeAuthenticationFragment extends DialogFragment {
    /**
     * Every injected field is filled by the application graph in the constructor, so all of them
     * are ready before onCreateDialog runs.
     */
    @Inject
    AuthenticationHandlerFactory _authenticationHandlerFactory;
    @Inject
    AuthProgressDialogFactory _authProgressDialogFactory;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    ExternalIntentHandler _externalIntentHandler;
    @Inject
    AuthenticationModel _authenticationModel;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    SettingsService _settingsService;
    @Inject
    ChromeCustomization _chromeCustomization;
    @Inject
    FontUtils _fontUtils;

    /**
     * Holds the inflated dialog content and is null until onCreateDialog. Any method that looks up
     * child views (getAuthId, showError, the validators, the watcher helpers) needs it to be set
     * first.
     */
    private View _view = null;
    /**
     * Maps an EditText resource ID to the watcher that clears the error shown for that input. The
     * initial capacity of 2 matches the two inputs.
     */
    private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<ErrorClearingTextWatcher>(
            2);
    /**
     * True while the AuthProgressDialog should be on screen. It is saved in the Bundle so onResume
     * can reconnect after the fragment is recreated.
     */
    private boolean _progressDialogShowing = false;
    /**
     * Created in onCreateDialog. onPause and cleanupAfterDialog detach it, and onResume attaches
     * it again only while a sign-in is still running.
     */
    private AuthenticationHandler _handler = null;
    /**
     * Set by connectWebLink. These stay null when the entitlement service gives no usable URL; the
     * matching link is then hidden and its listener never attached, so a listener never reads a
     * null URI.
     */
    private Uri _createAccountUrl = null;
    private Uri _forgotPasswordUrl = null;

    public NativeAuthenticationFragment() {
        // Injection runs in the constructor, so a fragment that the system recreates through this
        // same no-argument constructor also gets its fields.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Create and show a NativeAuthenticationFragment
     * @param activity the Activity that will hold this.
     */
    public static void showAuthenticationDialog(Activity activity) {
        // With no Activity or no FragmentManager, nothing is shown.
        FragmentManager manager = activity == null ? null : activity.getFragmentManager();

        // The AuthDialog tag check prevents stacking a second dialog while one is already added,
        // for example after a repeated tap.
        if (manager != null && manager.findFragmentByTag("AuthDialog") == null) {
            NativeAuthenticationFragment dialog = new NativeAuthenticationFragment();
            dialog.show(manager, "AuthDialog");
            // Runs the show transaction now, so a call made straight afterwards finds the fragment
            // by tag and does not add another.
            manager.executePendingTransactions();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The SETTINGS descriptor drives the dialog frame. customizeDialog also reads the SIGN_IN
        // descriptor to style the two inputs.
        ChromeStyleDescriptor settingsStyleDescriptor = _chromeCustomization
                .getStyleDescriptorFor(ChromeViewType.SETTINGS);
        ChromeAlertDialog builder = new ChromeAlertDialog(getActivity(), settingsStyleDescriptor,
                _fontUtils);
        builder.setTitle(R.string.authenticationDialogTitle);
        // The handler is created before the listeners that call it are attached. It receives this
        // fragment, whose public methods expose the field values, the error view and the progress
        // dialog.
        _handler = _authenticationHandlerFactory.createAuthenticationHandler(this);
        // Inflated without a parent because the alert builder hosts the view through setView
        // below.
        _view = getActivity().getLayoutInflater().inflate(R.layout.view_authentication, null);
        // Styling must come after inflation because it looks up child views in _view.
        customizeDialog();
        Button button = (Button)_view.findViewById(R.id.auth_button_positive);
        button.setOnClickListener(_signInButtonClickListener);

        // The password field is the last input, so the keyboard's done or enter key on it starts
        // sign-in.
        EditText passwordInput = (EditText)_view.findViewById(R.id.auth_edit_password);
        passwordInput.setOnEditorActionListener(_doneButtonHandler);

        // Each link stores its parsed URI in a field for its click listener to use. A missing URL,
        // or one without a scheme, hides the link instead.
        _forgotPasswordUrl = connectWebLink(R.id.auth_forgot_password,
                _entitlementService.getForgotPasswordUrl(),
                _forgotPasswordListener);
        _createAccountUrl = connectWebLink(R.id.auth_create_account,
                _entitlementService.getCreateAccountUrl(),
                _createAccountListener);

        // After recreation, the saved error messages re-arm their clearing watchers and the
        // progress flag is restored. onResume then acts on that flag.
        if (savedInstanceState != null) {
            restoreTextWatchers(savedInstanceState);

            if (savedInstanceState.getBoolean("progressDialogShowing")) {
                _progressDialogShowing = true;
            }

        }

        builder.setView(_view);

        Dialog dialog = builder.create();

        // The window background is repainted only when the style supplies a colour; otherwise the
        // builder's default stays.
        if (settingsStyleDescriptor != null && settingsStyleDescriptor.backgroundColor != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(settingsStyleDescriptor.backgroundColor));
        }
        // Pan the window so the focused input stays visible above the keyboard.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    private void customizeDialog() {
        // The SIGN_IN descriptor styles the two inputs, and the SETTINGS descriptor styles the
        // prompt, error text and buttons.
        ChromeStyleDescriptor signInStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SIGN_IN);
        ChromeStyleDescriptor settingsStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);

        // Both descriptors are needed to style the dialog.
        if (signInStyleDescriptor == null || settingsStyleDescriptor == null) {
            // If either descriptor is missing, no styling is applied at all, so the layout's own
            // look stays in place.
            return;
        }

        TextView authTextPrompt = (TextView)_view.findViewById(R.id.auth_text_prompt);
        EditText editId = (EditText)_view.findViewById(R.id.auth_edit_id);
        EditText editPassword = (EditText)_view.findViewById(R.id.auth_edit_password);
        Button signIn = (Button)_view.findViewById(R.id.auth_button_positive);
        Button forgotPassword = (Button)_view.findViewById(R.id.auth_forgot_password);
        Button createAccount = (Button)_view.findViewById(R.id.auth_create_account);
        TextView errorText = (TextView)_view.findViewById(R.id.auth_error_text);

        // Each attribute is applied only when the descriptor sets it, so a null value leaves the
        // layout default unchanged.
        if (settingsStyleDescriptor.backgroundColor != null) {
            _view.setBackgroundColor(settingsStyleDescriptor.backgroundColor);
        }

        if (settingsStyleDescriptor.fontColor != null) {
            authTextPrompt.setTextColor(settingsStyleDescriptor.fontColor);
            errorText.setTextColor(settingsStyleDescriptor.fontColor);
        }

        if (settingsStyleDescriptor.fontColorHighlighted != null) {
            signIn.setTextColor(settingsStyleDescriptor.fontColorHighlighted);
        }

        // FontUtils turns the descriptor's font face value into the Typeface to use.
        if (settingsStyleDescriptor.fontFaceHighlighted != null) {
            signIn.setTypeface(_fontUtils.getFontFace(settingsStyleDescriptor.fontFaceHighlighted));
        }

        if (settingsStyleDescriptor.hyperlinkFontColor != null) {
            forgotPassword.setTextColor(settingsStyleDescriptor.hyperlinkFontColor);
            createAccount.setTextColor(settingsStyleDescriptor.hyperlinkFontColor);
        }

        if (settingsStyleDescriptor.fontFace != null) {
            authTextPrompt.setTypeface(_fontUtils.getFontFace(settingsStyleDescriptor.fontFace));
            errorText.setTypeface(_fontUtils.getFontFace(settingsStyleDescriptor.fontFace));
        }

        if (settingsStyleDescriptor.hyperlinkFontFace != null) {
            forgotPassword.setTypeface(_fontUtils.getFontFace(settingsStyleDescriptor.hyperlinkFontFace));
            createAccount.setTypeface(_fontUtils.getFontFace(settingsStyleDescriptor.hyperlinkFontFace));
        }

        if (settingsStyleDescriptor.primaryColor != null) {
            signIn.setBackgroundColor(settingsStyleDescriptor.primaryColor);
        }

        // setAlpha takes a float from 0, fully transparent, to 1, fully opaque.
        if (settingsStyleDescriptor.primaryOpacity != null) {
            signIn.setAlpha(settingsStyleDescriptor.primaryOpacity);
        }

        // The one-argument setTextSize reads the value as scaled pixels (sp). For example, 16
        // gives 16sp on every view listed.
        if (settingsStyleDescriptor.fontSize != null) {
            signIn.setTextSize(settingsStyleDescriptor.fontSize);
            forgotPassword.setTextSize(settingsStyleDescriptor.fontSize);
            createAccount.setTextSize(settingsStyleDescriptor.fontSize);
            authTextPrompt.setTextSize(settingsStyleDescriptor.fontSize);
            errorText.setTextSize(settingsStyleDescriptor.fontSize);
        }

        // Do our inputs
        if (signInStyleDescriptor.backgroundColor != null) {
            // When SETTINGS and SIGN_IN share a background colour and SIGN_IN has a primary
            // colour, the inputs keep their background drawables, tinted with that primary colour.
            // SRC_IN keeps each drawable's shape and alpha but replaces its colour. In every other
            // case a SIGN_IN background colour is applied as a solid fill instead.
            if (settingsStyleDescriptor.backgroundColor != null &&
                    settingsStyleDescriptor.backgroundColor.equals(signInStyleDescriptor.backgroundColor)
                    && signInStyleDescriptor.primaryColor != null) {
                PorterDuffColorFilter primaryColorDuff = new PorterDuffColorFilter(
                        signInStyleDescriptor.primaryColor, PorterDuff.Mode.SRC_IN
                );

                editId.getBackground().setColorFilter(primaryColorDuff);
                editPassword.getBackground().setColorFilter(primaryColorDuff);
            }
            else {
                editId.setBackgroundColor(signInStyleDescriptor.backgroundColor);
                editPassword.setBackgroundColor(signInStyleDescriptor.backgroundColor);
            }
        }
        else if (signInStyleDescriptor.primaryColor !=null) {
            PorterDuffColorFilter primaryColorDuff = new PorterDuffColorFilter(
                    signInStyleDescriptor.primaryColor, PorterDuff.Mode.SRC_IN
            );

            editId.getBackground().setColorFilter(primaryColorDuff);
            editPassword.getBackground().setColorFilter(primaryColorDuff);
        }

        if (signInStyleDescriptor.fontColor != null) {
            editId.setTextColor(signInStyleDescriptor.fontColor);
            editPassword.setTextColor(signInStyleDescriptor.fontColor);
        }

        // The highlighted font colour is applied to the input hints, not to the typed text.
        if (signInStyleDescriptor.fontColorHighlighted != null) {
            editId.setHintTextColor(signInStyleDescriptor.fontColorHighlighted);
            editPassword.setHintTextColor(signInStyleDescriptor.fontColorHighlighted);
        }

        // The input typeface comes from the SIGN_IN descriptor, separate from the SETTINGS
        // typeface used for the labels.
        if (signInStyleDescriptor.fontFace != null) {
            editId.setTypeface(_fontUtils.getFontFace(signInStyleDescriptor.fontFace));
            editPassword.setTypeface(_fontUtils.getFontFace(signInStyleDescriptor.fontFace));
        }

        if (signInStyleDescriptor.fontFace != null) {
            editId.setTypeface(_fontUtils.getFontFace(signInStyleDescriptor.fontFace));
            editPassword.setTypeface(_fontUtils.getFontFace(signInStyleDescriptor.fontFace));
        }

        if (signInStyleDescriptor.fontSize != null) {
            editId.setTextSize(signInStyleDescriptor.fontSize);
            editPassword.setTextSize(signInStyleDescriptor.fontSize);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The network is checked on every resume, so the no-network error appears or clears when
        // the user comes back to the dialog.
        validateNetwork();

        EditText authIdInput = (EditText) _view.findViewById(R.id.auth_edit_id);
        // Validation runs when focus leaves a field, so an empty field shows its transient error
        // before sign-in is tapped. Setting a listener replaces any listener set on an earlier
        // resume.
        authIdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateAuthIdInput();
                }
            }
        });
        EditText passwordInput = (EditText) _view.findViewById(R.id.auth_edit_password);
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validatePasswordInput();
                }
            }
        });

        // After recreation with a progress dialog up, the restored AuthProgressDialog is first
        // pointed at this new fragment instance. A SignInOperation that has not FAILED means
        // sign-in is still running, so the handler re-attaches. Any other operation, a failed one
        // or none at all means it ended while the fragment was paused, so the progress dialog is
        // dismissed and the handler is called with null.
        if (_progressDialogShowing) {
            AuthProgressDialog dialog =
                    (AuthProgressDialog) this.getFragmentManager().findFragmentByTag("AuthProgressDialog");
            dialog.setAuthFragment(this);

            Operation<?> op = _authenticationModel.getCurrentStateChangingOperation();
            if (op instanceof SignInOperation && op.getState() != OperationState.FAILED) {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
                _handler.attach();
            }
            else {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
                dismissProgressDialog();
                _handler.respondToAuthentication(null);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saves each watcher's error message under its view ID as a string key, so an ID of 42 is
        // stored under "42". restoreTextWatcher reads the same keys back.
        for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
            int resourceId = _viewsWithTextWatchers.keyAt(i);
            ErrorClearingTextWatcher tw = _viewsWithTextWatchers.get(resourceId);
            String errorMsg = tw.getErrorText();
            savedInstanceState.putString(Integer.toString(resourceId), errorMsg);
        }

        // Only true is ever written. An absent key reads back as false, which leaves the flag off
        // on restore.
        if (_progressDialogShowing) {
            savedInstanceState.putBoolean("progressDialogShowing", true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detaches the handler while the fragment is paused. onResume attaches it again only when
        // a sign-in is still in progress.
        _handler.detach();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // When the host is a CollectionActivity, its HUD controller, if it has one, is reset as
        // the dialog leaves.
        Activity activity = getActivity();
        if (activity instanceof CollectionActivity) {
            HudViewController hudViewController = ((CollectionActivity) activity).getHudViewController();
            if (hudViewController != null) {
                hudViewController.resetState();
            }
        }
    }

    /**
     * @return the value in the AuthId field of this dialog.
     */
    public String getAuthId() {
        // Returns the raw text, which may be empty and is not trimmed.
        EditText authIdInput = (EditText) _view.findViewById(R.id.auth_edit_id);
        return authIdInput.getText().toString();
    }

    /**
     * @return the value in the Password field of this dialog.
     */
    public String getPassword() {
        EditText passwordInput = (EditText) _view.findViewById(R.id.auth_edit_password);
        return passwordInput.getText().toString();
    }

    /**
     * @param error the error message to use.
     * @return true if the error message was shown; false otherwise.
     */
    public boolean showError(String error) {
        // showError writes only into an empty error view, so an error already on screen wins until
        // it is cleared. For example, with the no-network message shown, a later missing-password
        // message is not displayed and its caller gets false.
        boolean errorDisplayed = false;
        TextView errorView = (TextView) _view.findViewById(R.id.auth_error_text);

        // Don't change the message if we're already displaying it.
        if (errorView.getText() == null || errorView.getText().length() < 1) {
            errorView.setText(error);
            errorDisplayed = true;
        }

        return errorDisplayed;
    }

    /**
     * Clear the currently-used error message, but ONLY if it's this one.
     * @param errorText the error message to check for and remove.
     * @return true if the error was cleared, false otherwise.
     */
    public boolean clearError(String errorText) {
        boolean errorCleared = false;
        TextView errorView = (TextView) _view.findViewById(R.id.auth_error_text);

        // Clears the view only when it holds exactly this text. For example, clearing the
        // no-network message while a bad-username message is shown does nothing and returns false.
        if (errorView.getText() != null && errorView.getText().equals(errorText)) {
            errorView.setText("");
            errorCleared = true;
        }

        return errorCleared;
    }

    /**
     * @return true if we cleared an error message; false otherwise.
     */
    public boolean clearError() {
        boolean errorCleared = false;
        TextView errorView = (TextView) _view.findViewById(R.id.auth_error_text);

        // Clears whatever message is shown and takes every registered watcher off its EditText.
        // Each removal is posted to the view's queue, so it takes effect after the current
        // callback.
        if (errorView.getText() != null && errorView.getText().length() > 0) {
            errorView.setText("");

            // Remove all text watchers.
            for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
                int resourceId = _viewsWithTextWatchers.keyAt(i);
                ErrorClearingTextWatcher tw = _viewsWithTextWatchers.get(resourceId);
                removeTextWatcher(resourceId, tw);
            }

            errorCleared = true;
        }

        return errorCleared;
    }

    /**
     * Display an error message; the next time either the AuthId or Password fields are typed in,
     * clear the message.
     * @param error the error message to display.
     */
    public void showTransientError(String error) {
        // Watchers are added only when this message was actually shown, so typing never clears an
        // error that a different call put up.
        if (this.showError(error)) {
            addClearingTextWatcher(R.id.auth_edit_id, error);
            addClearingTextWatcher(R.id.auth_edit_password, error);
        }
    }

    /**
     * Display an error message; the next time the view corresponding to the given resource ID
     * is typed into, remove the message.
     * @param error the error message to display.
     * @param editTextId the ID of the EditText view to watch for changes.
     */
    public void showTransientError(String error, int editTextId) {
        if (this.showError(error)) {
            addClearingTextWatcher(editTextId, error);
        }
    }

    /**
     * Expects the watcher registered for editTextId and the message it guards. Only if that
     * message is still the one shown is the error cleared, the ID removed from the map and the
     * watcher taken off.
     */
    public void clearTransientError(int editTextId, ErrorClearingTextWatcher textWatcher,
                                    String errorText) {
        if (clearError(errorText)) {
            _viewsWithTextWatchers.delete(editTextId);
            removeTextWatcher(editTextId, textWatcher);
        }
    }

    /**
     * Validate that the User ID field has a nonempty value.
     * @return true if it has a nonempty value.
     */
    private boolean validateAuthIdInput() {
        EditText authIdInput = (EditText) _view.findViewById(R.id.auth_edit_id);
        // Strings.isNullOrEmpty lets a lone space pass; only an empty field fails.
        boolean isValid = !Strings.isNullOrEmpty(authIdInput.getText().toString());

        if (!isValid) {
            showTransientError(getResources().getString(R.string.authenticationBadUsername),
                    R.id.auth_edit_id);
        }

        return isValid;
    }

    /**
     * Validate that the Password input field has a nonempty value.
     * @return true if the Password field has a nonempty value; false otherwise.
     */
    private boolean validatePasswordInput() {
        String password = this.getPassword();
        // A password made only of whitespace counts as valid; only an empty one fails.
        boolean isValid = password != null && password.length() > 0;

        if (!isValid) {
            showTransientError(getResources().getString(R.string.authenticationNoPassword),
                    R.id.auth_edit_password);
        }

        return isValid;
    }

    /**
     * Verify that we have network access, showing or clearing the no-network error.
     * @return true if we believe we are online.
     */
    private boolean validateNetwork() {
        // The same resource string is used both to show and to clear, so clearError(String)
        // removes only this message and leaves any other error in place.
        String noNetworkError = getResources().getString(R.string.authenticationNoNetwork);
        boolean hasNetwork = _networkUtils.isOnline();

        if (!hasNetwork) {
            showError(noNetworkError);
        }
        else {
            clearError(noNetworkError);
        }

        return hasNetwork;
    }

    /**
     * Runs all checks of UI state, returns true if UI thinks we're ready to Sign In.
     */
    public boolean isReadyToStartAuthentication() {
        // && short-circuits: with no network neither field is checked, and an empty ID skips the
        // password check, so only the first failure appears as an error.
        return validateNetwork() && validateAuthIdInput() && validatePasswordInput();
    }

    /**
     * Show the progress dialog.
     */
    public void showProgressDialog() {
        // The progress dialog receives a reference back to this fragment. The flag is set so that
        // a recreation before dismissal reconnects through onResume.
        AuthProgressDialog dialog = _authProgressDialogFactory.createAuthProgressDialog();
        dialog.setAuthFragment(this);
        dialog.show(getFragmentManager(), "AuthProgressDialog");
        _progressDialogShowing = true;

        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", dialog.toString());
    }

    /**
     * Dismiss the progress dialog.
     */
    public void dismissProgressDialog() {
        // getFragmentManager returns null once the fragment is no longer attached. Dismissal is
        // then skipped, but the cleanup below still runs.
        FragmentManager fragmentManager = getFragmentManager();

        if (fragmentManager != null) {
            AuthProgressDialog dialog =
                    (AuthProgressDialog) fragmentManager.findFragmentByTag("AuthProgressDialog");
            if (dialog != null) {
                // dismissAllowingStateLoss avoids the exception a plain dismiss throws after state
                // has been saved, for example when sign-in finishes while the app is in the
                // background.
                dialog.dismissAllowingStateLoss();
            }
            else {
                DpsLog.v(DpsLogCategory.AUTH_VIEW,
                        "dismissDialog was requested, but no dialog was found to dismiss."
                );
            }
        }
        else {
            DpsLog.v(DpsLogCategory.AUTH_VIEW,
                    "dismissDialog was requested, but no fragmentmanager was found."
            );
        }

        cleanupAfterDialog();
    }

    /**
     * Perform cleanup once the progress dialog is removed.
     */
    public void cleanupAfterDialog() {
        // Detaching the handler and clearing the flag means a later onResume neither reattaches
        // nor dismisses anything.
        _handler.detach();
        _progressDialogShowing = false;
    }

    /****************************
     *
     * Private/helper methods
     *
     ****************************/

    private void restoreTextWatchers(Bundle savedInstanceState) {
        // Looks up only the two input IDs, which are the keys onSaveInstanceState writes for them.
        restoreTextWatcher(savedInstanceState, R.id.auth_edit_id);
        restoreTextWatcher(savedInstanceState, R.id.auth_edit_password);
    }

    private void restoreTextWatcher(Bundle savedInstanceState, int editTextId) {
        String errorMsg = savedInstanceState.getString(Integer.toString(editTextId));

        if (errorMsg != null) {
            addClearingTextWatcher(editTextId, errorMsg);
        }
    }

    private void addClearingTextWatcher(int id, String error) {
        EditText view = (EditText)_view.findViewById(id);
        addClearingTextWatcherToView(view, error);
    }

    /**
     * The new watcher is added before the old one is taken off, and the old one's removal is
     * posted, so both listen briefly. The map then holds only the new watcher, so a later clear
     * removes the right one.
     */
    private void addClearingTextWatcherToView(EditText view, String error) {
        ErrorClearingTextWatcher tw = new ErrorClearingTextWatcher(this, view.getId(), error);
        view.addTextChangedListener(tw);
        ErrorClearingTextWatcher oldTw = _viewsWithTextWatchers.get(view.getId());
        if (oldTw != null) {
            this.removeTextWatcher(view.getId(), oldTw);
            DpsLog.d(DpsLogCategory.AUTH_VIEW,
                    "Now actually removing TW for view ID [%d] with message [%s].",
                    view.getId(), error);
        }
        _viewsWithTextWatchers.put(view.getId(), tw);
    }

    private void removeTextWatcher(int editTextId, ErrorClearingTextWatcher textWatcher) {
        final ErrorClearingTextWatcher tw = textWatcher;
        final EditText foundView = (EditText)_view.findViewById(editTextId);
        final int id = editTextId;
        // Removal is posted so it runs after the current event. This lets a text-change callback
        // lead to its own watcher's removal without altering the view's listener list while that
        // list is being dispatched.
        foundView.post(new Runnable() {
            @Override
            public void run() {
                foundView.removeTextChangedListener(tw);
                DpsLog.d(DpsLogCategory.AUTH_VIEW,
                        "Now actually removing TW for view ID [%d] with message [%s].",
                        id, tw.getErrorText()
                );
            }
        });
    }

    /**
     * Connect a hyperlink view to its click listener.  Here, we check the URL, then set our
     * OnClickListener; an unusable URL hides the link.
     * @param linkId - the ID of the TextView containing our hyperlink
     * @param destinationUrl - the URL to which the hyperlink should point
     * @param listener - the View.OnClickListener that should fire when the hyperlink is clicked.
     * @return - the parsed URI held in destinationUrl
     */
    private Uri connectWebLink(int linkId, String destinationUrl, View.OnClickListener listener) {
        TextView uiLink = (TextView) _view.findViewById(linkId);

        // Uri.parse does no validation. A string with no "scheme:" prefix parses to a Uri whose
        // scheme is null, which hides the link just as a null URL does.
        if (destinationUrl != null) {
            Uri uri = Uri.parse(destinationUrl);

            if (uri != null && uri.getScheme() != null) {
                uiLink.setOnClickListener(listener);
                return uri;
            }
            else {
                uiLink.setVisibility(View.GONE);
            }
        }
        else {
            uiLink.setVisibility(View.GONE);
        }

        return null;
    }

    /*********
     * LISTENERS
     *********/

    private View.OnClickListener _forgotPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the URI that connectWebLink stored. This listener is attached only when that
            // URI was non-null, with the application overlay type.
            _externalIntentHandler.handleUriWithAnalytics(_forgotPasswordUrl, null,
                    OverlayType.APPLICATION);
        }
    };

    private View.OnClickListener _createAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _externalIntentHandler.handleUriWithAnalytics(_createAccountUrl, null,
                    OverlayType.APPLICATION);
        }
    };

    /**
     * The internal button listener to call on authentication handler authentication when the
     * button is clicked.
     */
    private View.OnClickListener _signInButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sign-in is handed entirely to the handler created in onCreateDialog.
            _handler.handleAuthentication();
        }
    };

    /**
     * The internal keyboard listener to invoke the sign-in button if the keyboard done button is
     * pressed.
     */
    private TextView.OnEditorActionListener _doneButtonHandler = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // IME_ACTION_DONE covers soft keyboards, and the ENTER check covers hardware keys;
            // event is null for soft-keyboard actions. Matching only ACTION_DOWN means one key
            // press, which sends both a down and an up event, starts sign-in once rather than
            // twice.
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && event.getAction() == KeyEvent.ACTION_DOWN)) {
                // the user is done typing.
                NativeAuthenticationFragment.this._handler.handleAuthentication();
            }
            // Returning false also lets the TextView's default action run, such as hiding the
            // keyboard after DONE.
            return false;    // pass on to other listeners.
        }
    };
}
