package urls;

import android.text.TextUtils;

/**
 * URL normalising.
 */
public class UrlUtils {

    /**
     * Trims the URL and adds a scheme when it has none: https with preferHttps, else http.
     */
    public static String formatUrl(String url, boolean preferHttps) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        String result = url.trim();
        if (!result.contains("://") && !result.startsWith("about:") && !result.startsWith("javascript:")
                && !result.startsWith("data:") && !result.startsWith("file:") && !result.startsWith("content:")) {
            result = (preferHttps ? "https://" : "http://") + result;
        }
        return result;
    }
}
