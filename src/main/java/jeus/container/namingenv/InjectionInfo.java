package jeus.container.namingenv;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

import jeus.util.ReflectionUtils;

/**
 * An injection target: the field or setter of a component class that receives the value of an
 * environment entry, looked up under the entry's export name.
 */
public class InjectionInfo {
    private final String name;
    private final Member member;
    private String jndiExportName;

    /**
     * @param lookupName the lookup name of the entry, if any; the export name until one is set
     * @param name       the entry name
     */
    public InjectionInfo(String lookupName, String name, Member member) {
        this.name = name;
        this.member = member;
        this.jndiExportName = lookupName != null && lookupName.length() > 0 ? lookupName : null;
    }

    public InjectionInfo(String name, Method setter) {
        this(null, name, setter);
    }

    public String getName() {
        return name;
    }

    public Member getMember() {
        return member;
    }

    public String getJndiExportName() {
        return jndiExportName;
    }

    public void setJndiExportName(String jndiExportName) {
        this.jndiExportName = jndiExportName;
    }

    /**
     * The type the target takes: the field type or the setter's parameter type.
     */
    public Class getTargetType() {
        return member instanceof Field ? ((Field) member).getType() : ((Method) member).getParameterTypes()[0];
    }

    public synchronized void inject(Object instance, Object value) throws IllegalAccessException, InvocationTargetException {
        AccessibleObject target = (AccessibleObject) member;
        boolean turnedOn = !target.isAccessible();
        if (turnedOn) {
            ReflectionUtils.setAccessible(target, true);
        }
        try {
            if (member instanceof Field) {
                ((Field) member).set(instance, value);
            } else {
                ((Method) member).invoke(instance, value);
            }
        } finally {
            if (turnedOn) {
                ReflectionUtils.setAccessible(target, false);
            }
        }
    }

    public String toString() {
        return "InjectionInfo[" + member + " <- " + jndiExportName + "]";
    }
}
