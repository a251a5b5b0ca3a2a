/*
 * Checks the match through the real game loop: each test starts a GameHarness, sets MatchEngine,
 * Player or Ball fields directly, advances 50 ms frames or calls one method, and asserts on the
 * game's static phase and action codes or on engine fields. Several tests also build Player or
 * Ball alone on a pitch of fixed size.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The match as StreetSoccerII drives MatchEngine: goals, bonuses, tackles and duels.
 */
public class MatchTest {
	private static GameHarness liveMatch() {
		// Fresh record stores, so no saved match or setting affects the start; mode 1 is the quick
		// match, and playMatch returns in live play.
		GameHarness harness = new GameHarness(true).started();
		harness.playMatch(1);
		return harness;
	}

	/** A tackle by team A's player 1 on team B's player 2, who has little stamina left. */
	private static void tackleWeakOpponent(GameHarness harness, int playTime) {
		MatchEngine engine = harness.engine();
		// The play time decides the outcome: 12001 gives a duel, 0 only a fall and lost stamina,
		// as the tests below expect.
		GameHarness.set(engine, MatchEngine.class, "matchTime", Integer.valueOf(playTime));
		engine.teamA[1].kickTimer = 400;
		// Team B's player 2 is put on the exact spot of team A's player 1 so the two touch; four
		// frames let the engine act on it.
		engine.teamB[2].posX = engine.teamA[1].posX;
		engine.teamB[2].posY = engine.teamA[1].posY;
		engine.teamB[2].stamina = 100;
		harness.frames(4);
	}

	private static GameHarness duel() {
		GameHarness harness = liveMatch();
		tackleWeakOpponent(harness, 12001);
		// Confirm dismisses the duel's message, after which the duel is live in phase 2.
		harness.confirm();
		assertEquals(2, StreetSoccerII.matchPhase);
		// The computer's duellist is stunned, so only the keys act.
		harness.engine().stunTimer[1] = 100000;
		return harness;
	}

	@Test
	public void goalInLivePlayIsCountedAndCelebrated() {
		GameHarness harness = liveMatch();
		MatchEngine engine = harness.engine();
		// Team B's player 0 is moved aside to x 0 before the ball, in mid-width at y 100, is
		// kicked.
		engine.teamB[0].posX = 0;
		engine.ball.posX = engine.fieldWidth / 2;
		engine.ball.posY = 100;
		engine.ball.kick(900, 2000);
		harness.frames(4);
		assertEquals(1, MatchEngine.goalCount[0]);
		assertEquals(0, MatchEngine.goalCount[1]);
		assertEquals(8, StreetSoccerII.currentAction);
		assertEquals(4, StreetSoccerII.matchPhase);
		// The celebration ends by itself after four seconds with a new kick-off.
		harness.frames(120);
		assertEquals(5, StreetSoccerII.currentAction);
		assertEquals(0, StreetSoccerII.matchPhase);
	}

	@Test
	public void bonusPickedUpSetsItsTimerAndScore() {
		GameHarness harness = liveMatch();
		MatchEngine engine = harness.engine();
		Player player = engine.teamA[1];
		int score = engine.score;
		// Bonus type 2 is placed on the player's own spot with a long timer, so it is taken within
		// two frames: the slot empties to -1, a sprint starts and the score rises by 75.
		engine.bonusType[0] = 2;
		engine.bonusX[0] = player.posX;
		engine.bonusY[0] = player.posY;
		engine.bonusTimer[0] = 10000;
		harness.frames(2);
		assertEquals(-1, engine.bonusType[0]);
		assertTrue(player.sprintTimer > 0);
		assertEquals(score + 75, engine.score);
	}

	@Test
	public void tackleOnWeakOpponentStartsADuel() {
		GameHarness harness = liveMatch();
		tackleWeakOpponent(harness, 12001);
		assertEquals(1, StreetSoccerII.currentAction);
		assertEquals(0, StreetSoccerII.matchPhase);
		assertEquals(1, harness.engine().activePlayer[0]);
		assertEquals(2, harness.engine().activePlayer[1]);
		assertEquals(100, harness.engine().stamina[1]);
		harness.confirm();
		assertEquals(2, StreetSoccerII.matchPhase);
	}

