/*
 * Keeps an ordered list of registered per-application archive loaders and a separate map of
 * connector loaders, all sitting on top of a RootClassLoader parent. It serves classes and
 * resources from the parent, its own URLs and these archive loaders. loadClass consults the
 * ordered list, while loadClassIsolated consults the connector map. register and remove keep the
 * list and a cached joined classpath in step under the loaderList lock. During graceful
 * redeployment, replaced loaders are parked in a rollback list so they can be swapped back or
 * discarded later. Removing a shared loader reloads every non-isolated web module through JMX so
 * they drop stale classes.
 */
package jeus.server.classloader;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.deployer.ModuleDeployer;
import jeus.ejb.JeusRemoteClassLoader;
import jeus.management.JMXManager;
import jeus.management.JMXUtility;
import jeus.management.j2ee.DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS;
import jeus.management.j2ee.WebModuleMBean;
import jeus.service.archive.ArchiveArrayClassLoader;
import jeus.util.CompoundEnumeration;
import jeus.util.JeusException;
import jeus.util.JeusRuntimeException;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import static jeus.util.message.JeusMessage_ClassLoader.*;
import jeus.util.properties.JeusEJBPropertyValues;

/**
 * Loads classes in this order:
 *
 *   1) classes already loaded by this loader or by a registered archive loader
 *   2) the parent
 *   3) this loader's own findClass()
 *   4) the registered archive loader that knows the class
 */
public class ApplicationRootClassLoader extends URLClassLoader implements DefinableClassLoader, JeusRemoteClassLoader {

    /**
     * The parent must be a RootClassLoader; any other type fails the cast, which is logged and
     * rethrown unchecked, so construction never completes with a foreign parent.
     */
    public ApplicationRootClassLoader(URL[] dummy, ClassLoader parentClassLoader) {
        super(dummy, parentClassLoader);
        try {
            parent = (RootClassLoader) parentClassLoader;
        } catch (Throwable th) {
            logger.log(_1_LEVEL, _1, th);
            throw new JeusRuntimeException(_1, th);
        }
    }

    /**
     * remove all loaders.
     */
    public void clear() {
        // Each loader is cleared before its list is emptied; the classpath cache is reset to ""
        // rather than null because the list is now known to be empty.
        synchronized (loaderList) {
            for (ArchiveArrayClassLoader loader : loaderList) {
                loader.clear();
            }
            loaderList.clear();
            classpathCache = "";
        }
        synchronized (connectorLoaderList) {
            for (ArchiveArrayClassLoader loader : connectorLoaderList.values()) {
                loader.clear();
            }
            connectorLoaderList.clear();
        }
    }

    @Override
    public Class loadClass(String name, boolean resolve) throws ClassNotFoundException {

        // Step 1a: a class this loader itself defined earlier is returned without touching the
        // parent, so the same Class object is always handed back.
        Class c = super.findLoadedClass(name);
        if (c != null) {
            if (resolve) {
                resolveClass(c);
            }

            return c;
        }

        ArchiveArrayClassLoader loader = null;
        ArchiveArrayClassLoader[] loaders;
        synchronized (loaderList) {
            // The list is copied under the lock so the scan below runs without holding it while
            // register or remove change the list.
            loaders = loaderList.toArray(new ArchiveArrayClassLoader[loaderList.size()]);
        }
        for (ArchiveArrayClassLoader thisLoader : loaders) {
            // A null entry means the loader does not know the name; a Class is an already loaded
            // copy; any other object marks a loader that owns the class but has not defined it
            // yet.
            Object ret = thisLoader.findLoadedClassFromTable(name);
            if (ret == null) {
                continue;
            }

            if (ret instanceof Class) {
                c = (Class) ret;
                if (resolve) {
                    resolveClass(c);
                }

                return c;
            } else {
                // Only the first owning loader is remembered, and it is used only if the parent
                // and this loader's own URLs both fail.
                loader = thisLoader;
                break;
            }
        }

        // Call the parent's loadClass method
        try {
            // Step 2: parent lookup without initialising the class, so parent copies always win
            // over archive copies of the same name.
            return Class.forName(name, false, parent);
        } catch (ClassNotFoundException e) {
            // call our own findClass.
            try {
                // Step 3: searches only this loader's own URL list; getURLs is overridden to
                // report none, but URLs added through addURL are still searched here.
                c = super.findClass(name);
                if (resolve) {
                    resolveClass(c);
                }
                return c;
            } catch (ClassNotFoundException eee) {
                // Step 4: for example, with loaders [A, B] where only B marks the name, the parent
                // and findClass both miss, so B defines the class without delegating further.
                if (loader != null) {
                    c = loader.loadClassWithoutDelegation(name);
                    if (c != null) {
                        if (resolve) {
                            resolveClass(c);
                        }
                        return c;
                    }
                }

                throw new ClassNotFoundException(name);
            }
        }
    }

