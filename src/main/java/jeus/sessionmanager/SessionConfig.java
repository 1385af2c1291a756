package jeus.sessionmanager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What a session manager needs of the component whose sessions it keeps: the router of its
 * session ids and the listeners told of session events.
 */
public class SessionConfig {
    private volatile Router router;
    private final List<SessionListener> sessionListeners = new CopyOnWriteArrayList<SessionListener>();
    private final List<SessionActivationListener> activationListeners =
            new CopyOnWriteArrayList<SessionActivationListener>();

    public SessionConfig(Router router) {
        this.router = router;
    }

    public Router getRouter() {
        return router;
    }

    public void setRouter(Router router) {
        this.router = router;
    }

    public void addSessionListener(SessionListener listener) {
        sessionListeners.add(listener);
    }

    public void addSessionActivationListener(SessionActivationListener listener) {
        activationListeners.add(listener);
    }

    public List<SessionListener> getSessionListeners() {
        return sessionListeners;
    }

    public List<SessionActivationListener> getSessionActivationListeners() {
        return activationListeners;
    }
}
