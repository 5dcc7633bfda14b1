/*
 * Exercises the race flow through the static Screen engine: menus picked by item and the 5 key,
 * the world and level lists, Stage physics on a built Track, the end-of-race rating and unlock,
 * pause actions, and turns among several players. The static helpers are shared with MapTest. boot
 * resets Board to one open level with no record stores, go and ticks advance screens, and race
 * starts the chosen level directly. Assertions read Board, Game and Stage fields; paint runs only
 * to cover drawing.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** New game, worlds and levels, the race and its ends, pause and players, through the engine. */
public class RaceTest
{
	/**
	 * Set by every boot; race sends command 15 through it.
	 */
	static GameScreen screens;

	@Before
	public void before() throws Exception
	{
		boot();
	}

	// a fresh start with world 0 open to level 0 and no records
	static void boot() throws Exception
	{
		TestDevice.setUp();
		for (int i = 0; i != 2; i++)
			try
			{
				// Both stores are dropped; a delete fails quietly when the store does not exist.
				RecordStore.deleteRecordStore(i == 0 ? "levels" : "settings");
			}
			catch (Exception none) {}
		screens = TestDevice.boot();
		// Board's fields are static, so the progress they hold is reset by hand after the boot.
		Board.unlocked = new boolean[3][33];
		Board.unlocked[0][0] = true;
		Board.ratings = new int[3][33];
		Board.world = Board.level = Board.selection = 0;
		Board.playerCount = Board.currentPlayer = 1;
		Board.continueEnabled = Board.gameOver = false;
	}

	static void go(int id)
	{
		Screen.go(id);
		ticks(0);
	}

	// ticks of ms, then the loading steps of a screen change
	static void ticks(int ms)
	{
		Screen.tick(ms);
		// The loading loop takes 10 ms steps, at most 200 ms in all.
		for (int i = 0; i != 20 && Screen.screenId == -1; i++)
			Screen.tick(10);
	}

	static void choose(int item)
	{
		Screen.form.setSelected(item);
		// 53 is the 5 key's code, used as select.
		Screen.keyPressed(53);
		ticks(10);
	}

	static void paint()
	{
		Screen.paint(Image.createImage(432, 640).getGraphics());
	}

	// a race of the chosen level, as the Player form's command starts it
	static Stage race()
	{
		screens.runCommand(15);
		go(36);
		// Marking the stage started makes the race run on the next tick.
		Game.stage.started = true;
		return Game.stage;
	}

	// runs the race until the engine leaves it
	static void leave()
	{
		// At most 400 ticks of 40 ms, 16 s, bound the loop if the race never leaves.
		for (int i = 0; i != 400 && Screen.screenId == 36; i++)
			ticks(40);
	}

	@Test
	public void newGamePlayersAndContinue()
	{
		go(2);
		// Item 0, continue, does nothing before any race has been started.
		choose(0);
		assertEquals("nothing to continue", 2, Screen.screenId);
		// Item 1 then item 3 picks four players and opens the setup screen.
		choose(1);
		choose(3);
		assertEquals("several players: setup", 20, Screen.screenId);
		assertEquals(4, Board.playerCount);
		go(1);
		// From screen 1, item 0 goes back to one player and opens the world list.
		choose(0);
		assertEquals(26, Screen.screenId);
		assertEquals(1, Board.playerCount);
		race();
		go(2);
		choose(0);
		assertEquals("continue", 26, Screen.screenId);
	}

	@Test
	public void lockedWorldIsMarkedAndLevelsPickTheLevelAndMusic()
	{
		go(26);
		// State 1 marks world 1 as locked.
		assertEquals(1, Screen.form.itemStates[1]);
		choose(1);
		assertEquals("locked", 26, Screen.screenId);
		Board.unlocked[1][0] = Board.unlocked[1][1] = true;
		Board.level = 5;
		go(26);
		choose(1);
		assertEquals(27, Screen.screenId);
		assertEquals("another world: level 0", 0, Board.level);
		// One item for each of a world's 33 levels.
		assertEquals(33, Screen.form.itemCount);
		assertEquals("locked level", 1, Screen.form.itemStates[2]);
		choose(1);
		assertEquals(65541, Screen.screenId);
		assertEquals(1, Board.level);
		assertEquals("world music", 1, Board.activeTrack);
		go(26);
		choose(1);
		assertEquals("same world keeps the level", 1, Board.level);
		assertEquals("the list opens on the current level", 1, Screen.form.selectedIndex);
	}

