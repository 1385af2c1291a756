/*
 * Turns data source settings from three sources into the pool-info objects the JDBC layer uses:
 * the server descriptor's database and cluster elements, the standard data-source element of a
 * deployment descriptor, and the DataSourceDefinition annotation. Each builder copies the fields
 * that are set and, for many unset ones, falls back to the binding type's default getters.
 * Connection properties are gathered through setDBPropertyValue, which drops blank values. The XML
 * and annotation builders share the current ClientSideDeploymentContext, where each refuses a
 * second definition of the same id from its own source and the XML builder takes over a definition
 * already registered from an annotation. The other static methods convert connection-leak actions
 * and destroy policies between names and the integer codes kept in the pool info.
 */
package jeus.descriptor.bind;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.sql.DataSourceDefinition;

import jeus.descriptor.jeusserver.ResourceConfigurationProperty;
import jeus.jdbc.connectionpool.DefaultConnectionChecker;
import jeus.jdbc.datasource.DBDataSourceException;
import jeus.jdbc.info.ClusterDSInfo;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.management.j2ee.ClientSideDeploymentContext;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JDBC;
import jeus.xml.binding.j2ee.DataSourceType;
import jeus.xml.binding.j2ee.PropertyType;
import jeus.xml.binding.jeusDD.ActionOnResourceLeakType;
import jeus.xml.binding.jeusDD.AutoCommitType;
import jeus.xml.binding.jeusDD.ClusterDsType;
import jeus.xml.binding.jeusDD.DatabaseConnectionPoolType;
import jeus.xml.binding.jeusDD.DatabaseType;
import jeus.xml.binding.jeusDD.DestroyPolicyOnCheckQueryType;
import jeus.xml.binding.jeusDD.JdbcConnectionTraceType;
import jeus.xml.binding.jeusDD.JdbcConnectionValidationType;
import jeus.xml.binding.jeusDD.OldPoolingType;
import jeus.xml.binding.jeusDD.TypePropertyType;
import jeus.xml.binding.jeusDD.WaitFreeConnectionType;

/**
 * Every method is static and the only fields are the logger and constant property names, so the
 * helper keeps no state between calls.
 */
public class DatabaseResourceJaxbHelper {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.jdbc");
    
    /**
     * Names under which connection properties are stored; the builders also match user-supplied
     * property names against PR_USER and PR_PASSWORD with case-sensitive equals, so a property
     * named "user" leaves the pool's user name unchanged.
     */
    private static final String PR_DATABASE_NAME = "DatabaseName";
    private static final String PR_DATA_SOURCE_NAME = "DataSourceName";
    private static final String PR_SERVICE_NAME = "ServiceName";
    private static final String PR_DESCRIPTION = "Description";
    private static final String PR_NETWORK_PROTOCOL = "NetworkProtocol";
    private static final String PR_PASSWORD = "Password";
    private static final String PR_PORT_NUMBER = "PortNumber";
    private static final String PR_SERVER_NAME = "ServerName";
    private static final String PR_USER = "User";
    private static final String PR_DRIVER_TYPE = "DriverType";
    private static final String PR_LOGIN_TIMEOUT = "LoginTimeout";
    private static final String PR_URL = "Url";

    /**
     * Appends one named property to the list, or does nothing when the list is null, the name is
     * blank, or the value is null, blank or the text "null". The "null" check means String.valueOf
     * on a null reference, which yields "null", adds nothing.
     */
    private static void setDBPropertyValue(List<ResourceConfigurationProperty> propertyList,
                                           String givenName,
                                           String value) {
        if (propertyList == null)
            return;

        if (givenName == null || givenName.trim().equals(""))
            return;

        if (value == null || value.trim().equals("") || value.trim().equals("null"))
            return;

        ResourceConfigurationProperty configProperty = new ResourceConfigurationProperty();
        configProperty.setName(givenName);
        // Only the port number and login timeout are typed as Integer; every other built-in
        // property, including ones with numeric text, is typed String.
        if (givenName.equals(PR_PORT_NUMBER) || givenName.equals(PR_LOGIN_TIMEOUT)) {
            configProperty.setType("java.lang.Integer");
        } else {
            configProperty.setType("java.lang.String");
        }
        configProperty.setValue(value);
        propertyList.add(configProperty);
    }

