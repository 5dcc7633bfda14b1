import javax.microedition.lcdui.Graphics;

/**
 * The game's state and flow: worlds and levels with their locks and ratings (kept in the record
 * "levels"), players and rounds, the forms' contents, and the board screens it runs and paints
 * through GameScene: the level map (65541), the car choice (39) and the race (36).
 */
final class Board
{
	// rounds of a game of several players
	static final int ROUNDS = 3;
	static int world, level, activeTrack, selection, selectionCount = Config.slotTable.length, playerCount = 1,
		currentPlayer = 1, round;
	/**
	 * Indexed [world][level]: 3 worlds of 33 levels. Loops over all 99 use i / 33 and i % 33, so i
	 * = 40 is world 1, level 7.
	 */
	static boolean[][] unlocked = new boolean[3][33];
	static int[][] ratings = new int[3][33];
	static String[][] levelTitles = new String[3][33];
	static int[] totals = new int[4];
	static boolean gameStarted, gameOver, continueEnabled, replayRequested, newGameRequested;
	// the board screen shown and its answer to the engine (2 select, 3 back); on the map the world
	// shown, the level the panel shows, the time of a world change and the view's glide
	static int screen, answer, mapWorld, shownLevel, shownWorld, fade, viewY;
	private static boolean recordLoaded;

	static
	{
		// Only the first world's first level starts open.
		unlocked[0][0] = true;
		for (int i = 0; i != 99; i++)
			levelTitles[i / 33][i % 33] = String.valueOf(i % 33 + 1);
	}

	static String getWorldName(int world)
	{
		return Screen.getText(32 + world);
	}

	static String getLevelName(int world, int level)
	{
		return getWorldName(world) + " " + levelTitles[world][level];
	}

	static int getRating(int world, int level)
	{
		return ratings[world][level];
	}

	// reads the kept locks and ratings once: a byte a level, 0 locked, else 1 + rating
	static void prepare()
	{
		// The record is read only on the first call; later calls keep what is in memory. With no
		// record the defaults stay. A record must hold at least 99 bytes.
		byte[] data = recordLoaded ? null : Screen.loadRecord("levels");
		recordLoaded = true;
		for (int i = 0; data != null && i != 99; i++)
		{
			unlocked[i / 33][i % 33] = data[i] > 0;
			ratings[i / 33][i % 33] = Math.max(0, data[i] - 1);
		}
	}

	private static void save()
	{
		byte[] data = new byte[99];
		// Kept as rating + 1, so an open level rated 0 stays apart from a locked one: rating 2 is
		// kept as 3.
		for (int i = 0; i != 99; i++)
			data[i] = (byte)(unlocked[i / 33][i % 33] ? 1 + ratings[i / 33][i % 33] : 0);
		Screen.saveRecord("levels", data, 1);
	}

	static void prepareLevel()
	{
		Track.build(world, level);
	}

	static void unlock()
	{
		for (int i = 0; i != 99; i++)
			unlocked[i / 33][i % 33] = true;
		save();
	}

	// keeps the best rating; a finished race opens the next level, after the last one the next world
	private static int record()
	{
		int rating = Game.stage.rating();
		ratings[world][level] = Math.max(ratings[world][level], rating);
		if (rating > 0 && level < 32)
			unlocked[world][level + 1] = true;
		else if (rating > 0 && world < 2)
			unlocked[world + 1][0] = true;
		// Each call adds the race's score to the current player's total again.
		totals[currentPlayer - 1] += Game.stage.score;
		save();
		return rating;
	}

