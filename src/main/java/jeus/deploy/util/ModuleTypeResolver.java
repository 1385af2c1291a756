/*
 * Guesses the Java EE module type of a deployment archive through an ordered chain of checks. The
 * checks are file extension for jar-file archives, then standard or JEUS descriptor entries, then
 * embedded modules that mark an enterprise application, then manifest and class-annotation
 * inspection, and finally a WEB-INF entry. Each check either returns its type or yields null,
 * which passes control to the next. A null from the whole chain means the type is undetermined.
 * The descriptor path constants also serve getEntry and getDeploymentDescriptor, which map a type
 * or an archive to its standard descriptor.
 */
package jeus.deploy.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.enterprise.deploy.shared.ModuleType;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.archivist.InputJarArchive;
import org.objectweb.asm.ClassReader;

public class ModuleTypeResolver {
    // ////////////////////////////////////////////////////////////////////////
    // Standard Application deployment descriptors
    // ////////////////////////////////////////////////////////////////////////
    final static String EAR_ENTRY = "META-INF/application.xml";
    final static String EJB_ENTRY = "META-INF/ejb-jar.xml";
    final static String WAR_ENTRY = "WEB-INF/web.xml";
    final static String CAR_ENTRY = "META-INF/application-client.xml";
    final static String RAR_ENTRY = "META-INF/ra.xml";


    /**
     * Vendor descriptors, checked alongside the standard ones in determineByDescriptor. The
     * application-level one is not among those checked there.
     */
    public final static String JEUS_EAR_ENTRY = "META-INF/jeus-application-dd.xml";
    public final static String JEUS_EJB_ENTRY = "META-INF/jeus-ejb-dd.xml";
    public final static String JEUS_WAR_ENTRY = "WEB-INF/jeus-web-dd.xml";
    public final static String JEUS_CAR_ENTRY = "META-INF/jeus-client-dd.xml";
    public final static String JEUS_RAR_ENTRY = "META-INF/jeus-connector-dd.xml";


    /**
     * Tested as a plain archive entry, and only as the last step for directory archives.
     */
    final static String WEB_INF = "WEB-INF";

    // If you want to determine ModuleType, there are several rules with order.
    // The rules in order are as follows:
    //
    // 1. determine type by uri in InputJarArchive
    // 2. determine type by deployment descriptors in archive
    // 3. determine type by embedded files in archive
    // 4. if it is JarFile, evaluate type by introspecting it
    // 5. if it is FileArchive, introspect it for EJB classes, then check WEB-INF
    //

    public static ModuleType getModuleType(AbstractArchive archive) throws IOException {
        // Level 0 means a top-level archive, whose embedded-module check walks every entry.
        return getModuleType(archive, 0);
    }

    /**
     * Level 0 scans all entries for embedded modules. Any other level limits a directory archive
     * to the regular files directly inside it. The archive must be non-null. With assertions off,
     * a null archive fails on the first method call instead.
     */
    public static ModuleType getModuleType(AbstractArchive archive, int level) throws IOException {
        assert archive != null;
        String uri = archive.getArchiveUri();

        boolean isJarFile = false;

        // For packed jar archives the extension alone decides EAR, WAR and RAR, with no descriptor
        // check. For example, "app.war" is WAR even without web.xml. Any other extension continues
        // down the chain, flagged as a plain jar.
        if (archive instanceof InputJarArchive) {
            if (uri.endsWith(ModuleType.EAR.getModuleExtension())) {
                return ModuleType.EAR;
            } else if (uri.endsWith(ModuleType.WAR.getModuleExtension())) {
                return ModuleType.WAR;
            } else if (uri.endsWith(ModuleType.RAR.getModuleExtension())) {
                return ModuleType.RAR;
            } else {
                isJarFile = true;
            }
        }

        ModuleType type = null;

        // Descriptor order decides mixed archives. An archive holding both application.xml and
        // ejb-jar.xml is EAR, and ejb-jar.xml wins over web.xml.
        type = determineByDescriptor(archive);
        if (type != null) {
            return type;
        }

        if (level == 0) {
            type = determineByEmbeddedFiles(archive);
        } else {
            type = determineByOneLevelCheckOfEmbeddedFiles(archive);
        }
        if (type != null) {
            return type;
        }

        // Archives that are neither jar files nor directory archives get no introspection and end
        // with null here.
        if (isJarFile) {
            type = determineByInstrospection(archive);
        } else {
            if (archive instanceof FileArchive) {
                // Class inspection runs before the WEB-INF test, so a directory with WEB-INF and
                // an annotated EJB class is typed EJB.
                type = determineEJBModuleByInstrospection(archive);

                if (type == null) {
                    type = determineWebModuleByWEBINF(archive);
                }
            }
        }

        return type;
    }

