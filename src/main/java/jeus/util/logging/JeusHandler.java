package jeus.util.logging;

import java.io.IOException;
import java.util.Map;

/**
 * A handler that takes its settings from a map, as the logging configuration gives them, and
 * has a configured name.
 */
public interface JeusHandler {
	void setProperty(Map properties) throws IOException;

	void setName(String name);

	String getName();
}
