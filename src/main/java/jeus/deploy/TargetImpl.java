package jeus.deploy;

import java.io.Serializable;

import javax.enterprise.deploy.spi.Target;
import javax.management.ObjectName;

/**
 * A server as a deployment target: named after the server's J2EEServer MBean.
 */
public class TargetImpl implements Target, Serializable {
	private final ObjectName serverObjectName;

	public TargetImpl(ObjectName serverObjectName) {
		this.serverObjectName = serverObjectName;
	}

	/**
	 * The server name.
	 */
	public String getName() {
		return serverObjectName.getKeyProperty("name");
	}

	public String getDescription() {
		return serverObjectName.toString();
	}
}
