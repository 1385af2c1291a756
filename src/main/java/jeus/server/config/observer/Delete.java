package jeus.server.config.observer;

/**
 * A value that disappeared from a query: there is none after.
 */
public class Delete extends Modify {
    public Delete(String query, Object oldValue) {
        super(query, oldValue, null);
    }
}
