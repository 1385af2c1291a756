/*
 * Turns a deployment's descriptors and archive into one session bean container per bean, then
 * drives those containers through the module's life cycle. createAndDeploy reads the metadata,
 * scanning class files for bean annotations unless the descriptor is metadata-complete. It then
 * registers the module with the default engine and builds the containers. distribute starts them,
 * and postDistribute runs postStart and creates the start-up singletons. Containers are kept in
 * insertion order so destroy can walk them backwards. Singletons are also listed apart and handed
 * to a SingletonInitializer, which setSingletonInitializer may swap for a shared one.
 */
package jeus.ejb;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.ejb.Singleton;
import javax.ejb.Stateful;
import javax.ejb.Stateless;

import jeus.container.annotation.ClassAnnotationReader;
import jeus.container.namingenv.EnvironmentAnnotationProcessor;
import jeus.container.security.EjbSecurityAnnotationInfo;
import jeus.container.security.MethodSecurityInfo;
import jeus.deploy.JeusDeploymentException;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.deployer.EJBModuleDeployer;
import jeus.deploy.util.JavaEEClassAnnotationChecker;
import jeus.ejb.baseimpl.NoInterfaceViewGenerator;
import jeus.ejb.container.AbstractContainer;
import jeus.ejb.container.ContainerDeployment;
import jeus.ejb.container.ContainerException;
import jeus.ejb.container3.SingletonSessionContainer;
import jeus.ejb.container3.StatefulSessionContainer;
import jeus.ejb.container3.StatelessSessionContainer;
import jeus.ejb.metadata.BeanInfo;
import jeus.ejb.metadata.BusinessInterface;
import jeus.ejb.metadata.ModuleInfo;
import jeus.ejb.metadata.SessionBeanInfo;
import jeus.ejb.metadata.annotation.SessionAnnotationProcessor;
import jeus.ejb.metadata.descriptor.EJBDescProcessor;
import jeus.ejb.metadata.descriptor.SessionDescProcessor;
import jeus.management.j2ee.DeploymentContext;
import jeus.security.container.shared.J2EESecurityUtil;
import jeus.service.archive.ArchiveClassLoader;
import jeus.util.LeftTime;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.j2ee.EjbJarType;
import jeus.xml.binding.j2ee.SessionBeanType;
import jeus.xml.binding.jeusDD.JeusBeanType;
import jeus.xml.binding.jeusDD.JeusEjbDdType;

import org.objectweb.asm.ClassReader;

/**
 * The EJB module of a deployment: it reads the module's session beans from their annotations,
 * ejb-jar.xml and jeus-ejb-dd.xml, builds a container for each and takes them through the
 * module's life cycle (distribute, start, suspend, stop, destroy, passivate). Start-up singletons
 * are created once the module runs, in @DependsOn order.
 */
public class EJB3Module {
	private static final JeusLogger logger = EJBLoggers.logger;

	private final EJBModuleDeployer deployer;
	private final ModuleInfo moduleInfo;
	private final String securityDomain;
	/**
	 * Keyed by bean name; insertion order follows createContainers, so every life-cycle loop runs
	 * in creation order and destroy can reverse it.
	 */
	private final Map<String, BeanContainer> containers = new LinkedHashMap<String, BeanContainer>();
	private final List<SingletonSessionContainer> singletons = new ArrayList<SingletonSessionContainer>();
	/**
	 * Module-local by default. postDistribute creates start-up singletons itself only while the
	 * current initializer reports that it is not initialized.
	 */
	private SingletonInitializer initializer = new SingletonInitializer();

	private EJB3Module(EJBModuleDeployer deployer, EjbJarType ejbJar, JeusEjbDdType jeusEjbDd, String securityDomain) {
		this.deployer = deployer;
		this.moduleInfo = new ModuleInfo(deployer, deployer.getClassLoader(), ejbJar, jeusEjbDd);
		this.securityDomain = securityDomain;
	}

