package jeus.sessionmanager;

/**
 * Settings of a session manager: its name and where and when its sessions are passivated.
 */
public interface ManagerConfig {
    String getSessionManagerName();

    void setSessionManagerName(String name);

    /**
     * @return whether idle sessions are passivated to files under {@link #getFilePath()}
     */
    boolean useFile();

    String getFilePath();

    /**
     * @return milliseconds of idleness after which a session is passivated; 0 or less never
     */
    long getPassivationTimeout();

    void setPassivationTimeout(long passivationTimeout);

    /**
     * @return whether a stop passivates the sessions instead of destroying them
     */
    boolean isStopWithPassivation();

    void setStopWithPassivation(boolean stopWithPassivation);
}
