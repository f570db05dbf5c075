package event;

import java.util.List;

import app.weather.model.CityInfo;

/**
 * Cities found by a city search (posted on the main thread by SearchManager).
 */
public class SearchResultEvent {
    private final List<CityInfo> cities;

    public SearchResultEvent(List<CityInfo> cities) {
        this.cities = cities;
    }

    public List<CityInfo> getCities() {
        return cities;
    }
}
