/*
 * Tests the weather feature against a local WeatherServer. Each test starts one that knows London,
 * stores its URL in weather_sp, and stops it afterwards. The weather helper builds the canned
 * responses, each with a current block and three daily forecasts. Tests go from the home weather
 * tile to city search, the weather screen, unit settings, the notification and settings, and await
 * the asynchronous fetches before reading stored rows or screen text. Units stored in WeatherPrefs
 * decide how numbers are shown, and worked conversions check them.
 */
package com.prisario.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.prisario.browser.activity.AddCityActivity;
import com.prisario.browser.activity.MainActivity;
import com.prisario.browser.activity.SettingActivity;
import com.prisario.browser.activity.UnitSettingActivity;
import com.prisario.browser.activity.WeatherActivity;

import app.browser.util.AppPrefs;
import app.weather.WeatherDatabase;
import app.weather.WeatherPrefs;
import app.weather.model.CityInfo;
import download.NotificationHelper;
import privacy.explorer.fast.safe.browser.R;
import weather.WeatherManager;
import weatherservice.WeatherServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WeatherTest extends BrowserTestBase {

    /**
     * Both location permissions, granted and reported together in the location tests.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    private WeatherServer server;

    /**
     * Builds one city's JSON: the current temperature tempC with an observation time and condition
     * code, plus three days. Each day has max 25 and min 15 °C, 36 km/h wind, 20% rain, 60%
     * humidity and pressure 1000.
     */
    private static String weather(String tempC) {
        StringBuilder days = new StringBuilder();
        for (int d = 1; d <= 3; d++) {
            days.append(d > 1 ? "," : "").append("{\"date\":\"2024-05-0").append(d)
                    .append("\",\"maxtempC\":\"25\",\"mintempC\":\"15\",\"weatherCode\":\"116\",\"windspeedKmph\":\"36\","
                            + "\"chanceofrain\":\"20\",\"humidity\":\"60\",\"pressure\":\"1000\"}");
        }
        return "{\"current\":{\"observation_time\":\"10:30 AM\",\"temp_C\":\"" + tempC
                + "\",\"weatherCode\":\"113\"},\"weather\":[" + days + "]}";
    }

    @Before
    public void startService() throws Exception {
        // The server is started with 0, and its URL is built from getPort, so the test uses
        // whatever port the server reports.
        server = WeatherServer.start(0);
        server.putCity("london", "London", "51.51", "-0.13", weather("21"));
        setServerUrl("http://127.0.0.1:" + server.getPort() + "/");
    }

    private static void setServerUrl(String url) {
        // commit writes synchronously, so the URL is stored before any fetch the test triggers.
        RuntimeEnvironment.getApplication().getSharedPreferences("weather_sp", Context.MODE_PRIVATE).edit()
                .putString(WeatherManager.KEY_SERVER_URL, url).commit();
    }

    @After
    public void stopService() {
        // Stopping in @After also runs when an assertion failed, so no server is left over for the
        // next test.
        server.stop();
    }

    private static View row(RecyclerView list, int position) {
        // Lets the list lay out first; findViewHolderForAdapterPosition returns null for an
        // unbound position, and itemView would then throw.
        idleFor(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static View homeTile(MainActivity main) {
        // Position 0 of the home list is the weather tile. Its click opens city search when no
        // city is saved and the weather screen once one is.
        return row(main.findViewById(R.id.home_item_layout), 0);
    }

    /** London saved and its weather fetched, as a city pick does. */
    private static void saveLondon() {
        WeatherDatabase.getInstance().saveCity(new CityInfo("london", "London", "51.51", "-0.13"));
        // The fetch finishes asynchronously, so the await holds until current weather is stored.
        WeatherManager.getInstance().refresh();
        await(() -> WeatherDatabase.getInstance().getCurrentWeather() != null);
    }

    private static WeatherActivity openWeather() {
        saveLondon();
        homeTile(startMain()).performClick();
        WeatherActivity weather = startNext(WeatherActivity.class);
        // The temperature text fills once the screen's own load completes; while it is empty the
        // load is still running.
        await(() -> !text(weather, R.id.current_weather_temp).isEmpty());
        return weather;
    }

    @Test
    public void searchedCityIsSavedAndItsWeatherFetched() {
        homeTile(startMain()).performClick();
        AddCityActivity add = startNext(AddCityActivity.class);
        RecyclerView popular = add.findViewById(R.id.popular_city);
        // Popular cities are listed before any search, with Beijing first.
        assertEquals("Beijing", text(row(popular, 0), R.id.city_name));
        ((EditText) add.findViewById(R.id.search_text)).setText("lond");
        add.findViewById(R.id.search_icon).performClick();
        // A progress dialog shows while the search runs and is gone once the single London result
        // arrives.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        RecyclerView results = add.findViewById(R.id.search_city_list);
        await(() -> results.getAdapter().getItemCount() == 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Picking the result opens the weather screen, finishes the search screen, saves London
        // and fetches its weather, with a current temperature of "21".
        row(results, 0).performClick();
        startNext(WeatherActivity.class);
        assertTrue(add.isFinishing());
        assertEquals("London", WeatherDatabase.getInstance().getCityInfo().getCityName());
        await(() -> WeatherDatabase.getInstance().getCurrentWeather() != null);
        assertEquals("21", WeatherDatabase.getInstance().getCurrentWeather().get("tempC"));
    }

    @Test
    public void searchWithoutMatchShowsHintAndServiceDownShowsFailure() {
        homeTile(startMain()).performClick();
        AddCityActivity add = startNext(AddCityActivity.class);
        ((EditText) add.findViewById(R.id.search_text)).setText("atlantis");
        add.findViewById(R.id.search_icon).performClick();
        // A search that the service has no match for shows the empty hint.
        await(() -> add.findViewById(R.id.empty_hint).getVisibility() == View.VISIBLE);
        // The URL changes after the search screen has opened, yet the next search fails, so the
        // URL is read per request. The failure toast comes with both the progress dialog and the
        // empty hint hidden.
        setServerUrl("http://127.0.0.1:1/");
        ((EditText) add.findViewById(R.id.search_text)).setText("london");
        add.findViewById(R.id.search_icon).performClick();
        await(() -> add.getString(R.string.city_search_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, add.findViewById(R.id.empty_hint).getVisibility());
    }

    @Test
    public void popularCityUnknownToServiceIsSavedWithFailureToast() {
        homeTile(startMain()).performClick();
        AddCityActivity add = startNext(AddCityActivity.class);
        // Beijing is unknown to the server: it is still saved and the weather screen opens, but
        // the fetch ends in the update-failed toast and an empty temperature.
        row(add.findViewById(R.id.popular_city), 0).performClick();
        WeatherActivity weather = startNext(WeatherActivity.class);
        assertEquals("Beijing", WeatherDatabase.getInstance().getCityInfo().getCityName());
        await(() -> add.getString(R.string.weather_update_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(weather, R.id.current_weather_temp));
    }

    @Test
    public void weatherScreenShowsStoredWeatherInStoredUnits() {
        // Units are stored before the screen opens: temperature 1, wind 1 and pressure 2, matching
        // the conversions checked below.
        WeatherPrefs.getInstance().putInt("temperature_unit", 1);
        WeatherPrefs.getInstance().putInt("wind_speed_unit", 1);
        WeatherPrefs.getInstance().putInt("pressure_unit", 2);
        WeatherActivity weather = openWeather();
        assertEquals("London", ((Toolbar) weather.findViewById(R.id.toolbar)).getTitle().toString());
        // 21 °C is 69.8 °F and shows as "69", so the fraction is dropped; the day's range of 15 to
        // 25 °C gives 59℉/77℉.
        assertEquals("69", text(weather, R.id.current_weather_temp));
        assertEquals(weather.getString(R.string.weather_sunny), text(weather, R.id.current_weather_phrase));
        ImageView icon = weather.findViewById(R.id.current_weather_icon);
        assertEquals(R.drawable.ic_weather_sunny, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("59℉/77℉", text(weather, R.id.current_weather_temp_range));
        // 36 km/h is 10.0 m/s, and pressure 1000 in the chosen unit shows as 100.0 kPa; the rain
        // chance is shown as sent.
        assertEquals("10.0m/s", text(weather, R.id.today_weather_windspeed));
        assertEquals("100.0kPa", text(weather, R.id.today_weather_pressure));
        assertEquals("20%", text(weather, R.id.today_weather_chanceofrain));
        RecyclerView days = weather.findViewById(R.id.recycler_view);
        // Of the three forecast days sent, the list holds two; its first row is the first day,
        // with a max of 77 in Fahrenheit.
        assertEquals(2, days.getAdapter().getItemCount());
        assertEquals("Wed, May 1", text(row(days, 0), R.id.weather_date));
        assertEquals("77", text(row(days, 0), R.id.weather_max_temp));
    }

    @Test
    public void locationButtonAsksPermissionThenFetchesAgain() {
        WeatherActivity weather = openWeather();
        assertEquals("21", text(weather, R.id.current_weather_temp));
        // The server now answers with 30, so a shown 30 proves a second fetch happened.
        server.putCity("london", "London", "51.51", "-0.13", weather("30"));
        View location = weather.findViewById(R.id.location);
        location.performClick();
        // Without the permissions, the location button asks for them with request code 3050
        // instead of fetching.
        assertEquals(3050, shadowOf(weather).getLastRequestedPermission().requestCode);
        shadowOf(weather.getApplication()).grantPermissions(LOCATION);
        // The result is delivered by hand after the shadow grants the permissions; the button then
        // hides and the new fetch shows 30.
        weather.onRequestPermissionsResult(3050, LOCATION,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, location.getVisibility());
        await(() -> "30".equals(text(weather, R.id.current_weather_temp)));
    }

    @Test
    public void weatherScreenOpenedFromTheNotificationFillsItselfWithTheNearestCity() {
        server.putCity("paris", "Paris", "48.85", "2.35", weather("18"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // A fresh last-known GPS fix near Paris is what the shadow LocationManager offers, and the
        // server answers 18 for Paris.
        here.setLatitude(48.9);
        here.setLongitude(2.3);
        here.setTime(System.currentTimeMillis());
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        startMain();
        // The notification setting is turned on before show. The intent behind notification 1001's
        // content intent then opens the weather screen, as a tap would.
        AppPrefs.getInstance().putBoolean("prisario_notification_on_off", true);
        NotificationHelper.getInstance().show();
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Intent tap = shadowOf(shadowOf(notifications).getNotification(1001).contentIntent).getSavedIntent();
        WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class, tap).setup().get();
        // The location click fetches for the current position, so the screen fills with Paris and
        // 18.
        weather.findViewById(R.id.location).performClick();
        await(() -> "18".equals(text(weather, R.id.current_weather_temp)));
        assertEquals("Paris", ((Toolbar) weather.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void unitChoicesAreStoredAndRedrawTheWeatherScreen() {
        WeatherActivity weather = openWeather();
        weather.findViewById(R.id.unit_setting).performClick();
        // Each radio child, picked by index, stores that index as the unit.
        UnitSettingActivity units = startNext(UnitSettingActivity.class);
        ((RadioGroup) units.findViewById(R.id.temperature_unit_group)).getChildAt(1).performClick();
        ((RadioGroup) units.findViewById(R.id.wind_speed_unit_group)).getChildAt(2).performClick();
        ((RadioGroup) units.findViewById(R.id.pressure_unit_group)).getChildAt(3).performClick();
        assertEquals(1, WeatherPrefs.getInstance().getInt("temperature_unit", 0));
        assertEquals(2, WeatherPrefs.getInstance().getInt("wind_speed_unit", 0));
        assertEquals(3, WeatherPrefs.getInstance().getInt("pressure_unit", 0));
        // The already open weather screen redraws: 69 °F stays, 36 km/h is 22.37 mph shown as
        // 22.3, pressure 1000 gives 750.06 mmHg shown as 750.0, and the first day's max is 77.
        assertEquals("69", text(weather, R.id.current_weather_temp));
        assertEquals("22.3miles/h", text(weather, R.id.today_weather_windspeed));
        assertEquals("750.0mmHg", text(weather, R.id.today_weather_pressure));
        assertEquals("77", text(row(weather.findViewById(R.id.recycler_view), 0), R.id.weather_max_temp));
    }

    @Test
    public void backOnWeatherScreenAsksBeforeLeaving() {
        WeatherActivity weather = openWeather();
        weather.onBackPressed();
        // The first back only asks; the screen finishes once the dialog's exit button is pressed.
        assertFalse(weather.isFinishing());
        clickText(dialogView(), weather.getString(R.string.exit_app));
        assertTrue(weather.isFinishing());
    }

    @Test
    public void homeTileShowsSavedWeatherOnlyWhileSettingIsOn() {
        MainActivity main = startMain();
        // With no city the tile shows its general title. After London is saved it shows 21° and
        // the sunny text, awaited because the tile updates after the fetch.
        assertEquals(main.getString(R.string.home_page_weather), text(homeTile(main), R.id.item_title));
        saveLondon();
        await(() -> "21°".equals(text(homeTile(main), R.id.item_des)));
        assertEquals(main.getString(R.string.weather_sunny), text(homeTile(main), R.id.item_title));
        homeTile(main).performClick();
        startNext(WeatherActivity.class);
        main.findViewById(R.id.navigation_menu).performClick();
        dialogView().findViewById(R.id.settings).performClick();
        SettingActivity settings = startNext(SettingActivity.class);
        CompoundButton show = settings.findViewById(R.id.show_weather_information);
        // The switch is marked pressed before the click, as a real tap leaves it.
        show.setPressed(true);
        show.performClick();
        // Pausing and resuming the main screen rebuilds the home list, after which the first item
        // must not have view type 2.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        RecyclerView home = main.findViewById(R.id.home_item_layout);
        assertTrue(home.getAdapter().getItemViewType(0) != 2);
    }
}
