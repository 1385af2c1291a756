/*
 * A class loader over an array of archives that either hands every lookup to an application root
 * loader (shared mode) or searches its own archives before or after its parent (isolated mode).
 * Construction registers the loader with the server root loader. For shared loaders, construction
 * also takes the single permit of a fair static semaphore, which loadAllClasses gives back in a
 * finally block, so shared loaders are built one at a time and each must reach loadAllClasses or
 * releaseLock. Extra archives added through addClassFTPArchive are searched first when mapping a
 * class to its archive, and they are closed on clear. Temporary copies share the parent and flags
 * but skip registration and locking.
 */
package jeus.service.archive;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.InputJarArchive;
import jeus.ejb.JeusRemoteClassLoader;
import jeus.management.j2ee.DeploymentContext;
import jeus.server.Server;
import jeus.server.classloader.ApplicationRootClassLoader;
import jeus.util.JeusCollections;
import jeus.util.JeusRuntimeException;
import jeus.util.message.JeusMessage_ClassLoader;
import jeus.util.message.JeusMessage_EJB;

public class ArchiveArrayClassLoader extends ArchiveClassLoader implements JeusRemoteClassLoader {
	/**
	 * One fair permit, so constructing a shared loader blocks until the previous shared loader has
	 * released it, and waiting threads proceed in arrival order.
	 */
	protected static final Semaphore semaphore = new Semaphore(1, true);

	protected ApplicationRootClassLoader applicationRootLoader;
	/**
	 * The constructors set exactly one of applicationRootLoader and parentLoader, chosen by the
	 * parent's type; a parent of any other type fails the cast with ClassCastException.
	 */
	protected ArchiveArrayClassLoader parentLoader;

	protected boolean isIsolated;

	protected String loaderName;
	/**
	 * Passed to getClassFtpUri when building a code base path.
	 */
	protected int count;

	private final Vector<AbstractArchive> classftpArchives = new Vector<>();

	/**
	 * Captured once at construction and shown by toString.
	 */
	private final String createdTime = new Date().toString();

	protected boolean findMyselfFirst;
	protected boolean findClassInSharedClassLoaders;

	public static ArchiveArrayClassLoader createClassLoader(String loaderName, AbstractArchive[] archives,
			ApplicationRootClassLoader parent, boolean isIsolated, DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS gracefulRedeploymentStatus) {
		// Both findMyselfFirst and findClassInSharedClassLoaders are false here, so isolated
		// loaders made by this factory ask the parent first and use loadClassIsolated on the root
		// loader.
		return new ArchiveArrayClassLoader(loaderName, archives, parent, isIsolated, false, false, gracefulRedeploymentStatus);
	}

	/**
	 * Creates a temporary loader; it is neither registered nor does it take the lock.
	 */
	private ArchiveArrayClassLoader(ClassLoader parentLoader) {
		super(parentLoader);
		if (parentLoader instanceof ApplicationRootClassLoader) {
			this.applicationRootLoader = (ApplicationRootClassLoader) parentLoader;
		} else {
			this.parentLoader = (ArchiveArrayClassLoader) parentLoader;
		}
	}

	protected ArchiveArrayClassLoader(String loaderName, AbstractArchive[] archives, ClassLoader parent,
			boolean isIsolated, boolean findMyselfFirst, boolean findClassInSharedClassLoaders,
			DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS gracefulRedeploymentStatus) {
		super(archives, parent);

		if (parent instanceof ApplicationRootClassLoader) {
			this.applicationRootLoader = (ApplicationRootClassLoader) parent;
		} else {
			this.parentLoader = (ArchiveArrayClassLoader) parent;
		}
		this.loaderName = loaderName;
		this.isIsolated = isIsolated;
		this.findMyselfFirst = findMyselfFirst;
		this.findClassInSharedClassLoaders = findClassInSharedClassLoaders;

		try {
			// Registration runs before the semaphore is taken, so a registration failure is
			// rethrown unchecked without holding the permit.
			Server.getRootClassLoader().register(this, gracefulRedeploymentStatus);
		} catch (Throwable throwable) {
			throw new JeusRuntimeException(throwable);
		}

		if (!isIsolated) {
			try {
				semaphore.acquire();
			} catch (InterruptedException e) {
				logger.log(JeusMessage_EJB.EJB_35_LEVEL, JeusMessage_EJB.EJB_35, e);
				// After an interrupt the permit is still acquired uninterruptibly, so a shared
				// loader always holds it when construction returns; the interrupt flag is then
				// restored for the caller.
				semaphore.acquireUninterruptibly();
				Thread.currentThread().interrupt();
			}
		}
	}

