/*
 * Drives the game through the emulator to check three extras: a nine-key unlock sequence typed on
 * the main menu, the paged link list reached from main-menu item 1 with its no-link and failure
 * forms, and the dialogs shown at start-up. Each test first calls start, which clears the
 * descriptor attributes in TestDevice, deletes the settings store and boots a fresh GameScreen.
 * Saved state from one test therefore never reaches the next. The helpers go, tick and press wrap
 * the static Screen engine and then let any pending screen change finish.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The unlock keys, the more-games pages and the dialogs of screens 33 to 38. */
public class ExtrasTest
{
	/**
	 * The GameScreen from the latest boot; the dialog test replaces it when it restarts the
	 * engine.
	 */
	private GameScreen screens;
	/**
	 * Last URL passed to platformRequest through the proxy host, recorded even when the request is
	 * refused.
	 */
	private String opened;

	// Starts the game with app properties 5 (links) and 16 (keys), null for unset.
	private void start(String links, String keys) throws Exception
	{
		TestDevice.setUp();
		TestDevice.properties.clear();
		if (links != null)
			TestDevice.properties.put("DCThrill-Links", links);
		if (keys != null)
			TestDevice.properties.put("DCThrill-Keys", keys);
		try
		{
			// Deleting settings makes the boot a first start; the store may be absent, so that
			// failure is ignored.
			RecordStore.deleteRecordStore("settings");
		}
		catch (Exception none) {}
		screens = TestDevice.boot();
	}

	private void go(int id)
	{
		Screen.go(id);
		tick(1);
	}

	private void tick(int ms)
	{
		Screen.tick(ms);
		// screenId is -1 while a screen change is loading, so up to 20 extra 1 ms ticks let it
		// finish before the test reads the new screen.
		for (int i = 0; i != 20 && Screen.screenId == -1; i++)
			Screen.tick(1);
	}

	private void press(int code)
	{
		Screen.keyPressed(code);
		// Two settling ticks rather than one give a key's action and any screen change it starts
		// time to complete.
		tick(1);
		tick(1);
	}

	// Through the splash (its loading opens the start-up news) and the intro.
	private void intro()
	{
		tick(1);
		// The 3001 and 5001 ms steps each go just past a timed stage so that its end fires.
		Screen.tick(3001);
		tick(5001);
	}

	// The left edge of the unlock popup, drawn over the main menu.
	private boolean popupShown()
	{
		Image image = Image.createImage(432, 640);
		Screen.paint(image.getGraphics());
		int[] pixel = new int[1];
		// Samples one pixel at x 54, halfway down; with the alpha byte masked off, the popup's
		// colour there is 0x333366.
		image.getRGB(pixel, 0, 1, 54, Screen.getHeight() / 2, 1, 1);
		return (pixel[0] & 0xffffff) == 0x333366;
	}

	@Test
	public void unlockKeysWorkOnlyWithPropertySixteenAndInOrder() throws Exception
	{
		// The first sequence differs from the right one only in its last key.
		start(null, "1");
		go(0);
		type("262783797");
		assertFalse("a wrong last key", Board.unlocked[2][32]);
		// the ring holds the last nine keys: the keys before do not matter
		type("262783799");
		// A correct sequence opens world 0 level 0 and world 2 level 32, the last index of the
		// 33-wide rows.
		assertTrue(Board.unlocked[0][0] && Board.unlocked[2][32]);
		assertTrue(popupShown());
		// Still drawn at 1999 ms and gone one millisecond later, which pins the span to exactly
		// 2000 ms.
		Screen.tick(1999);
		assertTrue(popupShown());
		Screen.tick(1);
		assertFalse("the popup stays 2 s", popupShown());
		// Clearing the flag lets the reversed sequence be judged on its own.
		Board.unlocked[2][32] = false;
		type("997387262");
		assertFalse("reversed", Board.unlocked[2][32]);

		// Booting again without property 16 shows the same correct keys do nothing.
		start(null, null);
		go(0);
		type("262783799");
		assertFalse("no property 16", Board.unlocked[2][32]);
	}

	private void type(String keys)
	{
		// Each char widens to its character code, so '2' arrives as 50, the MIDP code of the 2
		// key.
		for (int i = 0; i != keys.length(); i++)
			Screen.keyPressed(keys.charAt(i));
	}

