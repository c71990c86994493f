package unnamed;

/**
 * An actor of the game: the player, enemies, pooled objects, shots and menu sprites.
 */
public final class Actor {
}
