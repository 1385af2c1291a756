package jeus.descriptor.sessionmanager;

import java.io.Serializable;

import jeus.sessionmanager.ManagerConfig;

/**
 * Settings of a session manager that keeps its sessions on this server only: its name, the
 * directory its passivated sessions go to and the passivation timeout.
 */
public class LightSessionManagerDescriptor implements Serializable, ManagerConfig {
    private String sessionManagerName;
    private String filePath;
    private long passivationTimeout;
    private boolean stopWithPassivation;

    public static LightSessionManagerDescriptor getJeusDefaultManagerConfig(String name, String filePath,
            long passivationTimeout) {
        LightSessionManagerDescriptor desc = new LightSessionManagerDescriptor();
        desc.setSessionManagerName(name);
        desc.setFilePath(filePath);
        desc.setPassivationTimeout(passivationTimeout);
        return desc;
    }

    public String getSessionManagerName() {
        return sessionManagerName;
    }

    public void setSessionManagerName(String name) {
        sessionManagerName = name;
    }

    /**
     * Files are used once a path is set.
     */
    public boolean useFile() {
        return filePath != null;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getPassivationTimeout() {
        return passivationTimeout;
    }

    public void setPassivationTimeout(long passivationTimeout) {
        this.passivationTimeout = passivationTimeout;
    }

    public boolean isStopWithPassivation() {
        return stopWithPassivation;
    }

    public void setStopWithPassivation(boolean stopWithPassivation) {
        this.stopWithPassivation = stopWithPassivation;
    }
}
