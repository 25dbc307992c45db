/*
 * Supplies Dagger 1 with a way to build a CollectionActivity and to fill its injected fields. The
 * adapter acts as the activity's Binding, Provider and MembersInjector at the same time. The
 * Linker first calls attach, which resolves one binding per injected field plus a members binding
 * for the DpsActivity superclass. getDependencies then reports those bindings so the graph can be
 * checked. injectMembers copies each binding's current value into the matching package-private
 * field of the activity and then runs the superclass injector; get builds a new activity and
 * passes it through the same path.
 */
package com.elretor.destinations.collectionview;

import com.elretor.destinations.analytics.AnalyticsTracker;
import com.elretor.destinations.analytics.CollectionEvents;
import com.elretor.destinations.analytics.SearchEvents;
import com.elretor.destinations.analytics.metrics.ReferralMetrics;
import com.elretor.destinations.auth.AuthenticationModel;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.collectionview.controller.CollectionViewUtils;
import com.elretor.destinations.collectionview.controller.ViewControllerFactory;
import com.elretor.destinations.collectionview.gesture.DpsGestureDetector;
import com.elretor.destinations.collectionview.gesture.DpsGestureListener;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.content.RendererFactory;
import com.elretor.destinations.image.BitmapFactory;
import com.elretor.destinations.preflightview.PreflightModel;
import com.elretor.destinations.push.PushService;
import com.elretor.destinations.socialshare.SocialShareService;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.DpsActivity;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.PreferencesService;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import javax.inject.Provider;

/**
 * A class representing the injections for the <code>CollectionActivity</code> class, which is created by
 * <code>Dagger</code>.
 */
public final class CollectionActivity$$InjectAdapter extends Binding<CollectionActivity> implements Provider<CollectionActivity>, MembersInjector<CollectionActivity>
{

    //============================================
    // Private Members
    //============================================

    private Binding<ReferralMetrics> _referralMetrics;
    /**
     * Each Binding field holds the resolved binding for the CollectionActivity field with the same
     * name; every one stays null until attach runs, so get and injectMembers must not be called
     * before linking.
     */
    private Binding<CollectionViewUtils> _collectionViewUtils;
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<RendererFactory> _rendererFactory;
    private Binding<BitmapFactory> _bitmapFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<DpsGestureDetector> _gestureDetector;
    private Binding<DpsGestureListener> _gestureListener;
    private Binding<ViewFactory> _viewFactory;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<PreferencesService> _preferencesService;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<AuthenticationModel> _authenticationModel;
    private Binding<PreflightModel> _preflightModel;
    private Binding<AnalyticsTracker> _analyticsTracker;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<PushService> _pushService;
    private Binding<SearchEvents> _searchEvents;
    private Binding<CollectionEvents> _collectionEvents;
    private Binding<ChromeCustomization> _chromeCustomization;
    private Binding<SocialShareService> _socialShareService;
    /**
     * Members-injection binding for the DpsActivity superclass; it fills the fields the superclass
     * declares, which this adapter does not assign itself.
     */
    private Binding<DpsActivity> supertype;

    //============================================
    // Public Constructors
    //============================================

    /**
     * Constructs a new instance of <code>CollectionActivity$$InjectAdapter</code>.
     */
    public CollectionActivity$$InjectAdapter()
    {
        // The provide key is the plain class name and the members key is the same name with the
        // "members/" prefix, so this one object answers both kinds of request. NOT_SINGLETON means
        // each get() call builds a new activity instead of caching one, and
        // CollectionActivity.class is recorded as the type that needs the binding.
        super("com.elretor.destinations.collectionview.CollectionActivity", "members/com.elretor.destinations.collectionview.CollectionActivity", NOT_SINGLETON, CollectionActivity.class);
    }

    //============================================
    // Public Overriding Methods
    //============================================

