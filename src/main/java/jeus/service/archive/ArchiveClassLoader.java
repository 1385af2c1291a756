/*
 * Loads classes and resources from an array of archives with parent-first delegation. The
 * constructor gives each archive its own ProtectionDomain and records its URL and the classpath
 * string, then registerClasses fills classTable with NOT_LOADED markers and classArchiveMap with
 * the first archive listing each class. loadClass checks classTable, then the parent, and only
 * when the parent throws ClassNotFoundException reads the bytes from an archive, runs them through
 * the registered JPA and ClassFileTransformer instances, and defines them. Resource lookups scan
 * the archives in order and cache hits and misses in resourceMap. clear() closes the archives and
 * empties the caches, after which lookups return null and checkIllegalState throws.
 */
package jeus.service.archive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;

import javax.persistence.spi.ClassTransformer;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.ArchiveHelper;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.archivist.InputJarArchive;
import jeus.deploy.archivist.JarArchiveFactory;
import jeus.persistence.container.TransformableClassLoader;
import jeus.server.classloader.DefinableClassLoader;
import jeus.util.ClassUtil;
import jeus.util.JeusRuntimeException;
import jeus.util.StringUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_ClassLoader;

public class ArchiveClassLoader extends ClassLoader implements DefinableClassLoader, TransformableClassLoader {

	protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.classloader"); //$NON-NLS-1$

    /**
     * Marker values stored in the caches instead of a loaded value.
     * classTable : class name -> loaded class or marker object
     */
    protected static final Object NOT_FOUND = new Object();
    /**
     * NOT_LOADED is put into classTable for names seen by registerClasses or reset by
     * initNewTempClassLoader. NOT_FOUND is only stored in resourceMap, to remember a resource
     * search that found nothing.
     */
    protected static final Object NOT_LOADED = new Object();
    
	/**
	 * Volatile because addNewArchive replaces the whole array instead of changing it in place, so
	 * a reader iterating an older array is never disturbed.
	 */
	protected volatile AbstractArchive[] archives; // archives for classpath
	protected volatile String classPath;
    /**
     * Holds one URL per constructor archive in order, plus the exact URL passed to each successful
     * addNewArchive call.
     */
    protected List<URL> urls = new CopyOnWriteArrayList<URL>();

	/**
	 * Both transformer lists stay null until the matching addTransformer creates them; defineClass
	 * checks for null before using them.
	 */
	protected List<ClassTransformer> jpaClassTransformers;
	protected List<ClassFileTransformer> springAOPClassFileTransformers;

    /**
     * Set once by clear() and never reset; closedTime records when, as a Date string.
     */
    protected volatile boolean closed;
    protected String closedTime;


	/**
	 * Keys are class names, including array names cached by the lookup methods; values are a Class
	 * or a marker object.
	 */
	protected final ConcurrentMap<String, Object> classTable = new ConcurrentHashMap<String, Object>();

	// list of entries of which class or resource could be found.
	protected final ConcurrentMap<String, AbstractArchive> classArchiveMap = new ConcurrentHashMap<String, AbstractArchive>();
	/**
	 * Maps a resource name to its URL or to NOT_FOUND.
	 */
	protected final ConcurrentMap<String, Object> resourceMap = new ConcurrentHashMap<String, Object>();
	
	/**
	 * Leaves archives and classPath null, so the caller must set them before use, as
	 * initNewTempClassLoader does.
	 */
	protected ArchiveClassLoader(ClassLoader parent) {
		super(parent);
	}

	public ArchiveClassLoader(AbstractArchive[] archives, ClassLoader parent) {
		super(parent);
		assert (archives != null);
		
		this.archives = archives;
		
		// Each archive gets its own ProtectionDomain bound to this loader, so classes defined from
		// it carry that archive's code source and permissions.
		for (AbstractArchive archive : archives) {
			if(logger.isLoggable(Level.FINEST)) {
				logger.finest("archive: "+archive.getArchiveUri()+", codeSource="+ archive.getCodeSource()+", permissions="+archive.getPermissionCollection());
			}
			assert archive.getCodeSource() != null : "code source is not set properly";
			ProtectionDomain protectionDomain = new ProtectionDomain(archive.getCodeSource(), archive.getPermissionCollection(), this, null);
			if(logger.isLoggable(Level.FINEST)) {
				logger.finest("ProtectionDomain: "+protectionDomain);
			}
			archive.setProtectionDomain(protectionDomain);
		}

		for (AbstractArchive archive : archives) {
			urls.add(archive.getArchiveUrl());
		}
		composeClassPathString();

    	// Runs last because it reads the archives array set above.
    	registerClasses();
    }

