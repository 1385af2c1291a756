/*
 * Carries one distributed-session message between servers as a serializable object: a header with
 * magic, opcode, version, flag and contents length, plus the manager name, an error code, a
 * session id and the raw contents. Senders build packets through the makeSessionPacket factories
 * or the setters. Receivers pass the arrived object to recv, which casts it and rejects it unless
 * magic and version match the values each new header is created with. The header is a private
 * inner object, so its fields are read and written only through the packet's own accessors.
 */
package jeus.sessionmanager.distributed.network;

import java.io.IOException;
import java.io.Serializable;

import jeus.sessionmanager.util.SessionByteArrayOutputStream;
import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage_Session3;

public class SessionPacket implements Serializable, SCConstants
{
    /* Packet Format
     * | int   | int    | int     | int  | int             | N byte   |
     * | magic | opcode | version | flag | contents length | contents |
     * |              Header                               | Contents |
     */

    String sessionManagerName;
    /**
     * Created with every packet, so the header accessors never see a null header; as a non-static
     * inner class it is serialized as part of the packet.
     */
    private SessionPacketHeader header = new SessionPacketHeader();
    private int errorCode;
    /**
     * setContents does not touch the header length; contentsLength changes only through
     * setContentsLength or resetContents.
     */
    private byte[] contents;
    private String sessionID;

    /**
     * Flag and contents keep their defaults, zero and null.
     */
    public static SessionPacket makeSessionPacket(int opcode, String managerName)
    {
        SessionPacket packet = new SessionPacket();
        packet.setOpcode(opcode);
        packet.setSessionManagerName(managerName);
        return packet;
    }

    /**
     * Builds a backup packet whose flag carries the session count rather than
     * option bits.
     */
    public static SessionPacket makeSessionPacket(String managerName, int sessionCount, SessionByteArrayOutputStream backupSbaos)
    {
        SessionPacket packet = new SessionPacket();
        packet.setSessionManagerName(managerName);
        packet.setOpcode(BACKUP);   // backup notification
        // Clears contents, length and flag before the flag is reused for the session count.
        packet.resetContents();
        packet.setFlag(sessionCount);   //backup sessionCount
        packet.setContents(backupSbaos.getByteArray());
        // The length is taken from the stream's count, which is recorded separately from the array
        // it returns.
        packet.setContentsLength(backupSbaos.getCount());
        return packet;
    }

    public String getSessionManagerName() {
        return sessionManagerName;
    }

    public void setSessionManagerName(String sessionManagerName) {
        this.sessionManagerName = sessionManagerName;
    }

    public int getContentsLength() {
        return header.getContentsLength();
    }

    public void setContentsLength(int length) {
        header.setContentsLength(length);
    }

    /**
     * Also zeroes the flag, so it must run before setFlag when both are used, as in the backup
     * factory.
     */
    public void resetContents() {
        contents = null;
        setContentsLength(0);
        setFlag(0);
    }

    //for reliable message check
    private class SessionPacketHeader implements SCConstants, Serializable
    {
        private int magic;
        private int opcode;
        private int version;
        private int flag;
        private int contentsLength;

        /**
         * Every header starts with the magic and version that checkMagic and checkVersion require,
         * so senders only need to set opcode, flag and length.
         */
        private SessionPacketHeader()
        {
            setMagic(10027528);
            setVersion(1);
        }

        public int getMagic() {
            return magic;
        }

        public void setMagic(int magic) {
            this.magic = magic;
        }

        public int getOpcode() {
            return opcode;
        }

        public void setOpcode(int opcode) {
            this.opcode = opcode;
        }

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public int getFlag() {
            return flag;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public int getContentsLength() {
            return contentsLength;
        }

        public void setContentsLength(int contentsLength) {
            this.contentsLength = contentsLength;
        }
    }

    /**
     * A non-packet message fails the cast with ClassCastException, and a magic or version mismatch
     * throws IOException; the same object is returned, not a copy.
     */
    public static SessionPacket recv(Object message) throws Exception
    {
        SessionPacket sessionPacket = (SessionPacket)message;
        sessionPacket.checkMagic();
        sessionPacket.checkVersion();
        return sessionPacket;
    }

    public int getMagic() {
        return header.getMagic();
    }

    /**
     * Restores the fixed magic value that checkMagic expects.
     */
    public void setMagic() {
        header.setMagic(10027528);
    }

    public void checkMagic() throws IOException {
        final int magic = getMagic();
        // The wrong value is reported in hex in the localized message.
        if (magic != 10027528) {
            throw new IOException(ErrorMsgManager.getLocalizedString(JeusMessage_Session3._37037, Integer.toHexString(magic)));
        }
    }

    public void checkVersion() throws IOException {
        final int version = getVersion();
        // Only version 1 is accepted; the message carries both the received and the expected
        // version.
        if (version != 1) {
            throw new IOException(ErrorMsgManager.getLocalizedString(JeusMessage_Session3._37038,
                    new String[] { String.valueOf(version), String.valueOf(1)}));
        }
    }

    public String getName() {
        return sessionManagerName;
    }

    /**
     * A null name is ignored and the previous name kept, whereas setSessionManagerName accepts
     * null.
     */
    public void setName(String name) {
        if (name == null) {
            return;
        }
        sessionManagerName = name;
    }

    static String getErrorMessage(int no) {
        // Indices 0 through 5 are looked up in ERRCODE; anything else, for example 6, gives
        // "unknown : 6".
        if (no < 0 || no >= 6) {
            return "unknown : " + no;
        } else {
            return ERRCODE[no];
        }
    }

    public int getOpcode() {
        return header.getOpcode();
    }

    public void setOpcode(int opcode) {
        header.setOpcode(opcode);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getVersion() {
        return header.getVersion();
    }

    public void setVersion(int version) {
        header.setVersion(version);
    }

    public int getFlag() {
        return header.getFlag();
    }

    public void setFlag(int flag) {
        header.setFlag(flag);
    }

    public byte[] getContents() {
        return contents;
    }

    public void setContents(byte[] contents) {
        this.contents = contents;
    }
}
