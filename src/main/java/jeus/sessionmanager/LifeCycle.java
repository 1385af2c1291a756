package jeus.sessionmanager;

/**
 * Start and stop of a session manager or of one of its replication parts: the server's
 * {@link jeus.server.lifecycle.LifeCycle} under the name the session manager code uses.
 */
public interface LifeCycle extends jeus.server.lifecycle.LifeCycle {
}
