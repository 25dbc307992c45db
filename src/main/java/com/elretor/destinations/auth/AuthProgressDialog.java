package com.elretor.destinations.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.elretor.destinations.R;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

/**
 * Modal "signing in" dialog shown by NativeAuthenticationFragment while a sign-in operation runs.
 * The auth fragment is set again after re-creation, so it is not kept across instances.
 */
public class AuthProgressDialog extends DialogFragment {

    private NativeAuthenticationFragment _authFragment = null;

    public AuthProgressDialog() {
    }

    public void setAuthFragment(NativeAuthenticationFragment authFragment) {
        _authFragment = authFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getString(R.string.authenticationInProgress));
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * The user backed out of the dialog; the auth fragment stops listening for the result.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Sign in progress dialog cancelled");
        if (_authFragment != null) {
            _authFragment.cleanupAfterDialog();
        }
    }
}
