/*
 * Converts a scheduler configuration element into an immutable SchedulerDescriptor through its
 * builder. It reads the enabled flag, the thread pooling and an optional job list. Several
 * defaults are written back into the given SchedulerType as a side effect. A missing pooling
 * becomes a shared pool with no reserved threads. A pooling present with neither shared nor
 * dedicated set becomes a dedicated pool with the class defaults. Each job is converted by
 * JobDescriptorJB in list order.
 */
package jeus.descriptor.bind;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jeus.descriptor.ThreadPoolingDescriptor;
import jeus.descriptor.jeusserver.JobDescriptor;
import jeus.descriptor.jeusserver.SchedulerDescriptor;
import jeus.xml.binding.jeusDD.DedicatedPoolType;
import jeus.xml.binding.jeusDD.JobListType;
import jeus.xml.binding.jeusDD.JobType;
import jeus.xml.binding.jeusDD.ObjectFactory;
import jeus.xml.binding.jeusDD.SchedulerType;
import jeus.xml.binding.jeusDD.SharedPoolType;
import jeus.xml.binding.jeusDD.ThreadPoolingType;

public class SchedulerDescriptorJB implements Serializable {
	private static final int DEFAULT_POOL_MIN = 1;
	private static final int DEFAULT_POOL_MAX = 4;
	private static final long DEFAULT_POOL_KEEPALIVE = 3600000L;

	public static SchedulerDescriptor getSchedulerDescriptor(SchedulerType schedulerType) {
		SchedulerDescriptor.Builder builder = new SchedulerDescriptor.Builder();
		
		// An unset flag is stored back with its default, so the configuration and the descriptor
		// agree afterwards.
		if(!schedulerType.isSetEnabled()) {
			schedulerType.setEnabled(schedulerType.getDefaultEnabled());
			builder.enabled(schedulerType.getDefaultEnabled());
		} else {
			builder.enabled(schedulerType.getEnabled());
		}
		
		// without pooling config, fall back to a shared pool
		ThreadPoolingType poolingType = schedulerType.getPooling();
		if(poolingType == null) {
			ObjectFactory objectFactory = new ObjectFactory();
			poolingType = objectFactory.createThreadPoolingType();
			
			SharedPoolType shared = objectFactory.createSharedPoolType();
			
			poolingType.setShared(shared);
			
			// The reserved count is 0 here, unlike other callers that use the schema's default
			// reserved count.
			shared.setReservedThreadNum(0);
			
			schedulerType.setPooling(poolingType);
		}
		
		// neither shared nor dedicated set: apply dedicated pool defaults
		if(!poolingType.isSetShared() && !poolingType.isSetDedicated()) {
			DedicatedPoolType dedicatedPoolType = new ObjectFactory().createDedicatedPoolType();
			poolingType.setDedicated(dedicatedPoolType);
			// The dedicated defaults are min 1, max 4 and keep-alive 3600000, with the queue size
			// taken from the schema default.
			dedicatedPoolType.setMin(DEFAULT_POOL_MIN);
			dedicatedPoolType.setMax(DEFAULT_POOL_MAX);
			dedicatedPoolType.setKeepAliveTime(DEFAULT_POOL_KEEPALIVE);
			dedicatedPoolType.setQueueSize(dedicatedPoolType.getDefaultQueueSize());

			schedulerType.setPooling(poolingType);
		}
		ThreadPoolingDescriptor threadPoolDescrioptor = ThreadPoolingDescriptorJaxbHelper.getThreadPoolingDescriptor(poolingType);
		builder.threadPoolingDescriptor(threadPoolDescrioptor);
		
		// job-list
		if(schedulerType.isSetJobList()) {
			JobListType jobListType = schedulerType.getJobList();
			List<JobDescriptor> jobDescList = new ArrayList<>();
			for(JobType jobType : jobListType.getJob()) {
				JobDescriptor jobDesc = JobDescriptorJB.getJobDescriptor(jobType);
				
				jobDescList.add(jobDesc);
			}
			builder.jobDescriptor(jobDescList);
		}
		
		return builder.build();
	}
}
