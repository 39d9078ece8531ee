/*
 * Shows images from an HTTP stream on a full-screen canvas and drives remote-key, zoom, rotation,
 * freeze, audio and send actions from the keypad. run() on its own thread opens the reader and
 * either cuts JPEG frames out of a 64 KB sliding buffer for a multipart stream or reads one image
 * per connection. Each frame goes to deliverFrame, which may hand it to a pending sender and
 * builds displayImage, which paint draws rotated and panned and then clears. The static state is
 * shared with the send forms: 0 idle, 1 form open, 2 confirmed by the form's finish, 3 once the
 * frame is handed to the sender thread; onFinished sets it back to 0. recordState follows the
 * stages the recorder reports through onProgress.
 */
package gmax;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/////////////////////////////////////////////////////////////////////////////////////////////
//Gmax: MjpegCanvas.java
/////////////////////////////////////////////////////////////////////////////////////////////
//Description: MJPEG stream viewer
///////////////////////////////////////////////////////////////////////////////////////////
final class MjpegCanvas extends Canvas implements TaskListener, Runnable, CommandListener {
	/**
	 * Both in milliseconds: keyRepeated replays a held key only after it has been held longer than
	 * keyHoldDelay, then at most once per keyRepeatInterval.
	 */
	static int keyHoldDelay = 1000;
	static int keyRepeatInterval = 500;
	/**
	 * Zoom is in percent and moves in 5% steps from 100, so it lands exactly on the 25 and 400
	 * limits; panStep is in pixels.
	 */
	private static int minScale = 25;
	private static int maxScale = 400;
	private static int defaultScale = 100;
	private static int scaleStep = 5;
	private static int panStep = 4;
	/**
	 * Two-byte markers searched for inside each multipart part to find where the image starts and
	 * ends.
	 */
	private static byte[] JPEG_SOI = new byte[] {-1, -40};
	private static byte[] JPEG_EOI = new byte[] {-1, -39};
	/**
	 * Set in run() and used by the forms to return to this canvas and repaint it.
	 */
	static MjpegCanvas instance = null;
	static int state = 0;
	/**
	 * 0 local control, 1 digits forwarded through sendKey, 2 digits forwarded through sendAltKey;
	 * FIRE cycles it and paint shows a different colour icon for each.
	 */
	private int viewMode = 0;
	private int scale = 100;
	private int panX = 0;
	private int panY = 0;
	private int drawX = 0;
	private int drawY = 0;
	/**
	 * Computed once from the canvas size at construction; each status icon is drawn at these
	 * positions.
	 */
	private int statusX = getWidth() - 20;
	private int statusY = getHeight() - 20;
	private int centerX = (getWidth() / 2) - 8;
	/**
	 * MIN_VALUE means no key is currently being tracked for repeat.
	 */
	private int lastKey = Integer.MIN_VALUE;
	private int rotation = Sprite.TRANS_ROT90;
	/**
	 * 0, 1 or 2 as reported through onProgress; paint shows the pause, record or play icon and the
	 * keys use it to decide which recorder task may start.
	 */
	private int recordState = 0;
	private long lastKeyTime = 0;
	private long lastRepeatTime = 0;
	private boolean stopped = false;
	/**
	 * 0 live view, 1 freeze requested so the next delivered frame is captured, 2 showing the
	 * captured frozenImage.
	 */
	private int frozen = 0;
	private byte[] frameData = null;
	private Image frozenImage = null;
	/**
	 * Filled by deliverFrame and cleared by paint after drawing, so each decoded frame is drawn
	 * once.
	 */
	private Image displayImage = null;
	private Image redIcon = null;
	private Image greenIcon = null;
	private Image yellowIcon = null;
	private Image playIcon = null;
	private Image pauseIcon = null;
	private Image stopIcon = null;
	private Image recordIcon = null;
	private Image mmsIcon = null;
	private Image zoomInIcon = null;
	private Image zoomOutIcon = null;
	private Command stopCommand = new Command("Stop", Command.STOP, 0);
	private Displayable previousDisplay = null;
	private HttpReader stream = null;
	WavRecorder recorder = null;
	/**
	 * Created by the key that opened a send form; deliverFrame hands it the next frame once state
	 * reaches 2.
	 */
	private StreamTask sender = null;

