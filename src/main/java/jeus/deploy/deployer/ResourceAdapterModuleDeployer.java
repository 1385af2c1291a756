package jeus.deploy.deployer;

import java.io.IOException;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.resource.ResourceException;
import javax.resource.spi.InvalidPropertyException;

import jeus.connector.ConnectorBootstrapContext;
import jeus.connector.ConnectorUtility;
import jeus.connector.ManagedResourceAdapter;
import jeus.connector.management.JCAResourceInternal;
import jeus.connector.metadata.ConnectorMetadata;
import jeus.connector.metadata.JCAAnnotationProcessor;
import jeus.connector.metadata.JCADescriptorProcessor;
import jeus.connector.metadata.JCAMetadataProcessor;
import jeus.connector.metadata.ManagedResourceAdapterInfo;
import jeus.connector.metadata.WorkerPoolMetadata;
import jeus.connector.work.ConnectorWorkManager;
import jeus.container.namingenv.NamingEnvironment;
import jeus.deploy.JeusDeploymentException;
import jeus.deploy.TargetModuleIDImpl;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.InputJarArchive;
import jeus.deploy.deployer.description.type.ClassLoading;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.deploy.io.ConfigurationDeploymentDescriptorFile;
import jeus.deploy.io.ConnectorDeploymentDescriptorFile;
import jeus.deploy.io.DeploymentDescriptorFile;
import jeus.deploy.io.runtime.ConnectorRuntimeDDFile;
import jeus.deploy.plan.ResourceAdapterModuleDeploymentPlanApplier;
import jeus.descriptor.jeusserver.ResourceConfigurationProperty;
import jeus.management.j2ee.J2EEDeployedObject;
import jeus.management.j2ee.ResourceAdapter;
import jeus.management.j2ee.statistics.JCAWorkManagerStatsHolder;
import jeus.management.j2ee.statistics.StatsHolder;
import jeus.server.Server;
import jeus.server.classloader.ApplicationRootClassLoader;
import jeus.service.archive.ArchiveArrayClassLoader;
import jeus.util.ClassUtil;
import jeus.util.ErrorMsgManager;
import jeus.util.JeusException;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_JCA0;
import jeus.util.message.JeusMessage_JCA1;
import jeus.xml.binding.j2ee.ConnectorType;
import jeus.xml.binding.jeusDD.JeusConnectorDdType;
import jeus.xml.binding.jeusDD.SecurityPermissionType;

/**
 * A deployer for the RAR deployment.
 */
public class ResourceAdapterModuleDeployer extends ModuleDeployer {
    /**
     * RA module's identifier.
     */
    private String moduleId;

    /**
     * A reference to the ResourceAdapter MBean.
     */
    private ResourceAdapter resourceAdapterMBean;

    /**
     * An instance of the ManagedResourceAdapter.
     */
    private ManagedResourceAdapter managedResourceAdapter;

    /**
     * An instance of the ManagedResourceAdapterInfo.
     */
    private ManagedResourceAdapterInfo managedRAInfo;

    /**
     * Set to true if the RAR deployment has been prepared.
     */
    private boolean prepared;

    /**
     * Global list of RA modules in this server.
     */
    private final static ConcurrentMap<String, ResourceAdapterModuleDeployer> resourceAdapterModuleList
            = new ConcurrentHashMap<String, ResourceAdapterModuleDeployer>();

    /**
     * A list of the deployed root jar and underlying embedded jar files.
     */
    private List<AbstractArchive> jarArchives = new ArrayList<AbstractArchive>();

    /**
     * Work manager.
     */
    private ConnectorWorkManager wm;

    /**
     * A stats holder for the work manager.
     */
    private JCAWorkManagerStatsHolder workStats;

    /**
     * A JAXBObject for the ra.xml.
     */
    private ConnectorType raXmlJaxb;

    /**
     * A JAXBObject for the connector-jeus.xml.
     */
    private JeusConnectorDdType connectorDdJaxb;

