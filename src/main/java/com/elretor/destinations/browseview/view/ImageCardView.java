/*
 * A recycler-view card that shows a thumbnail and up to three text fields positioned by a
 * distilled card template, opens or follows the tapped content, and drives thumbnail loading and
 * the card's prefetch. setDistilledTemplate looks up the child views and must run before measure,
 * layout or setCard, which use most of them without null checks; setCard fills the text fields
 * with token-parsed strings and sets clickability. While the template is uninitialized, measuring
 * uses the parent's specs and subscribes once to its distillationComplete signal, which posts a
 * requestLayout; once it is initialized, each measure reapplies the template, sizes the children
 * exactly and calls loadImage. Thumbnail success, failure and detach all end in onThumbnailDone,
 * which requests or cancels the card's prefetch.
 */
package com.elretor.destinations.browseview.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.common.base.Strings;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.analytics.ArticleEvents;
import com.elretor.destinations.analytics.BannerEvents;
import com.elretor.destinations.analytics.CollectionEvents;
import com.elretor.destinations.browseview.utils.ReplacementTokenParser;
import com.elretor.destinations.collectionview.controller.LoadAt;
import com.elretor.destinations.collectionview.controller.NavigationController;
import com.elretor.destinations.collectionview.gesture.HasOnGestureListener;
import com.elretor.destinations.collectionview.gesture.OnGestureListener;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.glide.DpsGlideUrl;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Banner;
import com.elretor.destinations.model.Card;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.CollectionScrollPosition;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.DistilledCardTemplate;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.model.vo.CardTemplateDescriptor;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationManager;
import com.elretor.destinations.operation.OperationTaskType;
import com.elretor.destinations.operation.download.ApplicationDownloadManager;
import com.elretor.destinations.operation.prefetch.PrefetchOperationCreator;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.FontUtils;
import com.elretor.destinations.utils.PerformanceLogger;
import com.elretor.destinations.utils.PreferencesService;
import com.elretor.destinations.utils.UriUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class ImageCardView extends CardView implements HasOnGestureListener {
	/**
	 * Returned by getOnGestureListener; taps reach this view through it, because onTouchEvent
	 * consumes nothing.
	 */
	private OnGestureListener _gestureListener;

	/**
	 * Child views are looked up in setDistilledTemplate and stay null until a template has been
	 * set.
	 */
	private ImageView _thumbnail;
	private View _thumbnailBackground;
	private LinearLayout _metadataGroup;
	private TextView _field1;
	private TextView _field2;
	private TextView _field3;
	/**
	 * Covers the whole card, is faded in and out by showTransitionView and hideTransitionView, and
	 * on Lollipop and later gets a random transition name.
	 */
	private View _transitionView;

    /**
     * Set by the object graph in the constructor; package-private so the members injector can
     * assign it directly.
     */
    @Inject
    OperationManager _operationManager;
  
    @Inject
    OperationFactory _operationFactory;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    CollectionEvents _collectionEvents;

    @Inject
    BannerEvents _bannerEvents;

    @Inject
    ArticleEvents _articleEvents;

    @Inject
    FontUtils _fontUtils;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    ApplicationDownloadManager _downloadManager;

    @Inject
    SettingsService _settingsService;

    @Inject
    PreferencesService _preferencesService;

    @Inject
    ThreadUtils _threadUtils;

	/**
	 * Ensures one fetch starts per bound card even though onMeasure calls loadImage on every pass;
	 * setCard resets it, and compareAndSet makes checking and claiming the flag a single step.
	 */
	private AtomicBoolean _thumbnailImageLoaded = new AtomicBoolean(false);

	/**
	 * Fires when the template's distillation completes; post moves requestLayout onto the UI
	 * thread's queue, and the measure that follows sees an initialized template.
	 */
	private Signal.Handler<Void> _cardRefresherHandler = new Signal.Handler<Void>() {

		@Override
		public void onDispatch(Void data) {
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}

	};

	/**
	 * The theme's selectableItemBackground, drawn over the card in draw so that the pressed
	 * highlight sits on top of the thumbnail and text.
	 */
	private Drawable _foregroundDrawable;

	public ImageCardView(Context context, AttributeSet attrs) {
		super(context, attrs);

        // The injected fields are null until this line, so nothing above it may use them.
        MainApplication.getApplication().getApplicationGraph().inject(this);

		// The gesture listener's onSingleTapUp calls performClick, which is what reaches this
		// listener.
		setOnClickListener(_cardViewOnClickListener);

		// Resolves selectableItemBackground from the context's theme; the TypedArray is recycled
		// after index 0 is read, and setCallback lets the drawable invalidate this view, which
		// verifyDrawable accepts.
		int attrsArray[] = { android.R.attr.selectableItemBackground };
		TypedArray ta = context.obtainStyledAttributes(attrsArray);
		_foregroundDrawable = ta.getDrawable(0);
		ta.recycle();
		_foregroundDrawable.setCallback(this);

		_gestureListener = new OnGestureListener.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public void onShowPress(MotionEvent e) {
				if (!isClickable()) {
					return;
				}

				setPressed(true);
			}

			// Clicking is switched off before performClick so that a second tap cannot fire again;
			// the click listener and openNewFragment switch it back on. On a non-clickable card,
			// such as a banner without a web link, the tap returns true without clicking.
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (!isClickable()) {
					return true;
				}

				setClickable(false);

				setPressed(true);
				// The pressed state shows for the platform's pressed-state duration and is then
				// cleared from the UI queue.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						setPressed(false);
					}
				}, ViewConfiguration.getPressedStateDuration());

				return performClick();
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (!isClickable()) {
					return;
				}

				// A long press flashes the pressed state the same way but leaves clickability
				// unchanged.
				setPressed(true);
				postDelayed(new Runnable() {
					@Override
					public void run() {
						setPressed(false);
					}
				}, ViewConfiguration.getPressedStateDuration());

				performLongClick();
			}

			@Override
			public boolean onUp(MotionEvent event) {
                // When the card is focusable in touch mode and does not yet have focus, it takes
                // focus on release.
                if (isFocusable() && isFocusableInTouchMode() && !isFocused()) {
                    requestFocus();
                }
				return true;
			}

			@Override
			public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scrollDeltas) {
				// Any scroll attempt clears the pressed highlight; returning null offers no scroll
				// descriptor of its own.
				setPressed(false);
				return null;
			}
		};
	}

	@Override
	public void setDistilledTemplate(DistilledCardTemplate distilledTemplate) {
		// Compares references, so setting the same template object again skips both the view
		// lookups and the property update.
		if (distilledTemplate != this._distilledTemplate) {
			this._distilledTemplate = distilledTemplate;

			_thumbnail = (ImageView) findViewById(R.id.card_thumbnail);
			_thumbnailBackground = findViewById(R.id.card_thumbnail_background);
			_metadataGroup = (LinearLayout) findViewById(R.id.card_metadata_group);
			_field1 = (TextView) findViewById(R.id.card_textfield_1);
			_field2 = (TextView) findViewById(R.id.card_textfield_2);
			_field3 = (TextView) findViewById(R.id.card_textfield_3);
			_transitionView = findViewById(R.id.card_transition_screen);
			// Shared-element transitions need a distinct name on each view, and a random UUID
			// gives every bound card its own.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				_transitionView.setTransitionName(UUID.randomUUID().toString());
			updateTemplateProperties();
		}
	}

	/**
	 * Applies the template's margins, colors and text styles to the card and its children. It runs
	 * from setDistilledTemplate and again on each measure with an initialized template, and it
	 * returns early while the template is uninitialized. A text field is hidden with GONE when the
	 * template lacks it or its current text is empty, so a field only shows once setCard has given
	 * it text.
	 */
	private void updateTemplateProperties() {
		if (!_distilledTemplate.initialized)
			return;

		// Update root properties
		RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) getLayoutParams();
		// Casts the layout params to RecyclerView.LayoutParams, so the card must be a RecyclerView
		// child or the cast throws.
		lp.setMargins(_distilledTemplate.marginLeft, _distilledTemplate.marginTop, _distilledTemplate.marginRight,
				_distilledTemplate.marginBottom);
		setLayoutParams(lp);

		setBackgroundColor(_distilledTemplate.backgroundColor);

		// Update the thumbnail properties
		_thumbnail.setColorFilter(_distilledTemplate.image.overlayColor, PorterDuff.Mode.SRC_OVER);
		_thumbnailBackground.setBackgroundColor(_distilledTemplate.image.backgroundColor);

		// Update the metadata group field properties
		DistilledCardTemplate.DistilledTextField field = _distilledTemplate.metadataGroup.field1;
		if (field == null || _field1.getText().length() == 0) {
			_field1.setVisibility(View.GONE);
		} else {
			_field1.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(field.marginLeft, field.marginTop, field.marginRight, field.marginBottom);
			_field1.setWidth(field.width);
			_field1.setBackgroundColor(field.backgroundColor);
			_field1.setTextColor(field.fontColor);
			// The one-argument setTextSize reads fontSize as scaled pixels (sp).
			_field1.setTextSize(field.fontSize);
			// Line height becomes the font's line height times 1 plus addedLineHeight; for
			// example, 20 px lines with 4 added give 24 px.
			_field1.setLineSpacing(field.addedLineHeight, 1.0f);
			_field1.setTypeface(_fontUtils.getFontFace(field.fontFace));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Letter spacing needs API 21; earlier devices keep the default spacing.
                _field1.setLetterSpacing(field.letterSpacing);
            }

            // Any alignment other than CENTER or RIGHT, LEFT included, falls through to
            // Gravity.LEFT.
            switch (field.align) {
			case CENTER:
				_field1.setGravity(Gravity.CENTER_HORIZONTAL);
				break;
			case RIGHT:
				_field1.setGravity(Gravity.RIGHT);
				break;
			case LEFT:
			default:
				_field1.setGravity(Gravity.LEFT);
			}

			_field1.setPadding(field.paddingLeft, field.paddingTop, field.paddingRight, field.paddingBottom);
			// The new WRAP_CONTENT params carry only the template's margins; the width comes from
			// setWidth.
			_field1.setLayoutParams(llp);
		}

		// field2 and field3 repeat the field1 steps, except that their typeface is applied last
		// instead of before alignment.
		field = _distilledTemplate.metadataGroup.field2;
		if (field == null || _field2.getText().length() == 0) {
			_field2.setVisibility(View.GONE);
		} else {
			_field2.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(field.marginLeft, field.marginTop, field.marginRight, field.marginBottom);
			_field2.setWidth(field.width);
			_field2.setBackgroundColor(field.backgroundColor);
			_field2.setTextColor(field.fontColor);
			_field2.setTextSize(field.fontSize);
			_field2.setLineSpacing(field.addedLineHeight, 1.0f);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                _field2.setLetterSpacing(field.letterSpacing);
            }

			switch (field.align) {
			case CENTER:
				_field2.setGravity(Gravity.CENTER_HORIZONTAL);
				break;
			case RIGHT:
				_field2.setGravity(Gravity.RIGHT);
				break;
			case LEFT:
			default:
				_field2.setGravity(Gravity.LEFT);
			}

			_field2.setPadding(field.paddingLeft, field.paddingTop, field.paddingRight, field.paddingBottom);
			_field2.setLayoutParams(llp);
			_field2.setTypeface(_fontUtils.getFontFace(field.fontFace));
		}

		field = _distilledTemplate.metadataGroup.field3;
		if (field == null || _field3.getText().length() == 0) {
			_field3.setVisibility(View.GONE);
		} else {
			_field3.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(field.marginLeft, field.marginTop, field.marginRight, field.marginBottom);
			_field3.setWidth(field.width);
			_field3.setBackgroundColor(field.backgroundColor);
			_field3.setTextColor(field.fontColor);
			_field3.setTextSize(field.fontSize);
			_field3.setLineSpacing(field.addedLineHeight, 1.0f);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                _field3.setLetterSpacing(field.letterSpacing);
            }
			switch (field.align) {
			case CENTER:
				_field3.setGravity(Gravity.CENTER_HORIZONTAL);
				break;
			case RIGHT:
				_field3.setGravity(Gravity.RIGHT);
				break;
			case LEFT:
			default:
				_field3.setGravity(Gravity.LEFT);
			}

			_field3.setPadding(field.paddingLeft, field.paddingTop, field.paddingRight, field.paddingBottom);
			_field3.setLayoutParams(llp);
			_field3.setTypeface(_fontUtils.getFontFace(field.fontFace));
		}

		// Update the metadata group properties
		_metadataGroup.setPadding(_distilledTemplate.metadataGroup.paddingLeft,
				_distilledTemplate.metadataGroup.paddingTop, _distilledTemplate.metadataGroup.paddingRight,
				_distilledTemplate.metadataGroup.paddingBottom);

		// The group's vertical gravity follows the template: CENTER becomes CENTER_VERTICAL,
		// BOTTOM stays BOTTOM, and any other value becomes TOP.
		switch (_distilledTemplate.metadataGroup.align) {
		case CENTER:
			_metadataGroup.setGravity(Gravity.CENTER_VERTICAL);
			break;
		case BOTTOM:
			_metadataGroup.setGravity(Gravity.BOTTOM);
			break;
		case TOP:
		default:
			_metadataGroup.setGravity(Gravity.TOP);
		}
		_metadataGroup.setBackgroundColor(_distilledTemplate.metadataGroup.backgroundColor);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The transition view is always measured with the parent's specs, even before the template
		// is ready.
		_transitionView.measure(widthMeasureSpec, heightMeasureSpec);
		if (_distilledTemplate.initialized) {
			// Reapplied on every measure because field visibility depends on text that setCard may
			// set after the template was applied.
			updateTemplateProperties();
			// Template sizes override the parent's specs; a template width of 300, for example,
			// becomes makeMeasureSpec(300, EXACTLY).
			super.onMeasure(View.MeasureSpec.makeMeasureSpec(_distilledTemplate.width, View.MeasureSpec.EXACTLY), View.MeasureSpec
					.makeMeasureSpec(_distilledTemplate.height, View.MeasureSpec.EXACTLY));
			_thumbnailBackground.measure(View.MeasureSpec.makeMeasureSpec(_distilledTemplate.image.width, View.MeasureSpec.EXACTLY), View.MeasureSpec
					.makeMeasureSpec(_distilledTemplate.image.height, View.MeasureSpec.EXACTLY));
			_thumbnail.measure(View.MeasureSpec.makeMeasureSpec(_distilledTemplate.image.width, View.MeasureSpec.EXACTLY), View.MeasureSpec
					.makeMeasureSpec(_distilledTemplate.image.height, View.MeasureSpec.EXACTLY));
			_metadataGroup.measure(View.MeasureSpec.makeMeasureSpec(_distilledTemplate.metadataGroup.width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(_distilledTemplate.metadataGroup.height, View.MeasureSpec.EXACTLY));

			// Called on each initialized measure; the atomic flag inside keeps it from starting a
			// second fetch.
			loadImage();
		} else {
			// addOnce subscribes the handler for a single dispatch, so distillation finishing
			// triggers one layout request.
			_distilledTemplate.distillationComplete.addOnce(_cardRefresherHandler);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// r - l and b - t are the card's own width and height, so the transition view spans the
		// whole card.
		_transitionView.layout(0, 0, r - l, b - t);
		if (_distilledTemplate.initialized) {
			// When the template hides the image, the thumbnail and its background are not laid out
			// in this pass and keep whatever bounds they had.
			if (_distilledTemplate.image.isVisible) {
				_thumbnailBackground.layout(_distilledTemplate.image.left, _distilledTemplate.image.top, _distilledTemplate.image.right,
						_distilledTemplate.image.bottom);
				_thumbnail.layout(_distilledTemplate.image.left, _distilledTemplate.image.top, _distilledTemplate.image.right, _distilledTemplate.image.bottom);
			}
			_metadataGroup.layout(_distilledTemplate.metadataGroup.left, _distilledTemplate.metadataGroup.top, _distilledTemplate.metadataGroup.right,
					_distilledTemplate.metadataGroup.bottom);
		}
	}

	// Keeps the foreground drawable in sync with the view's drawable state
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// Copies the view's state set, such as pressed or focused, onto the drawable; invalidate
		// is needed because the framework does not redraw this drawable on its own the way it does
		// a background.
		_foregroundDrawable.setState(getDrawableState());
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The foreground always covers the full card, so its bounds follow each size change.
		_foregroundDrawable.setBounds(0, 0, w, h);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// Drawn after super so it appears above all child views.
		_foregroundDrawable.draw(canvas);
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Accepting the foreground here is what lets its invalidation requests through, so its
		// state animations redraw.
		return super.verifyDrawable(who) || (who == _foregroundDrawable);
	}

	@TargetApi(11)
	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		// Skips the foreground's state transition along with those of the view's own drawables.
		_foregroundDrawable.jumpToCurrentState();
	}

	@TargetApi(21)
	@Override
	public void drawableHotspotChanged(float x, float y) {
		super.drawableHotspotChanged(x, y);
		// Moves the foreground's hotspot to the touch point, which onTouchEvent supplies.
		_foregroundDrawable.setHotspot(x, y);
	}

	@Override
	public void setCard(Card card) {
		// Must run after setDistilledTemplate, because the text fields are found there and used
		// here without null checks; a null card leaves the previous text and clickability in
		// place.
		super.setCard(card);
		if (card != null) {
			// Resets thumbnail so it does not appear when view is recycled
			if (_thumbnail != null) {
				_thumbnail.setImageResource(android.R.color.transparent);
			}
			// Reset so that the next initialized measure may start a fetch for the new card.
			_thumbnailImageLoaded.set(false);

			ContentElement<?> content = card.getContentElement();
			CardTemplateDescriptor.MetadataGroup group = card.getTemplate().getMetadataGroup();
			// Field texts are joined with spaces; when no field is defined this stays empty, and
			// the no-title string is used instead.
			String contentDescriptionForAccessibility = "";
			
			if (group.field1 != null) {
				String text = ReplacementTokenParser.parseTokenString(group.field1.text, content, _context);
				_field1.setText(text);
				contentDescriptionForAccessibility = text;
			} else {
				_field1.setText("");
			}

			if (group.field2 != null) {
				String text = ReplacementTokenParser.parseTokenString(group.field2.text, content, _context);
				_field2.setText(text);
				contentDescriptionForAccessibility += " " + text;
			} else {
				_field2.setText("");
			}

			if (group.field3 != null) {
				String text = ReplacementTokenParser.parseTokenString(group.field3.text, content, _context);
				_field3.setText(text);
				contentDescriptionForAccessibility += " " + text;
			} else {
				_field3.setText("");
			}

			// When this preference is on, the content's version is appended to field1, so "Paris"
			// becomes "Paris (3)"; the version token must parse as an int.
			if (_preferencesService.getBoolean("ShowBrowseEntityVersion", false)) {
				int version = Integer.parseInt(ReplacementTokenParser.parseTokenString("{{version}}", content, _context));

				_field1.setText(_field1.getText().toString() + " (" + version + ")");
			}

			setContentDescriptionForAccessibility(contentDescriptionForAccessibility);
			setClickable(isContentClickable(content));
		}
	}

	/**
	 * Returns true if passed in content is clickable
	 */
	private boolean isContentClickable(ContentElement content) {
		boolean result = true;

		if (content instanceof Banner) {
			Banner banner = (Banner) content;
			// A banner is clickable only when its tap action is WEB_LINK and it has a URL; all
			// other content is clickable.
			result = banner.getTapAction() == Banner.TapAction.WEB_LINK && banner.getWebLinkUrl() != null;
		}
		return result;
	}

	@TargetApi(21)
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only updates the foreground hotspot; returning false leaves the event unconsumed, so
		// taps are handled through the gesture listener and not through View's own click handling.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			drawableHotspotChanged(event.getX(), event.getY());
		}
		return false;
	}

	/**
	 * Sets the content description, falling back to the "no title" text when the description is empty.
	 */
	public void setContentDescriptionForAccessibility(String description) {
		if (!Strings.isNullOrEmpty(description)) {
			setContentDescription(description);
		} else {
			setContentDescription(getResources().getString(R.string.noTitle));
		}
	}

	/**
	 * True only for collections, when the skip preference is on or the collection opens straight
	 * to the content view; articles and banners never skip.
	 */
	private boolean shouldSkipLevel(ContentElement<?> content) {
		boolean skipBrowsePageOnClick = _preferencesService.getBoolean("SkipCollectionBrowsePage", false);
		if (content instanceof Collection) {
			Collection collection = (Collection) content;
			return skipBrowsePageOnClick || Collection.OpenTo.CONTENT_VIEW == collection.getOpenTo();
		}
		return false;
	}

	/**
	 * Runs from performClick after onSingleTapUp has disabled clicking; the banner and error
	 * branches re-enable it here, and openNewFragment re-enables it on each of its exits.
	 */
	View.OnClickListener _cardViewOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ContentElement<?> content = _card.getContentElement();
			if (content instanceof Article || content instanceof Collection) {
				openNewFragment();
            } else if (content instanceof Banner) {
                Banner banner = (Banner) content;
                _bannerEvents.trackClick(_card.getCollectionElement(), _parentCollectionElement);
                Uri uri = Uri.parse(banner.getWebLinkUrl());
                String scheme = uri.getScheme();
                // navto and goto links, with the scheme compared ignoring case, go through the
                // collection's navigation controller; any other link goes to UriUtils, whose last
                // argument is true for links it reports as http or file.
                if ("navto".equalsIgnoreCase(scheme)) {
                    _collectionContext.getNavigationController().handleNavToUri(uri, ImageCardView.this);
                } else if ("goto".equalsIgnoreCase(scheme)) {
                    _collectionContext.getNavigationController().handleGoToUri(uri);
                } else {
                    UriUtils.handleUri(null, null, uri, UriUtils.isHttpUri(uri) || UriUtils.isFileUri(uri));
                }
                setClickable(true);
            } else {
                setClickable(true);
                // Clickability is restored before throwing so the card is not left disabled.
                throw new IllegalStateException("Illegal ContentElement card clicked: " + content);
            }
		}
	};
	
	/**
	 * Builds a LoadAt describing the target and hands it to the collection's activity; without a
	 * parent collection element, loadAt stays null and navigateTo receives null.
	 */
	private void openNewFragment() {
   	    Activity activity = MainApplication.getCurrentActivity();
        if (activity == null) {
        	DpsLog.w(DpsLogCategory.CARD_VIEW, "Current activity was null when trying to open a new activity.");
        	setClickable(true);
   	    	return;
   	    }

		// Collection opened from here can be root browse page or search result
		if (!_card.getCollectionElement().isVersioned()) {
			_card.getCollectionElement().getUnversionedReference().update(false);
		}

		LoadAt loadAt = null;
		
		ContentElement<?> content = _card.getContentElement();
		if (_parentCollectionElement != null) {
			// Stores the tapped item's name as the parent's scroll position and persists it in the
			// background, so returning to the parent can scroll back to this card.
			_parentCollectionElement.setScrollPosition(new CollectionScrollPosition(content.getName()), new NavigationController.ScrollDescriptor(this, false), false);
			_parentCollectionElement.backgroundPersist();
			
			ContentElement<?> contentElement = _parentCollectionElement.getContentElement();
			
			// Inside a search result, loading goes through the search keyword, with a target typed
			// VIEW for collections and ARTICLE otherwise.
			if ((contentElement instanceof Collection) && ((Collection) contentElement).isSearch()) {
				LoadAt.Target searchTarget = new LoadAt.Target(content instanceof Collection ? LoadAt.TargetType.VIEW : LoadAt.TargetType.ARTICLE, content.getName());
				loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_SEARCH_RESULT, ((Collection) contentElement).getSearchKeyword(), searchTarget);
			} else {
				// Skipping a level loads the tapped element itself (indirect) and, unless the
				// content is a shell, checks its unversioned reference for updates off the UI
				// thread; otherwise the parent element is loaded directly.
				if (shouldSkipLevel(content)) {
					loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID_INDIRECT, _card.getCollectionElement().getId(), _collectionContext);
					_executor.execute(new Runnable() {
						@Override
						public void run() {
							if(!content.isShell()) {
                                _card.getCollectionElement().getUnversionedReference().checkForUpdate();
                            }
						}
					});
				} else {
					loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT, _parentCollectionElement.getId(), _collectionContext);
				}
			}
			
			// Clicks are tracked only when a parent element exists, with collections tracked
			// separately from other content.
			if (content instanceof Collection) {
				_collectionEvents.trackClick(_card.getCollectionElement(), _parentCollectionElement);
			} else {
				_articleEvents.trackClick(_card.getCollectionElement(), _parentCollectionElement);
			}
		}

		// Clickability comes back only after navigation has been requested.
		_collectionContext.getActivity().navigateTo(loadAt, ImageCardView.this);
		setClickable(true);
	}
	
    /** This method is used to show the transition screen view. It only takes effect from LOLLIPOP on.
     */
  
    public void showTransitionView(){
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			_transitionView.setVisibility(View.VISIBLE);
			// Fades from 10% to full opacity over 200 ms.
			AlphaAnimation AlphaAnimation = new AlphaAnimation(0.1f, 1.0f);
			AlphaAnimation.setDuration(200);
			_transitionView.startAnimation(AlphaAnimation);
		}
    }
    
    /** This method is used to hide the transition screen view. It only takes effect from LOLLIPOP on.
     */
    public void hideTransitionView(){
    	if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
			// Fades to transparent over 200 ms and then sets INVISIBLE rather than GONE, so the
			// view keeps its space.
			AlphaAnimation AlphaAnimation = new AlphaAnimation(1.0f, 0.0f);
			AlphaAnimation.setDuration(200);
			AlphaAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					_transitionView.setVisibility(View.INVISIBLE);
				}
			});
			_transitionView.startAnimation(AlphaAnimation);
		}
    }
    
    /** This method will return the transition view from the card view
     */
	public View getTransitionView() {
		return _transitionView;
	}

	/**
	 * Starts the thumbnail fetch when the content has a default thumbnail href and no load has
	 * begun for this card. Without that href the thumbnail counts as done straight away; once it is
	 * done (or was cut short by a detach), a later measure requests the card's prefetch again.
	 */
	private void loadImage() {
		final ContentElement<?> content = _card.getContentElement();
		// A missing href object and a missing default href both count as having no thumbnail.
		final boolean hasThumbnailHref = !(content.getDynamicThumbnailHref() == null || content.getDynamicThumbnailHref().getDefaultHref() == null);
		// When hasThumbnailHref is false, the && short-circuits and the flag is left untouched.
		if (hasThumbnailHref && _thumbnailImageLoaded.compareAndSet(false, true)) {
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// URL building runs on the background executor and may throw IOException,
						// which logs, skips the load and counts the thumbnail as done.
						final String sizedUrl = _settingsService.createDeliveryUrl(content.getSelfHref(), content.getDynamicThumbnailHref().getHrefForSize(
								_distilledTemplate.image.width, _distilledTemplate.image.height,_deviceUtils.getImageSizePercent()));
						DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "thumbnail size %s x %s url: %s", _distilledTemplate.image.width, _distilledTemplate.image.height,
								sizedUrl);
						final String defaultUrl = _settingsService.createDeliveryUrl(content.getSelfHref(), content.getDynamicThumbnailHref().getDefaultHref());

						// The default URL is kept as a fallback only when it differs from the
						// sized one; identical strings give null, so the same URL is not tried
						// twice.
						final String backupUrl = defaultUrl.equals(sizedUrl) ? null : defaultUrl;
						if(MainApplication.isPerformance()) {
							PerformanceLogger.startTimeStamp("THUMBNAIL_REQUEST", "Thumbnail Loaded for " + DpsLog.getName(_card.getContentElement()) + PerformanceLogger.URL + sizedUrl);
						}
						_threadUtils.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Glide requests are started on the UI thread, and _context is
								// assumed to be an Activity; a destroyed activity gets no load.
								// The view registers as pending before the request, and
								// onThumbnailDone unregisters it.
								if(!((Activity)_context).isDestroyed()) {
									_downloadManager.registerPendingGlideView(ImageCardView.this);
									Glide.with(_context).load(new DpsGlideUrl(content, _parentCollectionElement == null ? null : (FilteredCollection) _parentCollectionElement.getContentElement(), sizedUrl, backupUrl))
															.listener(_glideListener).centerCrop().crossFade().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(_thumbnail);
								}
							}
						});
					} catch (IOException e) {
						DpsLog.e(DpsLogCategory.CARD_VIEW, e, "Failed to load thumbnail url");
						_threadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onThumbnailDone(true);
							}
						});
					}
				}
			});
		} else if (!hasThumbnailHref || isDownloadDone()) {
			onThumbnailDone(true);
		}
	}

	/**
	 * Both outcomes finish the thumbnail and request prefetch; returning false lets Glide go on to
	 * set the image or error on the target itself.
	 */
	private final RequestListener<DpsGlideUrl, GlideDrawable> _glideListener = new RequestListener<DpsGlideUrl, GlideDrawable>() {

		@Override
		public boolean onException(Exception e, DpsGlideUrl model, Target<GlideDrawable> target,
				boolean isFirstResource) {
			onThumbnailDone(true);
			return false;
		}

		@Override
		public boolean onResourceReady(GlideDrawable resource, DpsGlideUrl model, Target<GlideDrawable> target,
				boolean isFromMemoryCache, boolean isFirstResource) {
			// With no card bound, a successful load neither logs nor completes.
			if (_card != null) {
				if (MainApplication.isPerformance()) {
					ContentElement<?> content = _card.getContentElement();
					try {
						// Rebuilds the same sized URL so that the end timestamp matches the label
						// given at the start.
						String url = _settingsService
								.createDeliveryUrl(
										content.getSelfHref(),
										content.getDynamicThumbnailHref().getHrefForSize(
												_distilledTemplate.image.width, _distilledTemplate.image.height,
												_deviceUtils.getImageSizePercent()));
						if (MainApplication.isPerformance()) {
							PerformanceLogger.endTimeStamp("THUMBNAIL_REQUEST", "Thumbnail Loaded for "
									+ DpsLog.getName(_card.getContentElement()) + PerformanceLogger.URL + url);
						}
					} catch (IOException e) {
						DpsLog.e(DpsLogCategory.PERFORMANCE, e, "Failed to load thumbnail url");
					}
				}

				onThumbnailDone(true);
			}
			return false;
		}

	};

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Detaching ends the thumbnail without prefetch, which cancels any pending prefetch for
		// this card.
		onThumbnailDone(false);
	}

	/**
	 * Always unregisters from the download manager first; then, if a card is bound, it marks the
	 * download complete and either requests (true) or cancels (false) the CARD_PREFETCH operation
	 * unless DisableCardPrefetch is set. Load success, failure, an IOException, a missing href and
	 * detach all reach it, so it can run more than once per card.
	 */
	private void onThumbnailDone(boolean prefetchCard) {
		_downloadManager.unregisterPendingGlideView(this);

		if(_card != null) {
			setDownloadComplete(true);

			if(!_preferencesService.getBoolean("DisableCardPrefetch", false)) {
				if (prefetchCard) {
					_operationManager.requestOperation(OperationTaskType.CARD_PREFETCH, _card, new PrefetchOperationCreator(_operationFactory, _card), false);
				} else {
					_operationManager.cancelOperation(OperationTaskType.CARD_PREFETCH, _card);
				}
			}
		}
	}
}
