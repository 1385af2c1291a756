/*
 * Reacts to edits of the data-source ID list under the current server, applying each added or
 * removed ID to the JDBC service and to the runtime configuration. update() first splits the old
 * and new lists into added and removed IDs, handles additions before removals, and gives each
 * phase its own ConfigurationChange for getQuery(), with one child change per ID. Each child ends
 * up activated or pending, and the runtime DataSourcesType list read from the observable's root is
 * edited to match what took effect. Cluster membership is read from the runtime domain descriptor,
 * while database and cluster-DS definitions are read from the observable's root.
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
import jeus.xml.binding.jeusDD.ServerType;

/**
 * {@link Observer} for {@link ServerType DataSourcesType} addition/removal.
 *
 */
public class DataSourceInServerAddRemoveObserver implements Observer<DataSourcesType> {

	/**
	 * Fixed at construction from the environment, so one instance always observes the server that
	 * was current when it was created.
	 */
	String serverName;
	/**
	 * Path to this server's data-sources element; it is used both to read the runtime list and as
	 * the path of every change this observer records.
	 */
	String query;
	
	public static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.config");
	
	public DataSourceInServerAddRemoveObserver() {
		// The server name must be set before the query is built, because the query is derived from
		// it.
		serverName = JeusEnvironment.getCurrentServerName();
		this.query = QueryFactory.getDataSourcesInServer(serverName);
	}

