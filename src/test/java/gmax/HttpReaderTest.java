/*
 * Runs HttpReader against a local JDK HttpServer whose single handler decides by path. /basic and
 * /digest answer 401 with a challenge until the Authorization header equals the exact expected
 * answer. /locked always answers 401, /stream answers with a quoted multipart boundary, and /short
 * writes four bytes. The open helper opens a reader, detects the type and always closes the
 * reader.
 */
package gmax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** HttpReader against a camera that asks for Basic or Digest authentication of the camera's account. */
public class HttpReaderTest {
	private static HttpServer server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		HttpReader.username = "admin";
		HttpReader.password = "secret";
		// Port 0 lets the system choose a free port, so base is built from the port that was
		// actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String challenge = path.equals("/basic") ? "Basic realm=\"camera\"" : "Digest realm=\"camera\", nonce=\"4f2a9c\"";
			// The Digest answer is built without qop: MD5 of HA1, nonce and HA2 joined by colons.
			// HA1 hashes user:realm:password and HA2 hashes method:uri, where uri is the full URL
			// as the reader sends it.
			String answer = path.equals("/basic") ? "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes())
					: "Digest username=\"admin\", realm=\"camera\", nonce=\"4f2a9c\", uri=\"" + base + path + "\", response=\""
							+ md5(md5("admin:camera:secret") + ":4f2a9c:" + md5("GET:" + base + path)) + "\"";
			if (path.equals("/stream")) {
				exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=\"frame\"");
			} else if (!path.equals("/locked") && answer.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
			} else {
				exchange.getResponseHeaders().set("WWW-Authenticate", challenge);
				exchange.sendResponseHeaders(401, -1);
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.createContext("/short", exchange -> {
			// A length of 0 makes the server send the body chunked, so the client learns its size
			// only when the body ends.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("jpeg".getBytes());
			exchange.close();
		});
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static String md5(String text) {
		try {
			// "%032x" pads the digest to 32 hex digits with leading zeros, and signum 1 keeps a
			// digest whose top bit is set positive.
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static int open(String path) {
		HttpReader reader = new HttpReader(base + path);
		try {
			reader.open();
			return reader.detectType();
		} finally {
			reader.close();
		}
	}

	@Test
	public void basicAndDigestChallengesAreAnswered() {
		// detectType is expected to give 1 for image/jpeg and 0 for the multipart stream tested
		// below.
		assertEquals(1, open("/basic"));
		assertEquals(1, open("/digest"));
	}

	@Test
	public void refusedAnswerIsReported() {
		try {
			open("/locked");
			fail();
		} catch (Exception e) {
			// The exception message must be the status code followed by its reason phrase.
			assertEquals("401 Unauthorized", e.getMessage());
		}
	}

	@Test
	public void quotedBoundaryIsUnquoted() {
		HttpReader reader = new HttpReader(base + "/stream");
		reader.open();
		assertEquals(0, reader.detectType());
		// The header's boundary="frame" must be stored without its quotes.
		assertEquals("frame", new String(reader.boundary));
		reader.close();
	}

	@Test
	public void answerShorterThanAskedCountsOnlyItsBytes() {
		HttpReader reader = new HttpReader(base + "/short");
		reader.open();
		// When 16 bytes are asked for and only 4 arrive, the result must be 4.
		assertEquals(4, reader.readFully(new byte[16], 0, 16, false));
		reader.close();
	}
}
