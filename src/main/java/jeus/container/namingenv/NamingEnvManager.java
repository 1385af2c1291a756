/*
 * Binds the entries of a component's naming environment into JNDI through BindingLogicalNamespace,
 * unbinds them again, injects looked-up values into instances and runs their PostConstruct and
 * PreDestroy callbacks along the class hierarchy. The naming environment is either set directly or
 * taken from the application manager, and setEnvRoot must be called before any binding. Binding,
 * unbinding and injection each run between SecurityCommonService.loginCodeSubject and logout, with
 * logout in a finally block. isEnvRootUsed is set once an object has been found for binding and
 * later decides whether unbindAllEntries does anything; unbinding also clears the environment.
 */
package jeus.container.namingenv;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.InitialContext;
import javax.naming.LinkRef;
import javax.naming.NamingException;

import jeus.jndi.jns.delegate.BindingLogicalNamespace;
import jeus.security.base.SecurityCommonService;
import jeus.util.ClassUtil;
import jeus.util.JeusProperties;
import jeus.util.ReflectionUtils;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_JndiENC;

/**
 * The bind and unbind calls all pass the same jndiContextEnv table, so the environment chosen at
 * construction applies to every operation of one manager.
 */
public class NamingEnvManager {
    /**
     * logger
     */
    public static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.jndi.enc");

    /**
     * Only setEnvRoot assigns this, and it rejects null and blank values. bindEntries refuses to
     * run while it is null, although the names actually bound come from each entry's getBindName.
     */
    protected String envRoot;

    // whether any entry has been bound by this manager
    protected boolean isEnvRootUsed;

    /**
     * Before each entry's boundable check, bindEntries copies this flag onto the entry, so it can
     * change which entries are bound.
     */
    protected boolean definedApplication = false;

    /**
     * level1 : component
     * level2 : component -> module (Optional)
     * level3 : component -> module -> application (Optional)
     */
    protected NamingEnvironment namingEnvironment;


    /**
     * Application naming environment for environment reference injection
     */
    private ApplicationNamingEnvManager appNamingEnvManager;


    /**
     * JNDI context environment (Hashtable) for binding object
     */
    private final Hashtable jndiContextEnv;

    /**
     * Starts with an empty JNDI environment table.
     */
    public NamingEnvManager() {
        jndiContextEnv = new Hashtable();
    }

    public NamingEnvManager(Hashtable env) {
        // A null argument becomes an empty table, so jndiContextEnv is never null for the bind,
        // rebind and unbind calls.
        if (env == null)
            env = new Hashtable();

        jndiContextEnv = env;
    }

    /**
     * Returns null when no environment is set; resolveInjectionsInternal treats a null result as
     * "no entry" and falls back to a direct lookup.
     */
    public EnvRef getEntry(String name) {
        if (namingEnvironment == null) {
            return null;
        }
        else {
            return namingEnvironment.getEntry(name);
        }
    }

    /**
     * Returns null, not an empty collection, when no environment is set, so callers check
     * namingEnvironment first.
     */
    public Collection<EnvRef> entries() {
        if (namingEnvironment == null) {
            return null;
        }
        else {
            return namingEnvironment.entries();
        }
    }

    public String getEnvRoot() {
        return envRoot;
    }

    public void setEnvRoot(String envRoot) {
        // The trim means a value of only spaces is rejected as well, e.g. "  " throws
        // IllegalArgumentException.
        if (envRoot != null && envRoot.trim().length() != 0) {
            this.envRoot = envRoot;
        }
        else {
            String errmsg = "Internal Error: argument should not be null or empty string";
            throw new IllegalArgumentException(errmsg);
        }
    }

    public boolean isDefinedApplication() {
        return definedApplication;
    }

    public void setDefinedApplication(boolean definedApplication) {
        this.definedApplication = definedApplication;
    }

    public NamingEnvironment getNamingEnvironment() {
        return namingEnvironment;
    }

    /**
     * A call made before setAppNamingEnvManager keeps this environment, because that method only
     * fills namingEnvironment when it is still null.
     */
    public void setNamingEnvironment(NamingEnvironment namingEnvironment) {
        this.namingEnvironment = namingEnvironment;
    }

