/*
 * Plain holder for one saved city: the no-argument constructor leaves all four fields null for
 * later setters, while the other constructor sets them at once. Every value stays a string;
 * nothing here parses or checks the coordinates, so callers get them exactly as stored.
 */
package app.weather.model;

/**
 * The saved weather city: the service's key for it, its name and coordinates.
 */
public class CityInfo {
    private String location;
    private String cityName;
    private String latitude;
    private String longitude;

    public CityInfo() {
    }

    public CityInfo(String location, String cityName, String latitude, String longitude) {
        this.location = location;
        this.cityName = cityName;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
