package jeus.sessionmanager.session;

import java.io.Serializable;

/**
 * A session of a session manager: its internal id, the routed id handed to clients, its times and
 * whether it is still valid.
 */
public abstract class Session implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String internalId;
    private volatile String id;
    private final long creationTime;
    private volatile long lastAccessedTime;
    /**
     * In seconds; 0 or less never expires.
     */
    private volatile int maxInactiveInterval;
    private volatile boolean valid = true;
    private volatile boolean needUpdate;

    protected Session(String internalId) {
        this.internalId = internalId;
        this.id = internalId;
        this.creationTime = System.currentTimeMillis();
        this.lastAccessedTime = creationTime;
    }

    public String getInternalId() {
        return internalId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    protected void touch() {
        lastAccessedTime = System.currentTimeMillis();
    }

    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    public void setMaxInactiveInterval(int seconds) {
        maxInactiveInterval = seconds;
    }

    /**
     * @return whether the session has been idle past its maximum inactive interval at the time
     */
    public boolean isExpired(long time) {
        return maxInactiveInterval > 0 && time - lastAccessedTime > maxInactiveInterval * 1000L;
    }

    public boolean validate() {
        return valid && !isExpired(System.currentTimeMillis());
    }

    public void invalidate() {
        valid = false;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + id + "]";
    }
}