    /**
     * Sets the application naming environment manager.
     *
     * @param appNamingEnvManager ApplicationNamingEnvManager
     */
    public void setAppNamingEnvManager(ApplicationNamingEnvManager appNamingEnvManager) {
        this.appNamingEnvManager = appNamingEnvManager;

        // if no naming environment is set, use the application naming environment
        if (namingEnvironment == null) {
            // Only applies when no environment has been set yet, so the call order between the two
            // setters decides which environment is used.
            namingEnvironment = appNamingEnvManager.getAppNamingEnvironment();
        }
    }

    /**
     * Binds all entries defined in this container environment to the jndi machine.
     *
     * @param envContext environment context
     * @throws NamingException
     */
    public void bindAllEntries(EnvironmentContext envContext)
            throws NamingException, EnvironmentException {
        if (namingEnvironment == null) {
            // With no environment there is nothing to bind, and isEnvRootUsed stays false, so a
            // later unbindAllEntries does nothing.
            return;
        }

        if (logger.isLoggable(JeusMessage_JndiENC._1_LEVEL)) {
            logger.log(JeusMessage_JndiENC._1_LEVEL, JeusMessage_JndiENC._1, envRoot);
        }

        // false selects bind rather than rebind for the initial pass.
        bindEntries(entries(), envContext, false);
    }

    /*
     * Rebinds the entries declared by the given class and its superclasses.
     */
    public void rebindClassEntries(Class cls, EnvironmentContext envContext)
            throws NamingException, EnvironmentException {
        if (namingEnvironment == null) {
            return;
        }

        if (logger.isLoggable(JeusMessage_JndiENC._7_LEVEL)) {
            logger.log(JeusMessage_JndiENC._7_LEVEL, JeusMessage_JndiENC._7, new Object[]{envRoot, cls.getName()});
        }

        // Entries are gathered from every class ClassUtil returns for cls up to Object, so entries
        // declared on superclasses are rebound too.
        Class[] classes = ClassUtil.getAllSuperClasses(cls, Object.class);
        Collection<EnvRef> entries = new ArrayList<EnvRef>();
        for (Class c : classes) {
            ClassEnvInfo clsInfo = namingEnvironment.getClassEnvInfo(c);
            if (clsInfo != null) {
                entries.addAll(clsInfo.entries());
            }
        }
        // When no class in the hierarchy has entries, bindEntries is not called, so no login and
        // no envRoot check happen.
        if (entries.size() > 0) {
            bindEntries(entries, envContext, true);
        }
    }

