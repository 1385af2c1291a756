/*
 * Deploys and undeploys one EJB module, whether it stands alone, sits inside an EAR, or is
 * embedded in a web module. distribute1 calls deploy, which runs preDeploy and then
 * deployEJBExploded. preDeploy resolves descriptors and the class-ftp mode, and a prepared flag
 * makes it run once until compile clears that flag. deployEJBExploded builds the class path and
 * loader, persistence units, CDI scan, naming environments and client view jars. It also creates
 * the EJB3Module and registers its MBeans. Later lifecycle calls (preDistribute2, doStart,
 * preStop, undeployInternal) then act on the shared module, moduleClassLoader, descriptors and
 * requestCountInfo fields, and a graceful undeployer can be scheduled in postStart.
 */
package jeus.deploy.deployer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import jeus.application.RequestCountInfo;
import jeus.cdi.util.CDIScanner;
import jeus.cdi.weld.WeldContainer;
import jeus.container.namingenv.ApplicationNamingEnvManager;
import jeus.container.namingenv.NamingEnvironment;
import jeus.deploy.JeusDeploymentException;
import jeus.deploy.TargetModuleIDImpl;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.archivist.JarArchiveFactory;
import jeus.deploy.deployer.description.type.ClassLoading;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.deploy.io.ConfigurationDeploymentDescriptorFile;
import jeus.deploy.io.DeploymentDescriptorFile;
import jeus.deploy.io.EjbDeploymentDescriptorFile;
import jeus.deploy.io.runtime.EjbRuntimeDDFile;
import jeus.deploy.plan.EJBModuleDeploymentPlanApplier;
import jeus.ejb.BeanContainer;
import jeus.ejb.EJB3Module;
import jeus.ejb.container.EntityContainer;
import jeus.ejb.container3.MessageDrivenContainer;
import jeus.ejb.container3.SingletonSessionContainer;
import jeus.ejb.container3.StatefulSessionContainer;
import jeus.ejb.container3.StatelessSessionContainer;
import jeus.ejb.ejbserver.FailedBeanInfo;
import jeus.ejb.metadata.BeanInfo;
import jeus.ejb.metadata.ModuleInfo;
import jeus.ejb.metadata.descriptor.EJBDescProcessor;
import jeus.management.JMXUtility;
import jeus.management.enterprise.agent.MBeanServerConnectionManager2;
import jeus.management.j2ee.EJB;
import jeus.management.j2ee.EJBDelegate;
import jeus.management.j2ee.EJBMBean;
import jeus.management.j2ee.EJBModule;
import jeus.management.j2ee.EJBModuleDelegate;
import jeus.management.j2ee.J2EEDeployedObject;
import jeus.management.j2ee.J2EEDeployedObjectMBean;
import jeus.management.j2ee.J2EEManagedObjectSupport;
import jeus.security.base.Policy;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.ServiceException;
import jeus.security.container.ear.ApplicationSecurity;
import jeus.security.container.ejb.EJBSecurity;
import jeus.server.JeusEnvironment;
import jeus.server.Server;
import jeus.server.ServerContext;
import jeus.server.classloader.ApplicationRootClassLoader;
import jeus.server.work.ManagedThreadPool;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.server.work.WorkItem;
import jeus.service.archive.ArchiveArrayClassLoader;
import jeus.service.archive.ArchiveClassLoader;
import jeus.service.library.ClassPathEntry;
import jeus.service.library.LibraryManager;
import jeus.service.library.LibraryNotFoundException;
import jeus.service.library.LibraryRef;
import jeus.util.ErrorMsgManager;
import jeus.util.JeusException;
import jeus.util.LeftTime;
import jeus.util.StringUtil;
import jeus.util.file.FileUtils;
import jeus.util.message.JeusMessage_Deploy;
import jeus.util.message.JeusMessage_EJB8;
import jeus.util.message.JeusMessage_JMX;
import jeus.util.properties.JeusEJBProperties;
import jeus.webservices.spi.EWSProvider;
import jeus.xml.binding.j2ee.EjbJarType;
import jeus.xml.binding.j2ee.Persistence;
import jeus.xml.binding.jeusDD.ClassFtpUnitType;
import jeus.xml.binding.jeusDD.JeusEjbDdType;
import jeus.xml.binding.jeusDD.JndiInfoType;
import jeus.xml.binding.jeusDD.JndiRefType;
import jeus.xml.binding.jeusDD.LibraryRefType;
import jeus.xml.binding.jeusDD.SecurityPermissionType;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;

/**
 * Deploy operations for EJB module.
 */

@SuppressWarnings({ "rawtypes", "unchecked" })
public class EJBModuleDeployer extends ModuleDeployer {
	// Created by EJB3Module.createAndDeploy in deployEJBExploded and null before that, so hasEJB,
	// getModuleInfo, makeClientViewFiles and the MBean methods require a completed deployment.
	protected EJB3Module module;
	// Set to applicationName only when this deployer builds its own loader; undeployInternal later
	// uses it to remove a shared loader from the root class loader.
	protected String loaderName;
	// Holds either the loader built in deployEJBExploded, the EAR's application loader, or one
	// supplied through setClassLoader.
	protected ArchiveClassLoader moduleClassLoader;

	
	/** reference to EJB current deployment descriptor. */
	protected EjbJarType ejbJarDD;
	/** reference to EJB current deployment descriptor(Jeus specific). */
	protected JeusEjbDdType jeusEjbDD;
	
	// A single instance is created per deployment and handed to every bean container, so its
	// counts cover all beans of the module; isUndeployable and isOldUndeployable read it.
	protected volatile RequestCountInfo requestCountInfo;
	
	// Filled lazily by deploy from the root archive's parent, or set directly by compile.
	protected FileArchive parentArchiveOfModule;
	
	// Root archives of this module; setDeploymentRootArchive adds only non-embedded roots, and
	// addAnotherRootArchive adds any archive.
	private Set<AbstractArchive> ejbRootArchiveList = new HashSet<>();
	
	// Non-null when the EJB module lives inside a web module; this changes the generation
	// directory, the fast-deploy test in preDeploy and the state reported by getState.
	private ModuleDeployer ownerDeployer;
	
	//Context of WebModule.
	private Object context;
	
	// False until the first preDistribute2 distributes the module; after that preDistribute2 and
	// doStart start it instead.
	protected boolean isStarted;
	
	/** flag for protecting multiple preparation */
	private boolean prepared;
	
	/**
	 * ejb is exploded or not 
	 */
	protected boolean isExploded;
	
	// Defaults to true and is switched by setClassFtpMode; when true the root archive gets a
	// class-ftp archive name and client view jars may be built.
	protected boolean classFtpJarMode = true;
	// In compile-only mode the module is compiled and repackaged but no naming, policy, MBean or
	// persistence work is done.
	protected boolean compileOnly;
	// Client view jar path, taken from the JEUS descriptor if no setter supplied it first.
	protected String clientViewPath;
	
	// When a client view path is set, this flag stops the compiled module from being written back
	// into the parent archive.
	protected boolean isNoaddfile;
	private boolean isWebMetadataComplete;
	
	// Receives the client view jar path once one is extracted.
	protected List<String> additionalModuleUris = new ArrayList<String>();
	// Kept in an AtomicReference so get and set need no extra locking.
	private AtomicReference<String> currentTargetedRuntime = new AtomicReference<String>();
	
	// Only reachable through setNamingEnvironment and getNamingEnvironment; it is separate from
	// moduleNamingEnvironment built during deployment.
	private NamingEnvironment namingEnvironment; // ejb modul deployment descriptor에서 정의된 resources.
	
    // Key read from deploy.properties in the parent archive when the descriptor has no
    // class-ftp-unit.
    private static final String CLASS_FTP = "class-ftp-unit";
    
