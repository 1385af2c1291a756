/*
 * Loads a bean's EJB 2.x style home and component interface classes and their implementation
 * classes, exports the remote home over RMI and optionally IIOP, binds the homes into the local,
 * remote, cluster and COS naming services, and later unbinds and unexports them. The constructor
 * reads remote-view, IIOP and clustering settings, sets up a POA when IIOP is on, and computes the
 * java:global base name for EJB 3 modules. startService loads the classes, then builds proxy
 * classes and interface-to-bean method maps from them, so it must run before registerEJBHome,
 * which reads the loaded interface classes. registerEJBHome records every name it binds in the
 * bound-name lists, and undeploy walks those same lists to remove the entries. Naming contexts are
 * opened lazily, cached in fields, and closed and nulled after each group of operations.
 */
package jeus.ejb.container3;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import jeus.corba.COSNamingService;
import jeus.corba.ORBManager;
import jeus.ejb.EJBDeploymentException;
import jeus.ejb.EJBServerUtils;
import jeus.ejb.baseimpl.EJBHomeBase;
import jeus.ejb.baseimpl.EJBHomeHandler;
import jeus.ejb.baseimpl.EJBIfObject;
import jeus.ejb.baseimpl.EJBIfObjectType;
import jeus.ejb.baseimpl.EJBLocalHomeBase;
import jeus.ejb.baseimpl.EJBLocalObjectBase;
import jeus.ejb.baseimpl.InterfaceInfo;
import jeus.ejb.baseimpl.LocalEJBHomeClientHandler;
import jeus.ejb.bean.objectbase.IIOPEJBMetaDataImpl;
import jeus.ejb.bean.objectbase.IIOPHome;
import jeus.ejb.bean.objectbase.IIOPHomeHandleImpl;
import jeus.ejb.bean.objectbase.RMIEJBMetaDataImpl;
import jeus.ejb.bean.objectbase.RMIHomeHandleImpl;
import jeus.ejb.client.EJBLoaderFinder;
import jeus.ejb.client.RemoteEJBHomeClientHandler;
import jeus.ejb.container.ContainerException;
import jeus.ejb.container.OTSPolicyImpl;
import jeus.ejb.container.RMIExporter;
import jeus.ejb.metadata.BeanInfo;
import jeus.ejb.metadata.SessionBeanInfo;
import jeus.ejb.util.MethodUtils;
import jeus.jndi.jns.common.DynamicLinkRef;
import jeus.jndi.objectfactory.CosNamingResource;
import jeus.jndi.objectfactory.CosNamingResourceFactory;
import jeus.management.j2ee.DeploymentContext;
import jeus.security.container.ejb.EJBSecurity;
import jeus.service.archive.ArchiveClassLoader;
import jeus.util.ExecutionContext;
import jeus.util.JeusException;
import jeus.util.JeusPort;
import jeus.util.JeusRuntimeException;
import jeus.util.message.JeusMessage_EJB11;
import jeus.util.message.JeusMessage_EJB12;
import jeus.util.message.JeusMessage_EJB3;
import jeus.util.message.JeusMessage_EJB4;
import jeus.xml.binding.jeusDD.ClusteringType;
import jeus.xml.binding.jeusDD.ExportIiopType;
import jeus.xml.binding.jeusDD.SecurityInteropType;

import org.omg.CORBA.Policy;
import org.omg.PortableServer.POA;

/**
 * Base container for beans with EJB 2.x style home and component interfaces.
 * <p> - Loads home/object interface and implementation classes
 * <p> - Exports homes over RMI and, optionally, IIOP
 * <p> - Binds homes into the local, remote, cluster and COS naming services
 * <p> - Unbinds and unexports them on undeploy
 */
public abstract class SessionEntityContainer extends BaseBeanContainer
{
	/**
	 * Interface classes for remote home, local home, remote object, local
	 * object, respectively. These interfaces are pre-defined by bean developer.
	 */
	protected Class ejbHomeClass;
	/**
	 * Stays null unless the bean has a local home; initializeInterfaceInfo and registerEJBHome use
	 * it to build the local home proxy class and export name.
	 */
	protected Class ejbLocalHomeClass;
	/**
	 * Loaded only when the descriptor names a remote object interface; its methods fill both
	 * beanMethodTable and interface2beanMethodTable.
	 */
	protected Class ejbObjectClass;
	/**
	 * Loaded only together with ejbLocalObjectImplClass; its methods fill
	 * interface2beanMethodTable but not beanMethodTable.
	 */
	protected Class ejbLocalObjectClass;

	/**
	 * Implementation classes for remote home, local home, remote object,
	 * local object, respectively.
	 */
	protected Class ejbHomeImplClass;
	/**
	 * Instantiated once in initEJBHomeInfo to produce ejbLocalHomeImpl.
	 */
	protected Class ejbLocalHomeImplClass;
	/**
	 * Loaded by initEJBObjectInfo only when the descriptor names it; otherwise it stays null.
	 */
	protected Class ejbObjectImplClass;
	/**
	 * getEJBLocalObjectStub creates a new instance of this class on every call, so it needs an
	 * accessible no-argument constructor.
	 */
	protected Class ejbLocalObjectImplClass;

	/**
	 * EJB home implementation object.
	 */
	protected EJBHomeBase ejbHomeImpl;

	/**
	 * EJB local home implementation object.
	 */
	protected EJBLocalHomeBase ejbLocalHomeImpl;
	/**
	 * EJB home handler.
	 */
	protected EJBHomeHandler ejbHomeHandler;

	/**
	 * Built in registerEJBHome after the remote home is bound over RMI; getHomeHandle returns it
	 * unless the IIOP handle is chosen.
	 */
	protected RMIHomeHandleImpl homeHandleImpl_rmi;

	/**
	 * Set by exportIIOP from the home's IIOP stub, the home interface name and the
	 * cluster-adjusted export name.
	 */
	protected IIOPHomeHandleImpl homeHandleImpl_iiop;

	protected RMIHomeHandleImpl homeHandleImpl_rmiProxy;

	/**
	 * Filled by initializeMetaData; stays null when neither a dynamic-proxy remote home nor
	 * ejbHomeImpl exists.
	 */
	protected RMIEJBMetaDataImpl ejbMetaDataImpl_rmi;
	/**
	 * Filled only when IIOP export is on and ejbHomeImpl exists.
	 */
	protected IIOPEJBMetaDataImpl ejbMetaDataImpl_iiop;

	/**
	 * Clustering settings from the descriptor, read once in the constructor whether or not the
	 * bean has a remote view.
	 */
	protected ClusteringType clusterDesc;

	/**
	 * interfaceInfo. key: interface class name, value: InterfaceInfo object. 
	 */
	protected Map<String, InterfaceInfo> interfaceInfoTable = new HashMap<String, InterfaceInfo>();

	/** 
	 * key: method signature, value: create method of the remote home interface.
	 */
	private Map<String, Method> createMethodWithSignature = new HashMap<String, Method>();

	/**
	 * key: interface method, value: bean method.
	 * For finding EJBObject's bussiness method.
	 * For example, getBalance:()D ->  bean's getBalance:()D.
	 */
	protected Map<Method, Method> interface2beanMethodTable = new HashMap<Method, Method>();
	/**
	 * key: signature string from MethodUtils.getSignature of the bean method, value: bean method.
	 * Filled only from the remote object interface, so getBeanMethodWithSignature returns null for
	 * methods that appear only on the local object interface.
	 */
	protected Map<String, Method> beanMethodTable = new HashMap<String, Method>();