	/**
	 * Deploys the module of the deployer working on this thread, with the descriptors, security
	 * domain and mode it put into its deployment context. In compile-only mode only the metadata
	 * is read.
	 */
	public static EJB3Module createAndDeploy() throws JeusDeploymentException {
		// The deployer must have set up this thread's DeploymentContext first; the keys read are
		// ejbJar, jeusEjbDd, securityDomainName and compileOnlyMode.
		DeploymentContext dc = DeploymentContext.currentContext();
		EJB3Module module = new EJB3Module((EJBModuleDeployer) dc.getDeployer(), (EjbJarType) dc.getContextData("ejbJar"),
				(JeusEjbDdType) dc.getContextData("jeusEjbDd"), (String) dc.getContextData("securityDomainName"));
		// Boolean.TRUE.equals treats a missing (null) flag as false.
		boolean compileOnly = Boolean.TRUE.equals(dc.getContextData("compileOnlyMode"));
		// A metadata-complete descriptor means annotations are not read, so the archive is not
		// scanned and an empty class list is passed.
		readMetadata(module.moduleInfo, module.moduleInfo.isMetadataComplete() ? new ArrayList<Class>() : module.findBeanClasses(),
				module.securityDomain);
		if (compileOnly) {
			return module;
		}
		EJBEngine engine = EJBEngine.getDefaultEngine();
		// The module stays listed as deploying during container creation; the finally removes it
		// whether creation succeeds or fails.
		engine.addDeployingModule(module);
		try {
			module.createContainers();
			engine.addDeployedModule(module);
		} catch (JeusDeploymentException e) {
			// Destroys the containers built so far with no grace period, which also removes the
			// module from the engine's deployed and retiring lists, before the error is rethrown.
			module.destroy(0);
			throw e;
		} finally {
			engine.removeDeployingModule(module);
		}
		return module;
	}

	// metadata ----------------------------------------------------------------------------------

	/**
	 * Reads the session beans of ejb-jar.xml and of the annotated classes into the module's
	 * metadata: the annotations first, then the bean's descriptor entry, then the module's
	 * assembly (interceptors, transaction attributes, bindings), which override them.
	 */
	static void readMetadata(ModuleInfo moduleInfo, List<Class> beanClasses, String securityDomain) throws JeusDeploymentException {
		EjbJarType ejbJar = moduleInfo.getStandardDD();
		ClassLoader loader = moduleInfo.getLoader();
		// sessions keeps each descriptor entry by name for processSession later; beans holds one
		// metadata object per name, first in descriptor order, then in annotation order.
		Map<String, SessionBeanType> sessions = new LinkedHashMap<String, SessionBeanType>();
		Map<String, SessionBeanInfo> beans = new LinkedHashMap<String, SessionBeanInfo>();
		if (ejbJar != null && ejbJar.getEnterpriseBeans() != null) {
			for (Object bean : ejbJar.getEnterpriseBeans().getSessionOrEntityOrMessageDriven()) {
				if (bean instanceof SessionBeanType) {
					SessionBeanType s = (SessionBeanType) bean;
					// Trimming lets a padded descriptor name match an annotation name; a later
					// entry with the same name replaces the earlier one in both maps.
					String name = s.getEjbName().getValue().trim();
					sessions.put(name, s);
					// Class and type stay null when the descriptor omits them, for an annotated
					// class to fill in. The type is upper-cased for valueOf, so "Stateless" gives
					// STATELESS, and an unknown value throws IllegalArgumentException.
					beans.put(name, new SessionBeanInfo(moduleInfo, name, s.isSetEjbClass() ? s.getEjbClass().getValue().trim() : null,
							s.isSetSessionType() ? SessionType.valueOf(s.getSessionType().getValue().trim().toUpperCase()) : null));
				} else {
					logger.log(Level.WARNING, "Only session beans are deployed; " + bean.getClass().getSimpleName() + " entries of "
							+ moduleInfo.getModuleId() + " are ignored.");
				}
			}
		}
		// Annotated classes come after the descriptor, so they complete entries of the same name
		// rather than replace them.
		for (Class cls : beanClasses) {
			addAnnotatedBean(moduleInfo, cls, beans);
		}

		Map<String, JeusBeanType> jeusBeans = moduleInfo.getRuntimeDD() == null ? new LinkedHashMap<String, JeusBeanType>()
				: EJBDescProcessor.getJeusBeanMap(moduleInfo.getRuntimeDD());
		SessionDescProcessor descProcessor = new SessionDescProcessor(moduleInfo);
		for (SessionBeanInfo info : beans.values()) {
			// A bean still lacking its class or type at this point fails deployment; for example,
			// a descriptor entry with no ejb-class and no matching annotated class.
			if (info.getBeanClassFullName() == null || info.getSessionType() == null) {
				throw new EJBDeploymentException("The bean class or session type is not given.", moduleInfo.getModuleId(), info.getBeanName());
			}
			moduleInfo.addBeanInfo(info);
			JeusBeanType jeusBean = jeusBeans.get(info.getBeanName());
			if (jeusBean != null) {
				info.setJeusBean(jeusBean);
				EJBDescProcessor.processClusteringMetadata(jeusBean, info, loader);
			}
			// Annotations are processed before the descriptor's session entry, so processSession
			// runs last and can override what they set.
			if (!moduleInfo.isMetadataComplete()) {
				ClassAnnotationReader reader = new ClassAnnotationReader(info.getBeanClass());
				reader.addAnnotationProcessor(new SessionAnnotationProcessor(moduleInfo, info));
				reader.addAnnotationProcessor(new EnvironmentAnnotationProcessor(info.getBeanNamingEnvironment()));
				reader.process(true);
			}
			if (sessions.containsKey(info.getBeanName())) {
				descProcessor.processSession(sessions.get(info.getBeanName()), info);
			}
		}
		if (ejbJar != null) {
			// Module-level assembly runs once after every bean has been filled in, on a copy of
			// the map typed as BeanInfo.
			new EJBDescProcessor(moduleInfo).process(ejbJar, new LinkedHashMap<String, BeanInfo>(beans));
		}
		for (SessionBeanInfo info : beans.values()) {
			// A bean with neither a business view nor a home gets a no-interface view;
			// createContainers generates its classes later.
			if (!info.hasBusinessView() && !info.hasEjbHome()) {
				info.setLocalBean(true);
			}
			if (info.getRunAsRole() != null) {
				info.setRunAsPrincipal(J2EESecurityUtil.getIdentityFromRunAsRole(info.getRunAsRole(), securityDomain, info.getSecurityPolicyID()));
			}
			setSecurityAnnotationInfo(info);
		}
	}

