package jeus.server.service;

import jeus.management.j2ee.CPUInfo;
import jeus.management.j2ee.sysinfo.SystemInfoProvider;
import jeus.util.message.JeusMessage_Server;
import jeus.util.properties.JeusServerProperties;

/**
 * Reads the use of the machine's processors every jeus.server.cpumonitor.interval ms and keeps
 * the latest reading.
 */
public class CPUMonitorService extends MonitorService {
	private static final CPUMonitorService instance = new CPUMonitorService();

	private volatile CPUInfo cpuInfo;

	private CPUMonitorService() {
		super(JeusServerProperties.CPU_MONITOR_ENABLE, JeusServerProperties.CPU_MONITOR_INTERVAL);
	}

	public static CPUMonitorService getInstance() {
		return instance;
	}

	/**
	 * @return the latest reading, null before the first
	 */
	public CPUInfo getCPUInfo() {
		return cpuInfo;
	}

	protected void sample() {
		cpuInfo = SystemInfoProvider.getInstance().getCPUInfo();
		if (logger.isLoggable(JeusMessage_Server._626_LEVEL)) {
			logger.log(JeusMessage_Server._626_LEVEL, JeusMessage_Server._626, cpuInfo);
		}
	}
}
