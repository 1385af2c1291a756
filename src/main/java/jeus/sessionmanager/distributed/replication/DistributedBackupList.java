/*
 * Collects sessions for a backup transfer in a table keyed by session id. Additions are accepted
 * until the table reaches BACKUP_SESSION_UNIT entries or get is called. get hands out the table
 * itself and turns away all later additions.
 */
package jeus.sessionmanager.distributed.replication;

import java.util.Hashtable;
import java.util.Map;

import jeus.sessionmanager.session.DistributableSession;
import jeus.util.properties.JeusSessionManagerProperties;

public class DistributedBackupList {
    private boolean enable = true;
    private Hashtable backupData;
    private int count = 0;

    public DistributedBackupList() {
        backupData = new Hashtable();
    }

    public synchronized boolean add(DistributableSession session) {
        if (enable && (backupData.size() < JeusSessionManagerProperties.BACKUP_SESSION_UNIT)) {
            backupData.put(session.getId(), session);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the size before the call is checked, so a whole map is accepted: with a unit of 100 and
     * 99 entries, adding 50 sessions leaves 149.
     */
    public synchronized boolean add(Map sessions) {
        if (enable && (backupData.size() < JeusSessionManagerProperties.BACKUP_SESSION_UNIT)) {
            backupData.putAll(sessions);
            return true;
        } else {
            return false;
        }
    }

    private void disable() {
        enable = false;
    }

    public synchronized Hashtable get() {
        disable();
        return backupData;
    }
}
