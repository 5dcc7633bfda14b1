import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the game's start. It makes the fonts, the screen hooks (GameScreen), the scene
 * (Game.scene) and the canvas with its tick loop, which starts at the splash screen.
 */
public final class DCThrill extends MIDlet
{
	static DCThrill instance;
	static BitmapFont font, textFont, titleFont;

	public DCThrill()
	{
		instance = this;
		try
		{
			// Outline colour 0 gives a black outline; textFont's -1 draws none.
			font = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xffffff, 0);
			textFont = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0, -1);
			titleFont = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), 0xffcc00, 0);
		}
		catch (IOException ignore) {}
		Screen.init();
	}

	// Applies language slot n of Screen.getSlotTable().
	void selectSlot(int slot)
	{
		Screen.applySlot(Screen.getSlotTable()[slot][1]);
	}

	protected void startApp()
	{
		// current is null only before the first start; the AppState constructor sets it.
		if (AppState.current == null)
		{
			GameScreen screens = new GameScreen(this);
			Game.scene = new GameScene();
			// The constructor makes itself AppState.current, so the result needs no keeping.
			new AppState(this, screens);
			Screen.start(screens);
			// The loop ticks only while the canvas is shown, so starting it before setCurrent runs
			// nothing early.
			new Thread(AppState.current).start();
			Display.getDisplay(this).setCurrent(AppState.current);
		}
		// Resumed: the canvas is still current, and setting it again would queue a hide after the show.
		else
			AppState.current.showNotify();
	}

	// Paused: hidden until startApp shows the game again.
	protected void pauseApp()
	{
		AppState.current.hideNotify();
	}

	protected void destroyApp(boolean unconditional)
	{
		Screen.stopSound();
	}
}
