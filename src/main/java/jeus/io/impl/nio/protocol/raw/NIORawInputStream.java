package jeus.io.impl.nio.protocol.raw;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream fed by a raw-protocol stream handler, which reports the failure of the connection
 * through onException.
 */
public abstract class NIORawInputStream extends InputStream {
	public abstract void onException(IOException e);
}
