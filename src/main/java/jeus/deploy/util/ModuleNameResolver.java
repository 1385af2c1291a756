/*
 * Works out a name for a deployment archive or for a module inside an enterprise application
 * archive. It first reads the name from the standard descriptor that matches the module type. If
 * the descriptor gives none, it falls back to a name built from the archive's URI. When the caller
 * passes no type, ModuleTypeResolver detects it from the archive. A separate routine takes a
 * uri-to-name table, gives duplicate names unique suffixed values in place, and reports which uri
 * each renamed module clashed with.
 */
package jeus.deploy.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.deploy.shared.ModuleType;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.io.AppClientDeploymentDescriptorFile;
import jeus.deploy.io.ApplicationDeploymentDescriptorFile;
import jeus.deploy.io.ConnectorDeploymentDescriptorFile;
import jeus.deploy.io.EjbDeploymentDescriptorFile;
import jeus.deploy.io.WebDeploymentDescriptorFile;
import jeus.util.file.FileUtils;
import jeus.xml.binding.j2ee.ApplicationClientType;
import jeus.xml.binding.j2ee.ApplicationType;
import jeus.xml.binding.j2ee.ConnectorType;
import jeus.xml.binding.j2ee.EjbJarType;
import jeus.xml.binding.j2ee.WebAppType;

public class ModuleNameResolver {
    /**
     * Used when the caller passes a null prefix, so a second module named "web" becomes "web_1".
     */
    private final static String DEFAULT_CONFLICT_NAME_PREFIX = "_";

    /**
     * Returns null if the archive is null or missing, or if no type can be detected. Otherwise it
     * returns the descriptor name, or else the archive URI's file name without its extension.
     * Exceptions from reading the descriptor propagate to the caller.
     */
    public static String getModuleName(AbstractArchive archive, ModuleType type) throws IOException, JAXBException {
        if (archive == null || archive.exists() == false) {
            return null;
        }
        if (type == null) {
            type = ModuleTypeResolver.getModuleType(archive);
        }
        if (type == null) {
            return null;
        }

        String moduleName = null;
        moduleName = getModuleNameFromDeploymentDescriptor(archive, type);
        if (moduleName == null) {
            moduleName = FileUtils.getFileNameWithoutExtension(archive.getArchiveUri());
        }

        return moduleName;
    }



    /**
     * Picks the descriptor reader for the given type and returns null when the descriptor entry is
     * absent or its name element is unset. For EAR it reads application-name rather than
     * module-name. Any type other than the five handled ones gives null without touching the
     * archive.
     */
    private static String getModuleNameFromDeploymentDescriptor(AbstractArchive archive, ModuleType type) throws IOException, JAXBException {
        String moduleName = null;
        if (type == ModuleType.EAR) {
            ApplicationDeploymentDescriptorFile appDeploymentDescriptorFile = new ApplicationDeploymentDescriptorFile();
            if (appDeploymentDescriptorFile.existsDescriptorFile(archive)) {
                ApplicationType applicationType = (ApplicationType) appDeploymentDescriptorFile.getDeploymentDescriptor(archive);
                moduleName = getApplicationNameFromApplicationType(applicationType);
            }
        } else if (type == ModuleType.WAR) {
            WebDeploymentDescriptorFile webDeploymentDescriptorFile = new WebDeploymentDescriptorFile();
            if (webDeploymentDescriptorFile.existsDescriptorFile(archive)) {
                WebAppType webApp = (WebAppType)webDeploymentDescriptorFile.getDeploymentDescriptor(archive);
                moduleName = getModuleNameFromWebAppType(webApp);
            }
        } else if (type == ModuleType.EJB) {
            EjbDeploymentDescriptorFile ejbDeploymentDescriptorFile = new EjbDeploymentDescriptorFile();
            if (ejbDeploymentDescriptorFile.existsDescriptorFile(archive)) {
                EjbJarType  ejbJar = (EjbJarType)ejbDeploymentDescriptorFile.getDeploymentDescriptor(archive);
                moduleName = getModuleNameFromEjbJarType(ejbJar);
            }
        } else if (type == ModuleType.RAR) {
            ConnectorDeploymentDescriptorFile connectorDeploymentDescriptorFile = new ConnectorDeploymentDescriptorFile();
            if (connectorDeploymentDescriptorFile.existsDescriptorFile(archive)) {
                ConnectorType connector = (ConnectorType)connectorDeploymentDescriptorFile.getDeploymentDescriptor(archive);
                moduleName = getModuleNameFromConnectorType(connector);
            }
        } else if (type == ModuleType.CAR) {
            AppClientDeploymentDescriptorFile appClientDeploymentDescriptorFile = new AppClientDeploymentDescriptorFile();
            if (appClientDeploymentDescriptorFile.existsDescriptorFile(archive)) {
                ApplicationClientType client = (ApplicationClientType)appClientDeploymentDescriptorFile.getDeploymentDescriptor(archive);
                moduleName = getModuleNameFromApplicationClientType(client);
            }
        } else {
            return null;
        }
        return moduleName;
    }

