/*
 * Base for deployment descriptor readers that can turn a DTD-based descriptor into a schema-based
 * one. The single-argument getSchemaBasedStream converts only when a root element was given to the
 * constructor. The conversion peeks at the header and, when both the root name and a DOCTYPE
 * appear, drops the DOCTYPE, adds the version and namespace attributes and records the DTD system
 * identifier in dtdUrl. It also normalizes capitalized boolean text.
 */
package jeus.deploy.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.jar.JarOutputStream;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.ArchiveHelper;
import jeus.service.descriptor.DescriptorFile;
import jeus.util.UnicodeInputStream;

public abstract class DeploymentDescriptorFile extends DescriptorFile {
	protected String descriptorVersion;
	protected String schemaLocation;
	private String rootElement;

	/**
	 * Bytes peeked from a descriptor to detect its form. This is also the pushback capacity, so a
	 * peeked header can always be returned to the stream.
	 */
	public static final int DESCRIPTOR_HEADER_SIZE = 4096;

	/**
	 * Filled in only as a side effect of a conversion; otherwise it keeps its previous value.
	 */
	protected String dtdUrl;

	protected DeploymentDescriptorFile(String contextPackageName, String descriptorDirectory, String descriptorFileName) {
		this(contextPackageName, descriptorDirectory, descriptorFileName, null, null, null);
	}

	protected DeploymentDescriptorFile(String contextPackageName, String descriptorDirectory,
			String descriptorFileName, String descriptorVersion, String schemaLocation, String rootElement) {
		super(contextPackageName, descriptorDirectory, descriptorFileName);
		this.descriptorVersion = descriptorVersion;
		this.schemaLocation = schemaLocation;
		this.rootElement = rootElement;
	}

	@Override
	public InputStream getSchemaBasedStream(InputStream is) throws IOException {
		if (rootElement != null) {
			return getSchemaBasedStream(is, rootElement, descriptorVersion, schemaLocation);
		} else {
			return is;
		}
	}

	public InputStream getSchemaBasedStream(InputStream isInitial, String _rootElement, String _dtdVersion,
			String _schemaLocation) throws IOException {
		InputStream returnStream;
		InputStream unicodeInputStream = getUnicodeInputStream(isInitial);
		// The cast requires getUnicodeInputStream to return a UnicodeInputStream. Its detected
		// encoding is used for every decode and re-encode below.
		String encoding = ((UnicodeInputStream) unicodeInputStream).getEncoding();

		PushbackInputStream is = new PushbackInputStream(unicodeInputStream, DESCRIPTOR_HEADER_SIZE);
		byte buffer[] = new byte[DESCRIPTOR_HEADER_SIZE];
		int num = is.read(buffer);

		String content = new String(buffer, 0, num, encoding);
		int index, lastIndex;
		index = content.indexOf(_rootElement);
		lastIndex = index + _rootElement.length();
		int docTypeStart = content.indexOf("<!DOCTYPE");
		if (index >= 0 && docTypeStart >= 0) {
			int docTypeEnd = content.indexOf('>', docTypeStart);
			dtdUrl = content.substring(docTypeStart, docTypeEnd);
			char quote = '\'';
			// Example: from <!DOCTYPE ra PUBLIC 'id' 'ra.dtd', the last quote is cut off and the
			// text after the previous quote remains, giving ra.dtd. Single quotes are tried first,
			// then double quotes.
			int endIndex = dtdUrl.lastIndexOf('\'');
			if (endIndex < 0) {
				quote = '"';
				endIndex = dtdUrl.lastIndexOf('\"');
			}

			dtdUrl = dtdUrl.substring(0, endIndex);
			dtdUrl = dtdUrl.substring(dtdUrl.lastIndexOf(quote) + 1, dtdUrl.length());

			// The rebuilt start keeps the text before DOCTYPE, then the root name text followed by
			// the new attributes. Everything from DOCTYPE up to the root name is dropped.
			StringBuffer prev = new StringBuffer(content.substring(0, docTypeStart));
			prev.append(content.substring(index, lastIndex));
			prev.append(" version=\"" + _dtdVersion + "\"")
					.append(" xmlns=\"http://java.sun.com/xml/ns/javaee\"")
					.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
					.append(" xsi:schemaLocation=\"http://java.sun.com/xml/ns/javaee "
							+ _schemaLocation + "\"");

			ByteArrayOutputStream rest = new ByteArrayOutputStream();
			rest.write(buffer, 0, num);
			buffer = new byte[DESCRIPTOR_HEADER_SIZE / 2];
			num = is.read(buffer);
			while (num >= 0) {
				rest.write(buffer, 0, num);
				num = is.read(buffer);
			}
			is.close();
			// The header and the remaining bytes are decoded together, so lastIndex, measured in
			// the header string, cuts the full text just after the root name.
			prev.append(correctifyContent(new String(rest.toByteArray(), encoding).substring(lastIndex)));

			String stringToWrite = correctifyContent(prev.toString());
			returnStream = new ByteArrayInputStream(stringToWrite.getBytes(encoding));
		} else {
			is.unread(buffer, 0, num);
			returnStream = is;
		}

		return returnStream;
	}

	/**
	 * True exactly when getDescriptorStream finds a descriptor in the archive. The opened stream
	 * is always closed before returning.
	 */
	public boolean isCorrespondingArchive(AbstractArchive archive) throws IOException {
		InputStream is = null;

		try {
			is = getDescriptorStream(archive);

			if (is != null)
				return true;
			else
				return false;
		} finally {
			if (is != null) {
				is.close();
				is = null;
			}
		}
	}

	/**
	 * Writes the alternate descriptor into the jar at this descriptor's usual path and returns
	 * that path.
	 */
	public String setAltDD(InputStream altDDStream, JarOutputStream out) throws IOException {
		String descriptorPath = getDeploymentDescriptorPath();
		ArchiveHelper.copy(altDDStream, descriptorPath, out);
		return descriptorPath;
	}

	/**
	 * Example: "> True <" becomes ">true<". Only the capitalized forms True and False are
	 * rewritten, so TRUE is left unchanged.
	 */
	protected static String correctifyContent(String s) {
		s = s.replaceAll(">\\p{Space}*False\\p{Space}*<", ">false<");
		s = s.replaceAll(">\\p{Space}*True\\p{Space}*<", ">true<");
		return s;
	}

}
