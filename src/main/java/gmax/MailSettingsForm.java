/*
 * Edits the SMTP host, sender, recipient and subject kept in MailSettings. A No/Yes sound choice
 * is added only when the running canvas's recorder has sound enabled. The form shows itself on
 * construction, and OK or Cancel hands control back to MjpegCanvas with a result code.
 */
package gmax;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class MailSettingsForm extends Form implements CommandListener {

	private TextField serverField = new TextField("Server:", "", 32, TextField.ANY);
	private TextField fromField = new TextField("From:", "", 32, TextField.EMAILADDR);
	private TextField toField = new TextField("To:", "", 32, TextField.EMAILADDR);
	private TextField subjectField = new TextField("Subject:", "", 128, TextField.ANY);
	private ChoiceGroup attachChoice = new ChoiceGroup("Attach sound?", ChoiceGroup.EXCLUSIVE);
	private Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
	private Command okCommand = new Command("OK", Command.OK, 1);

	public MailSettingsForm(String title) {
		super(title);

		serverField.setString(MailSettings.host);
		fromField.setString(MailSettings.mailFrom);
		toField.setString(MailSettings.mailTo);
		subjectField.setString(MailSettings.subject);
		append(serverField);
		append(fromField);
		append(toField);
		append(subjectField);
		// When sound is off, the choice group stays empty and is never appended.
		if (MjpegCanvas.instance.recorder.soundEnabled) {
			attachChoice.append("No", null);
			attachChoice.append("Yes", null);
			append(attachChoice);
		}
		addCommand(okCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
		Gmax.setVisible(this);
	}

	public final void commandAction(Command event, Displayable screen) {
		switch (event.getCommandType()) {
		case Command.OK:
			// Index 1 means Yes, the value MmsSender checks before attaching audio; with an empty
			// group getSelectedIndex returns -1, so nothing is attached.
			StreamTask.enabled = attachChoice.getSelectedIndex();
			MailSettings.host = serverField.getString();
			MailSettings.mailFrom = fromField.getString();
			MailSettings.mailTo = toField.getString();
			MailSettings.subject = subjectField.getString();
			closeWith(2);
			break;

		case Command.CANCEL:
			closeWith(0);
			break;
		}
	}

	/**
	 * Sets MjpegCanvas.state to 2 after saving or 0 after cancelling, then shows and repaints the
	 * canvas.
	 */
	private static void closeWith(int resultCode) {
		MjpegCanvas.state = resultCode;
		Gmax.setVisible(MjpegCanvas.instance);
		MjpegCanvas.instance.repaint();
	}
}
