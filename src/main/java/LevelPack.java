/*
 * Runs a full-screen MIDP game canvas that drives one active Scene at a time on its own thread.
 * run() ticks the scene about every 40 ms, asks for draws and swaps in a queued scene between
 * frames. paint() works as a handshake with that loop: a paint the loop asked for draws the scene,
 * while any other paint only records the clip size and asks the loop for a draw. Key events are
 * folded into a static bit mask that getKeyStates merges with the platform state, and they are
 * also forwarded to the scene. Language strings come from /lang.dat, split on '}'. setScene must
 * run before startGame, which reads currentScene.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class LevelPack extends GameCanvas implements Runnable {
	/**
	 * Scene queued by setScene while another is active; run swaps it in after a frame, and a
	 * second call before the swap replaces the first.
	 */
	private Scene nextScene = null;
	public static Scene currentScene = null;
	public static LevelPack instance = null;

	private static Display display = null;
	private static Thread gameThread = null;
	public static boolean running = false;

	public static String[] langKeys = null;
	public static String[] langValues = null;
	public static String[] langTitles = null;
	public static String[] langExtras = null;
	/**
	 * Holds langCount + 1 byte positions from the header of /lang.dat; readText skips
	 * langOffsets[offset] bytes to reach one language's text.
	 */
	private static int[] langOffsets = null;

	/**
	 * Bits set by keyPressed and cleared by keyReleased. Low bits use the GameCanvas *_PRESSED
	 * values (UP 2, LEFT 4, RIGHT 32, DOWN 64, FIRE 256, GAME_A-C 512/1024/2048), soft keys use
	 * 0x2000-0x8000, and each digit, star and pound adds its own bit from 0x10000 up.
	 */
	public static int keyMask = 0;
	/**
	 * Clears bits 0x1F00 (FIRE and GAME_A to GAME_D) from the platform state, so only keyMask can
	 * report those.
	 */
	private static int keyFilter = 0xffffE0FF;

	private static long fpsWindowStart = 0;
	private static long lastFrameTime = 0;
	/**
	 * Counts drawn frames; run resets it once more than 1000 ms have passed since fpsWindowStart.
	 */
	private static int frameCount = 0;

	private boolean painting = false;
	private boolean firstPaint = true;
	/**
	 * Set by run just before repaint so the next paint draws the scene instead of only measuring.
	 */
	private boolean repaintPending = false;
	/**
	 * Cleared by every branch of paint; run spins until it is false.
	 */
	private boolean paintRequested = false;
	/**
	 * Set by system paints, showNotify and requestRefresh; makes run request a real draw after the
	 * next tick.
	 */
	private boolean refreshPending = false;

	private MIDlet midlet = null;

	public static int canvasWidth = 0;
	public static int canvasHeight = 0;
	/**
	 * Makes run call moveTo with the current size before the next tick.
	 */
	private static boolean sizeDirty = true;

	/**
	 * super(false) keeps key events flowing to keyPressed and keyReleased. The constructor also
	 * registers the static instance.
	 */
	public LevelPack() {
		super(false);
		instance = this;
		setFullScreenMode(true);
		new SoundPlayer();
		return;
	}

	/**
	 * Returns the largest width seen so far. Example: cached 176, platform reports 208, so the
	 * cache becomes 208 and is marked dirty; a later report of 160 still returns 208.
	 */
	public final int getWidth() {
		int val = super.getWidth();
		if (val > canvasWidth) {
			sizeDirty = true;
			canvasWidth = val;
		}
		return canvasWidth;
	}

	public final int getHeight() {
		int val = super.getHeight();
		if (val > canvasHeight) {
			sizeDirty = true;
			canvasHeight = val;
		}
		return canvasHeight;
	}

	/**
	 * Lays the scene out for the current size first. With no active scene it is installed and
	 * updated at once. Otherwise it is queued, so deactivate and update run on the game thread
	 * between ticks.
	 */
	public final void setScene(Scene scene) {
		int width = getWidth();
		int height = getHeight();
		scene.moveTo(width, height);
		if (LevelPack.currentScene == null) {
			LevelPack.currentScene = scene;
			scene.update();
			System.gc();
		} else {
			nextScene = scene;
		}
		return;
	}

	/**
	 * Starts the game thread only when none exists, so a second call just shows the canvas again.
	 */
	public final void startGame(MIDlet midlet) {
		this.midlet = midlet;
		LevelPack.display = Display.getDisplay(midlet);
		LevelPack.display.setCurrent(this);
		if (LevelPack.gameThread == null) {
			LevelPack.gameThread = new Thread(this);
			LevelPack.gameThread.start();
		}
		if (!LevelPack.currentScene.isFinished()) {
			repaint();
		}
		return;
	}

	/**
	 * Expects a signed byte count, count + 1 ints and one UTF header string. Pieces are taken four
	 * at a time as key, value, title and extra for each language. On IOException the arrays keep
	 * whatever was filled.
	 */
	public final void loadLanguages() {
		try {
			InputStream in = this.getClass().getResourceAsStream("/lang.dat");
			DataInputStream din = new DataInputStream(in);
			int langCount = din.readByte();
			LevelPack.langKeys = new String[langCount];
			LevelPack.langValues = new String[langCount];
			LevelPack.langTitles = new String[langCount];
			LevelPack.langExtras = new String[langCount];
			LevelPack.langOffsets = new int[langCount + 1];
			for (int idx = 0; idx < langCount + 1; idx++) {
				LevelPack.langOffsets[idx] = din.readInt();
			}
			// the header string holds four '}'-separated fields per language
			String blob = din.readUTF();
			din.close();
			int pos = 0;
			int nextPos = 0;
			Vector vec = new Vector();
			// The loop ends when indexOf returns -1. Example: "a}b}c" yields "a" and "b", then pos
			// = 4 points at the trailing "c".
			while (nextPos != -1) {
				nextPos = blob.indexOf('}', pos);
				if (nextPos >= 0) {
					vec.addElement(blob.substring(pos, nextPos));
					pos = nextPos + 1;
				}
			}
			// Text after the last '}' becomes a final piece; a trailing '}' adds no empty piece,
			// while "}}" does.
			if (pos != blob.length()) {
				vec.addElement(blob.substring(pos, blob.length()));
			}
			vec.size();
			for (int i = 0; i < vec.size(); i += 4) {
				LevelPack.langKeys[i / 4] = (String) vec.elementAt(i);
				LevelPack.langValues[i / 4] = (String) vec.elementAt(i + 1);
				LevelPack.langTitles[i / 4] = (String) vec.elementAt(i + 2);
				LevelPack.langExtras[i / 4] = (String) vec.elementAt(i + 3);
			}
		} catch (IOException e) {

		}
		System.gc();
	}

	/**
	 * Reopens the resource, reads one UTF string at the chosen language's offset and splits it on
	 * '}' like loadLanguages. Returns null if anything throws before the array is built, including
	 * a call before loadLanguages or an index out of range.
	 */
	public final String[] readText(int offset) {
		String[] splitStrings = null;
		try {
			new StringBuffer().append("BFManager.readText(").append(offset).append("), this language doesn't exist");
			InputStream iStream = this.getClass().getResourceAsStream("/lang.dat");
			DataInputStream dStream = new DataInputStream(iStream);
			// jump to the start of the requested language's text block
			StreamUtil.skipBytes(dStream, langOffsets[offset]);
			String loadedString = dStream.readUTF();
			dStream.close();
			int valueStartIndex = 0;
			int set = 0;
			Vector tempVector = new Vector();
			while (valueStartIndex != -1) {
				valueStartIndex = loadedString.indexOf('}', set);
				if (valueStartIndex >= 0) {
					tempVector.addElement(loadedString.substring(set, valueStartIndex));
					set = valueStartIndex + 1;
				}
			}
			if (set != loadedString.length()) {
				tempVector.addElement(loadedString.substring(set, loadedString.length()));
			}
			splitStrings = new String[tempVector.size()];
			tempVector.copyInto(splitStrings);
		} catch (Throwable e) {
			new StringBuffer().append("BFManager.readText(").append(offset).append(")");
		} finally {
			System.gc();
		}
		return splitStrings;
	}

	public final void run() {
		try {
			long currentTime = 0L;
			long deltaMs = 0L;
			long deltaNanos = 0L;
			long virtualDelta = 0L;
			long sleepTime = 0L;
			// Forces an initial moveTo before the first tick.
			LevelPack.sizeDirty = true;
			LevelPack.running = true;
			while (LevelPack.running) {
				try {
					currentTime = System.currentTimeMillis();
					// The first frame has lastFrameTime 0, so the delta is huge and is clamped to
					// 125 below. A frame 40 ms after the last gives 41.
					deltaMs = currentTime - LevelPack.lastFrameTime + 1L;
					deltaNanos = deltaMs;
					virtualDelta = deltaNanos;
					// clamp the step handed to the scene
					if (virtualDelta > 125L || virtualDelta < 0L) {
						virtualDelta = 125L;
					}
					LevelPack.lastFrameTime = currentTime;
					// Opens a new one-second counting window.
					if (currentTime - LevelPack.fpsWindowStart > 1000L) {
						LevelPack.frameCount = 0;
						LevelPack.fpsWindowStart = currentTime;
					}
					if (LevelPack.sizeDirty) {
						new StringBuffer().append("BFManager: Size Has Changed. New Width = ").append(this.getWidth()).append(" new Height = ").append(this.getHeight());
						currentScene.moveTo(this.getWidth(), this.getHeight());
						LevelPack.sizeDirty = false;
					}
					LevelPack.currentScene.tick(virtualDelta, deltaNanos);
					// A draw is requested only when the scene reports isFinished() or a refresh is
					// pending, and no swap is queued. serviceRepaints makes paint run now, and the
					// spin waits for it to clear paintRequested, or for running to drop.
					if ((LevelPack.currentScene.isFinished() || refreshPending) && LevelPack.this.nextScene == null) {
						refreshPending = false;
						LevelPack.this.repaintPending = true;
						LevelPack.this.paintRequested = true;
						LevelPack.this.repaint();
						LevelPack.this.serviceRepaints();
						// wait until paint() has consumed the request
						while ((LevelPack.this.paintRequested || LevelPack.this.painting) && LevelPack.running) {
							Thread.yield();
						}
					}
					if (LevelPack.this.nextScene != null) {
						// The outgoing scene is deactivated before the incoming one is updated and
						// swapped in. The continue skips the frame sleep so the new scene ticks at
						// once.
						LevelPack.currentScene.deactivate();
						LevelPack.this.nextScene.update();
						LevelPack.currentScene = LevelPack.this.nextScene;
						LevelPack.this.nextScene = null;
						System.gc();
						// This repaint is not waited for, unlike the one above.
						if (!LevelPack.currentScene.isFinished()) {
							LevelPack.this.repaintPending = true;
							LevelPack.this.repaint();
						}
						Thread.yield();
						continue;
					}
					// Sleeps off the rest of a 40 ms frame. Example: a 15 ms frame sleeps 25 ms,
					// and a frame of 40 ms or more only yields.
					deltaMs = System.currentTimeMillis() - currentTime;
					if (deltaMs < 40L) {
						sleepTime = 40L - deltaMs;
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
						}
					} else {
						Thread.yield();
					}
				} catch (Throwable e) {
					LevelPack.running = false;
				}
			}
			// Clears the static references and the thread slot, so a later startGame would start a
			// new thread, then tells the MIDlet to exit.
			LevelPack.this.nextScene = null;
			LevelPack.currentScene = null;
			LevelPack.instance = null;
			LevelPack.gameThread = null;
			System.gc();
			if (LevelPack.this.midlet != null) {
				LevelPack.this.midlet.notifyDestroyed();
				LevelPack.this.midlet = null;
			}
		} catch (Throwable err) {
		}
	}

	/**
	 * Three branches. A paint the loop did not request adopts the clip size and sets
	 * refreshPending. A requested paint draws the scene. A paint arriving while one is drawing, or
	 * after running stops, only releases the waiting loop.
	 */
	public final void paint(Graphics g) {
		if (!repaintPending) {
			paintRequested = false;
			// Refreshes the cached size from the platform before comparing it with the clip.
			getWidth();
			getHeight();
			int gHeight = g.getClipHeight();
			int gWidth = g.getClipWidth();
			if (gHeight != LevelPack.canvasHeight || gWidth != LevelPack.canvasWidth) {
				LevelPack.canvasHeight = gHeight;
				LevelPack.canvasWidth = gWidth;
				LevelPack.sizeDirty = true;
			}
			refreshPending = true;
		} else if (!painting && LevelPack.running) {
			painting = true;
			repaintPending = false;
			paintRequested = false;
			try {
				// Widens the clip to the whole canvas so the scene can draw everywhere.
				g.setClip(0, 0, LevelPack.canvasWidth, LevelPack.canvasHeight);
				// Until a scene has drawn once, the draw is guarded against a null scene.
				if (!firstPaint) {
					currentScene.draw(g);
				} else {
					this.getWidth();
					this.getHeight();
					if (LevelPack.currentScene != null) {
						LevelPack.currentScene.draw(g);
						firstPaint = false;
					}
				}
			} catch (Throwable err) {
				new StringBuffer().append("BFManager.paint(), ").append(currentScene != null ? currentScene.getClass().toString() : "actualCanvas == null");
			}
			LevelPack.frameCount++;
			painting = false;
		} else {
			paintRequested = false;
		}
	}

	public final void requestRefresh() {
		refreshPending = true;
	}

	/**
	 * Example: the platform reports FIRE 0x100 with keyMask 0, so the result is 0. After
	 * keyPressed(-5) it is 0x100.
	 */
	public final int getKeyStates() {
		int states = super.getKeyStates();
		states &= LevelPack.keyFilter;
		return states |= LevelPack.keyMask;
	}

	/**
	 * Keys other than the soft keys, select and -101 first go through getGameAction. A direction
	 * or FIRE is handled there, and the keyCode switch is skipped. Results 0 and GAME_A to GAME_D
	 * fall through to that switch.
	 */
	public final void keyPressed(int keyCode) {
		boolean keysHandled = true;
		new StringBuffer().append("BFManager.keyPressed, time: ").append(System.currentTimeMillis()).append(": ").append(keyCode).append("");
		try {
			// soft keys (-6, -7), select (-5) and -101 skip the game action mapping
			if (keyCode != -6 && keyCode != -7 && keyCode != -5 && keyCode != -101) {
				int gameKey = 0;
				try {
					gameKey = getGameAction(keyCode);
				} catch (IllegalArgumentException e) {

				}
				if (gameKey != 0 && gameKey != Canvas.GAME_A && gameKey != Canvas.GAME_B && gameKey != Canvas.GAME_C && gameKey != Canvas.GAME_D) {
					keysHandled = false;
					switch (gameKey) {
					case Canvas.UP:
						// 131074 = 0x20002: the UP bit plus the digit-2 bit, the same value the
						// keyCode switch would set.
						LevelPack.keyMask |= (keyCode == Canvas.KEY_NUM2 ? 131074 : 2);
						currentScene.pressAt(2, keyCode);
						break;
					case Canvas.LEFT:
						LevelPack.keyMask |= (keyCode == Canvas.KEY_NUM4 ? 524292 : 4);
						currentScene.pressAt(4, keyCode);
						break;
					case Canvas.RIGHT:
						LevelPack.keyMask |= (keyCode == Canvas.KEY_NUM6 ? 2097184 : 32);
						currentScene.pressAt(32, keyCode);
						break;
					case Canvas.DOWN:
						LevelPack.keyMask |= (keyCode == Canvas.KEY_NUM8 ? 8388672 : 64);
						currentScene.pressAt(64, keyCode);
						break;
					case Canvas.FIRE:
						LevelPack.keyMask |= (keyCode == Canvas.KEY_NUM5 ? 1048832 : 256);
						currentScene.pressAt(256, keyCode);
						break;
					default:
						break;
					}
				}
			}
			if (keysHandled) {
				switch (keyCode) {
				case -101:
					LevelPack.keyMask |= 0x8000;
					currentScene.pressAt(32768, keyCode);
					break;
				case -7:
					LevelPack.keyMask |= 0x4000;
					currentScene.pressAt(16384, keyCode);
					break;
				case -6:
					LevelPack.keyMask |= 0x2000;
					currentScene.pressAt(8192, keyCode);
					break;
				case -5:
					LevelPack.keyMask |= 0x100;
					currentScene.pressAt(256, keyCode);
					break;
				case Canvas.KEY_POUND:
					LevelPack.keyMask |= 0x4000800;
					currentScene.pressAt(2048, keyCode);
					break;
				case Canvas.KEY_STAR:
					LevelPack.keyMask |= 0x8000200;
					currentScene.pressAt(512, keyCode);
					break;
				case Canvas.KEY_NUM0:
					LevelPack.keyMask |= 0x2000400;
					currentScene.pressAt(1024, keyCode);
					break;
				// Diagonal digits set two direction bits: 0x10006 is UP | LEFT plus the digit-1
				// bit, and the scene gets 6.
				case Canvas.KEY_NUM1:
					LevelPack.keyMask |= 0x10006;
					currentScene.pressAt(6, keyCode);
					break;
				case Canvas.KEY_NUM2:
					LevelPack.keyMask |= 0x20002;
					currentScene.pressAt(2, keyCode);
					break;
				case Canvas.KEY_NUM3:
					LevelPack.keyMask |= 0x40022;
					currentScene.pressAt(34, keyCode);
					break;
				case Canvas.KEY_NUM4:
					LevelPack.keyMask |= 0x80004;
					currentScene.pressAt(4, keyCode);
					break;
				case Canvas.KEY_NUM5:
					LevelPack.keyMask |= 0x100100;
					currentScene.pressAt(256, keyCode);
					break;
				case Canvas.KEY_NUM6:
					LevelPack.keyMask |= 0x200020;
					currentScene.pressAt(32, keyCode);
					break;
				case Canvas.KEY_NUM7:
					LevelPack.keyMask |= 0x400044;
					currentScene.pressAt(68, keyCode);
					break;
				case Canvas.KEY_NUM8:
					LevelPack.keyMask |= 0x800040;
					currentScene.pressAt(64, keyCode);
					break;
				case Canvas.KEY_NUM9:
					LevelPack.keyMask |= 0x1000060;
					currentScene.pressAt(96, keyCode);
					break;
				// Unmapped keys reach the scene with 0 and change no bit.
				default:
					currentScene.pressAt(0, keyCode);
					return;
				}
			}
		} catch (Throwable err) {
			new StringBuffer().append("BFManager.keyPressed(").append(keyCode).append(")");
		}
	}

	/**
	 * Clears the bits keyPressed set for the same key but does not notify the scene. Releasing a
	 * diagonal clears both shared direction bits even if another held key also set them.
	 */
	public final void keyReleased(int keyCode) {
		boolean keysHandled = true;
		new StringBuffer().append("BFManager.keyReleased, time: ").append(System.currentTimeMillis()).append(": ").append(keyCode);
		try {
			if (keyCode != -6 && keyCode != -7 && keyCode != -5 && keyCode != -101) {
				int gameKey = 0;
				try {
					gameKey = getGameAction(keyCode);
				} catch (IllegalArgumentException e) {
				}
				if (gameKey != 0 && gameKey != Canvas.GAME_A && gameKey != Canvas.GAME_B && gameKey != Canvas.GAME_C && gameKey != Canvas.GAME_D) {
					keysHandled = false;
					switch (gameKey) {
					case Canvas.UP:
						// -131075 = ~0x20002.
						LevelPack.keyMask &= (keyCode == Canvas.KEY_NUM2 ? -131075 : -3);
						break;
					case Canvas.LEFT:
						LevelPack.keyMask &= (keyCode == Canvas.KEY_NUM4 ? -524293 : -5);
						break;
					case Canvas.RIGHT:
						LevelPack.keyMask &= (keyCode == Canvas.KEY_NUM6 ? -2097185 : -33);
						break;
					case Canvas.DOWN:
						LevelPack.keyMask &= (keyCode == Canvas.KEY_NUM8 ? -8388673 : -65);
						break;
					case Canvas.FIRE:
						LevelPack.keyMask &= (keyCode == Canvas.KEY_NUM5 ? -1048833 : -257);
						break;
					default:
						break;
					}
				}
			}
			if (keysHandled) {
				switch (keyCode) {
				case -101:
					LevelPack.keyMask &= ~0x8000;
					return;
				case -7:
					LevelPack.keyMask &= ~0x4000;
					break;
				case -6:
					LevelPack.keyMask &= ~0x2000;
					break;
				case -5:
					LevelPack.keyMask &= ~0x100;
					break;
				case Canvas.KEY_POUND:
					// 0xfbfff7ff = ~0x4000800, the bits set for pound.
					LevelPack.keyMask &= 0xfbfff7ff;
					break;
				case Canvas.KEY_STAR:
					LevelPack.keyMask &= 0xf7fffdff;
					break;
				case Canvas.KEY_NUM0:
					LevelPack.keyMask &= 0xfdfffbff;
					break;
				case Canvas.KEY_NUM1:
					LevelPack.keyMask &= ~0x10006;
					break;
				case Canvas.KEY_NUM2:
					LevelPack.keyMask &= ~0x20002;
					break;
				case Canvas.KEY_NUM3:
					LevelPack.keyMask &= ~0x40022;
					break;
				case Canvas.KEY_NUM4:
					LevelPack.keyMask &= ~0x80004;
					break;
				case Canvas.KEY_NUM5:
					LevelPack.keyMask &= ~0x100100;
					break;
				case Canvas.KEY_NUM6:
					LevelPack.keyMask &= ~0x200020;
					break;
				case Canvas.KEY_NUM7:
					LevelPack.keyMask &= ~0x400044;
					break;
				case Canvas.KEY_NUM8:
					LevelPack.keyMask &= ~0x800040;
					break;
				case Canvas.KEY_NUM9:
					LevelPack.keyMask &= 0xfeffff9f;
					break;
				default:
					return;
				}
			}
		} catch (Throwable err) {
			new StringBuffer().append("BFManager.keyReleased(").append(keyCode).append(")");
		}
	}

	/**
	 * Does not call super, so commands are never placed on the canvas; OK and CANCEL commands only
	 * have their label read.
	 */
	public final void addCommand(Command c) {
		if (c.getCommandType() == Command.OK) {
			c.getLabel();
		} else if (c.getCommandType() == Command.CANCEL) {
			c.getLabel();
		}
	}

	/**
	 * Also skips super, so nothing is removed from the canvas.
	 */
	public final void removeCommand(Command c) {
		if (c.getCommandType() == Command.OK) {
			return;
		} 
		c.getCommandType();
	}

	/**
	 * Drops any keys held while hidden, tells the scene to release and asks for a redraw.
	 */
	public final void showNotify() {
		LevelPack.keyMask = 0;
		if (currentScene != null) {
			currentScene.release();
			refreshPending = true;
		}
	}

	public final void hideNotify() {
		LevelPack.keyMask = 0;
		if (currentScene != null) {
			currentScene.dispose();
		}
	}

	/**
	 * Unlike getWidth and getHeight, this can also shrink the cached size.
	 */
	protected final void sizeChanged(int w, int h) {
		LevelPack.canvasWidth = w;
		LevelPack.canvasHeight = h;
		LevelPack.sizeDirty = true;
	}
}
