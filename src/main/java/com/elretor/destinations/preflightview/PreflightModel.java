/*
 * Holds the master accounts and publications the signed-in user may preview, keeping them in
 * memory and in the database and announcing changes through a signal. refreshAccounts calls the
 * permissions endpoint on a background executor and drops publications the user has no producer
 * permission for. setAccounts then copies logo data over from the previous list, clears and
 * refills the MasterAccount table, and the refreshed signal is dispatched whether or not the call
 * succeeded. An atomic flag allows only one refresh to run at a time. The model also shows a
 * non-cancellable access-removed dialog that clears stored preflight preferences and routes to
 * login or to the drawer.
 */
package com.elretor.destinations.preflightview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Pair;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.preflight.MasterAccount;
import com.elretor.destinations.model.preflight.PreflightPublication;
import com.elretor.destinations.persistence.PersistenceManager;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.AmasParser;
import com.elretor.destinations.utils.HttpUtils;
import com.elretor.destinations.utils.PreferencesService;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@Singleton
public class PreflightModel {

   /**
    * Static, so it is filled by the static injection class rather than per instance; the
    * constructor relies on it already being set.
    */
   @Inject
   static SignalFactory _signalFactory;

   @Inject
   BackgroundExecutor _executor;
   @Inject
   HttpUtils _httpUtils;
   @Inject
   AmasParser _amasParser;
   @Inject
   SettingsService _settingsService;
   @Inject
   EntityFactory _entityFactory;
   @Inject
   PersistenceManager _persistenceManager;
   @Inject
   PreferencesService _preferencesService;

   /**
    * Volatile because the background refresh writes it while other threads read it through
    * getAccounts and isPublicationViewPermitted. setAccounts swaps the whole reference rather than
    * editing the list in place.
    */
   private volatile List<MasterAccount> _accounts = null;
   /**
    * Guards refreshAccounts: compareAndSet admits a single caller, and the task's finally block
    * resets the flag, so calls made while a request is running are dropped rather than queued.
    */
   private final AtomicBoolean _hasCalledForAmasPermission = new AtomicBoolean(false);
   /**
    * Dispatched with the current account list at the end of every refresh attempt, whether it
    * succeeded or failed.
    */
   private SignalFactory.SignalImpl<List<MasterAccount>> _accountsListRefreshed = null;
   private AlertDialog _alertDialog = null;
   /**
    * The activity the cached dialog was built for; a call from a different activity forces a new
    * dialog.
    */
   private Activity _activity = null;

   public PreflightModel() {
      // Injection runs inside the constructor, so the fields are set before the next two lines use
      // them.
      MainApplication.getApplication().getApplicationGraph().inject(this);
      _accountsListRefreshed = _signalFactory.createSignal();
      // Seeds the list from the entity factory before any network refresh, so getAccounts has data
      // before the first response arrives.
      _accounts = _entityFactory.getPreflightMasterAccounts();
   }

   public SignalFactory.SignalImpl<List<MasterAccount>> getAccountListRefreshedSignal() {
      return _accountsListRefreshed;
   }

   public List<MasterAccount> getAccounts() {
      return _accounts;
   }

