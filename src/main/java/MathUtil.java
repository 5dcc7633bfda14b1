import java.util.Random;

/** Small integer maths: degrees, 12-bit fixed point and colours. */
final class MathUtil
{
	private static final Random generator = new Random();

	static int random()
	{
		return generator.nextInt();
	}

	// sin of whole degrees in 12-bit fixed point, by Bhaskara's formula (off by under 0.2 %)
	static int sin(int degrees)
	{
		// Any int angle maps into 0..359: -30 becomes 330.
		int d = (degrees % 360 + 360) % 360, half = d % 180;
		// At half 90: 16384 × 8100 / 32400 = 4096, so sin(90) is exactly 1.0.
		int value = 16384 * half * (180 - half) / (40500 - half * (180 - half));
		return d < 180 ? value : -value;
	}

	static int cos(int degrees)
	{
		return sin(degrees + 90);
	}

	// about the length of (x, y): the longer side plus 3/8 of the shorter
	static int length(int x, int y)
	{
		x = Math.abs(x);
		y = Math.abs(y);
		// (3, 4) gives 4 + 1 = 5.
		return Math.max(x, y) + (Math.min(x, y) * 3 >> 3);
	}

	// the colour step/steps of the way from one colour to the other, channel by channel
	static int blendColor(int from, int to, int step, int steps)
	{
		int color = 0;
		for (int shift = 0; shift != 24; shift += 8)
		{
			int a = from >> shift & 255;
			// Alpha bits of the inputs are dropped; halfway from 0 to 0xff0000 gives 0x7f0000.
			color |= a + ((to >> shift & 255) - a) * step / steps << shift;
		}
		return color;
	}

	// a hop of up to 12 pixels, once every 720 ms
	static int bounce(int time)
	{
		return Math.abs(sin(time >> 2)) * 12 >> 12;
	}
}
