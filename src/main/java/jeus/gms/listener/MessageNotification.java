package jeus.gms.listener;

import com.sun.enterprise.ee.cms.core.GroupManagementService;

/**
 * A message from a member, the sender named by the member token.
 */
public class MessageNotification extends Notification {
    private final byte[] message;

    public MessageNotification(String memberToken, GroupManagementService gms, byte[] message) {
        super(memberToken, gms);
        this.message = message;
    }

    public byte[] getMessage() {
        return message;
    }
}
