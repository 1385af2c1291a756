package jeus.deploy.deployer;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.naming.NamingException;
import javax.persistence.EntityManager;

import jeus.container.managedbean.ManagedBeanInfo;
import jeus.container.managedbean.ManagedBeanManager;
import jeus.container.namingenv.EnvUtil;
import jeus.container.namingenv.NamingEnvironment;
import jeus.deploy.JeusDeploymentException;
import jeus.deploy.ValidationException;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.GracefulRedeploymentInformation;
import jeus.deploy.deployer.description.ModuleDeploymentDescription;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.ejb.EJBServerUtils;
import jeus.management.j2ee.EJBModule;
import jeus.management.j2ee.J2EEDeployedObject;
import jeus.persistence.container.PersistenceUnit;
import jeus.persistence.container.PersistenceUnitNotFoundException;
import jeus.persistence.container.PersistenceUnits;
import jeus.server.Server;
import jeus.server.work.WorkItem;
import jeus.util.StringUtil;
import jeus.util.file.FileUtils;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Deploy;

import org.jboss.weld.bootstrap.WeldBootstrap;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;

/**
 * A ModuleDeployer is responsible for Deploy a standalone module or 
 * a module in the EAR file retaining module's data. 
 */
public abstract class ModuleDeployer extends AbstractDeployer {
   
	/**
     * Module name separator to form module java naming env path.
     * ex) App pathname / '#' / module name / PATH
     * ex) pathname / PATH
     */
    protected static final String APPLICATION_MODULE_SEPARATOR = "#";
    protected static final String EMBEDDED_EJB_GENERATED_DIR_NAME = "__embedded_ejb";

    //not null in initialize(ApplicationDeploymentDescription, ModuleDeploymentDescription, GracefulRedeploymentInformation)
    protected ModuleDeploymentDescription moduleDeploymentDescription;

    protected EARDeployer eARDeployer;
	
    //module uri like WEB-URI and EJB-JAR-URI in application.xml
    protected String moduleUri;
    
    //internal module name
    protected String moduleName;
    
	/**
	 * true if this module is deployed as 'directory mode'
	 */
	protected boolean isDirectoryModeModule;
    
    /**
     * a module archive for directory 'classes' in the generation directory
     * it is used for generated ejb classes
     */
    protected FileArchive ejbGeneratedClassesDirArchive;

    protected NamingEnvironment moduleNamingEnvironment;
    protected ManagedBeanManager managedBeanManager;
    
    public ModuleDeployer(J2EEDeployedObject j2EEDeployedObject) {
		super(j2EEDeployedObject);
    }
    
    /**
     * Fields are assigned before super.initialize(...) so they are already set when it runs.
     * Overrides in this class, such as createDeploymentRootAndWorkspace and
     * makeInternalUniqueName, read eARDeployer, moduleName and the module description.
     */
    public void initialize(
            ApplicationDeploymentDescription applicationDeploymentDescription,
            ModuleDeploymentDescription moduleDeploymentDescription,
            GracefulRedeploymentInformation redeployInformation) throws JeusDeploymentException {

    	this.moduleDeploymentDescription = moduleDeploymentDescription;
    	this.eARDeployer = moduleDeploymentDescription.getEARDeployer();
    	this.moduleUri = moduleDeploymentDescription.getModuleUri();
    	this.moduleName = moduleDeploymentDescription.getModuleName();
		this.isDirectoryModeModule = moduleDeploymentDescription.isDirectoryMode();

    	//application class loader should be root class loader in module deployer
    	this.applicationClassLoader = Server.getRootClassLoader();

    	super.initialize(applicationDeploymentDescription, redeployInformation);
    }