	@Test
	public void tackleInTheFirstTwelveSecondsOnlyCostsStamina() {
		GameHarness harness = liveMatch();
		// Same contact at play time 0: play stays live, the opponent falls and his stamina drops
		// from 100 to 50.
		tackleWeakOpponent(harness, 0);
		assertEquals(1, StreetSoccerII.matchPhase);
		assertTrue(harness.engine().teamB[2].fallTimer > 0);
		assertEquals(50, harness.engine().teamB[2].stamina);
	}

	@Test
	public void duelKeysChargeStrikeGuardAndSpecial() {
		GameHarness harness = duel();
		MatchEngine engine = harness.engine();
		// The opponent gets enough stamina that a strike does not end the duel; holding 5 sets
		// state 1, release gives 3 and a hit, and the state returns to 0 by frame 14.
		engine.stamina[1] = 1000;
		harness.press(GameHarness.KEY_FIRE);
		assertEquals(1, engine.teamState[0]);
		harness.frames(10);
		assertTrue(engine.stateTimer[0] > 0);
		harness.release(GameHarness.KEY_FIRE);
		assertEquals(3, engine.teamState[0]);
		int stamina = engine.stamina[1];
		harness.frames(4);
		assertTrue(engine.stamina[1] < stamina);
		harness.frames(10);
		assertEquals(0, engine.teamState[0]);

		// Key 4 gives state 2 and, on release, a completed pass; key 6 gives state 4 and, six
		// frames later, a heavy hit.
		harness.press(GameHarness.KEY_LEFT);
		assertEquals(2, engine.teamState[0]);
		harness.release(GameHarness.KEY_LEFT);
		assertTrue(engine.passDone[0]);
		harness.frames(4);

		harness.press(GameHarness.KEY_RIGHT);
		assertEquals(4, engine.teamState[0]);
		harness.release(GameHarness.KEY_RIGHT);
		harness.frames(6);
		assertTrue("the special strike lands at 400", engine.heavyHit[0]);
	}

	@Test
	public void knockedOutDuellistIsCarriedOff() {
		GameHarness harness = duel();
		MatchEngine engine = harness.engine();
		// Stamina 1 means one strike ends the duel; 70 frames are 3.5 s, after which the loser
		// stands 500 below the pitch and a penalty is won.
		engine.stamina[1] = 1;
		harness.press(GameHarness.KEY_FIRE);
		harness.release(GameHarness.KEY_FIRE);
		harness.frames(70);
		Player loser = engine.teamB[engine.activePlayer[1]];
		assertEquals(3, StreetSoccerII.currentAction);
		assertTrue(loser.stamina < 1);
		assertEquals(engine.fieldHeight + 500, loser.posY);
		assertTrue(StreetSoccerII.penaltyWon);
	}

	@Test
	public void duelKnockoutRules() {
		// Both out in the same step: team A's duellist keeps 1, so theirs is carried off.
		GameHarness harness = duel();
		harness.engine().stamina[0] = 0;
		harness.engine().stamina[1] = 0;
		harness.frames(70);
		assertEquals(3, StreetSoccerII.currentAction);
		assertEquals(1, harness.engine().teamA[harness.engine().activePlayer[0]].stamina);

		// Team A's duellist out: ours is carried off, event 2.
		harness = duel();
		MatchEngine engine = harness.engine();
		engine.stamina[0] = 0;
		harness.frames(70);
		assertEquals(2, StreetSoccerII.currentAction);
		assertEquals(engine.fieldHeight + 500, engine.teamA[engine.activePlayer[0]].posY);
		assertFalse(StreetSoccerII.penaltyWon);
	}

	@Test
	public void duelPastTwentySecondsEndsAndPlayGoesOn() {
		GameHarness harness = duel();
		// Four frames add 200 ms, taking the duel time from 19990 past 20000.
		harness.engine().duelTime = 19990;
		harness.frames(4);
		assertEquals(4, StreetSoccerII.currentAction);
		assertEquals(0, StreetSoccerII.matchPhase);
		harness.confirm();
		harness.frames(2);
		assertEquals(5, StreetSoccerII.currentAction);
	}

	@Test
	public void cameraEasesOncePerFiftyMillisecondsOfShortSteps() {
		MatchEngine engine = liveMatch().engine();
		// The camera starts 2000 above the ball's y; two 30 ms steps add up to 60 ms, enough for
		// one easing step.
		int cameraY = engine.ball.posY - 2000;
		engine.cameraY = cameraY;
		engine.updateCamera(30);
		engine.updateCamera(30);
		assertTrue(engine.cameraY > cameraY);
	}

