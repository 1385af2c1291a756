/*
 * Java-serializes objects to byte arrays and reads them back, using the given class loader or the
 * calling thread's context class loader, and clones objects by doing both. The static methods
 * forward to an instance taken from the shared serializers table. An instance reuses one output
 * buffer under a lock, so its serialize calls are serialized.
 */
package jeus.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class Serializer {
    /**
     * Reused by every serialize call on this instance and guarded by synchronizing on it; it
     * starts at 4096 bytes.
     */
    private ByteArrayOutputStream serOut = new ByteArrayOutputStream(4096);

    public final static SerializerTable serializers = new SerializerTable();

    static public byte[] serializeStatic(Object obj  ) throws java.io.IOException {
        return serializers.get().serialize(obj);
    }

    static public Object deserializeStatic(byte [] b  ) throws java.io.IOException {
        return serializers.get().deserialize(b);
    }

    static public Object deserializeStatic(byte [] b  ,ClassLoader loader) throws Exception {
        return serializers.get().deserialize(b,loader);
    }

    /**
     * IOException is turned into the unchecked JeusRuntimeException so callers need not catch it.
     */
    static public Object cloneObjectStatic(Object s  ) {
        try{
            return serializers.get().cloneObject(s);
        }catch(java.io.IOException e){
            throw new JeusRuntimeException("failed to clone",e);
        }
    }

    static public Object cloneObjectStatic(Object s ,ClassLoader loader) throws Exception
    {
        return serializers.get().cloneObject(s,loader);
    }



    public byte[] serialize(Object obj) throws java.io.IOException {
        byte[] bytes;
        synchronized(serOut){
            try {
                // A new ObjectOutputStream each call writes a fresh stream header, so each
                // returned array can be read on its own.
                ObjectOutputStream serIn = new ObjectOutputStream(serOut);
                serIn.writeObject(obj);
                bytes = serOut.toByteArray();
            } finally {
                // Reset even when writing fails, so partial bytes never leak into the next result.
                serOut.reset();
            }
        }

        return bytes;

    }

    public Object deserialize(byte [] b  ,ClassLoader loader) throws java.io.IOException,ClassNotFoundException  {
        ByteArrayInputStream deserIn
                = new ByteArrayInputStream(b);
        ObjectInputStreamWithLoader deserOut
                = new ObjectInputStreamWithLoader(deserIn,loader);
        return deserOut.readObject();
    }

    /**
     * IOException and RuntimeException pass through unchanged; ClassNotFoundException and Errors
     * come out wrapped in an IOException.
     */
    public Object deserialize(byte [] b  ) throws java.io.IOException {
        try {
            return deserializeWithCNFE(b);
        }catch(Throwable th){
            if(th instanceof java.io.IOException) throw (java.io.IOException)th;
            if(th instanceof RuntimeException) throw (RuntimeException)th;
            throw new java.io.IOException("failed to deserialize",th);
        }
    }

    public Object deserializeWithCNFE(byte[] b) throws ClassNotFoundException, IOException {
        ByteArrayInputStream deserIn = new ByteArrayInputStream(b);
        // Classes resolve through the calling thread's context class loader.
        ObjectInputStreamWithLoader deserOut = new ObjectInputStreamWithLoader(deserIn, Thread.currentThread().getContextClassLoader());
        return deserOut.readObject();
    }

    public Object cloneObject(Object s  ) throws java.io.IOException {
        byte [] b = serialize(s);
        return deserialize(b);
    }

    /**
     * Unlike the one-argument clone, ClassNotFoundException reaches the caller unwrapped.
     */
    public Object cloneObject(Object s ,ClassLoader loader) throws java.io.IOException,ClassNotFoundException {
        byte [] b = serialize(s);
        return deserialize(b,loader);
    }

}
