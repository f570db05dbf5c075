/*
 * Stores one city, its current conditions and its forecast days in a local SQLite database and
 * reads them back as model objects, through one shared instance. Every public method opens the
 * database through a reference count and releases it in a finally block, so the handle stays open
 * while any call is running and is closed when the last one finishes. The read methods return null
 * when a table is empty, the cursor is null or any exception is thrown. saveWeather replaces the
 * city, current_weather and weather tables together in one transaction, and saveCity uses it with
 * no weather data.
 */
package app.weather;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import common.AppHolder;
import base.CursorUtils;
import app.weather.model.CityInfo;
import app.weather.model.WeatherInfo;

//класс предоставляет api для работы с базой
public class WeatherDatabase {
    private static WeatherDatabase mInstance;
    private final WeatherDbHelper dbHelper;
    /**
     * Handle shared by all callers; it is assigned only when the open count goes from 0 to 1 and
     * is meant to be used only while the count is above zero.
     */
    private SQLiteDatabase database;
    /**
     * Number of openDatabase calls not yet matched by a closeDatabase call.
     */
    private AtomicInteger openCount = new AtomicInteger();   // opened count

    private WeatherDatabase() {
        dbHelper = new WeatherDbHelper( AppHolder.getInstance().getContext() );
    }

    /**
     * Creates the instance on first call; the database helper takes its context from AppHolder at
     * that moment, and no connection is opened until a method runs.
     */
    public static WeatherDatabase getInstance() {
        if (mInstance == null) {
            synchronized (WeatherDatabase.class) {
                if (mInstance == null) {
                    mInstance = new WeatherDatabase();
                }
            }
        }
        return mInstance;
    }

