package app.browser.event;

/**
 * Asks the browser screen to open a URL in a new incognito tab.
 */
public class OpenIncognitoTabEvent {

    private final String url;

    public OpenIncognitoTabEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
