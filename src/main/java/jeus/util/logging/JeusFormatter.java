package jeus.util.logging;

import java.util.Map;
import java.util.logging.Formatter;

/**
 * A formatter that takes its settings from a map, as the logging configuration gives them.
 */
public abstract class JeusFormatter extends Formatter {
	public abstract void setProperty(Map properties);
}
