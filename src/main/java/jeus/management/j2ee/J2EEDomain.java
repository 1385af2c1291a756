/*
 * Acts as the management bean for the whole domain, built once from the running domain admin
 * server. It keeps the object names of the JVMs, managed servers and services registered beneath
 * it, which addChild and removeChild sort by their j2eeType. Most getters first check one shared
 * "getservers" resource permission and then read those lists, the MBean server, the domain
 * descriptor or ManagedServerManager. Per-server restart flags live in a concurrent map that
 * callers set and query by server name.
 */
package jeus.management.j2ee;

import java.io.IOException;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;
import javax.xml.bind.JAXBException;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.management.JMXUtility;
import jeus.security.base.SecurityCommonService;
import jeus.security.util.PermissionMaker;
import jeus.server.JeusEnvironment;
import jeus.server.Server;
import jeus.server.admin.DomainAdminServer;
import jeus.server.admin.ManagedServerManager;
import jeus.server.service.JEUSService;
import jeus.util.JeusRuntimeException;
import jeus.util.JeusVersion;
import jeus.util.message.JeusMessage_JMX;

public class J2EEDomain extends JEUSService implements J2EEDomainMBean {
	public static final String PERMISSION_NAME = "jeus.management.Domain";
	/**
	 * Built once when the instance is created; nearly every getter checks this same permission
	 * before answering.
	 */
	private Permission getserversPermission = PermissionMaker.makeResourcePermission(PERMISSION_NAME,
			"getservers");

	/**
	 * Each list is filled only through addChild and emptied through removeChild, and the list
	 * getters return snapshots of it.
	 */
	private Vector<ObjectName> mJVMs = new Vector<ObjectName>();
	private Vector<ObjectName> servers = new Vector<ObjectName>();
	private Vector<ObjectName> services = new Vector<ObjectName>();

	/**
	 * These static initializers run before the instance initializer below because they come first
	 * in the source; if instance were declared above them, the constructor's assignments would be
	 * reset to null.
	 */
	private static DomainAdminServer domainAadminServer = null;
	private static String domainName = null;
	private static String dasName = null;

	/**
	 * Holds one restart flag per server name; ConcurrentHashMap rejects null keys, so a null
	 * server name throws on both put and get.
	 */
	private final Map<String, Boolean> serverNeedToRestartMap = new ConcurrentHashMap<String, Boolean>();

	/**
	 * Class initialization requires the current server to be a DomainAdminServer, otherwise the
	 * cast throws ClassCastException.
	 */
	private static final J2EEDomain instance = new J2EEDomain((DomainAdminServer) Server
			.getInstance());

	public static J2EEDomain getInstance() {
		return instance;
	}

	/**
	 * Both arguments are ignored; the singleton registers under the domain name with type
	 * J2EEDomain and no parent.
	 */
	@Override
	public void createMBean(String srvName, ObjectName parent) throws InstanceAlreadyExistsException {
		instance.createMBean(instance.getDomainName(), J2EE_TYPE, null, null, null);
	}

	/**
	 * Copies the domain and admin server names into static fields, so every later getter reads the
	 * values from the last constructed instance.
	 */
	public J2EEDomain(DomainAdminServer das) {
		setParentType(0);
		domainAadminServer = das;
		domainName = domainAadminServer.getDomainName();
		dasName = domainAadminServer.getServerName();
	}

	@Override
	protected String initPermissionName() {
		return PERMISSION_NAME;
	}

	@Override
	public String getDomainName() {
		return domainName;
	}

	@Override
	public String getserverVersion() {
		SecurityCommonService.checkPermissionWithRuntimeException(getserversPermission);
		return JeusVersion.getVersion();
	}

	@Override
	public String getserverVendor() {
		SecurityCommonService.checkPermissionWithRuntimeException(getserversPermission);
		return "EXAMPLE VENDOR";
	}

	/**
	 * 현재 domain에 매달린 JVM을 return.
	 */
	@Override
	public String[] getjavaVMs() {
		SecurityCommonService.checkPermissionWithRuntimeException(getserversPermission);
		return JMXUtility.getAsStringArray(mJVMs);
	}