	static final String SLASH = "/";
	/**
	 * With these constants a bean Account in module bank of application shop gets
	 * java:global/shop/bank/Account, and its homes are exported under that base followed by ! and
	 * the home interface's class name.
	 */
	static final String JAVA_GLOBAL = "java:global/";
	static final String EXCLAMATION_MARK = "!";

	/**
	 * Stays null for modules whose version starts with 2.; otherwise set in the constructor and
	 * used as the base of every EJB 3 export name.
	 */
	protected String jndiNameInGlobal = null;

	/**
	 * True when the module version is null or does not start with 2.; selects java:global naming
	 * in registerEJBHome.
	 */
	private boolean isEJB3Module;

	/**
	 * JNDI context environment for local jndi naming service context. 
	 */
	protected Hashtable<String, String> localJndiContextEnv = null;

	/**
	 * JNDI context environment for remote jndi naming service context. 
	 */
	protected Hashtable<String, String> remoteJndiContextEnv = null;

	/**
	 * JNDI context environment for cluster jndi naming service context. 
	 */
	protected Hashtable<String, String> clusterJndiContextEnv = null;

	/**
	 * local jndi naming service context. 
	 */
	protected InitialContext localCtx = null;

	/**
	 * remote jndi naming service context. 
	 */
	protected InitialDirContext remoteCtx = null;

	/**
	 * cluster jndi naming service context. 
	 */
	protected InitialDirContext clusterCtx = null;

	/**
	 * names bound in the local, remote, cluster and COS naming services.
	 */
	protected ArrayList<String> boundLocalObjects = new ArrayList<String>();
	/**
	 * Holds the exact names passed to the remote context, which are cluster link names when
	 * clustered, plus IIOP-only CosNamingResource names; undeploy unbinds each.
	 */
	protected ArrayList<String> boundRemoteObjects = new ArrayList<String>();
	/**
	 * Holds plain names; each is bound with rebind to a DynamicLinkRef in the cluster naming
	 * service.
	 */
	protected ArrayList<String> boundClusterObjects = new ArrayList<String>();
	/**
	 * Filled only by exportIIOP; these names live in the COS naming service, not in JNDI.
	 */
	protected ArrayList<String> boundCNObjects = new ArrayList<String>();

	/**
	 * Reads the remote view, IIOP and clustering settings of the bean and
	 * computes its java:global base name for EJB 3 modules.
	 * 
	 * @param beanInfo
	 *            BeanInfo for this bean
	 * @param loader
	 *            class loader for this bean
	 * @param securityDomain
	 *            security domain of this bean
	 * @exception EJBDeploymentException
	 *                if creation failed due to different reasons
	 */
	protected SessionEntityContainer(BeanInfo beanInfo,
			ArchiveClassLoader loader, String securityDomain) throws EJBDeploymentException,
			ContainerException
	{
		super(beanInfo, loader, securityDomain);
		try
		{
		    // Runs before any export, so the view names stored on beanInfo are fixed before
		    // registerEJBHome reads them back with getRemoteEjbHomeJndiName and
		    // getLocalEjbHomeJndiName.
		    initializeEjbHomeJndiNames();
	        	
		    // Export port, HTTP, IIOP and RMI exporter settings are read only for beans with a
		    // remote view; a local-only bean leaves these fields unset here.
		    if (beanInfo.hasRemoteView() == true)
			{
				exportPort = beanInfo.getExportPort();
				isHttpInvocation = beanInfo.isInvocationWithHttp();
				// The HTTP context and port are read only when invocation goes over HTTP.
				if (isHttpInvocation) {
				    httpContext = beanInfo.getHttpURL();
                    httpPort = beanInfo.getHttpPort();
				}
                                exportIIOP = beanInfo.isExportIIOP();
                                if (exportIIOP)
				{
					// The POA name, for example module m1 and bean Cart giving m1_Cart, is rebuilt
					// the same way in undeploy to remove the CSI descriptor, so both places must
					// keep this format.
					String poaName = moduleId + "_" + beanName;
					ArrayList<Policy> policyList = new ArrayList<Policy>();
					SecurityInteropType ejbcsiDescriptor = beanInfo
					.getEJBCSIDescriptor();
					// Security policies are added only when the descriptor has a CSI section; the
					// OTS policy below is added in every case, after them.
					if (ejbcsiDescriptor != null)
					{

						EJBSecurity.setSecurityPolicy(ejbcsiDescriptor,
								poaName, policyList, runAsSubject);
					}
					policyList.add(new OTSPolicyImpl());
                    initPOA(poaName, policyList);
                }
				// Created for every bean with a remote view, including one exported only over
				// IIOP.
				rmiExporter = new RMIExporter(this);
				rmiExporter.setUseJeusRmi(beanInfo.useJeusRmi());
			}
			clusterDesc = beanInfo.getClusterDesc();

			// A null module version counts as EJB 3; only versions starting with 2. keep the older
			// naming. For example, versions 3.0 and null set isEJB3Module, version 2.1 does not.
			if (beanInfo.getModuleInfo().getVersion() == null
					|| beanInfo.getModuleInfo().getVersion().startsWith("2.") == false)
			{
				isEJB3Module = true;

				// The embeddable EJB container can pass an application name through the deployment
				// context; when present it overrides both the standalone rule and applicationName.
				DeploymentContext context = DeploymentContext.currentContext();
				String appNameFromEJBEmbed = null;
				if (context != null)
				{
					appNameFromEJBEmbed = (String) context.getContextData("javax.ejb.embeddable.appName");
				}
				// Standalone module bank with bean Account and no embedded name gives
				// java:global/bank/Account; the same module inside application shop gives
				// java:global/shop/bank/Account.
				if (beanInfo.getModuleInfo().isStandalone()
						&& appNameFromEJBEmbed == null)
				{
					// NOTE : If single EJB module is deployed, applicationName
					// is meaningless.
					jndiNameInGlobal = JAVA_GLOBAL + moduleName + SLASH + beanName;
				}
				else
				{
					String tempAppName =
						appNameFromEJBEmbed != null ? appNameFromEJBEmbed : applicationName;
					jndiNameInGlobal = JAVA_GLOBAL + tempAppName + SLASH + moduleName + SLASH + beanName;
				}
				((SessionBeanInfo) beanInfo).setGlobalJndiBaseName(jndiNameInGlobal);
			}
        }
        catch (EJBDeploymentException ex)
        {
        	// Deployment and container exceptions pass through unchanged; anything else, including
        	// runtime errors and ConfigurationException from initializeEjbHomeJndiNames, is
        	// wrapped with the module and bean names.
        	throw ex;
        }
        catch (ContainerException ex)
        {
        	throw ex;
		}
        catch (Throwable ex)
        {
            throw new ContainerException(ex, JeusMessage_EJB3._2852,new String[]{moduleId, beanName});
        }
    }

