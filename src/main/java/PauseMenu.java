final class PauseMenu
{
	boolean enabled, hidden;
	Draw form;
	boolean request(int dialog) { return false; }
	int update(int ms) { return 0; }
	void dismiss() {}
	String getLabel() { return null; }
}
