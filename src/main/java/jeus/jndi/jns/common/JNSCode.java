package jeus.jndi.jns.common;

/**
 * Names of the naming protocol operation codes, for messages.
 */
public class JNSCode {
	private static final String[] REQUESTS = { "bind", "rebind", "unbind", "lookup", "list", "rename", "authorize",
			"getAttributes", "modifyAttributes", "search", "getSchema", "getSchemaClassDefinition", "addNamingListener",
			"removeNamingListener" };

	/**
	 * 201 to 214 are the requests; 301 to 303 the replicate, rename and drop pushes; 401 and 402
	 * the replies.
	 */
	public static String getString(int code) {
		if (code >= 201 && code < 201 + REQUESTS.length) {
			return REQUESTS[code - 201];
		}
		switch (code) {
		case 301:
			return "replicate";
		case 302:
			return "replace";
		case 303:
			return "drop";
		case 401:
			return "success";
		case 402:
			return "failure";
		default:
			return "unknown(" + code + ")";
		}
	}
}
