/*
 * Deserializes objects while controlling which class loader resolves each class named in the
 * stream. The constructor fixes a designated loader: the given one, this class's own loader when
 * the user context loader is disabled, or null. resolveClass tries the designated loader if set.
 * Otherwise it tries the thread's context loader, with this class's loader as fallback. Names that
 * no loader finds are checked against primitive type names before deferring to ObjectInputStream's
 * default lookup.
 */
package jeus.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;

public class Deserializer extends ObjectInputStream {
	private final ClassLoader designatedLoader;
	private final ClassLoader systemLoader = Deserializer.class.getClassLoader();

	/**
	 * Maps the eight primitive names plus void to their Class objects, because Class.forName
	 * cannot load names such as "int".
	 */
	private static final HashMap primClasses = new HashMap(8, 1.0F);
	static {
		primClasses.put("boolean", boolean.class);
		primClasses.put("byte", byte.class);
		primClasses.put("char", char.class);
		primClasses.put("short", short.class);
		primClasses.put("int", int.class);
		primClasses.put("long", long.class);
		primClasses.put("float", float.class);
		primClasses.put("double", double.class);
		primClasses.put("void", void.class);
	}

	public Deserializer(InputStream in) throws IOException {
		this(in, null, false);
	}

	public Deserializer(InputStream in, ClassLoader designatedLoader) throws IOException {
		this(in, designatedLoader, false);
	}

	public Deserializer(InputStream in, boolean disableUserContextLoader) throws IOException {
		this(in, null, disableUserContextLoader);
	}

	private Deserializer(InputStream in, ClassLoader designatedLoader, boolean disableUserContextLoader)
			throws IOException {
		super(in);

		// A designated loader wins even when disableUserContextLoader is true.
		if (designatedLoader != null) {
			this.designatedLoader = designatedLoader;
		} else if (disableUserContextLoader) {
			this.designatedLoader = systemLoader;
		} else {
			this.designatedLoader = null;
		}
		// enable resolveObject
		enableResolveObject(true);
	}

	@Override
	public Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		try {
			if (designatedLoader != null) {
				// initialize is false, so classes are loaded without running their static
				// initializers.
				return Class.forName(desc.getName(), false, designatedLoader);
			} else { // disableUserContextLoader or nothing
				ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
				if (contextLoader == null) { // if Context Loader is not set
					return Class.forName(desc.getName(), false, systemLoader);
				} else {
					try {
						return Class.forName(desc.getName(), false, contextLoader);
					} catch (ClassNotFoundException e) {
						// A failure in this fallback propagates to the outer catch.
						return Class.forName(desc.getName(), false, systemLoader);
					}
				}
			}
		} catch (ClassNotFoundException ex) {
			// For example, a descriptor named "int" returns int.class here instead of failing.
			Class cl = (Class) primClasses.get(desc.getName());
			if (cl != null) {
				return cl;
			} else {
				return super.resolveClass(desc);
			}
		}
	}
}
