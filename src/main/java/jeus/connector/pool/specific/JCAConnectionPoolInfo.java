/*
 * Builds the settings of a connector connection pool from its parsed deployment descriptor
 * element, passing each value into the inherited ConnectionPoolInfo setters and keeping only the
 * connector-specific values in its own fields. The constructor reads the descriptor in a fixed
 * order. Most optional elements are applied only when they are set, so otherwise the base class
 * value stays. Pooling sizes, trace sub-options and the destroy timeout fall back to defaults
 * supplied by the descriptor types. The transaction level goes through setTransactionType, which
 * also raises the base class local or JTA support flag.
 */
package jeus.connector.pool.specific;

import javax.resource.spi.TransactionSupport;
import javax.xml.bind.JAXBException;

import jeus.connector.metadata.JCAMetadataProcessor;
import jeus.connector.pool.ConnectionPoolInfo;
import jeus.connector.pool.ConnectionPoolType;
import jeus.deploy.deployer.ModuleDeployer;
import jeus.descriptor.bind.DatabaseResourceJaxbHelper;
import jeus.jdbc.util.JDBCConnectionPoolDefaultValueUtil;
import jeus.xml.binding.ObjectFactoryHelper;
import jeus.xml.binding.jeusDD.ConnectorConnectionPoolType;
import jeus.xml.binding.jeusDD.DestroyPolicyOnCheckQueryType;
import jeus.xml.binding.jeusDD.JcaConnectionTraceType;
import jeus.xml.binding.jeusDD.JcaConnectionValidationType;
import jeus.xml.binding.jeusDD.ObjectFactory;
import jeus.xml.binding.jeusDD.OldPoolingType;
import jeus.xml.binding.jeusDD.WaitFreeConnectionType;

public class JCAConnectionPoolInfo extends ConnectionPoolInfo {
    private static final long serialVersionUID = 9209094136013681439L;

    private String moduleId;

    private String appName;

    private String connectionFactoryInfName;

    private TransactionSupport.TransactionSupportLevel transactionType;

    private boolean useLazyTxEnlistment;

    private String userName;

    private String password;

    /**
     * Transient, so it is not written with the serialized object, and a deserialized copy has no
     * descriptor to return.
     */
    private transient ConnectorConnectionPoolType connectionPoolTypeJaxb;

    /**
     * Leaves every field at its Java default, so the getters return null or false until a value is
     * set.
     */
    public JCAConnectionPoolInfo() {
    }

