/*
 * Failure event for membership listeners; the base class keeps the member token and group service.
 */
package jeus.gms.listener;

import com.sun.enterprise.ee.cms.core.GroupManagementService;

/**
 * A member failed.
 */
public class FailureNotification extends Notification {

    public FailureNotification(String memberToken, GroupManagementService gms) {
        super(memberToken, gms);
    }
}
