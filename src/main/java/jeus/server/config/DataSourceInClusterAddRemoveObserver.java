/*
 * Applies a change of one cluster's data-source list to the runtime configuration by comparing the
 * old list with the new one. Removals are handled before additions, and each data-source ID gets
 * its own ConfigurationChange under one change for the whole list. On a member server each removal
 * is unbound and each addition bound through JDBCResourceService; a failure leaves that ID's
 * runtime entry as it was and marks its change pending. A server outside the cluster only edits
 * the runtime list. The list change finally records the old value, the new value and the cluster's
 * resulting data-sources element.
 */
package jeus.server.config;

import java.util.ArrayList;
import java.util.List;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.jdbc.datasource.DBDataSourceException;
import jeus.server.JeusEnvironment;
import jeus.server.config.util.QueryFactory;
import jeus.server.service.JDBCResourceService;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Configuration;
import jeus.xml.binding.ObjectFactoryHelper;
import jeus.xml.binding.jeusDD.ClusterDsType;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.DataSourcesType;
import jeus.xml.binding.jeusDD.DatabaseType;

/**
 * {@link Observer} of the data sources one cluster targets. A server of the cluster binds the
 * added data sources and unbinds the removed ones; every server keeps the cluster's runtime list in
 * step with what was applied.
 */
public class DataSourceInClusterAddRemoveObserver implements Observer<DataSourcesType> {
	public static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.config");

	private final String clusterName;
	private final String query;

	public DataSourceInClusterAddRemoveObserver(String clusterName) {
		this.clusterName = clusterName;
		// Computed once; it names both the list change and every per-ID child change.
		this.query = QueryFactory.getDataSourcesInCluster(clusterName);
	}

	@Override
	public String getQuery() {
		return query;
	}

	@Override
	public void update(Observable observable, DataSourcesType oldValue, DataSourcesType newValue) {
		ClusterType clusterTypeRuntime = (ClusterType) Utils.read(observable.getRootObject(), QueryFactory.getCluster(clusterName));
		// Only a member binds what the cluster targets; a server of its own keeps its own list.
		boolean member = clusterName.equals(JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor()
				.getClusterNameOf(JeusEnvironment.getCurrentServerName()));

		ConfigurationChange dataSourcesTypeConfigurationChange = new ConfigurationChange(query);
		observable.getChange().addChildChange(dataSourcesTypeConfigurationChange);
		// A missing element is created so additions have a list to go into; it is detached again
		// at the end if left empty.
		if (clusterTypeRuntime.getDataSources() == null) {
			clusterTypeRuntime.setDataSources(ObjectFactoryHelper.getJeusDDObjectFactory().createDataSourcesType());
		}
		// The live runtime list, so every add and remove below changes the running configuration
		// directly.
		List<String> dataSourceListRuntime = clusterTypeRuntime.getDataSources().getDataSource();

		// Removals first, so that an export name they free can be bound again by an addition.
		for (String dataSourceID : difference(oldValue, newValue)) {
			ConfigurationChange dataSourceConfigurationChange = newChildChange(dataSourcesTypeConfigurationChange, JeusMessage_Configuration._417, dataSourceID);
			// An ID absent from the runtime list is only logged, then falls through and is
			// recorded as activated; remove has nothing to take out.
			if (!dataSourceListRuntime.contains(dataSourceID)) {
				if (logger.isLoggable(JeusMessage_Configuration._523_LEVEL)) {
					logger.log(JeusMessage_Configuration._523_LEVEL, JeusMessage_Configuration._523, dataSourceID);
				}
			} else if (member) {
				try {
					// Both definitions are looked up; whichever exists decides the service call,
					// and if neither does, nothing is unbound but the removal still counts as
					// activated.
					DatabaseType databaseType = (DatabaseType) Utils.read(observable.getRootObject(), QueryFactory.getDatabase(dataSourceID));
					ClusterDsType clusterDsType = (ClusterDsType) Utils.read(observable.getRootObject(), QueryFactory.getClusterDs(dataSourceID));
					if (databaseType != null) {
						JDBCResourceService.getInstance().processDatabaseTypeOnRemove(databaseType);
					} else if (clusterDsType != null) {
						JDBCResourceService.getInstance().processClusterDsTypeOnRemove(clusterDsType);
					}
				} catch (DBDataSourceException dbDataSourceException) {
					// Still bound, so it stays in the runtime list.
					dataSourceConfigurationChange.setPending(dataSourceID, null, dataSourceID);
					logPending(JeusMessage_Configuration._417, dataSourceID, dbDataSourceException);
					continue;
				}
			}
			// Also reached on a non-member, which edits the list without touching the service.
			dataSourceListRuntime.remove(dataSourceID);
			// The result is null because the ID is no longer in the runtime list.
			dataSourceConfigurationChange.setActivated(dataSourceID, null, null);
			logActivated(JeusMessage_Configuration._417, dataSourceID);
		}

		for (String dataSourceID : difference(newValue, oldValue)) {
			ConfigurationChange dataSourceConfigurationChange = newChildChange(dataSourcesTypeConfigurationChange, JeusMessage_Configuration._416, dataSourceID);
			// An ID already present is counted as activated with nothing to bind, so the list gets
			// no duplicate.
			if (dataSourceListRuntime.contains(dataSourceID)) {
				if (logger.isLoggable(JeusMessage_Configuration._522_LEVEL)) {
					logger.log(JeusMessage_Configuration._522_LEVEL, JeusMessage_Configuration._522, dataSourceID);
				}
				dataSourceConfigurationChange.setActivated(dataSourceID, dataSourceID, dataSourceID);
				logActivated(JeusMessage_Configuration._416, dataSourceID);
				continue;
			}
			if (member) {
				// Only a data source the service knows, with its definition live, can be bound.
				JDBCResourceService service = JDBCResourceService.getInstance();
				DatabaseType databaseType = (DatabaseType) Utils.read(observable.getRootObject(), QueryFactory.getDatabase(dataSourceID));
				ClusterDsType clusterDsType = (ClusterDsType) Utils.read(observable.getRootObject(), QueryFactory.getClusterDs(dataSourceID));
				try {
					// Binding needs both a definition in the configuration and the service's pool
					// or cluster information; a database configured but unknown to the service
					// falls to the pending branch.
					if (databaseType != null && service.getJDBCConnectionPoolInfo(dataSourceID) != null) {
						service.processDatabaseTypeOnAdd(databaseType);
					} else if (clusterDsType != null && service.getClusterDsInfo(dataSourceID) != null) {
						service.processClusterDsTypeOnAdd(clusterDsType);
					} else {
						if (logger.isLoggable(JeusMessage_Configuration._521_LEVEL)) {
							logger.log(JeusMessage_Configuration._521_LEVEL, JeusMessage_Configuration._521, dataSourceID);
						}
						// Pending with result null: the ID stays out of the runtime list until it
						// can be bound.
						dataSourceConfigurationChange.setPending(null, dataSourceID, null);
						logPending(JeusMessage_Configuration._416, dataSourceID, null);
						continue;
					}
				} catch (DBDataSourceException dbDataSourceException) {
					dataSourceConfigurationChange.setPending(null, dataSourceID, null);
					logPending(JeusMessage_Configuration._416, dataSourceID, dbDataSourceException);
					continue;
				}
			}
			// A non-member skips binding and adds the ID straight away.
			dataSourceListRuntime.add(dataSourceID);
			dataSourceConfigurationChange.setActivated(null, dataSourceID, dataSourceID);
			logActivated(JeusMessage_Configuration._416, dataSourceID);
		}

		// An emptied list is detached from the cluster so that no empty element remains.
		if (dataSourceListRuntime.isEmpty()) {
			clusterTypeRuntime.setDataSources(null);
		}
		// The result is the data-sources element after all edits, or null if it was detached
		// above.
		dataSourcesTypeConfigurationChange.setValues(oldValue, newValue, clusterTypeRuntime.getDataSources());
	}

