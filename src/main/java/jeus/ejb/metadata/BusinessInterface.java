package jeus.ejb.metadata;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

/**
 * A business interface of a bean as the bean class implements it, possibly with type arguments
 * (Dao&lt;Order&gt;). The parameter types of its methods are resolved against those arguments, so
 * they match the bean's methods. Two instances are equal when they name the same interface.
 */
public class BusinessInterface {
	private final Class interfaceClass;
	private final Map<TypeVariable, Type> typeArguments = new HashMap<TypeVariable, Type>();

	public BusinessInterface(Type type) {
		this.interfaceClass = resolveInterfaceClass(type);
		collectTypeArguments(type);
	}

	public static Class resolveInterfaceClass(Type type) {
		if (type instanceof ParameterizedType) {
			return (Class) ((ParameterizedType) type).getRawType();
		}
		return (Class) type;
	}

	private void collectTypeArguments(Type type) {
		Class raw = resolveInterfaceClass(type);
		if (type instanceof ParameterizedType) {
			TypeVariable[] vars = raw.getTypeParameters();
			Type[] args = ((ParameterizedType) type).getActualTypeArguments();
			for (int i = 0; i < vars.length; i++) {
				typeArguments.put(vars[i], args[i]);
			}
		}
		for (Type superType : raw.getGenericInterfaces()) {
			collectTypeArguments(superType);
		}
	}

	public Class getAsClassInstance() {
		return interfaceClass;
	}

	public String getName() {
		return interfaceClass.getName();
	}

	public boolean isAnnotationPresent(Class<? extends Annotation> annotationClass) {
		return interfaceClass.isAnnotationPresent(annotationClass);
	}

	/**
	 * The parameter types of an interface method with this interface's type arguments put in.
	 */
	public Class[] getActualParameterTypes(Method m) {
		Type[] types = m.getGenericParameterTypes();
		Class[] classes = new Class[types.length];
		for (int i = 0; i < types.length; i++) {
			classes[i] = toClass(types[i]);
		}
		return classes;
	}

	private Class toClass(Type type) {
		if (type instanceof Class) {
			return (Class) type;
		}
		if (type instanceof ParameterizedType) {
			return (Class) ((ParameterizedType) type).getRawType();
		}
		if (type instanceof GenericArrayType) {
			return Array.newInstance(toClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
		}
		if (type instanceof TypeVariable) {
			Type actual = typeArguments.get(type);
			return toClass(actual != null ? actual : ((TypeVariable) type).getBounds()[0]);
		}
		return Object.class;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BusinessInterface && ((BusinessInterface) o).interfaceClass == interfaceClass;
	}

	@Override
	public int hashCode() {
		return interfaceClass.hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}
}
