/*
 * Starts the application and checks that the camera form lists the JAD's four cameras and shows
 * its status. It then checks that Play on camera 3 reports "No license." yet has already set the
 * PTZ URL, the audio base and the user name from the JAD, and that Exit ends the MIDlet.
 */
package gmax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

	@Test
	public void startShowsTheCameraFormAndPlayChecksTheLicence() throws Exception {
		Phone.start();
		CameraForm form = (CameraForm) Phone.current();
		ChoiceGroup cameras = (ChoiceGroup) form.get(0);
		assertEquals(4, cameras.size());
		assertEquals("Camera-4", cameras.getString(3));
		assertEquals("NO-LICENSE-KEY", Phone.status(form));

		cameras.setSelectedIndex(2, true);
		Phone.press("Play");
		assertEquals("No license.", Phone.status(form));
		assertEquals("http://127.0.0.1:8080/ptz?camera=3&", KeyMap.ptzUrl);
		assertEquals("http://127.0.0.1:8080", Config.audioBase);
		assertEquals("admin", HttpReader.username);

		Phone.press("Exit");
		// Once the MIDlet is destroyed, the bridge holds no context for it.
		assertNull(MIDletBridge.getMIDletContext(Gmax.application));
	}
}
