package listener;

/**
 * App callback handed to settings.SettingsManager (the first commit calls no member on it).
 */
public class SettingsListener {
}
