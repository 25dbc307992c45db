/*
 * Holds the app's sign-in state by wrapping an AuthenticationProvider and republishing its changes
 * on the model's own change signal, under the names isSignedIn, hasAuthentication and
 * currentStateChangingOperation. signIn and signOut start an operation only when no state-changing
 * operation is current, and the OperationOwnerDelegate reports each change of that operation
 * through the same signal. When the provider reports a login or logout, the model flags stored
 * restricted collections for update. On logout it also unpins non-entitled collections and
 * restarts CollectionActivity at the top-level content.
 */
package com.elretor.destinations.auth;

import android.content.Intent;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.controller.LoadAt;
import com.elretor.destinations.collectionview.pinning.PinManager;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.model.Publication;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationOwner;
import com.elretor.destinations.operation.OperationOwnerDelegate;
import com.elretor.destinations.operation.SignInOperation;
import com.elretor.destinations.operation.SignOutOperation;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.DatabaseUtils;
import com.elretor.destinations.utils.ModificationKey;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Model representing the authentication state of the application
 */
@Singleton
public class AuthenticationModel implements OperationOwner
{
    // Data members (not dependencies) -
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null) {
        // Called when the delegate swaps its current state-changing operation;
        // AuthenticationHandler watches for this property name so it can hook the work-done signal
        // of a newly started SignInOperation.
        @Override
        protected void onStateChangingOperationChange(Operation oldOperation, Operation newOperation)
        {
            AuthenticationModel.this._changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this,
                    "currentStateChangingOperation", oldOperation, newOperation));
        }
    };
    /**
     * Assigned in the constructor from the injected SignalFactory; every change the model
     * dispatches, whether it comes from the provider or from the delegate, goes out here as a list
     * of PropertyChange entries.
     */
    private final SignalFactory.SignalImpl<List<PropertyChange<AuthenticationModel>>> _changedSignal;
    // Dependencies -
    private final AuthenticationProvider _authenticationProvider;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    PinManager _pinManager;
    @Inject
    DatabaseUtils _databaseUtils;

    @Inject
    SettingsService _settingsService;

    /**
     * Registered on the provider's change signal in the constructor, so it receives provider
     * property changes for as long as the subscription lasts.
     */
    private final Signal.Handler<PropertyChange<AuthenticationProvider>> _authenticationChangedHandler = new Signal.Handler<PropertyChange<AuthenticationProvider>>() {

        @Override
        public void onDispatch(PropertyChange<AuthenticationProvider> data) {
            if (data.getPropertyName().equals("isAuthenticated")) {


                // In preview mode the content flags are left untouched, but the isSignedIn change
                // is still forwarded and logout navigation still runs.
                if (!_settingsService.isPreview()) {
                    //only perform when not in preview mode
                    if ((Boolean) data.getNewValue()) {
                        //we just logged in, check for dirty flag on all content and only update that
                        markRestrictedContentToTryAutoVisibilityUpdateAndTryAutoUpdate();

                    } else {
                        //we just logged off and need to force update
                        markRestrictedContentToForceAutoUpdate();
                    }
                }


                // Forwards the provider's old and new values unchanged under the model's own name
                // isSignedIn.
                AuthenticationModel.this._changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this,
                        "isSignedIn",
                        data.getOldValue(),
                        data.getNewValue()));

                // The new value must be a non-null Boolean, or the unboxing cast throws; false
                // means the session has ended.
                if (!(Boolean) data.getNewValue()) {


                    //we're no longer entitled, and possibly not at the topLevelContent.
                    //remove all non-entitled content
                    _pinManager.unpinNonEntitledCollections();


                    //tell collection activity to navigate back to the top level content
                    CollectionElement backEnd = ((Publication) MainApplication.getPublication().getCurrent()).getTopLevelContent();
                    // The LoadAt carries the id of the current publication's top-level content,
                    // and CollectionActivity reads it from the load_at extra; getCurrent must
                    // return a Publication, or the cast throws.
                    LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, backEnd.getId()) ;

                    Intent intent = new Intent(MainApplication.getAppContext(), CollectionActivity.class);
                    //pass load at into Collection Activity
                    intent.putExtra("load_at", loadAt);
                    // NEW_TASK is required because the activity is started from the application
                    // context rather than from an activity, and CLEAR_TASK removes the task's
                    // existing activities, so the user lands on the top-level content with no back
                    // stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    //fire activity
                    MainApplication.getAppContext().startActivity(intent);

                }

            } else if (data.getPropertyName().equals("isAuthenticationEnabled")) {
                // The provider's isAuthenticationEnabled change is renamed hasAuthentication to
                // match this model's getter; any other provider property name is ignored.
                AuthenticationModel.this._changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this,
                        "hasAuthentication",
                        data.getOldValue(),
                        data.getNewValue()));
            }
        }

    };

    @Inject
    public AuthenticationModel(SignalFactory signalFactory, AuthenticationProvider authenticationProvider)
    {
        _changedSignal = signalFactory.createSignal();
        _authenticationProvider = authenticationProvider;
        _authenticationProvider.getChangedSignal().add(_authenticationChangedHandler);

    }

    /**
     * The four OperationOwner methods pass straight through to the delegate, which tracks the
     * current operation and fires onStateChangingOperationChange.
     */
    @Override
    public Operation<?> getCurrentStateChangingOperation()
    {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation)
    {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation)
    {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key)
    {
        return _operationOwnerDelegate.validateKey(key);
    }

    public Signal<List<PropertyChange<AuthenticationModel>>> getChangedSignal()
    {
        return _changedSignal;
    }

    /**
     * Returns the started operation, or null when another state-changing operation is current or
     * the start throws; AuthenticationHandler checks for null before adding its done handler.
     */
    public SignInOperation signIn(String username, String password)
    {
        SignInOperation operation;
        if (getCurrentStateChangingOperation() == null)
        {
            operation = _operationFactory.createSignIn(this, username, password);
            try
            {
                // The operation runs on the injected background executor; returning it lets the
                // caller subscribe to its work-done signal.
                operation.start(_executor);
                return operation;
            }
            catch (Operation.DoubleStartException e)
            {
                // A double start on an operation that was just created is only logged, and control
                // falls through to return null.
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }
        return null;
    }

    /**
     * Uses the same guard, start and null-return sequence as signIn, but for signing out.
     */
    public SignOutOperation signOut()
    {
        SignOutOperation operation;
        if (getCurrentStateChangingOperation() == null)
        {
            operation = _operationFactory.createSignOut(this);
            try
            {
                operation.start(_executor);
                return operation;
            }
            catch (Operation.DoubleStartException e)
            {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }
        return null;
    }

    /**
     * Determines whether or not the application is signed in, as reported
     *  by the authentication provider.
     *
     * @return Whether or not the user is signed in / authenticated by the
     *          back end.
     */
    public boolean isSignedIn()
    {
        // Reads the provider live on each call; the model keeps no cached copy of the signed-in
        // state.
        return _authenticationProvider.isAuthenticated();
    }

    public boolean isAuthenticationUsingWebView()
    {
        return _authenticationProvider.isAuthenticationUsingWebView();
    }

    public boolean hasAuthentication()
    {
        return _authenticationProvider.isAuthenticationEnabled();
    }

    /**
     * Runs after logout: sets force auto update on each unversioned collection reference that the
     * database helper returns with a hash, and persists each one in the background; an empty list
     * leaves nothing to do.
     */
    public void markRestrictedContentToForceAutoUpdate()
    {

        List <UnversionedReference> unversionedReferenceCollectionWithHash = _databaseUtils.getAllUnversionedReferenceCollectionWithHash();


        for (UnversionedReference<FilteredCollection> reference : unversionedReferenceCollectionWithHash)
        {
            //inform controller to force auto update
            reference.setForceAutoUpdate(true);
            //save
            reference.backgroundPersist();

        }
    }


    /**
     * Runs after login: instead of forcing an update, it marks each reference to try a visibility
     * update and an auto update, then persists it in the background.
     */
    public void markRestrictedContentToTryAutoVisibilityUpdateAndTryAutoUpdate()
    {
        List <UnversionedReference> unversionedReferenceCollectionWithHash = _databaseUtils.getAllUnversionedReferenceCollectionWithHash();


        for (UnversionedReference<FilteredCollection> reference : unversionedReferenceCollectionWithHash)
        {
            //inform controller to try an auto visibility update
            reference.setTryAutoVisibilityUpdate(true);
            //set try auto update flag to true so update will take place
            reference.setTryAutoUpdate(true);
            //save
            reference.backgroundPersist();

        }
    }
}
