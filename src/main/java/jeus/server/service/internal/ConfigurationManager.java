/*
 * Runs the edit-and-activate cycle for the domain's configuration root types under one
 * process-wide lock. A caller takes the lock with a tryLock variant, reads clones of the runtime
 * or pending root types, and saves edited trees together with lists of change queries. It then
 * calls activate or cancel, and both clear the pending edits and release the lock. Activation
 * drops unchanged types, writes pending XML, asks each alive agent MBean to activate, and copies
 * pending XML over runtime XML. It then sends the files to the servers that accepted, has them
 * reload, and merges their per-server domain results into one tree keyed by query strings. It also
 * compares a server's running domain with the XML and lists configuration history files with their
 * descriptions.
 */
package jeus.server.service.internal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.management.AdminMBeanUtility;
import jeus.management.JMXManagerException;
import jeus.management.JeusManagementException;
import jeus.security.base.SecurityCommonService;
import jeus.security.util.PermissionMaker;
import jeus.server.JeusEnvironment;
import jeus.server.JeusServerPermissions;
import jeus.server.Server;
import jeus.server.admin.ManagedServerManager;
import jeus.server.admin.config.ConfigurationLock;
import jeus.server.admin.config.ConfigurationUtility;
import jeus.server.admin.config.LockAlreadyHeldException;
import jeus.server.admin.config.LockRequiredException;
import jeus.server.config.ClusterDsTypeModifyHandler;
import jeus.server.config.ClusterTypeObserver;
import jeus.server.config.ConfigurationChange;
import jeus.server.config.DatabaseConnectionPoolTypeModifyHandler;
import jeus.server.config.DatabaseTypeModifyHandler;
import jeus.server.config.JdbcConnectionTraceTypeModifyHander;
import jeus.server.config.JdbcConnectionValidationTypeModifyHandler;
import jeus.server.config.OldPoolingTypeModifyHandler;
import jeus.server.config.WaitFreeConnectionTypeModifyHandler;
import jeus.server.config.util.QueryFactory;
import jeus.server.filetransfer.FileSynchronizer;
import jeus.server.service.JEUSService;
import jeus.util.HostInfo;
import jeus.util.logging.JeusLogger;
import static jeus.util.message.JeusMessage_Configuration.*;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.ClustersType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.util.JeusBindingInterface;

/**
 * @see ConfigurationManagerMBean
 */
public class ConfigurationManager extends JEUSService implements ConfigurationManagerMBean
{
	/**
	 * Shared by every method here; each call is guarded by isLoggable with the message's level
	 * constant, except the cluster detail log in the domain merge.
	 */
	protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.config.admin");

	/**
	 * Static, so a single lock governs all edits in the process; every read of editing types,
	 * save, cancel and activate first checks that the calling user holds it.
	 */
	private static final ConfigurationLock configurationLock = new ConfigurationLock();
	/** 
	 * Root types saved by the lock holder and not yet activated.
	 * 
	 * If there is no value for a type, reading it returns a clone of the runtime type kept in xmlRootTypes.
	 * If there is a value, reading it returns a clone of that value.
	 * Saving always stores a clone of the given root type.
	 */
	private final Map<ConfigurationType, JeusBindingInterface> editingRootTypes = new HashMap<ConfigurationType, JeusBindingInterface>();

	/**
	 * Current runtime jaxb types taken from the configuration cache.
	 * Refreshed in updateXml() after activation, and compared with editingRootTypes to find unchanged types.
	 */
	private final Map<ConfigurationType, JeusBindingInterface> xmlRootTypes = new HashMap<ConfigurationType, JeusBindingInterface>();

	/**
	 * Change queries saved with each root type; saving the same type again appends to its list,
	 * and the list is cleared together with editingRootTypes whenever the lock is released.
	 */
	private Map<ConfigurationType, List<String>> changeLists = new HashMap<ConfigurationType, List<String>>();

	/**
	 * Name of the server this manager runs on, read once at construction; it is the key used to
	 * pick the DAS entry out of the per-server domain results.
	 */
	private final String domainAdminServerName;

	/**
	 * Static and assigned in makePermissions; every lock method checks it before touching
	 * configurationLock.
	 */
	private static Permission dynamicConfigurationPermission;

	/**
	 * Built eagerly when the class loads, so the constructor's reads of ConfigurationUtility and
	 * the current server context happen at that moment.
	 */
	private static final ConfigurationManager instance = new ConfigurationManager();

	public static ConfigurationManager getInstance()
	{
		return instance;
	}

	public ConfigurationManager()
	{
		// Initialises the utility before the type list and the cached root types are read below.
		ConfigurationUtility.init();

		// Captured before any activation so the domain merge can tell the DAS result apart from
		// managed server results.
		domainAdminServerName = JeusEnvironment.currentServerContext().getServerName();
		
		setParentType(1);

		// Seeds xmlRootTypes with the cached runtime tree of every known type, so reads made
		// before any save return a clone of runtime state.
		for (ConfigurationType type : ConfigurationUtility.getConfigurationTypeList())
		{
			xmlRootTypes.put(type, ConfigurationUtility.getRootTypeFromCache(type));
		}
	}

	public void createMBean(String srvName, ObjectName parent) throws InstanceAlreadyExistsException, IOException
	{
		// Delegates to the overload on the singleton, so the registered MBean is always the shared
		// instance whatever object this is called on.
		instance.createMBean(srvName, "JeusService", parent, parentKeyMap, "ConfigurationManager");
	}
	
	@Override
	protected String initPermissionName() throws JMXManagerException{
		// The domain permission name becomes permissionName, from which makePermissions builds the
		// dynamicConfiguration resource permission.
		return JeusServerPermissions.getDomainPermissionName();
	}
	
	@Override
	protected void makePermissions() {
		super.makePermissions();
		// Stored in a static field, so the last service to run makePermissions sets the permission
		// that all lock methods check.
		dynamicConfigurationPermission = PermissionMaker.makeResourcePermission(permissionName,
				"dynamicConfiguration");
	}
	
	public static Permission getDynamicConfigPermission(){
		return dynamicConfigurationPermission;
	}

	/**
	 * Non-blocking: the permission check fails with a runtime exception, then the lock is taken if
	 * free; otherwise a LockAlreadyHeldException naming the current holder is thrown. Being
	 * synchronized on the singleton, lock attempts never interleave with edits or activation.
	 */
	public synchronized void tryLock() throws LockAlreadyHeldException
	{
		SecurityCommonService.checkPermissionWithRuntimeException(dynamicConfigurationPermission);
		if (configurationLock.tryLock()) {
			return;
		}

		throw new LockAlreadyHeldException(_200, configurationLock.getLockHolder());
	}

	/**
	 * If the lock is held by someone else, logs the holder, calls releaseLock, which discards all
	 * pending edits and change lists and unlocks, then retries once. If the retry still fails, the
	 * holder at that moment is reported with a different message.
	 */
	public synchronized void tryLockForcibly() throws LockAlreadyHeldException
	{
		SecurityCommonService.checkPermissionWithRuntimeException(dynamicConfigurationPermission);
		if (!configurationLock.tryLock()) {
			if (logger.isLoggable(_202_LEVEL))
				logger.log(_202_LEVEL, _202, configurationLock.getLockHolder());

			releaseLock();

			try
			{
				// The retry repeats the permission check; its exception is caught and replaced, so
				// callers only see the forced-lock failure message.
				tryLock();
			}
			catch (LockAlreadyHeldException ex)
			{
				throw new LockAlreadyHeldException(_204, configurationLock.getLockHolder());
			}
		}
	}
	
	/**
	 * Same as tryLock but waits up to timeout for a free lock, with the unit defined by
	 * ConfigurationLock; waiting can be interrupted.
	 */
	public synchronized void tryLock(long timeout) throws LockAlreadyHeldException, InterruptedException
	{
        SecurityCommonService.checkPermissionWithRuntimeException(dynamicConfigurationPermission);
		if (configurationLock.tryLock(timeout)) {
			return;
		}

		throw new LockAlreadyHeldException(_200, configurationLock.getLockHolder());
	}

	/**
	 * Waits up to timeout first; when that fails, the forced release and the single retry are the
	 * same non-waiting steps used by tryLockForcibly().
	 */
	public synchronized void tryLockForcibly(long timeout) throws LockAlreadyHeldException, InterruptedException
	{
        SecurityCommonService.checkPermissionWithRuntimeException(dynamicConfigurationPermission);
		if (!configurationLock.tryLock(timeout)) {
			if (logger.isLoggable(_202_LEVEL))
				logger.log(_202_LEVEL, _202, configurationLock.getLockHolder());

			releaseLock();

			try
			{
				tryLock();
			}
			catch (LockAlreadyHeldException ex)
			{
				throw new LockAlreadyHeldException(_204, configurationLock.getLockHolder());
			}
		}
	}

	public synchronized JeusBindingInterface getEditingDomainType() throws ConfigurationException
	{
		return getEditingRootType(ConfigurationType.DOMAIN_TYPE);
	}

	/**
	 * Requires the lock. Returns a clone of the last saved edit for the type if there is one,
	 * otherwise a clone of the runtime tree, so callers may change the result freely; nothing is
	 * kept until it is passed back to a save method.
	 */
	public synchronized JeusBindingInterface getEditingRootType(ConfigurationType type) throws ConfigurationException
	{
		checkLock();
		JeusBindingInterface savedRootType = editingRootTypes.get(type);
		if (savedRootType != null)
		{
		    return ConfigurationUtility.<JeusBindingInterface>cloneJaxbType(type, savedRootType);
		}

		JeusBindingInterface cloneBeforeEdit = xmlRootTypes.get(type);
		return ConfigurationUtility.<JeusBindingInterface>cloneJaxbType(type, cloneBeforeEdit);
	}