    // Created in distribute1 only during graceful redeployment of a module that is not in an EAR;
    // postStart schedules it and clears the field.
    private EJBGracefulUndeployer ejbGracefulUndeployer = null;
    
    // Shared with the old deployer; undeployInternal takes it with getAndSet(null) so the
    // scheduled work is cancelled at most once.
    private final AtomicReference<WorkItem> gracefulUndeployerWorkItem = new AtomicReference<WorkItem>();

    private BeanDeploymentArchive beanDeploymentArchive;
    
    /**
	 * @param j2EEDeployedObject a j2EEDeployedObject
	 */
	public EJBModuleDeployer(J2EEDeployedObject j2EEDeployedObject) {
		super(j2EEDeployedObject);
	}
	
	@Override
	public void distribute1() throws JeusDeploymentException
	{
		// Marked deployed and given its target module ID before deploy runs, so both hold even if
		// deploy then throws.
		isDeployed = true;
		targetModuleID = new TargetModuleIDImpl(j2EEDeployedObject.getObjectName(), Server.getMBeanInstance().getTarget(), 
				applicationDeploymentDescription.getApplicationId());
		
		// The old application's undeployment timeout is in seconds and is multiplied by 1000, so
		// 30 becomes 30000 ms; that value goes through the helper that handles a zero timeout,
		// together with the current security subject.
		if(getDeploymentContext().isGracefulRedeploymentProgressing() && eARDeployer == null) {
			ejbGracefulUndeployer = new EJBGracefulUndeployer(this, LeftTime.getInfiniteLeftTimeIfLeftTimeIsZero(applicationDeploymentDescription.getOldApplicationUndeploymentTimeout() * 1000), SecurityCommonService.getCurrentSubject());
		}
		
		deploy();
	}
	
	// Always returns an empty array on success; any failure is thrown as a JeusDeploymentException
	// tagged with this module's name.
	public FailedBeanInfo[] deploy() throws JeusDeploymentException {
		// Only resolved when not already set, so compile can supply its own parent archive.
		if (parentArchiveOfModule == null) {
			try {
				parentArchiveOfModule = deploymentRootArchive.getParentArchive();
			} catch (IOException e) {
				throw new JeusDeploymentException(ErrorMsgManager.getLocalizedString(JeusMessage_Deploy._191, deploymentRootArchive.getArchiveUri()), e);
			}
		}

		// Paired with popDeploymentContext in the finally block so the context is removed even
		// when deployment fails.
		pushDeploymentContext();
		
		try {			
			// Created on first deployment; deployEJBExploded later installs it through
			// ApplicationSecurity.addPolicy.
			if (appPolicy == null)
				appPolicy = new Policy();

			preDeploy();
			
			deployEJBExploded();
			
		} catch (JeusDeploymentException ex) {
			ex.setModuleName(getModuleName());
			throw ex;
		} finally {
			popDeploymentContext();
		}

		return new FailedBeanInfo[0];
	}

	// An EJB module inside a web module gets a "__embedded_ejb" subdirectory, for example
	// gen/__embedded_ejb, which keeps its output apart from the owner's generated files; a null
	// directory is returned unchanged.
	@Override
	public File getGenerationDirectory() {
		File generationDirectory = super.getGenerationDirectory();
		
		if(generationDirectory != null && ownerDeployer != null)
			generationDirectory = new File(generationDirectory, "__embedded_ejb");
		
		return generationDirectory;
	}
	
	// Resolves descriptors, the class-ftp mode and, for compile-only exploded modules, a working
	// copy of the module; it returns early once prepared is set.
	protected void preDeploy() throws JeusDeploymentException {
		if(prepared)
			return;

		assert parentArchiveOfModule != null;
		assert moduleUri != null;

		// An existing generation directory is cleared when the EAR is not fast-deployed, else when
		// the owning web module is not, else when a standalone module has fastDeploy off. For
		// example, an EAR with fast deploy on still clears it if the owner deployer is not
		// fast-deployed.
		File generationDirectory = getGenerationDirectory();
		boolean existing = generationDirectory != null && generationDirectory.exists();
		if(existing) {
            if (eARDeployer!=null && !eARDeployer.isFastDeploy()) {
                clearGenerationDirectory();
            }else if (ownerDeployer!= null && !ownerDeployer.isFastDeploy()){
                clearGenerationDirectory();
            } else if(eARDeployer == null && ownerDeployer==null && !fastDeploy) {
                clearGenerationDirectory();
            }
		}
		
		isExploded = FileUtils.isExploded(parentArchiveOfModule.getArchiveUri(), moduleUri);

		try {
			// Compiling an exploded module works on a fresh copy in the tool's extract directory:
			// any old copy is deleted, the source tree is copied, and the copy becomes the root
			// archive that deployEJBExploded later copies back.
			if (isExploded && compileOnly) {
				String rootPath = FileUtils.getExtractDirNameUsedByTool(moduleUri + ".jar");
				parentArchiveOfModule.deleteEntry(rootPath);

				FileArchive sourceFileArchive      = (FileArchive) parentArchiveOfModule.getEmbeddedArchive(moduleUri);
				FileArchive destinationFileArchive = (FileArchive) parentArchiveOfModule.getEmbeddedArchive(rootPath);
				FileUtils.copyDirectory(sourceFileArchive.getArchiveUri(), destinationFileArchive.getArchiveUri());

				setDeploymentRootArchive((FileArchive)parentArchiveOfModule.getEmbeddedArchive(rootPath));
			}

			assert deploymentRootArchive != null;
			
			String classFtpArchiveName = FileUtils.getFileNameWithoutExtension(moduleUri);

			// Descriptors from the deployment plan take priority; each is post-processed the same
			// way a descriptor read from the archive would be.
			if (deploymentPlanApplier != null) {
				deploymentPlanApplier.apply();
				
				if (deploymentPlanApplier.getStandardDDJAXB() != null) {
					ejbJarDD = (EjbJarType) deploymentPlanApplier.getStandardDDJAXB();
					new EjbDeploymentDescriptorFile().postUnmarshal(ejbJarDD);
				}
				if (deploymentPlanApplier.getJEUSDDJAXB() != null) {
					jeusEjbDD = (JeusEjbDdType) deploymentPlanApplier.getJEUSDDJAXB();
					new EjbRuntimeDDFile().postUnmarshal(jeusEjbDD);
				}
			}

			// Only descriptors the plan did not supply are read from the root archive.
			if (ejbJarDD == null) {
				ejbJarDD = EJBDescProcessor.getEjbJar(null, deploymentRootArchive, applicationName, j2EEDeployedObject.isEmbedded());
			}

			if (jeusEjbDD == null) {
				jeusEjbDD = EJBDescProcessor.getJeusEjbDd(null, deploymentRootArchive, applicationName, j2EEDeployedObject.isEmbedded(), classFtpArchiveName);
			}
			// The descriptor's class-ftp-unit wins; otherwise, inside an EAR, deploy.properties
			// may set it. Only JAR or CLASS, in any letter case, is accepted, and any other value
			// leaves the default jar mode.
			if(jeusEjbDD.isSetClassFtpUnit()) {
				setClassFtpMode(jeusEjbDD.getClassFtpUnit());
			} else if(eARDeployer != null && parentArchiveOfModule.contains("deploy.properties")) {
				InputStream is = parentArchiveOfModule.getEntry("deploy.properties");
				Properties properties = new Properties();
				try {
					properties.load(is);
				} finally {
					// The stream is closed even if loading the properties fails.
					is.close();
				}

				String classFtp = properties.getProperty(CLASS_FTP);
				if (classFtp != null && (classFtp.equalsIgnoreCase(ClassFtpUnitType.JAR.toString()) || classFtp.equalsIgnoreCase(ClassFtpUnitType.CLASS.toString()))) {
					setClassFtpMode(ClassFtpUnitType.fromValue(classFtp));	
				}
			}

			if(classFtpJarMode)
				deploymentRootArchive.setClassFtpArchiveName(classFtpArchiveName);

			// Set only after every step succeeds, so a failed preparation is retried on the next
			// deploy.
			prepared = true;

		} catch (Exception e) {
			// The root archive is removed only when it is a packed archive or the compile-only
			// copy, so an exploded module's own directory is never deleted here.
			if ((!isExploded || (isExploded && compileOnly)) && deploymentRootArchive != null) {
				deploymentRootArchive.delete();
				try { deploymentRootArchive.close(); } catch (IOException ioe) { }
			}
			// Other exceptions are wrapped so callers see only JeusDeploymentException.
			if (e instanceof JeusDeploymentException) {
				throw (JeusDeploymentException) e;
			} else {
				throw new JeusDeploymentException(e.getMessage(), e);
			}
		}
	}
	
