package app.browser.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.android.webviewlib.CustomWebView;
import com.android.webviewlib.TabManager;
import com.prisario.stackview.views.DeckChildView;
import com.prisario.stackview.views.DeckView;

import java.util.ArrayList;
import java.util.List;

import app.browser.ui.BrowserController;
import app.browser.util.AppPrefs;
import image.cache.ThumbnailCache;

import privacy.explorer.fast.safe.browser.R;

/**
 * Base of the tab decks of the tab switcher (normal and trackless). Shows the deck's tabs as
 * cards in the view mode of AppPrefs key_tab_view_as; a tapped card becomes the current tab and
 * closes the switcher, a closed card closes its tab.
 */
public abstract class BrowserPage extends ThemeBaseFragment implements DeckView.Callbacks {

    /**
     * View modes: 0 list, 1 stack, 2 grid.
     */
    public static final int DEFAULT_VIEW_MODE = 1;

    protected final List<CustomWebView> tabList = new ArrayList<>();
    protected TabSelection tabHolder;
    protected DeckView deckView;

    /**
     * Sets the secret (screenshot) flag this deck stands for.
     */
    public abstract void setSecretFlag();

    /**
     * Fills tabList with the deck's tabs from BrowserController.
     */
    public abstract void loadTabs();

    public abstract void requestClose(boolean reloadPage);

    @Override
    protected void onViewCreated(View view, LayoutInflater inflater, Bundle savedInstanceState) {
        deckView = view.findViewById(R.id.deck_view);
    }

    /**
     * Loads the tabs into the deck, marks the current tab and starts loading missing thumbnails.
     */
    protected void setupDeck() {
        loadTabs();
        tabHolder = new TabSelection();
        deckView.setCallbacks(this);
        deckView.setViewMode(getViewMode());
        deckView.setTasks(tabList);
        deckView.refresh();
        CustomWebView current = BrowserController.getInstance().getCurrentWebView();
        if (current != null && tabList.contains(current)) {
            scrollToTask(tabList.indexOf(current), deckView.getTaskViewMap().get(current));
        }
        for (CustomWebView tab : tabList) {
            if (ThumbnailCache.getInstance().getThumbnailFor(tab) == null) {
                ThumbnailCache.getInstance().loadThumbnail(this, tab, true);
            }
        }
    }

    private int getViewMode() {
        return AppPrefs.getInstance().getInt("key_tab_view_as", DEFAULT_VIEW_MODE);
    }

    /**
     * Marks the card and scrolls the deck to it (by the card, or by its index when no card is
     * given).
     */
    public void scrollToTask(int index, DeckChildView taskView) {
        if (deckView == null) {
            return;
        }
        deckView.setCurrentTask(taskView);
        if (taskView != null) {
            index = tabList.indexOf(taskView.getTask());
        }
        deckView.scrollToTask(index);
    }

    public int getItemCount() {
        return tabList.size();
    }

    /**
     * Called when the deck is shown: reloads its tabs. Returns true when the deck is empty.
     */
    public boolean onSelected() {
        loadTabs();
        if (deckView != null) {
            deckView.refresh();
        }
        return getItemCount() == 0;
    }

    /**
     * Called after the secret mode changed while this deck is shown.
     */
    public void refreshSecretState() {
        setSecretFlag();
        refreshThumbnails();
    }

    /**
     * Binds the cards again with their cached thumbnails, in the view mode now chosen.
     */
    public void refreshThumbnails() {
        if (deckView == null) {
            return;
        }
        deckView.setViewMode(getViewMode());
        deckView.refreshThumbnails();
    }

    /**
     * 0: the browser holds no tab at all; 1: it holds tabs. On back, the switcher clears the
     * blank tabs only for 0 (and 2).
     */
    public int getPrivacyType() {
        return BrowserController.getInstance().getTabCount() == 0 ? 0 : 1;
    }

    /**
     * False while the deck is being rebuilt or a card flies out.
     */
    public boolean isReadyToSwitch() {
        return deckView == null || !deckView.updating;
    }

    @Override
    public void onTaskClick(CustomWebView task) {
        tabHolder.selectTab(task);
        requestClose(true);
    }

    /**
     * Closes the tab. When the deck is left empty the switcher closes on a normal tab, as the
     * empty trackless deck does after its countdown.
     */
    @Override
    public void onTaskDismissed(CustomWebView task) {
        BrowserController.getInstance().closeTab(task);
        if (task == tabHolder.lastTab) {
            tabHolder.lastTab = null;
        }
        if (task == tabHolder.lastTracklessTab) {
            tabHolder.lastTracklessTab = null;
        }
        loadTabs();
        deckView.refresh();
        if (tabList.isEmpty()) {
            BrowserController.getInstance().setSecretMode(false);
            requestClose(false);
            return;
        }
        CustomWebView current = BrowserController.getInstance().getCurrentWebView();
        deckView.setCurrentTask(deckView.getTaskViewMap().get(current));
    }

    /**
     * The deck's memory of the last normal and trackless tab (seeded from the browser's
     * TabManager); selecting a tab makes it the browser's current tab.
     */
    public class TabSelection {
        public CustomWebView lastTab;
        public CustomWebView lastTracklessTab;

        TabSelection() {
            TabManager manager = BrowserController.getInstance().getTabManager();
            if (manager != null) {
                lastTab = manager.lastTab;
                lastTracklessTab = manager.lastTracklessTab;
            }
        }

        public void selectTab(CustomWebView tab) {
            BrowserController.getInstance().switchTab(tab);
            if (tab.isTrackless()) {
                lastTracklessTab = tab;
            } else {
                lastTab = tab;
            }
        }

        /**
         * Index of the browser's current tab in this deck, -1 when it is not in it.
         */
        public int getSelection() {
            return tabList.indexOf(BrowserController.getInstance().getCurrentWebView());
        }
    }
}
