/*
 * Represents one running server as a management bean and gives remote callers permission-checked
 * access to its lifecycle, deployed modules, JVMs, resources, engines and network listeners.
 * addChild and removeChild sort child object names into separate lists by their j2eeType, or by
 * their engine type when the j2eeType is not one of the listed kinds. makePermissions builds the
 * resource permissions that the getters check, and postCreation creates the deployment target from
 * this bean's registered name. Lifecycle calls check a "boot" or "down" permission and then go to
 * the underlying Server. ejbCompiler launches a separate Java process for application compilation.
 */
package jeus.management.j2ee;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import jeus.deploy.TargetImpl;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSServerDescriptor;
import jeus.descriptor.bind.DatabaseResourceJaxbHelper;
import jeus.ejb.util.StringUtil;
import jeus.management.JMXManagerException;
import jeus.management.JMXUtility;
import jeus.net.SocketID;
import jeus.security.base.SecurityCommonService;
import jeus.security.resource.ResourcePermission;
import jeus.security.util.PermissionMaker;
import jeus.server.JeusServerException;
import jeus.server.JeusServerPermissions;
import jeus.server.ResourceLeakManager;
import jeus.server.Server;
import jeus.server.service.JEUSService;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.transport.unification.UnifiedTransportServerInfo;
import jeus.util.CUtility;
import jeus.util.JeusBootstrapProperties;
import jeus.util.JeusVersion;
import jeus.util.message.JeusMessage_JMX;

public class J2EEServer extends JEUSService implements J2EEServerMBean {
	/**
	 * Holds applications and EJB, web, connector and client modules registered through addChild.
	 */
	private Vector<ObjectName> mDeployedObjects = new Vector<ObjectName>();

	private Vector mJVMs = new Vector();
	private Vector mResources = new Vector();
	private Vector<ObjectName> mEngines = new Vector<ObjectName>();

	private Vector services = new Vector();

	private Server server;
	private String serverName;
	private TargetImpl target;
	/**
	 * Cached text form of the start time, filled on the first getStartedTime call.
	 */
	private String serverStartedTime;

	/**
	 * Each of these stays null until makePermissions runs, because the constructor does not set
	 * them.
	 */
	private Permission getEnginesPermission;
	private Permission getjavaVMsPermission;
	private Permission getresourcesPermission;
	private Permission getModulesPermission;
	/**
	 * getserverInfoPermission and getServerInfoPermission are built with the same "getserverInfo"
	 * action; version, vendor and service getters check the first, and getAliveServerNames checks
	 * the second.
	 */
	private ResourcePermission getserverInfoPermission;
	private Permission getPIDPermission;
	private Permission getServerInfoPermission;
	private Permission compilerPermission;

	public static final String APP_NAME = "app-name";
	public static final String SYSTEM_APP = "isSystemApp";

	/**
	 * Static and volatile, so every thread sees whether any web or EJB engine is currently
	 * registered; addChild sets the flags and removeChild clears them.
	 */
	private static volatile boolean doesWebEngineExist = false;
	private static volatile boolean doesEJBEngineExist = false;

	private static J2EEServer instance = null;
	/**
	 * Creates the bean on the first call from the process's Server and returns that same object
	 * afterwards.
	 */
	public static J2EEServer getInstance() throws IOException{
		if(instance == null){
			instance = new J2EEServer(Server.getInstance());
		}
		return instance;
	}

	/**
	 * The argument must be a Server or the cast throws ClassCastException; the server name cached
	 * here drives the permission name and the lifecycle permission checks.
	 */
	private J2EEServer(Object targetInput) throws IOException {
		server = (Server) targetInput;
		serverName = server.getServerName();

		setParentType(1);
	}
	

	/**
	 * Unlike the domain bean, this uses the caller's server name and parent and registers the
	 * singleton with type J2EEServer.
	 */
	@Override
	public void createMBean(String srvName, ObjectName parent) throws InstanceAlreadyExistsException,IOException {
		instance.createMBean(srvName, "J2EEServer", parent, null, null);
	}
	
	@Override
	protected String initPermissionName() throws JMXManagerException {
		return JeusServerPermissions.getPermissionName(serverName);
	}

	@Override
	public String getserverVersion() {
		SecurityCommonService.checkPermissionWithRuntimeException(getserverInfoPermission);
		return JeusVersion.getVersion();
	}

	@Override
	public String getserverVendor() {
		SecurityCommonService.checkPermissionWithRuntimeException(getserverInfoPermission);
		return "EXAMPLE VENDOR";
	}

	@Override
	public String[] getjavaVMs() {
		SecurityCommonService.checkPermissionWithRuntimeException(getjavaVMsPermission);
		return JMXUtility.getAsStringArray(mJVMs);
	}

