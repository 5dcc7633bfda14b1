import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu form: a title over a column of items, of which one is selected. Text items (style 0)
 * can be chosen, plain lines (style 1) only show; choice items cycle through their options.
 * update hands a choice or a Back to the screen engine.
 */
final class Draw
{
	private static final int MARGIN = 10, SPACING = 6, BAR = 30;
	int selectedIndex = -1, focusIndex = -1, itemCount, layoutType, contentWidth, columnWidth, titleWidth,
		titlePadding = MARGIN;
	boolean noTitle = true, scrollable, hasTitleSprite;
	Sprite titleSprite;
	/**
	 * itemRects holds four ints per item, x, y, width and height: item 2 uses 8..11.
	 */
	int[] values, toggles, itemStates, commands, optionWidths, itemRects;
	Sprite[] itemSprites, choiceSprites;
	private String title;
	private Image titleImage;
	private String[] texts;
	private String[][] options;
	private int[] styles;
	private Image[][] pics;
	private String[][] lines;
	private BitmapFont titleFont, textFont, selectedFont;
	private int mode, x, y, width, height, scroll, titleHeight, bottom;
	private int[] result, pending;

	/**
	 * Each call replaces every per-item array, dropping earlier items, and resets the fonts to the
	 * game's.
	 */
	void setLayout(int columns, int count, int layoutType)
	{
		this.layoutType = layoutType;
		itemCount = count;
		texts = new String[count];
		options = new String[count][];
		styles = new int[count];
		pics = new Image[count][];
		values = new int[count];
		toggles = new int[count];
		itemStates = new int[count];
		commands = new int[count];
		optionWidths = new int[count];
		itemRects = new int[count << 2];
		itemSprites = new Sprite[count];
		choiceSprites = new Sprite[count];
		setFonts(DCThrill.titleFont, DCThrill.textFont, DCThrill.font);
	}

	void addItem(int index, int style, String text, Image[] pics, int command)
	{
		texts[index] = text;
		styles[index] = style;
		this.pics[index] = pics;
		commands[index] = command;
	}

	void addChoice(int index, String title, Image[] pics, String[] options, Image[] subPics, int command)
	{
		addItem(index, 0, title, pics, command);
		this.options[index] = options;
	}

	/**
	 * noTitle reads hasTitleSprite now, so set the sprite flag before the title.
	 */
	void setTitle(String text, Image pic, int style)
	{
		title = text;
		titleImage = pic;
		noTitle = text == null && pic == null && !hasTitleSprite;
	}

	// null keeps a font
	void setFonts(BitmapFont title, BitmapFont text, BitmapFont selected)
	{
		if (title != null)
			titleFont = title;
		if (text != null)
			textFont = text;
		if (selected != null)
			selectedFont = selected;
	}

	// Mode 4 is a message: nothing is selected and any confirm closes it.
	void setMode(int mode)
	{
		this.mode = mode;
	}

	void setBounds(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		measure(width, height, false);
	}

	void setSelected(int index)
	{
		if (index >= 0 && index < itemCount && isChoosable(index))
			selectedIndex = index;
		followSelection();
	}

	private boolean isChoosable(int index)
	{
		return texts[index] != null && styles[index] == 0 && mode != 4;
	}

	/**
	 * Lays the items out in a column of the given width. With fit set, each item's rectangle has
	 * the width of its own text; otherwise the column's.
	 */
	void measure(int width, int height, boolean fit)
	{
		contentWidth = width;
		columnWidth = width - 2 * MARGIN;
		titleWidth = title == null ? 0 : titleFont.stringWidth(title);
		if (titleImage != null)
			titleWidth = titleImage.getWidth();
		titleHeight = noTitle ? 0 : (titleImage != null ? titleImage.getHeight() : hasTitleSprite
			? titleSprite.getHeight() : titleFont.getHeight()) + titlePadding;
		lines = new String[itemCount][];
		int at = MARGIN + titleHeight;
		for (int i = 0; i != itemCount; i++)
		{
			if (texts[i] == null)
				continue;
			String text = options[i] == null ? texts[i] : texts[i] + ": " + options[i][toggles[i]];
			lines[i] = wrap(text, textFont, columnWidth);
			int widest = 0;
			// Widths use the selected font and heights the taller of both, so selecting an item
			// never changes the layout.
			for (int l = 0; l != lines[i].length; l++)
				widest = Math.max(widest, selectedFont.stringWidth(lines[i][l]));
			int itemHeight = lines[i].length * Math.max(textFont.getHeight(), selectedFont.getHeight()) + SPACING;
			if (itemSprites[i] != null)
				itemHeight = Math.max(itemHeight, itemSprites[i].getHeight());
			itemRects[i << 2] = MARGIN;
			itemRects[(i << 2) + 1] = at;
			itemRects[(i << 2) + 2] = fit ? widest : columnWidth;
			itemRects[(i << 2) + 3] = itemHeight;
			at += itemHeight;
		}
		bottom = at;
		// Example: height 200 with a 30-pixel bar and content ending at 185 gives 195 > 170, so
		// the form scrolls.
		scrollable = at + MARGIN > height - bar(height);
	}

