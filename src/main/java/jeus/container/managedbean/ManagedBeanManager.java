/*
 * Scans a module's archive for managed bean classes, builds an interceptor chain for each of their
 * public methods, binds the named beans as JNDI references, and makes instances when those
 * references are looked up. The calls run in order: createManagedBean fills infos,
 * initManagedBeanInterceptors adds interceptor lists and chains, and bindManagedBean registers
 * this manager in the static managers map before binding. The static Factory has no link to a
 * manager, so it finds one through the id stored in the reference and calls newInstance. Each
 * instance goes into a shared list that destroyManagedBean empties after running PreDestroy.
 */
package jeus.container.managedbean;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.ManagedBean;
import javax.interceptor.AroundInvoke;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.Interceptors;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

import jeus.container.annotation.ClassAnnotationReader;
import jeus.container.managedbean.interceptor.ManagedBeanInvocation;
import jeus.container.managedbean.interceptor.ManagedBeanInvocationChain;
import jeus.container.managedbean.interceptor.ManagedBeanInvocationContextImpl;
import jeus.container.namingenv.EnvironmentAnnotationProcessor;
import jeus.container.namingenv.NamingEnvManager;
import jeus.container.namingenv.NamingEnvironment;
import jeus.deploy.ValidationException;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.util.JavaEEClassAnnotationChecker;

import org.objectweb.asm.ClassReader;

/**
 * The managed beans (@ManagedBean) of a module. Each named one is bound under java:module/name;
 * a lookup gives a new instance with its environment injected and its PostConstruct methods
 * run. Calls through the bean's interfaces pass its around-invoke interceptors.
 */
public class ManagedBeanManager {
    /**
     * Shared by every manager in the process; an entry exists only between bindManagedBean and
     * unbindManagedBean, so lookups outside that span fail in Factory.
     */
    private static final Map<String, ManagedBeanManager> managers = new ConcurrentHashMap<String, ManagedBeanManager>();

    private final NamingEnvironment env;
    private final FileArchive archive;
    private final ClassLoader loader;
    /**
     * Insertion order follows the archive's entry order; the key is the annotation value, or the
     * class name when that value is empty.
     */
    private final Map<String, ManagedBeanInfo> infos = new LinkedHashMap<String, ManagedBeanInfo>();
    /**
     * Guarded by synchronizing on the list itself, because newInstance can add to it while
     * destroyManagedBean walks it.
     */
    private final List<ManagedBeanObject> instances = new ArrayList<ManagedBeanObject>();
    /**
     * Holds only the names this manager bound, so unbinding touches nothing else.
     */
    private final List<String> boundNames = new ArrayList<String>();
    /**
     * Goes into the managers map and into every bound reference, which is how Factory gets back to
     * this manager.
     */
    private final String id = Integer.toHexString(System.identityHashCode(this));

    public ManagedBeanManager(NamingEnvironment env, FileArchive archive, ClassLoader loader) {
        // A null environment becomes an empty one, so the annotation processors and envManager
        // always have an environment to use.
        this.env = env == null ? new NamingEnvironment() : env;
        this.archive = archive;
        this.loader = loader;
    }

    /**
     * Finds the module's classes annotated @ManagedBean and reads their environment annotations.
     */
    public void createManagedBean() throws ValidationException {
        for (Enumeration<String> e = archive.entries(); e.hasMoreElements();) {
            String entry = e.nextElement();
            if (!entry.endsWith(".class")) {
                continue;
            }
            Class cls;
            try {
                InputStream in = archive.getEntry(entry);
                // ASM reads only the class's structure (SKIP_CODE), so a class can be checked for
                // the annotation without loading it; only classes the checker accepts are loaded.
                JavaEEClassAnnotationChecker checker = new JavaEEClassAnnotationChecker(JavaEEClassAnnotationChecker.CheckerType.MANAGEDBEAN);
                try {
                    new ClassReader(in).accept(checker, ClassReader.SKIP_CODE);
                } finally {
                    in.close();
                }
                if (!checker.needClassLoading()) {
                    continue;
                }
                // Drops the six characters of ".class" and turns slashes into dots, e.g.
                // "com/x/Cart.class" becomes "com.x.Cart".
                cls = loader.loadClass(entry.substring(0, entry.length() - 6).replace('/', '.'));
            } catch (Exception ex) {
                // Any read or load failure stops the whole scan, and the ValidationException names
                // the entry.
                throw new ValidationException("The managed bean class " + entry + " cannot be read.", ex, archive.getArchiveUri(), null);
            }
            ManagedBean mb = (ManagedBean) cls.getAnnotation(ManagedBean.class);
            ClassAnnotationReader reader = new ClassAnnotationReader(cls);
            reader.addAnnotationProcessor(new EnvironmentAnnotationProcessor(env));
            // Environment annotations of the class and its superclasses are read into env, the top
            // superclass first.
            reader.process(true);
            // For @ManagedBean("cart") the key and name are both "cart"; an unnamed bean on
            // com.x.Cart gets the key "com.x.Cart" but keeps an empty name, so it has no JNDI name
            // and is never bound. A later class with the same key replaces the earlier one.
            infos.put(mb.value().length() == 0 ? cls.getName() : mb.value(), new ManagedBeanInfo(cls, mb.value()));
        }
    }

