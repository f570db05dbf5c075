/*
 * Drives the browser's home page: a grid RecyclerView backed by HomeAdapter, filled with home
 * pages read from BrowserDatabase on a background task and handed back through TaskScheduler.
 * attach adds the view, reloads data and schedules message 101, which calls maybeShowAd; detach
 * cancels that message. Search and new-tab requests first switch the activity with switchPage(-1),
 * then post delayed messages 100 and 102 to the static MessageHandler, which performs the load
 * about 100 ms later. onPause and onResume toggle the active flag that maybeShowAd requires
 * together with attachment.
 */
package app.browser.views;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.browser.adapter.HomeAdapter;

import com.prisario.appwall.GiftEntity;
import com.prisario.browser.activity.MainActivity;
import com.prisario.browser.manager.CatchExceptionLayoutManager;

import app.dialog.VerifyPasswordDialog;

import recycler.BaseViewHolder;
import recycler.ItemClickListener;

import model.HomeItem;

import app.browser.util.ItemTouchCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.browser.ui.BrowserController;

import collection.CollectionUtil;
import common.DisplayUtils;
import common.LogUtils;
import util.TaskScheduler;
import common.ToastUtils;

import app.browser.util.BrowserUtils;

import security.ScreenshotPolicy;

import task.BackgroundTask;

import browser.database.BrowserDatabase;

import config.DefaultSettings;

import prefs.AppPreferences;

import common.ConfirmDialogs;

import weather.WeatherManager;

import app.browser.util.AppPrefs;
import app.browser.util.UnitConverter;
import app.weather.WeatherDatabase;
import app.weather.WeatherPrefs;
import app.weather.model.WeatherInfo;
import com.prisario.browser.activity.UnitSettingActivity;
import forecast.WeatherUtils;

import privacy.explorer.fast.safe.browser.R;

public class HomePageView implements ItemClickListener {

    public final MainActivity activity;
    /**
     * Read by openSearch. It is reset to empty after a message-driven load or new-tab open
     * completes.
     */
    public String searchText = ""; // 搜索关键字
    public List<String> history = new ArrayList<>();
    /**
     * The item whose image URL applyPendingItem fills in, saves and then clears. While it is null,
     * that call does nothing.
     */
    public HomeItem pendingItem;
    public HomeAdapter adapter;
    /**
     * When set, refreshLayout asks it to refresh.
     */
    public VerifyPasswordDialog passwordDialog;

    /**
     * True between onResume and onPause. It gates maybeShowAd.
     */
    private boolean active;
    /**
     * Updated only when a tap on a type-4 tile is accepted, so it debounces that tile.
     */
    private long lastClickTime = 0; // 上次点击时间
    private CatchExceptionLayoutManager layoutManager;

    private final ViewGroup container; // 页面容器
    private final View homeView; // 主页视图
    private final RecyclerView recyclerView; // 列表

    @SuppressLint("InflateParams")
    public HomePageView(MainActivity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;

        homeView = activity.getLayoutInflater().inflate(
            R.layout.page_display_home, null);
        recyclerView = homeView
            .findViewById(R.id.home_item_layout);
        adapter = new HomeAdapter(activity);
        adapter.setListener(this);
        // The first flag starts at 1, the same value updateWeather passes when weather display is
        // on.
        adapter.setTypeState(1, 1);

        // updateSpanCount must run before setLayoutManager because it creates layoutManager on its
        // first call. Before that call the field is null.
        resetLayout();
        updateSpanCount();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // 添加拖动效果
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
            new ItemTouchCallback(adapter, true));
        itemTouchHelper.attachToRecyclerView(recyclerView);

