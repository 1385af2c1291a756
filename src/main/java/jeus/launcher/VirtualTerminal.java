/*
 * Watches a child server process through its stdout and stderr until the process reports its start
 * result, then tells the waiting launcher. run() calls waitForStart(), which polls both streams,
 * echoes their output, and pulls the text between two magicNum markers out of stderr. A result
 * starting with "ok" yields the pid and state, which are passed to startDoneSignal. An "error"
 * result, an early process exit or any Throwable counts the latch down with null and -1 instead.
 * In verbose mode the thread then keeps echoing stdout itself and hands stderr to a daemon
 * ErrorStreamTerminal.
 */
package jeus.launcher;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import jeus.util.JeusCountDownLatch;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Server;

/**
 * VirtualTerminal reads outputs of commandline of created process.
 * 
 * Error stream carries the start result of the process between magic numbers.
 * Once the result is parsed, the start signal is counted down with the server
 * state and pid. Other output is redirected to the stdout. In verbose mode, both
 * streams keep being redirected after startup, the error stream by a separate thread.
 */
public class VirtualTerminal extends Thread {

    public static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus");

    /**
     * Marker written on stderr before and after the start result, so the result can be cut out of
     * the surrounding log text.
     */
    public static final String magicNum = "973630";
    
    private Process serverProcess;
    private BufferedInputStream input;
    private BufferedInputStream error;
    private String serverName;
    private JeusCountDownLatch<String> startDoneSignal = null;
    private int pid = -1;
    private String state = null;
    
    /**
     * Used by waitForStart and, in verbose mode, by redirectOutStream on this same thread; the
     * stderr thread gets its own errbuffer so the two readers never overwrite each other's bytes.
     */
    private byte[] buffer = new byte[50 * 1024];
    
    private boolean verbose = false;
    
    /**
     * Only wraps the process streams in 50 KB buffers; nothing is read until the thread is
     * started.
     */
    public VirtualTerminal(String serverName, Process server, JeusCountDownLatch<String> startDoneSignal, boolean verbose) {
        super(VirtualTerminal.class.getName() + "[" + serverName + "]");
        
        this.serverProcess = server;
        this.input = new BufferedInputStream(server.getInputStream(), 50 * 1024);
        this.error = new BufferedInputStream(server.getErrorStream(), 50 * 1024);
        this.serverName = serverName;
        this.startDoneSignal = startDoneSignal;
        this.verbose = verbose;
    }
    
    @Override
    public void run() {
        try {
            // waitForStart has already counted the latch down on every false return, so returning
            // here avoids signalling twice.
            if (!waitForStart())
                return;
    
            if(logger.isLoggable(JeusMessage_Launcher._34_LEVEL)){
                logger.log(JeusMessage_Launcher._34_LEVEL,JeusMessage_Launcher._34, new String[]{serverName, Integer.toString(pid)});
            }
            
            startDoneSignal.countDown(getServerState(), pid);
    
            if(verbose){
                // Started before redirectOutStream because that call blocks this thread until
                // stdout reaches EOF.
                redirectErrorStream();
                redirectOutStream();
            }
        } catch (Throwable t) {
            if(logger.isLoggable(JeusMessage_Launcher._36_LEVEL)){
                logger.log(JeusMessage_Launcher._36_LEVEL, JeusMessage_Launcher._36, serverName, t);
            }

            // Also reached when the pid text between the parentheses is not a number, so the
            // waiter still gets a failure signal instead of blocking.
            startDoneSignal.countDown(null, -1);
        }
    }
    
