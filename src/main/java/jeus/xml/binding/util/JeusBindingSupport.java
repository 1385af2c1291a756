/*
 * Deep-copies a generated configuration object by marshalling it through a JAXB context cached per
 * package and unmarshalling the result as the same type. valueEquals and valueHash walk lists and
 * JAXBElement wrappers and treat null and an empty collection as the same value, and valueHash
 * maps empty values to 0, so values that valueEquals calls equal also hash alike.
 */
package jeus.xml.binding.util;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.util.JAXBSource;
import javax.xml.namespace.QName;

/**
 * What the members that the build's xjc plugin adds to the configuration model call: deep copy
 * through JAXB and value equality, in which an absent list equals an empty one (xjc creates lists
 * lazily, so reading one must not make two equal trees differ).
 */
public final class JeusBindingSupport {
    /**
     * Only names the wrapper element for marshalling; unmarshal(source, type) binds by the
     * declared type, so the name does not reach the copy.
     */
    private static final QName CLONE = new QName("clone");
    /**
     * Building a JAXBContext is costly, so one is kept per package; two threads may both build one
     * for a new package, and the later put replaces the earlier.
     */
    private static final Map<String, JAXBContext> contexts = new ConcurrentHashMap<String, JAXBContext>();

    private JeusBindingSupport() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object cloneType(Object value) throws JAXBException {
        Class type = value.getClass();
        String packageName = type.getPackage().getName();
        JAXBContext context = contexts.get(packageName);
        if (context == null) {
            // The value's own class loader is passed so the context can find that package's
            // binding classes.
            context = JAXBContext.newInstance(packageName, type.getClassLoader());
            contexts.put(packageName, context);
        }
        // The JAXBElement wrapper lets a type without a root element annotation be marshalled, and
        // JAXBSource feeds the marshalled events straight to the unmarshaller.
        JAXBSource source = new JAXBSource(context, new JAXBElement(CLONE, type, value));
        return context.createUnmarshaller().unmarshal(source, type).getValue();
    }

    public static boolean valueEquals(Object a, Object b) {
        // Example: null against an empty list gives true; null against a one-element list gives
        // false.
        if (isEmpty(a) || isEmpty(b)) {
            return isEmpty(a) && isEmpty(b);
        }
        if (a instanceof List && b instanceof List) {
            List<?> left = (List<?>) a;
            List<?> right = (List<?>) b;
            if (left.size() != right.size()) {
                return false;
            }
            for (int i = 0; i < left.size(); i++) {
                if (!valueEquals(left.get(i), right.get(i))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof JAXBElement && b instanceof JAXBElement) {
            JAXBElement<?> left = (JAXBElement<?>) a;
            JAXBElement<?> right = (JAXBElement<?>) b;
            return left.getName().equals(right.getName()) && valueEquals(left.getValue(), right.getValue());
        }
        return a.equals(b);
    }

    public static int valueHash(int seed, Object... values) {
        int hash = seed;
        for (Object value : values) {
            // A JAXBElement hashes only its value; leaving its name out still keeps equal elements
            // at equal hashes.
            hash = 31 * hash + (isEmpty(value) ? 0
                    : value instanceof JAXBElement ? valueHash(0, ((JAXBElement<?>) value).getValue())
                    : value instanceof List ? valueHash(0, ((List<?>) value).toArray()) : value.hashCode());
        }
        return hash;
    }

    private static boolean isEmpty(Object value) {
        return value == null || (value instanceof Collection && ((Collection<?>) value).isEmpty());
    }
}
