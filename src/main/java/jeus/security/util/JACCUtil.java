package jeus.security.util;

/**
 * Tells how JACC (Java Authorization Contract for Containers) is used in this process.
 */
public final class JACCUtil {
    private JACCUtil() {
    }

    /**
     * Whether a JACC policy provider is configured (javax.security.jacc.policy.provider).
     */
    public static boolean isJACCUsed() {
        return System.getProperty("javax.security.jacc.policy.provider") != null;
    }

    /**
     * Whether the process runs the JACC compatibility tests (jeus.security.jacc.cts), which
     * expect method permissions to name an interface.
     */
    public static boolean isRunningJACCCTS() {
        return Boolean.getBoolean("jeus.security.jacc.cts");
    }
}
