package jeus.descriptor.bind;

import jeus.descriptor.ThreadPoolingDescriptor;
import jeus.util.StuckThreadHandlingActionType;
import jeus.xml.binding.jeusDD.ActionOnStuckThreadType;
import jeus.xml.binding.jeusDD.DedicatedPoolType;
import jeus.xml.binding.jeusDD.SharedPoolType;
import jeus.xml.binding.jeusDD.StuckThreadHandlingType;
import jeus.xml.binding.jeusDD.ThreadPoolingType;

/**
 * Maps thread-pooling configuration onto {@link ThreadPoolingDescriptor} and the thread pool's
 * stuck-thread action. Unset values take the schema defaults; the configuration is not changed.
 */
public class ThreadPoolingDescriptorJaxbHelper {

	/**
	 * A shared pool gives a shared descriptor with its reserved thread count. Otherwise the pool is
	 * dedicated; with neither element set, a dedicated pool of default values.
	 */
	public static ThreadPoolingDescriptor getThreadPoolingDescriptor(ThreadPoolingType poolingType) {
		if (poolingType.isSetShared()) {
			SharedPoolType shared = poolingType.getShared();
			return new ThreadPoolingDescriptor.Builder(true)
					.reservedThreadNum(or(shared.getReservedThreadNum(), shared.getDefaultReservedThreadNum()))
					.build();
		}

		DedicatedPoolType dedicated = poolingType.isSetDedicated() ? poolingType.getDedicated() : new DedicatedPoolType();
		StuckThreadHandlingType stuck = dedicated.isSetStuckThreadHandling() ? dedicated.getStuckThreadHandling()
				: new StuckThreadHandlingType();
		return new ThreadPoolingDescriptor.Builder(false)
				.minSize(or(dedicated.getMin(), dedicated.getDefaultMin()))
				.maxSize(or(dedicated.getMax(), dedicated.getDefaultMax()))
				.keepAliveTime(or(dedicated.getKeepAliveTime(), dedicated.getDefaultKeepAliveTime()))
				.queueSize(or(dedicated.getQueueSize(), dedicated.getDefaultQueueSize()))
				.maxStuckThreadTime(or(stuck.getMaxStuckThreadTime(), stuck.getDefaultMaxStuckThreadTime()))
				.setStuckThreadCheckPeriod(or(stuck.getStuckThreadCheckPeriod(), stuck.getDefaultStuckThreadCheckPeriod()))
				.stuckActionType(getStuckActionType(stuck.getActionOnStuckThread()))
				.build();
	}

	/**
	 * An unset action (null) is the schema default.
	 */
	public static StuckThreadHandlingActionType getStuckActionType(ActionOnStuckThreadType action) {
		if (action == null) {
			action = new StuckThreadHandlingType().getDefaultActionOnStuckThread();
		}
		switch (action) {
		case INTERRUPT:
			return StuckThreadHandlingActionType.ACTION_INTERRUPT;
		case IGNORE_AND_REPLACE:
			return StuckThreadHandlingActionType.ACTION_IGNORE_AND_REPLACE;
		default:
			return StuckThreadHandlingActionType.ACTION_NONE;
		}
	}

	private static <T> T or(T value, T defaultValue) {
		return value != null ? value : defaultValue;
	}
}