    public Collection<ManagedBeanInfo> getManagedBeanInfoList() {
        return infos.values();
    }

    public String getManagedBeanJndiName(String managedBeanName) {
        ManagedBeanInfo info = infos.get(managedBeanName);
        // The name is a key of infos, so for an unnamed bean its class name gives null.
        return info == null ? null : info.getJndiName();
    }

    /**
     * Builds the interceptor chain of each business method: the interceptors of the class,
     * unless excluded, then those of the method, then the bean's own around-invoke method.
     */
    public void initManagedBeanInterceptors() {
        for (ManagedBeanInfo info : infos.values()) {
            Class cls = info.getBeanClass();
            // Class-level interceptors come first in declaration order, then method-level ones not
            // already listed; newInstance creates interceptor instances in this same order.
            List<Class> interceptors = new ArrayList<Class>();
            Interceptors classLevel = (Interceptors) cls.getAnnotation(Interceptors.class);
            if (classLevel != null) {
                interceptors.addAll(Arrays.asList(classLevel.value()));
            }
            for (Method m : cls.getMethods()) {
                Interceptors methodLevel = m.getAnnotation(Interceptors.class);
                if (methodLevel != null) {
                    for (Class c : methodLevel.value()) {
                        if (!interceptors.contains(c)) {
                            interceptors.add(c);
                        }
                    }
                }
            }
            info.setInterceptorClasses(interceptors);
            // getMethods includes inherited public methods; those declared by Object get no chain.
            for (Method m : cls.getMethods()) {
                if (m.getDeclaringClass() == Object.class) {
                    continue;
                }
                ManagedBeanInvocationChain chain = new ManagedBeanInvocationChain();
                List<Class> applied = new ArrayList<Class>();
                // A method marked ExcludeClassInterceptors keeps only its own interceptors.
                if (classLevel != null && !m.isAnnotationPresent(ExcludeClassInterceptors.class)) {
                    applied.addAll(Arrays.asList(classLevel.value()));
                }
                if (m.isAnnotationPresent(Interceptors.class)) {
                    applied.addAll(Arrays.asList(m.getAnnotation(Interceptors.class).value()));
                }
                for (Class c : applied) {
                    Method around = aroundInvoke(c);
                    if (around != null) {
                        // The position passed is the class's index in the bean's interceptor list,
                        // which is also the index of its instance in newInstance's interceptors
                        // array.
                        chain.add(interceptors.indexOf(c), around);
                    }
                }
                Method own = aroundInvoke(cls);
                if (own != null) {
                    // The bean's own around-invoke method is added last and has no interceptor
                    // instance, so it is passed -1 instead of an index.
                    chain.add(-1, own);
                }
                info.setChain(m, chain);
            }
        }
    }

