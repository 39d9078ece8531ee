/*
 * Stand-in for WMA 2.0's (JSR 205) javax.wireless.messaging.MessagePart, which no registry serves:
 * the constructor that gmax.MmsSender calls, and what the outbox stand-in reads back.
 */
package javax.wireless.messaging;

public class MessagePart {
	private final byte[] content;
	private final String mimeType;
	private final String contentLocation;

	public MessagePart(byte[] contents, int offset, int length, String mimeType, String contentId, String contentLocation,
			String encoding) {
		this.content = java.util.Arrays.copyOfRange(contents, offset, offset + length);
		this.mimeType = mimeType;
		this.contentLocation = contentLocation;
	}

	public byte[] getContent() {
		return content;
	}

	public String getMIMEType() {
		return mimeType;
	}

	public String getContentLocation() {
		return contentLocation;
	}
}
