/*
 * Holds a cluster data source's settings, built either from a ClusterDSInfo or from an id alone,
 * with the setters filling in the rest. The id is fixed at construction and every other field has
 * a setter. The component ids live in two separate fields, a list and a comma-joined string.
 * fillDataSourceIdList sets only the list and setDataSourceIdListAsString sets only the string, so
 * keeping the two in step is up to the caller.
 */
package jeus.jdbc.info;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jeus.util.StringUtil;

/**
 * The settings a clustered pool works with, copied from the configuration and replaced as a whole
 * when the cluster data source is updated at run time.
 */
public class ClusterDataSourceInfo {
	private final String dataSourceId;
	private String jndiExportName;
	private String dataSourceSelectorFQCN;
	private String dataSourceIdListAsString;
	/**
	 * Starts empty rather than null, so an object built from the id alone reports no components.
	 */
	private List<String> dataSourceIdList = Collections.emptyList();
	private boolean useFastFailOver;
	private boolean useFailback;
	private boolean useLoadBalancing;

	public ClusterDataSourceInfo(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	public ClusterDataSourceInfo(ClusterDSInfo info) {
		this(info.getDataSourceId());
		jndiExportName = info.getJndiExportName();
		dataSourceSelectorFQCN = info.getDataSourceSelectorFQCN();
		// Copies the configuration's live list before wrapping it, so later changes to the
		// ClusterDSInfo do not reach this object.
		dataSourceIdList = Collections.unmodifiableList(new ArrayList<String>(info.getDataSourceList()));
		StringBuilder list = new StringBuilder();
		for (String id : dataSourceIdList) {
			// Puts a comma before every id but the first: ["ds1","ds2"] gives "ds1,ds2", and an
			// empty list gives an empty string.
			list.append(list.length() == 0 ? "" : ",").append(id);
		}
		dataSourceIdListAsString = list.toString();
		// The configuration's flag for making backup lookups in advance becomes the fast failover
		// flag here.
		useFastFailOver = info.isPreMakeBackupConnection();
		useFailback = info.isUseFailback();
		useLoadBalancing = info.isUseLoadBalancing();
	}

	public String getDataSourceId() {
		return dataSourceId;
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

	public List<String> getDataSourceIdList() {
		return dataSourceIdList;
	}

	/** Sets the component ids from their comma separated list, e.g. "ds1,ds2". */
	public void fillDataSourceIdList(String list) {
		// Wraps the parsed array as a fixed-size, unmodifiable list; dataSourceIdListAsString is
		// left unchanged.
		dataSourceIdList = Collections.unmodifiableList(Arrays.asList(StringUtil.makeArrayFromCommaString(list, new String[0])));
	}

	public String getDataSourceIdListAsString() {
		return dataSourceIdListAsString;
	}

	public void setDataSourceIdListAsString(String dataSourceIdListAsString) {
		this.dataSourceIdListAsString = dataSourceIdListAsString;
	}

	public boolean isUseFastFailOver() {
		return useFastFailOver;
	}

	public void setUseFastFailOver(boolean useFastFailOver) {
		this.useFastFailOver = useFastFailOver;
	}

	public boolean useFailback() {
		return useFailback;
	}

	public void setUseFailback(boolean useFailback) {
		this.useFailback = useFailback;
	}

	public boolean useLoadBalancing() {
		return useLoadBalancing;
	}

	public void setUseLoadBalancing(boolean useLoadBalancing) {
		this.useLoadBalancing = useLoadBalancing;
	}
}
