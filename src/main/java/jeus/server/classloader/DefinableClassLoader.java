package jeus.server.classloader;

/**
 * A class loader that defines a class from its bytes on request.
 */
public interface DefinableClassLoader {
	Class defineClass(String name, byte[] bytes);
}