	// The soft button bar covers only a form of this height that reaches the bottom of the screen.
	private int bar(int height)
	{
		// Example: with screen height 320 and y 100, the bar counts once height passes 190.
		return height > Screen.getHeight() - BAR - y ? BAR : 0;
	}

	int measureHeight(int width, int screenHeight)
	{
		measure(width, screenHeight, false);
		// Never taller than the screen above the bar.
		return Math.min(bottom + MARGIN, screenHeight - BAR);
	}

	void open()
	{
		result = null;
		pending = null;
		scroll = 0;
		// a selection made while the form was filled stays
		if (selectedIndex == -1)
			setSelected(focusIndex);
		// Without a usable focus the first choosable item is taken; the loop stops once one is
		// found.
		for (int i = 0; selectedIndex == -1 && i < itemCount; i++)
			if (isChoosable(i))
				selectedIndex = i;
		followSelection();
	}

	void close()
	{
		result = null;
		pending = null;
	}

	int[] update(int ms)
	{
		// A choice or Back is handed over once; other calls return null.
		result = pending;
		pending = null;
		return result;
	}

	private void choose(int index)
	{
		if (mode == 4)
			pending = new int[] {0, itemCount > 0 ? commands[0] : -1};
		else if (index >= 0 && itemStates[index] == 0)
		{
			if (options[index] != null)
			{
				toggles[index] = (toggles[index] + 1) % options[index].length;
				// The option's text changes, so lines and rectangles are measured again.
				measure(width, height, false);
			}
			pending = new int[] {index, commands[index]};
		}
	}

	private void move(int step)
	{
		if (mode == 4 || selectedIndex < 0)
		{
			// a text without choices scrolls by the screen's step, or by a line
			int pixels = GameScreen.getScrollStep(Screen.screenId);
			// When everything fits the upper bound is below 0, and max keeps scroll at 0.
			scroll = Math.max(0, Math.min(scroll + step * (pixels == 0 ? textFont.getHeight() : pixels),
				bottom + MARGIN - height + bar(height)));
			return;
		}
		int index = selectedIndex;
		// Wraps at both ends; the selected item is choosable, so at worst the loop ends on it.
		do
			index = (index + step + itemCount) % itemCount;
		while (!isChoosable(index));
		selectedIndex = index;
		followSelection();
	}

	// Scrolls so that the selected item is inside the form, above the soft button bar where it covers the form.
	private void followSelection()
	{
		if (selectedIndex < 0 || !scrollable)
			return;
		int top = itemRects[(selectedIndex << 2) + 1], itemBottom = top + itemRects[(selectedIndex << 2) + 3];
		if (top - scroll < titleHeight + MARGIN)
			scroll = top - titleHeight - MARGIN;
		else if (itemBottom - scroll > height - bar(height))
			scroll = itemBottom - height + bar(height);
	}

	void keyEvent(int keyCode, int stateId)
	{
		if (stateId == 3)
		{
			int action = Screen.getKeyAction(keyCode);
			if (action == 0)
				choose(selectedIndex);
			else if (action == 1)
				pending = new int[] {-1, -1};
			return;
		}
		if (stateId != 0)
			return;
		// Keys 52 and 54 only turn a choice item; 53 chooses any item.
		int keyChar = Screen.toKeyChar(keyCode);
		if (keyChar == 50)
			move(-1);
		else if (keyChar == 56)
			move(1);
		else if (keyChar == 53 || (keyChar == 52 || keyChar == 54) && selectedIndex >= 0 && options[selectedIndex] != null)
			choose(selectedIndex);
	}