	/**
	 * Creates DeploymentRootArchive and WorkspaceArchive.
	 */
	@Override
	protected void createDeploymentRootAndWorkspace() throws JeusDeploymentException {

		// A standalone EJB module with an embedded EJB container gets no archives from here, so
		// its deployment root and workspace are left untouched.
		if (applicationDeploymentDescription.getApplicationType().equals(JeusModuleType.EJB)) {
			if (((EJBModule) j2EEDeployedObject).getEjbEmbedContainer() != null) {
                return;
            }
		}

        EARDeployer eARDeployer = getEARDeployer();
		ModuleDeploymentDescription moduleDeploymentDescription = getModuleDeploymentDescription();

		String deploymentRootPath;
		String workspacePath;

		// A standalone directory-mode module deploys from its application path with a separate
		// workspace, and a standalone archive uses the workspace for both. Inside an EAR both
		// paths hang off the EAR's archives, keyed by the module URI.
		if (eARDeployer == null) {
			if (applicationDeploymentDescription.isDirectoryMode()) {
				deploymentRootPath = applicationDeploymentDescription.getApplicationPath();
				workspacePath = makeWorkSpacePath();
			} else {
				deploymentRootPath = workspacePath = makeWorkSpacePath();
			}
		} else if (eARDeployer.isDirectoryModeApplication()) {
			// Only here do root and workspace differ. The root is the module directory inside the
			// EAR's deployment root, while the workspace lives under the EAR workspace at
			// FileUtils.getDeploymentRootPath(moduleUri).
			if (moduleDeploymentDescription.isDirectoryMode()) {
				deploymentRootPath = eARDeployer.getDeploymentRootArchive().getArchiveUri() + File.separator + moduleDeploymentDescription.getModuleUri();
				workspacePath = eARDeployer.getWorkspaceArchive().getArchiveUri() + File.separator + FileUtils.getDeploymentRootPath(moduleDeploymentDescription.getModuleUri());
			} else {
				deploymentRootPath = workspacePath = eARDeployer.getWorkspaceArchive().getArchiveUri() + File.separator + FileUtils.getDeploymentRootPath(moduleDeploymentDescription.getModuleUri());
			}
		} else {
			if (moduleDeploymentDescription.isDirectoryMode()) {
				// An archive-mode EAR places a directory-mode module at its raw module URI under
				// the workspace, and any other module at the converted path.
				deploymentRootPath = workspacePath = eARDeployer.getWorkspaceArchive().getArchiveUri() + File.separator + moduleDeploymentDescription.getModuleUri();
			} else {
				deploymentRootPath = workspacePath = eARDeployer.getWorkspaceArchive().getArchiveUri() + File.separator + FileUtils.getDeploymentRootPath(moduleDeploymentDescription.getModuleUri());
			}
		}

		try {
			setDeploymentRootArchive(FileArchiveFactory.createArchiveStatic(deploymentRootPath));
			setWorkspaceArchive(FileArchiveFactory.createArchiveStatic(workspacePath));
		} catch (IOException ioException) {
			// The message names only the deployment root path, even when it was creating the
			// workspace archive that failed.
			throw new JeusDeploymentException(
                    JeusMessageBundles.getMessage(JeusMessage_Deploy._192, deploymentRootPath), ioException);
		}
	}


    /**
     * possible nameOrLink is (1) jndi name, (2) NL, (3) module URI + # + NL
     */
    @Override
    public String getEJBJndiNameFrom(String nameOrLink, String beanInterface, Boolean isRemote) {
        String moduleUri = "";
        String beanName = "";

        // A null or empty nameOrLink leaves both parts empty, so only this module and its EAR
        // siblings are asked, with an empty bean name.
        if (!StringUtil.isNullOrEmpty(nameOrLink)) {
            String[] uriAndName = EnvUtil.getUriAndName(nameOrLink);
            moduleUri = uriAndName[0];
            beanName = uriAndName[1];
        }

        // An explicit module URI restricts the search to that one module. If no sibling matches,
        // null is returned with no fallback to this module or to other EJB modules.
        if (!StringUtil.isNullOrEmpty(moduleUri)) {
            ModuleDeployer refModule = getSiblingModuleDeployer(moduleUri);
            if (refModule != null) {
            	//ejb-ref has name/link
                return refModule.getBeanJndiName(beanName, beanInterface, isRemote);
            } else {
                return null;
            }
        }

        // retrieving jndi from this module
        String jndiName = getBeanJndiName(beanName, beanInterface, isRemote);
        if (jndiName != null) {
            return jndiName;
        }

        // retrieving jndi from sibling EjbModuleDeployer
        if (eARDeployer != null) {
            List<EJBModuleDeployer> modules = eARDeployer.getEJBModuleDeployers();
            for (EJBModuleDeployer module : modules) {
                jndiName = module.getBeanJndiName(beanName, beanInterface, isRemote);
                if (jndiName != null) {
                    return jndiName;
                }
            }
        }

        return null;
    }

    /**
     * msgDestLink may include a module URI.
     * null means it is not declared in deployment descriptor.
     */
    @Override
    public String getMessageDestinationJndiNameWithLink(String msgDestLink) {
    	if (msgDestLink != null) {
    		String[] uriAndName = EnvUtil.getUriAndName(msgDestLink);
    		String moduleUri = uriAndName[0];
    		String destName = uriAndName[1];
    		NamingEnvironment appNamingEnvironment;
    		// Modules of an EAR resolve destinations in the application-wide environment, while a
    		// standalone module uses its own module environment.
    		if (isBelongToEAR()) {
    			appNamingEnvironment = eARDeployer.getAppNamingEnvironment();
    		} else {
    			appNamingEnvironment = getModuleNamingEnvironment();
    		}
			return appNamingEnvironment.getMessageDestinationJndiName(destName);
    	}
    	
    	return null;
    }

