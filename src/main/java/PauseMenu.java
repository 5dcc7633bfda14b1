/**
 * The pop-up dialog of screens 33 to 38, drawn over the world background: the news that new games
 * are out, with OK (value 4) and Later (value 2). There are dialogs only with the more-games links
 * (app property 5). Dialog 2 is the start-up news, opened while group 3 loads and put away until
 * action 42 shows it after the intro; 5 is the same news opened after the first-start language
 * list (action 45), so it comes in the chosen language; 4 is put away by Back on 35 and offered as
 * main-menu item 0, which opens it as dialog 3 (action 44).
 */
final class PauseMenu
{
	/**
	 * Without the links property every request does nothing and returns false, so the caller can
	 * treat false as "no dialog".
	 */
	boolean enabled = Screen.getProperty(5) != null, hidden;
	// The open dialog, null once it is closed.
	Draw form;

	boolean request(int dialog)
	{
		if (enabled)
		{
			form = new Draw();
			form.setLayout(1, 3, 0);
			form.setTitle(Screen.getText(86), null, 0);
			form.addItem(0, 1, Screen.getText(89), null, -1);
			form.addItem(1, 0, Screen.getText(87), null, -1);
			form.addItem(2, 0, Screen.getText(88), null, -1);
			form.values[1] = 4;
			form.values[2] = 2;
			// The 324 px dialog is placed at x 54, so it is centred on the 432 px screen (54 + 324
			// + 54); it is also centred vertically on its measured height.
			int height = form.measureHeight(324, Screen.getHeight());
			form.setBounds(54, (Screen.getHeight() - height) >> 1, 324, height);
			form.open();
			hidden = false;
		}
		return enabled;
	}

	// Runs on the dialog screens and shows a dialog put away. 0 while it is open, then the chosen
	// value (-1 for Back).
	int update(int ms)
	{
		// Each call clears hidden, so a dialog put away is shown again as soon as a dialog screen
		// runs it.
		hidden = false;
		int[] chosen = form.update(ms);
		if (chosen == null)
			return 0;
		// A negative index is Back; item 1 gives 4 (OK) and item 2 gives 2 (Later).
		int value = chosen[0] < 0 ? -1 : form.values[chosen[0]];
		form = null;
		return value;
	}

	// Puts the open dialog away: it is neither drawn nor given keys.
	void dismiss()
	{
		hidden = true;
	}

	// A dialog put away is offered on the main menu.
	String getLabel()
	{
		return form != null && hidden ? Screen.getText(86) : null;
	}
}
