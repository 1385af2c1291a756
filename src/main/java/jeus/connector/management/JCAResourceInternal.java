/*
 * Deploys one JCA resource adapter as a JMX resource object. createMBean builds and registers it,
 * deploy turns each connection definition into a pooled connection factory, and undeploy tears
 * them down. For each definition, createJCAConnectionFactory builds the adapter's
 * ManagedConnectionFactory with the module class loader, wraps it for the pool and initializes a
 * ManagedConnectionPool. It then registers a child factory MBean, adds its statistics and, for XA
 * pools, starts recovery and registers an XA resource factory. The pool-id table is the shared
 * state that the per-pool admin operations, monitoring lists and preStart look up or iterate.
 */
package jeus.connector.management;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;
import javax.resource.ResourceException;
import javax.resource.spi.InvalidPropertyException;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterAssociation;
import javax.resource.spi.TransactionSupport;

import jeus.connector.ConnectorFactory;
import jeus.connector.metadata.ConnectionDefinitionMetadata;
import jeus.connector.metadata.JCAMetadataProcessor;
import jeus.connector.metadata.ManagedResourceAdapterInfo;
import jeus.connector.pool.ConnectionPoolException;
import jeus.connector.pool.ConnectionPoolMonitoringInfo;
import jeus.connector.pool.specific.JCAConnectionPoolInfo;
import jeus.connector.pool.specific.JCAPhysicalConnectionFactory;
import jeus.connector.pool.specific.ManagedConnectionPool;
import jeus.management.JMXManagerException;
import jeus.management.JMXUtility;
import jeus.management.j2ee.J2EEManagedObject;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.management.j2ee.J2EEResource;
import jeus.management.j2ee.statistics.JCAStatsHolder;
import jeus.security.base.SecurityCommonService;
import jeus.transaction.TMService;
import jeus.transaction.XAResourceFactory;
import jeus.transaction.logging.OutboundConnectorXAResourceFactory;
import jeus.util.ErrorMsgManager;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_JCA0;
import jeus.util.message.JeusMessage_JCA1;

/**
 * Management object of a JCA resource adapter.
 * 
 */
public class JCAResourceInternal extends J2EEResource implements JCAResourceInternalMBean {
	private final static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.connector.deployment");
	/**
	 * Aggregates the statistics of every pool created by this resource; getstats returns a
	 * value-object snapshot of it.
	 */
	private final JCAStatsHolder stats = new JCAStatsHolder();
	
	/**
	 * pool-id to JCAConnectionFactory
	 */
	private final Hashtable<String, JCAConnectionFactoryInternal> jcaConnectionFactoryTable
			= new Hashtable<String, JCAConnectionFactoryInternal>();
	
	/**
	 * ResourceAdapter instance associated with the created ManagedConnectionFactory instances.
	 */
	private final ResourceAdapter spiResourceAdapter;
	
	/**
	 * Resource adapter information including the connection definitions.
	 */
	private final ManagedResourceAdapterInfo raInfo;
	
	/**
	 * Used when the ManagedConnectionFactory instance is created.
	 * This class loader is for the JCA module.
	 */
	private final ClassLoader classLoader;
	
	/**
	 * Whether the JCA module is deployed standalone. 
	 */
	private final boolean standaloneDeploy;
	