    private void bindEntries(Collection<EnvRef> entries, EnvironmentContext envContext, boolean rebind)
            throws NamingException, EnvironmentException {
        if (envRoot == null) {
            // This check runs before the empty-collection return, so a missing root fails even
            // when there is nothing to bind.
            throw new RuntimeException("Internal Error: envRoot is not set before binding");
        }

        if (entries.size() == 0) {
            if (logger.isLoggable(JeusMessage_JndiENC._2_LEVEL)) {
                logger.log(JeusMessage_JndiENC._2_LEVEL, JeusMessage_JndiENC._2);
            }
            // Returning here skips the login/logout pair entirely.
            return;
        }

        try {
            // The login sits outside the try below, so if it fails no logout is attempted.
            SecurityCommonService.loginCodeSubject();
        } catch (Exception ex) {
            throw new RuntimeException("System exception", ex);
        }

        try {
            // bind all entries
            for (EnvRef entry : entries) {
                // Reset for each entry; a non-null value here means a LinkRef was already built
                // from the lookup name.
                Object obj = null;

                //1. honor the container environment !!!
                entry.setDefinedApplication(definedApplication);

                // 2. check if it is boundable
                if (!entry.isBoundable())
                    continue;

                // 3. create binding name and object
                String entryName = entry.getName();
                String lookupName = entry.getLookupName();

                // the variable --- name --- is binding target, not binding source
                String bindName; // relative name to the root

                // with a lookup name, bind a link to the looked-up object
                if (lookupName != null && lookupName.equals("") == false) {
                    // An entry with a lookup name but no name of its own is skipped without
                    // binding and without being marked non-injectable.
                    if (entryName == null || entryName.equals("")) {
                        continue;
                    } else {
                        bindName = entry.getBindName(); // relative name
                        // The link points at the entry's JNDI export name, and the entry's own
                        // getBindingObject is then never asked for an object.
                        obj = new LinkRef(entry.getJndiExportName());
                    }
                } else {
                    bindName = entry.getBindName();
                }

                // 4. bind binding object to JNDI
                try {
                    // get the binding object with environment context
                    if (obj == null) {
                        obj = entry.getBindingObject(envContext);
                    }

                    // if binding object is null, bind parent object if there is.
                    NamingEnvironment parentNamingEnvironment = namingEnvironment.getParentNamingEnvironment();
                    // Walks up the parent environments until a binding object is found. For
                    // example, if the component entry yields null and the module has an entry with
                    // the same bind name that yields an object, the module's object is bound; if
                    // the module's entry also yields null, the application level is tried next.
                    while (parentNamingEnvironment != null && obj == null) {
                        EnvRef parentEntry = parentNamingEnvironment.getEntry(entry.getBindName());
                        if (parentEntry == null) {
                            parentNamingEnvironment = parentNamingEnvironment.getParentNamingEnvironment();
                        } else {
                            obj = parentEntry.getBindingObject(envContext);
                            if (obj == null) {
                                parentNamingEnvironment = parentNamingEnvironment.getParentNamingEnvironment();
                            } else {
                                break;
                            }
                        }
                    }

                    // When no level supplies an object, the entry is marked non-injectable, so
                    // resolveInjectionsInternal skips it later instead of trying to fetch a value
                    // that was never bound.
                    if (obj == null) {
                        // nothing to do with this entry
                        entry.setInjectable(false);
                        continue;
                    }
                    // Set before the bind call, so even if the bind throws, unbindAllEntries will
                    // still try to unbind.
                    isEnvRootUsed = true;

                    // bind it to JNDI
                    if (rebind) {
                        // Rebinding is used for the class-entry pass, where names may already have
                        // been bound.
                        BindingLogicalNamespace.rebind(bindName, obj, jndiContextEnv);
                    } else {
                        BindingLogicalNamespace.bind(bindName, obj, jndiContextEnv);
                    }

                    // Only used for the log message: for a link it logs the target name instead of
                    // the LinkRef object.
                    Object linkName;
                    if (obj instanceof LinkRef) {
                        linkName = ((LinkRef) obj).getLinkName();
                    }
                    else {
                        linkName = obj;
                    }

                    if (logger.isLoggable(JeusMessage_JndiENC._3_LEVEL)) {
                        logger.log(JeusMessage_JndiENC._3_LEVEL, JeusMessage_JndiENC._3, new Object[]{bindName, linkName});
                    }
                } catch (Exception ex) {
                    // failures are only logged when CTS is enabled
                    if (JeusProperties.CTS_ENABLED) {
                        // In CTS mode a failed entry is only logged and the loop moves on;
                        // otherwise the first failure ends the loop and the remaining entries stay
                        // unbound, while logout still runs in the finally block.
                        logger.log(JeusMessage_JndiENC._15_LEVEL, JeusMessage_JndiENC._15, bindName + "(ignored because this may be CTS bug)", ex);
                        continue; // ignore it
                    }

                    // EnvironmentException from getBindingObject is rethrown as is; any other
                    // failure is wrapped with a message naming bindName.
                    if (ex instanceof EnvironmentException) {
                        throw (EnvironmentException) ex;
                    } else {
                        throw new EnvironmentException(
                                JeusMessageBundles.getMessage(JeusMessage_JndiENC._15, bindName), ex);
                    }
                }
            }
        } finally {
            try {
                // Logout errors are swallowed so they cannot replace an exception thrown by the
                // binding loop.
                SecurityCommonService.logout();
            } catch (Exception ignore) {
            }// keep on.
        }

        // Only reached when every entry was handled without an exception escaping.
        if (logger.isLoggable(JeusMessage_JndiENC._4_LEVEL)) {
            logger.log(JeusMessage_JndiENC._4_LEVEL, JeusMessage_JndiENC._4);
        }
    }

