/*
 * Keeps one group-membership instance (JeusGMS) per cluster of the domain in a static map keyed by
 * cluster name, and drives their life cycle. initJeusGMS must run first: it fixes the domain group
 * id and member name, and then builds a group for every configured cluster. startService then
 * starts the groups, and reportReady announces readiness. addCluster and removeCluster change the
 * set at runtime, and stopService stops and clears them all. Each group gets its communication
 * settings from getClusterLevelGroupCommunicationInfoType, which makes sure the DAS is in every
 * virtual multicast server list.
 */
package jeus.server.service.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBException;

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
import jeus.util.StringUtil;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.ClustersType;
import jeus.xml.binding.jeusDD.GmsType;
import jeus.xml.binding.jeusDD.GroupCommunicationInfoType;

import static jeus.util.message.JeusMessage_Server1.*;

public class ClusterService implements JeusLifeCycleService {

    /**
     * Keyed by the plain cluster name, not the prefixed group name. A concurrent map, so runtime
     * add and remove can overlap iteration in startService, reportReady and destroyJeusGMS.
     */
    private static final Map<String, JeusGMS> jeusClusterGMSMap = new ConcurrentHashMap<String, JeusGMS>();
    /**
     * Set by createClusterGMS for the one cluster whose name equals clusterNameOfDas; stays null
     * when no cluster matches.
     */
    private static JeusGMS jeusClusterGMSForDAS; // for just DAS
    /**
     * Starts true and is only cleared by initJeusGMS when no clusters are configured, which makes
     * stopService skip destroyJeusGMS.
     */
    private static boolean domainHasClusters = true;

    private static final ClusterService instance = new ClusterService();
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.clustering");
    private boolean startOnBoot = true;
    private static final List<String> EMPTY_LIST = new ArrayList<String>();
    /**
     * Group-name prefix built by initJeusGMS; createClusterGMS reads it, so groups created before
     * that call get an empty prefix.
     */
    private static String uniqueDomainName = "";

    /**
     * Holds this server's own name (from initJeusGMS) and is used as the member name of every
     * group; not the same as the local dasName in getClusterLevelGroupCommunicationInfoType.
     */
    private static String dasName;



    @Override
    public void startService() throws JeusException {
        for (JeusGMS jeusClusterGMS : jeusClusterGMSMap.values()) {
            // Stops at the first group that fails to start, so groups later in iteration order are
            // left unstarted; the failure is only logged, not thrown.
            if (!startClusterGMS(jeusClusterGMS)) {
                return;
            }
        }
    }

    /**
     * start the given JeusGMS
     *
     * @param jeusClusterGMS
     * @return whether the JeusGMS started
     */
    private static boolean startClusterGMS(JeusGMS jeusClusterGMS) {
        try {
            JEUSGMSUtil.startJeusGMS(jeusClusterGMS);
            return true;
        } catch (Throwable t) {
            if (logger.isLoggable(_605_LEVEL)) {
                logger.log(_605_LEVEL, _605, jeusClusterGMS.getGroupName(), t);
            }
            return false;
        }
    }



    /**
     * report each Numbers of JEUSGMS joinedAndReady State.
     */
    public static void reportReady() {

        for (JeusGMS jeusGMS : jeusClusterGMSMap.values()) {
            // Logs only the groups for which reportJoinedAndReadyState returned true.
            if (jeusGMS.reportJoinedAndReadyState()) {
                if (logger.isLoggable(_602_LEVEL))
                    logger.log(_602_LEVEL, _602, jeusGMS);
            }
        }
    }



    /**
     * nothing to stop when the domain has no clusters
     */
    @Override
    public void stopService() throws JeusException {
        if (!domainHasClusters)
            return;

        destroyJeusGMS();
    }

