/*
 * Creates launcher shortcuts in two ways: a fixed set of four dynamic shortcuts for the app, and a
 * pinned home-screen shortcut for the page open in the browser. Pinning runs in order: pinShortcut
 * checks the shortcut permission, fetches the page favicon on Android O and later, and passes it
 * to showAddShortcutDialog. That dialog asks for a title and then calls addPinnedShortcut on O and
 * later or installShortcutLegacy on older releases. Both pin paths build an ACTION_VIEW intent for
 * MainActivity that carries the page URL under the "web_browser_shortcut" extra.
 */
package app.browser.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.android.webviewlib.CustomWebView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.prisario.browser.activity.MainActivity;
import com.prisario.browser.activity.WelcomeActivity;

import java.util.ArrayList;
import java.util.List;

import app.browser.ui.BrowserController;
import collection.CollectionUtil;
import common.LogUtils;
import common.ToastUtils;
import common.ViewUtil;
import dialog.AlertDialogHelper;
import image.cache.FaviconLoader;
import permission.PermissionManager;
import permission.PermissionResult;
import privacy.explorer.fast.safe.browser.R;
import theme.ThemeManager;

public class ShortcutUtil {
    public static void createShortcuts(Context context) {
        // Dynamic shortcuts exist only from API 25, so older devices return without doing
        // anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }
        try {
            // Existing dynamic shortcuts are cleared first, so the published set is exactly the
            // four entries built below.
            if (CollectionUtil.size(ShortcutManagerCompat.getDynamicShortcuts(context)) > 0) {
                ShortcutManagerCompat.removeAllDynamicShortcuts(context);
            }
            List<ShortcutInfoCompat> shortcutInfoList = new ArrayList<>(4);
            // Each entry has a fixed id and opens WelcomeActivity with its own action string and
            // HideEnterAd set to true, so the receiving activity must recognise these action
            // strings.
            shortcutInfoList.add(new ShortcutInfoCompat.Builder(context, "shortcut_search")
                    .setIcon(IconCompat.createWithResource(context, R.drawable.shortcut_search))
                    .setShortLabel(context.getString(R.string.search))
                    .setLongLabel(context.getString(R.string.search))
                    .setIntent(new Intent(context, WelcomeActivity.class)
                            .setAction("com.prisario.music.ACTION_SEARCH")
                            .putExtra("HideEnterAd", true)
                    )
                    .build());
            shortcutInfoList.add(new ShortcutInfoCompat.Builder(context, "shortcut_new_tab")
                    .setIcon(IconCompat.createWithResource(context, R.drawable.shortcut_tab_add))
                    .setShortLabel(context.getString(R.string.new_tab))
                    .setLongLabel(context.getString(R.string.new_tab))
                    .setIntent(new Intent(context, WelcomeActivity.class)
                            .setAction("com.prisario.music.ACTION_TAB_ADD")
                            .putExtra("HideEnterAd", true)
                    )
                    .build());
            shortcutInfoList.add(new ShortcutInfoCompat.Builder(context, "shortcut_new_secret_tab")
                    .setIcon(IconCompat.createWithResource(context, R.drawable.shortcut_secret_tab_add))
                    .setShortLabel(context.getString(R.string.new_incognito_tab))
                    .setLongLabel(context.getString(R.string.new_incognito_tab))
                    .setIntent(new Intent(context, WelcomeActivity.class)
                            .setAction("com.prisario.music.ACTION_SECRET_TAB_ADD")
                            .putExtra("HideEnterAd", true)
                    )
                    .build());
            shortcutInfoList.add(new ShortcutInfoCompat.Builder(context, "shortcut_bookmark")
                    .setIcon(IconCompat.createWithResource(context, R.drawable.shortcut_bookmark))
                    .setShortLabel(context.getString(R.string.bookmark))
                    .setLongLabel(context.getString(R.string.bookmark))
                    .setIntent(new Intent(context, WelcomeActivity.class)
                            .setAction("com.prisario.music.ACTION_BOOKMARK")
                            .putExtra("HideEnterAd", true)
                    )
                    .build());
            // Any failure while building or publishing is caught and logged, and nothing is
            // retried, so the launcher may be left with no dynamic shortcuts.
            ShortcutManagerCompat.setDynamicShortcuts(context, shortcutInfoList);
        } catch (Exception e) {
            LogUtils.d("ShortcutUtil", e);
        }
    }

