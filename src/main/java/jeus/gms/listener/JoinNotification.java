/*
 * Join event, built from a Shoal join signal or replayed for each current core member at
 * registration.
 */
package jeus.gms.listener;

import com.sun.enterprise.ee.cms.core.GroupManagementService;

/**
 * A member joined the group.
 */
public class JoinNotification extends Notification {

    public JoinNotification(String memberToken, GroupManagementService gms) {
        super(memberToken, gms);
    }
}
