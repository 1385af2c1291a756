package jeus.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Object input stream that resolves classes through a given class loader; a null loader means
 * the thread's context loader. Class resolution is that of Deserializer.
 */
public class ObjectInputStreamWithLoader extends Deserializer {
	public ObjectInputStreamWithLoader(InputStream in, ClassLoader loader) throws IOException {
		super(in, loader);
	}
}
