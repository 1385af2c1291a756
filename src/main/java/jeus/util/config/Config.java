package jeus.util.config;

import java.util.Properties;

/**
 * Settings kept as string properties, with typed accessors. accept tells which names belong to a
 * config, so loading from other properties copies only those.
 */
public abstract class Config extends Properties {
	protected abstract boolean accept(String name);

	/**
	 * Copies the string properties whose names this config accepts.
	 */
	public void load(Properties properties) {
		for (String name : properties.stringPropertyNames()) {
			if (accept(name)) {
				setProperty(name, properties.getProperty(name));
			}
		}
	}

	/**
	 * Returns 0 when the property is unset.
	 */
	public int getIntProperty(String name) {
		return getIntProperty(name, 0);
	}

	public int getIntProperty(String name, int defaultValue) {
		String value = getProperty(name);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	public void setIntProperty(String name, int value) {
		setProperty(name, String.valueOf(value));
	}

	public long getLongProperty(String name, long defaultValue) {
		String value = getProperty(name);
		return value == null ? defaultValue : Long.parseLong(value.trim());
	}

	public void setLongProperty(String name, long value) {
		setProperty(name, String.valueOf(value));
	}

	/**
	 * Returns false when the property is unset.
	 */
	public boolean getBooleanProperty(String name) {
		return getBooleanProperty(name, false);
	}

	public boolean getBooleanProperty(String name, boolean defaultValue) {
		String value = getProperty(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public void setBooleanProperty(String name, boolean value) {
		setProperty(name, String.valueOf(value));
	}
}
