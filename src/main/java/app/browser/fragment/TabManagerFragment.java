/*
 * Runs the tab switcher screen: a two-page pager that can't be swiped, holding the regular tab
 * page at position 0 and the trackless page at position 1, plus toolbar, add, close-all and
 * secret-mode controls. The on state of secret mode lives in the shared screenshot policy and is
 * mirrored in secretModeOn. updateSecretMode turns it into the visible page, the icon tint, the
 * bar colors and, for the trackless page, a delayed auto-close. Delayed work goes through
 * TabHandler messages: 0 rebuilds the pages after a configuration change, 1 leaves secret mode and
 * closes, 2 adds a tab and closes. Every exit path ends in close, which may clear tabs and always
 * finishes the activity.
 */
package app.browser.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;

import app.browser.adapter.TabPagerAdapter;
import dialog.AlertDialogHelper;
import app.browser.base.BrowserPage;
import app.browser.base.ThemeBaseFragment;
import common.FileUtils;
import app.browser.common.IoUtils;
import common.WindowStyler;
import app.browser.ui.BrowserController;
import com.android.webviewlib.TabManager;
import app.browser.ui.SecretModeManager;
import app.dialog.VerifyPasswordDialog;
import app.dialog.ViewModeDialog;
import common.ConfirmDialogs;
import security.ScreenshotPolicy;
import async.AsyncResult;
import async.AsyncTask;
import async.AsyncTaskBuilder;
import theme.ThemeManager;
import app.browser.util.AppPrefs;
import app.browser.util.BrowserUtils;

import com.prisario.browser.activity.SecretGuideActivity;
import com.prisario.browser.activity.SecretSettingActivity;
import com.prisario.browser.view.CustomViewPager;

import image.cache.ThumbnailCache;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import privacy.explorer.fast.safe.browser.R;

// Hosts the normal and trackless tab pages and the secret mode switch.
public class TabManagerFragment extends ThemeBaseFragment implements View.OnClickListener, Toolbar.OnMenuItemClickListener {

    /**
     * Holds only a weak reference back to this fragment, so queued messages don't keep it alive.
     */
    private final TabHandler handler = new TabHandler(this);
    private LinearLayout bottomBar;
    private AppCompatImageView secretModeIcon;
    private CustomViewPager tabPager;
    private View actionBarMarginTop;
    private TabPagerAdapter pagerAdapter;
    private Toolbar toolbar;
    /**
     * Chooses what tapping the secret icon does: 0 opens the guide screen, 1 toggles directly, 2
     * asks for a password before turning on.
     */
    private int secretModeType;
    private boolean secretModeOn;
    private ArrayList<Fragment> fragments;
    private View animationTopGap;
    private VerifyPasswordDialog secretDialog;
    private AlertDialogHelper closeAllDialog;
    private ViewModeDialog viewAsDialog;
    private AppCompatImageView addIcon;

