/*
 * Checks that career progress, the sound setting, high scores and the progress reset outlast a
 * restart. Each test acts through a GameHarness built with true, then builds a second harness with
 * false and expects it to read back what the first one saved. The game's state is read through
 * harness helpers and static fields of StreetSoccerII, MatchEngine and Storage.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * Menus, saved progress, settings and high scores, across restarts of the program.
 */
public class ProgressTest {
	/**
	 * Pushes the private match clock to 90001 ms, one past 90000, through reflection, then runs
	 * four frames so the game can notice that time has run out.
	 */
	private static void endRegularTime(GameHarness harness) {
		GameHarness.set(harness.game, StreetSoccerII.class, "matchClockMs", Integer.valueOf(90001));
		harness.frames(4);
	}

	@Test
	public void wonCareerStageIsStillWonAfterRestart() {
		GameHarness harness = new GameHarness(true).started();
		harness.playMatch(0);
		// Forces the score through the static goal counter, so the result does not depend on
		// simulated play.
		MatchEngine.goalCount[0] = 1;
		endRegularTime(harness);
		assertEquals(7, StreetSoccerII.currentAction);
		harness.confirm();
		harness.confirm();
		assertTrue("extra time kicks off", harness.inLivePlay());
		// The same clock trick ends extra time and must bring a different action, 9, whose confirm
		// records the stage.
		endRegularTime(harness);
		assertEquals(9, StreetSoccerII.currentAction);
		harness.confirm();
		assertEquals(1, harness.gameState());
		// Index 0 has moved from 1 to 2 and index 1 now holds 1; these are checked in memory
		// before the restart tests persistence.
		assertEquals(2, harness.stageProgress()[0]);
		assertEquals(1, harness.stageProgress()[1]);

		GameHarness restarted = new GameHarness(false).started();
		assertEquals(2, restarted.stageProgress()[0]);
		assertEquals(1, restarted.stageProgress()[1]);
		// Index 2 is checked to stay 0, so the win affects only the first two entries.
		assertEquals(0, restarted.stageProgress()[2]);
	}

	@Test
	public void soundSettingSurvivesRestart() {
		GameHarness harness = new GameHarness(true).started();
		// Choosing 12 must replace that entry with 13 and store 1 as setting 3 at once, not only
		// on exit.
		harness.choose(8);
		assertTrue(harness.menuShows(12));
		harness.choose(12);
		assertTrue(harness.menuShows(13));
		assertEquals(1, Storage.getSetting(3));

		GameHarness restarted = new GameHarness(false).started();
		assertEquals(1, Storage.getSetting(3));
		restarted.choose(8);
		// The restarted menu shows 13 again, so its label follows the stored setting.
		assertTrue(restarted.menuShows(13));
	}

	@Test
	public void scoreBoardKeepsTheBestScoresInOrder() {
		GameHarness harness = new GameHarness(true).started();
		ScoreBoard board = harness.game.scoreBoard;
		int[] scores = {300, 500, 400, 200, 100};
		for (int index = 0; index < scores.length; ++index) {
			// Five unsorted scores each return 1, meaning accepted, which fills the board.
			assertEquals(1, board.submitScore(0, new int[] {scores[index]}, ""));
		}
		// Trace: the board holds 500, 400, 300, 200, 100; a tie with the lowest returns 0, while
		// 450 returns 1 and pushes 100 out, giving the five rows checked below.
		assertEquals(0, board.submitScore(0, new int[] {100}, ""));
		assertEquals(1, board.submitScore(0, new int[] {450}, ""));

		harness.choose(2);
		Form form = (Form) harness.current();
		assertEquals(Resources.getText(2), form.getTitle());
		String[] rows = {"1. 500", "2. 450", "3. 400", "4. 300", "5. 200"};
		// The form has one item more than the rows, and the rows start at item 1.
		assertEquals(rows.length + 1, form.size());
		for (int index = 0; index < rows.length; ++index) {
			assertEquals(rows[index], ((StringItem) form.get(index + 1)).getText().trim());
		}
		// Its back command returns to the main menu.
		harness.game.scoreBoard.commandAction(null, form);
		harness.settle();
		assertTrue(harness.menuShows(1));
	}

	@Test
	public void continueResumesTheMatchAndNewGameOpensTheModeScreen() {
		GameHarness harness = new GameHarness(true).started();
		// The right soft key during a match must lead to a menu offering item 0; choosing it
		// returns to the canvas in live play.
		harness.playMatch(1);
		harness.press(GameHarness.SOFT_RIGHT);
		harness.frames(2);
		assertTrue(harness.menuShows(0));
		harness.choose(0);
		assertSame(harness.game.canvas, harness.current());
		assertTrue(harness.inLivePlay());

		harness.press(GameHarness.SOFT_RIGHT);
		harness.frames(2);
		// Choosing 1 instead starts a new game: state 1, screen state 0, and text 4 on the left
		// soft key.
		harness.choose(1);
		assertEquals(1, harness.gameState());
		assertEquals(0, ((Integer) harness.field("screenState")).intValue());
		assertEquals(Resources.getText(4), harness.game.softKeys.commandAt(0).getLabel());
	}

	@Test
	public void resetProgressErasesTheCareer() {
		GameHarness harness = new GameHarness(true).started();
		// stageProgress returns the live array, so these writes change the game itself, and
		// writeSave stores them, so the reset below must erase a saved record as well as memory.
		int[] progress = harness.stageProgress();
		progress[0] = 2;
		progress[1] = 2;
		progress[2] = 1;
		harness.game.writeSave();
		harness.choose(8);
		harness.choose(14);
		harness.frames(2);
		assertTrue("back on the options screen", harness.menuShows(14));
		// A fresh career reads 1 at index 0 and 0 elsewhere, both now and after the restart.
		assertEquals(1, harness.stageProgress()[0]);
		assertEquals(0, harness.stageProgress()[1]);

		GameHarness restarted = new GameHarness(false).started();
		assertEquals(1, restarted.stageProgress()[0]);
		assertEquals(0, restarted.stageProgress()[1]);
		assertEquals(0, restarted.stageProgress()[2]);
	}

	@Test
	public void missingRecordReadsAsNone() {
		new GameHarness(true);
		// A record that was never written must come back as null rather than throwing.
		assertNull(Storage.openInput("ssiisav"));
	}
}
