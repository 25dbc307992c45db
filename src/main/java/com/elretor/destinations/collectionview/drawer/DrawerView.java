/*
 * Drawer panel that lists its entries in a vertical RecyclerView fed by a DrawerAdapter. The
 * constructor pulls its services from the application graph, and init must run after the child
 * views exist, since it finds the list and builds the adapter from those services. Methods that go
 * through getDrawerAdapter do nothing (or log) before init. Methods that touch the layout manager
 * directly need init to have run, because the manager is only created there. scrollToSelectedItem
 * brings the adapter's selected entry into view. The layout manager's saved state can be read out
 * and restored.
 */
package com.elretor.destinations.collectionview.drawer;

import android.content.Context;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.auth.AuthenticationModel;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.EntitlementHelper;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * Drawer layout hosting a vertical list, with scrolling to the selected item
 * and optional layout suppression.
 */
public class DrawerView extends LinearLayout {
    /**
     * Filled by the graph inside the constructor; every injected field is handed on to the
     * DrawerAdapter in init.
     */
    @Inject
    SettingsService _settingsService;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    AuthenticationModel _authModel;

    @Inject
    ChromeCustomization _chromeCustomization;

    @Inject
    EntitlementHelper _entitlementHelper;

    /**
     * Both stay null until init runs.
     */
    LinearLayoutManager _layoutManager;
    RecyclerView _list;
    /**
     * While true, onLayout skips positioning the children, so they keep their last layout.
     */
    private boolean _suppressLayout = false;
    private Context _context;

    public DrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        // Injection happens here, so the injected fields are set before any other method runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public void init() {
        DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x init", this.hashCode());

        // Needs R.id.drawer_list to be present already, so init must be called after the layout's
        // children have been inflated.
        _list = (RecyclerView) findViewById(R.id.drawer_list);
        _layoutManager = new LinearLayoutManager(getContext());
        _layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        _list.setLayoutManager(_layoutManager);

        DrawerAdapter adapter = new DrawerAdapter(_context,
                                                                  _threadUtils,
                                                                  _signalFactory,
                                                                  _authModel,
                                                                  _settingsService,
                                                                  _executor,
                                                                  _chromeCustomization,
                _entitlementHelper);
        _list.setAdapter(adapter);

    }

    /**
     * Only forwards to the adapter, which exists only after init; an earlier call changes nothing
     * and is logged as an error.
     */
    public void setCollectionContext(CollectionContext collectionContext){
        if(this.getDrawerAdapter() != null){
            this.getDrawerAdapter().setCollectionContext(collectionContext);
        } else {
            DpsLog.wtf(DpsLogCategory.DRAWER, "DrawerView.setCollectionContext called before drawerView was initialized.");
        }
    }

    /**
     * Only perform layout when _suppressLayout is false.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Skipping super leaves the children where the last layout placed them, even when the size
        // or position changed.
        if(!_suppressLayout) {
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    /**
     * Returns without scrolling when there is no adapter, no selection (index -1), or the selected
     * entry is already fully visible.
     */
    public void scrollToSelectedItem() {

        if (getDrawerAdapter() != null) {
            int selected_index = getDrawerAdapter().getSelectedIndex();
            if (selected_index != -1) {
                DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x >>> scrollToSelectedIndex %d", this.hashCode(), selected_index);

                int first_visible_position = _layoutManager.findFirstCompletelyVisibleItemPosition();
                int last_visible_position = _layoutManager.findLastCompletelyVisibleItemPosition();

                if (selected_index < first_visible_position) {
                    // Scrolls to about half a screen above the selection so it lands near the
                    // middle; with rows 10 to 20 fully visible and index 3 selected, 3 - 10/2 = -2
                    // is clamped to 0.
                    int top = Math.max(selected_index - (last_visible_position - first_visible_position) / 2, 0);
                    _layoutManager.scrollToPosition(top);

                } else if (selected_index > last_visible_position) {
                    // Mirror case below the view, clamped to the last item; with rows 10 to 20
                    // visible, index 30 and 33 items, min(30 + 5, 32) gives 32.
                    int bottom = Math.min(selected_index + (last_visible_position - first_visible_position) / 2, getDrawerAdapter().getItemCount() - 1);
                    _layoutManager.scrollToPosition(bottom);
                }
            }
        }
    }

    /**
     * Returns null before init, because _list is only set there.
     */
    public DrawerAdapter getDrawerAdapter(){
        return _list != null ? (DrawerAdapter) _list.getAdapter() : null;
    }

    public void setSuppressLayout(boolean suppressLayout){
        DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x suppressLayout=%s", this.hashCode(), suppressLayout);
        _suppressLayout = suppressLayout;
    }

    /**
     * The returned Parcelable is what setDrawerState expects; both require init to have created
     * _layoutManager.
     */
    public Parcelable getDrawerState(){
        return _layoutManager.onSaveInstanceState();
    }

    public void setDrawerState(Parcelable drawerState){
        DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x setDrawerState", this.hashCode());
        _layoutManager.onRestoreInstanceState(drawerState);
    }
}
