package jeus.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jeus.util.file.FileUtils;

/**
 * String helpers shared by the server code.
 */
public class StringUtil {
	public static final String lineSeparator = System.getProperty("line.separator");

	/**
	 * The names of a list written as "a, b,c" (commas and spaces separate), in a list the caller
	 * may change; empty for null.
	 */
	public static List<String> toList(String names) {
		List<String> list = new ArrayList<String>();
		if (names != null) {
			StringTokenizer tokenizer = new StringTokenizer(names, ", ");
			while (tokenizer.hasMoreTokens()) {
				list.add(tokenizer.nextToken());
			}
		}
		return list;
	}

	/**
	 * Writes names back as toList reads them: "a,b,c".
	 */
	public static String toString(List<String> names) {
		StringBuilder builder = new StringBuilder();
		for (String name : names) {
			if (builder.length() > 0) {
				builder.append(',');
			}
			builder.append(name);
		}
		return builder.toString();
	}

	private static final Pattern XML_ENCODING = Pattern.compile("encoding\\s*=\\s*[\"']([^\"']+)[\"']");

	/**
	 * Upper-cases with a fixed locale, so results do not depend on the platform's language.
	 * Returns null for null.
	 */
	public static String toUpperCase(String s) {
		return s == null ? null : s.toUpperCase(Locale.ENGLISH);
	}

	/**
	 * Sniffs the encoding of the leading bytes of a text or XML file. Returns
	 * {encoding, Boolean hasXmlDecl}: the encoding comes from a byte order mark, from the byte
	 * pattern of a "&lt;?" in UTF-16/32, or from the encoding attribute of an XML declaration;
	 * it is null when none of these is present.
	 */
	public static Object[] getEncodingAndXmlDecl(byte[] head) {
		String encoding = null;
		int start = 0;
		if (startsWith(head, 0x00, 0x00, 0xFE, 0xFF) || startsWith(head, 0x00, 0x00, 0x00, 0x3C)) {
			encoding = "UTF-32BE";
		} else if (startsWith(head, 0xFF, 0xFE, 0x00, 0x00) || startsWith(head, 0x3C, 0x00, 0x00, 0x00)) {
			encoding = "UTF-32LE";
		} else if (startsWith(head, 0xEF, 0xBB, 0xBF)) {
			encoding = "UTF-8";
			start = 3;
		} else if (startsWith(head, 0xFE, 0xFF) || startsWith(head, 0x00, 0x3C, 0x00, 0x3F)) {
			encoding = "UTF-16BE";
		} else if (startsWith(head, 0xFF, 0xFE) || startsWith(head, 0x3C, 0x00, 0x3F, 0x00)) {
			encoding = "UTF-16LE";
		}
		if (encoding != null && start == 0) {
			String text = new String(head, Charset.forName(encoding));
			return new Object[] { encoding, Boolean.valueOf(text.replace("\uFEFF", "").startsWith("<?xml")) };
		}
		String text = new String(head, start, head.length - start, StandardCharsets.ISO_8859_1);
		if (!text.startsWith("<?xml")) {
			return new Object[] { encoding, Boolean.FALSE };
		}
		int end = text.indexOf("?>");
		Matcher m = XML_ENCODING.matcher(end < 0 ? text : text.substring(0, end));
		if (encoding == null && m.find()) {
			encoding = m.group(1);
		}
		return new Object[] { encoding, Boolean.TRUE };
	}

	private static boolean startsWith(byte[] b, int... prefix) {
		if (b.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if ((b[i] & 0xFF) != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Splits comma-separated text into its trimmed, non-empty parts; defaults when there are none.
	 */
	public static String[] makeArrayFromCommaString(String commaString, String[] defaults) {
		List<String> parts = new ArrayList<String>();
		if (commaString != null) {
			for (String part : commaString.split(",")) {
				if (!part.trim().isEmpty())
					parts.add(part.trim());
			}
		}
		return parts.isEmpty() ? defaults : parts.toArray(new String[parts.size()]);
	}

	/**
	 * Whether s starts with any of the prefixes.
	 */
	public static boolean isStartWith(String s, String[] prefixes) {
		for (String prefix : prefixes) {
			if (s.startsWith(prefix))
				return true;
		}
		return false;
	}

	/**
	 * The class a type name in a configuration stands for: a primitive ("int"), a class name
	 * ("java.lang.String", or "String" for java.lang), or either followed by "[]" for an array.
	 */
	public static Class<?> getClassFromString(String name, ClassLoader loader) throws ClassNotFoundException {
		name = name.trim();
		if (name.endsWith("[]")) {
			return java.lang.reflect.Array.newInstance(getClassFromString(name.substring(0, name.length() - 2), loader), 0).getClass();
		}
		for (Class<?> primitive : new Class<?>[] { boolean.class, byte.class, char.class, short.class, int.class,
				long.class, float.class, double.class }) {
			if (primitive.getName().equals(name)) {
				return primitive;
			}
		}
		try {
			return Class.forName(name, false, loader);
		} catch (ClassNotFoundException e) {
			if (name.indexOf('.') >= 0) {
				throw e;
			}
			return Class.forName("java.lang." + name, false, loader);
		}
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * The entries of a manifest Class-Path value, which white space separates.
	 */
	public static List<String> parseClasspathInManifest(String classPath) {
		List<String> paths = new ArrayList<String>();
		for (String path : classPath.trim().split("\\s+")) {
			if (!path.isEmpty()) {
				paths.add(path);
			}
		}
		return paths;
	}

	/**
	 * The name without the extension of its last element ("lib/ejb.jar" gives "lib/ejb").
	 */
	public static String getNameWithoutExtension(String name) {
		return FileUtils.getPathWithoutExtension(name);
	}

	/**
	 * For the name of an array class, in the form of Class.getName ("[[Lcom.a.B;") or of source
	 * code ("com.a.B[][]"), {component class name, Integer dimensions}; null for other names.
	 */
	public static Object[] getNormalizedClassName(String name) {
		int dimensions = 0;
		String component;
		if (name.startsWith("[")) {
			while (name.startsWith("[", dimensions)) {
				dimensions++;
			}
			if (!name.startsWith("L", dimensions) || !name.endsWith(";")) {
				return null;
			}
			component = name.substring(dimensions + 1, name.length() - 1);
		} else {
			component = name;
			while (component.endsWith("[]")) {
				component = component.substring(0, component.length() - 2);
				dimensions++;
			}
			if (dimensions == 0) {
				return null;
			}
		}
		return new Object[] { component, Integer.valueOf(dimensions) };
	}
}
