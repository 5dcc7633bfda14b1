/** The running game's shared parts: the scene that draws, the race in play and the HUD frame. */
final class Game
{
	static GameScene scene;
	/**
	 * Replaced for each race; Board.releaseOption sets it to null.
	 */
	static Stage stage;
	static int hudFrame;
}
