/*
 * Reads the session backup settings from system properties. During class initialization it also
 * removes a fixed list of obsolete session server keys from the inherited jeusProperties table.
 */
package jeus.util.properties;

import jeus.util.JeusProperties;

public class JeusSessionManagerProperties extends JeusProperties {
    public static final int BACKUP_MAX_QUEUE = getIntSystemProperty("jeus.sessionserver.backupqueue.max", 40);

    public static final int BACKUP_SESSION_UNIT = getIntSystemProperty("jeus.sessionserver.backupunit", 10);

    /**
     * Fixed at 0 and not read from any property.
     */
    public static final int BACKUP_SELECT_ALGORITHM = 0;

    /**
     * Whether to exclude the DAS from session backup in a cluster.
     */
    public static final boolean EXCLUDE_DAS_IN_CLUSTER =
            getBooleanSystemProperty("jeus.session.exclude.das.in.cluster", false);

    // Removes obsolete session server properties.
    static {
        // Static initialization runs in textual order, so the fields above are read before these
        // removals; none of them use a removed key. The null check skips all removals when
        // jeusProperties is unset.
        if(jeusProperties != null) {
            jeusProperties.remove("jeus.sessionserver.ascyn");
            jeusProperties.remove("jeus.sessionserver.clientusenio");
            jeusProperties.remove("jeus.sessionserver.usessl");
            jeusProperties.remove("jeus.sessionserver.retrycount");
            jeusProperties.remove("jeus.sessionserver.writequeuelimit");
            jeusProperties.remove("jeus.sessionserver.writequeuerestart");
            jeusProperties.remove("jeus.sessionserver.sessionconsistent");
            jeusProperties.remove("jeus.sessionserver.memory.max");
            jeusProperties.remove("jeus.sessionserver.memory.passivationratio");
            jeusProperties.remove("jeus.sessionserver.memory.enablegc");
            jeusProperties.remove("jeus.sessionserver.recovery.trycount");
            jeusProperties.remove("jeus.sessionserver.io.retry");
        }
    }
}