	@Override
	public void update(Observable observable, DataSourcesType oldValue, DataSourcesType newValue) {
		// Read once per update; it is needed when the runtime data-sources element has to be
		// created or cleared.
		ServerType serverTypeRuntime = (ServerType) Utils.read(observable.getRootObject(), QueryFactory.getServer(serverName));

		// Both lists are computed from the same old and new values before any runtime state is
		// touched, so removals are not affected by the additions made below.
		List<String> addedDataSourceList = getAddedDataSourceList(oldValue, newValue);
		List<String> removedDataSourceList = getRemovedDataSourceList(oldValue, newValue);

		if (!addedDataSourceList.isEmpty()) {
			ConfigurationChange dataSourcesTypeConfigurationChange = new ConfigurationChange(getQuery());
			observable.getChange().addChildChange(dataSourcesTypeConfigurationChange);

			// Re-read from the root instead of using newValue, so the runtime list reflects what
			// actually took effect rather than what was requested.
			DataSourcesType dataSourcesTypeRuntime = (DataSourcesType) Utils.read(observable.getRootObject(), getQuery());

			// With no runtime element yet, an empty one is created and attached to the server so
			// that successful additions have a list to go into.
			if (dataSourcesTypeRuntime == null) {
				dataSourcesTypeRuntime = ObjectFactoryHelper.getJeusDDObjectFactory().createDataSourcesType();
				serverTypeRuntime.setDataSources(dataSourcesTypeRuntime);
			}

			for (String dataSourceID : addedDataSourceList) {
				if (logger.isLoggable(JeusMessage_Configuration._415_LEVEL)) {
					logger.log(JeusMessage_Configuration._415_LEVEL, JeusMessage_Configuration._415,
							getClass().getSimpleName(), JeusMessage_Configuration._416, dataSourceID);
				}

				ConfigurationChange dataSourceConfigurationChange = new ConfigurationChange(getQuery(), dataSourceID);
				dataSourcesTypeConfigurationChange.addChildChange(dataSourceConfigurationChange);
				
				// Processing is attempted only when the JDBC service already knows the ID as a
				// connection pool or a cluster data source and has a modify observer registered
				// for it; otherwise the ID goes straight to pending in the else branch.
				boolean processPossible = false;
				if (JDBCResourceService.getInstance().getJDBCConnectionPoolInfo(dataSourceID) != null &&
						JDBCResourceService.getInstance().getJDBCConnectionPoolInfo(dataSourceID).getDatabaseTypeModifyObserver() != null) {
					processPossible = true;
				} else if (JDBCResourceService.getInstance().getClusterDsInfo(dataSourceID) != null &&
						JDBCResourceService.getInstance().getClusterDsInfo(dataSourceID).getClusterDSTypeModifyObserver() != null) {
					processPossible = true;
				}
				
				if (processPossible) {
					// If the DataSource is already in the server, we don't need to process it.
					if (dataSourcesTypeRuntime.getDataSource().contains(dataSourceID)) {
						if (logger.isLoggable(JeusMessage_Configuration._524_LEVEL)) {
							logger.log(JeusMessage_Configuration._524_LEVEL, JeusMessage_Configuration._524, dataSourceID);
						}
						// All three values are the ID because nothing changes; the runtime list is
						// left as it is, so the ID is never added twice.
						dataSourceConfigurationChange.setValues(dataSourceID, dataSourceID, dataSourceID);
						dataSourceConfigurationChange.setActivated();

						if (logger.isLoggable(JeusMessage_Configuration._418_LEVEL)) {
							logger.log(JeusMessage_Configuration._418_LEVEL, JeusMessage_Configuration._418,
									JeusMessage_Configuration._416, dataSourceID);
						}
						continue;
					}
					
					// If the DataSource is already a target-DataSource of the cluster,
					// it is not necessary to process anything.
					if (isTargetDataSourceOfCluster(dataSourceID)) {
						if (logger.isLoggable(JeusMessage_Configuration._522_LEVEL)) {
							logger.log(JeusMessage_Configuration._522_LEVEL, JeusMessage_Configuration._522, dataSourceID);
						}
						dataSourceConfigurationChange.setValues(null, dataSourceID, dataSourceID);
						dataSourceConfigurationChange.setActivated();

						if (logger.isLoggable(JeusMessage_Configuration._418_LEVEL)) {
							logger.log(JeusMessage_Configuration._418_LEVEL, JeusMessage_Configuration._418,
									JeusMessage_Configuration._416, dataSourceID);
						}
						// The ID is only recorded in the runtime list; the JDBC service is not
						// called, since the cluster already targets this data source.
						dataSourcesTypeRuntime.getDataSource().add(dataSourceID);
						continue;
					}
					
					// A plain database definition is checked first; when one exists, the
					// cluster-DS lookup below is never reached for this ID.
					DatabaseType databaseType = getDatabaseType(dataSourceID, observable);
					
					// try standalone
					if (databaseType != null) {
						try {
							// The JDBC service is asked to set up the data source only when this
							// server is standalone; inside a cluster, only message 526 is logged,
							// but the change is still activated and the ID added to the runtime
							// list.
							if (isInCluster() == false) {
								JDBCResourceService.getInstance().processDatabaseTypeOnAdd(databaseType);
							} else {
								if (logger.isLoggable(JeusMessage_Configuration._526_LEVEL)) {
									logger.log(JeusMessage_Configuration._526_LEVEL, JeusMessage_Configuration._526);
								}
							}
	
							dataSourceConfigurationChange.setValues(null, dataSourceID, dataSourceID);
							dataSourceConfigurationChange.setActivated();
							
							if (logger.isLoggable(JeusMessage_Configuration._418_LEVEL)) {
								logger.log(JeusMessage_Configuration._418_LEVEL, JeusMessage_Configuration._418, JeusMessage_Configuration._416, dataSourceID);
							}
							dataSourcesTypeRuntime.getDataSource().add(dataSourceID);
							continue;
						} catch (DBDataSourceException dbDataSourceException) {
							// On failure, null in the last slot (the slot the parent change fills
							// with the runtime list) and pending state record that the addition
							// did not take effect, and the ID is not added to the runtime list.
							dataSourceConfigurationChange.setValues(null, dataSourceID, null);
							dataSourceConfigurationChange.setPending();
				
							if (logger.isLoggable(JeusMessage_Configuration._419_LEVEL)) {
								logger.log(JeusMessage_Configuration._419_LEVEL, JeusMessage_Configuration._419,
										JeusMessage_Configuration._416, dataSourceID, dbDataSourceException);
							}
							continue;
						}
					}
					
					// try cluster
					ClusterDsType clusterDsType = getClusterDsType(dataSourceID, observable);
					
					if (clusterDsType != null) {
						try {
							if (isInCluster()) {
								if (logger.isLoggable(JeusMessage_Configuration._526_LEVEL)) {
									logger.log(JeusMessage_Configuration._526_LEVEL, JeusMessage_Configuration._526);
								}
							} else {
								// Same rule as the database branch: only a standalone server
								// processes the cluster data source; a clustered one logs 526 and
								// still activates.
								JDBCResourceService.getInstance().processClusterDsTypeOnAdd(clusterDsType);
							}
	
							dataSourceConfigurationChange.setValues(null, dataSourceID, dataSourceID);
							dataSourceConfigurationChange.setActivated();
							
							if (logger.isLoggable(JeusMessage_Configuration._418_LEVEL)) {
								logger.log(JeusMessage_Configuration._418_LEVEL, JeusMessage_Configuration._418,
										JeusMessage_Configuration._416, dataSourceID);
							}
							dataSourcesTypeRuntime.getDataSource().add(dataSourceID);
							continue;
						} catch (DBDataSourceException dbDataSourceException) {
							// Pending with null runtime value, and the runtime list is left
							// without the ID.
							dataSourceConfigurationChange.setValues(null, dataSourceID, null);
							dataSourceConfigurationChange.setPending();
				
							if (logger.isLoggable(JeusMessage_Configuration._419_LEVEL)) {
								logger.log(JeusMessage_Configuration._419_LEVEL, JeusMessage_Configuration._419,
										JeusMessage_Configuration._416, dataSourceID, dbDataSourceException);
							}
							continue;
						}
					}

					// If there is no DatabaseType or ClusterDsType in the configuration,
					// the initialization of the DataSource fails.
					if (logger.isLoggable(JeusMessage_Configuration._521_LEVEL)) {
						logger.log(JeusMessage_Configuration._521_LEVEL, JeusMessage_Configuration._521, dataSourceID);
					}
					// This branch falls through to the end of the loop body, so the ID stays out
					// of the runtime list.
					dataSourceConfigurationChange.setValues(null, dataSourceID, null);
					dataSourceConfigurationChange.setPending();

					if (logger.isLoggable(JeusMessage_Configuration._419_LEVEL)) {
						logger.log(JeusMessage_Configuration._419_LEVEL, JeusMessage_Configuration._419,
								JeusMessage_Configuration._416, dataSourceID);
					}
				} else {
					if (logger.isLoggable(JeusMessage_Configuration._521_LEVEL)) {
						logger.log(JeusMessage_Configuration._521_LEVEL, JeusMessage_Configuration._521, dataSourceID);
					}
					// Reached when the JDBC service has no pool or cluster-DS info with an
					// observer for the ID; the addition is left pending.
					dataSourceConfigurationChange.setValues(null, dataSourceID, null);
					dataSourceConfigurationChange.setPending();

					if (logger.isLoggable(JeusMessage_Configuration._419_LEVEL)) {
						logger.log(JeusMessage_Configuration._419_LEVEL, JeusMessage_Configuration._419,
								JeusMessage_Configuration._416, dataSourceID);
					}
				}
			}

			// The parent change records the whole old and new lists and the runtime list after
			// every added ID was handled.
			dataSourcesTypeConfigurationChange.setValues(oldValue, newValue, dataSourcesTypeRuntime);
		}
		// Runs after the add phase, so an ID that appears in both lists cannot occur; the set
		// differences are disjoint.
		if (!removedDataSourceList.isEmpty()) {
			ConfigurationChange dataSourcesTypeConfigurationChange = new ConfigurationChange(getQuery());
			observable.getChange().addChildChange(dataSourcesTypeConfigurationChange);

			// Read again because the add phase may have just created or extended this element.
			DataSourcesType dataSourcesTypeRuntime = (DataSourcesType) Utils.read(observable.getRootObject(), getQuery());
			
			if (dataSourcesTypeRuntime != null) {
				for (String dataSourceID : removedDataSourceList) {
					if (logger.isLoggable(JeusMessage_Configuration._415_LEVEL)) {
						logger.log(JeusMessage_Configuration._415_LEVEL, JeusMessage_Configuration._415,
								getClass().getSimpleName(), JeusMessage_Configuration._417, dataSourceID);
					}

					ConfigurationChange dataSourceConfigurationChange = new ConfigurationChange(getQuery(), dataSourceID);
					dataSourcesTypeConfigurationChange.addChildChange(dataSourceConfigurationChange);

					// An ID that never made it into the runtime list, for example one left pending
					// when it was added, has nothing to undo, so its removal is activated at once.
					if (dataSourcesTypeRuntime.getDataSource().contains(dataSourceID) == false) {
						if (logger.isLoggable(JeusMessage_Configuration._525_LEVEL)) {
							logger.log(JeusMessage_Configuration._525_LEVEL, JeusMessage_Configuration._525, dataSourceID);
						}
						dataSourceConfigurationChange.setValues(dataSourceID, null, null);
						dataSourceConfigurationChange.setActivated();

						if (logger.isLoggable(JeusMessage_Configuration._418_LEVEL)) {
							logger.log(JeusMessage_Configuration._418_LEVEL, JeusMessage_Configuration._418,
									JeusMessage_Configuration._417, dataSourceID);
						}
						continue;
					}
					
					// If the DataSource still is a target-DataSource of the cluster,
					// it is not necessary to process anything.
					if (isTargetDataSourceOfCluster(dataSourceID)) {
						if (logger.isLoggable(JeusMessage_Configuration._522_LEVEL)) {
							logger.log(JeusMessage_Configuration._522_LEVEL, JeusMessage_Configuration._522, dataSourceID);
						}
						dataSourceConfigurationChange.setValues(dataSourceID, null, null);
						dataSourceConfigurationChange.setActivated();

						if (logger.isLoggable(JeusMessage_Configuration._418_LEVEL)) {
							logger.log(JeusMessage_Configuration._418_LEVEL, JeusMessage_Configuration._418,
									JeusMessage_Configuration._417, dataSourceID);
						}
						// The JDBC service is not asked to tear anything down, since the cluster
						// still targets this data source; only the server's runtime list drops it.
						dataSourcesTypeRuntime.getDataSource().remove(dataSourceID);
						continue;
					}
					
					DatabaseType databaseType = getDatabaseType(dataSourceID, observable);

					// try standalone
					if (databaseType != null) {
						try {
							if (isInCluster() == false) {
								// Tear-down through the JDBC service happens only on a standalone
								// server; a clustered server logs 526 and activates the removal
								// anyway.
								JDBCResourceService.getInstance().processDatabaseTypeOnRemove(databaseType);
							} else {
								if (logger.isLoggable(JeusMessage_Configuration._526_LEVEL)) {
									logger.log(JeusMessage_Configuration._526_LEVEL, JeusMessage_Configuration._526);
								}
							}
	
							dataSourceConfigurationChange.setValues(dataSourceID, null, null);
							dataSourceConfigurationChange.setActivated();

							if (logger.isLoggable(JeusMessage_Configuration._418_LEVEL)) {
								logger.log(JeusMessage_Configuration._418_LEVEL, JeusMessage_Configuration._418,
										JeusMessage_Configuration._417, dataSourceID);
							}
							dataSourcesTypeRuntime.getDataSource().remove(dataSourceID);
							continue;
						} catch (DBDataSourceException dbDataSourceException) {
							// On failure, the ID stays as the runtime value and in the runtime
							// list, matching a data source that is still live.
							dataSourceConfigurationChange.setValues(dataSourceID, null, dataSourceID);
							dataSourceConfigurationChange.setPending();
				
							if (logger.isLoggable(JeusMessage_Configuration._419_LEVEL)) {
								logger.log(JeusMessage_Configuration._419_LEVEL, JeusMessage_Configuration._419,
										JeusMessage_Configuration._417, dataSourceID, dbDataSourceException);
							}
							continue;
						}
					}

					// try cluster
					ClusterDsType clusterDsType = getClusterDsType(dataSourceID, observable);
					
					if (clusterDsType != null) {
						try {
							if (isInCluster()) {
								if (logger.isLoggable(JeusMessage_Configuration._526_LEVEL)) {
									logger.log(JeusMessage_Configuration._526_LEVEL, JeusMessage_Configuration._526);
								}
							} else {
								// Mirrors the database branch: only a standalone server asks the
								// JDBC service to remove the cluster data source.
								JDBCResourceService.getInstance().processClusterDsTypeOnRemove(clusterDsType);
							}
	
							dataSourceConfigurationChange.setValues(dataSourceID, null, null);
							dataSourceConfigurationChange.setActivated();

							if (logger.isLoggable(JeusMessage_Configuration._418_LEVEL)) {
								logger.log(JeusMessage_Configuration._418_LEVEL, JeusMessage_Configuration._418, JeusMessage_Configuration._417, dataSourceID);
							}
							dataSourcesTypeRuntime.getDataSource().remove(dataSourceID);
							continue;
						} catch (DBDataSourceException dbDataSourceException) {
							// Pending, with the ID kept as runtime value and left in the runtime
							// list.
							dataSourceConfigurationChange.setValues(dataSourceID, null, dataSourceID);
							dataSourceConfigurationChange.setPending();
				
							if (logger.isLoggable(JeusMessage_Configuration._419_LEVEL)) {
								logger.log(JeusMessage_Configuration._419_LEVEL, JeusMessage_Configuration._419,
										JeusMessage_Configuration._417, dataSourceID, dbDataSourceException);
							}
							continue;
						}
					}
					
					// If there is no DatabaseType or ClusterDsType in the configuration,
					// the DataSource is simply dropped from the runtime list.
					if (logger.isLoggable(JeusMessage_Configuration._521_LEVEL)) {
						logger.log(JeusMessage_Configuration._521_LEVEL, JeusMessage_Configuration._521, dataSourceID);
					}
					// Unlike an unresolved addition, which stays pending, an ID with no definition
					// is simply activated as removed and dropped from the list.
					dataSourceConfigurationChange.setValues(dataSourceID, null, null);
					dataSourceConfigurationChange.setActivated();

					if (logger.isLoggable(JeusMessage_Configuration._418_LEVEL)) {
						logger.log(JeusMessage_Configuration._418_LEVEL, JeusMessage_Configuration._418,
								JeusMessage_Configuration._417, dataSourceID);
					}
					dataSourcesTypeRuntime.getDataSource().remove(dataSourceID);
				}

				// An emptied list removes the whole data-sources element from the server; a
				// pending removal keeps the list non-empty and the element in place.
				if (dataSourcesTypeRuntime.getDataSource().isEmpty()) {
					serverTypeRuntime.setDataSources(null);
				}
			} else {
				// No runtime element exists, so no removed ID can be live; each is recorded as an
				// activated removal without touching the JDBC service.
				for (String dataSourceID : removedDataSourceList) {
					if (logger.isLoggable(JeusMessage_Configuration._525_LEVEL)) {
						logger.log(JeusMessage_Configuration._525_LEVEL, JeusMessage_Configuration._525, dataSourceID);
					}

					ConfigurationChange dataSourceConfigurationChange = new ConfigurationChange(getQuery(), dataSourceID);
					dataSourcesTypeConfigurationChange.addChildChange(dataSourceConfigurationChange);
					dataSourceConfigurationChange.setValues(dataSourceID, null, null);
					dataSourceConfigurationChange.setActivated();

					if (logger.isLoggable(JeusMessage_Configuration._418_LEVEL)) {
						logger.log(JeusMessage_Configuration._418_LEVEL, JeusMessage_Configuration._418, JeusMessage_Configuration._417, dataSourceID);
					}
				}
			}
			dataSourcesTypeConfigurationChange.setValues(oldValue, newValue, dataSourcesTypeRuntime);
		}
	}

