/*
 * Serves as the MIDlet entry point. The constructor copies application properties for messaging,
 * mail, FTP, key labels and key repeat timing into static fields of the classes that use them, so
 * they are set before any screen exists. startApp publishes the running instance and shows the
 * camera chooser. setVisible switches the display and depends on that instance having been set.
 */
package gmax;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Gmax extends MIDlet {

	public static Gmax application = null;

	public Gmax() {
	    Config.licenseKey = getAppProperty("License-Key");

		MmsSender.mmsAddress = getAppProperty("MMS-Address");
	    MmsSender.mmsSubject = getAppProperty("MMS-Subject");

		SmsSender.smsAddress = getAppProperty("SMS-Address");
	    SmsSender.smsText = getAppProperty("SMS-Text");

		MailSettings.host = getAppProperty("SMTP-Host");
	    MailSettings.mailTo = getAppProperty("SMTP-MailTo");
	    MailSettings.mailFrom = getAppProperty("SMTP-MailFrom");
	    MailSettings.subject = getAppProperty("SMTP-Subject");
	    MailSettings.username = getAppProperty("SMTP-Username");
	    MailSettings.password = getAppProperty("SMTP-Password");
	    // Authentication is on only for the exact text Yes; any other value or a missing property
	    // turns it off.
	    MailSettings.authentication = "Yes".equals(getAppProperty("SMTP-Authentication"));

		FtpUploader.ftpHost = getAppProperty("FTP-Host");
	    FtpUploader.ftpUsername = getAppProperty("FTP-Username");
	    FtpUploader.ftpPassword = getAppProperty("FTP-Password");
	    FtpUploader.ftpPath = getAppProperty("FTP-Path");

	    // Indexes 0 to 9 hold the digit keys, 10 and 11 hold star and pound, and 12 to 16 hold the
	    // directional keys and fire; the alternate table covers only the first twelve.
	    KeyMap.keyNames[0] = getAppProperty("Key-0");
	    KeyMap.keyNames[1] = getAppProperty("Key-1");
	    KeyMap.keyNames[2] = getAppProperty("Key-2");
	    KeyMap.keyNames[3] = getAppProperty("Key-3");
	    KeyMap.keyNames[4] = getAppProperty("Key-4");
	    KeyMap.keyNames[5] = getAppProperty("Key-5");
	    KeyMap.keyNames[6] = getAppProperty("Key-6");
	    KeyMap.keyNames[7] = getAppProperty("Key-7");
	    KeyMap.keyNames[8] = getAppProperty("Key-8");
	    KeyMap.keyNames[9] = getAppProperty("Key-9");
	    KeyMap.keyNames[10] = getAppProperty("Key-Star");
	    KeyMap.keyNames[11] = getAppProperty("Key-Pound");
	    KeyMap.keyNames[12] = getAppProperty("Key-Left");
	    KeyMap.keyNames[13] = getAppProperty("Key-Up");
	    KeyMap.keyNames[14] = getAppProperty("Key-Right");
	    KeyMap.keyNames[15] = getAppProperty("Key-Down");
	    KeyMap.keyNames[16] = getAppProperty("Key-Fire");

	    KeyMap.altKeyNames[0] = getAppProperty("AltKey-0");
	    KeyMap.altKeyNames[1] = getAppProperty("AltKey-1");
	    KeyMap.altKeyNames[2] = getAppProperty("AltKey-2");
	    KeyMap.altKeyNames[3] = getAppProperty("AltKey-3");
	    KeyMap.altKeyNames[4] = getAppProperty("AltKey-4");
	    KeyMap.altKeyNames[5] = getAppProperty("AltKey-5");
	    KeyMap.altKeyNames[6] = getAppProperty("AltKey-6");
	    KeyMap.altKeyNames[7] = getAppProperty("AltKey-7");
	    KeyMap.altKeyNames[8] = getAppProperty("AltKey-8");
	    KeyMap.altKeyNames[9] = getAppProperty("AltKey-9");
	    KeyMap.altKeyNames[10] = getAppProperty("AltKey-Star");
	    KeyMap.altKeyNames[11] = getAppProperty("AltKey-Pound");

		// A missing or non-numeric property makes parseInt throw, which leaves the existing
		// MjpegCanvas value unchanged.
		try {
			MjpegCanvas.keyHoldDelay = Integer.parseInt(getAppProperty("Rep-Delay"));
		} catch (Exception e) {
		}
		try {
			MjpegCanvas.keyRepeatInterval = Integer.parseInt(getAppProperty("Rep-Clock"));
		} catch (Exception e) {
		}
	}

	public void startApp() {
	    // Set before the first setVisible call, because that call looks up the Display through
	    // this field.
	    application = this;
		setVisible(new CameraForm("Gmax - Mobile Player"));
	}

	public void pauseApp() {
	}

	/**
	 * Ends the MIDlet at once without releasing anything, whatever the flag says.
	 */
	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public static void setVisible(Displayable next) {
		Display.getDisplay(application).setCurrent(next);
	}
}
