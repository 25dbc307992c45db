package com.elretor.destinations.collectionview.paywall;

import static com.elretor.destinations.collectionview.StandInApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.configuration.StandInFixture;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.joins.CollectionElement;

import dagger.ObjectGraph;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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
import org.robolectric.shadows.ShadowToast;

/**
 * J16b: a metered article shown in the launcher activity is counted as a preview once the reader
 * has dwelt on it, against the stand-in server's metering; with no previews left, the next metered
 * article shows the paywall.
 */
@RunWith(RobolectricTestRunner.class)
public class MeteringDwellManagerTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private StandInFixture _standIn;
    private ObjectGraph _graph;
    private Map<String, Object> _settings;

    @Before
    public void setUp() throws Exception {
        _graph = MainApplication.getApplication().getApplicationGraph();
        _standIn = StandInFixture.start(_folder.getRoot().toPath(),
                "views/top.json", "\"openTo\": \"browsePage\"", "\"openTo\": \"contentView\"",
                "server.json", "\"metering\": {\"enabled\": false, \"threshold\": 3}", "\"metering\": {\"enabled\": true, \"threshold\": 1}",
                "articles/welcome/article.json", "\"accessState\": \"free\"", "\"accessState\": \"metered\"",
                "articles/city-guide/article.json", "\"accessState\": \"free\"", "\"accessState\": \"metered\"");
        // The dwell is read from the app's settings (MeteringDwell/Phone, 15 s when absent).
        Field settings = SettingsService.class.getDeclaredField("_settings");
        settings.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, Object> values = (Map<String, Object>) settings.get(_graph.get(SettingsService.class));
        _settings = values;
        _settings.put("MeteringDwell/Phone", "1");
    }

    @After
    public void tearDown() {
        _standIn.stop();
    }

    @Test
    public void dwellingOnAMeteredArticleCountsAPreviewAndTheNextThenShowsThePaywall() throws Exception {
        CollectionActivity activity = StandInFixture.launch();
        CollectionContext context = StandInFixture.context(activity);
        Article welcome = (Article) context.getCollectionElementInFocus().getContentElement();
        assertEquals("welcome", welcome.getName());
        Article cityGuide = (Article) element(context, "city-guide").getContentElement();
        assertTrue(welcome.canPreview());
        assertTrue(cityGuide.canPreview());

        // The shown article's page finishes loading, as the platform's WebView reports it.
        WebView page = null;
        for (int i = 0; i < 300 && (page == null || shadowOf(page).getLastLoadedUrl() == null); i++) {
            idle();
            page = find(activity.getFocusCollectionFragment().getView(), WebView.class);
        }
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());

        Path state = _standIn.content.resolve("server-state.json");
        for (int i = 0; i < 300 && cityGuide.canPreview(); i++) {
            idle();
        }
        // The depleted signal reaches the article controllers through the main thread.
        for (int i = 0; i < 5; i++) {
            idle();
        }

        assertFalse("the last preview is used", cityGuide.canPreview());
        assertTrue("the server counted the preview", Files.exists(state) && read(state).contains(welcome.getEntityId()));
        assertTrue("a counted article stays readable", welcome.canPreview());
        assertEquals(String.format(activity.getString(R.string.paywall_metering_toast), activity.getApplicationInfo().loadLabel(activity.getPackageManager())),
                ShadowToast.getTextOfLatestToast());
        assertFalse(read(state).contains(cityGuide.getEntityId()));

        // The next article, with no previews left, shows the paywall.
        View pager = activity.getFocusCollectionFragment().getView();
        assertEquals("only the protected article's", 1, count(pager, PaywallView.class));
        swipeLeft(activity, pager);
        for (int i = 0; i < 300 && count(pager, PaywallView.class) < 2; i++) {
            idle();
        }
        assertEquals("city-guide", context.getCollectionElementInFocus().getContentElement().getName());
        assertEquals(2, count(pager, PaywallView.class));
    }

    @Test
    public void anArticleLeftBeforeTheDwellEndsIsNotCounted() throws Exception {
        _settings.put("MeteringDwell/Phone", "3");
        CollectionActivity activity = StandInFixture.launch();
        CollectionContext context = StandInFixture.context(activity);
        Article welcome = (Article) context.getCollectionElementInFocus().getContentElement();
        Article cityGuide = (Article) element(context, "city-guide").getContentElement();
        View pager = activity.getFocusCollectionFragment().getView();
        WebView welcomePage = null;
        for (int i = 0; i < 300 && (welcomePage == null || shadowOf(welcomePage).getLastLoadedUrl() == null); i++) {
            idle();
            welcomePage = find(pager, WebView.class);
        }
        shadowOf(welcomePage).getWebViewClient().onPageFinished(welcomePage, shadowOf(welcomePage).getLastLoadedUrl());
        idle();

        // The reader moves on at once and reads the next article to the end of the dwell.
        swipeLeft(activity, pager);
        assertEquals("city-guide", context.getCollectionElementInFocus().getContentElement().getName());
        for (WebView page : findAll(pager, WebView.class)) {
            if (page != welcomePage && shadowOf(page).getLastLoadedUrl() != null) {
                shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
            }
        }
        for (int i = 0; i < 500 && welcome.canPreview(); i++) {
            idle();
        }

        Path state = _standIn.content.resolve("server-state.json");
        assertTrue("the article read to the end is counted", Files.exists(state) && read(state).contains(cityGuide.getEntityId()));
        assertFalse("the article left early is not", read(state).contains(welcome.getEntityId()));
        assertTrue(cityGuide.canPreview());
        assertFalse("and is not kept readable once no previews are left", welcome.canPreview());
    }

    private static void swipeLeft(CollectionActivity activity, View view) throws InterruptedException {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float y = location[1] + view.getHeight() / 2f;
        float startX = location[0] + view.getWidth() * 0.9f;
        long downTime = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, startX, y, 0));
        for (int step = 1; step <= 10; step++) {
            activity.onTouchEvent(MotionEvent.obtain(downTime, downTime + step * 30, MotionEvent.ACTION_MOVE,
                    startX - step * view.getWidth() * 0.08f, y, 0));
        }
        activity.onTouchEvent(MotionEvent.obtain(downTime, downTime + 330, MotionEvent.ACTION_UP,
                startX - view.getWidth() * 0.8f, y, 0));
        for (int i = 0; i < 20; i++) {
            idle();
        }
    }

    private static int count(View view, Class<?> type) {
        int count = type.isInstance(view) ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += count(((ViewGroup) view).getChildAt(i), type);
            }
        }
        return count;
    }

    private static CollectionElement element(CollectionContext context, String name) {
        for (CollectionElement element : context.getDisplayedCollection().getLeadingChunk().getElements()) {
            if (element.getContentElement().getName().equals(name)) {
                return element;
            }
        }
        throw new AssertionError("No element " + name);
    }

    private static <T extends View> List<T> findAll(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
