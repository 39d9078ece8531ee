/*
 * Delivers the snapshot as a MIME multipart mail through a plain SMTP dialogue on port 25 of host,
 * and adds the recorded sound when enabled is 1. run writes each command with sendCommand and
 * checks the server's reply code with readExpected before the next step, with an optional AUTH
 * LOGIN step first. Whatever the outcome, the finally block closes the streams and the connection,
 * drops imageData and calls listener.onFinished.
 */
package gmax;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.media.Manager;

/**
 * Sends the snapshot (and the recorded sound) as an SMTP message.
 */
public final class MailSettings extends StreamTask {

	public static String host = null;
	public static String mailTo = null;
	public static String mailFrom = null;
	public static String subject = null;
	public static String username = null;
	public static String password = null;
	public static boolean authentication = false;

	private SocketConnection connection = null;
	private InputStream input = null;
	private OutputStream output = null;

	public MailSettings(TaskListener listener) {
		super(listener);
	}

	public final void run() {
		try {
			connection = (SocketConnection) Connector.open(socketUrl(host, 25));
			input = connection.openInputStream();
			output = connection.openOutputStream();

			// The server's 220 greeting comes before HELO. Below, 250 means accepted, 334 is a
			// credential prompt, 235 means login accepted and 354 starts message data.
			readExpected(input, "220");
			sendCommand("HELO gmax\r\n");
			readExpected(input, "250");
			if (authentication) {
				sendCommand("AUTH LOGIN\r\n");
				readExpected(input, "334");
				// AUTH LOGIN takes the user name and then the password, each base64-encoded on a
				// line of its own; getBytes uses the platform's default encoding.
				sendCommand(concat(new String(Base64.encode(username.getBytes())), "\r\n"));
				readExpected(input, "334");
				sendCommand(concat(new String(Base64.encode(password.getBytes())), "\r\n"));
				readExpected(input, "235");
			}
			sendCommand(concat("MAIL FROM:<", concat(mailFrom, ">\r\n")));
			readExpected(input, "250");
			sendCommand(concat("RCPT TO:<", concat(mailTo, ">\r\n")));
			readExpected(input, "250");
			sendCommand("DATA\r\n");
			readExpected(input, "354");

			StringBuffer buffer = new StringBuffer();

			buffer.append("From: ").append(mailFrom).append("\r\n");
			buffer.append("To: ").append(mailTo).append("\r\n");
			buffer.append("Subject: ").append(subject).append("\r\n");
			buffer.append("MIME-Version: 1.0\r\n");
			// The blank line ends the mail headers. Each part then opens with --gmax-part, and
			// --gmax-part-- closes the last one.
			buffer.append("Content-Type: multipart/mixed; boundary=\"gmax-part\"\r\n\r\n");
			sendCommand(buffer.toString());
			sendAttachment(imageData, "image/jpeg", "snapshot.jpg");
			if (enabled == 1) {
				sendAttachment(audioData, "audio/x-wav", "audio.wav");
			}
			// A line holding only a dot ends DATA. Base64 text contains no dots, so no attachment
			// line needs dot-stuffing.
			sendCommand("--gmax-part--\r\n.\r\n");
			readExpected(input, "250");
			sendCommand("QUIT\r\n");

			// This is reached only when every step before it succeeded, so the tone marks a sent
			// mail.
			Manager.playTone(0x60, 500, 100);
		} catch (Exception e) {
		} finally {
			closeInput(input);
			closeOutput(output);
			closeConnection(connection);
			imageData = null;
			listener.onFinished();
		}
	}

	private void sendAttachment(byte[] data, String contentType, String fileName) throws IOException {
		StringBuffer buffer = new StringBuffer();

		buffer.append("--gmax-part\r\n");
		buffer.append("Content-Type: ").append(contentType).append("\r\n");
		buffer.append("Content-Transfer-Encoding: base64\r\n");
		buffer.append("Content-Disposition: attachment; filename=\"").append(fileName).append("\"\r\n\r\n");
		sendCommand(buffer.toString());

		byte[] encoded = Base64.encode(data);

		// MIME allows base64 lines of at most 76 characters, so 200 encoded bytes go out as 76, 76
		// and 48, each followed by CRLF.
		for (int offset = 0; offset < encoded.length; offset += 76) {
			output.write(encoded, offset, Math.min(76, encoded.length - offset));
			sendCommand("\r\n");
		}
	}

	private void sendCommand(String command) throws IOException {
		output.write(command.getBytes());
	}
}