	/**
	 * Joins the archive URIs with File.pathSeparator, keeping a trailing separator: archives a.jar
	 * and b on Unix give "a.jar:b:".
	 */
	private void composeClassPathString() {
		StringBuilder stringBuilder = new StringBuilder();
		for(AbstractArchive archive : archives) {
			stringBuilder.append(archive.getArchiveUri()).append(File.pathSeparator);
		}
		classPath = stringBuilder.toString();
	}

	public ArchiveClassLoader(String[] classpath, ClassLoader parent) {
		this(ArchiveHelper.openArchives(classpath), parent);
	}

	public String getClassPath() {
		return classPath;
	}

    /**
     * Same as {@link #getClassPath()}.
     */
	public String getClasspath() {
		return getClassPath();
	}

	/**
	 * Scans every entry of every archive and registers class names, so isIncluded and
	 * loadAllClasses know them before any class is defined. It is called again by addNewArchive,
	 * where existing entries stay untouched and only new names are added.
	 */
	public void registerClasses() {
		checkIllegalState();
    	synchronized(this) {
    		for (AbstractArchive archive: archives) {
    	        Enumeration<String> classes = archive.entries();

    	        while (classes.hasMoreElements()) {
    	            String className = classes.nextElement();

    	            // Entries under WEB-INF and META-INF are not treated as classes;
    	            // "com/x/Foo.class" becomes "com.x.Foo".
    	            if (! className.startsWith("WEB-INF") && //$NON-NLS-1$
    	                ! className.startsWith("META-INF") && //$NON-NLS-1$
    	                className.endsWith(".class")) //$NON-NLS-1$
    	            {
    	            	int index = className.lastIndexOf(".class"); //$NON-NLS-1$
    	                className = className.substring(0, index).replace('/', '.');

    	                // we only want the classes that have not been into the class table
    	                if (classTable.putIfAbsent(className, NOT_LOADED) == null) {
    	                	classArchiveMap.putIfAbsent(className, archive);
    	                }
    	            }
    	        }
    	    }
    	}
	}

	/**
	 * load class with name
	 * resolve class can be resolved when resolve is true.
	 */
	public Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// Does nothing in this class; subclasses may log requests made after clear().
		logIfClosed(name);

		/*
		  1. First of all, we lookup class in classTable (loaded class cache)
		  2. check if class has been loaded by parent or not. (call parent.loadClass(name))
		  3. loads class without delegation to parent
		 */

		Class classObj = null;
		// Returns a Class, a marker, or null, and never reads an archive.
		Object obj = findLoadedClassFromTable(name);

		if (obj instanceof Class) {
			classObj = (Class) obj;
		} else {
			// The parent is tried even for names registered from the archives, so a class present
			// in both the parent and an archive comes from the parent.
			try {
				classObj = getParent().loadClass(name);
			} catch (ClassNotFoundException e) {
				// Returns null instead of throwing, so the parent's exception is kept as the cause
				// of the new ClassNotFoundException.
				classObj = loadClassWithoutDelegation(name);
				if(classObj == null) {
					throw new ClassNotFoundException(name, e);
				}
			}
		}

		if (resolve == true) {
			resolveClass(classObj);
		}

