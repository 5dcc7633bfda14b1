import java.util.Random;

final class MathUtil
{
	private static final Random generator = new Random();

	static int random() { return generator.nextInt(); }
	static int sin(int degrees) { return 0; }
	static int cos(int degrees) { return 0; }
	static int length(int x, int y) { return 0; }
	static int blendColor(int from, int to, int step, int steps) { return from; }
	static int bounce(int time) { return 0; }
}
