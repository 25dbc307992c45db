/*
 * Asks the user to confirm pinning or unpinning a collection and passes the choice to PinManager.
 * showDialog stores the collection element id and collection id as arguments. onCreateDialog
 * reloads both, picks a message and a resume flag from the pin state and any pin operation, and
 * wires the Yes and No buttons to that flag. Yes with resume re-pins directly from the click
 * handler, and Yes without resume unpins all versions on the executor with true. No with resume
 * unpins all versions with false, and No without resume only closes the dialog.
 */
package com.elretor.destinations.collectionview.pinning;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.widget.TextView;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.ViewerExceptionCode;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.operation.OperationState;
import com.elretor.destinations.operation.exceptions.DistributionException;
import com.elretor.destinations.operation.pinning.PinCollectionOperationList;
import com.elretor.destinations.utils.DatabaseUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;

import javax.inject.Inject;

public class PinCollectionDialogFragment extends DialogFragment {

    /**
     * Injecting in the constructor makes the fields ready from construction, including when
     * Android recreates the fragment.
     */
    public PinCollectionDialogFragment() {

        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Inject
    PinManager _pinManager;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    DatabaseUtils _databaseUtils;

    /**
     * Loaded in onCreateDialog; if the query fails it stays null and is passed as null to
     * pinCollection.
     */
    private CollectionElement _collectionElement = null;

    private FilteredCollection _collection = null;

    /**
     * Ignores a null activity and adds no second dialog while one tagged "PinCollectionDialog"
     * exists. executePendingTransactions makes the new fragment findable at once.
     */
    public static void showDialog(Activity activity, CollectionElement collectionElement, FilteredCollection collection) {
        FragmentManager fm = activity == null ? null : activity.getFragmentManager();

        if (fm != null && fm.findFragmentByTag("PinCollectionDialog") == null) {
            PinCollectionDialogFragment newFragment = new PinCollectionDialogFragment();

            final Bundle bundle = new Bundle();
            bundle.putInt("collectionElementId", collectionElement.getId());
            bundle.putString("collectionId", collection.getId());
            newFragment.setArguments(bundle);

            newFragment.show(fm, "PinCollectionDialog");

            fm.executePendingTransactions();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle == null) {
            throw new IllegalArgumentException("We should have a bundle containing a Collection Id");
        }

        // -1 is the default for a missing key, so an element stored with id -1 would be treated as
        // absent.
        Integer collectionElementId = bundle.getInt("collectionElementId", -1);
        if (collectionElementId == -1) {
            throw new IllegalStateException("Bundle should contain a CollectionElement Id");
        }

        // The query runs under CollectionElement.DATABASE_LOCK, so it does not overlap other code
        // that holds this lock.
        synchronized (CollectionElement.DATABASE_LOCK) {
            try {
                _collectionElement = (CollectionElement) CollectionElement.getDao().queryForId(collectionElementId);
            } catch (SQLException e) {
                // the element stays null if the lookup fails
            }
        }

        String collectionId = bundle.getString("collectionId");
        if (collectionId == null) {
            throw new IllegalStateException("Bundle should contain a Collection Id");
        }

        _collection = _databaseUtils.getFilteredCollection(collectionId);

        String message;
        Boolean resumeDownload;
        final int BUTTON_YES_RESID = R.string.yes;
        int BUTTON_NO_RESID = R.string.no;
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());

        // A PINNED collection offers unpinning (resume false), and PINNED_WITH_ERROR offers
        // re-pinning (resume true). Otherwise, a failed pin operation offers re-pinning with a
        // message chosen by the failure. Every other case, including no operation at all, is
        // treated as an unpin in progress.
        if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {
            resumeDownload = false;
            message = String.format(getResources().getString(R.string.unpin_pinned_collection), _collection.getTitle());
        } else if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {
            message = getResources().getString(R.string.repin_failed_collection_content_not_found);
            resumeDownload = true;
        } else {
            PinCollectionOperationList collectionOperation = _pinManager.getPinOperation(_collection);

            if (null != collectionOperation && OperationState.FAILED == collectionOperation.getState()) {
                // The operation list failed
                Throwable t = collectionOperation.getThrowable();

                if (t instanceof DistributionException && ((DistributionException) t).getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                    // Network failed or is unavailable, and we can re-pin.
                    message = getResources().getString(R.string.repin_failed_collection_no_internet);
                } else {
                    // Any other failure: content not found, re-pin is an option
                    message = getResources().getString(R.string.repin_failed_collection_content_not_found);
                }
                // The error code is logged only for a DistributionException; any other throwable
                // logs a null code.
                DpsLog.d(DpsLogCategory.PINNING, "Pin dialog showing message %s due to throwable %s and error code %s", message, t,
                        ((t instanceof DistributionException) ? ((DistributionException) t).getErrorCode() : null));

                resumeDownload = true;

            } else {
                // Unpin in Progress
                resumeDownload = false;
                message = getResources().getString(R.string.unpin_inprogress_collection);
            }
        }

        // The flag is copied into a final local so the anonymous click listeners can read it.
        final Boolean resume = resumeDownload;
        // Messages are parsed as HTML, so string resources may carry markup. The pinned message
        // gets the collection title formatted in first.
        adBuilder.setMessage(Html.fromHtml(message));

        adBuilder.setPositiveButton(BUTTON_YES_RESID, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // For example, a PINNED_WITH_ERROR collection sets resume to true, so Yes re-pins
                // it with false as the third argument. A PINNED collection sets resume to false,
                // so Yes unpins all its versions on the background executor.
                if (resume) {
                    _pinManager.pinCollection(_collectionElement, _collection, false);
                } else {
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            _pinManager.unpinAllCollectionVersions(_collection, true);
                        }
                    });
                }
                dialog.dismiss();
            }
        });
        adBuilder.setNegativeButton(BUTTON_NO_RESID, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

                // When re-pinning is offered, No still unpins all versions, but passes false where
                // Yes passes true. When unpinning was offered, No leaves the collection unchanged.
                if (resume) {
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            _pinManager.unpinAllCollectionVersions(_collection, false);
                        }
                    });
                }
                dialog.dismiss();
            }
        });

        final AlertDialog ad = adBuilder.create();

        // The dialog is shown before it is returned so that findViewById can reach the message
        // TextView, which exists only once the dialog's content has been built.
        ad.show();

        TextView messageView = (TextView) ad.findViewById(android.R.id.message);
        messageView.setGravity(Gravity.CENTER);

        return ad;
    }
}