    /**
     * Opens the module at moduleUri inside the enterprise archive and resolves its name the same
     * way as getModuleName. The fallback keeps moduleUri's path rather than a bare file name.
     * Returns null for a missing archive, a null uri, a missing embedded module, or an
     * undetectable type.
     */
    public static String getModuleNameInEAR(AbstractArchive earArchive, String moduleUri, ModuleType type)
            throws IOException, JAXBException {
        if (earArchive == null || earArchive.exists() == false || moduleUri == null) {
            return null;
        }

        String moduleName = null;
        AbstractArchive moduleArchive = null;
        try {
            moduleArchive = earArchive.getEmbeddedArchive(moduleUri);
            if (moduleArchive == null || moduleArchive.exists() == false) {
                return null;
            }

            if (type == null) {
                type = ModuleTypeResolver.getModuleType(moduleArchive);
            }
            if (type == null) {
                return null;
            }

            moduleName = getModuleNameFromDeploymentDescriptor(moduleArchive, type);
            if (moduleName == null) {
                // fall back to the module path without its extension
                moduleName = FileUtils.getPathWithoutExtension(moduleUri);
            }
        } finally {
            // This also runs on the early null returns, so an embedded archive that exists but has
            // no detectable type is still closed.
            if (moduleArchive != null) {
                moduleArchive.close();
            }
        }
        return moduleName;
    }

    /**
     * Reads the application-name element. It returns null when the binding is null or the element
     * is not set.
     */
    public static String getApplicationNameFromApplicationType(ApplicationType app) {
        String applicationName = null;
        if (app != null && app.isSetApplicationName()) {
            applicationName = app.getApplicationName().getValue();
        }
        return applicationName;
    }

    /**
     * Same null-or-unset rule as the other extractors, applied to the application client's
     * module-name element.
     */
    public static String getModuleNameFromApplicationClientType(ApplicationClientType client) {
        String moduleName = null;
        if (client != null && client.isSetModuleName()) {
            moduleName = client.getModuleName().getValue();
        }
        return moduleName;
    }

    /**
     * Same null-or-unset rule, applied to the connector's module-name element.
     */
    public static String getModuleNameFromConnectorType(ConnectorType connector) {
        String moduleName = null;
        if (connector != null && connector.isSetModuleName()) {
            moduleName = connector.getModuleName().getValue();
        }
        return moduleName;
    }

    /**
     * Same null-or-unset rule, applied to the EJB jar's module-name element.
     */
    public static String getModuleNameFromEjbJarType(EjbJarType ejbJar) {
        String moduleName = null;
        if (ejbJar != null && ejbJar.isSetModuleName()) {
            moduleName = ejbJar.getModuleName().getValue();
        }
        return moduleName;
    }

