/*
 * Helpers that drive bookmark, home-page, print, rename and delete actions from the browser
 * screen. showAddToDialog reads the URL and title of the current web view. An option list then
 * routes them to addBookmark (the bookmark store) or addHomePage (the browser database); each
 * reports by toast and refreshes the activity on success. Rename and delete build their dialogs on
 * callbackDialog, which wires cancel and dismiss to an OperationCallback and leaves the confirm
 * action to the caller. openUrl hands a URL to MainActivity and finishes the calling activity.
 */
package app.browser.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.android.webviewlib.CustomWebView;
import com.android.webviewlib.entity.BookmarkItem;
import com.prisario.browser.activity.MainActivity;

import java.io.File;

import app.browser.ui.BrowserController;
import app.dialog.OptionListDialog;
import browser.database.BrowserDatabase;
import common.ToastUtils;
import dialog.AlertDialogHelper;
import model.HomeItem;
import store.BrowserStore;
import theme.ThemeManager;

import privacy.explorer.fast.safe.browser.R;

/**
 * Bookmark and file dialogs: add the current page to the bookmarks or the home page, print a page
 * to PDF, rename a file, confirm a delete, and open a URL in the browser screen.
 */
public class BookmarkUtils {

    /**
     * Results of the rename and delete dialogs: onCancel for the cancel button and for a rename to
     * the same name, onConfirm after the action goes through, and onDismiss from the dismiss
     * listener, which can come in addition to either of the others.
     */
    public interface OperationCallback {
        void onDismiss();

        void onConfirm();

        void onCancel();
    }

