import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts MicroEmulator's headless device once, and runs the game the way its loop does: frame by
 * frame through GameMIDlet.step, 50 ms apart.
 */
final class GameHarness {
	private static boolean emulatorStarted;

	final StreetSoccerII game;
	int now;

	GameHarness() {
		if (!emulatorStarted) {
			Headless.main(new String[0]);
			emulatorStarted = true;
		}
		game = new StreetSoccerII();
		game.begin();
		settle();
	}

	/**
	 * Waits until the display has handled what was asked of it (screen changes, repaints).
	 */
	void settle() {
		final Object done = new Object();
		final boolean[] ran = new boolean[1];
		synchronized (done) {
			Display.getDisplay(game).callSerially(new Runnable() {
				public void run() {
					synchronized (done) {
						ran[0] = true;
						done.notifyAll();
					}
				}
			});
			try {
				while (!ran[0]) {
					done.wait(5000);
				}
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	void frames(int count) {
		for (int index = 0; index < count; ++index) {
			now += 50;
			game.step(50, now);
			settle();
		}
	}

	Displayable current() {
		return Display.getDisplay(game).getCurrent();
	}
}
