/*
 * Checks that the view paints changing frames for camera 1 and camera 2 and returns to the camera
 * form on Stop. It also checks that a 404 answer and a page that is not a stream are reported in
 * the form's status. The emulator and the camera server are started once for the class.
 */
package gmax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class LiveViewTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.startCamera();
		Phone.start();
	}

	private static void assertPaintsFramesUntilStop(int camera) {
		CameraForm form = Phone.startView(camera);
		int[] frame = Phone.nextFrame();
		// Box corners are inclusive, so spans of 143 and 175 mean a picture 144 wide and 176 tall,
		// within 2 pixels.
		assertEquals(143, frame[2] - frame[0], 2); // 176 x 144, turned a quarter
		assertEquals(175, frame[3] - frame[1], 2);
		BufferedImage first = Phone.screen;
		Phone.nextFrame();
		// Two successive frames must differ, because the camera server draws a new frame number
		// each time.
		assertFalse(Phone.same(first, Phone.screen));
		Phone.press("Stop");
		Phone.waitFor(() -> Phone.current() == form);
	}

	@Test
	public void mjpegStreamIsCutIntoFramesAndPainted() {
		assertPaintsFramesUntilStop(1);
	}

	@Test
	public void singleJpegIsFetchedAgainAndAgain() {
		assertPaintsFramesUntilStop(2);
	}

	@Test
	public void errorAnswerAndUnknownStreamShowOnTheCameraForm() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		CameraForm form = (CameraForm) Phone.current();
		Phone.startView("http://127.0.0.1:" + server.getAddress().getPort() + "/video", "", false);
		Phone.waitFor(() -> "404 Not Found".equals(Phone.status(form)) && Phone.current() == form);
		server.stop(0);

		// This hits the camera server started by startCamera, which answers paths other than its
		// streams with 200 text/plain.
		Phone.startView("http://127.0.0.1:8080/status", "", false);
		Phone.waitFor(() -> "The stream is invalid.".equals(Phone.status(form)) && Phone.current() == form);
	}
}
