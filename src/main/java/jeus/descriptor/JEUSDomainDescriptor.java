/*
 * Loads a bound domain configuration tree, fills unset elements with defaults in place, and builds
 * per-server, per-cluster and per-resource lookup structures from it. The constructor runs
 * setupConfigurations once. That step fills security domains, group communication and deployment
 * options, then creates one JEUSServerDescriptor per server, binds servers to clusters, and, when
 * running inside a server, turns mail, URL, custom, JMS and connector entries into descriptor
 * lists while rejecting duplicate names. Callers then query these structures, call validate to
 * check repositories, applications, group communication and every descriptor, and may add
 * connector resources; those additions are guarded by a dedicated lock and persisted through the
 * configuration root.
 */
package jeus.descriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.bind.JAXBException;

import jeus.descriptor.bind.ConnectorResourceJaxbHelper;
import jeus.descriptor.bind.DatabaseResourceJaxbHelper;
import jeus.descriptor.bind.JMSSourceDescriptorJB;
import jeus.descriptor.extresource.ConnectorResourceDescriptor;
import jeus.descriptor.extresource.JMSSourceDescriptor;
import jeus.descriptor.jeusserver.CustomResourceDescriptor;
import jeus.descriptor.jeusserver.MailSessionDescriptor;
import jeus.descriptor.jeusserver.URLDescriptor;
import jeus.jdbc.info.ClusterDSInfo;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.jdbc.util.JDBCConnectionPoolDefaultValueUtil;
import jeus.security.spi.SecurityInstaller;
import jeus.security.util.Constants;
import jeus.security.util.NameAndPathUtil;
import jeus.server.JeusEnvironment;
import jeus.server.ServerContext;
import jeus.util.Runner;
import jeus.util.XmlUtils;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_JDBC;
import jeus.util.message.JeusMessage_Server1;
import jeus.xml.binding.ObjectFactoryHelper;
import jeus.xml.binding.jeusDD.ApplicationRepositoryType;
import jeus.xml.binding.jeusDD.ApplicationTargetsType;
import jeus.xml.binding.jeusDD.AuthenticationType;
import jeus.xml.binding.jeusDD.AuthorizationType;
import jeus.xml.binding.jeusDD.ClusterDsType;
import jeus.xml.binding.jeusDD.ClusterServersType;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.ClustersType;
import jeus.xml.binding.jeusDD.ConfigFileType;
import jeus.xml.binding.jeusDD.ConnectorConnectionPoolType;
import jeus.xml.binding.jeusDD.ConnectorType;
import jeus.xml.binding.jeusDD.CredentialVerificationType;
import jeus.xml.binding.jeusDD.CustomResourcePropertyType;
import jeus.xml.binding.jeusDD.CustomResourceType;
import jeus.xml.binding.jeusDD.DataSourceType;
import jeus.xml.binding.jeusDD.DataSourcesType;
import jeus.xml.binding.jeusDD.DatabaseConnectionPoolType;
import jeus.xml.binding.jeusDD.DatabaseType;
import jeus.xml.binding.jeusDD.DefaultCredentialVerificationServiceType;
import jeus.xml.binding.jeusDD.DeployedApplicationType;
import jeus.xml.binding.jeusDD.DeployedApplicationsType;
import jeus.xml.binding.jeusDD.DeploymentOptionsType;
import jeus.xml.binding.jeusDD.DestinationType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.EmptyType;
import jeus.xml.binding.jeusDD.ExternalSourceType;
import jeus.xml.binding.jeusDD.FileDbType;
import jeus.xml.binding.jeusDD.GroupCommunicationInfoType;
import jeus.xml.binding.jeusDD.IdentityAssertionType;
import jeus.xml.binding.jeusDD.JaxrEntryType;
import jeus.xml.binding.jeusDD.JaxrSourceType;
import jeus.xml.binding.jeusDD.JcaConnectionTraceType;
import jeus.xml.binding.jeusDD.JcaConnectionValidationType;
import jeus.xml.binding.jeusDD.JcaWorkerPoolType;
import jeus.xml.binding.jeusDD.JmsResourceType;
import jeus.xml.binding.jeusDD.JmsSourceType;
import jeus.xml.binding.jeusDD.MailEntryType;
import jeus.xml.binding.jeusDD.MailPropertyType;
import jeus.xml.binding.jeusDD.MailSourceType;
import jeus.xml.binding.jeusDD.ObjectFactory;
import jeus.xml.binding.jeusDD.OldPoolingType;
import jeus.xml.binding.jeusDD.RepositoryServiceType;
import jeus.xml.binding.jeusDD.ResourcesType;
import jeus.xml.binding.jeusDD.SecurityDomainType;
import jeus.xml.binding.jeusDD.SecurityDomainsType;
import jeus.xml.binding.jeusDD.SecurityManagerType;
import jeus.xml.binding.jeusDD.SecurityServiceType;
import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.jeusDD.ServersType;
import jeus.xml.binding.jeusDD.SessionRouterConfigType;
import jeus.xml.binding.jeusDD.UrlEntryType;
import jeus.xml.binding.jeusDD.UrlSourceType;
import jeus.xml.binding.jeusDD.WaitFreeConnectionType;
import jeus.xml.binding.jeusDD.XmlFileRepositoryType;

/**
 * Holds both the live domain tree and values derived from it. Most derived fields are built only
 * during construction, so later edits made through getEditableDomainType do not reach
 * serverDescriptors, serverNameList, clusterServersMap or the mail, URL, custom and JMS lists. The
 * one exception is connector resources, which addConnectorResource updates in both the tree and
 * connectorResources.
 */
public class JEUSDomainDescriptor implements JEUSConfiguration {

	static final long serialVersionUID = 8486974460580711013L;

	/**
	 * Used only to log the server-count message for the academic license just before the process
	 * exits.
	 */
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus");

    private final DomainType domainType;
    private final String domainName;
    /**
     * Absolute paths gathered by validateApplicationRepositoryType. The list stays empty unless
     * validate runs on the admin server with repositories configured. getApplicationRepositoryList
     * hands out this same list object, not a copy.
     */
    private final List<String> applicationRepositoryList = new ArrayList<String>();
    /**
     * Copied from the domain element's id during setup and returned by getDomainId.
     */
    private int domainIntegerId;

    /**
     * The five resource lists are built in setupConfigurations only when running inside a server
     * with a resources element, so each may stay null. The matching getters replace a null with an
     * empty list on their first call.
     */
    private List<MailSessionDescriptor> mailSession;
    private List<URLDescriptor> urls;
    private List<CustomResourceDescriptor> customResources;
    private List<JMSSourceDescriptor> jmsResources;
    private List<ConnectorResourceDescriptor> connectorResources;
    /**
     * Keyed by server name and filled once in setupConfigurations. A second server with the same
     * name makes construction fail, so every key maps to exactly one descriptor.
     */
    private final Map<String, JEUSServerDescriptor> serverDescriptors = new HashMap<String, JEUSServerDescriptor>();
    /**
     * Sorted, unmodifiable copy of the serverDescriptors keys. It stays null when the servers
     * element exists but has no server list, because setup skips building it in that case.
     */
    private List<String> serverNameList;
    /**
     * Maps a cluster name to the live server-name list from that cluster's servers element.
     * Clusters that have no servers list are never put here, so getAllClusterNames leaves them
     * out.
     */
    private Map<String, List<String>> clusterServersMap = new HashMap<String, List<String>>();

    /**
     * Taken by getDeployedApplicationList and validateDeployedApplicationsType while they read the
     * deployed-application list.
     */
    private final Object applicationModificationLock = new Object(); // lock for concurrency control for deployed application
    /**
     * Taken by every method here that reads or replaces connectorResources or appends to the
     * tree's connector list: setup, getConnectorResources, addConnectorResource and validate.
     */
    private final Object connectorResourceModificationLock = new Object(); // lock for concurrecny control for jca resource

    /**
     * The asserts only run when assertions are enabled. setupConfigurations then mutates the
     * passed domainType in place, so the caller's tree ends up holding all filled defaults. Any
     * rule broken during setup surfaces as a DomainDescriptorException from this constructor.
     */
    public JEUSDomainDescriptor(String domainName, DomainType domainType) throws DomainDescriptorException {
        assert domainName != null;
        assert domainType != null;
        this.domainName = domainName;
        this.domainType = domainType;
        setupConfigurations();
    }

    /**
     * findout ServerType instance named serverName
     * @param serverName server name
     * @return ServerType instance
     */
    public ServerType getServerType(String serverName) {
        // Linear, case-sensitive scan of the live tree, so it also sees servers added after
        // construction, unlike getServerDescriptor. Returns null when no name matches.
        List<ServerType> servers = domainType.getServers().getServer();
        for (ServerType server : servers) {
            if (server.getName().equals(serverName)) {
                return server;
            }
        }
        return null;
    }

    public ClusterType getClusterType(String clusterName) {
        // Returns null when there is no clusters element or it holds no cluster list. Otherwise it
        // scans by exact name and returns the first match.
        if (domainType.isSetClusters() == false)
            return null;
        if (domainType.getClusters().isSetCluster() == false)
            return null;

        List<ClusterType> clusters = domainType.getClusters().getCluster();
        for (ClusterType clusterType : clusters) {
            if (clusterType.getName().equals(clusterName))
                return clusterType;
        }
        return null;
    }

