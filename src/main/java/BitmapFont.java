import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A MIDP font drawn in one colour, with an optional one-pixel outline (outline colour -1: none).
 */
final class BitmapFont
{
	Font font;
	int color;
	int outlineColor;
	boolean outlined;

	BitmapFont(Font font, int color, int outlineColor) throws IOException
	{
		this.font = font;
		this.color = color;
		this.outlineColor = outlineColor;
		// -1 is the no-outline marker; any other value, 0 included, draws an outline.
		outlined = outlineColor != -1;
	}

	int getHeight()
	{
		// The outline adds a pixel on each side, hence 2.
		return font.getHeight() + (outlined ? 2 : 0);
	}

	int charWidth(char c)
	{
		return font.charWidth(c);
	}

	int stringWidth(String text)
	{
		return font.stringWidth(text) + (outlined ? 2 : 0);
	}

	// The outline is drawn at the four neighbours, shifted one pixel so it fits, before the text.
	void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		g.setFont(font);
		int previous = g.getColor();
		if (outlined)
		{
			x++;
			y++;
			g.setColor(outlineColor);
			g.drawString(text, x, y - 1, anchor);
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x, y + 1, anchor);
		}
		g.setColor(color);
		g.drawString(text, x, y, anchor);
		// The caller's colour is put back, so drawing text leaves the Graphics colour as it was.
		g.setColor(previous);
	}
}
