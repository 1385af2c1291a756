package jeus.server.config;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import jeus.xml.binding.util.JeusBindingInterface;
import jeus.xml.binding.util.JeusBindingSupport;

/**
 * Evaluates the queries QueryFactory builds against the configuration model. A query is a list of
 * JAXB property names joined by dots, read through the getters ("servers.server" is
 * getServers().getServer()); a leading dot is allowed and "" is the root. "{? prop == 'value' }"
 * picks the first list element whose prop equals value (in a list of plain values the element
 * itself is compared), and "_this_" stands for the bean itself.
 */
public class Utils {
    /**
     * Returns the live object or list at the query, or null when a step on the way is missing.
     */
    public static Object read(Object root, String query) {
        Object current = root;
        for (String token : split(query)) {
            if (current == null) {
                return null;
            }
            if (token.startsWith("{?")) {
                current = filter(current, token);
            } else if (!token.equals(Constants.THIS)) {
                current = property(current, token);
            }
        }
        return current;
    }

    private static Object property(Object bean, String name) {
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        try {
            try {
                return bean.getClass().getMethod("get" + suffix).invoke(bean);
            } catch (NoSuchMethodException e) {
                return bean.getClass().getMethod("is" + suffix).invoke(bean);
            }
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(bean.getClass().getName() + " has no property " + name);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("reading " + name + " failed", e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("reading " + name + " failed", e);
        }
    }

    private static Object filter(Object current, String token) {
        if (!(current instanceof List)) {
            return null;
        }
        String condition = token.substring(2, token.length() - 1);
        int index = condition.indexOf("==");
        String name = condition.substring(0, index).trim();
        String value = condition.substring(index + 2).trim();
        value = value.substring(1, value.length() - 1);
        for (Object element : (List<?>) current) {
            Object elementValue = element instanceof JeusBindingInterface ? property(element, name) : element;
            if (elementValue != null && value.equals(elementValue.toString())) {
                return element;
            }
        }
        return null;
    }

    /**
     * Null-safe value comparison of configuration values; an absent list equals an empty one.
     */
    public static boolean equals(Object o1, Object o2) {
        return JeusBindingSupport.valueEquals(o1, o2);
    }

    public static boolean hasText(String text) {
        return text != null && text.trim().length() > 0;
    }

    /**
     * Splits a query at the dots that are outside filters and quotes, leaving out empty parts.
     */
    public static String[] split(String query) {
        List<String> tokens = new ArrayList<String>();
        if (query == null) {
            return new String[0];
        }
        StringBuilder token = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (char c : query.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '{') {
                depth++;
            } else if (!quoted && c == '}') {
                depth--;
            } else if (!quoted && depth == 0 && c == '.') {
                addToken(tokens, token);
                continue;
            }
            token.append(c);
        }
        addToken(tokens, token);
        return tokens.toArray(new String[tokens.size()]);
    }

    private static void addToken(List<String> tokens, StringBuilder token) {
        if (hasText(token.toString())) {
            tokens.add(token.toString().trim());
        }
        token.setLength(0);
    }

    /**
     * The query of a sub-query under a parent query: the parent alone for an empty sub-query, the
     * sub-query alone under the root.
     */
    public static String getQuery(String parentQuery, String subQuery) {
        if (!hasText(subQuery)) {
            return parentQuery;
        }
        return hasText(parentQuery) ? parentQuery + "." + subQuery : subQuery;
    }
}
