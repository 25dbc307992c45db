/*
 * Serializable description of a publication listed for a master account, with a lazily resolved
 * link to the stored Publication and a logo URL refreshed over HTTP. The constructor and
 * deserialization both go through init, which injects dependencies, creates the logo signal and
 * builds the refresh task. refreshLogo runs that task on the network executor, and setLogo
 * dispatches the signal that MasterAccount listens to. Only the id, title, name, href, permissions
 * and logo fields are serialized, by hand.
 */
package com.elretor.destinations.model.preflight;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Publication;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.HttpUtils;
import com.elretor.destinations.utils.concurrent.NetworkExecutor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class PreflightPublication implements Serializable, Comparable<PreflightPublication> {

    //region Static Fields

    private static final long serialVersionUID = 1L;

    @Inject
    static SignalFactory _signalFactory;

    //endregion

    //region Fields

    @Inject EntityFactory _entityFactory;
    @Inject NetworkExecutor _netExecutor;
    @Inject SettingsService _settingsService;
    @Inject HttpUtils _httpUtils;

    /**
     * Not written by writeObject; init creates a fresh signal with no handlers, which
     * MasterAccount.postConstruct subscribes to after loading.
     */
    private SignalFactory.SignalImpl<String> _logoChanged = null;

    private String _id;
    private String _title;
    private String _name;
    private String _logoUrl;
    private String _logoEdgeAuthToken;
    private String _href;

    private ArrayList<String> _permissions = null;
    private AtomicBoolean _isRecent = new AtomicBoolean(false);
    private AtomicBoolean _hasLoadedEdsPublication = new AtomicBoolean(false);
    private AtomicBoolean _isLogoUrlUpdating = new AtomicBoolean(false);
    private UnversionedReference<Publication> _edsPublication = null;
    private Runnable _updateLogoUrlRunnable;

    //endregion

    //region Object Methods

    public PreflightPublication(String id, String title, String name, String href, ArrayList<String> permissions) {
        _id = id;
        _title = title;
        _name = name;

        // Without an href the path is derived from the id, so id "p1" gives "/publication/p1".
        if (href != null) _href = href;
        else _href = "/publication/" + id;

        _permissions = permissions;

        // Must come before the next line, which reads the injected _settingsService.
        init();

        // Appended only at construction; a deserialized object keeps the already-suffixed href,
        // e.g. "/publication/p1?deviceSegment=" followed by the segment name.
        _href += "?deviceSegment=" + _settingsService.getSegmentName();

    }

    private void init() {

      MainApplication.getApplication().getApplicationGraph().inject(this);

        _logoChanged = _signalFactory.createSignal();
        // Serialization skips field initializers for this class, so these flags are recreated here
        // to be non-null after readObject.
        _isRecent = new AtomicBoolean(false);
        _hasLoadedEdsPublication = new AtomicBoolean(false);
        _isLogoUrlUpdating = new AtomicBoolean(false);

        _updateLogoUrlRunnable = new Runnable() {
            @Override
            public void run() {
                Response response = null;
                try {
                    // Asks the delivery endpoint for <endpoint>/publication/<id>/logo on a client
                    // copy with redirects disabled, so the redirect response itself can be
                    // inspected.
                    Request request = _httpUtils.createRequestBuilder()
                            .url(_settingsService.getDeliveryEndpoint() + "/publication/"
                                    + _id + "/logo").build();

                    // intercept the redirect and grab the new url/token
                    response = _httpUtils.getHttpClient().newBuilder().followRedirects(false).build().newCall(request).execute();
                    if (response.isRedirect()) {
                        String fullUrl = response.header("Location");
                        // Splits at the last '?': a Location of X/logo.png?edgeAuthToken=t&v=2
                        // gives the URL X/logo.png and the token t; with no query the whole value
                        // is kept and the token is null.
                        int queryStart = fullUrl.lastIndexOf("?");
                        String urlWithoutQueryParams = queryStart >= 0 ? fullUrl.substring(0, queryStart) : fullUrl;
                        String edgeAuthToken = HttpUrl.parse(fullUrl).queryParameter("edgeAuthToken");

                        // A reply that is not a redirect leaves the logo unchanged.
                        setLogo(urlWithoutQueryParams, edgeAuthToken);
                    }
                } catch (IOException e) {
                    DpsLog.d(DpsLogCategory.PREFLIGHT, "Logo check failed for %s", _id);
                } finally {
                    if (response != null && response.body() != null) {
                        response.body().close();
                    }
                    // Runs on every outcome, reopening refreshLogo for the next call and marking
                    // the publication as checked even when the request failed.
                    _isLogoUrlUpdating.set(false);
                    _isRecent.set(true);
                }
            }
        };
    }

    /**
     * Fixed field order; readObject must read them back in exactly this sequence, starting with
     * the version long.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        out.writeLong(serialVersionUID);
        out.writeObject(_id);
        out.writeObject(_title);
        out.writeObject(_name);
        out.writeObject(_href);
        out.writeObject(_permissions);
        out.writeObject(_logoUrl);
        out.writeObject(_logoEdgeAuthToken);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        @SuppressWarnings("unused")
        long serialVersion = in.readLong();

        _id = (String)in.readObject();
        _title = (String)in.readObject();
        _name = (String)in.readObject();
        _href = (String)in.readObject();
        _permissions = (ArrayList<String>)in.readObject();
        // A stream that ends before the two logo fields leaves them null rather than failing the
        // whole read.
        try {
            _logoUrl = (String)in.readObject();
            _logoEdgeAuthToken = (String)in.readObject();
        } catch (Exception e) {
        }

        // Rebuilds the injected fields, the signal and the refresh task, none of which are
        // serialized.
        init();
    }

    @Override
    public int compareTo(PreflightPublication another) {
        return _title.compareToIgnoreCase(another._title);
    }

    //endregion

    //region Accessors

    public String getId() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    public String getLogoUrl() {
        return _logoUrl;
    }

    public void setLogo(String url, String edgeAuthToken) {
        // If they changed then update, and notify listeners
        if (!Objects.equals(_logoUrl, url) ||
                !Objects.equals(_logoEdgeAuthToken, edgeAuthToken)) {
            _logoUrl = url;
            _logoEdgeAuthToken = edgeAuthToken;
            // Dispatches only on a real change of URL or token; equal values, including both null,
            // send nothing.
            _logoChanged.dispatch(_logoUrl);
        }
    }

    public String getLogoEdgeAuthToken() {
        return _logoEdgeAuthToken;
    }

    public ArrayList<String> getPermissions() {
        return _permissions;
    }

    public Signal<String> getLogoChangedSignal() { return _logoChanged; }

    public boolean isRecent() {
        return _isRecent.get();
    }

    public UnversionedReference<Publication> getEdsPublication() {
        // Locking on the flag makes concurrent callers wait for the first load to finish instead
        // of seeing a half-set reference.
        synchronized(_hasLoadedEdsPublication) {
            // The flag is set before loading, so a failed query is not retried; later calls return
            // whatever the first call produced.
            if (_hasLoadedEdsPublication.compareAndSet(false, true)) {
                // Stored references are keyed by "urn:" plus the id, e.g. "urn:p1".
                String projectId = "urn:" + _id;
                synchronized(UnversionedReference.DATABASE_LOCK) {
                    try {
                        _edsPublication = (UnversionedReference) UnversionedReference.getDao().queryForId(projectId);
                    } catch ( SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load unversioned Publication reference from database");
                    }
                }
                // Covers both a missing row and a failed query: a new Publication is created from
                // the id and href and saved in the background.
                if (_edsPublication == null) {
                    Publication publication = _entityFactory.createPublication(_id, _href);
                    publication.backgroundPersist();
                    _edsPublication = publication.getPublication();
                }
            }
            return _edsPublication;
        }
    }

    public void refreshLogo() {
        // Only one refresh is queued at a time; calls made while one is pending return without
        // doing anything, until the task's finally clears the flag.
        if (_isLogoUrlUpdating.compareAndSet(false, true)) {
            _netExecutor.execute(_updateLogoUrlRunnable);
        }
    }

    //endregion
}