	MjpegCanvas(Displayable prevDisplay, String url, WavRecorder recorder) {
		previousDisplay = prevDisplay;
		this.recorder = recorder;
		stream = new HttpReader(url);
		addCommand(stopCommand);
		loadImage(null);
		redIcon = loadImage("/red.png");
		greenIcon = loadImage("/green.png");
		yellowIcon = loadImage("/yellow.png");
		playIcon = loadImage("/play.png");
		pauseIcon = loadImage("/pause.png");
		stopIcon = loadImage("/stop.png");
		recordIcon = loadImage("/record.png");
		mmsIcon = loadImage("/mms.png");
		zoomInIcon = loadImage("/zoom-in.png");
		zoomOutIcon = loadImage("/zoom-out.png");
		// Resets the shared send state in case an earlier viewer left it non-zero.
		state = 0;
	}

	/**
	 * Returns null instead of throwing when the resource is missing or cannot be decoded.
	 */
	private static Image loadImage(String imagePath) {
		Image image = null;
		try {
			image = Image.createImage(imagePath);
		} catch (Exception ignored) {
		} catch (Throwable ignored) {
		}
		return image;
	}

	public final void commandAction(Command command, Displayable displayable) {
		// run() checks this flag between frames and its finally block closes the stream and
		// restores the previous screen.
		if (command == stopCommand) stopped = true;
	}

	/**
	 * Steps clockwise through NONE, ROT90, ROT180, ROT270 and back to NONE; it is synchronized so
	 * paint never sees the rotation change mid-draw.
	 */
	private synchronized void cycleRotation() {
		switch (rotation) {
			case Sprite.TRANS_NONE: {
				rotation = Sprite.TRANS_ROT90;
			}
			break;
			case Sprite.TRANS_ROT180: {
				rotation = Sprite.TRANS_ROT270;
			}
			break;
			case Sprite.TRANS_ROT90: {
				rotation = Sprite.TRANS_ROT180;
			}
			break;
			case Sprite.TRANS_ROT270: {
				rotation = Sprite.TRANS_NONE;
			}
			break;
		}
	}

	/**
	 * Used by modes 1 and 2: arrows send codes 12 to 15 through KeyMap, FIRE moves to the next
	 * view mode.
	 */
	private void handleGameAction(int keyCode) {
		switch (getGameAction(keyCode)) {
			case UP: {
				new KeyMap().sendKey(13);
			}
			break;
			case LEFT: {
				new KeyMap().sendKey(12);
			}
			break;
			case RIGHT: {
				new KeyMap().sendKey(14);
			}
			break;
			case DOWN: {
				new KeyMap().sendKey(15);
			}
			break;
			case FIRE: {
				viewMode = (viewMode + 1) % 3;
			}
			break;
		}
		repaint();
	}

