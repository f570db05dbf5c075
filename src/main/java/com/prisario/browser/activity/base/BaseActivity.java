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

import lib.analytics.core.Analytics;
import lib.browser.app.util.BrightnessUtil;
import lib.browser.app.util.OrientationUtil;
import lib.browser.app.util.Preferences;
import lib.browser.app.util.ThemeHelper;
import lib.theme.core.ThemeManager;

import com.prisario.browser.activity.SecretGuideActivity;
import com.prisario.browser.activity.WeatherActivity;
import com.prisario.browser.activity.WelcomeActivity;
import com.lb.library.AppLifecycle;
import com.lb.library.SystemBarUtil;

import privacy.explorer.fast.safe.browser.R;

/**
 * Redirects to WelcomeActivity until the app counts as launched, then sets up status bar, theme
 * and layout for subclasses.
 */
public abstract class BaseActivity extends AppCompatActivity implements ThemeManager.ThemeListener
{
	static
	{
		// Runs once when the class loads, before any subclass inflates a layout.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	private void applyScreenOrientation()
	{
		if (this instanceof WeatherActivity)
			return;
		OrientationUtil.setOrientation(this, Preferences.getInstance().getInt("screen_orientation_mode", 0));
	}

	/**
	 * Override to return true so the activity opens even before the app counts as launched.
	 */
	protected boolean skipWelcome()
	{
		return false;
	}

	protected abstract int getLayoutResId();

	protected abstract void initViews(View contentView, Bundle savedInstanceState);

	/**
	 * Hook called right after super.onCreate, before the welcome check and any layout work.
	 */
	public void onPreCreate()
	{

	}

	public void applyActionBarHeight()
	{
		setActionBarHeight(findViewById(android.R.id.content));
	}

	public void applyBrightness()
	{
		if (Preferences.getInstance().getBoolean("prisario_brightness_is_follow_system", true))
		{
			// -1 makes the window follow the system brightness.
			BrightnessUtil.setBrightness(this, -1.0F);
		} else
		{
			BrightnessUtil.setBrightness(this, Preferences.getInstance().getInt("prisario_brightness", BrightnessUtil.getSystemBrightness(this)));
		}
	}

	public void setLightStatusBar(boolean lightMode)
	{
		if (Build.VERSION.SDK_INT >= 19)
		{
			if (Build.VERSION.SDK_INT >= 23)
			{
				// true leaves LIGHT_STATUS_BAR unset, so icons stay light; false sets it for dark
				// icons. Below API 23 only the layout flag applies.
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
		setTheme(ThemeHelper.getThemeRes());
		ThemeManager.getInstance().applyTheme(contentView);
	}

	public View contentView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate so the theme reaches the window decor.
		setTheme(ThemeHelper.getThemeRes());
		super.onCreate(savedInstanceState);
		onPreCreate();
		if (skipWelcome() || AppLifecycle.getInstance().isLaunched())
		{
			if (Build.VERSION.SDK_INT >= 19)
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				if (Build.VERSION.SDK_INT >= 23)
				{
					Window window = getWindow();
					window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					// From API 23 translucency is swapped for a drawn transparent bar; on 19–22
					// the status bar stays translucent.
					window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					window.setStatusBarColor(Color.TRANSPARENT);
				}
				setLightStatusBar(this instanceof WeatherActivity || this instanceof SecretGuideActivity || ThemeManager.getInstance().isStatusBarLight());
			}
			if (Preferences.getInstance().getBoolean("prisario_is_full_sceen", false))
			{
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			ThemeManager.getInstance().register(this);
			// -1 means no layout is inflated and initViews gets null.
			if (getLayoutResId() != -1)
			{
				contentView = getLayoutInflater().inflate(getLayoutResId(), null);
				setContentView(contentView);
				ThemeManager.getInstance().applyTheme(contentView);
				initViews(contentView, savedInstanceState);
			} else
			{
				initViews(null, savedInstanceState);
			}
			applyScreenOrientation();
		} else
		{
			// Carries the Intent data over so the welcome screen can pass it on; this activity
			// shows nothing.
			Intent intent = new Intent(this, WelcomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (getIntent() != null)
			{
				intent.setData(getIntent().getData());
			}
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		ThemeManager.getInstance().unregister(this);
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
					layoutParams = new ViewGroup.LayoutParams(-1, 0);
				}
				// Pads content below the status bar; fullscreen mode has none, so 0.
				layoutParams.height = (Preferences.getInstance().getBoolean("prisario_is_full_sceen", false) ? 0 : SystemBarUtil.getStatusBarHeight(this));
				marginTopView.setLayoutParams(layoutParams);
				if (Build.VERSION.SDK_INT < 23)
				{
					// Below API 23 the icons cannot turn dark, so the strip gets a 10% black tint.
					marginTopView.setBackgroundColor(0x1a000000);
				}
			}
		}
	}

	@Override
	public void setContentView(int layoutResID)
	{
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view)
	{
		// Keeps contentView current, since onThemeChanged re-themes it.
		contentView = view;
		super.setContentView(contentView);
	}
}
