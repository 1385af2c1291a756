package jeus.management.j2ee;

import java.io.Serializable;

/**
 * A reading of the machine's processors: how many there are and how busy they were.
 */
public class CPUInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int processors;
	private final double load;

	/**
	 * @param load the recent use of all processors, from 0.0 to 1.0; negative when the system
	 *             does not report it
	 */
	public CPUInfo(int processors, double load) {
		this.processors = processors;
		this.load = load;
	}

	public int getProcessors() {
		return processors;
	}

	public double getLoad() {
		return load;
	}

	public String toString() {
		return "processors=" + processors + ", load=" + load;
	}
}
