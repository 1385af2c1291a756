package jeus.sessionmanager.distributed;

import jeus.sessionmanager.ManagerConfig;
import jeus.util.HostInfo;

/**
 * Settings of a distributed session manager: its server, its backup, the timeouts of the
 * replication connections and of the failure handling, and its file storage.
 */
public interface DistributedManagerConfig extends ManagerConfig {
    long getConnectTimeout();

    void setConnectTimeout(long value);

    long getReadTimeout();

    void setReadTimeout(long value);

    float getFilePackingRate();

    int getFileMinHole();

    int getBackupLevelInt();

    void setBackupLevelInt(int backupLevel);

    long getFailoverDelay();

    void setFailoverDelay(long timeout);

    long getRestartDelay();

    void setRestartDelay(long timeout);

    String getNetworkScope();

    void setNetworkScope(String scope);

    String getServerId();

    void setServerId(String serverId);

    HostInfo getServerHostInfo();

    String getBackupServerId();

    void setBackupServerId(String backupServerId);

    HostInfo getBackupServerHostInfo();

    int getReservedThreadNum();

    void setReservedThreadNum(int reservedThreadNum);
}