    /**
     * set up additional configurations
     */
    private void setupConfigurations() throws DomainDescriptorException {

        // The id is cached for getDomainId and written back onto the element so that it is
        // explicitly set there.
        domainIntegerId = domainType.getId();
        domainType.setId(this.domainIntegerId);

        // Security must be filled before the server loop. isSetDataSourceIdInSecurityManager walks
        // getSecurityDomains().getSecurityDomain(), and fillSecurityManager guarantees that both
        // elements exist.
        fillSecurityManager(domainType.getSecurityManager());

        // The filled element is stored back before the server loop because every server descriptor
        // is handed domainType.getGroupCommunicationInfo() below. A missing element is replaced by
        // a newly created one.
        GroupCommunicationInfoType filledGroupCommunicationInfoType = fillGroupCommunicationTypeWithDefaultValues(domainType.getGroupCommunicationInfo());
        domainType.setGroupCommunicationInfo(filledGroupCommunicationInfoType);

        // Iterates a copied list, but the entries are the tree's own objects, so the options set
        // here land in the domain tree.
        fillDeployedApplicationType();
        // When the servers element is absent, every step in this block is skipped and control
        // falls through to the throw at the end of the method.
        if (domainType.isSetServers() == true) {
            ServersType serversType = domainType.getServers();
            if (serversType.isSetServer() == true) {
                List<ServerType> serverList = serversType.getServer();
                // An explicitly empty server list is rejected here. A servers element without any
                // server list instead skips this block and leaves serverNameList null.
                if (serverList.isEmpty()) {
                    throw new DomainDescriptorException("there must be one or more server in a domain");
                }
                
                // Under the academic license, a domain with more than two servers logs message
                // _506 and terminates the JVM with status 1. For example, three servers stop the
                // process before any descriptor is used.
                if(Runner.getLicenseType() == Runner.LIC_TYPE_ACADEMIC && serverList.size() > 2)
                {
                	logger.log(JeusMessage_Server1._506_LEVEL, JeusMessage_Server1._506);
                	System.exit(1);
                }

                for (ServerType serverType : serverList) {
                    // The descriptor is created before the data-source step so it can reference
                    // this domain descriptor. The server type it wraps is changed just below.
                    JEUSServerDescriptor serverDesc = new JEUSServerDescriptor(this, serverType);

                    // When any security domain uses a database repository with a datasource id,
                    // each server's data-sources list gets those ids; the list element is created
                    // if absent and ids already present are not added twice. An id must name a
                    // database entry, because cluster-ds entries are not checked. For example, if
                    // security uses id ds1 and a server lists nothing, that server's list becomes
                    // ds1, and a missing ds1 database entry aborts construction.
                    if (isSetDataSourceIdInSecurityManager() == true) {
                        if (serverType.isSetDataSources() == false) {
                            DataSourcesType dataSourcesType = ObjectFactoryHelper.getJeusDDObjectFactory().createDataSourcesType();
                            serverType.setDataSources(dataSourcesType);
                        }
                        for (String dataSourceID : getDataSourceIdsInSecurityManager()) {
                            if (getDatabaseType(dataSourceID) != null) {
                                if (serverType.getDataSources().getDataSource().contains(dataSourceID) == false) {
                                    serverType.getDataSources().getDataSource().add(dataSourceID);
                                }
                            }
                            else
                                throw new DomainDescriptorException("data source [" + dataSourceID + "] for security service does not exist in domain");
                        }
                    }
                    serverDesc.setGroupCommunicationType(domainType.getGroupCommunicationInfo());
                    // put returns the earlier mapping, so a non-null value means the name was
                    // already used and construction fails.
                    JEUSServerDescriptor previoustServerDesc = serverDescriptors.put(serverType.getName(), serverDesc);
                    if (previoustServerDesc != null)
                        throw new DomainDescriptorException("there are two server having the same server name - " + serverType.getName());
                }
                // Names are sorted alphabetically, e.g. server2, admin and server1 become admin,
                // server1, server2. Wrapping the result blocks callers from editing it.
                List<String> nameList = new ArrayList<String>(serverDescriptors.keySet());
                Collections.sort(nameList);
                serverNameList = Collections.unmodifiableList(nameList);
            }

            // Maps each server name to the first cluster that lists it. A server claimed by two
            // clusters raises message _829 naming the server and both clusters.
            Map<String, ClusterType> clusterPerServer = new HashMap<String, ClusterType>();
            if (domainType.isSetClusters() == true) {
                ClustersType clustersType = domainType.getClusters();
                if (clustersType.isSetCluster() == true) {
                    Set<String> names = new HashSet<String>();
                    List<ClusterType> clusters = clustersType.getCluster();
                    for (ClusterType clusterType : clusters) {
                        String name = clusterType.getName();
                        // Set.add returns false for a name already seen, so a second cluster with
                        // the same name aborts construction.
                        if (names.add(name) == false) {
                            throw new DomainDescriptorException("The cluster name should be unique : " + name + " in domain.");
                        }
                        // Cluster defaults are filled before server binding, so the cluster type
                        // handed to each server descriptor is already complete.
                        fillClusterTypeWithDefaultValues(clusterType);
                        if (clusterType.isSetServers() == true) {
                            ClusterServersType clusterServersType = clusterType.getServers();
                            if (clusterServersType.isSetServerName() == true) {
                                List<String> clusterServerNames = clusterServersType.getServerName();
                                for (String serverName : clusterServerNames) {
                                    ClusterType duplicatedClusterType = clusterPerServer.put(serverName, clusterType);
                                    if (duplicatedClusterType != null) {
                                        throw new DomainDescriptorException(JeusMessageBundles.getMessage(JeusMessage_Server1._829, serverName, clusterType.getName(),
                                                                                                          duplicatedClusterType.getName()));
                                    }
                                    // Every server listed in a cluster must already exist in the
                                    // domain's server list, otherwise construction fails with the
                                    // message below.
                                    JEUSServerDescriptor serverDesc = serverDescriptors.get(serverName);
                                    if (serverDesc != null) {
                                        serverDesc.setClusterType(clusterType);
                                    }
                                    else {
                                        throw new DomainDescriptorException("server named " + serverName + " can not be in cluster named " + name
                                                                            + " because it is not exist in domain.xml. try to create server first.");
                                    }
                                }
                                // Stores the tree's own list rather than a copy, so
                                // getServerNamesFromClusterName returns live tree data.
                                clusterServersMap.put(clusterType.getName(), clusterServerNames);
                            }
                        }
                    }
                }
            }
            // The map exists only to detect duplicate membership and is not needed after this
            // point.
            clusterPerServer.clear();

            // When a domain-wide session config exists, a file-db element is added if missing,
            // defaults are filled, and the result replaces the element in the tree.
            if (domainType.isSetHttpSessionConfig() == true) {
                SessionRouterConfigType sessionRouterConfigType = domainType.getHttpSessionConfig();
                if (sessionRouterConfigType.isSetFileDb() == false) {
                    sessionRouterConfigType.setFileDb(new FileDbType());
                }
                domainType.setHttpSessionConfig(XmlUtils.fillDefault(sessionRouterConfigType));
                ServersType serversType1 = domainType.getServers();
                // The servers element is known to be set in this branch. Each server whose name
                // has a descriptor receives the domain-wide session configuration.
                if (serversType1.isSetServer() == true) {
                    List<ServerType> serverList = serversType1.getServer();
                    for (ServerType serverType : serverList) {
                        JEUSServerDescriptor serverDesc = serverDescriptors.get(serverType.getName());
                        if (serverDesc != null) {
                            serverDesc.setDomainWideSessionShareConfigType(sessionRouterConfigType);
                        }
                    }
                }
            }

            // Resources are processed only inside a running server. Elsewhere the resource lists
            // stay null and data-source entries keep their unset values.
            if (JeusEnvironment.isRunningInServer() == true && domainType.isSetResources() == true) {
                ResourcesType resourcesType = domainType.getResources();
                if (resourcesType.isSetDataSource() == true) {
                    DataSourceType dataSourceType = resourcesType.getDataSource();
                    // One id set is shared by database and cluster-ds entries, so an id used by
                    // both kinds is rejected. For example, database a followed by cluster-ds a
                    // raises message _382 on the cluster-ds. Entries without an id skip the check
                    // but still get defaults.
                    Set<String> dataSourceIdSet = new HashSet<String>();
                    // fill database type default values
                    if (dataSourceType.isSetDatabase() == true) {
                        for (DatabaseType databaseType : dataSourceType.getDatabase()) {
                            if (databaseType.isSetDataSourceId() == true) {
                                if (dataSourceIdSet.add(databaseType.getDataSourceId()) == false) {
                                    throw new DomainDescriptorException(JeusMessageBundles.getMessage(JeusMessage_JDBC._382, databaseType.getDataSourceId()));
                                }
                            }
                            // Among other defaults, this sets the export name to the datasource id
                            // when the export name is absent.
                            fillDatabaseTypeWithDefaultValues(databaseType);
                        }
                    }
                    if (dataSourceType.isSetClusterDs() == true) {
                        for (ClusterDsType clusterDsType : dataSourceType.getClusterDs()) {
                            if (clusterDsType.isSetDataSourceId() == true) {
                                if (dataSourceIdSet.add(clusterDsType.getDataSourceId()) == false) {
                                    throw new DomainDescriptorException(JeusMessageBundles.getMessage(JeusMessage_JDBC._382, clusterDsType.getDataSourceId()));
                                }
                            }
                            // cluster-ds type default value setting
                            fillClusterDsTypeWithDefaultValues(clusterDsType);
                        }
                    }
                }

                if (resourcesType.isSetMailSource() == true) {
                    MailSourceType mailSourceType = resourcesType.getMailSource();
                    // get mail session
                    List<MailEntryType> mailEntryList = mailSourceType.getMailEntry();
                    // Entries are kept in document order. Each resource kind gets its own
                    // export-name set, so the same name used in both mail and URL entries is not
                    // caught here.
                    Vector<MailSessionDescriptor> mailEntrys = new Vector<MailSessionDescriptor>();
                    Set<String> exportNames = new HashSet<String>();
                    for (MailEntryType mailType : mailEntryList) {
                        if (mailType.isSetExportName() == true) {
                            if (exportNames.add(mailType.getExportName()) == false) {
                                throw new DomainDescriptorException("The export name should be unique : " + mailType.getExportName());
                            }
                        }
                        // Entries without an export name are accepted and converted as well.
                        MailSessionDescriptor descriptor = getMailSessionDescriptor(mailType);
                        mailEntrys.add(descriptor);
                    }
                    mailSession = mailEntrys;
                }

                if (resourcesType.isSetUrlSource() == true) {
                    UrlSourceType urlSourceType = resourcesType.getUrlSource();
                    // set url entries
                    Vector<URLDescriptor> urlEntrys = new Vector<URLDescriptor>();
                    List<UrlEntryType> urlEntryList = urlSourceType.getUrlEntry();
                    Set<String> exportNames = new HashSet<String>();
                    for (UrlEntryType urlType : urlEntryList) {
                        if (urlType.isSetExportName() == true) {
                            if (exportNames.add(urlType.getExportName()) == false) {
                                throw new DomainDescriptorException("The export name should be unique : " + urlType.getExportName());
                            }
                        }
                        // Only non-null export name and URL values are copied into the descriptor.
                        URLDescriptor desc = new URLDescriptor();
                        if (urlType.getExportName() != null) {
                            desc.setExportName(urlType.getExportName());
                        }
                        if (urlType.getUrl() != null) {
                            desc.setURL(urlType.getUrl());
                        }
                        urlEntrys.add(desc);
                    }
                    urls = urlEntrys;
                }

                if (resourcesType.isSetCustomResource() == true) {
                    List<CustomResourceDescriptor> customResourceDesList = new ArrayList<CustomResourceDescriptor>();
                    Set<String> exportNames = new HashSet<String>();
                    // Same duplicate rule as mail, then each entry is converted by
                    // getCustomResourceDescriptor.
                    for (CustomResourceType customResourceType : resourcesType.getCustomResource()) {
                        if (customResourceType.isSetExportName() == true) {
                            if (exportNames.add(customResourceType.getExportName()) == false) {
                                throw new DomainDescriptorException("export-name should be unique : " + customResourceType.getExportName());
                            }
                        }
                        CustomResourceDescriptor customResourceDesc = getCustomResourceDescriptor(customResourceType);
                        customResourceDesList.add(customResourceDesc);
                    }
                    customResources = customResourceDesList;
                }

                if (resourcesType.isSetExternalSource() == true) {
                    ExternalSourceType externalSourceType = resourcesType.getExternalSource();
                    if (externalSourceType.isSetJmsSource() == true) {
                        Vector<JMSSourceDescriptor> jmsSources = new Vector<JMSSourceDescriptor>();
                        List<JmsSourceType> jmsList = externalSourceType.getJmsSource();
                        Set<String> exportNames = new HashSet<String>();
                        for (JmsSourceType jmsObject : jmsList) {
                            if (jmsObject.isSetExportName() == true) {
                                if (exportNames.add(jmsObject.getExportName()) == false) {
                                    throw new DomainDescriptorException("export-name shall be unique : " + jmsObject.getExportName());
                                }
                            }
                            // Conversion of each JMS source is delegated to the JAXB helper, in
                            // document order.
                            JMSSourceDescriptor jmsDesc = JMSSourceDescriptorJB.getJMSDescriptor(jmsObject);
                            jmsSources.add(jmsDesc);
                        }
                        jmsResources = jmsSources;
                    }
                    // Connector entries get no export-name check here. Defaults are filled before
                    // conversion so each descriptor sees complete pool settings, and a
                    // JAXBException from any entry aborts construction with a wrapped cause.
                    if (externalSourceType.isSetConnector() == true) {
                        List<ConnectorResourceDescriptor> jcaList = new ArrayList<ConnectorResourceDescriptor>();
                        for (ConnectorType connectorType : externalSourceType.getConnector()) {
                            fillConnectorTypeWithDefaultValues(connectorType);
                            ConnectorResourceDescriptor jcaDesc;
                            try {
                                jcaDesc = ConnectorResourceJaxbHelper.getDescriptor(connectorType);
                            } catch (JAXBException e) {
                                throw new DomainDescriptorException("failed to parse connector resource", e);
                            }
                            jcaList.add(jcaDesc);
                        }

                        // The list is assigned only after every entry has converted, and under the
                        // lock, so getConnectorResources sees either no list or the whole list.
                        synchronized(connectorResourceModificationLock) {
                            connectorResources = jcaList;
                        }
                    }
                }
                
                // JAXR entries are checked only for duplicate export names; no descriptors are
                // built for them.
                if (resourcesType.isSetJaxrSource() == true) {
                    // Check for duplicate jndi exported names.
                    JaxrSourceType jaxrSourceType = resourcesType.getJaxrSource();
                    List<JaxrEntryType> jaxrEntryTypeList = jaxrSourceType.getJaxrEntry();
                    Set<String> exportNames = new HashSet<String>();
                    for (JaxrEntryType jaxrEntryType: jaxrEntryTypeList) {
                        if (jaxrEntryType.isSetExportName() == true) {
                            //Check for duplicate jndi name inside jaxr-source
                            if (exportNames.add(jaxrEntryType.getExportName()) == false) {
                                throw new DomainDescriptorException("The export name should be unique : " + jaxrEntryType.getExportName());
                            }
                        }
                    }

                }
                // MessageBridge
                if (resourcesType.isSetMessageBridge() == true) {
                    XmlUtils.fillDefault(resourcesType.getMessageBridge());
                }
            }
            // This is the successful exit. The throw below is reached only when the servers
            // element is absent.
            return;
        }

        throw new DomainDescriptorException("there must be one or more server in a domain");
    }

