/*
 * Starts an embeddable EJB container in the current JVM and deploys the EJB modules it finds. The
 * constructor only copies the bootstrap properties, and initialize does all setup: it configures
 * JNDI and transactions, builds a candidate list from the "javax.ejb.embeddable.modules" property
 * plus the class path minus system libraries, and keeps each candidate whose type resolves to EJB.
 * Deployment then runs in two passes over ejbModuleDeployerList: the first calls deploy() on each
 * module and records it, and the second runs preDistribute2 and postDistribute2 with that module's
 * DeploymentContext pushed. Jar modules are extracted under the runtime context's deployed
 * directory, and an earlier extraction is reused when its stored DeployedApplicationInfo still
 * matches. close undeploys every recorded module once, and after that getContext returns null.
 */
package jeus.ejb.embeddable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import javax.ejb.EJBException;
import javax.ejb.embeddable.EJBContainer;
import javax.enterprise.deploy.shared.ModuleType;
import javax.naming.Context;
import javax.xml.bind.JAXBException;

import jeus.deploy.DeployedApplicationInfo;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.archivist.InputJarArchive;
import jeus.deploy.archivist.JarArchiveFactory;
import jeus.deploy.deployer.EJBModuleDeployer;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.GracefulRedeploymentInformation;
import jeus.deploy.deployer.description.ModuleDeploymentDescription;
import jeus.deploy.deployer.description.type.ClassLoading;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.deploy.io.EjbDeploymentDescriptorFile;
import jeus.deploy.util.ModuleTypeResolver;
import jeus.ejb.EJBEngine;
import jeus.ejb.metadata.BeanInfo;
import jeus.jndi.JNSContextFactory;
import jeus.jndi.jns.common.Environment;
import jeus.jndi.jns.local.DirService;
import jeus.jndi.jns.local.JNDIClient;
import jeus.jndi.jns.local.JNDIClientFactory;
import jeus.jndi.jns.local.JNDILocalClient;
import jeus.jndi.jns.local.JNDIRemoteClient;
import jeus.jndi.jns.url.java.JavaURLContext;
import jeus.management.j2ee.DeploymentContext;
import jeus.management.j2ee.EJBModule;
import jeus.server.ServerContext;
import jeus.service.archive.ArchiveClassLoader;
import jeus.transaction.TMException;
import jeus.transaction.TMService;
import jeus.util.JeusProperties;
import jeus.util.file.FileUtils;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_EJB6;
import jeus.util.properties.JeusAppProperties;
import jeus.util.properties.JeusTMProperties;
import jeus.xml.binding.j2ee.EjbJarType;

public class StandaloneEJBContainer extends EJBContainer {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.ejb.embed");

	// System libraries on the class path that are never scanned as EJB modules
	private static final List<String> knownLibraries = Arrays.asList(
			ServerContext.DIR_SYSTEM_LIB + File.separator + "bean-validator.jar",
			ServerContext.DIR_SYSTEM_LIB + File.separator + "javaee.jar",
			ServerContext.DIR_SYSTEM_LIB + File.separator + "jeus.jar",
			ServerContext.DIR_SYSTEM_LIB + File.separator + "jeusapi.jar",
			ServerContext.DIR_SYSTEM_LIB + File.separator + "jeusasm.jar",
			ServerContext.DIR_SYSTEM_LIB + File.separator + "jeusjaxb.jar",
			ServerContext.DIR_SYSTEM_LIB + File.separator + "jeusutil.jar",
			ServerContext.DIR_SYSTEM_LIB + File.separator + "jeus-ctsport.jar",
			ServerContext.DIR_SYSTEM_LIB + File.separator + "jeus-eclipselink.jar",
			ServerContext.DIR_SYSTEM_LIB + File.separator + "jeus-gms.jar",
			ServerContext.DIR_SYSTEM_LIB + File.separator + "jeus-omgapi.jar",
			ServerContext.DIR_SYSTEM_LIB + File.separator + "jeus-toplink-essentials.jar",
			ServerContext.DIR_SYSTEM_LIB + File.separator + "jeus-tm.jar",
			ServerContext.DIR_SYSTEM_LIB + File.separator + "jeus-ws.jar",
			ServerContext.DIR_SYSTEM_LIB + File.separator + "jeus-ws.jar",
			ServerContext.DIR_SYSTEM_LIB + File.separator + "derby.jar",
			ServerContext.DIR_SYSTEM_LIB + File.separator + "howl.jar",
			ServerContext.DIR_SYSTEM_LIB + File.separator + "eclipselink.jar",
			ServerContext.DIR_SYSTEM_LIB + File.separator + "jmxremote.jar",
			ServerContext.DIR_SYSTEM_LIB + File.separator + "jmxtools.jar",
			ServerContext.DIR_SYSTEM_LIB + File.separator + "jxerces.jar",
			ServerContext.DIR_SYSTEM_LIB + File.separator + "tmaxjce_jdk15x.jar",
			ServerContext.DIR_SYSTEM_LIB + File.separator + "xml_resource.jar"
	);
	
