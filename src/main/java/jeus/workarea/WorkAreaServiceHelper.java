package jeus.workarea;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The user work area of the calling thread: named values an application puts there travel with
 * its remote calls and are set on the thread that serves them.
 */
public class WorkAreaServiceHelper {
	private static final ThreadLocal<HashMap<String, Serializable>> workArea = new ThreadLocal<HashMap<String, Serializable>>();

	public static void set(String name, Serializable value) {
		HashMap<String, Serializable> area = workArea.get();
		if (area == null) {
			area = new HashMap<String, Serializable>();
			workArea.set(area);
		}
		area.put(name, value);
	}

	public static Serializable get(String name) {
		Map<String, Serializable> area = workArea.get();
		return area == null ? null : area.get(name);
	}

	/**
	 * What a remote call carries: a copy of the work area, or null when it is empty.
	 */
	public static Object getPropagationContext() {
		HashMap<String, Serializable> area = workArea.get();
		return area == null || area.isEmpty() ? null : new HashMap<String, Serializable>(area);
	}

	@SuppressWarnings("unchecked")
	public static void setPropagatedContext(Object context) {
		if (context == null)
			workArea.remove();
		else
			workArea.set(new HashMap<String, Serializable>((Map<String, Serializable>) context));
	}

	public static void clearUserWorkArea() {
		workArea.remove();
	}
}
