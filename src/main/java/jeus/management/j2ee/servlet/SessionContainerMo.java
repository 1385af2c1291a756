/*
 * Exposes a local session container as a JMX managed object, wrapping a SessionMonitoring target.
 * Every public method checks either the info permission or, for invalidating a session, the
 * control permission, before it reads from or acts on the target. Both permissions are derived
 * under the parent MBean's permission name once makePermissions runs. The central, distributed and
 * P2P queries only perform the check and return null.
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
import jeus.sessionmanager.SessionMonitoring;
import jeus.sessionmanager.central.CentralSessionServerInfo;
import jeus.sessionmanager.distributed.DistributedSessionServerInfo;

public class SessionContainerMo extends J2EEManagedObjectSupport implements SessionContainerMoMBean {
	private SessionMonitoring target;
	private SessionContainerStatsHolder scStats;
	private ResourcePermission sessionContainerInfoPermission;
	private ResourcePermission sessionContainerControlPermission;

	public SessionContainerMo(Object target, ObjectName parent) {
		super(parent);
		// Any target that is not a SessionMonitoring fails here with ClassCastException.
		this.target = (SessionMonitoring) target;
		// One holder lives for the object's lifetime and is refilled on each getstats call.
		scStats = new SessionContainerStatsHolder();
	}

	public static J2EEManagedObject createMBean(String mBeanName,
			ObjectName parent, Object target)
			throws InstanceAlreadyExistsException {
		SessionContainerMo object = new SessionContainerMo(target, parent);
		// Uses the interface constants, so registration is "JeusService" / "SessionContainer" with
		// parent keys WebEngine then J2EEServer.
		return object.createMBean(mBeanName, J2EE_TYPE, parent, parentKeyMap,
				JEUS_TYPE);
	}

	protected String initPermissionName() {
		J2EEManagedObjectMBean module = JMXUtility.getProxy(mbs,
				parentObjectName, J2EEManagedObjectMBean.class, false);
		String name = module.getPermissionName();
		// Same scheme as the central container, so both kinds share the ".sessionContainer."
		// segment and differ only by object name.
		name = name + ".sessionContainer." + myNameString;

		return name;
	}

	protected void makePermissions() {
		// Super must run first because getstatsPermission, used by getstats, comes from the base
		// class.
		super.makePermissions();
		sessionContainerInfoPermission = PermissionMaker.makeResourcePermission(
				permissionName,
				"sessionContainerInfo");
		sessionContainerControlPermission = PermissionMaker
				.makeResourcePermission(permissionName,
						"sessionContainerControl");
	}

	public CentralSessionServerInfo getCentralServerInfo() {
		SecurityCommonService
				.checkPermissionWithRuntimeException(
						sessionContainerInfoPermission);
		return null;
	}

	public DistributedSessionServerInfo getDistributedServerInfo() {
		SecurityCommonService
				.checkPermissionWithRuntimeException(
						sessionContainerInfoPermission);
		return null;
	}

	public boolean isExist(String id) {
		SecurityCommonService
				.checkPermissionWithRuntimeException(
						sessionContainerInfoPermission);
		return target.isExist(id);
	}

	public ArrayList getLocalSessionKeys() {
		SecurityCommonService
				.checkPermissionWithRuntimeException(
						sessionContainerInfoPermission);
		return target.getLocalSessionKeys();
	}

	public boolean invalidateSession(String id) {
		SecurityCommonService
				.checkPermissionWithRuntimeException(
						sessionContainerControlPermission);
		// Only this method needs the control permission; the other queries use the info
		// permission.
		return target.invalidateSession(id);
	}

	public int getContainerType() {
		SecurityCommonService
				.checkPermissionWithRuntimeException(
						sessionContainerInfoPermission);
		// LOCAL_TYPE is 1, which lets a client tell this container from the central (2) and P2P
		// (3) kinds.
		return LOCAL_TYPE;
	}

	public Hashtable getP2PConnectionStatus() {
		SecurityCommonService
				.checkPermissionWithRuntimeException(
						sessionContainerInfoPermission);
		return null;
	}

	public Stats getstats() {
		SecurityCommonService
				.checkPermissionWithRuntimeException(getstatsPermission);
		return target.updateStats(scStats).toValueObject();
	}
}