    public static void pinShortcut(final MainActivity activity, final CustomWebView webView) {
        if (webView == null) {
            return;
        }
        PermissionManager permissionManager = PermissionManager.getInstance();
        // The permission manager reports one of the states tested below for the permission
        // requested here.
        PermissionResult permissionResult = permissionManager.checkPermission(activity, 16);
        // Ask for the shortcut permission first when it is missing
        if (permissionResult.getState() == PermissionResult.DENIED
                || (permissionResult.getState() == PermissionResult.UNKNOWN && AppPrefs.getInstance().getBoolean("preference_shortcut_permission", true))) {
            // This path is taken when the permission is denied, or when it is unknown and the
            // "preference_shortcut_permission" flag is true or unset (the default is true). The
            // dialog is shown and the method returns, so the caller has to invoke pinShortcut
            // again to continue.
            ShortcutPermissionDialog.show(activity, permissionManager, permissionResult);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later the favicon is loaded asynchronously, and the dialog is opened from
            // whichever callback Glide fires.
            CustomTarget<Bitmap> target = new CustomTarget<Bitmap>() {
                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    // On a failed load a bundled bitmap is decoded from the same resource id that
                    // is given to Glide as placeholder and error, so the dialog still opens with
                    // an icon.
                    showAddShortcutDialog(activity, BitmapFactory.decodeResource(activity.getResources(), 2131165656));
                }

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    showAddShortcutDialog(activity, resource);
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                }
            };
            // Glide.with(activity) ties the request to the activity's lifecycle. The icon URL is
            // resolved from the page URL with an empty first argument.
            Glide.with(activity).asBitmap().load(FaviconLoader.resolveIconUrl("", webView.getUrl()))
                    .placeholder(2131165656).error(2131165656).into(target);
        } else {
            // Before O no favicon is fetched; the app launcher icon is used instead.
            showAddShortcutDialog(activity, BitmapFactory.decodeResource(activity.getResources(), R.drawable.vic_launcher));
        }
    }

    public static void addPinnedShortcut(final Context context, final CustomWebView webView, String title, final Bitmap favicon) {
        // Returns silently when there is no page URL, because the URL serves as both the shortcut
        // id and the intent extra.
        if (webView == null || webView.getUrl() == null) {
            return;
        }
        try {
            ((MainActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A local copy is made because the parameter captured by this anonymous class
                    // cannot be reassigned. For example, "Weather Forecast" is cut to "Weather
                    // Fo".
                    String customTitle = title;
                    // Shortcut labels are kept to at most 10 characters
                    if (customTitle.length() > 10)
                        customTitle = customTitle.substring(0, 10);
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.putExtra("HideEnterAd", true);
                    intent.putExtra("web_browser_shortcut", webView.getUrl());
                    IconCompat iconCompat = IconCompat.createWithBitmap(favicon);
                    // Using the URL as the shortcut id means pinning the same URL again reuses the
                    // same id.
                    ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(context, webView.getUrl())
                            .setIcon(iconCompat)
                            .setShortLabel(customTitle)
                            .setLongLabel(customTitle)
                            .setIntent(intent)
                            .build();
                    // requestPinShortcut returns false when the launcher does not support pinning,
                    // and the toast reports this. The null callback means no confirmation of the
                    // user's choice is received.
                    if (!ShortcutManagerCompat.requestPinShortcut(context, info, null)) {
                        ToastUtils.show(context, R.string.add_to_home_screen_faild);
                    }
                }
            });
        } catch (Exception e) {
            if (LogUtils.debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For releases before O, a shortcut is added by broadcasting the launcher's INSTALL_SHORTCUT
     * intent; the app icon is always used here and the favicon is not.
     */
    public static void installShortcutLegacy(Context context, CustomWebView webView, String title) {
        try {
            if (title.length() > 10) title = title.substring(0, 10);
            Intent shortcutIntent = new Intent(context, MainActivity.class);
            shortcutIntent.setAction(Intent.ACTION_VIEW);
            shortcutIntent.putExtra("web_browser_shortcut", webView.getUrl());
            Intent addShortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            // "duplicate" true lets the launcher add another icon even when one for the same
            // target already exists.
            addShortcutIntent.putExtra("duplicate", true);
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.vic_launcher));
            // The broadcast returns no result, so success is never reported back and no failure
            // toast is shown on this path.
            context.sendBroadcast(addShortcutIntent);
        } catch (Exception e) {
            if (LogUtils.debug) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint({"InflateParams", "RestrictedApi", "SetTextI18n"})
    public static void showAddShortcutDialog(final MainActivity activity, final Bitmap favicon) {
        AlertDialogHelper.CustomAlertDialogParams builder = BrowserUtils.createThemedDialog(activity);
        builder.title = activity.getString(R.string.add_to_home_screen);
        builder.negativeText = activity.getString(R.string.cancel);
        builder.positiveText = activity.getString(R.string.confirm);
        builder.contentView = activity.getLayoutInflater().inflate(R.layout.dialog_add_to_home_screen, null);
        final EditText nameEdit = builder.contentView.findViewById(R.id.home_screen_name);
        final AppCompatImageView iconView = builder.contentView.findViewById(R.id.home_screen_icon);
        ViewUtil.setCursorDrawable(nameEdit, IconUtils.getCursorDrawable(activity.getResources()));
        nameEdit.clearFocus();
        final CustomWebView webView = BrowserController.getInstance().getCurrentWebView();
        // With no current page or an empty URL the method returns before the dialog is shown, so
        // the favicon is discarded.
        if (webView == null || TextUtils.isEmpty(webView.getUrl())) {
            return;
        }
        // The name field starts with the page title, and the user may edit it before confirming.
        nameEdit.setText(webView.getTitle());
        iconView.setImageBitmap(favicon);
        builder.positiveListener = (dialog, which) -> {
            // The text is trimmed, so an all-space name counts as empty; in that case a toast is
            // shown and dismiss is not called.
            String customTitle = nameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(customTitle)) {
                ToastUtils.show(activity, R.string.title_invalid);
                return;
            }
            dialog.dismiss();
            // The same API-level split as in pinShortcut picks the pin request or the legacy
            // broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                addPinnedShortcut(activity, webView, customTitle, favicon);
            } else {
                installShortcutLegacy(activity, webView, customTitle);
            }
        };
        // The theme is applied to the inflated content before the dialog is shown, so the custom
        // fields match the current theme.
        ThemeManager.getInstance().applyTheme(builder.contentView);
        AlertDialogHelper.show(activity, builder);
    }
}
