/*
 * Static helpers that move between the preflight screens: login, drawer, profile and collection
 * view. Most routes go through launchActivity, which turns NavigationDetails options into intent
 * flags, starts the target from the given activity and can then finish that activity. The drawer
 * route picks its options by whether it starts from the collection view and whether that view is
 * in multi-window mode. The collection route builds its own intent with publication and
 * orientation extras.
 */
package com.elretor.destinations.preflightview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.elretor.destinations.collectionview.CollectionActivity;

import java.util.Arrays;
import java.util.List;

public class PreflightNavigator {

   /**
    * Options for launchActivity: FINISH and FINISH_AND_REMOVE_TASK act on the calling activity
    * after the start, and the others become intent flags.
    */
   public enum NavigationDetails {FINISH, FINISH_AND_REMOVE_TASK, CLEAR_TOP, NEW_TASK, ADJACENT}

   private static void launchActivity(Activity currentActivity, Class<?> activityClass, NavigationDetails... details) {
      // The intent is built with the application context, but it is still started through the
      // current activity.
      Context context = currentActivity.getApplicationContext();
      Intent intent = new Intent(context, activityClass);

      // Suppress the transition animation
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

      // Wrapping the varargs as a list only serves the contains checks; an empty call adds no
      // flags beyond no-animation and finishes nothing.
      List<NavigationDetails> detailList = Arrays.asList(details);

      if (detailList.contains(NavigationDetails.CLEAR_TOP)) {
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      }

      if (detailList.contains(NavigationDetails.NEW_TASK)) {
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }

      // Adjacent launch needs API level N; on older versions this option is ignored.
      if (detailList.contains(NavigationDetails.ADJACENT) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
         intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
      }

      // The target is started before the caller finishes, so the caller is still alive when
      // startActivity runs.
      currentActivity.startActivity(intent);

      if (detailList.contains(NavigationDetails.FINISH) || detailList.contains(NavigationDetails.FINISH_AND_REMOVE_TASK)) {
         // finishAndRemoveTask needs Lollipop, and older versions fall back to a plain finish.
         // When both finish options are given, the remove-task variant wins.
         if (detailList.contains(NavigationDetails.FINISH_AND_REMOVE_TASK) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            currentActivity.finishAndRemoveTask();
         } else {
            currentActivity.finish();
         }
      }
   }

   public static void goToLoginActivity(Activity currentActivity) {
      launchActivity(currentActivity, PreflightLoginActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.FINISH);
   }

   public static void goToDrawerActivity(Activity currentActivity) {
      // The collection view is launched with a new-task flag, so leaving it removes its task and
      // starts the drawer in a new task with clear-top.
      if (currentActivity instanceof CollectionActivity) {

         // Need to exit out of collection view and remove its task to return to the drawer
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && currentActivity.isInMultiWindowMode()) {
            // In multi-window mode the drawer is also asked to open in the adjacent window.
            launchActivity(currentActivity, PreflightDrawerActivity.class,
                  NavigationDetails.CLEAR_TOP,
                  NavigationDetails.FINISH_AND_REMOVE_TASK,
                  NavigationDetails.NEW_TASK,
                  NavigationDetails.ADJACENT
            );
         } else {
            launchActivity(currentActivity, PreflightDrawerActivity.class,
                  NavigationDetails.CLEAR_TOP,
                  NavigationDetails.FINISH_AND_REMOVE_TASK,
                  NavigationDetails.NEW_TASK
            );
         }
      } else {
         // From any other activity, clear-top returns to an existing drawer instance if one is in
         // the stack, and the caller finishes.
         launchActivity(currentActivity, PreflightDrawerActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.FINISH);
      }

   }

   public static void goToProfileActivity(Activity currentActivity) {
      // With no options the profile opens on top and the caller stays in the back stack.
      launchActivity(currentActivity, PreflightProfileActivity.class);
   }

   public static void goToCollectionActivity(Activity currentActivity, String publicationId, String orientation) {
      Intent collectionIntent = new Intent(currentActivity, CollectionActivity.class);

      collectionIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      // A new task plus launch-adjacent on API N and later lets the collection open beside the
      // current screen in multi-window mode.
      collectionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
         collectionIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
      }

      // These extra keys match the preference keys PreflightModel clears when access is revoked.
      collectionIntent.putExtra("PreflightPublication", publicationId);
      collectionIntent.putExtra("PreflightOrientation", orientation);

      currentActivity.startActivity(collectionIntent);
   }
}