	/**
	 * Needs no configuration lock; it reads the runtime copy of the domain type through the
	 * synchronized getter.
	 */
	public JeusBindingInterface getXmlDomainType()
	{
		return getXmlRootType(ConfigurationType.DOMAIN_TYPE);
	}
	
	public synchronized JeusBindingInterface getXmlRootType(ConfigurationType type)
	{
		// Always clones the runtime tree, so pending edits never show through here.
		return ConfigurationUtility.<JeusBindingInterface>cloneJaxbType(type, xmlRootTypes.get(type));
	}

	/**
	 * Requires the lock; the change list is appended to the domain type's earlier list rather than
	 * replacing it.
	 */
	public synchronized void saveDomainType(JeusBindingInterface domainType, List<String> changeList) throws ConfigurationException
	{
		checkLock();
		saveRootType(ConfigurationType.DOMAIN_TYPE, domainType, changeList);
	}

	/**
	 * The parameter changeLists shadows the field: the loop reads the caller's map, and
	 * saveRootType appends into the field. Entries are saved one by one, so a null tree part way
	 * through throws after earlier types have already been stored.
	 */
	public synchronized void saveRootTypes(Map<ConfigurationType, JeusBindingInterface> rootTypes, Map<ConfigurationType, List<String>> changeLists)
			throws ConfigurationException
	{
		checkLock();
		
		// An empty map is rejected before anything is saved.
		if (rootTypes.isEmpty())
		{
			throw new ConfigurationException("The given map param of root type is null. There is nothing to save.");
		}

		for (ConfigurationType type : rootTypes.keySet())
		{
			saveRootType(type, rootTypes.get(type), changeLists.get(type));
		}
	}

	/**
	 * Stores a clone so later changes the caller makes to rootType do not reach the pending edit.
	 * Saving a type twice keeps the second tree but both lists, e.g. saving with [a] and then [b]
	 * leaves the second tree with list [a, b].
	 */
	private void saveRootType(ConfigurationType type, JeusBindingInterface rootType, List<String> changeList)
	{
		// A null tree is rejected before either map is touched, so a failed save leaves that
		// type's earlier edit and list as they were.
		if(rootType == null) throw new ConfigurationException(_208, type);
		
		editingRootTypes.put(type, ConfigurationUtility.<JeusBindingInterface>cloneJaxbType(type, rootType));

		// Reads the field; this method has no shadowing parameter.
		List<String> achange = changeLists.get(type);
		if (achange == null)
		{
			achange = new ArrayList<String>();
			this.changeLists.put(type, achange);
		}
		achange.addAll(changeList);
	}

	/**
	 * Only the lock holder may cancel; all pending edits and change lists are dropped and the lock
	 * is freed.
	 */
	public synchronized void cancel() throws ConfigurationException
	{
		checkLock();
		releaseLock();
	}

	/**
	 * Clears both maps before unlocking so the next holder never sees the previous holder's edits.
	 * Called by cancel, by activate's finally block and by the forced lock paths.
	 */
	private synchronized void releaseLock() throws ConfigurationException
	{
		editingRootTypes.clear();
		changeLists.clear();
		configurationLock.unlock();
	}

	/**
	 * Runs the whole activation under the lock and releases it in the finally block if the caller holds it.
	 * Pending edits and change lists are therefore discarded after a single activate, whether it
	 * succeeds or fails. Exceptions are logged and the results gathered so far are returned, never
	 * rethrown.
	 */
	public synchronized Map<ConfigurationType, ConfigurationChange> activate()
	{
		// Gathers outcomes from the local phases: empty changes for unchanged types and failed
		// changes for types whose pending XML could not be written.
		Map<ConfigurationType, ConfigurationChange> results = new HashMap<ConfigurationType, ConfigurationChange>();
		try
		{
			// A missing lock throws here and is caught below, so the caller receives an empty map
			// instead of an exception.
			checkLock();
			// Dispatch ConfigurationChanges and clean up editingRootTypes
			checkChanges(results);

			// Every saved type matched its runtime tree, so nothing is written or sent to servers.
			if (editingRootTypes.isEmpty())
			{
				if (logger.isLoggable(_210_LEVEL)) logger.log(_210_LEVEL, _210);
				return results;
			}
			
			// Runs before validation so the domain query list used by the later merge holds each
			// query once.
			removeDupulicatedQueries();

			// Writes XML file if valid
			validateConfig(results);

			// Every remaining type failed to write its pending XML; those failures are already in
			// results.
			if (editingRootTypes.isEmpty())
			{
				if (logger.isLoggable(_212_LEVEL)) logger.log(_212_LEVEL, _212);
				return results;
			}

			// Server results go in first and the local results are put over them, so a type
			// reported by both keeps the local entry.
			Map<ConfigurationType, ConfigurationChange> merged = new HashMap<ConfigurationType, ConfigurationChange>(notifyServers());
			merged.putAll(results);
			return merged;
		}
		catch(Exception e)
		{
			if (logger.isLoggable(_214_LEVEL)) logger.log(_214_LEVEL, _214, e);
				return results;
		}
		finally
		{
			// Releases only if the caller still holds the lock; when checkLock failed, another
			// user's lock is left untouched.
			if (configurationLock.currentUserHasLock())
			{
				releaseLock();
			}
		}
	}
	
	/**
	 * Keeps the first occurrence of each domain query in order, e.g. [a, b, a, c] becomes [a, b,
	 * c]. The map entry is replaced only when something was dropped, and other types' lists keep
	 * their duplicates.
	 */
	private void removeDupulicatedQueries()
	{
		if(changeLists.containsKey(ConfigurationType.DOMAIN_TYPE) == false) return;
		
		List<String> domainChanges = getDomainChangeList();
		List<String> filteredDomainChanges = new ArrayList<String>();

        for(int i=0; i < domainChanges.size(); i++)
		{
			String aChange = domainChanges.get(i);
			
			if(filteredDomainChanges.contains(aChange) == false)
			{
				filteredDomainChanges.add(aChange);
			}
		}
	
		if(domainChanges.size() != filteredDomainChanges.size()) 
		{
			changeLists.put(ConfigurationType.DOMAIN_TYPE, filteredDomainChanges);
		}
	}

	public boolean hasPendingConfig()
	{
		// Returns true at the first alive server whose running domain differs from the XML, and
		// false when no server is alive; a failure for any one server throws instead of being
		// skipped.
		for(String serverName : ManagedServerManager.aliveServerNamesInDomain())
		{
			if(hasPendingConfig(serverName))
			{
				return true;
			}
		}
		return false;
	}

	public boolean hasPendingConfig(String serverName)
	{
		// The name must be a configured server of the domain, alive or not; otherwise a
		// ConfigurationException is thrown.
		if(ManagedServerManager.allServerNamesInDomain().contains(serverName) == false)
		{
			throw new ConfigurationException(_216, serverName);
		}

		try
		{
			// An unreachable agent or a failing call surfaces as a ConfigurationException that
			// wraps the management exception.
			ConfigurationManagerAgentServiceMBean mbean = AdminMBeanUtility.getConfigurationManagerAgentService(serverName);
			DomainType domainTypeInMS = (DomainType) mbean.getServerRunningConfig();
			DomainType domainTypeInXml = JEUSConfigurationRoot.getInstance().getDomainDescriptor().getDomainType();
			// sameConfigWithXml cuts both trees down in place before comparing them.
			return (!sameConfigWithXml(domainTypeInXml, domainTypeInMS, serverName));
		}
		catch (JeusManagementException e)
		{
			throw new ConfigurationException(e, _218, serverName);
		}
	}

	public static boolean sameConfigWithXml(DomainType domainTypeInXml, DomainType domainTypeInMS)
	{
		// Compares for the server this process runs as.
		return sameConfigWithXml(domainTypeInXml, domainTypeInMS, Server.getInstance().getServerName());
	}

	/**
	 * Mutates both arguments: each server list is cut down to the named server and deployed
	 * applications are set to null on both, then the whole domain trees are compared with equals.
	 * Differences in other servers or in deployed applications therefore never count, while any
	 * other domain-level difference does.
	 */
	public static boolean sameConfigWithXml(DomainType domainTypeInXml, DomainType domainTypeInMS, String serverName)
	{
		// Narrows both domain types to the given server before comparing them.
		
		List<ServerType> serversInMSRuntime = domainTypeInMS.getServers().getServer();
		ServerType myServer = null;

		for (ServerType serverType : serversInMSRuntime)
		{
			if (serverType.getName().equals(serverName))
			{
				myServer = serverType;
				break;
			}
		}

		// The running tree must contain the named server; if it does not, this throws instead of
		// returning false.
		if (myServer == null)
		{
			throw new ConfigurationException(_220, serverName);
		}

		// Only the matched entry is kept, so the list order and the other servers do not affect
		// equals.
		serversInMSRuntime.clear();
		serversInMSRuntime.add(myServer);

		
		List<ServerType> serversInXml = domainTypeInXml.getServers().getServer();
		ServerType targetServer = null;

		for (ServerType serverType : serversInXml)
		{
			if (serverType.getName().equals(serverName))
			{
				targetServer = serverType;
				break;
			}
		}

		// A server absent from the XML counts as a difference.
		if (targetServer == null)
		{
			return false;
		}

		serversInXml.clear();
		serversInXml.add(targetServer);
		
		// Applications are excluded on both sides so they cannot cause a mismatch.
		domainTypeInMS.setDeployedApplications(null);
		domainTypeInXml.setDeployedApplications(null);

		return domainTypeInMS.equals(domainTypeInXml);
	}