    /**
     * Asks EJBServerUtils for the remote and local view names and stores them on beanInfo; a view
     * the bean lacks leaves its name untouched.
     */
    private void initializeEjbHomeJndiNames() throws ConfigurationException {
    	if(beanInfo.hasRemoteEjbHome()) {
	    	String jndiName = EJBServerUtils.getRemoteViewJndiName(beanInfo);
	    	beanInfo.setRemoteEjbHomeJndiName(jndiName);
    	}
    	if(beanInfo.hasLocalEjbHome()) {
	    	String jndiName = EJBServerUtils.getLocalViewJndiName(beanInfo);
	    	beanInfo.setLocalEjbHomeJndiName(jndiName);
    	}
    }

    @Override
	protected void startService() throws ContainerException {
        super.startService();

        // The base service starts first; both home and object interfaces must be loaded before
        // initializeInterfaceInfo builds proxy classes and method maps from them, so these three
        // calls must keep this order.
        initEJBHomeInfo();
        initEJBObjectInfo();
        initializeInterfaceInfo();   
	}

	/**
     * Loads the ejbHomeClass, ejbLocalHomeClass, ejbHomeImplClass and
     * ejbLocalHomeImplClass of this bean, creates the ejbHomeImpl and
     * ejbLocalHomeImpl instances and exports the remote home over RMI and,
     * if configured, IIOP. Called from startService.
     */
    protected final void initEJBHomeInfo() throws ContainerException
    {
        // Remote home setup is keyed on the implementation class name, not on hasRemoteEjbHome;
        // when that name is null nothing remote is loaded and ejbHomeImpl stays null.
        String ejbHomeClassName = beanInfo.getEJBHomeClassName();
        String ejbHomeImplClassName = beanInfo.getEJBHomeImplClassName();

        Class ejbHomeImplIIOPClass = null;

        if (ejbHomeImplClassName != null)
        {
            try
            {
                //load ejbHomeClass
                ejbHomeImplClass = loader.loadClass(ejbHomeImplClassName);

                //load ejbHomeiiopClass
                if (exportIIOP == true)
                {
                    // Both IIOP implementation classes, for the home and for the object, are
                    // loaded here so a missing one fails before anything is exported.
                    ejbHomeImplIIOPClass = loader
                            .loadClass(beanInfo.getIIOPEJBHomeImplClassName());

                    ejbObjectImplIIOPClass = loader
                            .loadClass(beanInfo.getIIOPEJBObjectImplClassName());
                }
            }
            catch (ClassNotFoundException ex)
            {
                throw new ContainerException(ex, JeusMessage_EJB3._2874,new String[]{moduleId, beanName});
            }

            // Without a home interface name the implementation class is loaded but no home
            // instance is created or exported.
            if (ejbHomeClassName != null)
            {
                try
                {
                    ejbHomeClass = loader.loadClass(ejbHomeClassName);
                }
                catch (ClassNotFoundException ex)
                {
                    throw new ContainerException(ex, JeusMessage_EJB3._2877,new String[]{moduleId, beanName});
                }

                try
                {
                    // newInstance needs an accessible no-argument constructor; _setContainer runs
                    // before export, so the home is tied to this container before it is reachable.
                    ejbHomeImpl = (EJBHomeBase) ejbHomeImplClass.newInstance();
                    ejbHomeImpl._setContainer(this);
                    // RMI export is skipped only when the descriptor marks the home IIOP-only; a
                    // missing export-iiop element means the home is exported over RMI.
                    if (beanInfo.getExportIiopType() == null || !beanInfo.getExportIiopType().isOnlyIiop())
                    {
                        ejbHomeImpl.export();
    					// Only the log message differs between HTTP and plain RMI invocation; the
    					// export call above is the same.
    					if (isHttpInvocation) {
    					    if (logger.isLoggable(JeusMessage_EJB3._2881_LEVEL))
    					        logger.logp(JeusMessage_EJB3._2881_LEVEL,"Container",
    					           "initEJBHomeInfo", JeusMessage_EJB3._2881);
    					} else {
    		                if (logger.isLoggable(JeusMessage_EJB3._2883_LEVEL))
    		                    logger.logp(JeusMessage_EJB3._2883_LEVEL,"Container",
    		                       "initEJBHomeInfo", JeusMessage_EJB3._2883);
    					}
                    }

                    if (exportIIOP == true)
                    {
                        // The IIOP home class must have a public constructor taking exactly the
                        // home implementation class; the RMI home instance is wrapped, exported
                        // over IIOP and then linked back with setIIOPHomeImpl.
                        Constructor constructor = ejbHomeImplIIOPClass
                                .getConstructor(ejbHomeImplClass);
                        IIOPHome ejbHomeImplIIOPImpl = (IIOPHome) constructor
                                .newInstance(ejbHomeImpl);
                        ejbHomeImplIIOPImpl.export();
                        ejbHomeImpl.setIIOPHomeImpl(ejbHomeImplIIOPImpl);
                        if (logger.isLoggable(JeusMessage_EJB11._7187_LEVEL)) {
                            logger.logp(JeusMessage_EJB11._7187_LEVEL,"Container",
                               "initEJBHomeInfo", JeusMessage_EJB11._7187);

                        }
                    }
                }
                catch (Exception e)
                {
                    // Any failure while instantiating, exporting or wrapping the home is reported
                    // as one ContainerException with this message key.
                    throw new ContainerException(e, JeusMessage_EJB3._2884,new String[]{moduleId, beanName});
                }
            }
        }

        String localHomeClassName = beanInfo.getEJBLocalHomeClassName();
        String localHomeImplClassName = beanInfo.getEJBLocalHomeImplClassName();

        // Local home setup is keyed on hasLocalEjbHome, unlike the remote path above; the local
        // home is only instantiated and tied to the container here, never exported.
        if (beanInfo.hasLocalEjbHome())
        {
            try
            {
                ejbLocalHomeImplClass = loader.loadClass(localHomeImplClassName);
            }
            catch (ClassNotFoundException ex)
            {
                throw new ContainerException(ex, JeusMessage_EJB3._2891,new String[]{moduleId, beanName});
            }
            try
            {
                ejbLocalHomeClass = loader.loadClass(localHomeClassName);
            }
            catch (ClassNotFoundException ex)
            {
                throw new ContainerException(ex, JeusMessage_EJB3._2894,new String[]{moduleId, beanName});
            }
            try
            {
                ejbLocalHomeImpl = (EJBLocalHomeBase) ejbLocalHomeImplClass
                        .newInstance();
                ejbLocalHomeImpl._setContainer(this);
            }
            catch (Exception e)
            {
                throw new ContainerException(e, JeusMessage_EJB3._2897,new String[]{moduleId, beanName});
               
            }
        }
    }

