/*
 * Wires the main activity's bottom navigation buttons to browser actions and screens, and tints
 * the back and forward arrows for their enabled and disabled states. Clicks route through
 * BrowserController or start the bookmark and tab manager screens; a long press on the tabs button
 * adds a tab and plays a rising animation on a separate view. The newest menu dialog is kept so
 * configuration, full-screen and secret state changes can be forwarded to it.
 */
package app.browser.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;

import anim.AddAnimationInterpolator;

import app.dialog.MainMenuDialog;

import com.prisario.browser.activity.BookmarkActivity;
import com.prisario.browser.activity.MainActivity;
import com.prisario.browser.activity.TabManagerActivity;

import theme.ThemeManager;
import util.ThemeColors;

import privacy.explorer.fast.safe.browser.R;

public class NavigationBarController implements View.OnClickListener, View.OnLongClickListener {

    private final MainActivity activity;
    private ImageView backButton;
    private ImageView forwardButton;
    private View addAnimationView;
    /**
     * Built on first use and reused, so repeated long presses restart one animator instead of
     * stacking several.
     */
    private ValueAnimator animator;
    private MainMenuDialog menuPopup;

    public NavigationBarController(MainActivity activity) {
        this.activity = activity;
        bindViews();
    }

    private void bindViews() {
        backButton = activity.findViewById(R.id.navigation_back);
        forwardButton = activity.findViewById(R.id.navigation_forward);
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        activity.findViewById(R.id.navigation_home).setOnClickListener(this);
        activity.findViewById(R.id.navigation_bookmark).setOnClickListener(this);
        activity.findViewById(R.id.navigation_tabs).setOnClickListener(this);
        addAnimationView = activity.findViewById(R.id.add_animation);
        activity.findViewById(R.id.navigation_tabs).setOnLongClickListener(this);
        activity.findViewById(R.id.navigation_menu).setOnClickListener(this);
    }

    private void openTabManager() {
        TabManagerActivity.start(activity);
    }

    private void playAddAnimation() {
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0, 1.0f);
            animator.setDuration(1000);
            animator.setInterpolator(new AddAnimationInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alpha = (float) animation.getAnimatedValue();
                    addAnimationView.setAlpha(alpha);
                    // The animated value drives both alpha and an upward shift by the view's
                    // height: a 40 px view at value 0.5 is half transparent and raised 20 px.
                    addAnimationView.setTranslationY(-(addAnimationView.getHeight() * alpha));
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Start and both finish paths reset alpha and offset so each run begins from
                    // rest.
                    addAnimationView.setVisibility(View.VISIBLE);
                    addAnimationView.setAlpha(0);
                    addAnimationView.setTranslationY(0);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    addAnimationView.setVisibility(View.GONE);
                    addAnimationView.setAlpha(0);
                    addAnimationView.setTranslationY(0);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    addAnimationView.setVisibility(View.GONE);
                    addAnimationView.setAlpha(0);
                    addAnimationView.setTranslationY(0);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        } else {
            // Cancelling a running animation calls onAnimationCancel and onAnimationEnd, which
            // hide and reset the view before start shows it again from its resting place.
            animator.cancel();
        }
        animator.start();
    }

    public void applyConfiguration(Configuration newConfig) {
        if (menuPopup != null) {
            menuPopup.onConfigurationChanged(newConfig);
        }
    }

    public void setNavigationEnabled(boolean canGoBack, boolean canGoForward) {
        // Disabled buttons pick up the dimmed color from the tint list set in updateTint.
        backButton.setEnabled(canGoBack);
        forwardButton.setEnabled(canGoForward);
    }

    public void updateTint() {
        int normalColor = ThemeManager.getInstance().getAccentColor();
        ThemeManager.getInstance().isNightMode();
        // theme color at reduced alpha for the dimmed state
        int disabledColor = 0x4DFFFFFF & normalColor;
        // States are matched in order, so the disabled entry must come before WILD_CARD, which
        // matches anything. The mask keeps the color bits and ANDs the alpha byte with 0x4D: an
        // accent of 0xFF2196F3 becomes 0x4D2196F3, about 30 percent opaque.
        ColorStateList colorState = new ColorStateList(new int[][]{ThemeColors.DISABLED, StateSet.WILD_CARD}, new int[]{disabledColor, normalColor});
        ImageViewCompat.setImageTintList(backButton, colorState);
        ImageViewCompat.setImageTintList(forwardButton, colorState);
    }

    /**
     * This and setMenuSecret do nothing until the menu has been opened at least once.
     */
    public void setMenuFullScreen(boolean fullScreen) {
        if (menuPopup != null) {
            menuPopup.setFullScreenState(fullScreen);
        }
    }

    public void setMenuSecret(boolean secret) {
        if (menuPopup != null) {
            menuPopup.setSecretState(secret);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navigation_back:
                BrowserController.getInstance().goBack();
                break;
            case R.id.navigation_forward:
                BrowserController.getInstance().goForward();
                break;
            case R.id.navigation_home:
                BrowserController.getInstance().goHome();
                break;
            case R.id.navigation_bookmark:
                BookmarkActivity.start(activity);
                break;
            case R.id.navigation_tabs:
                openTabManager();
                break;
            case R.id.navigation_menu:
                // Menu state is prepared before a new dialog is built; each press replaces the
                // stored dialog, so later forwarding reaches only the newest one.
                BrowserController.getInstance().prepareMenu();
                menuPopup = new MainMenuDialog(activity);
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.navigation_tabs) {
            // Returning true consumes the long press, so the ordinary click that opens the tab
            // manager does not also fire.
            BrowserController.getInstance().addNewTab(false);
            playAddAnimation();
            return true;
        } else {
            return false;
        }
    }
}
