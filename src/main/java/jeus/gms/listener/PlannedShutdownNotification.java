package jeus.gms.listener;

import com.sun.enterprise.ee.cms.core.GroupManagementService;

/**
 * A member left the group on purpose.
 */
public class PlannedShutdownNotification extends Notification {

    public PlannedShutdownNotification(String memberToken, GroupManagementService gms) {
        super(memberToken, gms);
    }
}
