/*
 * Binds the offers for one content element to rows inflated from R.layout.view_offers_item. The
 * constructor seeds the list from the entitlement service's existing offers, and setOffers
 * replaces the list and redraws every row. Each bind sets the title, description and price text,
 * registers those views for paywall chrome styling, and calls init on the row's OfferItemView.
 * That call passes the element, the offer and the executor and purchasing service held here, so
 * the row can start a purchase when tapped.
 */
package com.elretor.destinations.collectionview.paywall;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Strings;
import com.elretor.destinations.R;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.chrome.ChromeTextView;
import com.elretor.destinations.chrome.ChromeViewType;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.entitlement.Offer;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.purchasing.PurchasingService;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import java.util.List;

/**
 * Adapter class for the offer RecyclerView in the Paywall Module.
 */
public class OffersAdapter extends RecyclerView.Adapter<OffersAdapter.OffersViewHolder> {

    private List<Offer> _offers = null;
    private final ContentElement _element;
    private final boolean _customGesturesEnabled;
    private final BackgroundExecutor _executor;
    private PurchasingService _purchasingService;
    private ChromeCustomization _chromeCustomization;

    public OffersAdapter(ContentElement element, boolean customGesturesEnabled, EntitlementService entitlementService,
                  BackgroundExecutor executor, ChromeCustomization chromeCustomization,
                  PurchasingService purchasingService) {
        _element = element;
        _customGesturesEnabled = customGesturesEnabled;
        _executor = executor;
        _purchasingService = purchasingService;
        // A null result is allowed: getItemCount then reports zero rows and onBindViewHolder takes
        // its empty branch.
        _offers = entitlementService.getExistingOffers(_element);
        _chromeCustomization = chromeCustomization;
    }

    public void setOffers(List<Offer> offers) {
        _offers = offers;
        // The list is stored as given, and notifyDataSetChanged rebinds every visible row. Later
        // changes to the caller's list show only after another notify.
        notifyDataSetChanged();
    }

    @Override
    public OffersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. Passing parent still
        // lets the XML's layout params apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_offers_item, parent, false);
        return new OffersViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OffersViewHolder holder, int position) {
        // Covers a bind for a position the current list doesn't have. For example, a list of 2
        // bound at position 2 clears the text, hides the description and logs the position.
        if(_offers == null || position >= _offers.size()) {
            // If offers is null or too small to be valid
            holder.titleView.setText(null);
            holder.descriptionView.setVisibility(View.GONE);
            holder.priceView.setText(null);
            DpsLog.e(DpsLogCategory.OFFERS, "Offer does not exist for position %d", position);
        } else {
            Offer offer = _offers.get(position);
            holder.titleView.setText(offer.label);


            // Visibility is set both ways because a recycled row may have hidden the description
            // in an earlier bind. Null or empty descriptions stay hidden, any other value shows.
            holder.descriptionView.setVisibility(Strings.isNullOrEmpty(offer.description) ? View.GONE
                    : View.VISIBLE);
            holder.descriptionView.setText(offer.description);
            holder.priceView.setText(offer.price);

            // Register any chrome views needed with chrome.
            _chromeCustomization.registerViews(
                    ChromeViewType.PAYWALL_STYLE,
                    holder.titleView,
                    holder.descriptionView,
                    holder.priceView
            );

            ((OfferItemView) holder.itemView).init(_element, offer, _customGesturesEnabled,
                    _executor, _purchasingService);
        }
    }

    @Override
    public int getItemCount() {
        // Null counts as an empty list, so a missing offer list shows no rows instead of throwing.
        return _offers == null ? 0 : _offers.size();
    }

    /**
     * With one constant view type, any recycled row can serve any position.
     */
    @Override
    public int getItemViewType(int position) {
        // At the moment, all items look the same. Make them all equal in the recycle bin.
        return 1;
    }

    public static class OffersViewHolder extends RecyclerView.ViewHolder {

        public final ChromeTextView titleView;
        public final ChromeTextView descriptionView;
        public final ChromeTextView priceView;

        public OffersViewHolder(View view) {
            super(view);
            // The ids are looked up once per holder rather than on every bind. The casts need
            // those ids to be ChromeTextView in the layout.
            titleView = (ChromeTextView) view.findViewById(R.id.offers_item_title);
            descriptionView = (ChromeTextView) view.findViewById(R.id.offers_item_description);
            priceView = (ChromeTextView) view.findViewById(R.id.offers_item_price);
        }
    }
}
