/*
 * Wraps one persistence-unit entry of a parsed persistence.xml as the PersistenceUnitInfo that a
 * JPA provider builds a container entity manager factory from. The constructor gathers the
 * properties, picks the provider and creates the factory at once; the provider then reads the unit
 * through the getters below. At run time associatePersistenceContextWithTx stores an entity
 * manager under the active transaction in txContexts, getTxAssociatedPersistenceContext reads it
 * back, and a transaction synchronization removes it on completion. close shuts the factory.
 */
package jeus.persistence.container;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceContextType;
import javax.persistence.SharedCacheMode;
import javax.persistence.ValidationMode;
import javax.persistence.spi.ClassTransformer;
import javax.persistence.spi.PersistenceProvider;
import javax.persistence.spi.PersistenceProviderResolverHolder;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.PersistenceUnitTransactionType;
import javax.sql.DataSource;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

import jeus.management.j2ee.DeploymentException;
import jeus.transaction.TxHelper;
import jeus.xml.binding.j2ee.Persistence;

/**
 * One persistence unit, handed on to the JPA provider it names (or the first one the provider
 * resolver finds) as a container-managed unit, and the persistence contexts the server's
 * transactions hold of it: one entity manager per transaction, closed when the transaction ends
 * unless it is the extended context of a stateful bean.
 */
public class PersistenceUnit implements PersistenceUnitInfo {
	private final Persistence.PersistenceUnit unit;
	private final String schemaVersion;
	private final File rootFile;
	private final ClassLoader loader;
	/**
	 * This one object is handed to the provider at creation and also returned by getProperties, so
	 * both see the same entries.
	 */
	private final Properties properties = new Properties();
	private final EntityManagerFactory entityManagerFactory;
	/**
	 * Holds an entry only while its transaction runs: the synchronization registered in
	 * associatePersistenceContextWithTx removes it on completion.
	 */
	private final Map<Transaction, EntityManager> txContexts = new ConcurrentHashMap<Transaction, EntityManager>();

	PersistenceUnit(Persistence.PersistenceUnit unit, String schemaVersion, File rootFile, ClassLoader loader)
			throws DeploymentException {
		this.unit = unit;
		this.schemaVersion = schemaVersion;
		this.rootFile = rootFile;
		this.loader = loader;
		// EclipseLink finds the server's transaction manager through this platform; a unit may name another
		properties.setProperty("eclipselink.target-server", JeusServerPlatform.class.getName());
		// A unit without a properties element gets only the target-server setting.
		if (unit.getProperties() != null) {
			for (Persistence.PersistenceUnit.Properties.Property p : unit.getProperties().getProperty()) {
				properties.setProperty(p.getName(), p.getValue());
			}
		}
		try {
			PersistenceProvider provider;
			if (unit.getProvider() != null) {
				// The named class is loaded and initialized through the application's loader; the
				// name is trimmed because descriptor text may carry whitespace around it. Any
				// failure here is wrapped at the generic catch below.
				provider = (PersistenceProvider) Class.forName(unit.getProvider().trim(), true, loader).newInstance();
			} else {
				List<PersistenceProvider> providers = PersistenceProviderResolverHolder.getPersistenceProviderResolver().getPersistenceProviders();
				if (providers.isEmpty()) {
					throw new DeploymentException("No JPA provider is available for the persistence unit " + unit.getName() + ".");
				}
				// With no provider named, the first one the resolver returns is used, so the
				// resolver's order decides.
				provider = providers.get(0);
			}
			// Passing this makes the provider call back the PersistenceUnitInfo getters of this
			// class while building the factory.
			entityManagerFactory = provider.createContainerEntityManagerFactory(this, properties);
		} catch (DeploymentException e) {
			// Rethrown as is so the no-provider message is not wrapped into the generic load
			// failure.
			throw e;
		} catch (Exception e) {
			throw new DeploymentException("The persistence unit " + unit.getName() + " cannot be loaded.", e);
		}
	}

	public EntityManagerFactory getEntityManagerFactory() {
		return entityManagerFactory;
	}

	public EntityManager createEntityManager(Map properties) {
		// A null map selects the no-argument overload instead of passing null to the factory.
		return properties == null ? entityManagerFactory.createEntityManager() : entityManagerFactory.createEntityManager(properties);
	}