    /**
     * Builds pool info from a server-descriptor database element in a fixed order: identity and
     * type, commit and timeout settings, then the property list, then the optional connection-pool
     * block. Later steps can overwrite earlier ones, so the user name and password set from the
     * elements are replaced by properties named User or Password.
     */
    public static JDBCConnectionPoolInfo getJDBCConnectionPoolInfo(DatabaseType databaseType)
            throws DBDataSourceException {
        JDBCConnectionPoolInfo jdbcPoolInfo = new JDBCConnectionPoolInfo();
        jdbcPoolInfo.setConnectionPoolId(databaseType.getDataSourceId());

        // Without an export name, the JNDI name is the data source id itself, so id "ds1" is bound
        // as "ds1".
        if (databaseType.isSetExportName()) {
            jdbcPoolInfo.setJndiExportName(databaseType.getExportName());
        } else {
            jdbcPoolInfo.setJndiExportName(databaseType.getDataSourceId());
        }

        jdbcPoolInfo.setDataSourceClassName(databaseType.getDataSourceClassName());
        // The XA emulation flag goes in together with the data source type, using the binding's
        // default when unset.
        if (databaseType.isSetSupportXaEmulation()) {
            jdbcPoolInfo.setDataSourceType(databaseType.getDataSourceType(), databaseType.getSupportXaEmulation());
        } else {
            jdbcPoolInfo.setDataSourceType(databaseType.getDataSourceType(), databaseType.getDefaultSupportXaEmulation());
        }

        if( databaseType.isSetVendor() ) {
            jdbcPoolInfo.setDriverVendorName(databaseType.getVendor().value());
        }

        if (databaseType.isSetUser()) {
            jdbcPoolInfo.setUserName(databaseType.getUser());
        }

        if (databaseType.isSetPassword()) {
            jdbcPoolInfo.setPassword(databaseType.getPassword());
        }

        if (databaseType.isSetIsolationLevel()) {
            jdbcPoolInfo.setTransactionIsolation(databaseType.getIsolationLevel());
        }

        // Auto-commit is tri-state: TRUE or FALSE mark it as used with that value, while any other
        // constant or an absent element leave it unused.
        if (databaseType.isSetAutoCommit()) {
            if (databaseType.getAutoCommit().equals(AutoCommitType.TRUE)) {
                jdbcPoolInfo.setAutoCommitUsed(true);
                jdbcPoolInfo.setAutoCommitValue(true);
            } else if (databaseType.getAutoCommit().equals(AutoCommitType.FALSE)) {
                jdbcPoolInfo.setAutoCommitUsed(true);
                jdbcPoolInfo.setAutoCommitValue(false);
            } else {
                jdbcPoolInfo.setAutoCommitUsed(false);
            }
        } else {
            jdbcPoolInfo.setAutoCommitUsed(false);
        }

        if (databaseType.isSetStmtQueryTimeout()) {
            jdbcPoolInfo.setStatementQueryTimeout(databaseType.getStmtQueryTimeout());
        } else {
            jdbcPoolInfo.setStatementQueryTimeout(databaseType.getDefaultStmtQueryTimeout());
        }

        if (databaseType.isSetPoolDestroyTimeout()) {
            jdbcPoolInfo.setDestroyTimeout(databaseType.getPoolDestroyTimeout());
        } else {
            jdbcPoolInfo.setDestroyTimeout(databaseType.getDefaultPoolDestroyTimeout());
        }

        if (databaseType.isSetActionOnConnectionLeak()) {
            jdbcPoolInfo.setActionOnConnectionLeak(convertToStaticInteger(databaseType.getActionOnConnectionLeak()));
        } else {
            // 9: no action on connection leak configured
            jdbcPoolInfo.setActionOnConnectionLeak(9);
        }

        List<ResourceConfigurationProperty> newProperty = new ArrayList<ResourceConfigurationProperty>();

        setDBPropertyValue(newProperty, PR_DESCRIPTION, databaseType.getDescription());
        setDBPropertyValue(newProperty, PR_SERVER_NAME, databaseType.getServerName());
        // The port number is passed as text, and setDBPropertyValue drops it only if that text is
        // blank or "null".
        setDBPropertyValue(newProperty, PR_PORT_NUMBER, String.valueOf(databaseType.getPortNumber()));
        setDBPropertyValue(newProperty, PR_DATABASE_NAME, databaseType.getDatabaseName());
        setDBPropertyValue(newProperty, PR_USER, databaseType.getUser());
        setDBPropertyValue(newProperty, PR_PASSWORD, databaseType.getPassword());
        // The login timeout always gets a value, the binding default when unset, so the
        // LoginTimeout property is added unless its text is blank or "null".
        int loginTimeout = databaseType.isSetLoginTimeout() ? databaseType.getLoginTimeout().intValue() : databaseType.getDefaultLoginTimeout();
        setDBPropertyValue(newProperty, PR_LOGIN_TIMEOUT, String.valueOf(loginTimeout));
        setDBPropertyValue(newProperty, PR_DRIVER_TYPE, databaseType.getDriverType());

        // A "thin" or "oci" driver type, in any letter case, logs message _10 with the data source
        // id; the driver type is still stored as a property.
        if (databaseType.getDriverType() != null && (databaseType.getDriverType().equalsIgnoreCase("thin") || databaseType.getDriverType().equalsIgnoreCase("oci")))
            logger.log(JeusMessage_JDBC._10_LEVEL, JeusMessage_JDBC._10, databaseType.getDataSourceId());

        // User-defined properties follow the built-in ones and are copied with their own declared
        // type. The list is not deduplicated, so a User element plus a User property yields two
        // entries.
        List<TypePropertyType> pList = databaseType.getProperty();
        for (TypePropertyType prop : pList) {
            ResourceConfigurationProperty configProperty = new ResourceConfigurationProperty();
            configProperty.setName(prop.getName());
            configProperty.setValue(prop.getValue());
            configProperty.setType(prop.getType());
            newProperty.add(configProperty);

            if ((prop.getName()).equals(PR_USER)) {
                jdbcPoolInfo.setUserName(prop.getValue());
            }

            if ((prop.getName()).equals(PR_PASSWORD)) {
                jdbcPoolInfo.setPassword(prop.getValue());
            }
        }

        jdbcPoolInfo.setProperties(newProperty);

        // Without a connection-pool element, none of the pool sizing, waiting, validation, caching
        // or tracing setters below run, and those fields keep whatever JDBCConnectionPoolInfo
        // holds on its own.
        if (databaseType.isSetConnectionPool()) {

            DatabaseConnectionPoolType connectionPoolType = databaseType.getConnectionPool();
            // The four sizing values are set only when the pooling element exists, each falling
            // back to its binding default.
            if (connectionPoolType.isSetPooling()) {
                OldPoolingType oldPoolingType = connectionPoolType.getPooling();

                if (oldPoolingType.isSetMin()) {
                    jdbcPoolInfo.setMinPoolSize(oldPoolingType.getMin());
                } else {
                    jdbcPoolInfo.setMinPoolSize(oldPoolingType.getDefaultMin());
                }

                if (oldPoolingType.isSetMax()) {
                    jdbcPoolInfo.setMaxPoolSize(oldPoolingType.getMax());
                } else {
                    jdbcPoolInfo.setMaxPoolSize(oldPoolingType.getDefaultMax());
                }

                if (oldPoolingType.isSetStep()) {
                    jdbcPoolInfo.setPoolSizeStep(oldPoolingType.getStep());
                } else {
                    jdbcPoolInfo.setPoolSizeStep(oldPoolingType.getDefaultStep());
                }

                if (oldPoolingType.isSetPeriod()) {
                    jdbcPoolInfo.setPoolPeriod(oldPoolingType.getPeriod());
                } else {
                    jdbcPoolInfo.setPoolPeriod(oldPoolingType.getDefaultPeriod());
                }
            }

            if (connectionPoolType.isSetWaitFreeConnection()) {

                WaitFreeConnectionType waitFreeConnectionType = connectionPoolType.getWaitFreeConnection();
                if (waitFreeConnectionType.isSetEnableWait()) {
                    jdbcPoolInfo.setShouldWaitForConnection(waitFreeConnectionType.getEnableWait());
                } else {
                    jdbcPoolInfo.setShouldWaitForConnection(waitFreeConnectionType.getDefaultEnableWait());
                }

                if (waitFreeConnectionType.isSetWaitTime()) {
                    jdbcPoolInfo.setWaitTimeoutInMillis(waitFreeConnectionType.getWaitTime());
                } else {
                    jdbcPoolInfo.setWaitTimeoutInMillis(waitFreeConnectionType.getDefaultWaitTime());
                }

            }

            // Naming a delegation data source turns on the non-transactional delegation flag; the
            // name is stored as given.
            if (connectionPoolType.isSetDelegationDatasource()) {
                jdbcPoolInfo.setNonTxDelegatedDataSourceRequired(true);
                jdbcPoolInfo.setNonTxDelegatedDataSourceName(connectionPoolType.getDelegationDatasource());
            }

            if (connectionPoolType.isSetMaxUseCount()) {
                jdbcPoolInfo.setMaxUseCount(connectionPoolType.getMaxUseCount());
            } else {
                jdbcPoolInfo.setMaxUseCount(connectionPoolType.getDefaultMaxUseCount());
            }

            // The DBA session-kill timeout is read only when a DBA delegation source is named;
            // otherwise neither it nor the DBA flag is touched.
            if (connectionPoolType.isSetDelegationDba()) {
                jdbcPoolInfo.setDbaDataSourceUsed(true);
                jdbcPoolInfo.setDbaDataSourceName(connectionPoolType.getDelegationDba());
                if (connectionPoolType.isSetDbaTimeout()) {
                    jdbcPoolInfo.setSessionKillTimeout(connectionPoolType.getDbaTimeout());
                } else {
                    jdbcPoolInfo.setSessionKillTimeout(connectionPoolType.getDefaultDbaTimeout());
                }
            }

            // The presence of the validation element alone turns validation on; the check query is
            // copied even if it is null.
            if (connectionPoolType.isSetConnectionValidation()) {
                JdbcConnectionValidationType jdbcConnectionValidationType = connectionPoolType.getConnectionValidation();
                jdbcPoolInfo.setNeedConnectionValidation(true);
                jdbcPoolInfo.setCheckQuery(jdbcConnectionValidationType.getCheckQuery());

                if (jdbcConnectionValidationType.isSetCheckQueryTimeout()) {
                    jdbcPoolInfo.setCheckQueryTimeout(jdbcConnectionValidationType.getCheckQueryTimeout());
                } else {
                    jdbcPoolInfo.setCheckQueryTimeout(jdbcConnectionValidationType.getDefaultCheckQueryTimeout());
                }

                if (jdbcConnectionValidationType.isSetNonValidationInterval()) {
                    jdbcPoolInfo.setNonValidationInterval(jdbcConnectionValidationType.getNonValidationInterval());
                } else {
                    jdbcPoolInfo.setNonValidationInterval(jdbcConnectionValidationType.getDefaultNonValidationInterval());
                }

                if (jdbcConnectionValidationType.isSetCheckQueryPeriod()) {
                    jdbcPoolInfo.setConnectionValidationPeriod(jdbcConnectionValidationType.getCheckQueryPeriod());
                } else {
                    jdbcPoolInfo.setConnectionValidationPeriod(jdbcConnectionValidationType.getDefaultCheckQueryPeriod());
                }

                // With no checker class configured, DefaultConnectionChecker is used.
                if (jdbcConnectionValidationType.isSetCheckQueryClass()) {
                    jdbcPoolInfo.setCheckQueryClassName(jdbcConnectionValidationType.getCheckQueryClass());
                } else {
                    jdbcPoolInfo.setCheckQueryClassName(DefaultConnectionChecker.class.getName());
                }

                if (jdbcConnectionValidationType.isSetCheckQueryRetrialCount()) {
                    jdbcPoolInfo.setValidationRetrialCount(jdbcConnectionValidationType.getCheckQueryRetrialCount());
                } else {
                    jdbcPoolInfo.setValidationRetrialCount(jdbcConnectionValidationType.getDefaultCheckQueryRetrialCount());
                }

                // 0: destroy failed connection only, 1: destroy all connections
                if (jdbcConnectionValidationType.isSetDestroyPolicyOnCheckQuery()) {
                    // Only the two known constants change the policy; a set value matching neither
                    // leaves it untouched.
                    DestroyPolicyOnCheckQueryType destroyPolicyType = jdbcConnectionValidationType.getDestroyPolicyOnCheckQuery();
                    if (destroyPolicyType == DestroyPolicyOnCheckQueryType.FAILED_CONNECTION_ONLY) {
                        jdbcPoolInfo.setDestroyPolicyOnConnectionValidation(0);
                    } else if (destroyPolicyType == DestroyPolicyOnCheckQueryType.ALL_CONNECTIONS) {
                        jdbcPoolInfo.setDestroyPolicyOnConnectionValidation(1);
                    }
                } else {
                    jdbcPoolInfo.setDestroyPolicyOnConnectionValidation(0);
                }
            }

            if (connectionPoolType.isSetStmtCachingSize()) {
                jdbcPoolInfo.setStatementCacheSize(connectionPoolType.getStmtCachingSize());
            } else {
                jdbcPoolInfo.setStatementCacheSize(connectionPoolType.getDefaultStmtCachingSize());
            }

            if (connectionPoolType.isSetStmtFetchSize()) {
                jdbcPoolInfo.setStatementFetchSize(connectionPoolType.getStmtFetchSize());
            } else {
                jdbcPoolInfo.setStatementFetchSize(connectionPoolType.getDefaultStmtFetchSize());
            }

            if (connectionPoolType.isSetConnectionTrace()) {
                JdbcConnectionTraceType connectionTraceType = connectionPoolType.getConnectionTrace();
                if (connectionTraceType.isSetEnabled()) {
                    jdbcPoolInfo.setConnectionTraceEnabled(connectionTraceType.getEnabled());
                } else {
                    jdbcPoolInfo.setConnectionTraceEnabled(connectionTraceType.getDefaultEnabled());
                }

                if (connectionTraceType.isSetGetConnectionTrace()) {
                    jdbcPoolInfo.setUseGetConnectionTrace(connectionTraceType.getGetConnectionTrace());
                } else {
                    jdbcPoolInfo.setUseGetConnectionTrace(connectionTraceType.getDefaultGetConnectionTrace());
                }

                if (connectionTraceType.isSetAutoCommitTrace()) {
                    jdbcPoolInfo.setUseSetAutoCommitTrace(connectionTraceType.getAutoCommitTrace());
                } else {
                    jdbcPoolInfo.setUseSetAutoCommitTrace(connectionTraceType.getDefaultAutoCommitTrace());
                }

            }

            if (connectionPoolType.isSetUseSqlTrace()) {
                jdbcPoolInfo.setUseSQLTrace(connectionPoolType.getUseSqlTrace());
            } else {
                jdbcPoolInfo.setUseSQLTrace(connectionPoolType.getDefaultUseSqlTrace());
            }

            if (connectionPoolType.getKeepConnectionHandleOpen()) {
                jdbcPoolInfo.setKeepConnectionHandleOpen(connectionPoolType.getKeepConnectionHandleOpen());
            } else {
                jdbcPoolInfo.setKeepConnectionHandleOpen(connectionPoolType.getDefaultKeepConnectionHandleOpen());
            }

            // An init SQL that is present but empty is ignored, so the pool info keeps no empty
            // statement to run.
            if (connectionPoolType.isSetInitSql()) {
                String initSql = connectionPoolType.getInitSql();
                if (!initSql.equals("")) {
                    jdbcPoolInfo.setInitSql(initSql);
                }
            }
        }

        return jdbcPoolInfo;
    }