	/**
	 * True when the runtime domain descriptor places this server in a cluster; this decides
	 * whether JDBC processing is done here or skipped with message 526.
	 */
	private boolean isInCluster() {
		return JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getClusterTypeOf(serverName) != null;
	}

	/**
	 * Returns the new IDs minus the old ones, treating a null value as an empty list. Example: old
	 * [a, b] and new [b, c] give [c]. removeAll drops every copy of an old ID, while a repeated
	 * new ID absent from old is returned twice.
	 */
	private List<String> getAddedDataSourceList(DataSourcesType oldValue, DataSourcesType newValue) {
		List<String> oldDataSourceList = new ArrayList<String>();
		if (oldValue != null) {
			oldDataSourceList.addAll(oldValue.getDataSource());
		}

		List<String> newDataSourceList = new ArrayList<String>();
		if (newValue != null) {
			newDataSourceList.addAll(newValue.getDataSource());
		}
		newDataSourceList.removeAll(oldDataSourceList);
		return newDataSourceList;
	}

	/**
	 * The reverse difference of getAddedDataSourceList: old minus new, nulls treated as empty. For
	 * old [a, b] and new [b, c] it gives [a].
	 */
	private List<String> getRemovedDataSourceList(DataSourcesType oldValue, DataSourcesType newValue) {
		List<String> oldDataSourceList = new ArrayList<String>();
		if (oldValue != null) {
			oldDataSourceList.addAll(oldValue.getDataSource());
		}

		List<String> newDataSourceList = new ArrayList<String>();
		if (newValue != null) {
			newDataSourceList.addAll(newValue.getDataSource());
		}
		oldDataSourceList.removeAll(newDataSourceList);
		return oldDataSourceList;
	}