    private int getScreenSize() {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            // Uses the longer screen side, so portrait and landscape give the same value. When no
            // WindowManager is available, 0 is returned and the caller treats it as 1920.
            return Math.max(metrics.widthPixels, metrics.heightPixels);
        }
        return 0;
    }

    private String[] getThumbnailPaths() {
        String[] paths = new String[2];
        // Portrait and landscape get separate file names, so each orientation keeps its own
        // snapshot pair. Index 0 is the home page and index 1 is the error page.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            paths[0] = ThumbnailCache.thumbnailDir + activity.getPackageName() + "/HomePageThumbnailPort.prisario";
            paths[1] = ThumbnailCache.thumbnailDir + activity.getPackageName() + "/ErrorPageThumbnailPort.prisario";
        } else {
            paths[0] = ThumbnailCache.thumbnailDir + activity.getPackageName() + "/HomePageThumbnailLand.prisario";
            paths[1] = ThumbnailCache.thumbnailDir + activity.getPackageName() + "/ErrorPageThumbnailLand.prisario";
        }
        return paths;
    }

    // Scales the home and error page snapshots down and saves them as PNG files.
    private void saveThumbnails() {
        TabManager tabManager = BrowserController.getInstance().getTabManager();
        // The bitmaps are captured on the calling thread, in execute's argument order, so
        // params[0] pairs with the home page path and params[1] with the error page path.
        AsyncTaskBuilder.with(this).task(new AsyncTask<TabManagerFragment, Bitmap, Integer, Boolean>() {

            @Override
            public Boolean doInBackground(TabManagerFragment reference, AsyncResult<Integer> result,
                                          Bitmap... params) {
                final String[] paths = reference.getThumbnailPaths();
                final int screenSize = reference.getScreenSize();
                FileOutputStream out = null;
                for (int i = 0; i < paths.length; i++) {
                    final Bitmap bitmap = params[i];
                    // A missing or recycled capture is skipped and its file is left as it was.
                    if (bitmap == null || bitmap.isRecycled())
                        continue;
                    try {
                        File file = new File(paths[i]);
                        FileUtils.prepareFile(file.getAbsolutePath(), true);
                        out = new FileOutputStream(file);

                        final int width = params[i].getWidth();
                        final int height = params[i].getHeight();
                        Matrix matrix = new Matrix();
                        // Maps the longer screen side to 960 px. For example, with a screen size
                        // of 2400, scale is 960/2400 = 0.4, so a 1080x2400 capture becomes
                        // 432x960. An unknown size (0) is treated as 1920, which gives 0.5.
                        float scale = 960 / (float) (screenSize == 0 ? 1920 : screenSize);
                        matrix.postScale(scale, scale);
                        Bitmap data = Bitmap.createBitmap(params[i], 0, 0, width, height, matrix, false);
                        data.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The first failure stops the loop, so the error page file is not written
                        // if the home page file failed.
                        return Boolean.FALSE;
                    } finally {
                        // Closes the stream for this file before the next file reuses the same
                        // variable.
                        IoUtils.closeQuietly(out);
                    }
                }
                return Boolean.TRUE;
            }
        }).execute(tabManager.getHomePage().captureBitmap(), tabManager.getErrorView().captureBitmap());
    }

    private void tintIcon(AppCompatImageView imageView, int color) {
        // A single wildcard state applies the color in every view state.
        ImageViewCompat.setImageTintList(imageView, new ColorStateList(
                new int[][]{StateSet.WILD_CARD}, new int[]{color}));
    }

    private void applyBarBackground(View v) {
        // The color depends first on the screenshot policy and only then on night mode. applyTheme
        // repeats the same choice for the status bar, so the two must stay in step.
        v.setBackgroundColor(ScreenshotPolicy.getInstance().isEnabled()
                ? 0xFF27253B
                : ThemeManager.getInstance().isNightMode()
                ? 0xFF242527
                : 0xFF504F50);
    }

    private void animateBarsOut() {
        // Runs from 1 to 0, so both icons start offset 48 dp downward and slide up into place. At
        // a value of 0.5 they sit at half the offset.
        ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        final int offset = BrowserUtils.dpToPx(activity, 48);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                // The views are null-checked on every frame and callback in case they are not set.
                if (null == secretModeIcon || null == addIcon)
                    return;
                secretModeIcon.setTranslationY(offset * value);
                addIcon.setTranslationY(offset * value);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (null == secretModeIcon || null == addIcon)
                    return;
                // Both buttons ignore taps while they are still moving. They are enabled again
                // whether the animation ends or is cancelled.
                secretModeIcon.setEnabled(false);
                addIcon.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (null == secretModeIcon || null == addIcon)
                    return;
                secretModeIcon.setEnabled(true);
                addIcon.setEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (null == secretModeIcon || null == addIcon)
                    return;
                secretModeIcon.setEnabled(true);
                addIcon.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    private void restoreSecretState(Bundle bundle) {
        // A null or empty bundle leaves the current mode unchanged.
        if (bundle == null || bundle.size() == 0) {
            return;
        }
        // Missing keys fall back to type 0 and secret mode off.
        secretModeType = bundle.getInt("key_secret_mode_type", 0);
        secretModeOn = bundle.getBoolean("key_is_secret_on", false);
        updateSecretMode();
        // The page in view is refreshed after updateSecretMode, which may already have moved the
        // pager.
        BrowserPage page = (BrowserPage) getTabFragment(tabPager.getCurrentItem());
        if (page != null)
            page.refreshSecretState();
    }

    private void updateSecretMode() {
        applyTheme();
        if (secretModeOn) {
            // The accent tint marks the icon as on, and the pager switches to the trackless page.
            tintIcon(secretModeIcon, ThemeManager.getInstance().getAccentColor());
            tabPager.setCurrentItem(1);
            TracklessTabFragment tabFragment = (TracklessTabFragment) getTabFragment(1);
            if (tabFragment != null) {
                // When the trackless page's onSelected reports true, the toolbar is hidden and
                // message 1 fires after 5000 ms. That delay matches the 5-second countdown the
                // page shows, after which the screen leaves secret mode and closes. Otherwise, the
                // last trackless tab is shown.
                if (tabFragment.onSelected()) {
                    toolbar.setVisibility(View.GONE);
                    handler.sendEmptyMessageDelayed(1, 5000);
                } else {
                    tabFragment.showLastTab();
                }
            }
        } else {
            tintIcon(secretModeIcon, ThemeManager.getInstance().getIconColor());
            tabPager.setCurrentItem(0);
            toolbar.setVisibility(View.VISIBLE);
            TabFragment tabFragment = (TabFragment) getTabFragment(0);
            if (tabFragment != null) {
                if (tabFragment.onSelected()) {
                    // When the regular page's onSelected reports true, the controller leaves
                    // secret mode and the deck is rebuilt before the last tab is shown.
                    BrowserController.getInstance().setSecretMode(false);
                    tabFragment.refreshDeck();
                }
                tabFragment.showLastTab();
            }
        }

        refreshThumbnails();
    }

    public void close(boolean reloadPage) {
        // A detached fragment has no context and does nothing, so a late callback can't finish the
        // activity.
        if (getContext() == null) {
            return;
        }
        if (null != closeAllDialog && closeAllDialog.isShowing())
            closeAllDialog.dismiss();
        if (null != secretDialog && secretDialog.isShowing())
            secretDialog.dismiss();
        // Cancels any pending auto-close so that it can't run a second close.
        handler.removeMessages(1);
        ThumbnailCache.getInstance().clear();
        BrowserPage page = (BrowserPage) getTabFragment(tabPager.getCurrentItem());
        // Tabs are cleared unless a reload was asked for on a current page whose privacy type is
        // neither 0 nor 2. The navigation button passes true, and close-all and the handler pass
        // false.
        if (!reloadPage || page == null || (page.getPrivacyType() == 0)
                || (page.getPrivacyType() == 2)) {
            BrowserController.getInstance().clearTabs();
            TracklessTabFragment tabFragment = (TracklessTabFragment) getTabFragment(1);
            if (tabFragment != null) {
                // Stops the trackless countdown so it no longer updates the hint after the tabs
                // are cleared.
                tabFragment.cancelAutoNewTab();
            }
        }
        activity.finish();
    }

    public Fragment getTabFragment(int position) {
        // Finds the pager's child by the adapter's tag for this pager id and position. The result
        // is null until that page is created. Callers cast by position, which depends on the order
        // in which pages are added.
        return getChildFragmentManager().findFragmentByTag(pagerAdapter.getFragmentTag(tabPager.getId(), position));
    }

    public void refreshThumbnails() {
        // Runs only while attached, because it uses the child fragment manager.
        if (!isAdded()) {
            return;
        }
        Fragment fragment = getChildFragmentManager().findFragmentByTag(pagerAdapter.getFragmentTag(tabPager.getId(), 0));
        if (fragment instanceof BrowserPage) {
            ((BrowserPage) fragment).refreshThumbnails();
        }
        fragment = getChildFragmentManager().findFragmentByTag(pagerAdapter.getFragmentTag(tabPager.getId(), 1));
        if (fragment instanceof BrowserPage) {
            ((BrowserPage) fragment).refreshThumbnails();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tab_manager;
    }

    @Override
    protected void onViewCreated(View view, LayoutInflater inflater, Bundle savedInstanceState) {
        // Both states are read from the shared singletons before any view is built, because
        // updateSecretMode below depends on them.
        secretModeType = SecretModeManager.getInstance().getMode();
        secretModeOn = ScreenshotPolicy.getInstance().isEnabled();
        // Called before the pager is built, so the home and error snapshots are captured as they
        // are on entry.
        saveThumbnails();

        view.findViewById(R.id.close_all).setOnClickListener(this);

        animationTopGap = view.findViewById(R.id.animation_top_gap);
        actionBarMarginTop = view.findViewById(R.id.action_bar_margin_top);
        toolbar = view.findViewById(R.id.tab_manager_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing from the navigation button asks for a reload, so tabs may be kept
                // depending on the current page's privacy type.
                close(true);
            }
        });
        toolbar.inflateMenu(R.menu.tab_manager_menu);
        toolbar.setOnMenuItemClickListener(this);

        secretModeIcon = view.findViewById(R.id.secret_mode_icon);
        secretModeIcon.setOnClickListener(this);

        addIcon = view.findViewById(R.id.add);
        addIcon.setOnClickListener(this);

        bottomBar = view.findViewById(R.id.bottom_bar);
        tabPager = view.findViewById(R.id.tab_pager);

        // The order fixes the positions: 0 is the regular page and 1 is the trackless page.
        // Handler message 0 must rebuild the pages in the same order.
        fragments = new ArrayList<>();
        fragments.add(new TabFragment());
        fragments.add(new TracklessTabFragment());
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), fragments, null);
        tabPager.setAdapter(pagerAdapter);
        // Swiping is off, so the page changes only through setCurrentItem in updateSecretMode.
        tabPager.setCanScroll(false);
        updateSecretMode();
        animateBarsOut();
        // The preference defaults to true and is cleared right after the dialog is shown, so this
        // automatic dialog appears only once.
        if (AppPrefs.getInstance().getBoolean("key_tab_view_as_dialog", true)) {
            viewAsDialog = new ViewModeDialog(activity, new ViewModeDialog.ViewModeListener() {
                @Override
                public void onConfirm() {
                    refreshThumbnails();
                }
            });
            viewAsDialog.show();
            AppPrefs.getInstance().putBoolean("key_tab_view_as_dialog", false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Both the guide and the settings screen are started with code 500. Only an OK result
            // carries a bundle to restore.
            case 500:
                if (resultCode == Activity.RESULT_OK) {
                    restoreSecretState(data.getBundleExtra("key_secret_mode_setting"));
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.secret_mode_icon:
                // Any tap on the secret icon cancels a pending auto-close first.
                handler.removeMessages(1);
                BrowserPage page = (BrowserPage) getTabFragment(tabPager.getCurrentItem());
                // If the current page reports it isn't ready to switch, the tap is ignored.
                if (page != null && !page.isReadyToSwitch()) {
                    return;
                }
                switch (secretModeType) {
                    case 0:
                        startActivityForResult(new Intent(activity, SecretGuideActivity.class), 500);
                        break;
                    case 1:
                        secretModeOn = !secretModeOn;
                        // Writes the new state to the screenshot policy before updateSecretMode,
                        // which reads that policy for its colors.
                        ScreenshotPolicy.getInstance().setEnabled(secretModeOn);
                        updateSecretMode();
                        // The page is fetched again because updateSecretMode may have moved the
                        // pager to the other position.
                        page = (BrowserPage) getTabFragment(tabPager.getCurrentItem());
                        if (page == null) {
                            return;
                        }
                        page.refreshSecretState();
                        break;
                    case 2:
                        if (!secretModeOn) {
                            // The dialog is created once and reused, but its listener is replaced
                            // on every tap.
                            if (null == secretDialog) {
                                secretDialog = new VerifyPasswordDialog(activity);
                            }
                            secretDialog.setVerifyListener(new VerifyPasswordDialog.VerifyListener() {

                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onVerified() {
                                    secretModeOn = true;
                                    ScreenshotPolicy.getInstance().setEnabled(secretModeOn);
                                    updateSecretMode();
                                    BrowserPage page = (BrowserPage) getTabFragment(tabPager.getCurrentItem());
                                    if (page != null) {
                                        page.refreshSecretState();
                                    }
                                }
                            });
                            secretDialog.show();
                        } else {
                            // Turning secret mode off with type 2 needs no password.
                            secretModeOn = false;
                            ScreenshotPolicy.getInstance().setEnabled(secretModeOn);
                            updateSecretMode();
                            page = (BrowserPage) getTabFragment(tabPager.getCurrentItem());
                            if (page == null) {
                                return;
                            }
                            page.refreshSecretState();
                        }
                        break;
                }
                break;
            case R.id.add:
                handler.removeMessages(1);
                // The add happens only after the check passes. The 100 ms delayed message 2 turns
                // secret mode off, adds a tab and closes.
                ConfirmDialogs.runAfterCheck(activity, true, new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessageDelayed(2, 100);
                    }
                });
                break;
            case R.id.close_all:
                AlertDialogHelper.CustomAlertDialogParams params = BrowserUtils.createThemedDialog(activity);
                params.title = activity.getString(R.string.close_tab);
                params.message = activity.getString(R.string.close_all_tabs);
                params.negativeText = activity.getString(R.string.cancel);
                params.positiveText = activity.getString(R.string.confirm);
                params.positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears and closes only if still attached. The dialog is dismissed either
                        // way.
                        if (getContext() != null) {
                            BrowserController.getInstance().clearAllTabs();
                            close(false);
                        }
                        dialog.dismiss();
                    }
                };
                // The dialog is kept in a field so that close and configuration changes can reach
                // it.
                closeAllDialog = new AlertDialogHelper(activity, params);
                closeAllDialog.show();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // A pending rebuild or auto-close dies with the screen; the close after adding a tab still
        // adds the tab the user asked for.
        handler.removeMessages(0);
        handler.removeMessages(1);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != pagerAdapter && null != fragments) {
            // The pages are dropped at once and rebuilt 300 ms later by message 0. Removing
            // earlier 0 messages first means several quick changes lead to only one rebuild.
            fragments.clear();
            pagerAdapter.setFragments(fragments, true);
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 300);
        }
        if (null != secretDialog) {
            secretDialog.refresh();
        }
        if (null != viewAsDialog) {
            viewAsDialog.updateWindowLayout(newConfig);
        }
        if (null != closeAllDialog) {
            closeAllDialog.updateLayout(newConfig);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.secret_mode_settings) {
            // Uses the same request code as the guide, so the result is handled by the same branch
            // of onActivityResult.
            startActivityForResult(new Intent(activity, SecretSettingActivity.class), 500);
        } else if (item.getItemId() == R.id.view_as) {
            // A new dialog replaces the stored one on each choice, so configuration changes only
            // reach the latest dialog.
            viewAsDialog = new ViewModeDialog(activity, new ViewModeDialog.ViewModeListener() {
                @Override
                public void onConfirm() {
                    refreshThumbnails();
                }
            });
            viewAsDialog.show();
        }
        // Returning false leaves the item unconsumed.
        return false;
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        if (null != secretDialog) {
            secretDialog.applyTheme();
        }
        ThemeManager.getInstance().applyToolbarTheme(toolbar, ThemeManager.getInstance().getIconColor());
        tintIcon(addIcon, ThemeManager.getInstance().getIconColor());
        // Every bar area gets the same color as the status bar set below.
        applyBarBackground(actionBarMarginTop);
        applyBarBackground(animationTopGap);
        applyBarBackground(toolbar);
        applyBarBackground(tabPager);
        applyBarBackground(bottomBar);
        final int color;
        if (ScreenshotPolicy.getInstance().isEnabled()) {
            color = 0xFF27253B;
        } else {
            color = ThemeManager.getInstance().isNightMode() ? 0xFF242527 : 0xFF504F50;
        }
        WindowStyler.setStatusBarColor(activity, color, false);
    }

    public static class TabHandler extends Handler {
        private final WeakReference<TabManagerFragment> fragmentRef;

        TabHandler(TabManagerFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // After the fragment has been collected, queued messages are ignored.
            final TabManagerFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    // Rebuilds both pages in the same order as onViewCreated, so positional casts
                    // stay valid.
                    fragment.fragments.clear();
                    fragment.fragments.add(new TabFragment());
                    fragment.fragments.add(new TracklessTabFragment());
                    fragment.pagerAdapter.setFragments(fragment.fragments, true);
                    break;
                case 1:
                    BrowserController.getInstance().setSecretMode(false);
                    // The auto-close scheduled by updateSecretMode: leaves secret mode, then
                    // closes without a reload, which clears tabs.
                    fragment.close(false);
                    break;
                case 2:
                    try {
                        BrowserController.getInstance().setSecretMode(false);
                        // A failure while adding is printed and swallowed, and then close is
                        // skipped.
                        BrowserController.getInstance().addNewTab(false);
                        fragment.close(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

}
