/*
 * Screen that hosts one in-app browser fragment and tints its window from chrome style settings.
 * The constructor pulls ChromeCustomization from the application graph. onCreate either adds a new
 * fragment or restores the one that onSaveInstanceState stored under the key "browser_fragment",
 * then applies the loading-style background and the status-bar color.
 */
package com.elretor.destinations;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.chrome.ChromeStyleDescriptor;
import com.elretor.destinations.chrome.ChromeViewType;
import com.elretor.destinations.utils.DpsActivity;
import com.elretor.destinations.webview.InAppBrowserFragment;

import javax.inject.Inject;

public class InAppBrowserActivity extends DpsActivity
{

	@Inject
	ChromeCustomization _chromeCustomization;

	private Fragment _fragment = null;

	public InAppBrowserActivity()
	{
		// Relies on MainApplication having already built its graph in its own onCreate; before
		// that, getApplication() or its graph is null and this call throws.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_app_browser);

		// A fresh launch has no saved state, so a new fragment is always added.
		if (savedInstanceState == null)
		{
			addFragment();
		}
		else
		{
			// Uses the same key that onSaveInstanceState writes; it yields null when no fragment
			// was saved, and the next check then adds a new one.
			_fragment = getSupportFragmentManager().getFragment(savedInstanceState, "browser_fragment");
			if (_fragment == null)
			{
				addFragment();
			}
		}
		customizeChrome();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	private void addFragment()
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		_fragment = new InAppBrowserFragment();
		// Keeps the fragment instance alive across configuration changes instead of rebuilding its
		// content.
		_fragment.setRetainInstance(true);

		// The container comes from the layout set in onCreate, so setContentView must run before
		// this.
		transaction.add(R.id.in_app_webview_container, _fragment, "browser_fragment");
		transaction.commit();
	}

	private void customizeChrome()
	{
		// window background
		ChromeStyleDescriptor baseStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.LOADING_STYLE);
		// A missing descriptor or a null color leaves the theme's window background unchanged.
		if ((baseStyleDescriptor != null) && (baseStyleDescriptor.backgroundColor != null))
		{
			ColorDrawable colorDrawable = new ColorDrawable(baseStyleDescriptor.backgroundColor.intValue());
			getWindow().setBackgroundDrawable(colorDrawable);
		}

		// status bar
		ChromeStyleDescriptor statusBarStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);
		if ((statusBarStyleDescriptor != null) && (statusBarStyleDescriptor.backgroundColor != null))
		{
			Window window = getWindow();
			// The status bar color only takes effect when the window draws its own system bar
			// backgrounds.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				window.setStatusBarColor(statusBarStyleDescriptor.backgroundColor);
			}
		}
	}

	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// When no fragment is held, nothing is stored, so the restore lookup returns null and a
		// new fragment is created.
		if (_fragment != null)
		{
			getSupportFragmentManager().putFragment(outState, "browser_fragment", _fragment);
		}
	}

}