	@Override
	public String getQuery() {
		return query;
	}
	
	/**
	 * Looks the ID up as a database definition in the observable's root; null means no such
	 * definition.
	 */
	private DatabaseType getDatabaseType(String dataSourceID, Observable observable) {
		return (DatabaseType) Utils.read(observable.getRootObject(), QueryFactory.getDatabase(dataSourceID));
	}

	/**
	 * Looks the ID up as a cluster data-source definition in the observable's root; null when
	 * absent.
	 */
	private ClusterDsType getClusterDsType(String dataSourceID, Observable observable) {
		return (ClusterDsType) Utils.read(observable.getRootObject(), QueryFactory.getClusterDs(dataSourceID));
	}
	
	/*
	 * If the given DataSource is the target DataSource of the cluster,
	 * then it returns true.
	 * Otherwise, returns false.
	 */
	private boolean isTargetDataSourceOfCluster(String dataSourceID) {
		// Returns false when the server is in no cluster or the cluster has no data-sources
		// element, so a standalone server never takes the cluster-target shortcut in update().
		ClusterType clusterTypeRuntime = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getClusterTypeOf(serverName);
		if ((clusterTypeRuntime != null) &&
				clusterTypeRuntime.isSetDataSources() &&
				clusterTypeRuntime.getDataSources().getDataSource().contains(dataSourceID)) {
			return true;
		}
		return false;
	}
}