    public JCAConnectionPoolInfo(String appName, String moduleName, String connectionFactoryInfName,
            TransactionSupport.TransactionSupportLevel defaultTxSupportLevel, ConnectorConnectionPoolType poolTypeJaxb) throws JAXBException {
        // The module id is derived from both the application and module names rather than the
        // module name alone.
        this.moduleId = ModuleDeployer.getUniqueModuleId(appName, moduleName);
        this.appName = appName;
        this.connectionFactoryInfName = connectionFactoryInfName;
        this.connectionPoolTypeJaxb = poolTypeJaxb;

        setPoolType(ConnectionPoolType.CONNECTOR_TYPE);

        setConnectionPoolId(poolTypeJaxb.getConnectionPoolId());
        // Without an explicit export name the pool is exported under its connection pool id.
        if (poolTypeJaxb.isSetExportName()) {
            setJndiExportName(poolTypeJaxb.getExportName());
        } else {
            setJndiExportName(poolTypeJaxb.getConnectionPoolId());
        }

        OldPoolingType oldPoolingType;
        // With no pooling element, a fresh one is built from the object factory and filled with
        // defaults, so the size checks below always have an element to read.
        if (poolTypeJaxb.isSetPooling()) {
            oldPoolingType = poolTypeJaxb.getPooling();
        } else {
            ObjectFactory objectFactory = ObjectFactoryHelper.getJeusDDObjectFactory();
            oldPoolingType = objectFactory.createOldPoolingType();

            JDBCConnectionPoolDefaultValueUtil.fillOldPoolingTypeWithDefaultValues(oldPoolingType);
        }

        // Each of min, max, step and period uses the configured value, else that element's own
        // default, so all four are always set.
        if (oldPoolingType.isSetMin()) {
            setMinPoolSize(oldPoolingType.getMin());
        } else {
            setMinPoolSize(oldPoolingType.getDefaultMin());
        }

        if (oldPoolingType.isSetMax()) {
            setMaxPoolSize(oldPoolingType.getMax());
        } else {
            setMaxPoolSize(oldPoolingType.getDefaultMax());
        }

        if (oldPoolingType.isSetStep()) {
            setPoolSizeStep(oldPoolingType.getStep());
        } else {
            setPoolSizeStep(oldPoolingType.getDefaultStep());
        }

        if (oldPoolingType.isSetPeriod()) {
            setPoolPeriod(oldPoolingType.getPeriod());
        } else {
            setPoolPeriod(oldPoolingType.getDefaultPeriod());
        }

        // An absent max use count leaves the base class value unchanged.
        if (poolTypeJaxb.isSetMaxUseCount()) {
            setMaxUseCount(poolTypeJaxb.getMaxUseCount());
        }

        // The descriptor's string value is mapped to a TransactionSupportLevel; without it the
        // caller's default is used. Both paths go through setTransactionType, so the support flags
        // are updated.
        if (poolTypeJaxb.isSetTransactionSupport()) {
            setTransactionType(JCAMetadataProcessor.transactionSupportValueOf(poolTypeJaxb.getTransactionSupport().value()));
        } else {
            setTransactionType(defaultTxSupportLevel);
        }

        if (poolTypeJaxb.isSetWaitFreeConnection()) {
            WaitFreeConnectionType waitConnection = poolTypeJaxb.getWaitFreeConnection();
            // Enable-wait and wait time are applied independently, so one can be set without the
            // other.
            if (waitConnection.isSetEnableWait()) {
                setShouldWaitForConnection(waitConnection.getEnableWait());
            }
            if (waitConnection.isSetWaitTime()) {
                setWaitTimeoutInMillis(waitConnection.getWaitTime());
            }
        }

        if (poolTypeJaxb.isSetConnectionValidation()) {
            JcaConnectionValidationType connectionValidation = poolTypeJaxb.getConnectionValidation();
            if (connectionValidation.isSetEnabled()) {
                setNeedConnectionValidation(connectionValidation.getEnabled());
            }
            if (connectionValidation.isSetPeriod()) {
                setConnectionValidationPeriod(connectionValidation.getPeriod());
            }
            if (connectionValidation.isSetNonValidationInterval()) {
                setNonValidationInterval(connectionValidation.getNonValidationInterval());
            }
            if (connectionValidation.isSetValidationRetrialCount()) {
                setValidationRetrialCount(connectionValidation.getValidationRetrialCount());
            }

            // Only the two known policies are mapped, to 0 and 1; any other value, including an
            // absent one, leaves the base class policy as it was.
            DestroyPolicyOnCheckQueryType destroyPolicyType = connectionValidation.getDestroyPolicyOnValidation();
            if (destroyPolicyType == DestroyPolicyOnCheckQueryType.FAILED_CONNECTION_ONLY) {
                setDestroyPolicyOnConnectionValidation(0);
            } else if (destroyPolicyType == DestroyPolicyOnCheckQueryType.ALL_CONNECTIONS) {
                setDestroyPolicyOnConnectionValidation(1);
            }
        }

        if (poolTypeJaxb.isSetActionOnConnectionLeak()) {
            // The configured leak action is converted to the integer form the base class stores;
            // when absent, the fixed value 9 is stored instead.
            setActionOnConnectionLeak(DatabaseResourceJaxbHelper.convertToStaticInteger(poolTypeJaxb.getActionOnConnectionLeak()));
        } else {
            setActionOnConnectionLeak(9);
        }

        if (poolTypeJaxb.isSetConnectionTrace()) {
            JcaConnectionTraceType connectionTrace = poolTypeJaxb.getConnectionTrace();
            if (connectionTrace.isSetEnabled()) {
                setConnectionTraceEnabled(connectionTrace.getEnabled());
                // The get-connection and local-transaction trace options are only read when
                // tracing is explicitly enabled; when it is disabled or unset they keep their base
                // class values.
                if (connectionTrace.getEnabled() == true) {
                    if (connectionTrace.isSetGetConnectionTrace()) {
                        setUseGetConnectionTrace(connectionTrace.getGetConnectionTrace());
                    } else {
                        setUseGetConnectionTrace(connectionTrace.getDefaultGetConnectionTrace());
                    }
                                        
                    if(connectionTrace.isSetLocalTransactionTrace()) {
                        setUseLocalTransactionTrace(connectionTrace.getLocalTransactionTrace());
                    } else {
                        setUseLocalTransactionTrace(connectionTrace.getDefaultLocalTransactionTrace());
                    }
                }
            }
        }
        
        if (poolTypeJaxb.isSetUseMatchConnection()) {
            setUseMatchConnection(poolTypeJaxb.getUseMatchConnection());
        }
        
        if (poolTypeJaxb.isSetAllowDisposableConnectionWhenMatchFailed()) {
            setAllowDisposableConnectionWhenMatchFailed(poolTypeJaxb.getAllowDisposableConnectionWhenMatchFailed());
        }
        
        // Stored only here, not in the base class; it stays false unless the descriptor sets it.
        if (poolTypeJaxb.isSetUseLazyTransactionEnlistment()) {
            useLazyTxEnlistment = poolTypeJaxb.getUseLazyTransactionEnlistment();
        }
        
        if (poolTypeJaxb.isSetPoolDestroyTimeout()) {
            setDestroyTimeout(poolTypeJaxb.getPoolDestroyTimeout());
        } else {
            setDestroyTimeout(poolTypeJaxb.getDefaultPoolDestroyTimeout());
        }

        // Copied as given from the descriptor, with no defaulting.
        userName = poolTypeJaxb.getUser();
        password = poolTypeJaxb.getPassword();
    }

    /**
     * Records the level and raises the matching support flag: LocalTransaction sets
     * local-transaction support and XATransaction sets JTA support, while any other level sets
     * neither. No flag is ever cleared, so calling this first with LocalTransaction and then with
     * XATransaction leaves both flags set.
     */
    public void setTransactionType(TransactionSupport.TransactionSupportLevel txSupport) {
        transactionType = txSupport;
        if (TransactionSupport.TransactionSupportLevel.LocalTransaction == transactionType) {
            setLocalTxSupported(true);
        } else if (TransactionSupport.TransactionSupportLevel.XATransaction == transactionType) {
            setJtaSupported(true);
        }
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getAppName() {
        return appName;
    }

    public TransactionSupport.TransactionSupportLevel getTransactionType() {
        return transactionType;
    }

    public boolean useLazyTransactionEnlistment() {
        return useLazyTxEnlistment;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getConnectionFactoryInterfaceName() {
        return connectionFactoryInfName;
    }

    public ConnectorConnectionPoolType getConnectionPoolTypeJaxb() {
        return connectionPoolTypeJaxb;
    }
}
