package jeus.ejb.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import jeus.util.Deserializer;

/**
 * Carries an object that is written with its state, such as a passivated bean instance. Objects
 * it refers to that are {@link IndirectlySerializable} are written as their factories and made
 * again on reading; classes are read through the loader of the stream that reads the wrapper
 * when it is a {@link Deserializer} (a session manager's, the bean's), else the thread's context
 * loader.
 */
public class SerializableWrapper implements Serializable {
	private static final long serialVersionUID = 1L;

	private transient Object object;
	private byte[] bytes;

	public SerializableWrapper(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		ObjectOutputStream objects = new ObjectOutputStream(buffer) {
			{
				enableReplaceObject(true);
			}

			@Override
			protected Object replaceObject(Object obj) {
				return obj instanceof IndirectlySerializable ? ((IndirectlySerializable) obj).getSerializableObjectFactory() : obj;
			}
		};
		objects.writeObject(object);
		objects.close();
		bytes = buffer.toByteArray();
		out.defaultWriteObject();
		bytes = null;
	}

	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		final ClassLoader loader = Thread.currentThread().getContextClassLoader();
		ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
			{
				enableResolveObject(true);
			}

			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				try {
					return in instanceof Deserializer ? ((Deserializer) in).resolveClass(desc) : Class.forName(desc.getName(), false, loader);
				} catch (ClassNotFoundException e) {
					return super.resolveClass(desc);
				}
			}

			@Override
			protected Object resolveObject(Object obj) throws IOException {
				if (!(obj instanceof SerializableObjectFactory))
					return obj;
				try {
					return ((SerializableObjectFactory) obj).createObject();
				} catch (Exception e) {
					throw new IOException("Making " + obj + " again failed.", e);
				}
			}
		};
		object = objects.readObject();
		bytes = null;
	}
}
