/*
 * Exposes a P2P (distributed) session container to JMX and lets callers tune its connection
 * settings. The constructor takes one target and reads three things from it: a monitoring view,
 * its DistributedManagerConfig, and its DistributedRouter. Reads go through the info permission
 * and writes through the control permission, both built under the parent's permission name.
 * Timeouts are read from and written to the config object fetched once at construction. Router
 * names come from the router fetched at the same time.
 */
package jeus.management.j2ee.servlet;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;

import jeus.management.JMXUtility;
import jeus.management.j2ee.J2EEManagedObject;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.management.j2ee.J2EEManagedObjectSupport;
import jeus.security.base.SecurityCommonService;
import jeus.security.resource.ResourcePermission;
import jeus.security.util.PermissionMaker;
import jeus.sessionmanager.SessionManager;
import jeus.sessionmanager.central.CentralSessionServerInfo;
import jeus.sessionmanager.distributed.DistributedManagerConfig;
import jeus.sessionmanager.distributed.DistributedRouter;
import jeus.sessionmanager.distributed.DistributedSessionMonitoring;
import jeus.sessionmanager.distributed.DistributedSessionServerInfo;

public class SessionRouterMo extends J2EEManagedObjectSupport implements SessionRouterMoMBean {
	/**
	 * Used for session queries, statistics, server info and connection status.
	 */
	private DistributedSessionMonitoring target;

	/**
	 * Holds the connect, read and passivation timeouts that the getters and setters below work on.
	 */
	private DistributedManagerConfig desc;
	private DistributedRouter router;
	private SessionRouterStatsHolder srStats;

	private ResourcePermission sessionContainerInfoPermission;
	private ResourcePermission sessionContainerControlPermission;

	public SessionRouterMo(Object target, ObjectName parent) {
		super(parent);
		this.target = (DistributedSessionMonitoring) target;
		// The same target is also cast to SessionManager, so it must implement both types or
		// construction fails with ClassCastException.
		desc = (DistributedManagerConfig) ((SessionManager) target).getManagerConfig();
		router = (DistributedRouter) ((SessionManager) target).getRouter();
		srStats = new SessionRouterStatsHolder();
	}

	public static J2EEManagedObject createMBean(String mBeanName, ObjectName parent, Object target)
			throws InstanceAlreadyExistsException {
		// A colon separates the domain in a JMX ObjectName, so it is replaced; for example
		// "host:9741" becomes "host_9741".
		mBeanName = mBeanName.replace(':', '_');

		SessionRouterMo object = new SessionRouterMo(target, parent);

		// Registers with the JEUS type "SessionContainerP2P", unlike the local and central
		// containers.
		return object.createMBean(mBeanName, "JeusService", parent, parentKeyMap, "SessionContainerP2P");
	}

	protected String initPermissionName() {
		J2EEManagedObjectMBean module = JMXUtility.getProxy(mbs, parentObjectName, J2EEManagedObjectMBean.class, false);
		String name = module.getPermissionName();
		name = name + ".sessionContainer." + myNameString;

		return name;
	}

	protected void makePermissions() {
		super.makePermissions();
		sessionContainerInfoPermission = PermissionMaker.makeResourcePermission(permissionName,
				"sessionContainerInfo");
		sessionContainerControlPermission = PermissionMaker.makeResourcePermission(permissionName,
				"sessionContainerControl");
	}

	public Stats getstats() {
		SecurityCommonService.checkPermissionWithRuntimeException(getstatsPermission);
		// srStats is reused across calls; the target refreshes it before it is turned into a value
		// object.
		return target.updateStats(srStats).toValueObject();
	}

	public CentralSessionServerInfo getCentralServerInfo() {
		SecurityCommonService
				.checkPermissionWithRuntimeException(sessionContainerInfoPermission);
		return null;
	}

	public DistributedSessionServerInfo getDistributedServerInfo() {
		SecurityCommonService
				.checkPermissionWithRuntimeException(sessionContainerInfoPermission);
		return target.getServerInfo();
	}

	public boolean isExist(String key) {
		SecurityCommonService
				.checkPermissionWithRuntimeException(sessionContainerInfoPermission);
		return target.isExist(key);
	}

	public ArrayList getLocalSessionKeys() {
		SecurityCommonService
				.checkPermissionWithRuntimeException(sessionContainerInfoPermission);
		return target.getLocalSessionKeys();
	}

	public boolean invalidateSession(String id) {
		SecurityCommonService
				.checkPermissionWithRuntimeException(sessionContainerControlPermission);
		return target.invalidateSession(id);
	}

	public int getContainerType() {
		SecurityCommonService
				.checkPermissionWithRuntimeException(sessionContainerInfoPermission);
		// 3 matches P2P_TYPE in SessionContainerMoMBean.
		return 3;
	}

	public Hashtable getP2PConnectionStatus() {
		SecurityCommonService
				.checkPermissionWithRuntimeException(sessionContainerInfoPermission);
		// Unlike the local and central classes, this returns real connection status from the
		// target.
		return target.getConnectionStatus();
	}

	public String getBackupName() {
		SecurityCommonService
				.checkPermissionWithRuntimeException(sessionContainerInfoPermission);
		// The backup name comes from the router, while getRouterName returns its primary.
		return router.getBackup();
	}

	public long getConnectionTimeout() {
		SecurityCommonService
				.checkPermissionWithRuntimeException(sessionContainerInfoPermission);
		return desc.getConnectTimeout();
	}

	public long getReadTimeout() {
		SecurityCommonService
				.checkPermissionWithRuntimeException(sessionContainerInfoPermission);
		return desc.getReadTimeout();
	}

	public String getRouterName() {
		SecurityCommonService
				.checkPermissionWithRuntimeException(sessionContainerInfoPermission);
		return router.getPrimary();
	}

	public void setConnectionTimeout(long value) {
		SecurityCommonService
				.checkPermissionWithRuntimeException(sessionContainerControlPermission);
		// Changes the config object read at construction, so later getConnectionTimeout calls see
		// the new value.
		desc.setConnectTimeout(value);
	}

	public void setReadTimeout(long value) {
		SecurityCommonService
				.checkPermissionWithRuntimeException(sessionContainerControlPermission);
		desc.setReadTimeout(value);
	}

	public long getPassivationTimeout() {
		SecurityCommonService
				.checkPermissionWithRuntimeException(sessionContainerInfoPermission);
		// When file use is off, -1 stands for "no passivation timeout" instead of the config's
		// value.
		if (desc.useFile() == false) {
			return -1;
		}
		return desc.getPassivationTimeout();
	}

	public void setPassivationTimeout(long value) {
		SecurityCommonService
				.checkPermissionWithRuntimeException(sessionContainerControlPermission);
		// With file use off, the new value is dropped without error, and getPassivationTimeout
		// keeps returning -1.
		if (desc.useFile() == false) {
			return;
		}
		desc.setPassivationTimeout(value);
	}
}
