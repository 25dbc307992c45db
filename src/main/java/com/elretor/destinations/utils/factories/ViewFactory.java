package com.elretor.destinations.utils.factories;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elretor.destinations.R;
import com.elretor.destinations.analytics.CollectionEvents;
import com.elretor.destinations.auth.AuthenticationModel;
import com.elretor.destinations.browseview.view.BrowseView;
import com.elretor.destinations.browseview.view.HtmlCardView;
import com.elretor.destinations.browseview.view.ImageCardView;
import com.elretor.destinations.browseview.view.UpdatePill;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.chrome.ChromeStyleDescriptor;
import com.elretor.destinations.chrome.ChromeViewType;
import com.elretor.destinations.collectionview.CollectionFragment;
import com.elretor.destinations.collectionview.paywall.PaywallView;
import com.elretor.destinations.collectionview.pinning.PinManager;
import com.elretor.destinations.collectionview.pinning.PinView;
import com.elretor.destinations.collectionview.view.ArticleView;
import com.elretor.destinations.collectionview.view.CollectionDrawerLayout;
import com.elretor.destinations.collectionview.view.CollectionView;
import com.elretor.destinations.collectionview.view.EntityView;
import com.elretor.destinations.collectionview.view.SplashScreenView;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.content.ScrollView2D;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.purchasing.PurchasingService;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A ViewFactory encapsulates the logic used to inflate views from external XML layouts.
 */
@Singleton
public class ViewFactory {
    
    /**
     * These fields are package-private so the injection adapter in this package can assign them.
     * They are set only after construction and are null inside the constructor.
     */
    @Inject EntitlementService _entitlementService;
    @Inject AuthenticationModel _authModel;
    @Inject ThreadUtils _threadUtils;
    @Inject BackgroundExecutor _executor;
    @Inject SettingsService _settingsService;
    @Inject PinManager _pinManager;
    @Inject CollectionEvents _collectionEvents;
    @Inject PurchasingService _purchasingService;
    @Inject DeviceUtils _deviceUtils;
    @Inject ChromeCustomization _chromeCustomization;

    @Inject
    public ViewFactory(){

    }
    
    /**
     * Inflates and returns an instance of ScrollView2D
     * @param activity The activity to inflate the ScrollView2D within
     * @return The inflated view
     */
    public ScrollView2D createScrollView( final Activity activity ) {
        // Passing null as root returns the layout's own root view, unattached, so the caller
        // decides where it goes. Because there is no parent, layout params declared on the XML
        // root are not applied.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return (ScrollView2D)inflater.inflate(R.layout.view_scrollview2d, null);
    }
    
    /**
     * Inflates the video_overlay layout into the given ViewGroup
     * @param context The context to inflate the video_overlay within
     * @param out_viewGroup The ViewGroup the layout is attached to
     */
    public void inflateVideoOverlayView( final Context context, final ViewGroup out_viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root and no attach flag, inflate() adds the layout to out_viewGroup and
        // returns out_viewGroup itself, so the return value carries nothing new and is ignored.
        inflater.inflate(R.layout.video_overlay, out_viewGroup);
    }
    
