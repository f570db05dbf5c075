/*
 * Static helpers that the browser's screens call for theming, home-page grid actions, sharing and
 * opening files, saving screenshots, exit cleanup and device queries. The class keeps no state of
 * its own. Theme answers come from the ThemeManager night-mode flag, and storage choices come from
 * StorageEnv and StorageManager. The home-page helpers read and write fields of the HomePageView
 * they are given: searchText, pendingItem, passwordDialog and history. Several flows span methods:
 * showAddHomePageDialog builds on createThemedDialog, the home menu's private-tab entry goes
 * through handlePrivacyGate, and saveBitmapToGallery hands a written file to addDownloadTask so it
 * shows in the download list.
 */
package app.browser.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.prisario.browser.activity.base.WebBaseActivity;
import com.prisario.browser.activity.HomeItemEditActivity;
import com.prisario.browser.activity.MainActivity;
import com.prisario.browser.activity.OfflineWebActivity;
import com.prisario.browser.activity.SecretGuideActivity;
import com.lzy.okserver.model.ProgressExtra1;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.browser.adapter.HomeAdapter;
import app.browser.common.IoUtils;
import event.DownloadEvent;
import browser.database.BrowserDatabase;
import task.BackgroundTask;
import storage.StorageManager;
import app.dialog.HomeItemMenuPopup;
import app.dialog.VerifyPasswordDialog;
import model.HomeItem;
import notice.NoticeBar;
import media.MediaFile;
import app.browser.ui.BrowserController;
import app.browser.ui.SecretModeManager;
import download.DownloadTask;
import theme.ThemeManager;
import common.AppHolder;
import common.DensityUtils;
import common.FileUtils;
import common.LogUtils;
import common.RomUtils;
import common.ToastUtils;
import common.ViewUtil;
import common.WindowStyler;
import security.ScreenshotPolicy;
import config.DefaultSettings;
import dialog.AlertDialogHelper;
import store.BrowserStore;
import prefs.AppPreferences;
import files.DocumentUtils;
import files.StorageEnv;
import service.DownloadService;
import common.ConfirmDialogs;
import app.browser.views.HomePageView;
import org.greenrobot.eventbus.EventBus;
import androidx.documentfile.provider.DocumentFile;

import privacy.explorer.fast.safe.browser.R;

