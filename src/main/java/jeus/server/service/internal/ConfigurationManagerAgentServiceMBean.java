package jeus.server.service.internal;

import java.util.List;
import java.util.Map;

import jeus.server.config.ConfigurationChange;
import jeus.server.service.JEUSServiceMBean;
import jeus.xml.binding.util.JeusBindingInterface;

/**
 * An agent to manage configuration beans for each Server instance.
 */
public interface ConfigurationManagerAgentServiceMBean extends JEUSServiceMBean {
    /**
     * Names used to register the agent's MBean. Its parent key is J2EEServer, so there is one
     * agent per server.
     */
    String J2EE_TYPE = "JeusService";
    String JEUS_TYPE = "ConfigurationManagerAgentService";
    String[] parentKeyMap = new String[]{"J2EEServer"};

    /**
     * Activate the configurations and return the each {@link ConfigurationChange}s.
     */
    Map<ConfigurationType, ConfigurationChange> activate(Map<ConfigurationType, JeusBindingInterface> beforeRootTypes,
                                                         Map<ConfigurationType, JeusBindingInterface> afterRootTypes, Map<ConfigurationType, List<String>> queryList);

    /**
     * Reload the monitored xml files.
     *
     * @return success or not.
     */
    boolean loadConfigurations();

    /**
     * Resynchronize beans with xml files.
     * Activates the given configurations and then reloads the xml files.
     */
    void resynchronizeConfigurations(Map<ConfigurationType, JeusBindingInterface> beforeRootTypes,
                                     Map<ConfigurationType, JeusBindingInterface> afterRootTypes);

    /**
     * Only Domain type has runtime config.
     */
    JeusBindingInterface getServerRunningConfig();
}
