/*
 * JUnit tests that drive the screen engine as the device would, through Screen.tick, keyPressed
 * and pointer after TestDevice.boot. They check Screen.screenId, the texts of the current
 * language, Screen.sound and the saved settings record. Every test starts from clean, so no app
 * property is set and no record is left from an earlier test. The helpers settle, choose and
 * startToMenu run the loading steps and menu choices that the later tests build on.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The start, the loading screen, languages, sound, the menus and hiding, through the screen engine. */
public class EngineTest
{
	private GameScreen screens;

	@Before
	public void clean() throws Exception
	{
		TestDevice.setUp();
		// With no properties, getProperty finds no language and no links unless a test puts one.
		TestDevice.properties.clear();
		// a fresh start has the sound on
		Screen.setSoundLevel(3);
		try
		{
			// With no settings record, each boot is a first start. The catch covers a store that
			// does not exist yet.
			RecordStore.deleteRecordStore("settings");
		}
		catch (Exception none) {}
	}

	private void boot()
	{
		screens = TestDevice.boot();
	}

	private void ticks(int count, int ms)
	{
		for (int i = 0; i != count; i++)
			Screen.tick(ms);
	}

	// Runs the loading steps and enters the screen.
	private void settle()
	{
		// Each tick runs only one loading step while screenId is -1, so this loop gives at most 20
		// steps for the next screen to be entered.
		for (int i = 0; i != 20 && Screen.screenId == -1; i++)
			Screen.tick(10);
	}

	private void choose(int item)
	{
		Screen.form.setSelected(item);
		// Key 53 is the digit 5, which toKeyChar also returns for -5. The tick lets form.update
		// report the choice, and settle loads the screen it routes to.
		Screen.keyPressed(53);
		Screen.tick(10);
		settle();
	}

	// Splash, intro, the first-start language list and the sound question, up to the main menu.
	private void startToMenu(int language, int soundItem)
	{
		boot();
		settle();
		assertEquals(29, Screen.screenId);
		Screen.tick(3001);
		settle();
		assertEquals(30, Screen.screenId);
		Screen.pointer(10, 10, 0);
		ticks(2, 10);
		settle();
		// The language list, screen 8, comes only on a first start with no language set. Later
		// starts go straight to the sound question, screen 3.
		if (Screen.screenId == 8)
			choose(language);
		assertEquals(3, Screen.screenId);
		choose(soundItem);
		assertEquals(0, Screen.screenId);
	}

	@Test
	public void startRunsSplashIntroLanguageAndSoundToTheMenu()
	{
		boot();
		assertEquals(-1, Screen.screenId);
		settle();
		Screen.tick(2999);
		assertEquals("the splash stays 3 s", 29, Screen.screenId);
		Screen.keyPressed(-5);
		ticks(2, 10);
		settle();
		assertEquals(30, Screen.screenId);
		Screen.tick(5001);
		settle();
		assertEquals("first start: the language list", 8, Screen.screenId);
		choose(0);
		int top = bandTop();
		Screen.keyPressed(-2);
		assertEquals("a dialog whose rows fit does not scroll", Screen.form.itemRects[9] - Screen.form.itemRects[5],
			bandTop() - top);
		choose(1);
		assertEquals(0, Screen.screenId);
		assertEquals("menu music", 65536, Screen.sound);
	}

	@Test
	public void loadingScreenFillsItsBarStepByStep()
	{
		boot();
		// The first paint falls while the screen is still loading, so it shows the bar at its
		// first steps.
		int before = orangePixels();
		Screen.tick(10);
		Screen.tick(10);
		assertEquals(-1, Screen.screenId);
		assertTrue(orangePixels() > before);
	}

	private int orangePixels()
	{
		int[] pixels = screenPixels();
		int count = 0;
		for (int i = 0; i != pixels.length; i++)
			if ((pixels[i] & 0xffffff) == 0xcc6600)
				count++;
		return count;
	}

	// The top row of the selection band.
	private int bandTop()
	{
		int[] pixels = screenPixels();
		int i = 0;
		// This scans the pixels row by row for the orange of the selection band. If no pixel is
		// orange, the index runs past the array and throws.
		while ((pixels[i] & 0xffffff) != 0xcc6600)
			i++;
		// The image is 432 pixels wide, so dividing the index by 432 gives its row.
		return i / 432;
	}

	private int[] screenPixels()
	{
		Image image = Image.createImage(432, 640);
		Screen.paint(image.getGraphics());
		int[] pixels = new int[432 * 640];
		image.getRGB(pixels, 0, 432, 0, 0, 432, 640);
		return pixels;
	}