	/**
	 * Keywords are matched as substrings of a class path entry, with a forward slash as the
	 * separator, and only when CTS_ENABLED is set and the entry ends in .jar or .zip.
	 */
	private static final List<String> knownLibraryKeywords = Arrays.asList(
			"glassfish" + "/" + "modules", 
			"glassfish" + "/" + "lib", 
			"javaeetck" + "/" + "lib", 
			"lib" + "/" + "system", 
			"lib" + "/" + "datasource"
	);

	///////////////////////////////////
	// Instance Variable
	///////////////////////////////////

	private Map<String, EJBModuleDeployer> ejbModuleDeployerList = new HashMap<String, EJBModuleDeployer>();
	/**
	 * Starts false and is switched to true by the first close call through compareAndSet, so
	 * undeployment happens at most once; getContext checks it.
	 */
	private AtomicBoolean closed = new AtomicBoolean();

	/**
	 * Never null: the constructor stores either an empty map or a copy of the bootstrap map.
	 */
	private final Map<?, ?> containerProperties;

	/**
	 * Captured at the start of initialize; it becomes each deployer's application class loader and
	 * the parent of each module's ArchiveClassLoader.
	 */
	private ClassLoader contextClassLoader;

	/**
	 * Built from the name ".ejbembed"; it supplies the transaction log directory and the deployed
	 * directory that holds extracted modules and the shared "_generated_" directory.
	 */
	private EJBEmbedRuntimeContext runetimeContext;

	/**
	 * A null map becomes an empty HashMap; otherwise the entries are copied into a new HashMap, so
	 * later changes to the caller's map are not seen here.
	 */
	StandaloneEJBContainer(Map<?, ?> properties) {
		if (properties == null) {
			this.containerProperties = new HashMap();
		} else {
			this.containerProperties = new HashMap(properties);
		}
	}

