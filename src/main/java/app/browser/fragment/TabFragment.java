/*
 * Shows the regular (non-trackless) tabs as a deck on the first page of the tab manager's pager.
 * loadTabs and refreshDeck both fill the inherited tabList with every controller tab whose
 * isTrackless is false, in controller order. showLastTab then selects a remembered tab and scrolls
 * the deck to it. requestClose passes closing up to the parent TabManagerFragment.
 */
package app.browser.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.android.webviewlib.CustomWebView;
import com.prisario.stackview.views.DeckChildView;

import app.browser.base.BrowserPage;
import app.browser.ui.BrowserController;
import security.ScreenshotPolicy;

import privacy.explorer.fast.safe.browser.R;

/**
 * Fragment for tabs.
 */
public class TabFragment extends BrowserPage {

    @Override
    public void setSecretFlag() {
        // Turns the shared screenshot policy off. The parent reads this same flag as its
        // secret-mode state and to choose bar colors.
        ScreenshotPolicy.getInstance().setEnabled(false);
    }

    @Override
    public void loadTabs() {
        tabList.clear();
        for (int i = 0; i < BrowserController.getInstance().getTabCount(); i++) {
            final CustomWebView tab = BrowserController.getInstance().getTab(i);
            if (!tab.isTrackless()) {
                tabList.add(tab);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tab;
    }

    @Override
    protected void onViewCreated(View view, LayoutInflater inflater, Bundle savedInstanceState) {
        super.onViewCreated(view, inflater, savedInstanceState);

        setupDeck();
    }

    @Override
    public void requestClose(boolean reloadPage) {
        // The parent is null once the fragment is detached, and then the request is dropped.
        final TabManagerFragment fragment = (TabManagerFragment) getParentFragment();
        if (fragment != null) {
            fragment.close(reloadPage);
        }
    }

    public void showLastTab() {
        if (tabHolder == null || deckView == null) {
            return;
        }
        // With no remembered tab, falls back to the newest regular tab, which is the last in
        // tabList. With an empty list, nothing is selected.
        if (tabHolder.lastTab == null && !tabList.isEmpty()) {
            tabHolder.lastTab = tabList.get(tabList.size() - 1);
        }
        if (tabHolder.lastTab == null) {
            return;
        }
        tabHolder.selectTab(tabHolder.lastTab);
        // Looks up the deck child drawn for the selected tab so the scroll can target it.
        DeckChildView taskView = deckView.getTaskViewMap().get(tabHolder.lastTab);
        scrollToTask(tabHolder.getSelection(), taskView);
    }

    public void refreshDeck() {
        if (deckView == null) {
            return;
        }
        // The updating flag is raised only while the list is rebuilt and the deck refreshes.
        deckView.updating = true;
        // Rebuilds the same regular-tab list as loadTabs before the deck redraws.
        tabList.clear();
        for (int i = 0; i < BrowserController.getInstance().getTabCount(); i++) {
            final CustomWebView tab = BrowserController.getInstance().getTab(i);
            if (!tab.isTrackless()) {
                tabList.add(tab);
            }
        }
        deckView.refresh();
        deckView.updating = false;
    }
}
