/*
 * Turns each environment annotation into a concrete entry (SimpleEnvEntry, ResourceRef, EjbRef,
 * PersistenceContextRef or PersistenceUnitRef) and passes it through register, the only place
 * entries reach the NamingEnvironment. Class-level annotations carry no member, so they must give
 * a name and type themselves, and they yield an entry but no injection. Field and setter
 * annotations may leave both out; the member supplies them, and they also yield an InjectionInfo.
 * That injection is built from whatever entry env.addEntry hands back, so it follows the entry the
 * environment keeps.
 */
package jeus.container.namingenv;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.EJB;
import javax.ejb.EJBs;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContexts;
import javax.persistence.PersistenceProperty;
import javax.persistence.PersistenceUnit;
import javax.persistence.PersistenceUnits;

import jeus.container.annotation.AnnotationProcessor;
import jeus.container.util.IntrospectionUtil;
import jeus.deploy.InvalidAnnotationException;
import jeus.deploy.ValidationException;
import jeus.util.ClassUtil;

/**
 * Reads the environment annotations of component classes (@Resource, @EJB,
 * @PersistenceContext, @PersistenceUnit, on the class or on fields and setters, and
 * @PostConstruct and @PreDestroy) into a naming environment: an entry for each, and an
 * injection for each annotated field or setter. An entry the environment already has under the
 * same name (from the descriptor) is kept.
 */
public class EnvironmentAnnotationProcessor implements AnnotationProcessor {
    private final NamingEnvironment env;

    public EnvironmentAnnotationProcessor(NamingEnvironment env) {
        this.env = env;
    }

    /**
     * The entry name an annotation without a name gives a field or setter:
     * "com.acme.CartBean/total" for the field total or the method setTotal of CartBean.
     */
    public static String getDefaultEntryName(Member member) {
        String property = member instanceof Method ? IntrospectionUtil.getPropertyName((Method) member) : member.getName();
        return member.getDeclaringClass().getName() + "/" + property;
    }

    public void processClass(Class cls) throws ValidationException {
        // The class is recorded as checked before any annotation is read, so it is recorded even
        // when a later annotation throws.
        env.addCheckedClass(cls);
        Resources resources = (Resources) cls.getAnnotation(Resources.class);
        if (resources != null) {
            for (Resource r : resources.value()) {
                addResource(cls, r, null, null);
            }
        }
        // A class may carry both the plural container and a single annotation; each is processed,
        // the container first.
        if (cls.isAnnotationPresent(Resource.class)) {
            addResource(cls, (Resource) cls.getAnnotation(Resource.class), null, null);
        }
        EJBs ejbs = (EJBs) cls.getAnnotation(EJBs.class);
        if (ejbs != null) {
            for (EJB ejb : ejbs.value()) {
                addEjb(cls, ejb, null, null);
            }
        }
        if (cls.isAnnotationPresent(EJB.class)) {
            addEjb(cls, (EJB) cls.getAnnotation(EJB.class), null, null);
        }
        PersistenceContexts contexts = (PersistenceContexts) cls.getAnnotation(PersistenceContexts.class);
        if (contexts != null) {
            for (PersistenceContext pc : contexts.value()) {
                addPersistenceContext(cls, pc, null);
            }
        }
        if (cls.isAnnotationPresent(PersistenceContext.class)) {
            addPersistenceContext(cls, (PersistenceContext) cls.getAnnotation(PersistenceContext.class), null);
        }
        PersistenceUnits units = (PersistenceUnits) cls.getAnnotation(PersistenceUnits.class);
        if (units != null) {
            for (PersistenceUnit pu : units.value()) {
                addPersistenceUnit(cls, pu, null);
            }
        }
        if (cls.isAnnotationPresent(PersistenceUnit.class)) {
            addPersistenceUnit(cls, (PersistenceUnit) cls.getAnnotation(PersistenceUnit.class), null);
        }
    }

    public void processField(Field field) throws ValidationException {
        processMember(field.getDeclaringClass(), field, field.getType());
    }

    public void processMethod(Method method) throws ValidationException {
        Class cls = method.getDeclaringClass();
        // Lifecycle methods are recorded before the setter check, so a non-setter with both
        // @PostConstruct and @Resource is recorded and then rejected.
        if (method.isAnnotationPresent(PostConstruct.class)) {
            env.addPostConstructMethod(method);
        }
        if (method.isAnnotationPresent(PreDestroy.class)) {
            env.addPreDestroyMethod(method);
        }
        Class[] params = method.getParameterTypes();
        // A setter is any method named "set…" with one parameter and a void return: setTotal(int)
        // qualifies, but setTotal(int, int) and a "set" method returning boolean do not.
        boolean setter = method.getName().startsWith("set") && params.length == 1 && method.getReturnType() == void.class;
        if (!setter && (method.isAnnotationPresent(Resource.class) || method.isAnnotationPresent(EJB.class)
                || method.isAnnotationPresent(PersistenceContext.class) || method.isAnnotationPresent(PersistenceUnit.class))) {
            throw new InvalidAnnotationException("An injection annotation is on " + method + ", which is not a setter.");
        }
        // A non-setter without injection annotations falls through here and is ignored.
        if (setter) {
            processMember(cls, method, params[0]);
        }
    }

