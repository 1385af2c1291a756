package jeus.util;

import java.lang.reflect.AccessibleObject;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Reflection helpers for the containers, which reach members of application classes.
 */
public class ReflectionUtils {
    /**
     * Sets the accessible flag with the server's own permissions, so that it also works while
     * application code is on the stack.
     */
    public static void setAccessible(final AccessibleObject object, final boolean flag) {
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run() {
                object.setAccessible(flag);
                return null;
            }
        });
    }
}
