import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The screen engine and the device facade. The screens are rows of /screens.txt; the engine builds
 * and runs them through GameScreen's hooks, loads their resource groups step by step behind the
 * loading screen, and follows the routes of their items and exits. It also serves texts per
 * language, app properties, records, sound and soft buttons.
 */
final class Screen
{
	// The descriptor attribute of each app property index the game reads.
	private static final String[] PROPERTIES = {null, null, null, null, null, "DCThrill-Links", null,
		"DCThrill-Language", null, null, null, null, null, null, null, null, "DCThrill-Keys"};
	// Languages: label and value, the value naming /text_VALUE.txt.
	private static final String[][] SLOTS = {{"English", "en"}, {"Deutsch", "de"}};
	/**
	 * Key codes treated as the left and right soft keys; BAR is the height in px of the tap strip
	 * at the bottom.
	 */
	private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, BAR = 30;
	static int screenId = -1;
	static Draw form;
	/**
	 * Text ids of the soft button labels; slot 0 is drawn on the left and slot 5 on the right, -1
	 * is none.
	 */
	static int[] buttons = {-1, -1, -1, -1, -1, -1};
	// The music or sound playing, -1 for none.
	static int sound = -1;
	private static GameScreen screens;
	private static final Hashtable table = new Hashtable();
	private static Hashtable texts;
	/**
	 * target is the screen being loaded; total and done count its load steps for the progress bar;
	 * step is the step within the group now loading; last is passed to enterForm as the previous
	 * screen.
	 */
	private static int slot, soundLevel = 3, target, last = -1, total, done, step;
	private static final boolean[] loaded = new boolean[16];
	private static Player player;
	private static PauseMenu pauseMenu;

	static void start(GameScreen gameScreen)
	{
		screens = gameScreen;
		screenId = last = -1;
		// Flags are cleared without releaseResource, so every group is loaded again after a
		// restart.
		for (int g = 0; g != loaded.length; g++)
			loaded[g] = false;
		go(29);
	}

	// Reads the table once; the language of property 7, if set, is the first one.
	static void init()
	{
		// A "screen ID" line opens a screen and is itself its header row 0; lines before the first
		// screen, "#" lines and empty lines are skipped.
		String[] lines = split(ImageLoader.readText("/screens.txt"), '\n');
		Vector rows = null;
		for (int i = 0; i != lines.length; i++)
		{
			String[] cells = split(lines[i].trim(), ' ');
			if (cells[0].equals("screen"))
				table.put(Integer.valueOf(cells[1]), rows = new Vector());
			if (rows != null && !cells[0].startsWith("#") && cells[0].length() > 0)
				rows.addElement(cells);
		}
		// An unset or unknown language stops the loop at slot 0, the first language.
		for (slot = SLOTS.length - 1; slot > 0 && !SLOTS[slot][1].equals(getProperty(7)); slot--);
		applySlot(SLOTS[slot][1]);
		pauseMenu = new PauseMenu();
	}

	private static Vector rows(int id)
	{
		return (Vector)table.get(new Integer(id));
	}

	private static String[] header(int id)
	{
		return (String[])rows(id).elementAt(0);
	}

	// Whether screen id lists resource group g.
	private static boolean needs(int id, int g)
	{
		// The comma wrapping stops group 1 matching in "11": ",11,3," holds ",3," but not ",1,".
		return ("," + header(id)[6] + ",").indexOf("," + g + ",") >= 0;
	}

	// Goes to a screen: releases the groups it does not need and loads those it lacks first.
	static void go(int id)
	{
		// Unneeded groups are released before anything is loaded.
		for (int g = 0; g != loaded.length; g++)
			if (loaded[g] && !needs(id, g))
			{
				loaded[g] = false;
				screens.releaseResource(g);
			}
		target = id;
		total = 0;
		done = 0;
		step = 0;
		for (int g = 0; g != loaded.length; g++)
			if (needs(id, g) && !loaded[g])
				total += screens.getMenuMode(g);
		// With nothing to load the screen is entered at once; otherwise screenId -1 shows the
		// loading screen and each tick runs one step.
		if (total > 0)
		{
			screens.layoutText();
			screenId = -1;
		}
		else
			load();
	}