	protected final void keyPressed(int keyCode) {
		switch (viewMode) {
			case 0: {
				switch (keyCode) {
					case KEY_POUND: {
						// Each recorder task is started only when sound is enabled and recordState
						// is in the stage that task expects.
						if (!recorder.soundEnabled || recordState != 2) break;
						new TaskRunner(recorder, 1, this);
					}
					break;
					case KEY_STAR: {
						if (!recorder.soundEnabled || recordState != 1) break;
						new TaskRunner(recorder, 3, this);
					}
					break;
					case KEY_NUM0: {
						cycleRotation();
					}
					break;
					case KEY_NUM1: {
						// The state 0 check keeps a second form from opening while a send is
						// pending or running.
						if (state == 0) {
							state = 1;
							sender = new MmsSender(this);
							new MmsForm("MMS Message");
						}
					}
					break;
					case KEY_NUM2: {
						if (state == 0) {
							state = 1;
							sender = new SmsSender(this);
							new SmsForm("SMS Message");
						}
					}
					break;
					case KEY_NUM3: {
						if (state == 0) {
							state = 1;
							sender = new MailSettings(this);
							new MailSettingsForm("SMTP Message");
						}
					}
					break;
					case KEY_NUM4: {
						// From 100, fifteen presses reach exactly 25, where this guard stops
						// further zooming out.
						if (scale != minScale) {
							scale -= scaleStep;
						}
					}
					break;
					case KEY_NUM5: {
						scale = defaultScale;
						panX = 0;
						panY = 0;
					}
					break;
					case KEY_NUM6: {
						if (scale != maxScale) {
							scale += scaleStep;
						}
					}
					break;
					case KEY_NUM7: {
						if (!recorder.soundEnabled || recordState != 0) break;
						new TaskRunner(recorder, 2, this);
					}
					break;
					case KEY_NUM8: {
						// Going from 0 to 1 drops any old capture so deliverFrame grabs a fresh
						// frame; any other value returns to live view.
						if (frozen == 0) {
							frozen = 1;
							frozenImage = null;
							break;
						}
						frozen = 0;
					}
					break;
					case KEY_NUM9: {
						if (!recorder.soundEnabled || recordState != 0) break;
						new TaskRunner(recorder, 0, this);
					}
					break;
					// Non-digit keys pan by panStep pixels or cycle the view mode via FIRE.
					default: {
						switch (getGameAction(keyCode)) {
							case UP: {
								panY -= panStep;
							}
							break;
							case LEFT: {
								panX -= panStep;
							}
							break;
							case RIGHT: {
								panX += panStep;
							}
							break;
							case DOWN: {
								panY += panStep;
							}
							break;
							case FIRE: {
								viewMode = (viewMode + 1) % 3;
							}
							break;
						}
						repaint();
					}
				}
				repaint();
			}
			break;
			// In this mode the digits, star and pound are forwarded as KeyMap codes 1 to 11, while
			// 0 still rotates the view.
			case 1: {
				switch (keyCode) {
					case KEY_POUND: {
						new KeyMap().sendKey(11);
					}
					break;
					case KEY_STAR: {
						new KeyMap().sendKey(10);
					}
					break;
					case KEY_NUM0: {
						cycleRotation();
					}
					break;
					case KEY_NUM1: {
						new KeyMap().sendKey(1);
					}
					break;
					case KEY_NUM2: {
						new KeyMap().sendKey(2);
					}
					break;
					case KEY_NUM3: {
						new KeyMap().sendKey(3);
					}
					break;
					case KEY_NUM4: {
						new KeyMap().sendKey(4);
					}
					break;
					case KEY_NUM5: {
						new KeyMap().sendKey(5);
					}
					break;
					case KEY_NUM6: {
						new KeyMap().sendKey(6);
					}
					break;
					case KEY_NUM7: {
						new KeyMap().sendKey(7);
					}
					break;
					case KEY_NUM8: {
						new KeyMap().sendKey(8);
					}
					break;
					case KEY_NUM9: {
						new KeyMap().sendKey(9);
					}
					break;
					default: {
						handleGameAction(keyCode);
					}
				}
			}
			break;
			case 2: {
				switch (keyCode) {
					case KEY_POUND: {
						new KeyMap().sendAltKey(11);
					}
					break;
					case KEY_STAR: {
						new KeyMap().sendAltKey(10);
					}
					break;
					// In this mode 0 opens the FTP form instead of forwarding a key.
					case KEY_NUM0: {
						if (state == 0) {
							state = 1;
							sender = new FtpUploader(this);
							new FtpSettingsForm("FTP Upload");
						}
					}
					break;
					case KEY_NUM1: {
						new KeyMap().sendAltKey(1);
					}
					break;
					case KEY_NUM2: {
						new KeyMap().sendAltKey(2);
					}
					break;
					case KEY_NUM3: {
						new KeyMap().sendAltKey(3);
					}
					break;
					case KEY_NUM4: {
						new KeyMap().sendAltKey(4);
					}
					break;
					case KEY_NUM5: {
						new KeyMap().sendAltKey(5);
					}
					break;
					case KEY_NUM6: {
						new KeyMap().sendAltKey(6);
					}
					break;
					case KEY_NUM7: {
						new KeyMap().sendAltKey(7);
					}
					break;
					case KEY_NUM8: {
						new KeyMap().sendAltKey(8);
					}
					break;
					case KEY_NUM9: {
						new KeyMap().sendAltKey(9);
					}
					break;
					default: {
						handleGameAction(keyCode);
					}
				}
			}
			break;
		}
	}