    /**
     * Instantiates with the J2EEDeployedObject.
     * 
     * @param o the {@link J2EEDeployedObject} for deployment
     */
    public ResourceAdapterModuleDeployer(J2EEDeployedObject o) {
        super(o);
    }

    /**
     * It prepares and deploys the RAR deployment.
     */
    @Override
    public void distribute1() throws JeusDeploymentException {
        isDeployed = true;
        targetModuleID = new TargetModuleIDImpl(j2EEDeployedObject.getObjectName(),
                Server.getMBeanInstance().getTarget(), applicationDeploymentDescription.getApplicationId());

        // Must run first: it sets moduleId, managedRAInfo and the class loader that deployRar and
        // the later phases use. It returns at once if already prepared.
        preDeploy();

        try {
            deployRar();
        } catch (ResourceException re) {
            throw new JeusDeploymentException(re);
        }
    }

    /**
     * To make a distribution.
     */
    @Override
    public void distribute2() throws Exception {
        distribute2Recursive();
    }

    /**
     * To make a distribution.
     */
    @Override
    public void preDistribute2() throws Exception {

        // The MBean's preStart runs before the adapter itself is started.
        if (resourceAdapterMBean != null) {
            resourceAdapterMBean.preStart();
        }

        if (managedResourceAdapter != null) {
            // A missing work-manager descriptor falls back to a default WorkerPoolMetadata, so
            // every started adapter gets a work manager.
            WorkerPoolMetadata wmDesc = managedRAInfo.getWorkManagerDescriptor();
            if (wmDesc == null) {
                wmDesc = new WorkerPoolMetadata(null);
            }

            workStats = new JCAWorkManagerStatsHolder();

            // One work manager per module, running work with this module's class loader.
            wm = new ConnectorWorkManager(wmDesc, workStats, moduleId, applicationClassLoader);

            ConnectorBootstrapContext ctx = ConnectorBootstrapContext.getContext(wm);

            // The adapter receives a bootstrap context that wraps the module's own work manager.
            managedResourceAdapter.start(ctx);
        }
    }

    @Override
    public void postDistribute2() throws Exception {
    }

    @Override
    public void doStart() {
    }

    /**
     * To make a graceful stop.
     */
    @Override
    protected void preStop() throws Exception {
        if (managedResourceAdapter != null) {
            managedResourceAdapter.stop();
        }
    }

    @Override
    protected void postStop() throws Exception {
    }

    /**
     * It undeploys this RAR deployment.
     * 
     * @param gracefulTimeMillis graceful period
     */
    @Override
    protected void undeployInternal(long gracefulTimeMillis) throws Exception {
        try {
            // Removed from the registry first, so getJCAResource and getManagedResourceAdapter
            // stop finding this module while it is torn down.
            resourceAdapterModuleList.remove(moduleId);
            if (resourceAdapterMBean != null) {
                resourceAdapterMBean.undeploy();
                resourceAdapterMBean = null;
            }

            if (managedResourceAdapter != null) {
                managedResourceAdapter.stop();
            }
            
        } finally {
            // Only a standalone RAR built and registered its own loader in makeSharedClassLoader,
            // so only then is it removed from the root loader here.
            if (getEARDeployer() == null) {
                Server.getRootClassLoader().remove(moduleId, getDeploymentContext().getGracefulRedeploymentStatus());
                Server.getRootClassLoader().unregisterConnector(moduleId);
            }

            // Archives are closed only after the loader is released. A close failure is ignored so
            // the remaining archives still get closed.
            if (jarArchives != null) {
                for (AbstractArchive jar : jarArchives) {
                    try {
                        jar.close();
                    } catch (Throwable e) {
                        // nothing to do
                    }
                }
                jarArchives.clear();
            }
        }
    }

    /**
     * Just returns the class loader.
     * 
     * @return the {@link ClassLoader} for this module
     */
    @Override
    public ClassLoader getClassLoader() {
        return applicationClassLoader;
    }

    /**
     * Just returns {@link JeusModuleType}.
     */
    @Override
    public JeusModuleType getModuleType() {
        return JeusModuleType.RAR;
    }
    
