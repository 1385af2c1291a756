package jeus.deploy.deployer.description.type;

import java.io.Serializable;

/**
 * How an application's classes are loaded: ISOLATED in a loader of its own, or SHARED in the
 * loader common to the shared applications. valueOf takes the name in any case, as deploy.properties
 * and the tools write it ("isolated", "SHARED").
 */
public final class ClassLoading implements Serializable {
	public static final ClassLoading ISOLATED = new ClassLoading("ISOLATED");
	public static final ClassLoading SHARED = new ClassLoading("SHARED");

	private final String name;

	private ClassLoading(String name) {
		this.name = name;
	}

	public static ClassLoading valueOf(String name) {
		if (ISOLATED.name.equalsIgnoreCase(name)) {
			return ISOLATED;
		} else if (SHARED.name.equalsIgnoreCase(name)) {
			return SHARED;
		}
		throw new IllegalArgumentException("No class loading " + name);
	}

	public String name() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	// A deserialized value is the constant itself, so == and equals keep working across JMX.
	private Object readResolve() {
		return valueOf(name);
	}
}
