package jeus.container.namingenv;

import java.net.URI;

/**
 * Helpers for the links of environment references ("module-uri#name").
 */
public class EnvUtil {
    /**
     * {module URI, name} of a link: "../ejb.jar#Cart" gives {"../ejb.jar", "Cart"}, "Cart"
     * gives {"", "Cart"}.
     */
    public static String[] getUriAndName(String link) {
        int sharp = link.lastIndexOf('#');
        return sharp < 0 ? new String[] { "", link } : new String[] { link.substring(0, sharp), link.substring(sharp + 1) };
    }

    /**
     * The URI a relative URI names from a module's URI: from "web/a.war", "../ejb.jar" gives
     * "ejb.jar".
     *
     * @throws IllegalArgumentException if the result lies above the application's root
     */
    public static String getCanonicalPath(String baseUri, String relativeUri) {
        String resolved = URI.create(baseUri.replace('\\', '/')).resolve(relativeUri.replace('\\', '/')).getPath();
        if (resolved.startsWith("../") || resolved.equals("..")) {
            throw new IllegalArgumentException(relativeUri + " leaves the application from " + baseUri);
        }
        return resolved;
    }
}
