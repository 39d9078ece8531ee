package gmax;

/**
 * Sends a PTZ key to the camera: requests ptzUrl followed by the key's name, on a thread of its own.
 */
public final class KeyMap implements Runnable {

	static String[] keyNames = new String[17];
	static String[] altKeyNames = new String[12];
	static String ptzUrl = null;

	private String url = null;

	public final void sendKey(int index) {
		request(keyNames[index]);
	}

	public final void sendAltKey(int index) {
		request(altKeyNames[index]);
	}

	private void request(String keyName) {
		url = StreamTask.concat(ptzUrl, keyName);
		new Thread(this).start();
	}

	public final void run() {
		new HttpReader(url).probe();
	}
}