    /**
     * Loads for isolated connector code: it ignores the shared loaderList entirely and falls back
     * only to the connector map after the parent and this loader's own URLs.
     */
    public Class loadClassIsolated(String name, boolean resolve) throws ClassNotFoundException {

        Class c = super.findLoadedClass(name);
        if (c != null) {
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }

        try {
            c = Class.forName(name, false, parent);
        } catch (ClassNotFoundException e) {
            // call our own findClass.
            try {
                c = super.findClass(name);
            } catch (ClassNotFoundException ee) {
                // With no connectors registered, the original exception from findClass is rethrown
                // unchanged.
                ArchiveArrayClassLoader[] loaders = connectorLoaderList.values().toArray(new ArchiveArrayClassLoader[connectorLoaderList.size()]);
                if (loaders.length == 0) {
                    throw ee;
                }

                for (ArchiveArrayClassLoader loader : loaders) {
                    // Unlike loadClass, every connector is tried in turn until one yields a class,
                    // whether from its table or by defining it.
                    Object ret = loader.findLoadedClassFromTable(name);
                    if (ret == null) {
                        continue;
                    }

                    if (ret instanceof Class) {
                        c = (Class) ret;
                    } else {
                        c = loader.loadClassWithoutDelegation(name);
                    }

                    if (c != null) {
                        break;
                    }
                }

                if (c == null) {
                    throw new ClassNotFoundException(name);
                }
            }
        }

        if (resolve) {
            resolveClass(c);
        }

        return c;
    }

    /**
     * untracking and remove a loader.
     */
    public void remove(String loaderName) throws JeusException {
        // Plain removal is the NONE case of graceful redeployment.
        remove(loaderName, GRACEFUL_REDEPLOYMENT_STATUS.NONE);
    }

    /**
     * for graceful re-deployment.
     */
    public void remove(String loaderName, GRACEFUL_REDEPLOYMENT_STATUS status) throws JeusException {

        ArchiveArrayClassLoader loader = null;
        boolean deleted = false;

        // All list changes, the cache invalidation and the clearing of the loader happen under one
        // lock, so a concurrent loadClass copy sees either the old or the new list.
        synchronized (loaderList) {

            ListIterator<ArchiveArrayClassLoader> iterator = loaderList.listIterator();

            outer:
            while (iterator.hasNext()) {
                loader = iterator.next();
                if (loader.getLoaderName().equals(loaderName)) {
                    // NONE drops the active loader; the cache is set to null so getClassPath
                    // rebuilds it on the next call.
                    if (status == GRACEFUL_REDEPLOYMENT_STATUS.NONE) {
                        loaderList.remove(loader);
                        classpathCache = null;
                        deleted = true;
                        break outer;
                    } else if (status == GRACEFUL_REDEPLOYMENT_STATUS.ROLLBACK_TO_OLD || status == GRACEFUL_REDEPLOYMENT_STATUS.REDEPLOY_PROGRESSING) {
                        ArchiveArrayClassLoader loaderToRollback = null;
                        ListIterator<ArchiveArrayClassLoader> loaderToRollbackIterator = loaderListToRollback.listIterator();
                        while (loaderToRollbackIterator.hasNext()) {
                            loaderToRollback = loaderToRollbackIterator.next();
                            if (loaderToRollback.getLoaderName().equals(loaderName)) {
                                iterator.set(loaderToRollback);
                                loaderListToRollback.remove(loaderToRollback);
                                break;
                            }
                        }
                        classpathCache = null;
                        deleted = true;
                        break outer;
                    } else if (status == GRACEFUL_REDEPLOYMENT_STATUS.OLD_UNDEPLOYMENT) {
                        ArchiveArrayClassLoader loaderToRollback = null;
                        ListIterator<ArchiveArrayClassLoader> loaderToRollbackIterator = loaderListToRollback.listIterator();
                        while (loaderToRollbackIterator.hasNext()) {
                            loaderToRollback = loaderToRollbackIterator.next();
                            if (loaderToRollback.getLoaderName().equals(loaderName)) {
                                loaderListToRollback.remove(loaderToRollback);
                                loader = loaderToRollback;
                                break outer;
                            }
                        }
                        break outer;
                    }
                }
            }

            // Nothing is cleared or logged when the name was not found; in the OLD_UNDEPLOYMENT
            // branch the name is checked again because the loop may end on an unrelated loader.
            if (deleted || (status == GRACEFUL_REDEPLOYMENT_STATUS.OLD_UNDEPLOYMENT && loader != null && loader.getLoaderName().equals(loaderName))) {
                loader.clear();
                logger.log(_2_LEVEL, _2, loaderName);
            } else {
                return;
            }
        }

        // The reload runs outside the lock and only for NONE, ROLLBACK_TO_OLD or
        // REDEPLOY_PROGRESSING removals, since those change the shared list; clearing a parked
        // loader does not reload.
        if (deleted) {
            reloadWebContainer();
        }
    }

