package jeus.sessionmanager;

import java.io.Serializable;

/**
 * Maps the internal id of a session to the id handed to clients, which also names the server
 * that holds the session, and back.
 */
public interface Router extends Serializable {
    String makeId(String internalId);

    String getInternalId(String id);

    /**
     * @return the route the id carries, or null if it carries none
     */
    String getRoute(String id);
}
