/*
 * Turns article overlay models into view objects, choosing the view class from each model's
 * runtime type and handing it the shared services it needs. The class is a singleton whose
 * dependencies arrive by field injection after construction, so every method relies on those
 * fields being set first. Image overlays may be split into thumbnail, primary and PDF viewport
 * layers joined by a crossfade, and hyperlink overlays are rewritten into button overlays so that
 * they reuse the button path. Multi-state and state views receive this factory itself, and two
 * helpers build the pieces for an audio playback notification.
 */
package com.elretor.destinations.content.overlays;

import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.articlemodel.Asset;
import com.elretor.destinations.articlemodel.AudioOverlay;
import com.elretor.destinations.articlemodel.ButtonOverlay;
import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.articlemodel.HyperlinkOverlay;
import com.elretor.destinations.articlemodel.ImageOverlay;
import com.elretor.destinations.articlemodel.ImagePanOverlay;
import com.elretor.destinations.articlemodel.ImageSequenceOverlay;
import com.elretor.destinations.articlemodel.MultiStateOverlay;
import com.elretor.destinations.articlemodel.OnEventOverlayBinding;
import com.elretor.destinations.articlemodel.OpenLinkAction;
import com.elretor.destinations.articlemodel.Overlay;
import com.elretor.destinations.articlemodel.PdfAsset;
import com.elretor.destinations.articlemodel.RasterAsset;
import com.elretor.destinations.articlemodel.ScrollableFrameOverlay;
import com.elretor.destinations.articlemodel.VideoOverlay;
import com.elretor.destinations.articlemodel.WebviewOverlay;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.collectionview.controller.ArticleViewUtils;
import com.elretor.destinations.collectionview.model.VideoOverlayViewModel;
import com.elretor.destinations.content.LoadPriority;
import com.elretor.destinations.content.MediaPlaybackManager;
import com.elretor.destinations.content.RendererFactory;
import com.elretor.destinations.content.overlays.web.WebOverlayView;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.image.BitmapFactory;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.BitmapUtils;
import com.elretor.destinations.utils.MediaUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Instantiates overlays appropriate for given article Overlay descriptions.
 */
@Singleton
public class OverlayFactory {

    /**
     * All injected fields are still null here; OverlayFactory$$InjectAdapter.get() calls this
     * constructor and then injectMembers fills the fields, so no factory method may run before
     * injection completes.
     */
    public OverlayFactory() {
        super();
    }

    /**
     * Picks the view with an instanceof chain where the first matching branch wins. If one model
     * type extended another, branch order would decide its view. The result is null for any
     * unlisted overlay type, for an image overlay without an asset and for a hyperlink overlay
     * without bounds, so callers must handle null.
     */
    public IOverlayView contentForOverlay(CollectionContext context,
                                          DynamicContentContext contentContext,
                                          Overlay data,
                                          float displayScale,
                                          IOverlayDataStore dataStore) {
        IOverlayView result = null;

        if (data instanceof ImageOverlay) {
            result = contentForImageOverlay(context, contentContext, (ImageOverlay)data, displayScale);
        } else if (data instanceof HyperlinkOverlay) {
            result = contentForHyperlinkOverlay(context, contentContext, (HyperlinkOverlay)data, dataStore);
        } else if (data instanceof MultiStateOverlay) {
            // A new slideshow task factory is created for each multi-state view, and this factory
            // is passed in alongside the shared signal factory and thread utilities.
            result = new MultiStateOverlayView(context,
                                               contentContext,
                                               (MultiStateOverlay)data,
                                               dataStore,
                                               this,
                                               new MultiStateOverlayView.PlaySlideshowTaskFactory(),
                                               _signalFactory,
                                               _threadUtils);
        } else if (data instanceof ButtonOverlay) {
            result = contentForButtonOverlay(context, contentContext, (ButtonOverlay) data, dataStore);
        } else if (data instanceof WebviewOverlay) {
            result = new WebOverlayView(context, contentContext,(WebviewOverlay) data, _signalFactory, _threadUtils);
        } else if (data instanceof VideoOverlay) {
            // Unlike the other branches, the video view gets a model obtained from the collection
            // context rather than the raw overlay, and it is cast to VideoOverlayViewModel, so any
            // other returned type would throw ClassCastException.
            result = new VideoOverlayView(context, contentContext,
                (VideoOverlayViewModel) context.getOverlay(context, contentContext, data),
                _signalFactory);
        } else if (data instanceof ScrollableFrameOverlay) {
            result = new ScrollableFrameOverlayView(context, contentContext, (ScrollableFrameOverlay)data, displayScale, _signalFactory);
        } else if (data instanceof ImageSequenceOverlay) {
            result = new ImageSequenceOverlayView(context, contentContext, (ImageSequenceOverlay)data, _bitmapUtils);
        } else if (data instanceof ImagePanOverlay) {
            result = new ImagePanOverlayView(context, contentContext, (ImagePanOverlay)data, displayScale, _signalFactory);
        } else if (data instanceof AudioOverlay) {
            result = new AudioOverlayView(context, contentContext, (AudioOverlay)data,
                _executor, _threadUtils, _mediaUtils, _mediaManager, _bitmapFactory, _bitmapUtils, _signalFactory);
        }

        return result;
    }

