/*
 * Carries a JDBC pool's settings on top of those of ConnectionPoolInfo and derives the pool's
 * transaction flags from the data source type. Either setDataSourceType variant sets the type,
 * pool type, JTA support and local transaction support in one step. validate checks the id, class
 * name, type and pool sizes. setUpDataSource then makes the vendor instance through
 * DataSourceGenerator and checks it against the pool type. The instance and the observer are
 * transient, so a deserialized copy carries neither and needs setUpDataSource again. setProperty
 * applies changes made at run time by setting name.
 */
package jeus.jdbc.info;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.XADataSource;

import jeus.connector.pool.ConnectionPoolException;
import jeus.connector.pool.ConnectionPoolInfo;
import jeus.connector.pool.ConnectionPoolType;
import jeus.descriptor.jeusserver.ResourceConfigurationProperty;
import jeus.jdbc.datasource.DBDataSourceException;
import jeus.jdbc.datasource.DBDataSourceType;
import jeus.jdbc.datasource.DataSourceGenerator;
import jeus.server.classloader.RootClassLoaderHelper;
import jeus.server.config.Observer;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_JDBC;
import jeus.xml.binding.jeusDD.DataSourceTypeType;
import jeus.xml.binding.jeusDD.DestroyPolicyOnCheckQueryType;
import jeus.xml.binding.jeusDD.IsolationLevelType;

/**
 * The configuration of a JDBC data source and its pool: the vendor data source class and
 * properties, connection settings, validation, statement cache and trace options. It also holds
 * the vendor data source instance the pool opens its connections from.
 */
public class JDBCConnectionPoolInfo extends ConnectionPoolInfo {
	private static final long serialVersionUID = 4417652385091047516L;

	private String dataSourceClassName;
	private DBDataSourceType dataSourceType;
	private String driverVendorName;
	private String userName;
	private String password;
	/** one of the Connection.TRANSACTION_ constants, or -1 for the driver's default */
	private int transactionIsolation = -1;
	private boolean autoCommitUsed;
	private boolean autoCommitValue;
	private long stmtQueryTimeout;
	private List<ResourceConfigurationProperty> properties = new ArrayList<ResourceConfigurationProperty>();

	private boolean nonTxDelegatedDataSourceRequired;
	private String nonTxDelegatedDataSourceName;
	private boolean dbaDataSourceUsed;
	private String dbaDataSourceName;
	private long sessionKillTimeout;

	private String checkQuery;
	private long checkQueryTimeout;
	private String checkQueryClassName;

	/**
	 * The default of -1 falls under "0 or less", so no statement cache is used until a size is
	 * configured.
	 */
	private int statementCacheSize = -1;
	/**
	 * Starts at -1, like the cache size, when nothing is configured.
	 */
	private int statementFetchSize = -1;
	private boolean useSetAutoCommitTrace;
	private boolean sqlTraceEnabled;
	private boolean keepConnectionHandleOpen;
	private String initSql;

	/**
	 * Set only by setUpDataSource and cleared by releaseDataSource; getDataSourceReference reuses
	 * it when present.
	 */
	private transient Object dataSource;
	private transient Observer databaseTypeModifyObserver;

	public String getDataSourceClassName() {
		return dataSourceClassName;
	}

	public void setDataSourceClassName(String dataSourceClassName) {
		this.dataSourceClassName = dataSourceClassName;
	}

	public DBDataSourceType getDataSourceType() {
		return dataSourceType;
	}

