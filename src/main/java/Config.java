/** Tuning of the race. */
final class Config
{
	// per car: top speed, turbo power and turbo tank, each 1..9; the car choice's slot values run toward them
	static final int[][] slotTable = {{6, 5, 5}, {8, 3, 4}, {4, 8, 7}};
	// trails show from this combo on, and go below the second
	static int trailOnCombo = 3;
	/**
	 * A combo of 2 leaves the trails as they were.
	 */
	static int trailOffCombo = 2;
}
