/*
 * Accept listener that routes connections opening with the sock-pass handshake to virtual
 * listeners registered by ID. recognize tests whether the stream begins with the MAGIC bytes.
 * onPreAccept reads the magic, an opcode, a four-byte length and an ID body, looks up a listener
 * by ID and then by alias, and answers with a one-byte status; on success it attaches the listener
 * to the transport. onAccept later starts that transport and passes it to the attached listener.
 * The listener map is guarded by synchronizing on itself.
 */
package jeus.transport.unification.virtual;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import jeus.net.SockPassConstants;
import jeus.transport.Transport;
import jeus.transport.TransportException;
import jeus.transport.TransportServer;
import jeus.transport.unification.JeusMessage_Unification;
import jeus.transport.unification.UnifiedServerTransport;
import jeus.transport.unification.UnifiedTransportAcceptListener;
import jeus.transport.unification.UnifiedTransportIoType;
import jeus.util.logging.JeusLogger;

public class VirtualTransportServer implements UnifiedTransportAcceptListener, SockPassConstants
{
    private static final JeusLogger logger = (JeusLogger)JeusLogger.getLogger("jeus.transport.unification.virtual");
    public static final String VIRTUAL_ID = "VIRTUAL";

    /**
     * Insertion order is kept, so the alias scan in onPreAccept visits listeners in registration
     * order and the earliest match wins.
     */
    private final Map<String, VirtualTransportListener> vlistenerMap = new LinkedHashMap<String, VirtualTransportListener>();

    public Map<String, VirtualTransportListener> getVirtualTransportListeners()
    {
        // A read-only view rather than a copy: it reflects later changes, and iterating it does
        // not take the map lock.
        return Collections.unmodifiableMap(vlistenerMap);
    }

    public void register(VirtualTransportListener listener)
    {
        synchronized (vlistenerMap)
        {
            if (listener == null || listener.getId() == null)
            {
                throw new NullPointerException("listener or listener's id is null");
            }

            // Compares the new ID with existing aliases and the new aliases with existing aliases,
            // e.g. an existing alias "a" and a new ID "a" throws. An ID equal to an existing ID is
            // not checked here, and put replaces the earlier entry.
            for (VirtualTransportListener vtListener : vlistenerMap.values())
            {
                for (String alias : vtListener.getAliases())
                {
                    if (alias.equals(listener.getId()))
                    {
                        throw new RuntimeException("VirtualTransportListener's id is duplicated with other aliases");
                    }
                    else
                    {
                        // This inner scan runs only for existing listeners that have at least one
                        // alias.
                        for (String thisAlias : listener.getAliases())
                        {
                            if (alias.equals(thisAlias))
                            {
                                throw new RuntimeException("VirtualTransportListener's alias is duplicated with other aliases");
                            }
                        }
                    }
                }
            }

            vlistenerMap.put(listener.getId(), listener);

            if (logger.isLoggable(JeusMessage_Unification._21_LEVEL))
            {
                logger.log(JeusMessage_Unification._21_LEVEL, JeusMessage_Unification._21, listener.getId(),
                        listener.getExposeName());
            }
        }
    }

    public void unregister(VirtualTransportListener listener)
    {
        if (listener == null || listener.getId() == null)
        {
            throw new NullPointerException("listener or listener's id is null");
        }
        // Removal is by ID alone, so any listener registered under the same ID is removed.
        unregister(listener.getId());
    }

    public void unregister(String id)
    {
        synchronized (vlistenerMap)
        {
            // Removing an unknown ID does nothing and logs nothing.
            if (vlistenerMap.remove(id) != null)
            {
                if (logger.isLoggable(JeusMessage_Unification._22_LEVEL))
                {
                    logger.log(JeusMessage_Unification._22_LEVEL, JeusMessage_Unification._22, id);
                }
            }
        }
    }

    @Override
    public String getProtocol()
    {
        return VIRTUAL_ID;
    }

    public boolean isExclusive()
    {
        return false;
    }

    public boolean recognize(UnifiedServerTransport transport) throws TransportException
    {
        try
        {
            // true only if each MAGIC byte matches in order; an IOException such as the stream
            // ending early is rethrown with only its text.
            return checkMagic(new DataInputStream(transport.getInputStream()));
        }
        catch (IOException e)
        {
            throw new TransportException(e.toString());
        }
    }

    @Override
    public boolean isSelectable(UnifiedServerTransport transport)
    {
        // Only non-blocking transports are reported as selectable.
        return (transport.getIoType() == UnifiedTransportIoType.NON_BLOCKING);
    }

