package jeus.connector;

import java.lang.reflect.Method;

/**
 * Reflection helpers that set a resource adapter's config properties from their type names and
 * text values.
 */
public class ConnectorUtility {
	/** Primitive types a config property can have, each with its wrapper. */
	private static final Class[][] TYPES = {{boolean.class, Boolean.class}, {byte.class, Byte.class},
			{short.class, Short.class}, {int.class, Integer.class}, {long.class, Long.class},
			{float.class, Float.class}, {double.class, Double.class}, {char.class, Character.class}};

	/**
	 * Example: "java.lang.Integer" and "int" give int.class, "java.lang.String" gives String.class.
	 */
	public static Class getPrimitiveTypeClass(String typeName) throws ClassNotFoundException {
		for (Class[] type : TYPES) {
			if (type[0].getName().equals(typeName) || type[1].getName().equals(typeName)) {
				return type[0];
			}
		}
		if (String.class.getName().equals(typeName)) {
			return String.class;
		}
		throw new ClassNotFoundException(typeName);
	}

	/**
	 * The value parsed to the given primitive, wrapper or String type; a char takes the first
	 * character of the text.
	 */
	public static Object getPrimitiveClassValue(Class type, String value) throws Exception {
		if (type == String.class) {
			return value;
		}
		for (Class[] t : TYPES) {
			if (type == t[0] || type == t[1]) {
				if (t[0] == char.class) {
					return Character.valueOf(value.charAt(0));
				}
				return t[1].getMethod("valueOf", String.class).invoke(null, value.trim());
			}
		}
		throw new ClassNotFoundException(type.getName());
	}

	/**
	 * @throws NoSuchMethodException when the class has no public method of that signature
	 */
	public static Object invokeMethod(Class cl, String methodName, Class[] argTypes, Object target, Object[] args)
			throws Exception {
		Method method = cl.getMethod(methodName, argTypes);
		return method.invoke(target, args);
	}
}