	@Override
	public String[] getresources() {
		SecurityCommonService.checkPermissionWithRuntimeException(getresourcesPermission);
		return JMXUtility.getAsStringArray(mResources);
	}

	@Override
	public String[] getjeusServices() {
		SecurityCommonService.checkPermissionWithRuntimeException(getserverInfoPermission);
		return JMXUtility.getAsStringArray(services);
	}

	/**
	 * startOnStandby and resume require the server's "boot" permission, while suspend and down
	 * require "down".
	 */
	@Override
	public boolean startOnStandby(boolean force) {
		SecurityCommonService.checkPermissionWithRuntimeException(JeusServerPermissions
				.getServerResourcePermission(serverName, "boot"));
		return server.startOnStandby(force);
	}

	@Override
	public boolean resume() {
		SecurityCommonService.checkPermissionWithRuntimeException(JeusServerPermissions
				.getServerResourcePermission(serverName, "boot"));
		return server.resumeServer();
	}

	@Override
	public boolean suspend(long suspendTimeout) {
		SecurityCommonService.checkPermissionWithRuntimeException(JeusServerPermissions
				.getServerResourcePermission(serverName, "down"));
		return server.suspendServer(suspendTimeout);

	}

	/**
	 * Any Throwable from shutdown, errors included, is wrapped in a JeusServerException that
	 * carries this bean's name.
	 */
	@Override
	public boolean down(long shutdownTimeout) throws JeusServerException {
		SecurityCommonService.checkPermissionWithRuntimeException(JeusServerPermissions
			.getServerResourcePermission(serverName, "down"));
		try{
			return server.shutdown(shutdownTimeout);
		}catch(Throwable t){
			throw new JeusServerException(JeusMessage_JMX.JMX_38, myNameString, t);
		}
	}

	@Override
	public ObjectName[] getEngines() {
		SecurityCommonService.checkPermissionWithRuntimeException(getEnginesPermission);
		return mEngines.toArray(new ObjectName[mEngines.size()]);
	}

	@Override
	public void checkAlive() {

	}

	@Override
	public String[] getdeployedObjects() {
		SecurityCommonService.checkPermissionWithRuntimeException(getModulesPermission);
		return JMXUtility.getAsStringArray(mDeployedObjects);
	}

	/**
	 * Returns the cluster type's name from the runtime server descriptor, or null when the server
	 * is not clustered.
	 */
	@Override
	public String getClusterName() {
		JEUSServerDescriptor serverDes = JEUSConfigurationRoot.getInstance()
														 .getRuntimeServerDescriptor();

		if (serverDes.isClustered()) {
			return serverDes.getClusterType().getName();
		} else {
			return null;
		}
	}

	@Override
	public String[] getEventTypes() {
		return eventType;
	}

	@Override
	public MBeanNotificationInfo[] getNotificationInfo() {
		return eventNotificationInfo;
	}

	/**
	 * Writes marker lines to standard output around a stack dump of this process's own PID.
	 */
	@Override
	public void dumpThread() {
		System.out.println("Dump Stack for the server " + serverName);
		CUtility.dumpThreadStack(CUtility.thisProcessPID);
		System.out.println("End of dump Stack for the server " + serverName);
		System.out.println("Please check jvm.log in the log home, too");
	}

	/**
	 * Converts between the text form of the leak action and the integer that ResourceLeakManager
	 * stores as a static, process-wide setting.
	 */
	@Override
	public String getActionOnResourceLeak() {
		return DatabaseResourceJaxbHelper
				               .convertActionOnConnectionLeakToString(ResourceLeakManager.getGlobalActionOnLeak());
	}

	@Override
	public void setActionOnResourceLeak(final String action) {
		int actionAsInt = DatabaseResourceJaxbHelper.convertActionOnConnectionLeakToInt(action);
		ResourceLeakManager.setGlobalActionOnLeak(actionAsInt);
	}


	@Override
	public JeusServerState getCurrentStatus() {
		return server.getServerState();
	}

	/**
	 * Formats the start time with Date.toString once, and later calls return the same string.
	 */
	@Override
	public String getStartedTime() {
		if (serverStartedTime == null) {
			serverStartedTime = new Date(Server.getStartedTime()).toString();
		}
		return serverStartedTime;
	}

	@Override
	public int getPID() {
		SecurityCommonService.checkPermissionWithRuntimeException(getPIDPermission);
		return CUtility.thisProcessPID;
	}