    private static byte[] readBody(DataInput dataInput, int length) throws IOException
    {
        // A negative length is rejected. The body is read in chunks of at most 1024 bytes, so the
        // buffer grows only as bytes arrive, e.g. 2500 reads 1024, 1024 and 452. readFully throws
        // EOFException if the stream ends first.
        if (length < 0)
            throw new IOException("Invalid body length: " + length);
        byte[] chunk = new byte[Math.min(length, 1024)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0)
        {
            int n = Math.min(remaining, chunk.length);
            dataInput.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    private boolean checkMagic(DataInput dataInput) throws IOException
    {
        // Returns false at the first mismatch; readByte throws EOFException if the stream ends
        // before all magic bytes are read.
        for (byte magic : MAGIC)
        {
            if (magic != dataInput.readByte())
                return false;
        }
        return true;
    }

    public boolean onPreAccept(UnifiedServerTransport transport)
    {
        Socket socket = transport.getSocket();
        try
        {
            // The handshake uses the socket's own streams rather than the transport's input
            // stream.
            DataInput dataInput = new DataInputStream(socket.getInputStream());
            DataOutput dataOutput = new DataOutputStream(socket.getOutputStream());
            // Reads past the magic prefix so the next byte read is the opcode.
            checkMagic(dataInput);
            byte opcode = dataInput.readByte();
            // Only OP_CON_REQ is handled; any other opcode is logged and refused without a reply
            // byte.
            if (opcode != OP_CON_REQ)
            {
                if (logger.isLoggable(JeusMessage_Unification._31_LEVEL))
                {
                    logger.log(JeusMessage_Unification._31_LEVEL, JeusMessage_Unification._31, opcode, transport);
                }
                return false;
            }
            // readInt takes four bytes, high byte first, as the body length.
            int bodyLength = dataInput.readInt();
            byte[] body = readBody(dataInput, bodyLength);

            // Decoded with the platform default charset.
            String virtualID = new String(body);
            VirtualTransportListener listener;
            synchronized (vlistenerMap)
            {
                // An exact ID match is tried first; the alias scan runs only when it finds
                // nothing.
                listener = vlistenerMap.get(virtualID);
            }
            if (listener == null)
            {
                synchronized (vlistenerMap)
                {
                    for (VirtualTransportListener vtListener : vlistenerMap.values())
                    {
                        for (String alias : vtListener.getAliases())
                        {
                            if (alias.equals(virtualID))
                            {
                                listener = vtListener;
                                // This break leaves only the alias loop; the check below ends the
                                // outer loop.
                                break;
                            }
                        }

                        if (listener != null)
                            break;
                    }
                }
            }

            if (listener == null)
            {
                if (logger.isLoggable(JeusMessage_Unification._11_LEVEL))
                {
                    logger.log(JeusMessage_Unification._11_LEVEL, JeusMessage_Unification._11, virtualID);
                }
                // Replies SOCKPASS_DEST_NOT_FOUND when no listener matches the ID, SOCKPASS_SUCCESS on
                // acceptance, and SOCKPASS_FAIL when the listener is inactive.
                dataOutput.writeByte(SOCKPASS_DEST_NOT_FOUND);
                return false;
            }

            if (logger.isLoggable(JeusMessage_Unification._12_LEVEL))
            {
                logger.log(JeusMessage_Unification._12_LEVEL, JeusMessage_Unification._12, socket, virtualID);
            }

            if (listener.isActive())
            {
                dataOutput.writeByte(SOCKPASS_SUCCESS);
                // The success byte is written before the listener is attached, and onAccept later
                // reads that attachment back.
                transport.setAttachment(listener);
                return true;
            }
            else
            {
                if (logger.isLoggable(JeusMessage_Unification._32_LEVEL))
                {
                    logger.log(JeusMessage_Unification._32_LEVEL, JeusMessage_Unification._32, virtualID);
                }
                dataOutput.writeByte(SOCKPASS_FAIL);
                return false;
            }
        }
        catch (IOException e)
        {
            // A read or write failure, such as the peer closing mid-handshake, is logged and the
            // connection refused; no status byte is sent.
            if (logger.isLoggable(JeusMessage_Unification._33_LEVEL))
            {
                logger.log(JeusMessage_Unification._33_LEVEL, JeusMessage_Unification._33, transport);
            }
            return false;
        }
    }

    public void onPostAccept(UnifiedServerTransport transport)
    {
    }

    public void onAccept(TransportServer transportServer, Transport transport)
    {
        // Relies on the listener attached in onPreAccept.
        VirtualTransportListener listener = (VirtualTransportListener)((UnifiedServerTransport)transport).getAttachment();
        try
        {
            transport.start();
            listener.onTransport(new VirtualServerTransport((UnifiedServerTransport)transport));
        }
        catch (Throwable e)
        {
            if (logger.isLoggable(JeusMessage_Unification._33_LEVEL))
            {
                logger.log(JeusMessage_Unification._33_LEVEL, JeusMessage_Unification._33, transport);
            }
            // On failure the listener is notified, and the transport is stopped if still running;
            // stop errors are ignored.
            listener.processException();
            if (transport.isRunning())
            {
                try
                {
                    transport.stop();
                }
                catch (Throwable throwable)
                {
                }
            }
        }
    }
}