	@Test
	public void languageFollowsTheSelectionAndIsKeptForTheNextStart()
	{
		boot();
		settle();
		Screen.tick(3001);
		settle();
		Screen.tick(5001);
		settle();
		// On the language list, moving the selection switches the texts at once, as the German
		// text for id 1 shows.
		Screen.keyPressed(-2);
		assertEquals("Wählen", Screen.getText(1));
		Screen.keyPressed(-1);
		assertEquals("Select", Screen.getText(1));
		int y = Screen.form.itemRects[5] + 2;
		Screen.pointer(216, y, 0);
		assertEquals("a tap applies the row it selects", "Wählen", Screen.getText(1));
		Screen.pointer(216, y, 0);
		Screen.tick(10);
		// The saved first byte, 1, is the slot index of "de" in SLOTS.
		assertEquals(1, Screen.loadRecord("settings")[0]);

		// Switching back to English first means the German seen after the next start can only come
		// from the record.
		Screen.applySlot("en");
		startToMenu(0, 1);
		assertEquals("the record is restored", "Wählen", Screen.getText(1));
		// options -> language: choosing the current language saves nothing
		choose(3);
		choose(3);
		assertEquals(9, Screen.screenId);
		// Writing 5, which matches no slot, shows whether a later choice writes to the record.
		Screen.saveRecord("settings", new byte[] {5, 0, 0, 0}, 1);
		choose(1);
		assertEquals(4, Screen.screenId);
		assertEquals("the current language saves nothing", 5, Screen.loadRecord("settings")[0]);
		choose(3);
		choose(0);
		assertEquals(0, Screen.loadRecord("settings")[0]);
		assertEquals("Select", Screen.getText(1));
	}

	@Test
	public void slotChoiceTakesPropertySevenThenASingleSlotThenTheRecord()
	{
		// The attribute DCThrill-Language is read as app property 7.
		TestDevice.properties.put("DCThrill-Language", "de");
		startToMenu(0, 1);
		assertEquals("property 7 skips the list", "Wählen", Screen.getText(1));
		assertFalse(screens.isCommandVisible(8));
		Screen.saveRecord("settings", new byte[] {0, 0, 0, 1}, 1);
		screens = new GameScreen(DCThrill.instance);
		assertEquals("the record overrides property 7", "Select", Screen.getText(1));
		assertFalse(screens.isActionEnabled(41));
	}

	@Test
	public void soundQuestionToggleAndMusicPerScreen()
	{
		// Sound item 2 answers off, so playSound returns before setting a sound.
		startToMenu(0, 2);
		assertEquals("sound off: nothing plays", -1, Screen.sound);
		choose(3);
		choose(0);
		assertEquals("the toggle clicks", 65537, Screen.sound);
		assertEquals(3, Screen.getSoundLevel());
		Screen.keyPressed(-7);
		Screen.tick(10);
		settle();
		assertEquals("back saves and plays the menu music", 65536, Screen.sound);
		Board.activeTrack = 2;
		screens.enterForm(0, 19, null);
		// World music for track 2 is 65538 + 2.
		assertEquals("world music on play screens", 65540, Screen.sound);
		Board.activeTrack = -1;
		screens.enterForm(19, 65537, null);
		assertEquals("no world music: the menu music", 65536, Screen.sound);
	}

	@Test
	public void menuBackHelpAboutAndExit()
	{
		startToMenu(0, 1);
		// items[i] is the menu item chosen, and screensOf[i] is the screen it must open.
		int[] items = {4, 5, 3};
		int[] screensOf = {7, 14, 4};
		for (int i = 0; i != items.length; i++)
		{
			choose(items[i]);
			assertEquals(screensOf[i], Screen.screenId);
			Screen.keyPressed(-7);
			Screen.tick(10);
			settle();
			assertEquals(0, Screen.screenId);
		}
		choose(8);
		assertEquals(12, Screen.screenId);
		choose(2);
		assertEquals("no returns", 0, Screen.screenId);
		choose(8);
		choose(1);
		assertTrue(AppState.current.quitRequested);
	}

	@Test
	public void hidingPausesAndShowingSkipsTheFirstTick()
	{
		boot();
		settle();
		AppState.current.hideNotify();
		AppState.current.showNotify();
		assertEquals(-1, Screen.sound);
		// The tick right after showNotify is skipped, so even 5000 ms leaves the splash in place.
		Screen.tick(5000);
		assertEquals("the tick after showing is skipped", 29, Screen.screenId);
		Screen.tick(3001);
		settle();
		assertEquals(30, Screen.screenId);
	}
}