	// One load step; the screen is entered once every group it needs is loaded.
	private static void load()
	{
		for (int g = 0; g != loaded.length; g++)
			if (needs(target, g) && !loaded[g])
			{
				// A group with no steps left is marked loaded in the same call and the loop goes
				// on to the next group.
				if (step < screens.getMenuMode(g))
				{
					screens.onSoftKey(g, step++);
					done++;
					return;
				}
				loaded[g] = true;
				step = 0;
			}
		enter(target);
	}

	private static void enter(int id)
	{
		// Kept before screenId and last are overwritten below.
		int previous = last;
		Vector rows = rows(id);
		String[] head = (String[])rows.elementAt(0);
		clearButtons();
		form = null;
		if (head[2].equals("form"))
		{
			form = new Draw();
			int count = 0;
			// Items are the non-exit rows after the header, and item i is read from row i + 1, so
			// exit rows have to follow every item row.
			for (int i = 1; i != rows.size(); i++)
				if (!((String[])rows.elementAt(i))[0].equals("exit"))
					count++;
			screens.layoutItem(id, form, count, count, Integer.parseInt(head[4]));
			int title = Integer.parseInt(head[3]);
			screens.setLabel(form, title == -1 ? null : getText(title), null, 0);
			screens.updateFormState(id, form, 1);
			for (int i = 0; i != count; i++)
			{
				String[] row = (String[])rows.elementAt(i + 1);
				String text = screens.getLabel(id, Integer.parseInt(row[1]), i);
				if (row[0].equals("text"))
					screens.setItemText(id, form, i, 1, text, null, null, -1);
				else if (screens.isCommandVisible(Integer.parseInt(target(row[3], true))))
				{
					if (row[0].equals("choice"))
					{
						// The option text ids start at column 4.
						String[] options = new String[row.length - 4];
						for (int o = 0; o != options.length; o++)
							options[o] = getText(Integer.parseInt(row[o + 4]));
						screens.setItemOptions(id, form, i, text, null, null, options, null, null,
							Integer.parseInt(row[2]));
					}
					else
					{
						screens.setItemText(id, form, i, 0, text, null, null, Integer.parseInt(row[2]));
						if (row.length > 4)
							screens.setItemValue(id, form, Integer.parseInt(row[4]), i);
					}
				}
			}
			screens.updateFormState(id, form, 2);
			GameScreen.setMode(form, Integer.parseInt(head[5]));
			screens.layoutForm(form);
			form.open();
		}
		// Select, and Back where the screen has a way back; board screens set their own.
		if (form != null || exit(id, -3) != null)
			setButton(0, 1);
		if (exit(id, -3) != null)
			setButton(5, 3);
		// Set before enterForm so the hook already sees the new screen.
		screenId = last = id;
		screens.enterForm(previous, id, form);
	}

	private static String exit(int id, int result)
	{
		Vector rows = rows(id);
		for (int i = 1; i != rows.size(); i++)
		{
			String[] row = (String[])rows.elementAt(i);
			// The first exit row with the result wins.
			if (row[0].equals("exit") && Integer.parseInt(row[1]) == result)
				return row[2];
		}
		return null;
	}

	/**
	 * The target of a route: the first alternative whose action isActionEnabled allows and whose
	 * target isCommandVisible allows, or "-" to stay. Asking an action may act, so a look ahead
	 * (peek) takes the first target without asking.
	 */
	private static String target(String route, boolean peek)
	{
		String[] alternatives = split(route, ',');
		for (int i = 0; i != alternatives.length; i++)
		{
			// An alternative without '>' has no action: at is -1 and the whole alternative is the
			// target.
			int at = alternatives[i].indexOf('>');
			String to = alternatives[i].substring(at + 1);
			if (peek)
				return to.equals("-") ? "-1" : to;
			if ((at < 0 || screens.isActionEnabled(Integer.parseInt(alternatives[i].substring(0, at))))
				&& (to.equals("-") || screens.isCommandVisible(Integer.parseInt(to))))
				return to;
		}
		// No alternative allowed: stay on the screen.
		return "-";
	}

	private static void follow(String route)
	{
		String to = route == null ? "-" : target(route, false);
		if (!to.equals("-"))
			go(Integer.parseInt(to));
	}

