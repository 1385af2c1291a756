package jeus.container.namingenv;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What one class (not its superclasses) contributes to a naming environment: the entries its
 * annotations declare, its injection targets and its PostConstruct and PreDestroy methods.
 */
public class ClassEnvInfo {
    private final List<EnvRef> entries = new ArrayList<EnvRef>();
    private final Map<Member, InjectionInfo> injections = new LinkedHashMap<Member, InjectionInfo>();
    private Method postConstructMethod;
    private Method preDestroyMethod;

    public Collection<EnvRef> entries() {
        return entries;
    }

    void addEntry(EnvRef entry) {
        if (!entries.contains(entry)) {
            entries.add(entry);
        }
    }

    /**
     * A later injection of the same member replaces the earlier one.
     */
    void addInjectionInfo(InjectionInfo injection) {
        injections.put(injection.getMember(), injection);
    }

    InjectionInfo getInjectionInfo(Member member) {
        return injections.get(member);
    }

    public Iterator<InjectionInfo> getInjectionInfoIterator() {
        return injections.values().iterator();
    }

    public Method getPostConstructMethod() {
        return postConstructMethod;
    }

    void setPostConstructMethod(Method postConstructMethod) {
        this.postConstructMethod = postConstructMethod;
    }

    public Method getPreDestroyMethod() {
        return preDestroyMethod;
    }

    void setPreDestroyMethod(Method preDestroyMethod) {
        this.preDestroyMethod = preDestroyMethod;
    }
}