	// Builds the running module from the prepared root archive; a failure removes any policy it
	// added and the finally block releases the loader lock and removes temporary directories.
	protected void deployEJBExploded() throws JeusDeploymentException {
        boolean isSetAppPolicy = false;
        // 0 means no loader was built here, 1 means one was built and its lock must be released in
        // finally, and 2 means loadAllClasses was called, after which finally no longer calls
        // releaseLock.
        int isLoaderReleased = 0;
        
        // In compile-only mode the compiled output is the root archive itself; otherwise it goes
        // to the generated-classes archive.
        FileArchive compiledAppHome = null;
        FileArchive clientViewHome = null;

        // Stays null for an exploded module until a client view jar name is derived from the
        // module URI.
        String compiledAppJarPath = null;
        FileArchive homeFileArchive = null;
        try {
            if (clientViewPath == null) clientViewPath = jeusEjbDD.getClientViewPath();

            if (!isExploded) {
                compiledAppJarPath = moduleUri;
            }
            
            if (compileOnly) {
                compiledAppHome = deploymentRootArchive;
            } else {
                compiledAppHome = getEJBGeneratedClassesDirArchive();
            }

            String clientViewJarPath = null;
            // The client view jar is unpacked next to itself, in the archive above the parent when
            // in an EAR and in the parent otherwise, and the unpacked directory becomes
            // clientViewHome.
            if (clientViewPath != null) {
                clientViewJarPath = clientViewPath;
                try {
                    if (getEARDeployer() != null) {
                        homeFileArchive = parentArchiveOfModule.getParentArchive();
                        if (homeFileArchive.contains(clientViewJarPath)) {
                            homeFileArchive.getEmbeddedJarArchive(clientViewJarPath).extractArchive(homeFileArchive, FileUtils.makeFriendlyFileName(clientViewJarPath));
                        }
                    } else {
                        if (parentArchiveOfModule.contains(clientViewJarPath)) {
                            parentArchiveOfModule.getEmbeddedJarArchive(clientViewJarPath).extractArchive(parentArchiveOfModule, FileUtils.makeFriendlyFileName(clientViewJarPath));
                        }
                    }

                    if (getEARDeployer() != null) {
                        clientViewHome = (FileArchive) homeFileArchive.getEmbeddedArchive(clientViewJarPath, true);
                    } else {
                        clientViewHome = (FileArchive) parentArchiveOfModule.getEmbeddedArchive(clientViewJarPath, true);
                    }
                } finally {
                    if (homeFileArchive != null) {
                        try { homeFileArchive.close(); } catch (IOException ioe) {}
                    }
                }
                additionalModuleUris.add(clientViewJarPath);
            }

            // The LinkedHashMap keeps insertion order, so the loader searches the module root
            // first, then the client view, generated classes, manifest Class-Path entries and
            // shared libraries; a repeated key replaces the value but keeps its first position.
            if (needToCreateClassLoader()) {
                Map<String, AbstractArchive> classpathMap = new LinkedHashMap<>();
                classpathMap.put(moduleUri, deploymentRootArchive);
                
                if (clientViewPath != null) classpathMap.put(clientViewJarPath, clientViewHome);
                if (!compileOnly) classpathMap.put("_generated_classes_", getEJBGeneratedClassesDirArchive());

                
                getClassPathLoaders(deploymentRootArchive, classpathMap);
                
                // referenced shared libraries
                if (jeusEjbDD != null) {
                    if (jeusEjbDD.isSetLibraryRef()) {
                        LibraryManager libraryManager = LibraryManager.getInstance();
                        // The library registry is refreshed before references are resolved. A
                        // missing library aborts deployment, a reference with no entries is
                        // skipped, and an entry whose archive cannot be opened is only logged.
                        libraryManager.refresh();
                        
                        for (LibraryRefType r : jeusEjbDD.getLibraryRef()) {
                            LibraryRef ref = new LibraryRef(r);

                            try {                               
                                List<ClassPathEntry> entries = libraryManager.getClassPathEntries(ref);
                                if (entries == null) continue;
                                
                                for (ClassPathEntry entry : entries) {
                                    try {
                                        classpathMap.put(entry.getPath(), entry.openArchive());
                                    } catch (IOException e) {
                                        logger.log(JeusMessage_EJB8._5207_LEVEL, JeusMessage_EJB8._5207, entry.getPath(), e);
                                    }
                                }                               
                            } catch(LibraryNotFoundException ex) {
                                throw new JeusDeploymentException(ex.getMessage(), ex);
                            }
                        }
                    }
                }
               
                // The array follows the map's order, which becomes the loader's search order.
                AbstractArchive[] classpathArchives = classpathMap.values().toArray(new AbstractArchive[classpathMap.size()]);
                loaderName = applicationName;
                
                // Additional permission from EJB.
                // This must be done before the module class loader is created.
                if (System.getSecurityManager() != null) {
                    ArrayList permissionsList = new ArrayList();

                    // Permissions declared in the JEUS descriptor are collected, combined through
                    // getPermissions and attached to every class-path archive.
                    SecurityPermissionType permissionType = jeusEjbDD.getJavaSecurityPermission();

                    if (permissionType != null) {
                        j2EEDeployedObject.addDescPermission(permissionType.getSecurityPermissionSpec(), permissionsList);
                    }
                    
                    PermissionCollection ejbPermissions = j2EEDeployedObject.getPermissions(permissionsList, Server.getRootClassLoader());
                        
                    for (AbstractArchive loaderArchive : classpathArchives) {
                        loaderArchive.addPermissions(ejbPermissions);
                    }
                }
                
                
                // The loader is isolated only when class loading is ISOLATED, and it is told the
                // current graceful redeployment status.
                moduleClassLoader = ArchiveArrayClassLoader.createClassLoader(loaderName, classpathArchives, Server.getRootClassLoader(), classLoading.equals(ClassLoading.ISOLATED), getDeploymentContext().getGracefulRedeploymentStatus());
                isLoaderReleased = 1;
            } else if (moduleClassLoader == null && isBelongToEAR() && !j2EEDeployedObject.isEmbedded()) {
                moduleClassLoader = (ArchiveArrayClassLoader) getApplicationClassLoader();
            }

            // persistence unit root in main archive
            if (!compileOnly) { 
                // A persistence descriptor at the module root registers its units under the empty
                // root name "" and loads them at once.
                Persistence puDescriptor = getPersistenceDescriptor(deploymentRootArchive);
                if (puDescriptor != null) {
                    if(logger.isLoggable(JeusMessage_EJB8._5205_LEVEL)) logger.log(JeusMessage_EJB8._5205_LEVEL, JeusMessage_EJB8._5205);
                    addPersistenceUnits("", puDescriptor);
       
                    // loadpersistenceunit
                    loadPersistenceUnits();
                }
            }

            // A module deployed alone is a CDI bean archive when it holds beans.xml; an EAR scans its modules.
            if (!compileOnly && getEARDeployer() == null && !j2EEDeployedObject.isEmbedded()) {
                // The scan list holds only this archive's URI.
                cdiArchiveInfo = CDIScanner.scanEar(deploymentRootArchive, moduleClassLoader,
                        Collections.singletonList(deploymentRootArchive.getArchiveURI()));
            }

            // WebService -- outside of the compileOnly check
            String wsDescriptor;
            // An embedded module keeps its web services descriptor under WEB-INF, while a
            // standalone or EAR module keeps it under META-INF.
            if (j2EEDeployedObject.isEmbedded()) {
                wsDescriptor = "WEB-INF/webservices.xml";
            } else { 
                wsDescriptor = "META-INF/webservices.xml";
            }
            if (deploymentRootArchive.contains(wsDescriptor)) {
                EWSProvider provider = EWSProvider.getProvider();

                // With no web services provider available the descriptor is left alone.
                if (provider != null) {
                    provider.writeJeusWebservicesDD(this);
                }
            }
            
            // A standalone module creates its own application naming manager, while an EAR module
            // shares the EAR's. Either way a module naming environment is registered under the
            // module name, and processMessageDestination later writes to it.
            if (!compileOnly && !j2EEDeployedObject.isEmbedded()) {
                NamingEnvironment appNamingEnvironment;

                if(getEARDeployer() == null) { 
                    appNamingEnvironment = new NamingEnvironment();
                    appNamingEnvManager = new ApplicationNamingEnvManager(appNamingEnvironment);
                    setAppNamingEnvManager(appNamingEnvManager);
                } else {
                    appNamingEnvManager = eARDeployer.getAppNamingEnvManager();
                }               
                moduleNamingEnvironment = new NamingEnvironment();
                appNamingEnvManager.addModuleNamingEnvironment(getModuleName(), moduleNamingEnvironment);
            }

            processMessageDestination();

            // The module's managed beans are bound under java:module before its beans run.
            if (!compileOnly && !j2EEDeployedObject.isEmbedded()) {
                prepareManagedBeanManager(moduleClassLoader);
                initManagedBeanInterceptors();
                bindManagedBean(false);
            }
            
            // These values are placed in the deployment context before createAndDeploy, which
            // receives no arguments.
            deploymentContext.setCompileOnlyMode(compileOnly);
            deploymentContext.setSecurityDomainName(securityDomainName);
            deploymentContext.setEjbJar(ejbJarDD);
            deploymentContext.setJeusEjbDd(jeusEjbDD);
            deploymentContext.setClientViewHome(compiledAppHome);

            module = EJB3Module.createAndDeploy();
            
            // Each bean container receives the same counter, so a request on any bean blocks
            // undeployment of the whole module.
            requestCountInfo = new RequestCountInfo();

            Map<String, BeanContainer> containerList = module.getBeanContainerList();
            for (String beanName : containerList.keySet()) {
                BeanContainer container = containerList.get(beanName);
                
                container.setRequestCountInfo(requestCountInfo);
            }
            
            // add EJB subjects to the application
            EJBSecurity.addEJBSubjectsToApp(securityDomainName, getUniqueModuleName(), compiledAppHome.getArchiveUri() + File.separator + "META-INF");
            
            // Client view jars are built in compile-only mode, or in jar class-ftp mode without
            // fast deploy, and only when there is compiled output; otherwise a message is logged.
            if ( (compileOnly) || (classFtpJarMode && !fastDeploy) ) {
                if (compiledAppHome.entries().hasMoreElements()) {
                    if(compileOnly) {
                        // The unpacked client view is rebuilt from stubs and interfaces, jarred
                        // back beside the module when non-empty, and its directory removed.
                        if (clientViewPath != null) {
                            makeClientViewFiles(clientViewHome);
    
                            if (clientViewHome.entries().hasMoreElements()) {
                                if (getEARDeployer() != null)
                                    clientViewHome.jarArchive(homeFileArchive, clientViewJarPath);
                                else
                                    clientViewHome.jarArchive(parentArchiveOfModule, clientViewJarPath);
                            }
                            clientViewHome.delete();
                        }
    
                        // For a packed module the compiled output is jarred over the module URI
                        // unless a client view exists and isNoaddfile is set.
                        if(!isExploded) {
                            if((clientViewPath != null && !isNoaddfile) || clientViewPath == null)
                                compiledAppHome.jarArchive(parentArchiveOfModule, compiledAppJarPath);
    
                        } else if(clientViewPath != null && isNoaddfile) {	
                            deploymentRootArchive.delete();
                        } else {
                            // Otherwise the compiled working copy replaces the contents of the
                            // original exploded directory and is then deleted.
                            FileArchive sourceFileArchive      = deploymentRootArchive; 
                            FileArchive destinationFileArchive = (FileArchive) parentArchiveOfModule.getEmbeddedArchive(moduleUri);
                            
                            FileUtils.copyDirectory(sourceFileArchive.getArchiveUri(), destinationFileArchive.getArchiveUri());
                            
                            deploymentRootArchive.delete();
                            
                            sourceFileArchive.close();
                            destinationFileArchive.close();
                        }
                    } else {
                        // Without a configured client view path, the view is built in the
                        // generation directory's "client_view" folder and named after the module.
                        // A packed "a.jar" keeps that name.
                        if (clientViewPath == null) {
                            clientViewHome = (FileArchive) getGenerationDirectoryArchive().getEmbeddedArchive("client_view");
                            
                            // an exploded module gets "<module uri>.jar" as its client view jar name
                            if (isExploded) {
                                compiledAppJarPath = moduleUri + ".jar";
                            }
                            clientViewJarPath = compiledAppJarPath;
                        }
                        makeClientViewFiles(clientViewHome);
    
                        if (clientViewHome.entries().hasMoreElements()) {
                            // The jar is written only if at least one stub or interface was
                            // copied.
                            clientViewHome.jarArchive(getGenerationDirectoryArchive(), clientViewJarPath);
                        }
    
                        clientViewHome.delete();
                        // The generated classes are tagged with the client view jar name minus its
                        // extension.
                        getEJBGeneratedClassesDirArchive().setClassFtpArchiveName(FileUtils.getFileNameWithoutExtension(clientViewJarPath));
                    }
                } else {
                    if(logger.isLoggable(JeusMessage_EJB8._5204_LEVEL)) logger.log(JeusMessage_EJB8._5204_LEVEL, JeusMessage_EJB8._5204, module.getModuleId());
                }
            }

            if (!compileOnly) {
                if (!j2EEDeployedObject.isEmbedded() && !isEmbeddableContainerMode()) {// not embedded module, register MBeans of the EJB
                    registerAllEJBMBeans();
                }

                // Only a standalone module does these steps. With fast deploy and a shared loader,
                // every class is loaded eagerly and the lock flag moves to 2. Outside boot time, a
                // shared loader also makes the web container reload.
                if (getEARDeployer() == null) {
                    if (!j2EEDeployedObject.isEmbedded() && !classLoading.equals(ClassLoading.ISOLATED) && fastDeploy) {
                        isLoaderReleased = 2;
                        moduleClassLoader.loadAllClasses();
                    }

                    if (!j2EEDeployedObject.isEmbedded() && !classLoading.equals(ClassLoading.ISOLATED) && !isBootTime()) {
                        ApplicationRootClassLoader.reloadWebContainer();
                    }
                }

                // add application policy
                ApplicationSecurity.addPolicy(appPolicy, securityDomainName, getApplicationIndex());
                // Records that the policy is installed so the catch block knows to remove it.
                isSetAppPolicy = true;
            }

            
        } catch(Throwable e) {
            // Any Throwable, including Errors, undoes the policy and is rethrown as a
            // JeusDeploymentException; a failure to remove the policy is only logged.
            if (isSetAppPolicy) {
                try {
                    ApplicationSecurity.removePolicy(appPolicy, securityDomainName, getApplicationIndex());
                } catch(Exception e1) {
    
                    if(logger.isLoggable(JeusMessage_JMX.JMX_26_LEVEL))
                        logger.log(JeusMessage_JMX.JMX_26_LEVEL, JeusMessage_JMX.JMX_26, appPolicy, e1);
                }
            }

            if (e instanceof JeusDeploymentException) {
                throw (JeusDeploymentException) e;
            } else { 
                throw new JeusDeploymentException(e);
            }
        } finally {
            // The lock is released only for a shared loader built in this call.
            if (isLoaderReleased == 1 && ! classLoading.equals(ClassLoading.ISOLATED))
                moduleClassLoader.releaseLock();
       
            // The generated-classes archive is closed, but the root archive is left open for later
            // use.
            if (compiledAppHome != null && compiledAppHome != deploymentRootArchive) {
                try { compiledAppHome.close();  } catch (IOException ioe) {}
            }

            // In compile-only mode the root archive is deleted after every run, whether it
            // succeeded or failed.
            if (compileOnly && deploymentRootArchive != null) {
                deploymentRootArchive.delete();
                try { deploymentRootArchive.close(); } catch (IOException ioe) { }
            }

            // The temporary client view directory never survives deployment.
            if (clientViewHome != null) {
                if (clientViewHome.exists())
                    clientViewHome.delete();

                try {
                    clientViewHome.close();
                } catch (IOException ioe) {}
            }
        }// finally end
    }

