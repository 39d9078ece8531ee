/*
 * Uploads a snapshot by FTP and checks that it arrives on a fake server. The class setup gives the
 * server a fake file system with a /camera home directory, registers the account and listens on
 * port 2121. It then starts the camera server, the emulator and the view of camera 1, and presses
 * fire twice so that the test runs in view mode 2.
 */
package gmax;

import static org.junit.Assert.assertNotNull;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/** FTP upload to a FakeFtpServer at the JAD's FTP-Host, with the JAD's account. */
public class FtpTest {
	private static FakeFtpServer server = new FakeFtpServer();

	@BeforeClass
	public static void start() throws Exception {
		UnixFakeFileSystem fileSystem = new UnixFakeFileSystem();
		fileSystem.add(new DirectoryEntry("/camera"));
		server.setFileSystem(fileSystem);
		server.addUserAccount(new UserAccount("camera", "secret", "/camera"));
		server.setServerControlPort(2121);
		server.start();
		Phone.startCamera();
		Phone.start();
		Phone.startView(1);
		Phone.gameKey(Canvas.FIRE);
		Phone.gameKey(Canvas.FIRE); // view mode 2
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void snapshotIsStoredByPassiveFtp() throws Exception {
		Phone.confirm('0', false);
		// The upload is over once MjpegCanvas.state falls back to 0, so the stored file is read
		// only after that.
		Phone.waitFor(() -> MjpegCanvas.state == 0);
		FileEntry stored = (FileEntry) server.getFileSystem().getEntry("/camera/snapshot.jpg");
		// ImageIO.read returns null for bytes it cannot decode, so this proves that the stored
		// file is a readable image.
		assertNotNull(ImageIO.read(stored.createInputStream()));
	}
}
