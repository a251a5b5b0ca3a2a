/*
 * Runs the game on a fixed-rate loop thread and leaves the game itself to a subclass through
 * abstract hooks. The canvas's key and show callbacks only add an int pair (kind, key code) to the
 * events queue. Each frame, step drains that queue through dispatch, then runs the splash until
 * updateSplash returns false, or else tick and applyScene, and then repaints and waits for the
 * paint. Lifecycle calls start the loop by setting running and starting a thread, and stop it by
 * clearing running, so the loop ends after its current frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.nokia.mid.ui.FullCanvas;

/**
 * The MIDlet the phone starts: it owns the full-screen canvas, the soft keys, the menu screens
 * and the score board, and runs the game loop that calls the game's hooks. Key presses and
 * canvas shows are queued and handled on the loop thread, so the game's state is only ever
 * touched by one thread.
 */
public abstract class GameMIDlet extends MIDlet implements ScoreFormatter, Runnable {
	/**
	 * Target length of one frame: run sleeps what is left of it, so a frame whose work took 20 ms
	 * sleeps 30 ms, and one that took 60 ms still sleeps 1 ms.
	 */
	private static final int FRAME_MS = 50;
	/**
	 * Event kinds, kept as the first element of each queued pair.
	 */
	private static final int KEY_PRESSED = 0;
	private static final int KEY_RELEASED = 1;
	private static final int SHOWN = 2;
	/**
	 * Key codes that dispatch sends to soft-key slots 0 and 1 instead of onKeyPressed, but only
	 * for presses.
	 */
	private static final int SOFT_LEFT = -6;
	private static final int SOFT_RIGHT = -7;

	protected int screenWidth;
	protected int screenHeight;
	protected SoundPlayer soundPlayer;
	protected SoftKeys softKeys;
	protected MenuFlow menuFlow;
	protected ScoreBoard scoreBoard;

	final GameCanvas canvas;
	private Display display;
	private final Vector events = new Vector();
	private boolean splashRunning = true;
	/**
	 * Volatile because lifecycle calls write it on another thread while the loop thread reads it.
	 */
	private volatile boolean running;
	/**
	 * Set once, in begin, so the now passed to the hooks keeps counting from the first start
	 * across pauses.
	 */
	private long startTime;

	protected GameMIDlet() {
		this.canvas = new GameCanvas();
		this.screenWidth = this.canvas.getWidth();
		this.screenHeight = this.canvas.getHeight();
		// Settings are read before the helpers are built; MenuFlow's constructor also registers
		// itself in Storage.
		Storage.loadSettings();
		this.soundPlayer = new SoundPlayer();
		this.softKeys = new SoftKeys();
		this.menuFlow = new MenuFlow(this);
		this.scoreBoard = new ScoreBoard(this);
	}

	protected abstract void clearResumeFlag();

	protected abstract void disableSound();

	protected abstract void onInterrupt();

	protected abstract void writeSave();

	protected abstract void resetPreviousState();

	protected abstract void onLoaded();

	protected abstract boolean updateSplash(int elapsed, int now);

	protected abstract void drawSplash(Graphics graphics);

	protected abstract void refreshSound();

	public abstract void onShow();

	public abstract void tick(int elapsed, int now);

	public abstract void applyScene();

	public abstract void drawScreen(Graphics graphics, boolean full);

	public abstract void onKeyPressed(int code, int gameAction);

	public abstract void onKeyReleased(int code, int gameAction);

	public abstract void handleCommand(Command command);

	protected void startApp() {
		// The display is null only before the first start, so begin runs once and later restarts
		// only call refreshSound; a new loop thread is started on every call.
		if (this.display == null) {
			begin();
		} else {
			refreshSound();
		}
		this.running = true;
		new Thread(this).start();
	}

	protected void pauseApp() {
		this.running = false;
		onInterrupt();
		disableSound();
	}

	protected void destroyApp(boolean unconditional) {
		this.running = false;
		writeSave();
		this.soundPlayer.stopAll();
	}

	/**
	 * The first start: the canvas becomes current and the splash begins.
	 */
	final void begin() {
		this.display = Display.getDisplay(this);
		this.startTime = System.currentTimeMillis();
		clearResumeFlag();
		this.display.setCurrent(this.canvas);
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (this.running) {
			long now = System.currentTimeMillis();
			step((int) (now - last), (int) (now - this.startTime));
			last = now;
			// Sleep time is the frame period minus the time this frame took, measured from the
			// frame's start.
			long wait = FRAME_MS - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}

	/**
	 * One frame of the loop: queued events, then the splash or the game, then a repaint.
	 */
	final void step(int elapsed, int now) {
		// Pairs are taken from the front, in the order the canvas added them, and the queue is
		// emptied before the game advances.
		while (!this.events.isEmpty()) {
			int[] event = (int[]) this.events.elementAt(0);
			this.events.removeElementAt(0);
			dispatch(event[0], event[1]);
		}
		if (this.splashRunning) {
			if (!updateSplash(elapsed, now)) {
				this.splashRunning = false;
				onLoaded();
				this.menuFlow.showScreen(2);
			}
		} else if (this.display.getCurrent() == this.canvas) {
			tick(elapsed, now);
			applyScene();
		}
		repaintNow();
	}

	private void dispatch(int kind, int code) {
		if (kind == SHOWN) {
			onShow();
		} else if (kind == KEY_RELEASED) {
			onKeyReleased(code, gameAction(code));
		} else if (code == SOFT_LEFT || code == SOFT_RIGHT) {
			Command command = this.softKeys.commandAt(code == SOFT_LEFT ? 0 : 1);
			if (command != null) {
				handleCommand(command);
			}
		} else {
			onKeyPressed(code, gameAction(code));
		}
	}

	private int gameAction(int code) {
		// getGameAction throws IllegalArgumentException for a code that is not a valid key code;
		// such keys get game action 0.
		try {
			return this.canvas.getGameAction(code);
		} catch (IllegalArgumentException ex) {
			return 0;
		}
	}

	public final void requestRepaint() {
		this.canvas.repaint();
	}

	public final void repaintNow() {
		// serviceRepaints blocks until the queued paint has run, unlike requestRepaint, which only
		// queues it.
		this.canvas.repaint();
		this.canvas.serviceRepaints();
	}

	/**
	 * A menu screen takes the display.
	 */
	final void show(Displayable screen) {
		// resetPreviousState runs before the screen changes hands.
		resetPreviousState();
		this.display.setCurrent(screen);
	}

	final void showCanvas() {
		this.display.setCurrent(this.canvas);
	}

	final void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * Its callbacks run on the display's thread, so they only queue events for the loop; paint
	 * draws the soft keys last, over the splash or the game.
	 */
	final class GameCanvas extends FullCanvas {
		protected void paint(Graphics graphics) {
			if (GameMIDlet.this.splashRunning) {
				drawSplash(graphics);
			} else {
				drawScreen(graphics, true);
			}
			GameMIDlet.this.softKeys.paint(graphics, GameMIDlet.this.screenWidth, GameMIDlet.this.screenHeight);
		}

		protected void keyPressed(int code) {
			GameMIDlet.this.events.addElement(new int[] {KEY_PRESSED, code});
		}

		protected void keyReleased(int code) {
			GameMIDlet.this.events.addElement(new int[] {KEY_RELEASED, code});
		}

		protected void showNotify() {
			GameMIDlet.this.events.addElement(new int[] {SHOWN, 0});
		}
	}
}