    /**
     * Opens the URL in the browser screen and closes the calling screen.
     */
    public static void openUrl(Activity activity, String url) {
        // A null or empty URL does nothing, and the calling activity is left open.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity in this task and clears the
        // activities above it. The intent goes to that instance instead of a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * "Add to": the current page goes into the bookmarks (root folder) or onto the home page.
     */
    public static void showAddToDialog(final MainActivity activity) {
        final CustomWebView webView = BrowserController.getInstance().getCurrentWebView();
        // Nothing can be added while the home page is showing, or when there is no web view or no
        // URL; each of these cases shows the add-failed toast.
        if (activity.isHomeShowing() || webView == null || TextUtils.isEmpty(webView.getUrl())) {
            ToastUtils.show(activity, R.string.bm_add_failed);
            return;
        }
        final String url = webView.getUrl();
        // A page with no title is stored with its URL as the title.
        final String title = TextUtils.isEmpty(webView.getTitle()) ? url : webView.getTitle();
        OptionListDialog dialog = new OptionListDialog(activity, new int[]{R.string.bm_add_to_bookmarks, R.string.bm_add_to_home});
        dialog.setListener(new OptionListDialog.OnOptionSelectListener() {
            @Override
            public void onOptionSelected(int index) {
                // Index 0 is the first option (bookmarks); every other index goes to the home
                // page.
                if (index == 0) {
                    addBookmark(activity, title, url);
                } else {
                    addHomePage(activity, title, url);
                }
            }
        });
        dialog.show();
    }

    private static void addBookmark(MainActivity activity, String title, String url) {
        // A URL that is already bookmarked is refused before anything is written.
        if (BrowserStore.getInstance().isBookmarked(url)) {
            ToastUtils.show(activity, R.string.bm_exists);
            return;
        }
        BookmarkItem item = new BookmarkItem();
        item.setTitle(title);
        item.setUrl(url);
        item.setParentId(-1);
        if (BrowserStore.getInstance().addBookmark(item)) {
            ToastUtils.show(activity, R.string.bm_added);
            // The activity's bookmark icon is refreshed only after the store reports success.
            activity.updateBookmarkIcon();
        } else {
            ToastUtils.show(activity, R.string.bm_add_failed);
        }
    }

    private static void addHomePage(MainActivity activity, String title, String url) {
        HomeItem item = new HomeItem();
        item.setTitle(title);
        item.setUrl(url);
        // The home page's data is reloaded only when the insert succeeds, so the new entry shows
        // up.
        if (BrowserDatabase.getInstance().insertHomePage(item)) {
            ToastUtils.show(activity, R.string.add_home_success);
            activity.getTabManager().getHomePage().loadData();
        } else {
            ToastUtils.show(activity, R.string.add_home_failed);
        }
    }

    /**
     * Hands the page to the system print service, which saves it as PDF.
     */
    public static void savePage(MainActivity activity, CustomWebView webView) {
        if (webView == null) {
            return;
        }
        // The page title names the print job, or the app name when the page has none.
        String jobName = TextUtils.isEmpty(webView.getTitle()) ? activity.getString(R.string.app_name) : webView.getTitle();
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(jobName);
        printManager.print(jobName, adapter, new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .build());
    }

    /**
     * Asks for a new name and renames the file in its folder; onConfirm runs after a rename.
     */
    @SuppressLint("InflateParams")
    public static void showRenameDialog(final Activity activity, final File file, final OperationCallback callback) {
        View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_rename, null);
        final EditText input = contentView.findViewById(R.id.rename_input);
        // The field starts with the current name and the cursor at its end, so the user edits from
        // there.
        input.setText(file.getName());
        input.setSelection(input.getText().length());
        ThemeManager.getInstance().applyTheme(contentView);

        AlertDialogHelper.CustomAlertDialogParams params = callbackDialog(activity, R.string.rename, callback);
        params.contentView = contentView;
        params.positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = input.getText().toString().trim();
                // An empty name, or one with a path separator such as "a/b.pdf", is refused before
                // dismiss() is reached, so a rename can never move the file into another folder.
                if (TextUtils.isEmpty(name) || name.contains(File.separator)) {
                    ToastUtils.show(activity, R.string.bm_rename_failed);
                    return;
                }
                dialog.dismiss();
                // Keeping the same name counts as a cancel, not a confirm.
                if (name.equals(file.getName())) {
                    callback.onCancel();
                    return;
                }
                // The new file stays in the same folder, so renaming report.pdf to notes.pdf
                // happens there. An existing target is never overwritten, because exists() is
                // checked first, and a failed renameTo shows the same toast.
                File target = new File(file.getParentFile(), name);
                if (!target.exists() && file.renameTo(target)) {
                    callback.onConfirm();
                } else {
                    ToastUtils.show(activity, R.string.bm_rename_failed);
                }
            }
        };
        AlertDialogHelper.show(activity, params);
    }

    /**
     * Confirm dialog with the given message; onConfirm runs when the user accepts.
     */
    public static void showDeleteConfirm(Activity activity, final OperationCallback callback, String message) {
        AlertDialogHelper.CustomAlertDialogParams params = callbackDialog(activity, R.string.delete, callback);
        params.message = message;
        params.positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callback.onConfirm();
            }
        };
        AlertDialogHelper.show(activity, params);
    }

    /**
     * Cancel/confirm dialog whose cancel and dismiss reach the callback; the caller sets the
     * confirm action.
     */
    private static AlertDialogHelper.CustomAlertDialogParams callbackDialog(Activity activity, int title, final OperationCallback callback) {
        // Shared by rename and delete: each caller sets positiveListener, rename also sets
        // contentView and delete sets the message.
        AlertDialogHelper.CustomAlertDialogParams params = BrowserUtils.createThemedDialog(activity);
        params.title = activity.getString(title);
        params.negativeText = activity.getString(R.string.cancel);
        params.positiveText = activity.getString(R.string.confirm);
        params.negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callback.onCancel();
            }
        };
        // Set as the dialog's dismiss listener, it also reports dismissals caused by dismiss() in
        // the confirm and cancel handlers. A callback may therefore get onDismiss as well as
        // onConfirm or onCancel.
        params.onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                callback.onDismiss();
            }
        };
        return params;
    }
}
