/**
 * One of the five effect slots of GameCanvas.effects: a shot or spark that spawnEffect starts
 * from an actor's state and facing and the game loop moves and draws.
 */
final class Effect {
    int active;
    int posX;
    int posY;
    /** The spawning actor's state, 12 or 34. */
    int kind;
    int frame;
    int frameCount;
    /** 0 moves toward +x, 1 toward -x. */
    int direction;
    int speed;
    /** 0 stops at the first hit, 1 pierces. */
    int variant;
}
