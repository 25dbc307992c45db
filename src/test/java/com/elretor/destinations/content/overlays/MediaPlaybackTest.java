package com.elretor.destinations.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.TextureView;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.articlemodel.VideoOverlay;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.StandInApp;
import com.elretor.destinations.content.MediaPlaybackManager;
import com.elretor.destinations.content.delegates.IPlayable;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Playback on the stand-in's "overlays-demo" article (first in the top-level view, opening to its
 * content), with a video overlay added that plays only fullscreen.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private StandInApp _app;
    private final List<ShadowMediaPlayer> _players = new ArrayList<>();
    private ServiceController<BackgroundAudioService> _service;

    @Before
    public void setUp() throws Exception {
        _app = new StandInApp(_folder.getRoot());
        _app.edit("views/top.json", "\"openTo\": \"browsePage\"", "\"openTo\": \"contentView\"");
        _app.edit("views/top.json", "{\"type\": \"article\", \"name\": \"welcome\", \"cardTemplate\": \"hero\"},",
                "{\"type\": \"article\", \"name\": \"overlays-demo\", \"cardTemplate\": \"hero\"},");
        _app.edit("articles/overlays-demo/contents/overlays.xml", "</overlays>",
                "  <overlay id=\"movie\" type=\"video\" x=\"600\" y=\"460\" width=\"320\" height=\"180\">\n"
                + "    <data url=\"media/tone.wav\" autoStart=\"false\" playInContext=\"false\"/>\n"
                + "  </overlay>\n</overlays>");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> _players.add(shadow));
    }

    @After
    public void tearDown() {
        _app.stop();
    }

    /**
     * A tap on the audio overlay, set to go on playing in the background, plays it;
     * MediaPlaybackManager keeps it as background audio and has BackgroundAudioService show its
     * notification; the media buttons (through the manifest receiver), noisy output and the
     * notification's close button reach the player.
     */
    @Test
    public void tappedAudioPlaysOnWithANotificationAndObeysMediaButtonsAndClose() throws Exception {
        _app.edit("articles/overlays-demo/contents/overlays.xml", "continuePlayingInBackground=\"false\"",
                "continuePlayingInBackground=\"true\"");
        CollectionActivity activity = _app.launch();
        AudioOverlayView overlay = StandInApp.waitFor("audio overlay", () ->
                ArticleOverlaysTest.first(StandInApp.find(activity.getFocusCollectionFragment().getView(), AudioOverlayView.class)));
        StandInApp.idle();

        ArticleOverlaysTest.tap(overlay);

        MediaPlaybackManager manager = MainApplication.getApplication().getApplicationGraph().get(MediaPlaybackManager.class);
        AudioPlayable playable = manager.getBackgroundAudioPlayable();
        assertEquals("sound", playable.getAudioOverlay().id);
        assertTrue(playable.getAudioOverlay().uri.toString().endsWith("media/tone.wav"));
        assertEquals(1, _players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, _players.get(0).getState());

        // The manager asked the service to show the notification.
        runService(nextService("UPDATE_BACKGROUND_AUDIO_NOTIFICATION"));
        assertEquals(11, shadowOf(_service.get()).getLastForegroundNotificationId());
        assertEquals("Overlays", shadowOf(_service.get()).getLastForegroundNotification().tickerText.toString());

        // Pause key, then the headset button toggles back to playing.
        mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        runService(nextService("PAUSE_BACKGROUND_AUDIO"));
        assertEquals(IPlayable.PlayState.PAUSED, playable.getPlayDelegate().getPlayState());
        assertEquals(ShadowMediaPlayer.State.PAUSED, _players.get(0).getState());
        mediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
        runService(nextService("TOGGLE_BACKGROUND_AUDIO"));
        assertEquals(ShadowMediaPlayer.State.STARTED, _players.get(0).getState());

        // Output becoming noisy pauses at once.
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals(ShadowMediaPlayer.State.PAUSED, _players.get(0).getState());

        // The notification's close button stops playback and the service.
        Intent close = new Intent(BackgroundAudioService.ACTION_STOP_AUDIO)
                .setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME);
        runService(close);
        assertEquals(IPlayable.PlayState.RESET, playable.getPlayDelegate().getPlayState());
        assertNull(manager.getBackgroundAudioPlayable());
        assertTrue(shadowOf(_service.get()).isStoppedBySelf());
    }

    /** Audio that does not play in the background stops when the reader moves to another article. */
    @Test
    public void foregroundAudioStopsWhenAnotherArticleIsShown() throws Exception {
        CollectionActivity activity = _app.launch();
        AudioOverlayView overlay = StandInApp.waitFor("audio overlay", () ->
                ArticleOverlaysTest.first(StandInApp.find(activity.getFocusCollectionFragment().getView(), AudioOverlayView.class)));
        StandInApp.idle();
        ArticleOverlaysTest.tap(overlay);
        MediaPlaybackManager manager = MainApplication.getApplication().getApplicationGraph().get(MediaPlaybackManager.class);
        AudioPlayable playable = (AudioPlayable) manager.getFocusContent();
        assertEquals(ShadowMediaPlayer.State.STARTED, _players.get(0).getState());
        assertNull(manager.getBackgroundAudioPlayable());

        CollectionContext context = activity.getFocusCollectionFragment().getCollectionContext();
        context.getNavigationController().handleNavToUri(Uri.parse("navto://city-guide"));
        StandInApp.waitFor("focus on city-guide", () ->
                "city-guide".equals(context.getCollectionElementInFocus().getContentElement().getName()) ? true : null);
        assertEquals(ShadowMediaPlayer.State.END, _players.get(0).getState());
        assertEquals(IPlayable.PlayState.RESET, playable.getPlayDelegate().getPlayState());
        assertNull(manager.getFocusContent());
    }

    /**
     * A tap on a video that plays only fullscreen hands its view model to MediaPlaybackManager and
     * starts FullscreenVideoActivity (reordered to the front), which plays that video once its
     * surface exists.
     */
    @Test
    public void tappedFullscreenOnlyVideoIsPlayedByTheFullscreenActivity() throws Exception {
        CollectionActivity activity = _app.launch();
        VideoOverlayView overlay = StandInApp.waitFor("video overlay", () ->
                ArticleOverlaysTest.first(StandInApp.find(activity.getFocusCollectionFragment().getView(), VideoOverlayView.class)));
        StandInApp.idle();

        ArticleOverlaysTest.tap(overlay);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenVideoActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        MediaPlaybackManager manager = MainApplication.getApplication().getApplicationGraph().get(MediaPlaybackManager.class);
        VideoOverlay video = (VideoOverlay) manager.getFullscreenVideoOverlay().model;
        assertEquals("movie", video.id);

        FullscreenVideoActivity fullscreen = Robolectric.buildActivity(FullscreenVideoActivity.class, started).setup().get();
        CustomVideoView videoView = (CustomVideoView) fullscreen.findViewById(R.id.videoView);
        assertEquals(video.uri, videoView.getDataUri());
        // The platform reports the video surface (Robolectric draws none).
        TextureView texture = StandInApp.find(videoView, TextureView.class).get(0);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        StandInApp.idle();
        assertEquals(1, _players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, _players.get(0).getState());
    }

    /** A fullscreen video whose source cannot be opened ends the activity instead of waiting forever. */
    @Test
    public void fullscreenVideoThatCannotBeOpenedFinishesTheActivity() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        CollectionActivity activity = _app.launch();
        VideoOverlayView overlay = StandInApp.waitFor("video overlay", () ->
                ArticleOverlaysTest.first(StandInApp.find(activity.getFocusCollectionFragment().getView(), VideoOverlayView.class)));
        StandInApp.idle();
        ArticleOverlaysTest.tap(overlay);

        FullscreenVideoActivity fullscreen = Robolectric.buildActivity(FullscreenVideoActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        TextureView texture = StandInApp.find(fullscreen.findViewById(R.id.videoView), TextureView.class).get(0);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        StandInApp.idle();
        assertTrue(fullscreen.isFinishing());
    }

    private static void mediaKey(int keyCode) throws InterruptedException {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        }
    }

    /**
     * Delivers the broadcast to the receiver the manifest names for it as the system does, with a
     * new instance (Robolectric makes its own before the application's onCreate, so that one is
     * never injected).
     */
    private static void broadcast(Intent intent) throws InterruptedException {
        Application app = MainApplication.getApplication();
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent.setPackage(app.getPackageName()), 0);
        assertEquals(MediaPlaybackManager.class.getName(), receivers.get(0).activityInfo.name);
        new MediaPlaybackManager().onReceive(app, intent);
        StandInApp.idle();
    }

    /** The next service start the app asked for; earlier ones with another action are skipped. */
    private static Intent nextService(String action) {
        Application app = MainApplication.getApplication();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (action.equals(intent.getAction())) {
                assertEquals(BackgroundAudioService.class.getName(), intent.getComponent().getClassName());
                return intent;
            }
        }
        throw new AssertionError("No service start with " + action);
    }

    private void runService(Intent intent) throws InterruptedException {
        if (_service == null) {
            _service = Robolectric.buildService(BackgroundAudioService.class, intent).create();
        }
        _service.withIntent(intent).startCommand(0, 1);
        StandInApp.idle();
    }
}
