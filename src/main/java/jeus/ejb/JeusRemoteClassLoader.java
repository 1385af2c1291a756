package jeus.ejb;

/**
 * A class loader whose classes remote clients may download: it tells the class path it loads from
 * and where a class's code base lies.
 */
public interface JeusRemoteClassLoader {

	/** The class path, its entries separated by the path separator. */
	String getClassPath();

	/** The code base path of the named class, or null when this loader does not hold it. */
	String getCodeBasePath(String name);
}
