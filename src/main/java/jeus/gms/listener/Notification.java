package jeus.gms.listener;

import com.sun.enterprise.ee.cms.core.GroupManagementService;

import jeus.net.impl.NodeInfo;

/**
 * An event of a group about one member, named by its member token.
 */
public class Notification {
    /**
     * Member detail under which each member publishes its {@link NodeInfo} when it joins.
     */
    public static final String NODE_INFO = "NODE_INFO";

    private final String memberToken;
    private final GroupManagementService gms;

    public Notification(String memberToken, GroupManagementService gms) {
        this.memberToken = memberToken;
        this.gms = gms;
    }

    public String getMemberToken() {
        return memberToken;
    }

    /**
     * @return the address the member published, or null if it published none
     */
    public NodeInfo getSourceNodeInfo() {
        return (NodeInfo) gms.getMemberDetails(memberToken).get(NODE_INFO);
    }
}
