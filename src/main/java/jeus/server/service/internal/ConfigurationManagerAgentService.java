/*
 * Applies configuration changes on a single server and lets observers react to them. Listeners are
 * registered per ConfigurationType in a static registry, and activate feeds each changed root type
 * either to those observers (domain type) or to the security utilities (accounts and policies).
 * activate returns one ConfigurationChange per type. startService sets up the configuration
 * utilities and a file monitor over the runtime XML paths, which loadConfigurations later runs to
 * reload the files.
 */
package jeus.server.service.internal;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.management.JMXManagerException;
import jeus.management.JMXUtility;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.server.Server;
import jeus.server.admin.config.ConfigurationUtility;
import jeus.server.admin.config.JEUSSecurityConfigurationUtil;
import jeus.server.config.ConfigurationChange;
import jeus.server.config.Observable;
import jeus.server.config.Observer;
import jeus.server.service.JEUSService;
import jeus.server.service.JeusLifeCycleService;
import jeus.util.FileMonitorTask;
import jeus.util.JeusException;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.jeusDD.AccountsType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.PoliciesType;
import jeus.xml.binding.util.JeusBindingInterface;

public class ConfigurationManagerAgentService extends JEUSService implements ConfigurationManagerAgentServiceMBean, JeusLifeCycleService {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.config");
	private static final ConfigurationManagerAgentService instance = new ConfigurationManagerAgentService();
	/**
	 * A plain HashMap keyed by ConfigurationType, whose equality comes from its string form; an
	 * Observable is created lazily on the first registration for a type.
	 */
	private static final Map<ConfigurationType, Observable> listenerManagers = new HashMap<ConfigurationType, Observable>();

	private FileMonitorTask fileMonitorTask;
	private boolean startOnBoot = true;

	@Override
	public String getServiceName() {
		return getClass().getSimpleName();
	}

	public static ConfigurationManagerAgentService getInstance() {
		return instance;
	}

	@Override
	public void createMBean(String srvName, ObjectName parent) throws InstanceAlreadyExistsException, IOException {
		// Always registers the singleton, whatever instance receives the call.
		instance.createMBean(srvName, J2EE_TYPE, parent, parentKeyMap, JEUS_TYPE);
	}

	@Override
	protected String initPermissionName() throws JMXManagerException {
		J2EEManagedObjectMBean parent = JMXUtility.getProxy(mbs, parentObjectName, J2EEManagedObjectMBean.class, false);
		// Example: parent permission "p" and name "s" give "p.ConfigurationManagerAgentService.s".
		return parent.getPermissionName() + "." + getJeusType() + "." + myNameString;
	}

	public static void addDomainListener(Observer listener) {
		Observable observable = listenerManagers.get(ConfigurationType.DOMAIN_TYPE);
		if (observable == null) {
			observable = new Observable();
			listenerManagers.put(ConfigurationType.DOMAIN_TYPE, observable);
		}
		observable.add(listener);
	}

	public static void removeDomainListener(Observer listener) {
		Observable observable = listenerManagers.get(ConfigurationType.DOMAIN_TYPE);
		if (observable == null) {
			return;
		}
		// Removes by the listener's query, whereas removeDomainListenerImmediately removes the
		// listener object itself.
		observable.remove(listener.getQuery());
	}

	public static void removeDomainListenerImmediately(Observer listener) {
		Observable observable = listenerManagers.get(ConfigurationType.DOMAIN_TYPE);
		if (observable == null) {
			return;
		}
		observable.remove(listener);
	}

	public static void addListener(ConfigurationType type, Observer listener) {
		// Domain types go through addDomainListener so all of them share the single DOMAIN_TYPE
		// observable.
		if (type.isDomainType()) {
			addDomainListener(listener);
		} else {
			// The Observable for the type is created on first registration.
			Observable observable = listenerManagers.get(type);
			if (observable == null) {
				observable = new Observable();
				listenerManagers.put(type, observable);
			}
			observable.add(listener);
		}
	}

	@Override
	public void startService() throws JeusException {
		ConfigurationUtility.init();
		// The monitored files are the runtime XML paths known after ConfigurationUtility.init, so
		// init must come first.
		fileMonitorTask = new FileMonitorTask(ConfigurationUtility.getRuntimeXmlPaths().values(), Server.getInstance());
	}