	/**
	 * Must run once after construction and before getContext. It throws EJBException when the
	 * thread has no context class loader. If no EJB module is found it returns early, with nothing
	 * deployed and the container still open.
	 */
	void initialize() throws EJBException {
		this.contextClassLoader = Thread.currentThread().getContextClassLoader();
		if (this.contextClassLoader == null) {
			throw new EJBException("The context class loader was not found.");
		}

		// Created first because both the transaction log path and the deployed directory used
		// below come from it.
		this.runetimeContext = new EJBEmbedRuntimeContext(".ejbembed");

		// ///////////////////////////////////////////////////////////////////////
		// 1. Unique to the Embedded container option.
		// ///////////////////////////////////////////////////////////////////////
		{
			// (1) Initalize Embedded Context (SystemProperty, JNDIService,
			// Transaction, JNDILocalClient)
			try {
				// These are process-wide system properties, so any InitialContext created later in
				// the JVM without its own factory setting uses the JNS factory.
				System.setProperty(Context.INITIAL_CONTEXT_FACTORY, jeus.jndi.JNSContextFactory.class.getName());
				System.setProperty(Context.URL_PKG_PREFIXES, "jeus.jndi.jns.url");

				// JAXB fast loading option - Option exclusively used for the embedded container.
				System.setProperty("com.sun.xml.bind.v2.runtime.JAXBContextImpl.fastBoot", "true");

				Hashtable env = new Hashtable();
				
				
				// Start JNDI Local Client and begin initializing environment
				JNDIClient jndiClient = JNDILocalClient.getInstance(env);
				// Registering the client here is what lets printDeploymentResult later fetch the
				// same client through JNDIClientFactory.getJNDIClient.
				JNDIClientFactory.setJNDIClient(jndiClient);
			} catch (Exception e) {
				throw new EJBException("Preparing the default system properties failed.", e);
			}

			// (2) Initiate Transaction.
			try {
				// A jeus.tm.logdir already set by the caller wins; the runtime context's path is
				// used only when the property is absent.
				if (System.getProperty("jeus.tm.logdir") == null) {
					System.setProperty("jeus.tm.logdir", this.runetimeContext.getTmlogDirPath());
				}

				TMService.initTMServerInClient(null, "client", JeusTMProperties.CLIENT_SPECIFIED_PORT, 9756);
			} catch (TMException e) {
				throw new EJBException("Preparing the transaction service failed.", e);
			}
		}

		// Files add explicit candidates; names do not add anything and only filter which
		// discovered EJB modules are deployed.
		List<File> specifiedModuleFileList = new ArrayList();
		List<String> chosenModuleNameList = new ArrayList();

		// A String or String[] value becomes the name filter, and a File or File[] value is added
		// to the candidates. A value of any other type is ignored. Example: modules = "orders"
		// deploys only an EJB module named orders, even when other EJB jars are on the class path.
		if (this.containerProperties.containsKey("javax.ejb.embeddable.modules")) {
			Object o = this.containerProperties.get("javax.ejb.embeddable.modules");
			if (o instanceof String) {
				chosenModuleNameList.add((String) o);
			} else if (o instanceof String[]) {
				chosenModuleNameList.addAll(Arrays.asList((String[]) o));
			} else if (o instanceof File) {
				specifiedModuleFileList.add((File) o);
			} else if (o instanceof File[]) {
				specifiedModuleFileList.addAll(Arrays.asList((File[]) o));
			}
		}

		// ///////////////////////////////////////////////////////////////////////
		// 3. Scan EJB modules in CLASSPATH (Module Discovery)
		//
		// Jar files and unzipped directories on the class path are checked.
		// ///////////////////////////////////////////////////////////////////////

		long discoveryStartingTime = System.currentTimeMillis();

		if (logger.isLoggable(JeusMessage_EJB6._4094_LEVEL)) {
			logger.log(JeusMessage_EJB6._4094_LEVEL, JeusMessage_EJB6._4094);
		}

		String classPaths = System.getProperty("java.class.path");

		// Checked only when assertions are enabled; otherwise a missing class path fails at the
		// tokenizer.
		assert classPaths != null;

		// Each class path entry, split on the platform path separator, is appended after any File
		// candidates unless it ends with a known system library.
		StringTokenizer tokenizer = new StringTokenizer(classPaths, File.pathSeparator);
		while (tokenizer.hasMoreTokens()) {
			String classPath = tokenizer.nextToken();
			if (checkIfWellKnownLibrary(classPath)) {
				continue;
			}

			specifiedModuleFileList.add(new File(classPath));
		}

		// Keyed by module name, so when two archives resolve to the same name the later put
		// replaces the earlier. HashMap iteration also means deployment order does not follow
		// class path order.
		Map<String, AbstractArchive> ejbModuleArchiveList = new HashMap<String, AbstractArchive>();

		for (File moduleFile : specifiedModuleFileList) {
			String absPath = moduleFile.getAbsolutePath();
			// The name derived from the path is the default; a module-name element in ejb-jar.xml
			// replaces it below.
			String moduleName = FileUtils.getSimpleNameFromPath(absPath);

			AbstractArchive archive = null;
			try {
				// Directories open as file archives and all other entries open as jars. An
				// IOException while opening or resolving is only logged, and the entry is skipped.
				if (moduleFile.isDirectory()) {
					archive = FileArchiveFactory.openArchiveStatic(moduleFile);
				} else {
					archive = JarArchiveFactory.openArchiveStatic(moduleFile);
				}

				ModuleType moduleType = ModuleTypeResolver.getModuleType(archive);

				// Only EJB modules are collected.
				if (ModuleType.EJB == moduleType) {
					// With no descriptor the path-derived name stays.
					InputStream is = ModuleTypeResolver.getDeploymentDescriptor(archive);
					if (is != null) {
						try {
							EjbJarType ejbJarJaxb = (EjbJarType) new EjbDeploymentDescriptorFile().getDeploymentDescriptor(is);
							if (ejbJarJaxb.isSetModuleName()) {
								moduleName = ejbJarJaxb.getModuleName().getValue();
							}
						} catch (JAXBException e) {
							// A malformed ejb-jar.xml aborts initialize immediately, before any
							// module is deployed.
							throw new EJBException("Reading ejb-jar.xml failed from " + moduleFile, e);
						} finally {
							try {
								// Closed in finally whether or not parsing succeeded; a failure to
								// close is ignored.
								is.close();
							} catch (IOException e) {
							}
						}
					}

					// An empty name list accepts every EJB module. Otherwise the name must be
					// listed: with names ["a"], module "b" is logged and skipped.
					if (chosenModuleNameList.isEmpty() == false && chosenModuleNameList.contains(moduleName) == false) {
						if (logger.isLoggable(JeusMessage_EJB6._4095_LEVEL)) {
							logger.log(JeusMessage_EJB6._4095_LEVEL, JeusMessage_EJB6._4095, moduleFile);
						}

						continue;
					}

					ejbModuleArchiveList.put(moduleName, archive);
				} else {
					if (logger.isLoggable(JeusMessage_EJB6._4096_LEVEL)) {
						logger.log(JeusMessage_EJB6._4096_LEVEL, JeusMessage_EJB6._4096, moduleFile);
					}
					continue;
				}
			} catch (IOException e) {
				if (logger.isLoggable(JeusMessage_EJB6._4097_LEVEL)) {
					logger.log(JeusMessage_EJB6._4097_LEVEL, JeusMessage_EJB6._4097, moduleFile, e);
				}

			}
		}

		if (logger.isLoggable(JeusMessage_EJB6._4098_LEVEL)) {
			logger.log(JeusMessage_EJB6._4098_LEVEL, JeusMessage_EJB6._4098, System.currentTimeMillis() - discoveryStartingTime);
		}

		// Returns before the EJBEngine is created, so nothing is deployed, but close and
		// getContext still work.
		if (ejbModuleArchiveList.isEmpty()) {
			if (logger.isLoggable(JeusMessage_EJB6._4099_LEVEL)) {
				logger.log(JeusMessage_EJB6._4099_LEVEL, JeusMessage_EJB6._4099);
			}
			return;
		}

		// ///////////////////////////////////////////////////////////////////////
		// 4. Deploy Modules to the Embedded Container
		// ///////////////////////////////////////////////////////////////////////

		if (logger.isLoggable(Level.INFO)) {
			// The INFO summary lists each module as "name : archive URI".
			StringBuilder builder = new StringBuilder(50);

			builder.append("Found EJB Modules [name : path]").append('\n');
			for (String moduleName : ejbModuleArchiveList.keySet()) {
				builder.append('\t').append(moduleName).append(" : ").append(ejbModuleArchiveList.get(moduleName).getArchiveUri()).append('\n');
			}

			logger.log(Level.INFO, builder.toString());
		}

		// 4-0. Create the EJB engine.
		new EJBEngine();

		// First pass: each module is prepared and deployed in turn. Any exception calls close(),
		// which undeploys the modules already recorded, and then rethrows.
		for (String moduleName : ejbModuleArchiveList.keySet()) {
			AbstractArchive archive = ejbModuleArchiveList.get(moduleName);

			try {
				/*
				 * ////////////////////////////////////////////////// 0. Prerequisites for EJB module deployment //////////////////////////////////////////////////
				 */
				// 0-1. Instantiate mbean.
				EJBModule mbean = new EJBModule(null, this);

				// 0-2. Instantiate EJBModuleDeployer.
				EJBModuleDeployer ejbModuleDeployer = new EJBModuleDeployer(mbean);
				// The mbean and the deployer reference each other, so the deployer is set right
				// after it is built.
				mbean.setDeployer(ejbModuleDeployer);

				// 0-3. Prepare deployment descriptor
				ApplicationDeploymentDescription applicationDeploymentDescription = new ApplicationDeploymentDescription();
				// Each module is deployed as its own EJB application with isolated class loading,
				// with generated files kept and without fast deploy. Directory mode is on only for
				// directory archives.
				applicationDeploymentDescription.setApplicationPath(archive.getArchiveUri());
				applicationDeploymentDescription.setApplicationType(JeusModuleType.EJB);
				applicationDeploymentDescription.setApplicationName(moduleName);
				applicationDeploymentDescription.setClassLoading(ClassLoading.ISOLATED);
				applicationDeploymentDescription.setFastDeploy(false);
				applicationDeploymentDescription.setKeepGenerated(true);
				applicationDeploymentDescription.setDirectoryMode(archive instanceof FileArchive);

				ModuleDeploymentDescription moduleDeploymentDescription = new ModuleDeploymentDescription();
				// The module URI is the last path element of the archive URI.
				moduleDeploymentDescription.setModuleUri(FileUtils.getFileNameFromPath(applicationDeploymentDescription.getApplicationPath()));

				// 0-4. Initialize EJBModuleDeployer.
				ejbModuleDeployer.initialize(applicationDeploymentDescription, moduleDeploymentDescription, new GracefulRedeploymentInformation());

				// 0-5. Set up class loader.
				// 0-5-1. Set up application class loader.
				ejbModuleDeployer.setApplicationClassLoader(this.contextClassLoader);
				
				////////////////////////////////////////////////////
				// 0-5-2. Initialize module class loader.//
				/////////////////////////////////////////////////////
				ejbModuleDeployer.setClassLoader(new ArchiveClassLoader(new FileArchive[0], contextClassLoader));

				// 0-6. Set up generation directory.

				// 0-6-1. Set the deployment directory.
				File generatedHome = new File(this.runetimeContext.getDeployedDirPath(), "_generated_");
				// One "_generated_" directory under the deployed directory is shared by all
				// modules; it is created only if it is missing.
				if (generatedHome.exists() == false) {
					if (generatedHome.mkdir() == false) {
						// A failure to create the directory is ignored here;
						// it surfaces later when the directory is used.
					}
				}
				ejbModuleDeployer.setModuleGenerationDirectoryArchive(FileArchiveFactory.openArchiveStatic(generatedHome));


				// 0-7. The deployment root archive settings are set here.
				boolean useDeployedImage = false;
				// A directory module is used in place as its own root archive and counts as a
				// deployed image, so no deploy info file is written for it in step 2.
				if (archive instanceof FileArchive) {
					ejbModuleDeployer.setDeploymentRootArchive((FileArchive)archive);
					useDeployedImage = true;
				} else if (archive instanceof InputJarArchive) {
					// A jar module is extracted into the deployed directory, unless an
					// unchanged, previously extracted image is already there.
					ejbModuleDeployer.setDeploymentRootArchive(this.checkAndExtractApplicationArchive((InputJarArchive)archive, moduleName, useDeployedImage));
					// The flag is true only when info loaded from the root archive exists and
					// matches the current name, URI and lastModified time. Example: a jar
					// unchanged since the previous run reuses its stored image and skips rewriting
					// the info; a jar rebuilt since then gets a fresh info file after deploy.
					DeployedApplicationInfo deployedInfo = DeployedApplicationInfo.load(ejbModuleDeployer.getDeploymentRootArchive());
					useDeployedImage = deployedInfo != null && deployedInfo.isSameApplication(moduleName, archive.getArchiveUri(), new File(archive.getArchiveUri()).lastModified());
				} else {
					throw new RuntimeException("Internal code error");
				}

				// 0-8. Pass the flag for additional EmbeddedEJBContainerMode profile through the deployment context.
				DeploymentContext context = ejbModuleDeployer.getDeploymentContext();
				// Deployment code downstream can read this flag from the context data to apply
				// embedded-mode behaviour.
				context.setContextData("EmbeddableEJBContainerMode", true);

				//////////////////////////////////////////////////
				// 1. EJB Module Deployment Preparation 
				//////////////////////////////////////////////////

				// 1-1. Pass the custom app name from the client property.
				if (this.containerProperties.containsKey("javax.ejb.embeddable.appName")) {
					// The value is cast to String, so an appName of another type throws
					// ClassCastException, which the catch below wraps. A blank or whitespace-only
					// name is ignored.
					Object appName = this.containerProperties.get("javax.ejb.embeddable.appName");
					if (appName != null && ((String)appName).trim().equals("") == false) {
						context.setContextData("javax.ejb.embeddable.appName", appName);
					}
				}

				// 1-2. Perform the steps of module deployments.
				ejbModuleDeployer.deploy();
				// A module is recorded only after deploy() succeeds, so close() never undeploys a
				// module whose deploy failed.
				this.ejbModuleDeployerList.put(moduleName, ejbModuleDeployer);

				//////////////////////////////////////////////////
				// 2. Creating a Deploy Info File.
				//////////////////////////////////////////////////
				if (useDeployedImage == false) {
					// The stored name, source URI and source timestamp are what
					// checkAndExtractApplicationArchive compares on the next run. A failure to
					// store is only logged and does not stop deployment.
					FileArchive dir = ejbModuleDeployer.getDeploymentRootArchive();

					DeployedApplicationInfo appInfo = new DeployedApplicationInfo(moduleName, archive.getArchiveUri());
					appInfo.setSourceTimestamp(new File(archive.getArchiveUri()).lastModified());
					appInfo.setDeploymentTimestamp(System.currentTimeMillis());
					try {
						appInfo.store(dir);
					} catch (IOException ex) {
						if (logger.isLoggable(JeusMessage_EJB6._4100_LEVEL)) {
							logger.log(JeusMessage_EJB6._4100_LEVEL, JeusMessage_EJB6._4100, dir.getArchiveUri(), ex);
						}
					}
				}
			} catch (Exception e) {
				// Undeploys and clears every deployer recorded so far and shuts down the remote
				// JNDI client before rethrowing. An EJBException passes through unwrapped.
				close();

				// An EJBException is rethrown unchanged; any other exception is wrapped with the
				// module name.
				if (e instanceof EJBException) {
					throw (EJBException) e;
				} else {
					throw new EJBException("Failed to deploy module[" + moduleName + "]", e);
				}
			}
		}

		//////////////////////////////////////////////////
		// 3. Final Module Distribution.
		//////////////////////////////////////////////////
		// 3-1. preDistribute2
		for (String moduleName : this.ejbModuleDeployerList.keySet()) {
			// Second pass, over recorded deployers only: both distribution steps of a module run
			// before the next module starts.
			EJBModuleDeployer ejbModuleDeployer = this.ejbModuleDeployerList.get(moduleName);

			// Push the deployment context so that it can be used in the following steps.
			DeploymentContext context = ejbModuleDeployer.getDeploymentContext();

			try {
				// The context is pushed before the steps and popped in the inner finally, so the
				// context stack is restored even when a step throws.
				DeploymentContext.pushContext(context);

				try {
					// Deploy EJB Module.
					ejbModuleDeployer.preDistribute2();

					ejbModuleDeployer.postDistribute2();
				} finally {
					// Before finishing each step, you are required to pull out the deployment context.
					DeploymentContext.popContext();
				}
			} catch (Exception e) {
				// By this point every module is recorded, so close undeploys all of them,
				// including ones whose second pass already finished.
				close();

				if (e instanceof EJBException) {
					throw (EJBException)e;
				} else {
					throw new EJBException("Failed to deploy module[" + moduleName + "]", e);
				}
			}
		}

		//////////////////////////////////////////////////
		// 4. Print Embedded Container Module Deployment Result
		//////////////////////////////////////////////////
		this.printDeploymentResult();
	}