	/**
	 * The configured type. A ConnectionPoolDataSource with XA emulation takes part in JTA
	 * transactions through a local transaction; an XADataSource through its XA resource.
	 */
	public void setDataSourceType(DataSourceTypeType type, Boolean xaEmulation) throws DBDataSourceException {
		// Null is rejected before the switch, because switching on a null enum value would throw
		// NullPointerException.
		if (type == null) {
			throw new DBDataSourceException(JeusMessageBundles.getMessage(JeusMessage_JDBC._407));
		}
		// Any constant other than the two named cases falls to default and becomes an XA data
		// source without emulation.
		switch (type) {
		case DATA_SOURCE:
			// A plain DataSource gets a null pool type, so it has neither JTA nor local
			// transaction support.
			setDataSourceType(DBDataSourceType.DATA_SOURCE, null, false);
			break;
		case CONNECTION_POOL_DATA_SOURCE:
			setDataSourceType(DBDataSourceType.CONNECTION_POOL_DATA_SOURCE, ConnectionPoolType.JDBC_CPDS_TYPE,
					xaEmulation != null && xaEmulation);
			break;
		default:
			setDataSourceType(DBDataSourceType.XA_DATA_SOURCE, ConnectionPoolType.JDBC_XADS_TYPE, false);
		}
	}

	/**
	 * The type a data source definition of an application implies: what the class implements,
	 * XA only for a transactional one.
	 */
	public void setDataSourceType(String className, boolean transactional) throws DBDataSourceException {
		Class<?> cl;
		try {
			// A class the root loader cannot find becomes a DBDataSourceException that keeps the
			// cause.
			cl = RootClassLoaderHelper.loader.loadClass(className);
		} catch (ClassNotFoundException e) {
			throw new DBDataSourceException(JeusMessageBundles.getMessage(JeusMessage_JDBC._408, className), e);
		}
		// XADataSource is tested first, and only when transactional. A class implementing both
		// XADataSource and ConnectionPoolDataSource therefore becomes XA when transactional, and
		// otherwise a connection pool data source without emulation.
		if (transactional && XADataSource.class.isAssignableFrom(cl)) {
			setDataSourceType(DBDataSourceType.XA_DATA_SOURCE, ConnectionPoolType.JDBC_XADS_TYPE, false);
		} else if (ConnectionPoolDataSource.class.isAssignableFrom(cl)) {
			// For a connection pool data source, transactional means XA emulated through a local
			// transaction.
			setDataSourceType(DBDataSourceType.CONNECTION_POOL_DATA_SOURCE, ConnectionPoolType.JDBC_CPDS_TYPE,
					transactional);
		} else if (DataSource.class.isAssignableFrom(cl)) {
			setDataSourceType(DBDataSourceType.DATA_SOURCE, null, false);
		} else {
			// A class implementing none of the three interfaces is rejected with the same message
			// as a missing class.
			throw new DBDataSourceException(JeusMessageBundles.getMessage(JeusMessage_JDBC._408, className));
		}
	}

	/**
	 * Sets all four values together so they cannot disagree. JTA follows from the XA pool type
	 * alone, and local transactions only from emulation. For example, JDBC_CPDS_TYPE with
	 * emulation gives JTA false and local transactions true.
	 */
	private void setDataSourceType(DBDataSourceType type, ConnectionPoolType poolType, boolean emulatedXA) {
		this.dataSourceType = type;
		setPoolType(poolType);
		setJtaSupported(poolType == ConnectionPoolType.JDBC_XADS_TYPE);
		setLocalTxSupported(emulatedXA);
	}

	/**
	 * Emulation is stored as local transaction support, so this reads that flag back.
	 */
	public boolean isEmulatedXA() {
		return isLocalTxSupported();
	}

	/**
	 * Makes the vendor data source the pool opens its connections from.
	 */
	public void setUpDataSource() throws DBDataSourceException {
		Object instance = DataSourceGenerator.getDataSource(this);
		// A DATA_SOURCE type has a null pool type and passes unchecked. The other two types must
		// implement the matching interface, so an XA pool type whose class only implements
		// DataSource fails here.
		if ((getPoolType() == ConnectionPoolType.JDBC_XADS_TYPE && !(instance instanceof XADataSource))
				|| (getPoolType() == ConnectionPoolType.JDBC_CPDS_TYPE && !(instance instanceof ConnectionPoolDataSource))) {
			throw new DBDataSourceException(JeusMessageBundles.getMessage(JeusMessage_JDBC._408, dataSourceClassName
					+ " as " + dataSourceType));
		}
		// Assigned only after the check, so a failed setup leaves any earlier instance in place.
		dataSource = instance;
	}

