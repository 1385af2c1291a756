package jeus.sessionmanager.distributed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import jeus.sessionmanager.distributed.network.ServerLocationInfo;

/**
 * Chooses the backup of each live server: the servers are ordered by name in a ring and each is
 * backed up by the next one, preferring under strategy 0 the next one on another host. The
 * backups a server had before are remembered, newest first, since its sessions may still be
 * there.
 */
public class DynamicBackupSelector {
    private volatile Map<String, String> table = Collections.emptyMap();
    private final Map<String, LinkedList<String>> previousBackups = new HashMap<String, LinkedList<String>>();

    /**
     * @param servers under strategy 0 {@link ServerLocationInfo}s, otherwise server names
     * @return the new table as text, or null if it did not change
     */
    public synchronized String makeBackupTable(int strategy, List servers) {
        List<String> names = new ArrayList<String>();
        Map<String, String> hosts = new HashMap<String, String>();
        for (Object server : servers) {
            if (strategy == 0) {
                ServerLocationInfo info = (ServerLocationInfo) server;
                names.add(info.getServerName());
                hosts.put(info.getServerName(), info.getHostName());
            } else {
                names.add((String) server);
            }
        }
        Collections.sort(names);
        Map<String, String> newTable = new TreeMap<String, String>();
        int n = names.size();
        for (int i = 0; i < n; i++) {
            String server = names.get(i);
            String backup = null;
            for (int k = 1; k < n; k++) {
                String candidate = names.get((i + k) % n);
                if (backup == null) {
                    backup = candidate;
                }
                if (strategy != 0 || !Objects.equals(hosts.get(candidate), hosts.get(server))) {
                    backup = candidate;
                    break;
                }
            }
            if (backup != null) {
                newTable.put(server, backup);
            }
        }
        if (newTable.equals(table)) {
            return null;
        }
        for (Map.Entry<String, String> entry : table.entrySet()) {
            if (!entry.getValue().equals(newTable.get(entry.getKey()))) {
                LinkedList<String> previous = previousBackups.get(entry.getKey());
                if (previous == null) {
                    previous = new LinkedList<String>();
                    previousBackups.put(entry.getKey(), previous);
                }
                previous.remove(entry.getValue());
                previous.addFirst(entry.getValue());
            }
        }
        table = newTable;
        return "session backup table " + newTable;
    }

    public String getBackupServer(String server) {
        return table.get(server);
    }

    public synchronized Iterator getBackupServerIterator(String server) {
        LinkedList<String> previous = previousBackups.get(server);
        return previous == null ? Collections.emptyIterator() : new ArrayList<String>(previous).iterator();
    }
}