    /**
     * register a loader.
     * throws JeusException
     */
    public void register(ArchiveArrayClassLoader newLoader) throws JeusException {
        register(newLoader, GRACEFUL_REDEPLOYMENT_STATUS.NONE);
    }

    /**
     * for graceful modification.
     * While REDEPLOY_PROGRESSING, an existing loader with the same name is replaced
     * and kept for rollback.
     */
    public void register(ArchiveArrayClassLoader newLoader, GRACEFUL_REDEPLOYMENT_STATUS status) throws JeusException {
        String newAppOrModuleName = newLoader.getLoaderName();

        // Isolated loaders are never added to the shared list but still receive a registration
        // counter below.
        if (!newLoader.isIsolated()) {
            synchronized (loaderList) {
                boolean registered = false;

                ListIterator<ArchiveArrayClassLoader> iterator = loaderList.listIterator();
                ArchiveArrayClassLoader loader;

                while (iterator.hasNext()) {
                    loader = iterator.next();
                    if (loader.getLoaderName().equals(newAppOrModuleName)) {
                        // During redeploy the new loader takes the old one's position, keeping
                        // lookup order, and the old one is parked for a later rollback or
                        // OLD_UNDEPLOYMENT.
                        if (status == GRACEFUL_REDEPLOYMENT_STATUS.REDEPLOY_PROGRESSING) {
                            iterator.set(newLoader);
                            loaderListToRollback.add(loader);
                            registered = true;
                        } else {
                            // Returning here also skips setLoaderInfo, so a duplicate registration
                            // never advances the name's counter.
                            return; // because it means that the application already exists. so it immediately returns.
                        }
                        break;
                    }
                }

                if (!registered) {
                    loaderList.add(newLoader);
                    // A null cache is left null so the next getClassPath rebuilds it; otherwise
                    // the new path is appended, matching list order since the loader went to the
                    // end.
                    if (classpathCache != null) {
                        classpathCache += newLoader.getClassPath();
                    }
                } else {
                    // An in-place replacement changes a middle segment, so appending cannot fix
                    // the cache and it is discarded instead.
                    classpathCache = null;
                }
            }

            logger.log(_3_LEVEL, _3, newAppOrModuleName);
        }

        setLoaderInfo(newLoader, newAppOrModuleName);
    }

    /**
     * Numbers registrations per name: the first loader for "app" gets 0, the next 1, then 2;
     * entries are never reset by remove or clear.
     */
    private void setLoaderInfo(ArchiveArrayClassLoader newMgr, String appName) {
        // get the incremental counter of the application name.
        synchronized (counterTable) {
            Integer count = counterTable.get(appName);
            int counter = 0;
            if (count == null) {
                counter = 0;
            } else {
                counter = count.intValue() + 1;
            }
            counterTable.put(appName, counter);
            newMgr.setCount(counter);
        }
    }