	/** The vendor data source made by setUpDataSource, or null before. */
	public Object getDataSource() {
		return dataSource;
	}

	public void releaseDataSource() {
		dataSource = null;
	}

	/**
	 * The naming reference of the vendor data source, from which the transaction manager opens
	 * connections of its own for recovery.
	 */
	public Reference getDataSourceReference() throws ConnectionPoolException {
		try {
			// Without a set-up instance, a fresh one is made just for its reference and is not
			// stored.
			Object instance = dataSource != null ? dataSource : DataSourceGenerator.getDataSource(this);
			// An instance that is not Referenceable throws ClassCastException. That case, like the
			// naming and generation failures, becomes a ConnectionPoolException naming the pool
			// id.
			return ((Referenceable) instance).getReference();
		} catch (NamingException e) {
			throw new ConnectionPoolException(JeusMessageBundles.getMessage(JeusMessage_JDBC._3, getConnectionPoolId()), e);
		} catch (DBDataSourceException e) {
			throw new ConnectionPoolException(JeusMessageBundles.getMessage(JeusMessage_JDBC._3, getConnectionPoolId()), e);
		} catch (ClassCastException e) {
			throw new ConnectionPoolException(JeusMessageBundles.getMessage(JeusMessage_JDBC._3, getConnectionPoolId()), e);
		}
	}

	/**
	 * Checks what a pool cannot work without.
	 */
	public void validate() throws DBDataSourceException {
		String id = getConnectionPoolId();
		// Checks run in order and stop at the first failure, so each message names a single
		// problem.
		if (id == null || id.isEmpty()) {
			throw new DBDataSourceException("A data source has no data source id.");
		}
		if (dataSourceClassName == null || dataSourceClassName.isEmpty()) {
			throw new DBDataSourceException("The data source " + id + " has no data source class name.");
		}
		if (dataSourceType == null) {
			throw new DBDataSourceException(JeusMessageBundles.getMessage(JeusMessage_JDBC._407) + " " + id);
		}
		// Example: min 5 with max 3 fails, and so does step 0. Min 0, max 1 and step 1 pass.
		if (getMinPoolSize() < 0 || getMaxPoolSize() < 1 || getMinPoolSize() > getMaxPoolSize()
				|| getPoolSizeStep() < 1) {
			throw new DBDataSourceException("The data source " + id + " has the pool sizes min " + getMinPoolSize()
					+ ", max " + getMaxPoolSize() + ", step " + getPoolSizeStep()
					+ "; 0 <= min <= max, max >= 1 and step >= 1 are needed.");
		}
	}

