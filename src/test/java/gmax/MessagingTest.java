/*
 * Sends MMS and SMS through the emulator's messaging connections and reads back what they write
 * into the folder named by the gmax.outbox property. Setup opens camera 1 and records sound with
 * '7' and '*', as MailTest does. Each test gets a fresh TemporaryFolder, so send waits for exactly
 * one entry and treats it as the sent message: a folder holding message.txt and one file per part.
 */
package gmax;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MMS and SMS through the phone's messaging stand-in, which writes what it sends to the outbox. */
public class MessagingTest {
	@Rule
	public TemporaryFolder outbox = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		Phone.startCamera();
		Phone.start();
		Phone.startView(1);
		Phone.key('7');
		Phone.pause(1000);
		Phone.key('*');
	}

	private File send(char key, boolean attachSound) {
		// The property is set before every send because the rule gives each test a new folder.
		System.setProperty("gmax.outbox", outbox.getRoot().getPath());
		Phone.confirm(key, attachSound);
		// The message is read only once the send is over and exactly one entry has appeared.
		Phone.waitFor(() -> MjpegCanvas.state == 0 && outbox.getRoot().list().length == 1);
		return outbox.getRoot().listFiles()[0];
	}

	@Test
	public void mmsCarriesTheSnapshotAndTheRecordedSound() throws Exception {
		File sent = send('1', true);
		// The part sizes are taken from the written files, so this fixes the address, the subject,
		// and the order, names and types of the parts.
		assertEquals("Address: mms://+15550100\nSubject: Camera snapshot\nPart: snapshot.jpg image/jpeg "
				+ new File(sent, "snapshot.jpg").length() + " bytes\nPart: audio.wav audio/x-wav "
				+ new File(sent, "audio.wav").length() + " bytes\n",
				new String(Files.readAllBytes(new File(sent, "message.txt").toPath()), "UTF-8"));
		assertNotNull(ImageIO.read(new File(sent, "snapshot.jpg")));
		WavRecorder recorder = MjpegCanvas.instance.recorder;
		assertArrayEquals(Arrays.copyOf(recorder.wavBuffer, recorder.wavLength), Files.readAllBytes(new File(sent, "audio.wav").toPath()));
	}

	@Test
	public void smsCarriesTheText() throws Exception {
		File sent = send('2', false);
		assertEquals("Address: sms://+15550100\nText: Someone is at the door.\n",
				new String(Files.readAllBytes(new File(sent, "message.txt").toPath()), "UTF-8"));
	}

	@Test
	public void cancelReturnsToTheViewAndSendsNothing() {
		System.setProperty("gmax.outbox", outbox.getRoot().getPath());
		Phone.openForm('1');
		Phone.press("Cancel");
		Phone.waitFor(() -> Phone.current() == MjpegCanvas.instance);
		Phone.nextFrame();
		Phone.nextFrame();
		// Cancel must leave the state at 0 and the outbox empty, even after two more frames.
		assertEquals(0, MjpegCanvas.state);
		assertEquals(0, outbox.getRoot().list().length);
	}
}
