package jeus.server.config.observer;

import jeus.server.config.Observable;

/**
 * A ListHandler that is also told about the elements that stay in the list but change.
 */
public interface ListModifyHandler<T> extends ListHandler<T> {
    /**
     * ListObserver calls this method for an element whose id is in both lists and whose value
     * differs.
     */
    void modify(Observable observable, String id, T oldValue, T newValue);
}