	/**
	 * Takes a setting changed at run time, by the name the configuration handlers use.
	 *
	 * @throws IllegalArgumentException for an unknown name or a value of the wrong form
	 */
	public void setProperty(String name, String value) {
		// Names match exactly and are case sensitive. parseInt and parseLong throw
		// NumberFormatException, a subclass of IllegalArgumentException, for text that is not a
		// number.
		if ("MinPoolSize".equals(name)) {
			setMinPoolSize(Integer.parseInt(value));
		} else if ("MaxPoolSize".equals(name)) {
			setMaxPoolSize(Integer.parseInt(value));
		} else if ("PoolSizeStep".equals(name)) {
			setPoolSizeStep(Integer.parseInt(value));
		} else if ("PoolPeriod".equals(name)) {
			setPoolPeriod(Long.parseLong(value));
		} else if ("EnableWait".equals(name)) {
			// Boolean.parseBoolean yields true only for "true" in any case; any other text, null
			// included, yields false.
			setShouldWaitForConnection(Boolean.parseBoolean(value));
		} else if ("WaitTime".equals(name)) {
			setWaitTimeoutInMillis(Long.parseLong(value));
		} else if ("EnableConnectionTrace".equals(name)) {
			setConnectionTraceEnabled(Boolean.parseBoolean(value));
		} else if ("UseGetConnectionTrace".equals(name)) {
			setUseGetConnectionTrace(Boolean.parseBoolean(value));
		} else if ("UseSetAutoCommitTrace".equals(name)) {
			setUseSetAutoCommitTrace(Boolean.parseBoolean(value));
		} else if ("CheckQuery".equals(name)) {
			// Stored as given, with no check of the query text.
			setCheckQuery(value);
		} else if ("CheckQueryTimeout".equals(name)) {
			setCheckQueryTimeout(Long.parseLong(value));
		} else if ("NonValidationInterval".equals(name)) {
			setNonValidationInterval(Long.parseLong(value));
		} else if ("CheckQueryPeriod".equals(name)) {
			setConnectionValidationPeriod(Long.parseLong(value));
		} else if ("CheckQueryRetrialCount".equals(name)) {
			setValidationRetrialCount(Integer.parseInt(value));
		} else if ("DestroyPolicyOnCheckQuery".equals(name)) {
			// Policy names are compared ignoring case. All connections maps to 1 and failed
			// connection only maps to 0.
			if (DestroyPolicyOnCheckQueryType.ALL_CONNECTIONS.value().equalsIgnoreCase(value)) {
				setDestroyPolicyOnConnectionValidation(1);
			} else if (DestroyPolicyOnCheckQueryType.FAILED_CONNECTION_ONLY.value().equalsIgnoreCase(value)) {
				setDestroyPolicyOnConnectionValidation(0);
			} else {
				throw new IllegalArgumentException("illegal policy name : " + value);
			}
		} else {
			// Reached for any other name, null included.
			throw new IllegalArgumentException("unknown data source setting : " + name);
		}
	}

	public String getDriverVendorName() {
		return driverVendorName;
	}