	/**
     * Loads the ejbObjectImplClass, ejbObjectClass, ejbLocalObjectImplClass
     * and ejbLocalObjectClass of this bean, where they are specified.
     * Called from startService.
     */
    protected final void initEJBObjectInfo() throws ContainerException
    {
        // Each class is loaded only when its name is present; a missing name leaves the field
        // null, which later turns off the matching InterfaceInfo and method map entries.
        String ejbObjectImplClassName = beanInfo.getEJBObjectImplClassName();
        try
        {
            if (ejbObjectImplClassName != null)
                ejbObjectImplClass = loader.loadClass(ejbObjectImplClassName);
        }
        catch (ClassNotFoundException ex)
        {
            throw new ContainerException(ex, JeusMessage_EJB3._2906,new String[]{moduleId, beanName});            
        }

        String ejbObjectClassName = beanInfo.getEJBObjectClassName();
        if (ejbObjectClassName != null)
        {
            try
            {
                ejbObjectClass = loader.loadClass(ejbObjectClassName);
            }
            catch (ClassNotFoundException ex)
            {
                throw new ContainerException(ex, JeusMessage_EJB3._2909,new String[]{moduleId, beanName});            
            }
        }

        String ejbLocalObjectImplClassName = beanInfo
                .getEJBLocalObjectImplClassName();
        // The local object interface is loaded only inside this branch, so it is present exactly
        // when its implementation class is named.
        if (ejbLocalObjectImplClassName != null)
        {
            try
            {
                ejbLocalObjectImplClass = loader
                        .loadClass(ejbLocalObjectImplClassName);
            }
            catch (ClassNotFoundException ex)
            {
                throw new ContainerException(ex, JeusMessage_EJB3._2912,new String[]{moduleId, beanName});            
            }

            String ejbLocalObjectClassName = beanInfo.getEJBLocalObjectClassName();
            try
            {
                ejbLocalObjectClass = loader.loadClass(ejbLocalObjectClassName);
            }
            catch (ClassNotFoundException ex)
            {
                throw new ContainerException(ex, JeusMessage_EJB3._2915,new String[]{moduleId, beanName});
            }
        }
    }

    /**
     * Initializes all InterfaceInfo objects
     * for the home and component interfaces of this bean.
     */
	private void initializeInterfaceInfo() throws ContainerException
    {
        // generate InterfaceInfo objects for the local interfaces
        if (ejbLocalHomeClass != null)
        {
            // Proxy.getProxyClass gets a dynamic proxy class for the interface in the bean's
            // loader; the boolean passed to InterfaceInfo is false for the local interfaces and
            // true for the remote ones.
            Class proxy = Proxy.getProxyClass(loader, ejbLocalHomeClass);

            InterfaceInfo interfaceInfo = new InterfaceInfo(ejbLocalHomeClass,
                    false, proxy);

            // Keyed by the fully qualified interface name, the same key getInterfaceInfo(Class)
            // looks up.
            interfaceInfoTable.put(ejbLocalHomeClass.getName(), interfaceInfo);
        }
        if (ejbLocalObjectClass != null)
        {
            Class proxy = Proxy.getProxyClass(loader, ejbLocalObjectClass);

            InterfaceInfo interfaceInfo = new InterfaceInfo(
                    ejbLocalObjectClass, false, proxy);
            interfaceInfoTable.put(ejbLocalObjectClass.getName(), interfaceInfo);

            // initialize interface2beanMethod map
            for (Method m : ejbLocalObjectClass.getMethods())
            {
                // Methods declared by EJBLocalObject, such as remove and getPrimaryKey, have no
                // bean counterpart and are skipped; every other interface method must exist on the
                // bean class with the same name and parameter types, or deployment fails.
                if (m.getDeclaringClass() != EJBLocalObject.class)
                {
                    try
                    {
                        // getMethod finds only public methods, inherited ones included, and does
                        // not compare return types.
                        Method beanMethod = beanClass.getMethod(m.getName(),
                                m.getParameterTypes());
                        interface2beanMethodTable.put(m, beanMethod);
                    }
                    catch (NoSuchMethodException e)
                    {
                        throw new ContainerException(JeusMessage_EJB12._9432, new String[]{moduleId, beanName, beanClass.getName(),m.toString()});
                    }
                }
            }
        }

        // generate InterfaceInfo objects for the remote interfaces
        if (ejbHomeClass != null)
        {
            Class proxy = Proxy.getProxyClass(loader, ejbHomeClass);
            InterfaceInfo interfaceInfo = new InterfaceInfo(ejbHomeClass, true,
                    proxy);

            interfaceInfoTable.put(ejbHomeClass.getName(), interfaceInfo);

            // initialize create methods map
            for (Method m : ejbHomeClass.getMethods())
            {
                // Every method whose name starts with create is recorded under its MethodUtils
                // signature; overloads stay apart only as far as their signature strings differ,
                // and an equal string overwrites the earlier entry.
                if (m.getName().startsWith("create"))
                {
                    String sig = MethodUtils.getSignature(m);
                    createMethodWithSignature.put(sig, m);
                }
            }
        }

        if (ejbObjectClass != null)
        {
            Class proxy = Proxy.getProxyClass(loader, ejbObjectClass);

            InterfaceInfo interfaceInfo = new InterfaceInfo(ejbObjectClass,
                    true, proxy);
            interfaceInfoTable.put(ejbObjectClass.getName(), interfaceInfo);

            // initialize interface2beanMethod map
            for (Method m : ejbObjectClass.getMethods())
            {
                // Remote interface methods feed two tables: beanMethodTable keyed by the bean
                // method's signature and interface2beanMethodTable keyed by the interface Method.
                // A method declared on both local and remote interfaces gives two Method keys that
                // map to the same bean method.
                if (m.getDeclaringClass() != EJBObject.class)
                {
                    try
                    {
                        Method beanMethod = beanClass.getMethod(m.getName(),
                                m.getParameterTypes());
                        String sig = MethodUtils.getSignature(beanMethod);
                        beanMethodTable.put(sig, beanMethod);
                        interface2beanMethodTable.put(m, beanMethod);
                    }
                    catch (NoSuchMethodException e)
                    {
                        throw new ContainerException(JeusMessage_EJB12._9432, new String[]{moduleId, beanName, beanClass.getName(),m.toString()});
                    }
                }
            }
        }
    }

	/**
	 * Returns null for an unknown signature, and always null when the bean has no remote home,
	 * since the map is filled only from ejbHomeClass.
	 */
	public Method getCreateMethodWithSignature(String sig)
    {
        return createMethodWithSignature.get(sig);
    }

