package jeus.jdbc.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jeus.jdbc.datasource.DBDataSourceException;
import jeus.server.config.Observer;
import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage_JDBC;

/**
 * The configuration of a cluster data source: its component data source ids in order and how
 * connections are taken from them (selector, load balancing, failback, backup lookups made in
 * advance).
 */
public class ClusterDSInfo implements Serializable {
	private static final long serialVersionUID = -1207391542785066301L;

	private String dataSourceId;
	private String jndiExportName;
	private String dataSourceSelectorFQCN;
	private boolean useLoadBalancing;
	private boolean preMakeBackupConnection;
	private boolean useFailback = true;
	private List<String> dataSourceList = new ArrayList<String>();
	private transient Observer clusterDSTypeModifyObserver;

	public String getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	public String getJndiExportName() {
		return jndiExportName;
	}

	public void setJndiExportName(String jndiExportName) {
		this.jndiExportName = jndiExportName;
	}

	public String getDataSourceSelectorFQCN() {
		return dataSourceSelectorFQCN;
	}

	public void setDataSourceSelectorFQCN(String dataSourceSelectorFQCN) {
		this.dataSourceSelectorFQCN = dataSourceSelectorFQCN;
	}

	public boolean isUseLoadBalancing() {
		return useLoadBalancing;
	}

	public void setUseLoadBalacing(boolean useLoadBalancing) {
		this.useLoadBalancing = useLoadBalancing;
	}

	/** The configuration's is-pre-conn: look up every component in advance for a fast failover. */
	public boolean isPreMakeBackupConnection() {
		return preMakeBackupConnection;
	}

	public void setPreMakeBackupConnection(boolean preMakeBackupConnection) {
		this.preMakeBackupConnection = preMakeBackupConnection;
	}

	public boolean isUseFailback() {
		return useFailback;
	}

	public void setUseFailback(boolean useFailback) {
		this.useFailback = useFailback;
	}

	public List<String> getDataSourceList() {
		return dataSourceList;
	}

	public void setDataSourceList(List<String> dataSourceList) {
		this.dataSourceList = new ArrayList<String>(dataSourceList);
	}

	public String[] getDSListAsStringArray() {
		return dataSourceList.toArray(new String[dataSourceList.size()]);
	}

	public Observer getClusterDSTypeModifyObserver() {
		return clusterDSTypeModifyObserver;
	}

	public void setClusterDSTypeModifyObserver(Observer observer) {
		this.clusterDSTypeModifyObserver = observer;
	}

	/**
	 * A cluster data source needs an id and at least one component data source.
	 */
	public void validate() throws DBDataSourceException {
		if (dataSourceId == null || dataSourceId.isEmpty()) {
			throw new DBDataSourceException("A cluster data source has no data source id.");
		}
		if (dataSourceList.isEmpty()) {
			throw new DBDataSourceException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._416, dataSourceId));
		}
	}
}
