/*
 * Records an HTTP audio stream into an in-memory WAV buffer and plays it back. open() sets the
 * reader and copies the fixed header in, and startRecording clears the size fields and runs run()
 * on a new thread. run() reads 240-byte blocks, expands each byte into a 16-bit sample until a
 * stop is requested or the buffer is full, then writes the size fields and reports stage 0 to the
 * listener. While running is set, neither playback nor another recording can start. startPlayback
 * plays the filled part, and playerUpdate closes the player at end of media.
 */
package gmax;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/////////////////////////////////////////////////////////////////////////////////////////////
//Gmax: WavRecorder.java
/////////////////////////////////////////////////////////////////////////////////////////////
//Description: G.711 mu-Law Wave Recorder
///////////////////////////////////////////////////////////////////////////////////////////
public final class WavRecorder implements Runnable, PlayerListener {
	public TaskListener listener = null;
	/**
	 * A 44-byte header whose bytes 4 to 7 and 40 to 43 are size fields written later in
	 * little-endian order.
	 */
	private static byte[] WAV_HEADER = {82, 73, 70, 70, 0, 0, 0, 0, 87, 65, 86, 69, 102, 109, 116, 32, 16, 0, 0, 0, 1, 0, 1, 0, 64, 31, 0, 0, -128, 62, 0, 0, 2, 0, 16, 0, 100, 97, 116, 97, 0, 0, 0, 0};
	/**
	 * 44 header bytes plus 921600 sample bytes; each input byte yields two, so 460800 input bytes
	 * fill it.
	 */
	byte[] wavBuffer = new byte[921644];
	int wavLength = 44;
	private boolean stopRequested = false;
	private boolean running = false;
	/**
	 * One read unit; each block decodes to 480 bytes.
	 */
	private byte[] frameBuffer = new byte[240];
	private HttpReader stream = null;
	private Player player = null;
	private int streamType = 0;
	boolean soundEnabled = true;

	public final void open(String url, boolean soundEnabled) {
		stream = new HttpReader(url);
		for (int i = 0; i < WAV_HEADER.length; i++) {
			wavBuffer[i] = WAV_HEADER[i];
		}
		this.soundEnabled = soundEnabled;
	}

	public final void run() {
		try {
			stream.open();
			streamType = stream.detectType();
			// Type 1 streams are not recorded; other types are read as raw blocks, with part
			// headers checked only for type 0.
			if (streamType != 1) {
				// 921600 is 1920 blocks of 480 bytes, so the last block ends exactly at the
				// buffer's end.
				while (!stopRequested && wavLength < wavBuffer.length) {
					if (streamType == 0) {
						// Check the part headers that precede each block of audio data
						int offset = 0;
						// readLine writes at the given offset and its return value advances
						// offset, so the boundary line is checked where it starts.
						offset += stream.readLine(frameBuffer, offset);
						int boundaryOffset = offset;
						offset += stream.readLine(frameBuffer, offset);
						if (!matchesAt(frameBuffer, stream.boundary, boundaryOffset, stream.boundary.length)) throw new Exception("The header is invalid.");
						stream.readLine(frameBuffer, offset);
						// The next line must begin with the expected audio header bytes; one more
						// line is then consumed before the data.
						if (!matchesAt(frameBuffer, MimeTypes.audioHeaderBytes, offset, MimeTypes.audioHeaderBytes.length)) throw new Exception("The header is invalid.");
						stream.readLine(frameBuffer, offset);
					}
					// The audio block overwrites the header lines from index 0.
					stream.readFully(frameBuffer, 0, frameBuffer.length, true);
					decodeSamples();
				}
			}
		} catch (Exception unused) {
		} finally {
			stream.close();
			// For one block, wavLength is 524, so this field is 516 and the data length below is
			// 480.
			wavBuffer[4] = (byte) (wavLength - 8);
			wavBuffer[5] = (byte) ((wavLength - 8) >> 8);
			wavBuffer[6] = (byte) ((wavLength - 8) >> 16);
			wavBuffer[7] = (byte) ((wavLength - 8) >> 24);
			int dataLength = wavLength - WAV_HEADER.length;
			wavBuffer[40] = (byte) dataLength;
			wavBuffer[41] = (byte) (dataLength >> 8);
			wavBuffer[42] = (byte) (dataLength >> 16);
			wavBuffer[43] = (byte) (dataLength >> 24);
			running = false;
			// Tells the viewer recording has stopped so it shows the idle icon and allows new
			// tasks.
			listener.onProgress(0);
		}
	}

	public final boolean startRecording() {
		if (!running) {
			running = true;
			// Starts a fresh capture after the header and zeroes both size fields until run()
			// writes them.
			wavLength = WAV_HEADER.length;
			wavBuffer[4] = 0;
			wavBuffer[5] = 0;
			wavBuffer[6] = 0;
			wavBuffer[7] = 0;
			wavBuffer[40] = 0;
			wavBuffer[41] = 0;
			wavBuffer[42] = 0;
			wavBuffer[43] = 0;
			stopRequested = false;
			new Thread(this).start();
		}
		return running;
	}

	public final void stopRecording() {
		// run() sees the flag before reading the next block.
		if (running) stopRequested = true;
	}

	/**
	 * Complements each byte, takes the low 4 bits shifted by 3 plus 132, shifts that by the 3 bits
	 * above, and applies the sign bit. For example 0xFF gives 132 - 132 = 0 and 0x00 gives 132 -
	 * (252 << 7) = -32124, each stored low byte first.
	 */
	private void decodeSamples() {
		for (int i = 0; i < frameBuffer.length; i++) {
			byte idx = frameBuffer[i];
			int sample = (~idx & 15) << 3;
			int accum = sample + 132;
			int segment = accum << ((~idx & 112) >> 4);
			sample = ~idx;
			if ((sample & 128) == 0) {
				sample = segment - 132;
			} else {
				sample = 132 - segment;
			}
			wavBuffer[wavLength++] = (byte) sample;
			wavBuffer[wavLength++] = (byte) (sample >> 8);
		}
	}

	private static boolean matchesAt(byte[] source, byte[] pattern, int offset, int length) {
		for (int i = 0; i < length; i++) {
			if (source[offset++] != pattern[i]) return false;
		}
		return true;
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		try {
			// At end of media the player is closed and the viewer is told to return to the idle
			// stage; errors here are ignored.
			if (event.equals(PlayerListener.END_OF_MEDIA)) {
				stopPlayback();
				listener.onProgress(0);
			}
		} catch (Exception unused) {
		}
	}

	public final void startPlayback() throws IOException, MediaException {
		// Playback starts only when no recording runs and no player exists, and it covers just the
		// first wavLength bytes.
		if (!running && player == null) {
			player = Manager.createPlayer(new ByteArrayInputStream(wavBuffer, 0, wavLength), "audio/x-wav");
			player.addPlayerListener(this);
			player.prefetch();
			player.start();
		}
	}

	public final void stopPlayback() throws MediaException {
		if (player != null) {
			player.stop();
			player.close();
			// Clearing the player lets startPlayback create a new one.
			player = null;
		}
	}
}
