package jeus.util;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jeus.xml.binding.j2ee.JavaTypeType;
import jeus.xml.binding.j2ee.MethodParamsType;
import jeus.xml.binding.j2ee.NamedMethodType;

/**
 * Class helpers shared by the server code: array classes and the wrappers of primitive types.
 */
public class ClassUtil {
	/**
	 * The array class of the given number of dimensions over the component class.
	 */
	public static Class getArrayClass(Class component, int dimensions) {
		return Array.newInstance(component, new int[dimensions]).getClass();
	}

	/**
	 * The wrapper class of a primitive type (int gives Integer); other classes unchanged.
	 */
	public static Class getWrapperClass(Class type) {
		if (!type.isPrimitive()) {
			return type;
		}
		if (type == int.class) {
			return Integer.class;
		} else if (type == long.class) {
			return Long.class;
		} else if (type == boolean.class) {
			return Boolean.class;
		} else if (type == double.class) {
			return Double.class;
		} else if (type == float.class) {
			return Float.class;
		} else if (type == short.class) {
			return Short.class;
		} else if (type == byte.class) {
			return Byte.class;
		} else if (type == char.class) {
			return Character.class;
		}
		return Void.class;
	}

	/**
	 * The classes of descriptor method-params (primitive names allowed); null when params is
	 * null, which stands for every overload.
	 */
	public static Class[] getMethodParameters(MethodParamsType params, ClassLoader loader) throws ClassNotFoundException {
		if (params == null) {
			return null;
		}
		List<JavaTypeType> list = params.getMethodParam();
		Class[] classes = new Class[list.size()];
		for (int i = 0; i < classes.length; i++) {
			classes[i] = StringUtil.getClassFromString(list.get(i).getValue().trim(), loader);
		}
		return classes;
	}

	/**
	 * The method a descriptor names, declared by the class or a superclass with any access; its
	 * method-params, when given, replace defaultParams.
	 */
	public static Method getMethod(Class cls, NamedMethodType method, Class[] defaultParams, ClassLoader loader)
			throws NoSuchMethodException {
		String name = method.getMethodName().getValue().trim();
		Class[] params;
		try {
			params = method.isSetMethodParams() ? getMethodParameters(method.getMethodParams(), loader) : defaultParams;
		} catch (ClassNotFoundException e) {
			throw new NoSuchMethodException(e.getMessage());
		}
		for (Class c = cls; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod(name, params);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		throw new NoSuchMethodException(cls.getName() + "." + name);
	}

	/**
	 * The class and its superclasses, the class first, up to but without stopClass.
	 */
	public static Class[] getAllSuperClasses(Class cls, Class stopClass) {
		List<Class> classes = new ArrayList<Class>();
		for (Class c = cls; c != null && c != stopClass; c = c.getSuperclass()) {
			classes.add(c);
		}
		return classes.toArray(new Class[classes.size()]);
	}

	/**
	 * Whether reflection can pass a value of the wrapper class to a parameter of the primitive
	 * type: by unboxing, then a widening conversion (Integer to long, but not Long to int).
	 */
	public static boolean checkSafePrimitiveTypeConversion(Class wrapper, Class primitive) {
		String order = "byte short int long float double";
		Class from = null;
		for (Class p : new Class[] { boolean.class, byte.class, short.class, char.class, int.class, long.class, float.class, double.class }) {
			if (getWrapperClass(p) == wrapper) {
				from = p;
			}
		}
		if (from == null || from == primitive) {
			return from != null;
		}
		if (from == boolean.class || primitive == boolean.class || primitive == char.class) {
			return false;
		}
		int target = order.indexOf(primitive.getName());
		return from == char.class ? target >= order.indexOf("int") : target > order.indexOf(from.getName());
	}
}
