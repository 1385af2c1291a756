/*
 * Wraps a Shoal group management service behind JeusGMS and keeps registered listeners in a
 * copy-on-write list that survives start and stop. doStart builds the Shoal service from a copy of
 * the properties, installs membership action factories that all call back into
 * processNotification, publishes member details, subscribes the listeners registered so far and
 * then joins; doStop shuts the service down and clears the field. Queries read the volatile gms
 * field once into a local and answer empty or false before start, while fence, cache and send
 * calls throw through joined().
 */
package jeus.gms.shoal;

import com.sun.enterprise.ee.cms.core.CallBack;
import com.sun.enterprise.ee.cms.core.FailureNotificationSignal;
import com.sun.enterprise.ee.cms.core.FailureRecoverySignal;
import com.sun.enterprise.ee.cms.core.FailureSuspectedSignal;
import com.sun.enterprise.ee.cms.core.GMSConstants;
import com.sun.enterprise.ee.cms.core.GMSException;
import com.sun.enterprise.ee.cms.core.GMSFactory;
import com.sun.enterprise.ee.cms.core.GroupLeadershipNotificationSignal;
import com.sun.enterprise.ee.cms.core.GroupManagementService;
import com.sun.enterprise.ee.cms.core.JoinNotificationSignal;
import com.sun.enterprise.ee.cms.core.JoinedAndReadyNotificationSignal;
import com.sun.enterprise.ee.cms.core.MessageSignal;
import com.sun.enterprise.ee.cms.core.PlannedShutdownSignal;
import com.sun.enterprise.ee.cms.core.Signal;
import com.sun.enterprise.ee.cms.impl.base.SystemAdvertisement;
import com.sun.enterprise.ee.cms.impl.base.SystemAdvertisementImpl;
import com.sun.enterprise.ee.cms.impl.client.FailureNotificationActionFactoryImpl;
import com.sun.enterprise.ee.cms.impl.client.FailureRecoveryActionFactoryImpl;
import com.sun.enterprise.ee.cms.impl.client.FailureSuspectedActionFactoryImpl;
import com.sun.enterprise.ee.cms.impl.client.GroupLeadershipNotificationActionFactoryImpl;
import com.sun.enterprise.ee.cms.impl.client.JoinNotificationActionFactoryImpl;
import com.sun.enterprise.ee.cms.impl.client.JoinedAndReadyNotificationActionFactoryImpl;
import com.sun.enterprise.ee.cms.impl.client.MessageActionFactoryImpl;
import com.sun.enterprise.ee.cms.impl.client.PlannedShutdownActionFactoryImpl;
import com.sun.enterprise.ee.cms.impl.common.GroupManagementServiceImpl;
import com.sun.enterprise.mgmt.ConfigConstants;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import jeus.gms.JEUSGMSException;
import jeus.gms.JeusGMS;
import jeus.gms.listener.FailureNotification;
import jeus.gms.listener.FailureRecoveryNotification;
import jeus.gms.listener.FailureRecoveryWithoutLockListener;
import jeus.gms.listener.FailureSuspectedNotification;
import jeus.gms.listener.GroupLeadershipNotification;
import jeus.gms.listener.JoinNotification;
import jeus.gms.listener.JoinedAndReadyNotification;
import jeus.gms.listener.Listener;
import jeus.gms.listener.MembershipListener;
import jeus.gms.listener.MessageListener;
import jeus.gms.listener.MessageNotification;
import jeus.gms.listener.Notification;
import jeus.gms.listener.PlannedShutdownNotification;
import jeus.gms.shoal.transport.JeusConfigConstants;
import jeus.net.impl.NodeInfo;
import jeus.server.lifecycle.LifeCycleSupport;

/**
 * {@link JeusGMS} over a Shoal GroupManagementService. start joins the group and stop leaves it
 * (a planned shutdown for the others). Before joining, the member publishes its process id under
 * {@link #PROCESS_ID} and, when the properties give its base port, its {@link NodeInfo} as member
 * details. The "Jeus" transport provider is served by Shoal's grizzly transport.
 */
public class JeusGMSImpl extends LifeCycleSupport implements JeusGMS, CallBack {
    /**
     * Member detail, and custom tag of {@link #getSystemAdvertisementForMember}, holding the
     * member's process id.
     */
    public static final String PROCESS_ID = "PROCESS_ID";
    /**
     * Properties key that selects Shoal's transport; doStart rewrites a value of Jeus to grizzly
     * in its own copy.
     */
    private static final String PROVIDER = "SHOAL_GROUP_COMMUNICATION_PROVIDER";

