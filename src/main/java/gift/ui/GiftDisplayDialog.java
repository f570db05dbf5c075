/*
 * Shows a gift view in a dialog that is 90% of the screen wide, and rebuilds that view for
 * portrait or landscape whenever the container reports a configuration change. A static instance
 * tracks the current dialog. showGift sets it, onShow sets it only when it is empty, and onDismiss
 * clears it only while it still points at that dialog. dismissCurrent closes the tracked dialog
 * from outside. The caller's callback goes through runDismissCallback, which nulls it after
 * running, so dismissCurrent followed by onDismiss runs it once. showGift runs the callback
 * directly when creating or showing fails.
 */
package gift.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.prisario.appwall.GiftEntity;
import com.lb.library.configuration.ConfigurationFrameLayout;

import analytics.Analytics;
import config.ConfigurationListener;
import counter.GiftCounter;
import giftview.GiftFactory;
import giftview.GiftView;
import common.LogUtils;
import theme.ThemeManager;
import common.DisplayUtils;

public class GiftDisplayDialog extends Dialog implements
        DialogInterface.OnDismissListener,
        ConfigurationListener,
        DialogInterface.OnShowListener {

    private final GiftView giftView;
    private final ConfigurationFrameLayout container;
    private Runnable dismissCallback;
    /**
     * Static, so it outlives the Context that created it; it is cleared in onDismiss, in
     * dismissCurrent, and when showGift fails.
     */
    private static GiftDisplayDialog instance;

    public GiftDisplayDialog(Context context, GiftView giftView, Runnable dismissCallback) {
        super(context, android.R.style.Theme_Holo_Dialog_NoActionBar);
        this.dismissCallback = dismissCallback;
        this.giftView = giftView;

        container = new ConfigurationFrameLayout(context);
        container.setOnConfigurationChangeListener(this);
        // container must already exist here because onConfigurationChanged calls removeAllViews on
        // it; the call fills the layout with the first gift view before setContentView.
        onConfigurationChanged(context.getResources().getConfiguration());

        setContentView(container);
        setOnDismissListener(this);
        setOnShowListener(this);

        GiftCounter.update(context, 0, 0);
    }

    public static void dismissCurrent() {
        if (instance != null) {
            // The callback runs before dismiss, so it still runs if dismiss throws; the later
            // onDismiss finds it already null.
            instance.runDismissCallback();
            try {
                instance.dismiss();
                // Reached only when dismiss does not throw; onDismiss also clears the instance.
                instance = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void runDismissCallback() {
        if (dismissCallback != null) {
            dismissCallback.run();
            dismissCallback = null;
        }
    }

    public static boolean isDialogShowing() {
        try {
            // If isShowing throws, the catch reports the dialog as not showing.
            return instance != null ? instance.isShowing() : false;
        } catch (Exception e) {
            return false;
        }
    }

    private void applyWindowStyle(Window w) {
        WindowManager.LayoutParams lp = w.getAttributes();
        // The width comes from the current screen width, and the height wraps the gift view;
        // dimAmount 0.5 half-darkens what lies behind the dialog.
        lp.width = DisplayUtils.widthPercent(getContext(), 0.9f);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.horizontalMargin = 0.0f;

        lp.dimAmount = 0.5f;
        w.setAttributes(lp);

        w.setBackgroundDrawableResource(ThemeManager.getInstance().getDialogBackground());
    }

    public static void showForEntity(Context context, GiftEntity gift, Runnable dismissCallback) {
        // Builds the view for the entity with GiftFactory, then follows the same path as showGift.
        GiftView giftView = GiftFactory.create(context, gift);
        showGift(context, giftView, dismissCallback);
    }

    public static void showGift(Context context, GiftView giftView, Runnable dismissCallback) {

        // With a null context nothing is shown and the callback never runs.
        if (context != null) {
            GiftDisplayDialog dialog = null;
            try {
                // The instance is set before show(). If construction or show throws, the failed
                // dialog is dropped and the callback runs at once so the caller is not left waiting
                // for a dismiss.
                instance = dialog = new GiftDisplayDialog(context, giftView, dismissCallback);
                instance.show();
                // Counted only when show did not throw.
                Analytics.recordShow(1);
            } catch (Exception e) {
                LogUtils.d("GiftDisplayDialog", e);
                // If the constructor threw, dialog stays null and instance keeps any earlier
                // dialog, so that dialog stays tracked; if show threw, the failed dialog is the
                // instance and is cleared.
                if (instance == dialog) {
                    instance = null;
                }
                if (dismissCallback != null) {
                    dismissCallback.run();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Guards the call made from the constructor and any call made after the window is gone.
        if (getWindow() == null) {
            return;
        }

        // The old child is removed first so the container holds just the view built for the new
        // orientation.
        container.removeAllViews();
        View v = giftView.createView(DisplayUtils.isLandscape(newConfig));
        container.addView(v, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        );

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // Rotation changes the screen width, so the 0.9 ratio is recomputed from the new
            // configuration.
            lp.width = DisplayUtils.getConfigWidthByRatio(getContext(), newConfig, 0.9f);
            window.setAttributes(lp);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Analytics.onDialogDismiss();

        // Clears the static reference when it is this dialog, so isDialogShowing reports false and
        // the dismissed dialog is no longer held; a newer dialog stays tracked.
        if (instance == this) {
            instance = null;
        }
        runDismissCallback();
    }

    @Override
    public void onShow(DialogInterface dialog) {
        Analytics.onDialogShow();

        // A dialog shown while another is tracked leaves the existing instance in place.
        if (instance == null) {
            instance = this;
        }
    }

    @Override
    public void show() {
        // The window style is applied after super.show, so the width and dim are set on the window
        // that is now shown.
        super.show();
        if (getWindow() != null) {
            applyWindowStyle(getWindow());
        }
    }
}