    @Override
    public PersistenceUnit lookupPersistenceUnit(String qualifiedUnitName) throws PersistenceUnitNotFoundException {

		// This never returns null, because each failed lookup throws
		// PersistenceUnitNotFoundException.
		String[] uriAndName = EnvUtil.getUriAndName(qualifiedUnitName);
		String puUri = uriAndName[0];
		String unitName = uriAndName[1];
		if (!puUri.equals("")) { // puUri is absolute URI pathname.
			if (eARDeployer == null) {
				throw new PersistenceUnitNotFoundException("standalone module cannot use absolute URI pathname.");
			} else {
				try {
					// getCanonicalPath resolves puUri against this module's URI before the EAR
					// lookup, and its IllegalArgumentException is reported as not found.
					puUri = EnvUtil.getCanonicalPath(moduleUri, puUri);
				} catch (IllegalArgumentException e) {
					// "../" extended module detected
					throw new PersistenceUnitNotFoundException();
				}
				PersistenceUnits pus = eARDeployer.getPersistenceUnits(puUri);
				if (pus == null) {
					throw new PersistenceUnitNotFoundException();
				}

				PersistenceUnit pu = pus.getPersistenceUnit(unitName);
				if (pu == null) {
					throw new PersistenceUnitNotFoundException();
				}

				return pu;
			}

		} else { // puUri is truly meant for pu

            // can only be mapped to persistence.xml declared at current module.
            if (isPersistenceUnitDeclared()) {
                PersistenceUnit pu = getPersistenceUnit(unitName);
                if (pu != null)
                    return pu;
            }

			// now for the case when current module belongs to application having multiple modules.
			EARDeployer app = getEARDeployer();
			// A unit declared in this module shadows one of the same name at EAR level. A
			// standalone module with no local match fails here.
			if (app == null || !app.isPersistenceUnitDeclared()) {
				throw new PersistenceUnitNotFoundException();
			} else {
				PersistenceUnit pu =  app.getPersistenceUnit(unitName);
				if (pu == null) {
					throw new PersistenceUnitNotFoundException();
				}
				return pu;				
			}
		}
    }
    
    @Override
    public PersistenceUnit lookupPersistenceUnit(String puUri, String unitName) {

		// Unlike the single-argument variant, this one returns null when nothing matches. The same
		// puUri is tried in this module first, then in the EAR.
		PersistenceUnit pu = null;

		// can only be mapped to persistence.xml declared at current module.
		if (isPersistenceUnitDeclared()) {
			PersistenceUnits pus = getPersistenceUnits(puUri);
			if (pus != null) {
				pu = pus.getPersistenceUnit(unitName);
			}
			if (pu != null) {
				return pu;
			}
		}

		EARDeployer app = getEARDeployer();
		if (app != null && app.isPersistenceUnitDeclared()) {
			PersistenceUnits pus = app.getPersistenceUnits(puUri);
			if (pus != null) {
				pu = pus.getPersistenceUnit(unitName);
			}
		}

		return pu;
    }

    @Override
    public EntityManager getCurrentExtendedPersistenceContext(PersistenceUnit pu) {
        return EJBServerUtils.getCurrentExtendedPersistenceContext(pu);
    }
	
	@Override
	public String getManagedBeanJndiName(String managedBeanName) {
		if (managedBeanManager != null) {
			return managedBeanManager.getManagedBeanJndiName(managedBeanName);
		} else {
			return null;
		}
	}

    public ManagedBeanManager prepareManagedBeanManager(ClassLoader loader) {
		// The manager is created at most once, so later calls return the same manager whatever
		// loader is passed.
		if (managedBeanManager != null) {
			return managedBeanManager;
		}

		managedBeanManager = new ManagedBeanManager(getModuleNamingEnvironment(), deploymentRootArchive, loader);
        try {
            managedBeanManager.createManagedBean();
        } catch (ValidationException e) {
            // A ValidationException is only logged. The manager stays set and is returned, so
            // later calls do not retry createManagedBean().
            logger.log(JeusMessage_Deploy._350_LEVEL, JeusMessage_Deploy._350, e);
        }
        return managedBeanManager;
    }