	// A tap selects an item; a tap on the selected item chooses it.
	void pointerEvent(int px, int py, int type)
	{
		// Only presses count; releases and drags are ignored.
		if (type != 0)
			return;
		if (mode == 4)
		{
			choose(0);
			return;
		}
		for (int i = 0; i != itemCount; i++)
		{
			int top = y + itemRects[(i << 2) + 1] - scroll;
			if (isChoosable(i) && px >= x && px < x + width && py >= top && py < top + itemRects[(i << 2) + 3])
			{
				if (i == selectedIndex)
					choose(i);
				else
					selectedIndex = i;
				return;
			}
		}
	}

	void paint(Graphics g)
	{
		paint(g, 0, 0);
	}

	void paint(Graphics g, int dx, int dy)
	{
		int left = x + dx, top = y + dy;
		g.setClip(left, top, width, height);
		g.setColor(0xdde6ff);
		g.fillRect(left, top, width, height);
		g.setColor(0x333366);
		g.drawRect(left, top, width - 1, height - 1);
		if (titleImage != null)
			g.drawImage(titleImage, left + (width >> 1), top + MARGIN, Graphics.TOP | Graphics.HCENTER);
		else if (hasTitleSprite && titleSprite != null)
			titleSprite.paint(g, left + (width >> 1), top + MARGIN + titleSprite.getAnchorY());
		else if (title != null)
			titleFont.drawString(g, title, left + (width >> 1), top + MARGIN, Graphics.TOP | Graphics.HCENTER);
		// Items scroll under the title without covering it.
		g.clipRect(left, top + titleHeight + MARGIN, width, height - titleHeight - MARGIN);
		for (int i = 0; i != itemCount; i++)
		{
			if (lines[i] == null)
				continue;
			int itemTop = top + itemRects[(i << 2) + 1] - scroll;
			if (i == selectedIndex)
			{
				g.setColor(0xcc6600);
				// Two pixels short, so neighbouring highlights keep a gap.
				g.fillRect(left + 4, itemTop, width - 8, itemRects[(i << 2) + 3] - 2);
			}
			if (itemSprites[i] != null)
				itemSprites[i].paint(g, left + MARGIN + itemSprites[i].getAnchorX(), itemTop + itemSprites[i].getAnchorY());
			BitmapFont font = i == selectedIndex ? selectedFont : textFont;
			int centre = left + (width >> 1);
			for (int l = 0; l != lines[i].length; l++)
				font.drawString(g, lines[i][l], styles[i] == 0 ? centre : left + MARGIN,
					itemTop + SPACING / 2 + l * font.getHeight(), Graphics.TOP | (styles[i] == 0 ? Graphics.HCENTER : Graphics.LEFT));
			// a locked item is marked with a bar across it
			if (itemStates[i] != 0)
			{
				g.setColor(0x888888);
				g.fillRect(left + MARGIN, itemTop + (itemRects[(i << 2) + 3] >> 1), width - 2 * MARGIN, 2);
			}
		}
		// The clip goes back to the whole 432-pixel-wide screen for whatever paints next.
		g.setClip(0, 0, 432, Screen.getHeight());
	}

	// Breaks text into lines that fit width, at spaces and at \n.
	static String[] wrap(String text, BitmapFont font, int width)
	{
		java.util.Vector result = new java.util.Vector();
		String[] paragraphs = Screen.split(text, '\n');
		for (int p = 0; p != paragraphs.length; p++)
		{
			String line = "";
			String[] words = Screen.split(paragraphs[p], ' ');
			for (int w = 0; w != words.length; w++)
			{
				String longer = line.length() == 0 ? words[w] : line + " " + words[w];
				// A single word wider than width stays whole on its own line.
				if (line.length() != 0 && font.stringWidth(longer) > width)
				{
					result.addElement(line);
					longer = words[w];
				}
				line = longer;
			}
			result.addElement(line);
		}
		String[] lines = new String[result.size()];
		result.copyInto(lines);
		return lines;
	}

	// Direction 2 runs from the top colour down to the bottom one; others from left to right.
	static void fillGradient(Graphics g, int x, int y, int width, int height, int from, int to, int direction)
	{
		int steps = direction == 2 ? height : width;
		for (int i = 0; i < steps; i++)
		{
			// The last line is blended (steps - 1)/steps of the way, so to is never reached: 4
			// steps give 0, 1/4, 2/4 and 3/4.
			g.setColor(MathUtil.blendColor(from, to, i, steps));
			if (direction == 2)
				g.drawLine(x, y + i, x + width - 1, y + i);
			else
				g.drawLine(x + i, y, x + i, y + height - 1);
		}
	}
}
