/*
 * Runs the numbered screens of a game: ticks, painting, key and pointer input, form-building
 * callbacks, background sound and a small saved settings record. The host calls handleKey each
 * tick; it runs timers and the Playlist pages, pause menu or Board for the current screen id, and
 * returns -1 to stay or another code. paintState, onKeyAction and onPointerAction branch on the
 * same screen ids. enterForm has to run when a screen is entered, because it stores currentMenu
 * and currentScreen, which runCommand, layoutText and the slot handlers read later. Most game
 * state lives in the static Board, Playlist, Screen and AppState classes, and the slot and
 * more-games flag are kept in the "settings" record.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
	/**
	 * Owner whose selectSlot is called whenever the chosen slot changes.
	 */
	private DCThrill host;
	/**
	 * Loaded by onSoftKey(3, 2), dropped by releaseResource(3) and drawn only on screen 29.
	 */
	private Image splash;
	/**
	 * Counts down by elapsed on screens 29 and 30; enterForm sets it to 5000 for screen 30 and a
	 * confirm sets it to 0, so the next tick ends the screen.
	 */
	private int countdown = 3000;
	/**
	 * introPanel is drawn on screen 30; tipPanel is the banner in paintProgress, and its height
	 * goes into contentHeight.
	 */
	private Sprite introPanel, tipPanel;
	/**
	 * Form passed to the latest enterForm; runCommand and the slot handlers read its selectedIndex
	 * and toggles.
	 */
	private Draw currentMenu;
	private int currentScreen;
	private boolean skipFirstKey;
	/**
	 * Sound mode last started by enterForm, or -1 for none, so a screen change that keeps the same
	 * mode does not restart it.
	 */
	private int lastSound = -1;
	/**
	 * Set by handleKey when the playlist closes; true only when a link was opened.
	 */
	private boolean linkOpened;
	/**
	 * Stored in byte 3 of the settings record; it chooses which of items 1 and 6 on form 0 are
	 * shown.
	 */
	private boolean moreGamesSeen;
	/**
	 * -1 means no slot has been chosen; action 41 and command 8 are available only in that case.
	 */
	private int savedSlot = -1;
	// Secret key sequence (key characters) checked on the main screen
	private static final int[] keySequence = {
		50, 54, 50, 55, 56, 51, 55,
		57, 57};
	/**
	 * Ring buffer of the last keySequence.length key characters; keyIndex counts the keys pressed
	 * and is taken modulo the length.
	 */
	private int[] keyHistory;
	private int keyIndex;
	/**
	 * Popup built on screen 0 when the sequence matches; handleKey closes it once popupTimer runs
	 * out.
	 */
	private Draw popupForm;
	private int popupTimer;
	private boolean hasMoreGames;
	private boolean showThanks = false;
	private PauseMenu pauseMenu;
	/**
	 * While set, handleKey does not raise AppState.needsRefresh; enterForm sets it only for screen
	 * 36.
	 */
	private boolean suppressNextKey;
	private boolean menuAvailable;
	/**
	 * One-shot flag from requestSkip that makes the next handleKey return -1 and do nothing else.
	 */
	private boolean skipNextKey;
	/**
	 * Stays null if the font cannot be built, and forms 7 and 8 then get null fonts.
	 */
	private BitmapFont textRenderer;
	private boolean softKeyDown;
	/**
	 * Set by a fire key on screen 65537 and cleared by the next tick, which returns 1.
	 */
	private boolean fireReady;
	/**
	 * Lines of text -2 for the progress screen; paintProgress draws them only when linesReady is
	 * true.
	 */
	private String[] wrappedLines;
	private boolean showBanner, linesReady;
	private int contentHeight;

	/**
	 * Reads the pause menu, builds the small font and picks the starting slot. Property 7 selects
	 * the current slot and a one-entry slot table selects 0, but a stored settings record
	 * overrides both.
	 */
	public GameScreen(DCThrill owner)
	{
		host = owner;
		// Only the presence of property 5 matters here, not its value.
		hasMoreGames = Screen.getProperty(5) != null;
		pauseMenu = Screen.getPauseMenu();
		showThanks = pauseMenu.enabled;
		try
		{
			textRenderer = new BitmapFont(Font.getFont(Font.FACE_MONOSPACE,
				Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
		}
		catch (IOException ignore) {}
		lastSound = -1;
		AppState.needsRepaint = true;
		if (Screen.getProperty(7) != null)
			savedSlot = Screen.getCurrentSlot();
		else if (Screen.getSlotTable().length == 1)
			savedSlot = 0;
		byte[] settings;
		if ((settings = Screen.loadRecord("settings")) != null)
		{
			// Record layout matches saveSettings: byte 0 is the slot and byte 3 the more-games
			// flag, so the record needs at least 4 bytes.
			savedSlot = settings[0];
			host.selectSlot(savedSlot);
			moreGamesSeen = settings[3] == 1;
		}
	}

	public void reset()
	{
		skipFirstKey = true;
		lastSound = -1;
	}

	/**
	 * Releases the state of the screen being left, then lays out the progress screen: banner, 15
	 * px of margins, bar, and the wrapped text if it fits.
	 */
	public void layoutText()
	{
		if (currentScreen == 32)
			Playlist.reset();
		else if (currentScreen == 35 || currentScreen == 33 || currentScreen == 37 || currentScreen == 38 || currentScreen == 34)
			pauseMenu.dismiss();

		// Bar height scales with the screen: a 320 px screen gives 320*8/208 = 12 px, and 5 px is
		// the minimum on small screens.
		contentHeight = (showBanner ? tipPanel.getHeight() : 0) + 15 +
			Math.max((Screen.getHeight() << 3) / 208, 5);
		linesReady = false;
		wrappedLines = Draw.wrap(Screen.getText(-2), DCThrill.textFont, 422);
		int linesHeight = DCThrill.textFont.getHeight() * wrappedLines.length;
		// The text is shown only when banner, bar and every line fit on the screen, and only then
		// is its height added to contentHeight, which paintProgress uses for centring.
		if (contentHeight + linesHeight <= Screen.getHeight())
		{
			linesReady = true;
			contentHeight += linesHeight;
			wrappedLines = Draw.wrap(Screen.getText(-2),
				DCThrill.textFont, 422);
		}
		Board.prepare();
	}

	/**
	 * Per-tick update. elapsed is the time since the previous tick, and it is subtracted
	 * from the timers below. -1 means stay on this screen; any other value is returned to the
	 * caller as the next step.
	 */
	public int handleKey(int screenId, int elapsed)
	{
		// When suppressNextKey is not set, every tick asks for a refresh, including ticks that
		// return early.
		if (!suppressNextKey)
			AppState.needsRefresh = true;
		if (skipNextKey)
		{
			skipNextKey = false;
			return -1;
		}
		// The first tick after reset() on screen 36 returns 24 at once, before the Board runs.
		if (skipFirstKey)
		{
			skipFirstKey = false;
			if (screenId == 36)
				return 24;
		}
		switch (screenId)
		{
		case 29:
		case 30:
			// With 100 per tick, 3000 reaches exactly 0 after 30 ticks, which is not below 0, so
			// the 31st tick returns -2.
			if ((countdown -= elapsed) < 0)
			{
				return -2;
			}
			break;
		case 31:
		case 32:
		{
			AppState.needsRefresh = true;
			int result = 0;
			Playlist.elapsed += elapsed;
			int status;
			// With no links the playlist ends at once with status 2.
			if (Playlist.links.length == 0)
				status = 2;
			else
			{
				Draw page = null;
				if (Playlist.page >= 0)
					page = Playlist.pages[Playlist.page];
				else if (Playlist.page == -1)
					page = Playlist.failForm;
				else if (Playlist.page == -2)
					page = Playlist.noLinkForm;
				// On the first tick for a page, the form is opened and shownPage is recorded;
				// later ticks update it until update returns a command.
				if (Playlist.activeForm != null && Playlist.activeForm == page)
				{
					int[] command;
					if ((command = Playlist.activeForm.update(elapsed)) != null)
					{
						// A negative shownPage means a message form: leaving the no-link form goes
						// back to the page it came from, and leaving the fail form closes the
						// playlist.
						if (Playlist.shownPage < 0)
						{
							if (Playlist.shownPage == -2)
								Playlist.page = Playlist.returnPage;
							else
								result = 2;
						}
						else if (command[1] == Playlist.confirmCommand)
						{
							// An entry of "nolink" shows the no-link form. A link that cannot be
							// opened shows the fail form (page -1), and one that opens ends with
							// result 1.
							if ((Playlist.link = Playlist.links[Playlist.shownPage]).equals("nolink"))
							{
								Playlist.returnPage = Playlist.shownPage;
								Playlist.page = -2;
							}
							else if (AppState.openLink(Playlist.link))
								result = 1;
							else
								Playlist.page = -1;
						}
						else
							result = 2;
					}
				}
				else
				{
					Playlist.shownPage = Playlist.page;
					Playlist.activeForm = page;
					page.open();
				}
				// Any result closes the playlist and drops its forms, arrows and the screen cache,
				// so the next visit builds them again.
				if (result != 0)
				{
					Playlist.shownPage = 0;
					Playlist.page = 0;
					Screen.clearCache();
					Playlist.activeForm = null;
					Playlist.pages = null;
					Playlist.failForm = null;
					Playlist.noLinkForm = null;
					Playlist.leftArrow = null;
					Playlist.rightArrow = null;
				}
				status = result;
			}
			if (status != 0)
			{
				// Only an opened link sets linkOpened. enterForm then leaves the
				// sound alone on moves to or from screen 32.
				linkOpened = status == 1;
				return -3;
			}
			break;
		}
		case 33:
		case 34:
		case 35:
		case 37:
		case 38:
		{
			int status;
			if ((status = pauseMenu.update(elapsed)) != 0)
			{
				// getLabel swaps in text 80 for item 0 of form 3 while showThanks is set. Screen
				// 35 leaves with -3, the others with -2.
				showThanks = status == 4;
				if (screenId == 35)
					return -3;
				return -2;
			}
			break;
		}
		case 36:
		{
			int result;
			// Board results map to codes: 1 gives 24, 4 gives 27, 2 gives 26; anything else stays
			// on the screen.
			if ((result = Board.update(elapsed)) == 1)
				return 24;
			if (result == 4)
			{
				return 27;
			}
			if (result == 2)
				return 26;
			break;
		}
		case 39:
			if (Board.update(elapsed) == 2)
			{
				return -2;
			}
			break;
		case 40:
		{
			int result;
			if ((result = Board.update(elapsed)) == 2)
			{
				return -2;
			}
			if (result == 3)
				return -3;
			break;
		}
		case 65537:
			if (fireReady)
			{
				fireReady = false;
				return 1;
			}
			break;
		case 65541:
		{
			int result;
			if ((result = Board.update(elapsed)) == 2)
			{
				return -2;
			}
			if (result == 3)
				return -3;
			break;
		}
		}
		// The popup timer runs only on ticks that reach this point, not on those that returned
		// earlier.
		if (popupTimer > 0)
		{
			popupTimer -= elapsed;
			if (popupTimer <= 0 && popupForm != null)
			{
				popupForm.close();
				popupForm = null;
			}
		}
		return -1;
	}

	public void paintState(int screenId, Graphics graphics)
	{
		switch (screenId)
		{
		// Screens not listed here are painted by paintForm.
		default:
			return;
		case 29:
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 432, Screen.getHeight());
			// The splash is centred on the 432 px wide screen.
			graphics.drawImage(splash, 216, Screen.getHeight() / 2,
				Graphics.HCENTER | Graphics.VCENTER);
			return;
		case 30:
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 432, Screen.getHeight());
			introPanel.paint(graphics, 216, Screen.getHeight() / 2);
			return;
		case 31:
		case 32:
			paintBackground(graphics);
			if (Playlist.shownPage < 0)
			{
				if (Playlist.shownPage == -1)
					Playlist.failForm.paint(graphics, 0, 0);
				if (Playlist.shownPage == -2)
					Playlist.noLinkForm.paint(graphics, 0, 0);
				return;
			}
			if (Playlist.activeForm != null)
			{
				int x = 0;
				// With more than one page the form is moved right by the arrow width plus 5 px to
				// leave room for the left arrow.
				if (Playlist.pageCount > 1)
					x = Playlist.rightArrow.getWidth() + 5;
				Playlist.activeForm.paint(graphics, x, 0);
				if (Playlist.shownPage > -1 && Playlist.pageCount > 1)
				{
					// arrows bounce back and forth over time
					int offset = Playlist.elapsed / 120 % 5;
					// Offset runs 0..4 and steps once every 120 time units, so the left arrow's edge
					// moves from x 5 to 1 while the right one's moves from 427 to 431.
					graphics.drawImage(Playlist.leftArrow, 5 - offset, Screen.getHeight() / 2,
						Graphics.LEFT | Graphics.VCENTER);
					graphics.drawImage(Playlist.rightArrow, offset + 427, Screen.getHeight() / 2,
						Graphics.RIGHT | Graphics.VCENTER);
				}
			}
			return;
		case 33:
		case 34:
		case 35:
		case 37:
		case 38:
			paintBackground(graphics);
			if (pauseMenu.enabled && !pauseMenu.hidden && pauseMenu.form != null)
				pauseMenu.form.paint(graphics, 0, 0);
			return;
		case 36:
		case 39:
		case 40:
		case 65541:
			Board.paint(graphics);
			return;
		}
	}

	/**
	 * Saves settings on a few screen changes, prepares the entered screen, picks the background
	 * sound and records the form and screen id.
	 */
	public void enterForm(int previousId, int screenId, Draw form)
	{
		suppressNextKey = false;
		if ((screenId == 0 && (previousId == 4 || previousId == 12)) || (screenId == 45 && previousId == 11) || (screenId == 36 && previousId == 10))
			saveSettings();
		switch (screenId)
		{
		case 0:
			// Coming back from the playlist puts the focus on item 6 of the main menu.
			if (previousId == 32)
				form.setSelected(6);
			break;
		default:
			break;
		case 22:
		case 23:
		case 39:
		case 40:
		case 65541:
			Board.enter(previousId, screenId);
			break;
		case 30:
			AppState.needsRepaint = true;
			// The panels are loaded only once; later visits just wrap text 2 and throw the result
			// away.
			if (introPanel == null)
			{
				introPanel = new Sprite(ImageLoader.load(65604, true), true);
				tipPanel = new Sprite(ImageLoader.load(65602, true), true);
			}
			else
				Draw.wrap(Screen.getText(2), DCThrill.titleFont, 414);
			countdown = 5000;
			showBanner = true;
			break;
		case 36:
			Board.enter(previousId, screenId);
			suppressNextKey = true;
			break;
		}
		// Both tests must pass before the sound changes, so after a link is opened any move to or
		// from screen 32 keeps the sound as it is.
		if (!linkOpened || previousId != 32)
			if (!linkOpened || (screenId != 32 && previousId != 32))
			{
				int mode = -1;
				switch (screenId)
				{
				case 0:
				case 1:
				case 2:
				case 3:
				case 5:
				case 14:
				case 17:
				case 18:
				case 24:
				case 26:
				case 27:
				case 30:
				case 39:
				case 65536:
				case 65538:
				case 65539:
				case 65540:
				case 65541:
					// Menu screens share mode 65536.
					mode = 65536;
					break;

				case 15:
				case 16:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 25:
				case 36:
				case 40:
				case 65537:
					// Game screens use Board.activeTrack, so tracks 0, 1 and 2 give 65538, 65539
					// and 65540. With no track, mode is 65536, except on screen 36, which stays -1
					// and so stops the sound.
					switch (Board.activeTrack)
					{
						case 0: mode = 65538; break;
						case 1: mode = 65539; break;
						case 2: mode = 65540; break;
						default: break;
					}
					if (screenId != 36 && mode == -1)
						mode = 65536;
					break;

				default:
					break;
				}
				// A mode equal to lastSound keeps the sound playing without a restart.
				if (mode == -1)
					Screen.stopSound();
				else if (mode != lastSound)
					Screen.playSound(mode, -1);
				lastSound = mode;
			}
		currentMenu = form;
		currentScreen = screenId;
	}

	public void onKeyAction(int screenId, int keyCode, int stateId)
	{
		int keyChar = Screen.toKeyChar(keyCode);
		// Confirm is key character 53 on state 0, or key action 0 on state 3, the same pair that
		// ends the splash screens.
		boolean confirm = (stateId == 0 && keyChar == 53) ||
			(stateId == 3 && Screen.getKeyAction(keyCode) == 0);
		switch (screenId)
		{
		case 0:
			// The sequence is checked only while property 16 is present.
			if (stateId == 0 && Screen.getProperty(16) != null)
			{
				if (keyHistory == null)
					keyHistory = new int[keySequence.length];
				// Example with length 9: the ninth key has keyIndex 8 and lands in slot 8, and the
				// loop then reads slots 0 to 8, oldest first.
				keyHistory[keyIndex % keySequence.length] = keyChar;
				boolean mismatch = false;
				// Reads the ring from oldest to newest: offset i+1 past keyIndex, so the last step
				// lands on the key just pressed. A wrong key sets mismatch, so !mismatch
				// means the whole sequence matched in order.
				for (int i = 0; i < keySequence.length && !mismatch; i++)
				{
					if (keyHistory[(keyIndex + i + 1) % keySequence.length]
						!= keySequence[i])
					{
						mismatch = true;
					}
				}
				if (!mismatch)
				{
					Board.unlock();
					// On a 320 px screen the popup is 240 px high at y 40; its 324 px width at x
					// 54 centres it on the 432 px width.
					int popupHeight = Screen.getHeight() - (Screen.getHeight() >> 2);
					int popupY = (Screen.getHeight() - popupHeight) >> 1;
					popupTimer = 2000;
					popupForm = new Draw();
					popupForm.setLayout(1,
						1, 3);
					popupForm.addItem(0,
						1, Screen.getText(81),
						null, -1);
					popupForm.values[0] = 1;
					popupForm.setMode(4);
					popupForm.setBounds(54, popupY,
						324, popupHeight);
				}
				keyIndex++;
				return;
			}
			break;
		case 7:
			return;
		case 8:
			if (stateId == 0 && (keyChar == 50 || keyChar == 56))
			{
				// Keys 50 and 56 on screen 8 apply the slot in column 1 of the row at the selected
				// index.
				int index = currentMenu.selectedIndex;
				Screen.applySlot(Screen.getSlotTable()[index][1]);
				return;
			}
			break;
		case 29:
		case 30:
			if (confirm)
			{
				countdown = 0;
				return;
			}
			break;
		case 31:
		case 32:
			if (Playlist.activeForm != null)
			{
				if (Playlist.pages != null)
				{
					// pressed stays 0 for events other than state 0, so they never change the
					// page. 52 goes back and 54 goes forward, wrapping: with 3 pages, back from
					// page 0 gives page 2.
					int pressed = 0;
					if (stateId == 0)
						pressed = Screen.toKeyChar(keyCode);
					if (Playlist.shownPage >= 0)
					{
						if (pressed == 52)
						{
							if (--Playlist.page < 0)
								Playlist.page = Playlist.pages.length - 1;
						}
						else if (pressed == 54 && ++Playlist.page > Playlist.pages.length - 1)
							Playlist.page = 0;
					}
				}
				// The key still goes to the form after any page change.
				Playlist.activeForm.keyEvent(keyCode, stateId);
			}
			return;
		case 33:
		case 34:
		case 35:
		case 37:
		case 38:
			if (pauseMenu.enabled && !pauseMenu.hidden && pauseMenu.form != null)
				pauseMenu.form.keyEvent(keyCode, stateId);
			return;
		case 36:
		case 39:
		case 40:
		case 65541:
			Board.keyEvent(keyCode, stateId);
			return;
		case 65537:
			if (stateId == 3 && keyCode == 1 ||
				stateId == 0 && keyChar == 53)
			{
				fireReady = true;
			}
			break;
		}
	}

	/**
	 * Routes taps by screen id the same way as onKeyAction, with its own page-arrow hit zones on
	 * the playlist screens.
	 */
	public void onPointerAction(int screenId, int x, int y, int type)
	{
		switch (screenId)
		{
		case 8:
			if (type == 0)
			{
				int index = currentMenu.selectedIndex;
				Screen.applySlot(Screen.getSlotTable()[index][1]);
				return;
			}
			break;
		case 29:
		case 30:
			if (type == 0)
			{
				countdown = 0;
				return;
			}
			break;
		case 31:
		case 32:
			if (Playlist.activeForm != null)
			{
				// taps on the side arrows switch pages
				if (type == 0 && Playlist.shownPage != -1 && Playlist.links.length > 1
					&& y <= Screen.getHeight() / 2 + Playlist.leftArrow.getHeight())
				{
					if (x <= Playlist.leftArrow.getWidth() + 5)
					{
						if (--Playlist.page < 0)
							Playlist.page = Playlist.pages.length - 1;
						return;
					}
					if (x >= 432 - Playlist.rightArrow.getWidth() - 5)
					{
						if (++Playlist.page > Playlist.pages.length - 1)
							Playlist.page = 0;
						return;
					}
				}
				Playlist.activeForm.pointerEvent(x, y, type);
			}
			return;
		case 33:
		case 34:
		case 35:
		case 37:
		case 38:
			if (pauseMenu.enabled && !pauseMenu.hidden && pauseMenu.form != null)
				pauseMenu.form.pointerEvent(x, y, type);
			return;
		case 36:
		case 39:
		case 40:
		case 65541:
			Board.pointerEvent(x, y, type);
			break;
		}
	}

	/**
	 * Answers the action ids the host asks about, from local flags, the pause menu or Board.
	 */
	public boolean isActionEnabled(int id)
	{
		switch (id)
		{
		default:
			return false;
		case 41:
			return savedSlot == -1;
		case 42:
			return menuAvailable;
		case 43:
			return true;
		case 44:
			return pauseMenu.request(3);
		case 45:
			return pauseMenu.request(5);
		case 46:
			return false;
		case 47:
			return Board.continueEnabled;
		case 48:
		case 49:
		case 51:
			return Board.playerCount > 1;
		case 50:
			return Board.currentPlayer > Board.playerCount;
		case 52:
			return Board.gameStarted && !Board.gameOver;
		case 53:
			return Board.gameOver;
		case 54:
		{
			// Actions 54 and 55 clear their flag as they read it, so each request is reported only
			// once.
			boolean requested = Board.replayRequested;
			Board.replayRequested = false;
			return requested;
		}
		case 55:
		{
			boolean requested = Board.newGameRequested;
			Board.newGameRequested = false;
			return requested;
		}
		}
	}

	public void paintForm(int screenId, Graphics graphics, Draw form)
	{
		form.paint(graphics);
		if (screenId == 0 && popupForm != null)
			popupForm.paint(graphics);
	}

	/**
	 * Picks the gradient from the world and the group of eleven levels: levels 0 to 10 use row 0
	 * and 11 to 21 use row 1.
	 */
	private static void paintBackground(Graphics graphics)
	{
		int row = Board.level / 11;
		Draw.fillGradient(graphics, 0, 0, 432, Screen.getHeight(),
			GameScene.BACKGROUND_COLORS[Board.world][row][0],
			GameScene.BACKGROUND_COLORS[Board.world][row][1], 2);
	}

	public void runCommand(final int command)
	{
		switch (command)
		{
		case 2:
			// Command 2 starts the track of the current world at the selected level.
			Board.level = currentMenu.selectedIndex;
			Board.activeTrack = Board.world;
			break;
		case 4:
			moreGamesSeen = true;
			saveSettings();
			break;
		case 5:
			Board.playerCount = 1;
			Board.currentPlayer = 1;
			break;
		case 6:
			AppState.current.quitRequested = true;
			break;
		case 7:
			// Choosing a different world resets the level to 0; choosing the same world keeps it.
			if (Board.world != 0)
			{
				Board.level = 0;
			}
			Board.world = 0;
			break;
		case 8:
			if (Board.world != 1)
			{
				Board.level = 0;
			}
			Board.world = 1;
			break;
		case 9:
			if (Board.world != 2)
			{
				Board.level = 0;
			}
			Board.world = 2;
			break;
		case 10:
			Board.newGameRequested = true;
			Board.continueEnabled = false;
			break;
		case 11:
			Board.playerCount = 2;
			Board.currentPlayer = 1;
			break;
		case 12:
			Board.playerCount = 3;
			Board.currentPlayer = 1;
			break;
		case 13:
			Board.playerCount = 4;
			Board.currentPlayer = 1;
			break;
		case 14:
		case 29:
			// Command 14 reads toggle 0 and command 29 reads toggle 1; the sound then plays mode
			// 65537 once.
			int index = (command == 14) ? 0 : 1;
			setSound(currentMenu.toggles[index] != 0);
			Screen.playSound(65537, 1);
			break;
		case 15:
		case 16:
		case 18:
		case 30:
		case 31:
			Board.reset();
			Board.start();
			break;
		case 17:
			// Command 17 saves only when the slot changes, while command 21 always selects and
			// saves.
			savedSlot = currentMenu.selectedIndex;
			if (savedSlot != Screen.getCurrentSlot())
			{
				host.selectSlot(savedSlot);
				saveSettings();
			}
			break;
		case 19:
			setSound(true);
			break;
		case 20:
			setSound(false);
			break;
		case 21:
			savedSlot = currentMenu.selectedIndex;
			host.selectSlot(savedSlot);
			saveSettings();
			break;
		case 36:
			// Falls through to case 22, so a replay also restarts the Board.
			Board.replayRequested = true;
		case 22:
			Board.restart();
			break;
		case 23:
		case 38:
			Board.resume();
			break;
		case 28:
			break;
		case 32:
		case 37:
			Board.nextRound();
			break;
		case 33:
		case 35:
			Board.endGame();
			break;
		case 34:
			Board.currentPlayer = 1;
			break;
		}
	}

	/**
	 * While showThanks is set, text 80 replaces item 0 of form 3. Item 0 of form 0 takes its text
	 * from the pause menu, and item 10 has no text.
	 */
	public String getLabel(int formId, int textId, int itemId)
	{
		switch (formId)
		{
		case 3:
			if (itemId == 0 && showThanks)
				textId = 80;
			break;
		case 0:
			if (itemId == 0)
			{
				return pauseMenu.getLabel();
			}
			if (itemId == 10)
			{
				return null;
			}
			break;
		}
		return Screen.getText(textId);
	}

	/**
	 * Phase 1 sets the fonts for forms 7 and 8; phase 2 syncs the sound toggles and the world or
	 * level selection with the current state.
	 */
	public void updateFormState(int formId, Draw form, int phase)
	{
		switch (phase)
		{
		case 1:
			switch (formId)
			{
			case 7:
			case 8:
				form.setFonts(null, textRenderer, textRenderer);
				break;
			}
			break;
		case 2:
			// Any sound level other than 0 counts as on.
			int state = Screen.getSoundLevel() == 0 ? 0 : 1;
			switch (formId)
			{
			case 4:
				form.toggles[0] = state;
				break;
			case 10:
				form.toggles[1] = state;
				break;
			case 26:
				form.setSelected(Board.world);
				break;
			case 27:
				form.setSelected(Board.level);
				break;
			}
			break;
		}
	}

	/**
	 * Commands 8 and 9 are hidden when there is a single slot; command 8 is also hidden once a
	 * slot is chosen.
	 */
	public boolean isCommandVisible(int id)
	{
		if (id == 8 || id == 9)
		{
			if (id == 8 && savedSlot != -1)
				return false;
			if (Screen.getSlotTable().length == 1)
				return false;
		}
		return true;
	}

	/**
	 * Screen 1 can be reached only from 0 or 2; besides that, 0 leads only to 6, and 2 only to 7,
	 * 8 or 9.
	 */
	public static boolean isValidTransition(int from, int to)
	{
		if (to == 1)
			return (from == 0) || (from == 2);
		switch (from)
		{
		case 0:
			return to == 6;
		case 2:
			return (to == 7) || (to == 8) || (to == 9);
		}
		return false;
	}

	/**
	 * Menu 0 reports 0 while the soft key is down; menus 2, 5 and 11 ask Board, and menu 3 reports
	 * 4.
	 */
	public int getMenuMode(int id)
	{
		switch (id)
		{
		case 0:
			return softKeyDown ? 0 : 1;
		case 2:
		case 5:
		case 11:
			return Board.getOption(id);
		case 3:
			return 4;
		default:
			break;
		}
		return 0;
	}

	public void onSoftKey(int id, int value)
	{
		AppState.needsRepaint = true;
		switch (id)
		{
		case 0:
			if (!softKeyDown)
			{
				softKeyDown = true;
			}
			break;
		case 2:
		case 5:
		case 11:
			Board.setOption(id, value);
			break;
		case 3:
			// Value 0 asks the pause menu and stores whether it allowed the request. Value 1
			// dismisses the menu only if that request succeeded, and value 2 loads the splash.
			if (value == 0)
				menuAvailable = pauseMenu.request(2);
			else if (value == 1)
			{
				if (menuAvailable)
					pauseMenu.dismiss();
			}
			else if (value == 2)
				splash = ImageLoader.loadImage(65555, 0,
					65536);
			break;
		}
	}

	public void releaseResource(int id)
	{
		switch (id)
		{
		case 0:
			softKeyDown = false;
			break;
		case 4:
			introPanel = null;
			break;
		case 2:
		case 11:
			Board.releaseOption(id);
			break;
		case 3:
			splash = null;
			break;
		}
	}

	/**
	 * Playlist screens and screen 35 scroll in steps of 100; other ids do not scroll.
	 */
	public static int getScrollStep(int id)
	{
		switch (id)
		{
		case 31:
		case 32:
		case 35:
			return 100;
		default:
			return 0;
		}
	}

	/**
	 * Showing the screen stops the sound and hides the progress text until layoutText runs again;
	 * hiding it pauses the app. The result is false either way.
	 */
	public boolean onVisibilityChanged(boolean visible)
	{
		if (visible)
		{
			Screen.stopSound();
			lastSound = -1;
			// Same height formula as layoutText; the text stays hidden until layoutText runs
			// again. Resetting lastSound makes the next enterForm restart the sound stopped
			// here.
			contentHeight = (showBanner ? tipPanel.getHeight() : 0) + 15 + Math.max((Screen.getHeight() << 3) / 208, 5);
			linesReady = false;
		}
		else
			AppState.current.pause();
		return false;
	}

	public void onMenuEvent(int id, int choice)
	{
		AppState.needsRepaint = true;
		switch (id)
		{
		case 31:
		case 32:
			if (choice == 1)
				Playlist.reset();
			break;
		case 35:
			if (choice == 1)
			{
				pauseMenu.request(4);
				pauseMenu.dismiss();
			}
			break;
		}
	}

	private static void setSound(final boolean on)
	{
		int level = on ? 3 : 0;
		Screen.setSoundLevel(level);
	}

	/**
	 * Writes the 4-byte record that the constructor reads; bytes 1 and 2 stay 0.
	 */
	private void saveSettings()
	{
		AppState.needsRepaint = true;
		byte[] settings = new byte[4];
		settings[0] = (byte)savedSlot;
		settings[3] = moreGamesSeen ? (byte)1 : (byte)0;
		Screen.saveRecord("settings", settings, 1);
	}

	public void requestSkip()
	{
		skipNextKey = true;
	}

	/**
	 * Hides some items per form: more-games items depend on moreGamesSeen, the slot item on there
	 * being several slots, and item 4 of form 10 on a single player.
	 */
	private boolean isItemEnabled(int formId, int itemId)
	{
		switch (formId)
		{
		case 0:
			if (itemId == 7)
				return false;
			if (itemId == 1)
				return hasMoreGames && !moreGamesSeen;
			if (itemId == 6)
				return hasMoreGames && moreGamesSeen;
			if (itemId == 0)
				return pauseMenu.getLabel() != null;
			if (itemId == 10)
				return false;
			break;
		case 2:
			if (itemId == 2)
				return false;
			if (itemId == 3)
				return false;
			if (itemId == 4)
				return false;
			break;
		case 4:
			if (itemId == 0)
				return true;
			if (itemId == 1)
				return false;
			if (itemId == 2)
				return false;
			if (itemId == 3)
				return Screen.getSlotTable().length > 1;
			break;
		case 10:
			if (itemId == 1)
				return true;
			if (itemId == 2)
				return false;
			if (itemId == 3)
				return false;
			if (itemId == 4)
				return Board.playerCount == 1;
			break;
		}
		return true;
	}

	public void setLabel(final Draw form, final String text, final Sprite label,
		final int style)
	{
		form.setTitle(label == null ? text : null, null, style);
		// The |= keeps the flag set once any label sprite was given, even if a later call passes
		// null.
		form.hasTitleSprite |= label != null;
		form.titleSprite = label;
	}

	public void layoutItem(final int menuId, final Draw form, final int count,
		final int frames, final int style)
	{
		// Slot menus get one item per slot table row, labelled with column 0, using size 21 on
		// menu 8 and 17 on menu 9.
		if (menuId == 8 || menuId == 9)
		{
			String[][] modes = Screen.getSlotTable();
			form.setLayout(count, modes.length, style);
			int perType = menuId == 8 ? 21 : 17;
			for (int x = 0; x < modes.length; x++)
			{
				form.addItem(x, 0, modes[x][0], null, perType);
			}
		}
		else if (menuId == 17 || menuId == 24)
			Board.fillSlots(form, count, style);
		else if (menuId == 20)
			Board.fillSetup(form, count, style);
		else if (menuId == 65537 || menuId == 25)
			Board.fillScores(form, count, style);
		else if (menuId == 27)
			Board.fillLevels(form, count, style);
		else if (menuId == 28)
			Board.fillResults(form, count, style);
		else
			form.setLayout(count, frames,
				style);
	}

	public static void setImageLabel(final Draw form, final String text,
		final Image pic, final int style)
	{
		form.setTitle((pic == null) ? text : null, pic, style);
	}

	public void setItemValue(final int menuId, final Draw form, final int value,
		final int itemId)
	{
		// For menu 19, value 5 is not stored once currentPlayer is past 1.
		if (menuId == 19 && Board.currentPlayer > 1 && value == 5)
			return;
		form.values[itemId] = value;
	}

	public void setItemText(final int menuId, final Draw form, final int itemId,
		final int style, String text, final Sprite label, final Image[] pics, final int size)
	{
		// Puts the current player number into item 0 of menu 19.
		if (menuId == 19 && itemId == 0)
			text = Screen.format(text, new String[] {"" + Board.currentPlayer});
		if (isItemEnabled(menuId, itemId))
		{
			if (label != null)
			{
				form.addItem(itemId, style, text, null, size);
				form.itemSprites[itemId] = label;
			}
			else
				form.addItem(itemId, style, text, pics, size);
		}
		if (menuId == 0 && itemId == 1)
			form.focusIndex = itemId;
		if (menuId == 26)
		{
			// Locked worlds on menu 26 get item state 1.
			int flag = Board.unlocked[itemId][0] ? 0 : 1;
			form.itemStates[itemId] = flag;
		}
	}

	public void setItemOptions(final int menuId, final Draw form, final int itemId,
		final String title, final Sprite label, final Image[] pics, final String[] options,
		final Sprite subLabel, final Image[] subPics, final int space)
	{
		if (isItemEnabled(menuId, itemId))
		{
			if (label != null || subLabel != null)
			{
				form.addChoice(itemId, title, null, options, null, space);
				// The option column is widened to fit the choice sprite when that is wider.
				form.optionWidths[itemId] = Math.max(form.optionWidths[itemId],
					subLabel != null ? subLabel.getWidth() : 0);
				form.itemSprites[itemId] = label;
				form.choiceSprites[itemId] = subLabel;
			}
			else
				form.addChoice(itemId, title, pics, options, subPics, space);
		}
	}

	public static void setMode(Draw form, int mode)
	{
		form.setMode(mode);
	}

	public void layoutForm(final Draw form)
	{
		int x = 0, y = 0;
		int width = 432, height = Screen.getHeight();
		// Layouts 4 and 5 are sized to their content and centred; all other layouts fill the whole
		// screen.
		if (form.layoutType == 4 || form.layoutType == 5)
		{
			int screenHeight = Screen.getHeight();
			form.measure(432, Integer.MAX_VALUE, true);
			int titleSpace = 0;
			if (!form.noTitle)
			{
				titleSpace = Math.max(0, form.titleWidth + form.titlePadding);
			}
			int widest = 0;
			// itemRects holds 4 ints per item, and offset 2 is read here as the width.
			for (int item = 0; item < form.itemCount; item++)
				widest = Math.max(widest, form.itemRects[(item << 2) + 2]);
			// Space the widest item leaves unused in its column is cut off. Example: contentWidth
			// 300, columnWidth 200, widest 150 gives 250, plus 10 if scrollable, so x = (432 -
			// 260) / 2 = 86.
			width = form.contentWidth - (form.columnWidth - widest);
			width = Math.max(titleSpace, width);
			if (form.scrollable)
				width += 10;
			height = form.measureHeight(width, screenHeight);
			x = (432 - width) >> 1;
			y = (screenHeight - height) >> 1;
		}
		form.setBounds(x, y, width, height);
	}

	/**
	 * Keys 7, 8, 14, 28, 29 and 30 report false; every other key reports true.
	 */
	public static boolean isNavigationKey(final int key)
	{
		switch (key)
		{
		case 7:
		case 8:
		case 14:
		case 28:
		case 29:
		case 30:
			return false;
		default:
			return true;
		}
	}

	public void paintProgress(final Graphics graphics, final int percent)
	{
		int height = Screen.getHeight(), bannerHeight = (showBanner ? tipPanel.getHeight() : 0);
		int barHeight = Math.max((Screen.getHeight() << 3) / 208, 5);
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 432, height);
		// Content is centred using contentHeight from layoutText or onVisibilityChanged, and then
		// moved down by 5 px.
		int y = ((Screen.getHeight() - contentHeight) >> 1) + 5;
		if (bannerHeight > 0)
		{
			tipPanel.paint(graphics, 216, y + (bannerHeight >> 1));
			y += bannerHeight + 5;
		}
		// At 50 percent the fill is 106 px. The outline spans x 108 to 323 and the fill starts 2
		// px inside it.
		int barWidth = (percent * 212) / 100;
		graphics.setColor(0);
		graphics.drawRect(108, y, 215, barHeight - 1);
		graphics.setColor(0xcc6600);
		graphics.fillRect(110, y + 2, barWidth, barHeight - 4);
		y += barHeight + 5;
		if (linesReady)
		{
			for (int line = 0; line != wrappedLines.length; line++)
			{
				DCThrill.textFont.drawString(graphics, wrappedLines[line],
					216, y, Graphics.TOP | Graphics.HCENTER);
				y += DCThrill.textFont.getHeight();
			}
		}
	}
}
