/*
 * Stand-in for the phone's messaging radio (a device): MicroEmulator's handler of sms:// (and, through
 * org.microemu.cldc.mms.Connection, of mms://), taking the place of microemu-jsr-120's, which sends nothing.
 * send writes each message to a folder of its own in the outbox (the system property gmax.outbox, else
 * ./outbox): message.txt with its address and its text or subject, and each part under its own file name.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
	private static int sent = 0;
	private String address;

	public javax.microedition.io.Connection open(String name) {
		address = name;
		return this;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String address) {
		OutgoingMessage message = new OutgoingMessage();
		message.setAddress(address);
		return message;
	}

	public void send(Message message) throws IOException {
		OutgoingMessage outgoing = (OutgoingMessage) message;
		File folder;
		synchronized (Connection.class) {
			folder = new File(System.getProperty("gmax.outbox", "outbox"), System.currentTimeMillis() + "-" + (++sent));
		}
		folder.mkdirs();
		StringBuilder text = new StringBuilder("Address: ").append(outgoing.address).append('\n');
		if (outgoing.subject != null) {
			text.append("Subject: ").append(outgoing.subject).append('\n');
		}
		if (outgoing.text != null) {
			text.append("Text: ").append(outgoing.text).append('\n');
		}
		for (MessagePart part : outgoing.parts) {
			text.append("Part: ").append(part.getContentLocation()).append(' ').append(part.getMIMEType()).append(' ')
					.append(part.getContent().length).append(" bytes\n");
			write(new File(folder, part.getContentLocation()), part.getContent());
		}
		write(new File(folder, "message.txt"), text.toString().getBytes("UTF-8"));
		System.out.println("outbox: " + folder + "\n" + text);
	}

	private static void write(File file, byte[] data) throws IOException {
		try (OutputStream output = new FileOutputStream(file)) {
			output.write(data);
		}
	}

	/**
	 * Gives 1 for any message, where WMA counts the segments the protocol would need to send it.
	 */
	public int numberOfSegments(Message message) {
		return 1;
	}

	/**
	 * Always throws here, whereas WMA's receive blocks until a message arrives and then returns
	 * it.
	 */
	public Message receive() throws IOException {
		throw new IOException("The outbox stand-in only sends.");
	}

	/**
	 * Ignores the listener, which is never called; under WMA a registered listener is notified
	 * when messages arrive.
	 */
	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}

	private static class OutgoingMessage implements TextMessage, MultipartMessage {
		String address;
		String text;
		String subject;
		final Vector<MessagePart> parts = new Vector<MessagePart>();

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}

		public void setSubject(String subject) {
			this.subject = subject;
		}

		public void addMessagePart(MessagePart part) {
			parts.addElement(part);
		}
	}
}
