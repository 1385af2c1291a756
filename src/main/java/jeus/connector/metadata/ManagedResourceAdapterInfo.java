package jeus.connector.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jeus.deploy.deployer.ModuleDeployer;
import jeus.xml.binding.jeusDD.ConnectorConnectionPoolType;

/**
 * Everything deployment learns about one resource adapter module, from ra.xml, the runtime
 * descriptor or annotations: the connector metadata, connection definitions with their pools,
 * activation specs, administered objects and the work manager's pool.
 */
public class ManagedResourceAdapterInfo {
	private final String appName;
	private final String moduleName;

	private ConnectorMetadata connectorMetadata;
	private boolean configuredByDomainXml;
	private boolean descriptorRequiredForResourceAdapterClass;
	private WorkerPoolMetadata workManagerDescriptor;

	private final List<ConnectionDefinitionMetadata> connectionDefinitionList = new ArrayList<ConnectionDefinitionMetadata>();
	private final List<ConnectorConnectionPoolType> connectionPoolJaxbList = new ArrayList<ConnectorConnectionPoolType>();
	private final Map<String, ActivationSpecMetadata> activationSpecList = new LinkedHashMap<String, ActivationSpecMetadata>();
	private final Map<String, AdministeredObjectMetadata> administeredObjectList = new LinkedHashMap<String, AdministeredObjectMetadata>();

	/**
	 * @param moduleName the module's name in its application, null for a standalone adapter
	 */
	public ManagedResourceAdapterInfo(String appName, String moduleName) {
		this.appName = appName;
		this.moduleName = moduleName;
	}

	public String getAppName() {
		return appName;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getModuleId() {
		return ModuleDeployer.getUniqueModuleId(appName, moduleName);
	}

	public ConnectorMetadata getConnectorMetadata() {
		return connectorMetadata;
	}

	public void setConnectorMetadata(ConnectorMetadata connectorMetadata) {
		this.connectorMetadata = connectorMetadata;
	}

	/**
	 * Whether the adapter's pools come from a connector resource of the domain rather than the
	 * module's own runtime descriptor.
	 */
	public boolean isConfiguredByDomainXml() {
		return configuredByDomainXml;
	}

	public void setConfiguredByDomainXml(boolean configuredByDomainXml) {
		this.configuredByDomainXml = configuredByDomainXml;
	}

	/**
	 * Whether only ra.xml can name the ResourceAdapter class (more than one class carries the
	 * Connector annotation).
	 */
	public boolean isDescriptorRequiredForResourceAdapterClass() {
		return descriptorRequiredForResourceAdapterClass;
	}

	public void setDescriptorRequiredForResourceAdapterClass(boolean required) {
		this.descriptorRequiredForResourceAdapterClass = required;
	}

	public WorkerPoolMetadata getWorkManagerDescriptor() {
		return workManagerDescriptor;
	}

	public void setWorkManagerDescriptor(WorkerPoolMetadata workManagerDescriptor) {
		this.workManagerDescriptor = workManagerDescriptor;
	}

	public List<ConnectionDefinitionMetadata> getConnectionDefinitionList() {
		return connectionDefinitionList;
	}

	public List<ConnectorConnectionPoolType> getConnectionPoolJaxbList() {
		return connectionPoolJaxbList;
	}

	/**
	 * Activation specs by message listener type.
	 */
	public Map<String, ActivationSpecMetadata> getActivationSpecList() {
		return activationSpecList;
	}

	/**
	 * Administered objects by interface name.
	 */
	public Map<String, AdministeredObjectMetadata> getAdministeredObjectList() {
		return administeredObjectList;
	}
}
