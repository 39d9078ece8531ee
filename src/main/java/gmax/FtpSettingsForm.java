/*
 * Edits the FTP host, path and login held in FtpUploader's static fields and shows itself as soon
 * as it is built. OK or Cancel returns the display to the shared MjpegCanvas with a result code.
 */
package gmax;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class FtpSettingsForm extends Form implements CommandListener {

	private TextField serverField = new TextField("Server:", "", 32, TextField.ANY);
	private TextField usernameField = new TextField("Username:", "", 32, TextField.ANY);
	private TextField passwordField = new TextField("Password:", "", 32, TextField.PASSWORD);
	private TextField pathField = new TextField("Path:", "", 128, TextField.ANY);
	private Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
	private Command okCommand = new Command("OK", Command.OK, 1);

	public FtpSettingsForm(String title) {
		super(title);

		serverField.setString(FtpUploader.ftpHost);
		pathField.setString(FtpUploader.ftpPath);
		usernameField.setString(FtpUploader.ftpUsername);
		passwordField.setString(FtpUploader.ftpPassword);
		append(serverField);
		append(usernameField);
		append(passwordField);
		append(pathField);
		addCommand(okCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
		Gmax.setVisible(this);
	}

	public final void commandAction(Command event, Displayable screen) {
		switch (event.getCommandType()) {
		case Command.OK:
			// Values are written back only on OK; Cancel leaves the static settings as they were.
			FtpUploader.ftpHost = serverField.getString();
			FtpUploader.ftpPath = pathField.getString();
			FtpUploader.ftpUsername = usernameField.getString();
			FtpUploader.ftpPassword = passwordField.getString();
			closeWith(2);
			break;

		case Command.CANCEL:
			closeWith(0);
			break;
		}
	}

	/**
	 * Stores the code in MjpegCanvas.state (2 after saving, 0 after cancelling), then switches
	 * back and repaints so the canvas can react to it.
	 */
	private static void closeWith(int resultCode) {
		MjpegCanvas.state = resultCode;
		Gmax.setVisible(MjpegCanvas.instance);
		MjpegCanvas.instance.repaint();
	}
}
