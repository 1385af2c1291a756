package jeus.server.service;

import java.lang.management.ManagementFactory;

import com.sun.management.OperatingSystemMXBean;

import jeus.util.message.JeusMessage_Server;
import jeus.util.properties.JeusServerProperties;

/**
 * Reads the machine's physical memory every jeus.server.memorymonitor.interval ms. Memory is short
 * when the share in use has stayed at or above jeus.server.memorymonitor.ratio for
 * jeus.server.memorymonitor.duration ms; that is warned about once until the share falls below.
 */
public class MemoryMonitorService extends MonitorService {
	private static final MemoryMonitorService instance = new MemoryMonitorService();

	private final double ratio = JeusServerProperties.MEMORY_MONITOR_RATIO;
	private final long duration = JeusServerProperties.MEMORY_MONITOR_DURATION;
	/** When the share in use reached the ratio, -1 while it is below. */
	private long highSince = -1;
	private volatile boolean memoryShort;

	private MemoryMonitorService() {
		super(JeusServerProperties.MEMORY_MONITOR_ENABLE, JeusServerProperties.MEMORY_MONITOR_INTERVAL);
	}

	public static MemoryMonitorService getInstance() {
		return instance;
	}

	public boolean isMemoryShort() {
		return memoryShort;
	}

	protected void sample() {
		OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long total = os.getTotalPhysicalMemorySize();
		if (total <= 0) {
			return;
		}
		check(1.0 - (double) os.getFreePhysicalMemorySize() / total, System.currentTimeMillis());
	}

	synchronized void check(double used, long now) {
		if (used < ratio) {
			highSince = -1;
			if (memoryShort) {
				memoryShort = false;
				logger.log(JeusMessage_Server._623_LEVEL, JeusMessage_Server._623, ratio, used);
			}
			return;
		}
		if (highSince < 0) {
			highSince = now;
		}
		if (!memoryShort && now - highSince >= duration) {
			memoryShort = true;
			logger.log(JeusMessage_Server._622_LEVEL, JeusMessage_Server._622, ratio, duration, used);
		}
	}
}
