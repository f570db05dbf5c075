/*
 * Shows the trackless tabs as a deck on the second page of the tab manager. It mirrors the regular
 * tab page, except that it keeps only tabs whose isTrackless is true and remembers its own last
 * tab. When the page is empty it shows an empty view with a 5-second countdown hint. The parent
 * cancels that countdown through cancelAutoNewTab when it clears tabs.
 */
package app.browser.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.webviewlib.CustomWebView;
import com.prisario.stackview.views.DeckChildView;

import app.browser.base.BrowserPage;
import app.browser.ui.BrowserController;
import security.ScreenshotPolicy;
import android.os.CountDownTimer;

import privacy.explorer.fast.safe.browser.R;

public class TracklessTabFragment extends BrowserPage {

    private TextView emptyHint;
    private View emptyView;
    private CountDownTimer autoNewTabTimer;

    private void updateEmptyView() {
        if (emptyView != null) {
            // The empty view is shown only when the deck has no items. It is rechecked on creation
            // and on each selection.
            emptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setSecretFlag() {
        // Turns the shared screenshot policy on. The parent reads the same flag as its secret-mode
        // state.
        ScreenshotPolicy.getInstance().setEnabled(true);
    }

    @Override
    public void loadTabs() {
        tabList.clear();
        for (int i = 0; i < BrowserController.getInstance().getTabCount(); i++) {
            final CustomWebView tab = BrowserController.getInstance().getTab(i);
            if (tab.isTrackless()) {
                tabList.add(tab);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tab_trackless;
    }

    @Override
    protected void onViewCreated(View view, LayoutInflater inflater, Bundle savedInstanceState) {
        super.onViewCreated(view, inflater, savedInstanceState);

        setupDeck();
        emptyView = view.findViewById(R.id.empty_view);
        emptyHint = view.findViewById(R.id.empty_hint);
        updateEmptyView();

        // Lasts 5000 ms, with a tick every 1000 ms. This matches the parent's 5000 ms auto-close,
        // and onFinish does nothing because the parent does the closing.
        autoNewTabTimer = new CountDownTimer(5000L, 1000L) {
            @Override
            @SuppressLint("StringFormatInvalid")
            public void onTick(long millisUntilFinished) {
                if (getContext() == null || emptyHint == null)
                    return;
                // The remaining time is rounded to whole seconds. For example, 4980 ms gives 4.98,
                // which shows as 5.
                emptyHint.setText(String.format(getString(R.string.x_second_auto_new_tab),
                        Math.round(millisUntilFinished / 1000f)));
            }

            @Override
            public void onFinish() {
            }

        };
    }

    @Override
    public boolean onSelected() {
        updateEmptyView();
        if (super.onSelected()) {
            if (autoNewTabTimer != null) {
                // Cancelling before starting restarts the countdown from the full 5 seconds on
                // each selection.
                autoNewTabTimer.cancel();
                autoNewTabTimer.start();
            }
        }
        return super.onSelected();
    }

    public void cancelAutoNewTab() {
        if (null != autoNewTabTimer) {
            autoNewTabTimer.cancel();
        }
    }

    @Override
    public void requestClose(boolean reloadPage) {
        final TabManagerFragment fragment = (TabManagerFragment) getParentFragment();
        if (fragment != null) {
            fragment.close(reloadPage);
        }
    }

    public void showLastTab() {
        if (tabHolder == null || deckView == null) {
            return;
        }
        // Tracks its own last tab, separate from the regular page's, and falls back to the newest
        // trackless tab.
        if (tabHolder.lastTracklessTab == null && !tabList.isEmpty()) {
            tabHolder.lastTracklessTab = tabList.get(tabList.size() - 1);
        }
        if (tabHolder.lastTracklessTab == null) {
            return;
        }
        tabHolder.selectTab(tabHolder.lastTracklessTab);
        DeckChildView taskView = deckView.getTaskViewMap().get(tabHolder.lastTracklessTab);
        scrollToTask(tabHolder.getSelection(), taskView);
    }
}