		return classObj;
	}

	/**
	 * Searches only this loader: cached Class, then array handling, then JVM-known classes, then
	 * the archives. It returns null when closed or not found.
	 */
	public Class loadClassWithoutDelegation(String name) {
		if(closed) return null;

		Class classObj = null;
		Object obj = classTable.get(name);

		if (obj instanceof Class) {
			return (Class) obj;
		}

		// For names that need normalization this yields the component class name and the Integer
		// passed to ClassUtil.getArrayClass; otherwise null.
		Object[] names = StringUtil.getNormalizedClassName(name);

		if (names != null) { // need to normalize the class
			// The component class is loaded first, and the resulting array class is cached under
			// the requested name.
			classObj = loadClassWithoutDelegation((String) names[0]);
			if (classObj == null) {
                return null;
            }
			classObj = ClassUtil.getArrayClass(classObj, (Integer) names[1]);
			classTable.put(name, classObj);
			return classObj;
		}

		// Holds this loader's lock and re-reads the table, so two threads cannot both define the
		// same class; a second defineClass of one name in one loader would throw LinkageError.
		synchronized (this) {
			obj = classTable.get(name);
			if (obj instanceof Class) {
                return (Class) obj;
            }

			// Finds classes this loader defined that the table no longer holds as Class, for
			// example after initNewTempClassLoader reset the entries to NOT_LOADED.
			classObj = findAndPutLoadedClass(name);
			if (classObj != null) {
                return classObj;
            }

			// A null archive here makes findClass0 search the archives itself.
			AbstractArchive archive = classArchiveMap.get(name);
			classObj = findClass0(name, archive);

			// we need to add the newly loaded class to classTable
			if (classObj != null) {
				classTable.put(name, classObj);
			}
			return classObj;
		}
	}

	public Object findLoadedClassFromTable(String name) {
		if (closed) {
			return null;
		}

		Object obj = classTable.get(name);

		if (obj != null) {
			if (!(obj instanceof Class)) {
				// A marker can be stale when the JVM already knows the class from this loader, so
				// it is refreshed from findLoadedClass.
				Class loadedClass = findAndPutLoadedClass(name);
				if (loadedClass != null) {
					obj = loadedClass;
				}
			}

			return obj;
		}

		// An uncached name may be an array name; its component is looked up, and if that is known
		// the array class is built from it.
		Object[] simpleClassNames = StringUtil.getNormalizedClassName(name);
		if (simpleClassNames != null) {
			String simpleName = (String) simpleClassNames[0];
			obj = classTable.get(simpleName);

			// if simple class has not been loaded
			if (!(obj instanceof Class)) {

				Class loadedClass = findAndPutLoadedClass(simpleName);
				if (loadedClass != null) { // if simple class has loaded
					loadedClass = ClassUtil.getArrayClass(loadedClass, (Integer) simpleClassNames[1]);
					classTable.put(name, loadedClass);
					obj = loadedClass;
				}
			} else {
				obj = ClassUtil.getArrayClass((Class) obj, (Integer) simpleClassNames[1]);
			}

			return obj;
		}

		// A plain name that is not in the table may still be known to the JVM for this loader.
		return findAndPutLoadedClass(name);

	}

	/**
	 * Caches any hit from findLoadedClass in classTable so later lookups skip the JVM call.
	 */
	private Class findAndPutLoadedClass(String name) {
		if (closed) {
            return null;
        }
		Class obj = findLoadedClass(name);
		if (obj != null) {
			classTable.put(name, obj);
		}

		return obj;
	}


	/**
	 * Reads the entry from the given archive, or, with a null archive, picks one from
	 * classArchiveMap or by scanning. It then defines the class with that archive's
	 * ProtectionDomain and returns null when closed or the entry cannot be opened.
	 */
	protected Class findClass0(String name, AbstractArchive archive) {
		if (closed) return null;

        boolean searchArchive = (archive == null);
        try {
        	String entryName = getEntryName(name);
            
            // in case of null archive, we have to trace up the archive array
            if (searchArchive) {
            	archive = classArchiveMap.get(name);
            	
            	if (archive == null) {
	                // Scans in array order and stops at the first archive containing the entry, so
	                // earlier archives take precedence.
	                for (int i = 0; i < archives.length; i++) {

	                	archive = archives[i];
	                    if (archive.contains(entryName))
	                        break;
	                }
            	}
            	
                if (archive == null) {
					return null;
				}
            }

			InputStream is = archive.getEntry(entryName);
			if (is == null) {
				return null;
			}

			// The archive is cached for this name only after its entry actually opened.
			if (searchArchive) {
				classArchiveMap.putIfAbsent(name, archive);
			}

			try {
				// The stream is closed in the finally block even when a transformer or defineClass
				// throws.
				return defineClass(is, name, archive.getProtectionDomain());
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					// ignored
				}
			}
        } catch (IOException ioe) {
			// I/O failures become unchecked, so callers such as loadClassWithoutDelegation need
			// not declare IOException.
			throw new RuntimeException("Error in loading class [" + name + "]", ioe);
        }
	}

	@Override
	protected Class findClass(String name) throws ClassNotFoundException {
		Class cls = findClass0(name, null);

		if (cls == null) {
			throw new ClassNotFoundException(name);
		}
		
		return cls;
	}
	
	/**
	 * Reads the class bytes from the stream, applies the registered
	 * transformers and defines the class.
	 *
	 * @param is input stream to read binary from
	 * @param name class name
	 * @param pd protection domain of the class
	 * @return class that has been read from stream
	 * @throws IOException if reading the stream fails
	 */
	protected Class defineClass(InputStream is, String name, ProtectionDomain pd) throws IOException {
		// The buffer starts at 1024 bytes and doubles whenever it fills, so every read asks for at
		// least one byte. A 3000-byte class grows it to 2048 at 1024 bytes and to 4096 at 2048
		// bytes, then reads 952 more before read returns -1.
		byte[] classBytes = new byte[1024];

		int length = 0;
		int bytesRead = 0;

		while ((bytesRead = is.read(classBytes, length, classBytes.length
				- length)) != -1) {
			length += bytesRead;

			if (length >= classBytes.length) {
				byte[] newClassBytes = new byte[length * 2];
				System.arraycopy(classBytes, 0, newClassBytes, 0, length);
				classBytes = newClassBytes;
			}
		}

		// Trims to the exact length, 3000 in the example, so transformers receive an array holding
		// only the class bytes.
		if (length != classBytes.length) {
			byte[] newClassBytes = new byte[length];
			System.arraycopy(classBytes, 0, newClassBytes, 0, length);
			classBytes = newClassBytes;
		}

		// Create package definition if it does not exist for newly loaded class
		// If we have package name not null, then we need to create
		// Package if its not already created.
		int lastpointindex = name.lastIndexOf('.');
		// Classes in the default package have no dot and get no Package.
		if (lastpointindex != -1) {
			String packageName = name.substring(0, lastpointindex);
			Package packageObj = getPackage(packageName);

			if (packageObj == null) {
				try {
					// definePackage throws IllegalArgumentException when the package already
					// exists, for example when a lookup and this definition race; that case is
					// only logged.
					definePackage(packageName, null, null, null, null, null, null, null);
				} catch(IllegalArgumentException iae) {
					if (logger.isLoggable(JeusMessage_ClassLoader._8_LEVEL)) {
						logger.log(JeusMessage_ClassLoader._8_LEVEL, JeusMessage_ClassLoader._8, packageName, iae);
					}
				}
			}
		}

		// JPA transformers run first with the dotted class name, then ClassFileTransformers with
		// the slash-separated internal name. Each receives the previous output, and a null result
		// keeps the bytes unchanged. IllegalClassFormatException stops the definition with a
		// ClassFormatError.
		if (jpaClassTransformers != null && !jpaClassTransformers.isEmpty()) {
			for (ClassTransformer transformer : jpaClassTransformers) {
				try {
					byte[] transformedBytes = transformer.transform(this, name, null, pd, classBytes);

					if (transformedBytes != null) {
						classBytes = transformedBytes;
						if (logger.isLoggable(JeusMessage_ClassLoader._9_LEVEL)) {
							logger.log(JeusMessage_ClassLoader._9_LEVEL, JeusMessage_ClassLoader._9, transformer.getClass().getName(), name);
						}
					}
				} catch (IllegalClassFormatException e) {
					if (logger.isLoggable(JeusMessage_ClassLoader._10_LEVEL)) {
						logger.log(JeusMessage_ClassLoader._10_LEVEL, JeusMessage_ClassLoader._10, name, e);
					}
					throw new ClassFormatError(e.getMessage());
				}
			}
		}

		if (springAOPClassFileTransformers != null && !springAOPClassFileTransformers.isEmpty()) {
			String internalName = name.replace(".", "/");
			for (ClassFileTransformer transformer : springAOPClassFileTransformers) {
				try {
					byte[] transformedBytes = transformer.transform(this, internalName, null, pd, classBytes);

					if (transformedBytes != null) {
						classBytes = transformedBytes;
						if (logger.isLoggable(JeusMessage_ClassLoader._9_LEVEL)) {
							logger.log(JeusMessage_ClassLoader._9_LEVEL, JeusMessage_ClassLoader._9, transformer.getClass().getName(), name);
						}
					}
				} catch (IllegalClassFormatException e) {
					if (logger.isLoggable(JeusMessage_ClassLoader._10_LEVEL)) {
						logger.log(JeusMessage_ClassLoader._10_LEVEL, JeusMessage_ClassLoader._10, name, e);
					}
					throw new ClassFormatError(e.getMessage());
				}
			}

		} 

		// Uses the archive's ProtectionDomain, so the class gets that archive's code source and
		// permissions.
		return defineClass(name, classBytes, 0, classBytes.length, pd);
	}
	
	/**
	 * Returns the cached owning archive, or scans the archives in order, caching the first one
	 * whose contains() is true. Archives whose contains() throws IOException are skipped, and if
	 * none matches a RuntimeException is thrown.
	 */
	public AbstractArchive getCorrespondingArchive(String name) {
		checkIllegalState();
		
		AbstractArchive archive = null;
		int i;
		
		String entryName = getEntryName(name);
		
		archive = classArchiveMap.get(name);
		
		if(archive == null) {
			for(i = 0; i < archives.length; i++) {
				archive = archives[i];
				
				try {
					if(archive.contains(entryName)) {
						classArchiveMap.put(name, archive);
						return archive;
					}
				} catch (IOException e) {
					continue;
				}
			}
			
			
			if(i == archives.length) {
				throw new RuntimeException("no archive that contains the class "+name);
			}
		}

		return archive;
	}
	
	
	/**
	 * Loads every name in classTable that is not yet a Class, going through loadClass, so the
	 * stored Class may come from the parent. The ConcurrentHashMap iterator is weakly consistent,
	 * so names added during the loop may or may not be visited. The first failure stops the loop:
	 * errors and ClassNotFoundException are rethrown as is, anything else is wrapped.
	 */
	public void loadAllClasses() throws ClassNotFoundException {
		checkIllegalState();
		Object classObj;
		
		Iterator<String> itr = classTable.keySet().iterator();
		while (itr.hasNext()) {
			String className = itr.next();
			classObj = classTable.get(className);
			
			if (! (classObj instanceof Class)) {
				try {
					classTable.put(className, loadClass(className));
				} catch(NoClassDefFoundError e) {
					throw e;
				} catch (ClassNotFoundException e) {
					throw e;
				} catch (Throwable t) {
					throw new JeusRuntimeException(
						"class : " + className +
						", message : " + t.getMessage(), t);
				}
			}
		}
	}

	@Override
	public Enumeration<URL> findResources(String name) throws IOException {
		return findResourcesWithoutDelegate(name);
	}

	public Enumeration<URL> findResourcesWithoutDelegate(String name) throws IOException {
		// Returns null, not an empty enumeration, once closed.
		if (closed) {
			logIfClosed(name);
			return null;
		}

		// Not cached: one URL per archive that has the resource, in archive order; an archive that
		// throws IOException is logged and skipped.
		ArrayList<URL> urlList = new ArrayList<URL>(archives.length);

		for (AbstractArchive archive : archives) {
			try {
				URL url = findResource0(archive, name);
				if (url != null) {
					urlList.add(url);
				}
			} catch (IOException e) {
				if (logger.isLoggable(JeusMessage_ClassLoader._6_LEVEL)) {
					logger.log(JeusMessage_ClassLoader._6_LEVEL, JeusMessage_ClassLoader._6, archive, name, e);
				}
			}
		}

		return Collections.<URL>enumeration(urlList);
	}
	
	@Override
	public URL findResource(String name) {
		if (closed) {
			logIfClosed(name);
			return null;
		}

		// The first archive yielding a URL wins and the result is cached. A miss is cached as
		// NOT_FOUND and stays cached until clear(), even if addNewArchive later adds an archive
		// holding it.
		Object url = resourceMap.get(name);

		if (url == null) {

			for (AbstractArchive archive : archives) {
				try {
					url = findResource0(archive, name);
				} catch (IOException e) {
					logger.log(JeusMessage_ClassLoader._6_LEVEL, JeusMessage_ClassLoader._6, name, archive, e);
				}

				if (url != null) {
					resourceMap.put(name, url);
					return (URL) url;
				}
			}
			
			resourceMap.put(name, NOT_FOUND);
		} else if (url == NOT_FOUND) {
			return null;
		}

		return (URL) url;
	}

	/**
	 * For InputJarArchive, builds a URL whose handler reads the entry from the already open
	 * archive. Other archive types build their own URL.
	 */
	private URL findResource0(AbstractArchive archive, String name) throws IOException {
		if (closed) {
            return null;
        }

		if (archive instanceof InputJarArchive) {
			if (archive.contains(name)) {
				InternalURLStreamHandler streamHandler = new InternalURLStreamHandler((InputJarArchive)archive);
				return archive.getEntryURL(name, streamHandler);
			} else {
				return null;
			}
		} else {
			return archive.getEntryURL(name);
		}
	}
	
	/**
	 * Add a certain class name to class list. This method promises that we
	 * will have appropriate class at its return.
	 * But this method won't promise whether that class has been loaded
	 * or link (resolved).
	 * 
	 * @param className class name
	 * @throws ClassNotFoundException 
	 */
	public void addToClassList(String className) throws ClassNotFoundException {
		checkIllegalState();
		
		synchronized(this) {
			Object obj = findLoadedClassFromTable(className);

			if (obj == null || ! (obj instanceof Class)) {
				classTable.put(className, findClass(className));
			}
		}
	}

	/**
	 * Dynamically adds archive. This method can add any type of archive
	 * We can add archive autonomously by calling this method.
	 * 
	 * @param classPathUrl
	 * @throws IOException
	 */
	public void addNewArchive(URL classPathUrl) throws IOException {
		checkIllegalState();

		AbstractArchive newArchive;
		
    	// transform the url to file
    	File archiveAsFile = new File(classPathUrl.getFile());

    	if (archiveAsFile.isDirectory()) {
    		// if the file is directory, then make file archive.
    		newArchive = FileArchiveFactory.openArchiveStatic(archiveAsFile);
    	} else {
    		// open as Jar Archive
    		newArchive = JarArchiveFactory.openArchiveStatic(archiveAsFile);
    	}
		
		synchronized (this) {
			// first traverse to check whether the current ClassLoader already
			// have
			// same archive
			for (AbstractArchive archive : archives) {
				if (archive.equals(newArchive)) {
					newArchive.close();
					return;
				}
			}

			newArchive.setProtectionDomain(new ProtectionDomain(newArchive.getCodeSource(), newArchive.getPermissionCollection(), this, null));

			AbstractArchive[] newArchiveArray = new AbstractArchive[archives.length + 1];

			// make new archive array
			System.arraycopy(archives, 0, newArchiveArray, 0, archives.length);
			// Built as a new array and assigned in one step, so readers of the volatile field see
			// either the old or the new array.
			newArchiveArray[newArchiveArray.length - 1] = newArchive;

			// replace archives with newly made array
			this.archives = newArchiveArray;
			
			composeClassPathString();

			this.urls.add(classPathUrl);

			// load class into this new jar archive
			registerClasses();
		}
	}

	/**
	 * Check whether the class is included in current ArchiveClassLoader or not.
	 * 
	 * @param className
	 */
	public boolean isIncluded(String className) {
		checkIllegalState();
		
		return classTable.containsKey(className);
	}
	
	/**
	 * Create new tem ClassLoader all the entries will come from the original
	 * archive
	 */
	@Override
	public ClassLoader getNewTempClassLoader() {
		checkIllegalState();
		
		ArchiveClassLoader newLoader = new ArchiveClassLoader(getParent());
		return initNewTempClassLoader(newLoader);
	}

	protected ArchiveClassLoader initNewTempClassLoader(ArchiveClassLoader newLoader) {
		// initiate the newly created ClassLoader
		newLoader.archives = archives;
		newLoader.classPath = classPath;

		// copy the class entries into the new ClassLoader and mark them
		// as not loaded in this one.
		newLoader.classTable.putAll(classTable);
		// The temporary loader now holds the Class objects this loader defined, while this
		// loader's entries turn into NOT_LOADED. A later lookup here gets the same classes back
		// through findLoadedClass instead of redefining them.
		for (String key : classTable.keySet()) {
			classTable.put(key, NOT_LOADED);
		}
		
		newLoader.classArchiveMap.putAll(classArchiveMap);
		newLoader.resourceMap.putAll(resourceMap);

		return newLoader;
	}

	@Override
	public synchronized void addTransformer(ClassTransformer transformer) {
		if (jpaClassTransformers == null) {
			jpaClassTransformers = new ArrayList<ClassTransformer>();
		}

		this.jpaClassTransformers.add(transformer);

	}

	public synchronized void addTransformer(ClassFileTransformer transformer) {
		if (springAOPClassFileTransformers == null) {
			springAOPClassFileTransformers = new ArrayList<ClassFileTransformer>();
		}

		this.springAOPClassFileTransformers.add(transformer);
	}

	/**
	 * Same as getNewTempClassLoader.
	 */
	public ClassLoader getThrowawayClassLoader() {
		return getNewTempClassLoader();
	}

	/**
	 * Runs only once: closes each archive, logging any that fail, then empties all caches. After
	 * this, checkIllegalState throws and the lookup methods return null.
	 */
	public synchronized void clear() {
		if(closed) return;

		closed = true;
        closedTime = new Date().toString();
        
        for (int i = 0; i < archives.length; i++) {
        	if(logger.isLoggable(Level.FINEST)) {
        		logger.log(Level.FINEST, "Close the archive: {0}", archives[i].getArchiveUri());
        	}
        	
        	try {
        		archives[i].close();
        	} catch (IOException e) {
        		logger.log(Level.FINEST, "Could not close the archive: " + archives[i].getArchiveUri(), e);
        	}
		}

        classTable.clear();
        classArchiveMap.clear();
        resourceMap.clear();
	}

	protected final void checkIllegalState() {
		if (closed) {
			throw new IllegalStateException("Could not access closed ClassLoader");
		}
	}

	/**
	 * Empty here; loadClass and the resource lookups pass it the requested name.
	 */
	protected void logIfClosed(String resourceName) {
	}

	/**
     * Converts a class name to its archive entry path (a.b.c -> a/b/c.class).
     * For array class names the component class name is used.
     */
    protected static String getEntryName(String className) {
    	Object[] temp = StringUtil.getNormalizedClassName(className);
    	if (temp != null) {
            className = (String) temp[0];
        }

    	return className.replace('.', '/') + ".class";
    }

    /**
     * Arrays.asList returns a fixed-size view of the array current at call time; archives added
     * later through addNewArchive replace the array and do not appear in it.
     */
    public List<AbstractArchive> getArchives() {
        return Arrays.asList(archives);
    }

    public URL[] getClassPathAsUrl() {
        return urls.toArray(new URL[urls.size()]);
    }

    public void releaseLock() {
    }

    /**
     * Defines bytes as given: no ProtectionDomain argument, no transformers, and no classTable
     * entry. Later lookups still find the class through findLoadedClass.
     */
    public Class defineClass(String classBinaryName, byte[] classData) {
        return defineClass(classBinaryName, classData, 0, classData.length);
    }

    /**
     * Serves a jar URL from an already open InputJarArchive. getEntryName comes from
     * JarURLConnection parsing the part after "!/", and a missing entry yields
     * FileNotFoundException, as URL streams usually report it.
     */
    private static class InternalJarURLConnection extends JarURLConnection {
        private final InputJarArchive mArchive;

        private InternalJarURLConnection(URL url, InputJarArchive theArchive) throws MalformedURLException {
            super(url);
            this.mArchive = theArchive;
        }

        @Override 
        public JarFile getJarFile() throws IOException {
            return mArchive.getJarFile();
        }

        /**
         * Nothing to connect, since the archive is already open.
         */
        @Override
        public void connect() throws IOException {
        }

        @Override
        public InputStream getInputStream() throws IOException {
            String entryName = getEntryName();
            InputStream inputStream = mArchive.getEntry(entryName);
            if (inputStream == null) {
                throw new FileNotFoundException((mArchive.toString() + " doesn't have the \"" + entryName + "\" entry"));
            }

            return inputStream;
        }
    }

    /**
     * Binds every URL it opens to one InputJarArchive, so reading such a URL goes through the
     * archive rather than reopening the jar file.
     */
    private static class InternalURLStreamHandler extends URLStreamHandler {
        private final InputJarArchive mArchive;

        private InternalURLStreamHandler(InputJarArchive theArchive) {
            this.mArchive = theArchive;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return new InternalJarURLConnection(u, this.mArchive);
        }
    }

}
