package jeus.management.j2ee.sysinfo;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import jeus.management.j2ee.CPUInfo;
import jeus.management.j2ee.ProcessInfo;

/**
 * The provider that needs no native library: it reads what the virtual machine's operating system
 * MXBean reports. Values the platform does not report are negative.
 */
public class BasicSystemInfoProvider extends SystemInfoProvider {
	private final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();

	public ProcessInfo getProcessInfo() {
		int pid = Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
		if (os instanceof com.sun.management.OperatingSystemMXBean) {
			com.sun.management.OperatingSystemMXBean sunOs = (com.sun.management.OperatingSystemMXBean) os;
			return new ProcessInfo(pid, sunOs.getProcessCpuTime(), sunOs.getProcessCpuLoad());
		}
		return new ProcessInfo(pid, -1, -1);
	}

	public CPUInfo getCPUInfo() {
		double load = os instanceof com.sun.management.OperatingSystemMXBean
				? ((com.sun.management.OperatingSystemMXBean) os).getSystemCpuLoad() : -1;
		return new CPUInfo(os.getAvailableProcessors(), load);
	}
}