	/**
	 * Logs the start of the action, then creates a child change keyed by the list query and the
	 * data-source ID.
	 */
	private ConfigurationChange newChildChange(ConfigurationChange parentChange, int action, String dataSourceID) {
		if (logger.isLoggable(JeusMessage_Configuration._415_LEVEL)) {
			logger.log(JeusMessage_Configuration._415_LEVEL, JeusMessage_Configuration._415, getClass().getSimpleName(), action, dataSourceID);
		}
		ConfigurationChange dataSourceConfigurationChange = new ConfigurationChange(query, dataSourceID);
		parentChange.addChildChange(dataSourceConfigurationChange);
		return dataSourceConfigurationChange;
	}

	private static void logActivated(int action, String dataSourceID) {
		if (logger.isLoggable(JeusMessage_Configuration._418_LEVEL)) {
			logger.log(JeusMessage_Configuration._418_LEVEL, JeusMessage_Configuration._418, action, dataSourceID);
		}
	}

	private static void logPending(int action, String dataSourceID, Exception cause) {
		if (logger.isLoggable(JeusMessage_Configuration._419_LEVEL)) {
			logger.log(JeusMessage_Configuration._419_LEVEL, JeusMessage_Configuration._419, action, dataSourceID, cause);
		}
	}

	/** The data sources of the first list that the second lacks; a null list counts as empty. */
	private static List<String> difference(DataSourcesType dataSourcesType, DataSourcesType other) {
		// Example: old [a, b] and new [b, c] give removals [a] and additions [c]; removeAll drops
		// every occurrence of each ID in the second list.
		List<String> dataSourceList = new ArrayList<String>();
		if (dataSourcesType != null) {
			dataSourceList.addAll(dataSourcesType.getDataSource());
		}
		if (other != null) {
			dataSourceList.removeAll(other.getDataSource());
		}
		return dataSourceList;
	}
}
