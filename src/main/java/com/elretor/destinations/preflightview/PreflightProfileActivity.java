/*
 * Screen that shows the signed-in user's display name, with a back button and a sign-out entry.
 * Sign-out goes through a confirmation dialog whose positive button logs out and unpins all
 * collections. The logout observer, registered in onStart and removed in onStop, closes the screen
 * when logout succeeds. The role, company and address rows are hidden, and the dialog is built
 * once, reused and dismissed when the activity is destroyed.
 */
package com.elretor.destinations.preflightview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.IAdobeAuthLogoutObserver;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.collectionview.pinning.PinManager;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.DpsActivity;

import javax.inject.Inject;

public class PreflightProfileActivity extends DpsActivity {

   @Inject
   DeviceUtils _deviceUtils;

   @Inject
   PinManager _pinManager;

   private Toolbar _toolbar;
   private TextView _titleTextView;

   private ImageView _profileAccountImageView;

   private TextView _profileNameTextView;
   private TextView _roleNameTextView;
   private TextView _companyNameTextView;
   private TextView _addressTextView;

   private View _signOutTextView;
   private AlertDialog _logoutDialog;

   /**
    * Notified only while registered, which is between onStart and onStop.
    */
   IAdobeAuthLogoutObserver _logoutClient = null;

   public PreflightProfileActivity() {
      // Injection happens in the constructor, before onCreate, so the injected fields are ready
      // once the lifecycle starts.
      MainApplication.getApplication().getApplicationGraph().inject(this);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_preflight_profile);

      _toolbar = (Toolbar) findViewById(R.id.profile_toolbar);
      _titleTextView = (TextView) findViewById(R.id.profile_title);
      _titleTextView.setText(R.string.preflight_my_account);

      _toolbar.setNavigationIcon(R.drawable.ic_action_back_white);
      // The navigation icon behaves like the system back button.
      _toolbar.setNavigationContentDescription(R.string.preflight_drawer_my_projects);
      _toolbar.setNavigationOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            onBackPressed();
         }
      });

      _profileAccountImageView = (ImageView) findViewById(R.id.drawer_profile_picture);
      _profileNameTextView = (TextView) findViewById(R.id.profile_name_text_view);
      _roleNameTextView = (TextView) findViewById(R.id.role_name_text_view);
      _companyNameTextView = (TextView) findViewById(R.id.company_name_text_view);
      _addressTextView = (TextView) findViewById(R.id.address_text_view);
      _signOutTextView = findViewById(R.id.sign_out);
      _signOutTextView.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            logOut();
         }
      });

      // The profile is read once in onCreate, so the name shown does not follow later profile
      // changes while this screen is open.
      AdobeAuthUserProfile userProfile = AdobeAuthManager.sharedAuthManager().getUserProfile();

      _profileNameTextView.setText(userProfile.getDisplayName());
      // Only the display name is filled; the role, company and address rows are hidden.
      _roleNameTextView.setVisibility(View.GONE);
      _companyNameTextView.setVisibility(View.GONE);
      _addressTextView.setVisibility(View.GONE);

      updateProfilePicture();


      // Created in onCreate so it exists before onStart registers it. Success finishes the screen,
      // and errors are only logged.
      _logoutClient= new IAdobeAuthLogoutObserver() {
         @Override
         public void onSuccess() {
            finish();
         }

         @Override
         public void onError(AdobeAuthException e) {
            DpsLog.e(DpsLogCategory.PREFLIGHT,"Error in Logout: %s", e);
         }
      };
   }

   private void updateProfilePicture() {

   }


   @Override
   protected void onStart() {
      super.onStart();
      // Paired with the unregister call in onStop, so the observer is only active while the screen
      // is started.
      AdobeAuthManager.sharedAuthManager().registerLogoutClient(_logoutClient);
   }

   @Override
   protected void onStop() {
      super.onStop();
      AdobeAuthManager.sharedAuthManager().unregisterLogoutClient(_logoutClient);
   }

   @Override
   protected void onDestroy() {
      // The dialog is dismissed before the activity goes away so its window is not left attached
      // to a destroyed activity.
      if (_logoutDialog != null && _logoutDialog.isShowing()) {
         _logoutDialog.dismiss();
      }
      super.onDestroy();
   }

   private void logOut() {
      DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: Sign out pressed");

      // The dialog is built on the first tap and reused afterwards. The decline button has no
      // listener, so it just closes the dialog.
      if (_logoutDialog == null) {
         _logoutDialog = new AlertDialog.Builder(this)
                                 .setTitle(R.string.preflight_sign_out_confirmation_title)
                                 .setMessage(R.string.preflight_sign_out_confirmation)
                                 .setNegativeButton(R.string.preflight_sign_out_decline, null)
                                 .setPositiveButton(R.string.preflight_sign_out, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                       // Unpinning is called right after logout is requested.
                                       // Closing the screen is left to the logout observer.
                                       AdobeUXAuthManager.getSharedAuthManager().logout();

                                       // Remove the collections from the pinning engine.
                                       _pinManager.unpinAllCollections();
                                    }
                                 })
                                 .create();


         _logoutDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
               // The dialog's buttons only exist once it is shown, so their fixed ids are assigned
               // here.
               Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
               positiveButton.setId(R.id.preflight_signout_dialog_positive);

               Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
               negativeButton.setId(R.id.preflight_signout_dialog_negative);
            }
         });


      }

      // The isShowing check keeps repeated taps from showing the dialog again while it is already
      // open.
      if (!_logoutDialog.isShowing()) {
         _logoutDialog.show();
      }
   }
}
