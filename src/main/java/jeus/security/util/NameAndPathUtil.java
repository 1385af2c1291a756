package jeus.security.util;

import java.io.File;

/**
 * Helpers for the names and paths of security files.
 */
public final class NameAndPathUtil {
    private NameAndPathUtil() {
    }

    /**
     * The path with a separator at its end, e.g. "/a/security" gives "/a/security/".
     */
    public static String getPathWithEndingSeparator(String path) {
        return path.endsWith("/") || path.endsWith(File.separator) ? path : path + File.separator;
    }
}