	/**
	 * The classes of the module archive that carry a session or message-driven bean annotation,
	 * found without loading the others.
	 */
	private List<Class> findBeanClasses() throws JeusDeploymentException {
		List<Class> classes = new ArrayList<Class>();
		AbstractArchive archive = deployer.getDeploymentRootArchive();
		for (Enumeration<String> e = archive.entries(); e.hasMoreElements();) {
			String entry = e.nextElement();
			if (!entry.endsWith(".class")) {
				continue;
			}
			try {
				InputStream in = archive.getEntry(entry);
				// A new checker for each entry, so one class's findings do not carry over to the
				// next.
				JavaEEClassAnnotationChecker checker = new JavaEEClassAnnotationChecker(JavaEEClassAnnotationChecker.CheckerType.EJB);
				try {
					// SKIP_CODE makes ASM read only the class structure and annotations, not
					// method bodies; the stream is closed even when reading fails.
					new ClassReader(in).accept(checker, ClassReader.SKIP_CODE);
				} finally {
					in.close();
				}
				if (checker.needClassLoading()) {
					// Drops the web-archive prefix, then the 6-character ".class" suffix:
					// WEB-INF/classes/a/b/C.class becomes a.b.C.
					String name = entry.startsWith("WEB-INF/classes/") ? entry.substring("WEB-INF/classes/".length()) : entry;
					// initialize=false loads the class without running its static initializer.
					classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, moduleInfo.getLoader()));
				}
			} catch (IOException ex) {
				// Any unreadable or unloadable entry aborts the scan and, with it, the deployment.
				throw new EJBDeploymentException("Reading " + entry + " of " + moduleInfo.getModuleId() + " failed.", ex);
			} catch (ClassNotFoundException ex) {
				throw new EJBDeploymentException("Loading " + entry + " of " + moduleInfo.getModuleId() + " failed.", ex);
			}
		}
		return classes;
	}

	/**
	 * Adds the bean an annotated class declares, or completes the descriptor's entry of that name
	 * with its class and session type.
	 */
	private static void addAnnotatedBean(ModuleInfo moduleInfo, Class cls, Map<String, SessionBeanInfo> beans) {
		String name;
		SessionType type;
		// Checked in the order Stateless, Stateful, Singleton; a class with none of these is
		// logged and skipped.
		if (cls.isAnnotationPresent(Stateless.class)) {
			name = ((Stateless) cls.getAnnotation(Stateless.class)).name();
			type = SessionType.STATELESS;
		} else if (cls.isAnnotationPresent(Stateful.class)) {
			name = ((Stateful) cls.getAnnotation(Stateful.class)).name();
			type = SessionType.STATEFUL;
		} else if (cls.isAnnotationPresent(Singleton.class)) {
			name = ((Singleton) cls.getAnnotation(Singleton.class)).name();
			type = SessionType.SINGLETON;
		} else {
			logger.log(Level.WARNING, "Message-driven beans are not deployed; " + cls.getName() + " is ignored.");
			return;
		}
		// An empty annotation name defaults to the simple class name, so @Stateless on a.b.Cart
		// names the bean Cart.
		if (name.length() == 0) {
			name = cls.getSimpleName();
		}
		SessionBeanInfo info = beans.get(name);
		if (info == null) {
			beans.put(name, new SessionBeanInfo(moduleInfo, name, cls.getName(), type));
		} else if (info.getBeanClassFullName() == null || info.getBeanClassFullName().equals(cls.getName())) {
			beans.put(name, new SessionBeanInfo(moduleInfo, name, cls.getName(), info.getSessionType() == null ? type : info.getSessionType()));
		}
	}

	/**
	 * The security annotations of the bean's business methods, kept when any method has some.
	 */
	private static void setSecurityAnnotationInfo(SessionBeanInfo info) throws EJBDeploymentException {
		Class beanClass = info.getBeanClass();
		List<Method> methods = new ArrayList<Method>();
		List<BusinessInterface> views = new ArrayList<BusinessInterface>(info.getLocalBusinessInterfaces());
		views.addAll(info.getRemoteBusinessInterfaces());
		try {
			for (BusinessInterface view : views) {
				for (Method m : view.getAsClassInstance().getMethods()) {
					// Each view method is looked up by name and the view's actual parameter types;
					// getMethod finds only public methods, and a missing one fails deployment.
					Method beanMethod = beanClass.getMethod(m.getName(), view.getActualParameterTypes(m));
					// A method shared by a local and a remote view is listed once.
					if (!methods.contains(beanMethod)) {
						methods.add(beanMethod);
					}
				}
			}
		} catch (NoSuchMethodException e) {
			throw new EJBDeploymentException("The bean class lacks a business method: " + e.getMessage(), info.getModuleId(), info.getBeanName());
		}
		// A no-interface bean exposes every public method, so those not declared by Object are
		// added as well.
		if (info.isLocalBean()) {
			for (Method m : beanClass.getMethods()) {
				if (m.getDeclaringClass() != Object.class && !methods.contains(m)) {
					methods.add(m);
				}
			}
		}
		EjbSecurityAnnotationInfo security = new EjbSecurityAnnotationInfo(beanClass, methods);
		// The info is kept only when the class declares roles or at least one method has its own
		// security setting.
		boolean specified = security.getDeclaredRoles().length > 0;
		for (MethodSecurityInfo m : security.getMethodList()) {
			specified |= m.isSecuritySpecified();
		}
		if (specified) {
			info.setSecurityAnnotationInfo(security);
		}
	}

	// containers ----------------------------------------------------------------------------------

	private void createContainers() throws JeusDeploymentException {
		// The module's security policy goes into the application policy before any container is
		// built.
		deployer.getAppPolicy().add(makePolicy());
		ArchiveClassLoader loader = deployer.getClassLoader();
		for (BeanInfo beanInfo : moduleInfo.getBeanList()) {
			SessionBeanInfo info = (SessionBeanInfo) beanInfo;
			if (info.isLocalBean()) {
				// The generator returns two classes: the first is stored as the generated
				// interface, and the second's name as the no-interface client class.
				Class[] view = NoInterfaceViewGenerator.generate(info.getBeanClass(), loader);
				info.setGenInterface(view[0]);
				info.setNoInterfaceClientClassName(view[1].getName());
			}
			AbstractContainer container;
			try {
				switch (info.getSessionType()) {
				case STATELESS:
					container = new StatelessSessionContainer(info, loader, securityDomain);
					break;
				case STATEFUL:
					container = new StatefulSessionContainer(info, loader, securityDomain);
					break;
				// Every type other than STATELESS and STATEFUL gets a singleton container, which
				// is also added to the singletons list.
				default:
					SingletonSessionContainer singleton = new SingletonSessionContainer(info, loader, securityDomain);
					singletons.add(singleton);
					container = singleton;
				}
			} catch (ContainerException e) {
				throw new EJBDeploymentException(e.getMessage(), e);
			}
			// A container enters the map only once built, so after a failure createAndDeploy
			// destroys just the earlier ones.
			containers.put(info.getBeanName(), container);
			ContainerDeployment.deployed(container);
		}
		// Registering the singletons also makes each one point back to this initializer.
		initializer.addSingletonContainers(singletons);
	}

	private jeus.security.base.Policy makePolicy() throws EJBDeploymentException {
		try {
			return J2EESecurityUtil.makePolicy(moduleInfo, securityDomain);
		} catch (Exception e) {
			throw new EJBDeploymentException("Making the security policy of " + moduleInfo.getModuleId() + " failed.", e);
		}
	}

	// life cycle ------------------------------------------------------------------------------------

	/**
	 * Starts every container: their naming entries, interceptors, pools and JNDI bindings.
	 */
	public void distribute() throws JeusDeploymentException {
		for (BeanContainer c : containers.values()) {
			try {
				c.start();
			} catch (ContainerException e) {
				throw new EJBDeploymentException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Brings the containers to RUNNING, then creates the start-up singletons unless the
	 * application creates them after all its modules.
	 */
	public void postDistribute() throws ContainerException {
		for (BeanContainer c : containers.values()) {
			c.postStart();
		}
		// If the initializer has already run its startup, this module's start-up singletons are
		// left to it; otherwise they are created here, dependencies first.
		if (!initializer.isInitialized()) {
			for (SingletonSessionContainer c : singletons) {
				if (((SessionBeanInfo) c.getBeanInfo()).isStartup()) {
					initializer.initializeSingleton(c);
				}
			}
		}
	}

	/**
	 * Resumes the containers of a stopped module.
	 */
	public void start() {
		for (BeanContainer c : containers.values()) {
			c.resume();
		}
	}

	/**
	 * Stops the module without undeploying it: the containers refuse calls until start.
	 */
	public void stop() {
		// Only suspends the containers; unlike stop(long), it neither waits nor passes a time
		// budget.
		for (BeanContainer c : containers.values()) {
			c.suspend();
		}
	}

	public void stop(long gracefulTimeMillis) {
		// A single LeftTime made from the budget is asked once per container, instead of giving
		// each container the full gracefulTimeMillis.
		LeftTime leftTime = new LeftTime(gracefulTimeMillis);
		for (BeanContainer c : containers.values()) {
			c.stop(leftTime.leftTime());
		}
	}

	/**
	 * Destroys the containers, the last made first, and leaves the engine.
	 */
	public void destroy(long gracePeriodInMillis) {
		LeftTime leftTime = new LeftTime(gracePeriodInMillis);
		List<BeanContainer> list = new ArrayList<BeanContainer>(containers.values());
		// Walks in reverse creation order, so with beans A then B, B is destroyed before A.
		for (int i = list.size() - 1; i >= 0; i--) {
			list.get(i).destroy(leftTime.leftTime());
		}
		EJBEngine engine = EJBEngine.getDefaultEngine();
		// Removing the module from the engine is skipped when there is no default engine.
		if (engine != null) {
			engine.removeDeployedModule(this);
			engine.removeRetiringModule(this);
		}
	}

	public void waitUntilEjbRequestDone(long remainedTimeout) {
		// Like stop(long): one LeftTime made from remainedTimeout is asked once per container.
		LeftTime leftTime = new LeftTime(remainedTimeout);
		for (BeanContainer c : containers.values()) {
			c.waitUntilEjbRequestDone(leftTime.leftTime());
		}
	}

	/**
	 * Lets every container passivate what has been idle; a failing container is logged.
	 */
	public void passivate(long timeStamp) {
		for (BeanContainer c : containers.values()) {
			try {
				c.passivate(timeStamp);
			} catch (ContainerException e) {
				logger.log(Level.WARNING, "Passivating " + c.getEJBId() + " failed.", e);
			}
		}
	}

	public void setSingletonInitializer(SingletonInitializer initializer) {
		// Adding the singletons also points each singleton container at the new initializer in
		// place of the module-local one.
		this.initializer = initializer;
		initializer.addSingletonContainers(singletons);
	}

	// queries --------------------------------------------------------------------------------------

	public String getModuleId() {
		return moduleInfo.getModuleId();
	}

	public ModuleInfo getModuleInfo() {
		return moduleInfo;
	}

	public EJBModuleDeployer getEJBModuleDeployer() {
		return deployer;
	}

	public Map<String, BeanContainer> getBeanContainerList() {
		// Returns the live map, not a copy.
		return containers;
	}

	public List<SingletonSessionContainer> getSingletonContainerList() {
		return singletons;
	}

	public boolean containsBeans() {
		// Based on metadata, so it can be true before any container exists, for example in
		// compile-only mode.
		return !moduleInfo.getBeanList().isEmpty();
	}
}