    private boolean waitForStart() throws IOException {
        StringBuffer serverErrMsgBuffer = new StringBuffer();
        boolean beforeFirstMagicNum = true;
        
        for(;;) {
            int avail, len;
            // Stdout is drained first; the continue means stderr is read only once stdout has
            // nothing available.
            avail = input.available();
            
            if ( avail > 0 ) {
                // Reads at most what is available, capped at the 50 KB buffer, so the read does
                // not block.
                len = input.read(buffer, 0, (avail > buffer.length ? buffer.length : avail));
                JeusLogger.printRawOutput(new String(buffer, 0, len));
                continue;
            }
            
            avail = error.available();
            
            if (avail > 0) {
                len = error.read(buffer, 0, (avail > buffer.length ? buffer.length
                        : avail));
                
                String msg = new String(buffer, 0, len);
                // Chunks are accumulated so that a marker or result split across two reads is
                // still found.
                serverErrMsgBuffer.append(msg);
                
                // A chunk containing a marker is not echoed, so the result text never reaches the
                // console.
                int magicIdx = serverErrMsgBuffer.toString().indexOf(magicNum);
                if(magicIdx < 0) {
                        JeusLogger.printRawOutput(msg);
                        continue;
                }
                
                if(beforeFirstMagicNum) {
                    beforeFirstMagicNum = false;
                    
                    // Drops everything up to and including the first marker, so the next indexOf
                    // finds the closing marker.
                    serverErrMsgBuffer = new StringBuffer(serverErrMsgBuffer.substring(magicIdx+magicNum.length()));
                    magicIdx = serverErrMsgBuffer.toString().indexOf(magicNum);
                    if( magicIdx < 0)
                        continue;
                }
                
                // The text between the two markers is the start result.
                msg = serverErrMsgBuffer.substring(0, magicIdx);
                                
                // For a result "ok(1234)abc", pidbegin is 2 and pidend is 7, so pid becomes 1234
                // and state becomes "abc".
                if (msg.startsWith("ok")) {
                    int pidbegin = msg.indexOf('(');
                    int pidend = msg.indexOf(')');
                    pid = Integer.parseInt(msg.substring(pidbegin + 1, pidend));
                    state = msg.substring(pidend+1);
                    return true;
                } else if (msg.startsWith("error")) {
                    if(logger.isLoggable(JeusMessage_Launcher._37_LEVEL)){
                        logger.log(JeusMessage_Launcher._37_LEVEL, JeusMessage_Launcher._37, serverName);
                    }
                    
                    startDoneSignal.countDown(null, -1);
                    return false;
                }
            } else {
                try {
                    // exitValue throws IllegalThreadStateException while the process is still
                    // running; if it returns, the process ended without reporting a result.
                    serverProcess.exitValue();    
                    
                    if(logger.isLoggable(JeusMessage_Launcher._38_LEVEL)){
                        logger.log(JeusMessage_Launcher._38_LEVEL,JeusMessage_Launcher._38, serverName);
                    }
                    
                    startDoneSignal.countDown(null, -1);
                    return false;
                } catch ( IllegalThreadStateException ex) {
                }   
                
                try {
                    // Sleeps 100 ms when both streams are empty, so polling does not spin the CPU.
                    sleep(100);
                } catch (InterruptedException exc) {
                }
            }
        }
    }
    
    private void redirectOutStream() {
        redirectStream(input, buffer);
    }

    private void redirectErrorStream() {
        ErrorStreamTerminal errorTerminal = new ErrorStreamTerminal(error);
        // Daemon, so this endless echo thread does not keep the JVM alive.
        errorTerminal.setDaemon(true);
        errorTerminal.start();
    }
    
    public String getServerState() {
        return state;
    }
    
    class ErrorStreamTerminal extends Thread {
    
        private byte[] errbuffer = new byte[50 * 1024];
        private InputStream err;
    
        public ErrorStreamTerminal(InputStream err) {
            super(ErrorStreamTerminal.class.getName() + "["
                    + serverName + "]");
            this.err = err;
        }
    
        @Override
        public void run() {
            redirectStream(err, errbuffer);
        }
    }

    /**
     * Blocking read loop that echoes raw output. It stops on EOF or an IOException, and logs the
     * same message with the server name and pid either way.
     */
    private void redirectStream(InputStream inputStream, byte[] buffer) {
        while (true) {
            int len = 0;
            try {
                len = inputStream.read(buffer);
            } catch (IOException e) {
                logger.log(JeusMessage_Server._338_LEVEL, JeusMessage_Server._338, serverName, Integer.toString(pid));
                return;
            }
            if (len == -1) {
                // EOF
                logger.log(JeusMessage_Server._338_LEVEL, JeusMessage_Server._338, serverName, Integer.toString(pid));
                return;
            }
            JeusLogger.printRawOutput(new String(buffer, 0, len));
        }
    }
}