    /**
     * Builds cluster data source info with the same export-name fallback as the database element,
     * and with the binding defaults for load balancing, pre-made backup connection and failback
     * when unset.
     */
    public static ClusterDSInfo getClusterDSInfo(ClusterDsType cdsType) {
        ClusterDSInfo cdsInfo = new ClusterDSInfo();
        cdsInfo.setDataSourceId(cdsType.getDataSourceId());
        if (cdsType.isSetExportName()) {
            cdsInfo.setJndiExportName(cdsType.getExportName());
        } else {
            cdsInfo.setJndiExportName(cdsType.getDataSourceId());
        }

        if (cdsType.isSetDataSourceSelector()) {
            // The selector class name is copied only when set, and no default is supplied here.
            cdsInfo.setDataSourceSelectorFQCN(cdsType.getDataSourceSelector());
        }
        if (cdsType.isSetLoadBalance()) {
            cdsInfo.setUseLoadBalacing(cdsType.getLoadBalance());
        } else {
            cdsInfo.setUseLoadBalacing(cdsType.getDefaultLoadBalance());
        }
        if (cdsType.isSetIsPreConn()) {
            cdsInfo.setPreMakeBackupConnection(cdsType.getIsPreConn());
        } else {
            cdsInfo.setPreMakeBackupConnection(cdsType.getDefaultIsPreConn());
        }
        if (cdsType.isSetUseFailback()) {
            cdsInfo.setUseFailback(cdsType.getUseFailback());
        } else {
            cdsInfo.setUseFailback(cdsType.getDefaultUseFailback());
        }

        // The component data source list from the binding is handed over as is.
        cdsInfo.setDataSourceList(cdsType.getComponentDataSources().getDataSource());

        return cdsInfo;
    }

