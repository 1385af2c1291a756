package jeus.server.config.observer;

import java.util.Map;

/**
 * Object implementing this interface can be registered to listen
 * the change of the bean's value
 *
 */
public interface ModifyEntriesHandler {

    /**
     * returns the query of the bean which this ModifyEntriesHandler
     * will observe.
     *
     * @return the query of the bean
     */
    String getQuery();

    /**
     * Keys are sub-queries, or "_this_" for the bean itself. A null map is read as empty by
     * ModifyEntriesHandlerWrapper.
     */
    Map<String, ModifyEntryHandler> getHandlers();
}