	// One tick of ms milliseconds.
	static void tick(int ms)
	{
		// While loading, a tick is only a load step and no keys are handled.
		if (screenId == -1)
		{
			load();
			return;
		}
		int id = screenId;
		// A result other than -1 from the hook wins over the form; without an exit row for it the
		// result itself is taken as the route.
		int result = screens.handleKey(id, ms);
		if (result != -1)
		{
			if (result == -3)
				screens.onMenuEvent(id, 1);
			String route = exit(id, result);
			follow(route == null ? String.valueOf(result) : route);
			return;
		}
		int[] chosen;
		if (form == null || (chosen = form.update(ms)) == null)
			return;
		if (chosen[0] == -1)
		{
			screens.onMenuEvent(id, 1);
			follow(exit(id, -3));
			return;
		}
		// The command runs before the route, so the route's actions see what it did.
		if (form.commands[chosen[0]] >= 0)
			screens.runCommand(form.commands[chosen[0]]);
		Vector rows = rows(id);
		int row = 0;
		// Maps the chosen item back to its row, counting only non-exit rows as in enter.
		for (int i = 1; i != rows.size(); i++)
			if (!((String[])rows.elementAt(i))[0].equals("exit") && row++ == chosen[0])
			{
				follow(((String[])rows.elementAt(i))[3]);
				return;
			}
		// An item without a row follows the -2 exit.
		follow(exit(id, -2));
	}

	static void paint(Graphics g)
	{
		if (screenId == -1)
		{
			// total 0 counts as complete and avoids dividing by zero; 3 of 12 steps shows 25.
			screens.paintProgress(g, total == 0 ? 100 : done * 100 / total);
			return;
		}
		if (form != null)
		{
			GameScene.paintBackground(g);
			screens.paintForm(screenId, g, form);
		}
		else
			screens.paintState(screenId, g);
		if (!GameScreen.isNavigationKey(screenId))
			return;
		for (int i = 0; i != 6; i++)
			if (buttons[i] != -1)
				DCThrill.font.drawString(g, getText(buttons[i]), i == 0 ? 5 : 427, getHeight() - 5,
					Graphics.BOTTOM | (i == 0 ? Graphics.LEFT : Graphics.RIGHT));
	}

	static void keyPressed(int code)
	{
		key(code, 0);
	}

	static void keyReleased(int code)
	{
		key(code, 1);
	}

	private static void key(int code, int state)
	{
		// Keys are ignored while loading.
		if (screenId == -1)
			return;
		if (code == SOFT_LEFT || code == SOFT_RIGHT)
		{
			// Soft keys act on press only.
			if (state != 0)
				return;
			int button = code == SOFT_LEFT ? 0 : 5;
			String route = exit(screenId, -4);
			// The right soft key with no form follows the -4 exit; otherwise the button's text id
			// is sent back in as a key code with state 3.
			if (button == 5 && form == null && route != null)
				follow(route);
			else if (buttons[button] != -1)
				key(buttons[button], 3);
			return;
		}
		if (form != null)
			form.keyEvent(code, state);
		screens.onKeyAction(screenId, code, state);
	}

	// Type 0 press, 1 release, 2 drag. A press on the soft button bar is that side's soft key.
	static void pointer(int x, int y, int type)
	{
		if (screenId == -1)
			return;
		// A tap in the bottom 30 px acts as a soft key only in the left quarter (x below 108) or
		// the right quarter (x from 324) and only when that button is set.
		if (type == 0 && y >= getHeight() - BAR && (x < 108 && buttons[0] != -1 || x >= 324 && buttons[5] != -1))
		{
			key(x < 108 ? SOFT_LEFT : SOFT_RIGHT, 0);
			return;
		}
		if (form != null)
			form.pointerEvent(x, y, type);
		screens.onPointerAction(screenId, x, y, type);
	}

	static int getHeight()
	{
		// 640 when there is no current canvas.
		return AppState.current == null ? 640 : AppState.current.getHeight();
	}

	static String getText(int id)
	{
		String text = (String)texts.get(new Integer(id));
		return text == null ? "" : text;
	}

	// Puts args[0] for %1, args[1] for %2 and so on.
	static String format(String text, String[] args)
	{
		for (int i = 0; i != args.length; i++)
		{
			int at = text.indexOf("%" + (i + 1));
			// Only the first occurrence of each %n is replaced, and at + 2 assumes a single digit,
			// so only %1 to %9 work.
			if (at >= 0)
				text = text.substring(0, at) + args[i] + text.substring(at + 2);
		}
		return text;
	}