   public void refreshAccounts() {

         // Only the caller that flips the flag from false to true starts a request. Any other call
         // returns at once without dispatching the signal until the running request finishes.
         if (_hasCalledForAmasPermission.compareAndSet(false, true)) {
         // Get the current user's access token
            final AdobeAuthIdentityManagementService ims = AdobeAuthIdentityManagementService.getSharedInstance();
            // The token is read on the calling thread and captured by the task, so the request
            // uses the token that was current when the refresh was asked for.
            final String token = ims.getAccessToken();

            _executor.execute(new Runnable() {
               @Override
               public void run() {
                  try {
                     // Builds a GET to the auth endpoint's /permissions path, with a bearer token
                     // and an API key header.
                     Request request = _httpUtils.createRequestBuilder()
                           .url(_settingsService.getAuthEndpoint() + "/permissions")
                           .addHeader("Authorization", "Bearer " + token)
                           .addHeader("x-dps-api-key", "YOUR_DPS_API_KEY")
                           .build();

                     // execute blocks until the response arrives, which is why it runs on the
                     // executor. An I/O failure jumps to the catch below and leaves the account
                     // list unchanged.
                     Response response = _httpUtils.getHttpClient().newCall(request).execute();

                     ResponseBody responseBody = response.body();
                     try {
                        if (response.isSuccessful()) {
                           // A null result skips the filtering loop but still reaches setAccounts,
                           // which then clears both the list and the table.
                           ArrayList<MasterAccount> accounts = _amasParser.parsePermissionResponse(responseBody.byteStream());
                           if (accounts != null) {
                              for (MasterAccount account : accounts) {
                                 List<PreflightPublication> publications = account.getPublications();

                                 // Sort the publications by their natural order:
                                 Collections.sort(publications);

                                 // Accounts with master_admin keep every publication. For other
                                 // accounts a publication stays only if it shares at least one
                                 // permission with the list below. For example, a publication
                                 // granting only producer_preview stays, while one granting none
                                 // of them is removed.
                                 if (!account.getPermissions().contains("master_admin")) {
                                    // Not an admin, make sure we have some sort of permission
                                    final List<String> grantingPermissions =
                                       Arrays.asList(
                                             "producer_content_add",
                                             "producer_content_delete",
                                             "producer_content_view",
                                             "producer_content_publish",
                                             "producer_preview",
                                             "producer_layout_add",
                                             "producer_layout_delete",
                                             "producer_layout_view",
                                             "producer_layout_publish"
                                       );

                                    // Remove any publications where none of these permissions are granted
                                    Iterator<PreflightPublication> it = publications.iterator();
                                    while (it.hasNext()) {
                                       PreflightPublication publication = it.next();
                                       // disjoint is true when the two collections share no
                                       // element, so a publication with an empty permission list
                                       // is also removed.
                                       if (Collections.disjoint(publication.getPermissions(), grantingPermissions)) {
                                          it.remove();
                                       }
                                    }
                                 }
                              }
                           }

                           // Only a successful response replaces the in-memory and stored
                           // accounts.
                           setAccounts(accounts);
                        } else {
                           // A 404 clears the accounts. Any other failing code keeps the current
                           // list and is only logged.
                           if (response.code() == 404) {
                              setAccounts(null);
                           }

                           DpsLog.e(DpsLogCategory.PREFLIGHT, "Unsuccessful response code %s from AMAS", response.code());
                        }
                     } finally {
                        // The body is closed on every path, including parse errors, so the
                        // connection is released.
                        if (responseBody != null) {
                           responseBody.close();
                        }
                     }

                  } catch (IOException e) {
                     // Network failures are only logged; the finally block below still notifies
                     // listeners.
                     DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Failed to make AMAS call");
                  } finally {
                     // Notify listeners even if the call did not succeed
                     PreflightModel.this._accountsListRefreshed.dispatch(_accounts);
                     // The flag is reset only after dispatch. If dispatch calls listeners
                     // synchronously, a refresh requested by one of them is dropped because the
                     // flag is still set.
                     _hasCalledForAmasPermission.set(false);
                  }
               }
            });
         }
      }

