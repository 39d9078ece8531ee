/*
 * Checks the view's keys on camera 1 against the picture's on-screen box. One test zooms with 6
 * and 4, pans with the direction keys and resets with 5, turns with 0, freezes with 8, and cycles
 * the view mode with fire, reading the mode icon's colour. The other test holds 6 to check the
 * timing of key repeats. Each step undoes its change, so later checks start again from the box
 * recorded in setup.
 */
package gmax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class ViewControlsTest {
	private static int[] frame;

	@BeforeClass
	public static void start() throws Exception {
		Phone.startCamera();
		Phone.start();
		Phone.startView(1);
		frame = Phone.nextFrame();
	}

	private static int width(int[] box) {
		// Corners are inclusive, so a box from 10 to 19 is 10 wide.
		return box[2] - box[0] + 1;
	}

	@Test
	public void keysZoomPanRotateFreezeAndCycleTheViewMode() {
		Phone.key('6');
		// One press of 6 grows the width by 5%; for example, 144 becomes 151, within 1 pixel.
		assertEquals(width(frame) * 105 / 100, width(Phone.nextFrame()), 1);
		Phone.key('4');
		Phone.key('4');
		// Two presses of 4 from 105% give 95%, so each step is 5% of the first width.
		assertEquals(width(frame) * 95 / 100, width(Phone.nextFrame()), 1);
		Phone.gameKey(Canvas.RIGHT);
		Phone.gameKey(Canvas.UP);
		Phone.key('5');
		// 5 restores the starting view, undoing the pans just made.
		assertEquals(frame[0], Phone.nextFrame()[0]);
		Phone.gameKey(Canvas.RIGHT);
		Phone.gameKey(Canvas.UP);
		int[] moved = Phone.nextFrame();
		// After the reset, one right and one up move the picture 4 pixels right and 4 pixels up.
		assertEquals(frame[0] + 4, moved[0]);
		assertEquals(frame[3] - 4, moved[3]);
		Phone.key('5');

		Phone.key('0');
		int[] turned = Phone.nextFrame();
		// After one quarter turn the box is wider than it is tall; three more presses complete the
		// full turn.
		assertTrue(width(turned) > turned[3] - turned[1] + 1);
		Phone.key('0');
		Phone.key('0');
		Phone.key('0');

		Phone.key('8');
		Phone.nextFrame();
		BufferedImage frozen = Phone.screen;
		Phone.nextFrame();
		// While frozen, the screen stays the same across repaints; pressing 8 again unfreezes it.
		assertTrue(Phone.same(frozen, Phone.screen));
		Phone.key('8');
		Phone.nextFrame();
		assertFalse(Phone.same(frozen, Phone.screen));

		int iconY = 0;
		// Walks down column 12 to the yellow icon of mode 0, then reads the same pixel after each
		// fire; the third fire returns to mode 0.
		while (Phone.color(12, iconY) != 0xffff00) { // view mode 0
			iconY++;
		}
		Phone.gameKey(Canvas.FIRE);
		Phone.nextFrame();
		assertEquals(0x00ff00, Phone.color(12, iconY)); // 1: PTZ keys
		Phone.gameKey(Canvas.FIRE);
		Phone.nextFrame();
		assertEquals(0xff0000, Phone.color(12, iconY)); // 2: alternate keys
		Phone.gameKey(Canvas.FIRE);
	}

	@Test
	public void heldKeyRepeatsAfterTheDelayAtTheClock() {
		long start = System.currentTimeMillis();
		// Repeats held for 900 ms must not change the zoom yet.
		while (System.currentTimeMillis() - start < 900) {
			Phone.display().keyRepeated('6');
			Phone.pause(50);
		}
		assertEquals(width(frame), width(Phone.nextFrame()));
		while (System.currentTimeMillis() - start < 2600) {
			Phone.display().keyRepeated('6');
			Phone.pause(50);
		}
		Phone.display().keyReleased('6');
		int grown = width(Phone.nextFrame()) - width(frame);
		// Each step adds 5% of a width of about 144, roughly 7 pixels, so a growth between 14 and
		// 28 pixels allows for three steps.
		assertTrue(grown > 7 * 2 && grown < 7 * 4); // three steps: 1000 ms, then each 500 ms
		Phone.key('5');
	}
}
