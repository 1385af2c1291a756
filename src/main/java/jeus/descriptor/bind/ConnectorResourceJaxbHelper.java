package jeus.descriptor.bind;

import java.util.List;

import javax.xml.bind.JAXBException;

import jeus.connector.metadata.WorkerPoolMetadata;
import jeus.descriptor.extresource.ConnectorResourceDescriptor;
import jeus.xml.binding.ObjectFactoryHelper;
import jeus.xml.binding.jeusDD.ConnectorConnectionPoolType;
import jeus.xml.binding.jeusDD.ConnectorType;
import jeus.xml.binding.jeusDD.JcaWorkerPoolType;
import jeus.xml.binding.jeusDD.ObjectFactory;

/**
 * Maps a connector element of the domain onto {@link ConnectorResourceDescriptor} and back. The
 * resource-adapter-module-id names a standalone adapter by its module name, and an adapter in an
 * application as "application#module". Connection pools are copied, never shared with the
 * domain tree.
 */
public class ConnectorResourceJaxbHelper {
	private static final String APPLICATION_MODULE_SEPARATOR = "#";

	public static ConnectorResourceDescriptor getDescriptor(ConnectorType connectorType) throws JAXBException {
		ConnectorResourceDescriptor desc = new ConnectorResourceDescriptor();
		String id = connectorType.getResourceAdapterModuleId();
		int pos = id.indexOf(APPLICATION_MODULE_SEPARATOR);
		if (pos < 0) {
			desc.setApplicationName(id);
			desc.setResourceAdapterModuleName(id);
		} else {
			desc.setApplicationName(id.substring(0, pos));
			desc.setResourceAdapterModuleName(id.substring(pos + 1));
		}
		for (ConnectorConnectionPoolType pool : connectorType.getConnectionPool()) {
			desc.addConnectorConnectionPool(pool.cloneConnectorConnectionPoolType());
		}
		desc.setWorkerPoolMetadata(new WorkerPoolMetadata(connectorType.getWorkerPool()));
		return desc;
	}

	/**
	 * The connector element for an adapter's pools and work manager. A module name that is null
	 * or equal to the application name is a standalone adapter. Without work manager settings no
	 * worker-pool is written, so the domain's defaults apply.
	 */
	public static ConnectorType getConnectorTypeJaxb(String appName, String moduleName,
			List<ConnectorConnectionPoolType> pools, WorkerPoolMetadata workerPool) throws JAXBException {
		ObjectFactory objectFactory = ObjectFactoryHelper.getJeusDDObjectFactory();
		ConnectorType connectorType = objectFactory.createConnectorType();
		if (moduleName == null || moduleName.equals(appName)) {
			connectorType.setResourceAdapterModuleId(appName);
		} else {
			connectorType.setResourceAdapterModuleId(appName + APPLICATION_MODULE_SEPARATOR + moduleName);
		}
		for (ConnectorConnectionPoolType pool : pools) {
			connectorType.getConnectionPool().add(pool.cloneConnectorConnectionPoolType());
		}
		if (workerPool != null) {
			JcaWorkerPoolType workerPoolType = objectFactory.createJcaWorkerPoolType();
			workerPoolType.setMin(workerPool.getMinSize());
			workerPoolType.setMax(workerPool.getMaxSize());
			workerPoolType.setKeepAliveTime(workerPool.getKeepAliveTime());
			workerPoolType.setQueueSize(workerPool.getQueueSize());
			workerPoolType.setShutdownTimeout(workerPool.getShutdownTimeout());
			connectorType.setWorkerPool(workerPoolType);
		}
		return connectorType;
	}
}
