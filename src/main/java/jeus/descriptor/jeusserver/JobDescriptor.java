package jeus.descriptor.jeusserver;

import java.io.Serializable;

import jeus.descriptor.DomainDescriptorException;

/**
 * A job of the server scheduler: its name, the job class and the interval in ms between runs
 * (null when the job sets its own).
 */
public class JobDescriptor implements Serializable {
	private static final long serialVersionUID = -3153370893622563618L;

	private final String name;
	private final String className;
	private final Long interval;

	public JobDescriptor(String name, String className, Long interval) {
		this.name = name;
		this.className = className;
		this.interval = interval;
	}

	public String getName() {
		return name;
	}

	public String getClassName() {
		return className;
	}

	public Long getInterval() {
		return interval;
	}

	/**
	 * Name and class are required; a given interval must be positive.
	 */
	public void validate() throws DomainDescriptorException {
		if (name == null || className == null) {
			throw new DomainDescriptorException("a scheduler job needs a name and a class-name: " + name);
		}
		if (interval != null && interval <= 0) {
			throw new DomainDescriptorException("interval of scheduler job " + name + " must be positive: " + interval);
		}
	}
}
