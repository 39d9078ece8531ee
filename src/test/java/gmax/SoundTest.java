/*
 * Serves a looping six-byte mu-law pattern as audio/basic and checks that '7' records it as 16-bit
 * PCM WAV and that '*' stops and completes the header. It then checks that '9' plays and '#' stops
 * without changing the recording. The server writes 240-byte bursts every 30 ms on a cached thread
 * pool, so its endless handler does not block other requests.
 */
package gmax;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class SoundTest {
	private static final byte[] MU_LAW = {0x00, (byte) 0x80, (byte) 0xff, 0x7f, 0x70, (byte) 0xf0};
	/**
	 * Each entry is the expected sample for the byte at the same position above, so sample i of
	 * the recording must equal PCM[i % 6].
	 */
	private static final int[] PCM = {-32124, 32124, 0, 0, -120, 120}; // G.711

	/**
	 * Reads count bytes starting at offset, lowest byte first; for example, bytes 2c 00 00 00 give
	 * 44.
	 */
	private static int littleEndian(byte[] data, int offset, int count) {
		int value = 0;
		for (int i = count - 1; i >= 0; i--) {
			value = value << 8 | data[offset + i] & 255;
		}
		return value;
	}

	@Test
	public void key7RecordsTheCamerasMuLawAsPcmWavStarStops9PlaysPoundStops() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/audio", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/basic");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream output = exchange.getResponseBody()) {
				while (true) {
					for (int i = 0; i < 40; i++) {
						output.write(MU_LAW);
					}
					output.flush();
					Phone.pause(30);
				}
			} catch (Exception e) {
				exchange.close();
			}
		});
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		Phone.startCamera();
		Phone.start();
		Phone.startView("http://127.0.0.1:8080/video", "http://127.0.0.1:" + server.getAddress().getPort() + "/audio", true);
		Phone.waitFor(() -> Phone.current() instanceof MjpegCanvas);
		WavRecorder recorder = MjpegCanvas.instance.recorder;

		Phone.key('7');
		// Waits until more than 2400 two-byte samples follow the 44-byte header.
		Phone.waitFor(() -> recorder.wavLength > 44 + 2 * 2400);
		Phone.key('*');
		// The data size at offset 40 is written on stop, so its turning positive marks the header
		// as complete.
		Phone.waitFor(() -> littleEndian(recorder.wavBuffer, 40, 4) > 0);
		int length = recorder.wavLength;
		assertEquals("RIFF", new String(recorder.wavBuffer, 0, 4));
		// The RIFF size counts everything after the first 8 bytes, and the data size counts
		// everything after the 44-byte header.
		assertEquals(length - 8, littleEndian(recorder.wavBuffer, 4, 4));
		assertEquals(length - 44, littleEndian(recorder.wavBuffer, 40, 4));
		for (int i = 0; i < (length - 44) / 2; i++) {
			assertEquals((short) PCM[i % PCM.length], (short) littleEndian(recorder.wavBuffer, 44 + 2 * i, 2));
		}

		Phone.key('9'); // plays through MicroEmulator's player, where there is a sound device
		Phone.pause(500);
		Phone.key('#');
		Phone.nextFrame();
		// Playing and stopping must leave the recording's length unchanged.
		assertEquals(length, recorder.wavLength);
	}
}