    /* (non-Javadoc)
     * @see dagger.internal.Binding#attach(dagger.internal.Linker)
     */
    @Override
    public void attach(Linker linker)
    {
        // Perform the binding
        _socialShareService = (Binding<SocialShareService>)linker.requestBinding("com.elretor.destinations.socialshare.SocialShareService", CollectionActivity.class, getClass().getClassLoader());
        // Every request uses the fully qualified type name as the key, names CollectionActivity as
        // the requester and loads classes with this adapter's class loader. A key that no module
        // binds makes the request fail during linking rather than at injection time. The Linker
        // hands back a general Binding, so each result is cast to the field's declared type.
        _controllerFactory = (Binding<ViewControllerFactory>)linker.requestBinding("com.elretor.destinations.collectionview.controller.ViewControllerFactory", CollectionActivity.class, getClass().getClassLoader());
        _rendererFactory = (Binding<RendererFactory>)linker.requestBinding("com.elretor.destinations.content.RendererFactory", CollectionActivity.class, getClass().getClassLoader());
        _bitmapFactory = (Binding<BitmapFactory>)linker.requestBinding("com.elretor.destinations.image.BitmapFactory", CollectionActivity.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", CollectionActivity.class, getClass().getClassLoader());
        _gestureDetector = (Binding<DpsGestureDetector>)linker.requestBinding("com.elretor.destinations.collectionview.gesture.DpsGestureDetector", CollectionActivity.class, getClass().getClassLoader());
        _gestureListener = (Binding<DpsGestureListener>)linker.requestBinding("com.elretor.destinations.collectionview.gesture.DpsGestureListener", CollectionActivity.class, getClass().getClassLoader());
        _viewFactory = (Binding<ViewFactory>)linker.requestBinding("com.elretor.destinations.utils.factories.ViewFactory", CollectionActivity.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.elretor.destinations.utils.DeviceUtils", CollectionActivity.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>)linker.requestBinding("com.elretor.destinations.configuration.SettingsService", CollectionActivity.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>)linker.requestBinding("com.elretor.destinations.utils.PreferencesService", CollectionActivity.class, getClass().getClassLoader());
        _referralMetrics = (Binding<ReferralMetrics>)linker.requestBinding("com.elretor.destinations.analytics.metrics.ReferralMetrics", CollectionActivity.class, getClass().getClassLoader());
        _collectionViewUtils = (Binding<CollectionViewUtils>)linker.requestBinding("com.elretor.destinations.collectionview.controller.CollectionViewUtils", CollectionActivity.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils", CollectionActivity.class, getClass().getClassLoader());
        _authenticationModel = (Binding<AuthenticationModel>)linker.requestBinding("com.elretor.destinations.auth.AuthenticationModel", CollectionActivity.class, getClass().getClassLoader());
        _preflightModel = (Binding<PreflightModel>)linker.requestBinding("com.elretor.destinations.preflightview.PreflightModel", CollectionActivity.class, getClass().getClassLoader());
        _analyticsTracker = (Binding<AnalyticsTracker>)linker.requestBinding("com.elretor.destinations.analytics.AnalyticsTracker", CollectionActivity.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.elretor.destinations.utils.NetworkUtils", CollectionActivity.class, getClass().getClassLoader());
        _pushService = (Binding<PushService>)linker.requestBinding("com.elretor.destinations.push.PushService", CollectionActivity.class, getClass().getClassLoader());
        _searchEvents = (Binding<SearchEvents>)linker.requestBinding("com.elretor.destinations.analytics.SearchEvents", CollectionActivity.class, getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>)linker.requestBinding("com.elretor.destinations.analytics.CollectionEvents", CollectionActivity.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding("com.elretor.destinations.chrome.ChromeCustomization", CollectionActivity.class, getClass().getClassLoader());
        // The "members/" prefix asks for the superclass's members injector rather than a provider
        // of DpsActivity. This is the only request that passes the two extra boolean arguments, so
        // its linking options differ from the field requests above.
        supertype = (Binding<DpsActivity>)linker.requestBinding("members/com.elretor.destinations.utils.DpsActivity", CollectionActivity.class, getClass().getClassLoader(), false, true);
    }

    /* (non-Javadoc)
     * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
     */
    @Override
    public void getDependencies(java.util.Set<Binding<?>> getBindings, java.util.Set<Binding<?>> injectMembersBindings)
    {
        // Add the binding to the set
        injectMembersBindings.add(_socialShareService);
        // Every binding goes into injectMembersBindings and none into getBindings.
        // CollectionActivity is built with its no-argument constructor, so all of its dependencies
        // are field injections, not constructor parameters.
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_rendererFactory);
        injectMembersBindings.add(_bitmapFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_gestureDetector);
        injectMembersBindings.add(_gestureListener);
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_referralMetrics);
        injectMembersBindings.add(_collectionViewUtils);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_authenticationModel);
        injectMembersBindings.add(_preflightModel);
        injectMembersBindings.add(_analyticsTracker);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_pushService);
        injectMembersBindings.add(_searchEvents);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(_chromeCustomization);
        // Reporting the superclass binding as well makes graph validation cover DpsActivity's
        // injected fields too.
        injectMembersBindings.add(supertype);
    }

    /* (non-Javadoc)
     * @see javax.inject.Provider#get()
     */
    @Override
    public CollectionActivity get()
    {
        // Create a new instance of the class
        final CollectionActivity result = new CollectionActivity();

        // Inject the members into the instance and return
        injectMembers(result);
        // The returned instance has been through injectMembers, so every field assigned there is
        // set by the time the caller receives it.
        return result;
    }

    /* (non-Javadoc)
     * @see dagger.MembersInjector#injectMembers(java.lang.Object)
     */
    @Override
    public void injectMembers(CollectionActivity object)
    {
        // Set the binding data into the object
        object._socialShareService = _socialShareService.get();
        // Each assignment takes whatever the linked binding returns at this moment; whether that
        // is a shared or a new instance depends on how the providing module scopes it. The
        // assignments do not depend on each other, so their order carries no meaning.
        object._controllerFactory = _controllerFactory.get();
        object._rendererFactory = _rendererFactory.get();
        object._bitmapFactory = _bitmapFactory.get();
        object._executor = _executor.get();
        object._gestureDetector = _gestureDetector.get();
        object._gestureListener = _gestureListener.get();
        object._viewFactory = _viewFactory.get();
        object._deviceUtils = _deviceUtils.get();
        object._settingsService = _settingsService.get();
        object._preferencesService = _preferencesService.get();
        object._referralMetrics = _referralMetrics.get();
        object._collectionViewUtils = _collectionViewUtils.get();
        object._threadUtils = _threadUtils.get();
        object._authenticationModel = _authenticationModel.get();
        object._preflightModel = _preflightModel.get();
        object._analyticsTracker = _analyticsTracker.get();
        object._networkUtils = _networkUtils.get();
        object._pushService = _pushService.get();
        object._searchEvents = _searchEvents.get();
        object._collectionEvents = _collectionEvents.get();
        object._chromeCustomization = _chromeCustomization.get();
        // The superclass injection runs after the subclass fields are assigned. Any DpsActivity
        // field is therefore filled last in the same call.
        supertype.injectMembers(object);
    }

}