    /**
     * It sets the standard XML and the Jeus-specific XML as strings.
     * 
     * @param modulePath a module path(J2EE_DD and JEUS_DD) to deploy
     */
    @Override
    public void setDeploymentPlanWithXML(String modulePath) throws IOException {
        DeploymentDescriptorFile standardDD = new ConnectorDeploymentDescriptorFile();
        ConfigurationDeploymentDescriptorFile jeusDD = new ConnectorRuntimeDDFile();

        setJ2EEDDString(standardDD.getDescriptorString(modulePath));
        setJeusDeploymentPlan(jeusDD.getDescriptorString(modulePath));
    }

    /**
     * Returns true indicating the Undeployable status of this class.
     * 
     * @return whether this class is undeployable or not
     */
    @Override
    protected boolean isUndeployable() {
        return true;
    }

    /**
     * Returns true indicating the Old Undeployable status of this class.
     * 
     * @return whether this class is old undeployable or not
     */
    @Override
    protected boolean isOldUndeployable() {
        return true;
    }

    /**
     * Nothing to do.
     * 
     * @param d the given {@link GracefulUndeployer} to be set.
     */
    @Override
    public void setGracefulUndeployerRef(GracefulUndeployer d) {
    }

    @Override
    public NamingEnvironment getNamingEnvironment() {
        // This module has no naming environment.
        return null;
    }

    /**
     * Returns ResourceAdapterModule with the RAR deployment identifier.
     * 
     * @return a string of "ResourceAdapterModule[module identifier]"
     */
    @Override
    public String toString() {
        return "ResourceAdapterModule[" + moduleId + "]";
    }

    /**
     * Just finds the JcaResourceInstance with the given RAR deployment identifier and returns it.
     * 
     * @param moduleName RAR deployment identifier
     * @return the {@link JCAResourceInternal} with the RAR deployment identifier
     */
    public static JCAResourceInternal getJCAResource(String moduleName) {
        // Returns null for an unknown module, while getManagedResourceAdapter throws instead.
        ResourceAdapterModuleDeployer ram = resourceAdapterModuleList.get(moduleName);

        if (ram == null)
            return null;

        return ram.getJcaResourceInstance();
    }

    /**
     * Returns a list of the jar archives.
     * 
     * @return a list of the deployed jar archives
     * @throws JeusDeploymentException if the jar archives cannot be read
     */
    public List<AbstractArchive> getConnectorArchives() throws JeusDeploymentException {
        // Once prepared, the cached list is returned, so the archives are not opened a second
        // time.
        if (prepared) {
            return jarArchives;
        }

        assert deploymentRootArchive != null;

        try {
            // The root archive is always first, followed by the embedded jars in entry order.
            jarArchives.add(getDeploymentRootArchive());

            Enumeration e = getDeploymentRootArchive().entries();
            while (e.hasMoreElements()) {
                String entry = (String) e.nextElement();

                // Any entry whose name contains ".jar" is opened as an embedded archive.
                int index = entry.lastIndexOf(".jar");
                if (index >= 0) {
                    InputJarArchive embeddedJarArchive = getDeploymentRootArchive().getEmbeddedJarArchive(entry);
                    jarArchives.add(embeddedJarArchive);
                }
            }
        } catch (Throwable th) {
            // On failure every archive opened so far is closed before the error is reported.
            for (AbstractArchive ia : jarArchives) {
                try {
                    ia.close();
                } catch (IOException io) {
                }
            }
            throw new JeusDeploymentException
                    (JeusMessageBundles.getMessage(JeusMessage_JCA0._1520, getUniqueModuleName()), th);
        }

        return jarArchives;
    }

    /**
     * Returns a JCAWorkManagerStatsHolder.
     * 
     * @return a JCAWorkManagerStatsHolder of this RAR deployment
     */
    public StatsHolder getstats() {
        return workStats;
    }

