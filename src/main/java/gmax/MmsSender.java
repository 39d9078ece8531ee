/*
 * Sends the snapshot as one multipart MMS to the configured address, adding the recorded WAV when
 * StreamTask.enabled is 1, then plays a tone on success. In every outcome the connection is
 * closed, the image dropped and the listener notified.
 */
package gmax;

import javax.microedition.io.Connector;
import javax.microedition.media.Manager;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

public final class MmsSender extends StreamTask {

	public static String mmsAddress = null;
	public static String mmsSubject = null;

	private MessageConnection connection = null;

	public MmsSender(TaskListener listener) {
		super(listener);
	}

	public final void run() {
		try {
			String address = concat("mms://", mmsAddress);
			connection = (MessageConnection) Connector.open(address);

			MultipartMessage message = (MultipartMessage) connection.newMessage("multipart");
			message.setAddress(address);
			message.setSubject(mmsSubject);
			message.addMessagePart(new MessagePart(imageData, 0, imageData.length, "image/jpeg", "image", "snapshot.jpg", null));
			if (enabled == 1) {
				message.addMessagePart(new MessagePart(audioData, 0, audioData.length, "audio/x-wav", "sound", "audio.wav", null));
			}
			connection.send(message);

			Manager.playTone(0x60, 500, 100);
		} catch (Exception e) {
		} finally {
			closeConnection(connection);
			imageData = null;
			listener.onFinished();
		}
	}
}