	@Test
	public void moreGamesPagesWrapLinkAndReturnToItemSix() throws Exception
	{
		// Three pages; the middle entry has no scheme and leads to the no-link form.
		start("http://a nolink http://c", null);
		// fresh pages, as each visit leaves them
		Playlist.reset();
		go(0);
		// the host refuses http://c and opens the others
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		// A dynamic proxy wraps the host: every call is forwarded except a platformRequest whose
		// URL ends in c, which throws so the failure path can be reached.
		MIDletBridge.setMicroEmulator((MicroEmulator)Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] {MicroEmulator.class}, new InvocationHandler()
			{
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
				{
					if (method.getName().equals("platformRequest") && (opened = (String)args[0]).endsWith("c"))
						throw new RuntimeException("refused");
					return method.invoke(host, args);
				}
			}));
		try
		{
			assertEquals("first visit: item 1", 1, Screen.form.selectedIndex);
			// Key codes follow the common handset mapping: -5 select, -3 left, -4 right, -2 down.
			press(-5);
			assertEquals(32, Screen.screenId);
			// Byte 3 of the settings record turns 1 once the pages have been seen.
			assertEquals("item 1 is seen", 1, Screen.loadRecord("settings")[3]);
			assertSame(Playlist.pages[0], Playlist.activeForm);
			press(-3);
			// With three pages, left from page 0 wraps to 2, and right from 2 wraps back to 0.
			assertEquals("left wraps to the last page", 2, Playlist.shownPage);
			press(-4);
			assertEquals("right wraps to the first", 0, Playlist.shownPage);
			press(-4);
			// Page 1's entry has no scheme, so select shows noLinkForm instead of calling the
			// host.
			press(-5);
			assertSame(Playlist.noLinkForm, Playlist.activeForm);
			press(-5);
			assertEquals("back to its page", 1, Playlist.shownPage);
			// x 430 lies at the right edge of the 432-wide screen; pointer action 0 is the press.
			Screen.pointer(430, Screen.getHeight() / 2, 0);
			tick(1);
			assertEquals("a tap on the right arrow", 2, Playlist.shownPage);
			press(-5);
			assertEquals("http://c", opened);
			assertSame(Playlist.failForm, Playlist.activeForm);
			// Dismissing the failure leaves the pages, and the main menu now preselects item 6
			// instead of 1.
			press(-5);
			assertEquals("refused: the pages end", 0, Screen.screenId);
			assertEquals("item 6 after the first visit", 6, Screen.form.selectedIndex);
			// A second visit through item 6 opens page 0's URL, which the host accepts, and
			// returns to the menu.
			press(-5);
			press(-5);
			assertEquals("http://a", opened);
			assertEquals(0, Screen.screenId);
		}
		finally
		{
			// Restores the real host so later tests are not routed through the proxy.
			MIDletBridge.setMicroEmulator(host);
		}
	}

	@Test
	public void dialogsFollowTheStartUpNewsTheirActionsAndResults() throws Exception
	{
		start("http://a", null);
		intro();
		assertEquals("first start: the language list", 8, Screen.screenId);
		// On a first start, select on the language list fires action 45; the news OK then reaches
		// screen 3 and sets label 16 to text 80.
		press(-5);
		assertEquals("action 45 opens the news", 35, Screen.screenId);
		press(-5);
		assertEquals(3, Screen.screenId);
		assertEquals("OK gives 4: text 80", Screen.getText(80), screens.getLabel(3, 16, 0));

		// A new GameScreen over the same MIDlet keeps the saved settings, so this boot is no
		// longer a first start.
		screens = new GameScreen(DCThrill.instance);
		Screen.start(screens);
		intro();
		assertEquals("the start-up news, after the intro (action 42)", 35, Screen.screenId);
		tick(1);
		// Down then select picks the second button, which sets label 16 to text 16.
		press(-2);
		press(-5);
		assertEquals("Later", Screen.getText(16), screens.getLabel(3, 16, 0));
		// Back on 35, as the engine calls it when 35 is left
		screens.onMenuEvent(35, 1);
		press(-5);
		assertEquals(0, Screen.screenId);
		Screen.form.setSelected(0);
		press(-5);
		assertEquals("item 0 is offered and opens a dialog", 33, Screen.screenId);
		press(-5);
		assertEquals(0, Screen.screenId);
		// After dialog 33, getLabel for item 0 is null because the menu no longer offers it.
		assertNull("nothing offered: no item 0", screens.getLabel(0, 9, 0));
	}
}
