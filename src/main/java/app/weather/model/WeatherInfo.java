package app.weather.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One weather row as key/value pairs (keys as WeatherDatabase names them).
 */
public class WeatherInfo {
    private final Map<String, String> fields = new HashMap<>();

    public void addField(String key, String value) {
        fields.put(key, value);
    }

    /**
     * Returns null for a key that was never added.
     */
    public String get(String key) {
        return fields.get(key);
    }

    public void release() {
        fields.clear();
    }
}
