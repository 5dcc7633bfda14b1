import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames and animations of one piece of placeholder art from ImageLoader. A sprite may join several
 * pictures; their animations follow one another. Every frame of a picture shows the same blank
 * image. The anchor is the centre when centred is set, otherwise the one the art table gives.
 */
final class Sprite
{
	private final int[][] pictures;
	private final Image[] images;
	private final boolean centred;
	private int picture, firstFrame, frames, frame, time, loops;

	Sprite(int[][] pictures, boolean centred)
	{
		this.pictures = pictures;
		this.centred = centred;
		images = new Image[pictures.length];
		for (int i = 0; i != pictures.length; i++)
			images[i] = ImageLoader.createImage(pictures[i]);
		// A new sprite starts animation 0, looping forever.
		setAnimation(0, -1, true);
	}

	/**
	 * Picks animation n of all pictures together. loops is the number of runs that advance plays
	 * (-1: forever, 0: none); restart sets frame 0, otherwise the frame is kept if it fits.
	 */
	void setAnimation(int n, int loops, boolean restart)
	{
		picture = 0;
		// Animations are counted across pictures: with 3 and 2 animations, n 4 is animation 1 of
		// picture 1; the last picture takes any larger n.
		while (picture < pictures.length - 1 && n >= pictures[picture][ImageLoader.ANIMS])
			n -= pictures[picture++][ImageLoader.ANIMS];
		frames = pictures[picture][ImageLoader.FRAMES];
		// Animation n of the picture starts at frame n * frames in its attachment data.
		firstFrame = n * frames;
		this.loops = loops;
		if (restart || frame >= frames)
		{
			frame = 0;
			time = 0;
		}
	}

	void setFrame(int n)
	{
		// n wraps around the frame count, and time is set to the start of that frame.
		frame = n % frames;
		time = frame * pictures[picture][ImageLoader.MS];
	}

	int getFrame()
	{
		return frame;
	}

	void advance(int ms)
	{
		int length = frames * pictures[picture][ImageLoader.MS];
		time += ms;
		// With 4 frames of 100 ms and loops 2, time is held at 399 from 800 ms on, so frame 3
		// stays; with loops 0 the current frame stays.
		if (loops >= 0 && time >= length * Math.max(loops, 1))
			time = loops == 0 ? frame * pictures[picture][ImageLoader.MS] : length - 1;
		frame = time / pictures[picture][ImageLoader.MS] % frames;
	}

	int getWidth()
	{
		return pictures[picture][ImageLoader.WIDTH];
	}

	int getHeight()
	{
		return pictures[picture][ImageLoader.HEIGHT];
	}

	int getAnchorX()
	{
		return centred ? getWidth() >> 1 : pictures[picture][ImageLoader.ANCHOR_X];
	}

	int getAnchorY()
	{
		return centred ? getHeight() >> 1 : pictures[picture][ImageLoader.ANCHOR_Y];
	}

	// Attachment data of the picture: per frame one leading value and two points of five values.
	short[] getData()
	{
		int[] row = pictures[picture];
		// Eleven shorts per frame for every animation; each frame gets the same six values at
		// offsets 1-3 and 6-8, and the others stay 0.
		short[] data = new short[(row[ImageLoader.FRAMES] * row[ImageLoader.ANIMS]) * 11];
		for (int at = 0; at < data.length; at += 11)
			for (int i = 0; i != 6 && ImageLoader.POINTS + i < row.length; i++)
				data[at + 1 + i / 3 * 5 + i % 3] = (short)row[ImageLoader.POINTS + i];
		return data;
	}

	int getFrameOffset()
	{
		// The offset of the current frame within getData.
		return (firstFrame + frame) * 11;
	}

	void paint(Graphics g, int x, int y)
	{
		// The anchor is subtracted so that (x, y) is where the anchor lands.
		g.drawImage(images[picture], x - getAnchorX(), y - getAnchorY(), Graphics.TOP | Graphics.LEFT);
	}
}
