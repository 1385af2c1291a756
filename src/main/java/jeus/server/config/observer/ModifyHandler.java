package jeus.server.config.observer;

import java.util.Map;

import jeus.server.config.Observable;

/**
 * Receives every change found for one observed bean in one update, keyed by sub-query or "_this_".
 */
public interface ModifyHandler {
    void applyChanges(Observable source, Map<String, Modify> changes);

    String getQuery();

    /**
     * returns the queries, relative to getQuery(), of the entries
     * whose changes are tracked. The entry itself is not included.
     */
    String[] getQueries();
}
