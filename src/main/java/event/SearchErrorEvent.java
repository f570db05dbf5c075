package event;

/**
 * A city search failed (no answer from the service or an unreadable one).
 */
public class SearchErrorEvent {
}