    public Collection<ManagedBeanInfo> getManagedBeanInfoList() {
	    // With no manager prepared this returns an empty list rather than null, and the other
	    // managed-bean methods below do nothing in that case.
	    if (managedBeanManager != null) {
	        return managedBeanManager.getManagedBeanInfoList();
        } else {
			return Collections.emptyList();
		}
    }

    public void bindManagedBean(boolean remoteBinding) throws NamingException {
		if (managedBeanManager != null) {
			managedBeanManager.bindManagedBean(remoteBinding);
		}
    }

    public void initManagedBeanInterceptors() {
		if (managedBeanManager != null) {
			managedBeanManager.initManagedBeanInterceptors();
		}
    }
    
    public void destroyManagedBean() {
		if (managedBeanManager != null) {
			managedBeanManager.destroyManagedBean();
		}
    }
    
	public void unbindManagedBean() {
		if (managedBeanManager != null) {
			managedBeanManager.unbindManagedBean();
		}
	}

    public ModuleDeploymentDescription getModuleDeploymentDescription() {
		return moduleDeploymentDescription;
	}

    /**
     * Return EAR deployer.
     * <br>It returns null if this module is a standalone module.
     */
	public EARDeployer getEARDeployer() {
		return eARDeployer;
	}
	
	public void setEARDeployer(EARDeployer app) {
        this.eARDeployer = app;
    }

    /**
     * Return module URI come from deployment descriptor if possible.
     */
	public String getModuleUri() {
		return moduleUri;
	}
	
	public void setModuleUri(String moduleUri) {
        this.moduleUri = moduleUri;
    }

    /**
     * It is unique ID that can identify his module in JEUS.
     */
    public String getUniqueModuleName() {
        return getUniqueModuleId(applicationName, moduleName);
    }

    /**
     * Return unique module name made with APP_NAME + # + Module's Name.
     * @param appName
     * @param moduleName        Name of module. null if it is standalone module.
     */
    public static String getUniqueModuleId(String appName, String moduleName) {
        // Example: ("app", "mod") gives "app#mod", and ("app", null) gives "app".
        if (moduleName == null) {
            return appName;
        } else {
            return appName + APPLICATION_MODULE_SEPARATOR + moduleName;
        }
    }

    /**
     * Return module's name, or the application name if module name is not set.
     */
    @Override
	public String getModuleName() {
        if (moduleName == null) {
            return applicationName;
        } else {
            return moduleName;
        }
    }

	public void setModuleName(String name) {
	    this.moduleName = name;
    }

    /**
     * Return true if internal module name is set.
     */
    public boolean isSetAppModuleName() {
        return moduleName != null;
    }

    @Override
    public ApplicationState getState() {
        // A module inside an EAR reports the EAR's state, not its own.
        if (eARDeployer == null) {
            return super.getState();
        } else {
            return eARDeployer.getState();
        }
    }

    public abstract NamingEnvironment getNamingEnvironment();
  
    public NamingEnvironment getModuleNamingEnvironment() {
		return moduleNamingEnvironment;
	}

	public void setModuleNamingEnvironment(NamingEnvironment moduleNamingEnvironment) {
		this.moduleNamingEnvironment = moduleNamingEnvironment;
	}
	
    /**
     * Return sibling ModuleDeployer based on the relative Module URI.
     * <br>If relativeModuleUri is "" empty, current deployer returned. It is not null.
     * <br>If relativeModuleUri is not empty and current module belongs to EAR, ModuleDeployer could be found
     *     or null. If null, there is no Relative URI existing in EAR.
     * @param relativeModuleUri relative module uri base on current. See "../pathname"
     * @return ModuleDeployer or null if there is no Relative URI existing in EAR.
     */
    public ModuleDeployer getSiblingModuleDeployer(String relativeModuleUri) {

        // relativeModuleUri must not be null, and an empty string means this module itself.
        if (relativeModuleUri.equals("")) {
            return this;
        }

        // Non-empty URIs resolve only inside an EAR, so a standalone module gets null.
        if (eARDeployer != null) {
            String uri = EnvUtil.getCanonicalPath(moduleUri, relativeModuleUri);
            return eARDeployer.getModuleDeployer(uri);
        }

        return null;
    }
  
	public boolean isBelongToEAR() {
		return eARDeployer != null;
	}
    
    protected String getBeanJndiName(String beanName, String beanInterface, Boolean isRemote) {
        return null;
    }

    @Override
    public List<String> getServerTargets() {
        // Server targets and clustering come from the EAR for EAR modules, as the Weld bootstrap
        // does further below.
        if (eARDeployer != null) {
            return eARDeployer.getServerTargets();
        } else {
            return super.getServerTargets();
        }
    }