	protected final void keyReleased(int keyCode) {
		// Forgets the key so the hold timing restarts on the next press.
		lastKey = Integer.MIN_VALUE;
	}

	/**
	 * With repeat events every 100 ms from time t, events up to t+1000 only record the time, the
	 * first replay comes at t+1500, and then one every 500 ms.
	 */
	protected final void keyRepeated(int keyCode) {
		if (keyCode != lastKey) {
			lastKey = keyCode;
			lastKeyTime = System.currentTimeMillis();
			return;
		}
		long now = System.currentTimeMillis();
		if (now - lastKeyTime > keyHoldDelay) {
			if (now - lastRepeatTime < keyRepeatInterval) return;
			lastRepeatTime = now;
			keyPressed(keyCode);
			return;
		}
		lastRepeatTime = now;
	}

	/**
	 * Synchronized with deliverFrame and cycleRotation so displayImage and rotation stay
	 * consistent while drawing.
	 */
	protected final synchronized void paint(Graphics mg) {
		if (displayImage != null) {
			mg.setColor(0);
			mg.fillRect(0, 0, getWidth(), getHeight());
			switch (rotation) {
				case Sprite.TRANS_NONE:
				case Sprite.TRANS_ROT180: {
					// Centres the image; an odd difference loses its half pixel to the shift.
					drawX = (getWidth() - displayImage.getWidth()) >> 1;
					drawY = (getHeight() - displayImage.getHeight()) >> 1;
				}
				break;
				default:
					// For a quarter turn, width and height swap: a 320-high image on a 240-wide
					// canvas gives drawX = (240 - 320) >> 1 = -40.
					drawX = (getWidth() - displayImage.getHeight()) >> 1;
					drawY = (getHeight() - displayImage.getWidth()) >> 1;
			}
			mg.drawRegion(displayImage, 0, 0, displayImage.getWidth(), displayImage.getHeight(), rotation, drawX + panX, drawY + panY, 0);
			// Releases the frame so it can be collected by the gc call below.
			displayImage = null;
		}
		if (recorder.soundEnabled) {
			switch (recordState) {
				case 0: {
					mg.drawImage(pauseIcon, statusX, statusY, Graphics.TOP|Graphics.LEFT);
				}
				break;
				case 1: {
					mg.drawImage(recordIcon, statusX, statusY, Graphics.TOP|Graphics.LEFT);
				}
				break;
				case 2: {
					mg.drawImage(playIcon, statusX, statusY, Graphics.TOP|Graphics.LEFT);
				}
				break;
			}
		}
		switch (viewMode) {
			case 0: {
				mg.drawImage(yellowIcon, 4, statusY, Graphics.TOP|Graphics.LEFT);
			}
			break;
			case 1: {
				mg.drawImage(greenIcon, 4, statusY, Graphics.TOP|Graphics.LEFT);
			}
			break;
			case 2: {
				mg.drawImage(redIcon, 4, statusY, Graphics.TOP|Graphics.LEFT);
			}
			break;
		}
		if (scale != defaultScale) {
			if (scale > defaultScale) {
				mg.drawImage(zoomInIcon, 24, statusY, Graphics.TOP|Graphics.LEFT);
			} else {
				mg.drawImage(zoomOutIcon, 24, statusY, Graphics.TOP|Graphics.LEFT);
			}
		}
		if (frozen != 0) {
			mg.drawImage(stopIcon, 44, statusY, Graphics.TOP|Graphics.LEFT);
		}
		if (state != 0) {
			mg.drawImage(mmsIcon, centerX, statusY, Graphics.TOP|Graphics.LEFT);
		}
		System.gc();
	}

