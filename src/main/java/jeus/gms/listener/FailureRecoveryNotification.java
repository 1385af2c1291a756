package jeus.gms.listener;

import com.sun.enterprise.ee.cms.core.GroupManagementService;

/**
 * This member was chosen to recover the failed member the token names.
 */
public class FailureRecoveryNotification extends Notification {

    public FailureRecoveryNotification(String memberToken, GroupManagementService gms) {
        super(memberToken, gms);
    }
}
