package jeus.container.namingenv;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The naming environment of a component, module or application: its entries by bind name,
 * what each class contributes ({@link ClassEnvInfo}), the message destinations the runtime
 * descriptor exports, and the environment of the level above it (component, then module, then
 * application) that entries without an object of their own fall back on.
 */
public class NamingEnvironment {
    private final Map<String, EnvRef> entries = new LinkedHashMap<String, EnvRef>();
    private final Map<Class, ClassEnvInfo> classInfos = new HashMap<Class, ClassEnvInfo>();
    private final Map<String, List<InjectionInfo>> injectionsByName = new HashMap<String, List<InjectionInfo>>();
    private final Map<String, String> messageDestinations = new HashMap<String, String>();
    private final List<Class> checkedClasses = new ArrayList<Class>();
    private NamingEnvironment parentNamingEnvironment;

    public synchronized EnvRef getEntry(String bindName) {
        return entries.get(bindName);
    }

    public synchronized Collection<EnvRef> entries() {
        return new ArrayList<EnvRef>(entries.values());
    }

    /**
     * Adds the entry unless one is bound under the same name.
     */
    public synchronized void addEntryIfAbsent(EnvRef entry) {
        if (!entries.containsKey(entry.getBindName())) {
            entries.put(entry.getBindName(), entry);
        }
    }

    /**
     * Adds the entry in place of one bound under the same name.
     */
    public synchronized void addEntryForcibly(EnvRef entry) {
        entries.put(entry.getBindName(), entry);
    }

    /**
     * Adds an entry a class declares. An entry already bound under the same name stays, so
     * that a descriptor overrides the annotations; it is then also the class's entry.
     *
     * @return the entry the environment keeps
     */
    public synchronized EnvRef addEntry(Class cls, EnvRef entry) {
        EnvRef existing = entries.get(entry.getBindName());
        if (existing != null) {
            entry = existing;
        } else {
            entries.put(entry.getBindName(), entry);
        }
        classInfo(cls).addEntry(entry);
        return entry;
    }

    public synchronized ClassEnvInfo getClassEnvInfo(Class cls) {
        return classInfos.get(cls);
    }

    public synchronized void addInjectionInfo(InjectionInfo injection) {
        classInfo(injection.getMember().getDeclaringClass()).addInjectionInfo(injection);
        List<InjectionInfo> list = injectionsByName.get(injection.getName());
        if (list == null) {
            list = new ArrayList<InjectionInfo>();
            injectionsByName.put(injection.getName(), list);
        }
        list.add(injection);
    }

    public synchronized InjectionInfo getInjectionInfo(Member member) {
        ClassEnvInfo info = classInfos.get(member.getDeclaringClass());
        return info == null ? null : info.getInjectionInfo(member);
    }

    /**
     * The injections of the entry with this (plain) name.
     */
    public synchronized List<InjectionInfo> getInjectionInfoListForName(String name) {
        return injectionsByName.get(name);
    }

    public synchronized void addPostConstructMethod(Method method) {
        classInfo(method.getDeclaringClass()).setPostConstructMethod(method);
    }

    public synchronized void addPreDestroyMethod(Method method) {
        classInfo(method.getDeclaringClass()).setPreDestroyMethod(method);
    }

    public synchronized Collection<PersistenceContextRef> getPersistenceContextReferences() {
        List<PersistenceContextRef> refs = new ArrayList<PersistenceContextRef>();
        for (EnvRef entry : entries.values()) {
            if (entry instanceof PersistenceContextRef) {
                refs.add((PersistenceContextRef) entry);
            }
        }
        return refs;
    }

    public synchronized void addMessageDestination(String name, String jndiName) {
        messageDestinations.put(name, jndiName);
    }

    public synchronized String getMessageDestinationJndiName(String name) {
        return messageDestinations.get(name);
    }

    /**
     * Marks a class whose annotations have been read into this environment.
     */
    public synchronized void addCheckedClass(Class cls) {
        if (!checkedClasses.contains(cls)) {
            checkedClasses.add(cls);
        }
    }

    public synchronized List<Class> getCheckedClassList() {
        return new ArrayList<Class>(checkedClasses);
    }

    public NamingEnvironment getParentNamingEnvironment() {
        return parentNamingEnvironment;
    }

    public void setParentNamingEnvironment(NamingEnvironment parentNamingEnvironment) {
        this.parentNamingEnvironment = parentNamingEnvironment;
    }

    /**
     * Forgets the entries once they are unbound.
     */
    public synchronized void clear() {
        entries.clear();
    }

    private ClassEnvInfo classInfo(Class cls) {
        ClassEnvInfo info = classInfos.get(cls);
        if (info == null) {
            info = new ClassEnvInfo();
            classInfos.put(cls, info);
        }
        return info;
    }
}
