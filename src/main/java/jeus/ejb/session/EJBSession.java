package jeus.ejb.session;

import jeus.sessionmanager.session.ObjectSession;

/**
 * The session of a stateful session bean instance, its object being the bean's context. A session
 * removed because its bean failed is marked so the container discards the bean.
 */
public class EJBSession extends ObjectSession {
    private static final long serialVersionUID = 1L;

    private transient volatile boolean exceptionalRemove;

    public EJBSession(String internalId, Object context) {
        super(internalId, context);
    }

    public boolean isExceptionalRemove() {
        return exceptionalRemove;
    }

    public void setExceptionalRemove(boolean exceptionalRemove) {
        this.exceptionalRemove = exceptionalRemove;
    }
}
