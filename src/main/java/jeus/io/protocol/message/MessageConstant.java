/*
 * Wire constants shared by readers and writers: magic values tagging each frame kind, precomputed
 * byte forms for the request and reply magics, and the sizes of fixed fields. As an interface it
 * lets ContentReader and ContentWriter use the names unqualified.
 */
package jeus.io.protocol.message;

import jeus.util.ByteUtil;

/**
 * MessageConstant defines any field of the message.
 */
public interface MessageConstant {
    int OBJECT_MAGIC = 150606574;
    int BYTE_MAGIC = 133763771;
    int OBJECT_HEADER_MAGIC = 150606573;
    int BYTE_HEADER_MAGIC = 133763772;
    int REQUEST_MAGIC = 126311407;
    byte[] REQUEST_MAGIC_BYTES = ByteUtil.convertToByte(REQUEST_MAGIC);
    int REPLY_MAGIC = 126311422;
    byte[] REPLY_MAGIC_BYTES = ByteUtil.convertToByte(REPLY_MAGIC);
    int REPLY_REQUEST_MAGIC = 126311423;
    byte[] REPLY_REQUEST_MAGIC_BYTES = ByteUtil.convertToByte(REPLY_REQUEST_MAGIC);
    /**
     * Matches the 4-byte magic plus the 4-byte length that ContentReader reads before each body.
     */
    int MESSAGE_HEADER_LENGTH = 8;
    int BUFFER_LENGTH_FOR_REQUEST = 8;
    int BUFFER_LENGTH_FOR_REPLY = 8;
    int BUFFER_LENGTH_FOR_REPLY_REQUEST = 12;
    /**
     * Width of each int field on the wire: the magic, the message length and the header length.
     */
    int HEADER_LENGTH_FIELD_LENGTH = 4;
}
