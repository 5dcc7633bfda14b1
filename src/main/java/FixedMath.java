/** Fixed point with 12 fraction bits. */
final class FixedMath
{
	static int mul(int a, int b)
	{
		// 4096 is 1.0, and the long product cannot overflow: 8192 × 6144 gives 12288 (2 × 1.5 =
		// 3).
		return (int)((long)a * b >> 12);
	}
}
