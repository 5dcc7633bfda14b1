import javax.microedition.lcdui.Graphics;

final class Board
{
	static int world, level, activeTrack, selection, selectionCount = 1, playerCount = 1, currentPlayer = 1;
	static boolean[][] unlocked = new boolean[3][33];
	static String[][] levelTitles = new String[3][33];
	static boolean gameStarted, gameOver, continueEnabled, replayRequested, newGameRequested;

	static String getWorldName(int world) { return ""; }
	static String getLevelName(int world, int level) { return ""; }
	static int getRating(int world, int level) { return 0; }
	static void prepare() {}
	static void prepareLevel() {}
	static void unlock() {}
	static void enter(int previousId, int screenId) {}
	static int update(int ms) { return 0; }
	static void paint(Graphics g) {}
	static void keyEvent(int keyCode, int stateId) {}
	static void pointerEvent(int x, int y, int type) {}
	static void reset() {}
	static void start() {}
	static void restart() {}
	static void resume() {}
	static void nextRound() {}
	static void endGame() {}
	static void fillSlots(Draw form, int count, int style) { form.setLayout(1, count, style); }
	static void fillSetup(Draw form, int count, int style) { form.setLayout(1, count, style); }
	static void fillScores(Draw form, int count, int style) { form.setLayout(1, count, style); }
	static void fillLevels(Draw form, int count, int style) { form.setLayout(1, count, style); }
	static void fillResults(Draw form, int count, int style) { form.setLayout(1, count, style); }
	static int getOption(int group) { return 0; }
	static void setOption(int group, int step) {}
	static void releaseOption(int group) {}
}