    /**
     * An unset production-mode flag counts as true.
     */
    public boolean isProductionMode() {
        return domainType.isSetProductionMode() ? domainType.getProductionMode() : true;
    }

    /**
     * set necessary values
     *
     * @param securityManagerType SecurityManager part of domain descriptor
     */
    private void fillSecurityManager(SecurityManagerType securityManagerType) {
        // fill child elements
        if (securityManagerType.isSetSecurityDomains() == false) {
            // Creates an empty security-domains container and list when they are missing, so the
            // loop and the later security lookups always have a list to walk.
            securityManagerType.setSecurityDomains(new SecurityDomainsType());
        }
        if (securityManagerType.getSecurityDomains().isSetSecurityDomain() == false) {
            securityManagerType.getSecurityDomains().setSecurityDomain(new ArrayList<SecurityDomainType>());
        }
        for (SecurityDomainType securityDomainType : securityManagerType.getSecurityDomains().getSecurityDomain()) {
            // fill child elements
            // authentication
            if (securityDomainType.isSetAuthentication() == false) {
                // Every security domain ends up with an authentication element, even when the
                // configuration omits it.
                securityDomainType.setAuthentication(new AuthenticationType());
            }
            // Authentication filling is skipped entirely when a JAAS login config is present,
            // leaving that domain's services as written.
            if (securityDomainType.getAuthentication().isSetJaasLoginConfig() == false) {
                // ensure custom authentication service exists
                if (securityDomainType.getAuthentication().isSetCustomAuthenticationService() == false) {
                    // A missing custom authentication service is created with the default class
                    // name from Constants. An existing one keeps its own class name.
                    securityDomainType.getAuthentication().setCustomAuthenticationService(new SecurityServiceType());
                    securityDomainType.getAuthentication().getCustomAuthenticationService()
                            .setClassname(Constants.DEFAULT_AUTHENTICATION_SERVICE_CLASSNAME);
                }

                // ensure repository service exists
                if (securityDomainType.getAuthentication().isSetRepositoryService() == false) {
                    securityDomainType.getAuthentication().setRepositoryService(new RepositoryServiceType());
                }

                // ensure repository exists
                if (securityDomainType.getAuthentication().getRepositoryService().isSetCustomRepository() == false &&
                    securityDomainType.getAuthentication().getRepositoryService().isSetDatabaseRepository() == false &&
                    securityDomainType.getAuthentication().getRepositoryService().isSetXmlFileRepository() == false) {
                    // The XML file repository becomes the default only when none of the custom,
                    // database or XML repositories is set, so a database repository stays as
                    // configured.
                    securityDomainType.getAuthentication().getRepositoryService().setXmlFileRepository(new XmlFileRepositoryType());
                }
                // The XML repository's file defaults to accounts.xml in the directory returned by
                // getRelativeSecurityPath. A name or path given in the configuration is kept.
                if (securityDomainType.getAuthentication().getRepositoryService().isSetXmlFileRepository() == true) {
                    if (securityDomainType.getAuthentication().getRepositoryService().getXmlFileRepository().isSetConfigFile() == false) {
                        securityDomainType.getAuthentication().getRepositoryService().getXmlFileRepository().setConfigFile(new ConfigFileType());
                    }
                    if (securityDomainType.getAuthentication().getRepositoryService().getXmlFileRepository().getConfigFile().isSetFilename() == false) {
                        securityDomainType.getAuthentication().getRepositoryService().getXmlFileRepository().getConfigFile()
                                .setFilename("accounts.xml");
                    }
                    if (securityDomainType.getAuthentication().getRepositoryService().getXmlFileRepository().getConfigFile().isSetFilepath() == false) {
                        securityDomainType.getAuthentication().getRepositoryService().getXmlFileRepository().getConfigFile()
                                .setFilepath(getRelativeSecurityPath());
                    }
                }
            }

            // authorization
            if (securityDomainType.isSetAuthorization() == false) {
                // Authorization mirrors authentication: the element is always created, and filling
                // is skipped when a JACC service is set.
                securityDomainType.setAuthorization(new AuthorizationType());
            }
            if (securityDomainType.getAuthorization().isSetJaccService() == false) {
                // ensure custom authorization service exists
                if (securityDomainType.getAuthorization().isSetCustomAuthorizationService() == false) {
                    securityDomainType.getAuthorization().setCustomAuthorizationService(new SecurityServiceType());
                    securityDomainType.getAuthorization().getCustomAuthorizationService()
                            .setClassname(Constants.DEFAULT_AUTHORIZATION_SERVICE_CLASSNAME);
                }

                // ensure repository service exists
                if (securityDomainType.getAuthorization().isSetRepositoryService() == false) {
                    securityDomainType.getAuthorization().setRepositoryService(new RepositoryServiceType());
                }

                // ensure repository exists
                if (securityDomainType.getAuthorization().getRepositoryService().isSetCustomRepository() == false &&
                    securityDomainType.getAuthorization().getRepositoryService().isSetDatabaseRepository() == false &&
                    securityDomainType.getAuthorization().getRepositoryService().isSetXmlFileRepository() == false) {
                    // As with authentication, the XML repository is the fallback only when no
                    // repository kind is set at all.
                    securityDomainType.getAuthorization().getRepositoryService().setXmlFileRepository(new XmlFileRepositoryType());
                }
                // The authorization XML file defaults to policies.xml in the same security
                // directory.
                if (securityDomainType.getAuthorization().getRepositoryService().isSetXmlFileRepository() == true) {
                    if (securityDomainType.getAuthorization().getRepositoryService().getXmlFileRepository().isSetConfigFile() == false) {
                        securityDomainType.getAuthorization().getRepositoryService().getXmlFileRepository().setConfigFile(new ConfigFileType());
                    }
                    if (securityDomainType.getAuthorization().getRepositoryService().getXmlFileRepository().getConfigFile().isSetFilename() == false) {
                        securityDomainType.getAuthorization().getRepositoryService().getXmlFileRepository().getConfigFile()
                                .setFilename("policies.xml");
                    }
                    if (securityDomainType.getAuthorization().getRepositoryService().getXmlFileRepository().getConfigFile().isSetFilepath() == false) {
                        securityDomainType.getAuthorization().getRepositoryService().getXmlFileRepository().getConfigFile()
                                .setFilepath(getRelativeSecurityPath());
                    }
                }
            }

            // Identity assertion is touched only when configured. The Kerberos branch runs only
            // when no default identity assertion service is set, because it sits in the else.
            if (securityDomainType.isSetIdentityAssertion() == true) {
                IdentityAssertionType identityAssertionType = securityDomainType.getIdentityAssertion();
                if (identityAssertionType.isSetDefaultIdentityAssertionService() == true) {
                    if (identityAssertionType.getDefaultIdentityAssertionService().isSetX509IdentityAssertion() == true) {
                        // For X.509 assertion the mapping file defaults to cert-user-map.xml in
                        // the security directory.
                        if (identityAssertionType.getDefaultIdentityAssertionService().getX509IdentityAssertion().isSetConfigFile() == false) {
                            identityAssertionType.getDefaultIdentityAssertionService().getX509IdentityAssertion().setConfigFile(new ConfigFileType());
                        }
                        if (identityAssertionType.getDefaultIdentityAssertionService().getX509IdentityAssertion().getConfigFile().isSetFilename() == false) {
                            identityAssertionType.getDefaultIdentityAssertionService().getX509IdentityAssertion().getConfigFile()
                                    .setFilename("cert-user-map.xml");
                        }
                        if (identityAssertionType.getDefaultIdentityAssertionService().getX509IdentityAssertion().getConfigFile().isSetFilepath() == false) {
                            identityAssertionType.getDefaultIdentityAssertionService().getX509IdentityAssertion().getConfigFile()
                                    .setFilepath(getRelativeSecurityPath());
                        }
                    }
                }
                else if (identityAssertionType.isSetKerberosIdentityAssertion() == true) {
                    // A missing Kerberos service principal becomes krbtgt/REALM@REALM, built from
                    // the realm constant.
                    if (identityAssertionType.getKerberosIdentityAssertion().isSetServicePrincipal() == false) {
                        String realmName = Constants.KERBEROS_REALM_NAME;
                        identityAssertionType.getKerberosIdentityAssertion().setServicePrincipal("krbtgt/" + realmName + "@" + realmName);
                    }
                }
            }
            // Only a missing credential-verification element gets the password-verification
            // default. A present but partly filled element is left as it is.
            if (securityDomainType.isSetCredentialVerification() == false) {
                securityDomainType.setCredentialVerification(new CredentialVerificationType());
                securityDomainType.getCredentialVerification().setDefaultCredentialVerificationService(new DefaultCredentialVerificationServiceType());
                securityDomainType.getCredentialVerification().getDefaultCredentialVerificationService().setPasswordVerification(new EmptyType());
            }
            // Audit file defaults to audit.log in the security directory, and only when the
            // default audit service is chosen.
            if (securityDomainType.isSetAudit() == true) {
                if (securityDomainType.getAudit().isSetDefaultAuditService() == true) {
                    if (securityDomainType.getAudit().getDefaultAuditService().isSetConfigFile() == false) {
                        securityDomainType.getAudit().getDefaultAuditService().setConfigFile(new ConfigFileType());
                    }
                    if (securityDomainType.getAudit().getDefaultAuditService().getConfigFile().isSetFilename() == false) {
                        securityDomainType.getAudit().getDefaultAuditService().getConfigFile().setFilename("audit.log");
                    }
                    if (securityDomainType.getAudit().getDefaultAuditService().getConfigFile().isSetFilepath() == false) {
                        securityDomainType.getAudit().getDefaultAuditService().getConfigFile().setFilepath(getRelativeSecurityPath());
                    }
                }
            }
        }
    }