    /**
     * Unbinds all entries which have been binded in this container environment.
     *
     * @throws NamingException
     */
    public void unbindAllEntries()
            throws NamingException {
        // Does nothing unless some binding object was found while binding, which also guarantees
        // that namingEnvironment was set at that time.
        if (isEnvRootUsed) {
            try {
                // A login failure is thrown before the try, so in that case the environment is not
                // cleared.
                SecurityCommonService.loginCodeSubject();
            } catch (Exception ex) {
                throw new RuntimeException("System exception", ex);
            }

            try {
                Collection<EnvRef> entries = entries();
                for (EnvRef envRef : entries) {
                    // Unbinds by bind name for every entry, including ones that were skipped
                    // during binding. If an unbind throws, the loop stops, but the finally block
                    // still clears the environment.
                    BindingLogicalNamespace.unbind(envRef.getBindName(), jndiContextEnv);
                }
            } finally {
                // Clearing runs even after a failed unbind, so later getEntry and entries calls
                // see the emptied environment.
                namingEnvironment.clear();

                try {
                    SecurityCommonService.logout();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*
     * Resolves annotation injections by using the application naming environment
     */
    public void resolveInjections(Class cls, Object instance)
            throws InjectionException {
        // A null exclusion list means no injection is skipped.
        resolveInjections(cls, instance, null);
    }

    /*
     * Resolves annotation injections by using the application naming environment
     */
    public void resolveInjections(Class cls, Object instance, Collection<String> excludedTypes)
            throws InjectionException {
        assert cls != null;

        // Without an environment the instance is left untouched, and no login happens.
        if (namingEnvironment == null) {
            return;
        }

        InitialContext ctx = null;

        try {
            SecurityCommonService.loginCodeSubject();
        } catch (Exception ex) {
            throw new InjectionException("failed to login", ex);
        }

        try {
            // The InitialContext uses the default JNDI environment, not jndiContextEnv.
            ctx = new InitialContext();
            resolveInjectionsInternal(ctx, cls, instance, excludedTypes);
        } catch (NamingException e) {
            // Only naming errors are wrapped here; an InjectionException from
            // resolveInjectionsInternal propagates unchanged, after the finally block has run.
            throw new InjectionException("failed to create InitialContext", e);
        } finally {
            try {
                SecurityCommonService.logout();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The context is closed after logout, and close failures are ignored.
            try {
                if (ctx != null) {
                    ctx.close();
                }
            } catch (NamingException ignore) {
            }
        }
    }

    /**
     * The recursion reaches the topmost superclass below Object first, so for C extends B extends
     * A the callbacks run in the order A, B, C.
     */
    public void invokePostConstructCallbacks(Class cls, Object instance)
            throws Throwable {
        if (namingEnvironment == null) {
            return;
        }

        Class superClass = cls.getSuperclass();
        if (superClass != Object.class) {
            invokePostConstructCallbacks(superClass, instance);
        }

        // Each class supplies at most one PostConstruct method, taken from its own ClassEnvInfo.
        ClassEnvInfo classInjectionInfo = namingEnvironment.getClassEnvInfo(cls);
        if (classInjectionInfo != null) {
            Method method = classInjectionInfo.getPostConstructMethod();
            if (method != null) {
                invokeCallbackMethod(method, instance);
            }
        }
    }

    /**
     * Uses the same superclass-first order as PostConstruct, so a base class PreDestroy runs
     * before the subclass one.
     */
    public void invokePreDestroyCallbacks(Class cls, Object instance)
            throws Throwable {
        if (namingEnvironment == null) {
            return;
        }

        Class superClass = cls.getSuperclass();
        if (superClass != Object.class) {
            invokePreDestroyCallbacks(superClass, instance);
        }

        ClassEnvInfo classInjectionInfo = namingEnvironment.getClassEnvInfo(cls);
        if (classInjectionInfo != null) {
            Method method = classInjectionInfo.getPreDestroyMethod();
            if (method != null) {
                invokeCallbackMethod(method, instance);
            }
        }
    }

    /*
     * Resolve the annotation injections by using the application naming environment
     */
    private void resolveInjectionsInternal(InitialContext context, Class cls, Object instance, Collection<String> excludedTypes)
            throws InjectionException {
        assert context != null && cls != null;

        // Superclass injections are resolved first, so a subclass injection into the same member
        // is applied later and its value is the one left.
        Class superClass = cls.getSuperclass();
        if (superClass != Object.class) {
            resolveInjectionsInternal(context, superClass, instance, excludedTypes);
        }

        // Class info is searched in order: this environment, then each module environment of the
        // application, then each component environment; the first match is used.
        ClassEnvInfo classInjectionInfo = namingEnvironment.getClassEnvInfo(cls);
        if (classInjectionInfo == null) {
            // we have to search injection info inside all the module naming environments
            // to have optional aggregated(module or application level) naming environments works.
            if (appNamingEnvManager != null) {
                Collection<NamingEnvironment> neColl = appNamingEnvManager.getModuleNamingEnvironments();
                for (NamingEnvironment ne : neColl) {
                    classInjectionInfo = ne.getClassEnvInfo(cls);
                    if (classInjectionInfo != null) {
                        break;
                    }
                }
                if (classInjectionInfo == null) {
                    // search inside the component environments ...
                    neColl = appNamingEnvManager.getCompNamingEnvironments();
                    for (NamingEnvironment ne : neColl) {
                        classInjectionInfo = ne.getClassEnvInfo(cls);
                        if (classInjectionInfo != null) {
                            break;
                        }
                    }
                }
            }
        }

        if (classInjectionInfo != null) {
            Iterator<InjectionInfo> iterator = classInjectionInfo.getInjectionInfoIterator();
            while (iterator.hasNext()) {
                InjectionInfo injection = iterator.next();

                // Exclusion compares the injection's target class name with the list; injections
                // whose target type is null are never excluded.
                if (excludedTypes != null && 
                		injection.getTargetType() != null &&
                		excludedTypes.contains(injection.getTargetType().getName())) {
                    continue;
                }

                // The export name is used both as the key into this environment and as the direct
                // lookup name.
                String lookupName = injection.getJndiExportName();

                EnvRef entry = getEntry(lookupName);

                if (entry == null) {
                    // no entry in this environment: look the name up directly
                    try {
                        // With no matching entry, the name is resolved through the InitialContext,
                        // and any failure, including one from inject, ends the whole resolution
                        // with an InjectionException.
                        Object value = context.lookup(lookupName);
                        injection.inject(instance, value);
                    } catch (Exception ex) {
                        if (logger.isLoggable(JeusMessage_JndiENC._6_LEVEL)) {
                            logger.log(JeusMessage_JndiENC._6_LEVEL, JeusMessage_JndiENC._6, injection.getMember(), ex);
                        }

                        throw new InjectionException(
                                JeusMessageBundles.getMessage(JeusMessage_JndiENC._6, injection.getMember()), ex);
                    }
                } else {
                    if (logger.isLoggable(JeusMessage_JndiENC._5_LEVEL)) {
                        logger.log(JeusMessage_JndiENC._5_LEVEL, JeusMessage_JndiENC._5,
                                new Object[]{entry, injection.toString(), entry.isInjectable()});
                    }

                    // Entries marked non-injectable during binding are skipped silently, so the
                    // member keeps its current value.
                    if (!entry.isInjectable()) {
                        continue;
                    }

                    try {
                        // The entry supplies its own value from the context, so an entry with a
                        // lookup name or a parent-level object is injected the same way.
                        Object value = entry.getBoundObject(context);
                        injection.inject(instance, value);
                    } catch (Exception ex) {
                        if (logger.isLoggable(JeusMessage_JndiENC._6_LEVEL)) {
                            logger.log(JeusMessage_JndiENC._6_LEVEL, JeusMessage_JndiENC._6, injection.getMember(), ex);
                        }

                        throw new InjectionException(
                                JeusMessageBundles.getMessage(JeusMessage_JndiENC._6, injection.getMember()), ex);
                    }
                }
            }
        }
    }

    private void invokeCallbackMethod(Method method, Object instance)
            throws Throwable {
        // Records whether accessibility was switched on here, so the finally block switches off
        // only what this method turned on.
        boolean turnedOn = false;
        try {
            // a private copy of the method, so its accessibility is not shared with other callers
            method = method.getDeclaringClass().getDeclaredMethod(method.getName(), method.getParameterTypes());
            if (!method.isAccessible()) {
                ReflectionUtils.setAccessible(method, true);
                turnedOn = true;
            }

            // Callbacks are invoked with no arguments.
            method.invoke(instance);
        } catch (java.lang.reflect.InvocationTargetException ex) {
            // The callback's own exception or error is rethrown unwrapped, so callers see what the
            // callback threw.
            throw ex.getTargetException();
        } catch (Exception ex) {
            // Reflection failures such as NoSuchMethodException or IllegalAccessException are
            // wrapped in a RuntimeException.
            throw new RuntimeException("System exception in calling callback method", ex);
        } finally {
            if (turnedOn) { // initially, it was off
                ReflectionUtils.setAccessible(method, false);
            }
        }
    }
}