	/**
	 * The MBean name is the application name for a standalone deployment and the module name
	 * otherwise. Any failure, including one from the constructor or registration, is rethrown
	 * unchecked as RuntimeException.
	 */
	public static J2EEManagedObject createMBean(ManagedResourceAdapterInfo raInfo,
			ObjectName parent, Object target, ClassLoader loader, boolean isStandaloneDeploy) {
		try {
			JCAResourceInternal object = new JCAResourceInternal(raInfo, parent, target, loader, isStandaloneDeploy);

			String mBeanName;
			if (isStandaloneDeploy) {
				mBeanName = raInfo.getAppName();
			} else {
				mBeanName = raInfo.getModuleName();
			}

			return object.createMBean(mBeanName, "JCAResource", parent, parentKeyMap, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A non-null target that is not a ResourceAdapter fails the cast with ClassCastException,
	 * which createMBean then wraps.
	 */
	private JCAResourceInternal(ManagedResourceAdapterInfo raInfo,
			          ObjectName parent, Object ra, ClassLoader loader, boolean standaloneDeploy) {
		super(parent);
		this.raInfo = raInfo;
		classLoader = loader;
		this.standaloneDeploy = standaloneDeploy;
		spiResourceAdapter = (ResourceAdapter) ra;
	}

	/**
	 * Nests the permission name under the parent's: for example, parent permission "a.b" and name
	 * "ra1" give "a.b.jca_resource.ra1".
	 */
	protected String initPermissionName() throws JMXManagerException {
		J2EEManagedObjectMBean parent = JMXUtility.getProxy(
				mbs, parentObjectName, J2EEManagedObjectMBean.class, false);
		return parent.getPermissionName() + "." + "jca_resource" + "." + myNameString;
	}
	
	/**
	 * Child changes first run the security service's code-subject check and only then delegate to
	 * the superclass.
	 */
	public void addChild(ObjectName pChild) {
        SecurityCommonService.checkCodeSubject();
		super.addChild(pChild);		
	}
	
	public void removeChild(ObjectName pChild) {
        SecurityCommonService.checkCodeSubject();
		super.removeChild(pChild);		
	}
	
	/** 
	 * Deploy JCAConnectionFactory instances.
	 */
	public void deploy() throws ResourceException {
		List<ConnectionDefinitionMetadata> connDefList = raInfo.getConnectionDefinitionList();

		// Factories are created, put in the table and deployed in definition order. A failure
		// stops the loop and leaves the earlier factories deployed and registered.
		for (ConnectionDefinitionMetadata metadata : connDefList) {
			JCAConnectionFactoryInternal jcaConnectionFactory = createJCAConnectionFactory(metadata);
			jcaConnectionFactory.deploy();
		}
	}
	
	/**
	 * Undeploy JCAConnectionFactory instances.
	 */
	public void undeploy() {
		// A failure from one factory is swallowed so the remaining factories are still undeployed
		// before the table is cleared and this MBean destroyed.
		for (JCAConnectionFactoryInternal jcaFactory : jcaConnectionFactoryTable.values()) {
			try {
				jcaFactory.undeploy();
			} catch (Throwable th) {
				//ignore
			}
		}
		jcaConnectionFactoryTable.clear();
		destroyMBean();
	}

	@Override
	public void preStart() throws Exception {
		// Unlike undeploy, the first failing factory aborts the loop and its exception propagates.
		for (JCAConnectionFactoryInternal jcaFactory : jcaConnectionFactoryTable.values()) {
			jcaFactory.preStart();
		}
	}

	/**
	 * Creates a connectionFactory from connection-pool-definition(metadata);
	 * 
	 * @return JCAConnectionFactoryInternal registered in this resource under its pool id.
	 */
	private JCAConnectionFactoryInternal createJCAConnectionFactory(
			ConnectionDefinitionMetadata connectionDefinition) throws ResourceException {
		
		JCAConnectionPoolInfo poolInfo = connectionDefinition.getPoolInfo();
		// Pool info must already be attached to the definition. With assertions disabled, a null
		// value fails on the next line with NullPointerException.
		assert poolInfo != null;

		String poolId = poolInfo.getConnectionPoolId();
		ManagedConnectionFactory actualMcf = createActualManagedConnectionFactory(connectionDefinition);

		/*
		 MetaData가 트랜잭션을 지원하지 않아도 MC의 Actual 클래스가 TransactionSupport 인터페이스를 구현할수 있기 때문에,
		 Actual MC 클래스 인스턴스를 이용해서 트랜잭션 타입을 얻어올수 있으면 해당 정보를 이용한다.
		*/
		if (actualMcf instanceof TransactionSupport) {
			TransactionSupport txSupport = (TransactionSupport) actualMcf;
			// This overwrites the transaction type taken from the metadata, so the XA check
			// further down sees the level the adapter class itself declares.
			poolInfo.setTransactionType(txSupport.getTransactionSupport());
			if(logger.isLoggable(JeusMessage_JCA0._1523_LEVEL)) {
				logger.log(JeusMessage_JCA0._1523_LEVEL, JeusMessage_JCA0._1523, raInfo.getModuleId(), poolId,
						JCAMetadataProcessor.getTansactionSupportAsString(txSupport.getTransactionSupport()));
			}
		}
		
		/*
		 PhysicalConnectionFactory는 actualMC를 wrapping하여 pool에서 connection 생성을 가능하게 한다.
		*/
		JCAPhysicalConnectionFactory phyConnfactory = new JCAPhysicalConnectionFactory(actualMcf);

		/*
		 ManagedConnectionPool 객체를 생성하고 초기화한다.
		 */
		ManagedConnectionPool managedConnectionPool;
		// A pool build or initialization failure is mapped to ResourceException. A missing class
		// becomes InvalidPropertyException, a ResourceException passes through unchanged, and
		// anything else is wrapped.
		try {
			managedConnectionPool = 
					new ManagedConnectionPool(connectionDefinition, phyConnfactory);
			managedConnectionPool.initialize();
		} catch (Throwable th) {
			if(th instanceof ClassNotFoundException) {
				throw new InvalidPropertyException(th);
			} else if(th instanceof ResourceException) {
				throw (ResourceException) th;
			} else {
				throw new ResourceException(th);
			}
		}
		
		/*
		 Pool이 생성되었으면 생성된 풀을 관리대상에 등록한다.
		 */
		JCAConnectionFactoryInternal jcaConnectionFactory = null;
		try {
			// A pool id whose MBean name is already registered surfaces as
			// InstanceAlreadyExistsException and is reported as a ResourceException naming that
			// pool id.
			jcaConnectionFactory = (JCAConnectionFactoryInternal) JCAConnectionFactoryInternal.createMBean(
					poolId, myObjectName, managedConnectionPool);
		} catch (InstanceAlreadyExistsException e) {
			throw new ResourceException(ErrorMsgManager.getLocalizedString(JeusMessage_JCA0._1530, poolId));
		}
		
		// The factory's statistics, seeded from the pool's own statistics, are added to the
		// adapter-wide aggregate.
		stats.addStats(jcaConnectionFactory.initStatistics(managedConnectionPool.getPoolStats()));
		
		/*
		 XA 트랜잭션을 쓰는 풀이면 리커버리를 시작하고 풀로부터 받은 XAResource를 등록한다.
		 */
		if (poolInfo.getTransactionType() == TransactionSupport.TransactionSupportLevel.XATransaction) {
			// Recovery is started under the pool id before the XA resource factory, built from the
			// pool's recovery reference, is registered under the same id.
			TMService.startRecoveryWithExportName(poolId);
			XAResourceFactory factory = new OutboundConnectorXAResourceFactory(managedConnectionPool.getXARecoveryReference());
			TMService.registerXAResource(factory, poolId);
		}
	
		// This is reached only after every earlier step succeeded, so the table holds only
		// factories that were fully created.
		jcaConnectionFactoryTable.put(poolId, jcaConnectionFactory);
		return jcaConnectionFactory;
	}
	
	private ManagedConnectionFactory createActualManagedConnectionFactory(
			ConnectionDefinitionMetadata connectionDefinition) throws ResourceException {
		try {
			ManagedConnectionFactory mcf = ConnectorFactory.createManagedConnectionFactory(
					connectionDefinition, classLoader);
			// When the factory implements ResourceAdapterAssociation, it is bound to this module's
			// ResourceAdapter instance. Any failure is mapped to ResourceException as in pool
			// creation.
			if (mcf instanceof ResourceAdapterAssociation) {
				((ResourceAdapterAssociation)mcf).setResourceAdapter(spiResourceAdapter);
			}
			return mcf;
		} catch(Throwable th) {
			if (th instanceof ResourceException) {
				throw (ResourceException) th;
			} else {
				throw new ResourceException(th);
			}
		}
	}
	
	public JCAConnectionFactoryInternal getJCAConnectionFactory(
			String poolId) {
		// Returns null for an unknown pool id, unlike the per-pool admin operations below, which
		// throw.
		return jcaConnectionFactoryTable.get(poolId);
	}
	
	public List<ConnectionPoolMonitoringInfo> getCPInfo() throws ConnectionPoolException {
		ArrayList<ConnectionPoolMonitoringInfo> infoList = new  ArrayList<ConnectionPoolMonitoringInfo>();
		
		for (JCAConnectionFactoryInternal factory : jcaConnectionFactoryTable.values()) {
			ConnectionPoolMonitoringInfo poolInfo = factory.getConnectionPool().getPoolMonitoringInfo();
			// Only pools whose monitoring info reports initialized are listed;
			// getAllConnectionPoolInformation returns every pool.
			if (poolInfo.isInitialized()) {
				infoList.add(poolInfo);
			}
		}
		
		return infoList;
	}

	@Override
	public List<ConnectionPoolMonitoringInfo> getAllConnectionPoolInformation() throws ConnectionPoolException {
		ArrayList<ConnectionPoolMonitoringInfo> infoList =
				new  ArrayList<ConnectionPoolMonitoringInfo>();

		for (JCAConnectionFactoryInternal factory : jcaConnectionFactoryTable.values()) {
			infoList.add(factory.getConnectionPool().getPoolMonitoringInfo());
		}

		return infoList;	
	}

	public void recoverXA(String poolId) throws ConnectionPoolException {
		// Each per-pool operation resolves its factory through getConnectionFactory, so an unknown
		// id raises ConnectionPoolException rather than NullPointerException.
		getConnectionFactory(poolId).recoverXA();
	}
	
	public void enableConnectionFactory(String poolId)
			throws ConnectionPoolException {
		getConnectionFactory(poolId).enableConnectionFactory();
	}
	
	public void disableConnectionFactory(String poolId)
			throws ConnectionPoolException {
		getConnectionFactory(poolId).disableConnectionFactory();
	}
	
	public boolean isWorking(String poolId) throws ConnectionPoolException {
		return getConnectionFactory(poolId).isWorking();
	}

	public void shrinkConnectionFactory(String poolId) throws ConnectionPoolException {
		getConnectionFactory(poolId).shrinkConnectionFactory();
	}
	
	private JCAConnectionFactoryInternal getConnectionFactory(String poolId) throws ConnectionPoolException {
		JCAConnectionFactoryInternal factory = jcaConnectionFactoryTable.get(poolId);
		if (factory == null) {
			throw new ConnectionPoolException(
					JeusMessageBundles.getMessage(JeusMessage_JCA1._1985, poolId));
		}
		
		return factory;
	}

	public boolean isStandalone() {
		return standaloneDeploy;
	}
	
	public Stats getstats() {
		// The caller must hold the stats permission; a denial is thrown as an unchecked exception.
		SecurityCommonService.checkPermissionWithRuntimeException(getstatsPermission);
		return (Stats) stats.toValueObject();
	}	

	public String[] getconnectionFactories() {
		// Lists the registered factories as strings, in the Hashtable's unspecified iteration
		// order.
		return JMXUtility.getAsStringArray(jcaConnectionFactoryTable.values());
	}
}
