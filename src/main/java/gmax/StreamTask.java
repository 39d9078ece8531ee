/*
 * Base for the background send tasks. It holds the listener and copies of the image and audio
 * data, plus shared helpers for building URLs, closing resources quietly and reading protocol
 * replies. The static enabled flag is shared by every task.
 */
package gmax;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

public class StreamTask implements Runnable {

	static int enabled = 0;

	TaskListener listener = null;
	byte[] imageData = null;
	byte[] audioData = null;
	private byte[] buffer = new byte[512];

	public StreamTask(TaskListener listener) {
		this.listener = listener;
	}

	public void run() {
	}

	public final void setImageData(byte[] data, int offset, int count) {
		// Takes a private copy, so later changes to the caller's buffer do not affect the data
		// being sent.
		imageData = new byte[count];
		for (int i = 0; i < count; i++) {
			imageData[i] = data[offset + i];
		}
	}

	public final void wrapAsWav(byte[] data, int offset, int count) {
		int header = 0;

		audioData = new byte[count];
		for (int i = 0; i < count; i++) {
			audioData[i] = data[offset + i];
		}

		// Rewrites the little-endian RIFF size at offset 4 and the data size at offset 40 of a
		// standard 44-byte WAV header; count must be at least 44. For count 1044 the RIFF size is
		// 1036, stored as 0C 04 00 00, and the data size is 1000, stored as E8 03 00 00.
		header = count - 8;
		audioData[ 4] = (byte)(header);
		header >>>= 8;
		audioData[ 5] = (byte)(header);
		header >>>= 8;
		audioData[ 6] = (byte)(header);
		header >>>= 8;
		audioData[ 7] = (byte)(header);
		header = count - 44;
		audioData[40] = (byte)(header);
		header >>>= 8;
		audioData[41] = (byte)(header);
		header >>>= 8;
		audioData[42] = (byte)(header);
		header >>>= 8;
		audioData[43] = (byte)(header);
	}

	public static String socketUrl(String host, int port) {
		StringBuffer buffer = new StringBuffer();

		buffer.append("socket://");
		buffer.append(host);
		// A host such as host:2121 keeps its own port; otherwise the given default is appended.
		if (host != null && host.indexOf(":") == -1) {
			buffer.append(':');
			buffer.append(port);
		}
		return buffer.toString();
	}

	public static String concat(String s1, String s2) {
		StringBuffer buffer = new StringBuffer();

		buffer.append(s1);
		buffer.append(s2);
		return buffer.toString();
	}

	public static void closeConnection(Connection connection) {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
		}
	}

	public static void closeInput(InputStream input) {
		try {
			if (input != null) {
				input.close();
			}
		} catch (Exception e) {
		}
	}

	public static void closeOutput(OutputStream output) {
		try {
			if (output != null) {
				output.close();
			}
		} catch (Exception e) {
		}
	}

	protected final String readExpected(InputStream input, String expected) {
		try {
			// Takes whatever a single read returns, up to 512 bytes, as the whole reply and checks
			// only its prefix; end of stream or any other prefix throws with the reply as the
			// message.
			int read = input.read(buffer, 0, buffer.length);

			if (read == -1) {
				throw new Exception("-1");
			}

			String response = new String(buffer, 0, read);

			if (response.startsWith(expected)) {
				return response;
			}
			throw new Exception(response);
		} catch (Throwable error) {
			throw rethrow(error);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