    /**
     * return the entire classpath.
     */
    @Override
    public String getClassPath() {
        // The rebuild concatenates each loader's classpath in list order; the volatile field lets
        // readers outside the lock see the latest value.
        if (classpathCache == null) {
            synchronized (loaderList) {
                StringBuilder buffer = new StringBuilder();
                for (ArchiveArrayClassLoader loader : loaderList) {
                    buffer.append(loader.getClassPath());
                }
                classpathCache = buffer.toString();
            }
        }

        return classpathCache;
    }

    /**
     * Only the first loader with that exact name counts; an unknown name is an unchecked error
     * rather than null.
     */
    public String getClassPath(String deployName) {
        Object[] loaders;
        synchronized (loaderList) {
            loaders = loaderList.toArray();
        }
        for (Object loader1 : loaders) {
            ArchiveArrayClassLoader loader = (ArchiveArrayClassLoader) loader1;
            if (loader.getLoaderName().equals(deployName))
                return loader.getClassPath();
        }

        throw new JeusRuntimeException("class loader[" + deployName + "] does not exist");
    }

    /**
     * A process-wide flag only set to true here; nothing in this class resets it.
     */
    private static boolean initialized = false;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitialized() {
        initialized = true;
    }

    @Override
    public void addURL(URL url) {
        super.addURL(url);
    }

    @Override
    public String getCodeBasePath(String name) {
        Object[] loaders;
        synchronized (loaderList) {
            loaders = loaderList.toArray();
        }
        for (Object loaderObj : loaders) {

            ArchiveArrayClassLoader loader = (ArchiveArrayClassLoader) loaderObj;
            // Returns the code base from the first loader, in registration order, that reports the
            // class name as included; null when none does.
            if (loader.isIncluded(name)) {
                return loader.getCodeBasePath(name);
            }
        }
        return null;
    }

    @Override
    public URL[] getURLs() {
        // Always reports an empty array, hiding this loader's URLs from callers that inspect
        // getURLs.
        return RootClassLoader.DUMMY_URL;
    }

    public AbstractArchive getCorrespondingArchive(String name) {
        Object[] loaders;
        synchronized (loaderList) {
            loaders = loaderList.toArray();
        }

        for (Object loaderObj : loaders) {
            ArchiveArrayClassLoader loader = (ArchiveArrayClassLoader) loaderObj;
            if (loader.isIncluded(name)) {
                return loader.getCorrespondingArchive(name);
            }
        }
        return null;
    }

    @Override
    public URL getResource(String name) {
        // Lookup order: the root loader's own URLs, skipping its engine container loader, then
        // this loader's URLs, then each registered loader in list order; the first hit wins.
        URL url = parent.getResourceFromSuper(name);
        if (url == null) {
            url = super.findResource(name);
        }

        if (url == null) {
            Object[] loaders;
            synchronized (loaderList) {
                loaders = loaderList.toArray();
            }

            for (Object loaderObj : loaders) {
                ArchiveArrayClassLoader loader = (ArchiveArrayClassLoader) loaderObj;
                url = loader.findResource(name);
                if (url != null) {
                    return url;
                }
            }
        } else {
            return url;
        }

        return url;
    }

    public URL getResourceFromSuper(String name) {
        URL url = parent.getResourceFromSuper(name);
        if (url == null) {
            url = super.findResource(name);
        }
        return url;
    }

    @Override
    public Enumeration findResources(String name) throws IOException {
        List<Enumeration> list = new ArrayList<Enumeration>();
        // Gathers matches from this loader's own URLs first, then from every registered loader
        // without their delegation; the parent is not searched here.
        list.add(super.findResources(name));
        {
            Object[] loaders;
            synchronized (loaderList) {
                loaders = loaderList.toArray();
            }
            for (Object loaderObj : loaders) {
                ArchiveArrayClassLoader loader = (ArchiveArrayClassLoader) loaderObj;
                list.add(loader.findResourcesWithoutDelegate(name));
            }
        }

        return new CompoundEnumeration(list.toArray(new Enumeration[list.size()]));
    }

