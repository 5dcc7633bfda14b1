/*
 * Checks the level map (screen 65541) and the car choice after it by sending key codes and pointer
 * taps to the static Screen engine. The test then reads Board and the GameScene held in
 * Game.scene. Each test starts from RaceTest.boot, with only world 0 level 0 open, and opens the
 * map. The scene's private fields are read by reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** The level map and the car choice, through GameScene as Board runs it. */
public class MapTest
{
	@Before
	public void before() throws Exception
	{
		RaceTest.boot();
		RaceTest.go(65541);
	}

	private static void key(int code)
	{
		Screen.keyPressed(code);
		Screen.keyReleased(code);
		// Press and release, then 40 ms plus the loading loop, so a glide or a screen change can
		// progress.
		RaceTest.ticks(40);
	}

	// a private field of the scene
	private static Object scene(String name) throws Exception
	{
		Field field = GameScene.class.getDeclaredField(name);
		// setAccessible lifts the access check so the private field can be read.
		field.setAccessible(true);
		return field.get(Game.scene);
	}

	@Test
	public void arrowTapsMoveTheCursorWithCaptionButtonsPanelSelectAndBack() throws Exception
	{
		assertEquals(1, Screen.buttons[0]);
		assertEquals(3, Screen.buttons[5]);
		Sprite right = GameScene.mapArrows[2];
		// A tap on the right arrow, a quarter of the way down, changes the level at once, before
		// any tick.
		Screen.pointer(432 - right.getWidth(), Screen.getHeight() >> 2, 0);
		assertEquals(1, Board.level);
		// Frame offset 11 marks the pressed arrow; release (action 1) returns it to 0.
		assertEquals("pressed", 11, right.getFrameOffset());
		assertEquals("a locked level: no Select", -1, Screen.buttons[0]);
		Screen.pointer(0, 0, 1);
		assertEquals("released", 0, right.getFrameOffset());
		RaceTest.ticks(40);
		assertEquals("Level 2", scene("statusText"));
		assertEquals(310, Track.pointCount);
		RaceTest.paint();
		key(-2);
		// Down from level 1 lands on a locked row, whose hud shows the world name.
		assertEquals("a locked row shows the world", "Sun Valley", scene("hud"));
		// Up and left return to level 0, which is open, so the left soft key can go on to 39.
		key(-1);
		key(-3);
		Screen.keyPressed(-6);
		RaceTest.ticks(10);
		assertEquals(39, Screen.screenId);
		key(-7);
		key(-7);
		assertEquals(27, Screen.screenId);
	}

	@Test
	public void cursorWrapsRunsOddRowsBackGlidesAndChangesWorlds()
	{
		// Rows hold 11 levels, so left from level 0 wraps to 10 and right from 10 wraps to 0.
		key(-3);
		assertEquals("wraps", 10, Board.level);
		key(-4);
		assertEquals(0, Board.level);
		int view = Board.viewY;
		key(-2);
		// Odd rows run backwards, so column 0 of row 1 is level 21.
		assertEquals("same column of the next row", 21, Board.level);
		// One 40 ms step leaves viewY between its start and rowY[16], so the view glides.
		assertTrue("glides", Board.viewY > view && Board.viewY < GameScene.rowY[16]);
		key(-4);
		assertEquals("locked row", 21, Board.level);
		Board.unlocked[0][11] = true;
		key(-4);
		assertEquals("odd rows run back", 20, Board.level);
		// Left on the reversed row moves 20 to 21, then wraps to 11 at the row's other end.
		key(-3);
		key(-3);
		assertEquals(11, Board.level);
		Board.level = 3;
		key(-1);
		assertEquals(2, Board.world);
		// Up from column 3 of world 0's top row goes to world 2, row 2 (levels 22 to 32), column
		// 3: level 25.
		assertEquals(25, Board.level);
		key(-4);
		assertEquals("no move while the world changes", 25, Board.level);
		// Fifteen 40 ms steps, 600 ms, let the world change finish before the next key.
		for (int i = 0; i != 15; i++)
			RaceTest.ticks(40);
		key(-2);
		assertEquals(0, Board.world);
		assertEquals(3, Board.level);
	}

	@Test
	public void carArrowsChangeTheCarWithWrapAndTheRacedSpriteFollows() throws Exception
	{
		Screen.keyPressed(-6);
		RaceTest.ticks(10);
		Sprite left = Game.scene.carArrows[0];
		Screen.pointer(left.getWidth(), Screen.getHeight() >> 1, 0);
		Screen.pointer(left.getWidth(), Screen.getHeight() >> 1, 1);
		assertEquals("wraps", 2, Board.selection);
		Sprite car = (Sprite)scene("carSprite");
		// Subtracting frame times 11 leaves the car's base offset: 32 frames of 11 per car, so car
		// 2 starts at 704.
		assertEquals(2 * 32 * 11, car.getFrameOffset() - car.getFrame() * 11);
		// 54 is the 6 key's code and steps right, wrapping car 2 to 0.
		key(54);
		assertEquals(0, Board.selection);
		RaceTest.ticks(150);
		key(54);
		assertEquals(1, Board.selection);
		// After 150 ms the first bar stands at 3, midway on its way.
		assertEquals("half way to the first car's bars", 3, ((int[])scene("slotValues"))[0]);
		RaceTest.ticks(300);
		key(52);
		assertEquals("the second car's bars", 8, ((int[])scene("slotValues"))[0]);
		key(54);
		Screen.keyPressed(53);
		RaceTest.ticks(10);
		RaceTest.choose(0);
		assertEquals(36, Screen.screenId);
		// Car 1 was confirmed, so its base offset is 352.
		assertEquals("the raced car", 32 * 11, car.getFrameOffset() - car.getFrame() * 11);
	}
}