    /**
     * Builds pool info from a standard data-source element and registers it in the current
     * deployment context. When an annotation with the same id was registered before this call,
     * that object is updated in place rather than replaced, so annotation values survive wherever
     * the XML is silent. An annotation registered after this call is not merged.
     */
    public static JDBCConnectionPoolInfo getJDBCConnectionPoolInfoInXml(String dataSourceIdPrefix,
                                                                        DataSourceType dataSourceType) throws DBDataSourceException {

        String jndiExportName = dataSourceType.getName().getValue();

        String dataSourceId = dataSourceType.getId();

        // A null or empty prefix leaves the id unprefixed, as in the annotation path.
        // For prefix "app1", no id attribute and name "jdbc/ds", the id becomes "app1#jdbc/ds". An
        // id attribute, when present, replaces the name rather than combining with it.
        String prefix = dataSourceIdPrefix == null || dataSourceIdPrefix.equals("") ? "" : dataSourceIdPrefix + "#";
        // An id attribute, when present, replaces the name rather than combining with it.
        if( dataSourceId == null ) {
            dataSourceId = prefix + jndiExportName;
        } else {
            dataSourceId = prefix + dataSourceId;
        }

        ClientSideDeploymentContext deploymentContext = ClientSideDeploymentContext.ClientSideCurrentContext();

        // Only an earlier XML definition with the same id is rejected; an annotation definition
        // with the same id is merged instead.
        if( deploymentContext.isDataSourceDefinedInXml(dataSourceId) )
            throw new DBDataSourceException("duplicated DataSource Definition. jndiName = " + jndiExportName);

        JDBCConnectionPoolInfo jdbcPoolInfo;
        // The annotation object is reused, so every setter below overwrites its values and the id
        // and export name become the XML ones.
        if( deploymentContext.isDataSourceDefinedInAnnotation(dataSourceId) ) {
            jdbcPoolInfo = deploymentContext.getDataSourceDefinedInAnnotation(dataSourceId);
        } else {
            jdbcPoolInfo = new JDBCConnectionPoolInfo();
        }
        jdbcPoolInfo.setConnectionPoolId(dataSourceId);
        jdbcPoolInfo.setJndiExportName(jndiExportName);

        String dataSourceClassName;
        // The class name may come from the XML or from a merged annotation; with neither, the
        // build fails before anything is registered.
        if( dataSourceType.isSetClassName() ) {
            dataSourceClassName = dataSourceType.getClassName().getValue();
            jdbcPoolInfo.setDataSourceClassName(dataSourceClassName);
        } else {
            dataSourceClassName = jdbcPoolInfo.getDataSourceClassName();
            if( dataSourceClassName == null )
                throw new DBDataSourceException("DataSource class name must be specified");
        }

        // An absent transactional element counts as true, and the class name is passed along so
        // the pool info can derive its data source type.
        boolean transactional = dataSourceType.isSetTransactional() ? dataSourceType.getTransactional().isValue() : true;
        jdbcPoolInfo.setDataSourceType(dataSourceClassName, transactional);

        if( dataSourceType.isSetIsolationLevel() ) {
            jdbcPoolInfo.setTransactionIsolation(dataSourceType.getIsolationLevel());
        }
        
        // The XML entries come first; the properties of a merged annotation definition that the
        // XML does not set are added after them.
        List<ResourceConfigurationProperty> newProperty = new ArrayList<ResourceConfigurationProperty>();

        // Each standard element is turned into a property only when present, so absent ones cannot
        // later hide a merged annotation property of the same name.
        if( dataSourceType.isSetUrl() )
            setDBPropertyValue(newProperty, PR_URL, dataSourceType.getUrl().getValue());
        if( dataSourceType.isSetDatabaseName() )
            setDBPropertyValue(newProperty, PR_DATABASE_NAME, dataSourceType.getDatabaseName().getValue());
        if( dataSourceType.isSetDescription() )
            setDBPropertyValue(newProperty, PR_DESCRIPTION, dataSourceType.getDescription().getValue());
        if( dataSourceType.isSetPassword() )
            setDBPropertyValue(newProperty, PR_PASSWORD, dataSourceType.getPassword().getValue());
        if( dataSourceType.isSetPortNumber() )
            setDBPropertyValue(newProperty, PR_PORT_NUMBER, String.valueOf(dataSourceType.getPortNumber().getValue().intValue()));
        if( dataSourceType.isSetServerName() )
            setDBPropertyValue(newProperty, PR_SERVER_NAME, dataSourceType.getServerName().getValue());
        // A User element sets the pool's user name directly, and a property named User below
        // overrides it; the password is only stored as a property here.
        if( dataSourceType.isSetUser() ) {
            String user = dataSourceType.getUser().getValue();
            setDBPropertyValue(newProperty, PR_USER, user);
            jdbcPoolInfo.setUserName(user);
        }
        if( dataSourceType.isSetLoginTimeout() ) {
            // The login timeout is converted through long, yet setDBPropertyValue still types the
            // property as Integer.
            setDBPropertyValue(newProperty, PR_LOGIN_TIMEOUT, String.valueOf(dataSourceType.getLoginTimeout().getValue().longValue()));
        }

        // Free-form properties are always typed String, unlike the server-descriptor path, which
        // keeps each property's declared type.
        List<PropertyType> pList = dataSourceType.getProperty();
        for (PropertyType prop : pList) {
            ResourceConfigurationProperty configProperty = new ResourceConfigurationProperty();
            String name = prop.getName().getValue();
            String value = prop.getValue().getValue();
            configProperty.setName(name);
            configProperty.setValue(value);
            configProperty.setType("java.lang.String");
            newProperty.add(configProperty);

            if ((name).equals(PR_USER)) {
                jdbcPoolInfo.setUserName(value);
            }
        }

        // Annotation properties are appended only when no XML entry has the same name. For
        // example, XML User "a" plus annotation User "b" and Url "u" gives User "a" then Url "u".
        if( jdbcPoolInfo.getProperties() != null ) {
            Set<String> xmlNames = new HashSet<String>();
            for (ResourceConfigurationProperty property : newProperty)
                xmlNames.add(property.getName());
            for (ResourceConfigurationProperty property : jdbcPoolInfo.getProperties())
                if( !xmlNames.contains(property.getName()) )
                    newProperty.add(property);
        }
        jdbcPoolInfo.setProperties(newProperty);

        // same as the unset default in getJDBCConnectionPoolInfo
        jdbcPoolInfo.setActionOnConnectionLeak(9);

        // If only one of min and initial pool size is present, that one becomes the minimum; if
        // both are, the min pool size is used, so min 5 and initial 10 gives 5.
        boolean setMinPoolSize = dataSourceType.isSetMinPoolSize();
        boolean setInitialPoolSize = dataSourceType.isSetInitialPoolSize();
        if( setMinPoolSize || setInitialPoolSize ) {
            if( !setMinPoolSize ) {
                jdbcPoolInfo.setMinPoolSize(dataSourceType.getInitialPoolSize().getValue().intValue());
            } else if( !setInitialPoolSize ) {
                jdbcPoolInfo.setMinPoolSize(dataSourceType.getMinPoolSize().getValue().intValue());
            } else if( dataSourceType.getMinPoolSize() != dataSourceType.getInitialPoolSize() ) {
                jdbcPoolInfo.setMinPoolSize(dataSourceType.getMinPoolSize().getValue().intValue());
            } else {
                jdbcPoolInfo.setMinPoolSize(dataSourceType.getMinPoolSize().getValue().intValue());
            }
        }

        if( dataSourceType.isSetMaxPoolSize() )
            jdbcPoolInfo.setMaxPoolSize(dataSourceType.getMaxPoolSize().getValue().intValue());
        // The standard max idle time is stored as the pool period, and max statements as the
        // statement cache size.
        if( dataSourceType.isSetMaxIdleTime() )
            jdbcPoolInfo.setPoolPeriod(dataSourceType.getMaxIdleTime().getValue().intValue());
        if( dataSourceType.isSetMaxStatements() )
            jdbcPoolInfo.setStatementCacheSize(dataSourceType.getMaxStatements().getValue().intValue());

        // Registration lets a later XML element with the same id be detected as a duplicate.
        deploymentContext.addPoolInfoFromXml(dataSourceId, jdbcPoolInfo);

        return jdbcPoolInfo;
    }