    /**
     * Adds a trailing separator to the base security directory. When that directory starts with
     * the jeus.home system property, the prefix is replaced by the literal ${JEUS_HOME}. For
     * example, with jeus.home /opt/jeus, /opt/jeus/config/security/ becomes
     * ${JEUS_HOME}/config/security/. Without the property the absolute path is returned unchanged.
     */
    private static String getRelativeSecurityPath() {
        String path = NameAndPathUtil.getPathWithEndingSeparator(SecurityInstaller.getEnvironment().baseSecurityConfigurationDirectory);
        String jeusHome = System.getProperty("jeus.home");
        if (jeusHome != null && path.startsWith(jeusHome)) {
            path = path.substring(jeusHome.length());
            path = "${JEUS_HOME}" + path;
        }
        return path;
    }

    /**
     * Inserting deployment option aligning
     */
    private void fillDeployedApplicationType() {
        // Works on a copied list whose entries are the tree's own objects, so the options set here
        // are written into the domain tree.
        List<DeployedApplicationType> deployedApplicationTypeList = getDeployedApplicationList();
        for (DeployedApplicationType deployedApplicationType : deployedApplicationTypeList) {
            // Applications without options get all four defaults: classloading, fast-deploy,
            // keep-generated and shared. Existing options get only their unset fields filled, so
            // explicit values and any plan stay untouched.
            if (deployedApplicationType.isSetOptions() == false) {
                DeploymentOptionsType deploymentOptionsType = ObjectFactoryHelper.getJeusDDObjectFactory()
                        .createDeploymentOptionsType();
                deploymentOptionsType.setClassloading(deploymentOptionsType.getDefaultClassloading());
                deploymentOptionsType.setFastDeploy(deploymentOptionsType.getDefaultFastDeploy());
                deploymentOptionsType.setKeepGenerated(deploymentOptionsType.getDefaultKeepGenerated());
                deploymentOptionsType.setShared(deploymentOptionsType.getDefaultShared());
                deployedApplicationType.setOptions(deploymentOptionsType);
            }
            else {
                DeploymentOptionsType deploymentOptionsType = deployedApplicationType.getOptions();
                if (deploymentOptionsType.isSetClassloading() == false) {
                    deploymentOptionsType.setClassloading(deploymentOptionsType.getDefaultClassloading());
                }
                if (deploymentOptionsType.isSetFastDeploy() == false) {
                    deploymentOptionsType.setFastDeploy(deploymentOptionsType.getDefaultFastDeploy());
                }
                if (deploymentOptionsType.isSetKeepGenerated() == false) {
                    deploymentOptionsType.setKeepGenerated(deploymentOptionsType.getDefaultKeepGenerated());
                }
                if (deploymentOptionsType.isSetShared() == false) {
                    deploymentOptionsType.setShared(deploymentOptionsType.getDefaultShared());
                }
            }
        }
    }

    /**
     * ConnectorType default value setting
     * @param connectorType connector type
     */
    private void fillConnectorTypeWithDefaultValues(ConnectorType connectorType) {
        // connection pool
        if (connectorType.isSetConnectionPool() == true) {
            // Connection pools are filled only when present. A worker pool, by contrast, is always
            // created with defaults when absent.
            fillConnectorConnectionPoolTypeListWithDefaultValues(connectorType.getConnectionPool());
        }

        // worker-pool
        if (connectorType.isSetWorkerPool() == true) {
            fillWorkerPoolTypeWithDefaultValues(connectorType.getWorkerPool());
        }
        else {
            JcaWorkerPoolType jcaWorkerPoolType = ObjectFactoryHelper.getJeusDDObjectFactory().createJcaWorkerPoolType();
            fillWorkerPoolTypeWithDefaultValues(jcaWorkerPoolType);
            connectorType.setWorkerPool(jcaWorkerPoolType);
        }
    }

    /**
     * ConnectorConnectionPoolTypeList default value setting
     * @param connectorConnectionPoolTypeList connectorConnectionPoolType list
     */
    private void fillConnectorConnectionPoolTypeListWithDefaultValues(List<ConnectorConnectionPoolType> connectorConnectionPoolTypeList) {
        for (ConnectorConnectionPoolType connectorConnectionPoolType : connectorConnectionPoolTypeList) {
            fillConnectorConnectionPoolTypeWithDefaultValues(connectorConnectionPoolType);
        }
    }

