package util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** A version header at the start of a file: a marker then the version number as four bytes. */
public class VersionStringUtil {
	private static final byte[] MARKER = "VERSION:".getBytes(StandardCharsets.US_ASCII);

	/** Thrown when a stream does not start with a version header. */
	public static class MissingVersionStringException extends IOException {
		private static final long serialVersionUID = 1L;

		public MissingVersionStringException(String message) {
			super(message);
		}
	}

	public static void writeVersionString(OutputStream out, int version) throws IOException {
		DataOutputStream dos = new DataOutputStream(out);
		// The eight ASCII marker bytes come first, then writeInt adds four big-endian bytes:
		// twelve bytes in all.
		dos.write(MARKER);
		dos.writeInt(version);
		// The flush reaches out too, so the header does not stay in a buffer.
		dos.flush();
	}

	/** Reads the header; the stream's bytes are consumed whether or not it is there. */
	public static int readVersionString(InputStream in) throws IOException {
		DataInputStream dis = new DataInputStream(in);
		for (byte b : MARKER)
			if (dis.read() != b)
				throw new MissingVersionStringException("No version header");
		// A stream that ends inside the number throws EOFException.
		return dis.readInt();
	}
}