   /**
    * This setter of account overwrites any content previously saved in the model. The overwriting continues unless
    * there is already content in the model, in which case it verifies that the logo fields are not overwritten.
    *
    * @param newAccounts The fresh list of accounts to overwrite the saved list.
    */
   private void setAccounts(List<MasterAccount> newAccounts) {
      // We must not clear the current state of account logos, so we need to copy them over from the new elements:
      List<MasterAccount> finalAccounts = null;
      // The copy gives the model its own list object. Its elements are the same MasterAccount
      // objects the parser returned.
      if (newAccounts != null) {
         finalAccounts = new ArrayList<MasterAccount>(newAccounts);
      }

      // The logo merge runs only when there is both an old list and a new one, so clearing with
      // null skips it.
      if (newAccounts != null && _accounts != null) {
         // Step 0: Cache the logo url/token pairs:
         Map<String, Pair<String, String>> logos = new HashMap<>();
         for (MasterAccount account : _accounts) {
            for (PreflightPublication pub : account.getPublications()) {
               String logo = pub.getLogoUrl();
               String edgeAuthToken = pub.getLogoEdgeAuthToken();
               if (logo != null && edgeAuthToken != null) {
                  // Keyed by publication id, and stored only when both the url and the token are
                  // present; a later duplicate id overwrites an earlier one. For example, an old
                  // publication P1 with a logo and a token gives an entry for P1, which is copied
                  // onto the new P1 below.
                  logos.put(pub.getId(), new Pair<>(logo, edgeAuthToken));
               }
            }
         }

         // Step 1: Overwrite the state with the newAccount responses:
         for (MasterAccount account : finalAccounts) {
            for (PreflightPublication pub : account.getPublications()) {
               Pair<String, String> pair = logos.get(pub.getId());
               if (pair != null) {
                  // Only publications whose id had a logo in the old list receive one; the others
                  // keep whatever the parser set.
                  pub.setLogo(pair.first, pair.second);
               }
            }
         }

      }

      try {
         // The existence check avoids clearing a table that was never created. Emptying the table
         // before persisting means accounts missing from the new list do not stay stored.
         if (MasterAccount.getDao().isTableExists()) {
            _persistenceManager.clearTable(MasterAccount.class);
         }
      } catch (SQLException e) {
         // A failure here is only logged; the new list is still set and persisted.
         DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Error clearing MasterAccount table");
      }

      // Step 2: Set the accounts model:
      _accounts = finalAccounts;

      // Step 3: Persist these entities:
      persistAccounts();
   }


   public void persistAccounts() {
      // A null list means the accounts were cleared, so nothing is written.
      if (_accounts != null) {
         for (MasterAccount account : _accounts) {
            account.backgroundPersist();
         }
      }
   }

   /**
    * Only checks whether the id appears in any account's publication list, without looking at
    * permissions. Refresh has already dropped publications without a granting permission. A null
    * id or an empty or null list gives false.
    */
   public boolean isPublicationViewPermitted(String publicationId) {
      if (publicationId != null && _accounts != null && !_accounts.isEmpty()) {
         // Search for this publication in the current list of accounts:
         for (MasterAccount account : _accounts) {
            for (PreflightPublication publication : account.getPublications()) {
               if (publication.getId().equals(publicationId)) {
                  // You can view this publication, no questions asked.
                  return true;
               }
            }
         }
      }

      return false;
   }

   public void showRevokeAccessPrompt(final Activity activity) {

      // The dialog is reused for the same activity. The first call, or a call from another
      // activity, builds a new one, because the builder ties the dialog to the activity passed in.
      if (_alertDialog == null || !Objects.equals(_activity, activity)) {
         _activity = activity;
         AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
         builder.setTitle(activity.getResources().getString(R.string.preflight_access_removed_title));
         builder.setMessage(activity.getResources().getString(R.string.preflight_access_removed_body));
         builder.setPositiveButton(R.string.alert_ok, new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               // Clears the stored publication and orientation. These use the same key names the
               // navigator puts on the collection intent as extras.
               _preferencesService.setString("PreflightOrientation", null);
               _preferencesService.setString("PreflightPublication", null);

               // The route is chosen by the auth state at the moment of the click, not when the
               // dialog was built.
               if (!AdobeAuthManager.sharedAuthManager().isAuthenticated()) {
                  PreflightNavigator.goToLoginActivity(_activity);
               } else {
                  PreflightNavigator.goToDrawerActivity(_activity);
               }
            }
         });

         // This prevents cancelling the pop-up box (i.e. pressing the back button etc.)
         builder.setCancelable(false);
         // show builds and displays the dialog and returns it, so it is kept and can be shown
         // again later.
         _alertDialog = builder.show();
      } else if (!_alertDialog.isShowing()) {
         // Same activity and the dialog already exists: it is shown again only if it was
         // dismissed, so repeated calls never stack dialogs.
         _alertDialog.show();
      }
   }

   /**
    * Empties the list of accounts in the persistence layer and in memory.
    */
   public void clearAccounts() {
      // Passing null skips the logo merge, clears the table, sets the list to null and persists
      // nothing.
      setAccounts(null);
   }
}
