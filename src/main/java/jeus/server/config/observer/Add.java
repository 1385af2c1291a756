package jeus.server.config.observer;

/**
 * A value that appeared at a query: there was none before.
 */
public class Add extends Modify {
    public Add(String query, Object newValue) {
        super(query, null, newValue);
    }
}