    @Override
    public boolean isClusteredApplication() {
        if (eARDeployer != null) {
            return eARDeployer.isClusteredApplication();
        } else {
            return super.isClusteredApplication();
        }
    }

    public FileArchive getEJBGeneratedClassesDirArchive() throws IOException {
        // Resolved lazily from the generation directory's "classes" entry and cached after the
        // first call.
        if (ejbGeneratedClassesDirArchive == null) {
            ejbGeneratedClassesDirArchive = (FileArchive)
                    getGenerationDirectoryArchive().getEmbeddedArchive("classes");
        }

        return ejbGeneratedClassesDirArchive;
    }
    
    /**
	 * Sets deployment plan with XML string.
	 * Deployment plan refers to the jeus descriptor like jeus-xxx.xml files.
	 * 
	 * @param xml the xml string
	 * @throws IOException if the xml string is illegal
	 */
    public abstract void setDeploymentPlanWithXML(String xml) throws IOException;

    /**
     * Make unique name of module.
     * It is internal use for deployment and management in JEUS.
     * For ear module, make unique name with ear's name and module name.
     */
    @Override
    void makeInternalUniqueName() {
        if (eARDeployer != null) {
            // Example: EAR internal name "shop" and module name "web" give "shop_web".
            StringBuilder builder = new StringBuilder();
            builder.append(eARDeployer.getInternalUniqueName());
            builder.append("_").append(moduleName);
            internalUniqueName = builder.toString();
        } else {
            super.makeInternalUniqueName();
        }
    }
    
    /**
     * If this module have a embedded EJB, return the embedded EJB module deployer. 
     * Otherwise, return null.
     * @return EJB module deployer if exist embedded EJB module
     *         or null if there isn't embedded EJB module
     */
    public ModuleDeployer getEmbeddedEJBModuleDeployer() { return null; }
  
    public void setBeanDeploymentArchive(BeanDeploymentArchive bda) {}

    public BeanDeploymentArchive getBeanDeploymentArchive() {
    	return null;
    }

	protected void processSpecificPreparation() {
	}
    
	/**
	 * It can be immediately undeployed if it is true
	 * 
	 * @return true if it can be undeployed and false if not
	 */
	protected abstract boolean isUndeployable();
	
	/**
	 * It can be immediately undeployed if it is true (old module only)
	 * 
	 * @return true if it can be undeployed and false if not
	 */
	protected abstract boolean isOldUndeployable();
	
	/**
	 * Called by GracefulUndeployer in Graceful Redeployment (old module only)
	 * 
	 * @param gracefulUndeployer GracefulUndeployer
	 */
	protected abstract void setGracefulUndeployerRef(GracefulUndeployer gracefulUndeployer);
	
	@Override
	public WeldBootstrap getWeldBootstrap() {
		if(isBelongToEAR()) {
			return eARDeployer.getWeldBootstrap();
		} else {
			return super.getWeldBootstrap();
		}
	}

	public Object findCDIManagedBean(Class injectedType) {

		Object beanInstance = null;
		WeldBootstrap weldBootstrap = getWeldBootstrap();
		// The result stays null when there is no Weld bootstrap or no bean matches injectedType.
		if (weldBootstrap != null) {
			BeanManager beanManager = weldBootstrap.getManager(getBeanDeploymentArchive());
			Set<Bean<?>> beans = beanManager.getBeans(injectedType);
			if (beans != null && !beans.isEmpty()) {
				// Which bean counts as first follows the iteration order of the set returned by
				// getBeans.
				Iterator iterator = beans.iterator();
				if (iterator.hasNext()) {
					Bean<?> bean = (Bean<?>) iterator.next();
					CreationalContext ctx = beanManager.createCreationalContext(bean);

					// only the first matching bean is used
					beanInstance = beanManager.getReference(bean, injectedType, ctx);
					// This is checked only when assertions are enabled; otherwise a null reference
					// is returned as is.
					assert beanInstance != null;
				}
			}
		}

		return beanInstance;
	}

	@Override
	public void setGracefulUndeployerWorkItem(WorkItem gracefulUndeployerWorkItem) {
		//no-op by default
	}

	public void registerGracefulUndeployerToHttpSessionListener(GracefulUndeployer gracefulUndeployer) {
		//no-op by default
	}

	public AbstractGracefulRedeploymentHttpSessionListener getGracefulRedeploymentHttpSessionListener() {
		//none by default
		return null;
	}

	public boolean getIsDirectoryModeModule() {
        return isDirectoryModeModule;
    }

}