    // Cancels pending graceful work, undeploys related web service modules unless in embeddable
    // container mode, then stops and destroys the module within the given time. The finally block
    // always removes the policy, the loader and the EJB subjects.
    @Override
    protected void undeployInternal(long gracefulTimeMillis) throws Exception {
        
        WorkItem workItem = gracefulUndeployerWorkItem.getAndSet(null);
        if(workItem != null) {
            workItem.cancel();
        }
        
        boolean isEjbEmbedMode = false;
        // The context value is a Boolean; a missing value means normal mode.
        Object data = deploymentContext.getContextData("EmbeddableEJBContainerMode");
        
        if (data != null) {
            isEjbEmbedMode = (Boolean)data;
        }
        
        if (!isEjbEmbedMode) {
            // web-service module is also embedded, thus undeploy it too.
            for (ObjectName webModule : ((EJBModule)j2EEDeployedObject).getWebserviceModules()) {
                try {
                    j2EEDeployedObject.getMbs().invoke(webModule, "undeploy", null, null);
                } catch (Exception ex) {
                    logger.log(JeusMessage_JMX.JMX_24_LEVEL, JeusMessage_JMX.JMX_24, webModule.getKeyProperty("name"), ex);
                }
            }
        }
      
        try {
            if (module != null) {
                // One time budget covers both steps: stop gets the time that remains and destroy
                // gets what is left after that.
                LeftTime leftTime = new LeftTime(gracefulTimeMillis);
                
                module.stop(leftTime.leftTime());
                module.destroy(leftTime.check());
            }
            // Managed beans are destroyed before their names are unbound.
            destroyManagedBean();
            unbindManagedBean();
        } finally {
            try {
                ApplicationSecurity.removePolicy(appPolicy, securityDomainName, getApplicationIndex());
            } catch (Exception ex) {
                logger.log(JeusMessage_JMX.JMX_26_LEVEL, JeusMessage_JMX.JMX_26, appPolicy, ex);
            }
            
            // Only a standalone, non-embedded module owns its loader: an isolated one is cleared,
            // and a shared one is removed from the root loader by loaderName.
            if (getEARDeployer() == null && !j2EEDeployedObject.isEmbedded()) { 
                if (classLoading.equals(ClassLoading.ISOLATED)) {
                    moduleClassLoader.clear();
                } else {
                    try {
                        Server.getRootClassLoader().remove(loaderName, getDeploymentContext().getGracefulRedeploymentStatus());
                    } catch (JeusException jeusEx) { /* Ignore */ }
                }
            }
          
            try {
                EJBSecurity.removeEJBSubjectsFromApp(securityDomainName, getUniqueModuleName());
            } catch (ServiceException e) { /* Ignore */ }
        }
    }