    /**
     * Builds pool info from a DataSourceDefinition annotation and registers it in the current
     * deployment context so a later XML definition with the same id can merge into it. The id
     * prefix works as in the XML path, so prefix "app1" and name "jdbc/ds" give "app1#jdbc/ds".
     */
    public static JDBCConnectionPoolInfo getJDBCConnectionPoolInfoInAnnotation(String dataSourceIdPrefix,
                                                                               DataSourceDefinition dsDef) throws DBDataSourceException {

        String jndiExportName = dsDef.name();

        String prefix = dataSourceIdPrefix == null || dataSourceIdPrefix.equals("") ? "" : dataSourceIdPrefix + "#";
        String dataSourceId = prefix + jndiExportName;

        ClientSideDeploymentContext deploymentContext = ClientSideDeploymentContext.ClientSideCurrentContext();

        // Only an earlier annotation with the same id is rejected; XML definitions are not checked
        // here.
        if( deploymentContext.isDataSourceDefinedInAnnotation(dataSourceId) )
            throw new DBDataSourceException("duplicated DataSource Definition. jndiName = " + jndiExportName);

        JDBCConnectionPoolInfo jdbcPoolInfo = new JDBCConnectionPoolInfo();
        jdbcPoolInfo.setJndiExportName(jndiExportName);
        jdbcPoolInfo.setConnectionPoolId(dataSourceId);
        
        String dataSourceClassName = dsDef.className();
        jdbcPoolInfo.setDataSourceClassName(dataSourceClassName);
        
        boolean transactional = dsDef.transactional();
        // Any failure to derive the data source type from the class name is wrapped in a
        // DBDataSourceException that carries the class name and the cause text.
        try {
            jdbcPoolInfo.setDataSourceType(dataSourceClassName, transactional);
        } catch (Exception e) {
            throw new DBDataSourceException("cannot determine DataSource type. className = " + dataSourceClassName + ", cause = " + e);
        }
        
        // The isolation level is copied unconditionally, whatever value the annotation carries.
        jdbcPoolInfo.setTransactionIsolation(dsDef.isolationLevel());

        List<ResourceConfigurationProperty> newProperty = new ArrayList<ResourceConfigurationProperty>();

        setDBPropertyValue(newProperty, PR_URL, dsDef.url());
        setDBPropertyValue(newProperty, PR_DATABASE_NAME, dsDef.databaseName());
        setDBPropertyValue(newProperty, PR_DESCRIPTION, dsDef.description());
        setDBPropertyValue(newProperty, PR_PASSWORD, dsDef.password());

        // The annotation uses -1 for an unset port, which is skipped here; the pool sizes, idle
        // time and statement count below use the same -1 convention.
        int portNumber = dsDef.portNumber();
        if( portNumber != -1 )
            setDBPropertyValue(newProperty, PR_PORT_NUMBER, String.valueOf(portNumber));

        setDBPropertyValue(newProperty, PR_SERVER_NAME, dsDef.serverName());
        // The user name is always set on the pool info, even when the User property is dropped as
        // blank.
        String user = dsDef.user();
        setDBPropertyValue(newProperty, PR_USER, user);
        jdbcPoolInfo.setUserName(user);
        int loginTimeout = dsDef.loginTimeout();
        // A login timeout of 0 is treated as unset and adds no property.
        if( loginTimeout != 0 )
            setDBPropertyValue(newProperty, PR_LOGIN_TIMEOUT, String.valueOf(loginTimeout));

        String[] properties = dsDef.properties();
        for( String property : properties) {
            ResourceConfigurationProperty configProperty = new ResourceConfigurationProperty();
            // Each entry must contain "=" and is split at its first one, so "a=b=c" gives name "a"
            // and value "b=c"; an entry without "=" makes indexOf return -1 and substring throw
            // StringIndexOutOfBoundsException.
            int index = property.indexOf("=");
            String name = property.substring(0, index);
            String value = property.substring(index + 1);
            configProperty.setName(name);
            configProperty.setValue(value);
            configProperty.setType("java.lang.String");
            newProperty.add(configProperty);

            if ((name).equals(PR_USER)) {
                jdbcPoolInfo.setUserName(value);
            }
        }

        jdbcPoolInfo.setProperties(newProperty);

        // same as the unset default in getJDBCConnectionPoolInfo
        jdbcPoolInfo.setActionOnConnectionLeak(9);

        // Same rule as the XML path with -1 as absent: min -1 and initial 4 gives 4, while min 2
        // and initial 4 gives 2.
        int minPoolSize = dsDef.minPoolSize();
        int initialPoolSize = dsDef.initialPoolSize();
        if( minPoolSize != -1 || initialPoolSize != -1 ) {
            if( minPoolSize == -1 ) {
                jdbcPoolInfo.setMinPoolSize(initialPoolSize);
            } else if( initialPoolSize == -1 ) {
                jdbcPoolInfo.setMinPoolSize(minPoolSize);
            } else if( minPoolSize != initialPoolSize ) {
                jdbcPoolInfo.setMinPoolSize(minPoolSize);
            } else {
                jdbcPoolInfo.setMinPoolSize(minPoolSize);
            }
        }

        int maxPoolSize = dsDef.maxPoolSize();
        if( maxPoolSize != -1 )
            jdbcPoolInfo.setMaxPoolSize(maxPoolSize);

        int maxIdleTime = dsDef.maxIdleTime();
        if( maxIdleTime != -1 )
            jdbcPoolInfo.setPoolPeriod(maxIdleTime);

        int maxStatements = dsDef.maxStatements();
        if( maxStatements != -1 )
            jdbcPoolInfo.setStatementCacheSize(maxStatements);

        // Registering here is what lets getJDBCConnectionPoolInfoInXml find and update this object
        // for the same id.
        deploymentContext.addPoolInfoFromAnnotation(dataSourceId, jdbcPoolInfo);

        return jdbcPoolInfo;
    }

