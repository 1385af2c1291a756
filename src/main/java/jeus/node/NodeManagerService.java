/*
 * Exposes node management for one domain as a singleton lifecycle service. startService gets the
 * NodeManager, reads the domain and admin-server names, fills a server-to-node map from the domain
 * descriptor and registers a NodeNameTypeObserver for each server; update and removeNodeFromServer
 * then keep that map current. Most public methods check a node, server or domain permission and
 * then delegate to the static nodeManager, so startService must run before them, and stopService
 * clears the map, the observers and the manager. Patch commands can go on to a rolling patch of
 * managed servers. Two Work classes run background jobs on the system thread pool: a rolling patch
 * at boot, and a retried handshake that sends admin-server details to a Java-type node.
 */
package jeus.node;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLException;
import javax.xml.bind.JAXBException;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.management.j2ee.JeusServerState;
import jeus.node.exception.NoSuchClusterException;
import jeus.node.exception.NoSuchNodeException;
import jeus.node.exception.NodeAlreadyExistsException;
import jeus.node.exception.NodeManagerCommandException;
import jeus.node.exception.RollbackPatchException;
import jeus.node.exception.SSHCommandException;
import jeus.nodemanager.command.NodeManagerCommand;
import jeus.nodemanager.exception.InvalidMessageException;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.security.resource.Password;
import jeus.security.resource.ResourcePermission;
import jeus.security.resource.SystemPassword;
import jeus.security.spi.LoginService;
import jeus.server.JeusEnvironment;
import jeus.server.JeusServerPermissions;
import jeus.server.Server;
import jeus.server.admin.ManagedServerManager;
import jeus.server.admin.ManagedServerState;
import jeus.server.config.NodeNameTypeObserver;
import jeus.server.service.JeusLifeCycleService;
import jeus.server.service.internal.ConfigurationManagerAgentService;
import jeus.server.work.ManagedThreadPool;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.server.work.Work;
import jeus.util.CUtility;
import jeus.util.ErrorMsgManager;
import jeus.util.JeusException;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_NodeManager;
import jeus.util.message.JeusMessage_NodeManager_Exception;
import jeus.xml.binding.jeusDD.ServerType;

public class NodeManagerService implements JeusLifeCycleService {
    /**
     * Shared by every call and by both inner Work classes; startService assigns it and stopService
     * sets it back to null, so delegation only works between those two calls.
     */
    private static NodeManager nodeManager;

    private static final String EDIT_NODE_PERMISSION_NAME = "edit";
    private static final String INSTALL = "install";
    private static final String UNINSTALL = "uninstall";
    private boolean startOnBoot = true;
    private String domainName;
    /**
     * Admin-server name: startServer answers RUNNING for it at once, and the server-list methods
     * leave it out of their results.
     */
    private static String dasName;
    /**
     * Node of the admin server, or null when the admin server has no node name; the patch methods
     * test node sets against it and SendSignalToNodeManager looks it up.
     */
    private String myNodeName;
    private static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.node");
    private final ConcurrentHashMap<String, String> serverNodeMap = new ConcurrentHashMap<String, String>(); // server-nodeName map
    /**
     * Guarded by its own monitor and kept so that stopService removes exactly the listeners that
     * startService added.
     */
    private final List<NodeNameTypeObserver> observersAdded = new ArrayList<NodeNameTypeObserver>();

    private static final String ServiceName = "NodeManagerService";
    private static final NodeManagerService instance = new NodeManagerService();

    private NodeManagerService() {
    }

    @Override
    public String getServiceName() {
        return ServiceName;
    }

    public static NodeManagerService getInstance() {
        return instance;
    }

