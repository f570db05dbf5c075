package app.browser.event;

/**
 * Asks the browser screen to open a URL in a new tab.
 */
public class OpenNewTabEvent {

    private final String url;

    public OpenNewTabEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