	/**
	 * Register EJB Home objects.
	 * 
	 * @throws ContainerException
	 */
	protected final void registerEJBHome() throws ContainerException
    {
        // A bean with neither home binds nothing and leaves every bound-name list as it was.
        if (!beanInfo.hasRemoteEjbHome() && !beanInfo.hasLocalEjbHome())
        {
            return;
        }

        try
        {
        	if(beanInfo.hasLocalEjbHome()) {
            	// The local context is opened lazily and reused if already open.
            	createLocalInitialContext();

            	String jeusLocalExportName = beanInfo.getLocalEjbHomeJndiName();
            	// EJB 3 modules export the local home as the java:global base, then !, then the
            	// interface name, for example java:global/bank/Account!AccountLocalHome; EJB 2
            	// modules use the configured name or, failing that, the interface class name,
            	// which is written back to beanInfo.
            	if(isEJB3Module) {
            		localExportName = jndiNameInGlobal + EXCLAMATION_MARK + ejbLocalHomeClass.getName();
            	}
            	else {
            		localExportName = jeusLocalExportName;
            		if(localExportName == null) {
            			localExportName = ejbLocalHomeClass.getName();
            			beanInfo.setLocalEjbHomeJndiName(localExportName);
            		}
            	}

				// With dynamic proxies, clients get a proxy built from the local home
				// InterfaceInfo whose handler forwards to an EJBHomeHandler made with no remote
				// home class; if a remote home is then exported over RMI, ejbHomeHandler is
				// replaced, and later getEJBLocalHome calls build on that newer handler.
				if (beanInfo.useDynamicProxyForEJB2() == true)
				{
					InterfaceInfo bizIntf = getInterfaceInfo(ejbLocalHomeClass);
					ejbHomeHandler = new EJBHomeHandler(this, null);
					LocalEJBHomeClientHandler localEjbHomeCH = new LocalEJBHomeClientHandler(
							ejbHomeHandler, ejbLocalHomeClass);
					Object localProxy = bizIntf.newProxyInstance(localEjbHomeCH);

                    // localHomeBind uses bind, not rebind, so a name already present in the local
                    // service makes deployment fail with a NamingException.
                    localHomeBind(localExportName, localProxy);
					// For EJB 3 the same object is also bound under the configured vendor name,
					// and under the bare java:global base only when the bean has no remote view
					// and no local business view.
					if(isEJB3Module) {
                    	if(jeusLocalExportName != null) {
                    		localHomeBind(jeusLocalExportName, localProxy);
                    	}

            			SessionBeanInfo sessionBeanInfo = (SessionBeanInfo)beanInfo;
	    				if(sessionBeanInfo.hasRemoteView() == false &&
	    						sessionBeanInfo.hasLocalBusinessView() == false) {
                            localHomeBind(jndiNameInGlobal, localProxy);
	    				}
	    			}
				}
				else
				{
					// Same names as the proxy branch, with the local home instance itself as the
					// bound object.
					localHomeBind(localExportName, ejbLocalHomeImpl);
	    			if(isEJB3Module) {
	            		if(jeusLocalExportName != null) {
	            			localHomeBind(jeusLocalExportName, ejbLocalHomeImpl);
	            		}
	                    
	        			SessionBeanInfo sessionBeanInfo = (SessionBeanInfo)beanInfo;
	    				if(sessionBeanInfo.hasRemoteView() == false &&
	    						sessionBeanInfo.hasLocalBusinessView() == false) {
		                    localHomeBind(jndiNameInGlobal, ejbLocalHomeImpl);
	    				}
	    			}
				}
				// The context is closed here on success. After a failure the catch below closes
				// it.
				closeLocalInitialContext();
            }

            // The remote home is bound only if initEJBHomeInfo created ejbHomeImpl, which needs
            // both the implementation and the interface class names.
            if (beanInfo.hasRemoteEjbHome() && (ejbHomeImpl != null))
            {
            	createRemoteInitialContext();

            	String plainExportName = null;
            	String jeusExportName = beanInfo.getRemoteEjbHomeJndiName();
            	if(isEJB3Module) {
            		// Names mirror the local case: java:global base, !, remote home interface name
            		// for EJB 3; configured name or interface name for EJB 2.
            		plainExportName = jndiNameInGlobal + EXCLAMATION_MARK + ejbHomeClass.getName();
            	}
            	else {
            		plainExportName = jeusExportName;
            		if (plainExportName == null) {
            			plainExportName = ejbHomeClass.getName();
            			beanInfo.setRemoteEjbHomeJndiName(plainExportName);
            		}
            	}
            	// When clustered, getActualJndiName turns the plain name into a cluster link name
            	// for the remote context, while the plain name is kept for the cluster bindings
            	// below, which point at the link name.
            	exportName = getActualJndiName(plainExportName);

            	// The COS naming entry is created only from the configured vendor name, so a bean
            	// without one gets no COS naming entry even when IIOP export is on.
            	if(exportIIOP && jeusExportName != null) {
            		String actualJeusExportName = getActualJndiName(jeusExportName);
            		exportIIOP(jeusExportName, actualJeusExportName);
            	}

            	ExportIiopType iiopType = beanInfo.getExportIiopType();
            	// Skipped for IIOP-only homes, whose remote JNDI entry is the CosNamingResource
            	// written by exportIIOP instead.
            	if(iiopType == null || iiopType.isOnlyIiop() == false)
            	{
                    ejbHomeHandler = new EJBHomeHandler(this, ejbHomeClass);
                    RemoteEJBHomeClientHandler remoteEjbHomeCH = ejbHomeHandler.export();
		            // With local invocation optimization the home instance itself is passed to
		            // getReference, otherwise its RMI stub, together with the client handler
		            // returned by ejbHomeHandler.export.
		            Object refernce = getReference(ejbHomeClass.getName(),
		            	isLocalInvocationOptimized?ejbHomeImpl:ejbHomeImpl.getRMIStub(),
		            	remoteEjbHomeCH);

                    remoteHomeBind(exportName, refernce);
                    if(isEJB3Module) {
                        if(jeusExportName != null) {
                        	remoteHomeBind(getActualJndiName(jeusExportName), refernce);
                        }

            			SessionBeanInfo sessionBeanInfo = (SessionBeanInfo)beanInfo;
	    				// Mirror of the local rule: the bare java:global name carries the remote
	    				// home only when the bean has no local view and no remote business view.
	    				if(sessionBeanInfo.hasLocalView() == false &&
	    						sessionBeanInfo.hasRemoteBusinessView() == false) {
                            remoteHomeBind(getActualJndiName(jndiNameInGlobal), refernce);
	    				}
	    			}

					try
					{
					    EJBHome home = ejbHomeImpl;
					    // Any failure while building the RMI home handle, including a runtime
					    // error, is reported with its own message key.
					    if (beanInfo.useDynamicProxyForEJB2() == true)
					    {
					        home = (EJBHome) remoteEjbHomeCH.getClientProxy();
					    }
						homeHandleImpl_rmi = new RMIHomeHandleImpl(home,
								exportName);
					}
					catch (Throwable e)
					{
						throw new ContainerException(e, JeusMessage_EJB3._2995,new String[]{moduleId, beanName});
					}

                }

                try
                {
					// Each cluster binding maps a plain name to a DynamicLinkRef naming the
					// cluster link name under which the remote context holds the actual reference.
					if (isClustered())
					{
						createClusterInitialContext();

						clusterHomeBind(plainExportName, exportName);
						if (isEJB3Module) {
	                        if(jeusExportName != null) {
	                        	clusterHomeBind(jeusExportName, getActualJndiName(jeusExportName));
	                        }

                			SessionBeanInfo sessionBeanInfo = (SessionBeanInfo)beanInfo;
                			if (sessionBeanInfo.hasLocalView() == false && sessionBeanInfo.hasRemoteBusinessView() == false) {
                                clusterHomeBind(jndiNameInGlobal, getActualJndiName(jndiNameInGlobal));
                			}
                		}
						closeClusterInitialContext();
					}
		        }
                catch (Throwable ex)
                {
                    throw new ContainerException(ex, JeusMessage_EJB3._2998,
                            new String[]
                            { moduleId, beanName, plainExportName });
                }

                closeRemoteInitialContext();
            }
        }
        catch (Throwable ex)
        {
			// Every open context is closed before rethrowing, and a ContainerException is rethrown
			// as is so its more specific message key survives; names bound before the failure
			// remain in the bound-name lists for undeploy.
			closeInitialContextsQuietly();
			if(ex instanceof ContainerException)
				throw (ContainerException)ex;
            else
				throw new ContainerException(ex, JeusMessage_EJB3._2990,
                        new String[]
                        { moduleId, beanName, exportName });
        }
    }

	/**
	 * Each close is attempted on its own, so one failing context does not keep the others open;
	 * the close methods do nothing for contexts already null.
	 */
	protected void closeInitialContextsQuietly()
	{
		try {
			closeLocalInitialContext();
		} catch (NamingException ignored) {
		}
		try {
			closeRemoteInitialContext();
		} catch (NamingException ignored) {
		}
		try {
			closeClusterInitialContext();
		} catch (NamingException ignored) {
		}
	}

