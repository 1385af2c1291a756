package jeus.management.j2ee;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import jeus.jdbc.info.JDBCConnectionPoolInfo;

/**
 * What the deployment in progress on this thread knows: the data sources that its descriptors
 * and annotations define. Contexts are stacked per thread, as a deployment runs the deployment
 * of its modules.
 */
public abstract class ClientSideDeploymentContext {
	static final ThreadLocal<LinkedList<ClientSideDeploymentContext>> contextStack = new ThreadLocal<LinkedList<ClientSideDeploymentContext>>() {
		@Override
		protected LinkedList<ClientSideDeploymentContext> initialValue() {
			return new LinkedList<ClientSideDeploymentContext>();
		}
	};

	protected final Map<String, JDBCConnectionPoolInfo> dataSourcesInXml = new HashMap<String, JDBCConnectionPoolInfo>();
	protected final Map<String, JDBCConnectionPoolInfo> dataSourcesInAnnotation = new HashMap<String, JDBCConnectionPoolInfo>();

	/**
	 * The context of the deployment in progress on this thread, or null.
	 */
	public static ClientSideDeploymentContext ClientSideCurrentContext() {
		return contextStack.get().peek();
	}

	/**
	 * The prefix that keeps the ids of the data sources defined in the naming environment env
	 * apart from those of other applications.
	 */
	public abstract String getDataSourceIdPrefix(Object env);

	public synchronized boolean isDataSourceDefinedInXml(String dataSourceId) {
		return dataSourcesInXml.containsKey(dataSourceId);
	}

	public synchronized boolean isDataSourceDefinedInAnnotation(String dataSourceId) {
		return dataSourcesInAnnotation.containsKey(dataSourceId);
	}

	public synchronized JDBCConnectionPoolInfo getDataSourceDefinedInAnnotation(String dataSourceId) {
		return dataSourcesInAnnotation.get(dataSourceId);
	}

	public synchronized void addPoolInfoFromXml(String dataSourceId, JDBCConnectionPoolInfo poolInfo) {
		dataSourcesInXml.put(dataSourceId, poolInfo);
	}

	public synchronized void addPoolInfoFromAnnotation(String dataSourceId, JDBCConnectionPoolInfo poolInfo) {
		dataSourcesInAnnotation.put(dataSourceId, poolInfo);
	}
}
