/*
 * Keeps the saved city's weather in WeatherDatabase by sending GET requests to a configurable
 * service and storing its JSON reply. selectCity, refresh and the event-driven location path all
 * end in request, which enqueues an OkHttp call on the shared OkGo client. The callback parses and
 * saves on OkHttp's thread, then posts MessageEvent 400 or a failure toast to the main thread
 * through TaskScheduler. Events are only received once getInstance has been called, because the
 * constructor does the EventBus registration.
 */
package weather;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import com.lzy.okgo.OkGo;
import com.prisario.browser.activity.AddCityActivity;
import com.prisario.browser.activity.WeatherActivity;

import app.weather.WeatherDatabase;
import app.weather.WeatherDbHelper;
import app.weather.WeatherPrefs;
import app.weather.model.CityInfo;
import common.AppHolder;
import common.ToastUtils;
import event.MessageEvent;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import privacy.explorer.fast.safe.browser.R;
import util.TaskScheduler;

/**
 * Weather of the saved city: opens the weather screens, fetches the weather from the weather
 * service (base URL in WeatherPrefs "weather_server_url", this machine by default) into
 * WeatherDatabase and posts MessageEvent 400 when it is stored. Refreshes on MessageEvent 111
 * (by the phone's last known location, else the saved city).
 */
public class WeatherManager {
    /**
     * The key is read from WeatherPrefs on every request, so a changed value takes effect on the
     * next fetch.
     */
    public static final String KEY_SERVER_URL = "weather_server_url";
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8765/";

    /**
     * The field is volatile for the double-checked locking in getInstance, so no thread sees a
     * half-built instance.
     */
    private static volatile WeatherManager instance;

    private WeatherManager() {
        EventBus.getDefault().register(this);
    }

    public static WeatherManager getInstance() {
        if (instance == null) {
            synchronized (WeatherManager.class) {
                if (instance == null) {
                    instance = new WeatherManager();
                }
            }
        }
        return instance;
    }

