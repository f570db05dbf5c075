/*
 * Resolves the SharedPreferences file with a fixed name and mode from whichever Context is passed
 * on each call.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class NamedPrefsProvider implements PrefsProvider {

    private final String name;
    private final int mode;

    public NamedPrefsProvider(String name, int mode) {
        this.name = name;
        this.mode = mode;
    }

    @Override
    public SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(name, mode);
    }
}