    // Delegates to the module, so deployment must have created it.
    public void waitUntilEjbRequestDone(long remainedTimeout) {
        module.waitUntilEjbRequestDone(remainedTimeout);       
    }
    
    // The first call distributes the module and marks it started; a later call only starts it. A
    // CDI container is started here only for a standalone, non-embedded CDI application.
    @Override
    public void preDistribute2() throws JeusDeploymentException {        
        if (isStarted) {
            module.start();
        } else {
            module.distribute();
            isStarted = true;
        }
        
        if (isCDIApplication() && !isBelongToEAR() && !j2EEDeployedObject.isEmbedded()) {
            weldBootstrap = WeldContainer.startCDIContainer(getCDIArchiveInfo(), getClassLoader(), null, this);
        }
    }

    @Override
    public void postDistribute2() throws Exception {
        // Requires the module created during deployment.
        module.postDistribute();
    }
    
    // During graceful redeployment the old deployer is marked RETIRING and the undeployer is
    // scheduled on the system thread pool. The work item is stored on both deployers so either can
    // cancel it, and clearing the field makes this happen once.
    @Override
    protected void postStart(){   
        if(ejbGracefulUndeployer != null){
            AbstractDeployer oldEjbModuleDeployer = ejbGracefulUndeployer.getOldDeployer();
            oldEjbModuleDeployer.setState(ApplicationState.RETIRING);
        
            ManagedThreadPool sysTp = ManagedThreadPoolFactory.getSystemThreadPool();  
            
            WorkItem workItem = sysTp.schedule(ejbGracefulUndeployer);
            setGracefulUndeployerWorkItem(workItem);
            oldEjbModuleDeployer.setGracefulUndeployerWorkItem(workItem);
            
            ejbGracefulUndeployer = null; 
        }
    }   
    
	@Override
	public void setGracefulUndeployerWorkItem(WorkItem gracefulUndeployerWorkItem) {
	    this.gracefulUndeployerWorkItem.set(gracefulUndeployerWorkItem);
	}	       
	   
	@Override
	public void doStart() {
        // The module is started only if it was already distributed.
        if (isStarted) {
            module.start();
        }
        // During graceful redeployment of this module or of its EAR, the representative MBean is
        // switched to point at this deployment's MBean.
        if (ejbGracefulUndeployer != null) {
            changeRepresentativeMBeanReference(getJ2EEDeployedObject());
        } else {
            EARDeployer earDeployter = getEARDeployer();
            if (earDeployter != null) {
                GracefulUndeployer earGracefulUndeployer = getEARDeployer().getGracefulUndeployer();
                
                if (earGracefulUndeployer != null) {                
                    changeRepresentativeMBeanReference(getJ2EEDeployedObject());
                }
            }
        }
    }

    @Override
    protected void preStop() throws Exception {
        // Stops the module, which therefore must already exist.
        module.stop();
    }

    @Override
    protected void postStop() throws Exception {
    }

    // An EJB module inside a web module reports the owner's state instead of its own.
    @Override
    public ApplicationState getState() {
        if (ownerDeployer != null) {
            return ownerDeployer.getState();
        } else {
            return super.getState();
        }
    }
    
    // Embedded modules get no descriptor strings for a deployment plan.
    @Override
    public void setDeploymentPlanWithXML(String modulePath) throws IOException {
        if(!j2EEDeployedObject.isEmbedded()) {
            DeploymentDescriptorFile standardDD = new EjbDeploymentDescriptorFile();
            ConfigurationDeploymentDescriptorFile jeusDD = new EjbRuntimeDDFile();
            
            setJ2EEDDString(standardDD.getDescriptorString(modulePath));
            setJeusDeploymentPlan(jeusDD.getDescriptorString(modulePath));
        }
    }

    // Undeployable when no request is active; a deployer whose module was never created is always
    // undeployable.
    @Override
    protected boolean isUndeployable() {
        if (module != null) {
        	return requestCountInfo.getRequestCount() == 0;
        } else {
            return true;
        }
    }

