/*
 * Reads JVM system properties with fallbacks, turning a missing value or a SecurityException into
 * a caller-supplied default, and tracks which jeus.* properties were set at startup but never
 * read. At class load the static block records the name of each jeus.* property except those
 * ending in log.level. Each getter then removes the name it reads via
 * removeFromMissingPropertySet, so getMissingProperties can later report the leftovers. Typed
 * getters parse ints, longs, doubles and booleans. Other variants pick between two properties,
 * write a default back, or strip a directory's trailing separator.
 */
package jeus.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class JeusBootstrapPropertyValues {
    public static final String fs = File.separator;

	/**
	 * Static initializers run in source order, so these constants are set before CURRENT_DIRECTORY
	 * and the jeus.* scan; they rely only on setStaticProperties, which touches no other static
	 * state.
	 */
	public static final String lineSeparator = setStaticProperties("line.separator", "\r\n"); 
	/**
	 * The specification version is parsed as a float, so 1.8 becomes 1.8f and 11 becomes 11.0f;
	 * 1.6 is used only when the property is absent or unreadable.
	 */
	public static final float JAVA_VERSION = Float.parseFloat(setStaticProperties("java.specification.version", "1.6"));
    public static final String FILE_ENCODING = setStaticProperties("file.encoding", "EUC-KR");

	/**
	 * Returns the property, or defaultVale when it is unset or reading it throws
	 * SecurityException; unlike the public getters it does not touch the missing-property set.
	 */
	private static String setStaticProperties(String name, String defaultVale) {
        String temp = null;
        try {
            temp = System.getProperty(name);
        } catch (SecurityException ex) {
        }
        if (temp == null) {
            return defaultVale;
        }
        return temp;
    }
	
    public static final String CURRENT_DIRECTORY = System.getProperty("user.dir");
    
	/**
	 * Names of jeus.* properties present at startup that no getter has read yet; it is set to null
	 * by getMissingProperties, after which removeFromMissingPropertySet does nothing.
	 */
	protected static Set<String> jeusProperties = new HashSet<String>();

    static {
        try {
            Properties p = System.getProperties();
            for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
                String propertyName = (String) e.nextElement();
                if (propertyName.startsWith("jeus.") && !propertyName.endsWith("log.level")) {
                    // properties ending in "log.level" are not tracked
                    jeusProperties.add(propertyName);
                }
            }
        } catch (SecurityException ex) {
        }
    }

    /**
     * Returns a copy of the names still unread and then drops the tracking set, so property reads
     * after this call are no longer recorded.
     */
    public static Set<String> getMissingProperties() {
        Set<String> missingProperties = new HashSet<String>(jeusProperties);
        jeusProperties = null;
        return missingProperties;

    }

    public static String getSystemProperty(String propertyName, String defaultValue) {
        removeFromMissingPropertySet(propertyName);
        try {
            String property = System.getProperty(propertyName);
            if (property == null) {
                return defaultValue;
            } else {
                return property;
            }
        } catch (SecurityException ex) {
            return defaultValue;
        }
    }

    protected static void removeFromMissingPropertySet(String propertyName) {
        if (jeusProperties != null) {
            jeusProperties.remove(propertyName);
        }
    }

    public static String getSystemProperty(String propertyName) {
        removeFromMissingPropertySet(propertyName);
        try {
            return System.getProperty(propertyName);
        } catch (SecurityException ex) {
            return null;
        }
    }

    /**
     * The property itself wins; when it is unset, defaultValueIfJeusHomeSet is returned if
     * JeusBootstrapProperties.JEUS_HOME is non-null, otherwise defaultValue, which is also the
     * result on SecurityException.
     */
    public static String getSystemProperty(String propertyName, String defaultValueIfJeusHomeSet,
            String defaultValue) {
        removeFromMissingPropertySet(propertyName);
        try {
            String property = System.getProperty(propertyName);
            if (property != null) {
                return property;
            } else {
                if (JeusBootstrapProperties.JEUS_HOME == null) {
                    return defaultValue;
                }
                return defaultValueIfJeusHomeSet;
            }
        } catch (SecurityException ex) {
            return defaultValue;
        }
    }

    /**
     * Only SecurityException is caught, so a non-numeric value such as 10s lets the
     * NumberFormatException from parseInt reach the caller, whereas
     * getIntSystemPropertyWithoutCatchException returns the default in that case.
     */
    public static int getIntSystemProperty(String propertyName, int defaultValue) {
        removeFromMissingPropertySet(propertyName);
        try {
            String timeout = System.getProperty(propertyName);
            if (timeout == null) {
                return defaultValue;
            }
            return Integer.parseInt(timeout);
        } catch (SecurityException ex) {
            return defaultValue;
        }
    }

    public static int getIntSystemPropertyWithoutCatchException(String propertyName, int defaultValue) {
        removeFromMissingPropertySet(propertyName);
        try {
            String timeout = System.getProperty(propertyName);
            if (timeout == null) {
                return defaultValue;
            }
            try {
                return Integer.parseInt(timeout);
            } catch (NumberFormatException ex) {
            }
            return defaultValue;
        } catch (SecurityException e) {
            return defaultValue;
        }
    }
    
    /**
     * Catches Exception, so both an unreadable property and a value that Long.parseLong rejects
     * yield defaultValue.
     */
    public static long getLongSystemProperty(String propertyName, long defaultValue) {
        removeFromMissingPropertySet(propertyName);
        try {
            String timeout = System.getProperty(propertyName);
            if (timeout == null) {
                return defaultValue;
            }
            return Long.parseLong(timeout);
        } catch (Exception ex) {
            return defaultValue;
        }
    }
    
    /**
     * As with the long getter, any parse failure yields defaultValue; Double.parseDouble also
     * accepts forms such as 1e3 or NaN.
     */
    public static double getDoubleSystemProperty(String propertyName, double defaultValue) {
        removeFromMissingPropertySet(propertyName);
        try {
            String value = System.getProperty(propertyName);
            if (value == null) {
                return defaultValue;
            }
            return Double.parseDouble(value);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public static Long getWrapperLongSystemProperty(String propertyName, Long defaultValue) {
        Long property = getWrapperLongSystemProperty(propertyName);
        return (property == null? defaultValue : property);
    }

    /**
     * Returns null when the property is unset; a set value goes straight to Long.parseLong with no
     * exception handling here, and the overload above swaps in its default only for null.
     */
    public static Long getWrapperLongSystemProperty(String propertyName) {
        removeFromMissingPropertySet(propertyName);
        String property = System.getProperty(propertyName);
        if (property != null){
        	return Long.parseLong(property);
        }
        return null;
    }

    /**
     * The default decides which literal can change the result: with default true only false (any
     * case) gives false, so yes or 0 still read as true; with default false only true (any case)
     * gives true.
     */
    public static boolean getBooleanSystemProperty(String propertyName, boolean defaultValue) {
        removeFromMissingPropertySet(propertyName);
        try {
            String value = System.getProperty(propertyName);
            if (value == null) {
                return defaultValue;
            }
            if (defaultValue) {
                if (value.equalsIgnoreCase("false")) {
                    return false;
                }
                return true;
            } else {
                if (value.equalsIgnoreCase("true")) {
                    return true;
                }
                return false;
            }
        } catch (SecurityException ex) {
            return defaultValue;
        }
    }

    /**
     * For an unset property the default is written into the system properties, so later plain
     * System.getProperty reads see the same value; if writing is denied the default is still
     * returned.
     */
    public static String getAndSetSystemProperty(String propertyName, String defaultValue) {
        removeFromMissingPropertySet(propertyName);
        try {
            String property = System.getProperty(propertyName);
            if (property != null) {
                return property;
            }
            System.setProperty(propertyName, defaultValue);
            return defaultValue;
        } catch (SecurityException ex) {
            return defaultValue;
        }
    }

    /**
     * A case-insensitive match returns chechValue in its own spelling, so a property of TRUE with
     * chechValue true yields true; anything else, including unset, yields defaultValue.
     */
    public static String getChoiceSystemProperty(String propertyName, String chechValue, String defaultValue) {
        removeFromMissingPropertySet(propertyName);
        try {
            String property = System.getProperty(propertyName);
            if (property == null || !property.equalsIgnoreCase(chechValue)) {
                return defaultValue;
            } else {
                return chechValue;
            }
        } catch (SecurityException ex) {
            return defaultValue;
        }
    }

    /**
     * The jeus-prefixed property takes precedence, then the other one, then defaultValue; only
     * jeusPropName is removed from the missing set.
     */
    public static String getValueFromTwoSystemProperty(String jeusPropName, String nonJeusPropName, String defaultValue) {
        removeFromMissingPropertySet(jeusPropName);
        try {
            return System.getProperty(jeusPropName) != null ? 
                    System.getProperty(jeusPropName) : System.getProperty(nonJeusPropName) != null ? System.getProperty(nonJeusPropName) : defaultValue;
        } catch (SecurityException ex) {
            return defaultValue;
        }
    }

    /**
     * Treats an empty value like an unset one and strips one trailing separator: with fs as / the
     * value /opt/app/ has its last separator at 8, index becomes 9, which equals the length, so
     * /opt/app is returned; /opt/app// loses only its final slash.
     */
    public static String getDirectorySystemProperty(String propertyName, String defaultValue) {
        removeFromMissingPropertySet(propertyName);
        try {
            String jeusHome = System.getProperty(propertyName);
            if (jeusHome == null || jeusHome.equals("")) {
                return defaultValue;
            }
            int index = jeusHome.lastIndexOf(fs) + 1;
            if (jeusHome.length() == index) {
                jeusHome = jeusHome.substring(0, index -1);
            }
            return jeusHome;
        } catch (SecurityException ex) {
            return defaultValue;
        }
    }

    /**
     * These ParamValue methods delegate directly to the matching system-property getters, so they
     * also mark the name as read.
     */
    public static boolean getBooleanParamValue(String _targetValue, boolean defaultValue) {
        return getBooleanSystemProperty(_targetValue, defaultValue);
    }

    public static int getIntParamValue(String _targetValue, int defaultValue) {
        return getIntSystemProperty(_targetValue, defaultValue);
    }

    public static long getLongParamValue(String _targetValue, long defaultValue) {
    	return getLongSystemProperty(_targetValue, defaultValue);
    }
    
    /**
     * File.toURI resolves a relative path against the current directory and yields a file: URL;
     * the file does not have to exist.
     */
    public static URL makeUrlFromPath(String filePath) throws MalformedURLException {
    	File f = new File(filePath);
    	
    	return f.toURI().toURL();
    }
}
