package jeus.server.config.observer;

import jeus.server.config.Observable;

/**
 * Object implementing this interface can be registered to observe
 * the insert/delete the bean from/to List bean.
 *
 * For this, the ListObserver wraps the ListHandler and listens
 * the change coming from Masterconfig, and then it fills the
 * Add/Delete object so that delegate the responsibility of
 * handling the add/delete change to the ListHandler.
 *
 */
@SuppressWarnings("all")
public interface ListHandler<T> {

    /**
     * returns the List object's query which this ListHandler will observe.
     *
     * @return the query of the List object
     */
    String getQuery();

    /**
     * returns the name of query which is used by this ListHandler.
     */
    String getId();

    /**
     * ListObserver calls this method when bean is added to the List object.
     *
     * @param observable
     * @param id         "id" to control to notify event
     * @param bean
     */
    void add(Observable observable, String id, T bean);

    /**
     * ListObserver calls this method when bean is removed from the List object.
     *
     * @param observable
     * @param id         "id" to control to notify event
     * @param bean
     */
    void remove(Observable observable, String id, T bean);
}
