/*
 * Uploads the snapshot held in imageData to an FTP server as a background task. The control
 * connection logs in, switches to binary mode and requests passive mode. The address and port in
 * the 227 reply open the data socket, the bytes are sent with STOR, and the 226 reply ends the
 * transfer. Whatever happens, the finally block closes the control streams, drops the image and
 * tells the listener the task is over.
 */
package gmax;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.media.Manager;

public final class FtpUploader extends StreamTask {

	public static String ftpHost = null;
	public static String ftpUsername = null;
	public static String ftpPassword = null;
	public static String ftpPath = null;

	private SocketConnection controlConnection = null;
	private InputStream controlInput = null;
	private OutputStream controlOutput = null;
	private SocketConnection dataConnection = null;
	private OutputStream dataOutput = null;

	public FtpUploader(TaskListener listener) {
		super(listener);
	}

	public final void run() {
		try {
			// socketUrl adds port 21 only when the host string carries no port of its own.
			controlConnection = (SocketConnection) Connector.open(socketUrl(ftpHost, 21));
			controlInput = controlConnection.openInputStream();
			controlOutput = controlConnection.openOutputStream();

			readExpected(controlInput, "220");
			sendCommand(concat("USER ", concat(ftpUsername, "\r\n")));
			readExpected(controlInput, "331");

			sendCommand(concat("PASS ", concat(ftpPassword, "\r\n")));
			readExpected(controlInput, "230");

			sendCommand("TYPE I\r\n");
			readExpected(controlInput, "200");
			sendCommand("PASV\r\n");

			String response = readExpected(controlInput, "227");

			// The reply holds (h1,h2,h3,h4,p1,p2); each step below moves past one comma, and any
			// missing delimiter aborts the upload.
			int from = 0;
			int startIndex = response.indexOf("(");
			if (startIndex == -1) {
				throw new Exception("FTP Error.");
			}
			else {
				from = startIndex + 1;
			}

			int addressStart = from;

			startIndex = response.indexOf(",", from);
			if (startIndex == -1) {
				throw new Exception("FTP Error.");
			}
			else {
				from = startIndex + 1;
			}

			startIndex = response.indexOf(",", from);
			if (startIndex == -1) {
				throw new Exception("FTP Error.");
			}
			else {
				from = startIndex + 1;
			}

			startIndex = response.indexOf(",", from);
			if (startIndex == -1) {
				throw new Exception("FTP Error.");
			}
			else {
				from = startIndex + 1;
			}

			startIndex = response.indexOf(",", from);
			if (startIndex == -1) {
				throw new Exception("FTP Error.");
			}

			// the four address numbers are separated by commas in the reply
			String ipAddress = response.substring(addressStart, startIndex).replace(',', '.');
			from = startIndex + 1;

			startIndex = response.indexOf(",", from);
			if (startIndex == -1) {
				throw new Exception("FTP Error.");
			}

			int dataPort = (Integer.parseInt(response.substring(from, startIndex)) << 8);
			from = startIndex + 1;

			startIndex = response.indexOf(")", from);
			if (startIndex == -1) {
				throw new Exception("FTP Error.");
			}

			dataPort += Integer.parseInt(response.substring(from, startIndex));

			StringBuffer buffer = new StringBuffer();

			buffer.append("socket://");
			buffer.append(ipAddress);
			buffer.append(':');
			buffer.append(dataPort);

			dataConnection = (SocketConnection) Connector.open(buffer.toString());
			dataOutput = dataConnection.openOutputStream();
			sendCommand(concat("STOR ", concat(ftpPath, "\r\n")));
			readExpected(controlInput, "150");
			dataOutput.write(imageData, 0, imageData.length);

			// Closing the data connection marks the end of the file; the 226 reply is awaited only
			// after that.
			closeOutput(dataOutput);
			closeConnection(dataConnection);
			readExpected(controlInput, "226");
			sendCommand("QUIT\r\n");

			// The tone sounds only when every step succeeded, since any exception skips it.
			Manager.playTone(0x60, 500, 100);
		} catch (Exception e) {
		} finally {
			closeInput(controlInput);
			closeOutput(controlOutput);
			closeConnection(controlConnection);
			imageData = null;
			listener.onFinished();
		}
	}

	private void sendCommand(String command) throws IOException {
		controlOutput.write(command.getBytes());
	}
}
