/*
 * Resumable state machine that decodes framed messages from a StreamContentBuffer. Each frame is a
 * 4-byte magic that selects an object or byte-array payload, with or without a header, then a
 * 4-byte length, then the body. readMessage runs the states by falling through case labels. When a
 * stage lacks bytes it returns null and keeps readState, so the next call resumes at that stage.
 * Any exception resets readState to the first stage. Messages that carry a header come back as a
 * two-element array holding the payload and the header bytes.
 */
package jeus.io.protocol.message;

import java.io.IOException;

import jeus.io.handler.StreamContentBuffer;
import jeus.io.handler.StreamContentReader;
import jeus.io.impl.StreamHandlerImpl;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.net.log.JeusMessage_Network;
import jeus.util.logging.JeusLogger;

public class ContentReader implements StreamContentReader, MessageConstant {
    private static final String FULL = "fully";
    private static final String PARTIAL = "partially";

    /**
     * States come in threes per field: SET sizes the buffer for the field, PUT reads until it is
     * complete, GET decodes it.
     */
    private enum State {
        SET_BUFFER_LIMIT_MAGIC,
        PUT_BUFFER_MAGIC,
        GET_BUFFER_MAGIC,
        SET_BUFFER_LIMIT_MSGLEN,
        PUT_BUFFER_MSGLEN,
        GET_BUFFER_MSGLEN,
        SET_BUFFER_LIMIT_MSG, PUT_BUFFER_MSG, GET_BUFFER_MSG
    }

    /**
     * Persists across readMessage calls; it is the only record of how far the current frame has
     * been read.
     */
    private State readState = State.SET_BUFFER_LIMIT_MAGIC;
    private StreamHandlerImpl streamHandler;
    private int msgType;
    private int msgLen;
    private StreamContentBuffer buffer;

    protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.io");

    public ContentReader(StreamHandlerImpl streamHandlerChannel, StreamContentBuffer buffer) {
        this.streamHandler = streamHandlerChannel;
        this.buffer = buffer;
    }

