/*
 * Wraps a native socket descriptor addressed by a filesystem path and exposes connect, listen,
 * accept, buffer sizing, options and close through native methods. The descriptor lives in a
 * JeusFileDescriptor that starts at -1. After each native call that returns a descriptor, a value
 * of zero or less is treated as failure and raised as IOException. A client either calls
 * getPipeSocket and then connect(true) or connect(path), or calls connect(false) alone. A server
 * calls listen and then accept, and each accepted descriptor gets its own impl.
 */
package jeus.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketOptions;

public class PipeSocketImpl {
    private String path;
    private JeusFileDescriptor fd;
    /**
     * Copied from fd by listen and read by accept; 0 before listen.
     */
    private int listenfd;
    /**
     * SO_TIMEOUT in milliseconds, kept only in Java; the input stream receives this impl and can
     * read the value through getTimeout.
     */
    private int timeout;

    private native int pipeConnect(String path) throws IOException;
    private native int pipeSocketConnect(int fd, String path) throws IOException;
    private native int pipeSocket() throws IOException;
    private native int setsndbuf(int fd, int size);
    private native int getsndbuf(int fd);
    private native int setrcvbuf(int fd, int size);
    private native int getrcvbuf(int fd);
    private native int pipeListen(String path, int backlog) throws IOException;
    private native int pipeAccept(int fd) throws IOException;
    private native void pipeClose(int fd) throws IOException;
    private native void setsockopt(int fd, int option, Object arg) throws SocketException;
    private native Object getsockopt(int fd, int option) throws SocketException;
    static native boolean isBigEndian();
    static native String getenv(String s);
    static {
        boolean b = JeusNetUtil.pipeSupported; // initializes JeusNetUtil, which loads the native library
    }

    public PipeSocketImpl(String path) {
        this.path = path;
        // -1 marks that no native descriptor exists yet.
        fd = new JeusFileDescriptor(-1);
    }

    private PipeSocketImpl(String path, JeusFileDescriptor fd) {
        this.path = path;
        this.fd = fd;
    }

    public void connect(boolean connectOnly) throws IOException {
        if (connectOnly) {
            // Passes the existing descriptor and stores the result in the same holder object
            // instead of replacing it.
            fd.setFileDescriptor(pipeSocketConnect(fd.getFileDescriptor(), path));
        } else {
            // Opens a new descriptor and replaces the holder.
            fd = new JeusFileDescriptor(pipeConnect(path));
        }
        // A descriptor of zero is treated as a failure as well.
        if (fd.getFileDescriptor() <= 0) {
            throw new IOException("Connecting socket(" + path + ") failed");
        }
    }

    public void connect(String path) throws IOException {
        // Requires a descriptor from getPipeSocket; a closed impl (null fd) or -1 fails
        // immediately.
        if(fd != null && fd.getFileDescriptor() >= 0) {
            fd.setFileDescriptor(pipeSocketConnect(fd.getFileDescriptor(), path));
        } else {
            throw new IOException("Connecting socket("+path+") failed.");
        }
        if(fd.getFileDescriptor() <= 0) {
            throw new IOException("Connecting socket("+path+") failed.");
        }
    }

    public void getPipeSocket() throws IOException {
        fd = new JeusFileDescriptor(pipeSocket());
        if (fd.getFileDescriptor() <= 0) {
            throw new IOException("Creating socket(" + path + ") failed.");
        }
    }

    public void listen(int backlog) throws IOException {
        fd = new JeusFileDescriptor(pipeListen(path, backlog));
        if (fd.getFileDescriptor() <= 0) {
            throw new IOException("socket(" + path + ") listen failed");
        }
        // fd also keeps the listening descriptor, so close on this impl closes the listener.
        listenfd = fd.getFileDescriptor();
    }

    public PipeSocket accept() throws IOException {
        // Each accepted descriptor is wrapped in a new impl with the same path; the listener's own
        // state is unchanged.
        int cfd = pipeAccept(listenfd);
        if (cfd <= 0) {
            throw new IOException("socket(" + path + ") accept failed");
        }
        PipeSocketImpl client = new PipeSocketImpl(path, new JeusFileDescriptor(cfd));
        return new PipeSocket(path, client);
    }

    public InputStream getInputStream() throws IOException {
        return new PipeInputStream(this);
    }

    public OutputStream getOutputStream() throws IOException {
        // The stream receives the descriptor number as of this call, not the impl.
        return new PipeOutputStream(fd.getFileDescriptor());
    }

    /**
     * The native result is returned, but PipeSocket discards it.
     */
    public int setSendBufferSize(int value) {
        return setsndbuf(fd.getFileDescriptor(), value);
    }
    public int getSendBufferSize() {
        return getsndbuf(fd.getFileDescriptor());
    }

    public int setReceiveBufferSize(int value) {
        return setrcvbuf(fd.getFileDescriptor(), value);
    }
    public int getReceiveBufferSize() {
        return getrcvbuf(fd.getFileDescriptor());
    }
    /**
     * Only SO_SNDBUF and SO_TIMEOUT are accepted; a non-Integer timeout value fails the cast.
     */
    public void setOption(int optid, Object value) throws SocketException {
        switch (optid) {
            case SocketOptions.SO_SNDBUF:
                setsockopt(fd.getFileDescriptor(), SocketOptions.SO_SNDBUF, value);
                break;
            case SocketOptions.SO_TIMEOUT:
                timeout = ((Integer)value).intValue();
                break;
            default:
                throw new SocketException("unsupported pipe socket option : " + optid);
        }
    }

    public Object getOption(int optid) throws SocketException {
        switch (optid) {
            case SocketOptions.SO_SNDBUF:
                return getsockopt(fd.getFileDescriptor(), SocketOptions.SO_SNDBUF);

            case SocketOptions.SO_TIMEOUT:
                return new Integer(timeout);
            default:
                throw new SocketException("unsupported pipe socket option : " + optid);
        }
    }

    public int getFileDescriptor() {
        // Returns -1 after close, because close sets fd to null.
        if (fd == null) return -1;
        return fd.getFileDescriptor();
    }

    public void close() throws IOException {
        if (fd != null) {
            pipeClose(fd.getFileDescriptor());
            // Marks the holder invalid before dropping it, so a second close does nothing.
            fd.setFileDescriptor(-1);
            fd = null;
        }
    }

    int getTimeout() {
        return timeout;
    }

    public String toString() {
        return "unix(" + path + " " + fd + ")";
    }
}
