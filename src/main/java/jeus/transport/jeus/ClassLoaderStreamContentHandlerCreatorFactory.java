package jeus.transport.jeus;

import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.protocol.message.ContentHandlerCreator;

/**
 * The standard message codec, resolving classes through the config's content handler class loader
 * when one is set.
 */
public class ClassLoaderStreamContentHandlerCreatorFactory implements StreamContentHandlerCreatorFactory {
	private final JEUSTransportConfig config;

	public ClassLoaderStreamContentHandlerCreatorFactory(JEUSTransportConfig config) {
		this.config = config;
	}

	public StreamContentHandlerCreator createStreamContentHandlerCreator() {
		ClassLoader loader = config.getContentHandlerClassLoader();
		return loader == null ? new ContentHandlerCreator() : new ContentHandlerCreator(loader);
	}
}
