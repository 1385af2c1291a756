package jeus.sessionmanager.util;

/**
 * Small conversions of the session managers.
 */
public final class SessionManagerUtil {
    private SessionManagerUtil() {
    }

    /**
     * @return the value, clamped to the int range
     */
    public static int safeCasting(long value) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }
}