    /*
     * add new cluster into JeusGMS
     */
    public static boolean addCluster(ClusterType clusterType, GmsType gmsType, GroupCommunicationInfoType domainLevelGroupCommunicationInfoType, String clusterNameOfDas)
    {
        try {
            GroupCommunicationInfoType groupCommunicationInfo = getClusterLevelGroupCommunicationInfoType(clusterType, domainLevelGroupCommunicationInfoType);
            // createClusterGMS registers the group in the map before it is started, so the entry
            // remains even when startClusterGMS returns false.
            JeusGMS jeusClusterGMS = createClusterGMS(gmsType, clusterNameOfDas, clusterType.getName(), groupCommunicationInfo);

            return startClusterGMS(jeusClusterGMS);
        } catch (Exception e) {
            if (logger.isLoggable(_605_LEVEL)) {
                logger.log("", e);
            }
            return false;
        }
    }

    public static GroupCommunicationInfoType getClusterLevelGroupCommunicationInfoType(
            ClusterType clusterType, GroupCommunicationInfoType domainLevelGroupCommunicationInfoType)
            throws JeusServerException {
        GroupCommunicationInfoType resultGroupCommunicationInfoType;
        // Reads the admin server name from the domain descriptor; this local shadows the static
        // dasName field.
        String dasName = JEUSConfigurationRoot.getInstance().getDomainDescriptor().getAdminServerName();
        if (clusterType.isSetGroupCommunicationInfo()) {
            // set virtualMulticastServerList add DAS
            GroupCommunicationInfoType clusterLevelGroupCommunicationInfoType =
                    clusterType.getGroupCommunicationInfo();

            // The cluster's own element is used as is unless its list must gain the DAS, in which
            // case addDasToVMlist returns a modified copy.
            resultGroupCommunicationInfoType = clusterLevelGroupCommunicationInfoType;

            if (clusterLevelGroupCommunicationInfoType.isSetVirtualMulticastServerList()) {
                resultGroupCommunicationInfoType =
                        addDasToVMlist(resultGroupCommunicationInfoType, clusterLevelGroupCommunicationInfoType, dasName);
            }

        } else { // when the cluster has no groupCommunicationInfo element
            /*
             * If cluster has not groupCommunicationInfo element
             * it can see Domain level groupCommunicationInfo setting
             */
            resultGroupCommunicationInfoType = domainLevelGroupCommunicationInfoType;
            /*
             * use only the cluster's members from the domain level virtual multicast server list.
             */
            if (domainLevelGroupCommunicationInfoType.isSetVirtualMulticastServerList()) {
                // The domain element is not changed; makeClusterVMlist works on a clone that is
                // narrowed to this cluster's servers.
                resultGroupCommunicationInfoType =
                        makeClusterVMlist(clusterType, domainLevelGroupCommunicationInfoType, dasName);
            }
        }
        return resultGroupCommunicationInfoType;
    }

    private static GroupCommunicationInfoType makeClusterVMlist(ClusterType clusterType, GroupCommunicationInfoType domainLevelGroupCommunicationInfoType,
                                                                String dasName) throws JeusServerException {
        GroupCommunicationInfoType resultGroupCommunicationInfoType;// make cluster level VirtualMulticast List
        try {
            // Cloned so the shared domain-level descriptor keeps its full list for the other
            // clusters.
            resultGroupCommunicationInfoType = domainLevelGroupCommunicationInfoType.cloneGroupCommunicationInfoType();
        }
        catch (JAXBException e) {
            throw new JeusServerException("failed to get group communication info", e);
        }

        String virtualMulticastString = domainLevelGroupCommunicationInfoType.getVirtualMulticastServerList();
        List<String> domainVirtualMulticastList = StringUtil.toList(virtualMulticastString);
        List<String> virtualMulticastList = new ArrayList<String>();
        // if Cluster contains serverName in domain VM List also add cluster VMList
        for(String serverNameInVirtualMulticast :domainVirtualMulticastList) {
            // Keeps domain-list order and drops names that are not members of this cluster.
            // Example: domain list [s1, s2, s3], cluster servers [s2, s3, s4], DAS "adm" gives
            // [s2, s3, adm].
            if(clusterType.getServers().getServerName().contains(serverNameInVirtualMulticast)) {
                virtualMulticastList.add(serverNameInVirtualMulticast);
            }
        }
        // DAS must contain every groups.
        if (!virtualMulticastList.contains(dasName)) {
            // Added last and only when it is missing, so the DAS appears exactly once even if it
            // is a cluster member.
            virtualMulticastList.add(dasName);
        }
        resultGroupCommunicationInfoType.setVirtualMulticastServerList(StringUtil.toString(virtualMulticastList));
        return resultGroupCommunicationInfoType;
    }

