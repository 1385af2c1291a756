/*
 * Lets a ModifyEntriesHandler, which keeps one ModifyEntryHandler per relative query, act as a
 * ModifyHandler. The queries it reports are the handler map's keys minus "_this_". Incoming
 * changes are routed by key to the matching entry handler, which receives the unpacked query, old
 * value and new value.
 */
package jeus.server.config.observer;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jeus.server.config.Observable;

/**
 * Adapts a ModifyEntriesHandler to the ModifyHandler interface.
 *
 */
public class ModifyEntriesHandlerWrapper implements ModifyHandler {
    private ModifyEntriesHandler handler;
    public ModifyEntriesHandlerWrapper(ModifyEntriesHandler handler) {
        this.handler = handler;
    }

    /**
     * invoke the ModifyEntryHandler.applyChange(source, query, oldValue, newValue)
     * of each entry the change is happened.
     *
     * @param changes
     */
    public void applyChanges(Observable source, Map<String, Modify> changes) {
        // Each key in changes, "_this_" included, is looked up in the handler map, so the bean's
        // own change reaches whatever handler is registered under "_this_".
        Set<String> keys = changes.keySet();
        Map<String, ModifyEntryHandler> handlers = getHandlers();
        for (String key : keys) {
            ModifyEntryHandler handler = handlers.get(key);
            Modify modify = changes.get(key);
            handler.applyChange(source, modify.getQuery(), modify.getOldValue(), modify.getNewValue());
        }
    }

    /**
     * Reads the delegate's map on every call and replaces a null map with an empty one.
     */
    private Map<String, ModifyEntryHandler> getHandlers() {
        Map<String, ModifyEntryHandler> handlers = handler.getHandlers();
        if (handlers == null) {
            return Collections.emptyMap();
        } else {
            return handlers;
        }
    }

    public String[] getQueries() {
        // Copies the keys into a LinkedHashSet, so removing "_this_" does not touch the delegate's
        // map and the map's key order is kept.
        Set<String> keys = new LinkedHashSet<String>(getHandlers().keySet());
        // "_this_" stands for the observed bean itself, not a sub-query
        keys.remove("_this_");

        return keys.toArray(new String[keys.size()]);
    }

    public String getQuery() {
        return handler.getQuery();
    }

    public String toString() {
        return handler.toString();
    }
}
