/*
 * Sends the configured text as an SMS to the configured number on its own task and beeps on
 * success; the connection is closed and the listener notified whether or not sending worked.
 */
package gmax;

import javax.microedition.io.Connector;
import javax.microedition.media.Manager;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender extends StreamTask {

	public static String smsAddress = null;
	public static String smsText = null;
	private MessageConnection connection = null;

	public SmsSender(TaskListener listener) {
		super(listener);
	}

	public final void run() {
		try {
			connection = (MessageConnection) Connector.open(concat("sms://", smsAddress));

			TextMessage message = (TextMessage) connection.newMessage("text");
			message.setPayloadText(smsText);
			connection.send(message);

			Manager.playTone(0x60, 500, 100);
		} catch (Exception e) {
		} finally {
			closeConnection(connection);
			listener.onFinished();
		}
	}
}
