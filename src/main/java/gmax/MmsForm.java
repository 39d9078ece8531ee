/*
 * Collects an MMS address, a subject and, when the viewer's recorder has sound enabled, whether to
 * attach the recorded sound. It is shown as soon as it is built, prefilled from the static
 * MmsSender fields. OK stores the values back into those fields and sets the viewer's shared state
 * to 2 so the next frame is sent, while Cancel sets 0; both return to the viewer.
 */
package gmax;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/////////////////////////////////////////////////////////////////////////////////////////////
//Gmax: MmsForm.java
/////////////////////////////////////////////////////////////////////////////////////////////
//Description: Prompt for an MMS url/subject message.
///////////////////////////////////////////////////////////////////////////////////////////
public final class MmsForm extends Form implements CommandListener {
	/**
	 * The address is limited to 32 characters and the subject to 128.
	 */
	private TextField address = new TextField("Address:", "", 32, TextField.ANY);
	private TextField subject = new TextField("Subject:", "", 128, TextField.ANY);
	private ChoiceGroup attachChoice = new ChoiceGroup("Attach sound?", Choice.EXCLUSIVE);
	private Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
	private Command okCommand = new Command("OK", Command.OK, 1);

	public MmsForm(String title) {
		super(title);
		address.setString(MmsSender.mmsAddress);
		subject.setString(MmsSender.mmsSubject);
		append(address);
		append(subject);
		// Requires the viewer to be running so that instance is set; the sound choice appears only
		// when the recorder can record.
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

	public final void commandAction(Command command, Displayable displayable) {
		switch (command.getCommandType()) {
			case Command.CANCEL: {
				finish(0);
			}
			break;
			case Command.OK: {
				// Stores 0 for No or 1 for Yes; if the group was never shown it is empty and the
				// selected index is -1.
				StreamTask.enabled = attachChoice.getSelectedIndex();
				MmsSender.mmsAddress = address.getString();
				MmsSender.mmsSubject = subject.getString();
				finish(2);
			}
			break;
		}
	}

	/**
	 * Resetting the shared state and redrawing show the viewer's status icon in line with the
	 * choice.
	 */
	private static void finish(int stateValue) {
		MjpegCanvas.state = stateValue;
		Gmax.setVisible(MjpegCanvas.instance);
		MjpegCanvas.instance.repaint();
	}
}
