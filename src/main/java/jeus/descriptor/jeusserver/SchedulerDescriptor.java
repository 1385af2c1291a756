/*
 * Carries a server's scheduler settings, built through the nested Builder, and validates them. The
 * pooling is checked first and then each job in list order, and the first failure stops the check.
 */
package jeus.descriptor.jeusserver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jeus.descriptor.DomainDescriptorException;
import jeus.descriptor.ThreadPoolingDescriptor;
import jeus.util.JeusException;

/**
 * The scheduler settings of a server: whether it runs, its thread pooling and its jobs.
 * Immutable; instances come only from Builder.
 */
public class SchedulerDescriptor implements Serializable {
	private static final long serialVersionUID = -1526993410722530838L;

	private final boolean enabled;
	private final ThreadPoolingDescriptor threadPoolingDescriptor;
	private final List<JobDescriptor> jobDescriptors;

	private SchedulerDescriptor(Builder builder) {
		this.enabled = builder.enabled;
		this.threadPoolingDescriptor = builder.threadPoolingDescriptor;
		// The list object handed to the builder becomes this descriptor's list, so every
		// descriptor built from one builder holds that same list.
		this.jobDescriptors = builder.jobDescriptors;
	}

	public static class Builder {
		/**
		 * Stays false unless enabled(true) is called, so a scheduler built without it is off.
		 */
		private boolean enabled;
		private ThreadPoolingDescriptor threadPoolingDescriptor;
		/**
		 * Starts empty, so a builder that never gets a job list still yields an empty, non-null
		 * list.
		 */
		private List<JobDescriptor> jobDescriptors = new ArrayList<JobDescriptor>();

		public Builder enabled(boolean val) {
			this.enabled = val;
			return this;
		}

		public Builder threadPoolingDescriptor(ThreadPoolingDescriptor val) {
			this.threadPoolingDescriptor = val;
			return this;
		}

		/**
		 * Replaces the whole list; it does not append to jobs set earlier.
		 */
		public Builder jobDescriptor(List<JobDescriptor> val) {
			this.jobDescriptors = val;
			return this;
		}

		public SchedulerDescriptor build() {
			return new SchedulerDescriptor(this);
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public ThreadPoolingDescriptor getThreadPoolingDescriptor() {
		return threadPoolingDescriptor;
	}

	public List<JobDescriptor> getJobDescriptors() {
		return jobDescriptors;
	}

	/**
	 * The server name is used only in the pooling failure message.
	 */
	public void validate(String serverName) throws DomainDescriptorException {
		if (threadPoolingDescriptor != null) {
			try {
				threadPoolingDescriptor.validate();
			} catch (JeusException e) {
				throw new DomainDescriptorException("scheduler of " + serverName + ": " + e.getMessage(), e);
			}
		}
		for (JobDescriptor job : jobDescriptors) {
			// Job failures pass through as they are, without the server-name prefix the pooling
			// failure gets.
			job.validate();
		}
	}
}
