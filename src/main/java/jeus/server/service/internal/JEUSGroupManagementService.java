/*
 * Manages a server's membership in two communication groups: a domain-wide group and an optional
 * cluster group. Both are held in static fields that every caller shares. initJeusGMS creates the
 * groups without starting them, startService starts them, reportReady announces them as joined and
 * ready, and stopService stops and clears both. addCluster and removeCluster create or tear down
 * only the cluster group at runtime, while the queries on liveness and process ids go through the
 * domain group.
 */
package jeus.server.service.internal;

import com.sun.enterprise.ee.cms.impl.base.SystemAdvertisement;

import java.util.Collections;
import java.util.List;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSServerDescriptor;
import jeus.gms.JeusGMS;
import jeus.gms.shoal.JeusGMSImpl;
import jeus.server.JeusEnvironment;
import jeus.server.JeusServerException;
import jeus.server.ServerContext;
import jeus.server.service.JeusLifeCycleService;
import jeus.server.service.util.JEUSGMSUtil;
import jeus.util.JeusException;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Server1;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.GmsType;
import jeus.xml.binding.jeusDD.GroupCommunicationInfoType;

public class JEUSGroupManagementService implements JeusLifeCycleService {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.clustering");
    private static final JEUSGroupManagementService instance = new JEUSGroupManagementService();
    /**
     * Filled in by initJeusGMS from the server context's domain name plus a unique id, and used as
     * the prefix of the cluster group's name.
     */
    private static String uniqueDomainName = "";
    private static String serverName;
    private static String clusterName;
    /**
     * Returned by getMemberPid whenever a member's process id cannot be found or read.
     */
    public static final int UNKNOWN_PID = -1;

    private boolean startOnBoot = true;
    /**
     * Null until initJeusGMS creates it, and null again after stopService.
     */
    private static JeusGMS jeusDomainGMS;
    /**
     * Null when the server has no named cluster, before creation, and after removeCluster or
     * stopService.
     */
    private static JeusGMS jeusClusterGMS;

    @Override
    public String getServiceName() {
        return getClass().getSimpleName();
    }

    public static JEUSGroupManagementService getInstance() {
        return instance;
    }

    /**
     * Get members that are alive regardless of member's state
     *
     * @return list of member tokens that are alive
     */
    public List<String> getAliveServers() {
        // Falls back to an empty list when the domain group was never created, and the result is
        // wrapped so callers cannot modify it.
        List<String> result = jeusDomainGMS == null ? Collections.emptyList() : jeusDomainGMS.getCurrentAliveOrReadyMembers();
        return Collections.unmodifiableList(result);
    }