	public void setDriverVendorName(String driverVendorName) {
		this.driverVendorName = driverVendorName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getTransactionIsolation() {
		return transactionIsolation;
	}

	public void setTransactionIsolation(int transactionIsolation) {
		this.transactionIsolation = transactionIsolation;
	}

	public void setTransactionIsolation(IsolationLevelType level) {
		// Both descriptor isolation enums map through isolationOf by constant name.
		transactionIsolation = isolationOf(level.name());
	}

	public void setTransactionIsolation(jeus.xml.binding.j2ee.IsolationLevelType level) {
		transactionIsolation = isolationOf(level.name());
	}

	/**
	 * Three names map to their constants; any other name yields TRANSACTION_SERIALIZABLE. The -1
	 * default therefore remains only when neither enum setter has been called.
	 */
	private static int isolationOf(String name) {
		if ("TRANSACTION_READ_UNCOMMITTED".equals(name)) {
			return Connection.TRANSACTION_READ_UNCOMMITTED;
		} else if ("TRANSACTION_READ_COMMITTED".equals(name)) {
			return Connection.TRANSACTION_READ_COMMITTED;
		} else if ("TRANSACTION_REPEATABLE_READ".equals(name)) {
			return Connection.TRANSACTION_REPEATABLE_READ;
		}
		return Connection.TRANSACTION_SERIALIZABLE;
	}

	public boolean isAutoCommitUsed() {
		return autoCommitUsed;
	}

	public void setAutoCommitUsed(boolean autoCommitUsed) {
		this.autoCommitUsed = autoCommitUsed;
	}

	public boolean getAutoCommitValue() {
		return autoCommitValue;
	}

	public void setAutoCommitValue(boolean autoCommitValue) {
		this.autoCommitValue = autoCommitValue;
	}

	/** in milliseconds; 0 for none */
	public long getStmtQueryTimeout() {
		return stmtQueryTimeout;
	}

	public void setStatementQueryTimeout(long stmtQueryTimeout) {
		this.stmtQueryTimeout = stmtQueryTimeout;
	}

	public List<ResourceConfigurationProperty> getProperties() {
		return properties;
	}

	public void setProperties(List<ResourceConfigurationProperty> properties) {
		// Keeps the caller's list itself, so later changes to it show through getProperties.
		this.properties = properties;
	}

	public boolean isNonTxDelegatedDataSourceRequired() {
		return nonTxDelegatedDataSourceRequired;
	}

	public void setNonTxDelegatedDataSourceRequired(boolean required) {
		this.nonTxDelegatedDataSourceRequired = required;
	}

	public String getNonTxDelegatedDataSourceName() {
		return nonTxDelegatedDataSourceName;
	}

	public void setNonTxDelegatedDataSourceName(String exportName) {
		this.nonTxDelegatedDataSourceName = exportName;
	}

	public boolean isDbaDataSourceUsed() {
		return dbaDataSourceUsed;
	}

	public void setDbaDataSourceUsed(boolean dbaDataSourceUsed) {
		this.dbaDataSourceUsed = dbaDataSourceUsed;
	}

	public String getDbaDataSourceName() {
		return dbaDataSourceName;
	}

	public void setDbaDataSourceName(String dbaDataSourceName) {
		this.dbaDataSourceName = dbaDataSourceName;
	}

	public long getSessionKillTimeout() {
		return sessionKillTimeout;
	}

	public void setSessionKillTimeout(long sessionKillTimeout) {
		this.sessionKillTimeout = sessionKillTimeout;
	}

	public String getCheckQuery() {
		return checkQuery;
	}

	public void setCheckQuery(String checkQuery) {
		this.checkQuery = checkQuery;
	}

	/** in milliseconds; 0 for none */
	public long getCheckQueryTimeout() {
		return checkQueryTimeout;
	}

	public void setCheckQueryTimeout(long checkQueryTimeout) {
		this.checkQueryTimeout = checkQueryTimeout;
	}

	public String getCheckQueryClassName() {
		return checkQueryClassName;
	}

	public void setCheckQueryClassName(String checkQueryClassName) {
		this.checkQueryClassName = checkQueryClassName;
	}

	/** The prepared statements cached per connection; 0 or less for no cache. */
	public int getStatementCacheSize() {
		return statementCacheSize;
	}

	public void setStatementCacheSize(int statementCacheSize) {
		this.statementCacheSize = statementCacheSize;
	}

	public int getStatementFetchSize() {
		return statementFetchSize;
	}

	public void setStatementFetchSize(int statementFetchSize) {
		this.statementFetchSize = statementFetchSize;
	}

	public boolean isUseSetAutoCommitTrace() {
		return useSetAutoCommitTrace;
	}

	public void setUseSetAutoCommitTrace(boolean useSetAutoCommitTrace) {
		this.useSetAutoCommitTrace = useSetAutoCommitTrace;
	}

	public boolean isSqlTraceEnabled() {
		return sqlTraceEnabled;
	}

	public void setUseSQLTrace(boolean sqlTraceEnabled) {
		this.sqlTraceEnabled = sqlTraceEnabled;
	}

	/** Statements are wrapped to trace the SQL a connection runs. */
	public boolean shouldUseStatementWrapper() {
		// Whether statements are wrapped follows the SQL trace flag alone.
		return sqlTraceEnabled;
	}

	public boolean isKeepConnectionHandleOpen() {
		return keepConnectionHandleOpen;
	}

	public void setKeepConnectionHandleOpen(boolean keepConnectionHandleOpen) {
		this.keepConnectionHandleOpen = keepConnectionHandleOpen;
	}

	public String getInitSql() {
		return initSql;
	}

	public void setInitSql(String initSql) {
		this.initSql = initSql;
	}

	public Observer getDatabaseTypeModifyObserver() {
		return databaseTypeModifyObserver;
	}

	public void setDatabaseTypeModifyObserver(Observer observer) {
		this.databaseTypeModifyObserver = observer;
	}
}
