/*
 * Runs the MIDlet the way the phone starts it and checks the splash, the main menu, soft-key
 * commands and key input. Most tests use started() to get past the splash; the splash tests build
 * the harness alone.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/**
 * The MIDlet as the phone starts it: splash, main menu, soft keys and keys.
 */
public class StartTest {
	@Test
	public void splashEndsInTheMainMenu() {
		GameHarness harness = new GameHarness(true);
		assertSame(harness.game.canvas, harness.current());
		// The splash must last more than 100 frames and end within 150.
		harness.frames(100);
		assertFalse(harness.menuShows(1));
		harness.frames(50);
		assertTrue(harness.menuShows(1));
		assertFalse("no match to continue yet", harness.menuShows(0));
	}

	@Test
	public void keysSkipTheSplashScreens() {
		GameHarness harness = new GameHarness(true);
		harness.frames(2);
		// Two fire taps are needed to skip all the splash screens.
		harness.tap(GameHarness.KEY_FIRE);
		harness.tap(GameHarness.KEY_FIRE);
		harness.frames(2);
		assertTrue(harness.menuShows(1));
	}

	@Test
	public void softKeyGivesItsCommandToTheGame() {
		GameHarness harness = new GameHarness(true).started();
		harness.choose(1);
		Command left = harness.game.softKeys.commandAt(0);
		Command right = harness.game.softKeys.commandAt(1);
		assertEquals(Resources.getText(4), left.getLabel());
		assertEquals(Resources.getText(7), right.getLabel());
		// The right soft key's Menu command leaves the mode screen for the main menu.
		harness.press(GameHarness.SOFT_RIGHT);
		harness.frames(2);
		assertTrue(harness.menuShows(1));
	}

	@Test
	public void keyInAMatchReachesTheMatchEngine() {
		GameHarness harness = new GameHarness(true).started();
		harness.playMatch(1);
		Player player = harness.engine().teamA[harness.engine().activePlayerIndex];
		// A press changes the active player's target heading at once, before any frame runs; the
		// release leaves no key held.
		harness.press(GameHarness.KEY_LEFT);
		assertEquals(1800, player.targetHeading);
		harness.release(GameHarness.KEY_LEFT);
	}

	@Test
	public void pausedMatchIsOfferedAgainFromTheMainMenu() {
		GameHarness harness = new GameHarness(true).started();
		harness.playMatch(1);
		// pauseApp during a match must leave item 0 offered on the main menu.
		harness.game.pauseApp();
		harness.frames(2);
		assertTrue(harness.menuShows(0));
	}
}
