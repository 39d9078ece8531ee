/*
 * Wraps one HTTP connection to a camera URL and answers a 401 with a single retry that carries
 * Basic or Digest credentials from the static username and password. open leaves an input stream
 * ready for readFully and readLine, while probe only checks the request and closes it. detectType
 * classifies the response and stores a multipart boundary. Checked exceptions pass through rethrow
 * unwrapped, so callers see the original exception though the methods declare none.
 */
package gmax;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpReader {
	static String username = null;
	static String password = null;
	private String url = null;
	private String challenge = null;
	private String requestMethod = null;
	private HttpConnection connection = null;
	private InputStream stream = null;
	public byte[] boundary = null;

	public HttpReader() {
	}

	HttpReader(String url) {
		this.url = url;
	}

	public String getContentType() {
		return connection.getType();
	}

	public long getContentLength() {
		return connection.getLength();
	}

	public void open() {
		try {
			connection = (HttpConnection) Connector.open(url);
			// The 401 case falls through into the OK case once authenticate has replaced the
			// connection with an authorised one; any other status throws with its code and
			// message.
			switch (connection.getResponseCode()) {
			case HttpConnection.HTTP_UNAUTHORIZED:
				authenticate();

			case HttpConnection.HTTP_OK:
				break;

			default:
				throw new Exception(describeResponse(connection));
			}
			stream = connection.openInputStream();
		} catch (Throwable error) {
			throw rethrow(error);
		}
	}

	public void probe() {
		try {
			connection = (HttpConnection) Connector.open(url);
			switch (connection.getResponseCode()) {
			case HttpConnection.HTTP_UNAUTHORIZED:
				authenticate();

			case HttpConnection.HTTP_OK:
				break;

			default:
				throw new Exception(describeResponse(connection));
			}
		} catch (Exception e) {
		} finally {
			// The connection is closed whether the check passed or failed, and errors are not
			// reported to the caller.
			closeConnection();
		}
	}

	/**
	 * Loops because one read may return fewer bytes than asked, stopping at count bytes or at end
	 * of stream. With exact set, a short result such as 300 of 512 bytes throws instead of
	 * returning 300.
	 */
	public int readFully(byte[] buffer, int offset, int count, boolean exact) {
		try {
			int total = 0;
			int read = 0;

			while (total < count && read != -1) {
				read = stream.read(buffer, offset + total, count - total);
				if (read != -1) {
					total += read;
				}
			}
			if (exact && total != count) {
				throw new Exception("Reading error.");
			}
			return total;
		} catch (Throwable error) {
			throw rethrow(error);
		}
	}

	/**
	 * Reads one byte at a time up to and including the newline and returns the length with it, so
	 * the line OK followed by CR LF returns 4; running out of buffer space or stream throws.
	 */
	public int readLine(byte[] buffer, int offset) {
		try {
			int read = 0;
			int index = 0;
			boolean eof = false;

			while (!eof) {
				index = read + offset;

				if (index >= buffer.length
				|| stream.read(buffer, index, 1) != 1) {
					throw new Exception("Reading error.");
				}
				eof = (buffer[index] == '\n');
				read++;
			}
			return read;
		} catch (Throwable error) {
			throw rethrow(error);
		}
	}

	private void closeConnection() {
		try {
			if (connection != null) {
				connection.close();
				connection = null;
			}
		} catch (Exception e) {
		}
	}

	public void close() {
		try {
			if (stream != null) {
				stream.close();
				stream = null;
			}
		} catch (Exception e) {
		}

		closeConnection();
	}

	private static String describeResponse(HttpConnection connection) throws IOException {
		StringBuffer buffer = new StringBuffer();

		buffer.append(connection.getResponseCode());
		buffer.append(' ');
		buffer.append(connection.getResponseMessage());
		return buffer.toString();
	}

	private void authenticate() {
		try {
			challenge = connection.getHeaderField("www-authenticate");
			requestMethod = connection.getRequestMethod();
			// The challenge and method are saved first because the old connection is closed and a
			// new one is opened to the same URL with the Authorization header; a second non-OK
			// status throws.
			connection.close();

			connection = (HttpConnection) Connector.open(url);
			connection.setRequestProperty("Authorization", createAuthorization());
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new Exception(describeResponse(connection));
			}
		} catch (Throwable error) {
			throw rethrow(error);
		}
	}

	private String createAuthorization() {
		String authorization = null;

		// Any challenge not starting with Basic, including a null one, is answered with Digest.
		if (challenge != null && challenge.startsWith("Basic")) {
			authorization = Base64.basicAuth(username, password);
		} else {
			String realm = HeaderParser.parseParam(challenge, "realm=\"");
			String nonce = HeaderParser.parseParam(challenge, "nonce=\"");
			// Digest response without qop: MD5 of (MD5 of user:realm:password) : nonce : (MD5 of
			// method:url), each as hex, with the full URL sent as the uri.
			String a1 = new Md5Hasher(StreamTask.concat(StreamTask.concat(StreamTask.concat(username, ":"), realm), StreamTask.concat(":", password))).hexDigest();
			String a2 = new Md5Hasher(StreamTask.concat(StreamTask.concat(requestMethod, ":"), url)).hexDigest();
			String digest = new Md5Hasher(StreamTask.concat(StreamTask.concat(a1, ":"), StreamTask.concat(nonce, StreamTask.concat(":", a2)))).hexDigest();

			StringBuffer buffer = new StringBuffer();

			buffer.append("Digest username=\"");
			buffer.append(username);
			buffer.append("\", realm=\"");
			buffer.append(realm);
			buffer.append("\", nonce=\"");
			buffer.append(nonce);
			buffer.append("\", uri=\"");
			buffer.append(url);
			buffer.append("\", response=\"");
			buffer.append(digest);
			buffer.append('"');
			authorization = buffer.toString();
		}
		return authorization;
	}

	public int detectType() {
		try {
			String contentType = getContentType();
			String lowerCase = contentType.toLowerCase();

			if (lowerCase.startsWith(MimeTypes.contentTypes[1])) {
				return 1; // single JPEG image
			}
			if (lowerCase.startsWith(MimeTypes.contentTypes[2])) {
				return 2; // audio stream
			}

			// Matching uses the lowercase copy, but the boundary is cut from the original string,
			// so it keeps its case.
			int boundaryTag = lowerCase.indexOf("boundary=");
			if (boundaryTag != -1
			&& lowerCase.startsWith(MimeTypes.contentTypes[0])) {
				String value = (contentType.substring(boundaryTag + "boundary=".length()));
				if (value.startsWith("\"") && value.endsWith("\"")) {
					boundary = value.substring(1, value.length() - 1).getBytes();
				} else {
					boundary = value.getBytes();
				}
				return 0; // multipart stream
			}
			throw new Exception("The stream is invalid.");
		} catch (Throwable error) {
			throw rethrow(error);
		}
	}

	/**
	 * Casting to an unchecked type variable lets any Throwable leave a method that declares no
	 * checked exceptions; the RuntimeException return type only lets callers write throw
	 * rethrow(e).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
