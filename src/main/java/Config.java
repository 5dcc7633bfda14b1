/** Tuning of the race. */
final class Config
{
	// per car: its stats, shown as bars on the car choice
	static final int[][] slotTable = {{0}};
	static int trailOnCombo = 5;
	static int trailOffCombo = 3;
}