    /**
     * The web-app binding stores module-name inside its mixed description/display-name/icon list.
     * So the list is scanned for the first element whose local name is module-name and whose value
     * is the j2ee String binding. Matching elements with other value types are passed over and the
     * scan continues.
     */
    public static String getModuleNameFromWebAppType(WebAppType webApp) {
        String moduleName = null;
        if (webApp != null && webApp.isSetDescriptionAndDisplayNameAndIcon()) {
            List descriptionAndDisplaynameAndIconList = webApp.getDescriptionAndDisplayNameAndIcon();
            for (int i = 0; i < descriptionAndDisplaynameAndIconList.size(); i++) {
                // Assumes every item in the mixed list is a JAXBElement.
                JAXBElement jaxbElement = (JAXBElement)descriptionAndDisplaynameAndIconList.get(i);
                if (jaxbElement.getName().getLocalPart().equals("module-name")) {
                    Object object = jaxbElement.getValue();
                    // JAXBElement 의 value 는 여러 타입으로 존재할 수 있으므로 String 만 처리
                    if (object instanceof jeus.xml.binding.j2ee.String) {
                        jeus.xml.binding.j2ee.String moduleNameValue = (jeus.xml.binding.j2ee.String) object;
                        moduleName = moduleNameValue.getValue();
                        break;
                    }
                }
            }
        }
        return moduleName;
    }

    /**
     * 주어진 Map 테이블의 (Key, value) 쌍에서 value 값이 '동일한 값' 에 대한 rename 을 처리한다.
     * 1. 중복된 값에는 conflictNamePrefix 와 번호를 붙여, 기존 값과 겹치지 않는 유일값으로 변환한다.
     * 2. 변환된 값은 주어진 moduleNameTable 에 반영된다.
     *
     * @param moduleNameTable
     * @param conflictNamePrefix
     * @return uri of Rename module : uri of duplicated module
     */

    public static Map<String, String> checkAndResolveConflictedModuleName(Map<String, String> moduleNameTable, String conflictNamePrefix) {
        // An empty or null table gives null rather than an empty map. A non-empty table with no
        // duplicates gives an empty map.
        if (moduleNameTable == null || moduleNameTable.isEmpty()) {
            return null;
        }

        if (conflictNamePrefix == null) {
            conflictNamePrefix = DEFAULT_CONFLICT_NAME_PREFIX;
        }

        // Groups uris by their original name, in the table's iteration order. The first uri of
        // each group keeps the name. The map is never updated with generated names, so the
        // collision check below sees only original names.
        Map<String, List<String>> name2uri = new LinkedHashMap<String, List<String>>();
        Map<String, String> conflictedUriAndOriginalUri;

        String name;
        List<String> keyList;
        for (Map.Entry<String, String> entry : moduleNameTable.entrySet()) {
            String uri = entry.getKey();
            name = entry.getValue();

            keyList = name2uri.get(name);
            if (keyList == null) {
                keyList = new ArrayList<String>();
                name2uri.put(name, keyList);
            }
            keyList.add(uri);
        }

        // Holds each renamed uri mapped to the uri that kept the original name.
        conflictedUriAndOriginalUri = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : name2uri.entrySet()) {
            int index = 0;
            String originalModuleName = entry.getKey();
            String originalModuleUri = null;
            String conflictedModuleUri = null;
            String uniqueModuleName;
            for (String uri : entry.getValue()) {
                if (index == 0) {
                    uniqueModuleName = originalModuleName;
                    originalModuleUri = uri;
                } else {
                    // Example: {a.war=web, b.war=web, c.war=web_1} gives groups web=[a,b] and
                    // web_1=[c]. For b, the candidate "web_1" is already an original name, so
                    // index moves to 2 and b becomes "web_2". c keeps "web_1", and the result is
                    // {b.war=a.war}.
                    uniqueModuleName = originalModuleName + conflictNamePrefix + index;
                    // Groups are created with one uri each and never emptied, so a non-null list
                    // here always means the candidate name is taken.
                    for (keyList = name2uri.get(uniqueModuleName); keyList != null && keyList.isEmpty() == false; keyList = name2uri.get(uniqueModuleName)) {
                        uniqueModuleName = originalModuleName + conflictNamePrefix + ++index;
                    }
                    conflictedModuleUri = uri;
                    conflictedUriAndOriginalUri.put(conflictedModuleUri, originalModuleUri);
                }

                // Writes the chosen name back into the caller's map. Only values of existing keys
                // change, and the loop iterates name2uri, so the table is not structurally
                // modified during iteration.
                moduleNameTable.put(uri, uniqueModuleName);
                // Because index advances after each uri, the next duplicate starts one past the
                // last suffix used, including any skipped ones.
                index++;
            }
        }
        return conflictedUriAndOriginalUri;
    }


}
