package jeus.util;

/**
 * One Serializer per thread, so threads never share a serializer's buffer.
 */
public class SerializerTable extends ThreadLocal<Serializer> {
	protected Serializer initialValue() {
		return new Serializer();
	}
}
