/*
 * Holds the naming server's optional thread pooling and checks it, turning the pooling's checked
 * failure into the domain's unchecked exception.
 */
package jeus.descriptor.jeusserver;

import java.io.Serializable;

import jeus.descriptor.DomainDescriptorException;
import jeus.descriptor.ThreadPoolingDescriptor;
import jeus.util.JeusException;

/**
 * The naming server settings of a server: its thread pooling, or none for the system pool.
 */
public class JNDIServerDescriptor implements Serializable {
	private static final long serialVersionUID = 4381225052950224577L;

	private ThreadPoolingDescriptor threadPoolingDescriptor;

	public ThreadPoolingDescriptor getThreadPoolingDescriptor() {
		return threadPoolingDescriptor;
	}

	public void setThreadPoolingDescriptor(ThreadPoolingDescriptor threadPoolingDescriptor) {
		this.threadPoolingDescriptor = threadPoolingDescriptor;
	}

	/**
	 * A null pooling descriptor is not checked at all.
	 */
	public void validate() throws DomainDescriptorException {
		if (threadPoolingDescriptor != null) {
			try {
				threadPoolingDescriptor.validate();
			} catch (JeusException e) {
				// The message gets a "naming-server: " prefix and the original exception stays
				// attached as the cause.
				throw new DomainDescriptorException("naming-server: " + e.getMessage(), e);
			}
		}
	}
}
