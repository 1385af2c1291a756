package jeus.server.config.util;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jeus.server.config.ConfigurationChange;
import jeus.server.config.Utils;
import jeus.xml.binding.util.JeusBindingInterface;

/**
 * Builds the ConfigurationChange tree of a bean from three versions of it: before the edit, after
 * the edit, and the result in effect once the observers ran. Each differing value becomes a node,
 * ACTIVATED where the result equals the edited value and PENDING otherwise; beans are compared
 * property by property, and the lists named in the id map element by element, matched by the id
 * property the map gives for them.
 */
public class ConfigurationChangeTracker {
    public static void compareAndFillChange(Object oldValue, Object newValue, Object result, String query,
            Map<String, String> idMap, ConfigurationChange change) {
        if (oldValue == null || newValue == null || !(oldValue instanceof JeusBindingInterface)) {
            if (oldValue == null) {
                change.setAddAction();
            } else if (newValue == null) {
                change.setRemoveAction();
            }
            if (Utils.equals(result, newValue)) {
                change.setActivated(oldValue, newValue, result);
            } else {
                change.setPending(oldValue, newValue, result);
            }
            return;
        }

        for (String property : getProperties(newValue.getClass())) {
            Object o1 = Utils.read(oldValue, property);
            Object o2 = Utils.read(newValue, property);
            if (Utils.equals(o1, o2)) {
                continue;
            }
            ConfigurationChange child = new ConfigurationChange(query, property);
            change.addChildChange(child);
            Object r = Utils.read(result, property);
            String id = idMap == null ? null : idMap.get(property);
            if (id == null) {
                compareAndFillChange(o1, o2, r, child.getQuery(), idMap, child);
            } else {
                compareList((List<?>) o1, (List<?>) o2, (List<?>) r, id, idMap, child);
            }
        }
    }

    private static void compareList(List<?> oldList, List<?> newList, List<?> resultList, String id,
            Map<String, String> idMap, ConfigurationChange listChange) {
        Set<String> ids = new LinkedHashSet<String>();
        collectIds(oldList, id, ids);
        collectIds(newList, id, ids);
        for (String value : ids) {
            String elementQuery = String.format(".{? %1$s == '%2$s' }", id, value);
            Object o1 = Utils.read(oldList, elementQuery);
            Object o2 = Utils.read(newList, elementQuery);
            if (Utils.equals(o1, o2)) {
                continue;
            }
            ConfigurationChange child = new ConfigurationChange(listChange.getQuery() + elementQuery);
            listChange.addChildChange(child);
            compareAndFillChange(o1, o2, Utils.read(resultList, elementQuery), child.getQuery(), idMap, child);
        }
    }

    private static void collectIds(List<?> list, String id, Set<String> ids) {
        if (list != null) {
            for (Object element : list) {
                ids.add(String.valueOf(Utils.read(element, id)));
            }
        }
    }

    /**
     * The properties of a configuration bean: the names of its getters, without the getters of
     * schema defaults.
     */
    private static Set<String> getProperties(Class<?> type) {
        Set<String> properties = new LinkedHashSet<String>();
        for (Method method : type.getMethods()) {
            String name = method.getName();
            if (name.startsWith("get") && !name.startsWith("getDefault") && !name.equals("getClass")
                    && method.getParameterTypes().length == 0) {
                properties.add(Character.toLowerCase(name.charAt(3)) + name.substring(4));
            }
        }
        return properties;
    }
}
