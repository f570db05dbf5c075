/*
 * Sends one asynchronous city search per call and reports only through the default EventBus, never
 * through a return value; an encoding failure, a network failure, a bad status and a parse failure
 * all end in an error event. The response JSON must hold a "results" array whose objects give key,
 * name, latitude and longitude.
 */
package search;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import com.lzy.okgo.OkGo;

import app.weather.model.CityInfo;
import event.SearchErrorEvent;
import event.SearchResultEvent;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import util.TaskScheduler;
import weather.WeatherManager;

/**
 * City search on the weather service (GET {base}search?q=text). The answer is posted on the main
 * thread as SearchResultEvent (cities found, maybe none) or SearchErrorEvent.
 */
public class SearchManager {

    public static void search(String text) {
        final Request request;
        try {
            // The query text is URL-encoded as UTF-8 so spaces and symbols survive as one query
            // value.
            request = new Request.Builder().url(WeatherManager.getServerUrl() + "search?q="
                    + URLEncoder.encode(text, "UTF-8")).build();
        } catch (Exception e) {
            post(new SearchErrorEvent());
            return;
        }
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                post(new SearchErrorEvent());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The try-with-resources block closes the body on every path, including parse
                // failures, which releases the connection.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        post(new SearchErrorEvent());
                        return;
                    }
                    // A missing "results" array or malformed JSON throws and is caught below as a
                    // search error; an empty array gives a SearchResultEvent with an empty list.
                    JSONArray results = new JSONObject(body.string()).getJSONArray("results");
                    List<CityInfo> cities = new ArrayList<>();
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject city = results.getJSONObject(i);
                        // optString turns an absent field into an empty string, so one incomplete
                        // entry does not fail the whole search.
                        cities.add(new CityInfo(city.optString("key"), city.optString("name"),
                                city.optString("latitude"), city.optString("longitude")));
                    }
                    post(new SearchResultEvent(cities));
                } catch (Exception e) {
                    post(new SearchErrorEvent());
                }
            }
        });
    }

    /**
     * OkHttp runs callbacks on its own worker threads, so each event is handed to TaskScheduler
     * rather than posted from the network thread.
     */
    private static void post(final Object event) {
        TaskScheduler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(event);
            }
        });
    }
}