	public JeusBindingInterface getServerRunningDomainType(String serverName) throws ConfigurationException
	{
		// Same name rule as hasPendingConfig: any configured server is accepted, and a failure
		// reaching its agent is wrapped in a ConfigurationException.
		if(ManagedServerManager.allServerNamesInDomain().contains(serverName) == false)
			throw new ConfigurationException(_216, serverName);

		try
		{
			ConfigurationManagerAgentServiceMBean mbean = AdminMBeanUtility.getConfigurationManagerAgentService(serverName);
			// Returns the agent's tree as it stands, without the narrowing done by
			// sameConfigWithXml.
			return mbean.getServerRunningConfig();
		}
		catch (JeusManagementException e)
		{
			throw new ConfigurationException(e, _218, serverName);
		}
	}

	public boolean currentUserHasLock()
	{
		return configurationLock.currentUserHasLock();
	}

	public String currentLockHoder()
	{
		return configurationLock.getLockHolder();
	}

	/**
	 * Walks every known type. A saved tree equal to its runtime tree is dropped and reported as an
	 * empty change. A type with no saved tree is reported empty only if change queries exist for
	 * it, and saved trees that differ stay for validation.
	 */
	private synchronized void checkChanges(Map<ConfigurationType, ConfigurationChange> results)
	{
		for (ConfigurationType type : ConfigurationUtility.getConfigurationTypeList())
		{
			if (editingRootTypes.get(type) != null)
			{
				JeusBindingInterface after = editingRootTypes.get(type);
				JeusBindingInterface before = xmlRootTypes.get(type);

				// Relies on the binding type's equals, e.g. a domain saved with no real edits is
				// reported empty and never written or sent.
				if (after.equals(before))
				{
					if (logger.isLoggable(_222_LEVEL))
						logger.log(_222_LEVEL, _222, type);
					
					editingRootTypes.remove(type);
					results.put(type, ConfigurationChange.getEmptyRootConfigurationChange(type.toString()));
				}
				
				continue;
			}

			// no type changes in this root type
			editingRootTypes.remove(type);
			if (changeLists.containsKey(type))
			{
				results.put(type, ConfigurationChange.getEmptyRootConfigurationChange(type.toString()));
			}
		}
	}

	/**
	 * Writes the pending XML of each remaining saved type. An exception for one type removes only
	 * that type and records a failed change carrying the exception, so the other types still go on
	 * to notification.
	 */
	private synchronized void validateConfig(Map<ConfigurationType, ConfigurationChange> results)
	{
		for (ConfigurationType type : ConfigurationUtility.getConfigurationTypeList())
		{
            JeusBindingInterface changedOriginalRootType = editingRootTypes.get(type);
			if (changedOriginalRootType != null)
			{
				try
				{
					ConfigurationUtility.writePendingXml(type, changedOriginalRootType);
					if (logger.isLoggable(_224_LEVEL))
						logger.log(_224_LEVEL, _224, type);
				}
				catch (Exception e)
				{
					if (logger.isLoggable(_226_LEVEL))
						logger.log(_226_LEVEL, _226, type, e);

					editingRootTypes.remove(type);
					results.put(type,
							ConfigurationChange.getFailedRootConfigurationChange(type.toString(), e));
				}
			}
		}
	}

	/**
	 * Sends all remaining edits and change lists to each alive agent and records which servers
	 * accepted. After the loop, results holds the map from the last agent that answered; domain
	 * results are also kept per server so they can be merged afterwards.
	 */
	private synchronized Map<ConfigurationType, ConfigurationChange> notifyServers()
	{
		// Notifies by using configurationManagerAgentMBean
		Map<ConfigurationType, ConfigurationChange> results = new HashMap<ConfigurationType, ConfigurationChange>();
		Map<String, ConfigurationChange> domainChangePerServerMap = new HashMap<String, ConfigurationChange>();
		List<String> serverListToSend = new ArrayList<String>();
		// Decided before the loop from the saved trees; it controls both the per-server
		// bookkeeping and the final domain merge.
		boolean changedDomainType = false;

		if (editingRootTypes.get(ConfigurationType.DOMAIN_TYPE) != null)
		{
			changedDomainType = true;
		}

		Collection<ConfigurationManagerAgentServiceMBean> configurationManagerAgents = AdminMBeanUtility.getAliveConfigurationManagerAgentServiceMBeans();
		for (ConfigurationManagerAgentServiceMBean configurationManagerAgentMBean : configurationManagerAgents)
		{
			// The server name is taken from the J2EEServer key of the agent's object name and is
			// the key used for that server in every map below.
			String serverName = configurationManagerAgentMBean.getObjectName().getKeyPropertyList().get("J2EEServer");
			try
			{
				// The live maps are passed; each successful call replaces results with that
				// agent's answer.
				results = configurationManagerAgentMBean.activate(null, editingRootTypes, changeLists);
				
				if (changedDomainType)
				{
					// The domain entry is read from this agent's answer, and the server's pending
					// flag is reset from it.
					domainChangePerServerMap.put(serverName, results.get(ConfigurationType.DOMAIN_TYPE));

					// initialize hasPending flag
					ManagedServerManager.setHasPending(serverName, results.get(ConfigurationType.DOMAIN_TYPE).getHasPending());
				}

				// Only servers whose activate call completed without an exception receive the new
				// XML files; failures are logged and left out.
				serverListToSend.add(serverName);
			}
			catch (Exception e)
			{
				if (logger.isLoggable(_228_LEVEL))
					logger.log(_228_LEVEL, _228, serverName);
			}
		}

		// Runs even when no agent accepted, so the local pending XML still replaces runtime XML
		// and the cached types are refreshed.
		updateXml(serverListToSend);
		
		if (changedDomainType && !domainChangePerServerMap.isEmpty())
		{
			// Replaces the domain entry of results with the tree merged from all servers.
			makeDomainConfigurationChanges(results, domainChangePerServerMap);
		}

		return results;
	}

	/**
	 * Puts the merged domain tree into results, then gives each saved domain query that has no
	 * entry in it a default. The default is activated when the query is exactly a server entry for
	 * a shut-down server, and pending otherwise. E.g. servers.server.{? name == 'ms1' } with ms1
	 * shut down is recorded as activated.
	 */
	private void makeDomainConfigurationChanges(Map<ConfigurationType, ConfigurationChange> results,
			Map<String, ConfigurationChange> domainChangePerServerMap)
	{
		ConfigurationChange domainChangeResult = gatherConfigurationChanges(domainChangePerServerMap);
		results.put(ConfigurationType.DOMAIN_TYPE, domainChangeResult);
		
		List<String> domainChangeList = getDomainChangeList();
		
		for(String query : domainChangeList)
		{
			if(domainChangeResult.getChildChange(query) == null)
			{
				// Null for any query that is not exactly a server entry, and such a query falls
				// through to pending.
				String serverName = getServerNameFromChange(query);
				if (serverName != null)
				{
					if (ManagedServerManager.getServerState(serverName).isShutdown())
					{
						domainChangeResult.addChildChange(ConfigurationChange.getActivatedConfigurationChange(query));
						continue;
					}
				}
				domainChangeResult.addChildChange(ConfigurationChange.getPendingConfigurationChange(query));
			}
		}
	}