    /**
     * ConnectorConnectionPoolType default value setting
     * @param connectorConnectionPoolType connectorConnectionPoolType
     */
    private void fillConnectorConnectionPoolTypeWithDefaultValues(ConnectorConnectionPoolType connectorConnectionPoolType) {
        // Pooling and wait-free settings go through the same JDBC default utility used for
        // database pools. Each sub-element is either filled in place or created, filled and
        // attached.
        if (connectorConnectionPoolType.isSetPooling() == true) {
            JDBCConnectionPoolDefaultValueUtil.fillOldPoolingTypeWithDefaultValues(connectorConnectionPoolType.getPooling());
        }
        else {
            OldPoolingType poolingType = ObjectFactoryHelper.getJeusDDObjectFactory().createOldPoolingType();
            JDBCConnectionPoolDefaultValueUtil.fillOldPoolingTypeWithDefaultValues(poolingType);
            connectorConnectionPoolType.setPooling(poolingType);
        }

        if (connectorConnectionPoolType.isSetWaitFreeConnection() == true) {
            JDBCConnectionPoolDefaultValueUtil.fillWaitFreeConnectionTypeWithDefaultValues(connectorConnectionPoolType.getWaitFreeConnection());
        }
        else {
            WaitFreeConnectionType waitFreeConnectionType = ObjectFactoryHelper.getJeusDDObjectFactory().createWaitFreeConnectionType();
            JDBCConnectionPoolDefaultValueUtil.fillWaitFreeConnectionTypeWithDefaultValues(waitFreeConnectionType);
            connectorConnectionPoolType.setWaitFreeConnection(waitFreeConnectionType);
        }

        // Scalar flags are set to their schema defaults only when unset, so explicit false or zero
        // values survive.
        if (connectorConnectionPoolType.isSetUseMatchConnection() == false) {
            connectorConnectionPoolType.setUseMatchConnection(connectorConnectionPoolType.getDefaultUseMatchConnection());
        }
        if (connectorConnectionPoolType.isSetAllowDisposableConnectionWhenMatchFailed() == false) {
            connectorConnectionPoolType.setAllowDisposableConnectionWhenMatchFailed(connectorConnectionPoolType
                    .getDefaultAllowDisposableConnectionWhenMatchFailed());
        }

        if (connectorConnectionPoolType.isSetUseLazyTransactionEnlistment() == false) {
            connectorConnectionPoolType.setUseLazyTransactionEnlistment(connectorConnectionPoolType.getDefaultUseLazyTransactionEnlistment());
        }

        // Validation and trace sub-elements follow the same fill-or-create pattern, so every
        // connector pool ends up with both of them.
        if (connectorConnectionPoolType.isSetConnectionValidation() == true) {
            fillJcaConnectionValidationTypeWithDefaultValues(connectorConnectionPoolType.getConnectionValidation());
        }
        else {
            JcaConnectionValidationType jcaConnectionValidationType = ObjectFactoryHelper.getJeusDDObjectFactory()
                    .createJcaConnectionValidationType();
            fillJcaConnectionValidationTypeWithDefaultValues(jcaConnectionValidationType);
            connectorConnectionPoolType.setConnectionValidation(jcaConnectionValidationType);
        }

        if (connectorConnectionPoolType.isSetConnectionTrace() == true) {
            fillJcaConnectionTraceTypeWithDefaultValues(connectorConnectionPoolType.getConnectionTrace());
        }
        else {
            JcaConnectionTraceType jcaConnectionTraceType = ObjectFactoryHelper.getJeusDDObjectFactory().createJcaConnectionTraceType();
            fillJcaConnectionTraceTypeWithDefaultValues(jcaConnectionTraceType);
            connectorConnectionPoolType.setConnectionTrace(jcaConnectionTraceType);
        }

        // The last two scalars, max use count and pool destroy timeout, get their defaults only
        // when unset.
        if (connectorConnectionPoolType.isSetMaxUseCount() == false) {
            connectorConnectionPoolType.setMaxUseCount(connectorConnectionPoolType.getDefaultMaxUseCount());
        }
        if (connectorConnectionPoolType.isSetPoolDestroyTimeout() == false) {
            connectorConnectionPoolType.setPoolDestroyTimeout(connectorConnectionPoolType.getDefaultPoolDestroyTimeout());
        }
    }

    /**
     * JcaConnectionValidationType default value setting
     * @param jcaConnectionValidationType jcaConnectionValidationType
     */
    private void fillJcaConnectionValidationTypeWithDefaultValues(JcaConnectionValidationType jcaConnectionValidationType) {
        // Each validation field takes its schema default only when unset: enabled, period,
        // non-validation interval, retrial count and destroy policy.
        if (jcaConnectionValidationType.isSetEnabled() == false) {
            jcaConnectionValidationType.setEnabled(jcaConnectionValidationType.getDefaultEnabled());
        }
        if (jcaConnectionValidationType.isSetPeriod() == false) {
            jcaConnectionValidationType.setPeriod(jcaConnectionValidationType.getDefaultPeriod());
        }
        if (jcaConnectionValidationType.isSetNonValidationInterval() == false) {
            jcaConnectionValidationType.setNonValidationInterval(jcaConnectionValidationType.getDefaultNonValidationInterval());
        }
        if (jcaConnectionValidationType.isSetValidationRetrialCount() == false) {
            jcaConnectionValidationType.setValidationRetrialCount(jcaConnectionValidationType.getDefaultValidationRetrialCount());
        }
        if (jcaConnectionValidationType.isSetDestroyPolicyOnValidation() == false) {
            jcaConnectionValidationType.setDestroyPolicyOnValidation(jcaConnectionValidationType.getDefaultDestroyPolicyOnValidation());
        }
    }

    /**
     * JcaConnectionTraceType default value setting
     * @param jcaConnectionTraceType jcaConnectionTraceType
     */
    private void fillJcaConnectionTraceTypeWithDefaultValues(JcaConnectionTraceType jcaConnectionTraceType) {
        // Fills the trace switches left unset: enabled, get-connection trace and local transaction
        // trace.
        if (jcaConnectionTraceType.isSetEnabled() == false) {
            jcaConnectionTraceType.setEnabled(jcaConnectionTraceType.getDefaultEnabled());
        }
        if (jcaConnectionTraceType.isSetGetConnectionTrace() == false) {
            jcaConnectionTraceType.setGetConnectionTrace(jcaConnectionTraceType.getDefaultGetConnectionTrace());
        }
        if (jcaConnectionTraceType.isSetLocalTransactionTrace() == false) {
            jcaConnectionTraceType.setLocalTransactionTrace(jcaConnectionTraceType.getDefaultLocalTransactionTrace());
        }
    }

    /**
     * JcaWorkerPoolType default value setting
     * @param jcaWorkerPoolType jca worker type
     */
    public void fillWorkerPoolTypeWithDefaultValues(JcaWorkerPoolType jcaWorkerPoolType) {
        // Public so other callers can reuse it. Only unset fields are filled, so a configured max
        // of 50 stays 50 while an unset min takes the schema default.
        if (jcaWorkerPoolType.isSetMin() == false) {
            jcaWorkerPoolType.setMin(jcaWorkerPoolType.getDefaultMin());
        }
        if (jcaWorkerPoolType.isSetMax() == false) {
            jcaWorkerPoolType.setMax(jcaWorkerPoolType.getDefaultMax());
        }
        if (jcaWorkerPoolType.isSetKeepAliveTime() == false) {
            jcaWorkerPoolType.setKeepAliveTime(jcaWorkerPoolType.getDefaultKeepAliveTime());
        }
        if (jcaWorkerPoolType.isSetQueueSize() == false) {
            jcaWorkerPoolType.setQueueSize(jcaWorkerPoolType.getDefaultQueueSize());
        }
        if (jcaWorkerPoolType.isSetShutdownTimeout() == false) {
            jcaWorkerPoolType.setShutdownTimeout(jcaWorkerPoolType.getDefaultShutdownTimeout());
        }
    }

    private void fillClusterTypeWithDefaultValues(ClusterType clusterType) {
        
        // A missing session router config is created with a file-db element and filled. An
        // existing one gets a filled file-db if it lacks one, then is filled and stored back.
        if(!clusterType.isSetSessionRouterConfig()) {
        	SessionRouterConfigType sessionRouterConfigType = new SessionRouterConfigType();
        	sessionRouterConfigType.setFileDb(new FileDbType());
        	clusterType.setSessionRouterConfig(XmlUtils.fillDefault(sessionRouterConfigType));
        } else {
        	SessionRouterConfigType sessionRouterConfigType = clusterType.getSessionRouterConfig();
        	if(!sessionRouterConfigType.isSetFileDb()) {
        		sessionRouterConfigType.setFileDb(XmlUtils.fillDefault(new FileDbType()));
        	}
        	clusterType.setSessionRouterConfig(XmlUtils.fillDefault(sessionRouterConfigType));
        }
        
        // After filling JMS defaults, each destination without an export name takes its own name.
        // For example, a destination named q1 with no export name is exported as q1.
        if (clusterType.isSetJmsResource()) {
            XmlUtils.fillDefault(clusterType.getJmsResource());
            JmsResourceType jmsResourceType = clusterType.getJmsResource();
            if(jmsResourceType.isSetDestination()) {
                for(DestinationType destinationType : jmsResourceType.getDestination()) {
                    if(!destinationType.isSetExportName()) {
                        destinationType.setExportName(destinationType.getName());
                    }
                }
            }
        }
    }