    /**
     * Maps the leak action to its integer code: NO_ACTION 0, WARNING 1, AUTO_CLOSE 2. Null or any
     * other constant gives 9, the same code the builders store when no action is configured.
     */
    public static int convertToStaticInteger(ActionOnResourceLeakType type) {
        if (type == ActionOnResourceLeakType.NO_ACTION) {
            return 0;
        } else if (type == ActionOnResourceLeakType.WARNING) {
            return 1;
        } else if (type == ActionOnResourceLeakType.AUTO_CLOSE) {
            return 2;
        }
        return 9;
    }

    /**
     * Inverse of convertToStaticInteger for codes 0 to 2 only; code 9 and any other value throw
     * IllegalArgumentException.
     */
    public static String convertActionOnConnectionLeakToString(int type) {
        switch(type) {
            case 0 :
                return ActionOnResourceLeakType.NO_ACTION.value();

            case 1 :
                return ActionOnResourceLeakType.WARNING.value();

            case 2 :
                return ActionOnResourceLeakType.AUTO_CLOSE.value();

            default:
                throw new IllegalArgumentException("illegal action type : " + type);
        }
    }

    /**
     * Parses a leak action name case-insensitively, so "warning" gives 1. An empty string gives 9,
     * while null matches nothing and throws IllegalArgumentException.
     */
    public static int convertActionOnConnectionLeakToInt(String type) {
        if( "".equals(type) ) {
            return 9;
        }
        if( ActionOnResourceLeakType.NO_ACTION.value().equalsIgnoreCase(type) ) {
            return 0;
        } else if( ActionOnResourceLeakType.WARNING.value().equalsIgnoreCase(type) ) {
            return 1;
        } else if( ActionOnResourceLeakType.AUTO_CLOSE.value().equalsIgnoreCase(type) ) {
            return 2;
        }
        throw new IllegalArgumentException("illegal action name : " + type);
    }

    /**
     * Parses a destroy policy name case-insensitively into the codes used when building validation
     * settings: 0 destroys only the failed connection, 1 destroys all connections. Null or an
     * unknown name throws IllegalArgumentException.
     */
    public static int convertDestroyPolicyToInt(String type) {
        if( DestroyPolicyOnCheckQueryType.FAILED_CONNECTION_ONLY.value().equalsIgnoreCase(type) ) {
            return 0;
        } else if( DestroyPolicyOnCheckQueryType.ALL_CONNECTIONS.value().equalsIgnoreCase(type) ) {
            return 1;
        }

        throw new IllegalArgumentException("illegal policy name : " + type);
    }
}