	// Merges the domain change results of each server into the domain change result of DAS
	private ConfigurationChange gatherConfigurationChanges(Map<String, ConfigurationChange> domainChangePerServerMap)
	{
		// domainChange result of DAS
		ConfigurationChange domainChangeofDas;

		// Null when no server reported; notifyServers calls the merge only with a non-empty map.
		if(domainChangePerServerMap.isEmpty()) return null;
		
		// The DAS's own domain result is the base tree; if the DAS did not report, a new empty
		// domain change takes its place.
		domainChangeofDas = domainChangePerServerMap.get(domainAdminServerName);
		if (domainChangeofDas == null)
		{
			domainChangeofDas = new ConfigurationChange(ConfigurationType.DOMAIN_TYPE.toString());
		}

		// From each other server, only children whose query starts with that server's own server
		// query are copied into the base, so server-specific results come from that server.
		for (String serverName : domainChangePerServerMap.keySet())
		{
			if (serverName.equals(domainAdminServerName))
			{
				continue;
			}

            ConfigurationChange domainChangeofMs = domainChangePerServerMap.get(serverName);

            for (ConfigurationChange childChange : domainChangeofMs.getChildChanges())
            {
                // Prefix match on the server query, so deeper queries under that server are copied
                // as well.
                if(childChange.getQuery().startsWith(QueryFactory.getServer(serverName)))
                {
                    domainChangeofDas.addChildChange(childChange);
                }
            }
		}

		// show only dasChange
		ConfigurationChange dasClusterChange = null;

            // show only all servers which has clusterChanges
		List<ConfigurationChange> clusterChangePerServerList = new ArrayList<ConfigurationChange>();

            // 1. iterate through all combinable objects changed
		for (String clusterName : getClusterNamesFromChangeList())
		{
			// 1_1 initiate newClusterChange
                ConfigurationChange newClusterChange = new ConfigurationChange(QueryFactory.getCluster(clusterName));

			// 1-2 iterate through all changes per servers
                for (String serverName : domainChangePerServerMap.keySet())
                {
                    // For each cluster entry query, every server contributes the first of its
                    // children whose query starts with that cluster's query. The DAS's one is
                    // remembered so it can later be swapped out of the base tree.
                    ConfigurationChange domainChangePerServer = domainChangePerServerMap.get(serverName);
                    
                    for (ConfigurationChange childChangePerServer : domainChangePerServer.getChildChanges())
                    {
                        if(childChangePerServer.getQuery().startsWith(QueryFactory.getCluster(clusterName)))
                        {
		                if (serverName.equals(domainAdminServerName))
		                {
			            // 1-2-1 if given server is DAS, store clusterChange of this server temporalily 
			                dasClusterChange = childChangePerServer;
		                }
			            // 1-2-2 versusChange: for the number of changes of cluster in other servers connected to this cluster
		                newClusterChange.addChildChange(childChangePerServer);
		                clusterChangePerServerList.add(childChangePerServer);
				    // Only the first match per server is taken, so a server's deeper cluster
				    // queries are not added separately here.
				    break;
                        }
                    }
                }
            	
		// 1-3  if any of --PerServer has null result, set pending
                ConfigurationChange.RESULT aClusterResult = newClusterChange.getResult();
			// When the combined cluster change gives no result it is marked pending; otherwise
			// each sub-query listed by ClusterTypeObserver is merged across servers.
			if(aClusterResult == null)
			{
                newClusterChange.setPending();
			} else {
                // merge clusterChange for each server into one cluster change
				for(String clusterSubQuery : (new ClusterTypeObserver(clusterName)).getQueries())
                {
                    // Adds one sub-query node per field that any server reported, built from the
                    // per-server children just attached.
                    makeSubQueryChangeFromServerChange(newClusterChange, clusterSubQuery);
                }
			}
			
			// 1-4 remove all versusChanges from newCluster
            for (ConfigurationChange clusterChangerPerServer : clusterChangePerServerList)
            {
                // The per-server cluster changes were only input to the sub-query merge; removing
                // them leaves the merged sub-query nodes as the cluster's children.
                newClusterChange.removeChildChange(clusterChangerPerServer);
            }

			// Logged at the logger's default call without an isLoggable guard, unlike the other
			// log calls in this class.
			logger.log(newClusterChange.getDetails());
                 
			// 1-5 replace the cluster change of DAS with newClusterChange
			domainChangeofDas.removeChildChange(dasClusterChange);
                // The DAS's cluster change is removed and the merged one added in its place, then
                // the domain change's result is reset.
                domainChangeofDas.addChildChange(newClusterChange);
			domainChangeofDas.resetResult();
            }

	   // DataSource collection changed
		for (String clusterName : getClusterNameLisDataSourcesChanged(getDomainChangeList()))
		{
			// For each cluster whose exact dataSources query was saved, every server's dataSources
			// change is tagged with the server name and nested under a merged node. The merge then
			// builds one child per data source, the per-server nodes are removed, and the merged
			// node replaces the DAS's own.
			ConfigurationChange dataSourcesTypeConfigurationChangeMerged =
				new ConfigurationChange(QueryFactory.getDataSourcesInCluster(clusterName));
			List<ConfigurationChange> toBeDeleted = new ArrayList<ConfigurationChange>();
			
			for (String serverName : domainChangePerServerMap.keySet())
			{
				ConfigurationChange domainTypeConfigurationChangeOfMS = domainChangePerServerMap.get(serverName);
				
				ConfigurationChange dataSourcesTypeConfigurationChangeOfMS = 	
					domainTypeConfigurationChangeOfMS.getChildChange(
							QueryFactory.getDataSourcesInCluster(clusterName));
				
				if (dataSourcesTypeConfigurationChangeOfMS != null)
				{
					dataSourcesTypeConfigurationChangeOfMS.setServerTag(serverName);
					dataSourcesTypeConfigurationChangeMerged.addChildChange(dataSourcesTypeConfigurationChangeOfMS);
					toBeDeleted.add(dataSourcesTypeConfigurationChangeOfMS);
				}
			}
			// Reads the first nested node as a template, so at least one server must have reported
			// this cluster's dataSources change.
			mergeDataSourcesTypeConfigurationChange(dataSourcesTypeConfigurationChangeMerged);
			
			// Removal happens after the merge because the merge reads the per-server nodes as its
			// children.
			for (ConfigurationChange configurationChange : toBeDeleted)
			{
				dataSourcesTypeConfigurationChangeMerged.removeChildChange(configurationChange);
			}

			ConfigurationChange databaseTypeConfigurationChangeOfDAS =
				domainChangeofDas.getChildChange(QueryFactory.getDataSourcesInCluster(clusterName));
			if(databaseTypeConfigurationChangeOfDAS != null)
			{
				domainChangeofDas.removeChildChange(databaseTypeConfigurationChangeOfDAS);
			}
			domainChangeofDas.addChildChange(dataSourcesTypeConfigurationChangeMerged);
		}

		// Database collection changed
		if (databaseTypeCreatedOrDeleted(getDomainChangeList()))
		{
			ConfigurationChange databaseTypeListConfigurationChangeMerged =
				new ConfigurationChange(QueryFactory.getDatabaseList());
			
			List<ConfigurationChange> toBeDeleted = new ArrayList<ConfigurationChange>();

			for (String serverName : domainChangePerServerMap.keySet())
			{
				ConfigurationChange domainTypeConfigurationChangeOfMS = domainChangePerServerMap.get(serverName);
				ConfigurationChange databaseTypeListConfigurationChangeOfMS =
					domainTypeConfigurationChangeOfMS.getChildChange(QueryFactory.getDatabaseList());

				if (databaseTypeListConfigurationChangeOfMS != null)
				{
					databaseTypeListConfigurationChangeOfMS.setServerTag(serverName); 
					databaseTypeListConfigurationChangeMerged.addChildChange(databaseTypeListConfigurationChangeOfMS);
					toBeDeleted.add(databaseTypeListConfigurationChangeOfMS);
				}
			}
			// Uses the first server's list node as the template for which database entries exist.
			mergeDatabaseTypeListConfigurationChange(databaseTypeListConfigurationChangeMerged);

			for (ConfigurationChange configurationChange : toBeDeleted)
			{
				databaseTypeListConfigurationChangeMerged.removeChildChange(configurationChange);
			}

			ConfigurationChange databaseTypeListConfigurationChangeOfDAS =
				domainChangeofDas.getChildChange(QueryFactory.getDatabaseList());
			if (databaseTypeListConfigurationChangeOfDAS != null)
			{
				domainChangeofDas.removeChildChange(databaseTypeListConfigurationChangeOfDAS);
			}
			domainChangeofDas.addChildChange(databaseTypeListConfigurationChangeMerged);
		}

		// clusterDs collection changed
		if (clusterDsTypeCreatedOrDeleted(getDomainChangeList()))
		{
			ConfigurationChange clusterDsTypeListConfigurationChangeMerged =
				new ConfigurationChange(QueryFactory.getClusterDsList());
			
			List<ConfigurationChange> toBeDeleted = new ArrayList<ConfigurationChange>();

			for (String serverName : domainChangePerServerMap.keySet())
			{
				ConfigurationChange domainTypeConfigurationChangeOfMS = domainChangePerServerMap.get(serverName);
				ConfigurationChange clusterDsTypeListConfigurationChangeOfMS =
					domainTypeConfigurationChangeOfMS.getChildChange(QueryFactory.getClusterDsList());

				if (clusterDsTypeListConfigurationChangeOfMS != null)
				{
					clusterDsTypeListConfigurationChangeOfMS.setServerTag(serverName); 
					clusterDsTypeListConfigurationChangeMerged.addChildChange(clusterDsTypeListConfigurationChangeOfMS);
					toBeDeleted.add(clusterDsTypeListConfigurationChangeOfMS);
				}
			}
			mergeClusterDsTypeListConfigurationChange(clusterDsTypeListConfigurationChangeMerged);

			for (ConfigurationChange configurationChange : toBeDeleted)
			{
				clusterDsTypeListConfigurationChangeMerged.removeChildChange(configurationChange);
			}

			ConfigurationChange clusterDsTypeListConfigurationChangeOfDAS =
				domainChangeofDas.getChildChange(QueryFactory.getClusterDsList());
			if (clusterDsTypeListConfigurationChangeOfDAS != null)
			{
				domainChangeofDas.removeChildChange(clusterDsTypeListConfigurationChangeOfDAS);
			}
			domainChangeofDas.addChildChange(clusterDsTypeListConfigurationChangeMerged);
		}
		
		// Database changed
		for (String dataSourceID : getDataSourceIDListChanged(getDomainChangeList()))
		{
			ConfigurationChange databaseTypeConfigurationChangeMerged =
				new ConfigurationChange(QueryFactory.getDatabase(dataSourceID));
			List<ConfigurationChange> toBeDeleted = new ArrayList<ConfigurationChange>();
			
			for (String serverName : domainChangePerServerMap.keySet())
			{
				ConfigurationChange domainTypeConfigurationChangeOfMS = domainChangePerServerMap.get(serverName);
				
				ConfigurationChange databaseTypeConfigurationChangeOfMS = 	
					domainTypeConfigurationChangeOfMS.getChildChange(
							QueryFactory.getDatabase(dataSourceID));
				
				if (databaseTypeConfigurationChangeOfMS != null)
				{
					databaseTypeConfigurationChangeOfMS.setServerTag(serverName);
					databaseTypeConfigurationChangeMerged.addChildChange(databaseTypeConfigurationChangeOfMS);
					toBeDeleted.add(databaseTypeConfigurationChangeOfMS);
				}
			}
			// Iterates the sub-queries the database handler declares rather than a template
			// server, so no single server has to have reported every field.
			mergeDatabaseTypeConfigurationChange(databaseTypeConfigurationChangeMerged);
			
			for (ConfigurationChange configurationChange : toBeDeleted)
			{
				databaseTypeConfigurationChangeMerged.removeChildChange(configurationChange);
			}
			
			ConfigurationChange databaseTypeConfigurationChangeOfDAS = 
				domainChangeofDas.getChildChange(QueryFactory.getDatabase(dataSourceID));
			if(databaseTypeConfigurationChangeOfDAS != null)
			{
				domainChangeofDas.removeChildChange(databaseTypeConfigurationChangeOfDAS);
			}
			domainChangeofDas.addChildChange(databaseTypeConfigurationChangeMerged);
		}

		// clusterDs changed
		for (String dataSourceID : getClusterDataSourceIDListChanged(getDomainChangeList()))
		{
			ConfigurationChange clusterDsTypeConfigurationChangeMerged =
				new ConfigurationChange(QueryFactory.getClusterDs(dataSourceID));
			List<ConfigurationChange> toBeDeleted = new ArrayList<ConfigurationChange>();
			
			for (String serverName : domainChangePerServerMap.keySet())
			{
				ConfigurationChange domainTypeConfigurationChangeOfMS = domainChangePerServerMap.get(serverName);
				
				ConfigurationChange clusterDsTypeConfigurationChangeOfMS = 	
					domainTypeConfigurationChangeOfMS.getChildChange(
							QueryFactory.getClusterDs(dataSourceID));
				
				if (clusterDsTypeConfigurationChangeOfMS != null)
				{
					clusterDsTypeConfigurationChangeOfMS.setServerTag(serverName);
					clusterDsTypeConfigurationChangeMerged.addChildChange(clusterDsTypeConfigurationChangeOfMS);
					toBeDeleted.add(clusterDsTypeConfigurationChangeOfMS);
				}
			}
			// Leaves per-server copies under each merged field node, since the clusterDs merge has
			// no deeper level.
			mergeClusterDsTypeConfigurationChange(clusterDsTypeConfigurationChangeMerged);
			
			for (ConfigurationChange configurationChange : toBeDeleted)
			{
				clusterDsTypeConfigurationChangeMerged.removeChildChange(configurationChange);
			}
			
			ConfigurationChange clusterDsTypeConfigurationChangeOfDAS = 
				domainChangeofDas.getChildChange(QueryFactory.getClusterDs(dataSourceID));
			if(clusterDsTypeConfigurationChangeOfDAS != null)
			{
				domainChangeofDas.removeChildChange(clusterDsTypeConfigurationChangeOfDAS);
			}
			domainChangeofDas.addChildChange(clusterDsTypeConfigurationChangeMerged);
		}

		return domainChangeofDas;
	}

