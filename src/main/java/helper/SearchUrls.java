package helper;

import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

/**
 * URLs of the assist searches (image, video, wiki, news, shopping) of the search page. Each builder
 * takes the query already URL-encoded.
 */
public class SearchUrls {

    /**
     * The assist row is shown for words only: hidden for an empty input or one that is a web
     * address.
     */
    public static int getAssistSearchVisibility(String text) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
            return View.GONE;
        }
        String input = text.trim();
        if (input.contains("://") || Patterns.WEB_URL.matcher(input).matches()) {
            return View.GONE;
        }
        return View.VISIBLE;
    }

    public static String getImageSearchUrl(String encodedQuery) {
        return "https://www.google.com/search?tbm=isch&q=" + encodedQuery;
    }

    public static String getVideoSearchUrl(String encodedQuery) {
        return "https://www.youtube.com/results?search_query=" + encodedQuery;
    }

    public static String getWikiSearchUrl(String encodedQuery) {
        return "https://en.wikipedia.org/w/index.php?search=" + encodedQuery;
    }

    public static String getNewsSearchUrl(String encodedQuery) {
        return "https://www.google.com/search?tbm=nws&q=" + encodedQuery;
    }

    public static String getShoppingSearchUrl(String encodedQuery) {
        return "https://www.google.com/search?tbm=shop&q=" + encodedQuery;
    }
}
