package jeus.gms.listener;

import com.sun.enterprise.ee.cms.core.GroupManagementService;

/**
 * A member stopped answering and is suspected to have failed.
 */
public class FailureSuspectedNotification extends Notification {

    public FailureSuspectedNotification(String memberToken, GroupManagementService gms) {
        super(memberToken, gms);
    }
}