    /**
     * fill group communication type with default values
     * @param groupCommunicationInfoType {@link jeus.xml.binding.jeusDD.GroupCommunicationInfoType}
     * @return {@link jeus.xml.binding.jeusDD.GroupCommunicationInfoType}
     */
    private GroupCommunicationInfoType fillGroupCommunicationTypeWithDefaultValues(GroupCommunicationInfoType groupCommunicationInfoType) {
        // A null element is replaced by a new one. Heartbeat address and port get defaults only
        // when no virtual multicast server list is set; when the list is set, they stay unset.
        if (groupCommunicationInfoType == null) {
            ObjectFactory objectFactory = ObjectFactoryHelper.getJeusDDObjectFactory();
            groupCommunicationInfoType = objectFactory.createGroupCommunicationInfoType();
        }
        if (groupCommunicationInfoType.isSetVirtualMulticastServerList() == false) {
            if (groupCommunicationInfoType.isSetHeartbeatAddress() == false) {
                groupCommunicationInfoType.setHeartbeatAddress(groupCommunicationInfoType.getDefaultHeartbeatAddress());
            }
            if (groupCommunicationInfoType.isSetHeartbeatPort() == false) {
                groupCommunicationInfoType.setHeartbeatPort(groupCommunicationInfoType.getDefaultHeartbeatPort());
            }
        }
        return groupCommunicationInfoType;
    }

    public DataSourceType getDataSourceType() {
        // Returns null unless both the resources and data-source elements are present.
        if (domainType.isSetResources() == true && domainType.getResources().isSetDataSource() == true) {
            return domainType.getResources().getDataSource();
        }
        return null;
    }

    public DatabaseType getDatabaseType(String dataSourceID) {
        // Exact match on datasource id, returning the first database entry found, or null when
        // there is no data source or no match.
        if (getDataSourceType() != null && getDataSourceType().isSetDatabase() == true) {
            for (DatabaseType databaseType : getDataSourceType().getDatabase()) {
                if (databaseType.getDataSourceId().equals(dataSourceID)) {
                    return databaseType;
                }
            }
        }
        return null;
    }

    public ClusterDsType getClusterDsType(String dataSourceID) {
        // Same lookup as getDatabaseType, but over the cluster-ds entries.
        if (getDataSourceType() != null && getDataSourceType().isSetClusterDs() == true) {
            for (ClusterDsType clusterDsType : getDataSourceType().getClusterDs()) {
                if (clusterDsType.getDataSourceId().equals(dataSourceID)) {
                    return clusterDsType;
                }
            }
        }
        return null;
    }

    /**
     *  insert database-type configuration default values
     * @param databaseType database-type configuration
     */
    public void fillDatabaseTypeWithDefaultValues(DatabaseType databaseType) {
        // The export name defaults to the datasource id. For example, an entry with id mydb and no
        // export name is exported as mydb.
        if (databaseType.isSetExportName() == false) {
            databaseType.setExportName(databaseType.getDataSourceId());
        }

        if (databaseType.isSetLoginTimeout() == false) {
            databaseType.setLoginTimeout(databaseType.getDefaultLoginTimeout());
        }

        if (databaseType.isSetAutoCommit() == false) {
            databaseType.setAutoCommit(databaseType.getDefaultAutoCommit());
        }

        if (databaseType.isSetStmtQueryTimeout() == false) {
            databaseType.setStmtQueryTimeout(databaseType.getDefaultStmtQueryTimeout());
        }

        if (databaseType.isSetPoolDestroyTimeout() == false) {
            databaseType.setPoolDestroyTimeout(databaseType.getDefaultPoolDestroyTimeout());
        }
        if (databaseType.isSetSupportXaEmulation() == false) {
            databaseType.setSupportXaEmulation(databaseType.getDefaultSupportXaEmulation());
        }

        // The connection pool is filled in place when present, or created, filled and attached
        // when absent.
        if (databaseType.isSetConnectionPool() == true) {
            JDBCConnectionPoolDefaultValueUtil.fillDatabaseConnectionPoolTypeWithDefaultValues(databaseType.getConnectionPool());
        }
        else {
            DatabaseConnectionPoolType databaseConnectionPoolType = ObjectFactoryHelper.getJeusDDObjectFactory().createDatabaseConnectionPoolType();
            JDBCConnectionPoolDefaultValueUtil.fillDatabaseConnectionPoolTypeWithDefaultValues(databaseConnectionPoolType);
            databaseType.setConnectionPool(databaseConnectionPoolType);
        }

    }

    /**
     *  insert cluster-ds configuration default values
     * @param clusterDsType clusterDsType configuration
     */
    public void fillClusterDsTypeWithDefaultValues(ClusterDsType clusterDsType) {
        // Same export-name rule as databases, then load-balance, pre-connect and failback take
        // their defaults when unset.
        if (clusterDsType.isSetExportName() == false) {
            clusterDsType.setExportName(clusterDsType.getDataSourceId());
        }

        if (clusterDsType.isSetLoadBalance() == false) {
            clusterDsType.setLoadBalance(clusterDsType.getDefaultLoadBalance());
        }

        if (clusterDsType.isSetIsPreConn() == false) {
            clusterDsType.setIsPreConn(clusterDsType.getDefaultIsPreConn());
        }
        if (clusterDsType.isSetUseFailback() == false) {
            clusterDsType.setUseFailback(clusterDsType.getDefaultUseFailback());
        }
    }

    /**
     * Makes a non-negative domain id from the hash of the given key.
     *
     * @param domainKey Unique key to created domain id.
     * @return Domain ID hashed from domainKey
     */
    private int makeDomainHashId(String domainKey) {
        // A null key gives 0. Otherwise the string hash is used and negated when negative, e.g. a
        // hash of -5 gives 5.
        if (domainKey == null) {
            return 0;
        }
        int value = domainKey.hashCode();
        if (value < 0) {
            value = -value;
        }
        return value;
    }

    /**
     * @return admin server name of this domain
     */
    public String getAdminServerName() {
        return domainType.getAdminServerName();
    }
    
    public boolean isEnableWebAdmin() {
    	// When the flag is unset, the schema default is returned rather than a fixed value.
    	return domainType.isSetEnableWebadmin() ? domainType.getEnableWebadmin() : domainType.getDefaultEnableWebadmin();
    }

    public boolean isEnableJsonCommand() {
        return domainType.isSetEnableJsonCommand() ? domainType.getEnableJsonCommand() : domainType.getDefaultEnableJsonCommand();
    }

    /**
     * gets MailSessionDescriptor by making use of mailType
     * @param mailType
     * @return mail session info
     */
    public MailSessionDescriptor getMailSessionDescriptor(MailEntryType mailType) {
        // Properties are copied into a Hashtable in list order, so a repeated property name keeps
        // its last value. Hashtable throws NullPointerException for a null name or value.
        MailSessionDescriptor mailDesc = new MailSessionDescriptor();
        if (mailType.getExportName() != null) {
            mailDesc.setExportName(mailType.getExportName());
        }
        if (mailType.getMailProperty() != null) {
            List<MailPropertyType> list = mailType.getMailProperty();
            Hashtable<String, String> env = new Hashtable<String, String>();
            for (MailPropertyType type : list) {
                env.put(type.getName(), type.getValue());
            }
            mailDesc.properties = env;
        }
        return mailDesc;
    }

    /**
     * gets CustomResourceDescriptor by making use of customResourceType
     * @param customResourceType
     * @return custom resource info
     */
    public CustomResourceDescriptor getCustomResourceDescriptor(CustomResourceType customResourceType) {
        // Copies only the non-null export name and class names. Properties are copied with the
        // same Hashtable rules as mail sessions, the last duplicate name winning.
        CustomResourceDescriptor customResourceDesc = new CustomResourceDescriptor();
        if (customResourceType.getExportName() != null) {
            customResourceDesc.setExportName(customResourceType.getExportName());
        }
        if (customResourceType.getResourceClassName() != null) {
            customResourceDesc.setResourceClassName(customResourceType.getResourceClassName());
        }
        if (customResourceType.getFactoryClassName() != null) {
            customResourceDesc.setFactoryClassName(customResourceType.getFactoryClassName());
        }
        if (customResourceType.getCustomResourceProperty() != null) {
            List<CustomResourcePropertyType> list = customResourceType.getCustomResourceProperty();
            Hashtable<String, String> env = new Hashtable<String, String>();
            for (CustomResourcePropertyType type : list) {
                env.put(type.getName(), type.getValue());
            }
            customResourceDesc.setProperties(env);
        }
        return customResourceDesc;
    }

    /**
     * gets mail session info
     * @return mail session info
     */
    public List<MailSessionDescriptor> getMailSession() {
        // This getter and the three that follow it return the live list, so changes made by a
        // caller alter the descriptor's own state.
        if (mailSession == null)
            mailSession = new Vector<MailSessionDescriptor>();
        return mailSession;
    }

    /**
     * gets URL info
     * @return URL info
     */
    public List<URLDescriptor> getUrls() {
        if (urls == null)
            urls = new Vector<URLDescriptor>();
        return urls;
    }

    /**
     *
     * @return custom resource info
     */
    public List<CustomResourceDescriptor> getCustomResources() {
        if (customResources == null)
            customResources = new Vector<CustomResourceDescriptor>();
        return customResources;
    }

    /**
     *
     * @return jms resources
     */
    public List<JMSSourceDescriptor> getJmsResources() {
        if (jmsResources == null)
            jmsResources = new Vector<JMSSourceDescriptor>();
        return jmsResources;
    }

    /**
     *
     * @return connector resource
     */
    public List<ConnectorResourceDescriptor> getConnectorResources() {
        // Returns an unmodifiable view, not a copy, of the list as it is at this point. Later
        // additions made by addConnectorResource appear through an earlier view unless the field
        // was replaced.
        synchronized(connectorResourceModificationLock) {
            if (connectorResources == null)
                connectorResources = new ArrayList<ConnectorResourceDescriptor>();
            
            return Collections.unmodifiableList(connectorResources);
        }
    }
    /**
     *
     * @return copy of the deployed application list
     */
    public List<DeployedApplicationType> getDeployedApplicationList() {
        // Shallow copy: the list is new but its entries are the tree's own objects. An absent
        // element yields a new empty list.
        synchronized(applicationModificationLock) {
            if (domainType.isSetDeployedApplications() == true) {
                DeployedApplicationsType deployedApplicationsType = domainType.getDeployedApplications();
                if (deployedApplicationsType.isSetDeployedApplication() == true) {
                    List<DeployedApplicationType> clonedDeployedApplicationTypeList = new ArrayList<DeployedApplicationType>();
                    clonedDeployedApplicationTypeList.addAll(deployedApplicationsType.getDeployedApplication());
                    return clonedDeployedApplicationTypeList;
                }
            }
            return new ArrayList<DeployedApplicationType>();
        }
    }

