/*
 * Shows the preflight start screen: a navigation drawer and, in the main container, a projects
 * fragment. onCreate builds a list of three (title, Uri) links from string resources and hands it
 * to PreflightDrawerAdapter, which wraps the links in a profile header and a footer. It also wires
 * a toolbar drawer toggle, which must be synced in onPostCreate and told of configuration changes
 * so its icon matches the drawer. Each time the activity starts, it redirects to a remembered
 * collection when preferences hold one, and to the login screen when no Adobe session is
 * authenticated.
 */
package com.elretor.destinations.preflightview;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.utils.DpsActivity;
import com.elretor.destinations.utils.PreferencesService;
import com.elretor.destinations.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class PreflightDrawerActivity extends DpsActivity {
    @Inject
    PreferencesService _preferencesService;

    private Toolbar _toolbar;
    private TextView _title;
    private RecyclerView _drawerList;
    private PreflightDrawerAdapter _drawerAdapter;
    private ActionBarDrawerToggle _drawerToggle;
    private DrawerLayout _drawerLayout;
    /**
     * Holds only the menu rows; the adapter adds a row before and after them, so three entries
     * give five rows.
     */
    private List<Pair<String, Uri>> _drawerOptions;

    public PreflightDrawerActivity()
    {
        // Injection runs at construction, before onCreate, so _preferencesService is set by the
        // time onStart reads it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preflight_drawer);

        _drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        _drawerList = (RecyclerView) findViewById(R.id.left_drawer);

        _drawerOptions = new ArrayList<>();

        _drawerOptions.add(new Pair<>(getResources().getString(R.string.preflight_drawer_terms_of_use),
                UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_terms_of_use_url))));
        _drawerOptions.add(new Pair<>(getResources().getString(R.string.preflight_drawer_privacy_policy),
                UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_privacy_policy_url))));
        _drawerOptions.add(new Pair<>(getResources().getString(R.string.preflight_drawer_third_party_notices),
                UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_third_party_notices_url))));

        // The row set is built once here, so the list need not re-measure itself when its content
        // changes.
        _drawerList.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        _drawerList.setLayoutManager(layoutManager);

        // The adapter keeps this activity as its Context and casts it to Activity to open the
        // profile screen.
        _drawerAdapter = new PreflightDrawerAdapter(_drawerOptions, this);
        _drawerList.setAdapter(_drawerAdapter);

        _toolbar = (Toolbar) findViewById(R.id.drawer_toolbar);
        setSupportActionBar(_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The visible title comes from the _title TextView, not from the action bar's own title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        _title = (TextView) findViewById(R.id.drawer_title);
        _title.setText(R.string.preflight_my_projects);

        // Bound to the toolbar, the toggle makes the home button open and close the drawer; the
        // two strings describe those actions for accessibility.
        _drawerToggle = new ActionBarDrawerToggle(
                this, _drawerLayout, _toolbar, R.string.openDrawer, R.string.closeDrawer);
        _drawerToggle.setDrawerIndicatorEnabled(true);
        // As the drawer listener, the toggle updates its indicator while the drawer slides.
        _drawerLayout.setDrawerListener(_drawerToggle);

        FragmentManager fm = getSupportFragmentManager();

        PreflightProjectsFragment projectFragment = new PreflightProjectsFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        // replace, not add, so the container holds a single projects fragment even when the
        // activity is recreated.
        transaction.replace(R.id.preflight_fragment_container, projectFragment, "projects_fragment_tag");
        transaction.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A non-null PreflightPublication, which PreflightLoginActivity clears on logout, sends
        // the user straight to that collection with the saved orientation.
        if (_preferencesService.getString("PreflightPublication") != null)
        {
            PreflightNavigator.goToCollectionActivity(this,
                    _preferencesService.getString("PreflightPublication"),
                    _preferencesService.getString("PreflightOrientation"));
        }

        // Without an Adobe session the adapter is detached, so the profile row, which reads the
        // user profile, is not bound. The login screen is opened instead.
        if (!AdobeAuthManager.sharedAuthManager().isAuthenticated())
        {
            _drawerList.setAdapter(null);
            PreflightNavigator.goToLoginActivity(this);
        }

        // Rebinds the rows, including the profile header, each time the activity becomes visible.
        _drawerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate's state restore, so the indicator matches a drawer restored as open
        // or closed.
        _drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        _drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only when the drawer is closed does the activity
        // handle back normally.
        if (_drawerLayout.isDrawerOpen(_drawerList))
            _drawerLayout.closeDrawer(_drawerList);
        else
            super.onBackPressed();
    }
}