	/**
	 * Each permission is a resource permission on permissionName with its own action, except the
	 * PID permission, which reuses the one held by the Server's permission set.
	 */
	@Override
	protected void makePermissions() {
		super.makePermissions();
		getEnginesPermission = PermissionMaker
				.makeResourcePermission(permissionName, "getEngines");
		getjavaVMsPermission = PermissionMaker
				.makeResourcePermission(permissionName, "getjavaVMs");
		getresourcesPermission = PermissionMaker.makeResourcePermission(permissionName,
				"getresources");
		getserverInfoPermission = PermissionMaker.makeResourcePermission(permissionName,
				"getserverInfo");
		getModulesPermission = PermissionMaker.makeResourcePermission(permissionName,
				"getModules");
		getPIDPermission = server.getPermissions().getPID;
		getServerInfoPermission = PermissionMaker.makeResourcePermission(permissionName,
				"getserverInfo");
		compilerPermission 		= PermissionMaker.makeResourcePermission(permissionName, "remote_compiler");
	}

	/**
	 * getTarget returns null until this runs, because the target needs the registered object name.
	 */
	@Override
	protected void postCreation(boolean pRegistrationDone) throws Exception {
		target = new TargetImpl(myObjectName);
	}

	/**
	 * checkCodeSubject runs before anything is stored. Children are matched first on j2eeType as
	 * modules, JVMs or resources, then on engine type, and only after that as JeusService.
	 * Unmatched types are dropped without calling the superclass, and Vectors keep duplicates.
	 */
	@Override
	public void addChild(ObjectName pChild) {
		SecurityCommonService.checkCodeSubject();

		String lType = JMXUtility.getJ2eeType(pChild);

		if ("J2EEApplication".equals(lType)
				|| "EJBModule".equals(lType)
				|| "ResourceAdapterModule".equals(lType)
				|| "WebModule".equals(lType)
				|| "AppClientModule".equals(lType)) {
			mDeployedObjects.add(pChild);
			super.addChild(pChild);
		} else if ("JVM".equals(lType)) {
			mJVMs.add(pChild);
			super.addChild(pChild);
		} else if ("JNDIResource".equals(lType)
				|| "JMSResource".equals(lType)
				|| "URLResource".equals(lType)
				|| "JavaMailResource".equals(lType)
				|| "JDBCResource".equals(lType)
				|| "JCAResource".equals(lType)
				|| "JTAResource".equals(lType)) {
			mResources.add(pChild);
			super.addChild(pChild);
		} else {
			String jeusType = JMXUtility.getJeusType(pChild);

			if ("WebEngine".equals(jeusType)
					|| "EJBEngine".equals(jeusType)
					|| "JMSEngine".equals(jeusType)) {
				mEngines.add(pChild);

				// Only web and EJB engines raise a flag; a JMS engine is stored in the engine list
				// alone.
				if ("WebEngine".equals(jeusType))
					doesWebEngineExist = true;
				else if ("EJBEngine".equals(jeusType))
					doesEJBEngineExist = true;

				super.addChild(pChild);
			} else if ("JeusService".equals(lType)) {
				services.add(pChild);
				super.addChild(pChild);
			}
		}
	}

	/**
	 * Uses the same classification as addChild, so a child must keep the same type properties to
	 * be found and removed.
	 */
	@Override
	public void removeChild(ObjectName pChild) {
		SecurityCommonService.checkCodeSubject();

		String lType = JMXUtility.getJ2eeType(pChild);

		if ("J2EEApplication".equals(lType)
				|| "EJBModule".equals(lType)
				|| "ResourceAdapterModule".equals(lType)
				|| "WebModule".equals(lType)
				|| "AppClientModule".equals(lType)) {
			mDeployedObjects.remove(pChild);
			super.removeChild(pChild);
		} else if ("JVM".equals(lType)) {
			mJVMs.remove(pChild);
			super.removeChild(pChild);
		} else if ("JNDIResource".equals(lType)
				|| "JMSResource".equals(lType)
				|| "URLResource".equals(lType)
				|| "JavaMailResource".equals(lType)
				|| "JDBCResource".equals(lType)
				|| "JCAResource".equals(lType)
				|| "JTAResource".equals(lType)) {
			mResources.remove(pChild);
			super.removeChild(pChild);
		} else {
			String jeusType = JMXUtility.getJeusType(pChild);

			if ("WebEngine".equals(jeusType)
					|| "EJBEngine".equals(jeusType)
					|| "JMSEngine".equals(jeusType)) {
				// The flag follows the latest add or remove rather than a count, so removing one
				// web engine clears it even if another stays registered.
				if ("WebEngine".equals(jeusType))
					doesWebEngineExist = false;
				else if ("EJBEngine".equals(jeusType))
					doesEJBEngineExist = false;
				mEngines.remove(pChild);
				super.removeChild(pChild);
			} else if ("JeusService".equals(lType)) {
				services.remove(pChild);
				super.removeChild(pChild);
			}
		}
	}

