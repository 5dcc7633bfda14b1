/**
 * One race: a train of cars rolling along the Track. Slopes speed it up or slow it down, the
 * turbo key pushes while its tank lasts, and at a gap the train flies: it lands when it reaches
 * the far rail less than 24 px below it, else it crashes. Landings raise the combo, which sets the
 * super level; the score is the distance flown and rolled times the super level. Speeds are
 * 12-bit fixed-point pixels per 20 ms.
 */
final class Stage
{
	/**
	 * CAR_LENGTH is 40 px and REACH 24 px in fixed point; GRAVITY is added to speedY per ms.
	 */
	private static final int CAR_LENGTH = 40 << 12, GRAVITY = 48, REACH = 24 << 12;
	int carCount;
	int[] carAngles = new int[4], carSegments = new int[4], boostTimers = new int[4];
	int speedX, speedY, combo, score, mode, originX, originY;
	boolean started;
	GameScene scene;
	// phase: 0 racing, 1 crashed, 2 finished (the flag), 3 result shown; time: ms in the phase
	int phase, time, fuel, tank, speed, dist;
	private int[] xs = new int[4], ys = new int[4];
	private int topSpeed, turboPower, turboStarts, turboEnds, sinceLanding, flyX, flyY, tilt, landingPoint = -1;
	private boolean turbo;

	// a race of the chosen car on the built track; the last car stands at the start
	Stage()
	{
		int[] car = Config.slotTable[Board.selection];
		// Levels 0-10 give 2 cars and 11-21 give 3; the car arrays hold 4.
		carCount = 2 + Board.level / 11;
		mode = Board.playerCount == 1 ? 1 : 0;
		// + binds tighter than <<, so car[0] 2 gives a top speed of 5 px.
		topSpeed = 3 + car[0] << 12;
		turboPower = car[1] * 6;
		// Turbo burns 1 per ms, so the tank lasts car[2] * 400 ms; it refills at a third of that
		// rate.
		fuel = tank = car[2] * 400;
		speed = 4 << 12;
		dist = 3 * CAR_LENGTH;
		place();
	}

	int getCarX(int car)
	{
		return xs[car];
	}

	int getCarY(int car)
	{
		return ys[car];
	}

	// turbo starts and ends since the last call
	int turboStarted()
	{
		int n = turboStarts;
		turboStarts = 0;
		return n;
	}

	int turboEnded()
	{
		int n = turboEnds;
		turboEnds = 0;
		return n;
	}

	int getSuperLevel()
	{
		// Combo 0-1 gives level 1, 2-3 gives 2, and 16 or more reaches the cap of 9.
		return Math.min(9, 1 + combo / 2);
	}

	boolean isFinished()
	{
		return phase != 0;
	}

	boolean isRaceOver()
	{
		return phase >= 2;
	}

	boolean isResultShown()
	{
		return phase == 3;
	}

	// the turbo key: it starts only in the race with fuel in the tank
	void setTurbo(boolean on)
	{
		// Only changes are counted; a repeated call with the same state returns.
		if (on && !turbo && fuel > 0 && phase == 0)
			turboStarts++;
		else if (!on && turbo)
			turboEnds++;
		else
			return;
		turbo = on;
	}

	// stars 0..3: none unless finished, then one per half of the track's length in points
	int rating()
	{
		// - binds tighter than >>, so this is twice the length in px; on a 2000 px track 1334
		// points give 1 star, 2667 give 2 and 4000 give 3.
		return phase < 2 ? 0 : Math.min(3, score * 3 / ((Track.xs[Track.finish] - Track.xs[0] >> 12) * 2));
	}

	/**
	 * The train waits a second at the start. The flag waves 1500 ms before the result shows; the
	 * combo drops by one after 4 s without a landing.
	 */
	void update(int ms)
	{
		// started latches once and stays set though phase changes reset time.
		started |= (time += ms) >= 1000;
		if (!started || phase == 1)
			return;
		if (phase == 2 && time >= 1500)
		{
			phase = 3;
			time = 0;
		}
		for (int i = 0; i != 4; i++)
			boostTimers[i] = turbo ? 200 : Math.max(0, boostTimers[i] - ms);
		// Off turbo, 30 ms refill 10, and ticks under 3 ms refill nothing.
		fuel = turbo ? Math.max(0, fuel - ms) : Math.min(tank, fuel + ms / 3);
		if (fuel == 0)
			setTurbo(false);
		if ((sinceLanding += ms) >= 4000 && combo > 0)
		{
			combo--;
			sinceLanding = 0;
		}
		int x = xs[0];
		if (landingPoint < 0)
			roll(ms);
		else
			fly(ms);
		if (phase == 1)
			return;
		place();
		// Whole pixels gained by the lead car, taken after place, times the super level.
		score += ((xs[0] >> 12) - (x >> 12)) * getSuperLevel();
		originX = xs[0];
		originY = ys[0];
	}