    private static GroupCommunicationInfoType addDasToVMlist(GroupCommunicationInfoType resultGroupCommunicationInfoType,
                                                             GroupCommunicationInfoType clusterLevelGroupCommunicationInfoType, String dasName) throws JeusServerException {
        String clusterLevelVirtualMulticastString = clusterLevelGroupCommunicationInfoType.getVirtualMulticastServerList();
        List<String> clusterLevelVirtualMulticastList = StringUtil.toList(clusterLevelVirtualMulticastString);
        // when the cluster level 'virtual-multicast-server-list' lacks DAS,
        // use a copy of it with DAS added as JEUSGMS properties
        if (!clusterLevelVirtualMulticastList.contains(dasName)) {
            try {
                resultGroupCommunicationInfoType = clusterLevelGroupCommunicationInfoType.cloneGroupCommunicationInfoType();
            }
            catch (JAXBException e) {
                throw new JeusServerException("failed to get group communication info", e);
            }

            // add DAS to cluster level virtual-multicast-server-list field
            clusterLevelVirtualMulticastList.add(dasName);
            resultGroupCommunicationInfoType.setVirtualMulticastServerList(StringUtil.toString(clusterLevelVirtualMulticastList));
        }
        return resultGroupCommunicationInfoType;
    }

    /**
     * stop the JeusGMS of the named cluster
     *
     * @param clusterName
     * @return whether the JeusGMS was stopped
     */
    public static boolean removeCluster(String clusterName) {
        // Lookup is by plain cluster name, the same key createClusterGMS used.
        JeusGMS jeusClusterGMS = jeusClusterGMSMap.get(clusterName);

        if (jeusClusterGMS == null) {
            if (logger.isLoggable(_699_LEVEL))
                logger.log(_699_LEVEL, _699, clusterName);
            return false;
        }

        try {
            JEUSGMSUtil.stopJeusGMS(jeusClusterGMS);
            // Removed only after a successful stop; if stopping throws, the entry stays in the map
            // and false is returned.
            jeusClusterGMSMap.remove(clusterName);
            return true;
        } catch (Throwable t) {
            if (logger.isLoggable(_701_LEVEL)) {
                logger.log(_701_LEVEL, _701, jeusClusterGMS, t);
            }
            return false;
        }
    }

    @Override
    public boolean isStartOnBoot() {
        return startOnBoot;
    }

    @Override
    public void setStartOnBoot(boolean start) {
        this.startOnBoot = start;
    }

    @Override
    public String getServiceName() {
        return getClass().getSimpleName();
    }

    public static ClusterService getInstance() {
        return instance;
    }

    /**
     * Get the name of alive clusters
     *
     * @return alive cluster names
     */
    public static Set<String> getAliveClusters() {
        // Returns the map's live key view, so it reflects later additions and removals rather than
        // a snapshot.
        return jeusClusterGMSMap.keySet();
    }

    /**
     * initial JEUSGMS for each Clusters
     *
     * @param uniqueId
     * @param serverDesc
     * @param clusters
     * @param clusterNameOfDas
     * @throws JeusServerException
     */
    public static void initJeusGMS(int uniqueId, JEUSServerDescriptor serverDesc, ClustersType clusters, String clusterNameOfDas)
            throws JeusServerException {
        // clustered server uniqueDomainName (domainName + "_" + uniqueId)
        uniqueDomainName = getDomainGMSId(uniqueId);
        // member name is server name
        dasName = serverDesc.getServerName();

        // Returns before reading the GMS type, so no groups exist and stopService becomes a no-op.
        if (clusters == null || !clusters.isSetCluster()) {
            domainHasClusters = false;
            return;
        }
        GmsType gmsType = serverDesc.getGmsType();
        for (ClusterType clusterType : clusters.getCluster()) {
            // Each cluster resolves its own settings, falling back to the server descriptor's
            // domain-level group communication info.
            GroupCommunicationInfoType groupCommunicationInfo = getClusterLevelGroupCommunicationInfoType(clusterType, serverDesc.getGroupCommunicationInfoType());
            createClusterGMS(gmsType, clusterNameOfDas, clusterType.getName(), groupCommunicationInfo);
        }
    }

