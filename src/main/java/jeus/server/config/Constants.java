/*
 * Map key under which change tracking stores the root object's change.
 */
package jeus.server.config;

public class Constants {
    public static final String THIS = "_this_";
}