	private void mergeDataSourcesTypeConfigurationChange(ConfigurationChange dataSourcesTypeConfigurationChangeMerged)
	{	
		// The first server's node is the template: for each of its children, a merged node with
		// the same query collects the matching child from each server, tagged with that server's
		// name. Data sources reported only by other servers get no merged node.
		ConfigurationChange representative = dataSourcesTypeConfigurationChangeMerged.getChildChanges().get(0);
		
		for (ConfigurationChange dataSourceConfigurationChange : representative.getChildChanges())
		{
			ConfigurationChange dataSourceConfigurationChangeMerged =
				new ConfigurationChange(dataSourceConfigurationChange.getQuery());
			
			for (ConfigurationChange dataSourcesTypeConfigurationChangeOfMS :
																 dataSourcesTypeConfigurationChangeMerged.getChildChanges())
			{
				for (ConfigurationChange dataSourceConfigurationChangeOfMS :
																	 dataSourcesTypeConfigurationChangeOfMS.getChildChanges())
				{
					if (dataSourceConfigurationChangeOfMS.getQuery().equals(dataSourceConfigurationChangeMerged.getQuery()))
					{
						dataSourceConfigurationChangeOfMS.setServerTag(dataSourcesTypeConfigurationChangeOfMS.getServerTag());
						dataSourceConfigurationChangeMerged.addChildChange(dataSourceConfigurationChangeOfMS);

						// Only the first match per server is taken.
						break;
					}
				}
			}
			// Each merged node is attached to the list node right after it is built.
			dataSourcesTypeConfigurationChangeMerged.addChildChange(dataSourceConfigurationChangeMerged);
		}
	}

	private void mergeDatabaseTypeListConfigurationChange(ConfigurationChange databaseTypeListConfigurationChangeMerged)
	{
		// Same template-based merge as for data sources, applied to the entries of the database
		// list.
		ConfigurationChange representative = databaseTypeListConfigurationChangeMerged.getChildChanges().get(0);
		
		for (ConfigurationChange databaseTypeConfigurationChange : representative.getChildChanges())
		{
			ConfigurationChange databaseTypeConfigurationChangeMerged =
				new ConfigurationChange(databaseTypeConfigurationChange.getQuery());
			
			for (ConfigurationChange databaseTypeListConfigurationChangeOfMS :
																 databaseTypeListConfigurationChangeMerged.getChildChanges())
			{
				for (ConfigurationChange databaseTypeConfigurationChangeOfMS :
																	 databaseTypeListConfigurationChangeOfMS.getChildChanges())
				{
					if (databaseTypeConfigurationChangeOfMS.getQuery().equals(databaseTypeConfigurationChangeMerged.getQuery()))
					{
						databaseTypeConfigurationChangeOfMS.setServerTag(databaseTypeListConfigurationChangeOfMS.getServerTag());
						databaseTypeConfigurationChangeMerged.addChildChange(databaseTypeConfigurationChangeOfMS);

						break;
					}
				}
			}
			databaseTypeListConfigurationChangeMerged.addChildChange(databaseTypeConfigurationChangeMerged);
		}
	}

	private void mergeClusterDsTypeListConfigurationChange(ConfigurationChange clusterDsTypeListConfigurationChangeMerged)
	{
		// Same template-based merge, applied to the entries of the clusterDs list.
		ConfigurationChange representative = clusterDsTypeListConfigurationChangeMerged.getChildChanges().get(0);
		
		for (ConfigurationChange clusterDsTypeConfigurationChange : representative.getChildChanges())
		{
			ConfigurationChange clusterDsTypeConfigurationChangeMerged =
				new ConfigurationChange(clusterDsTypeConfigurationChange.getQuery());
			
			for (ConfigurationChange clusterDsTypeListConfigurationChangeOfMS :
																 clusterDsTypeListConfigurationChangeMerged.getChildChanges())
			{
				for (ConfigurationChange clusterDsTypeConfigurationChangeOfMS :
																	 clusterDsTypeListConfigurationChangeOfMS.getChildChanges())
				{
					if (clusterDsTypeConfigurationChangeOfMS.getQuery().equals(clusterDsTypeConfigurationChangeMerged.getQuery()))
					{
						clusterDsTypeConfigurationChangeOfMS.setServerTag(clusterDsTypeListConfigurationChangeOfMS.getServerTag());
						clusterDsTypeConfigurationChangeMerged.addChildChange(clusterDsTypeConfigurationChangeOfMS);
						
						break;
					}
				}
			}
			clusterDsTypeListConfigurationChangeMerged.addChildChange(clusterDsTypeConfigurationChangeMerged);
		}
	}

	private void mergeDatabaseTypeConfigurationChange(ConfigurationChange databaseTypeConfigurationChangeMerged)
	{
		// A handler built with null is used only for its list of sub-query names. For each name,
		// the matching child is gathered from each server into one merged node, and empty merged
		// nodes are not attached.
		for (String subQuery : (new DatabaseTypeModifyHandler(null)).getQueries())
		{
			ConfigurationChange childConfigurationChangeMerged =
				new ConfigurationChange(databaseTypeConfigurationChangeMerged.getQuery(), subQuery);

			// The connection pool is merged one level deeper, and its per-server copies are
			// removed afterwards; every other field keeps its per-server copies as children.
			if ("connectionPool".equals(subQuery))
			{
				List<ConfigurationChange> toBeDeleted = new ArrayList<ConfigurationChange>();
				
				for (ConfigurationChange databaseTypeConfigurationChangedOfMS : 
																databaseTypeConfigurationChangeMerged.getChildChanges())
				{
					ConfigurationChange childConfigurationChangeOfMS =
						databaseTypeConfigurationChangedOfMS.getChildChange(childConfigurationChangeMerged.getQuery());
					
					if(childConfigurationChangeOfMS != null)
					{
						childConfigurationChangeOfMS.setServerTag(databaseTypeConfigurationChangedOfMS.getServerTag());
						childConfigurationChangeMerged.addChildChange(childConfigurationChangeOfMS);
						toBeDeleted.add(childConfigurationChangeOfMS);
					}
				}
				mergeDatabaseConnectionPoolTypeConfigurationChange(childConfigurationChangeMerged);

				for (ConfigurationChange configurationChange : toBeDeleted)
				{
					childConfigurationChangeMerged.removeChildChange(configurationChange);
				}
			}
			else
			{
				for (ConfigurationChange databaseTypeConfigurationChangeOfMS : 
														databaseTypeConfigurationChangeMerged.getChildChanges())
				{

					ConfigurationChange childConfigurationChangeOfMS =
						databaseTypeConfigurationChangeOfMS.getChildChange(childConfigurationChangeMerged.getQuery());
					
					if(childConfigurationChangeOfMS != null)
					{
						childConfigurationChangeOfMS.setServerTag(databaseTypeConfigurationChangeOfMS.getServerTag());
						childConfigurationChangeMerged.addChildChange(childConfigurationChangeOfMS);
					}
				}
			}
			
			if (!childConfigurationChangeMerged.getChildChanges().isEmpty())
			{
				databaseTypeConfigurationChangeMerged.addChildChange(childConfigurationChangeMerged);			
			}
		}
	}


