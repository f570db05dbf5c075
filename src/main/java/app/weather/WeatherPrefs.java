/*
 * Lazily creates one shared wrapper around the private "weather_sp" preferences store and reads
 * and writes int and string values through it.
 */
package app.weather;

import android.content.Context;
import android.content.SharedPreferences;

import common.AppHolder;

/**
 * 天气配置文件
 */
public class WeatherPrefs {
    /**
     * volatile lets the unsynchronized first null check in getInstance see a fully built instance.
     */
    private static volatile WeatherPrefs mInstance;
    private SharedPreferences prefs;

    private WeatherPrefs() {
        prefs = AppHolder.getInstance().getContext().getSharedPreferences("weather_sp", Context.MODE_PRIVATE);
    }

    public static WeatherPrefs getInstance() {
        if (mInstance == null) {
            synchronized (WeatherPrefs.class) {
                if (mInstance == null) {
                    mInstance = new WeatherPrefs();
                }
            }
        }
        return mInstance;
    }
    public int getInt(String key,int v_default) {
      return prefs.getInt(key, v_default);
    }
    public void putInt(String key,int value) {
      // apply() writes to disk in the background; getInt sees the new value at once.
      prefs.edit().putInt(key,value).apply();
    }

    /**
     * Returns v_default when the key is absent (e.g. "weather_server_url").
     */
    public String getString(String key, String v_default) {
      return prefs.getString(key, v_default);
    }
}
