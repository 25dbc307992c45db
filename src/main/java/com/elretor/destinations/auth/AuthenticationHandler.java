package com.elretor.destinations.auth;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.ViewerException;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.SignInOperation;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * Class responsible for interfacing between the view that is to be used
 *  for a sign-in operation ({@link NativeAuthenticationFragment}) and the
 *  {@link AuthenticationModel}, coordinating the operation (completely!)
 *  by acting as a mediator.  This helps us to abstract away the specific
 *  inter-view-model plumbing we build into the view itself in order to 
 *  support test-ability of both the model and the view.
 *
 * All interaction as well as attachments / detachments of this class can
 *  (should) occur with the {@code UI Thread}, as the response to a
 *  sign-in operation is delivered to this class on the {@code UI Thread} -
 *  see existing communication links in {@link #handleAuthentication()}
 *  and {@link #attach()} for examples.
 *
 * Documentation for usage - in {@link NativeAuthenticationFragment}
 */
public class AuthenticationHandler
{
    // Data members (not dependencies) -

    /**
     * View with which this handler is associated.
     **/
    private final NativeAuthenticationFragment _authFragment;

    // Dependencies (to be injected) -

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    AuthenticationModel _authenticationModel;

    // Private members (not dependencies) -

    /**
     * Reference to the function executed by the model's change signal; it
     *  listens for a new sign-in operation becoming the current
     *  state-changing operation.
     */
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data)
        {
            for(PropertyChange<AuthenticationModel> change : data)
            {
                // Only changes to the current operation matter here; other property changes on the
                // model, such as isSignedIn, pass through untouched.
                if(change.getPropertyName().equals("currentStateChangingOperation"))
                {
                    // Listen once for the completion of a newly started sign-in operation.
                    Operation<?> currentOp = _authenticationModel.getCurrentStateChangingOperation();
                    // instanceof is false for null, so an idle model or a sign-out operation adds
                    // no completion listener.
                    if(currentOp instanceof SignInOperation)
                    {
                        ((SignInOperation) currentOp).getWorkDoneSignal().addOnce(_signInDoneHandler);
                    }
                }
            }
        }
    };

    /**
     * Reference to the function executed when a sign-in operation has
     *  finished; it passes the operation's result to the view on the
     *  {@code UI Thread}.
     */
    private final Signal.Handler<Operation<Void>> _signInDoneHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> operation)
        {
            // The throwable is read on the dispatching thread; the fragment itself is only touched
            // on the UI thread.
            final Throwable throwable = operation.getThrowable();
            _threadUtils.runOnUiThread(new Runnable() {
                public void run()
                {
                    respondToAuthentication(throwable);
                }
            });
        }
    };

    // Public Contract Methods -

    /**
     * Protected to ensure no one can create these on their own except
     *  those that communicate with the factory.
     * @param authFragment  The FullScreen dialog that is to be represented
     *                       by this handler, and which will be notified
     *                       that the sign-in operation is complete.
     */
    protected AuthenticationHandler(NativeAuthenticationFragment authFragment)
    {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating new handler.");
        // The handler cannot work without a view, so a null fragment fails immediately rather than
        // on first use.
        if(authFragment == null)
        {
            throw new IllegalArgumentException("AuthenticationHandler must be created with a non-null Authentication" +
                                               "Fragment");
        }
        _authFragment = authFragment;
    }

    /**
     * Public method that the view can use to trivially call the handling
     *  of the authentication process.  This reduces code in the view
     *  associated with the handler to only that needed to create the
     *  handler and call this method to configure the entire event process.
     */
    public void handleAuthentication()
    {
        _authFragment.clearError();
        // When the fragment is not ready, nothing is attached or started and no progress dialog is
        // shown.
        if(_authFragment.isReadyToStartAuthentication())
        {
            _authFragment.showProgressDialog();
            // Attach before signIn so the change dispatched when the new operation becomes current
            // reaches _changeHandler.
            attach();
            // Start the sign-in operation inside the model; we'll be notified
            //  when it has finished, and can then respond accordingly in the
            //  fragment.
            SignInOperation op = _authenticationModel.signIn(_authFragment.getAuthId(), _authFragment.getPassword());
            // signIn returns null when another state-changing operation is already current or the
            // start failed; then no listener is added to an operation here.
            if(op != null)
            {
                op.getWorkDoneSignal().add(_signInDoneHandler);
            }
        }
    }

    public void attach()
    {
        _authenticationModel.getChangedSignal().add(_changeHandler);
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "just attached handler");
    }

    /**
     * Removes the change listener and, only if the current operation is a sign-in, its completion
     * listener.
     */
    public void detach()
    {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "now detaching handler");
        _authenticationModel.getChangedSignal().remove(_changeHandler);
        Operation<?> oldOp = _authenticationModel.getCurrentStateChangingOperation();
        if(oldOp instanceof SignInOperation)
        {
            ((SignInOperation) oldOp).getWorkDoneSignal().remove(_signInDoneHandler);
        }
    }

    /**
     * Success is judged by the model's signed-in state, not by whether a throwable is present; a
     * temporary ViewerException gets its own message.
     */
    public void respondToAuthentication(Throwable throwable)
    {
        _authFragment.dismissProgressDialog();
        if(_authenticationModel.isSignedIn())
        {
            // Tolerates state loss because the result can arrive after the fragment's state has
            // been saved.
            _authFragment.dismissAllowingStateLoss();
        }
        else if(throwable instanceof ViewerException && ((ViewerException) throwable).temporary)
        {
            _authFragment.showTransientError(MainApplication.getResourceString(R.string.authenticationFailedTemporary));
        }
        else
        {
            _authFragment.showTransientError(MainApplication.getResourceString(R.string.authenticationFailedNotTemporary));
        }
        // Detach runs on every outcome, so each finished attempt leaves no listener on the model;
        // the next handleAuthentication attaches again.
        detach();
    }
}