	private void mergeDatabaseConnectionPoolTypeConfigurationChange(
			ConfigurationChange databaseConnectionPoolTypeConfigurationChangeMerged)
	{
		// Same pattern one level down. The pooling, waitFreeConnection, connectionValidation and
		// connectionTrace sub-queries each get a deeper merge by their own handler's sub-queries,
		// and their per-server copies are then removed; any other field keeps its per-server
		// copies.
		for (String subQuery : (new DatabaseConnectionPoolTypeModifyHandler(null)).getQueries())
		{
			ConfigurationChange childConfigurationChangeMerged =
				new ConfigurationChange(databaseConnectionPoolTypeConfigurationChangeMerged.getQuery(), subQuery);

			if ("pooling".equals(subQuery))
			{
				List<ConfigurationChange> toBeDeleted = new ArrayList<ConfigurationChange>();
				
				for (ConfigurationChange databaseConnectionPoolTypeConfigurationChangedOfMS : 
																	databaseConnectionPoolTypeConfigurationChangeMerged.getChildChanges())
				{
					ConfigurationChange childConfigurationChangeOfMS =
						databaseConnectionPoolTypeConfigurationChangedOfMS.getChildChange(childConfigurationChangeMerged.getQuery());

					if(childConfigurationChangeOfMS != null)
					{
						childConfigurationChangeOfMS.setServerTag(databaseConnectionPoolTypeConfigurationChangedOfMS.getServerTag());
						childConfigurationChangeMerged.addChildChange(childConfigurationChangeOfMS);
						toBeDeleted.add(childConfigurationChangeOfMS);
					}
				}
				// Runs before the removal loop because it reads the per-server copies just
				// attached.
				mergeOldPoolingTypeConfigurationChange(childConfigurationChangeMerged);
				
				for (ConfigurationChange configurationChange : toBeDeleted)
				{
					childConfigurationChangeMerged.removeChildChange(configurationChange);
				}
			}
			
			else if ("waitFreeConnection".equals(subQuery))
			{
				List<ConfigurationChange> toBeDeleted = new ArrayList<ConfigurationChange>();

				for (ConfigurationChange databaseConnectionPoolTypeConfigurationChangedOfMS : 
																			databaseConnectionPoolTypeConfigurationChangeMerged.getChildChanges())
				{
					ConfigurationChange childConfigurationChangeOfMS =
						databaseConnectionPoolTypeConfigurationChangedOfMS.getChildChange(childConfigurationChangeMerged.getQuery());

					if(childConfigurationChangeOfMS != null)
					{
						childConfigurationChangeOfMS.setServerTag(databaseConnectionPoolTypeConfigurationChangedOfMS.getServerTag());
						childConfigurationChangeMerged.addChildChange(childConfigurationChangeOfMS);
						toBeDeleted.add(childConfigurationChangeOfMS);
					}
				}
				mergeWaitFreeConnectionTypeConfigurationChange(childConfigurationChangeMerged);
				
				for (ConfigurationChange configurationChange : toBeDeleted)
				{
					childConfigurationChangeMerged.removeChildChange(configurationChange);
				}
			}

			else if ("connectionValidation".equals(subQuery))
			{
				List<ConfigurationChange> toBeDeleted = new ArrayList<ConfigurationChange>();

				for (ConfigurationChange databaseConnectionPoolTypeConfigurationChangedOfMS : 
																			databaseConnectionPoolTypeConfigurationChangeMerged.getChildChanges())
				{
					ConfigurationChange childConfigurationChangeOfMS =
						databaseConnectionPoolTypeConfigurationChangedOfMS.getChildChange(childConfigurationChangeMerged.getQuery());

					if(childConfigurationChangeOfMS != null)
					{
						childConfigurationChangeOfMS.setServerTag(databaseConnectionPoolTypeConfigurationChangedOfMS.getServerTag());
						childConfigurationChangeMerged.addChildChange(childConfigurationChangeOfMS);
						toBeDeleted.add(childConfigurationChangeOfMS);
					}
				}
				mergeJdbcConnectionValidatationTypeConfigurationChange(childConfigurationChangeMerged);

				for (ConfigurationChange configurationChange : toBeDeleted)
				{
					childConfigurationChangeMerged.removeChildChange(configurationChange);
				}
			}
			
			else if ("connectionTrace".equals(subQuery))
			{
				List<ConfigurationChange> toBeDeleted = new ArrayList<ConfigurationChange>();

				for (ConfigurationChange databaseConnectionPoolTypeConfigurationChangedOfMS : 
																			databaseConnectionPoolTypeConfigurationChangeMerged.getChildChanges())
				{
					ConfigurationChange childConfigurationChangeOfMS =
						databaseConnectionPoolTypeConfigurationChangedOfMS.getChildChange(childConfigurationChangeMerged.getQuery());

					if(childConfigurationChangeOfMS != null)
					{
						childConfigurationChangeOfMS.setServerTag(databaseConnectionPoolTypeConfigurationChangedOfMS.getServerTag());
						childConfigurationChangeMerged.addChildChange(childConfigurationChangeOfMS);
						toBeDeleted.add(childConfigurationChangeOfMS);
					}
				}
				mergeJdbcConnectionTraceTypeConfigurationChange(childConfigurationChangeMerged);

				for (ConfigurationChange configurationChange : toBeDeleted)
				{
					childConfigurationChangeMerged.removeChildChange(configurationChange);
				}
			}
			else
			{
				// Plain fields are not merged further; each server's child stays under the merged
				// node with its server tag.
				for (ConfigurationChange databaseConnectionPoolTypeConfigurationChangeOfMS : 
																	databaseConnectionPoolTypeConfigurationChangeMerged.getChildChanges())
				{
					ConfigurationChange childConfigurationChangeOfMS =
						databaseConnectionPoolTypeConfigurationChangeOfMS.getChildChange(
								childConfigurationChangeMerged.getQuery());

					if(childConfigurationChangeOfMS != null)
					{
						childConfigurationChangeOfMS.setServerTag(databaseConnectionPoolTypeConfigurationChangeOfMS.getServerTag());
						childConfigurationChangeMerged.addChildChange(childConfigurationChangeOfMS);
					}
				}
			}
			

			if (!childConfigurationChangeMerged.getChildChanges().isEmpty())
			{
				databaseConnectionPoolTypeConfigurationChangeMerged.addChildChange(childConfigurationChangeMerged);			
			}
		}
	}
	
	private void mergeOldPoolingTypeConfigurationChange(
			ConfigurationChange oldPoolingTypeConfigurationChangeMerged)
	{
		// Leaf merge: for each sub-query named by the pooling handler, the child is collected from
		// each server and tagged with the server name; per-server copies stay as the merged node's
		// children.
		for (String subQuery : (new OldPoolingTypeModifyHandler(null)).getQueries())
		{
			ConfigurationChange childConfigurationChangeMerged =
				new ConfigurationChange(oldPoolingTypeConfigurationChangeMerged.getQuery(), subQuery);

			for (ConfigurationChange oldPoolingTypeConfigurationChangeOfMS : 
																		oldPoolingTypeConfigurationChangeMerged.getChildChanges())
			{
				ConfigurationChange childConfigurationChangeOfMS =
					oldPoolingTypeConfigurationChangeOfMS.getChildChange(childConfigurationChangeMerged.getQuery());

				if(childConfigurationChangeOfMS != null)
				{
					childConfigurationChangeOfMS.setServerTag(oldPoolingTypeConfigurationChangeOfMS.getServerTag());
					childConfigurationChangeMerged.addChildChange(childConfigurationChangeOfMS);
				}
			}
			
			if (!childConfigurationChangeMerged.getChildChanges().isEmpty())
			{
				oldPoolingTypeConfigurationChangeMerged.addChildChange(childConfigurationChangeMerged);
			}
		}
	}

	private void mergeWaitFreeConnectionTypeConfigurationChange(
			ConfigurationChange waitFreeConnectionTypeConfigurationChangeMerged)
	{
		// Leaf merge for wait-free connection fields, built the same way as the pooling leaf
		// merge.
		for (String subQuery : (new WaitFreeConnectionTypeModifyHandler(null)).getQueries())
		{
			ConfigurationChange childConfigurationChangeMerged =
				new ConfigurationChange(waitFreeConnectionTypeConfigurationChangeMerged.getQuery(), subQuery);

			for (ConfigurationChange waitFreeConnectionTypeConfigurationChangeOfMS 
					: waitFreeConnectionTypeConfigurationChangeMerged.getChildChanges())
			{
				ConfigurationChange childConfigurationChangeOfMS =
					waitFreeConnectionTypeConfigurationChangeOfMS.getChildChange(childConfigurationChangeMerged.getQuery());

				if(childConfigurationChangeOfMS != null)
				{
					childConfigurationChangeOfMS.setServerTag(waitFreeConnectionTypeConfigurationChangeOfMS.getServerTag());
					childConfigurationChangeMerged.addChildChange(childConfigurationChangeOfMS);
				}
			}

			if (!childConfigurationChangeMerged.getChildChanges().isEmpty())
			{
				waitFreeConnectionTypeConfigurationChangeMerged.addChildChange(childConfigurationChangeMerged);
			}
		}
	}

	private void mergeJdbcConnectionValidatationTypeConfigurationChange(
			ConfigurationChange jdbcConnectionValidationTypeConfigurationChangeMerged)
	{
		// Leaf merge for connection validation fields; a field no server reported gets no node.
		for (String subQuery : (new JdbcConnectionValidationTypeModifyHandler(null)).getQueries())
		{
			ConfigurationChange childConfigurationChangeMerged =
				new ConfigurationChange(jdbcConnectionValidationTypeConfigurationChangeMerged.getQuery(), subQuery);

			for (ConfigurationChange jdbcConnectionValidationTypeConfigurationChangeOfMS : 
														jdbcConnectionValidationTypeConfigurationChangeMerged.getChildChanges())
			{
				ConfigurationChange childConfigurationChangeOfMS =
					jdbcConnectionValidationTypeConfigurationChangeOfMS.getChildChange(childConfigurationChangeMerged.getQuery());

				if(childConfigurationChangeOfMS != null)
				{
					childConfigurationChangeOfMS.setServerTag(jdbcConnectionValidationTypeConfigurationChangeOfMS.getServerTag());
					childConfigurationChangeMerged.addChildChange(childConfigurationChangeOfMS);
				}
			}

			if (!childConfigurationChangeMerged.getChildChanges().isEmpty())
			{
				jdbcConnectionValidationTypeConfigurationChangeMerged.addChildChange(childConfigurationChangeMerged);
			}
		}
	}