	public synchronized void clear() {
		if (closed) {
			return;
		}
		// Classes are released before the extra archives are closed and before the superclass
		// clears its own state; once closed is set, later calls return at the check above.
		ApplicationClassReleaser.releaseApplicationClasses(this);
		for (AbstractArchive classftpArchive : classftpArchives) {
			try {
				classftpArchive.close();
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "archive closed: " + classftpArchive.getArchiveUri());
				}
			} catch (IOException e) {
				logger.log(Level.FINEST, "could not close archive: " + classftpArchive.getArchiveUri(), e);
			}
		}
		super.clear();
	}

	public URL getResource(String name) {
		logIfClosed(name);

		if (isIsolated) {
			// Isolated lookup order follows findMyselfFirst: own archives then parent, or parent
			// then own archives, with null meaning not found at either step.
			URL url;
			if (findMyselfFirst) {
				url = findResource(name);
				if (url == null) {
					url = getResourceFromParent(name);
				}

			} else {
				url = getResourceFromParent(name);
				if (url == null) {
					url = findResource(name);
				}
			}
			return url;
		}
		// A shared loader never searches its own archives here; the root loader answers.
		return applicationRootLoader.getResource(name);
	}

	private URL getResourceFromParent(String name) {
		URL url;
		if (applicationRootLoader != null) {
			url = applicationRootLoader.getResourceFromSuper(name);
		} else {
			if (parentLoader != null) {
				url = parentLoader.getResource(name);
			} else {
				// With no parent of either kind, the system class loader is used.
				url = ClassLoader.getSystemResource(name);
			}
		}
		return url;
	}

	/**
	 * Loads the class with the given name. An isolated loader searches its own
	 * archives before or after its parent, depending on
	 * <tt>findMyselfFirst</tt>; a shared loader delegates to the application
	 * root loader.
	 * 
	 * @param className
	 *            The binary name of the class
	 * 
	 * @return The resulting <tt>Class</tt> object
	 * 
	 * @exception ClassNotFoundException
	 *                If the class could not be found
	 */
	public Class loadClass(String className, boolean resolve) throws ClassNotFoundException {
		logIfClosed(className);
		Class classObj;
		// Only a Class entry in the table counts as already loaded; any other value falls through
		// to a fresh lookup.
		Object obj = findLoadedClassFromTable(className);
		if (obj instanceof Class) {
			classObj = (Class) obj;

		} else if (isIsolated) {
			if (findMyselfFirst) {
				// A null result means the class is not in this loader's archives; if the parent
				// then also fails, its ClassNotFoundException reaches the caller.
				classObj = loadClassWithoutDelegation(className);
				if (classObj == null) {
					classObj = loadClassFromParent(className);
				}

			} else {
				try {
					classObj = loadClassFromParent(className);
				} catch (ClassNotFoundException ex) {
					// The parent's failure is kept as the cause when this loader's archives also
					// lack the class.
					classObj = loadClassWithoutDelegation(className);
					if (classObj == null) {
						throw new ClassNotFoundException(className, ex);
					}
				}
			}
		} else {
			classObj = applicationRootLoader.loadClass(className, false);
		}
		if (resolve) {
			resolveClass(classObj);
		}
		return classObj;
	}

	private Class loadClassFromParent(String className) throws ClassNotFoundException {
		Class classObj;
		if (applicationRootLoader != null) {
			// findClassInSharedClassLoaders chooses between the root loader's general loadClass
			// and its isolated variant.
			if (findClassInSharedClassLoaders) {
				classObj = applicationRootLoader.loadClass(className, false);
			} else {
				classObj = applicationRootLoader.loadClassIsolated(className, false);
			}
		} else {
			assert parentLoader != null;
			classObj = parentLoader.loadClass(className, false);
		}
		return classObj;
	}

	public String getCodeBasePath(String className) {
		AbstractArchive archive = getCorrespondingArchive(className);
		String archivePath = archive.getClassFtpUri(count);
		// The separator is normalized, so on Windows "lib\a.jar" becomes "lib/a.jar".
		return archivePath.replace(File.separatorChar, '/');
	}

	/**
	 * Get InputJar that contains given <code>className</code>
	 * 
	 * @param className
	 *            The given class name
	 * @return inputjararchive
	 */
	public AbstractArchive getCorrespondingArchive(String className) {
		checkIllegalState();
		String entryName = getEntryName(className);

		for (AbstractArchive classftpArchive : classftpArchives) {
			try {
				// An archive that throws IOException is skipped and the search continues with the
				// next one.
				if (classftpArchive.contains(entryName)) {
					return classftpArchive;
				}
			} catch (IOException e) {
			}
		}
		return super.getCorrespondingArchive(className);
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void loadAllClasses() throws ClassNotFoundException {
		try {
			super.loadAllClasses();
		} finally {
			// The permit is released even when loading fails, so the next shared loader is not
			// blocked forever.
			releaseLock();
		}

	}

	public Enumeration<URL> findResources(String name) throws IOException {
		if (isIsolated) {
			return findResourcesWithoutDelegate(name);
		}
		// A shared loader reports no resources of its own here.
		return JeusCollections.dummyEnumeration;
	}

	public void releaseLock() {
		if (!isIsolated) {
			// Isolated loaders never took the permit, so they release nothing.
			semaphore.release();
		}
	}

	public boolean isIsolated() {
		return isIsolated;
	}

	public String getLoaderName() {
		return loaderName;
	}

	public void addClassFTPArchive(InputJarArchive classFtpJar) {
		classftpArchives.add(classFtpJar);
	}

	/**
	 * Creates a new temporary ClassLoader with the settings of this loader.
	 * 
	 * @return new temporary ClassLoader
	 */
	public ClassLoader getNewTempClassLoader() {
		checkIllegalState();
		ArchiveArrayClassLoader loader;
		if (applicationRootLoader != null) {
			// The private constructor neither registers nor locks, so temporary loaders never hold
			// the semaphore.
			loader = new ArchiveArrayClassLoader(applicationRootLoader);
		} else {
			loader = new ArchiveArrayClassLoader(parentLoader);
		}
		return initNewTempClassLoader(loader);
	}

	protected ArchiveClassLoader initNewTempClassLoader(ArchiveClassLoader _loader) {
		ArchiveArrayClassLoader loader = (ArchiveArrayClassLoader) _loader;
		loader.isIsolated = this.isIsolated;
		loader.loaderName = this.loaderName;
		loader.count = this.count;
		loader.findMyselfFirst = this.findMyselfFirst;
		loader.findClassInSharedClassLoaders = this.findClassInSharedClassLoaders;
		// The flags are copied before the superclass copies its own state.
		return super.initNewTempClassLoader(loader);
	}

	protected void logIfClosed(String resourceName) {
		// The throwable is created only so the log records the stack of whoever used the loader
		// after it was closed.
		if (closed && logger.isLoggable(JeusMessage_ClassLoader._7_LEVEL)) {
			logger.log(JeusMessage_ClassLoader._7_LEVEL, JeusMessage_ClassLoader._7, new Object[] {
					toString(),
					closedTime,
					Thread.currentThread().toString(),
					Thread.currentThread().getContextClassLoader().toString(),
					resourceName
			}, new Throwable("trace exception"));
		}
	}

	private volatile String loaderInfoString;

	@Override
	public final String toString() {
		// Built lazily. Concurrent first calls may both build it, but they produce the same text,
		// e.g. "ArchiveArrayClassLoader[name/shared/created time/@hash]".
		if (loaderInfoString == null) {
			this.loaderInfoString = this.getClass().getSimpleName() + '[' + loaderName + '/'
					+ (isIsolated ? "isolated" : "shared") + '/' + createdTime + "/@" + hashCode() + ']';
		}
		return loaderInfoString;
	}

	public String getGatheredClassPath() {
		StringBuilder builder = new StringBuilder(128);
		// The walk climbs through ArchiveArrayClassLoader ancestors and stops at the first parent
		// of another type, such as the root loader.
		for (ClassLoader loader = parentLoader; loader != null && loader instanceof ArchiveArrayClassLoader; loader = ((ArchiveArrayClassLoader) loader)
				.getParent()) {
			ArchiveArrayClassLoader archiveLoader = ((ArchiveArrayClassLoader) loader);
			if (findMyselfFirst) {
				builder.append(archiveLoader.getClassPath());
			} else {
				builder.insert(0, archiveLoader.getClassPath());
			}
		}

		// The order mirrors the search order, with no separators added. For this → P → G,
		// child-first gives this, P, G, while parent-first inserts each ancestor at the front,
		// giving G, P, this.
		if (findMyselfFirst) {
			builder.insert(0, this.getClassPath());
		} else {
			builder.append(this.getClassPath());
		}

		return builder.toString();
	}
}
