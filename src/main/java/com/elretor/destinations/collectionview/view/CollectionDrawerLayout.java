/*
 * Drawer container that can be turned off by chrome customization. It offsets its toolbar, drawer
 * and app bar around the status bar and the soft navigation bar. Dependencies are injected in the
 * constructor, which then posts a layout pass. setActivity must be called so that updateLayout can
 * query the navigation bar and run again when the device flips. Touches are claimed only while the
 * left drawer is visible or after a down near the left edge, so other gestures reach the content.
 */
package com.elretor.destinations.collectionview.view;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.collectionview.drawer.DrawerAdapter;
import com.elretor.destinations.collectionview.drawer.DrawerView;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.DpsActivity;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

public class CollectionDrawerLayout extends DrawerLayout {
	/**
	 * Read once from a dimension resource when the class loads and rounded to whole pixels;
	 * onTouchEvent compares it against the raw screen X.
	 */
	public static final int SWIPE_OPEN_THRESHOLD = Math.round(MainApplication.getAppContext().getResources().getDimension(R.dimen.drawer_swipe_open_threshold));

	@Inject ThreadUtils           _threadUtils;
	@Inject DeviceUtils           _deviceUtils;
	@Inject ChromeCustomization   _chromeCustomization;

	private boolean    _forceConsumeGesture = false;
	private boolean    _isDrawerDisabled    = false;
	private Activity   _activity            = null;

	public CollectionDrawerLayout(Context context) {
		this(context, null);
	}

	public CollectionDrawerLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CollectionDrawerLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// Injection must come first: the next line reads _chromeCustomization, which is null until
		// then.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_isDrawerDisabled = _chromeCustomization.shouldHideDrawer();

		// Deferred because updateLayout looks up child views by id, and children declared in XML
		// are attached only after this constructor returns.
		_threadUtils.postOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateLayout();
			}
		}, 0L, true);

		DpsLog.d(DpsLogCategory.BROWSE_VIEW, "createCollectionDrawerLayout");
	}

	public void setActivity(Activity activity) {
		// _activity must be a DpsActivity or the cast throws; each call adds the handler to that
		// activity's signal again.
		_activity = activity;
		((DpsActivity) _activity).getDeviceFlippedSignal().add(_deviceFlippedHandler);
	}

	private final Signal.Handler<Void> _deviceFlippedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void data) {
			updateLayout();
		}
	};

	@Override
	public void openDrawer(int gravity) {
		if (!_isDrawerDisabled) {
			super.openDrawer(gravity);

			DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x openDrawer", hashCode());

			// Update the drawer adapter before it is rendered
			DrawerView view = (DrawerView) findViewById(R.id.drawer_list_container);
			if (view != null) {
				DrawerAdapter adapter = view.getDrawerAdapter();
				if (adapter != null) {
					adapter.updateIfNeeded();
				}
				view.scrollToSelectedItem();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		if (!_isDrawerDisabled) {
			// A down left of the threshold, for example raw X 20 with a threshold of 40, marks the
			// gesture as a drawer swipe even while the drawer is closed.
			if ((event.getAction() == MotionEvent.ACTION_DOWN) && (event.getRawX() < SWIPE_OPEN_THRESHOLD)) {
				_forceConsumeGesture = true;
			}

			if (_forceConsumeGesture || isDrawerVisible(Gravity.LEFT)) {
				// Stays true until ACTION_UP or ACTION_CANCEL, so the rest of an edge swipe keeps
				// reaching DrawerLayout. In every other case false is returned, so the event can
				// go to other handlers.
				_forceConsumeGesture = (event.getAction() != MotionEvent.ACTION_UP) && (event.getAction() != MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(event);
				result = true;
			}
		}

		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		if (!_isDrawerDisabled) {
			requestFocus();
			if (isDrawerVisible(Gravity.LEFT)) {
				result = super.onInterceptTouchEvent(ev);
			}
		}

		return result;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// DrawerLayout requires EXACTLY measure specs, so the given sizes are forced into that
		// mode whatever mode the parent passed.
		width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		super.onMeasure(width, height);
	}

	private void updateLayout() {
		View toolbar = findViewById(R.id.toolbar);
		AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
		toolbarLayoutParams.topMargin = _deviceUtils.getStatusBarHeight();

		if(_chromeCustomization.getHudVisibility() != ChromeCustomization.HudVisibility.ALWAYS_OFF) {
			View drawer = findViewById(R.id.drawer);
			DrawerLayout.LayoutParams drawerLayoutParams =
					(DrawerLayout.LayoutParams) drawer.getLayoutParams();
			FrameLayout.LayoutParams appBarLayoutParams =
					(FrameLayout.LayoutParams) findViewById(R.id.app_bar_layout).getLayoutParams();

			drawerLayoutParams.topMargin = _deviceUtils.getStatusBarHeight();

			int softNavigationBarWidth = _deviceUtils.getSoftNavigationBarWidthInActivity(_activity);

			// Margins and padding move the drawer and app bar clear of the navigation bar. For
			// example, a 48 px bar on the LEFT gives the app bar a left margin of 48 and the
			// drawer a left padding of 48. BOTTOM only raises the drawer's bottom margin. Any
			// other position leaves the previous values in place.
			switch(_deviceUtils.getSoftNavigationBarPosition(_activity)) {
				case BOTTOM:
					drawerLayoutParams.bottomMargin = _deviceUtils.getSoftNavigationBarHeightInActivity(_activity);
					appBarLayoutParams.leftMargin = 0;
					appBarLayoutParams.rightMargin = 0;
					drawer.setPadding(0, 0, 0, 0);
					break;
				case LEFT:
					drawerLayoutParams.bottomMargin = 0;
					appBarLayoutParams.leftMargin = softNavigationBarWidth;
					appBarLayoutParams.rightMargin = 0;
					drawer.setPadding(softNavigationBarWidth, 0, 0, 0);
					break;
				case RIGHT:
					drawerLayoutParams.bottomMargin = 0;
					appBarLayoutParams.leftMargin = 0;
					appBarLayoutParams.rightMargin = softNavigationBarWidth;
					drawer.setPadding(0, 0, 0, 0);
					break;
				default:
					break;
			}
		}
	}
}
