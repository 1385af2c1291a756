package jeus.sessionmanager;

/**
 * The server's {@link jeus.server.lifecycle.LifeCycleSupport} under the name the session manager
 * code uses.
 */
public abstract class LifeCycleSupport extends jeus.server.lifecycle.LifeCycleSupport implements LifeCycle {
}