	/**
	 * Returns true when the trimmed entry ends with any known system library path. In CTS mode it
	 * also returns true when a .jar or .zip entry contains a keyword; for example
	 * "/opt/x/lib/system/foo.jar" matches "lib/system" and is skipped.
	 */
	private boolean checkIfWellKnownLibrary(String classPath) {
		classPath = classPath.trim();
		for (String systemLib : knownLibraries) {
			if (classPath.endsWith(systemLib)) {
				return true;
			}
		}

		if (JeusProperties.CTS_ENABLED) {
			for (String keyword : knownLibraryKeywords) {
				if (classPath.contains(keyword)) {
					if (classPath.endsWith(".jar") || classPath.endsWith(".zip")) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Returns the directory archive at deployed directory/moduleName. An existing image is kept
	 * when its stored info matches the jar's name, URI and lastModified time; otherwise the jar is
	 * extracted again. The useDeployedImage argument only seeds this decision, and changes to it
	 * here are not seen by the caller.
	 */
	private FileArchive checkAndExtractApplicationArchive(InputJarArchive moduleArchive, String moduleName, boolean useDeployedImage) throws IOException {
		File deployedModuleHome = new File(this.runetimeContext.getDeployedDirPath(), moduleName);

		FileArchive deployedModuleArchive = null;

		if (deployedModuleHome.exists()) {
			deployedModuleArchive = FileArchiveFactory.openArchiveStatic(deployedModuleHome);
			DeployedApplicationInfo appInfo = DeployedApplicationInfo.load(deployedModuleArchive);

			if (appInfo != null) {
				long sourceTimestamp = new File(moduleArchive.getArchiveUri()).lastModified();
				if (appInfo.isSameApplication(moduleName, moduleArchive.getArchiveUri(), sourceTimestamp)) {
					useDeployedImage = true;
				}
			}
		}

		if (useDeployedImage == false) {
			FileArchive parentDirToExtract = FileArchiveFactory.openArchiveStatic(this.runetimeContext.getDeployedDirPath());
			// Any earlier extraction under the module name is removed first, so the new image does
			// not mix with old files.
			parentDirToExtract.deleteEntry(moduleName);

			// Extract the module archive into the deployed directory.
			moduleArchive.extractArchive(parentDirToExtract, moduleName);

			// Set the deployed archive.
			deployedModuleArchive = FileArchiveFactory.openArchiveStatic(deployedModuleHome);
		}

		return deployedModuleArchive;
	}

	/**
	 * Returns null after close, with a log message. Otherwise each call returns a new
	 * JavaURLContext over an empty environment; if creating it throws, the stack trace is printed
	 * and null is returned.
	 */
	@Override
	public Context getContext() {
		if (this.closed.get()) {
			if (logger.isLoggable(JeusMessage_EJB6._4101_LEVEL)) {
				logger.log(JeusMessage_EJB6._4101_LEVEL, JeusMessage_EJB6._4101);
			}

			return null;
		}

		try {
			Hashtable env = new Hashtable();

			return new JavaURLContext(env);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public void close() {
		// Only the first caller gets past compareAndSet, so a repeated close or one from a failed
		// initialize does nothing more. Each undeploy failure is ignored, so the remaining modules
		// are still undeployed with the default graceful timeout.
		if (this.closed.compareAndSet(false, true)) {

			for (String moduleName : this.ejbModuleDeployerList.keySet()) {
				EJBModuleDeployer ejbModuleDeployer = this.ejbModuleDeployerList.get(moduleName);
				try {
					// Undeploy the module.
					ejbModuleDeployer.doUndistribute(true, JeusAppProperties.DEFAULT_GRACEFUL_UNDEPLOYMENT_TIMEOUT);
				} catch (Exception e) {
				}
			}

			cleanup();
		}
	}

	/**
	 * Runs from close, which initialize also calls on failure. Errors from
	 * JNDIRemoteClient.down are swallowed, so cleanup never throws.
	 */
	private void cleanup() {
		// Clearing the map empties the collection returned by getEJBModuleDeployers.
		this.ejbModuleDeployerList.clear();

		try {
			JNDIRemoteClient.down();
		} catch (Throwable th) {
		}
	}

	/**
	 * Returns the container properties of this Embeddable EJB container which are specified by the bootstrap bean.
	 */
	Map<?, ?> getContainerProperties() {
		return containerProperties;
	}

	
	/**
	 * Displays information about modules deployed as a log.
	 */
	private void printDeploymentResult() {
		// At FINER only: logs each recorded module with its bean names, then the JNDI binding keys
		// and environment entries. Errors while reading JNDI are ignored.
		if (logger.isLoggable(Level.FINER)) {
			StringBuilder builder = new StringBuilder();
			builder.append("EJB module list").append('\n');

			for (String moduleName : this.ejbModuleDeployerList.keySet()) {
				EJBModuleDeployer ejbModuleDeployer = this.ejbModuleDeployerList.get(moduleName);

				builder.append("module : ").append(moduleName).append('\n');
				for (BeanInfo beanInfo : ejbModuleDeployer.getBeanList()) {
					builder.append('\t').append("bean : ").append(beanInfo.getBeanName()).append('\n');
				}
			}

			logger.log(Level.FINER, builder.toString());

			/*
			 * Print JNDIService Environment and Binding
			 */
			try {
				JNDIClient jndiClient = JNDIClientFactory.getJNDIClient();

				DirService directory = jndiClient.getDirService();

				builder = new StringBuilder();
				builder.append("JNDI repository info").append('\n');
				for (String key : directory.getLocalBindingRepository().keySet()) {
					builder.append('\t').append(key).append('\n');
				}

				builder.append('\n').append('\n');

				Map<String, Environment> repo = directory.getLocalEnvironmentRepository();
				for (String key : repo.keySet()) {
					builder.append('\t').append(key).append('=').append(repo.get(key)).append('\n');
				}

				logger.log(Level.FINER, builder.toString());
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * HashMap.values returns a live view, so callers see modules added during initialize and an
	 * empty collection after close.
	 */
	public Collection<EJBModuleDeployer> getEJBModuleDeployers() {
		return this.ejbModuleDeployerList.values();
	}
}
