/*
 * Collects characters from possibly many threads in a StringBuffer and encodes them with one
 * charset into the wrapped OutputStream once the buffer grows past bufferSize or flush is called.
 * bufferChangeLock guards appends and the swap of a full buffer for a fresh one. Encoding and
 * writing happen outside that lock under the stream's own monitor, so other threads can keep
 * appending meanwhile. With bufferSize 0, every write reaches the stream at once.
 */
package jeus.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class JeusOutputStreamWriter extends Writer {
    private String charsetName;
    /**
     * Extra initial capacity, so a buffer can pass bufferSize and hold the overflow before the
     * StringBuffer has to grow.
     */
    private static final int PADDING = 100;
    private int bufferSize;
    private volatile StringBuffer buffer;
    private final OutputStream output;
    private final Object bufferChangeLock = new Object();

    public JeusOutputStreamWriter(OutputStream out, String charsetName, int bufferSize) {
        super(out);
        this.output = out;
        // A null charset falls back to the file.encoding value read when
        // JeusBootstrapPropertyValues was initialized.
        if(charsetName == null)
            charsetName = JeusBootstrapPropertyValues.FILE_ENCODING;
        this.charsetName = charsetName;
        this.bufferSize = bufferSize;
        buffer = new StringBuffer(bufferSize + PADDING);
    }
    
    public JeusOutputStreamWriter(OutputStream out){
        this(out, null, 0);
    }

    public JeusOutputStreamWriter(OutputStream out, int size){
        this(out, null, size);
    }

    public void flush() throws IOException {
        StringBuffer writeBuffer;
        synchronized(bufferChangeLock){
            writeBuffer = buffer;
            buffer = new StringBuffer(bufferSize + PADDING);
        }
        writeBuffer(writeBuffer);
    }

    public void write(int c) throws IOException {
        synchronized(bufferChangeLock){
            buffer.append((char) c);
        }
        checkFlush();
    }

    /**
     * The unlocked length check avoids taking the lock on every small write; the second check
     * under the lock lets only one of several racing threads take a given full buffer.
     */
    private void checkFlush() {
        if(buffer.length() > bufferSize){
            StringBuffer writeBuffer = null;
            synchronized(bufferChangeLock){
                if(buffer.length() > bufferSize){
                    writeBuffer = buffer;
                    buffer = new StringBuffer(bufferSize + PADDING);
                }
            }
            if(writeBuffer != null)
                writeBuffer(writeBuffer);
        }
    }

    /**
     * An IOException from the stream is wrapped in RuntimeException, so it leaves write and flush
     * as an unchecked exception.
     */
    private void writeBuffer(StringBuffer writeBuffer) {
        synchronized(output){
            try {
                output.write(writeBuffer.toString().getBytes(charsetName));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void write(char cbuf[], int off, int len) throws IOException {
        synchronized(bufferChangeLock){
            buffer.append(cbuf, off, len);
        }
        checkFlush();
    }

    public void write(char cbuf[]) throws IOException {
        synchronized(bufferChangeLock){
            buffer.append(cbuf);
        }
        checkFlush();
    }

    public void write(String str, int off, int len) throws IOException {
        write(str.substring(off, off + len));
    }

    public void write(String str) throws IOException {
        // A positive bufferSize goes through the buffer; otherwise the string is encoded straight
        // to the stream, where runtime exceptions are printed and swallowed while an IOException
        // still propagates.
        if(bufferSize > 0){
            synchronized(bufferChangeLock){
                buffer.append(str);
            }
            checkFlush();
        }else{
            synchronized(output){
                try{
                    output.write(str.getBytes(charsetName));
                }catch(RuntimeException ex){
                    System.out.println("skip runtime exception");
                    ex.printStackTrace();
                }
            }
        }
    }

    public void close() throws IOException {
        buffer = null;
        output.close();
    }
}
