/*
 * Base activity for the browser's screens: it sets the theme and status bar, inflates the subclass
 * layout and runs its hooks in a fixed order. onCreate first checks whether the welcome flow has
 * run in this process (AppHolder); if not, and skipWelcome() is false, it forwards the launch
 * Intent to WelcomeActivity and finishes. Otherwise it registers as a theme listener (removed in
 * onDestroy), builds the content, then calls initView, initData, applyTheme and
 * applyScreenOrientation. Both setContentView overloads keep contentView in step with what is
 * shown, and each onResume applies the stored brightness again.
 */
package com.prisario.browser.activity.base;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

import analytics.Analytics;
import app.browser.util.BrightnessUtils;
import app.browser.util.OrientationHelper;
import app.browser.util.AppPrefs;
import theme.ThemeManager;

import com.prisario.browser.activity.SecretGuideActivity;
import com.prisario.browser.activity.WeatherActivity;
import com.prisario.browser.activity.WelcomeActivity;
import common.AppHolder;
import common.WindowStyler;

import privacy.explorer.fast.safe.browser.R;

public abstract class WebBaseActivity extends AppCompatActivity implements ThemeManager.ThemeListener, EasyPermissions.PermissionCallbacks
{
	static
	{
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	protected void applyScreenOrientation()
	{
		// The weather screen keeps its own orientation; the stored mode is not applied to it.
		if (this instanceof WeatherActivity)
			return;
		// Mode 0 is used when the preference has never been set.
		OrientationHelper.setScreenOrientation(this, AppPrefs.getInstance().getInt("screen_orientation_mode", 0));
	}

	protected boolean skipWelcome()
	{
		return false;
	}

	protected abstract int getLayoutId();

	protected abstract void initView(Bundle savedInstanceState);

	/**
	 * Called after initView, before the theme is applied.
	 */
	protected void initData()
	{
	}

	/**
	 * Hook called right after super.onCreate, before the welcome check and any layout work.
	 * Returning true stops the creation there.
	 */
	public boolean interceptCreate()
	{
		return false;
	}

	/**
	 * True when the content draws under the status bar itself (no top margin strip).
	 */
	protected boolean isFullScreenLayout()
	{
		return false;
	}

	/**
	 * True when the theme is not applied to the content after initView.
	 */
	protected boolean skipThemeApply()
	{
		return false;
	}

	/**
	 * Pads the view by the status bar height (top) or leaves the top to the content (false).
	 */
	protected void setupInsets(View view, boolean top)
	{
		if (view != null)
		{
			// Left, right and bottom padding are kept; with top false the top padding becomes 0.
			view.setPadding(view.getPaddingLeft(), top ? WindowStyler.getStatusBarHeight(this) : 0, view.getPaddingRight(), view.getPaddingBottom());
		}
	}

	public void applyTheme()
	{
		ThemeManager.getInstance().applyTheme(contentView);
	}

	public void applyActionBarHeight()
	{
		setActionBarHeight(findViewById(android.R.id.content));
	}

	public void applyBrightness()
	{
		// Following the system is the default when the preference is unset.
		if (AppPrefs.getInstance().getBoolean("prisario_brightness_is_follow_system", true))
		{
			BrightnessUtils.setBrightness(this, -1);
		} else
		{
			// Uses the stored level, falling back to this window's current brightness.
			BrightnessUtils.setBrightness(this, AppPrefs.getInstance().getInt("prisario_brightness", BrightnessUtils.getBrightness(this)));
		}
	}

	public void setLightStatusBar(boolean lightMode)
	{
		if (Build.VERSION.SDK_INT >= 19)
		{
			if (Build.VERSION.SDK_INT >= 23)
			{
				// Replaces all system UI flags: true leaves only layout-fullscreen set, false also
				// adds the light-status-bar flag.
				getWindow().getDecorView().setSystemUiVisibility(lightMode ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						: View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			} else
			{
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			}
		}
	}

	@Override
	public void onThemeChanged()
	{
		setTheme(ThemeManager.getInstance().getThemeRes());
		applyTheme();
	}

	public View contentView;

	protected View statusBarView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Must come before super.onCreate so the window is created with this theme.
		setTheme(ThemeManager.getInstance().getThemeRes());
		super.onCreate(savedInstanceState);
		// Returning here skips listener registration, so onDestroy later removes a listener that
		// was never added.
		if (interceptCreate())
		{
			return;
		}
		if (skipWelcome() || AppHolder.getInstance().isStarted())
		{
			if (Build.VERSION.SDK_INT >= 19)
			{
				// On API 19 to 22 the status bar is made translucent; from 23 that flag is cleared
				// and a transparent bar background is drawn instead, so content shows beneath it.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				if (Build.VERSION.SDK_INT >= 23)
				{
					Window window = getWindow();
					window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					window.setStatusBarColor(Color.TRANSPARENT);
				}
				// The weather and secret guide screens always pass true, whatever the theme says.
				setLightStatusBar(this instanceof WeatherActivity || this instanceof SecretGuideActivity || ThemeManager.getInstance().isStatusBarLight());
			}
			if (AppPrefs.getInstance().getBoolean("prisario_is_full_sceen", false))
			{
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			// Paired with removeListener in onDestroy; without that the manager would keep the
			// finished activity.
			ThemeManager.getInstance().addListener(this);
			// A layout id of -1 leaves setting the content to the subclass in initView.
			if (getLayoutId() != -1)
			{
				// Inflating with a null parent drops the root's layout_ attributes.
				contentView = getLayoutInflater().inflate(getLayoutId(), null);
				setContentView(contentView);
				// Null when the layout has no margin strip.
				statusBarView = contentView.findViewById(R.id.action_bar_margin_top);
				if (!isFullScreenLayout())
				{
					setActionBarHeight(contentView);
				}
			}
			// initView runs first, so views exist before initData and the theme pass touch them.
			initView(savedInstanceState);
			initData();
			if (!skipThemeApply())
			{
				applyTheme();
			}
			applyScreenOrientation();
		} else
		{
			// Carries the Intent data and extras (a page shortcut's URL) over so the welcome screen
			// can pass them on; this activity shows nothing.
			Intent intent = new Intent(this, WelcomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (getIntent() != null)
			{
				intent.setData(getIntent().getData());
				intent.putExtras(getIntent());
			}
			startActivity(intent);
			// Finishing keeps Back from returning to this empty screen.
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		ThemeManager.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		Analytics.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Analytics.onResume(this);
		// Read again on every resume, so a brightness change made elsewhere takes effect here.
		applyBrightness();
	}

	public void setActionBarHeight(View view)
	{
		if (Build.VERSION.SDK_INT >= 19)
		{
			View marginTopView = view.findViewById(R.id.action_bar_margin_top);
			if (marginTopView != null)
			{
				ViewGroup.LayoutParams layoutParams = marginTopView.getLayoutParams();
				if (layoutParams == null)
				{
					layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
				}
				// In full-screen mode the strip collapses to 0; otherwise it matches the status
				// bar height.
				layoutParams.height = (AppPrefs.getInstance().getBoolean("prisario_is_full_sceen", false) ? 0 : WindowStyler.getStatusBarHeight(this));
				marginTopView.setLayoutParams(layoutParams);
				// Below API 23 setLightStatusBar cannot set the light flag, so the strip gets a
				// translucent black tint instead.
				if (Build.VERSION.SDK_INT < 23)
				{
					marginTopView.setBackgroundColor(0x1a000000);
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// EasyPermissions calls back onPermissionsGranted or onPermissionsDenied on this activity;
		// both are empty here for subclasses to override.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms)
	{
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms)
	{
	}

	@Override
	public void setContentView(int layoutResID)
	{
		// Goes through the View overload so contentView is set on this path too.
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view)
	{
		contentView = view;
		super.setContentView(contentView);
	}
}
