/*
 * Builds classpath strings for the root loader and collects the domain's application library URLs.
 * In the server it joins the root loader's URL paths, computed once and cached, with the engine
 * container loader's classpath. Outside the server it falls back to the JVM classpath. Library
 * collection walks the domain's lib/application directory for .jar and .zip files.
 */
package jeus.server.classloader;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import jeus.ejb.JeusRemoteClassLoader;
import jeus.util.JeusBootstrapProperties;
import jeus.util.JeusBootstrapPropertyValues;

public class RootClassLoaderHelper {

    public static ClassLoader loader = RootClassLoaderHelper.class.getClassLoader();

    public static boolean inServer = false;
    private static String classpaths = null;
    private static final String clsp = File.pathSeparator;
    public static boolean inModuleCompiler = false;

    public static String getRootClassPaths() {
        String cp = null;

        // In the server, the helper's own class loader must be a RootClassLoader whose engine
        // container loader also implements JeusRemoteClassLoader, or the casts below fail.
        if (inServer) {
            if (classpaths == null) {
                URL[] urls = ((RootClassLoader) loader).getOriginalURLs();
                cp = getPathFromURLs(urls);
                if (cp != null) {
                    classpaths = cp;
                }
            }
            // The container classpath is read on every call and never cached, so loader
            // registrations are reflected immediately.
            String ejbpath = ((JeusRemoteClassLoader) ((RootClassLoader) loader).
                    getEngineContainerClassLoader()).getClassPath();

            // An empty container path returns the root paths alone, which may be null when the
            // root loader has no URLs.
            if (ejbpath.equals(""))
                return classpaths;
            else if (classpaths == null)
                return ejbpath;
            else
                return classpaths + clsp + ejbpath;
        } else {
            if (classpaths == null) {
                // Outside the server the JVM classpath is cached on the first call and never
                // re-read.
                String defaultCP = System.getProperty("java.class.path");

                classpaths = defaultCP;
            }
            return classpaths;
        }
    }

    private static String getPathFromURLs(URL[] urls) {
        // No URLs yields null rather than "", which keeps the cache empty.
        if (urls.length < 1)
            return null;

        String pathString = "";

        for (URL url : urls)
            pathString = pathString + urlToPath(url.getPath()) + clsp;

        // Drops the single trailing separator: "/a.jar" and "/b.jar" on Unix give "/a.jar:/b.jar".
        return pathString.substring(0, pathString.length() - 1);
    }

    private static String urlToPath(String path) {
        String fs = File.separator;
        // On Windows a URL path such as "/C:/lib/a.jar" loses its first character to become
        // "C:/lib/a.jar".
        if (fs.equals("/"))
            return path;

        return path.substring(1, path.length());
    }

    public static void addDomainApplicationLibsToRootCL(String domain, RootClassLoader classloader) throws Exception {
        ArrayList<URL> urls = getAppLibPaths(domain);
        URL[] domainAppLibs = new URL[urls.size()];
        domainAppLibs = urls.toArray(domainAppLibs);
        classloader.addClassPath(domainAppLibs);
    }

    public static ArrayList<URL> getAppLibPaths(String domain) throws Exception {
        String fs = File.separator;
        ArrayList<URL> urls = new ArrayList<URL>();
        // The directory is JEUS_HOME/domains/<domain>/lib/application.
        String domainAppLibDirPath = JeusBootstrapProperties.JEUS_HOME + fs + "domains" + fs + domain + fs + "lib" + fs + "application";

        // The directory URL itself is always added first, with a trailing separator, even if the
        // directory does not exist.
        urls.add(JeusBootstrapPropertyValues.makeUrlFromPath(domainAppLibDirPath + fs));

        File f = new File(domainAppLibDirPath);

        if (f.exists()) {
            makeClassPath(f, urls);
        }
        return urls;

    }

    private static void makeClassPath(File f, ArrayList urls) throws Exception {
        File[] files = f.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                // Only names whose text after the last dot is exactly "jar" or "zip" are added;
                // subdirectories are searched recursively, in File.listFiles order.
                if(files[i].getName().lastIndexOf('.') != -1 &&(files[i].getName().substring(files[i].getName().lastIndexOf('.')+1).equals("jar") || files[i].getName().substring(files[i].getName().lastIndexOf('.')+1).equals("zip"))){
                    urls.add(JeusBootstrapPropertyValues.makeUrlFromPath(files[i].getAbsolutePath()));
                }
            } else if (files[i].isDirectory()) {
                makeClassPath(files[i], urls);
            }
        }
    }

}
