package listener;

/**
 * App callback handed to settings.SettingsManager; nothing calls a member on it.
 */
public class SettingsListener {
}
