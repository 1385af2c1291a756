/*
 * Exposes a central-mode session container as a JMX managed object. The static factory wraps a
 * CentralSessionMonitoring target and registers it under a parent. Each query or control method
 * first checks one of two resource permissions, then delegates to the target. Both permissions are
 * built from a name nested under the parent MBean's permission name. The distributed and P2P
 * queries pass the check and return null.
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
import jeus.sessionmanager.central.CentralSessionMonitoring;
import jeus.sessionmanager.central.CentralSessionServerInfo;
import jeus.sessionmanager.distributed.DistributedSessionServerInfo;

public class SessionContainerCentralMo extends J2EEManagedObjectSupport implements SessionContainerCentralMoMBean {
	/**
	 * Cast from the constructor's Object argument, so a target of any other type fails at
	 * construction with ClassCastException.
	 */
	private CentralSessionMonitoring target;
	/**
	 * Made once here and refilled by the target on every getstats call rather than replaced.
	 */
	private SessionContainerCentralStatsHolder scStats;
	private ResourcePermission sessionContainerInfoPermission;
	private ResourcePermission sessionContainerControlPermission;

	public SessionContainerCentralMo(Object target, ObjectName parent) {
		super(parent);
		this.target = (CentralSessionMonitoring) target;
		scStats = new SessionContainerCentralStatsHolder();
	}

	public static J2EEManagedObject createMBean(String mBeanName,
			ObjectName parent, Object target)
			throws InstanceAlreadyExistsException {

		SessionContainerCentralMo object = new SessionContainerCentralMo(target,
				parent);
		// Registers with type "JeusService" and the JEUS type "SessionContainerCentral", not the
		// "SessionContainer" type used for local containers.
		return object.createMBean(mBeanName, "JeusService", parent, parentKeyMap,
				"SessionContainerCentral");
	}

	protected String initPermissionName() {
		J2EEManagedObjectMBean module = JMXUtility.getProxy(mbs,
				parentObjectName, J2EEManagedObjectMBean.class, false);
		String name = module.getPermissionName();
		// Nests under the parent's name: for example, parent "srv.web" and object name "sc1" give
		// "srv.web.sessionContainer.sc1".
		name = name + ".sessionContainer." + myNameString;

		return name;
	}

	protected void makePermissions() {
		// The base permissions, including getstatsPermission, come from super. The two container
		// permissions are assigned only here, so every check below depends on this having run.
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
		return target.getServerInfo();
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
		return target.invalidateSession(id);
	}

	public int getContainerType() {
		SecurityCommonService
				.checkPermissionWithRuntimeException(
						sessionContainerInfoPermission);
		// The literal 2 matches CENTRAL_TYPE in SessionContainerMoMBean.
		return 2;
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
		// The target writes current figures into scStats, and the caller receives the holder's
		// value object.
		return target.updateStats(scStats).toValueObject();
	}
}