    private static Method aroundInvoke(Class cls) {
        // Searches from the class upward, so a method in a subclass is found before one in a
        // superclass; null when no class below Object has one.
        for (Class c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.isAnnotationPresent(AroundInvoke.class)) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Binds each named managed bean as a reference {@link Factory} makes instances of.
     *
     * @param remoteBinding also export the binding from this process to the naming server
     */
    public void bindManagedBean(boolean remoteBinding) throws NamingException {
        // Registered before anything is bound, so a lookup that follows a rebind at once can
        // already find this manager.
        managers.put(id, this);
        Hashtable<String, String> jndiEnv = new Hashtable<String, String>();
        jndiEnv.put("jeus.jndi.jns.localbindings", String.valueOf(!remoteBinding));
        Context ctx = new InitialContext(jndiEnv);
        try {
            for (ManagedBeanInfo info : infos.values()) {
                if (info.getJndiName() != null) {
                    // Only beans with a name get here, so the "name" address equals their key in
                    // infos.
                    Reference ref = new Reference(info.getBeanClass().getName(), Factory.class.getName(), null);
                    ref.add(new StringRefAddr("manager", id));
                    ref.add(new StringRefAddr("name", info.getName()));
                    // Rebind replaces any object already bound under that name instead of failing.
                    ctx.rebind(info.getJndiName(), ref);
                    boundNames.add(info.getJndiName());
                }
            }
        } finally {
            ctx.close();
        }
    }

    public void unbindManagedBean() {
        // Removed first, so a lookup of a reference that is still bound fails in Factory with a
        // NamingException instead of creating an instance.
        managers.remove(id);
        try {
            Context ctx = new InitialContext();
            try {
                for (String name : boundNames) {
                    ctx.unbind(name);
                }
            } finally {
                ctx.close();
            }
        } catch (NamingException e) {
            throw new IllegalStateException("The managed beans of " + archive.getArchiveUri() + " cannot be unbound.", e);
        } finally {
            // Cleared even when unbinding fails, so a second call does not try those names again.
            boundNames.clear();
        }
    }

    /**
     * Runs the PreDestroy methods of the instances made so far.
     */
    public void destroyManagedBean() {
        NamingEnvManager envManager = envManager();
        IllegalStateException failure = null;
        synchronized (instances) {
            for (ManagedBeanObject mbo : instances) {
                Object bean = mbo.getManagedBeanInstance();
                try {
                    envManager.invokePreDestroyCallbacks(bean.getClass(), bean);
                } catch (Throwable t) {
                    // Keeps running the other callbacks after a failure; only the first failure is
                    // thrown, and only after the list has been cleared.
                    if (failure == null) {
                        failure = new IllegalStateException("PreDestroy of the managed bean " + bean + " failed.", t);
                    }
                }
            }
            instances.clear();
        }
        if (failure != null) {
            throw failure;
        }
    }

    private NamingEnvManager envManager() {
        NamingEnvManager envManager = new NamingEnvManager();
        envManager.setNamingEnvironment(env);
        return envManager;
    }

    /**
     * A new instance of the named bean with its interceptors, injected and post-constructed; a
     * proxy on its interfaces when it has interceptors and interfaces.
     */
    Object newInstance(String name) throws Exception {
        // The name must be a key of infos.
        final ManagedBeanInfo info = infos.get(name);
        Class cls = info.getBeanClass();
        List<Class> interceptorClasses = info.getInterceptorClasses();
        // The interceptor list is null until initManagedBeanInterceptors runs, and then no
        // interceptors are created.
        Object[] interceptors = new Object[interceptorClasses == null ? 0 : interceptorClasses.size()];
        NamingEnvManager envManager = envManager();
        for (int i = 0; i < interceptors.length; i++) {
            // Interceptors are created and injected before the bean, in the order of the list.
            interceptors[i] = interceptorClasses.get(i).newInstance();
            envManager.resolveInjections(interceptors[i].getClass(), interceptors[i]);
        }
        final Object bean = cls.newInstance();
        envManager.resolveInjections(cls, bean);
        try {
            envManager.invokePostConstructCallbacks(cls, bean);
        } catch (Exception e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException("PostConstruct of the managed bean " + name + " failed.", t);
        }
        final ManagedBeanObject mbo = new ManagedBeanObject(bean, interceptors);
        // Recorded only after PostConstruct succeeds, so destroyManagedBean runs PreDestroy only
        // on fully built instances.
        synchronized (instances) {
            instances.add(mbo);
        }
        // The raw bean is returned when it has neither interceptors nor its own around-invoke
        // method, or when its class declares no interfaces, since a proxy needs interfaces.
        // getInterfaces lists only the interfaces the class itself declares.
        if ((interceptors.length == 0 && aroundInvoke(cls) == null) || cls.getInterfaces().length == 0) {
            return bean;
        }
        return Proxy.newProxyInstance(cls.getClassLoader(), cls.getInterfaces(), new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Maps the interface method to the bean's public method with the same signature,
                // which is the key initManagedBeanInterceptors stored the chain under.
                Method target = bean.getClass().getMethod(method.getName(), method.getParameterTypes());
                ManagedBeanInvocationChain chain = info.getChain(target);
                ManagedBeanInvocation invocation = new ManagedBeanInvocation(bean, target, args);
                if (chain == null) {
                    // With no chain, the call goes straight to the bean.
                    return invocation.invokeNext();
                }
                return new ManagedBeanInvocationContextImpl(chain, invocation, mbo, target, args).proceed();
            }
        });
    }

    /**
     * Makes a new instance of the managed bean a bound reference names.
     */
    public static class Factory implements ObjectFactory {
        public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
                throws Exception {
            Reference ref = (Reference) obj;
            // The "manager" address holds the id stored by bindManagedBean.
            ManagedBeanManager manager = managers.get((String) ref.get("manager").getContent());
            if (manager == null) {
                throw new NamingException("The managed bean " + ref.get("name").getContent() + " is no longer deployed.");
            }
            // Every lookup creates a separate instance, and the instance is added to that
            // manager's instances.
            return manager.newInstance((String) ref.get("name").getContent());
        }
    }
}
