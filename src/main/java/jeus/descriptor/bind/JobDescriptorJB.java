package jeus.descriptor.bind;

import jeus.descriptor.jeusserver.JobDescriptor;
import jeus.xml.binding.jeusDD.JobType;

/**
 * Maps a scheduler job of the configuration onto {@link JobDescriptor}.
 */
public class JobDescriptorJB {

	public static JobDescriptor getJobDescriptor(JobType jobType) {
		return new JobDescriptor(jobType.getName(), jobType.getClassName(), jobType.getInterval());
	}
}
