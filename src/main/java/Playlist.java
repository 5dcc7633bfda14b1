import javax.microedition.lcdui.Image;

final class Playlist
{
	static int elapsed, page, shownPage, returnPage, confirmCommand, pageCount;
	static String[] links = new String[0];
	static String link;
	static Draw[] pages;
	static Draw failForm, noLinkForm, activeForm;
	static Image leftArrow, rightArrow;
	static void reset() {}
}
