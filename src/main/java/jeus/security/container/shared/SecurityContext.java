package jeus.security.container.shared;

import java.util.HashMap;

/**
 * The security information of a J2EE component call (for example the caller principal under
 * "jeus.security.caller.principal"), kept on the thread's stack of contexts by
 * {@link J2EESecurityUtil}.
 */
public class SecurityContext extends HashMap<String, Object> {
	private static final long serialVersionUID = 3361702405342578046L;
}