	/** A player of the standard 6000 x 8000 pitch at (posX, posY), once the game has started. */
	private static Player onPitch(boolean mirrored, int role, int posX, int posY) {
		// A started harness sets up the game's statics first; the pitch size is then forced on
		// Player's static fields, which every player shares.
		new GameHarness(false).started();
		Player.fieldWidth = 6000;
		Player.fieldHeight = 8000;
		Player player = new Player(mirrored, 1, 60, 1, role);
		player.posX = posX;
		player.posY = posY;
		return player;
	}

	@Test
	public void keeperRecoversTwoSecondsAfterADive() {
		Player keeper = onPitch(false, 0, 3000, 400);
		// With 990 ms of dive done, one 50 ms step ends it; at loop time t the keeper has advanced
		// t + 50 ms since then, so a dive is expected only at t = 1950, two full seconds.
		keeper.state = 5;
		keeper.actionTimer = 990;
		keeper.advance(50);
		assertEquals(0, keeper.state);
		for (int time = 0; time < 2000; time += 50) {
			// The position is reset each step so the same shot is judged every time.
			keeper.posX = 3000;
			keeper.posY = 400;
			// a fast shot at the goal, crossing the keeper's line to his right
			keeper.decideMove(50, 3500, 800, 500, 900, 0, true, 0, 0, 0);
			assertEquals("dived " + time + " ms after the last dive", time >= 1950, keeper.state >= 5);
			keeper.advance(50);
		}
	}

	@Test
	public void mirroredPlayersReadThePitchFromTheirOwnGoal() {
		// A keeper level with the opponent carrying the ball beside him rushes straight at him.
		Player keeper = onPitch(true, 0, 3000, 7600);
		// The keeper stands at y 7600 near the far end of the 8000 pitch, level with the carrier
		// at x 2000; he is expected in state 6 with heading 1800.
		keeper.decideMove(50, 2000, 7600, 0, 0, 0, false, 5, 0, 0);
		assertEquals(6, keeper.state);
		assertEquals(1800, keeper.heading);

		// A defender level with the carrier but far to the side heads back between him and the
		// goal behind them.
		Player defender = onPitch(true, 1, 1000, 6000);
		for (int index = 0; index < 2; ++index) {
			// Two 300 ms decisions are given before the target heading is checked against 3150.
			defender.decideMove(300, 3000, 6000, 0, 0, 0, false, 5, 0, 0);
		}
		assertEquals(3150, defender.targetHeading);

		// A player already at the loose ball keeps his heading.
		Player chaser = onPitch(true, 1, 3000, 6000);
		chaser.targetHeading = 450;
		for (int index = 0; index < 3; ++index) {
			// The chaser stands on the ball's spot with the ball loose; three decisions leave his
			// target heading at 450.
			chaser.decideMove(300, 3000, 6000, 0, 0, 0, true, 5, 0, 0);
			assertEquals(450, chaser.targetHeading);
		}
	}

	@Test
	public void ballHeightGivesItsFrame() {
		Ball ball = new Ball(6000, 8000);
		assertEquals(0, ball.getBounceLevel());
		// Heights 0, 100 and 150 give bounce levels 0, 1 and 2.
		ball.height = 100;
		assertEquals(1, ball.getBounceLevel());
		ball.height = 150;
		assertEquals(2, ball.getBounceLevel());
	}

	@Test
	public void deadBallHeldOnItsOwnGoalLineIsNoGoal() {
		// The goal counts are static and earlier tests may have raised them, so they are cleared
		// first.
		MatchEngine.goalCount[0] = 0;
		MatchEngine.goalCount[1] = 0;
		Ball ball = new Ball(6000, 8000);
		ball.posY = 8000;
		// At y 8000, the pitch's far edge, an owned ball that is not in play counts nothing; once
		// inPlay is set, the same call counts a goal for index 1 and sets next action 8.
		ball.setOwner(1);
		ball.bounceOffWalls();
		assertEquals(0, MatchEngine.goalCount[1]);
		ball.inPlay = true;
		ball.bounceOffWalls();
		assertEquals(1, MatchEngine.goalCount[1]);
		assertEquals(8, StreetSoccerII.nextMatchAction);
	}
}
