/*
 * Watches one form field and, after each edit, asks the authentication fragment to clear the error
 * for that field, passing the view id, the error text and the watcher itself. The id and text are
 * fixed at construction, and the before-change and on-change callbacks do nothing.
 */
package com.elretor.destinations.auth;

import android.text.Editable;
import android.text.TextWatcher;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

/**
 * Class that is used to reactively clear errors on the native authentication
 *  dialog form.
 */

public class ErrorClearingTextWatcher implements TextWatcher {
    private String _errorText = null;
    /**
     * -1 is only a starting value; the constructor always overwrites it with the watched view's
     * id.
     */
    private int _myViewId = -1;

    private NativeAuthenticationFragment _authFragment = null;
    public ErrorClearingTextWatcher(NativeAuthenticationFragment authFragment, int myViewId, String myError)
    {
        _authFragment = authFragment;
        _myViewId = myViewId;
        _errorText = myError;
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s].", _myViewId, _errorText);
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Fires after every change to the field's text, so clearTransientError can be called
        // repeatedly for the same view and message.
        _authFragment.clearTransientError(_myViewId, this, _errorText);
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message [%s].", _myViewId, _errorText);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    public String getErrorText()
    {
        return _errorText;
    }
}
