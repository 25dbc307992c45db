/*
 * Builds its views in code: a RecyclerView grid inside a SwipeRefreshLayout. The constructor
 * injects the model, and onCreateView subscribes to the model's accounts-refreshed signal and
 * draws whatever accounts the model already holds. onResume and a pull both call refreshAccounts.
 * When a refresh ends, the signal handler posts ShowProjectViewRunnable to the UI thread, which
 * rebuilds the rows and stops the spinner. onDestroyView unsubscribes, so each subscription lasts
 * as long as one view.
 */
package com.elretor.destinations.preflightview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.preflight.MasterAccount;
import com.elretor.destinations.model.preflight.PreflightPublication;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Grid of the signed-in user's preflight projects: a header per account followed by its
 * publications, or an error row when there are no accounts or no projects. Pull to refresh asks
 * PreflightModel for the account list again.
 *
 * The refresh listener, span lookup and UI runnable are the nested classes
 * ProjectsRefreshListener, ProjectSpanSizeLookup and ShowProjectViewRunnable; each takes the
 * fragment as a constructor argument.
 */
public class PreflightProjectsFragment extends Fragment {

    @Inject
    PreflightModel _preflightModel;
    @Inject
    ThreadUtils _threadUtils;

    /**
     * Null until the first showProjectView; each rebuild replaces it. ProjectSpanSizeLookup reads
     * it through the fragment to size cells.
     */
    PreflightProjectsAdapter _projectsAdapter = null;

    private SwipeRefreshLayout _swipeRefreshLayout = null;
    private RecyclerView _recyclerView = null;

    /**
     * Dispatched on the model's background thread once a refresh ends, successful or not.
     */
    private final Signal.Handler<List<MasterAccount>> _accountsRefreshedHandler = new Signal.Handler<List<MasterAccount>>() {
        @Override
        public void onDispatch(List<MasterAccount> accounts) {
            _threadUtils.runOnUiThread(new ShowProjectViewRunnable(PreflightProjectsFragment.this));
        }
    };

    public PreflightProjectsFragment() {
        // Injection happens here rather than in a lifecycle callback, so the model and thread
        // helper are set before onCreateView uses them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // One column per 200dp of screen width, but never fewer than one: a 360dp screen gives 1,
        // 800dp gives 4, and 150dp gives 0, which is raised to 1.
        int columns = Math.max(1, getResources().getConfiguration().screenWidthDp / 200);

        _recyclerView = new RecyclerView(getActivity());
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
        // The lookup gets the same column count, so a full-width row spans exactly the whole grid.
        layoutManager.setSpanSizeLookup(new ProjectSpanSizeLookup(this, columns));
        _recyclerView.setLayoutManager(layoutManager);

        _swipeRefreshLayout = new SwipeRefreshLayout(getActivity());
        _swipeRefreshLayout.addView(_recyclerView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _swipeRefreshLayout.setOnRefreshListener(new ProjectsRefreshListener(this));

        _preflightModel.getAccountListRefreshedSignal().add(_accountsRefreshedHandler);
        // Shows the model's current accounts at once instead of an empty grid while the refresh
        // runs.
        showProjectView();
        return _swipeRefreshLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner is turned on before the request and turned off only by showProjectView, once
        // the signal comes back.
        _swipeRefreshLayout.setRefreshing(true);
        _preflightModel.refreshAccounts();
    }

    @Override
    public void onDestroyView() {
        _preflightModel.getAccountListRefreshedSignal().remove(_accountsRefreshedHandler);
        super.onDestroyView();
    }

    /**
     * Rebuilds the rows from the model's current accounts. Must run on the UI thread.
     */
    void showProjectView() {
        // Returns without touching views when none have been created yet or the fragment has no
        // activity.
        if (_recyclerView == null || getActivity() == null) {
            return;
        }

        // Rows mix three kinds of object, and the adapter tells them apart: account headers, their
        // publications, and at most one error marker. Every account gets a header, even one with
        // no publications.
        List<Object> items = new ArrayList<Object>();
        List<MasterAccount> accounts = _preflightModel.getAccounts();
        boolean hasProjects = false;
        if (accounts != null) {
            for (MasterAccount account : accounts) {
                items.add(account);
                List<PreflightPublication> publications = account.getPublications();
                if (publications != null && !publications.isEmpty()) {
                    hasProjects = true;
                    items.addAll(publications);
                }
            }
        }

        // For example, two accounts with empty publication lists give [account1, account2,
        // NoProjectsError]; null or no accounts give only [NoAccountsError] after any headers.
        if (accounts == null || accounts.isEmpty()) {
            items.add(new PreflightProjectsAdapter.NoAccountsError());
        } else if (!hasProjects) {
            items.add(new PreflightProjectsAdapter.NoProjectsError());
        }

        DpsLog.d(DpsLogCategory.PREFLIGHT, "Showing %d preflight project rows", items.size());
        // A fresh adapter replaces the old one on every rebuild instead of updating it in place.
        _projectsAdapter = new PreflightProjectsAdapter(getActivity(), items);
        _recyclerView.setAdapter(_projectsAdapter);
        // Stops the spinner whether it was started by onResume or by a pull.
        _swipeRefreshLayout.setRefreshing(false);
    }

    static class ProjectsRefreshListener
        implements SwipeRefreshLayout.OnRefreshListener
    {
        final PreflightProjectsFragment fragment;

        ProjectsRefreshListener(PreflightProjectsFragment fragment)
        {
            this.fragment = fragment;
        }

        public void onRefresh()
        {
            // The result returns through the signal handler, not here.
            this.fragment._preflightModel.refreshAccounts();
        }
    }

    static class ProjectSpanSizeLookup extends GridLayoutManager.SpanSizeLookup
    {
        final int columns;
        final PreflightProjectsFragment fragment;

        ProjectSpanSizeLookup(PreflightProjectsFragment fragment, int columns)
        {
            this.fragment = fragment;
            this.columns = columns;
        }

        public int getSpanSize(int position)
        {
            // View type 1 breaks out of the switch and takes a single column; every other type
            // spans all columns. With 3 columns, a type-1 cell takes 1 and any other row takes 3.
            switch (this.fragment._projectsAdapter.getItemViewType(position))
            {
            default:
                return this.columns;
            case 1:
            }
            return 1;
        }
    }

    static class ShowProjectViewRunnable
        implements Runnable
    {
        final PreflightProjectsFragment fragment;

        ShowProjectViewRunnable(PreflightProjectsFragment fragment)
        {
            this.fragment = fragment;
        }

        public void run()
        {
            // Posted through ThreadUtils.runOnUiThread, so the rebuild touches views only on the
            // UI thread.
            this.fragment.showProjectView();
        }
    }
}
