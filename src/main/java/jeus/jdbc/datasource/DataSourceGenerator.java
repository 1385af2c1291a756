/*
 * Loads the configured data source class through the root class loader and creates it with its
 * no-argument constructor. For each configured property, it then calls a matching public setter
 * with the text value converted to the setter's parameter type. findSetter chooses the setter,
 * CONVERTIBLE limits it to String, the primitives and their wrappers, and convert parses the text.
 * A failure to load, create or set ends in a DBDataSourceException naming the pool id.
 */
package jeus.jdbc.datasource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import jeus.descriptor.jeusserver.ResourceConfigurationProperty;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.server.classloader.RootClassLoaderHelper;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_JDBC;

/**
 * Makes the vendor's DataSource, ConnectionPoolDataSource or XADataSource named by a data source
 * configuration and sets its properties through the class's setters. A property the class has no
 * setter for is left out, since vendors differ in the properties they take.
 */
public class DataSourceGenerator {

	public static Object getDataSource(JDBCConnectionPoolInfo info) throws DBDataSourceException {
		Object dataSource;
		try {
			dataSource = RootClassLoaderHelper.loader.loadClass(info.getDataSourceClassName()).newInstance();
		} catch (Exception e) {
			throw new DBDataSourceException(JeusMessageBundles.getMessage(JeusMessage_JDBC._3, info.getConnectionPoolId()), e);
		}
		for (ResourceConfigurationProperty property : info.getProperties()) {
			Method setter = findSetter(dataSource.getClass(), property);
			// A property with no convertible setter of that name is skipped without notice.
			if (setter == null) {
				continue;
			}
			try {
				setter.invoke(dataSource, convert(property.getValue(), setter.getParameterTypes()[0]));
			} catch (InvocationTargetException e) {
				throw new DBDataSourceException("Setting the property " + property.getName() + " of the data source "
						+ info.getConnectionPoolId() + " failed.", e.getCause());
			} catch (Exception e) {
				throw new DBDataSourceException("Setting the property " + property.getName() + " of the data source "
						+ info.getConnectionPoolId() + " failed.", e);
			}
		}
		return dataSource;
	}

	/**
	 * The public one-argument setter of the property's name, case ignored ("Url" finds setURL); of
	 * several, the one whose argument is the property's type.
	 */
	private static Method findSetter(Class<?> cl, ResourceConfigurationProperty property) {
		Method found = null;
		for (Method method : cl.getMethods()) {
			if (method.getParameterTypes().length != 1 || !method.getName().equalsIgnoreCase("set" + property.getName())
					|| !CONVERTIBLE.contains(method.getParameterTypes()[0])) {
				continue;
			}
			// Each later candidate whose parameter class name equals the configured type replaces
			// the one kept. With setX(String), setX(int) and type "int", setX(int) wins. With no
			// type match, the first candidate from getMethods stays, and Java fixes no order for
			// that list.
			if (found == null || method.getParameterTypes()[0].getName().equals(property.getType())) {
				found = method;
			}
		}
		return found;
	}

	private static final List<Class<?>> CONVERTIBLE = Arrays.<Class<?>> asList(String.class, int.class, Integer.class,
			long.class, Long.class, boolean.class, Boolean.class, short.class, Short.class, byte.class, Byte.class,
			double.class, Double.class, float.class, Float.class, char.class, Character.class);

	private static Object convert(String value, Class<?> type) {
		if (type == String.class) {
			// Numbers and booleans are trimmed first, while a String is passed as given.
			// Boolean.valueOf gives false for any text other than "true" in any case. A malformed
			// number throws NumberFormatException, which getDataSource reports.
			return value;
		} else if (type == int.class || type == Integer.class) {
			return Integer.valueOf(value.trim());
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(value.trim());
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(value.trim());
		} else if (type == short.class || type == Short.class) {
			return Short.valueOf(value.trim());
		} else if (type == byte.class || type == Byte.class) {
			return Byte.valueOf(value.trim());
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(value.trim());
		} else if (type == float.class || type == Float.class) {
			return Float.valueOf(value.trim());
		}
		// Only char and Character reach this line: the first character is used, and an empty value
		// throws.
		return value.charAt(0);
	}
}
