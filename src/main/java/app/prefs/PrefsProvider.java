/*
 * Supplies SharedPreferences for a Context; Prefs calls it on every access.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public interface PrefsProvider {

    /**
     * 得到SharedPreferences
     */
    SharedPreferences getPreferences(Context context);
}