	/**
	 * 현재 domain에 매달린 J2EEServer를 return.
	 */
	@Override
	public String[] getj2eeServers() {
		SecurityCommonService.checkPermissionWithRuntimeException(getserversPermission);
		return JMXUtility.getAsStringArray(servers);
	}

	@Override
	public ObjectName[] getj2eeServerNames() {
		SecurityCommonService.checkPermissionWithRuntimeException(getserversPermission);
		return servers.toArray(new ObjectName[servers.size()]);
	}

	@Override
	public boolean isWorking() {
		SecurityCommonService.checkPermissionWithRuntimeException(getserversPermission);
		return ManagedServerManager.isRunning(dasName);
	}

	@Override
	public String[] getjeusServices() {
		SecurityCommonService.checkPermissionWithRuntimeException(getserversPermission);
		return JMXUtility.getAsStringArray(services);
	}

	/**
	 * Falls back to the current server context's name only when no name was captured from the
	 * admin server.
	 */
	@Override
	public String getDasName() {
		if(dasName == null){
			dasName = JeusEnvironment.currentServerContext().getServerName();
		}
		return dasName;
	}

	@Override
	public String getServerState(String serverName) {
		return ManagedServerManager.getServerState(serverName).toString();
	}

	/**
	 * Lists every registered MBean whose j2eeType is J2EEServer, so the answer reflects live
	 * registrations rather than the descriptor; any failure becomes a runtime exception.
	 */
	@Override
	public String[] getservers() {
		SecurityCommonService.checkPermissionWithRuntimeException(getserversPermission);
		try {
			Set names = getMEJBUtility().queryNames(new ObjectName("JEUS:j2eeType=J2EEServer,*"), null);
			return JMXUtility.getAsStringArray(names);
		} catch (Exception e) {
			throw new JeusRuntimeException(JeusMessage_JMX.JMX_37, e);
		}
	}

	@Override
	public List<String> getAliveServerNames() {
		// Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or
		// remove entries.
		return Arrays.asList(getservers());
	}

	/**
	 * Reads server names from the domain descriptor, so servers that are configured but not
	 * running are included.
	 */
	@Override
	public List<String> getServerListFromDescriptor() throws IOException, JAXBException {
		SecurityCommonService.checkPermissionWithRuntimeException(getserversPermission);
		JEUSDomainDescriptor domainDesc = JEUSConfigurationRoot.getInstance().getDomainDescriptor();
		return domainDesc.getAllServerNames();
	}
	
	@Override
	public List<String> getAllServers() throws IOException, JAXBException{
		return getServerListFromDescriptor();
	}

	/**
	 * Duplicate J2EEServer names are skipped, but JVM and service names are appended every time;
	 * other types are neither stored nor passed to the superclass.
	 */
	@Override
	public void addChild(ObjectName childObjectName) {
		final String j2eeTypeOfChild = JMXUtility.getJ2eeType(childObjectName);
		if ("JVM".equals(j2eeTypeOfChild)) {
			mJVMs.add(childObjectName);
			super.addChild(childObjectName);
		} else if ("J2EEServer".equals(j2eeTypeOfChild)) {
			if(!servers.contains(childObjectName)){
				servers.add(childObjectName);
			}
			super.addChild(childObjectName);
		} else if ("JeusService".equals(j2eeTypeOfChild)) {
			services.add(childObjectName);
			super.addChild(childObjectName);
		}
	}

	@Override
	public void removeChild(ObjectName pChild) {
		String lType = JMXUtility.getJ2eeType(pChild);
		if ("JVM".equals(lType)) {
			mJVMs.remove(pChild);
			super.removeChild(pChild);
		} else if ("J2EEServer".equals(lType)) {
			servers.remove(pChild);
			super.removeChild(pChild);
		} else if ("JeusService".equals(lType)) {
			services.remove(pChild);
			super.removeChild(pChild);
		}
	}

	@Override
	public void setServerNeedToRestart(String serverName, boolean serverNeedToRestart) {
		serverNeedToRestartMap.put(serverName, serverNeedToRestart);
	}

	@Override
	public boolean isServerNeedToRestart(String serverName) {
		// A server with no entry counts as not needing a restart.
		return serverNeedToRestartMap.get(serverName) == null ? false : serverNeedToRestartMap
				.get(serverName);
	}
}
