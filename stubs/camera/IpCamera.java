/*
 * Stand-in for an IP camera (a device): an HTTP server on 127.0.0.1, its port the first argument (8080
 * when none is given).
 *   /video  an MJPEG stream (multipart/x-mixed-replace), a JPEG showing its frame number five times a second
 *   /image  one such JPEG, with its Content-Length
 *   /audio  audio/basic, 8 kHz G.711 mu-law of a 440 Hz tone, as a stream
 *   other   200, and the path and query printed, so that PTZ requests can be seen
 */
package camera;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class IpCamera {
	private static int frameNumber = 0;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", IpCamera::handle);
		server.start();
		System.out.println("camera: http://127.0.0.1:" + port + "/video, /image, /audio");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try (OutputStream output = exchange.getResponseBody()) {
			if (path.equals("/video")) {
				exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
				exchange.sendResponseHeaders(200, 0);
				while (true) {
					byte[] jpeg = drawFrame();
					output.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes());
					output.write(jpeg);
					output.write("\r\n".getBytes());
					output.flush();
					Thread.sleep(200);
				}
			} else if (path.equals("/image")) {
				byte[] jpeg = drawFrame();
				exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
				exchange.sendResponseHeaders(200, jpeg.length);
				output.write(jpeg);
			} else if (path.equals("/audio")) {
				exchange.getResponseHeaders().set("Content-Type", "audio/basic");
				exchange.sendResponseHeaders(200, 0);
				byte[] block = new byte[800];
				for (long sample = 0; ; ) {
					for (int i = 0; i < block.length; i++, sample++) {
						block[i] = muLaw((int) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000)));
					}
					output.write(block);
					output.flush();
					Thread.sleep(100);
				}
			} else {
				System.out.println("camera: " + exchange.getRequestURI());
				exchange.getResponseHeaders().set("Content-Type", "text/plain");
				exchange.sendResponseHeaders(200, 3);
				output.write("OK\n".getBytes());
			}
		} catch (IOException | InterruptedException e) {
			// the client went
		} finally {
			exchange.close();
		}
	}

	private static synchronized byte[] drawFrame() throws IOException {
		BufferedImage image = new BufferedImage(176, 144, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(40, 90, 160));
		graphics.fillRect(0, 0, 176, 144);
		graphics.setColor(Color.YELLOW);
		graphics.fillOval((frameNumber * 8) % 160, 100, 16, 16);
		graphics.setColor(Color.WHITE);
		graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
		graphics.drawString("Frame " + (++frameNumber), 12, 60);
		graphics.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpeg", jpeg);
		return jpeg.toByteArray();
	}

	/** G.711 mu-law of a 16-bit sample. */
	private static byte muLaw(int sample) {
		int sign = sample < 0 ? 0x80 : 0;
		int magnitude = Math.min(Math.abs(sample), 32635) + 0x84;
		int exponent = 7;
		for (int mask = 0x4000; (magnitude & mask) == 0 && exponent > 0; mask >>= 1) {
			exponent--;
		}
		return (byte) ~(sign | (exponent << 4) | ((magnitude >> (exponent + 3)) & 0x0F));
	}
}