    @Override
    public Object readMessage() throws Exception {
        // Becomes false when a PUT stage has not yet received all bytes, which ends the loop with
        // readState left on that stage.
        boolean motor = true;

        try {
            // A closed handler also ends the loop, and null is returned.
            while (motor && !streamHandler.isClosed()) {
                switch (readState) {
                    case SET_BUFFER_LIMIT_MAGIC:
                        buffer.resetBuffer(HEADER_LENGTH_FIELD_LENGTH);
                        if (logger.isLoggable(JeusMessage_Network._304_LEVEL)) {
                            logger.log(JeusMessage_Network._304_LEVEL, JeusMessage_Network._304, streamHandler);
                        }
                        //continue to next step
                        readState = State.PUT_BUFFER_MAGIC;
                    case PUT_BUFFER_MAGIC:
                        motor = buffer.readBuffer();
                        if (logger.isLoggable(JeusMessage_Network._305_LEVEL)) {
                            logger.log(JeusMessage_Network._305_LEVEL, JeusMessage_Network._305, motor ? FULL : PARTIAL, streamHandler);
                        }
                        if (!motor) {
                            // This break leaves only the switch; the while test then sees motor
                            // false and stops.
                            break;
                        }

                        //continue to next step
                        readState = State.GET_BUFFER_MAGIC;
                    case GET_BUFFER_MAGIC:
                        msgType = buffer.readIntFromBuffer();
                        if (logger.isLoggable(JeusMessage_Network._306_LEVEL)) {
                            logger.log(JeusMessage_Network._306_LEVEL, JeusMessage_Network._306, msgType, streamHandler);
                        }

                        //continue to next step
                        readState = State.SET_BUFFER_LIMIT_MSGLEN;
                    case SET_BUFFER_LIMIT_MSGLEN:
                        // Only these four magics are accepted; the request and reply magics in
                        // MessageConstant are rejected here.
                        switch (msgType) {
                            case OBJECT_HEADER_MAGIC:
                            case BYTE_HEADER_MAGIC:
                            case OBJECT_MAGIC:
                            case BYTE_MAGIC:
                                buffer.resetBuffer(HEADER_LENGTH_FIELD_LENGTH);
                                if (logger.isLoggable(JeusMessage_Network._307_LEVEL)) {
                                    logger.log(JeusMessage_Network._307_LEVEL, JeusMessage_Network._307, streamHandler);
                                }

                                //continue to next step
                                readState = State.PUT_BUFFER_MSGLEN;
                                // This break exits only the inner switch, so control falls through
                                // to the PUT_BUFFER_MSGLEN case of the outer switch.
                                break;
                            default:
                                //failed, reset protocol
                                readState = State.SET_BUFFER_LIMIT_MAGIC;
                                throw new IOException("Bad magic number for Generic Message Protocol 0x" +
                                        Integer.toHexString(msgType));
                        }
                    case PUT_BUFFER_MSGLEN:
                        motor = buffer.readBuffer();
                        if (logger.isLoggable(JeusMessage_Network._308_LEVEL)) {
                            logger.log(JeusMessage_Network._308_LEVEL, JeusMessage_Network._308, motor ? FULL : PARTIAL, streamHandler);
                        }
                        if (!motor) {
                            break;
                        }

                        //continue to next step
                        readState = State.GET_BUFFER_MSGLEN;
                    case GET_BUFFER_MSGLEN:
                        msgLen = buffer.readIntFromBuffer();
                        if (logger.isLoggable(JeusMessage_Network._309_LEVEL)) {
                            logger.log(JeusMessage_Network._309_LEVEL, JeusMessage_Network._309, msgLen, streamHandler);
                        }
                        // Zero is allowed. resetBuffer(0) then makes readBuffer succeed at once
                        // because position() >= 0.
                        if (msgLen < 0) {
                            readState = State.SET_BUFFER_LIMIT_MAGIC;
                            throw new IOException("Invalid message length " + msgLen);
                        }

                        //continue to next step
                        readState = State.SET_BUFFER_LIMIT_MSG;
                    case SET_BUFFER_LIMIT_MSG:
                        // Throws IOException when msgLen exceeds MESSAGE_MAX_SIZE; the catch below
                        // resets readState.
                        buffer.resetBuffer(msgLen);
                        if (logger.isLoggable(JeusMessage_Network._310_LEVEL)) {
                            logger.log(JeusMessage_Network._310_LEVEL, JeusMessage_Network._310, streamHandler);
                        }

                        //continue to next step
                        readState = State.PUT_BUFFER_MSG;
                    case PUT_BUFFER_MSG:
                        motor = buffer.readBuffer();
                        if (logger.isLoggable(JeusMessage_Network._311_LEVEL)) {
                            logger.log(JeusMessage_Network._311_LEVEL, JeusMessage_Network._311, motor ? FULL : PARTIAL, streamHandler);
                        }
                        if (!motor) {
                            break;
                        }

                        //continue to next step
                        readState = State.GET_BUFFER_MSG;
                    case GET_BUFFER_MSG:
                        if (logger.isLoggable(JeusMessage_Network._312_LEVEL)) {
                            logger.log(JeusMessage_Network._312_LEVEL, JeusMessage_Network._312, streamHandler);
                        }

                        byte[] header;
                        switch (msgType) {
                            case OBJECT_MAGIC:
                                // readState is reset before returning, because the return leaves
                                // the loop and the next call must start a new frame.
                                readState = State.SET_BUFFER_LIMIT_MAGIC;
                                return buffer.readObjectFromBuffer();
                            case OBJECT_HEADER_MAGIC:
                                readState = State.SET_BUFFER_LIMIT_MAGIC;
                                // The header comes first in the body; readHeader shrinks appLength
                                // so the payload read covers only what follows it.
                                header = readHeader();
                                Object msg = buffer.readObjectFromBuffer();
                                return new Object[]{msg, header};
                            case BYTE_MAGIC:
                                readState = State.SET_BUFFER_LIMIT_MAGIC;
                                return buffer.readByteArrayFromBuffer();
                            case BYTE_HEADER_MAGIC:
                                readState = State.SET_BUFFER_LIMIT_MAGIC;
                                header = readHeader();
                                byte[] bytes = buffer.readByteArrayFromBuffer();
                                return new Object[]{bytes, header};
                            default:
                                throw new RuntimeException();
                        }
                }
            }
        } catch (Exception ex) {
            // Restarting at the magic stage keeps the state machine from resuming partway through
            // a failed frame.
            readState = State.SET_BUFFER_LIMIT_MAGIC;
            throw ex;
        }

        // Null means the frame is not complete yet or the handler is closed.
        return null;
    }

    @Override
    public Object getPiggybackData(byte[] data) throws IOException {
        // Piggyback data is not supported by this reader; every call yields null.
        return null;
    }

    // reads the length-prefixed header and removes it from the remaining message length
    private byte[] readHeader() throws IOException {
        // The body layout is a 4-byte header length, the header bytes, then the payload.
        int headerLength = buffer.readIntFromBuffer();
        // The long cast keeps headerLength + 4 from overflowing for values near Integer.MAX_VALUE.
        // Example: with msgLen 100, a header length of 96 passes and 97 fails.
        if (headerLength < 0 || (long) headerLength + HEADER_LENGTH_FIELD_LENGTH > msgLen) {
            throw new IOException("Invalid header length " + headerLength + " for message length " + msgLen);
        }
        byte[] header = buffer.readByteArrayFromBuffer(headerLength);
        buffer.decreaseAppLength(headerLength + HEADER_LENGTH_FIELD_LENGTH);

        return header;
    }

    @Override
    public void close() {
        // Closing is delegated to the buffer.
        buffer.close();
    }

    @Override
    public void eventOccurred(NIOStreamHandler.SELECTION_KEY_EVENT event) {
        // Do nothing.
    }
}