    // множественное закрытие: база закрывается, когда счётчик открытий обнулится
    private synchronized void closeDatabase(Cursor cursor) {
        // Every openDatabase call must be matched by exactly one closeDatabase call, even when the
        // cursor is null. Otherwise the count drifts, and the database either stays open or is
        // closed while another reader still uses it.
        if (openCount.decrementAndGet() == 0) {
            // Last user gone: the cursor and the shared database are closed together.
            CursorUtils.closeQuietly(cursor, database);
        } else {
            // Other calls still hold the handle, so only the cursor is given to be closed.
            CursorUtils.closeQuietly(cursor, null);
        }
    }
    /**
     * Synchronized together with closeDatabase, so the count change and the open or close act as one
     * step. A caller that opens right after the last close gets a fresh handle.
     */
    private synchronized SQLiteDatabase openDatabase() {
        // Two overlapping calls: the first raises the count to 1 and opens the handle, the second
        // raises it to 2 and reuses it; the database closes only after both have closed.
        if (openCount.incrementAndGet() == 1) {
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }

    public CityInfo getCityInfo() {
        // Opened before the try so the finally below always has exactly one close to match it.
        SQLiteDatabase t_database = openDatabase();
        Cursor cursor = null;
        try {
            String command = "select " +
            "[key_city]," +
            "[city_name]," +
            "[latitude]," +
            "[longitude]" +
                    " from city";
            cursor = t_database.rawQuery(command, null);
            // Only the first row is read; writeCity deletes before it inserts, so the table holds
            // at most one row when written by this class.
            if ((null == cursor) || (! cursor.moveToFirst())) {
                return null;
            }
            CityInfo cityInfo = new CityInfo();
            cityInfo.setLocation(cursor.getString(cursor.getColumnIndex("key_city")));
            cityInfo.setCityName(cursor.getString(cursor.getColumnIndex("city_name")));
            cityInfo.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
            cityInfo.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
            return cityInfo;
        } catch (Exception e) {
            // Any failure in the query or the column reads ends as null rather than an exception.
            return null;
        } finally {
            closeDatabase(cursor);
        }
    }

    public WeatherInfo getCurrentWeather() {
        SQLiteDatabase t_database = openDatabase();
        Cursor cursor = null;
        try {
            String command = "select " +
            "[observation_time]," +
            "[temp_C]," +
            "[temp_F]," +
            "[weatherCode]," +
            "[windspeedMiles]," +
            "[windspeedKmph]," +
            "[winddirDegree]," +
            "[winddir16Point]," +
            "[precipMM]," +
            "[humidity]," +
            "[visibility]," +
            "[pressure]," +
            "[cloudcover]," +
            "[FeelsLikeC]," +
            "[FeelsLikeF]" +
                    " from current_weather";
            cursor = t_database.rawQuery(command, null);
            // Takes the last row the query returns; saveWeather leaves at most one row in this
            // table.
            if ((null == cursor) || (! cursor.moveToLast())) {
                return null;
            }
            WeatherInfo weatherInfo = new WeatherInfo();
            // Map keys do not always match column names: temp_C and temp_F are stored under tempC
            // and tempF, so callers must read this map with those keys.
            weatherInfo.addField("observation_time", cursor.getString(cursor.getColumnIndex("observation_time")));
            weatherInfo.addField("tempC", cursor.getString(cursor.getColumnIndex("temp_C")));
            weatherInfo.addField("tempF", cursor.getString(cursor.getColumnIndex("temp_F")));
            weatherInfo.addField("weatherCode", cursor.getString(cursor.getColumnIndex("weatherCode")));
            weatherInfo.addField("windspeedMiles", cursor.getString(cursor.getColumnIndex("windspeedMiles")));
            weatherInfo.addField("windspeedKmph", cursor.getString(cursor.getColumnIndex("windspeedKmph")));
            weatherInfo.addField("winddirDegree", cursor.getString(cursor.getColumnIndex("winddirDegree")));
            weatherInfo.addField("winddir16Point", cursor.getString(cursor.getColumnIndex("winddir16Point")));
            weatherInfo.addField("precipMM", cursor.getString(cursor.getColumnIndex("precipMM")));
            weatherInfo.addField("humidity", cursor.getString(cursor.getColumnIndex("humidity")));
            weatherInfo.addField("visibility", cursor.getString(cursor.getColumnIndex("visibility")));
            weatherInfo.addField("pressure", cursor.getString(cursor.getColumnIndex("pressure")));
            weatherInfo.addField("cloudcover", cursor.getString(cursor.getColumnIndex("cloudcover")));
            weatherInfo.addField("FeelsLikeC", cursor.getString(cursor.getColumnIndex("FeelsLikeC")));
            weatherInfo.addField("FeelsLikeF", cursor.getString(cursor.getColumnIndex("FeelsLikeF")));
            return weatherInfo;
        } catch (Exception e) {
            return null;
        } finally {
            closeDatabase(cursor);
        }
    }
    public List<WeatherInfo> getWeatherList() {
        SQLiteDatabase t_database = openDatabase();
        Cursor cursor = null;
        try {
            String command = "select " +
            "[date]," +
            "[sunrise]," +
            "[sunset]," +
            "[moonrise]," +
            "[moonset]," +
            "[maxtempC]," +
            "[mintempC]," +
            "[maxtempF]," +
            "[mintempF]," +
            "[tempC]," +
            "[tempF]," +
            "[weatherCode]," +
            "[windspeedMiles]," +
            "[windspeedKmph]," +
            "[winddirDegree]," +
            "[winddir16Point]," +
            "[precipMM]," +
            "[humidity]," +
            "[visibility]," +
            "[pressure]," +
            "[cloudcover]," +
            "[FeelsLikeC]," +
            "[FeelsLikeF]," +
            "[chanceofrain]" +
                    " from weather";
            cursor = t_database.rawQuery(command, null);
            if ((null == cursor) || (! cursor.moveToFirst())) {
                return null;
            }
            // An empty forecast table returns null, not an empty list, so callers must check for
            // null.
            List<WeatherInfo> array = new ArrayList<>( cursor.getCount() );
            // do-while, since moveToFirst already placed the cursor on the first row; each row
            // becomes one WeatherInfo in cursor order, keyed by the column names.
            do {
                WeatherInfo weatherInfo = new WeatherInfo();
                weatherInfo.addField("date", cursor.getString(cursor.getColumnIndex("date")));
                weatherInfo.addField("sunrise", cursor.getString(cursor.getColumnIndex("sunrise")));
                weatherInfo.addField("sunset", cursor.getString(cursor.getColumnIndex("sunset")));
                weatherInfo.addField("moonrise", cursor.getString(cursor.getColumnIndex("moonrise")));
                weatherInfo.addField("moonset", cursor.getString(cursor.getColumnIndex("moonset")));
                weatherInfo.addField("maxtempC", cursor.getString(cursor.getColumnIndex("maxtempC")));
                weatherInfo.addField("mintempC", cursor.getString(cursor.getColumnIndex("mintempC")));
                weatherInfo.addField("maxtempF", cursor.getString(cursor.getColumnIndex("maxtempF")));
                weatherInfo.addField("mintempF", cursor.getString(cursor.getColumnIndex("mintempF")));
                weatherInfo.addField("tempC", cursor.getString(cursor.getColumnIndex("tempC")));
                weatherInfo.addField("tempF", cursor.getString(cursor.getColumnIndex("tempF")));
                weatherInfo.addField("weatherCode", cursor.getString(cursor.getColumnIndex("weatherCode")));
                weatherInfo.addField("windspeedMiles", cursor.getString(cursor.getColumnIndex("windspeedMiles")));
                weatherInfo.addField("windspeedKmph", cursor.getString(cursor.getColumnIndex("windspeedKmph")));
                weatherInfo.addField("winddirDegree", cursor.getString(cursor.getColumnIndex("winddirDegree")));
                weatherInfo.addField("winddir16Point", cursor.getString(cursor.getColumnIndex("winddir16Point")));
                weatherInfo.addField("precipMM", cursor.getString(cursor.getColumnIndex("precipMM")));
                weatherInfo.addField("humidity", cursor.getString(cursor.getColumnIndex("humidity")));
                weatherInfo.addField("visibility", cursor.getString(cursor.getColumnIndex("visibility")));
                weatherInfo.addField("pressure", cursor.getString(cursor.getColumnIndex("pressure")));
                weatherInfo.addField("cloudcover", cursor.getString(cursor.getColumnIndex("cloudcover")));
                weatherInfo.addField("FeelsLikeC", cursor.getString(cursor.getColumnIndex("FeelsLikeC")));
                weatherInfo.addField("FeelsLikeF", cursor.getString(cursor.getColumnIndex("FeelsLikeF")));
                weatherInfo.addField("chanceofrain", cursor.getString(cursor.getColumnIndex("chanceofrain")));
                array.add(weatherInfo);
            } while (cursor.moveToNext());
            return array;
        } catch (Exception e) {
            return null;
        } finally {
            closeDatabase(cursor);
        }
    }

    /**
     * Replaces the saved city (one row) with this one; the old city's weather is dropped.
     */
    public void saveCity(CityInfo city) {
        saveWeather(city, null, Collections.<ContentValues>emptyList());
    }

    /**
     * Replaces city, current conditions (none when null) and forecast days in one transaction
     * (values keyed by column name). Returns false when the write failed.
     */
    public boolean saveWeather(CityInfo city, ContentValues current, List<ContentValues> days) {
        // Opened outside the try like the readers; the finally below releases it whether the write
        // commits, rolls back or throws.
        SQLiteDatabase t_database = openDatabase();
        try {
            // If any delete or insert throws, setTransactionSuccessful is skipped and
            // endTransaction rolls back, so all three tables keep their old rows and the method
            // returns false.
            t_database.beginTransaction();
            try {
                writeCity(t_database, city);
                t_database.delete("current_weather", null, null);
                // A null current leaves current_weather empty after the delete.
                if (current != null) {
                    t_database.insert("current_weather", null, current);
                }
                t_database.delete("weather", null, null);
                // A null days list throws here and rolls back the whole write, returning false; an
                // empty list leaves the forecast table empty.
                for (ContentValues day : days) {
                    t_database.insert("weather", null, day);
                }
                t_database.setTransactionSuccessful();
            } finally {
                // Ended in an inner finally so the transaction is closed before the outer finally
                // releases the handle.
                t_database.endTransaction();
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // No cursor to close, but the call is still needed to balance the openDatabase above.
            closeDatabase(null);
        }
    }

    /**
     * Keeps the city table at a single row by deleting every row before the insert; a null city
     * throws, which saveWeather turns into a rollback and a false result.
     */
    private static void writeCity(SQLiteDatabase db, CityInfo city) {
        ContentValues values = new ContentValues();
        values.put("key_city", city.getLocation());
        values.put("city_name", city.getCityName());
        values.put("latitude", city.getLatitude());
        values.put("longitude", city.getLongitude());
        db.delete("city", null, null);
        db.insert("city", null, values);
    }
}