    /**
     * Builds up to three ImageOverlayView layers: a thumbnail at OVERLAY_BACKGROUND priority when
     * a thumbnail exists, the primary asset at OVERLAY priority, and, for PDF assets only, a
     * viewport layer at OVERLAY_VIEWPORT priority. For example, a raster asset with a thumbnail
     * gives a crossfade of thumbnail and primary, a raster asset without one gives the primary
     * view alone, and a PDF without a thumbnail gives a crossfade of primary and viewport.
     */
    private IOverlayView contentForImageOverlay(CollectionContext context,
                                                DynamicContentContext contentContext,
                                                ImageOverlay data,
                                                float displayScale) {
        IOverlayView result;

        // A missing asset is logged as a warning and yields null instead of throwing, so one
        // broken overlay does not stop the others from loading.
        if (data.asset == null) {
            DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", data.id);
            result = null;
        } else {
            // This flag picks the PDF renderer path, decides whether a viewport layer exists, and
            // is passed negated as the last constructor argument of every layer, so that argument
            // is false for PDF assets.
            boolean isPdf = data.asset instanceof PdfAsset;

            ImageOverlayView thumbnailOverlay = null;
            if (data.thumbnail != null) {
                thumbnailOverlay = new ImageOverlayView(context,
                                                        contentContext,
                                                        data,
                                                        data.thumbnail,
                                                        _rendererFactory.rendererForAsset(data.thumbnail),
                                                        LoadPriority.ContentType.OVERLAY_BACKGROUND,
                                                        displayScale,
                                                        _signalFactory,
                                                        !isPdf);
            }

            // For PDF assets the primary renderer is requested with false and the viewport
            // renderer with true as the second argument, both with null as the third, while other
            // assets use the generic asset renderer.
            ImageOverlayView primaryOverlay = new ImageOverlayView(context,
                                                                   contentContext,
                                                                   data,
                                                                   data.asset,
                                                                   (isPdf) ?
                                                                           _rendererFactory.rendererForPdfAsset((PdfAsset)data.asset,
                                                                                                                false,
                                                                                                                null) :
                                                                           _rendererFactory.rendererForAsset(data.asset),
                                                                   LoadPriority.ContentType.OVERLAY,
                                                                   displayScale,
                                                                   _signalFactory,
                                                                   !isPdf);

            ImageOverlayView viewportOverlay = null;
            if (isPdf) {
                viewportOverlay = new ImageOverlayView(context,
                                                       contentContext,
                                                       data,
                                                       data.asset,
                                                       _rendererFactory.rendererForPdfAsset((PdfAsset)data.asset, true, null),
                                                       LoadPriority.ContentType.OVERLAY_VIEWPORT,
                                                       displayScale,
                                                       _signalFactory,
                                                       !isPdf);
            }

            // a thumbnail or viewport view wraps everything in a crossfade; otherwise the primary view is used
            if ((viewportOverlay != null) || (thumbnailOverlay != null)) {
                // The crossfade is built on the activity and receives whichever of the thumbnail
                // and viewport layers are null unchanged; the final -1 is passed as given.
                result = new CrossfadeOverlayView(context.getActivity(),
                                                  LoadPriority.ContentType.OVERLAY,
                                                  thumbnailOverlay,
                                                  primaryOverlay,
                                                  viewportOverlay,
                                                  _signalFactory,
                                                  contentContext,
                                                  data,
                                                  -1);

            } else {
                result = primaryOverlay;
            }

            // The description is set on the returned view, which is the crossfade's view when
            // layers were wrapped, so automation finds it on the outer view and not on the primary
            // layer.
            if (data.contentDescriptionForAutomation != null) {
                result.getView().setContentDescription(data.contentDescriptionForAutomation);
            }
        }

        return result;
    }

