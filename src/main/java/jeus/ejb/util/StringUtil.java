package jeus.ejb.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Conversions between strings and the values of method calls and processes.
 */
public final class StringUtil {
	private StringUtil() {
	}

	/**
	 * Turns configured arguments into the values of a call with the given parameter types, which
	 * are primitives, String or String[]. A String[] parameter takes every argument left. Missing
	 * arguments give the primitive's zero or null.
	 */
	public static Object[] getArgumentObjectsFromString(Class[] paramClasses, List<String> args) {
		Object[] values = new Object[paramClasses.length];
		int next = 0;
		for (int i = 0; i < paramClasses.length; i++) {
			Class c = paramClasses[i];
			if (c.isArray()) {
				int n = Math.max(args.size() - next, 0);
				values[i] = args.subList(next, next + n).toArray(new String[n]);
				next += n;
				continue;
			}
			String s = next < args.size() ? args.get(next++).trim() : null;
			if (c == String.class) {
				values[i] = s;
			} else if (c == boolean.class) {
				values[i] = Boolean.valueOf(s);
			} else if (c == char.class) {
				values[i] = s == null || s.isEmpty() ? '\0' : s.charAt(0);
			} else {
				values[i] = toNumber(c, s == null || s.isEmpty() ? "0" : s);
			}
		}
		return values;
	}

	private static Object toNumber(Class c, String s) {
		if (c == byte.class)
			return Byte.valueOf(s);
		if (c == short.class)
			return Short.valueOf(s);
		if (c == int.class)
			return Integer.valueOf(s);
		if (c == long.class)
			return Long.valueOf(s);
		if (c == float.class)
			return Float.valueOf(s);
		return Double.valueOf(s);
	}

	/**
	 * Waits for the process and returns what it wrote, its standard output then its error output.
	 */
	public static String getStringFromInputStream(Process p) throws IOException, InterruptedException {
		final InputStream errIn = p.getErrorStream();
		final String[] err = new String[1];
		final IOException[] errFail = new IOException[1];
		Thread errReader = new Thread() {
			public void run() {
				try {
					err[0] = read(errIn);
				} catch (IOException e) {
					errFail[0] = e;
				}
			}
		};
		errReader.setDaemon(true);
		errReader.start();
		String out = read(p.getInputStream());
		errReader.join();
		if (errFail[0] != null)
			throw errFail[0];
		out += err[0];
		p.waitFor();
		return out;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return bytes.toString();
	}
}
