package unnamed;

/**
 * The static tables of the game: loaded from /data resources, or defined here.
 */
public final class GameData {
}
