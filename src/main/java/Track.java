final class Track
{
	static int[] xs, ys, angles, sectionEnds;
	static int pointCount;
	static int getX(int point) { return xs[point]; }
	static int getY(int point) { return ys[point]; }
	static boolean isGap(int point) { return false; }
}
