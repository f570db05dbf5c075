/*
 * Turns a weather condition code into a drawable and a localized text by first folding it into one
 * of thirteen groups and then choosing from that group. group is the shared step: getIconRes
 * switches on the group together with a day flag, while getDescription uses the group as an index
 * into a string array, so the group constants double as array positions. isDaytime supplies the
 * day flag from the observation time in a WeatherInfo and falls back to the device clock.
 */
package forecast;

import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.weather.model.WeatherInfo;
import privacy.explorer.fast.safe.browser.R;

/**
 * Maps the weather service's condition codes (World Weather Online numbering) to icons and texts.
 */
public class WeatherUtils {
    /**
     * The values run from 0 to 12 with no gaps because getDescription uses them as array indexes,
     * so a new group needs its string at the same position there.
     */
    private static final int SUNNY = 0, PARTLY_CLOUDY = 1, CLOUDY = 2, OVERCAST = 3, FOG = 4, DRIZZLE = 5,
            RAIN = 6, HEAVY_RAIN = 7, SNOW = 8, HEAVY_SNOW = 9, SLEET = 10, THUNDER = 11, UNKNOWN = 12;

    /**
     * Any code that is not listed, negatives included, lands in UNKNOWN, which keeps the index
     * used by getDescription within 0 to 12.
     */
    private static int group(int code) {
        switch (code) {
            case 113:
                return SUNNY;
            case 116:
                return PARTLY_CLOUDY;
            case 119:
                return CLOUDY;
            case 122:
                return OVERCAST;
            case 143: case 248: case 260:
                return FOG;
            case 263: case 266: case 176: case 293: case 296: case 353:
                return DRIZZLE;
            case 299: case 302: case 356:
                return RAIN;
            case 305: case 308: case 359:
                return HEAVY_RAIN;
            case 179: case 323: case 326: case 329: case 332: case 368:
                return SNOW;
            case 227: case 230: case 335: case 338: case 371:
                return HEAVY_SNOW;
            case 182: case 185: case 281: case 284: case 311: case 314: case 317: case 320: case 350: case 362:
            case 365: case 374: case 377:
                return SLEET;
            case 200: case 386: case 389: case 392: case 395:
                return THUNDER;
            default:
                return UNKNOWN;
        }
    }

    /**
     * Several groups share one drawable: CLOUDY with OVERCAST, the three rain groups, and the two
     * snow groups. Only SUNNY and PARTLY_CLOUDY use the day flag; for example, code 116 with day
     * false gives the partly cloudy night icon.
     */
    public static int getIconRes(int code, boolean day) {
        switch (group(code)) {
            case SUNNY:
                return day ? R.drawable.ic_weather_sunny : R.drawable.ic_weather_clear_night;
            case PARTLY_CLOUDY:
                return day ? R.drawable.ic_weather_partly_cloudy_day : R.drawable.ic_weather_partly_cloudy_night;
            case CLOUDY:
            case OVERCAST:
                return R.drawable.ic_weather_cloudy;
            case FOG:
                return R.drawable.ic_weather_fog;
            case DRIZZLE:
            case RAIN:
            case HEAVY_RAIN:
                return R.drawable.ic_weather_rain;
            case SNOW:
            case HEAVY_SNOW:
                return R.drawable.ic_weather_snow;
            case SLEET:
                return R.drawable.ic_weather_sleet;
            case THUNDER:
                return R.drawable.ic_weather_thunder;
            default:
                return R.drawable.ic_weather_cloudy;
        }
    }

    public static String getDescription(Context context, int code) {
        // The order must match the group constants; for example, code 353 is group 5, so texts[5],
        // weather_drizzle, is used.
        final int[] texts = {R.string.weather_sunny, R.string.weather_partly_cloudy, R.string.weather_cloudy,
                R.string.weather_overcast, R.string.weather_fog, R.string.weather_drizzle, R.string.weather_rain,
                R.string.weather_heavy_rain, R.string.weather_snow, R.string.weather_heavy_snow,
                R.string.weather_sleet, R.string.weather_thunder, R.string.weather_unknown};
        return context.getString(texts[group(code)]);
    }

    /**
     * Day is 6:00 to 17:59 at the observation time ("10:30 AM" or "10:30"); without a readable
     * time the phone's clock decides.
     */
    public static boolean isDaytime(WeatherInfo info) {
        int hour = -1;
        String time = info == null ? null : info.get("observation_time");
        if (!TextUtils.isEmpty(time)) {
            // The 12-hour pattern is tried first, so "10:30 PM" gives hour 22. "10:30" has no
            // AM/PM marker, so that pattern fails on it and the second pattern reads it as hour
            // 10.
            String[] patterns = {"hh:mm a", "HH:mm"};
            for (String pattern : patterns) {
                try {
                    // A new formatter is made for each attempt; a failed parse throws, is caught
                    // below, and leaves hour at -1 for the next pattern.
                    Date date = new SimpleDateFormat(pattern, Locale.US).parse(time.trim());
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    hour = calendar.get(Calendar.HOUR_OF_DAY);
                    break;
                } catch (Exception ignore) {
                }
            }
        }
        // Still -1 here when info or its time is missing or neither pattern matched.
        if (hour < 0) {
            hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        }
        // Hours 6 through 17 count as day, so 18:00 already counts as night.
        return hour >= 6 && hour < 18;
    }
}
