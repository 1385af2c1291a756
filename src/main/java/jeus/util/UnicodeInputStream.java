package jeus.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Input stream that skips a leading Unicode byte order mark and reports the encoding it names.
 * Without a mark, the encoding given to the constructor is reported and every byte is passed on.
 */
public class UnicodeInputStream extends InputStream {
	private static final int BOM_SIZE = 4;

	private final PushbackInputStream in;
	private final String defaultEncoding;
	private String encoding;
	private boolean checked;

	public UnicodeInputStream(InputStream in, String defaultEncoding) {
		this.in = new PushbackInputStream(in, BOM_SIZE);
		this.defaultEncoding = defaultEncoding;
	}

	/**
	 * Reads the mark if it has not been read yet. Returns the encoding of the mark, else the
	 * default encoding (which may be null).
	 */
	public String getEncoding() throws IOException {
		if (!checked) {
			checkBom();
		}
		return encoding;
	}

	private void checkBom() throws IOException {
		checked = true;
		byte[] b = new byte[BOM_SIZE];
		int n = 0;
		int r;
		while (n < BOM_SIZE && (r = in.read(b, n, BOM_SIZE - n)) > 0) {
			n += r;
		}
		int bom;
		if (n >= 4 && b[0] == 0 && b[1] == 0 && (b[2] & 0xFF) == 0xFE && (b[3] & 0xFF) == 0xFF) {
			encoding = "UTF-32BE";
			bom = 4;
		} else if (n >= 4 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE && b[2] == 0 && b[3] == 0) {
			encoding = "UTF-32LE";
			bom = 4;
		} else if (n >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) {
			encoding = "UTF-8";
			bom = 3;
		} else if (n >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) {
			encoding = "UTF-16BE";
			bom = 2;
		} else if (n >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE) {
			encoding = "UTF-16LE";
			bom = 2;
		} else {
			encoding = defaultEncoding;
			bom = 0;
		}
		if (n > bom) {
			in.unread(b, bom, n - bom);
		}
	}

	public int read() throws IOException {
		if (!checked) {
			checkBom();
		}
		return in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (!checked) {
			checkBom();
		}
		return in.read(b, off, len);
	}

	public void close() throws IOException {
		in.close();
	}
}
