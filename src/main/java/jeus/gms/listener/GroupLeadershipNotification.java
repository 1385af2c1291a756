package jeus.gms.listener;

import com.sun.enterprise.ee.cms.core.GroupManagementService;

/**
 * A member became the leader of the group.
 */
public class GroupLeadershipNotification extends Notification {

    public GroupLeadershipNotification(String memberToken, GroupManagementService gms) {
        super(memberToken, gms);
    }
}
