/*
 * Sends the snapshot and recorded sound by SMTP to GreenMail on port 3025. Setup registers the
 * account, turns SMTP authentication on, opens camera 1, then records with '7' and stops with '*',
 * so the recorder holds a WAV to attach. One test logs in with the right password and checks the
 * subject, the addresses and both parts. The other uses a wrong password and expects no new mail
 * and a view that keeps painting.
 */
package gmax;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/** E-mail to GreenMail, at the JAD's SMTP-Host, with the JAD's account. */
public class MailTest {
	private static GreenMail greenMail = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

	@BeforeClass
	public static void start() throws Exception {
		greenMail.setUser("viewer@localhost", "camera", "secret");
		greenMail.start();
		Phone.startCamera();
		Phone.start();
		MailSettings.authentication = true; // SMTP-Authentication: Yes
		Phone.startView(1);
		Phone.key('7');
		// The pause lets the recorder gather about a second of audio before '*' stops it.
		Phone.pause(1000);
		Phone.key('*');
	}

	@AfterClass
	public static void stop() {
		greenMail.stop();
	}

	@Test
	public void mailLogsInAndCarriesTheSnapshotAndTheRecordedSound() throws Exception {
		MailSettings.password = "secret";
		Phone.confirm('3', true);
		// State returning to 0 marks the send as finished, whether it succeeded or failed.
		Phone.waitFor(() -> MjpegCanvas.state == 0);
		assertTrue(greenMail.waitForIncomingEmail(1));
		MimeMessage mail = greenMail.getReceivedMessages()[0];
		assertEquals("Camera snapshot", mail.getSubject());
		assertEquals("camera@localhost", mail.getFrom()[0].toString());
		assertEquals("viewer@localhost", mail.getAllRecipients()[0].toString());
		MimeMultipart parts = (MimeMultipart) mail.getContent();
		assertEquals(2, parts.getCount());
		assertEquals("snapshot.jpg", parts.getBodyPart(0).getFileName());
		assertNotNull(ImageIO.read(parts.getBodyPart(0).getInputStream()));
		assertEquals("audio.wav", parts.getBodyPart(1).getFileName());
		WavRecorder recorder = MjpegCanvas.instance.recorder;
		// The attachment must equal the recorder's buffer up to wavLength, byte for byte.
		assertArrayEquals(Arrays.copyOf(recorder.wavBuffer, recorder.wavLength), parts.getBodyPart(1).getInputStream().readAllBytes());
	}

	@Test
	public void refusedLoginSendsNothingAndLeavesTheViewAsItWas() {
		// Counting before the send keeps this check true whichever order JUnit runs the tests in.
		int received = greenMail.getReceivedMessages().length;
		MailSettings.password = "not the password";
		Phone.confirm('3', false);
		Phone.waitFor(() -> MjpegCanvas.state == 0);
		assertEquals(received, greenMail.getReceivedMessages().length);
		Phone.waitFor(() -> Phone.current() == MjpegCanvas.instance);
		// nextFrame times out unless the view paints again, which proves the view is still
		// running.
		Phone.nextFrame();
	}
}
