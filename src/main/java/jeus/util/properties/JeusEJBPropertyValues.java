package jeus.util.properties;

import java.util.Collections;
import java.util.List;

import jeus.util.JeusProperties;
import jeus.util.StringUtil;

/**
 * Values of the EJB engine derived from its settings.
 */
public class JeusEJBPropertyValues extends JeusProperties {
	/**
	 * Names of the web modules that are not reloaded when the application class loader is
	 * replaced (jeus.ejb.notReloadContexts, comma separated); "*" names them all.
	 */
	public static final List<String> notReloadContextsList = Collections.unmodifiableList(
			StringUtil.toList(getSystemProperty("jeus.ejb.notReloadContexts")));
}
