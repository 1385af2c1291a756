package jeus.container.util;

import java.lang.reflect.Method;

import jeus.util.ClassUtil;

/**
 * Finds the JavaBeans-style members of a class that injection targets name.
 */
public class IntrospectionUtil {
    /**
     * The setter of the property ("count" gives setCount) declared on the class or inherited
     * from a superclass, taking one argument the type can be assigned to; any one-argument
     * setter of that name if the type is null; null if there is none.
     */
    public static Method getSetterMethod(Class cls, String propertyName, Class propertyType) {
        String setterName = "set" + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
        for (Class c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                Class[] params = m.getParameterTypes();
                if (m.getName().equals(setterName) && params.length == 1
                        && (propertyType == null || ClassUtil.getWrapperClass(params[0]).isAssignableFrom(ClassUtil.getWrapperClass(propertyType)))) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * The property a setter or field stands for: setCount gives "count".
     */
    public static String getPropertyName(Method setter) {
        String name = setter.getName();
        if (name.startsWith("set") && name.length() > 3) {
            return Character.toLowerCase(name.charAt(3)) + name.substring(4);
        }
        return name;
    }
}