    // Counts sessions as well as requests, and requires requestCountInfo to have been created.
    @Override
    protected boolean isOldUndeployable() {
        return requestCountInfo.getRequestAndSessionCount() == 0;
    }
    
    @Override
    public void setGracefulUndeployerRef(GracefulUndeployer gracefulUndeployer) {
        // The graceful undeployer is attached to the shared counter, which must already exist.
        requestCountInfo.setGracefulUndeployer(gracefulUndeployer);
    }

	public void setClientViewPath(String clientViewPath) {
		this.clientViewPath = clientViewPath;
	}
	
	@Override
	public void setBeanDeploymentArchive(BeanDeploymentArchive bda) {
		beanDeploymentArchive = bda;
	}

	@Override
	public BeanDeploymentArchive getBeanDeploymentArchive() {
		return beanDeploymentArchive;
	}

	@Override
	public NamingEnvironment getNamingEnvironment() {
		return namingEnvironment;
	}

    @Override
    public JeusModuleType getModuleType() {
        return JeusModuleType.EJB;
    }
    
    @Override
    public ArchiveClassLoader getClassLoader() {
    	return moduleClassLoader;
    }
    
    public String getURI() {
        return moduleUri;
    }
    
    public void setNamingEnvironment(NamingEnvironment namingEnv) {
    	namingEnvironment = namingEnv;
    }

	public EjbJarType getEjbJarDD() {
		return ejbJarDD;
	}
	
	public JeusEjbDdType getJeusEjbDD() {
		return jeusEjbDD;
	}

	// Clears prepared so preDeploy runs again for the new parent archive and module URI before
	// deploy.
	public FailedBeanInfo[] compile(FileArchive parentArchive, String moduleUri) throws JeusDeploymentException {
		this.parentArchiveOfModule = parentArchive;
		this.moduleUri = moduleUri;
		
		prepared = false;
		
		return deploy();
	}

	public void setWebMetadataComplete(boolean webMetadataComplete) {
		this.isWebMetadataComplete = webMetadataComplete;
	}
	
	public boolean isWebMetadataComplete() {
		return this.isWebMetadataComplete;
	}

	public void setServletContext(Object context) {
		this.context = context;
	}
	
	public Object getServletContext() {
		return this.context;
	}
	
	// For each bean, copies its stub classes and client interfaces into clientViewHome, taking
	// stubs from the root archive in compile-only mode and from generated classes otherwise.
	// Interfaces always come from the root archive. A missing file is skipped and a failed copy is
	// only logged.
	public void makeClientViewFiles(FileArchive clientViewHome) throws IOException {
		List<BeanInfo> beanList = module.getModuleInfo().getBeanList();
		for (BeanInfo beanInfo: beanList) {
			List<String> stubFileList = new Vector<String>();
			String ejbObjectImplClassName = beanInfo.getEJBObjectImplClassName();
			if (ejbObjectImplClassName != null) {
				stubFileList.add(ejbObjectImplClassName + "_Stub");
			}

			String ejbHomeImplClassName = beanInfo.getEJBHomeImplClassName();
			if(ejbHomeImplClassName != null) {
				stubFileList.add(ejbHomeImplClassName + "_Stub");
			}
			// IIOP stubs and ties are added only when the bean exports IIOP and RMIC is enabled.
			if (beanInfo.isExportIIOP() && JeusEJBProperties.RMIC_ENABLE) {
				stubFileList.add(ejbObjectImplClassName + "_IIOP");
				stubFileList.add(ejbHomeImplClassName + "_IIOP");
				stubFileList.addAll(getIIOPStubName(beanInfo));
				stubFileList.add("org.omg.stub.javax.ejb._EJBHome_Stub");
				stubFileList.add("org.omg.stub.javax.ejb._EJBObject_Stub");
			}

			for (String stubFileName : stubFileList) {
				// A class name becomes a relative path, so "a.b.C_Stub" becomes "a/b/C_Stub.class"
				// where the separator is '/'.
				stubFileName = stubFileName.replace('.', File.separatorChar) + ".class";
				File stubFile = null;
				if(compileOnly) {
					stubFile = deploymentRootArchive.getFile(stubFileName);
				} else {
					stubFile = getEJBGeneratedClassesDirArchive().getFile(stubFileName);
				}
				
				// A null file means the stub was not generated, and it is skipped.
				if (stubFile != null) {
					File destFile = new File(clientViewHome.getFile(), stubFileName);

					try {
						FileUtils.copy(stubFile, destFile);
					} catch(IOException ex) {
                        if(logger.isLoggable(JeusMessage_EJB8._5206_LEVEL)) {
                            logger.log(JeusMessage_EJB8._5206_LEVEL, JeusMessage_EJB8._5206, new Object [] {stubFile, destFile}, ex);
                        }
					}
				}
			}// for end -> list stubFileList
			
			String homeInterface             = beanInfo.getEJBHomeClassName();
			String localHomeInterface        = beanInfo.getEJBLocalHomeClassName();
			String remoteComponentInterface  = beanInfo.getEJBObjectClassName();
			String localComponentInterface   = beanInfo.getEJBLocalObjectClassName();
			
			// Each interface is copied only if the bean declares it.
			List<String> interfaceList = new Vector<String>();
			
			if (homeInterface != null) interfaceList.add(homeInterface);
			
			if (localHomeInterface != null) interfaceList.add(localHomeInterface);
			
			if (remoteComponentInterface != null) interfaceList.add(remoteComponentInterface);
			
			if (localComponentInterface != null) interfaceList.add(localComponentInterface);
			
			for (String interfaceName : interfaceList) {
				interfaceName = interfaceName.replace('.', File.separatorChar) + ".class";
				File classFile = deploymentRootArchive.getFile(interfaceName);
				
				if(classFile != null){
					File destFile = new File(clientViewHome.getFile(), interfaceName);

					try {
						FileUtils.copy(classFile, destFile);
					} catch(IOException ex) {
						if(logger.isLoggable(JeusMessage_EJB8._5206_LEVEL)) {
							logger.log(JeusMessage_EJB8._5206_LEVEL, JeusMessage_EJB8._5206, new Object [] {classFile, destFile}, ex);
						}
					}
				}
			}	
		}
	}
	
	/*
	 * iiop.stub name : [package name]._[class name]_Stub
	 * iiop.tie  name : [package name]._[class name]_IIOP_Tie
	 *  @param beanInfo bean information
	 *  @return returns iiop stub name. 
	 */
	private List<String> getIIOPStubName(BeanInfo beanInfo) {
		List<String> fileList = new ArrayList<String>();
		
		String ejbHome = beanInfo.getEJBHomeClassName();
		fileList.add(getStubName(ejbHome, "_Stub"));
			
		String ejbObject = beanInfo.getEJBObjectClassName();
		fileList.add(getStubName(ejbObject, "_Stub"));
		
		String ejbHomeImpl = beanInfo.getEJBHomeImplClassName();
		fileList.add(getStubName(ejbHomeImpl, "_IIOP_Tie"));
		
		String ejbObjectImpl = beanInfo.getEJBObjectImplClassName();
		fileList.add(getStubName(ejbObjectImpl, "_IIOP_Tie"));
		
		return fileList;
	}
	
	// Inserts "._" before the simple name and appends the suffix, so ("a.b.Foo", "_Stub") gives
	// "a.b._Foo_Stub". It expects a package-qualified name: with no dot the index is -1 and
	// substring(0, -1) throws StringIndexOutOfBoundsException.
	private String getStubName(String className, String postFix) {
		int index = className.lastIndexOf('.');

		String packageName = className.substring(0, index);
		
		return packageName + "._" + className.substring(index+1) + postFix;
	}
	/**
	 * The ejb module is exploded or not 
	 * @return true if the ejb module is exploded, otherwise false 
	 */
	public boolean isExplodedApplication() {
		return this.isExploded;
	}
	