	/**
	 * Uses rebind, so an existing cluster entry of the same name is replaced rather than failing;
	 * the loader is registered with EJBLoaderFinder under the plain name.
	 */
	private void clusterHomeBind(String exportName, String actualExportName)
			throws NamingException
	{
		clusterCtx.rebind(exportName, new DynamicLinkRef(
				"EJBLinkRef", actualExportName));
		if (logger.isLoggable(JeusMessage_EJB3._2997_LEVEL))
		{
			logger.logp(JeusMessage_EJB3._2997_LEVEL, "Container",
					"registerEJBHome", JeusMessage_EJB3._2997,
					moduleId, beanName, exportName);
		}
		boundClusterObjects.add(exportName);

		EJBLoaderFinder.addLoader(exportName, loader);
	}

	/**
	 * Uses bind, so a duplicate name fails; the loader is registered under this name only when not
	 * clustered, because clusterHomeBind registers it under the plain name in that case.
	 */
	private void remoteHomeBind(String exportName, Object target)
			throws NamingException
	{
		remoteCtx.bind(exportName, target);
		if (logger.isLoggable(JeusMessage_EJB3._2986_LEVEL))
		{
			logger.logp(JeusMessage_EJB3._2986_LEVEL, "Container",
					"registerEJBHome", JeusMessage_EJB3._2986, exportName);
		}
		boundRemoteObjects.add(exportName);

		if (isClustered() == false)
		{
			EJBLoaderFinder.addLoader(exportName, loader);
		}
	}

	/**
	 * Records the name for undeploy; unlike the remote and cluster binds, no loader is registered
	 * for local names.
	 */
	private void localHomeBind(String exportName, Object target)
			throws NamingException
	{
		localCtx.bind(exportName, target);
		if (logger.isLoggable(JeusMessage_EJB3._2989_LEVEL))
		{
			logger.logp(JeusMessage_EJB3._2989_LEVEL, "Container",
					"registerEJBHome", JeusMessage_EJB3._2989, exportName);
		}
		boundLocalObjects.add(exportName);
	}

	/**
	 * Calls start on the COS naming service, walks the slash-separated name creating or reusing
	 * one subcontext per segment, and rebinds the home's IIOP stub under the last segment.
	 */
	private void exportIIOP(String plainExportName, String clusteredExportName)
			throws NamingException, ContainerException
	{  
		COSNamingService cosNamingService = COSNamingService.getInstance();
		try
		{
			cosNamingService.start();
		}
		catch (JeusException e)
		{
			throw new NamingException(e.getMessage());
		}

		Context iiopContext = CosNamingResourceFactory.getCNCtx();

		String fullName = plainExportName;
		// For a/b/Home the loop creates or looks up a, then b inside it, and binds Home there;
		// because index must be greater than 0, a name beginning with / creates no subcontext and
		// is bound with the slash still in it.
		int index = plainExportName.indexOf(SLASH);
		// create or look up a subcontext for each leading path segment
		while (index >0)
		{
			try
			{
				iiopContext = iiopContext.createSubcontext(plainExportName.substring(0, index));
			}
			catch (NameAlreadyBoundException e)
			{
				// A subcontext that already exists is looked up and reused, so several names
				// sharing a prefix can coexist.
				iiopContext = (Context)iiopContext.lookup(plainExportName.substring(0, index));
			}
			plainExportName = plainExportName.substring(index+1);
			index = plainExportName.indexOf(SLASH);
		}
		Object stub = ejbHomeImpl.getIIOPStub();
		iiopContext.rebind(plainExportName, stub);
		// undeploy unbinds from the root COS naming context, so keep the full path
		boundCNObjects.add(fullName);

		// For IIOP-only homes the remote JNDI service gets a CosNamingResource pointing at the
		// full COS name, bound under the cluster-adjusted name and recorded so undeploy removes it
		// too.
		if (beanInfo.getExportIiopType().isOnlyIiop()) {
			remoteCtx
			.rebind(clusteredExportName, new CosNamingResource(CosNamingResourceFactory.urlServer, fullName));
	        if (logger.isLoggable(JeusMessage_EJB3._2982_LEVEL)) {
	        	logger.logp(JeusMessage_EJB3._2982_LEVEL,"Container","registerEJBHome",JeusMessage_EJB3._2982);
	        }
	        boundRemoteObjects.add(clusteredExportName);
	    }
		try
		{
			// The IIOP handle records the cluster-adjusted name, while the COS entry itself uses
			// the plain path.
			homeHandleImpl_iiop = new IIOPHomeHandleImpl(ejbHomeImpl
					.getIIOPStub(), ejbHomeClass.getName(), clusteredExportName);
		}
		catch (Throwable e)
		{
			throw new ContainerException(e, JeusMessage_EJB3._2995, new String[]
                    { moduleId, beanName });
		}

	}

    /**
     * intializes EJB Object Meta Data
     */
    protected void initializeMetaData(Class pkeyClass, boolean isSessionBean,
            boolean isStatelessSessionBean) throws RemoteException
    {
        // initiate EJB Meta Data if remote view is supported
        if (beanInfo.useDynamicProxyForEJB2() == true && ejbHomeClass != null
                && ejbHomeHandler != null)
        {
            // With dynamic proxies the metadata carries the remote client proxy, otherwise the
            // home instance; the JNDI URL is the server URL, then :, then JeusPort.JeusBase.
            EJBHome home = (EJBHome) ejbHomeHandler
                    .getRemoteHomeClientHandler().getClientProxy();
            // exportName is whatever registerEJBHome last assigned, so calling this before
            // registration passes an unset name into the metadata.
            ejbMetaDataImpl_rmi = new RMIEJBMetaDataImpl(home,
                    ejbHomeClass, ejbObjectClass, pkeyClass, exportName,
                    EJBServerUtils.getJndiUrl() + ":"
                            + JeusPort.JeusBase, isSessionBean,
                    isStatelessSessionBean);
        }
        else if (ejbHomeImpl != null)
        {
            ejbMetaDataImpl_rmi = new RMIEJBMetaDataImpl(ejbHomeImpl,
                    ejbHomeClass, ejbObjectClass, pkeyClass, exportName,
                    EJBServerUtils.getJndiUrl() + ":"
                            + JeusPort.JeusBase, isSessionBean,
                    isStatelessSessionBean);
        }

        // IIOP metadata always wraps ejbHomeImpl, even in dynamic proxy mode.
        if (ejbHomeImpl != null && exportIIOP == true)
        {
            ejbMetaDataImpl_iiop = new IIOPEJBMetaDataImpl(ejbHomeImpl,
                    exportName, ejbHomeClass, ejbObjectClass, pkeyClass,
                    isSessionBean, isStatelessSessionBean);
        }
    }

    /**
     * returns a new EJBLocalObjectBase stub.
     * 
     * @return EJBLocalObjectBase stub
     */
    public synchronized EJBLocalObjectBase getEJBLocalObjectStub()
    {
        try
        {
            // Each call returns a new instance; any failure, including a null class when the bean
            // has no local object, becomes a JeusRuntimeException.
            EJBLocalObjectBase local = (EJBLocalObjectBase) ejbLocalObjectImplClass
                    .newInstance();
            return local;
        }
        catch (Throwable t)
        {
            throw new JeusRuntimeException(t, JeusMessage_EJB4._3036,moduleId, beanName);
            
        }

    }

