/*
 * Compares each reading with the ratio, keeps the outcome in overloaded and logs only when the
 * outcome changes. With ratio 0.9, readings 0.95, 0.97 and 0.5 log the overload message on the
 * first, nothing on the second and the recovery message on the third.
 */
package jeus.server.service;

import jeus.management.j2ee.ProcessInfo;
import jeus.management.j2ee.sysinfo.SystemInfoProvider;
import jeus.util.message.JeusMessage_Server;
import jeus.util.properties.JeusServerProperties;

/**
 * Reads the processor use of the server process every jeus.server.process.cpumonitor.interval ms
 * and warns when it reaches jeus.server.process.cpumonitor.ratio, once until it falls below again.
 */
public class ProcessCPUMonitorService extends MonitorService {
	private static final ProcessCPUMonitorService instance = new ProcessCPUMonitorService();

	private final double ratio = JeusServerProperties.PROCESS_CPU_MONITOR_RATIO;
	private volatile boolean overloaded;

	private ProcessCPUMonitorService() {
		super(JeusServerProperties.PROCESS_CPU_MONITOR_ENABLE, JeusServerProperties.PROCESS_CPU_MONITOR_INTERVAL);
	}

	public static ProcessCPUMonitorService getInstance() {
		return instance;
	}

	protected void sample() {
		ProcessInfo info = SystemInfoProvider.getInstance().getProcessInfo();
		double load = info.getCpuLoad();
		// A negative load is skipped and leaves the overload state as it was.
		if (load < 0) {
			return;
		}
		boolean over = load >= ratio;
		if (over != overloaded) {
			if (over) {
				logger.log(JeusMessage_Server._624_LEVEL, JeusMessage_Server._624, load, ratio);
			} else {
				logger.log(JeusMessage_Server._625_LEVEL, JeusMessage_Server._625, load, ratio);
			}
			overloaded = over;
		}
	}
}