	public void setClassFtpMode(ClassFtpUnitType mode) {
		// Only JAR turns on jar mode; any other value, including null, turns it off.
		classFtpJarMode = (mode == ClassFtpUnitType.JAR);
	}
	
	public String getClientViewPath() {
		return clientViewPath;
	}
	
	// A loader is built only for a standalone, non-embedded module outside embeddable container
	// mode.
	public boolean needToCreateClassLoader() {
		if(j2EEDeployedObject.isEmbedded())
			return false;

		if (isBelongToEAR())
			return false;

		if(isEmbeddableContainerMode()) {
			return false;
		}
		
		return true;
	}
	
	public boolean isEmbeddableContainerMode() {
		// Absent data means false; a non-null value must be a Boolean.
		Object data = getDeploymentContext().getContextData("EmbeddableEJBContainerMode");
		return (data != null && (Boolean)data);
	}
	
	public List getAdditionalModuleUris() {
		return additionalModuleUris;
	}
	
	public void setCompileOnlyMode(boolean flag) {
		this.compileOnly = flag;
	}
	
	public boolean isNoaddfile() {
		return isNoaddfile;
	}

	public void setNoaddfile(boolean isNoaddfile) {
		this.isNoaddfile = isNoaddfile;
	}

    public void setClassLoader(ArchiveClassLoader batchLoader) {
        moduleClassLoader = batchLoader;
    }

    // Returns the container whose bean name matches exactly, or null when nothing is deployed or
    // no name matches.
    public BeanContainer getContainer(String givenBeanName) {
        if (module != null) {
            Map<String, BeanContainer> containerlist = module.getBeanContainerList();
            for (String beanName: containerlist.keySet()) {
                if (beanName.equals(givenBeanName)) {
                    return containerlist.get(beanName);
                }
            }
        }
        return null;
    }
    
    public String getCurrentTargetedRuntime() {
        return currentTargetedRuntime.get();
    }
    
    public void setCurrentTargetedRuntime(String target){
        currentTargetedRuntime.set(target);
    }
    
    // Looks in this module first. If nothing is found and an embed container exists, it asks that
    // container's other modules, skips itself, and returns the first non-null name.
    @Override
    public String getBeanJndiName(String beanName, String beanInterface, Boolean isRemote) {
        String jndiName = getBeanJndiNameFromThis(beanName, beanInterface, isRemote);
        
        if (jndiName == null && ((EJBModule)j2EEDeployedObject).getEjbEmbedContainer() != null) {
            for (EJBModuleDeployer module : ((EJBModule)j2EEDeployedObject).getEjbEmbedContainer().getEJBModuleDeployers()) {
                // already called above
                if (module == this) continue;
                
                jndiName = module.getBeanJndiNameFromThis(beanName, beanInterface, isRemote);
                
                if (jndiName != null) {
                    return jndiName;
                }
            }
        }
        
        return jndiName;
    }

	// Creates an MBean for every bean container. When an application time exists, each container
	// also gets a representative delegate, either new or reused from the old deployment.
	public void registerAllEJBMBeans() throws javax.management.InstanceAlreadyExistsException {    	

        Map<String, BeanContainer> containerList = module.getBeanContainerList();
        J2EEManagedObjectSupport moduleRepresentativeMBean = getRepresentativeMBean();
        
        for (String beanName : containerList.keySet()) {
            BeanContainer container = containerList.get(beanName);
            EJB mBean = container.createMBean(j2EEDeployedObject.getObjectName(), getApplicationTime());
    		
            if (getApplicationTime() != null) {
                EJBDelegate representativeEJBMBean = null;
                
                // A new delegate is made when the module has a representative MBean and no
                // matching MBean without a "pkgtime" key is registered yet.
                if (moduleRepresentativeMBean != null && !representativeMBeanExists(mBean, beanName)) {                  
                    
                    representativeEJBMBean = new EJBDelegate(moduleRepresentativeMBean.getObjectName());
                    representativeEJBMBean.setRealMBeanRef(mBean);
                
                    String j2EEType = null;
                    
                    // The J2EE type follows the container class; any other container type leaves
                    // it null.
                    if (container instanceof EntityContainer) {
                        j2EEType = "EntityBean";
                    } else if (container instanceof StatefulSessionContainer) {
                        j2EEType = "StatefulSessionBean";
                    } else if (container instanceof StatelessSessionContainer) {
                        j2EEType = "StatelessSessionBean";
                    } else if (container instanceof SingletonSessionContainer) {
                        j2EEType = "SingletonSessionBean";
                    } else if (container instanceof MessageDrivenContainer) {
                        j2EEType = "MessageDrivenBean";
                    }
                    
                    representativeEJBMBean.createMBean(beanName, 
                            null, 
                            j2EEType, 
                            moduleRepresentativeMBean.getObjectName(), 
                            EJBMBean.parentKeyMap, 
                            null);  
                    
                    container.setRepresentativeMBean(representativeEJBMBean);
                    
                } else {
                    // Otherwise the delegate of the same bean in the old deployment is reused,
                    // found through this module's graceful undeployer or, failing that, the EAR's
                    // graceful undeployer.
                    BeanContainer oldBeanContainer = null;
                    
                    if (ejbGracefulUndeployer != null) {
                        oldBeanContainer = ((EJBModuleDeployer)ejbGracefulUndeployer.getOldDeployer()).module.getBeanContainerList().get(beanName);
                    } else {
                        GracefulUndeployer earGracefulUndeployer = getEARDeployer().getGracefulUndeployer();
                        if (earGracefulUndeployer != null) {                        
                            EARDeployer oldEARDeployer = (EARDeployer)earGracefulUndeployer.getOldDeployer();
                            if (oldEARDeployer != null) {
                                EJBModuleDeployer oldEJBModuleDeployer = (EJBModuleDeployer)oldEARDeployer.getModuleDeployer(moduleUri);
                                if (oldEJBModuleDeployer != null) {
                                    oldBeanContainer = oldEJBModuleDeployer.module.getBeanContainerList().get(beanName);
                                }
                            }
                        }                       
                    }                    
                    
                    if (oldBeanContainer != null) {
                        representativeEJBMBean = oldBeanContainer.getRepresentativeMBean();
                    }
                    
                    representativeEJBMBean.setRealMBeanRef(mBean);                                        
                    container.setRepresentativeMBean(representativeEJBMBean);    
                }
            }
        }// for-end
                
    }
	
