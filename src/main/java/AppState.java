import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full-screen canvas and its tick loop: keys and taps go to the screen engine, which is
 * ticked with the elapsed time and painted while the canvas is shown.
 */
final class AppState extends Canvas implements Runnable
{
	static AppState current;
	static boolean needsRepaint, needsRefresh;
	boolean quitRequested;
	private final DCThrill owner;
	private final GameScreen screens;
	private boolean paused;

	AppState(DCThrill owner, GameScreen screens)
	{
		this.owner = owner;
		this.screens = screens;
		setFullScreenMode(true);
		// DCThrill.startApp reads this to tell a first start from a resume.
		current = this;
	}

	// Opens a link through the host; false when it is refused.
	static boolean openLink(String url)
	{
		try
		{
			DCThrill.instance.platformRequest(url);
			return true;
		}
		catch (Exception refused)
		{
			return false;
		}
	}

	// Stops the ticks until the canvas is shown again; the race then leaves for its result.
	void pause()
	{
		paused = true;
		screens.reset();
	}

	public void run()
	{
		long time = System.currentTimeMillis();
		while (!quitRequested)
		{
			long now = System.currentTimeMillis();
			if (!paused && isShown())
			{
				synchronized (this)
				{
					// This runs under the same lock as painting and input, so no key or tap lands
					// in the middle of a tick.
					Screen.tick((int)(now - time));
				}
				if (needsRepaint || needsRefresh)
				{
					needsRefresh = false;
					repaint();
					// Waits for the paint, which clears needsRepaint, before the next tick runs.
					serviceRepaints();
				}
			}
			// The clock moves on while paused or hidden, so the first tick after a resume gets
			// about 40 ms, not the whole pause.
			time = now;
			try
			{
				Thread.sleep(40);
			}
			catch (InterruptedException ignore) {}
		}
		owner.destroyApp(true);
		owner.notifyDestroyed();
	}

	protected synchronized void paint(Graphics g)
	{
		needsRepaint = false;
		Screen.paint(g);
	}

	protected synchronized void keyPressed(int code)
	{
		Screen.keyPressed(code);
	}

	protected synchronized void keyReleased(int code)
	{
		Screen.keyReleased(code);
	}

	protected synchronized void pointerPressed(int x, int y)
	{
		Screen.pointer(x, y, 0);
	}

	protected synchronized void pointerReleased(int x, int y)
	{
		Screen.pointer(x, y, 1);
	}

	protected synchronized void pointerDragged(int x, int y)
	{
		Screen.pointer(x, y, 2);
	}

	protected void hideNotify()
	{
		screens.onVisibilityChanged(false);
	}

	protected void showNotify()
	{
		screens.onVisibilityChanged(true);
		screens.requestSkip();
		paused = false;
	}
}
