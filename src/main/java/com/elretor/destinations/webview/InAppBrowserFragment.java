/*
 * Builds a web view and a progress bar once in onCreate and wires them together. The linking
 * content and shared resources read from the database go to the web view's client, page-load
 * progress drives the bar, and Back steps through page history. onCreateView only places those
 * same two objects into a new frame, so it relies on onCreate having run first. onPause and
 * onResume pass through to the web view, and onDestroy removes the web view from its parent before
 * destroying it.
 */
package com.elretor.destinations.webview;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.Entity;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.web.WebViewUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * In-app browser for links opened from content. The host activity's intent carries the "url", the
 * id of the article ("articleId") or dynamic banner ("dynamicBannerId") the link came from, and
 * the ids of that content's shared resources ("sharedResourceIds"), so the page can load them
 * from local storage. The fragment is retained, so the web view and its history survive
 * configuration changes; it is only re-parented in onCreateView.
 */
public class InAppBrowserFragment extends Fragment {

    /**
     * The constructor's graph injection fills both injected fields before onCreate uses them.
     */
    @Inject
    WebViewClientFactory _webViewClientFactory;
    @Inject
    WebViewUtils _webViewUtils;

    private WebView _webView = null;
    private ProgressBar _progressBar = null;

    public InAppBrowserFragment() {
        // Injection happens in the constructor, so a fragment that the framework recreates through
        // this no-argument constructor also gets its dependencies.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras come from the host activity's intent, not from fragment arguments, so they
        // must be set on the intent that started the activity.
        Intent intent = getActivity().getIntent();
        String url = intent.getStringExtra("url");

        // Stays null when neither id extra is present or the query finds nothing, and the client
        // factory then gets null content.
        DynamicContent content = null;
        Map<String, SharedResource> sharedResources = new HashMap<String, SharedResource>();
        try {
            String articleId = intent.getStringExtra("articleId");
            String bannerId = intent.getStringExtra("dynamicBannerId");
            // When both ids are given, the article id wins over the banner id.
            if (articleId != null) {
                // The type name passed to queryForId selects what is looked up, and the result is
                // cast to DynamicContent.
                content = (DynamicContent) Entity.queryForId(articleId, "Article");
            } else if (bannerId != null) {
                content = (DynamicContent) Entity.queryForId(bannerId, "DynamicBanner");
            }

            String[] sharedResourceIds = intent.getStringArrayExtra("sharedResourceIds");
            // A missing extra means an empty map, and ids that find no entity are skipped without
            // error.
            if (sharedResourceIds != null) {
                for (String id : sharedResourceIds) {
                    SharedResource resource = (SharedResource) Entity.queryForId(id, "SharedResource");
                    if (resource != null) {
                        // Keyed like DynamicContentContext, by entity id.
                        sharedResources.put(resource.getEntityId(), resource);
                    }
                }
            }
        } catch (SQLException e) {
            // A database failure is only logged, and the page still opens with whatever content
            // and resources were read before the exception.
            DpsLog.e(DpsLogCategory.WEBVIEW, e, "In-app browser failed to load the linking content");
        }

        // The horizontal style makes setProgress show a filling bar, and a max of 100 matches the
        // 0 to 100 range that onProgressChanged reports.
        _progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        _progressBar.setMax(100);

        // The web view is built from the activity but belongs to this fragment, not to any one
        // view hierarchy.
        _webView = new WebView(getActivity());
        _webViewUtils.applyViewerConfig(_webView);
        // The client gets the content and map as they stand after the try block, so a partial load
        // still reaches it.
        _webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient(content, sharedResources));
        _webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                _progressBar.setProgress(newProgress);
                // For example, progress 40 shows the bar at 40 percent; at 100 the bar is hidden
                // until a later load reports a lower value.
                _progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
        });
        _webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back walks the page history first; at its start the activity handles it.
                if (keyCode == KeyEvent.KEYCODE_BACK && _webView.canGoBack()) {
                    // Both the down and up events of Back are consumed so the activity sees
                    // neither, and only the up event calls goBack, so one press steps back one
                    // page.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        _webView.goBack();
                    }
                    return true;
                }
                // Other keys, and Back when there is no history left, go to default handling.
                return false;
            }
        });

        // Without a url the web view stays blank and the fragment stays open.
        if (url != null) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "In-app browser loading %s", url);
            _webView.loadUrl(url);
        } else {
            DpsLog.e(DpsLogCategory.WEBVIEW, "In-app browser started without a url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained fragment keeps its views' objects; detach them from the old hierarchy.
        detach(_webView);
        // detach does nothing for a view with no parent, as on the first call.
        detach(_progressBar);

        FrameLayout root = new FrameLayout(getActivity());
        // The web view is added first so the progress bar, added second, draws over it along the
        // top edge.
        root.addView(_webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(_progressBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // Focus lets the key listener receive the Back key.
        _webView.requestFocus();
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets the web view pause its own processing while the fragment is not in front, and
        // onResume restarts it.
        _webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        _webView.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        detach(_webView);
        // The web view is taken out of its parent first, because the view must not be attached
        // when it is destroyed.
        _webView.destroy();
    }

    private static void detach(View view) {
        // getParent may return null or a parent that is not a ViewGroup, and only a ViewGroup can
        // remove a child.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
