/*
 * Stand-in for WMA 2.0's (JSR 205) javax.wireless.messaging.MultipartMessage, which no registry serves:
 * the members that gmax.MmsSender calls. org.microemu.cldc.sms.Connection implements it.
 */
package javax.wireless.messaging;

public interface MultipartMessage extends Message {

	void setSubject(String subject);

	void addMessagePart(MessagePart part);
}
