package jeus.sessionmanager.session;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A session holding one object of its component, with a write lock and a count of the callers
 * using it now, and its own passivation timeout.
 */
public class ObjectSession extends Session {
    private static final long serialVersionUID = 1L;

    private final Object object;
    /**
     * Milliseconds; 0 takes the manager's timeout and less than 0 never passivates.
     */
    private volatile long passivateTO;
    private transient ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private transient AtomicInteger accessCount = new AtomicInteger();

    public ObjectSession(String internalId, Object object) {
        super(internalId);
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    public ReentrantReadWriteLock.WriteLock getWriteLock() {
        return lock.writeLock();
    }

    public void access() {
        accessCount.incrementAndGet();
        touch();
    }

    public void endAccess() {
        int count;
        do {
            count = accessCount.get();
        } while (count > 0 && !accessCount.compareAndSet(count, count - 1));
        touch();
    }

    public int getConcurrentAccessCount() {
        return accessCount.get();
    }

    public long getPassivateTO() {
        return passivateTO;
    }

    public void setPassivateTO(long passivateTO) {
        this.passivateTO = passivateTO;
    }

    /**
     * @return whether nobody uses the session and it has been idle for at least the timeout given
     *         in milliseconds; never for a timeout of 0 or less
     */
    public boolean checkPassivation(long time, long timeout) {
        return timeout > 0 && accessCount.get() == 0 && time - getLastAccessedTime() >= timeout;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        lock = new ReentrantReadWriteLock();
        accessCount = new AtomicInteger();
    }
}