    // Builds an equivalent button overlay that opens the hyperlink on click
    private ButtonOverlayView contentForHyperlinkOverlay(CollectionContext context,
                                                         DynamicContentContext contentContext,
                                                         HyperlinkOverlay data,
                                                         IOverlayDataStore dataStore) {
        // Without bounds nothing is built and null is returned, because both the button's bounds
        // and the sizes of its state images come from them.
        ButtonOverlayView result = null;

        if (data.bounds != null) {
            ButtonOverlay buttonOverlay = new ButtonOverlay(data.id);
            buttonOverlay.bounds = data.bounds;

            // A link with a URI and no explicit description is described by its URI string; in
            // every other case the explicit description is copied, which stays null when both are
            // missing.
            if ((data.uri != null) && (data.contentDescriptionForAutomation == null)) {
                buttonOverlay.contentDescriptionForAutomation = data.uri.toString();
            } else {
                buttonOverlay.contentDescriptionForAutomation = data.contentDescriptionForAutomation;
            }

            // The synthesized button gets exactly one CLICK binding whose action carries the URI
            // together with the navigation-confirmation and open-in-application flags.
            OnEventOverlayBinding link = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            OpenLinkAction action = new OpenLinkAction(data.uri,
                                                       data.requestNavigationConfirmation,
                                                       data.openInApplication);
            link.action = action;
            buttonOverlay.bindings.add(link);

            if (data.upStateAssetUri != null) {
                // State images are sized to the overlay bounds, so bounds 200 wide and 80 high
                // give Dimension(200, 80); each image is created only when its URI is present,
                // leaving the other state asset unset.
                Asset upAsset = new RasterAsset(data.upStateAssetUri, data.upStateAssetSource,
                                               new Dimension(data.bounds.width(), data.bounds.height()));
                buttonOverlay.normalAsset = upAsset;
            }

            if (data.downStateAssetUri != null) {
                Asset downAsset = new RasterAsset(data.downStateAssetUri, data.downStateAssetSource,
                                                  new Dimension(data.bounds.width(), data.bounds.height()));
                buttonOverlay.downAsset = downAsset;
            }

            // Routing through the shared button path means hyperlinks and buttons end up as the
            // same view class with the same dependencies.
            result = contentForButtonOverlay(context, contentContext, buttonOverlay, dataStore);
        }

        return result;
    }

    private ButtonOverlayView contentForButtonOverlay(CollectionContext context,
                                                      DynamicContentContext contentContext,
                                                      ButtonOverlay data,
                                                      IOverlayDataStore dataStore) {
        // A new view is built on every call; the factory keeps no cache of views.
        ButtonOverlayView result = new ButtonOverlayView(context,
                                                         contentContext,
                                                         data,
                                                         dataStore,
                                                         _rendererFactory,
                                                         _signalFactory,
                                                         _threadUtils,
                                                         _bitmapUtils);
        return result;
    }

    StateView createStateView(CollectionContext context,
                              DynamicContentContext contentContext,
                              MultiStateOverlay.State data,
                              float displayScale,
                              IOverlayDataStore dataStore) {
        // The state view receives this factory together with the article view utilities, which
        // this class uses for nothing else.
        StateView result = new StateView(context,
                                         contentContext,
                                         data,
                                         displayScale,
                                         dataStore,
                                         this,
                                         _articleViewUtils,
                                         _threadUtils,
                                         _signalFactory);
        return result;
    }

    RemoteViews getViewForAudioNotification() {
        // The package name comes from the application context rather than a caller's context, so
        // the remote views always point at this app's view_audio_notification layout.
        String name = MainApplication.getAppContext().getPackageName();
        return new RemoteViews(name, R.layout.view_audio_notification);
    }

    NotificationCompat.Builder getBuilderForAudioNotification(Context context) {
        // A fresh builder is returned for each call, so settings made on one notification do not
        // carry over to the next.
        return new NotificationCompat.Builder(context);
    }


    /**
     * These fields are package-private so that the injector adapter in the same package can assign
     * them directly; they are set one after another in injectMembers.
     */
    @Inject
    RendererFactory _rendererFactory;
    @Inject
    ArticleViewUtils _articleViewUtils;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    BitmapUtils _bitmapUtils;
    /**
     * The background executor, media playback manager, media utilities and bitmap factory are used
     * only when building audio overlay views.
     */
    @Inject
    BackgroundExecutor _executor;
    @Inject
    MediaPlaybackManager _mediaManager;
    @Inject
    MediaUtils _mediaUtils;

}
