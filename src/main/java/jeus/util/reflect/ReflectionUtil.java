/*
 * Calls public methods by name through reflection. Unless parameter types are given explicitly,
 * the overload is chosen from the runtime classes of the arguments. The static overloads that take
 * a name load the class with Class.forName and delegate to the Class versions. Calls with no
 * arguments pass an empty array, and exceptions from the lookup or from the invoked method
 * propagate to the caller.
 */
package jeus.util.reflect;

import java.util.LinkedList;
import java.util.List;

public class ReflectionUtil {

    ////////////////////////////////////////
    // Invoke static method
    ////////////////////////////////////////
    public static Object invokeStaticMethod(String targetName, String methodName) throws Exception {
        Class target = Class.forName(targetName);

        return invokeStaticMethod(target, methodName);
    }

    public static Object invokeStaticMethod(String targetName, String methodName, Object... args) throws Exception {
        Class target = Class.forName(targetName);

        return invokeStaticMethod(target, methodName, args);
    }

    public static Object invokeStaticMethod(Class target, String methodName) throws Exception {
        return invokeStaticMethod(target, methodName, new Object[0]);
    }

    /**
     * invoke gets null as its receiver, so the method found must be static. getMethod finds only
     * public methods, inherited ones included.
     */
    public static Object invokeStaticMethod(Class target, String methodName, Object... args) throws Exception {
        return target.getMethod(methodName, getArgumentTypes(args)).invoke(null, args);
    }

    ////////////////////////////////////////
    // Invoke method
    ////////////////////////////////////////
    public static Object invokeMethod(Object target, String methodName) throws Exception {
        return invokeMethod(target, methodName, new Object[0]);
    }

    public static Object invokeMethod(Object target, String methodName, Object... args) throws Exception {
        return invokeMethod(target, methodName, getArgumentTypes(args), args);
    }

    /**
     * Use this overload when the runtime classes differ from the declared parameter types, for
     * example a method declared with Object or int, which the inferred lookup would miss.
     */
    public static Object invokeMethod(Object target, String methodName, Class[] argumentTypes, Object... args) throws Exception {
        return target.getClass().
                getMethod(methodName, argumentTypes).
                invoke(target, args);
    }

    ////////////////////////////////////////
    // Get types of argument
    ////////////////////////////////////////
    private static Class[] getArgumentTypes(Object... args) {
        // Records each argument's runtime class. An Integer argument therefore looks up an Integer
        // parameter rather than int, and a null argument throws NullPointerException at getClass.
        List<Class> argumentTypes = new LinkedList<Class>();

        for (Object arg : args) {
            argumentTypes.add(arg.getClass());
        }

        return argumentTypes.toArray(new Class[args.length]);
    }
}