public class BrowserUtils {
    /**
     * Builds a ripple with neither content nor mask drawable, so it is not clipped to the view's
     * bounds. The fixed 44dp radius is only set on API 23 and up, where setRadius exists; older
     * devices keep the default radius.
     */
    public static void setRippleEffect(Context context, View view) {
        ColorStateList colorStateList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.color_ripple));
        RippleDrawable rippleDrawable = new RippleDrawable(colorStateList, null, null);
        if (Build.VERSION.SDK_INT >= 23) {
            // Converts with round-half-up, for example 44dp at density 2.75 gives 44 * 2.75 + 0.5
            // = 121.5, truncated to 121px.
            rippleDrawable.setRadius(dpToPx(context, 44.0F));
        }
        ViewUtil.setBackground(view, rippleDrawable);
    }

    public static void applyStatusBarTheme(MainActivity activity) {
        // Night mode always gets light status-bar text. In day mode dark text is used unless the
        // home page is showing and the theme reports a non-light status bar; for example, day
        // mode, home showing and isStatusBarLight false gives false.
        WindowStyler.setLightStatusBar(activity, ThemeManager.getInstance().isNightMode() ? false : (!activity.isHomeShowing() || ThemeManager.getInstance().isStatusBarLight()));
        // The bar colour is dark grey at night and near-white by day; the last argument passes the
        // same day/night answer on to WindowStyler.
        WindowStyler.setStatusBarColor(activity, ThemeManager.getInstance().isNightMode() ? 0xff1c2026 : 0xfffafafa, BrowserUtils.isDayMode(activity));
    }

    public static void shareImage(Context context, String imagePath) {
        File file = new File(imagePath);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = null;
        // From Android N on, a content URI from the app's FileProvider is shared with temporary
        // read/write grants. Before N the raw file URI below is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authorities), file);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        if (uri == null) {
            uri = Uri.fromFile(file);
        }
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.setType("image/*");
        try {
            context.startActivity(share);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    public static void showAddHomePageDialog(Activity activity, HomePageView homePageView) {
        AlertDialogHelper.CustomAlertDialogParams params = BrowserUtils.createThemedDialog(activity);
        params.title = activity.getString(R.string.ac_add_homepage);
        params.negativeText = activity.getString(R.string.cancel);
        params.positiveText = activity.getString(R.string.confirm);
        View contentView = LayoutInflater.from(activity).inflate(R.layout.layout_home_page_add, null);
        params.contentView = contentView;
        EditText titleEdit = contentView.findViewById(R.id.edit_title);
        EditText addressEdit = contentView.findViewById(R.id.edit_address);
        //编辑框样式
        ViewUtil.setBackground(titleEdit, IconUtils.getInputBackground(activity.getResources()));
        ViewUtil.setBackground(addressEdit, IconUtils.getInputBackground(activity.getResources()));
        addressEdit.setText("http://");
        params.positiveListener = (dialog, which) -> {
            String title = titleEdit.getText().toString();
            if (TextUtils.isEmpty(title)) {
                ToastUtils.show(activity, R.string.title_invalid);
                return;
            }
            String address = addressEdit.getText().toString();
            if (TextUtils.isEmpty(address) || "https://".equals(address.toLowerCase()) || "http://".equals(address.toLowerCase())) {
                ToastUtils.show(activity, R.string.address_invalid);
                return;
            }
            HomeItem homePage = new HomeItem();
            homePage.setTitle(title);
            homePage.setUrl(address);
            homePage.setImageUrl(null);
            // dismiss is only called after a successful insert, and the grid reloads from the
            // database only then; on failure the dialog is not dismissed here and only a toast is
            // shown.
            if (BrowserDatabase.getInstance().insertHomePage(homePage)) {
                dialog.dismiss();
                ToastUtils.show(activity, R.string.add_home_success);
                homePageView.loadData();
            } else {
                ToastUtils.show(activity, R.string.add_home_failed);
            }
        };
        // Theme colours are applied to the inflated fields before showing, so the dialog appears
        // already styled.
        ThemeManager.getInstance().applyTheme(contentView);
        AlertDialogHelper.show(activity, params);
    }

    /**
     * Shows the long-press menu for the home item at position, anchored to that item's view. The
     * switch handles ids 0 to 4, lining up with the five labels in the order given here, so both
     * must change together.
     */
    public static void showHomeItemMenu(HomePageView view, HomeAdapter.PageHolder holder, final int position) {
        HomeItemMenuPopup popup = new HomeItemMenuPopup(view.activity, new int[]{R.string.open_in_new_tab, R.string.open_in_incognito_tab, R.string.remove, R.string.edit, R.string.change_icon});
        popup.setOnDismissListener(() -> {

        });
        popup.setItemListener(new HomeItemMenuPopup.ItemSelectListener() {
            @Override
            public void onItemSelected(int id) {
                // Every choice first copies the item's URL into view.searchText; case 1 depends on
                // it, since the gate's openSearch runs later and may wait for a password.
                view.searchText = view.adapter.getItem(position).getUrl();
                switch (id) {
                    case 0: {
                        view.openNewTab(false, view.searchText);
                        break;
                    }
                    case 1: {
                        BrowserUtils.handlePrivacyGate(view);
                        break;
                    }
                    case 2: {
                        HomeItem homePage = view.adapter.getItem(position);
                        // The database delete runs in the background while the adapter drops the
                        // item at once, so the grid updates without waiting for storage.
                        BackgroundTask.execute(() -> BrowserDatabase.getInstance().deleteHomePage(homePage));
                        view.adapter.remove(homePage);
                        view.adapter.notifyDataSetChanged();
                        break;
                    }
                    case 3: {
                        // Request code 107 is how the activity's result handler recognises a
                        // return from the edit screen.
                        view.activity.startActivityForResult(new Intent(view.activity, HomeItemEditActivity.class), 107);
                        break;
                    }
                    case 4: {
                        // The item is stored on the view before the picker starts, so the chosen
                        // icon can be applied to this item once the picker returns.
                        view.pendingItem = view.adapter.getItem(position);
                        IconPicker.pickIcon(view.activity);
                        break;
                    }
                }
            }
        });
        View v = holder.itemView;
        // The menu opens 40dp in from the bottom-right corner of the pressed item.
        int[] location = BrowserUtils.getViewOffsetLocation(view.activity, v);
        popup.showAtOffset(v, location);
    }

    public static void showWebPageSavedNotice(MainActivity activity) {
        String title = activity.getString(R.string.web_page_saved);
        String click = activity.getString(R.string.click_to_view);
        // The bar is attached to the activity AppHolder reports as current, which need not be the
        // passed one; the click still opens the offline list from the passed activity.
        NoticeBar.show(AppHolder.getInstance().getCurrentActivity(), title, click, new NoticeBar.ActionListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, OfflineWebActivity.class);
                activity.startActivity(intent);
            }
        }).setMarginBottom(DensityUtils.dpToPx(activity, 190.0F));
    }

    /**
     * Records an already-written screenshot as a finished download: sizes equal, progress 1.0 and
     * STATUS_FINISH, so the download list shows it without transferring anything. The name becomes
     * "Screenshot_" plus the current millis.
     */
    private static void addDownloadTask(String fileName, String filePath, long fileSize) {
        DownloadTask task = new DownloadTask();
        task.category = "Screenshot";
        task.name = task.category + "_" + System.currentTimeMillis();
        task.folderPath = StorageManager.getInstance().getDownloadPath();
        task.fileName = fileName;
        task.filePath = filePath;
        task.totalSize = fileSize;
        task.currentSize = fileSize;
        task.progress = 1.0f;
        task.status = DownloadTask.STATUS_FINISH;
        task.createTime = System.currentTimeMillis();
        // The extra carries the download folder's path and content URI;
        // createOpenFileIntentWithType later reads both to build a DocumentFile URI for this task.
        ProgressExtra1 extras = new ProgressExtra1(task.name);
        extras.mMimeType = "image/jpeg";
        extras.mFolderAbsolutePath = StorageManager.getInstance().getDownloadPath();
        extras.mFolderContentUri = StorageManager.getInstance().getDownloadUri();
        task.extra = extras;
        DownloadService.getInstance().addTask(task);
        // The event tells subscribers about the new task after the service has it.
        EventBus.getDefault().post(new DownloadEvent(task));
    }

    /**
     * Scans the installed-package list linearly for an exact name match; a null or empty name, or
     * an empty list, gives false without a match.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        List<PackageInfo> packageInfo = context.getPackageManager().getInstalledPackages(0);
        if (packageInfo == null || packageInfo.isEmpty()) {
            return false;
        }
        for (int i = 0; i < packageInfo.size(); i++) {
            String name = packageInfo.get(i).packageName;
            if (packageName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Returns free bytes on primary external storage, or a negative code: -2 while media is being
     * checked, -1 when not mounted, -3 when StatFs fails. Callers must test the sign before using
     * the value.
     */
    public static long getAvailableExternalStorageSize() {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_CHECKING.equals(status)) {
            return -2;
        }
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            return -1;
        }
        long size = 0;
        try {
            String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            StatFs stat = new StatFs(storageDir);
            long availableBlockCount = stat.getAvailableBlocksLong();
            long blockSize = stat.getBlockSizeLong();
            // For example, 1,000,000 free blocks of 4096 bytes give 4,096,000,000 bytes; the long
            // product avoids int overflow.
            size = availableBlockCount * blockSize;
            return size;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -3;
    }

    /**
     * Row types: 2 for the header at position 0, 4 for the footer at the last position, 3 for all
     * else. The header test runs first, so with one row and both enabled, position 0 is the
     * header.
     */
    public static int getItemViewType(HomeAdapter adapter, int position, HomeItem homePage) {
        if (adapter.getHeaderState() == 1 && position == 0) {
            return 2;
        }
        if (adapter.getFooterState() == 1 && position == adapter.getItemCount() - 1) {
            return 4;
        }
        return 3;
    }

    /**
     * Decides from ROM checks and build manufacturer/brand whether the device counts as a vendor
     * ROM. RomUtils is asked first.
     */
    public static boolean isVendorRomDevice() {
        if (RomUtils.isSpecialRom()) {
            return true;
        }
        // Upper-casing lets the names compare against the all-caps list below regardless of case.
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        String brand = Build.BRAND.toUpperCase();

        // substring match against a delimited list of vendor names
        String specialList = "***XIAOMI******SAMSUNG******HTC******NOKIA******LGE******LENOVO***";

        if ("HUAWEI".equalsIgnoreCase(manufacturer)
                || "HUAWEI".equalsIgnoreCase(brand)) {
            // For this vendor the answer rests on the parsed ROM version: above 4 is true, and a
            // failed parse returns -1, giving false.
            int emuiVersion = BrowserUtils.getEmuiVersion();
            return emuiVersion > 4;
        } else if (specialList.contains(manufacturer) || specialList.contains(brand)) {
            return true;
        } else if ("OPPO".equalsIgnoreCase(manufacturer)
                || "OPPO".equalsIgnoreCase(brand)) {
            return false;
        }

        return false;
    }

    @SuppressLint("WrongConstant")
    public static String getDefaultBrowserPackage(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        Uri uri = Uri.parse("http://");
        intent.setDataAndType(uri, null);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo == null) {
            return "";
        }
        return resolveInfo.activityInfo.packageName;
    }

    public static int getPopupWindowBackground() {
        return ThemeManager.getInstance().isNightMode() ? R.drawable.popup_window_bg_night : R.drawable.popup_window_bg_day;
    }

    @SuppressLint("PrivateApi")
    public static int getEmuiVersion() {
        try {
            String EMUI_SDK_INT = "ro.build.version.emui";
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method get = cls.getDeclaredMethod("get", new Class<?>[]{String.class});
            //参数
            Object[] invoker = new Object[]{EMUI_SDK_INT};
            String item = (String) get.invoke(cls, invoker);
            // Any failure, such as a missing class, a value with no "." making substring throw, or
            // non-numeric text, falls through to -1.
            return Integer.valueOf(item.substring(item.indexOf("_") + 1, item.indexOf(".")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns screen coordinates 40dp in from the anchor's bottom-right corner. For example, a
     * view at (100, 200) sized 300x120px at density 2 gives (100 + 300 - 80, 200 + 120 - 80) =
     * (320, 240).
     */
    public static int[] getViewOffsetLocation(Context context, View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        location[0] += anchor.getWidth() - DensityUtils.dpToPx(context, 40.0F);
        location[1] += anchor.getHeight() - DensityUtils.dpToPx(context, 40.0F);
        return location;
    }

    public static Intent createOpenFileIntent(Context context, DownloadTask downloadTask) {
        return createOpenFileIntentWithType(context, downloadTask, "*/*");
    }

    public static Intent createOpenFileIntentWithType(Context context, DownloadTask downloadTask, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri fileUri;
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (StorageEnv.getInstance().isScopedStorage()) {
            fileUri = FileProvider.getUriForFile(
                    context,
                    context.getString(R.string.file_provider_authorities),
                    new File(downloadTask.filePath));
        } else if (StorageEnv.getInstance().isAppPrivatePath(downloadTask.filePath)) {
            fileUri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(
                        context,
                        context.getString(R.string.file_provider_authorities),
                        new File(downloadTask.filePath));
            }
            if (fileUri == null) {
                fileUri = Uri.parse("file://" + downloadTask.filePath);
            }
        } else {
            DocumentFile document;
            Serializable taskExtra = downloadTask.extra;
            if (taskExtra instanceof ProgressExtra1) {
                ProgressExtra1 extra = (ProgressExtra1) taskExtra;
                document = DocumentUtils.toDocumentFile(new File(downloadTask.filePath), extra.mFolderAbsolutePath, extra.mFolderContentUri);
            } else {
                document = DocumentUtils.toDocumentFile(new File(downloadTask.filePath), "", "");
            }
            fileUri = document.getUri();
        }
        // Read/write grants are added on every branch, so the receiving app can open whichever
        // content URI was chosen.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(fileUri, mimeType);
        return intent;
    }

    /**
     * Builds a human-readable location for the download folder. Under scoped storage it is the
     * storage label plus "/" + DIRECTORY_DOWNLOADS. Otherwise the label follows StorageManager's
     * internalStorage flag and is followed by its relative path.
     */
    public static String getDownloadPathDescription(Context context) {
        if (StorageEnv.getInstance().isScopedStorage()) {
            if (StorageManager.getInstance().isUseExternal()) {
                return context.getString(R.string.setting_external_storage) + "/" + Environment.DIRECTORY_DOWNLOADS;
            } else {
                return context.getString(R.string.setting_internal_storage) + "/" + Environment.DIRECTORY_DOWNLOADS;
            }
        } else {
            // refresh runs first so the relative path and internalStorage flag read below are
            // current.
            StorageManager.getInstance().refresh();
            // The stored relative path may be percent-encoded; decoding turns "%20" into a space,
            // and URLDecoder also turns "+" into a space.
            String decode = URLDecoder.decode(StorageManager.getInstance().getRelativePath());
            if (StorageManager.getInstance().internalStorage) {
                return context.getString(R.string.setting_internal_storage) + "/" + decode;
            } else {
                return context.getString(R.string.setting_external_storage) + "/" + decode;
            }
        }
    }

    public static String formatDateTime(long milliseconds) {
        // A fresh formatter per call avoids sharing one, as SimpleDateFormat is not thread-safe;
        // output is year-month-day and 24-hour time in the default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        return format.format(new Date(milliseconds));
    }

    public static int getDialogThemeStyle() {
        return ThemeManager.getInstance().isNightMode() ? R.style.ThemeNightColor : R.style.ThemeDayColorDefault;
    }

    public static int getDefaultColorValue(int colorValue) {
        return 0xffffffff;
    }

    /**
     * getPackageInfo throws when the package is not found; every exception is caught and mapped to
     * false.
     */
    public static boolean isPackageExists(Context context, String packageName) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            e.printStackTrace();
            info = null;
        }
        return info != null;
    }

    @SuppressLint("SdCardPath")
    public static boolean isDatabaseExists(Context context, String databaseName) {
        return FileUtils.exists(context.getDatabasePath(databaseName).getPath());
    }

    public static boolean isDayMode(WebBaseActivity activity) {
        return !ThemeManager.getInstance().isNightMode();
    }

    public static boolean isLightMode(WebBaseActivity activity) {
        return !ThemeManager.getInstance().isNightMode();
    }

    public static boolean isTabletScreen(Context context) {
        int xlarge = Configuration.SCREENLAYOUT_SIZE_XLARGE;
        // XLARGE is the largest size value, so only xlarge screens count as tablets.
        int largeLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return largeLayout >= xlarge;
    }

    /**
     * Formats a count of seconds as two-digit minutes, a colon and two-digit seconds. For example,
     * 125 gives "02:05" and 3725 gives "62:05", since minutes are not wrapped into hours.
     */
    public static String formatDuration(long duration) {
        String time;
        long second = duration / 60;
        String sec = String.valueOf(second);
        time = second < 10 ? "0" + sec : sec;
        time += ":";
        second = duration % 60;
        sec = String.valueOf(second);
        time += second < 10 ? "0" + sec : sec;
        return time;
    }

    /**
     * Returns dialog params pre-filled with the current theme's text colour, night or day
     * background, and button colours and backgrounds. Callers then set title, texts, content and
     * listeners before AlertDialogHelper.show, as showAddHomePageDialog does.
     */
    public static AlertDialogHelper.CustomAlertDialogParams createThemedDialog(Activity activity) {
        AlertDialogHelper.CustomAlertDialogParams params = AlertDialogHelper.CustomAlertDialogParams.create(activity);
        int textColor = ThemeManager.getInstance().getTextColor();
        params.titleColor = params.messageColor = textColor;

        Drawable backgroundDrawable = ThemeManager.getInstance().isNightMode()
                ? activity.getResources().getDrawable(R.drawable.dialog_bg_night)
                : activity.getResources().getDrawable(R.drawable.dialog_bg_day);
        params.background = backgroundDrawable;

        int buttonTextColor = ThemeManager.getInstance().getDialogButtonColor();
        params.positiveTextColor = buttonTextColor;
        params.negativeTextColor = buttonTextColor;
        params.neutralTextColor = buttonTextColor;
        // Each button gets its own drawable from a separate call, so pressed-state changes on one
        // button do not show on the others.
        params.positiveBackground = ContextCompat.getDrawable(activity, R.drawable.btn_click_bg_rectangle);
        params.negativeBackground = ContextCompat.getDrawable(activity, R.drawable.btn_click_bg_rectangle);
        params.neutralBackground = ContextCompat.getDrawable(activity, R.drawable.btn_click_bg_rectangle);
        return params;
    }

    /**
     * Runs each clear-on-exit option independently; every option flag defaults to false when
     * unset.
     */
    public static void clearDataOnExit(MainActivity activity) {
        //不保存标签和退出时清除标签不能同时存在
        if (AppPrefs.getInstance().getBoolean("clear_open_tabs_on_exit", false)
                && !AppPreferences.getInstance().getBoolean("prisario_restore_no_trace_web", false)
                && !AppPreferences.getInstance().getBoolean("prisario_restore_trace_web", DefaultSettings.getInstance().getConfig().restoreTrace)) {
            BrowserController.getInstance().clearTabs();
        }

        if (AppPrefs.getInstance().getBoolean("clear_user_history_on_exit", false)) {
            BrowserStore.getInstance().clearHistory();
        }
        if (AppPrefs.getInstance().getBoolean("clear_search_history_on_exit", false)) {
            BrowserDatabase.getInstance().clearSearchHistory();
        }
        // Cookies are only removed when saving passwords is off, and that preference defaults to
        // true, so by default the clear-cookies option alone removes nothing.
        if (AppPrefs.getInstance().getBoolean("clear_cookies_on_exit", false)
                && !AppPreferences.getInstance().getBoolean("prisario_save_password", true)) {
            try {
                CookieManager cookieManager = CookieManager.getInstance();
                // CookieSyncManager is created before removing cookies; any exception from the
                // removal is printed and the remaining options still run.
                CookieSyncManager.createInstance(activity);
                cookieManager.removeAllCookie();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (AppPrefs.getInstance().getBoolean("clear_cache_on_exit", false)) {
            BrowserController.getInstance().clearCache();
        }
        if (AppPrefs.getInstance().getBoolean("clear_location_access_on_exit", false)) {
            // Location grants are cleared both in WebView's GeolocationPermissions and in
            // BrowserStore's own record.
            GeolocationPermissions.getInstance().clearAll();
            BrowserStore.getInstance().clearGeolocation();
        }
        if (AppPrefs.getInstance().getBoolean("clear_downloads_on_exit", false)) {
            DownloadService.getInstance().clearCompleted();
        }
    }

    /**
     * Exit from the main menu: the clear-on-exit options run, then the browser screen closes.
     */
    public static void exitApp(MainActivity activity) {
        // Cleanup runs before finish, while the activity is still alive for the cookie step's
        // context.
        clearDataOnExit(activity);
        activity.finish();
    }

    /**
     * Icon of the web dark filter dialog, day or night.
     */
    public static int getIconResId() {
        return ThemeManager.getInstance().isNightMode() ? R.drawable.ic_dialog_filter_night : R.drawable.ic_dialog_filter_day;
    }

    /**
     * Gates opening a private search from the home page on the secret-mode state: mode 0 starts
     * the setup guide with request code 103, and mode 1 opens at once. Mode 2 opens at once when
     * ScreenshotPolicy is enabled and otherwise asks for a password first; other modes do nothing.
     */
    public static void handlePrivacyGate(HomePageView view) {
        int mode = SecretModeManager.getInstance().getMode();
        switch (mode) {
            case 0: {
                view.activity.startActivityForResult(new Intent(view.activity, SecretGuideActivity.class), 103);
                break;
            }
            case 1: {
                view.openSearch(true);
                break;
            }
            case 2: {
                boolean allowed = ScreenshotPolicy.getInstance().isEnabled();
                if (allowed) {
                    view.openSearch(true);
                } else {
                    // The password dialog is created once and kept on the view. Its listeners are
                    // replaced on each call, so the most recent action is what a successful verify
                    // runs.
                    if (view.passwordDialog == null) {
                        view.passwordDialog = new VerifyPasswordDialog(view.activity);
                    }
                    view.passwordDialog.setVerifyListener(new VerifyPasswordDialog.VerifyListener() {
                        @Override
                        public void onVerified() {
                            view.openSearch(true);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    view.passwordDialog.show();
                    // Dismissal, whether verified or cancelled, schedules a home-page refresh
                    // 200ms later.
                    view.passwordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            view.scheduleRefresh(200L);
                        }
                    });
                    // Records globally that the verify dialog has been shown.
                    ConfirmDialogs.setVerifyShown(true);
                }
                break;
            }
        }
    }

    /**
     * Same gate as handlePrivacyGate, but the guarded action opens every URL queued in
     * view.history in private mode instead of a search.
     */
    public static void handlePrivacyGateAction(MainActivity activity, HomePageView view) {
        int mode = SecretModeManager.getInstance().getMode();
        switch (mode) {
            case 0: {
                view.activity.startActivityForResult(new Intent(view.activity, SecretGuideActivity.class), 103);
                break;
            }
            case 1: {
                view.openUrls(view.history, true);
                break;
            }
            case 2: {
                boolean allowed = ScreenshotPolicy.getInstance().isEnabled();
                if (allowed) {
                    view.openUrls(view.history, true);
                } else {
                    if (view.passwordDialog == null) {
                        view.passwordDialog = new VerifyPasswordDialog(view.activity);
                    }
                    view.passwordDialog.setVerifyListener(new VerifyPasswordDialog.VerifyListener() {
                        @Override
                        public void onVerified() {
                            view.openUrls(view.history, true);
                        }

                        @Override
                        public void onCancel() {
                            // The pending URLs are dropped, or the next open would open them too.
                            view.history.clear();
                        }
                    });
                    view.passwordDialog.show();
                    view.passwordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            view.scheduleRefresh(200L);
                        }
                    });
                    ConfirmDialogs.setVerifyShown(true);
                }
                break;
            }
        }
    }

    /**
     * Saves bitmap as a JPEG (quality 80) named fileName and returns the written file, or null on
     * failure. On Android R and up with scoped storage it writes through MediaStore into
     * Downloads. Otherwise it writes to a WebBrowser/Image folder on external storage and, when
     * visible, moves the file into the download folder. With visible set, the file is also
     * recorded as a finished download.
     */
    public static File saveBitmapToGallery(Bitmap bitmap, String fileName, boolean visible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && StorageEnv.getInstance().isScopedStorage()) {
            String savePath = StorageManager.getInstance().getDownloadPath() + "/" + fileName;
            MediaFile file = new MediaFile(savePath);
            // A MediaStore row under Downloads is inserted only when the file does not exist yet;
            // an empty insert result means no row, so nothing is written.
            if (!file.getFile().exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                String uri = file.insert(values);
                if (TextUtils.isEmpty(uri)) {
                    return null;
                }
            }
            OutputStream fos = null;
            try {
                fos = file.openOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                // The stream is flushed and closed before the task is recorded, so the length read
                // for the download entry is the final size.
                fos.flush();
                fos.close();
                if (visible) {
                    addDownloadTask(fileName, file.getFile().getPath(), file.getFile().length());
                }
            } catch (IOException e) {
                IoUtils.closeQuietly(fos);
                return null;
            }
            return file.getFile();
        } else {
            //特定目录下存储
            File publicPhotoDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WebBrowser/Image/");
            // mkdirs failing means the folder cannot be used, so null is returned before any
            // write.
            if (!publicPhotoDirectory.exists()) {
                boolean success = publicPhotoDirectory.mkdirs();
                if (!success) {
                    return null;
                }
            }
            File targetFile = new File(publicPhotoDirectory, fileName);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(targetFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();
                fos.close();
                if (visible) {
                    File outFile = new File(StorageManager.getInstance().getDownloadPath(), fileName);
                    // An existing file at the destination must be cleared first. On internal
                    // storage it is deleted, and a failed delete returns null. On the SD card path
                    // it must be writable through DocumentFile, or null is returned. In both cases
                    // the written file stays in the image folder.
                    if (StorageManager.getInstance().internalStorage) {
                        if (outFile.exists() && !outFile.delete()) {
                            //下载文件已经存在，删除文件错误
                            return null;
                        }
                    } else {
                        DocumentFile df = DocumentUtils.createDocumentFile(outFile, false,
                                StorageManager.getInstance().getDownloadPath(),
                                StorageManager.getInstance().getDownloadUri(), "*/*");
                        if (df.exists() && !df.canWrite()) {
                            //下载文件已经存在，但SD卡中的文件不可写，无法替换
                            return null;
                        }
                    }
                    //移动文件到下载目录
                    StorageManager.getInstance().moveFile(targetFile.getPath(), outFile.getPath(), false);
                    // The size is read from the moved file, so the download entry matches what
                    // sits in the download folder.
                    addDownloadTask(fileName, outFile.getPath(), outFile.length());
                    // A leftover file in the image folder only logs; the moved copy is still
                    // returned.
                    if (!targetFile.delete()) {
                        LogUtils.log("ScreenshotLog", "截图临时文件删除失败");
                    }
                    return outFile;
                }
            } catch (Exception e) {
                e.printStackTrace();
                IoUtils.closeQuietly(fos);
                return null;
            }
            // Without visible, the file stays in the image folder and that file is returned.
            return targetFile;
        }
    }
}