	private static Transaction currentTransaction() {
		Transaction tx = TxHelper.getTransactionManager().getTransaction();
		try {
			// Only an ACTIVE transaction counts; one marked for rollback or already completing
			// yields null, so no context is found or stored for it. A failing status query also
			// yields null.
			return tx != null && tx.getStatus() == Status.STATUS_ACTIVE ? tx : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The persistence context the current transaction holds of this unit, or null.
	 */
	public EntityManager getTxAssociatedPersistenceContext() {
		Transaction tx = currentTransaction();
		// The lookup relies on the manager returning the same Transaction object that was used as
		// the key when storing.
		return tx == null ? null : txContexts.get(tx);
	}

	/**
	 * Lets the current transaction hold the entity manager until it completes; a
	 * transaction-scoped one is closed then. Without an active transaction nothing is held.
	 */
	public void associatePersistenceContextWithTx(final EntityManager em, final PersistenceContextType type) {
		final Transaction tx = currentTransaction();
		if (tx == null) {
			return;
		}
		try {
			// The synchronization is registered before the map entry is added, so if registration
			// fails nothing is left in txContexts without a way to be removed.
			tx.registerSynchronization(new Synchronization() {
				public void beforeCompletion() {
				}

				public void afterCompletion(int status) {
					// Removed whatever the outcome status is, committed or rolled back.
					txContexts.remove(tx);
					// An extended context stays open because it outlives the transaction with its
					// stateful bean.
					if (type == PersistenceContextType.TRANSACTION) {
						em.close();
					}
				}
			});
		} catch (Exception e) {
			throw new IllegalStateException("The transaction cannot hold the persistence context of " + unit.getName() + ".", e);
		}
		// Binds the entity manager to the JTA transaction so its changes are flushed at commit.
		em.joinTransaction();
		txContexts.put(tx, em);
	}

	void close() {
		// The open check lets close be called more than once without error.
		if (entityManagerFactory.isOpen()) {
			entityManagerFactory.close();
		}
	}

	// PersistenceUnitInfo -----------------------------------------------------------------------

	public String getPersistenceUnitName() {
		return unit.getName();
	}

	public String getPersistenceProviderClassName() {
		return unit.getProvider();
	}

	public PersistenceUnitTransactionType getTransactionType() {
		// No transaction type in the descriptor means JTA; otherwise its value string, such as
		// RESOURCE_LOCAL, is mapped onto the enum constant of the same name.
		return unit.getTransactionType() == null ? PersistenceUnitTransactionType.JTA
				: PersistenceUnitTransactionType.valueOf(unit.getTransactionType().value());
	}

	private static DataSource lookup(String name) {
		try {
			// A unit that names no data source gets null; a name that cannot be found is an error
			// rather than null.
			return name == null ? null : (DataSource) new InitialContext().lookup(name.trim());
		} catch (NamingException e) {
			throw new IllegalStateException("The data source " + name + " is not found.", e);
		}
	}

	public DataSource getJtaDataSource() {
		return lookup(unit.getJtaDataSource());
	}

	public DataSource getNonJtaDataSource() {
		return lookup(unit.getNonJtaDataSource());
	}

	public List<String> getMappingFileNames() {
		return unit.getMappingFile();
	}

	public List<URL> getJarFileUrls() {
		List<URL> urls = new ArrayList<URL>();
		for (String jar : unit.getJarFile()) {
			try {
				// Jar-file entries resolve against the directory that holds the root: a root of
				// /apps/app/ejb.jar with entry lib/x.jar gives /apps/app/lib/x.jar.
				urls.add(new File(rootFile.getParentFile(), jar).toURI().toURL());
			} catch (MalformedURLException e) {
				throw new IllegalStateException(e);
			}
		}
		return urls;
	}

	public URL getPersistenceUnitRootUrl() {
		try {
			return rootFile.toURI().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	public List<String> getManagedClassNames() {
		return unit.getClazz();
	}

	public boolean excludeUnlistedClasses() {
		// The descriptor value is a Boolean that may be absent; absent counts as false, and the
		// null check comes first so unboxing cannot fail.
		return unit.isExcludeUnlistedClasses() != null && unit.isExcludeUnlistedClasses();
	}

	public SharedCacheMode getSharedCacheMode() {
		// Absent means UNSPECIFIED, leaving the choice to the provider.
		return unit.getSharedCacheMode() == null ? SharedCacheMode.UNSPECIFIED : SharedCacheMode.valueOf(unit.getSharedCacheMode().value());
	}

	public ValidationMode getValidationMode() {
		// Absent means AUTO.
		return unit.getValidationMode() == null ? ValidationMode.AUTO : ValidationMode.valueOf(unit.getValidationMode().value());
	}

	public Properties getProperties() {
		return properties;
	}

	public String getPersistenceXMLSchemaVersion() {
		return schemaVersion;
	}

	public ClassLoader getClassLoader() {
		return loader;
	}

	public void addTransformer(ClassTransformer transformer) {
		// With any other loader the transformer is dropped, so classes are loaded without the
		// provider's enhancement.
		if (loader instanceof TransformableClassLoader) {
			((TransformableClassLoader) loader).addTransformer(transformer);
		}
	}

	public ClassLoader getNewTempClassLoader() {
		// Without a transformable loader the application's own loader stands in for the temporary
		// one.
		return loader instanceof TransformableClassLoader ? ((TransformableClassLoader) loader).getNewTempClassLoader() : loader;
	}
}