    private void processMember(Class cls, Member member, Class memberType) throws ValidationException {
        // Member does not extend AnnotatedElement, but Field and Method both implement it, so the
        // cast holds for every member passed in.
        Resource r = ((java.lang.reflect.AnnotatedElement) member).getAnnotation(Resource.class);
        EJB ejb = ((java.lang.reflect.AnnotatedElement) member).getAnnotation(EJB.class);
        PersistenceContext pc = ((java.lang.reflect.AnnotatedElement) member).getAnnotation(PersistenceContext.class);
        PersistenceUnit pu = ((java.lang.reflect.AnnotatedElement) member).getAnnotation(PersistenceUnit.class);
        // A static target is rejected before any of its annotations is registered.
        if ((r != null || ejb != null || pc != null || pu != null) && Modifier.isStatic(member.getModifiers())) {
            throw new InvalidAnnotationException("The injection target " + member + " is static.");
        }
        // Each annotation present on the member registers its own entry and injection, so one
        // member with two annotations is injected twice.
        if (r != null) {
            addResource(cls, r, member, memberType);
        }
        if (ejb != null) {
            addEjb(cls, ejb, member, memberType);
        }
        if (pc != null) {
            addPersistenceContext(cls, pc, member);
        }
        if (pu != null) {
            addPersistenceUnit(cls, pu, member);
        }
    }

    private void addResource(Class cls, Resource r, Member member, Class memberType) throws ValidationException {
        String name = entryName(cls, r.name(), member, "@Resource");
        // Object.class is the annotation's "unset" default, so the member type stands in; for a
        // class-level @Resource memberType is null and a type must be given.
        Class type = r.type() != Object.class ? r.type() : memberType;
        if (type == null) {
            throw new InvalidAnnotationException("@Resource " + name + " of " + cls.getName() + " gives no type.");
        }
        EnvRef entry;
        // Simple types become env-entries, others resource references: an int field maps to
        // Integer and is simple, whereas BigDecimal lives outside java.lang and becomes a
        // ResourceRef.
        if (isSimpleType(type)) {
            SimpleEnvEntry simple = new SimpleEnvEntry(name);
            // Primitives are widened here, so an int target gets the type Integer.
            simple.overrideType(ClassUtil.getWrapperClass(type));
            entry = simple;
        } else {
            ResourceRef ref = new ResourceRef(name, type);
            ref.overrideShareable(r.shareable());
            ref.overrideAuthType(r.authenticationType());
            entry = ref;
        }
        register(cls, entry, r.lookup(), r.mappedName(), member);
    }

    private void addEjb(Class cls, EJB ejb, Member member, Class memberType) throws ValidationException {
        String name = entryName(cls, ejb.name(), member, "@EJB");
        // As with @Resource, an unset beanInterface falls back to the member type and is required
        // at class level.
        Class intf = ejb.beanInterface() != Object.class ? ejb.beanInterface() : memberType;
        if (intf == null) {
            throw new InvalidAnnotationException("@EJB " + name + " of " + cls.getName() + " gives no bean interface.");
        }
        register(cls, new EjbRef(name, ejb.beanName(), intf), ejb.lookup(), ejb.mappedName(), member);
    }

    private void addPersistenceContext(Class cls, PersistenceContext pc, Member member) throws ValidationException {
        PersistenceContextRef ref = new PersistenceContextRef(entryName(cls, pc.name(), member, "@PersistenceContext"));
        ref.overrideUnitName(pc.unitName());
        ref.overrideType(pc.type());
        // Properties are copied into a map, so a name that appears twice keeps its last value.
        Map<String, String> properties = new HashMap<String, String>();
        for (PersistenceProperty property : pc.properties()) {
            properties.put(property.name(), property.value());
        }
        ref.overrideProperties(properties);
        // Persistence references pass no lookup or mapped name, so register sets neither for them.
        register(cls, ref, null, null, member);
    }

    private void addPersistenceUnit(Class cls, PersistenceUnit pu, Member member) throws ValidationException {
        PersistenceUnitRef ref = new PersistenceUnitRef(entryName(cls, pu.name(), member, "@PersistenceUnit"));
        ref.overrideUnitName(pu.unitName());
        register(cls, ref, null, null, member);
    }

    private static String entryName(Class cls, String name, Member member, String annotation) throws ValidationException {
        // A non-empty annotation name always wins; otherwise the name comes from the member, and a
        // class-level annotation has no member to fall back on.
        if (name.length() > 0) {
            return name;
        }
        if (member == null) {
            throw new InvalidAnnotationException(annotation + " on the class " + cls.getName() + " gives no name.");
        }
        return getDefaultEntryName(member);
    }

    private void register(Class cls, EnvRef entry, String lookup, String mappedName, Member member) {
        // The annotations' empty-string defaults mean "not given", so only non-empty values are
        // applied and an empty one never overwrites a name.
        if (lookup != null && lookup.length() > 0) {
            entry.setLookupName(lookup);
        }
        if (mappedName != null && mappedName.length() > 0) {
            entry.setMappedName(mappedName);
        }
        // The returned entry may be an earlier one under the same name rather than this one, and
        // the injection must use its names.
        EnvRef kept = env.addEntry(cls, entry);
        if (member != null) {
            InjectionInfo injection = new InjectionInfo(kept.getLookupName(), kept.getName(), member);
            // The export name set here replaces the one the constructor derived from the lookup
            // name, covering a kept entry that has no lookup name.
            injection.setJndiExportName(kept.getJndiExportName());
            env.addInjectionInfo(injection);
        }
    }

    private static boolean isSimpleType(Class type) {
        // Primitives are widened first so that int and Integer are judged alike; any Number
        // subclass in java.lang counts as simple.
        Class t = ClassUtil.getWrapperClass(type);
        return t == String.class || t == Character.class || t == Boolean.class || t == Class.class || t.isEnum()
                || (Number.class.isAssignableFrom(t) && t.getName().startsWith("java.lang."));
    }
}