	@Override
	public void stopService() throws JeusException {
	}

	@Override
	public Map<ConfigurationType, ConfigurationChange> activate(Map<ConfigurationType, JeusBindingInterface> beforeRootTypes, Map<ConfigurationType, JeusBindingInterface> afterRootTypes,
			Map<ConfigurationType, List<String>> queryList) {
		Map<ConfigurationType, ConfigurationChange> resultChangeMap = new HashMap<ConfigurationType, ConfigurationChange>();

		// Only types present in the after map are processed; types absent there get no entry in
		// the result.
		for (ConfigurationType type : afterRootTypes.keySet()) {
			ConfigurationChange change = new ConfigurationChange(type.toString());

			try {
				if (type.isDomainType()) {
					// A null before map, as passed by resynchronizeConfigurations, falls back to
					// the domain type loaded from XML.
					DomainType baseDomainType = beforeRootTypes == null ? null : (DomainType) beforeRootTypes.get(type);

					// no modification -> base: xml
					if (baseDomainType == null) {
						baseDomainType = JEUSConfigurationRoot.getInstance().getDomainDescriptor().getDomainType();
					}

					DomainType retsultDomainType = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getEditableDomainType();
					// A clone of the submitted domain is taken before notification, so the pending
					// check compares against what was submitted even if observers change the
					// shared objects.
					DomainType editingDomainType = ((DomainType) afterRootTypes.get(type)).cloneDomainType();
					Observable observable = listenerManagers.get(type);

					// Observers receive the runtime editable domain as their root object and the
					// change record to fill in, and are then notified with the base, the new
					// domain and this type's query list.
					observable.setRootObject(retsultDomainType);
					observable.setRootChange(change);
					observable.notifyObservers(baseDomainType, afterRootTypes.get(type), queryList == null ? null : queryList.get(type));
					change.setValues(baseDomainType, afterRootTypes.get(type), retsultDomainType);

					// Pending means the submitted configuration differs from the runtime
					// descriptor after observers have applied what they could; the flag is set on
					// both the server and the change.
					boolean hasPending = !ConfigurationManager.sameConfigWithXml(editingDomainType,
							JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getDomainType());
					Server.getInstance().setHasPending(hasPending);
					change.setHasPending(hasPending);

				} else if (type.isAccountType()) {
					JEUSSecurityConfigurationUtil.setAccountsType(type.getSecurityDomain(), (AccountsType) afterRootTypes.get(type));
					change.setActivated();
				} else {
					// Any type that is neither domain nor accounts is handled as policies here.
					JEUSSecurityConfigurationUtil.setPoliciesType(type.getSecurityDomain(), (PoliciesType) afterRootTypes.get(type));
					change.setActivated();
				}

				resultChangeMap.put(type, change);

			} catch (Exception e) {
				// A failure is logged and skips only this type; the other types are still
				// activated and returned.
				logger.log("failed to activate for " + type, e);
			}
		}

		return resultChangeMap;
	}

	@Override
	public boolean loadConfigurations() {
		try {
			// Runs the monitor on the calling thread; before startService the task is null, and
			// the resulting exception is caught, so the method returns false.
			fileMonitorTask.run();
			return true;
		} catch (Exception e) {
			logger.log("failed to reload xmls." + e);
			return false;
		}
	}

	@Override
	public void resynchronizeConfigurations(Map<ConfigurationType, JeusBindingInterface> beforeRootTypes, Map<ConfigurationType, JeusBindingInterface> afterRootTypes) {
		// Query lists are null here, so observers are notified without a query filter before the
		// files are reloaded.
		activate(beforeRootTypes, afterRootTypes, null);
		loadConfigurations();
	}

	@Override
	public JeusBindingInterface getServerRunningConfig() {
		return JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getDomainType();
	}

	@Override
	public String getJeusType() {
		return JEUS_TYPE;
	}

	@Override
	public boolean isStartOnBoot() {
		return startOnBoot;
	}

	@Override
	public void setStartOnBoot(boolean start) {
		this.startOnBoot = start;
	}
}