    /**
     * Base URL of the weather service, ending in "/".
     */
    public static String getServerUrl() {
        String url = WeatherPrefs.getInstance().getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
        // Adds a missing trailing slash, so a stored "base" becomes "base/" and "weather?city=..."
        // appended to it forms a full path.
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * The weather screen, or the city search while no city is saved.
     */
    public void open(Activity activity) {
        // The choice depends only on whether a city is stored.
        boolean hasCity = WeatherDatabase.getInstance().getCityInfo() != null;
        activity.startActivity(new Intent(activity, hasCity ? WeatherActivity.class : AddCityActivity.class));
    }

    /**
     * Saves the chosen city, goes on to the weather screen and fetches the city's weather there.
     */
    public void selectCity(Activity activity, CityInfo city) {
        WeatherDatabase.getInstance().saveCity(city);
        activity.startActivity(new Intent(activity, WeatherActivity.class));
        // finish takes the city search off the back stack. The fetch that follows is asynchronous,
        // and its result arrives later as MessageEvent 400 or a toast.
        activity.finish();
        fetchCity(city);
    }

    /**
     * Fetches the saved city's weather again.
     */
    public void refresh() {
        // With no saved city, nothing is requested and no failure toast appears.
        CityInfo city = WeatherDatabase.getInstance().getCityInfo();
        if (city != null) {
            fetchCity(city);
        }
    }

    private void fetchCity(CityInfo city) {
        // Popular cities carry only a name; the service resolves key or name.
        String query = TextUtils.isEmpty(city.getLocation()) ? city.getCityName() : city.getLocation();
        try {
            // The name is form-encoded, so "New York" becomes "New+York". encode with a charset
            // name throws UnsupportedEncodingException, an IOException, which is why the failure
            // path is here.
            request("weather?city=" + URLEncoder.encode(query, "UTF-8"));
        } catch (IOException e) {
            onFailed();
        }
    }

    /**
     * MAIN mode runs this on the main thread, so the location lookup and the enqueue happen there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        if (event.getCode() == 111) {
            Location location = getLastLocation();
            if (location != null) {
                // The coordinates are doubles concatenated as text, for example
                // lat=48.85&lon=2.35. With no usable fix, the saved city is used instead.
                request("weather?lat=" + location.getLatitude() + "&lon=" + location.getLongitude());
            } else {
                refresh();
            }
        }
    }

    private static Location getLastLocation() {
        LocationManager manager = (LocationManager) AppHolder.getInstance().getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (manager == null) {
            return null;
        }
        // Only enabled providers are checked, and the newest fix by getTime wins. For example, a
        // network fix newer than a GPS fix is chosen.
        for (String provider : manager.getProviders(true)) {
            try {
                // A SecurityException is caught per provider, so one refused provider does not
                // stop the loop. If every provider fails, best stays null.
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException ignore) {
                // no location permission: the saved city is refreshed instead
            }
        }
        return best;
    }

    private void request(String path) {
        final Request request;
        try {
            // OkHttp's Request.Builder.url throws IllegalArgumentException for a URL it cannot
            // parse, such as a stored server value with no http or https scheme.
            request = new Request.Builder().url(getServerUrl() + path).build();
        } catch (IllegalArgumentException e) {
            onFailed();
            return;
        }
        // enqueue runs the call and both callbacks on OkHttp's dispatcher threads, not the main
        // thread.
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                boolean saved = false;
                // try-with-resources closes the body even when reading or parsing throws.
                try (ResponseBody body = response.body()) {
                    // A non-2xx status, a missing body, bad JSON or any exception from save all
                    // leave saved false, and the user gets the failure toast.
                    if (response.isSuccessful() && body != null) {
                        saved = save(new JSONObject(body.string()));
                    }
                } catch (Exception ignore) {
                }
                if (saved) {
                    // Posting from the main thread means subscribers using the default posting
                    // mode receive event 400 there.
                    TaskScheduler.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new MessageEvent(400));
                        }
                    });
                } else {
                    onFailed();
                }
            }
        });
    }

    /**
     * Stores {"city":{key,name,latitude,longitude},"data":{"current":{..},"weather":[{..}..]}}.
     */
    private static boolean save(JSONObject json) throws Exception {
        // getJSONObject and getString throw when "city", "key", "data" or "current" is missing,
        // failing the whole save. name, latitude and longitude default to "". A missing "weather"
        // array gives an empty list of days.
        JSONObject cityJson = json.getJSONObject("city");
        CityInfo city = new CityInfo(cityJson.getString("key"), cityJson.optString("name"),
                cityJson.optString("latitude"), cityJson.optString("longitude"));
        JSONObject data = json.getJSONObject("data");
        ContentValues current = toValues(data.getJSONObject("current"), WeatherDbHelper.CURRENT_COLUMNS);
        List<ContentValues> days = new ArrayList<>();
        JSONArray weather = data.optJSONArray("weather");
        for (int i = 0; weather != null && i < weather.length(); i++) {
            days.add(toValues(weather.getJSONObject(i), WeatherDbHelper.WEATHER_COLUMNS));
        }
        // The database's own result decides between event 400 and the failure toast.
        return WeatherDatabase.getInstance().saveWeather(city, current, days);
    }

    /**
     * Copies only the listed columns that the object has, each as a string; extra fields are
     * dropped. For example, {"temp":21,"x":1} with columns [temp] gives temp="21".
     */
    private static ContentValues toValues(JSONObject json, String[] columns) {
        ContentValues values = new ContentValues();
        for (String column : columns) {
            if (json.has(column)) {
                values.put(column, json.optString(column));
            }
        }
        return values;
    }

    /**
     * The toast is posted to the main thread because onFailed is also called from OkHttp's
     * threads.
     */
    private static void onFailed() {
        TaskScheduler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.show(AppHolder.getInstance().getContext(), R.string.weather_update_failed);
            }
        });
    }
}
