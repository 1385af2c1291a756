package jeus.ejb.ejbserver.containerinfo;

import java.io.Serializable;

/**
 * What management reads of a bean container: its EJB id and whether it runs.
 */
public class ContainerInfo implements Serializable {
	private String containerName;
	private boolean running;

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public void setIsRunning(boolean running) {
		this.running = running;
	}

	public String toString() {
		return containerName + (running ? " (running)" : " (not running)");
	}
}
