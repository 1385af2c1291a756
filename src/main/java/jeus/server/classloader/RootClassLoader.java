/*
 * A URLClassLoader for the server's root classpath that can optionally pass resource lookups to a
 * separately set engine container loader. While such a loader is set, getResource goes to it alone
 * and findResources merges both sources. getResourceFromSuper and getOriginalURLs give direct
 * access to this loader's own URLs.
 */
package jeus.server.classloader;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

import jeus.util.CompoundEnumeration;

/**
 * The root class loader.
 */
public class RootClassLoader extends URLClassLoader implements DefinableClassLoader {

    public RootClassLoader(URL[] urls, ClassLoader parentClassLoader) {
        super(urls, parentClassLoader);
    }

    public void setEngineContainerClassLoader(URLClassLoader loader) {
        this.loader = loader;
    }

    public URLClassLoader unsetEngineContainerClassLoader() {
        URLClassLoader tmp = loader;
        this.loader = null;
        return tmp;
    }

    public URLClassLoader getEngineContainerClassLoader() {
        return loader;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return super.findClass(name);
    }

    @Override
    public URL getResource(String name) {
        // While a container loader is set it answers alone, so resources reachable only through
        // this loader's own URLs and parents are not returned here.
        if (loader == null)
            return super.getResource(name);
        else
            return loader.getResource(name);
    }

    /**
     * Bypasses the container loader; ApplicationRootClassLoader relies on this to search only the
     * root classpath.
     */
    public URL getResourceFromSuper(String name) {
        return super.getResource(name);
    }

    @Override
    public Enumeration findResources(String name) throws IOException {
        // Own URL matches come first, then the container loader's full lookup, merged into one
        // enumeration.
        if (loader == null)
            return super.findResources(name);
        else {
            Enumeration[] temp = new Enumeration[2];
            temp[0] = super.findResources(name);
            temp[1] = loader.findResources(name);
            return new CompoundEnumeration(temp);
        }
    }

    @Override
    public URL[] getURLs() {
        return getOriginalURLs();
    }

    public URL[] getOriginalURLs() {
        return super.getURLs();
    }


    /**
     * Appends each URL in order after the existing search path; already loaded classes are not
     * affected.
     */
    public void addClassPath(URL[] urls) {
        for (URL url : urls)
            super.addURL(url);
    }

    /* -------------------------------------------
     * XXX [EJB CONTAINER LOADER]
     * -------------------------------------------  */

    private URLClassLoader loader;
    /**
     * Shared empty array that ApplicationRootClassLoader returns from getURLs.
     */
    public static final URL[] DUMMY_URL = new URL[0];

    @Override
    public Class defineClass(String name, byte[] bytes) {
        return defineClass(name, bytes, 0, bytes.length);
    }
}