	public final void run() {
		try {
			// The instance and the recorder's listener are set before the canvas is shown, so
			// forms and recorder callbacks can reach it.
			instance = this;
			recorder.listener = this;
			setCommandListener(this);
			Gmax.setVisible(this);
			while (!stopped) {
				// The outer loop reopens the connection after each single image and runs only once
				// for a multipart stream.
				stream.open();
				switch (stream.detectType()) {
					case 0: {
						frameData = new byte[65536];
						stream.readFully(frameData, 0, frameData.length, true);
						// Stopping the search a boundary length short of the end keeps matchesAt
						// inside the array.
						int searchEnd = frameData.length - stream.boundary.length;
						while (!stopped) {
							int startIndex = indexOf(frameData, stream.boundary, 0, searchEnd);
							if (startIndex == -1) throw new Exception("Boundary cannot be detected.");
							startIndex += stream.boundary.length;
							// If a whole part does not fit between two boundaries in the 64 KB
							// buffer, the stream is abandoned.
							int endIndex = indexOf(frameData, stream.boundary, startIndex, searchEnd);
							if (endIndex == -1) throw new Exception("The frame is too big.");
							int index = endIndex - JPEG_SOI.length;
							// The start marker is looked for inside the part and the end marker
							// backwards from the next boundary, so trailing part data is skipped.
							int imageStart = indexOf(frameData, JPEG_SOI, startIndex, index);
							if (imageStart != -1) {
								int startSearch = endIndex - JPEG_EOI.length;
								int endSearch = imageStart + JPEG_SOI.length;
								int imageEnd = lastIndexOf(frameData, JPEG_EOI, startSearch, endSearch);
								if (imageEnd != -1) {
									// The length includes the end marker: start 100 and end marker
									// at 5000 give 4902 bytes.
									int frameLength = (imageEnd - imageStart) + JPEG_EOI.length;
									deliverFrame(frameData, imageStart, frameLength);
								}
							}
							// Moves the data from the second boundary onward to the front and
							// refills the freed endIndex bytes, so the buffer is full again and
							// the next pass finds that boundary at index 0.
							int remaining = frameData.length - endIndex;
							shiftBuffer(frameData, endIndex, remaining);
							stream.readFully(frameData, remaining, endIndex, true);
						}
						continue;
					}
					case 1: {
						// A declared length from 1 to 256 KB is read exactly; otherwise up to 256
						// KB is read and the returned byte count is used as the image length.
						int contentLength = (int) stream.getContentLength();
						if (contentLength > 0 && contentLength <= 262144) {
							frameData = new byte[contentLength];
							stream.readFully(frameData, 0, contentLength, true);
						} else {
							frameData = new byte[262144];
							contentLength = stream.readFully(frameData, 0, frameData.length, false);
						}
						deliverFrame(frameData, 0, contentLength);
						stream.close();
						break;
					}
					default:
						stopped = true;
				}
			}
		} catch (Exception e) {
			((CameraForm) previousDisplay).setStatus(e.getMessage());
		} finally {
			try {
				// Ends any recording or playback still in progress before leaving the viewer.
				if (recordState == 1) {
					recorder.stopRecording();
				} else if (recordState == 2) {
					recorder.stopPlayback();
				}
			} catch (Exception ignored) {
			}
			stream.close();
			Gmax.setVisible(previousDisplay);
		}
	}

