package jeus.server.config;

import java.util.List;

import jeus.jdbc.info.ClusterDSInfo;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.server.service.JDBCResourceService;
import jeus.xml.binding.jeusDD.ComponentDataSourcesType;
import jeus.xml.binding.jeusDD.DestroyPolicyOnCheckQueryType;

/**
 * Keeps a data source setting changed at run time while the data source has no pool yet: the
 * configuration the pool will be made from takes it. The handlers pass the configuration's typed
 * values; they are taken in the form the pools take them.
 */
public class JDBCModifyHandlerHelper {

	public static void setProperty(String dataSourceId, String name, Object value) {
		JDBCResourceService service = JDBCResourceService.getInstance();
		JDBCConnectionPoolInfo poolInfo = service.getJDBCConnectionPoolInfo(dataSourceId);
		if (poolInfo != null) {
			poolInfo.setProperty(name, value instanceof DestroyPolicyOnCheckQueryType
					? ((DestroyPolicyOnCheckQueryType) value).value() : String.valueOf(value));
			return;
		}
		ClusterDSInfo clusterDSInfo = service.getClusterDsInfo(dataSourceId);
		if (clusterDSInfo == null) {
			return;
		}
		if ("DataSourceSelector".equals(name)) {
			String selector = value == null ? "" : value.toString();
			clusterDSInfo.setDataSourceSelectorFQCN(selector.isEmpty() ? null : selector);
		} else if ("UseLoadbalancing".equals(name)) {
			clusterDSInfo.setUseLoadBalacing(Boolean.parseBoolean(String.valueOf(value)));
		} else if ("UseFastFailOver".equals(name)) {
			clusterDSInfo.setPreMakeBackupConnection(Boolean.parseBoolean(String.valueOf(value)));
		} else if ("UseFailback".equals(name)) {
			clusterDSInfo.setUseFailback(Boolean.parseBoolean(String.valueOf(value)));
		} else if ("DataSourceList".equals(name)) {
			List<String> dataSources = ((ComponentDataSourcesType) value).getDataSource();
			clusterDSInfo.setDataSourceList(dataSources);
		} else {
			throw new IllegalArgumentException("unknown cluster data source setting : " + name);
		}
	}
}
