package jeus.gms;

import com.sun.enterprise.ee.cms.impl.base.SystemAdvertisement;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import jeus.gms.listener.Listener;

/**
 * This server's membership in one group of servers: who is in the group, what the members
 * publish in the group's shared cache, fences, messages between members and listeners for the
 * group's events. Members are named by their member token, the server name.
 */
public interface JeusGMS {

    /**
     * A CORE member counts in the group; a SPECTATOR only watches it.
     */
    enum MemberType {
        CORE, SPECTATOR
    }

    String getGroupName();

    String getServerToken();

    /**
     * Tells the group this member is ready.
     *
     * @return false if the member has not joined
     */
    boolean reportJoinedAndReadyState();

    List<String> getCurrentAliveOrReadyMembers();

    List<String> getCurrentCoreMembers();

    boolean isMemberAlive(String memberToken);

    /**
     * @return the member's name with the details it published as custom tags, or null if the
     *         member is unknown
     */
    SystemAdvertisement getSystemAdvertisementForMember(String memberToken);

    boolean isFenced(String componentName, String memberToken);

    void raiseFence(String componentName, String memberToken) throws JEUSGMSException;

    void lowerFence(String componentName, String memberToken) throws JEUSGMSException;

    void addToCache(String componentName, String memberToken, Serializable key, Serializable value)
            throws JEUSGMSException;

    Map<Serializable, Serializable> getFromCache(String componentName, String memberToken) throws JEUSGMSException;

    /**
     * Sends to the component on every member of the group.
     */
    void sendMessage(String componentName, byte[] message) throws JEUSGMSException;

    void sendMessage(String componentName, String memberToken, byte[] message) throws JEUSGMSException;

    /**
     * Same as registerListener(listener, componentName, false).
     */
    void registerListener(Listener listener, String componentName);

    /**
     * A membership listener gets every membership event; a message or failure-recovery listener
     * gets those of its component.
     *
     * @param notifyCurrentMembers when the group is already joined, a membership listener is also
     *                             told at once of each current core member by a join
     */
    void registerListener(Listener listener, String componentName, boolean notifyCurrentMembers);

    void deregisterListener(Listener listener, String componentName);
}