    public JEUSServerDescriptor getServerDescriptor(String serverName) {
        // Looks up the map built during construction, so servers added to the tree later return
        // null.
        return serverDescriptors.get(serverName);
    }

    public DomainType getDomainType() {
        try {
            // Deep copy through the binding's clone. If cloning throws, the stack trace is printed
            // and the live tree is returned instead.
            return domainType.cloneDomainType();
        } catch (JAXBException e) {
            e.printStackTrace();
            return domainType;
        }
    }

    /**
     * it's not thread-safe, get the defensive copied instance
     * if you modify the part of it.
     * @return {@link jeus.xml.binding.jeusDD.DomainType}
     */
    public DomainType getEditableDomainType() {
        // Returns the live tree without copying or locking. Changes show up in getServerType and
        // similar tree readers, but not in the maps built at construction.
        return domainType;
    }

    /**
     * gets a domain name
     * @return domain name
     */
    public String getDomainName() {
        return domainName;
    }

    /**
     *
     * @return domain id
     */
    public int getDomainId() {
        return domainIntegerId;
    }

    /**
     * gets a application repository list
     * @return application repository list
     */
    public List<String> getApplicationRepositoryList() {
        return applicationRepositoryList;
    }

    /**
     * check if an application exists or not
     * @param applicationId
     * @return true if an application with the id is deployed
     * @throws NullPointerException when applicationId is null
     */
    public boolean doesApplicationExist(String applicationId) throws NullPointerException {
        // A null id is rejected explicitly. Matching is exact on the application id against the
        // live tree, without taking applicationModificationLock.
        if (applicationId == null) {
            throw new NullPointerException("The application name is null");
        }
        DeployedApplicationsType deployedApplicationsType = domainType.getDeployedApplications();
        if (deployedApplicationsType == null)
            return false;
        List<DeployedApplicationType> deployedAppTypeList = deployedApplicationsType.getDeployedApplication();
        for (DeployedApplicationType deployedAppType : deployedAppTypeList) {
            if (deployedAppType.getId().equals(applicationId))
                return true;
        }
        return false;
    }

    /**
     * add the connector resource {@link jeus.xml.binding.jeusDD.ConnectorType}
     * @param newConnectorType {@link jeus.xml.binding.jeusDD.ConnectorType}
     * @throws IOException IOException when something is went bad
     * @throws JAXBException unmarshal exception when configuration file run into trouble or
     *                       the same resource-adapter-module-id is already exist
     */
    public void addConnectorResource(ConnectorType newConnectorType) throws IOException, JAXBException {
        // A null argument is ignored. A missing or empty module id is rejected with JAXBException
        // before the lock is taken.
        if (newConnectorType == null)
            return;
        if (newConnectorType.isSetResourceAdapterModuleId() == false) {
            throw new JAXBException("<resource-adapter-module-id> shall be valid");
        }
        String id = newConnectorType.getResourceAdapterModuleId();
        if (id.equals("")) {
            throw new JAXBException("<resource-adapter-module-id> shall be valid");
        }
        synchronized(connectorResourceModificationLock){

            ObjectFactory objFact = new ObjectFactory();
            // Creates the resources and external-source elements when absent, so the connector
            // list can be appended to below.
            if (domainType.isSetResources() == false) {
                ResourcesType tempResourcesType = objFact.createResourcesType();
                domainType.setResources(tempResourcesType);
            }
            ResourcesType resourcesType = domainType.getResources();
            if (resourcesType.isSetExternalSource() == false) {
                ExternalSourceType externalSourceType = objFact.createExternalSourceType();
                resourcesType.setExternalSource(externalSourceType);
            }
            ExternalSourceType externalSourceType = resourcesType.getExternalSource();
            List<ConnectorType> connectorTypeList = externalSourceType.getConnector();
            // Module ids must be unique across all connectors; a match on an existing one throws
            // without changing anything.
            for (ConnectorType existingConnectorType : connectorTypeList) {
                String moduleId = existingConnectorType.getResourceAdapterModuleId();
                String newModuleId = newConnectorType.getResourceAdapterModuleId();
                if (moduleId != null && newModuleId != null && moduleId.equals(newModuleId))
                    throw new JAXBException("already exist : " + moduleId);
            }

            // The descriptor is built and validated before anything is added, so a conversion or
            // validation failure leaves both the tree and connectorResources unchanged.
            ConnectorResourceDescriptor connectorDescriptor = ConnectorResourceJaxbHelper.getDescriptor(newConnectorType);
            connectorDescriptor.validate();
            // Tree and descriptor list are updated together under the lock, so a concurrent
            // getConnectorResources cannot see one without the other.
            connectorTypeList.add(newConnectorType);
            if (connectorResources == null)
                connectorResources = new ArrayList<ConnectorResourceDescriptor>();
            connectorResources.add(connectorDescriptor);
    
            // The whole configuration is saved while the lock is still held. If saving throws
            // IOException, the in-memory additions stay in place.
            JEUSConfigurationRoot.getInstance().saveConfiguration();
        }
    }

    public Collection<JEUSServerDescriptor> getAllServerDescriptors() {
        // Live values view of the server map.
        return serverDescriptors.values();
    }

    public List<String> getAllServerNames() {
        // May be null when the servers element had no server list.
        return serverNameList;
    }

    public Set<String> getAllClusterNames() {
        // Live key view, so only clusters that declared a servers list are included.
        return clusterServersMap.keySet();
    }

    /**
     * An unknown cluster gives a new empty list. A known cluster gives the live list from the
     * tree.
     */
    public List<String> getServerNamesFromClusterName(String clusterName) {
        Set<String> allClusterNames = getAllClusterNames();
        if (allClusterNames.contains(clusterName) == true) {
            return clusterServersMap.get(clusterName);
        }
        else {
            return new ArrayList<String>();
        }
    }

    @Override
    public void validate() throws DomainDescriptorException {
        // The checks run in a fixed order and the first failure throws, skipping every later
        // check.
        validateApplicationRepositoryType();
        validateDeployedApplicationsType();
        validateGroupCommunicationInfoTypes();

        synchronized (connectorResourceModificationLock) {
            if (connectorResources != null) {
                for (ConnectorResourceDescriptor desc : connectorResources) {
                    desc.validate();
                }
            }
        }

        // Mail, URL and JMS lists are null when not running in a server, and in that case they are
        // skipped.
        if (mailSession != null) {
            for (MailSessionDescriptor e : mailSession) {
                e.validate();
            }
        }

        if (urls !=  null) {
            for(URLDescriptor e : urls) {
                e.validate();
            }
        }

        if(jmsResources != null) {
            for(JMSSourceDescriptor descriptor : jmsResources) {
                descriptor.validate();
            }
        }

        // Every server descriptor validates itself after the domain-level checks have passed.
        for (JEUSServerDescriptor serverDesc : serverDescriptors.values()) {
            serverDesc.validate();
        }

        validateDatabaseType();
        validateClusterDsType();
    }

    private void validateDatabaseType() throws DomainDescriptorException {
        if (domainType.isSetResources() == true && domainType.getResources().isSetDataSource() == true &&
                domainType.getResources().getDataSource().isSetDatabase() == true) {
            // Each database entry is converted to pool info and validated on its own, so the first
            // invalid entry stops validation.
            for (DatabaseType databaseType : domainType.getResources().getDataSource().getDatabase()) {
                JDBCConnectionPoolInfo jdbcConnectionPoolInfo = DatabaseResourceJaxbHelper.getJDBCConnectionPoolInfo(databaseType);
                jdbcConnectionPoolInfo.validate();
            }
        }
    }

    private void validateClusterDsType() throws DomainDescriptorException {
        if (domainType.isSetResources() == true && domainType.getResources().isSetDataSource() == true &&
                domainType.getResources().getDataSource().isSetClusterDs() == true) {
            for (ClusterDsType clusterDsType : domainType.getResources().getDataSource().getClusterDs()) {
                // Cluster-ds entries are converted and validated the same way as database entries.
                ClusterDSInfo clusterDsInfo = DatabaseResourceJaxbHelper.getClusterDSInfo(clusterDsType);
                clusterDsInfo.validate();
            }
        }
    }

    private void validateGroupCommunicationInfoTypes() throws DomainDescriptorException {
        // The domain-level element is checked first, then each cluster's own element, with the
        // cluster name used as the prefix of any error message.
        validateGroupCommunicationInfoType(domainType.getGroupCommunicationInfo(), "domain");
        if (domainType.getClusters() != null) {
            for (ClusterType clusterType : domainType.getClusters().getCluster()) {
                validateGroupCommunicationInfoType(clusterType.getGroupCommunicationInfo(), clusterType.getName());
            }
        }
    }