    /**
     * Creates, starts and reports ready a cluster GMS. Returns false if a cluster GMS already exists or creation fails.
     */
    public static boolean addCluster(ClusterType clusterType, GmsType gmsType,
                                     GroupCommunicationInfoType domainLevelGroupCommunicationInfoType) {
        // Only one cluster group may exist at a time, so an existing one is logged and the call
        // reports false without replacing it.
        if (jeusClusterGMS != null) {
            if (logger.isLoggable(JeusMessage_Server1._698_LEVEL)) {
                logger.log(JeusMessage_Server1._698_LEVEL, JeusMessage_Server1._698, serverName, clusterName);
            }
            return false;
        }
        // Creating, starting and reporting happen in that order, and any exception from them is
        // logged and turned into a false result.
        try {
            GroupCommunicationInfoType groupCommunicationInfoType = ClusterService.getClusterLevelGroupCommunicationInfoType(
                    clusterType, domainLevelGroupCommunicationInfoType);
            createClusterGMS(gmsType, clusterType, groupCommunicationInfoType);

            startGMS(jeusClusterGMS);
            reportJoinedAndReadyState(jeusClusterGMS);
            return true;
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Server1._603_LEVEL)) {
                logger.log("", e);
            }
            return false;
        }
    }

    /**
     * The field is cleared only when stopping succeeds; if the stop throws, the old reference
     * stays and false is returned.
     */
    public static boolean removeCluster() {
        try {
            JEUSGMSUtil.stopJeusGMS(jeusClusterGMS);
            jeusClusterGMS = null;
            return true;
        } catch (Throwable t) {
            if (logger.isLoggable(JeusMessage_Server1._701_LEVEL)) {
                logger.log(JeusMessage_Server1._701_LEVEL, JeusMessage_Server1._701, jeusClusterGMS, t);
            }
            return false;
        }
    }

    /**
     * Only creates the groups; startService and reportReady must be called afterwards to start
     * them and announce readiness.
     */
    public static void initJeusGMS(int uniqueId, boolean alreadyCreatedClusterGMS) throws JeusServerException {
        final ServerContext serverContext = JeusEnvironment.currentServerContext();
        if (serverContext != null) {
            uniqueDomainName = serverContext.getDomainName();
        }

        // For example, domain "d1" with uniqueId 3 gives "d1_3", and a cluster "c1" then gets the
        // group name "d1_3_c1".
        uniqueDomainName = uniqueDomainName + "_" + uniqueId;

        JEUSServerDescriptor serverDes = JEUSConfigurationRoot.getInstance().getRuntimeServerDescriptor();
        serverName = serverDes.getServerName();
        GmsType gmsType = serverDes.getGmsType();
        GroupCommunicationInfoType domainLevelGroupCommunicationInfoType = serverDes.getGroupCommunicationInfoType();

        // The domain group is created only once, so repeated calls reuse the existing instance.
        if (jeusDomainGMS == null) {
            /* GMS for JEUS. providing the server's status for domain */
            jeusDomainGMS = new JeusGMSImpl(uniqueDomainName, serverName, JEUSGMSUtil.createProperties(gmsType,
                    domainLevelGroupCommunicationInfoType));
        }

        ClusterType clusterType = serverDes.getClusterType();
        // Cluster creation is skipped when the caller says one already exists, when this service
        // already holds one, or when the server has no named cluster.
        if (!alreadyCreatedClusterGMS && jeusClusterGMS == null && clusterType != null && clusterType.isSetName()) {
            GroupCommunicationInfoType groupCommunicationInfoType = ClusterService.getClusterLevelGroupCommunicationInfoType(
                    clusterType, domainLevelGroupCommunicationInfoType);
            createClusterGMS(gmsType, clusterType, groupCommunicationInfoType);
        }
    }

    /**
     * Reports joined and ready state of the domain and cluster group managements.
     */
    public static void reportReady() throws JeusException {
        // The domain group is reported first, so its failure throws before the cluster group is
        // reported; a null group is skipped.
        reportJoinedAndReadyState(jeusDomainGMS);
        reportJoinedAndReadyState(jeusClusterGMS);
    }

    public static JeusGMS getJeusDomainGMS() {
        return jeusDomainGMS;
    }

    public static JeusGMS getJeusClusterGMS() {
        // When this service holds no cluster group, the one kept by ClusterService is returned
        // instead, which may also be null.
        return jeusClusterGMS != null ? jeusClusterGMS : ClusterService.getJeusClusterGMS();
    }

    /**
     * Needs initJeusGMS to have run first; without it both fields are null and only a log entry is
     * written.
     */
    @Override
    public void startService() throws JeusException {
        /*
            Neither GMS has been created; log it and do nothing.
        */
        if (jeusDomainGMS == null && jeusClusterGMS == null) {
            if (logger.isLoggable(JeusMessage_Server1._601_LEVEL)) {
                logger.log(JeusMessage_Server1._601_LEVEL, JeusMessage_Server1._601);
            }
            return;
        }

        /* Starts the Domain GMS */
        startGMS(jeusDomainGMS);
        /* Starts the Cluster GMS */
        startGMS(jeusClusterGMS);
    }

    @Override
    public void stopService() throws JeusException {
        destroyJeusGMS();
    }

    public int getMemberPid(String memberToken) {
        // Any of these cases gives UNKNOWN_PID: no domain group, no advertisement for the member,
        // a missing process-id tag, or a NoSuchFieldException.
        if (jeusDomainGMS == null) return UNKNOWN_PID;

        try {
            SystemAdvertisement adv = jeusDomainGMS.getSystemAdvertisementForMember(memberToken);
            if (adv == null) return UNKNOWN_PID;
            String pid = adv.getCustomTagValue(JeusGMSImpl.PROCESS_ID);
            if (pid == null) return UNKNOWN_PID;
            // A tag value that is not numeric throws NumberFormatException, which this method does
            // not catch.
            return Integer.valueOf(pid);
        } catch (NoSuchFieldException ignore) {
            return UNKNOWN_PID;
        }
    }

    public boolean isMemberAlive(String memberToken) {
        // When no domain group exists, every member is treated as alive.
        return jeusDomainGMS == null || jeusDomainGMS.isMemberAlive(memberToken);
    }

    @Override
    public boolean isStartOnBoot() {
        return this.startOnBoot;
    }

    @Override
    public void setStartOnBoot(boolean start) {
        this.startOnBoot = start;
    }

    private static void createClusterGMS(GmsType gmsType, ClusterType clusterType,
                                         GroupCommunicationInfoType groupCommunicationInfoType) {
        // Without a named cluster nothing is created, and jeusClusterGMS and clusterName keep
        // their current values.
        if (clusterType == null || !clusterType.isSetName()) {
            return;
        }

        clusterName = clusterType.getName();

        // Prefixing with the unique domain name keeps cluster groups from different domains apart.
        String uniqueClusterName = uniqueDomainName + "_" + clusterName;
        jeusClusterGMS = new JeusGMSImpl(uniqueClusterName, serverName, JEUSGMSUtil.createProperties(gmsType,
                groupCommunicationInfoType));
    }

    private void destroyJeusGMS() {
        if (logger.isLoggable(JeusMessage_Server1._700_LEVEL)) {
            logger.log(JeusMessage_Server1._700_LEVEL, JeusMessage_Server1._700);
        }

        // stopJeusGMS logs and swallows its own failures, so a failed domain stop still lets the
        // cluster group be stopped, and both fields are cleared regardless.
        stopJeusGMS(jeusDomainGMS);
        jeusDomainGMS = null;

        stopJeusGMS(jeusClusterGMS);
        jeusClusterGMS = null;

        if (logger.isLoggable(JeusMessage_Server1._703_LEVEL)) {
            logger.log(JeusMessage_Server1._703_LEVEL, JeusMessage_Server1._703);
        }
    }

    /**
     * Any Throwable from starting the group is rethrown as a JeusException carrying the group name
     * and server token.
     */
    private static void startGMS(JeusGMS gms) throws JeusException {
        try {
            JEUSGMSUtil.startJeusGMS(gms);
        } catch (Throwable t) {
            throw new JeusException(t, JeusMessage_Server1._603, new String[]{gms.getGroupName(), gms.getServerToken()});
        }
    }

    private static void stopJeusGMS(JeusGMS jeusGMS) {
        try {
            JEUSGMSUtil.stopJeusGMS(jeusGMS);
        } catch (Throwable t) {
            if (logger.isLoggable(JeusMessage_Server1._701_LEVEL)) {
                logger.log(JeusMessage_Server1._701_LEVEL, JeusMessage_Server1._701, jeusGMS, t);
            }
        }
    }

    private static void reportJoinedAndReadyState(JeusGMS gms) throws JeusException {
        if (gms != null) {
            // A false report result is turned into a JeusException, while a successful one is only
            // logged.
            boolean specificGmsReported = gms.reportJoinedAndReadyState();

            if (!specificGmsReported) {
                throw new JeusException(JeusMessage_Server1._603, new String[]{gms.getGroupName(), gms.getServerToken()});
            } else {
                if (logger.isLoggable(JeusMessage_Server1._602_LEVEL)) {
                    logger.log(JeusMessage_Server1._602_LEVEL, JeusMessage_Server1._602, gms);
                }
            }
        }
    }
}