	private synchronized void deliverFrame(byte[] imageData, int imageStart, int imageLength) {
		// A confirmed form (state 2) moves to 3 here, so only one frame is handed to the sender
		// before it starts on its own thread.
		if (state == 2) {
			state = 3;
			sender.setImageData(imageData, imageStart, imageLength);
			if (recorder.soundEnabled) {
				sender.wrapAsWav(recorder.wavBuffer, 0, recorder.wavLength);
			}
			new Thread(sender).start();
		}
		// Frames are decoded only while the canvas is visible.
		if (isShown()) {
			switch (frozen) {
				case 0:
					displayImage = scale == defaultScale ? Image.createImage(imageData, imageStart, imageLength) : scaleImage(Image.createImage(imageData, imageStart, imageLength));
					break;
				// Falls through on purpose: the frame just captured is shown at once, and later
				// frames keep showing it while frozen is 2.
				case 1:
					frozenImage = Image.createImage(imageData, imageStart, imageLength);
					frozen = 2;
				case 2:
					displayImage = scale == defaultScale ? frozenImage : scaleImage(frozenImage);
					break;
			}
			repaint();
		}
	}

	/**
	 * A front-to-back copy handles the overlap because each read index is at or ahead of the write
	 * index.
	 */
	private static void shiftBuffer(byte[] buffer, int offset, int numBytes) {
		for (int i = 0; i < numBytes; i++) {
			buffer[i] = buffer[i + offset];
		}
	}

	private static boolean matchesAt(byte[] target, byte[] pattern, int offset, int length) {
		for (int i = 0; i < length; i++) {
			if (target[offset + i] != pattern[i]) return false;
		}
		return true;
	}

	/**
	 * Scans downward from fromIndex and stops before reaching minIndex, returning the highest
	 * match.
	 */
	private int lastIndexOf(byte[] source, byte[] sub, int fromIndex, int minIndex) {
		for (int i = fromIndex; i > minIndex; i--) {
			if (matchesAt(source, sub, i, sub.length)) return i;
		}
		return -1;
	}

	/**
	 * Scans startIndex up to but not including endIndex and returns the first match or -1.
	 */
	private int indexOf(byte[] target, byte[] pattern, int startIndex, int endIndex) {
		for (int i = startIndex; i < endIndex; i++) {
			if (matchesAt(target, pattern, i, pattern.length)) return i;
		}
		return -1;
	}

	/**
	 * Receives the recorder stage and redraws the status icon.
	 */
	public final void onProgress(int stage) {
		recordState = stage;
		repaint();
	}

	/**
	 * Called when sending ends; state 0 lets a new send form be opened.
	 */
	public final void onFinished() {
		state = 0;
		repaint();
	}

	/**
	 * Nearest-neighbour scaling in two passes using 16.16 fixed point: columns into a targetWidth
	 * by origHeight image, then rows into the final size. For origWidth 160 at 200%, step is 32768
	 * (half a pixel), offset starts at 16384, and target columns 0, 1, 2 take source columns 0, 0,
	 * 1.
	 */
	private Image scaleImage(Image source) {
		int origWidth = source.getWidth();
		int origHeight = source.getHeight();
		int targetWidth = (origWidth * scale) / 100;
		int targetHeight = (origHeight * scale) / 100;
		Image canvas = Image.createImage(targetWidth, origHeight);
		Graphics graphics = canvas.getGraphics();
		int scaleStep = (origWidth << 16) / targetWidth;
		int offset = scaleStep >> 1;
		for (int x = 0; x < targetWidth; x++) {
			// Clipping to one column and shifting the whole source draws just the source column
			// offset >> 16 at x.
			graphics.setClip(x, 0, 1, origHeight);
			graphics.drawImage(source, x - (offset >> 16), 0, Graphics.TOP|Graphics.LEFT);
			offset += scaleStep;
		}
		Image scaledImage = Image.createImage(targetWidth, targetHeight);
		graphics = scaledImage.getGraphics();
		scaleStep = (origHeight << 16) / targetHeight;
		offset = scaleStep >> 1;
		for (int y = 0; y < targetHeight; y++) {
			graphics.setClip(0, y, targetWidth, 1);
			graphics.drawImage(canvas, 0, y - (offset >> 16), Graphics.TOP|Graphics.LEFT);
			offset += scaleStep;
		}
		return scaledImage;
	}
}