    /**
     * Inflates the video_controls layout into the given ViewGroup
     * @param context The context to inflate the video_controls within
     * @param out_viewGroup The ViewGroup the layout is attached to
     */
    public void inflateVideoControls( final Context context, final ViewGroup out_viewGroup ) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.video_controls, out_viewGroup);
    }
    
    /**
     * Inflates and returns the fullscreen video layout
     * @param activity The activity to inflate the fullscreen video layout within
     * @return The inflated view
     */
    public ViewGroup createFullscreenVideoView( final Activity activity ) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return (ViewGroup)inflater.inflate(R.layout.activity_fullscreen_video, null);
    }
    
    /**
     * Creates an Instance of ArticleView
     * @param activity The activity to create the ArticleView for
     * @return The created ArticleView
     */
    public ArticleView createArticleView( final Activity activity ) {
        return new ArticleView(activity);
    }
    
    /**
     * Inflates and returns an instance of the browse view container
     * @param activityContext The activity to inflate the EntityView within
     * @return The inflated view
     */
    public EntityView createBrowseView( final Activity activityContext ) {
        LayoutInflater inflater = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return (EntityView)inflater.inflate(R.layout.view_browse_view_container, null);
    }
    
    /**
    * Inflates and returns an instance of SplashScreenView
    * @param activityContext The activity to inflate the SplashScreenView within
    * @param root The root ViewGroup for the inflated view
    * @return The inflated view
    */
    public SplashScreenView createSplashScreenView( final Activity activityContext, ViewGroup root ) {
        LayoutInflater inflater = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Here root only supplies the layout params and attachToRoot is false, so the caller must
        // add the returned view to a parent itself.
        SplashScreenView returnedView = (SplashScreenView)inflater.inflate(R.layout.view_splash_screen, root, false);
        // The inflater builds the view through its XML constructor, outside the injector, so
        // postConstruct() must run before the view is used.
        returnedView.postConstruct();
        return returnedView;
    }
    
    /**
     * Inflates and returns an instance of PaywallView
     * @param activityContext The activity to inflate the paywallView within
     * @param root The root ViewGroup for the inflated view
     * @param context The Collection associated with the active paywall
     * @param childElement The ContentElement associated to the active paywall
     * @return The inflated view
     */
    public PaywallView createPaywallView( final Activity activityContext,
                                          ViewGroup root,
                                          Collection context,
                                          ContentElement childElement ) {
        LayoutInflater inflater = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        PaywallView returnedView = (PaywallView)inflater.inflate( R.layout.view_paywall,
                                                                  root,
                                                                  false );
        // PaywallView is not injected, so this factory hands over its own injected services. Those
        // fields are null until injectMembers() has run on this factory.
        returnedView.postConstruct( context, 
                                    childElement, 
                                    _entitlementService, 
                                    _authModel,
                                    _threadUtils,
                                    _executor,
                                    _settingsService,
                                    _purchasingService,
                                    _deviceUtils,
                                    _chromeCustomization );
        return returnedView;
    }

    /**
     * Inflates the UpdatePill view also setting chrome customization
     * @param activity Activity context
     * @param root The root ViewGroup for the inflated view
     * @return The inflated UpdatePill
     */
    public UpdatePill createUpdatePill(Activity activity, ViewGroup root) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        UpdatePill updatePillView = (UpdatePill) inflater.inflate(R.layout.view_update_pill, root, false);
        // Registers the pill under UPDATE_PILL_STYLE with chrome customization before the view is
        // returned.
        _chromeCustomization.registerViews(ChromeViewType.UPDATE_PILL_STYLE,updatePillView);
        return updatePillView;
    }

    /**
     * Inflates the PinButton
     * @param activity Activity context
     * @param root The root ViewGroup for the inflated view
     * @return The inflated PinView
     */
    public PinView createPinView(Activity activity, ViewGroup root) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PinView pinButtonView = (PinView)inflater.inflate(R.layout.view_pin_button, root, false);
        // The pin button takes the navigation bar's style descriptor; there is no separate pin
        // style type here.
        ChromeStyleDescriptor ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
        pinButtonView.postConstruct(_pinManager,_threadUtils,_collectionEvents,ccsd);
        return pinButtonView;
    }

    /**
     * Inflates a CardView for an image.
     */
    public ImageCardView createImageCardView(ViewGroup parent) {
        // The inflater comes from the parent's context, so the card picks up the parent's theme
        // rather than an activity passed in.
        LayoutInflater inflater =
                (LayoutInflater) parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        final ImageCardView cardView = (ImageCardView)inflater.inflate( R.layout.image_card_view,
                                                                        parent,
                                                                        false );
        return cardView;
    }

    /**
     * Creates an HtmlCardView for the given BrowseView.
     * @param browseView The BrowseView that contains the HtmlCardView
     * @return The created HtmlCardView
     */
    public HtmlCardView createHtmlCardView(BrowseView browseView) {
        return new HtmlCardView(browseView);
    }

    /**
     * Inflates a "spinning wheel" card view.
     * @param parent The parent ViewGroup used for the layout parameters of the card
     * @return The created spinning wheel card
     */
    public View createSpinningWheelCardView(ViewGroup parent) {
        // LayoutInflater.from() looks up the same LAYOUT_INFLATER_SERVICE the other methods fetch
        // by hand.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return inflater.inflate(R.layout.spinning_wheel, parent, false);
    }
    /**
     * Inflates and returns an instance of the Collection Fragment layout (ie: fragment_collection.xml)
     * @param activity The activity to inflate the CollectionView within
     * @return The inflated view
     */
    public CollectionView createCollectionFragmentLayout( final Activity activity ) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return (CollectionView)inflater.inflate(R.layout.fragment_collection, null);
    }

    /**
     * Inflates and returns an instance of CollectionDrawerLayout (ie: activity_collection.xml)
     * @param activity The activity to inflate the CollectionDrawerLayout within
     * @return The inflated CollectionDrawerLayout
     */
    public CollectionDrawerLayout createCollectionDrawerLayout( final Activity activity ) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CollectionDrawerLayout returnedView = (CollectionDrawerLayout)inflater.inflate(R.layout.activity_collection, null);
        // The drawer layout gets its activity after inflation, because the XML constructor only
        // receives a Context.
        returnedView.setActivity( activity );
        return returnedView;
    }

    /**
     * fragmentName serves as both the fragment tag and the key in savedInstanceState. With no
     * saved state, a new fragment is added. Otherwise the fragment stored under that key is
     * reused, and a new one is added only when nothing is found.
     */
    public CollectionFragment createCollectionFragment(FragmentActivity activity, Bundle savedInstanceState, String fragmentName){
        CollectionFragment fragment;
        if (savedInstanceState == null) {
            // Add the fragment on initial activity setup
            fragment = addFragment(activity, fragmentName);
        } else {
            // Or set the fragment from restored state info
            FragmentManager fm = activity.getSupportFragmentManager();
            // The cast throws ClassCastException if the key refers to a fragment that is not a
            // CollectionFragment.
            fragment = (CollectionFragment)fm.getFragment(savedInstanceState,fragmentName);
            if(fragment == null){
                fragment = addFragment(activity, fragmentName);
            }
        }
        return fragment;
    }

    private CollectionFragment addFragment(FragmentActivity activity, String fragmentName) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        CollectionFragment fragment = new CollectionFragment();
        // R.id.collection_container must exist in the activity's view hierarchy when the
        // transaction executes.
        fragmentTransaction.add(R.id.collection_container, fragment, fragmentName);
        // commit() is asynchronous, so the fragment is returned before it is attached and its view
        // may not exist yet. commit() throws IllegalStateException if the activity has already
        // saved its state.
        fragmentTransaction.commit();
        return fragment;
    }
}
