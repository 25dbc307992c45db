/*
 * setUp prepares the content through StandInApp text edits: the launch opens the welcome article,
 * and that article gets a share URL. It also registers two ACTION_SEND text/plain targets with the
 * shadow package manager. The share menu item is triggered directly on the activity. The started
 * chooser intent is then inspected for the share text each target gets. The user's pick is
 * simulated by sending the app's own analytics broadcast. Recorder captures the analytics calls
 * after both the main looper and the analytics handler thread are idled.
 */
package com.elretor.destinations.socialshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Parcelable;

import com.adobe.mobile.Recorder;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.StandInApp;
import com.elretor.destinations.model.Collection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The share menu item on an article opens a chooser over the installed share targets with the
 * article's title and share URL, and the target the user picks is reported to analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialShareTest {

    /**
     * Share URL added to the welcome article in setUp; every expected share text has it right
     * after the title.
     */
    private static final String SHARE_URL = "https://www.adobe.com/ssp/localpub/welcome?id=1";

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private StandInApp _app;

    @Before
    public void setUp() throws Exception {
        _app = new StandInApp(_folder.getRoot());
        // The publication opens on its first article, which has a share URL.
        _app.edit("views/top.json", "\"openTo\": \"browsePage\"", "\"openTo\": \"contentView\"");
        // Inserting right after the shortAbstract entry keeps the JSON valid, because the trailing
        // comma is carried in both the search and the replacement text.
        _app.edit("articles/welcome/article.json", "\"shortAbstract\": \"Start here\",",
                "\"shortAbstract\": \"Start here\", \"socialShareUrl\": \"" + SHARE_URL + "\",");
        // One package the share code recognises and one it does not, so both the raised and the
        // generic paths are exercised.
        addShareTarget("com.twitter.android", "com.twitter.composer.ComposerActivity");
        addShareTarget("org.example.notes", "org.example.notes.ShareActivity");
    }

    @After
    public void tearDown() {
        _app.stop();
    }

    @Test
    public void sharingAnArticleOffersItsUrlToEachTargetAndTracksThePickedOne() throws Exception {
        // Sharing is off in the stock publication.json, so this test switches it on before launch.
        _app.edit("publication.json", "\"socialSharingEnabled\": false", "\"socialSharingEnabled\": true");
        CollectionActivity activity = _app.launch();
        Collection top = (Collection) MainApplication.getPublication().getCurrent().getTopLevelContent().getContentElement();
        // Each share text carries the top-level collection's latest version href as viewRef, so
        // the expected strings are built from it.
        String viewRef = "&viewRef=" + top.getLatestVersionHref();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.social_share_button));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull("chooser started", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Recognised targets are raised to the front; the others keep the generic text.
        Intent other = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The unrecognised target is the chooser's main intent, and its channel parameter is its
        // activity class name.
        assertEquals("org.example.notes", other.getComponent().getPackageName());
        // The text is the article title, a space, the share URL, then the viewRef and channel
        // parameters.
        assertEquals("Welcome " + SHARE_URL + viewRef + "&channel=org.example.notes.ShareActivity",
                other.getStringExtra(Intent.EXTRA_TEXT));
        Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // Only the recognised target is raised, and its channel is a short name instead of its
        // class name.
        assertEquals(1, initial.length);
        assertEquals("Welcome " + SHARE_URL + viewRef + "&channel=Twitter",
                ((Intent) initial[0]).getStringExtra(Intent.EXTRA_TEXT));

        // The system chooser reports the picked target through the app's broadcast (its sender
        // does not survive Robolectric's parcelling, so the broadcast is sent as the system would).
        Recorder.reset();
        // The receiver's action suffix is private to the activity, so it is read reflectively to
        // match the registered action.
        String receiverId = ReflectionHelpers.getField(activity, "_socialShareReceiverId");
        // setPackage keeps the broadcast inside the app, and EXTRA_CHOSEN_COMPONENT names the
        // recognised target as the pick.
        activity.sendBroadcast(new Intent("social.analytics." + receiverId)
                .setPackage(activity.getPackageName())
                .putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                        new ComponentName("com.twitter.android", "com.twitter.composer.ComposerActivity")));
        StandInApp.idle();
        // The trackAction call runs on the analytics handler thread, so that looper is idled too
        // before Recorder is read.
        idleAnalytics();
        List<Object> shares = new ArrayList<>();
        for (Recorder.Call call : Recorder.calls()) {
            // Only SocialShare actions count; their second argument is the context data map.
            if (call.method.equals("Analytics.trackAction") && "SocialShare".equals(call.args.get(0))) {
                shares.add(call.args.get(1));
            }
        }
        // Exactly one report for the pick, with the recognised target's short channel name among
        // its values.
        assertEquals(1, shares.size());
        assertTrue(shares.toString(), ((Map<?, ?>) shares.get(0)).containsValue("Twitter"));
    }

    @Test
    public void nothingIsSharedWhenThePublicationDisablesSharing() throws Exception {
        CollectionActivity activity = _app.launch();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.social_share_button));

        // Without the publication.json edit, sharing stays off, so selecting the item starts no
        // chooser.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static void addShareTarget(String packageName, String className) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = className;
        info.activityInfo.exported = true;
        // The ResolveInfo is registered for ACTION_SEND with type text/plain, so it is returned
        // only for queries matching that intent.
        shadowOf(MainApplication.getAppContext().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    private static void idleAnalytics() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The alive check skips loopers of finished threads, and the thread name picks out the
            // analytics event thread.
            if (looper.getThread().isAlive() && "AnalyticsEventHandler".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }
}
