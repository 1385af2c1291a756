package jeus.jdbc.helper;

import java.util.List;

/**
 * Chooses the component data source a cluster data source takes its next connection from. A class
 * named in the configuration needs a public no-argument constructor.
 */
public interface DataSourceSelector {

	/** The component data source ids in their configured order. */
	void setComponentDataSourceList(List<String> dataSourceIdList);

	/** @return the id of a component data source */
	String selectDataSource();
}
