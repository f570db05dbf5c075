package util;

/**
 * Global debug switch (App turns it off at start).
 */
public class DebugFlags {

    public static boolean enabled = false;
}