    @Override
    public EJBHome getEJBHome()
    {
        // Falls back to ejbHomeImpl whenever the proxy path is unavailable; that is null for a
        // bean whose remote home was never created.
        if (beanInfo.useDynamicProxyForEJB2() == true && ejbHomeClass != null
                && ejbHomeHandler != null
                && ejbHomeHandler.getRemoteHomeClientHandler() != null)
        {
            return (EJBHome) ejbHomeHandler.getRemoteHomeClientHandler()
                    .getClientProxy();
        }
        else
        {
            return ejbHomeImpl;
        }
    }

    @Override
    public EJBLocalHome getEJBLocalHome()
    {
        // In proxy mode a new proxy is built on every call around the current ejbHomeHandler, and
        // null is returned until registerEJBHome has created that handler.
        if (beanInfo.useDynamicProxyForEJB2() == true)
        {
            if (ejbLocalHomeClass != null && ejbHomeHandler != null)
            {
                InterfaceInfo bizIntf = getInterfaceInfo(ejbLocalHomeClass);
                LocalEJBHomeClientHandler localEjbHomeCH = new LocalEJBHomeClientHandler(
                        ejbHomeHandler, ejbLocalHomeClass);

                return (EJBLocalHome) bizIntf.newProxyInstance(localEjbHomeCH);
            }
            else
            {
                return null;
            }
        }
        else
        {
            return ejbLocalHomeImpl;
        }
    }

    public EJBMetaData getEJBMetaData()
    {
        // The IIOP metadata is returned only when IIOP export is on and isIIOP() is true;
        // otherwise the RMI metadata, which may be null.
        if (exportIIOP == true && isIIOP() == true)
        {
            return ejbMetaDataImpl_iiop;
        }
        else
        {
            return ejbMetaDataImpl_rmi;
        }
    }

    public HomeHandle getHomeHandle()
    {
        // Same choice as getEJBMetaData, between the IIOP and RMI home handles.
        if (exportIIOP == true && isIIOP() == true)
        {
            return homeHandleImpl_iiop;
        }
        else
        {
            return homeHandleImpl_rmi;
        }
    }


