package jeus.management.j2ee;

import java.io.Serializable;

/**
 * A reading of the server process: its id, the CPU time it has used and how busy it kept the
 * machine's processors.
 */
public class ProcessInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int pid;
	private final long cpuTime;
	private final double cpuLoad;

	/**
	 * @param cpuTime the CPU time used so far in nanoseconds, -1 when not reported
	 * @param cpuLoad the recent share of all processors the process used, from 0.0 to 1.0;
	 *                negative when not reported
	 */
	public ProcessInfo(int pid, long cpuTime, double cpuLoad) {
		this.pid = pid;
		this.cpuTime = cpuTime;
		this.cpuLoad = cpuLoad;
	}

	public int getPid() {
		return pid;
	}

	public long getCpuTime() {
		return cpuTime;
	}

	public double getCpuLoad() {
		return cpuLoad;
	}

	public String toString() {
		return "pid=" + pid + ", cpuTime=" + cpuTime + ", cpuLoad=" + cpuLoad;
	}
}
