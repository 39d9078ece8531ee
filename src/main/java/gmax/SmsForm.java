/*
 * Collects a phone number and a message text for an SMS, prefilled from the static SmsSender
 * fields and shown as soon as it is built. OK stores both values back into those fields and sets
 * the viewer's shared state to 2 so the next frame is sent, while Cancel sets it to 0; either way
 * the viewer is shown again.
 */
package gmax;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/////////////////////////////////////////////////////////////////////////////////////////////
//Gmax: SmsForm.java
/////////////////////////////////////////////////////////////////////////////////////////////
//Description: Prompt for an SMS number/text message.
///////////////////////////////////////////////////////////////////////////////////////////
public final class SmsForm extends Form implements CommandListener {
	/**
	 * The PHONENUMBER constraint restricts input to phone-number characters, up to 32 of them.
	 */
	private TextField address = new TextField("Address:", "", 32, TextField.PHONENUMBER);
	private TextField text = new TextField("Text:", "", 128, TextField.ANY);
	private Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
	private Command okCommand = new Command("OK", Command.OK, 1);

	public SmsForm(String title) {
		super(title);
		address.setString(SmsSender.smsAddress);
		text.setString(SmsSender.smsText);
		append(address);
		append(text);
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
				// The values are kept in static fields so the next form opens with them filled in.
				SmsSender.smsAddress = address.getString();
				SmsSender.smsText = text.getString();
				finish(2);
			}
			break;
		}
	}

	/**
	 * State 2 makes the viewer hand its next delivered frame to the pending sender.
	 */
	private static void finish(int stateValue) {
		MjpegCanvas.state = stateValue;
		Gmax.setVisible(MjpegCanvas.instance);
		MjpegCanvas.instance.repaint();
	}
}
