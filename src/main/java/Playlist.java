import javax.microedition.lcdui.Image;

/**
 * The more-games pages of screens 31/32: one page per link of app property 5 (links separated by
 * spaces; "nolink" marks a page without a target), the message for a refused link, the one for a
 * page without a link, and the two side arrows.
 */
final class Playlist
{
	// The command of each page's confirm item, as Draw.update hands it back.
	static final int confirmCommand = 1;
	static int elapsed, page, shownPage, returnPage, pageCount;
	static String[] links;
	static String link;
	static Draw[] pages;
	static Draw failForm, noLinkForm, activeForm;
	static Image leftArrow, rightArrow;

	/**
	 * Runs on first use of the class, so the pages exist before any visit.
	 */
	static
	{
		reset();
	}

	// Builds the pages, messages and arrows anew; the next visit starts on the first page.
	static void reset()
	{
		String property = Screen.getProperty(5);
		// Repeated spaces give no empty links, but a set and empty property still gives one page
		// with an empty link.
		links = property == null ? new String[0] : Screen.split(property.trim(), ' ');
		pageCount = links.length;
		leftArrow = ImageLoader.loadImage(65556, 0, 0);
		rightArrow = ImageLoader.loadImage(65557, 0, 0);
		// With more than one page the pages leave room for an arrow on each side.
		int width = pageCount > 1 ? 422 - 2 * rightArrow.getWidth() : 432;
		pages = new Draw[pageCount];
		for (int i = 0; i < pageCount; i++)
			pages[i] = form(Screen.format(Screen.getText(85), new String[] {"" + (i + 1), "" + pageCount}), width, true);
		failForm = form(Screen.getText(82), 432, false);
		noLinkForm = form(Screen.getText(83), 432, false);
		page = 0;
		shownPage = 0;
		activeForm = null;
	}

	// A form titled "More games" with a line of text: a page has the confirm item, a message
	// closes on any confirm.
	private static Draw form(String text, int width, boolean confirm)
	{
		Draw form = new Draw();
		form.setLayout(1, 2, 0);
		form.setTitle(Screen.getText(9), null, 0);
		form.addItem(0, 1, text, null, -1);
		if (confirm)
		{
			form.addItem(1, 0, Screen.getText(84), null, confirmCommand);
		}
		else
			form.setMode(4);
		form.setBounds(0, 0, width, Screen.getHeight());
		return form;
	}
}