	private void mergeJdbcConnectionTraceTypeConfigurationChange(
			ConfigurationChange jdbcConnectionTraceTypeConfigurationChangeMerged)
	{
		// Leaf merge for connection trace fields, driven by that handler's sub-query list.
		for (String subQuery : (new JdbcConnectionTraceTypeModifyHander(null)).getQueries())
		{
			ConfigurationChange childConfigurationChangeMerged =
				new ConfigurationChange(jdbcConnectionTraceTypeConfigurationChangeMerged.getQuery(), subQuery);

			for (ConfigurationChange jdbcConnectionTraceTypeConfigurationChangeOfMS : 
																	jdbcConnectionTraceTypeConfigurationChangeMerged.getChildChanges())
			{
				ConfigurationChange childConfigurationChangeOfMS =
					jdbcConnectionTraceTypeConfigurationChangeOfMS.getChildChange(childConfigurationChangeMerged.getQuery());

				if(childConfigurationChangeOfMS != null)
				{
					childConfigurationChangeOfMS.setServerTag(jdbcConnectionTraceTypeConfigurationChangeOfMS.getServerTag());
					childConfigurationChangeMerged.addChildChange(childConfigurationChangeOfMS);
				}
			}

			if (!childConfigurationChangeMerged.getChildChanges().isEmpty())
			{
				jdbcConnectionTraceTypeConfigurationChangeMerged.addChildChange(childConfigurationChangeMerged);
			}
		}
	}

	private void mergeClusterDsTypeConfigurationChange(ConfigurationChange clusterDsTypeConfigurationChangeMerged)
	{
		// Leaf merge for the fields of a clusterDs entry; servers that lack a field are simply
		// skipped.
		for (String subQuery : (new ClusterDsTypeModifyHandler(null)).getQueries())
		{
			ConfigurationChange childConfigurationChangeMerged =
				new ConfigurationChange(clusterDsTypeConfigurationChangeMerged.getQuery(), subQuery);

			for (ConfigurationChange clusterDsTypeConfigurationChangeOfMS : 
				clusterDsTypeConfigurationChangeMerged.getChildChanges())
			{
				ConfigurationChange childConfigurationChangeOfMS =
					clusterDsTypeConfigurationChangeOfMS.getChildChange(
							childConfigurationChangeMerged.getQuery());

				if(childConfigurationChangeOfMS != null)
				{
					childConfigurationChangeOfMS.setServerTag(clusterDsTypeConfigurationChangeOfMS.getServerTag());
					childConfigurationChangeMerged.addChildChange(childConfigurationChangeOfMS);
				}
			}

			if (!childConfigurationChangeMerged.getChildChanges().isEmpty())
			{
				clusterDsTypeConfigurationChangeMerged.addChildChange(childConfigurationChangeMerged);
			}
		}
	}

	/**
	 * Takes queries that start with the cluster prefix and end with the dataSources suffix, and
	 * returns the text between them. E.g. clusters.cluster.{? name == 'c1' }.dataSources gives c1.
	 */
	private List<String> getClusterNameLisDataSourcesChanged(List<String> changes)
	{
		List<String> clusterNameList = new ArrayList<String>();
		String prefix = "clusters.cluster.{? name == '";
		String suffix = "' }.dataSources";

		for(String change : changes)
		{
			if(change.startsWith(prefix) &&
					change.endsWith(suffix))
			{
				int startIndex = prefix.length();
				int endIndex = change.lastIndexOf(suffix);
				String clusterName = change.substring(startIndex, endIndex);
				if(change.length() == prefix.length() + clusterName.length() + suffix.length())
				{
					clusterNameList.add(clusterName);
				}
			}
		}
		return clusterNameList;
	}

	/**
	 * Takes queries that start with the database entry prefix and cuts the id at the last
	 * occurrence of the closing quote and brace. The length check keeps only the exact entry, e.g.
	 * resources.dataSource.database.{? dataSourceId == 'ds1' } gives ds1, while the same query
	 * followed by .connectionPool is skipped.
	 */
	private List<String> getDataSourceIDListChanged(List<String> changes)
	{
		List<String> databaseTypeListChanged = new ArrayList<String>();
		String databaseTypeCheckingString = "resources.dataSource.database.{? dataSourceId == '";
		String stringToDetach = "' }";

		for(String change : changes)
		{
			if(change.startsWith(databaseTypeCheckingString))
			{
				int index = change.lastIndexOf(stringToDetach);
				String dataSourceID = change.substring(databaseTypeCheckingString.length(), index);
				if(change.length() ==
					databaseTypeCheckingString.length() + dataSourceID.length() + stringToDetach.length())
				{
					databaseTypeListChanged.add(dataSourceID);
				}
			}
		}
		return databaseTypeListChanged;
	}

	/**
	 * Same exact-entry rule with the clusterDs prefix, e.g. resources.dataSource.clusterDs.{?
	 * dataSourceId == 'cd1' } gives cd1.
	 */
	private List<String> getClusterDataSourceIDListChanged(List<String> changes)
	{
		List<String> clusterDsTypeListChanged = new ArrayList<String>();
		String databaseTypeCheckingString = "resources.dataSource.clusterDs.{? dataSourceId == '";
		String stringToDetach = "' }";

		for(String change : changes)
		{
			if(change.startsWith(databaseTypeCheckingString))
			{
				int index = change.lastIndexOf(stringToDetach);
				String dataSourceID = change.substring(databaseTypeCheckingString.length(), index);
				if(change.length() ==
					databaseTypeCheckingString.length() + dataSourceID.length() + stringToDetach.length())
				{
					clusterDsTypeListChanged.add(dataSourceID);
				}
			}
		}
		return clusterDsTypeListChanged;
	}
	