    private final String groupName;
    private final String serverToken;
    private final MemberType memberType;
    private final Properties properties;
    /**
     * Listener and component pairs kept across start and stop; copy-on-write lets
     * processNotification iterate while other threads register, and lets deregisterListener remove
     * entries inside its own loop.
     */
    private final List<Registration> registrations = new CopyOnWriteArrayList<Registration>();
    /**
     * Null before doStart publishes it and again after doStop; volatile so other threads see at
     * once whether the member is joined.
     */
    private volatile GroupManagementService gms;

    /**
     * Joins as a CORE member, one that counts in the group.
     */
    public JeusGMSImpl(String groupName, String serverToken, Properties properties) {
        this(groupName, serverToken, MemberType.CORE, properties);
    }

    public JeusGMSImpl(String groupName, String serverToken, MemberType memberType, Properties properties) {
        this.groupName = groupName;
        this.serverToken = serverToken;
        this.memberType = memberType;
        // Kept by reference and copied only in doStart, so changes made to it later take effect at
        // the next start.
        this.properties = properties;
    }

    @Override
    protected void doStart(Object... args) throws Throwable {
        // Copying keeps the provider rewrite below out of the caller's properties, so each start
        // sees Jeus again and rewrites it again.
        Properties props = new Properties();
        props.putAll(properties);
        if ("Jeus".equals(props.get(PROVIDER))) {
            props.put(PROVIDER, GMSConstants.GRIZZLY_GROUP_COMMUNICATION_PROVIDER);
        }
        // MemberType maps to Shoal's enum by constant name through valueOf, so CORE and SPECTATOR
        // must exist in both or valueOf throws IllegalArgumentException.
        GroupManagementServiceImpl impl = (GroupManagementServiceImpl) GMSFactory.startGMSModule(serverToken,
                groupName, GroupManagementService.MemberType.valueOf(memberType.name()), props);
        // One factory per membership event type, each calling back into processNotification; they
        // are added before join so the callbacks are in place for signals that follow the join.
        impl.addActionFactory(new JoinNotificationActionFactoryImpl(this));
        impl.addActionFactory(new JoinedAndReadyNotificationActionFactoryImpl(this));
        impl.addActionFactory(new PlannedShutdownActionFactoryImpl(this));
        impl.addActionFactory(new FailureSuspectedActionFactoryImpl(this));
        impl.addActionFactory(new FailureNotificationActionFactoryImpl(this));
        impl.addActionFactory(new GroupLeadershipNotificationActionFactoryImpl(this));

        Map<String, Serializable> details = new HashMap<String, Serializable>();
        // The runtime name on common JVMs reads pid@host, so the part before @ is taken; for
        // 4711@node1 this gives 4711, stored as a String.
        details.put(PROCESS_ID, ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
        // Read with a plain Map get and cast, so the base port must be stored as an Integer: a
        // String value throws ClassCastException, and an absent one skips the NodeInfo.
        Integer basePort = (Integer) properties.get(JeusConfigConstants.TCPPORT.toString());
        if (basePort != null) {
            // Pairs the bind interface address, null when unset or not a String, with the base
            // port; Notification.getSourceNodeInfo reads this entry back.
            details.put(Notification.NODE_INFO,
                    new NodeInfo(properties.getProperty(ConfigConstants.BIND_INTERFACE_ADDRESS.toString()), basePort));
        }
        // Set before join so the details are already there when other members see this one.
        impl.setMemberDetails(serverToken, details);
        gms = impl;
        // Subscribed after gms is published, so a listener registered meanwhile is subscribed
        // here or by registerListener itself.
        for (Registration r : registrations) {
            // subscribe adds factories only for message and failure-recovery listeners; membership
            // listeners are served by the factories added above.
            subscribe(impl, r.listener, r.componentName);
        }
        // Joining last means every callback path is wired before the first signal about this
        // member arrives.
        impl.join();
    }

    @Override
    protected void doStop(Object... args) throws Throwable {
        // INSTANCE_SHUTDOWN takes only this member out, which the others receive as a planned
        // shutdown.
        gms.shutdown(GMSConstants.shutdownType.INSTANCE_SHUTDOWN);
        // Clearing the field makes later queries empty and joined() throw; registrations stay for
        // the next start.
        gms = null;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getServerToken() {
        return serverToken;
    }

    public boolean reportJoinedAndReadyState() {
        // Reading the field once means the null check and the call use the same service even if
        // doStop runs concurrently.
        GroupManagementService g = gms;
        if (g == null) {
            return false;
        }
        g.reportJoinedAndReadyState();
        return true;
    }

    public List<String> getCurrentAliveOrReadyMembers() {
        GroupManagementService g = gms;
        // Before start or after stop an empty immutable list is returned without touching Shoal.
        return g == null ? Collections.<String>emptyList() : g.getGroupHandle().getCurrentAliveOrReadyMembers();
    }

    public List<String> getCurrentCoreMembers() {
        GroupManagementService g = gms;
        return g == null ? Collections.<String>emptyList() : g.getGroupHandle().getCurrentCoreMembers();
    }

    public boolean isMemberAlive(String memberToken) {
        GroupManagementService g = gms;
        return g != null && g.getGroupHandle().isMemberAlive(memberToken);
    }

    public SystemAdvertisement getSystemAdvertisementForMember(String memberToken) {
        GroupManagementService g = gms;
        // An unknown member, or one that published nothing, gives null rather than an empty
        // advertisement.
        Map<Serializable, Serializable> details = g == null ? null : g.getMemberDetails(memberToken);
        if (details == null || details.isEmpty()) {
            return null;
        }
        SystemAdvertisement adv = new SystemAdvertisementImpl();
        adv.setName(memberToken);
        for (Map.Entry<Serializable, Serializable> e : details.entrySet()) {
            // Only String keys with String values become custom tags, so NODE_INFO is dropped and
            // PROCESS_ID is kept; details {PROCESS_ID=4711, NODE_INFO=...} give the single tag
            // PROCESS_ID=4711.
            if (e.getKey() instanceof String && e.getValue() instanceof String) {
                adv.setCustomTag((String) e.getKey(), (String) e.getValue());
            }
        }
        return adv;
    }

    public boolean isFenced(String componentName, String memberToken) {
        GroupManagementService g = gms;
        // Before start no member counts as fenced.
        return g != null && g.getGroupHandle().isFenced(componentName, memberToken);
    }

    public void raiseFence(String componentName, String memberToken) throws JEUSGMSException {
        try {
            // Before start joined() throws a JEUSGMSException with a null cause, which callers
            // receive the same way as a failed fence.
            joined().getGroupHandle().raiseFence(componentName, memberToken);
        } catch (GMSException e) {
            throw new JEUSGMSException("raising the fence of " + memberToken + " failed", e);
        }
    }

    public void lowerFence(String componentName, String memberToken) throws JEUSGMSException {
        try {
            joined().getGroupHandle().lowerFence(componentName, memberToken);
        } catch (GMSException e) {
            throw new JEUSGMSException("lowering the fence of " + memberToken + " failed", e);
        }
    }

    public void addToCache(String componentName, String memberToken, Serializable key, Serializable value)
            throws JEUSGMSException {
        try {
            // Entries are keyed in Shoal's shared cache by component, member token and key,
            // visible to the other members.
            joined().getGroupHandle().getDistributedStateCache().addToCache(componentName, memberToken, key, value);
        } catch (GMSException e) {
            throw new JEUSGMSException("caching " + key + " of " + memberToken + " failed", e);
        }
    }

    public Map<Serializable, Serializable> getFromCache(String componentName, String memberToken)
            throws JEUSGMSException {
        // Returns every entry the shared cache holds for the component and member; only joined()
        // can throw the declared exception here.
        return joined().getGroupHandle().getDistributedStateCache().getFromCacheForPattern(componentName, memberToken);
    }

    public void sendMessage(String componentName, byte[] message) throws JEUSGMSException {
        try {
            // Without a member token Shoal sends to the component on every member of the group.
            joined().getGroupHandle().sendMessage(componentName, message);
        } catch (GMSException e) {
            throw new JEUSGMSException("sending to " + componentName + " failed", e);
        }
    }

    public void sendMessage(String componentName, String memberToken, byte[] message) throws JEUSGMSException {
        try {
            // Shoal's targeted sendMessage takes the member token first, the reverse of this
            // method's parameter order.
            joined().getGroupHandle().sendMessage(memberToken, componentName, message);
        } catch (GMSException e) {
            throw new JEUSGMSException("sending to " + componentName + " of " + memberToken + " failed", e);
        }
    }

    public void registerListener(Listener listener, String componentName) {
        registerListener(listener, componentName, false);
    }

    public void registerListener(Listener listener, String componentName, boolean notifyCurrentMembers) {
        // Added even before start so that doStart can subscribe it; the same pair registered twice
        // is kept twice and gets each event twice.
        registrations.add(new Registration(listener, componentName));
        GroupManagementService g = gms;
        // Before start nothing more happens, and doStart never replays current members, even if
        // notifyCurrentMembers was true.
        if (g == null) {
            return;
        }
        subscribe(g, listener, componentName);
        if (notifyCurrentMembers && listener instanceof MembershipListener) {
            // The replay covers core members only and calls processJoin on the caller's thread,
            // one synthetic JoinNotification per member.
            for (String member : g.getGroupHandle().getCurrentCoreMembers()) {
                ((MembershipListener) listener).processJoin(new JoinNotification(member, g));
            }
        }
    }

    public void deregisterListener(Listener listener, String componentName) {
        // The loop walks a snapshot, so removing inside it is allowed; every entry with the same
        // listener instance and an equal component name, null included, is removed.
        for (Registration r : registrations) {
            if (r.listener == listener && Objects.equals(r.componentName, componentName)) {
                registrations.remove(r);
            }
        }
    }

    /**
     * Hands a Shoal signal to the registered listeners as the matching notification.
     */
    public void processNotification(Signal signal) {
        // Read once so that every notification made for this signal shares one service, which is
        // null if the signal arrives after doStop.
        GroupManagementService g = gms;
        String token = signal.getMemberToken();
        // Each registration is tested against the signal, so one signal reaches every matching
        // listener in registration order.
        for (Registration r : registrations) {
            if (signal instanceof MessageSignal) {
                MessageSignal message = (MessageSignal) signal;
                // equals is called on the signal's target component, so a registration with a null
                // component name never matches a message.
                if (r.listener instanceof MessageListener && message.getTargetComponent().equals(r.componentName)) {
                    ((MessageListener) r.listener).processMessage(new MessageNotification(token, g, message.getMessage()));
                }
            } else if (signal instanceof FailureRecoverySignal) {
                // Recovery signals are matched by component name in the same way, and only
                // listeners of the without-lock kind receive them.
                if (r.listener instanceof FailureRecoveryWithoutLockListener
                        && ((FailureRecoverySignal) signal).getComponentName().equals(r.componentName)) {
                    ((FailureRecoveryWithoutLockListener) r.listener)
                            .processFailureRecoveryWithoutLock(new FailureRecoveryNotification(token, g));
                }
            } else if (r.listener instanceof MembershipListener) {
                // Membership signals ignore the component name: a membership listener receives
                // them whatever component it was registered with.
                MembershipListener l = (MembershipListener) r.listener;
                // Signal types not listed below are passed over without calling the listener.
                if (signal instanceof JoinNotificationSignal) {
                    l.processJoin(new JoinNotification(token, g));
                } else if (signal instanceof JoinedAndReadyNotificationSignal) {
                    l.processJoinedAndReady(new JoinedAndReadyNotification(token, g));
                } else if (signal instanceof PlannedShutdownSignal) {
                    l.processPlannedShutdown(new PlannedShutdownNotification(token, g));
                } else if (signal instanceof FailureSuspectedSignal) {
                    l.processFailureSuspected(new FailureSuspectedNotification(token, g));
                } else if (signal instanceof FailureNotificationSignal) {
                    l.processFailure(new FailureNotification(token, g));
                } else if (signal instanceof GroupLeadershipNotificationSignal) {
                    l.processGroupLeadership(new GroupLeadershipNotification(token, g));
                }
            }
        }
    }

    @Override
    public String toString() {
        return "JeusGMS[" + groupName + ", " + serverToken + "]";
    }

    private GroupManagementService joined() throws JEUSGMSException {
        GroupManagementService g = gms;
        if (g == null) {
            // The exception carries no cause, since no Shoal call failed.
            throw new JEUSGMSException(serverToken + " has not joined " + groupName, null);
        }
        return g;
    }

    /**
     * Message and failure-recovery signals reach this member only for components with a factory.
     */
    private void subscribe(GroupManagementService g, Listener listener, String componentName) {
        // The message factory takes the component name after the factory, while the recovery
        // factory takes it first; the two Shoal overloads order their arguments differently.
        if (listener instanceof MessageListener) {
            g.addActionFactory(new MessageActionFactoryImpl(this), componentName);
        }
        if (listener instanceof FailureRecoveryWithoutLockListener) {
            // A factory is added on each call, including a second registration for the same
            // component.
            g.addActionFactory(componentName, new FailureRecoveryActionFactoryImpl(this));
        }
    }

    /**
     * Has no equals override, so registrations.remove in deregisterListener removes the exact
     * entry the loop found.
     */
    private static class Registration {
        final Listener listener;
        final String componentName;

        Registration(Listener listener, String componentName) {
            this.listener = listener;
            this.componentName = componentName;
        }
    }
}
