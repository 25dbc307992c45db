/*
 * Shows a full-screen translucent paywall dialog for one collection and closes it when the user
 * signs in or gains an entitlement to that collection. showDialog stores only the collection id in
 * the fragment arguments. onAttach injects the dependencies, and onCreateDialog then loads the
 * collection, builds the paywall view and subscribes two handlers to the authentication and
 * entitlement signals. onDestroyView removes both handlers again. The fixed tag "PaywallDialog"
 * lets showDialog avoid adding a second dialog and lets dismissDialog find the current one.
 */
package com.elretor.destinations.collectionview.paywall;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.WindowManager;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.auth.AuthenticationModel;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.DatabaseUtils;
import com.elretor.destinations.utils.factories.ViewFactory;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class PaywallDialogFragment extends DialogFragment {
    @Inject
    AuthenticationModel _authenticationModel;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    DatabaseUtils _databaseUtils;
    @Inject
    ViewFactory _viewFactory;
    private Collection _collection = null;
    private PaywallView _paywallView = null;

    /**
     * The dialog closes only when a change in the batch names "isSignedIn" and the model now
     * reports the user as signed in, so a sign-out leaves it open. dismissAllowingStateLoss lets
     * the dismissal go through even if the signal fires after the activity has saved its state.
     */
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler =
            new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
                @Override
                public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
                    for (PropertyChange<AuthenticationModel> change : data) {
                        if (change.getPropertyName().equals("isSignedIn") && _authenticationModel.isSignedIn()) {
                            dismissAllowingStateLoss();
                        }
                    }
                }
            };

    /**
     * data holds product ids whose entitlements changed, and the dialog closes if any of them
     * belongs to the shown collection. For example, ids [A, B] close a paywall for products [B, C]
     * but not one for [C]. Before onCreateDialog sets _collection, the null check keeps this
     * handler inactive.
     */
    private final Signal.Handler<List<String>> _entitlementsChangedHandler =
            new Signal.Handler<List<String>>() {
                @Override
                public void onDispatch(List<String> data) {
                    if (_collection != null && !Collections.disjoint(data, _collection.getProductIds())) {
                        dismissAllowingStateLoss();
                    }
                }
            };

    /**
     * Nothing happens for a null activity or when a dialog with this tag is already present.
     * executePendingTransactions commits the show at once, so an immediate second call finds the
     * tag and adds no duplicate.
     */
    public static void showDialog(Activity activity, Collection collection) {
        FragmentManager fm = activity == null ? null : activity.getFragmentManager();

        if (fm != null && fm.findFragmentByTag("PaywallDialog") == null) {
            PaywallDialogFragment newFragment = new PaywallDialogFragment();

            final Bundle bundle = new Bundle();
            // Only the id is stored, so a fragment recreated from these arguments reloads the
            // collection from the database.
            bundle.putString("collectionId", collection.getId());
            newFragment.setArguments(bundle);

            newFragment.show(fm, "PaywallDialog");

            fm.executePendingTransactions();
        }
    }

    /**
     * A null activity or an absent paywall makes this call do nothing.
     */
    public static void dismissDialog(Activity activity) {
        FragmentManager fm = activity == null ? null : activity.getFragmentManager();
        if (fm != null) {
            DialogFragment paywallFragDialog = (DialogFragment) fm.findFragmentByTag("PaywallDialog");

            if (paywallFragDialog != null) {
                paywallFragDialog.dismiss();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Injection must happen here, before onCreateDialog, because onCreateDialog reads every
        // injected field. The cast requires the application context to be a MainApplication.
        super.onAttach(activity);
        ((MainApplication) activity.getApplicationContext()).getApplicationGraph().inject(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        if (bundle == null) {
            throw new IllegalArgumentException("We should have a bundle containing a Collection Id");
        }

        String collectionId = bundle.getString("collectionId");
        if (collectionId == null) {
            throw new IllegalStateException("Bundle should contain a Collection Id");
        }

        // The collection is read from the database on every dialog creation, including after the
        // fragment is recreated.
        _collection = _databaseUtils.getCollection(collectionId);

        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

        _paywallView = _viewFactory.createPaywallView(getActivity(), null, _collection, _collection);
        // The handlers are registered once the view exists. updateAuthenticationState then brings
        // the view up to the sign-in state at creation, and later sign-ins reach the fragment
        // through the handler.
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
        _entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);
        _paywallView.updateAuthenticationState();

        dialog.setContentView(_paywallView);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removal mirrors the add calls in onCreateDialog. Without it, the signals would keep
        // referencing a destroyed fragment and could call dismiss on it.
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
    }
}
