package jeus.server.config.observer;

import jeus.server.config.Observable;

/**
 * SimpleListObserver observes a List object and delegates
 * the add/remove changes to a ListHandler.
 *
 */
public class SimpleListObserver extends ListObserver {
    private ListHandler handler;

    public SimpleListObserver(ListHandler handler) {
        this.handler = handler;
    }

    /**
     * Each update goes straight to ListObserver.applyHandler with this handler, which receives the
     * adds and removes.
     */
    public void update(Observable source, Object oldValue, Object newValue) {
        applyHandler(source, oldValue, newValue, handler);
    }

    public String getQuery() {
        return handler.getQuery();
    }

    public String toString() {
        return handler.toString();
    }
}