    private void validateGroupCommunicationInfoType(GroupCommunicationInfoType groupInfoType, String parentName) throws DomainDescriptorException {
        // The list is split on commas and spaces, so "s1, s2" gives the tokens s1 and s2. The
        // current server is skipped. Every other listed server must exist and have a listen
        // address, otherwise validation fails.
        if (groupInfoType != null && groupInfoType.isSetVirtualMulticastServerList() == true) {
            String virtualMulticastList = "";
            StringTokenizer tokenizer = new StringTokenizer(groupInfoType.getVirtualMulticastServerList(), ", ");
            while (tokenizer.hasMoreTokens() == true) {
                if (virtualMulticastList.length() > 0) {
                    virtualMulticastList += ",";
                }
                String serverName = tokenizer.nextToken();
                ServerContext serverContext = JeusEnvironment.currentServerContext();
                if (serverContext != null && serverName.equals(serverContext.getServerName()) == true) {
                    // the current server is not checked against the configuration
                    continue;
                }
                JEUSServerDescriptor serverDesc = getServerDescriptor(serverName);
                if (serverDesc == null) {
                    throw new DomainDescriptorException(parentName + "/group-communication-info/virtual-multicast-server-list has " + serverName +
                            " which is not specified on configuration");
                }
                else if (serverDesc.getSpecifiedListenAddress() == null) {
                    throw new DomainDescriptorException(parentName + "/group-communication-info/virtual-multicast-server-list has " + serverName +
                            " which has no listen-address of base listener");
                }
            }
        }
    }

    private void validateApplicationRepositoryType() throws DomainDescriptorException {
        // Runs only on the admin server with repositories configured. Each path must exist, be
        // absolute and be a directory, and must not repeat an earlier one.
        if(domainType.isSetApplicationRepositories() == true && JeusEnvironment.currentServerContext() != null
            && JeusEnvironment.currentServerContext().isAdminServer() == true) { // this is admin
            ApplicationRepositoryType applicationRepositoryType = domainType.getApplicationRepositories();
            for(String applicationRepository : applicationRepositoryType.getApplicationRepository()) {
                File appRepoFile = new File(applicationRepository);
                if(appRepoFile.exists() == false) {
                    throw new DomainDescriptorException("application-repository[" + applicationRepository + "] is not found");
                }
                if(appRepoFile.isAbsolute() == false) {
                    throw new DomainDescriptorException("application-repository[" + applicationRepository + "] is not absolute path");
                }
                if(appRepoFile.isDirectory() == false) {
                    throw new DomainDescriptorException("application-repository[" + applicationRepository + "] is not directory");
                }
                // The first test compares absolute path strings. The loop then uses File.equals,
                // which ignores case on platforms whose file systems do, so C:\apps and c:\apps
                // count as the same repository on Windows.
                if(applicationRepositoryList.contains(appRepoFile.getAbsolutePath())) {
                    throw new DomainDescriptorException("application-repository[" + applicationRepository + "] already exist");
                }
                // check duplicated name for case insensitive repository
                for(String appRepo : applicationRepositoryList) {
                    if(new File(appRepo).equals(appRepoFile) == true) {
                        throw new DomainDescriptorException("application-repository[" + applicationRepository + "] already exist");
                    }
                }
                applicationRepositoryList.add(appRepoFile.getAbsolutePath());
            }
        }
    }

    /**
     * Application ids must be unique, and every application needs at least one target. all-target
     * excludes server and cluster targets, so all-target together with a cluster is rejected.
     */
    private void validateDeployedApplicationsType() throws DomainDescriptorException {
        synchronized(applicationModificationLock) {
            if (domainType.isSetDeployedApplications() == true) {
                DeployedApplicationsType deployedApplications = domainType.getDeployedApplications();
                if (deployedApplications.isSetDeployedApplication() == true) {
                    List<DeployedApplicationType> deployedApplicationTypeList = deployedApplications.getDeployedApplication();
                    List<String> appIdList = new ArrayList<String>();
                    for(DeployedApplicationType deployedApplicationType : deployedApplicationTypeList) {
                        String appid = deployedApplicationType.getId();
                        if(appIdList.contains(appid)) {
                            throw new DomainDescriptorException("The application id should be unique : " + appid);
                        }
                        appIdList.add(appid);
                        ApplicationTargetsType targetsType = deployedApplicationType.getTargets();
                        if (targetsType == null || (targetsType.isSetAllTarget() == false && targetsType.isSetServer() == false && targetsType.isSetCluster() == false)) {
                            throw new DomainDescriptorException("application targets are required. you can set targets among server, cluster and all-target");
                        }
                        if (targetsType.isSetAllTarget() == true && (targetsType.isSetServer() == true || targetsType.isSetCluster() == true)) {
                            throw new DomainDescriptorException("if set the all-target, could not set the server or cluster");
                        }
                    }
                }
            }
        }
    }

    public String getClusterNameOf(String serverName) {
        // Returns the first cluster whose live server list contains the name. Setup guarantees a
        // server belongs to at most one cluster, so the map's iteration order does not matter.
        for (String clusterName : getAllClusterNames()) {
            if (getServerNamesFromClusterName(clusterName).contains(serverName) == true) {
                return clusterName;
            }
        }
        return null;
    }

    public ClusterType getClusterTypeOf(String serverName) {
        // Reads the live tree rather than clusterServersMap, so it reflects edits made after
        // construction.
        if (domainType.isSetClusters() == false)
            return null;
        ClustersType clusterTypes = domainType.getClusters();
        if (clusterTypes.isSetCluster() == false)
            return null;
        List<ClusterType> clusters = clusterTypes.getCluster();
        for (ClusterType clusterType : clusters) {
            if (clusterType.isSetServers() == true) {
                ClusterServersType clusterServersType = clusterType.getServers();
                if (clusterServersType.isSetServerName() == true) {
                    List<String> clusterServerNames = clusterServersType.getServerName();
                    for (String clusterServerName : clusterServerNames) {
                        if (clusterServerName.equals(serverName)) {
                            return clusterType;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return whether a security service uses database authentication or authorization service repository at least once
     */
    public boolean isSetDataSourceIdInSecurityManager() {
        // Returns true as soon as any security domain's authentication or authorization uses a
        // database repository with a datasource id set.
        for (SecurityDomainType securityDomainType : domainType.getSecurityManager().getSecurityDomains().getSecurityDomain()) {
            if (securityDomainType.isSetAuthentication() == true && securityDomainType.getAuthentication().isSetRepositoryService() == true &&
                    securityDomainType.getAuthentication().getRepositoryService().isSetDatabaseRepository() == true &&
                    securityDomainType.getAuthentication().getRepositoryService().getDatabaseRepository().isSetDatasourceId() == true) {
                return true;
            }
            if (securityDomainType.isSetAuthorization() == true && securityDomainType.getAuthorization().isSetRepositoryService() == true &&
                    securityDomainType.getAuthorization().getRepositoryService().isSetDatabaseRepository() == true &&
                    securityDomainType.getAuthorization().getRepositoryService().getDatabaseRepository().isSetDatasourceId() == true) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the data source ids used by a security service
     */
    public Set<String> getDataSourceIdsInSecurityManager() {
        // Collects those datasource ids from both authentication and authorization. The set
        // removes duplicates, so two domains sharing one id give a single entry.
        Set<String> result = new HashSet<String>();
        for (SecurityDomainType securityDomainType : domainType.getSecurityManager().getSecurityDomains().getSecurityDomain()) {
            if (securityDomainType.isSetAuthentication() == true && securityDomainType.getAuthentication().isSetRepositoryService() == true &&
                    securityDomainType.getAuthentication().getRepositoryService().isSetDatabaseRepository() == true &&
                    securityDomainType.getAuthentication().getRepositoryService().getDatabaseRepository().isSetDatasourceId() == true) {
                result.add(securityDomainType.getAuthentication().getRepositoryService().getDatabaseRepository().getDatasourceId());
            }
            if (securityDomainType.isSetAuthorization() == true && securityDomainType.getAuthorization().isSetRepositoryService() == true &&
                    securityDomainType.getAuthorization().getRepositoryService().isSetDatabaseRepository() == true &&
                    securityDomainType.getAuthorization().getRepositoryService().getDatabaseRepository().isSetDatasourceId() == true) {
                result.add(securityDomainType.getAuthorization().getRepositoryService().getDatabaseRepository().getDatasourceId());
            }
        }
        return result;
    }

    /**
     * find xml based authentication domain names.
     *
     * @return xml based authentication domain names
     */
    public Set<String> getSecurityDomainNamesUsingXmlAuthenticationRepository() {
        // After fillSecurityManager, every domain without a JAAS config and without another
        // repository kind has an XML repository, so those domains are included here.
        Set<String> result = new HashSet<String>();
        for (SecurityDomainType securityDomainType : domainType.getSecurityManager().getSecurityDomains().getSecurityDomain()) {
            if (securityDomainType.isSetAuthentication() == true && securityDomainType.getAuthentication().isSetRepositoryService() == true &&
                    securityDomainType.getAuthentication().getRepositoryService().isSetXmlFileRepository() == true) {
                result.add(securityDomainType.getName());
            }
        }
        return result;
    }

    /**
     * find xml based authorization domain names.
     *
     * @return xml based authorization domain names
     */
    public Set<String> getSecurityDomainNamesUsingXmlAuthorizationRepository() {
        // Authorization counterpart of the method above. Domains using JACC normally lack a
        // repository service and are left out.
        Set<String> result = new HashSet<String>();
        for (SecurityDomainType securityDomainType : domainType.getSecurityManager().getSecurityDomains().getSecurityDomain()) {
            if (securityDomainType.isSetAuthorization() == true && securityDomainType.getAuthorization().isSetRepositoryService() == true &&
                    securityDomainType.getAuthorization().getRepositoryService().isSetXmlFileRepository() == true) {
                result.add(securityDomainType.getName());
            }
        }
        return result;
    }

    public Set<String> getApplicationIDsDeploymentPlanApplied(String deploymentPlanName) {
        Set<String> applicationIDSet = new HashSet<String>();

        // Collects the ids of applications whose plan name equals the argument exactly, checking
        // options and plan before comparing.
        for (DeployedApplicationType deployedApplicationType : getDeployedApplicationList()) {
            if (deployedApplicationType.isSetOptions() == true && deployedApplicationType.getOptions().isSetPlan() == true &&
                    deployedApplicationType.getOptions().getPlan().equals(deploymentPlanName) == true) {
                applicationIDSet.add(deployedApplicationType.getId());
            }
        }

        return applicationIDSet;
    }
}