    private static String getDomainGMSId(int uniqueId){
        // clustered server uniqueDomainName (domainName + "_" + uniqueId)
        String uniqueDomainName = "";
        // With no current server context the domain part is empty. Example: domain "d1" and id 7
        // give "d1_7"; no context gives "_7".
        ServerContext serverContext = JeusEnvironment.currentServerContext();
        if (serverContext != null){
            uniqueDomainName = serverContext.getDomainName();
        }
        uniqueDomainName = uniqueDomainName + "_" + uniqueId;
        return uniqueDomainName;
    }

    /**
     * Get the alive member list in specified cluster.
     *
     * @param clusterName
     * @return alive member names, or an empty list for an unknown cluster
     */
    public List<String> getAliveServers(String clusterName) {
        JeusGMS clusterGMS = jeusClusterGMSMap.get(clusterName);
        if (clusterGMS == null) {
            // Returns one shared list instance for every unknown cluster name.
            return EMPTY_LIST;
        }

        return clusterGMS.getCurrentAliveOrReadyMembers();
    }

    public static Map<String, JeusGMS> getJeusClusterGMSMap() {
        return jeusClusterGMSMap;
    }

    /**
     * Get a JeusGMS instance.
     * Must be called after initJeusGMS method
     *
     * @return JeusGMS of the cluster the DAS belongs to
     */
    protected static JeusGMS getJeusClusterGMS() {
        return jeusClusterGMSForDAS;
    }

    private static JeusGMS createClusterGMS(GmsType gmsType, String clusterNameOfDas, String clusterName, GroupCommunicationInfoType groupCommunicationInfoType) {
        // Example: prefix "d1_7" and cluster "c1" give group name "d1_7_c1", so the same cluster
        // name in different domains or ids maps to distinct groups.
        String uniqueClusterName = uniqueDomainName + "_" + clusterName;
        JeusGMS jeusClusterGMS;
        // A CORE member is created for the cluster named clusterNameOfDas, and a SPECTATOR member
        // for every other cluster.
        if (clusterName.equals(clusterNameOfDas)) {
            jeusClusterGMS = new JeusGMSImpl(uniqueClusterName, dasName,
                    JeusGMS.MemberType.CORE, JEUSGMSUtil.createProperties(gmsType, groupCommunicationInfoType));
            jeusClusterGMSForDAS = jeusClusterGMS;
        } else {
            jeusClusterGMS = new JeusGMSImpl(uniqueClusterName, dasName,
                    JeusGMS.MemberType.SPECTATOR, JEUSGMSUtil.createProperties(gmsType, groupCommunicationInfoType));
        }
        jeusClusterGMSMap.put(clusterName, jeusClusterGMS);
        return jeusClusterGMS;
    }

    /**
     * destroy Domain JeusGMS in Map<>
     */
    private void destroyJeusGMS() {
        if (logger.isLoggable(_700_LEVEL)) {
            logger.log(_700_LEVEL, _700);
        }
        for (JeusGMS jeusClusterGMS : jeusClusterGMSMap.values()) {
            try {
                // A failure is logged per group and does not stop the loop, so the remaining
                // groups are still stopped.
                JEUSGMSUtil.stopJeusGMS(jeusClusterGMS);
            } catch (Throwable t) {
                if (logger.isLoggable(_701_LEVEL)) {
                    logger.log(_701_LEVEL, _701, jeusClusterGMS, t);
                }
            }
        }
        // The map is cleared even if some stops failed, so getAliveClusters is empty afterwards.
        jeusClusterGMSMap.clear();
        if (logger.isLoggable(_703_LEVEL)) {
            logger.log(_703_LEVEL, _703);
        }
    }
}
