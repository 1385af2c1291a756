package jeus.descriptor.jeusserver;

import java.io.Serializable;

/**
 * One typed property of a resource (data source, resource adapter): name, Java type name and
 * value as text.
 */
public class ResourceConfigurationProperty implements Serializable {
	private static final long serialVersionUID = -5210880402417431409L;

	private String name;
	private String type;
	private String value;

	public ResourceConfigurationProperty() {
	}

	public ResourceConfigurationProperty(String name, String type, String value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Properties are the same property when they have the same name, so a later value of a name
	 * replaces an earlier one in a set.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ResourceConfigurationProperty)) {
			return false;
		}
		String otherName = ((ResourceConfigurationProperty) o).name;
		return name == null ? otherName == null : name.equals(otherName);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}
}
