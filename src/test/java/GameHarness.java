import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Runs the game on MicroEmulator's headless device the way its loop does: frame by frame through
 * GameMIDlet.step, 50 ms apart, with the game's random numbers seeded. Each harness is a fresh
 * start of the program, as if the phone had started it anew; `fresh` also empties the phone's
 * record stores.
 */
final class GameHarness {
	/**
	 * Key codes of the digit keys 2, 4, 5, 6 and 8, which are their character codes.
	 */
	static final int KEY_UP = 50;
	static final int KEY_LEFT = 52;
	static final int KEY_FIRE = 53;
	static final int KEY_RIGHT = 54;
	static final int KEY_DOWN = 56;
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;

	private static boolean emulatorStarted;

	final StreetSoccerII game;
	int now;

	GameHarness(boolean fresh) {
		// The emulator starts once per JVM, and every later harness reuses it.
		if (!emulatorStarted) {
			Headless.main(new String[0]);
			emulatorStarted = true;
		}
		if (fresh) {
			// deleteRecordStore throws when a store does not exist yet, so each store is deleted
			// on its own.
			String[] stores = {"ssiisav", "settings", "scores"};
			for (int index = 0; index < stores.length; ++index) {
				try {
					RecordStore.deleteRecordStore(stores[index]);
				} catch (Exception ex) {
					// not there yet
				}
			}
		}
		// Statics are cleared before the game is built, and "random" is seeded only after the
		// reset, which would set it back to null.
		resetStatics(StreetSoccerII.class);
		resetStatics(MatchEngine.class);
		resetStatics(Storage.class);
		set(null, StreetSoccerII.class, "random", new Random(7));
		game = new StreetSoccerII();
		game.begin();
		settle();
	}

	/** The state a new program run starts with: every static field of `type` at its default. */
	private static void resetStatics(Class type) {
		Field[] fields = type.getDeclaredFields();
		for (int index = 0; index < fields.length; ++index) {
			Field field = fields[index];
			int modifiers = field.getModifiers();
			// Final statics are constants and keep their values.
			if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
				continue;
			}
			try {
				field.setAccessible(true);
				Object value = field.get(null);
				// Tested on the value, so an int[] field holding null becomes null. A filled one
				// keeps its length but is zeroed.
				if (value instanceof int[]) {
					field.set(null, new int[((int[]) value).length]);
				} else if (field.getType() == int.class) {
					field.setInt(null, 0);
				} else if (field.getType() == boolean.class) {
					field.setBoolean(null, false);
				} else if (!field.getType().isPrimitive()) {
					field.set(null, null);
				}
			} catch (IllegalAccessException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	static Object get(Object target, Class type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	static void set(Object target, Class type, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/** A private field of the game. */
	Object field(String name) {
		return get(game, StreetSoccerII.class, name);
	}

	int gameState() {
		return ((Integer) field("gameState")).intValue();
	}

	int[] stageProgress() {
		return (int[]) field("stageProgress");
	}

	/** Waits until the display has handled what was asked of it (screen changes, repaints). */
	void settle() {
		// callSerially runs after the display's pending work, so once it has run the display has
		// caught up. After 10 s the wait gives up without failing.
		final boolean[] ran = new boolean[1];
		synchronized (ran) {
			Display.getDisplay(game).callSerially(new Runnable() {
				public void run() {
					synchronized (ran) {
						ran[0] = true;
						ran.notifyAll();
					}
				}
			});
			try {
				long until = System.currentTimeMillis() + 10000;
				while (!ran[0] && System.currentTimeMillis() < until) {
					// wait releases ran's lock so that run can take it. The loop also covers
					// spurious wakeups.
					ran.wait(1000);
				}
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	void frames(int count) {
		for (int index = 0; index < count; ++index) {
			// now is the simulated clock in ms, 50 per frame.
			now += 50;
			game.step(50, now);
			settle();
		}
	}

	void press(int code) {
		game.canvas.keyPressed(code);
		frames(1);
	}

	void release(int code) {
		game.canvas.keyReleased(code);
		frames(1);
	}

	void tap(int code) {
		press(code);
		release(code);
	}

	/** Waits out the dialogs' hold time, then confirms with 5. */
	void confirm() {
		// 14 frames is 700 ms.
		frames(14);
		tap(KEY_FIRE);
	}

	Displayable current() {
		return Display.getDisplay(game).getCurrent();
	}

	/** Passes the splash screens. */
	GameHarness started() {
		// 150 frames is 7.5 s. StartTest shows that the menu appears after 100 frames and by 150.
		frames(150);
		return this;
	}

	/** Picks the menu item that reads text `textId` in the menu list on the display. */
	void choose(int textId) {
		List list = (List) current();
		for (int index = 0; index < list.size(); ++index) {
			if (list.getString(index).equals(Resources.getText(textId))) {
				list.setSelectedIndex(index, true);
				// Goes through the menu's listener as a selection on the phone does.
				game.menuFlow.commandAction(List.SELECT_COMMAND, list);
				settle();
				frames(2);
				return;
			}
		}
		throw new AssertionError("no menu item " + Resources.getText(textId));
	}

	boolean menuShows(int textId) {
		if (!(current() instanceof List)) {
			return false;
		}
		List list = (List) current();
		for (int index = 0; index < list.size(); ++index) {
			if (list.getString(index).equals(Resources.getText(textId))) {
				return true;
			}
		}
		return false;
	}

	boolean inLivePlay() {
		return gameState() == 2 && StreetSoccerII.matchPhase == 1;
	}

	/** From the main menu: New game, `mode` (0 career, 1 quick match), through to kick-off. */
	void playMatch(int mode) {
		choose(1);
		for (int index = 0; index < mode; ++index) {
			tap(KEY_DOWN);
		}
		// Up to 20 confirms of 15 frames each, stopping as soon as play is live.
		for (int tries = 0; tries < 20 && !inLivePlay(); ++tries) {
			confirm();
		}
		if (!inLivePlay()) {
			throw new AssertionError("the match did not start");
		}
	}

	MatchEngine engine() {
		return game.matchEngine;
	}
}
