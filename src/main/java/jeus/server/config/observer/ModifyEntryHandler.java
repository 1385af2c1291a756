package jeus.server.config.observer;

import jeus.server.config.Observable;

/**
 * Applies the change of one entry of a bean, as ModifyEntriesHandler maps them.
 */
public interface ModifyEntryHandler {
    void applyChange(Observable source, String query, Object oldValue, Object newValue);
}