	static void enter(int previousId, int screenId)
	{
		GameScene scene = Game.scene;
		screen = screenId;
		if (screenId == 65541)
		{
			// a new round starts on the map
			if (currentPlayer > playerCount)
				currentPlayer = 1;
			mapWorld = shownWorld = world;
			shownLevel = level;
			scene.buildStatus();
			scene.resetCamera();
			scene.refreshOverlay();
			// The view starts at its target; only later changes glide.
			viewY = target();
		}
		else if (screenId == 39)
		{
			scene.selectCarSprite();
			// a full turn of the choice puts the world's car sprite on the chosen car
			for (int i = 0; i != selectionCount; i++)
				scene.handleRelease(432 - scene.carArrows[1].getWidth(), Screen.getHeight() >> 1, 0);
			// the train waits at the start of the chosen level
			Game.stage = new Stage();
			scene.setStage(Game.stage);
			Screen.setButton(0, 1);
			Screen.setButton(5, 3);
		}
		else if (screenId == 36)
			Screen.setButton(5, 37);
	}

	/**
	 * The race ends 2500 ms after a crash: a lone player goes back to the levels (4), others to the
	 * result (1); a finish goes to the result, or to the worlds (2) when a lone player has won the
	 * world's last level.
	 */
	static int update(int ms)
	{
		GameScene scene = Game.scene;
		if (screen == 36)
		{
			Stage stage = Game.stage;
			stage.update(ms);
			scene.update(ms);
			scene.updateTrails(ms);
			scene.updateCamera(ms);
			scene.tickBonus(ms);
			scene.recenterCamera(true);
			// 0..3 by the fuel left: fuel 50 of a tank of 100 gives 1, and a full tank gives 3.
			Game.hudFrame = stage.fuel * 3 / stage.tank;
			// handleKey leaves the race's refresh to it
			AppState.needsRepaint = true;
			if (stage.phase == 1 && stage.time >= 2500)
				return playerCount == 1 ? 4 : 1;
			if (!stage.isResultShown() || stage.time < 1000)
				return 0;
			if (playerCount > 1 || level < 32)
				return 1;
			// Only a lone player's last level is recorded here, before going on to the worlds.
			record();
			return 2;
		}
		scene.advanceClock(ms);
		if (screen == 39)
			scene.advanceTime(ms);
		else
		{
			scene.updateCamera(ms);
			// a world change slides the new world in for 600 ms
			if (world != mapWorld && (fade += ms) >= 600)
			{
				fade = 0;
				mapWorld = world;
				scene.resetCamera();
				scene.selectCarSprite();
				scene.refreshOverlay();
			}
			if (level != shownLevel || world != shownWorld)
			{
				shownLevel = level;
				shownWorld = world;
				scene.buildStatus();
			}
			// Moves min(ms, 250)/250 of the gap: 40 ms with 100 px to go moves 16 px; 250 ms or
			// more snaps to the target.
			viewY += (target() - viewY) * Math.min(ms, 250) / 250;
		}
		// An answer is handed to the engine once, then cleared.
		int result = answer;
		answer = 0;
		return result;
	}

	// the map view glides to the row's middle level, as GameScene's camera does
	private static int target()
	{
		// The middle of the level's row of 11: level 14 looks at level 16.
		return GameScene.rowY[level / 11 * 11 + 5];
	}

	// centre of map arrow i (up, left, right, down): an arrow's size inside its edge of the map
	private static int[] arrow(int i)
	{
		Sprite sprite = GameScene.mapArrows[i];
		int h = Screen.getHeight();
		return new int[][] {{216, sprite.getHeight()}, {sprite.getWidth(), h >> 2},
			{432 - sprite.getWidth(), h >> 2}, {216, (h >> 1) - sprite.getHeight()}}[i];
	}

