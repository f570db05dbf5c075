package events;

/**
 * Posted when the tool-bar hiding or scroll-bar mode setting changes.
 */
public class RefreshEvent {
}
