package jeus.container.namingenv;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The naming environments of one application: its own (java:app), one per module and one per
 * component. A module's environment falls back on the application's, a component's on its
 * module's; injections of a class no component declares are looked up in all of them.
 */
public class ApplicationNamingEnvManager {
    private final NamingEnvironment appNamingEnvironment;
    private final Map<String, NamingEnvironment> moduleEnvironments = new LinkedHashMap<String, NamingEnvironment>();
    private final Map<String, NamingEnvironment> compEnvironments = new LinkedHashMap<String, NamingEnvironment>();

    public ApplicationNamingEnvManager(NamingEnvironment appNamingEnvironment) {
        this.appNamingEnvironment = appNamingEnvironment;
    }

    public NamingEnvironment getAppNamingEnvironment() {
        return appNamingEnvironment;
    }

    public synchronized void addModuleNamingEnvironment(String moduleName, NamingEnvironment env) {
        if (env.getParentNamingEnvironment() == null && env != appNamingEnvironment) {
            env.setParentNamingEnvironment(appNamingEnvironment);
        }
        moduleEnvironments.put(moduleName, env);
    }

    /**
     * @param componentName the name, unique in the application, of the component, such as
     *                      "module/bean"
     */
    public synchronized void addCompNamingEnvironment(String componentName, NamingEnvironment env) {
        compEnvironments.put(componentName, env);
    }

    public synchronized Collection<NamingEnvironment> getModuleNamingEnvironments() {
        return new ArrayList<NamingEnvironment>(moduleEnvironments.values());
    }

    public synchronized Collection<NamingEnvironment> getCompNamingEnvironments() {
        return new ArrayList<NamingEnvironment>(compEnvironments.values());
    }
}