    @Override
    public void startService() throws JeusException {
        try {
            nodeManager = NodeManager.getInstance();
        } catch (JAXBException e) {
            // JAXB and IO failures are rethrown using only the cause's message, or their own
            // message when there is no cause.
            throw new JeusException(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        } catch (IOException e) {
            throw new JeusException(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        }
        // Both names are read before the loop because the loop compares each server against
        // dasName to find myNodeName.
        domainName = JEUSConfigurationRoot.getInstance().getDomainDescriptor().getDomainName();

        dasName = JEUSConfigurationRoot.getInstance().getDomainDescriptor().getAdminServerName();
        // A server without a node name gets no map entry, but it still gets an observer
        // registered.
        for (ServerType serverType: JEUSConfigurationRoot.getInstance().getDomainDescriptor().getDomainType().getServers().getServer()) {
            if(serverType.isSetNodeName()) {
                String serverName = serverType.getName();
                String nodeName = serverType.getNodeName();
                if (serverName.equals(dasName)) {
                    myNodeName = nodeName;
                }
                serverNodeMap.put(serverName, nodeName);
            }
            // register listener for updating serverNodeMap when node name of specific server is modified
            synchronized (observersAdded) {
                NodeNameTypeObserver nodeNameTypeObserver = new NodeNameTypeObserver(serverType.getName());
                ConfigurationManagerAgentService.addDomainListener(nodeNameTypeObserver);
                observersAdded.add(nodeNameTypeObserver);
            }
        }

        // The rolling patch runs on the system thread pool, so startService returns without
        // waiting for the managed servers.
        if (JeusEnvironment.currentServerContext().isRollingPatch()) {
            rollingPatchToManagedServers();
        }
    }

    public void removeNodeFromServer(String serverName) {
        serverNodeMap.remove(serverName);
    }

    /**
     * When a name is given, any earlier mapping is replaced, so moving a server to another node
     * needs only this one call.
     */
    public void update(String newNodeName, String serverName) {
        // if node name is removed
        if (newNodeName == null || newNodeName.equals(""))
            serverNodeMap.remove(serverName);
        else
            serverNodeMap.put(serverName, newNodeName);
    }

    @Override
    public void stopService() throws JeusException {
        // The map is cleared and the observers are removed under the same lock used when adding
        // them, so a later startService starts from an empty state.
        serverNodeMap.clear();
        synchronized (observersAdded) {
            for (NodeNameTypeObserver nodeNameTypeObserver : observersAdded) {
                ConfigurationManagerAgentService.removeDomainListener(nodeNameTypeObserver);
            }
            observersAdded.clear();
        }
        // After this, only applyPatch and removePatch turn a null manager into a
        // NodeManagerCommandException.
        nodeManager = null;
    }

    public void addNode(Node node) throws JAXBException, IOException, NodeAlreadyExistsException {
        // The "edit" permission on the node name is checked before any change reaches nodeManager.
        SecurityCommonService.checkPermissionWithRuntimeException(JeusServerPermissions.getNodeResourcePermission(node.getNodeName(), EDIT_NODE_PERMISSION_NAME));
        nodeManager.addNode(node);
    }

    public void deleteNode(String nodeName) throws JAXBException, IOException, NoSuchNodeException {
        SecurityCommonService.checkPermissionWithRuntimeException(JeusServerPermissions.getNodeResourcePermission(nodeName, EDIT_NODE_PERMISSION_NAME));
        nodeManager.deleteNode(nodeName);
    }

    public Node getNodeClone(String nodeName) throws NoSuchNodeException {
        return nodeManager.getNodeClone(nodeName);
    }

    public String getNodeInfo(String nodeName) throws NoSuchNodeException {
        // Returns the text form of a copy of the node, so no caller gets the managed instance.
        return nodeManager.getNodeClone(nodeName).toString();
    }
    
    public Set<String> getNodeNames() {
        return nodeManager.getNodeNames();
    }

    /**
     * Existence is inferred from whether getNodeClone throws NoSuchNodeException; any normal
     * return counts as the node existing.
     */
    public boolean nodeExist(String nodeName) {
        try {
            nodeManager.getNodeClone(nodeName);
        }catch (NoSuchNodeException e) {
            return false;
        }
        return true;
    }
    
    
    public void sendDomainConfigToServer(String serverName) throws NodeManagerCommandException, IOException, NoSuchNodeException {
        // getNodeName throws NoSuchNodeException for an unmapped server before anything is sent.
        nodeManager.sendDomainConfigToServer(getNodeName(serverName), domainName);
    }
    
    public void makeStandardDomainZipFile() throws IOException, NoSuchNodeException {
        nodeManager.makeStandardDomainZipFile(domainName);
    }
    
    
    public void sendJeus(String nodeName) throws IOException, SSHCommandException, NoSuchNodeException {
        // sendJeus, unPackZipFile, removeZipFile and innerInstall all need the same "install"
        // permission on the target node.
        SecurityCommonService.checkPermissionWithRuntimeException(getNodeResourcePermission(nodeName, INSTALL));
        nodeManager.sendJeus(nodeName);
    }

    public void unPackZipFile(String nodeName) throws IOException, NodeManagerCommandException, NoSuchNodeException {
        SecurityCommonService.checkPermissionWithRuntimeException(getNodeResourcePermission(nodeName, INSTALL));
        nodeManager.unPackZipFile(nodeName);
    }

    public void removeZipFile(String nodeName) throws IOException, NodeManagerCommandException, NoSuchNodeException {
        SecurityCommonService.checkPermissionWithRuntimeException(getNodeResourcePermission(nodeName, INSTALL));
        nodeManager.removeZipFile(nodeName);
    }

    public void innerInstall(String nodeName) throws IOException, NodeManagerCommandException, NoSuchNodeException {
        SecurityCommonService.checkPermissionWithRuntimeException(getNodeResourcePermission(nodeName, INSTALL));
        nodeManager.innerInstall(nodeName);
    }

    public boolean isInstalled(String nodeName) throws SSHCommandException, IOException, NoSuchNodeException {
        return nodeManager.isInstalled(nodeName);
    }

    public String executeJava(String nodeName) throws NodeManagerCommandException, IOException, NoSuchNodeException {
        return nodeManager.executeJava(nodeName);
    }

    public ManagedServerState startServer(String serverName, boolean force, boolean standby) throws NoSuchNodeException, NodeManagerCommandException, IOException {
        // Takes the DAS URL from the local server's own host info and hands it to the full
        // overload.
        String dasurl = JeusEnvironment.currentServerContext().getLocalServerHostInfo().composeServerAddress();
        if (logger.isLoggable(JeusMessage_NodeManager._28_LEVEL))
            logger.log(JeusMessage_NodeManager._28_LEVEL, JeusMessage_NodeManager._28);

        return startServer(serverName, dasurl, force, standby);
    }

    public ManagedServerState startServer(String serverName, String dasUrl, boolean force, boolean standby) throws NoSuchNodeException, NodeManagerCommandException, IOException {
        // The admin server is reported RUNNING straight away, with no permission check, node
        // lookup or command.
        if (serverName.equals(dasName)) return ManagedServerState.RUNNING;

        SecurityCommonService.checkPermissionWithRuntimeException(
                JeusServerPermissions.getServerResourcePermission(serverName, "boot"));
        String nodeName = getNodeName(serverName);
        // The caller's own user name and password are forwarded, so the managed server is started
        // with the same login.
        String[] userpass = getUserPass();
        String user = userpass[0], pass = userpass[1];
        return nodeManager.startServer(nodeName, dasUrl, domainName, serverName, user, pass, force, standby);
    }

    public void applyPatch(String filename, Set<String> nodeSet, boolean rollingPatch, boolean noDAS, String actionOnError,
                           Map<String, String> resultMap) throws NodeManagerCommandException, NoSuchNodeException, IOException{
        SecurityCommonService.checkPermissionWithRuntimeException(JeusServerPermissions.getDomainResourcePermission("apply-patch"));
        // Patch commands report a missing manager as a command failure rather than dereferencing
        // null.
        if (nodeManager == null) {
            throw new NodeManagerCommandException("Failed to connect NodeManager. because das has beean restarted or this domain does not handle by NodeManager.");
        }

        String result;
        try {
            result = nodeManager.applyPatch(filename, nodeSet, rollingPatch, noDAS, actionOnError, resultMap);
        }catch (RollbackPatchException e) {
            removePatch(filename, nodeSet, rollingPatch, noDAS, actionOnError, true, resultMap);
            return;
        }
        if (rollingPatch) {
            // The patch continues to managed servers when the admin server is excluded, when the
            // node set names other nodes only, or when the first step returned null with no
            // per-node results. Example: nodeSet {node2} with myNodeName node1 meets the second
            // case.
            if (noDAS || (nodeSet != null && ! nodeSet.isEmpty() && ! nodeSet.contains(myNodeName))|| (result == null && resultMap.isEmpty())) {
                try {
                    nodeManager.rollingPatchToManagedServers(resultMap);
                } catch (RollbackPatchException e) {
                    removePatch(filename, nodeSet, rollingPatch, noDAS, actionOnError, true, resultMap);
                }
            }
        }
    }

    public void removePatch(String filename, Set<String> nodeSet, boolean rollingPatch, boolean noDAS, String actionOnError,
                            Map<String, String> resultMap) throws NodeManagerCommandException, NoSuchNodeException, IOException {
        // A user-requested removal, so rollback is false.
        removePatch(filename, nodeSet, rollingPatch, noDAS, actionOnError, false, resultMap);
    }


    public void removePatch(String filename, Set<String> nodeSet, boolean rollingPatch, boolean noDAS, String actionOnError,
                            boolean rollback, Map<String, String> resultMap) throws NodeManagerCommandException, NoSuchNodeException, IOException {
        SecurityCommonService.checkPermissionWithRuntimeException(JeusServerPermissions.getDomainResourcePermission("remove-patch"));
        if (nodeManager == null) {
            throw new NodeManagerCommandException("Failed to connect NodeManager. because das has beean restarted or this domain does not handle by NodeManager.");
        }
        // Only names relative to the patch directory are accepted. Example: "/a.jar" starts with
        // "/", and "C:/a.jar" has ":/" at index 1, so both are rejected.
        if (filename != null && !filename.isEmpty()){
            File patchFile = new File(filename);
            if (patchFile.isAbsolute() || filename.startsWith("/") ||
                    filename.indexOf(":/")>0 || filename.indexOf(":\\")>0){
                throw new NodeManagerCommandException("Option 'filename' do not supported absolute path");
            }
        }

        String result = nodeManager.removePatch(filename, nodeSet, rollingPatch, noDAS, actionOnError, rollback, resultMap);
        // Same rule as in applyPatch for going on to the managed servers.
        if (rollingPatch && (noDAS || (nodeSet != null && ! nodeSet.isEmpty() && ! nodeSet.contains(myNodeName)) || (result == null && resultMap.isEmpty()))) {
            nodeManager.rollingPatchToManagedServers(resultMap);
        } else {
            // Otherwise the local patch directory, or the named file inside it, is checked, and
            // the rolling step still runs once that path no longer exists.
            String patchDirPath = JeusEnvironment.currentDomain().getPatchLibDirPath();
            File patchDir = new File(patchDirPath);
            File patchFile;
            if (filename == null || filename.isEmpty()) {
                patchFile = patchDir;
            } else {
                patchFile = new File(patchDir, filename);
            }
            if (rollingPatch && !patchFile.exists()) {
                nodeManager.rollingPatchToManagedServers(resultMap);
            }
        }
    }

    public Map<String, String> getPatchFileList(List<String> nodeList) throws NodeManagerCommandException, NoSuchNodeException {
        // Listing patch files and reading path info both require the domain "patch-info"
        // permission.
        SecurityCommonService.checkPermissionWithRuntimeException(JeusServerPermissions.getDomainResourcePermission("patch-info"));
        return nodeManager.getPatchFileList(nodeList);
    }

    public Map<String, String> getPathInfo(String nodeName) throws NodeManagerCommandException, NoSuchNodeException {
        SecurityCommonService.checkPermissionWithRuntimeException(JeusServerPermissions.getDomainResourcePermission("patch-info"));
        return nodeManager.getPathInfo(nodeName);
    }

    public void sendSignalToNodeMananager() {
        ManagedThreadPool systemThreadPool = ManagedThreadPoolFactory.getSystemThreadPool();
        SendSignalToNodeManager sendSignalToNodeManager = new SendSignalToNodeManager();
        // Scheduled so that the caller does not wait for the admin server to come up.
        systemThreadPool.schedule(sendSignalToNodeManager);
    }

    private void rollingPatchToManagedServers() {
        RollingPatchWorkImpl rollingPatchWork = new RollingPatchWorkImpl();
        ManagedThreadPool systemThreadPool = ManagedThreadPoolFactory.getSystemThreadPool();
        systemThreadPool.schedule(rollingPatchWork);
    }

    private class RollingPatchWorkImpl implements Work {
        /**
         * Filled by nodeManager during the rolling patch and then left with the work object.
         */
        private final Map<String, String> resultMap = new HashMap<String, String>();

        @Override
        public void run() {
            logger.log("start rolling patch to nodes");
            // The pool thread has no caller subject, so it logs in as the code subject and always
            // logs out in finally.
            SecurityCommonService.loginCodeSubjectWithRuntimeException();
            try {
                nodeManager.rollingPatchToManagedServers(resultMap);
            } catch (Exception e) {
                logger.log("failed to rolling patch to nodes", e);
            } finally {
                SecurityCommonService.logoutWithRuntimeException();
            }
        }

        @Override
        public String getName() {
            return "RollingPatchWork";
        }

        @Override
        public void release() {
        }
    }

    /**
     * Waits until this server's services are up and then sends the admin-server details to the
     * admin server's node, retrying on I/O errors.
     */
    private class SendSignalToNodeManager implements Work {

        @Override
        public void run() {
            Node node;
            try {
                node = nodeManager.getNode(myNodeName);
            } catch (NoSuchNodeException e) {
                // With no node for the admin server there is nothing to signal, and this return
                // happens before login, so no logout is needed.
                return;
            }

            SecurityCommonService.loginCodeSubjectWithRuntimeException();

            try {
                while (true) {
                    Server server = Server.getInstance();
                    JeusServerState serverState = server.getServerState();

                    // Polls once a second until the server reports its services as up.
                    if (!serverState.isServiceUp()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                        continue;
                    }

                    try {
                        // Only Java-type nodes get the command; any other type leaves the loop at
                        // once.
                        if (node.getType() == NODE_TYPE.JAVA) {
                            NodeHandler nodeHandler = node.getNodeHandler();
                            String domainName = JeusEnvironment.currentServerContext().getDomainName();
                            String dasName = JeusEnvironment.getCurrentServerName();
                            String dasurl = JeusEnvironment.currentServerContext().getDasHostInfo().composeServerAddress();
                            // One space-separated line: the command word, then domain,
                            // admin-server name, DAS URL, process id, server state, login user and
                            // login password.
                            String successMsg = nodeHandler.executeCommand(NodeManagerCommand.SET_DAS_INFO + " "
                                    + domainName + " " + dasName + " " + dasurl + " " + CUtility.thisProcessPID + " "
                                    + serverState + " " + server.getLoginUserName() + " "+ server.getLoginPassword());
                            if (successMsg != null && !successMsg.isEmpty()) {
                                if (logger.isLoggable(JeusMessage_NodeManager._57_LEVEL)) {
                                    logger.log(JeusMessage_NodeManager._57_LEVEL, JeusMessage_NodeManager._57, successMsg);
                                }
                            }
                        }
                        // Reached after a sent command or a non-Java node; either way the work is
                        // done.
                        break;
                    } catch (NodeManagerCommandException e) {
                        // Command, message and SSL failures are logged and end the attempt without
                        // a retry.
                        if (logger.isLoggable(JeusMessage_NodeManager._58_LEVEL))
                            logger.log(JeusMessage_NodeManager._58_LEVEL, JeusMessage_NodeManager._58, e);
                        break;
                    } catch (InvalidMessageException e) {
                        if (logger.isLoggable(JeusMessage_NodeManager._59_LEVEL))
                            logger.log(JeusMessage_NodeManager._59_LEVEL, JeusMessage_NodeManager._59, e);
                        break;
                    } catch (SSLException e) {
                        if (logger.isLoggable(JeusMessage_NodeManager._60_LEVEL))
                            logger.log(JeusMessage_NodeManager._60_LEVEL, JeusMessage_NodeManager._60, e);
                        break;
                    } catch (IOException e) {
                        // Any other IOException is retried after one second, with no limit on the
                        // number of tries.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                        }
                    } catch (Exception e) {
                        // Every remaining exception is logged and ends the loop.
                        if (logger.isLoggable(JeusMessage_NodeManager._61_LEVEL))
                            logger.log(JeusMessage_NodeManager._61_LEVEL, JeusMessage_NodeManager._61, e);
                        break;
                    }
                }
            } finally {
                SecurityCommonService.logoutWithRuntimeException();
            }
        }

        @Override
        public String getName() {
            return this.getClass().getSimpleName();
        }

        @Override
        public void release() {
        }
    }

    public void uninstall(String nodeName) throws IOException, NoSuchNodeException {
        // Needs the "uninstall" permission on the node.
        SecurityCommonService.checkPermissionWithRuntimeException(getNodeResourcePermission(nodeName, UNINSTALL));
        nodeManager.uninstall(nodeName);
    }

    /**
     * Looks the server up in the map kept by startService and update, and throws
     * NoSuchNodeException when the server has no node.
     */
    public String getNodeName(String serverName) throws NoSuchNodeException {
        String nodeName = serverNodeMap.get(serverName);
        if (nodeName == null)
            throw new NoSuchNodeException(ErrorMsgManager.getErrorStringMessage(JeusMessage_NodeManager_Exception._13, serverName));

        return nodeName;
    }

    /**
     * Reads the current subject's user name and the first non-system password credential found
     * while iterating; the password stays empty when there is none.
     */
    private String[] getUserPass() {
        String[] userpass = new String[2];
        String pass = "";
        Subject currentSubject = LoginService.getCurrentSubject();
        String user = currentSubject.getPrincipal().getName();
        Set<Password> passwdSet = currentSubject.getPrivateCredentials(Password.class);
        for(Password p : passwdSet){
            if(!(p instanceof SystemPassword)){
                // A password with a non-SHA algorithm is sent in plain form; one with no algorithm
                // or SHA is sent as its stored value.
                if(p.getAlgorithm() != null && !p.getAlgorithm().equalsIgnoreCase("SHA")){
                    pass = p.getPlainPassword();
                }else
                    pass = p.getPassword();
                break;
            }
        }
        userpass[0] = user;
        userpass[1] = pass;
        return userpass;
    }

    private ResourcePermission getNodeResourcePermission(String nodeName, String action) {
        return JeusServerPermissions.getNodeResourcePermission(nodeName, action);
    }

    @Override
    public boolean isStartOnBoot() {
        return startOnBoot;
    }

    @Override
    public void setStartOnBoot(boolean start) {
        startOnBoot = start;
    }

    public List<String> getServerNamesInCluster(String clusterName) throws NoSuchClusterException {
        List<String> clusteredServerNames = JEUSConfigurationRoot.getInstance().getDomainDescriptor().getServerNamesFromClusterName(clusterName);
        // A cluster with no servers is reported as missing; otherwise every member but the admin
        // server is returned.
        if (clusteredServerNames.size() == 0)
            throw new NoSuchClusterException(ErrorMsgManager.getErrorStringMessage(JeusMessage_NodeManager_Exception._14, clusterName));
        List<String> result = new ArrayList<String>();
        for(String element : clusteredServerNames) {
            if (!element.equals(dasName)) {
                result.add(element);
            }
        }
        return result;
    }

    public List<String> getManagedServerNamesInDomain() {
        // Returns every configured server except the admin server.
        List<String> allServerNames = JEUSConfigurationRoot.getInstance().getDomainDescriptor().getAllServerNames();
        List<String> result = new ArrayList<String>();
        for(String element : allServerNames) {
            if (!element.equals(dasName)) {
                result.add(element);
            }
        }
        return result;

    }

    public String getJeusVersion(String nodeName) throws NoSuchNodeException, IOException, SSHCommandException {
        // The version query is paired with the earliest start time among the servers on that node.
        long firstStartedTime = getFirstStartedTime(nodeName);
        return nodeManager.getJeusVersionWithStartedTime(nodeName, firstStartedTime);
    }

    /**
     * Returns Long.MAX_VALUE when no server maps to the node. Example: servers started at 100 and
     * 50 give 50.
     */
    private long getFirstStartedTime(String nodeName) {
        long firstStartedTime = Long.MAX_VALUE;
        for (String mappedServer : getServerListMappedNode(nodeName)) {
            long startedTime = ManagedServerManager.getServerInfo(mappedServer).getServerStateInfo().getStartedTime();
            if (firstStartedTime > startedTime)
                firstStartedTime = startedTime;
        }
        return firstStartedTime;
    }

    /**
     * Scans the map by value, so order follows the map's iteration; the list is empty for an
     * unknown node.
     */
    public List<String> getServerListMappedNode(String nodeName) {
        List<String> serverList = new ArrayList<String>();
        for (Map.Entry<String, String> entry : serverNodeMap.entrySet()) {
            if (entry.getValue().equals(nodeName)) {
                serverList.add(entry.getKey());
            }
        }

        return serverList;
    }

    /**
     * Distinct node names that at least one server uses, returned as a read-only copy.
     */
    public Set<String> getNodeSetOnDomain() {
        Set<String> set = new HashSet<String>();
        set.addAll(serverNodeMap.values());
        return Collections.unmodifiableSet(set);
    }

    public String getMyNodeName() {
        return myNodeName;
    }
}