    /**
     * Get Entry. The Entry is relative URI from root of Module
     *
     * @param moduleType
     * @return String
     */
    public static String getEntry(ModuleType moduleType) {
        if (moduleType == ModuleType.EAR) {
            return EAR_ENTRY;
        } else if (moduleType == ModuleType.EJB) {
            return EJB_ENTRY;
        } else if (moduleType == ModuleType.WAR) {
            return WAR_ENTRY;
        } else if (moduleType == ModuleType.RAR) {
            return RAR_ENTRY;
        } else {
            return CAR_ENTRY;
        }
    }

    /**
     * Returns the standard deployment descriptor of the archive, or null if none is found.
     */
    public static InputStream getDeploymentDescriptor(AbstractArchive archive) throws IOException {
        // The type comes only from descriptor presence. The returned stream belongs to the caller,
        // who must close it, and any exception while opening the entry is reported as null.
        ModuleType myType = determineByDescriptor(archive);

        if (myType == null)
            return null;

        try {
            if (myType == ModuleType.EAR) {
                return archive.getEntry(EAR_ENTRY);
            } else if (myType == ModuleType.EJB) {
                return archive.getEntry(EJB_ENTRY);
            } else if (myType == ModuleType.WAR) {
                return archive.getEntry(WAR_ENTRY);
            } else if (myType == ModuleType.CAR) {
                return archive.getEntry(CAR_ENTRY);
            } else if (myType == ModuleType.RAR) {
                return archive.getEntry(RAR_ENTRY);
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

    }

    // //////////////////////////////////////////////////////////////////////////
    // private methods
    // //////////////////////////////////////////////////////////////////////////

    private static ModuleType determineByDescriptor(AbstractArchive archive) {
        // An IOException from a lookup is treated as "no descriptor". The caller then moves on to
        // the remaining checks.
        try {
            if (archive.contains(EAR_ENTRY)) {
                return ModuleType.EAR;
            } else if (archive.contains(EJB_ENTRY) || archive.contains(JEUS_EJB_ENTRY)) {
                return ModuleType.EJB;
            } else if (archive.contains(WAR_ENTRY) || archive.contains(JEUS_WAR_ENTRY)) {
                return ModuleType.WAR;
            } else if (archive.contains(RAR_ENTRY) || archive.contains(JEUS_RAR_ENTRY)) {
                return ModuleType.RAR;
            } else if (archive.contains(CAR_ENTRY) || archive.contains(JEUS_CAR_ENTRY)) {
                return ModuleType.CAR;
            } else {
                return null;
            }

        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Returns EAR at the first entry ending in .war or .rar, or at a .jar whose embedded archive
     * contains ejb-jar.xml or application-client.xml. Vendor descriptors inside embedded jars are
     * not considered, and a plain library jar does not count.
     */
    private static ModuleType determineByEmbeddedFiles(AbstractArchive archive) throws IOException {
        Enumeration e = archive.entries();

        while (e.hasMoreElements()) {
            String entry = (String) e.nextElement();

            if (entry.endsWith(".war") || entry.endsWith(".rar")) {
                return ModuleType.EAR;
            } else if (entry.endsWith(".jar")) {
                AbstractArchive subArchive = archive.getEmbeddedArchive(entry);

                try {
                    if (subArchive.contains(EJB_ENTRY)) {
                        return ModuleType.EAR;
                    } else if (subArchive.contains(CAR_ENTRY)) {
                        return ModuleType.EAR;
                    }
                } finally {
                    // Closes each opened embedded jar even when returning EAR from inside the try
                    // block.
                    subArchive.close();
                }
            }
        }

        return null;
    }

    private static ModuleType determineByOneLevelCheckOfEmbeddedFiles(AbstractArchive archive) throws IOException {
        // Non-directory archives get the full entry scan instead.
        if (archive instanceof FileArchive == false) {
            return determineByEmbeddedFiles(archive);
        }
        // The archive URI is used as a file-system path. listFiles returns null when it is not a
        // readable directory. Subdirectories, such as exploded modules, are ignored because only
        // regular files pass the filter.
        File archiveFile = new File(archive.getArchiveUri());
        File[] files = archiveFile.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile();
            }
        });
        if (files == null) {
            return null;
        }
        for (int i = 0, length = files.length; i < length; i++) {
            File file = files[i];
            String entry = file.getName();
            if (entry.endsWith(".war") || entry.endsWith(".rar")) {
                return ModuleType.EAR;
            } else if (entry.endsWith(".jar")) {
                AbstractArchive subArchive = archive.getEmbeddedArchive(entry);
                try {
                    if (subArchive.contains(EJB_ENTRY)) {
                        return ModuleType.EAR;
                    } else if (subArchive.contains(CAR_ENTRY)) {
                        return ModuleType.EAR;
                    }
                } finally {
                    subArchive.close();
                }
            }
        }
        return null;
    }

    /**
     * A Main-Class manifest attribute marks an application client. Manifest read errors are
     * ignored and the EJB class scan runs instead.
     */
    private static ModuleType determineByInstrospection(AbstractArchive archive) {
        try {
            Manifest manifest = archive.getManifest();
            if (manifest != null) {
                Attributes mainAttrs = manifest.getMainAttributes();
                final String mainClass = mainAttrs.getValue(Attributes.Name.MAIN_CLASS);

                if (mainClass != null) {
                    return ModuleType.CAR;
                }
            }
        } catch (IOException ex) {
        }

        // if not determined, check whether it is EJB or not
        return determineEJBModuleByInstrospection(archive);
    }

    /**
     * Scans class entries until one satisfies the EJB annotation checker. Any exception for a
     * single entry is swallowed, so one unreadable class file does not stop the scan.
     */
    private static ModuleType determineEJBModuleByInstrospection(AbstractArchive archive) {
        Enumeration e = archive.entries();

        while (e.hasMoreElements()) {
            String entry = (String) e.nextElement();
            try {
                if (entry.endsWith(".class")) {
                    boolean ok = checkIfEJBClass(archive, entry);

                    if (ok) {
                        return ModuleType.EJB;
                    }
                }
            } catch (Exception ex) {
            }
        }

        return null;
    }

    /**
     * ASM parses the class bytes, and accept with flags 0 visits the full class. The checker's
     * needClassLoading result is taken as the EJB indicator. The entry stream is closed in every
     * case, and close errors are ignored.
     */
    private static boolean checkIfEJBClass(AbstractArchive moduleArchive, String entry) throws IOException {
        InputStream is = moduleArchive.getEntry(entry);

        try {
            ClassReader cr = new ClassReader(is);
            JavaEEClassAnnotationChecker classVisitor = new JavaEEClassAnnotationChecker(
                    JavaEEClassAnnotationChecker.CheckerType.EJB);
            cr.accept(classVisitor, 0);
            return classVisitor.needClassLoading();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    /**
     * Any archive containing a WEB-INF entry is taken as a web module. An IOException yields null.
     */
    private static ModuleType determineWebModuleByWEBINF(AbstractArchive archive) {
        try {
            if (!archive.contains(WEB_INF)) {
                return null;
            }

            return ModuleType.WAR;
        } catch (IOException ioException) {
            return null;
        }
    }
}
