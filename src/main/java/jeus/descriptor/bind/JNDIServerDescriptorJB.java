/*
 * Builds a JNDI server descriptor from a runtime server configuration, using only the naming
 * server's thread pooling settings. If there is no naming server element, an empty descriptor is
 * returned. If pooling is missing, a shared pool is created with its default reserved-thread count
 * and written back into the configuration, so later readers of the same ServerType see it.
 * Defaults are filled before the pooling is converted.
 */
package jeus.descriptor.bind;

import java.io.Serializable;

import jeus.descriptor.jeusserver.JNDIServerDescriptor;
import jeus.util.XmlUtils;
import jeus.xml.binding.jeusDD.NamingServerType;
import jeus.xml.binding.jeusDD.ObjectFactory;
import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.jeusDD.SharedPoolType;
import jeus.xml.binding.jeusDD.ThreadPoolingType;

public class JNDIServerDescriptorJB extends JNDIServerDescriptor implements Serializable {
	static final long serialVersionUID = -649652897661745917L;

	public static JNDIServerDescriptor getJNDIServerDescriptor(ServerType runtimeServerType) {
		JNDIServerDescriptor jndiDesc = new JNDIServerDescriptor();

		NamingServerType namingServerType = runtimeServerType.getNamingServer();
		if (namingServerType == null) {
			return jndiDesc;
		}

		// without pooling config, fall back to a shared pool
		ThreadPoolingType runtimeThreadPoolType = namingServerType.getPooling();

		if (runtimeThreadPoolType == null) {
			ObjectFactory objectFactory = new ObjectFactory();
			runtimeThreadPoolType = objectFactory.createThreadPoolingType();

			SharedPoolType shared = objectFactory.createSharedPoolType();

			runtimeThreadPoolType.setShared(shared);
			shared.setReservedThreadNum(shared.getDefaultReservedThreadNum());

			// Writing the new pooling back makes the shared-pool choice part of the runtime
			// configuration, not just of this descriptor.
			namingServerType.setPooling(runtimeThreadPoolType);
		}

		// Fills unset schema defaults in place, covering both a newly created pool and a partly
		// configured one.
		XmlUtils.fillDefault(runtimeThreadPoolType);
		jndiDesc.setThreadPoolingDescriptor(ThreadPoolingDescriptorJaxbHelper.getThreadPoolingDescriptor(runtimeThreadPoolType));
		return jndiDesc;
	}
}