        notifyAdapter();
    }

    /**
     * 更新数据
     */
    private void updateItems(final List<HomeItem> data) {
        // Items reach the adapter through TaskScheduler, not directly from the background thread
        // that calls this.
        TaskScheduler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.setItems(data);
                }
            }
        });
    }

    @Override
    public void onItemClick(BaseViewHolder holder, int position) {
        // View types: 1 opens the store page of the first gift entry, 2 opens weather, 3 loads a
        // saved page, and 4 offers to add a page.
        switch (adapter.getItemViewType(position)) {
            case 1: { // 跳转应用市场
                List<GiftEntity> gifts = activity.giftList;
                if (gifts != null && gifts.size() != 0) {
                    String packageName = gifts.get(0).getPackageName();
                    // Does nothing when the gift list is null or empty. Only the first entry's
                    // package name is used.
                    String marketUrl = "https://play.google.com/store/apps/details?id=" + packageName;
                    Uri uri = Uri.parse(marketUrl);
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(marketIntent);
                }
                break;
            }
            case 2: {
                WeatherManager.getInstance().open(activity);
                break;
            }
            case 4: { // 防止重复点击
                // Example: a second tap 600 ms after an accepted one is ignored because 600 > 1000
                // is false. A tap 1200 ms later passes and resets the timestamp.
                if (System.currentTimeMillis() - lastClickTime > 1000) {
                    lastClickTime = System.currentTimeMillis();
                    ConfirmDialogs.runAfterCheck(activity, true, new Runnable() {
                        @Override
                        public
                        void run() {
                            BrowserUtils.showAddHomePageDialog(activity, HomePageView.this);
                        }
                    });
                }
                break;
            }
            case 3: { // 打开页面
                // The item is looked up by position when the runnable runs, not when the tap
                // happens.
                ConfirmDialogs.runAfterCheck(activity, true, new Runnable() {
                    @Override
                    public
                    void run() {
                        activity.loadUrl(adapter.getItem(position).getUrl(), false);
                    }
                });
                break;
            }
        }
    }

    @Override
    public boolean onItemLongClick(BaseViewHolder holder, int position) {
        // Only saved-page tiles (type 3) have a long-press menu. Any other type returns false, so
        // the long press is not consumed.
        switch (adapter.getItemViewType(position)) {
            case 3: {
                BrowserUtils.showHomeItemMenu(this,
                    (HomeAdapter.PageHolder) holder, position);
                return true;
            }
        }
        return false;
    }

    public void attach() {
        LogUtils.log("HomePageDiaplay", "attach()");
        // Acts only while detached. Each attach reloads items from the database and schedules
        // message 101 after 200 ms so that maybeShowAd runs.
        if (homeView.getParent() == null) {
            container.addView(homeView);
            homeView.setVisibility(View.VISIBLE);
            loadData();
            scheduleRefresh(200L);
        }
    }

    public void detach() {
        LogUtils.log("HomePageDiaplay", "detach()");
        if (homeView.getParent() != null) {
            homeView.setVisibility(View.INVISIBLE);
            container.removeView(homeView);
            // Dropping a pending 101 keeps maybeShowAd from firing for a page that was just
            // detached.
            handler.removeMessages(101);
            ConfirmDialogs.release(true);
        }
    }

    public Bitmap captureBitmap() {
        recyclerView.setDrawingCacheEnabled(true);
        Bitmap viewBitmap = recyclerView.getDrawingCache();
        Bitmap copiedBitmap = null;
        // Copied before the cache is destroyed, for the same reason as in the error page. The
        // result is null if no cache bitmap exists.
        if (viewBitmap != null && !viewBitmap.isRecycled()) {
            copiedBitmap = viewBitmap.copy(viewBitmap.getConfig(), false);
        }
        recyclerView.setDrawingCacheEnabled(false);
        recyclerView.destroyDrawingCache();
        return copiedBitmap;
    }

    public void updateSpanCount() {
        int spanCount;
        // Columns: tablet landscape 6, tablet portrait 5, phone landscape 5, phone portrait 4.
        if (BrowserUtils.isTabletScreen(activity)) {
            spanCount = DisplayUtils.isLandscape(activity) ? 6 : 5;
        } else {
            spanCount = DisplayUtils.isLandscape(activity) ? 5 : 4;
        }
        // The first call builds the manager. Later calls, such as those from refreshLayout, only
        // change the span count on the existing manager.
        if (layoutManager == null) {
            layoutManager = new CatchExceptionLayoutManager(activity, spanCount);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Every item takes one column, so a row holds exactly spanCount tiles.
                    return 1;
                }
            });
        } else {
            layoutManager.setSpanCount(spanCount);
        }
    }

    public void resetLayout() {
        adapter.refreshType(1);
    }

    public boolean isAttached() {
        return homeView.getParent() != null;
    }

    public boolean isShown() {
        // Same as isAttached. View visibility is not consulted.
        return isAttached();
    }

    public void loadData() {
        // The database read runs off the calling thread. updateItems then passes the list on
        // through TaskScheduler.
        BackgroundTask.execute(new Runnable() {
            @Override
            public void run() {
                List<HomeItem> data = BrowserDatabase.getInstance()
                    .getHomePages();
                updateItems(data);
            }
        });
    }

    public void notifyDataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void applyPendingItem(String url) {
        if (pendingItem == null) {
            return;
        }
        // Order: the image URL is stored, the row is updated in the database, the adapter row is
        // refreshed, and only then is the field cleared.
        pendingItem.setImageUrl(url);
        BrowserDatabase.getInstance().updateHomePage(pendingItem);
        adapter.updateItem(pendingItem);
        pendingItem = null;
    }

    public void refreshLayout() {
        updateSpanCount();
        if (passwordDialog != null) {
            passwordDialog.refresh();
        }
    }

    public void onPause() {
        active = false;
    }

    public void onResume() {
        active = true;
        maybeShowAd();
        updateWeather();
    }

    /**
     * Shows the weather tile (the header) with the saved city's current weather while
     * "key_show_weather_information" is on, and hides it when off.
     */
    public void updateWeather() {
        boolean show = AppPrefs.getInstance().getBoolean("key_show_weather_information", true);
        WeatherInfo info = show ? WeatherDatabase.getInstance().getCurrentWeather() : null;
        String text = null;
        String temperature = null;
        // With no saved weather, an empty "tempC", or weather turned off, both text and
        // temperature stay null and the header is fed nulls.
        if (info != null && !TextUtils.isEmpty(info.get("tempC"))) {
            try {
                // If "weatherCode" is not numeric, the description stays null while the
                // temperature is still formatted below.
                text = WeatherUtils.getDescription(activity, Integer.parseInt(info.get("weatherCode")));
            } catch (NumberFormatException ignore) {
            }
            String[] units = UnitSettingActivity.TEMPERATURE_UNITS;
            // The modulo keeps a stored unit index inside the array. For example, with two units a
            // stored 3 selects index 1.
            temperature = UnitConverter.formatTemperature(info.get("tempC"),
                units[WeatherPrefs.getInstance().getInt("temperature_unit", 0) % units.length], false);
        }
        adapter.setWeather(text, temperature);
        // The first flag is 1 when weather is shown and 0 when hidden, which is how the header is
        // toggled.
        adapter.setTypeState(show ? 1 : 0, 1);
    }

    public void notifyAdapter() {
        adapter.notifyDataSetChanged();
    }

    public void openSearch(boolean isPrivate) {
        if (!TextUtils.isEmpty(searchText)) {
            loadUrlDelayed(isPrivate, searchText);
        }
    }

    public void loadUrlDelayed(boolean useIncognito, String query) {
        // Unlike openNewTab, this sets ScreenshotPolicy to match the flag in both directions.
        if (ScreenshotPolicy.getInstance().isEnabled() != useIncognito) {
            ScreenshotPolicy.getInstance().setEnabled(useIncognito);
        }
        BrowserController.getInstance().setEditing(false);
        activity.switchPage(-1);
        Message message = handler.obtainMessage();
        message.what = 100;
        message.obj = query;
        // Any pending search is replaced, so only the last query within 100 ms is loaded.
        handler.removeMessages(100);
        handler.sendMessageDelayed(message, 100);
    }

    public void openNewTab(boolean useIncognito, String url) {
        // Only an incognito request turns the policy on; a normal one keeps secret mode as it is.
        if (useIncognito && !ScreenshotPolicy.getInstance().isEnabled()) {
            ScreenshotPolicy.getInstance().setEnabled(true);
        }
        ToastUtils.show(activity,
            R.string.new_tab_opened);
        BrowserController.getInstance().finishEditing(false, true);
        activity.switchPage(-1);

        Message message = handler.obtainMessage();
        message.what = 102;
        message.obj = url;
        // Message fields carry only ints, so the incognito flag travels as 1 or 0 and is decoded
        // in case 102.
        message.arg1 = useIncognito ? 1 : 0;
        handler.removeMessages(102);
        handler.sendMessageDelayed(message, 100);
    }

    /**
     * Instance initializers run before the constructor body, so the handler exists as soon as the
     * page is built. It binds to the Looper of the constructing thread.
     */
    private final MessageHandler handler = new MessageHandler(this);

    public void openUrls(List<String> urls, boolean useIncognito) {
        // An empty list changes nothing. Otherwise the policy is matched to the flag and each URL
        // is opened in order.
        if (CollectionUtil.size(urls) > 0) {
            if (ScreenshotPolicy.getInstance().isEnabled() != useIncognito) {
                ScreenshotPolicy.getInstance().setEnabled(useIncognito);
            }
            for (String url : urls) {
                BrowserController.getInstance().openUrl(url, true, useIncognito);
            }

            // The caller's list is emptied after opening, so it must be mutable.
            urls.clear();
        }
    }

    public void updateTextSize() {
        int textSize = DefaultSettings.getInstance().getConfig().textSize;
        // The stored preference overrides the default percentage. For example, 120 becomes a scale
        // of 1.2f.
        textSize = AppPreferences.getInstance().getInt(
            "prisario_text_size_change", textSize);
        applyTextScale(textSize / 100.0f);
    }

    public void applyTextScale(float ratio) {
        // Only holders currently laid out receive the scale. An empty list returns at once.
        if (this.recyclerView == null
            || this.recyclerView.getChildCount() <= 0) {
            return;
        }
        View childView = null;
        RecyclerView.ViewHolder holder = null;
        for (int i = 0; i < this.recyclerView.getChildCount(); i++) {
            childView = this.recyclerView.getChildAt(i);
            if (childView == null) {
                continue;
            }
            holder = this.recyclerView.getChildViewHolder(childView);
            if (holder instanceof HomeAdapter.AppWallHolder) {
                ((HomeAdapter.AppWallHolder) holder).applyTextSize(ratio);
            } else if (holder instanceof HomeAdapter.WeatherAdHolder) {
                ((HomeAdapter.WeatherAdHolder) holder).applyTextSize(ratio);
            } else if (holder instanceof HomeAdapter.GamesAdHolder) {
                ((HomeAdapter.GamesAdHolder) holder).applyTextSize(ratio);
            } else if (holder instanceof HomeAdapter.WeatherHolder) {
                ((HomeAdapter.WeatherHolder) holder).applyTextSize(ratio);
            } else if (holder instanceof HomeAdapter.PageHolder) {
                ((HomeAdapter.PageHolder) holder).applyTextSize(ratio);
            } else if (holder instanceof HomeAdapter.AddPageHolder) {
                ((HomeAdapter.AddPageHolder) holder).applyTextSize(ratio);
            }
        }
    }

    public void maybeShowAd() {
        // Shows only while the page is both resumed and attached.
        if (active && isAttached()) {
            ConfirmDialogs.show(activity);
        }
    }

    public void scheduleRefresh(long delayMillis) {
        // Any earlier pending 101 is replaced, so only the latest delay counts.
        handler.removeMessages(101);
        handler.sendEmptyMessageDelayed(
            101, delayMillis);
    }

    /**
     * Holds the page through a WeakReference, so queued messages do not keep it reachable.
     * Messages arriving after it is collected are dropped.
     */
    public static class MessageHandler extends Handler {

        final WeakReference<HomePageView> pageRef;

        MessageHandler(HomePageView page) {
            pageRef = new WeakReference<>(page);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // If the page was collected, all message types are ignored.
            final HomePageView page = pageRef.get();
            if (page == null) {
                return;
            }
            switch (msg.what) {
                case 100: // 搜索或加载URL
                    if (msg.obj instanceof String) {
                        final String url = (String) msg.obj;
                        // The load runs only through ConfirmDialogs.runAfterCheck. searchText is
                        // cleared after the load call inside that runnable.
                        ConfirmDialogs.runAfterCheck(page.activity, true, new Runnable() {
                            @Override
                            public
                            void run() {
                                page.activity.loadUrl(url, false);
                                page.searchText = "";
                            }
                        });
                    }
                    break;
                case 102: // 打开新标签页
                    if (msg.obj instanceof String) {
                        final String url = (String) msg.obj;
                        final boolean incognito = msg.arg1 == 1;
                        // runOnUiThread only calls this Thread's run method as a Runnable on the
                        // UI thread. No separate thread is started.
                        page.activity.runOnUiThread(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                page.activity.loadUrlInNewTab(url, incognito);
                                page.searchText = "";
                            }
                        }));
                    }
                    break;
                case 101:
                    page.maybeShowAd();
                    break;
                default:
                    break;
            }
        }
    }
}