    /**
     * Returns a ManagedResourceAdapter
     *
     * @param moduleId RAR deployment identifier
     * @return a ManagedResourceAdapter of this RAR deployment
     * @throws ResourceException if not such ResourceAdapterModule
     */
    public static ManagedResourceAdapter getManagedResourceAdapter(String moduleId) throws ResourceException {
        ResourceAdapterModuleDeployer ram = resourceAdapterModuleList.get(moduleId);
        if (ram == null) {
            throw new ResourceException
                    (ErrorMsgManager.getLocalizedString(JeusMessage_JCA0._1541, moduleId));
        }
        return ram.getManagedResourceAdapter();
    }

    /**
     * Returns the live registry map itself, so changes made through it affect every lookup.
     */
    public static ConcurrentMap<String, ResourceAdapterModuleDeployer> getResourceAdapterModuleList() {
        return resourceAdapterModuleList;
    }

    /**
     * Sets up the ResourceAdapter for this RAR deployment.
     * 
     * @return an instance derived from {@link javax.resource.spi.ResourceAdapter}, or null if none is specified
     */
    private javax.resource.spi.ResourceAdapter setupResourceAdapter() throws JeusDeploymentException {
        // No metadata means no adapter instance, and deployRar proceeds with null.
        ConnectorMetadata connectorMetadata = managedRAInfo.getConnectorMetadata();
        if (connectorMetadata == null) {
            return null;
        }

        if (connectorMetadata.isResourceAdapterInterfaceImplemented()) {
            String raClassName = connectorMetadata.getResourceAdapterClassName();
            try {
                // Reused for every property, one argument per setter call.
                Class[] argTypes = new Class[1];
                Object[] args = new Object[1];
                Class cl = applicationClassLoader.loadClass(raClassName);
                javax.resource.spi.ResourceAdapter raInstance = (javax.resource.spi.ResourceAdapter) cl.newInstance();
                Set<ResourceConfigurationProperty> raProperties
                        = managedRAInfo.getConnectorMetadata().getConfigPropertyList();

                // Properties lacking a name, type or value are skipped rather than rejected.
                for (ResourceConfigurationProperty property : raProperties) {
                    // if property has no name, type or value ...
                    if (property.getName() == null ||
                            property.getType() == null || property.getValue() == null)
                        continue;

                    argTypes[0] = ConnectorUtility.getPrimitiveTypeClass(property.getType());
                    args[0] = ConnectorUtility.getPrimitiveClassValue(argTypes[0], property.getValue());

                    String propertyName = property.getName();
                    // Capitalizes only the first letter to build the setter name, so "serverName"
                    // becomes "setServerName". An empty name makes substring throw, and the outer
                    // catch turns that into a deployment failure.
                    propertyName = propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);
                    try {
                        ConnectorUtility.invokeMethod(cl, "set" + propertyName, argTypes, raInstance, args);
                    } catch (Throwable t) {
                        // A setter may take the wrapper type rather than the primitive, so the
                        // call is retried once with e.g. Integer instead of int. argTypes[0] is
                        // reset at the top of each loop pass, so the swap never carries over to
                        // the next property.
                        if (t instanceof NoSuchMethodException || t instanceof NoSuchMethodError) {
                            //if there's an NoSuchMethodException invoking by casted to primitive type,
                            //retry once more by casted to wrapper class
                            argTypes[0] = ClassUtil.getWrapperClass(argTypes[0]);
                            try {
                                ConnectorUtility.invokeMethod(cl, "set" + propertyName, argTypes, raInstance, args);
                            } catch (Throwable ex) {
                                // The chained cause is the first lookup failure, not the retry's.
                                throw new InvalidPropertyException
                                        (JeusMessageBundles.getMessage
                                                (JeusMessage_JCA0._1521, propertyName, cl.getName()), t);
                            }
                        } else {
                            // Any failure other than a missing setter aborts setup and is wrapped
                            // below as a deployment failure.
                            throw t;
                        }
                    }
                }
                return raInstance;
            } catch (Throwable t) {
                throw new JeusDeploymentException
                        (JeusMessageBundles.getMessage
                                (JeusMessage_JCA0._1500, managedRAInfo.getModuleId()), t);
            }
        }
        return null;
    }

    /**
     * Prepares this RAR deployment.
     * 
     * @throws JeusDeploymentException if the jar archive is corrupted or prepration failure occurs
     */
    private void preDeploy() throws JeusDeploymentException {
        // Repeat calls do nothing once preparation has succeeded.
        if (prepared) {
            return;
        }

        // The archives must be gathered before the shared class loader is built, because the
        // loader is created from them.
        if (jarArchives.isEmpty()) {
            jarArchives = getConnectorArchives();
        }

        // Key for the registry, the root class loader and the work manager.
        moduleId = getUniqueModuleName();

        try {
            // if it is alone
            String moduleName;
            // A standalone RAR gets its own shared class loader. Inside an EAR it keeps the loader
            // it already has and passes its module name to the processors.
            if (getEARDeployer() == null) {
                classLoading = ClassLoading.SHARED;
                moduleName = null;
            } else {
                moduleName = getModuleName();
            }

            ManagedResourceAdapterInfo raInfoFromAnnotation = null;

            JCADescriptorProcessor descriptorProcessor
                    = new JCADescriptorProcessor(getDeploymentRootArchive(), applicationName, moduleName);

            // The connector-jeus.xml binding is needed by makeSharedClassLoader for permissions.
            this.connectorDdJaxb = descriptorProcessor.getConnectorDdJaxB();
            if (getEARDeployer() == null) {
                makeSharedClassLoader();
            }

            // Annotations are scanned only when the descriptor does not declare itself
            // metadata-complete and supports annotations. Otherwise the annotation result stays
            // null for the merge.
            if (!descriptorProcessor.isMetaDataComplete() && descriptorProcessor.isSupportAnnotation()) {
                JCAAnnotationProcessor annotationProcessor
                        = new JCAAnnotationProcessor(jarArchives, applicationClassLoader, applicationName, moduleName);

                raInfoFromAnnotation = annotationProcessor.process();
            }
            // The descriptor is always processed. The merge combines its result with the
            // annotation result, which may be null.
            ManagedResourceAdapterInfo raInfoFromDescriptor = descriptorProcessor.process();

            // merge both raInfoFromAnnotation and raInfoFromDescriptor
            managedRAInfo = JCAMetadataProcessor.mergeResourceAdapterInfo(raInfoFromAnnotation, raInfoFromDescriptor);

            this.raXmlJaxb = descriptorProcessor.getRaXmlJaxb();
            this.connectorDdJaxb = descriptorProcessor.getConnectorDdJaxB();

        } catch (Throwable th) {
            // error in creating class loader or jaxb processor!
            if (getEARDeployer() == null && classLoading.equals(ClassLoading.SHARED)) {
            }
            // A JeusDeploymentException is passed on as is. Anything else is wrapped with the
            // module name.
            if (th instanceof JeusDeploymentException)
                throw (JeusDeploymentException) th;

            throw new JeusDeploymentException
                    (JeusMessageBundles.getMessage
                            (JeusMessage_JCA0._1509, getUniqueModuleName()), th);
        }

        // Set only on success, so a failed preparation can be attempted again.
        prepared = true;
    }

    /**
     * It sets up the ResourceAdapter, registers this RA module and creates and deploys
     * the ResourceAdapter MBean.
     * 
     * @throws JeusDeploymentException if RA module is already there or the setup fails.
     * @throws ResourceException if resource allocation is failed or a resource is not available.
     */
    private void deployRar() throws JeusDeploymentException, ResourceException {
        // Early check so a duplicate module fails before the adapter instance is built. The check
        // is repeated under the lock below.
        if (resourceAdapterModuleList.containsKey(moduleId)) {
            throw new JeusDeploymentException
                    (JeusMessageBundles.getMessage(JeusMessage_JCA1._1816, moduleId));
        }

        // push deployment thread resources for NamingContexts and so on
        pushDeploymentContext();

        try {
            // if no resource-adpater is specified in the deployment descriptor, leave it to null
            javax.resource.spi.ResourceAdapter actualResourceAdapter = setupResourceAdapter();

            // Created even when the adapter instance is null, so every registered module has a
            // ManagedResourceAdapter.
            managedResourceAdapter = new ManagedResourceAdapter(actualResourceAdapter, managedRAInfo,
                    applicationClassLoader);

            // The check-and-put runs under the map's monitor, so two deployers with the same
            // moduleId cannot both register if they pass the early check together.
            synchronized (resourceAdapterModuleList) {
                if (resourceAdapterModuleList.containsKey(moduleId)) {
                    throw new JeusDeploymentException
                            (JeusMessageBundles.getMessage(JeusMessage_JCA1._1816, moduleId));
                }
                resourceAdapterModuleList.put(moduleId, this);
            }

            // raise resource-adapter MBean for individual RAR deployment
            resourceAdapterMBean = (ResourceAdapter) ResourceAdapter.createMBean(managedRAInfo,
                    this.j2EEDeployedObject.getObjectName(),
                    actualResourceAdapter, applicationClassLoader, getEARDeployer() == null);
            // The MBean is created and deployed only after the module is registered.
            resourceAdapterMBean.deploy();
        } finally {
            // remove application specific parts from the thread local again.
            popDeploymentContext();
        }
    }

    /**
     * It makes shared class loader.
     *
     * @throws JeusException              if the class loader cannot be created or registered
     * @throws ClassNotFoundException if a class of the deployment cannot be loaded
     */
    private void makeSharedClassLoader() throws JeusException, ClassNotFoundException {
        // Fixed array of the archives, used for both the permissions and the loader.
        AbstractArchive[] adapterArchives = jarArchives.toArray(AbstractArchive.nullArray);

        // Permissions are attached only when a security manager is installed. A failure while
        // reading the declared permissions is ignored, and getPermissions then runs with whatever
        // list was collected.
        if (System.getSecurityManager() != null) {
            // initialize permission informations
            ArrayList permissionsList = new ArrayList();
            try {
                SecurityPermissionType permissionType = connectorDdJaxb.getJavaSecurityPermission();
                if (permissionType != null) {
                    j2EEDeployedObject.addDescPermission(permissionType.getSecurityPermissionSpec(), permissionsList);
                }
            } catch (Throwable t) {
                //nothing to do
            }
            // The same permission collection is added to every archive.
            PermissionCollection permissions = j2EEDeployedObject.getPermissions(permissionsList, Server.getRootClassLoader());

            for (AbstractArchive loaderArchive : adapterArchives) {
                loaderArchive.addPermissions(permissions);
            }
        }
        ArchiveArrayClassLoader loader
                = ArchiveArrayClassLoader.createClassLoader(moduleId, adapterArchives, Server.getRootClassLoader(),
                false, getDeploymentContext().getGracefulRedeploymentStatus());

        // The loader is registered with the root loader under moduleId before classes are loaded;
        // undeployInternal unregisters it under the same key.
        Server.getRootClassLoader().registerConnector(moduleId, loader);
        applicationClassLoader = loader;

        // cause all classes in the deployment file to be loaded.
        loader.loadAllClasses();

        // The web container is reloaded only outside boot time.
        if (!isBootTime())
        {
            ApplicationRootClassLoader.reloadWebContainer();
        }
    }

    /**
     * Returns the ManagedResourceAdapter.
     * 
     * @return a ManagedResourceAdapter of this RAR deployment
     */
    private ManagedResourceAdapter getManagedResourceAdapter() {
        return managedResourceAdapter;
    }

    /**
     * To returns a JCAResourceInternal.
     * 
     * @return the {@link JCAResourceInternal} of this RAR deployment
     */
    private JCAResourceInternal getJcaResourceInstance() {
        ResourceAdapter mbean = resourceAdapterMBean;
        if (mbean == null) {
            return null;
        }
        return mbean.getJcaResourceInstance();
    }

    @Override
    protected void createDeploymentPlanApplier(AbstractDeployer deployer) {
        deploymentPlanApplier = new ResourceAdapterModuleDeploymentPlanApplier(deployer);
    }
}