	static String getProperty(int index)
	{
		// Indices with no attribute name give null without asking the app; an index past 16
		// throws.
		return PROPERTIES[index] == null ? null : DCThrill.instance.getAppProperty(PROPERTIES[index]);
	}

	static String[][] getSlotTable()
	{
		return SLOTS;
	}

	static int getCurrentSlot()
	{
		return slot;
	}

	// Loads the texts of the language whose value is given.
	static void applySlot(String value)
	{
		// An unknown value falls back to slot 0.
		for (slot = SLOTS.length - 1; slot > 0 && !SLOTS[slot][1].equals(value); slot--);
		texts = new Hashtable();
		String[] lines = split(ImageLoader.readText("/text_" + SLOTS[slot][1] + ".txt"), '\n');
		for (int i = 0; i != lines.length; i++)
		{
			int at = lines[i].indexOf(' ');
			// Lines are "ID text"; a line without a space, with a leading space, or starting with
			// "#" is skipped.
			if (at > 0 && !lines[i].startsWith("#"))
			{
				StringBuffer text = new StringBuffer(lines[i].substring(at + 1).trim());
				// The two characters backslash and n become a real line break.
				for (int n; (n = text.toString().indexOf("\\n")) >= 0; )
					text.delete(n, n + 2).insert(n, '\n');
				texts.put(Integer.valueOf(lines[i].substring(0, at)), text.toString());
			}
		}
	}

	static byte[] loadRecord(String name)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, false);
			// Only record 1 is read; a missing store or any failure gives null.
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		}
		catch (Exception none)
		{
			return null;
		}
	}

	static void saveRecord(String name, byte[] data, int id)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			// addRecord takes the next free id, which is id only when the store holds exactly id -
			// 1 records.
			if (store.getNumRecords() < id)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(id, data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception ignore) {}
	}

	/**
	 * Plays a sound: 65536 the menu music, 65537 a click, 65538..65540 the music of worlds 0..2.
	 * The sounds are silent placeholders: each plays /silence.wav. Nothing plays at sound level 0.
	 */
	static void playSound(int id, int loops)
	{
		// Stopped first so at most one player exists; sound stays -1 when the level is 0.
		stopSound();
		if (soundLevel == 0)
			return;
		sound = id;
		try
		{
			player = Manager.createPlayer(Screen.class.getResourceAsStream("/silence.wav"), "audio/x-wav");
			player.setLoopCount(loops);
			player.start();
		}
		catch (Exception silent) {}
	}

	static void stopSound()
	{
		sound = -1;
		if (player != null)
			player.close();
		player = null;
	}

	static int getSoundLevel()
	{
		return soundLevel;
	}

	// The sound level: 0 off, 3 on. Turning it off stops the sound.
	static void setSoundLevel(int level)
	{
		Screen.soundLevel = level;
		if (level == 0)
			stopSound();
	}

	static void setButton(int slot, int textId)
	{
		buttons[slot] = textId;
	}

	static void clearButtons()
	{
		for (int i = 0; i != 6; i++)
			buttons[i] = -1;
	}

	static int toKeyChar(int keyCode)
	{
		// The digit codes 48 to 57 are '0' to '9'; -1, -3, -4, -2 and -5 map to the codes of 2, 4,
		// 6, 8 and 5.
		if (keyCode >= 48 && keyCode <= 57)
			return keyCode;
		switch (keyCode)
		{
		case -1: return 50;
		case -3: return 52;
		case -4: return 54;
		case -2: return 56;
		case -5: return 53;
		}
		return 0;
	}

	// A soft key's text id: 0 for Select (confirm), 1 for Back.
	static int getKeyAction(int code)
	{
		return code == 1 ? 0 : code == 3 ? 1 : -1;
	}

	static void clearCache()
	{
		ImageLoader.table = null;
	}

	static PauseMenu getPauseMenu()
	{
		return pauseMenu;
	}

	static String[] split(String text, char separator)
	{
		Vector parts = new Vector();
		int from = 0;
		// With a space separator, empty parts between separators are dropped; any other separator
		// keeps them. The last part is always added, so "" gives [""] and "a,,b" on ',' gives
		// ["a", "", "b"].
		for (int at; (at = text.indexOf(separator, from)) >= 0; from = at + 1)
			if (at > from || separator != ' ')
				parts.addElement(text.substring(from, at));
		parts.addElement(text.substring(from));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
