import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads the game's art by resource id from /art.txt, a table of blank placeholders: each picture
 * is a flat one-colour rectangle of the size the game needs, with its frame and animation counts.
 */
final class ImageLoader
{
	// Columns of a row of /art.txt after the id.
	static final int WIDTH = 0, HEIGHT = 1, COLOR = 2, ANCHOR_X = 3, ANCHOR_Y = 4, FRAMES = 5,
		ANIMS = 6, MS = 7, POINTS = 8;
	static Hashtable table;

	// One picture; cached is kept for the menus' use and means nothing to a placeholder.
	static int[][] load(int id, boolean cached)
	{
		return new int[][] {row(id)};
	}

	// Several pictures joined in one sprite; -1 leaves a place empty.
	static int[][] load(int[] ids, boolean cached)
	{
		// Places of -1 are dropped, not kept: {4, -1, 7} gives two pictures, from 4 and 7.
		int count = 0;
		for (int i = 0; i != ids.length; i++)
			if (ids[i] != -1)
				count++;
		int[][] pictures = new int[count][];
		for (int i = 0, at = 0; i != ids.length; i++)
			if (ids[i] != -1)
				pictures[at++] = row(ids[i]);
		return pictures;
	}

	static Image loadImage(int id, int frame, int group)
	{
		return createImage(row(id));
	}

	static Image createImage(int[] row)
	{
		Image image = Image.createImage(row[WIDTH], row[HEIGHT]);
		Graphics g = image.getGraphics();
		g.setColor(row[COLOR]);
		g.fillRect(0, 0, row[WIDTH], row[HEIGHT]);
		return image;
	}

	private static int[] row(int id)
	{
		// The table is read once, on the first lookup; rows with fewer than two cells, or starting
		// with #, are skipped.
		if (table == null)
		{
			table = new Hashtable();
			String[] lines = Screen.split(readText("/art.txt"), '\n');
			for (int i = 0; i != lines.length; i++)
			{
				String[] cells = Screen.split(lines[i].trim(), ' ');
				if (cells.length < 2 || cells[0].startsWith("#"))
					continue;
				int[] values = new int[cells.length - 1];
				for (int c = 1; c != cells.length; c++)
					values[c - 1] = Integer.parseInt(cells[c], c == COLOR + 1 ? 16 : 10);
				// A later row with the same id replaces the earlier one.
				table.put(Integer.valueOf(cells[0]), values);
			}
		}
		// Returns null for an unknown id.
		return (int[])table.get(new Integer(id));
	}

	static String readText(String name)
	{
		try
		{
			InputStream in = ImageLoader.class.getResourceAsStream(name);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1; )
				bytes.write(b);
			in.close();
			return new String(bytes.toByteArray(), "UTF-8");
		}
		catch (IOException e)
		{
			return "";
		}
	}
}
