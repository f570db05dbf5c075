package offline;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.webviewlib.CustomWebView;
import com.prisario.browser.activity.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.browser.util.BrowserUtils;
import common.AppHolder;
import common.ToastUtils;
import privacy.explorer.fast.safe.browser.R;
import security.ScreenshotPolicy;

/**
 * Saved (offline) web pages: web archives in the app's files dir, one folder for normal pages and
 * one for pages saved while the secret mode is on.
 */
public class OfflineManager {

    private static final OfflineManager INSTANCE = new OfflineManager();

    private boolean enabled;

    private OfflineManager() {
    }

    public static OfflineManager getInstance() {
        return INSTANCE;
    }

    /**
     * Turns page saving on (and prepares the folder) or off.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            getOfflineDir().mkdirs();
        }
    }

    /**
     * The folder of the current mode (secret or normal).
     */
    public File getOfflineDir() {
        return getOfflineDir(ScreenshotPolicy.getInstance().isEnabled());
    }

    private File getOfflineDir(boolean secret) {
        return new File(AppHolder.getInstance().getContext().getFilesDir(), secret ? "offline_secret" : "offline");
    }

    /**
     * Saves the page as a web archive named after its title, then shows the saved notice.
     */
    public void savePage(final CustomWebView webView) {
        if (!enabled || webView == null) {
            return;
        }
        File dir = getOfflineDir();
        dir.mkdirs();
        String title = webView.getTitle();
        if (TextUtils.isEmpty(title) && webView.getUrl() != null) {
            title = Uri.parse(webView.getUrl()).getHost();
        }
        if (TextUtils.isEmpty(title)) {
            title = "page";
        }
        String base = title.replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
        File file = new File(dir, base + ".mht");
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + "(" + i + ").mht");
        }
        webView.saveWebArchive(file.getPath(), false, path -> {
            Context context = webView.getContext();
            Activity current = AppHolder.getInstance().getCurrentActivity();
            MainActivity activity = context instanceof MainActivity ? (MainActivity) context
                    : current instanceof MainActivity ? (MainActivity) current : null;
            if (path == null) {
                ToastUtils.show(AppHolder.getInstance().getContext(), R.string.save_offline_failed);
            } else if (activity != null) {
                BrowserUtils.showWebPageSavedNotice(activity);
            }
        });
    }

    /**
     * Deletes every saved page of the secret (true) or the normal (false) folder.
     */
    public void clear(boolean secret) {
        File[] files = getOfflineDir(secret).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * The saved pages of the current mode, sorted by "date" (newest first), "fileName",
     * "totalSize" (largest first) or "type" (extension).
     */
    public List<File> getSortedFiles(String sort) {
        List<File> files = new ArrayList<>();
        File[] list = getOfflineDir().listFiles();
        if (list != null) {
            for (File file : list) {
                if (file.isFile()) {
                    files.add(file);
                }
            }
        }
        if ("fileName".equals(sort)) {
            Collections.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        } else if ("totalSize".equals(sort)) {
            Collections.sort(files, (a, b) -> Long.compare(b.length(), a.length()));
        } else if ("type".equals(sort)) {
            Collections.sort(files, (a, b) -> extension(a).compareTo(extension(b)));
        } else {
            Collections.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        }
        return files;
    }

    public void deleteFiles(List<File> files) {
        for (File file : files) {
            file.delete();
        }
    }

    private static String extension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
