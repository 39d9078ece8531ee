/*
 * Captures standard output, where the camera server prints each request it gets. In view mode 1 it
 * presses eleven keys and four directions and expects keyNames 1 to 15 to be requested under
 * /ptz?. In mode 2 it presses the eleven keys again and expects altKeyNames 1 to 11. The order of
 * the requests is not checked.
 */
package gmax;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PtzTest {

	private static void assertRequested(ByteArrayOutputStream seen, String[] names) {
		for (String name : names) {
			// The trailing newline keeps a name from matching a longer name that begins with it.
			Phone.waitFor(() -> seen.toString().contains("camera: /ptz?" + name + "\n"));
		}
	}

	@Test
	public void mode1SendsTheKeysAndMode2TheAlternateKeys() throws Exception {
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		System.setOut(new PrintStream(seen, true)); // what the camera stand-in prints of each request
		Phone.startCamera();
		Phone.start();
		Phone.startView(1);

		Phone.gameKey(Canvas.FIRE);
		for (char key : "123456789*#".toCharArray()) {
			Phone.key(key);
		}
		for (int action : new int[] {Canvas.LEFT, Canvas.UP, Canvas.RIGHT, Canvas.DOWN}) {
			Phone.gameKey(action);
		}
		// copyOfRange's end index is exclusive, so this gives fifteen names, one for each key
		// pressed; index 0 is not expected.
		assertRequested(seen, java.util.Arrays.copyOfRange(KeyMap.keyNames, 1, 16));

		Phone.gameKey(Canvas.FIRE);
		for (char key : "123456789*#".toCharArray()) {
			Phone.key(key);
		}
		assertRequested(seen, java.util.Arrays.copyOfRange(KeyMap.altKeyNames, 1, 12));
	}
}
