/**
 * The level's track: points 8 px apart along a line of hills, in 12-bit fixed point. angles hold
 * the direction of the second rail, 90 degrees right of the heading; gap points have no rails.
 */
final class Track
{
	/**
	 * 8 px in 12-bit fixed point.
	 */
	static final int STEP = 8 << 12;
	static int[] xs, ys, angles, sectionEnds;
	static boolean[] gaps;
	static int pointCount, finish;

	static int getX(int point)
	{
		return xs[point];
	}

	static int getY(int point)
	{
		return ys[point];
	}

	static boolean isGap(int point)
	{
		return gaps[point];
	}

	// heading at a point, -90..90 degrees (positive runs downhill)
	static int heading(int point)
	{
		return angles[point] - 90;
	}

	/**
	 * Longer tracks with higher hills come with later levels and worlds, flat at the start and the
	 * finish; 1 + level / 4 gaps of 6 + world points lie between. Sections of 16 points and a
	 * last one of the last point.
	 */
	static void build(int world, int level)
	{
		int n = pointCount = 300 + level * 10;
		// hills caps the heading in degrees and repeats every 11 levels; rate is degrees of the
		// sine per point.
		int hills = 20 + world * 8 + level % 11 * 3, rate = 3 + level % 4;
		xs = new int[n];
		ys = new int[n];
		angles = new int[n];
		gaps = new boolean[n];
		finish = n - 40;
		for (int i = 0, x = 0, y = 0; i != n; i++)
		{
			// The first 24 points and the last 49 are flat.
			int h = i < 24 || i > n - 50 ? 0 : hills * MathUtil.sin((i - 24) * rate) >> 12;
			xs[i] = x;
			ys[i] = y;
			angles[i] = h + 90;
			// Each point is 8 px further along its heading.
			x += MathUtil.cos(h) << 3;
			y += MathUtil.sin(h) << 3;
		}
		// gaps are centred where a hill is steepest, and so straight: a jump lands by its speed
		int count = 1 + level / 4, half = 180 / rate, first = 24 + 90 / rate, spots = (n - 60 - first) / half;
		for (int k = 1; k <= count; k++)
			for (int i = 0, p = first + k * spots / (count + 1) * half - 3; i != 6 + world; i++)
				gaps[p + i] = true;
		// For n 300: 20 sections ending at 16, 32, ... 288, 299, and the last at 300.
		sectionEnds = new int[(n + 14) / 16 + 1];
		for (int s = 0; s != sectionEnds.length; s++)
			sectionEnds[s] = Math.min(s * 16 + 16, n - 1);
		sectionEnds[sectionEnds.length - 1] = n;
	}
}
