package jeus.server.config;

/**
 * Applies the configuration at one query to the running server. Observable calls update when the
 * value read at getQuery() differs between the previous and the edited configuration.
 */
public interface Observer<T> {
    String getQuery();

    void update(Observable observable, T oldValue, T newValue);
}
