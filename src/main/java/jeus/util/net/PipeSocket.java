/*
 * Presents a native pipe connection through the java.net.Socket API by passing streams, buffer
 * sizes, timeout and close to a PipeSocketImpl. The path-and-port constructor creates an
 * unconnected native descriptor, so connect must be called before I/O. Server-side instances come
 * from PipeSocketImpl.accept through the second constructor. Address getters report
 * NetworkConstants.LOCAL_INETADDRESS, and TCP-only options do nothing and return fixed values.
 */
package jeus.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketOptions;

public class PipeSocket extends Socket {
    private PipeSocketImpl impl;
    private String path;
    private int port;
    /**
     * -1 until setLocalPort is called.
     */
    private int localport = -1;

    /**
     * Evaluated at class load through a native call, so the JeusNet library must already be
     * loaded.
     */
    public static boolean BIG_ENDIAN = PipeSocketImpl.isBigEndian();

    /**
     * Creates the native descriptor now; an IOException is thrown if the native call returns zero
     * or less.
     */
    public PipeSocket(String path, int port) throws IOException {
        this.path = path;
        this.port = port;
        getPipeSocketImpl(path);
    }

    /**
     * The port is left at 0 for instances wrapped around an accepted connection.
     */
    public PipeSocket(String path, PipeSocketImpl impl) {
        this.path = path;
        this.impl = impl;
    }

    /**
     * Replaces any existing impl; with doConnect it opens and connects a fresh descriptor in one
     * step through connect(false).
     */
    protected void createImpl(String path, boolean doConnect) throws IOException {
        impl = new PipeSocketImpl(path);
        if (doConnect) {
            impl.connect(false);
        }
    }

    protected void getPipeSocketImpl(String path) throws IOException {
        impl = new PipeSocketImpl(path);
        impl.getPipeSocket();
    }

    /**
     * true connects the descriptor created in the constructor; false opens a new one.
     */
    public void connect(boolean connectOnly) throws IOException {
        impl.connect(connectOnly);
    }

    public void connect(String path) throws IOException {
        impl.connect(path);
    }

    protected PipeSocketImpl getImpl() {
        return impl;
    }

    public String getPath() {
        return path;
    }

    /**
     * Remote and local getters both return the host's own primary address.
     */
    public InetAddress getInetAddress() {
        return NetworkConstants.LOCAL_INETADDRESS;
    }

    public InetAddress getLocalAddress() {
        return NetworkConstants.LOCAL_INETADDRESS;
    }

    public int getPort() {
        return port;
    }

    public int getLocalPort() {
        return localport;
    }

    public void setLocalPort(int lp) {
        localport = lp;
    }

    public InputStream getInputStream() throws IOException {
        return impl.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return impl.getOutputStream();
    }

    /**
     * The timeout is stored in a Java field of the impl; setOption does not pass SO_TIMEOUT to
     * native code.
     */
    public synchronized void setSoTimeout(int tout) throws SocketException {
        impl.setOption(SocketOptions.SO_TIMEOUT, new Integer(tout));
    }

    public synchronized int getSoTimeout() throws SocketException {
        Object o = impl.getOption(SocketOptions.SO_TIMEOUT);
        if (o instanceof Integer) {
            return ((Integer)o).intValue();
        } else {
            return 0;
        }
    }
    /**
     * Zero or negative sizes raise IllegalArgumentException before reaching native code.
     */
    public synchronized void setSendBufferSize(int size) throws SocketException {
        if (!(size > 0)) {
            throw new IllegalArgumentException("invalid size : " + size);
        }
        impl.setSendBufferSize(size);
    }

    public synchronized int getSendBufferSize() throws SocketException {
        return impl.getSendBufferSize();
    }

    public synchronized void setReceiveBufferSize(int size) throws SocketException {
        if (!(size > 0)) {
            throw new IllegalArgumentException("invalid size : " + size);
        }
        impl.setReceiveBufferSize(size);
    }

    public synchronized int getReceiveBufferSize() throws SocketException {
        return impl.getReceiveBufferSize();
    }
    /**
     * The TCP options below are ignored and report fixed defaults.
     */
    public void setTcpNoDelay(boolean on) {}

    public boolean getTcpNoDelay() {
        return false;
    }

    public void setSoLinger(boolean on, int val) {}

    public int getSoLinger() {
        return -1;
    }

    public boolean getKeepAlive() throws SocketException {
        return false;
    }

    public void setKeepAlive(boolean on) throws SocketException {}

    public synchronized void close() throws IOException {
        impl.close();
    }

    /**
     * Fails only when no impl exists; after close it returns -1.
     */
    public int getfd() {
        if (impl == null) {
            throw new IllegalStateException("PipeSocket impl is null");
        }
        return impl.getFileDescriptor();
    }

    /**
     * Reads the impl's descriptor, which is -1 once closed.
     */
    public String toString() {
        return "unix(" + port + ":" + impl.getFileDescriptor() + ")";
    }
}
