/*
 * Picks an image source for a site's favicon and loads it into an ImageView with Glide.
 * resolveIconUrl tries sources in order: an existing local file, then a bundled asset matched by
 * the full URL or its host, then the site's /favicon.ico. The bookmark and history loaders pass
 * that source to loadIcon, together with a day or night fallback drawable chosen from
 * ThemeManager.
 */
package image.cache;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.prisario.browser.activity.base.WebBaseActivity;
import com.android.webviewlib.entity.BookmarkItem;
import com.android.webviewlib.entity.UserHistoryItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import privacy.explorer.fast.safe.browser.R;

import com.bumptech.glide.request.RequestListener;

import theme.ThemeManager;
import urls.UrlUtils;

public class FaviconLoader {
    /**
     * Most keys are host names, but the gmail key is a full URL, so lookups try the whole url
     * first and then its host.
     */
    private static final Map<String, String> iconMap = new HashMap<>();

    static {
        iconMap.put("www.google.com", "file:///android_asset/home/google.png");
        iconMap.put("www.facebook.com", "file:///android_asset/home/facebook.png");
        iconMap.put("www.amazon.com", "file:///android_asset/home/amazon.png");
        iconMap.put("twitter.com", "file:///android_asset/home/twitter.png");
        iconMap.put("www.youtube.com", "file:///android_asset/home/youtube.png");
        iconMap.put("www.instagram.com", "file:///android_asset/home/instagram.png");
        iconMap.put("www.booking.com", "file:///android_asset/home/booking.png");
        iconMap.put("www.wikipedia.org", "file:///android_asset/home/wikipedia.png");
        iconMap.put("zen.yandex.com", "file:///android_asset/home/zen.png");
        iconMap.put("https://www.google.com/gmail", "file:///android_asset/home/gmail.png");
    }

    public static String resolveIconUrl(String source, String url) {
        if (source != null) {
            File file = new File(source);
            // A source that is an existing file wins over every bundled asset.
            if (file.exists()) {
                return source;
            }
        }
        String result = iconMap.get(url);
        if (result != null) {
            return result;
        }
        try {
            URL parsedUrl = new URL(UrlUtils.formatUrl(url, false));
            result = iconMap.get(parsedUrl.getHost());
            if (result != null) {
                return result;
            }
            if (TextUtils.isEmpty(source)) {
                String protocol = parsedUrl.getProtocol();
                if (TextUtils.isEmpty(protocol)) {
                    source = "http://" + parsedUrl.getAuthority() + "/favicon.ico";
                } else {
                    source = protocol + "://" + parsedUrl.getAuthority() + "/favicon.ico";
                }
            }
        } catch (Exception ignored) {
        }
        // If the URL cannot be parsed, the source comes back as given, which may be null or empty.
        return source;
    }

    public static void loadBookmarkIcon(ImageView imageView, BookmarkItem item) {
        loadIcon(imageView, resolveIconUrl(item.getIconPath(), item.getUrl()), ThemeManager.getInstance().isNightMode() ? R.drawable.ic_web_night : R.drawable.ic_web_day);
    }

    public static void loadHistoryIcon(ImageView imageView, UserHistoryItem item) {
        loadIcon(imageView, resolveIconUrl(item.getIconPath(), item.getUrl()), ThemeManager.getInstance().isNightMode() ? R.drawable.ic_web_night : R.drawable.ic_web_day);
    }

    public static void loadIcon(ImageView imageView, String src, int error) {
        // Glide rejects requests bound to a destroyed activity, so loading is skipped in that
        // case.
        if (imageView.getContext() instanceof WebBaseActivity && ((WebBaseActivity) imageView.getContext()).isDestroyed()) {
            return;
        }
        // The error drawable replaces the image if the load fails; dontAnimate shows the result
        // without a transition.
        Glide.with(imageView.getContext()).load(src).error(error).priority(Priority.HIGH).fitCenter().dontAnimate().into(imageView);
    }

    public static void loadIconWithTarget(ImageView imageView, String src, RequestListener<Drawable> listener) {
        if (imageView.getContext() instanceof WebBaseActivity && ((WebBaseActivity) imageView.getContext()).isDestroyed()) {
            return;
        }
        // No error drawable is set here; the listener decides what happens on success or failure.
        Glide.with(imageView.getContext()).load(src).listener(listener).priority(Priority.HIGH).fitCenter().dontAnimate().into(imageView);
    }
}