	@Override
	protected void stopService(long gracefulTimeMillis) {
        try
        {   
			// Unexports the remote home and its handler but leaves JNDI names bound for undeploy
			// to remove; errors are logged and do not keep the base class from stopping.
			if (ejbHomeImpl != null)
			{
				ejbHomeImpl._unexport();  
			}
			if (ejbHomeClass != null && ejbHomeHandler != null)
			{
				ejbHomeHandler.unexport();
			}
		}
		catch (Throwable ex)
		{
			if (logger.isLoggable(JeusMessage_EJB11._7181_LEVEL))
				logger.log(JeusMessage_EJB11._7181_LEVEL,JeusMessage_EJB11._7181, ex);
		}

        try {
			// Runs even when unexporting failed; its own failures are only printed.
			super.stopService(gracefulTimeMillis);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
     * Undeploy( destroy all the JEUS internal service) the EJB container.
     */
    @Override
    protected void undeploy()
    {
        // This container's execution context is pushed for the naming calls and popped in finally
        // whatever happens.
        ExecutionContext.push(executionContextMap);

        try
        {
            // unbind objects from cluster jndi naming service if required.
            if (boundClusterObjects.size() > 0)
            {
            	// Cluster entries go first, then remote, COS and local; each context is opened for
            	// its whole loop and closed after, and a failure to open one skips all later
            	// groups.
            	createClusterInitialContext();
            	Iterator names = boundClusterObjects.iterator();
				while (names.hasNext())
					clusterUnbind((String)names.next());
				closeClusterInitialContext();
            }

            // unbind objects from remote jndi naming service
            if (boundRemoteObjects.size() > 0)
            {
            	createRemoteInitialContext();
            	Iterator names = boundRemoteObjects.iterator();
				while (names.hasNext())
					unbindRemotely((String)names.next());
				closeRemoteInitialContext();
            }

            // unbind objects from COS naming service
            if (boundCNObjects.size() > 0)
            {
            	// COS names are unbound without a per-name catch, so the first failing name ends
            	// this group and the local unbinds are skipped.
            	Context iiopContext = CosNamingResourceFactory.getCNCtx();
            	Iterator iiopNames = boundCNObjects.iterator();
                while (iiopNames.hasNext())
                {
                    iiopContext.unbind((String)iiopNames.next());
                }
                iiopContext.close();
            }

            // unbind objects from local jndi naming service
            if (boundLocalObjects.size() > 0)
            {
            	createLocalInitialContext();
                Iterator names = boundLocalObjects.iterator();
				while (names.hasNext())
					unbindLocally((String)names.next());
				closeLocalInitialContext();
            }
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
        finally
        {
            ExecutionContext.pop();
        }

        // free resources occupied by this container
        try
        {
            // Freeing steps run after the unbinds, each in its own try so one failure does not
            // skip the next.
            if (ejbHomeImpl != null)
            {
                ejbHomeImpl._unexport();
            }
        }
        catch (Throwable ex)
        {
        	ex.printStackTrace();
        }

        try
        {
            if (ejbLocalHomeImpl != null)
            {
                ejbLocalHomeImpl._unexport();
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }

        // The POA name is rebuilt as in the constructor, moduleId_beanName, to remove the CSI
        // descriptor kept for that name before the POA is destroyed.
        if (ejbPOA != null) {
            try
            {
            	String poaName = moduleId + "_" + beanName;
            	ORBManager.removeEJBCSIDescriptor(poaName);
            	
            	((POA)ejbPOA).destroy(false, false);
            }
            catch (Throwable ex)
            {
                if (logger.isLoggable(JeusMessage_EJB4._3026_LEVEL))
                    logger.log(JeusMessage_EJB4._3026_LEVEL, JeusMessage_EJB4._3026,ex);
             
            }
        }

		try {
			// The base undeploy runs last, after this class's naming entries and exports are
			// released.
			super.undeploy();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

    }

	/**
	 * This is a helper method to get InitialContext from the cluster jndi naming service. 
	 */
	protected void createClusterInitialContext() throws NamingException {
		// Reuses an already open context; the environment table is built once and kept for later
		// reopenings.
		if (clusterCtx != null) {
			return;
		}

		if (clusterJndiContextEnv == null) {
			clusterJndiContextEnv = new Hashtable<String, String>();
			// Cluster contexts always ask for replicated, forced and cluster bindings.
			clusterJndiContextEnv.put("jeus.jndi.jns.replicatebindings", "true");

			clusterJndiContextEnv.put("jeus.jndi.jns.forcedbindings", "true");

			clusterJndiContextEnv.put("jeus.jndi.jns.clusterbindings", "true");
		}

		clusterCtx = new InitialDirContext(clusterJndiContextEnv);
	}

	/**
	 * This is a helper method to close context from the cluster jndi naming service. 
	 */
	protected void closeClusterInitialContext() throws NamingException {
		// Setting the field to null lets the next create call open a new context; a second close
		// does nothing.
		if (clusterCtx != null) {
			clusterCtx.close();
			clusterCtx = null;
		}
	}

	/**
     * This is a helper method to get InitialContext from the remote jndi naming
     * service.
     * 
     * @throws NamingException
     *             if getting initial context failed
     */
	protected void createRemoteInitialContext() throws NamingException {
		// Reuses an already open context; replication is requested only if the bean is clustered
		// when the environment is first built, and the cached table is not rebuilt afterwards.
		if (remoteCtx != null) {
			return;
		}

        if (remoteJndiContextEnv == null) {
            remoteJndiContextEnv = new Hashtable<String, String>();
            if(isClustered()) {
            	remoteJndiContextEnv.put("jeus.jndi.jns.replicatebindings", "true");
            }
            
            remoteJndiContextEnv.put("jeus.jndi.jns.forcedbindings", "true");
		}

		remoteCtx = new InitialDirContext(remoteJndiContextEnv);
	}

	/**
	 * This is a helper method to close context from the remote jndi naming service. 
	 */
	protected void closeRemoteInitialContext() throws NamingException {
		if (remoteCtx != null) {
			remoteCtx.close();
			remoteCtx = null;
		}
	}

	/**
     * This is a helper method to get InitialContext from the local jndi naming
     * service.
     * 
     * @throws NamingException
     *             if getting initial context failed
     */
	protected void createLocalInitialContext() throws NamingException {
		// Reuses an already open context.
		if (localCtx != null) {
            return;
        }

		localCtx = new InitialContext(getLocalJndiContextEnvironment());	
	}
    
	@Override
	public Hashtable<String, String> getLocalJndiContextEnvironment() {
       // Built once and cached; the embeddable mode flag from the deployment context chooses
       // between local-context bindings and replicated context bindings, and a missing flag counts
       // as not embedded.
       if (localJndiContextEnv == null) {
		   localJndiContextEnv = new Hashtable<String, String>();
            
		   localJndiContextEnv.put("jeus.jndi.jns.forcedbindings", "true");
		   localJndiContextEnv.put("jeus.jndi.jns.localbindings", "true");

		   DeploymentContext context = DeploymentContext.currentContext();
		   assert context != null;
           Object embedMode = context.getContextData("EmbeddableEJBContainerMode");
           if (embedMode != null && ((Boolean)embedMode).booleanValue()) {
               localJndiContextEnv.put("jeus.jndi.jns.localcontextbindings", "true");
           }
           else {
	            localJndiContextEnv.put("jeus.jndi.jns.localcontextbindings", "false");
	            localJndiContextEnv.put("jeus.jndi.replicate.context", "true");
           }
       }

       return localJndiContextEnv;
	}
       
	/**
	 * This is a helper method to close context from the local jndi naming service. 
	 */
	protected void closeLocalInitialContext() throws NamingException {
		if (localCtx != null) {
			localCtx.close();
			localCtx = null;
		}
	}

	/**
	 * This is a helper method to unbind an object from the cluster jndi naming service.
	 * 
	 * @param boundName
	 */
	private void clusterUnbind(String boundName) {
		// Needs createClusterInitialContext to have run first; a NamingException for one name is
		// logged and swallowed so the loop in undeploy continues with the next name.
		try {
			clusterCtx.unbind(boundName);
			if (logger.isLoggable(JeusMessage_EJB12._9038_LEVEL)) {
				logger.log(JeusMessage_EJB12._9038_LEVEL, JeusMessage_EJB12._9038, new String[]{moduleId, beanName, boundName});
			}
		} catch (NamingException ignored) {
			if (logger.isLoggable(JeusMessage_EJB4._3020_LEVEL)) {
				logger.log(JeusMessage_EJB4._3020_LEVEL, JeusMessage_EJB4._3020,
						boundName, ignored);
			}
		}
	}

	/**
	 * This is a helper method to unbind an object from the remote jndi naming service.
	 * 
	 * @param boundName
	 */
	private void unbindRemotely(String boundName) {
		// Same pattern as clusterUnbind, against the remote context opened by
		// createRemoteInitialContext.
		try {
			remoteCtx.unbind(boundName);
			if (logger.isLoggable(JeusMessage_EJB12._9038_LEVEL)) {
				logger.log(JeusMessage_EJB12._9038_LEVEL, JeusMessage_EJB12._9038, new String[]{moduleId, beanName, boundName});
			}
		} catch (NamingException ignored) {
			if (logger.isLoggable(JeusMessage_EJB4._3020_LEVEL)) {
				logger.log(JeusMessage_EJB4._3020_LEVEL, JeusMessage_EJB4._3020,
						boundName, ignored);
			}
		}
	}

	/**
	 * This is a helper method to unbind an object from the local jndi naming service.
	 * 
	 * @param boundName
	 */
	private void unbindLocally(String boundName) {
		// Same pattern as clusterUnbind, against the local context opened by
		// createLocalInitialContext.
		try {
			localCtx.unbind(boundName);
			if (logger.isLoggable(JeusMessage_EJB12._9038_LEVEL)) {
				logger.log(JeusMessage_EJB12._9038_LEVEL, JeusMessage_EJB12._9038, new String[]{moduleId, beanName, boundName});
			}
		} catch (NamingException ignored) {
			if (logger.isLoggable(JeusMessage_EJB4._3020_LEVEL)) {
				logger.log(JeusMessage_EJB4._3020_LEVEL, JeusMessage_EJB4._3020,
						boundName, ignored);
			}
		}
	}

	public InterfaceInfo getInterfaceInfo(Class interfaze)
    {
        // Lookup is by class name, so an interface with the same name from another loader finds
        // the same entry; returns null for interfaces not registered by initializeInterfaceInfo.
        return interfaceInfoTable.get(interfaze.getName());
    }
   
	public InterfaceInfo getInterfaceInfo(String interfaze)
    {
        return interfaceInfoTable.get(interfaze);
    }

	public Method getBeanMethodWithSignature(String signature)
	{
		// Only remote object interface methods are registered here; see beanMethodTable.
		return beanMethodTable.get(signature);
	}

	public Method getBeanMethodWithInterfaceMethod(Method businessInterfaceMethod)
	{
		// Keys are Method objects of the local or remote object interfaces, so a bean class Method
		// passed here finds nothing.
		return interface2beanMethodTable.get(businessInterfaceMethod);
	}

    // EJB3 relative method

    public Class getEjbHomeInterface()
    {
    	return ejbHomeClass;
    }
    public Class getEjbObjectInerface()
    {
    	return ejbObjectClass;
    }
    public Class getEjbLocalObjectInterface()
    {
    	return ejbLocalObjectClass;
    }

    /**
     * Subclasses create and remove the objects behind the home and component interfaces;
     * removeObjectWithHandle receives the client's Handle.
     */
    public abstract EJBIfObject createObject(EJBIfObjectType ifType, Method m, 
        Object[] args) throws Exception;
    public abstract void removeObject(EJBIfObject obj) throws Exception;
    public abstract void removeObjectWithHandle(Handle handle) throws Exception;


    protected String getActualJndiName(String jndiName) {
    	// Not clustered: the name is returned unchanged. Clustered:
    	// DynamicLinkRef.makeClusterLinkName derives the link name under which the actual remote
    	// reference is bound and to which the cluster DynamicLinkRef entries point.
    	if (isClustered() == false) {
    		return jndiName;
    	}

    	return DynamicLinkRef.makeClusterLinkName(jndiName);
    }
}