	// along the rails; past the finish the train brakes
	private void roll(int ms)
	{
		int h = Track.heading(dist / Track.STEP);
		// Downhill adds, uphill takes away, turbo adds turboPower, and drag removes ms / 8192 of
		// the speed.
		speed += ((MathUtil.sin(h) * 24 >> 12) + (turbo ? turboPower : 0)) * ms - (speed * ms >> 13);
		// In the race speed stays between 1.5 px and topSpeed; after the finish it loses ms / 512
		// each tick, about 4% in 20 ms.
		speed = phase == 0 ? Math.max(6144, Math.min(topSpeed, speed)) : speed - (speed * ms >> 9);
		// Speed is per 20 ms; dist stops two points before the end so place can always read point
		// p + 1.
		dist = Math.min(dist + speed * ms / 20, (Track.pointCount - 2) * Track.STEP);
		speedX = FixedMath.mul(MathUtil.cos(h), speed);
		speedY = FixedMath.mul(MathUtil.sin(h), speed);
		int p = dist / Track.STEP;
		if (Track.isGap(p))
		{
			// takes off from the last rail with its heading
			tilt = h;
			flyX = Track.xs[p - 1];
			flyY = Track.ys[p - 1];
			// dist is set to the first gap point.
			dist = p * Track.STEP;
			for (landingPoint = p; Track.isGap(landingPoint); landingPoint++);
		}
		else if (phase == 0 && p >= Track.finish)
		{
			phase = 2;
			time = 0;
		}
	}

	// in the air the nose drops; dist follows the point under the lead car
	private void fly(int ms)
	{
		speedY += GRAVITY * ms;
		flyX += speedX * ms / 20;
		flyY += speedY * ms / 20;
		// The nose drops 1 degree per 20 ms, up to 70.
		tilt = Math.min(70, tilt + ms / 20);
		while (dist < (Track.pointCount - 2) * Track.STEP && Track.xs[dist / Track.STEP + 1] <= flyX)
			dist += Track.STEP;
		int below = flyY - Track.ys[dist / Track.STEP];
		// Keeps flying until over the landing rail and no more than 4 px above it; y grows
		// downward.
		if (flyX < Track.xs[landingPoint] || below < -4 << 12)
			return;
		if (below > REACH)
			crash();
		else
		{
			landingPoint = -1;
			combo++;
			sinceLanding = 0;
		}
	}

	// every car flies off the track with smoke, once in a race
	private void crash()
	{
		phase = 1;
		time = 0;
		setTurbo(false);
		for (int i = 0; i != carCount; i++)
			scene.spawnSmoke(xs[i], ys[i], 2, true, i, false);
		// With no cars left place draws nothing, and the crashed phase returns early, so this runs
		// once.
		carCount = 0;
	}

	// the cars one car length apart: on the rails, or in the air behind the lead car
	private void place()
	{
		for (int i = 0; i != carCount; i++)
		{
			// f is the fraction of the step in 12 bits: half a step (4 << 12) gives 2048.
			int d = Math.max(0, dist - i * CAR_LENGTH), p = d / Track.STEP, f = d % Track.STEP >> 3, h = tilt;
			if (landingPoint < 0)
			{
				h = Track.heading(p);
				xs[i] = Track.xs[p] + FixedMath.mul(Track.xs[p + 1] - Track.xs[p], f);
				ys[i] = Track.ys[p] + FixedMath.mul(Track.ys[p + 1] - Track.ys[p], f);
			}
			else
			{
				// In the air the cars trail behind the lead car along its tilt.
				xs[i] = flyX - i * FixedMath.mul(MathUtil.cos(h), CAR_LENGTH);
				ys[i] = flyY - i * FixedMath.mul(MathUtil.sin(h), CAR_LENGTH);
			}
			// Normalised to 0..359: heading -90 becomes 270.
			carAngles[i] = (h + 360) % 360;
			carSegments[i] = p;
		}
	}
}
