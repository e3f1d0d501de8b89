/**
 * One actor slot of GameCanvas.actors: slot 0 is the player, slots 1 to 4 are enemies or NPCs.
 * GameCanvas reads and writes every member directly; all of them are plain ints.
 */
final class GamePlayer {
    /** 1 for a combatant, 0 for an empty slot or an NPC. */
    int type;
    /** 0 hides the slot from drawing and from the room-cleared count. */
    int active;
    int posX;
    int posY;
    /** The floor line of the actor's layer. */
    int groundY;
    /** 0 faces and moves toward +x, 1 toward -x. */
    int facing;
    int state;
    int prevState;
    /** The frame inside the current state, from 1. */
    int frameIndex;
    int frameLimit;
    int hp;
    int maxHp;
    int counter;
    int rage;
    /** The special-move gauge. */
    int power;
    int exp;
    int getUpCount;
    int locked;
    int rank;
    int level;
    int status;
    int aiMode;
    int aiTarget;
    int weaponCharges;
    int weaponState;
    int weaponIdleState;
    int hitDone;
    /** The layer's cell offset: 0 for the lower layer, 11 for the upper one. */
    int tileBase;
    /** The cell under the actor, 0 to 22. */
    int tileIndex;
    int turnDelay;
    int stuckCount;
}