	/**
	 * True only when a query equals the database list query exactly; deeper queries do not count.
	 */
	private boolean databaseTypeCreatedOrDeleted(List<String> changeList)
	{
		for (String query : changeList)
		{
			if (query.equals(QueryFactory.getDatabaseList()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when a query equals the clusterDs list query exactly.
	 */
	private boolean clusterDsTypeCreatedOrDeleted(List<String> changeList)
	{
		for (String query : changeList)
		{
			if (query.equals(QueryFactory.getClusterDsList()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when the domain has no clusters section or no cluster with that name; the first
	 * name match wins.
	 */
	private ClusterType findClusterType(DomainType domainType, String clusterName)
	{
		ClustersType clusters = domainType.getClusters();
		
		if(clusters == null) return null;
			
		for (ClusterType cluster : clusters.getCluster())
		{
			if (cluster.getName().equals(clusterName))
			{
				return cluster;
			}
		}

		return null;
	}

	/**
	 * Builds one node for subQuery under the merged cluster change. Every per-server child whose
	 * query ends with subQuery gets a copy built from the node's query and that server's postfix,
	 * carrying the child's values. The last activated and last pending children seen are
	 * remembered, and nothing is attached when no server had the sub-query.
	 */
	private void makeSubQueryChangeFromServerChange(ConfigurationChange newClusterChange, String subQuery)
	{
		ConfigurationChange newClusterSubChange = new ConfigurationChange(newClusterChange.getQuery(), subQuery);
		ConfigurationChange activatedValue = null;
		ConfigurationChange pendingValue = null;
		
		for (ConfigurationChange clusterChangePerServer : newClusterChange.getChildChanges())
		{
			for (ConfigurationChange subChangePerServer : clusterChangePerServer.getChildChanges())
			{
				if (subChangePerServer.getQuery().endsWith(subQuery))
				{
					ConfigurationChange newSubChangePerServer = 
						new ConfigurationChange(newClusterSubChange.getQuery(),
								clusterChangePerServer.getPostfix(), true);
					newClusterSubChange.addChildChange(newSubChangePerServer);
					newSubChangePerServer.setValues(subChangePerServer);

					if (subChangePerServer.getResult().isActivated())
					{
						activatedValue = subChangePerServer;
						// An activated child is not also tested for pending.
						continue;
					}
					if (subChangePerServer.getResult().isPending())
		            {
		            	pendingValue = subChangePerServer;
					}
				}
			}
		}
		if (!newClusterSubChange.getChildChanges().isEmpty()) 
		{
			newClusterChange.addChildChange(newClusterSubChange);
			// The node takes the values of the remembered activated child, or of the remembered
			// pending child if its result is pending, so the summary shows one server's values.
			if (newClusterSubChange.getResult().isActivated())
			{
				newClusterSubChange.setValues(activatedValue);
			}
			else if (newClusterSubChange.getResult().isPending())
			{
				newClusterSubChange.setValues(pendingValue);
			}
		}
	}

	/**
	 * Keeps names only from queries that are exactly a cluster entry: the prefix, the name, then
	 * the three characters quote, space and closing brace. E.g. clusters.cluster.{? name == 'c1' }
	 * gives c1, while a longer query for the same cluster is skipped.
	 */
	private ArrayList<String> getClusterNamesFromChangeList()
	{
		ArrayList<String> clusterChangeList = new ArrayList<String>();
		List<String> domainChangeList = getDomainChangeList();
		String clusterQueryPrefix = "clusters.cluster.{? name == '";

		int nameStartIndex = clusterQueryPrefix.length();
		int nameEndIndex = -1;

		for(String aChange : domainChangeList)
		{
			if(aChange.startsWith(clusterQueryPrefix)) {
				// The name ends at the first quote after the prefix, so a name containing a quote
				// is cut short and then fails the length check.
				nameEndIndex = aChange.indexOf('\'', nameStartIndex);
				String clusterName = aChange.substring(nameStartIndex, nameEndIndex);
				if(aChange.length() == nameStartIndex + clusterName.length() + 3 )
				{
					clusterChangeList.add(clusterName);
				}
			}

		}
		return clusterChangeList;
	}

	// return serverName if these change query was from server type, else, return null
	private String getServerNameFromChange(String aChange)
	{
		String serverQueryPrefix = "servers.server.{? name == '";

		int nameStartIndex = serverQueryPrefix.length();
		int nameEndIndex = -1;

		// Same exact-entry rule as for cluster names, e.g. servers.server.{? name == 'ms1' } gives
		// ms1, while the same query followed by a deeper path gives null.
		if(aChange.startsWith(serverQueryPrefix)){

			nameEndIndex = aChange.indexOf('\'', nameStartIndex);
			String serverName = aChange.substring(nameStartIndex, nameEndIndex);
			if(aChange.length() == nameStartIndex + serverName.length() + 3 )
			{
				return serverName;
			}
		}
		return null;
	}

	/**
	 * Synchronizes whole managed servers with new Xml after activating pending type
	 */
	private synchronized void updateXml(List<String> serverListToSend)
	{
		// Sources are absolute runtime paths on this server and destinations the matching relative
		// paths, paired by index in the two lists.
		List<String> xmlDes = new ArrayList<String>();
		List<String> xmlSrc = new ArrayList<String>();
		List<ConfigurationType> changedTypeList = new ArrayList<ConfigurationType>();

		// copies pending_xml over runtime_xml
		for (ConfigurationType type : ConfigurationUtility.getConfigurationTypeList())
		{
			if (editingRootTypes.get(type) != null)
			{
				// Pending XML is copied over runtime XML before sending, so the files sent are the
				// new runtime files.
				ConfigurationUtility.updatePendingToRuntimeXml(type);
				if (logger.isLoggable(_230_LEVEL))
					logger.log(_230_LEVEL, _230, type);

				changedTypeList.add(type);
				xmlSrc.add(ConfigurationUtility.getRuntimeXmlPath(type));
				xmlDes.add(ConfigurationUtility.getRelativeRuntimeXmlPath(type));
			}
		}

		// A failure for one server, either sending files or reloading, is logged and the loop
		// moves on; a false reload result is only logged as well.
		for (String serverName : serverListToSend)
		{
			HostInfo hostInfo = JeusEnvironment.currentServerContext().getServerHostInfo(serverName);
			// Synchronize xml files
			try
			{
				FileSynchronizer fileSync = FileSynchronizer.getInstance(hostInfo);
				fileSync.sendFile(xmlSrc, xmlDes);
				if (logger.isLoggable(_232_LEVEL))
					logger.log(_232_LEVEL, _232, serverName, hostInfo);

				// Requests for activating changed xml root types through ConfigrationManagerAgentService.
				ConfigurationManagerAgentServiceMBean configurationManagerAgentMBean =
					AdminMBeanUtility.getConfigurationManagerAgentService(serverName);
				// Asks the remote agent to reload the configuration from the files it has just
				// received.
				boolean result = configurationManagerAgentMBean.loadConfigurations();

				if (result)
				{
					if (logger.isLoggable(_234_LEVEL))
						logger.log(_234_LEVEL, _234, serverName);
				}
				else
				{
					if (logger.isLoggable(_236_LEVEL))
						logger.log(_236_LEVEL, _236, serverName);
				}
			}
			catch (Exception e)
			{
				if (logger.isLoggable(_233_LEVEL))
					logger.log(_233_LEVEL, _233, serverName, hostInfo, e);
			}
		}

		// Runtime trees are re-read from the cache only for types changed in this activation,
		// after the copies and sends, so the next checkChanges compares against them.
		for(ConfigurationType type : changedTypeList)
		{
			xmlRootTypes.put(type, ConfigurationUtility.getRootTypeFromCache(type));
		}
	}

	private void checkLock()
	{
		// Throws the runtime LockRequiredException unless the calling user holds the lock;
		// ConfigurationLock decides who the current user is.
		if (!configurationLock.currentUserHasLock())
		{
			throw new LockRequiredException(_238);
		}
	}

	/**
	 * Getter of changeLists[type == Domain]
	 */
	private List<String> getDomainChangeList()
	{
		// Null when nothing was saved for the domain type. The merge code that calls this runs
		// only after a domain tree was saved, and saveRootType always creates the list at that
		// point.
		return changeLists.get(ConfigurationType.DOMAIN_TYPE);
	}

	/**
	 * Called only when new security is installed.
	 * 
	 * @param configType : configuration type of the security to install and add.
	 */
	public synchronized void addConfigurationType(ConfigurationType configType)
	{
		// The new type's runtime tree is cached so getXmlRootType and getEditingRootType can serve
		// it like the types loaded at construction.
		ConfigurationUtility.addSecurityXml(configType);
		xmlRootTypes.put(configType, ConfigurationUtility.getRootTypeFromCache(configType));
	}

	public synchronized void removeSecurityDomain(String securityDomainName)
	{
		// Removes through the iterator so entries can be dropped while the keys are walked; each
		// matching type's security XML is removed too.
		for (Iterator<ConfigurationType> it = xmlRootTypes.keySet().iterator(); it.hasNext();)
		{
			ConfigurationType configType = it.next();
			if (configType.getSecurityDomain().equals(securityDomainName))
			{
				it.remove();
                ConfigurationUtility.removeSecurityXml(configType);
            }
		}
	}

	public Map<String,String> getDomainConfigurationHistory()
	{
		// Returns the runtime domain file first, then each .xml file of the history directory in
		// descending name order, each mapped to its description or null. E.g. history files b.xml,
		// a.xml and c.xml follow as c.xml, b.xml, a.xml; the directory is created if it is
		// missing.
		Map<String,String> backupInfoMap = new LinkedHashMap<String,String>();
		String configHistoryDirPath = JeusEnvironment.currentDomain().getHistoryConfigDirPath();
		File configHistoryDir = new File(configHistoryDirPath);

		if(!configHistoryDir.exists()){
			configHistoryDir.mkdirs();
		}

		for(File f : configHistoryDir.listFiles()){
			String fileName = f.getName();
			// Compares the text after the last dot, so only names ending in lower-case xml are
			// kept, and a name with no dot is kept only if it is exactly xml.
			if(fileName.substring(fileName.lastIndexOf(".")+1,fileName.length()).equals("xml")){
				backupInfoMap.put(fileName,getDescriptionInConfiguration(f.getAbsolutePath()));
			}
		}

		File domain_xml = new File(ConfigurationUtility.getRuntimeXmlPath(ConfigurationType.DOMAIN_TYPE));
		LinkedHashMap<String,String> historyInfoMap = new LinkedHashMap<String,String>();
		// The runtime file goes in first so it leads the insertion order, and putAll afterwards
		// keeps the sorted history order behind it.
		historyInfoMap.put(domain_xml.getName(),getDescriptionInConfiguration(domain_xml.getAbsolutePath()));

		sortingDescendingOrder((LinkedHashMap)backupInfoMap);

		historyInfoMap.putAll(backupInfoMap);

		return historyInfoMap;
	}
	
	/**
	 * Rebuilds the map in place with keys in reverse natural order. Keys and values are copied to
	 * parallel lists, the map is cleared, the keys are sorted by a TreeSet, and they are
	 * reinserted from largest to smallest with the value found at each key's old index.
	 */
	private void sortingDescendingOrder(LinkedHashMap map)
	{
		List mapKeys = new ArrayList<Object>(map.keySet());
		List mapValues = new ArrayList<Object>(map.values());
		map.clear();

		TreeSet sortedSet = new TreeSet<Object>(mapKeys);
		Object[] sortedArray = sortedSet.toArray();

		int size = sortedArray.length;

		for (int i = size-1; i >= 0; i--)
		{
			map.put(sortedArray[i], mapValues.get(mapKeys.indexOf(sortedArray[i])));
		}
	}
	
	/**
	 * Reads the file as UTF-8 and returns the trimmed text between the first description opening
	 * tag and the first closing tag after it. E.g. lines holding the opening tag, then v2 backup,
	 * then the closing tag give v2 backup. Null is returned when nothing is found or the text is
	 * empty.
	 */
	private String getDescriptionInConfiguration(String fileName)
	{
		FileInputStream fr = null;
		InputStreamReader ir = null;
		BufferedReader br = null;

		String line  = null;
		String startString = "<description>";
		String endString = "</description>";
		String description = "";
		boolean start_tag = false;

		try
		{
			fr = new FileInputStream(fileName);
			ir = new InputStreamReader(fr,"UTF-8");
			br = new BufferedReader(ir);

			while((line = br.readLine()) != null )
			{
				// Lines before the opening tag are ignored; from the opening tag on, every line is
				// appended with a newline so the tags can be located in the joined text.
				if(line.contains(startString))
				{
					start_tag = true;
				}
				if(start_tag)
				{
					description = description + line + "\n";
				}
				if(line.contains(endString))
				{ // close tag found without a preceding open tag
					if(!start_tag)
					{
						description = "";
						break;
					}
					// The joined text may start with whatever preceded the opening tag on its
					// line, so the cut starts just after the tag and ends at the last closing tag.
					int begin = startString.length() + description.indexOf(startString);
					int end = description.lastIndexOf(endString);
					description = description.substring(begin,end);
					description = description.trim();
					break;
				}
			}
		}
		catch(IOException ex)
		{
			// On a read error the stack trace is printed and the text built so far is used, which
			// is empty and so yields null unless the error came after the opening tag.
			ex.printStackTrace();
		} finally {
			try
			{
				if (ir != null && br != null && fr != null)
				{
					ir.close();
					br.close();
					fr.close();
				}
			}
			catch (IOException ex)
			{
			}
		}
		// An empty result, including a description holding only whitespace, is returned as null,
		// which is what the history map stores for such files.
		if(description.length() > 0)
		{
			return description;
		} else {
			return null;
		}
	}
}