	@Override
	protected void setAdditionalNameProperties(Map prop) {
	}

	public static boolean doesWebEngineExist() {
		return doesWebEngineExist;
	}

	public static boolean doesEJBEngineExist() {
		return doesEJBEngineExist;
	}

	public TargetImpl getTarget() {
		return target;
	}

	public MBeanServer getMbs() {
		return mbs;
	}

	
	/**
	 * Requires the remote_compiler permission. The java executable is taken from the parent of
	 * java.home, so /opt/jdk/jre becomes /opt/jdk/bin/java. The command then adds the bootstrap
	 * jar as classpath, the server classpath only when it is set, the home and endorsed
	 * directories, the compiler bootstrap class, and the caller's arguments unchanged.
	 */
	@Override
	public String ejbCompiler(String[] args) throws JeusServerException{
		SecurityCommonService.checkPermissionWithRuntimeException(compilerPermission);	
				
		try {
			String jrePath = System.getProperty("java.home"); 
	
			List<String> command = new ArrayList<String>();
			// If java.home has no separator, lastIndexOf returns -1 and substring throws; the
			// catch below turns that into a JeusServerException.
			command.add(jrePath.substring(0, jrePath.lastIndexOf(File.separator.charAt(0)))
					+ File.separator + "bin" + File.separator + "java");
			command.add("-classpath");
			command.add(JeusBootstrapProperties.JEUS_HOME + File.separator + "lib"+File.separator+"system"+File.separator+"bootstrap.jar");
	
			String path = JeusBootstrapProperties.SERVER_CLASSPATH;
			if (path != null){
	
				command.add("-Djeus.server.classpath="+path);
	
			}
	
				command.add("-Djeus.home="+JeusBootstrapProperties.JEUS_HOME);
			   command.add("-Djava.endorsed.dirs="+JeusBootstrapProperties.JEUS_HOME
			     	  +File.separator+"lib"+File.separator+"endorsed");
	
			   command.add("jeus.tool.compiler.AppCompilerBootstrapper");
	
			   for(String arg : args){
				   command.add(arg);
			   }
				   
				   Runtime process = Runtime.getRuntime();
	
				   Process p = process.exec(command.toArray(new String[command.size()]));
	
				   return StringUtil.getStringFromInputStream(p);				
		} catch (Throwable e) {
				// Every failure, including a failed exec, is reported with a message that lists
				// the caller's arguments.
				String msg = "fail to generate and compile with the argment ";
				
				for(String arg : args){
					msg += arg+" ";
				}
	
				throw new JeusServerException(msg);
			}
	}


	/* (non-Javadoc)
	 * @see jeus.management.j2ee.J2EEServerMBean#getServerNameListFromClusterName(java.lang.String)
	 */
	@Override
	public List<String> getServerNameListFromClusterName(String clusterName) {
		return JEUSConfigurationRoot.getInstance()
				.getDomainDescriptor()
				.getServerNamesFromClusterName(clusterName);
	}

	/**
	 * Asks the Server for the servers currently alive in its cluster, unlike the domain bean,
	 * which queries registered MBeans.
	 */
	@Override
	public List<String> getAliveServerNames() {
		SecurityCommonService.checkPermissionWithRuntimeException(getServerInfoPermission);
		return server.getAliveServerListInCluster();
	}

	/**
	 * Each overload builds a new info object from its key on every call; nothing is cached between
	 * calls.
	 */
	@Override
	public UnifiedTransportServerInfo getNetworkListenerInfo(SocketID socketID) {
		return new UnifiedTransportServerInfo(socketID);
	}


	@Override
	public UnifiedTransportServerInfo getNetworkListenerInfo(InetSocketAddress socketAddress) {
		return new UnifiedTransportServerInfo(socketAddress);
	}


	@Override
	public UnifiedTransportServerInfo getNetworkListenerInfo(String listenerName) {
		return new UnifiedTransportServerInfo(listenerName);
	}
	
	
	/**
	 * Wraps every transport server in a new info object, keeping the order in which the transport
	 * registry returns them.
	 */
	@Override
	public Collection<UnifiedTransportServerInfo> getAllNetworkListenerInfo() {
		Collection<UnifiedTransportServerInfo> result = new LinkedList<UnifiedTransportServerInfo>();
		// retrieve all the transports
		for(UnifiedTransportServer uts: UnifiedTransportServer.getAllUnifiedTransportServer()){
			result.add(new UnifiedTransportServerInfo(uts));
		}
		
		return result; 
	}

}
