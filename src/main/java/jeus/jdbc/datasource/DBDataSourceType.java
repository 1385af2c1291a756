package jeus.jdbc.datasource;

/**
 * What an export name hands out: a plain vendor data source, a pool of pooled or XA connections,
 * or a cluster data source.
 */
public enum DBDataSourceType {
	DATA_SOURCE, CONNECTION_POOL_DATA_SOURCE, XA_DATA_SOURCE, CLUSTER_DATA_SOURCE
}
