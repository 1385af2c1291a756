package jeus.ejb.session;

import java.util.Collections;
import java.util.List;

import jeus.sessionmanager.Router;
import jeus.sessionmanager.SessionActivationListener;
import jeus.sessionmanager.SessionConfig;
import jeus.sessionmanager.SessionListener;
import jeus.util.ExecutionContext;

/**
 * Session config of a stateful session bean container. Its listener is the container, which puts
 * itself under "jeus.ejb.container" in the execution context it pushes around every call to its
 * session manager; calls that come from other servers use the container last seen.
 */
public class EJBSessionConfig extends SessionConfig {
    private volatile Object container;

    public EJBSessionConfig(Router router) {
        super(router);
    }

    private Object container() {
        Object current = ExecutionContext.getFromContextStacks("jeus.ejb.container");
        if (current != null) {
            container = current;
        }
        return container;
    }

    public List<SessionListener> getSessionListeners() {
        Object c = container();
        return c instanceof SessionListener ? Collections.singletonList((SessionListener) c)
                : Collections.<SessionListener>emptyList();
    }

    public List<SessionActivationListener> getSessionActivationListeners() {
        Object c = container();
        return c instanceof SessionActivationListener ? Collections.singletonList((SessionActivationListener) c)
                : Collections.<SessionActivationListener>emptyList();
    }
}
