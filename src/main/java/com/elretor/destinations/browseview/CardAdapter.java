/*
 * Presents a CardMatrix as a RecyclerView list of card views, followed by one trailing
 * spinning-wheel indicator. The view type carries both the card kind and the template index.
 * Non-negative values are image cards, -1 is the end indicator, and -(index)-2 is a dynamic banner
 * card; onCreateViewHolder decodes this to look up the distilled template. The adapter caches the
 * matrix count and raises it when the matrix's cards-added signal fires, posting the insert
 * notifications on the UI thread. setDistilledTemplates must run before any card holder is
 * created, and destroyAdapter detaches the signal and clears the card from every tracked holder.
 */
package com.elretor.destinations.browseview;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.elretor.destinations.browseview.view.BrowseView;
import com.elretor.destinations.browseview.view.CardView;
import com.elretor.destinations.browseview.view.HtmlCardView;
import com.elretor.destinations.browseview.view.ImageCardView;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Card;
import com.elretor.destinations.model.CardMatrix;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.DistilledCardTemplate;
import com.elretor.destinations.model.DynamicBanner;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.utils.factories.ViewFactory;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {
    private final ThreadUtils       _threadUtils;
    private final ViewFactory       _viewFactory;
    private final CardMatrix        _cardMatrix;
    private final CollectionContext _collectionContext;
    private final CollectionElement _collectionElement;
    private final Collection        _collection;
    /**
     * Item count last reported to RecyclerView, not counting the indicator; it can lag the matrix
     * until the inserted handler runs, and getItemCount and getItemViewType both read it.
     */
    private int _count  = 0;

    private SparseArray<DistilledCardTemplate> _distilledTemplates = null;
    private boolean                            _isDestroyed        = false;
    /**
     * Weak keys let destroyAdapter reach every created holder without keeping discarded holders
     * alive.
     */
    private final Set<ViewHolder>              _viewHolders = Collections.newSetFromMap(new WeakHashMap<ViewHolder, Boolean>());

    public CardAdapter(CardMatrix cardMatrix, CollectionContext collectionContext, CollectionElement collectionElement, Collection collection, ThreadUtils threadUtils, ViewFactory viewFactory) {
        if (cardMatrix == null) {
            throw new IllegalArgumentException("The CardMatrix provided to the CardAdapter cannot be null");
        }

        _cardMatrix = cardMatrix;
        _collectionContext = collectionContext;
        _collectionElement = collectionElement;
        _collection = collection;
        _threadUtils = threadUtils;
        _viewFactory = viewFactory;
        // Cards already in the matrix are shown at once; only later additions go through the
        // signal handler.
        _count = _cardMatrix.getCount();
        // Matching removal is in destroyAdapter, so a destroyed adapter stops receiving insert
        // notifications.
        _cardMatrix.getCardsAddedSignal().add(_cardsInsertedHandler);
    }

    public void setDistilledTemplates(SparseArray<DistilledCardTemplate> distilledTemplates) {
        _distilledTemplates = distilledTemplates;
    }

    public CardMatrix getCardMatrix() {
        return _cardMatrix;
    }

    public void destroyAdapter() {
        _isDestroyed = true;
        _cardMatrix.getCardsAddedSignal().remove(_cardsInsertedHandler);
        for (ViewHolder viewHolder : _viewHolders) {
            if (viewHolder != null && (viewHolder.itemView instanceof CardView)) {
                CardView cardView = (CardView) viewHolder.itemView;
                // A null card unbinds the view from its model; spinning-wheel holders are skipped
                // because they are not CardViews.
                cardView.setCard(null);
            }
        }
    }

    @Override
    public CardAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only logs; creation still goes ahead.
        if (_isDestroyed) {
            DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Adapter is destroyed. We should not be creating new view holders.");
        }

        ViewHolder viewHolder = null;

        if(viewType >= 0) {
            //viewType is template index for a card, normal case

            ImageCardView view = _viewFactory.createImageCardView(parent);
            DistilledCardTemplate distilledTemplate = _distilledTemplates.get(viewType);
            if (distilledTemplate != null) {
                view.setDistilledTemplate(distilledTemplate);
            } else {
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Unknown viewType specified: %d, %s", viewType, _collection.getName());
            }
            viewHolder = new ViewHolder(view);
        } else if (viewType == -1){
            //viewtype == end of browse view indicator (has spinning wheel)
            View view = _viewFactory.createSpinningWheelCardView(parent);
            viewHolder = new ViewHolder(view);
        } else if (viewType <= -2) {
            //viewType <= -2, banner Card
            HtmlCardView view = _viewFactory.createHtmlCardView((BrowseView) parent);

            //Marry template id and banner template id, template id = (-bannerId - 2)
            DistilledCardTemplate distilledTemplate = _distilledTemplates.get(-viewType-2);
            // This reverses the encoding in getItemViewType: a banner with template index 3 gets
            // view type -5, and -(-5)-2 gives 3 again.
            if (distilledTemplate != null) {
                view.setDistilledTemplate(distilledTemplate);
            } else {
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Unknown ViewType specified: " + viewType);
            }
            viewHolder = new ViewHolder(view);
        }
        _viewHolders.add(viewHolder);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CardAdapter.ViewHolder viewHolder, int position) {
        if (_isDestroyed) {
            DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Adapter is destroyed. We should not be binding data.");
        }

        // The indicator position equals _count, which is not below the matrix count unless cards
        // arrived before the handler ran; even then its view is not a CardView and gets no card.
        if (position < _cardMatrix.getCount()) {
            Card card = _cardMatrix.get(position);

            if (viewHolder.itemView instanceof CardView) {
                CardView cardView = (CardView) viewHolder.itemView;
                cardView.setParentCollectionElement(_collectionElement);
                cardView.setCollectionContext(_collectionContext);
                cardView.setCard(card);
            }
        }
    }

    /**
     * With 10 cards, 11 items are reported and position 10 is the indicator.
     */
    @Override
    public int getItemCount() {
        //one indicator view for the end of  browse view
        return _count+1;
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    public Collection getCollection() {
        return _collection;
    }

    @Override
    public int getItemViewType(int position) {
        // Stays MIN_VALUE only if the matrix is null, which the constructor rejects.
        int viewType = Integer.MIN_VALUE;
        if (_cardMatrix != null) {
            if (position == _count) {
                //viewtype == end of browse view indicator (has spinning wheel)
                viewType = -1;
            } else {
                // The content element decides the kind. A banner with template index 0 maps to -2,
                // so banners never collide with the -1 indicator or with normal indexes.
                ContentElement<?> contentElement = _cardMatrix.get(position).getContentElement();

                if (contentElement instanceof DynamicBanner) {
                    //viewType <= -2, banner Card
                    viewType = -_cardMatrix.get(position).getTemplate().getIndex() - 2;
                } else {
                    //viewType >= 0, normal Card
                    viewType = _cardMatrix.get(position).getTemplate().getIndex();
                }
            }
        }
        return viewType;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
        }
    }


    /**
     * data is the last inserted position, inclusive. For example, with _count 10 and data 14,
     * positions 10 to 14 are notified.
     */
    private final Signal.Handler<Integer> _cardsInsertedHandler = new Signal.Handler<Integer>() {
        @Override
        public void onDispatch(final Integer data) {
            // The notifications and the _count update are posted to the UI thread, where
            // RecyclerView reads the adapter.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for(int i = _count; i <= data; i++){
                        notifyItemInserted(i);
                    }
                    // Taking the matrix count rather than data+1 keeps _count aligned with the
                    // matrix if more cards were added after the dispatch.
                    _count = _cardMatrix.getCount();
                }
            });

        }
    };
}
