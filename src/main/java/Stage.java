final class Stage
{
	int carCount;
	int[] carAngles, carSegments, boostTimers;
	int speedX, speedY, combo, score, mode, originX, originY;
	boolean started;
	GameScene scene;
	int getCarX(int car) { return 0; }
	int getCarY(int car) { return 0; }
	int turboStarted() { return 0; }
	int turboEnded() { return 0; }
	int getSuperLevel() { return 1; }
	boolean isFinished() { return false; }
	boolean isRaceOver() { return false; }
	boolean isResultShown() { return false; }
}
