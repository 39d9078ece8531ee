/*
 * Drives the application inside MicroEmulator without a window. start launches it with Gmax.jad's
 * properties, then uses reflection to read the device display's private context field and hook a
 * repaint listener that copies each painted image into screen. Tests then press commands by label,
 * send key codes and poll with waitFor, while nextFrame finds the camera picture on screen by its
 * blue background. All state is static and shared by the test classes.
 */
package gmax;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.CommandUI;

/** Gmax started in MicroEmulator headless with the shipped JAD, driven through the emulator's keys and soft keys. */
final class Phone {
	static final int BLUE = 0x285aa0; // the camera stand-in's background
	/**
	 * Volatile because the repaint listener writes it on the emulator's thread while tests read it
	 * on theirs.
	 */
	static volatile BufferedImage screen = null;

	static void start() throws Exception {
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "Gmax.jad", "gmax.Gmax"});
		Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
		context.setAccessible(true);
		((NoUiDisplayComponent) ((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent())
				.addDisplayRepaintListener(image -> {
					BufferedImage painted = (BufferedImage) ((J2SEMutableImage) image).getImage();
					// Copying the pixels keeps a later repaint from changing a screen that a test
					// is still holding.
					screen = new BufferedImage(painted.getColorModel(), painted.copyData(null), false, null);
				});
		waitFor(() -> current() instanceof CameraForm);
	}

	static void startCamera() throws Exception {
		camera.IpCamera.main(new String[] {"8080"});
	}

	/** Play with the chosen camera, then what lies behind the licence check, started as CameraForm starts it. */
	static CameraForm startView(int camera) {
		CameraForm form = (CameraForm) current();
		((ChoiceGroup) form.get(0)).setSelectedIndex(camera - 1, true);
		press("Play");
		String audioPath = Gmax.application.getAppProperty("Audio-Path" + camera);
		startView(Gmax.application.getAppProperty("Camera-URL" + camera), audioPath != null && audioPath.startsWith("http://")
				? audioPath : Config.audioBase + audioPath, audioPath != null && audioPath.length() > 0);
		waitFor(() -> current() instanceof MjpegCanvas);
		return form;
	}

	/**
	 * Starts the view directly, without the form: the player is opened first, then MjpegCanvas
	 * runs on its own thread with the current screen to return to.
	 */
	static void startView(String cameraUrl, String audioUrl, boolean soundEnabled) {
		WavRecorder player = new WavRecorder();
		player.open(audioUrl, soundEnabled);
		new Thread(new MjpegCanvas(current(), cameraUrl, player)).start();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	static String status(CameraForm form) {
		return ((StringItem) form.get(2)).getText();
	}

	static void press(String label) {
		// Searches the soft-key commands of the current screen by exact label; if no label
		// matches, the test fails naming the screen.
		for (Object ui : display().getCurrentUI().getCommandsUI()) {
			Command command = ((CommandUI) ui).getCommand();
			if (command.getLabel().equals(label)) {
				display().commandAction(command, current());
				return;
			}
		}
		throw new AssertionError("no " + label + " on " + current());
	}

	static void key(int keyCode) {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
	}

	static void gameKey(int gameAction) {
		// The canvas maps the game action to a key code, so tests do not depend on the device's
		// key layout.
		key(MjpegCanvas.instance.getKeyCode(gameAction));
	}

	/** The form that a key of the view opens. */
	static Form openForm(char key) {
		key(key);
		waitFor(() -> current() instanceof Form);
		return (Form) current();
	}

	/** The ok button of the form that a key opens, after choosing "Yes" or "No" in its "Attach sound?" group. */
	static void confirm(char key, boolean attachSound) {
		Form form = openForm(key);
		// Every ChoiceGroup on the form gets the choice: index 1 means Yes and index 0 means No.
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof ChoiceGroup) {
				((ChoiceGroup) form.get(i)).setSelectedIndex(attachSound ? 1 : 0, true);
			}
		}
		press("OK");
	}

	static int color(int x, int y) {
		return screen.getRGB(x, y) & 0xffffff;
	}

	/** left, top, right and bottom of the camera's picture on the screen painted with the next frame. */
	static int[] nextFrame() {
		pause(300); // past the repaint of a key
		BufferedImage before = screen;
		int[][] box = new int[1][];
		// A new screen counts only if some pixel matched, since box[2] stays -1 otherwise. The box
		// is passed out through a one-element array because a lambda can only capture effectively
		// final locals.
		waitFor(() -> screen != before && (box[0] = bounds(screen))[2] != -1);
		return box[0];
	}

	static boolean same(BufferedImage one, BufferedImage other) {
		int width = one.getWidth();
		int height = one.getHeight();
		return Arrays.equals(one.getRGB(0, 0, width, height, null, 0, width), other.getRGB(0, 0, width, height, null, 0, width));
	}

	private static int[] bounds(BufferedImage image) {
		// Starting each minimum at the far edge and each maximum at -1 lets the first match set
		// all four corners.
		int[] box = {image.getWidth(), image.getHeight(), -1, -1};
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int pixel = image.getRGB(x, y);
				// Each of red, green and blue must be within 23 of BLUE's channel; for example,
				// 0x2a5c9e differs by 2 in each channel and matches.
				if (Math.abs((pixel >> 16 & 255) - (BLUE >> 16)) < 24 && Math.abs((pixel >> 8 & 255) - (BLUE >> 8 & 255)) < 24
						&& Math.abs((pixel & 255) - (BLUE & 255)) < 24) {
					box[0] = Math.min(box[0], x);
					box[1] = Math.min(box[1], y);
					box[2] = Math.max(box[2], x);
					box[3] = Math.max(box[3], y);
				}
			}
		}
		return box;
	}

	static void waitFor(BooleanSupplier condition) {
		// Polls every 50 ms and fails after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			pause(50);
		}
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
