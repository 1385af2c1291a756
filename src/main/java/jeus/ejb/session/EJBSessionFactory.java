package jeus.ejb.session;

import jeus.sessionmanager.SessionFactory;
import jeus.sessionmanager.session.ObjectSession;

/**
 * Makes the {@link EJBSession}s of a stateful session bean container.
 */
public class EJBSessionFactory implements SessionFactory {
    public ObjectSession createSession(String internalId, Object object) {
        return new EJBSession(internalId, object);
    }
}