	static void paint(Graphics g)
	{
		GameScene scene = Game.scene;
		int h = Screen.getHeight();
		if (screen != 65541)
		{
			scene.paintScene(g);
			if (screen == 36)
				scene.paintHud(g);
			else
			{
				for (int i = 0; i != 2; i++)
					scene.carArrows[i].paint(g, i == 0 ? scene.carArrows[0].getWidth() : 432 - scene.carArrows[1].getWidth(), h >> 1);
				DCThrill.titleFont.drawString(g, Screen.getText(53), 216, 10, Graphics.TOP | Graphics.HCENTER);
			}
			return;
		}
		// the map: the row's colour, the levels on their path (open white, locked grey, rating
		// dots, a ring on the cursor), the arrows and the panel below
		int slide = world == mapWorld ? 0 : (600 - fade) * (h >> 1) / 600 * (level / 11 == 2 ? -1 : 1);
		GameScene.paintBackground(g);
		for (int i = 0, lastX = 0, lastY = 0; i != 33; i++)
		{
			// Rows of 11 run left to right, then right to left: level 12 is row 1, column 9.
			int column = i / 11 % 2 == 0 ? i % 11 : 10 - i % 11;
			// Columns 0..10 give x from 26 to 406, inside the 432-pixel width.
			int x = 26 + column * 38, y = GameScene.rowY[i] - viewY + (h >> 2) + slide;
			g.setColor(0x333366);
			if (i > 0)
				g.drawLine(lastX, lastY, x, y);
			g.setColor(unlocked[world][i] ? 0xffffff : 0x888888);
			g.fillArc(x - 8, y - 8, 16, 16, 0, 360);
			g.setColor(0xffd700);
			for (int s = 0; s != ratings[world][i]; s++)
				g.fillRect(x - 7 + s * 5, y + 10, 4, 4);
			g.setColor(0xff0000);
			if (i == level)
				g.drawArc(x - 12, y - 12, 24, 24, 0, 360);
			lastX = x;
			lastY = y;
		}
		for (int i = 0; i != 4; i++)
			GameScene.mapArrows[i].paint(g, arrow(i)[0], arrow(i)[1]);
		scene.paintPanel(g, h >> 1);
	}

	// Select on the map needs an open level and no world change under way
	private static int select()
	{
		// && binds before ||, so the car choice always selects.
		return screen == 39 || unlocked[world][level] && world == mapWorld ? 2 : 0;
	}

	/**
	 * Race: 5 or fire holds the turbo. Map and car choice: the arrow keys press their arrows as a
	 * tap does, 5, fire and Select go on, Back goes back.
	 */
	static void keyEvent(int keyCode, int stateId)
	{
		// Key chars 50, 52, 54 and 56 map by key / 2 - 25 to map arrows 0..3, so 54 is the right
		// arrow.
		int key = Screen.toKeyChar(keyCode);
		if (screen == 36)
		{
			if (key == 53 && stateId < 2)
				Game.stage.setTurbo(stateId == 0);
		}
		else if (stateId == 3)
			answer = keyCode == 1 ? select() : 3;
		else if (stateId == 1 && screen == 65541)
			Game.scene.handlePress(0, 0, 1);
		else if (stateId != 0)
			return;
		else if (key == 53)
			answer = select();
		else if (screen == 39 && (key == 52 || key == 54))
			Game.scene.handleRelease(key == 52 ? Game.scene.carArrows[0].getWidth() : 432 - Game.scene.carArrows[1].getWidth(),
				Screen.getHeight() >> 1, 0);
		else if (screen == 65541 && key >= 50 && key <= 56 && key % 2 == 0)
			Game.scene.handlePress(arrow(key / 2 - 25)[0], arrow(key / 2 - 25)[1], 0);
	}

	// a tap holds the turbo in the race; taps work the arrows of the map and the car choice
	static void pointerEvent(int x, int y, int type)
	{
		// Pointer types come from AppState: 0 press, 1 release, 2 drag. The turbo ignores drags,
		// and the car choice acts on release only.
		if (screen == 36 && type < 2)
			Game.stage.setTurbo(type == 0);
		else if (screen == 39 && type == 1)
			Game.scene.handleRelease(x, y, 0);
		else if (screen == 65541)
			Game.scene.handlePress(x, y, type);
	}

	static void reset()
	{
		Game.scene.reset();
	}

