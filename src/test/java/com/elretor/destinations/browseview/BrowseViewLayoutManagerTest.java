/*
 * Builds 24 cards from templates of different cell spans, places them on a 3-column CardMatrix
 * with LayoutAlgorithm, and binds them through an adapter that only tags plain views with their
 * adapter position. The browse view is attached to the activity's window, measured and laid out at
 * exactly 400 x 300, and child positions are checked against cell sizes derived from the
 * collection layout's margins, gutter and aspect ratio. A scroll far past the end then checks that
 * the offset is clamped at the content's bottom and that rows above the view are detached.
 * Children are found by their position tag, because the manager's child index follows attachment
 * order.
 */
package com.elretor.destinations.browseview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.browseview.view.BrowseView;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Card;
import com.elretor.destinations.model.CardMatrix;
import com.elretor.destinations.model.CardTemplate;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.vo.ArticleDescriptor;
import com.elretor.destinations.model.vo.CardTemplateDescriptor;
import com.elretor.destinations.model.vo.CollectionDescriptor;
import com.elretor.destinations.model.vo.LayoutDescriptor;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Cards of a CardMatrix placed and scrolled by the browse view's layout manager, in a 400 x 300
 * browse view whose collection layout has 3 columns, 10 px lateral and 5 px top margins, a 4 px
 * gutter and cells twice as wide as high. The items are plain views, so only placement is tested.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseViewLayoutManagerTest {

    /** Hands out plain views instead of inflated cards. */
    static class PlainCardAdapter extends CardAdapter {
        /**
         * The other constructor arguments are null; the overrides below create and bind views
         * without them.
         */
        PlainCardAdapter(CardMatrix matrix, Collection collection) {
            super(matrix, null, null, collection, new ThreadUtils(), null);
        }

        @Override
        public CardAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // A bare View, so its size and position come only from the layout manager.
            return new CardAdapter.ViewHolder(new View(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(CardAdapter.ViewHolder holder, int position) {
            // The tag is what childAt matches against.
            holder.itemView.setTag(position);
        }
    }

    private EntityFactory _factory;
    /**
     * Gives each card's article a distinct href and name, and its element the index before
     * incrementing.
     */
    private int _count = 0;

    /**
     * The href and name come from the span, e.g. 2 x 1 gives lm2x1; a width of -1 is used for
     * cards that fill a whole row.
     */
    private CardTemplate template(int width, int height) {
        CardTemplateDescriptor desc = new CardTemplateDescriptor();
        desc.selfHref = "/cardtemplate/lm" + width + "x" + height;
        desc.name = "lm" + width + "x" + height;
        desc.width = width;
        desc.height = height;
        desc.blueprint = CardTemplate.CardBlueprint.IMAGE_ON_TOP;
        return _factory.getOrCreateCardTemplate(desc);
    }

    private Card card(CardTemplate template) {
        ArticleDescriptor desc = new ArticleDescriptor();
        desc.selfHref = "/article/lm" + _count;
        desc.name = "lm" + _count;
        Article article = _factory.getOrCreateArticle(desc);
        return new Card(_factory.createCollectionElement(null, article, 0, _count++, null, template));
    }

    /**
     * Scans attached children only and returns null when that position is not laid out, which the
     * test uses to check detachment.
     */
    private View childAt(BrowseViewLayoutManager manager, int position) {
        for (int i = 0; i < manager.getChildCount(); i++) {
            View child = manager.getChildAt(i);
            if (Integer.valueOf(position).equals(child.getTag())) {
                return child;
            }
        }
        return null;
    }

    private static void layout(View view) {
        // Exact specs matching the 400 x 300 window parameters.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 300);
    }

    @Test
    public void cardsArePlacedOnTheirCellsAndScrollWithinTheContent() {
        _factory = MainApplication.getApplication().getApplicationGraph().get(EntityFactory.class);
        CardTemplate single = template(1, 1), wide = template(2, 1), full = template(-1, 1), big = template(2, 2);
        List<Card> cards = new ArrayList<Card>();
        cards.add(card(single));    // row 0, column 0
        cards.add(card(wide));      // row 0, columns 1-2
        cards.add(card(full));      // row 1
        cards.add(card(big));       // rows 2-3, columns 0-1
        // Twenty more full-width rows make 24 in all, far taller than the view, so it can scroll.
        for (int i = 0; i < 20; i++) {
            cards.add(card(full));  // rows 4-23
        }
        // Three columns, matching cellsPerLine in the layout below.
        CardMatrix matrix = new CardMatrix(3);
        LayoutAlgorithm.apply(matrix, cards, null);

        LayoutDescriptor layout = new LayoutDescriptor();
        layout.selfHref = "/layout/lm";
        layout.name = "lm";
        layout.isShell = false;
        layout.cellsPerLine = 3;
        // Width over height is 2, so 124 px wide cells are 62 px high.
        layout.cellAspectRatio = 2f;
        layout.lateralMargin = "10px";
        layout.topMargin = "5px";
        layout.gutter = "4px";
        layout.cardTemplates = new ArrayList<CardTemplateDescriptor>();
        CollectionDescriptor collectionDesc = new CollectionDescriptor();
        collectionDesc.selfHref = "/collection/lm";
        collectionDesc.name = "lm";
        collectionDesc.isShell = false;
        collectionDesc.layout = layout;
        Collection collection = _factory.getOrCreateCollection(collectionDesc);

        // A plain activity supplies the context and the window manager.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        BrowseView browseView = new BrowseView(activity, null);
        BrowseViewLayoutManager manager = new BrowseViewLayoutManager(new ThreadUtils(), new BackgroundExecutor(),
                MainApplication.getApplication().getApplicationGraph().get(NetworkUtils.class), null, null, null, null, null);
        browseView.setLayoutManager(manager);
        // Attached to a window, as the browse view is in the app.
        activity.getWindowManager().addView(browseView, new WindowManager.LayoutParams(400, 300));
        browseView.setAdapter(new PlainCardAdapter(matrix, collection));
        // Runs queued main-looper work from attaching and setting the adapter before the explicit
        // layout.
        shadowOf(Looper.getMainLooper()).idle();
        layout(browseView);

        // Cells are (400 - 2 * 10 - 2 * 4) / 3 = 124 px wide and 62 px high.
        View wideCard = childAt(manager, 1);
        // Column 1 starts after the lateral margin, one cell and one gutter: 10 + 124 + 4 = 138.
        assertEquals(10 + 128, wideCard.getLeft());
        assertEquals(5, wideCard.getTop());
        assertEquals(2 * 124 + 4, wideCard.getWidth());
        View fullCard = childAt(manager, 2);
        assertEquals(10, fullCard.getLeft());
        // The row pitch is cell height plus gutter, 62 + 4 = 66, so row 1 starts at 71.
        assertEquals(5 + 66, fullCard.getTop());
        assertEquals(3 * 124 + 2 * 4, fullCard.getWidth());
        View bigCard = childAt(manager, 3);
        // Row 2 starts at 137; a card two rows high also covers the gutter between them, 128 px.
        assertEquals(5 + 2 * 66, bigCard.getTop());
        assertEquals(2 * 62 + 4, bigCard.getHeight());
        // Rows far below the 300 px view (plus half a view of prefetch) are not attached.
        assertEquals(null, childAt(manager, 23));

        // 24 rows end at 5 + 24 * 66 = 1589, so the scroll stops at 1289.
        assertTrue(manager.canScrollVertically());
        browseView.scrollBy(0, 5000);
        assertEquals(1289, browseView.computeVerticalScrollOffset());
        View lastCard = childAt(manager, 23);
        // The last row's top is 5 + 23 * 66 = 1523 in content, so 234 px down the view after the
        // 1289 offset.
        assertEquals(5 + 23 * 66 - 1289, lastCard.getTop());
        // Row 0 now lies far above the view and has been detached.
        assertEquals(null, childAt(manager, 0));
    }
}