    // An IOException from the MBean query is printed and treated as "no MBean exists".
    private boolean representativeMBeanExists(EJB ejb, String beanName ){ 
        boolean exist = false;
        
        try {
            exist = rMBeanExists(ejb, beanName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return exist; 
    }
	    
    /*
     * TODO: use J2EEDeployedObjectMBeans
     */
    private boolean rMBeanExists(EJB ejb, String beanName) throws IOException{
        MBeanServerConnection connection = MBeanServerConnectionManager2.getInstance().getLocalMBeanServer();      
        
        
        ServerContext servercontext = JeusEnvironment.currentServerContext();

        ObjectName[] objectNames= JMXUtility.queryMBean(connection, servercontext.getServerName(), ejb.getJ2EEType(), ejb.getJeusType(), beanName, null, null);

        if (objectNames != null && objectNames.length > 0){    	
            for (int i = 0; i < objectNames.length; i++) {
                if (objectNames[i].getKeyProperty("pkgtime") == null ){
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;        
    }
    
    // Uses the same query as rMBeanExists but returns the first name without a "pkgtime" key
    // property, or null.
    private ObjectName getObjectName(EJB ejb, String beanName) throws IOException{
        MBeanServerConnection connection = MBeanServerConnectionManager2.getInstance().getLocalMBeanServer();      

        ServerContext servercontext = JeusEnvironment.currentServerContext();

        ObjectName[] objectNames= JMXUtility.queryMBean(connection, servercontext.getServerName(), ejb.getJ2EEType(), ejb.getJeusType(), beanName, null, null);

        if (objectNames != null && objectNames.length > 0)
        {	
            for(int i = 0; i < objectNames.length; i++)
            {
                if(objectNames[i].getKeyProperty("pkgtime") == null )
                    return objectNames[i];	
            }
            return null;
        } else return null;
    }
    
    @Override
    protected void changeRepresentativeMBeanReference(J2EEDeployedObjectMBean realMBeanRef) {        
        // With no representative MBean there is nothing to redirect.
        if(representativeMBean != null) {
            ((EJBModuleDelegate)representativeMBean).setRealMBeanReference((EJBModule)realMBeanRef);
        }
    }
    
    // Points each bean's representative delegate back at the container's own MBean; containers
    // without a delegate are skipped.
    @Override
    protected void rollbackComponentRepresentativeMBeanReferences() {
        Map<String, BeanContainer> containerList = module.getBeanContainerList();
        
        for (String beanName : containerList.keySet()) {
            BeanContainer container = containerList.get(beanName);          
            EJBDelegate representativeEJBMBean = container.getRepresentativeMBean();
            
            if(representativeEJBMBean != null) {               
                representativeEJBMBean.setRealMBeanRef(container.getRealMBean());                                       
            }
        }        
    }
        


    public boolean hasEJB(String beanName) {
        // Requires a deployed module.
        ModuleInfo moduleInfo = module.getModuleInfo();
        BeanInfo beanInfo = moduleInfo.getBeanInfo(beanName);
        return beanInfo != null;
    }

    public String getMessageDestinationJndiName(String msgDestName) {
        ModuleInfo moduleInfo = module.getModuleInfo();
        return moduleInfo.getMessageDestinationJndiName(msgDestName);
    }

    public List<SingletonSessionContainer> getSingletonContainers() {
        return module.getSingletonContainerList();
    }

    public ModuleInfo getModuleInfo() {
        return module.getModuleInfo();
    }

    // Returns an empty list, rather than null, before the module exists.
    public List<BeanInfo> getBeanList() {
        List<BeanInfo> beanList = new ArrayList<BeanInfo>();
        if (module != null ) {
            beanList = module.getModuleInfo().getBeanList();
        }
        return beanList;
    }
    
    public boolean containsBeans() {
        return module != null && module.containsBeans();
    }
    
    // Embedded modules set the root archive but are not added to the root archive set.
    @Override
    public void setDeploymentRootArchive(FileArchive rootArchive) {
        this.deploymentRootArchive = rootArchive;
        
        if (!j2EEDeployedObject.isEmbedded()) {
            ejbRootArchiveList.add(rootArchive);
        }
    }
    
    public void addAnotherRootArchive(AbstractArchive archive) {
        ejbRootArchiveList.add(archive);
    }
    
    public Set<AbstractArchive> getRootArchives() {
        // Callers get a read-only view that still reflects later additions.
        return Collections.unmodifiableSet(ejbRootArchiveList);
    }
    
    // A named bean answers for itself, and null means that bean is absent. With a null or empty
    // bean name, the first bean that has a JNDI name for the interface is used.
    private String getBeanJndiNameFromThis(String beanName, String beanInterface, Boolean isRemote) {
        ModuleInfo moduleInfo = module.getModuleInfo();
        if (!StringUtil.isNullOrEmpty(beanName)) {
            BeanInfo beanInfo = moduleInfo.getBeanInfo(beanName);
            if (beanInfo != null)
                return beanInfo.getJndiName(beanInterface, isRemote);
        } else {
            for (BeanInfo beanInfo : moduleInfo.getBeanList()) {
                String jndiName = beanInfo.getJndiName(beanInterface, isRemote);
                if (jndiName != null)
                    return jndiName;
            }
        }

        return null;
    }
    
    // Each message-destination entry is trimmed and registered as a ref name to export name pair.
    // Inside an EAR it goes to the EAR's naming environment, otherwise to this module's.
    private void processMessageDestination() {
        JndiRefType jndiRefType = jeusEjbDD.getMessageDestination();
        if(jndiRefType != null) {
            List<JndiInfoType> messageDestinationList = jndiRefType.getJndiInfo();
            for (JndiInfoType messageDestinationType: messageDestinationList) {
                String jndiName =  messageDestinationType.getRefName().trim();
                String exportName =  messageDestinationType.getExportName().trim();
                
                NamingEnvironment namingEnvironment;
                
                if(isBelongToEAR()) {
                    namingEnvironment = eARDeployer.getAppNamingEnvironment();
                } else { 
                    namingEnvironment = getModuleNamingEnvironment();
                }
                
                namingEnvironment.addMessageDestination(jndiName, exportName);
          }
        }
    }
    
    /**
     * Adds the archives listed in the Class-Path of the archive's manifest to the classpath map.
     */
    private static void getClassPathLoaders(FileArchive archive, Map<String, AbstractArchive> classpathMap) throws IOException {
        Manifest manifest = archive.getManifest();
        
        if(manifest != null) {
            Attributes attribs = manifest.getMainAttributes();
            String classPaths = attribs.getValue(Attributes.Name.CLASS_PATH);
        
            if (classPaths != null) {
                List<String> pathList = StringUtil.parseClasspathInManifest(classPaths);
                for(String path : pathList) {
                    String classPath = archive.getArchiveUri() + File.separator + path;
                    
                    File classFile = new File(classPath);
                    if(!classFile.exists()) {
                        if(logger.isLoggable(JeusMessage_Deploy._22_LEVEL)) logger.log(JeusMessage_Deploy._22_LEVEL, JeusMessage_Deploy._22, classPath);
                        continue;
                    }
                    
                    if(!classpathMap.containsKey(classPath)) {
                        AbstractArchive classArchive = null;
                        
                        boolean isDirectory = classFile.isDirectory();
                        if (!isDirectory) { 
                            if(!classPath.endsWith(".jar")) {
                                if(logger.isLoggable(JeusMessage_Deploy._25_LEVEL)) logger.log(JeusMessage_Deploy._25_LEVEL, JeusMessage_Deploy._25, classPath);
                                continue;
                            }
                            
                            try {
                                classArchive = JarArchiveFactory.openArchiveStatic(classPath);
                            } catch (ZipException ze) {
                                if(logger.isLoggable(JeusMessage_Deploy._23_LEVEL)) logger.log(JeusMessage_Deploy._23_LEVEL, JeusMessage_Deploy._23, classPath);
                                continue;
                            } catch (IOException ioe) {
                                if(logger.isLoggable(JeusMessage_Deploy._24_LEVEL)) logger.log(JeusMessage_Deploy._24_LEVEL, JeusMessage_Deploy._24, classPath, ioe);
                                continue;
                            }
                        } else {
                            classArchive = FileArchiveFactory.openArchiveStatic(classPath);
                        }
                        // The map key is the opened archive's URI.
                        classpathMap.put(classArchive.getArchiveUri(), classArchive);
                    }
                }
            }
        }
        
    }

	public void setOwnerDeployer(ModuleDeployer moduleDeployer) {
		this.ownerDeployer = moduleDeployer;
	}

	// True exactly when an owner deployer has been set.
	public boolean isEjbInWar() {
		if(ownerDeployer != null)
			return true;
		else 
			return false;	
	}

    // A plan applier is created only for a non-embedded module outside an embed container;
    // otherwise preDeploy reads descriptors straight from the archive.
    @Override
    protected void createDeploymentPlanApplier(AbstractDeployer deployer) {
        if (((EJBModule)j2EEDeployedObject).getEjbEmbedContainer() == null && !j2EEDeployedObject.isEmbedded()) {
            deploymentPlanApplier = new EJBModuleDeploymentPlanApplier(deployer);
        }
    }
    
    public EJB3Module getModule() {
        return module;
    }

}