	// a race on the chosen level
	static void start()
	{
		prepareLevel();
		Game.stage = new Stage();
		Game.scene.setStage(Game.stage);
		gameStarted = continueEnabled = true;
	}

	static void restart()
	{
		reset();
		start();
	}

	static void resume()
	{
		Game.stage.setTurbo(false);
		reset();
	}

	// a lone player's next level; else the next player, and after the last one the next round
	static void nextRound()
	{
		// round counts from 0 and only advances once the last player has played; ROUNDS rounds end
		// the game.
		if (playerCount == 1)
			level = Math.min(32, level + 1);
		else if (++currentPlayer > playerCount && ++round == ROUNDS)
			endGame();
	}

	static void endGame()
	{
		gameOver = true;
		continueEnabled = false;
	}

	private static String line(int text, int a, int b)
	{
		return Screen.format(Screen.getText(text), new String[] {"" + a, "" + b});
	}

	// the race's result: score and the kept rating, and Replay
	static void fillSlots(Draw form, int count, int style)
	{
		// This records the race, so the rating and the player's total change each time the form is
		// filled.
		int rating = record();
		form.setLayout(1, count + 3, style);
		form.addItem(count, 1, line(47, Game.stage.score, 0), null, -1);
		form.addItem(count + 1, 1, line(48, rating, 0), null, -1);
		form.addItem(count + 2, 0, Screen.getText(49), null, 36);
	}

	// a new game of several players: totals and rounds start over
	static void fillSetup(Draw form, int count, int style)
	{
		totals = new int[4];
		round = 0;
		gameOver = false;
		form.setLayout(1, count + 1, style);
		form.addItem(count, 1, line(52, playerCount, ROUNDS), null, -1);
	}

	static void fillScores(Draw form, int count, int style)
	{
		form.setLayout(1, count + playerCount, style);
		for (int p = 0; p != playerCount; p++)
			form.addItem(count + p, 1, line(51, p + 1, totals[p]), null, -1);
	}

	// the world's levels with their stars at their own indices (command 2 takes the index); locked
	// ones are marked
	static void fillLevels(Draw form, int count, int style)
	{
		// Always 33 items from index 0; count is not used.
		form.setLayout(1, 33, style);
		for (int i = 0; i != 33; i++)
		{
			// Needs a rating of 0..3 for the stars' substring.
			form.addItem(i, 0, getLevelName(world, i) + " " + "***".substring(0, ratings[world][i]), null, 2);
			// State 1 makes the form refuse the item and bar it.
			form.itemStates[i] = unlocked[world][i] ? 0 : 1;
		}
	}

	// the players by their totals, best first, and OK
	static void fillResults(Draw form, int count, int style)
	{
		form.setLayout(1, count + playerCount + 1, style);
		// Up to 4 players, as totals holds.
		boolean[] done = new boolean[4];
		// Each pass picks the highest total not yet listed; on a tie the lower player number comes
		// first, since only a larger total replaces the best.
		for (int r = 0; r != playerCount; r++)
		{
			int best = -1;
			for (int p = 0; p != playerCount; p++)
				if (!done[p] && (best < 0 || totals[p] > totals[best]))
					best = p;
			done[best] = true;
			form.addItem(count + r, 1, r + 1 + ". " + line(51, best + 1, totals[best]), null, -1);
		}
		form.addItem(count + playerCount, 0, Screen.getText(50), null, 34);
	}

	// group 5: sprites of every board screen; 11: the map's arrows, the car choice's and the panel;
	// 2: the race's HUD
	static int getOption(int group)
	{
		return group == 5 ? 2 : group == 11 ? 3 : 1;
	}

	static void setOption(int group, int step)
	{
		Game.scene.loadSprites(group == 5 ? step : group == 11 ? step + 2 : 5, false);
	}

	static void releaseOption(int group)
	{
		if (group == 2)
			Game.stage = null;
		else
		{
			GameScene.mapArrows = null;
			Game.scene.carArrows = null;
		}
	}
}
