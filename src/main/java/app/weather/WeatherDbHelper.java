/*
 * Creates the SQLite file weather.db at version 1 with three tables: city, current_weather and
 * weather. Each table has an autoincrement _id followed by one TEXT column per name in the
 * matching public column array. onCreate runs only when the file is first created, so adding a
 * name to an array changes only databases created afterwards.
 */
package app.weather;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The weather database: the saved city, the current conditions and the forecast days, with the
 * columns WeatherDatabase reads (all text).
 */
public class WeatherDbHelper extends SQLiteOpenHelper {
    public static final String[] CITY_COLUMNS = {"key_city", "city_name", "latitude", "longitude"};
    public static final String[] CURRENT_COLUMNS = {"observation_time", "temp_C", "temp_F", "weatherCode",
            "windspeedMiles", "windspeedKmph", "winddirDegree", "winddir16Point", "precipMM", "humidity",
            "visibility", "pressure", "cloudcover", "FeelsLikeC", "FeelsLikeF"};
    public static final String[] WEATHER_COLUMNS = {"date", "sunrise", "sunset", "moonrise", "moonset",
            "maxtempC", "mintempC", "maxtempF", "mintempF", "tempC", "tempF", "weatherCode", "windspeedMiles",
            "windspeedKmph", "winddirDegree", "winddir16Point", "precipMM", "humidity", "visibility", "pressure",
            "cloudcover", "FeelsLikeC", "FeelsLikeF", "chanceofrain"};

    public WeatherDbHelper(Context context) {
        super(context, "weather.db", null, 1);
    }

    private static void createTable(SQLiteDatabase db, String table, String[] columns) {
        // For city this builds CREATE TABLE IF NOT EXISTS city(_id INTEGER PRIMARY KEY
        // AUTOINCREMENT, [key_city] TEXT, [city_name] TEXT, [latitude] TEXT, [longitude] TEXT);
        // the brackets quote each name, and IF NOT EXISTS leaves an existing table alone.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + "(_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : columns) {
            sql.append(", [").append(column).append("] TEXT");
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db, "city", CITY_COLUMNS);
        createTable(db, "current_weather", CURRENT_COLUMNS);
        createTable(db, "weather", WEATHER_COLUMNS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