    public static void reloadWebContainer() throws JeusException {
        reloadWebContainer(null);
    }

    public static void reloadWebContainer(List<ModuleDeployer> excludedWebModuleDeployers) throws JeusException {
        if (logger.isLoggable(_4_LEVEL))
            logger.log(_4_LEVEL, _4);

        List<ObjectName> excludeWebModuleObjectNames = new ArrayList<ObjectName>();
        if (excludedWebModuleDeployers != null) {
            for (ModuleDeployer webModule : excludedWebModuleDeployers) {
                excludeWebModuleObjectNames.add(webModule.getJ2EEDeployedObject().getObjectName());
            }
        }

        // A "*" entry in the no-reload list disables all reloads; other entries are matched
        // against each web module's "name" key.
        List app = JeusEJBPropertyValues.notReloadContextsList;
        if (app.contains("*")) {
            return;
        }
        try {
            MBeanServer mbs = JMXManager.getMbeanServer();
            Object[] infos = JMXUtility.getProxy(
                    mbs,
                    JMXUtility.queryWebModules(mbs),
                    WebModuleMBean.class, false);

            for (Object moduleInfo : infos) {
                WebModuleMBean webmod = (WebModuleMBean) moduleInfo;
                // Modules with isolated class loading do not use the shared loaders, so they keep
                // running unreloaded.
                if (webmod.isIsolatedClassloading()) {
                    continue;
                }
                if (app.contains(webmod.getObjectName().getKeyProperty("name"))) {
                    continue;
                }

                // Excluded deployers are compared by JMX object name; the first module whose
                // reload returns false aborts the loop with a JeusException.
                if (!excludeWebModuleObjectNames.contains(webmod.getObjectName())) {
                    if (!webmod.reload()) {
                        throw new JeusException(JeusMessageBundles.getMessage(_11, webmod.getContextName()));
                    }
                }
            }
        } catch (Throwable th) {
            // JeusExceptions pass through unchanged; anything else, including JMX errors, is
            // wrapped in a generic message.
            if (th instanceof JeusException)
                throw (JeusException) th;
            else
                throw new JeusException(JeusMessageBundles.getMessage(_5), th);
        }
    }

    private static final JeusLogger logger
            = (JeusLogger) JeusLogger.getLogger("jeus.classloader");

    private final RootClassLoader parent;

    /**
     * Registration order is lookup order for loadClass, resources and code base paths.
     */
    private final List<ArchiveArrayClassLoader> loaderList          // sequence is important!
            = new LinkedList<ArchiveArrayClassLoader>();
    /**
     * Holds loaders displaced by register during REDEPLOY_PROGRESSING until remove swaps them back
     * or discards them.
     */
    private final List<ArchiveArrayClassLoader> loaderListToRollback
            = new LinkedList<ArchiveArrayClassLoader>();
    /**
     * Joined classpath of all registered loaders; null means stale and to be rebuilt by
     * getClassPath.
     */
    private volatile String classpathCache = "";

    /* -----------------------------------------------
     * COUNTER-TABLE
     * -----------------------------------------------  */

    private final HashMap<String, Integer> counterTable = new HashMap<String, Integer>();

    /* ---------------------------------------------
     * XXX [Connector IsolatedClassLoader]
     * XXX defined for the isolated classloading !
     * ---------------------------------------------  */

    private final ConcurrentMap<String, ArchiveArrayClassLoader> connectorLoaderList
            = new ConcurrentHashMap<String, ArchiveArrayClassLoader>();

    /**
     * Put replaces any connector already registered under the same name.
     */
    public void registerConnector(String appName, ArchiveArrayClassLoader loader) {
        connectorLoaderList.put(appName, loader);
    }

    public void unregisterConnector(String appName) {
        connectorLoaderList.remove(appName);
    }

    /**
     * Defines the whole byte array as a class in this loader.
     */
    @Override
    public Class defineClass(String name, byte[] bytes) {
        return defineClass(name, bytes, 0, bytes.length);
    }
}
