package listener;

/**
 * Stand-in for the host dialog SDK callbacks handed to common.ConfirmDialogs (no host SDK).
 */
public class DialogListener {
}
