/*
 * Converts weather values held as numeric strings from their base units (Celsius, millibar and
 * km/h) into a unit the user chose, and returns the text with a unit suffix. When the unit is
 * unknown, or the text cannot be parsed, each method returns the original text with the base unit.
 */
package app.browser.util;

import java.text.DecimalFormat;

public class UnitConverter {

    public static String formatTemperature(String originText, String settingTemp, boolean showSign) {
        try {
            float temperature = Float.valueOf(originText);
            switch (settingTemp) {
                case "℉":
                    // The int cast truncates toward zero; for example "25" gives 1.8 * 25 + 32 =
                    // 77, so the result is "77℉".
                    return (int) (1.8f * temperature + 32) + (showSign ? "℉" : "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Non-numeric text and a null unit throw inside the try and end up here, as does any unit
        // other than "℉".
        return originText + (showSign ? "℃" : "");
    }

    public static String convertTemperatureRange(String minTempText, String maxTempText, String separate, String settingTemp) {
        try {
            float minTemp = Float.valueOf(minTempText);
            float maxTemp = Float.valueOf(maxTempText);
            switch (settingTemp) {
                case "℉":
                    // Both ends are converted the same way; for example "10" and "20" with "~"
                    // give "50℉~68℉".
                    return (int) (1.8f * minTemp + 32) + "℉" + separate + (int) (1.8f * maxTemp + 32) + "℉";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return minTempText + "℃" + separate + maxTempText + "℃";
    }

    public static String convertPressure(String originText, String settingPressure) {
        try {
            float pressure = Float.valueOf(originText);
            DecimalFormat oneFormat = new DecimalFormat("0.0");
            switch (settingPressure) {
                case "atm": //0.000986923
                    DecimalFormat threeFormat = new DecimalFormat("0.000");
                    // The three-decimal format keeps small atm values readable; for example "1000"
                    // gives 0.9869, shown as "0.987atm".
                    return threeFormat.format(pressure * 0.0009869) + "atm";
                case "kPa":
                    return oneFormat.format(pressure * 0.1f) + "kPa";
                case "mmHg":
                    return oneFormat.format(pressure * 0.75f) + "mmHg";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // For example "1000" with "kPa" gives "100.0kPa", and with "mmHg" gives "750.0mmHg"; any
        // other unit returns "1000mbar".
        return originText + "mbar";
    }

    public static String convertSpeed(String originText, String settingSpeed) {
        try {
            float windSpeed = Float.valueOf(originText);
            DecimalFormat oneFormat = new DecimalFormat("0.0");
            switch (settingSpeed) {
                case "miles/h"://0.62
                    return oneFormat.format(windSpeed * 0.62f) + "miles/h";
                case "m/s": //0.278 / 3.6
                    // Dividing by 3.6 turns km/h into m/s; for example "36" gives "10.0m/s", while
                    // "miles/h" gives "22.3miles/h".
                    return oneFormat.format(windSpeed / 3.6f) + "m/s";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return originText + "km/h";
    }
}
