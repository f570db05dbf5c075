package language;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import common.AppHolder;

/**
 * UI language: English when the provider says so, otherwise the system language.
 */
public class LanguageUtils {

    public interface LocaleProvider {
        boolean isEnglishLanguage();
    }

    private static LocaleProvider localeProvider;

    /**
     * Sets the provider and applies its choice to the application.
     */
    public static void setLocaleProvider(LocaleProvider provider) {
        localeProvider = provider;
        Context app = AppHolder.getInstance().getContext();
        if (app != null) {
            updateLocale(app, null);
        }
    }

    private static Locale getTargetLocale() {
        if (localeProvider != null && localeProvider.isEnglishLanguage()) {
            return Locale.ENGLISH;
        }
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    /**
     * Writes the chosen locale into the configuration and the context's resources.
     */
    @SuppressWarnings("deprecation")
    public static void updateLocale(Context context, Configuration configuration) {
        if (context == null) {
            return;
        }
        Configuration config = new Configuration(configuration != null ? configuration
                : context.getResources().getConfiguration());
        config.setLocale(getTargetLocale());
        Resources resources = context.getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        if (configuration != null) {
            configuration.setLocale(config.getLocales().get(0));
        }
    }

    /**
     * Applies the current choice to the application and the activity, then recreates it.
     */
    public static void switchLanguage(Activity activity) {
        Context app = activity.getApplicationContext();
        updateLocale(app, app.getResources().getConfiguration());
        updateLocale(activity, activity.getResources().getConfiguration());
        activity.recreate();
    }
}