	@Test
	public void raceRunsAndTurboKeyAndTapsDriveIt()
	{
		Stage stage = race();
		assertEquals(300, Track.pointCount);
		assertEquals("pause button", 37, Screen.buttons[5]);
		AppState.needsRepaint = false;
		ticks(40);
		assertTrue("the race asks for its repaint", AppState.needsRepaint);
		int x = stage.originX, fuel = stage.fuel;
		// Holding 5 starts turbo; after 400 ms fuel has dropped and the hud frame stays below 3.
		Screen.keyPressed(53);
		ticks(40);
		assertTrue(stage.boostTimers[0] > 0);
		ticks(400);
		assertTrue(stage.fuel < fuel && Game.hudFrame < 3);
		Screen.keyReleased(53);
		ticks(400);
		assertEquals(0, stage.boostTimers[0]);
		// A press anywhere on the screen also starts turbo; release (action 1) stops it.
		Screen.pointer(200, 200, 0);
		ticks(40);
		assertTrue(stage.boostTimers[0] > 0);
		Screen.pointer(200, 200, 1);
		assertTrue(stage.originX > x && stage.score > 0 && stage.speedX > 0);
		paint();
	}

	@Test
	public void trackGapsSectionsAndJumpsThatLandFastAndCrashSlow()
	{
		// Building with 2 and 17 gives 470 points with rising x; a gap is counted only at its
		// first point, giving 5.
		Track.build(2, 17);
		int gaps = 0;
		for (int i = 1; i != 470; i++)
		{
			assertTrue(Track.xs[i] > Track.xs[i - 1]);
			gaps += Track.isGap(i) && !Track.isGap(i - 1) ? 1 : 0;
		}
		assertEquals(5, gaps);
		// The last two section ends are 469 and 470.
		assertEquals(469, Track.sectionEnds[Track.sectionEnds.length - 2]);
		assertEquals(470, Track.sectionEnds[Track.sectionEnds.length - 1]);
		// Two runs: 6144, then 36864 after one step of 30720.
		for (int speed = 6144; speed < 40000; speed += 30720)
		{
			Stage stage = race();
			int gap = 1;
			while (!Track.isGap(gap))
				gap++;
			// Starts one track step before the first gap.
			stage.dist = (gap - 1) * Track.STEP;
			stage.speed = speed;
			for (int i = 0; i != 50; i++)
				stage.update(40);
			// The faster run ends with combo 1 and carCount 2, the slower with both 0.
			assertEquals(speed > 6144 ? 1 : 0, stage.combo);
			assertEquals("crash: the cars fly off", speed > 6144 ? 2 : 0, stage.carCount);
		}
	}

	@Test
	public void turboEventsComboSuperLevelAndScore()
	{
		Stage stage = race();
		stage.setTurbo(true);
		// turboStarted reports the start once, then 0.
		assertEquals(1, stage.turboStarted());
		assertEquals(0, stage.turboStarted());
		// Fuel 1 runs out within one 40 ms update, which ends turbo.
		stage.fuel = 1;
		stage.update(40);
		assertEquals("empty tank", 1, stage.turboEnded());
		stage.combo = 4;
		assertEquals(3, stage.getSuperLevel());
		stage.dist = 150 * Track.STEP;
		int x = stage.getCarX(0), score = stage.score;
		stage.update(40);
		// Score rises by 3 per whole unit of x after the 12 fraction bits are shifted off; for
		// example, 8192 to 12288 is unit 2 to 3, adding 3.
		assertEquals(((stage.getCarX(0) >> 12) - (x >> 12)) * 3, stage.score - score);
		for (int i = 0; i != 100; i++)
			stage.update(40);
		// 100 updates of 40 ms, 4 s, without a landing lower combo from 4 to 3.
		assertEquals("a landing-less 4 s costs one", 3, stage.combo);
	}

