package datetime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats forecast dates for the list.
 */
public class DateFormatter {

    /**
     * "2024-05-01" (or "20240501") gives e.g. "Wed, May 1" in the phone's language; text that is no
     * date comes back unchanged.
     */
    public static String formatDate(String date) {
        if (date == null) {
            return "";
        }
        String[] patterns = {"yyyy-MM-dd", "yyyyMMdd"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
                parser.setLenient(false);
                Date parsed = parser.parse(date.trim());
                return new SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(parsed);
            } catch (Exception ignore) {
            }
        }
        return date;
    }
}
