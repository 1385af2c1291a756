package jeus.gms.listener;

import com.sun.enterprise.ee.cms.core.GroupManagementService;

/**
 * A member reported itself joined and ready.
 */
public class JoinedAndReadyNotification extends Notification {

    public JoinedAndReadyNotification(String memberToken, GroupManagementService gms) {
        super(memberToken, gms);
    }
}
