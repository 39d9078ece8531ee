/*
 * Builds the start screen where the user picks one of four numbered cameras. On Play it reads that
 * camera's URL, audio path, PTZ path and credentials from the application properties into static
 * fields of other classes. Relative audio and PTZ paths are joined to the base derived from the
 * camera URL. Streaming starts on a new MjpegCanvas thread only when the MD5 hex digest of the
 * configured license key equals a fixed value; otherwise the status line shows No license.
 */
package gmax;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

public final class CameraForm extends Form implements CommandListener {

	private static String cameraUrl = null;
	private static String audioPath = null;
	private static String ptzPath = null;

	private ChoiceGroup cameraChoice = new ChoiceGroup("Server:", ChoiceGroup.EXCLUSIVE);
	private StringItem statusItem = new StringItem("", "", StringItem.PLAIN);
	private Command exitCommand = new Command("Exit", Command.EXIT, 1);
	private Command playCommand = new Command("Play", Command.OK, 1);

	private WavRecorder player = new WavRecorder();

	public CameraForm(String title) {
		super(title);

		cameraChoice.append("Camera-1", null);
		cameraChoice.append("Camera-2", null);
		cameraChoice.append("Camera-3", null);
		cameraChoice.append("Camera-4", null);
		append(cameraChoice);
		// The frames picture is optional: if the resource cannot be loaded, the form is shown
		// without it.
		try {
			Image image = Image.createImage("/frames.png");
			ImageItem item = new ImageItem(null, image, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, "");

			append(item);
		} catch(Exception e) {
		}
		statusItem.setText(Config.licenseKey);
		append(statusItem);
		addCommand(playCommand);
		addCommand(exitCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command event, Displayable screen) {
		switch (event.getCommandType()) {
		case Command.OK:
			// Choices are zero-based but the property names are numbered from one, so the second
			// choice reads keys such as Camera-URL2.
			int selectedIndex = cameraChoice.getSelectedIndex() + 1;

			cameraUrl = Gmax.application.getAppProperty(StreamTask.concat("Camera-URL", String.valueOf(selectedIndex)));
			audioPath = Gmax.application.getAppProperty(StreamTask.concat("Audio-Path", String.valueOf(selectedIndex)));
			ptzPath = Gmax.application.getAppProperty(StreamTask.concat("PTZ-Path", String.valueOf(selectedIndex)));
			HttpReader.username = Gmax.application.getAppProperty(StreamTask.concat("Camera-Username", String.valueOf(selectedIndex)));
			HttpReader.password = Gmax.application.getAppProperty(StreamTask.concat("Camera-Password", String.valueOf(selectedIndex)));
			statusItem.setText("OK.");
			Config.audioBase = Config.cameraBase(cameraUrl);
			if (ptzPath != null && ptzPath.startsWith("http://")) {
				KeyMap.ptzUrl = ptzPath;
			} else {
				KeyMap.ptzUrl = StreamTask.concat(Config.cameraBase(cameraUrl), ptzPath);
			}
			if (audioPath != null && audioPath.startsWith("http://")) {
				player.open(audioPath, true);
			} else {
				// The second argument is true only for a non-empty relative path, so a missing
				// Audio-Path still opens the player, but with that flag off.
				player.open(StreamTask.concat(Config.audioBase, audioPath), (audioPath != null && audioPath.length() > 0));
			}

			String uid = new Md5Hasher(Config.licenseKey).hexDigest();
			if ("506350a5419e069fcb8d1d2678bf89b3".equals(uid)) {
				new Thread(new MjpegCanvas(this, cameraUrl, player)).start();
			} else {
				statusItem.setText("No license.");
			}
			break;

		case Command.EXIT:
			Gmax.application.destroyApp(false);
			break;
		}
	}

	public final void setStatus(String status) {
		statusItem.setText(status);
	}
}