	@Test
	public void finishRatesAndUnlocksCrashAndLastLevelLeaveElsewhere()
	{
		Stage stage = race();
		stage.dist = Track.finish * Track.STEP;
		stage.score = 99999;
		ticks(40);
		// At the finish the race is over but its result is not shown yet.
		assertTrue(stage.isRaceOver() && !stage.isResultShown());
		leave();
		assertEquals(24, Screen.screenId);
		assertEquals(3, Board.getRating(0, 0));
		assertTrue(Board.unlocked[0][1]);
		// Byte 0 of the levels record holds 4 after the finish.
		assertEquals("kept", 4, Screen.loadRecord("levels")[0]);
		stage = race();
		stage.dist = 100 * Track.STEP;
		leave();
		assertEquals("a crash: the levels", 27, Screen.screenId);
		// Level 32 is world 0's last, so finishing it leads to the world list and opens world 1.
		Board.level = 32;
		race().dist = (Track.finish - 1) * Track.STEP;
		leave();
		assertEquals("world won: the worlds", 26, Screen.screenId);
		assertTrue(Board.unlocked[1][0]);
	}

	@Test
	public void pauseResumeSoundRestartQuitReplayAndNext()
	{
		race();
		// -7, the right soft key, pauses to screen 10; item 1 there changes the sound level.
		Screen.keyPressed(-7);
		ticks(10);
		assertEquals(10, Screen.screenId);
		int sound = Screen.getSoundLevel();
		choose(1);
		assertTrue(sound != Screen.getSoundLevel());
		Stage stage = Game.stage;
		// Item 4 restarts with a new Stage, item 0 resumes, and item 5 quits to the levels and
		// sets gameOver.
		choose(4);
		assertEquals(36, Screen.screenId);
		assertNotSame("restart", stage, Game.stage);
		go(10);
		choose(0);
		assertEquals("resume", 36, Screen.screenId);
		go(10);
		choose(5);
		assertEquals("quit", 27, Screen.screenId);
		assertTrue(Board.gameOver);
		race();
		go(24);
		// On results screen 24, item 3 replays and item 0 moves on to the next level's map.
		choose(3);
		assertEquals("replay", 36, Screen.screenId);
		go(24);
		choose(0);
		assertEquals("next level on the map", 65541, Screen.screenId);
		assertEquals(1, Board.level);
	}

	@Test
	public void playersRaceInTurnWithStandingsAndFinalResults()
	{
		go(1);
		// Item 1 then item 0 sets two players and opens the world list.
		choose(1);
		choose(0);
		assertEquals(26, Screen.screenId);
		for (int round = 0; round != 3; round++)
		{
			go(19);
			for (int player = 1; player != 3; player++)
			{
				choose(0);
				assertEquals(36, Screen.screenId);
				Game.stage.score = player * 100;
				go(24);
				choose(0);
				// Player 1's result returns to turn screen 19 and player 2's goes to 65537; select
				// there opens the map, or final results after round three.
				assertEquals(player == 1 ? 19 : 65537, Screen.screenId);
			}
			Screen.keyPressed(53);
			ticks(10);
			assertEquals("after the last round: final results", round == 2 ? 28 : 65541, Screen.screenId);
		}
		// Three rounds of 100 and 200 give totals 300 and 600; unused players stay 0.
		assertArrayEquals(new int[] {300, 600, 0, 0}, Board.totals);
		choose(2);
		assertEquals(2, Screen.screenId);
		assertEquals(1, Board.currentPlayer);
		// With two players, quitting from pause goes to final results instead of the levels.
		Board.playerCount = 2;
		race();
		go(10);
		choose(5);
		assertEquals("quit: final results", 28, Screen.screenId);
	}

	@Test
	public void hidingTheAppLeavesTheRaceForItsResult()
	{
		race();
		ticks(40);
		// Hiding and showing the app as the device would; the first tick afterwards is skipped.
		DCThrill.instance.pauseApp();
		DCThrill.instance.startApp();
		ticks(40);
		assertEquals("the tick after showing is skipped", 36, Screen.screenId);
		ticks(40);
		assertEquals(24, Screen.screenId);
		// Leaving this way gives a result without unlocking level 1.
		assertFalse(Board.unlocked[0][1]);
	}
}
