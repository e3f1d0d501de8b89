/*
 * Runs the combat and movement rules of a side-scrolling brawler on a Nokia full-screen canvas.
 * actors[0] is the player, actors[1] to actors[4] are enemies, and effects holds up to five
 * projectiles. updateEnemies picks each enemy's next state from its distance to the player, while
 * attackFrom and fireShot apply melee and projectile damage from per-move reach and damage values.
 * moveUnitX walks actors over a row of tile cells whose codes 40 to 49 act as raised blocks, and
 * drawCells paints the cell icons. All state lives in static fields, including the loop counters
 * row and buttonState that several methods reuse, so these methods must not run inside one
 * another's loops.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements TileData, TileBase, MapData, Runnable {
    /**
     * Scratch fields shared across methods: row and buttonState are loop counters, and
     * attackReach, attackHeight, areaIndex and cellHeight hold the current move's horizontal
     * reach, vertical reach, the state given to whoever is hit, and the damage subtracted from hp.
     */
    private static int row, buttonState, baseY, attackReach, attackHeight, areaIndex, cellHeight;
    /**
     * Per-call scratch for drawCells and moveUnitX; none of these keeps a meaning between calls.
     */
    private static int drawY, newX, column, cellIndex2;
    public static int   gameState = 0, screenWidth;
    public static int   coins = 0, timer = 0;
    private static int  bossFlag = 0, baseOffset = 0, animStep = 0;
    /**
     * Tile codes in layers of 11 cells, indexed row + layer * 11. cellData decides blocking and
     * raised drawing, and cellTypes picks the icon. Slot 22 is the fallback that moveUnitX reads
     * when the column passes 10.
     */
    private static int[] cellData = new int[23], cellTypes = new int[23];
    /**
     * columns is how many cells per layer drawCells paints. cellScale is the cell width used to
     * turn an x position into a column, so it must be nonzero before resetUnit or moveUnitX divide
     * by it.
     */
    private static int   columns = 0, cellScale = 0;
    /**
     * Horizontal limits used by moveUnitX: bounds[0] is the largest allowed posX and bounds[1] the
     * smallest.
     */
    private static int[] bounds = new int[4];
    /**
     * At 1 the state-7 attack deals 1000; at 2 every attack's damage is set to 500 before the
     * bonus is applied.
     */
    private static int   difficulty = 0;
    public static int   level = 0;
    private static int  layoutMode = 0;
    public static int   bonus = 0;
    /**
     * When 1, the player's melee damage is raised by a quarter and hits taken by the player stop
     * adding power.
     */
    private static int  bonusFlag = 0;
    private static int blinkFlag;
    /**
     * Multiplier applied to reaches, moves and drawing offsets; for example, at 2 a reach of 25
     * checks 50 pixels.
     */
    private static int scale = 1;
    /**
     * While positive, attackFrom returns before any enemy can damage the player.
     */
    private static int freezeTimer = 0;
    public static GamePlayer[] actors;
    private static Effect[] effects;
    private Image[] iconImages;
    
    /**
     * Sets the move parameters from the attacker's getActorHp value, then applies them: the player
     * hits every enemy in reach, and an enemy hits only the player. A value with no case leaves
     * the static parameters from the previous call, so an unlisted move reuses whatever move ran
     * last.
     */
    private void attackFrom(int attacker) {
        switch (getActorHp(attacker)) {
            case 3:
                attackReach = 23;
                attackHeight = 10;
                areaIndex = 31;
                cellHeight = 30;
                break;
            case 4:
                attackReach = 23;
                attackHeight = 10;
                areaIndex = 31;
                cellHeight = 40;
                break;
            case 5:
                attackReach = 26;
                attackHeight = 10;
                areaIndex = 31;
                cellHeight = 50;
                break;
            case 7:
                attackReach = 25;
                attackHeight = 20;
                areaIndex = 14;
                cellHeight = 50;
                // On difficulty 1 this move's damage becomes 1000.
                if (difficulty == 1) {
                    cellHeight = 1000;
                }
                break;
            case 8:
                attackReach = 25;
                attackHeight = 10;
                areaIndex = 14;
                cellHeight = 60;
                break;
            case 10:
                attackReach = 20;
                attackHeight = 16;
                areaIndex = 31;
                cellHeight = 15;
                break;
            case 11:
                attackReach = 25;
                attackHeight = 16;
                areaIndex = 31;
                cellHeight = 18;
                break;
            case 13:
                attackReach = 25;
                attackHeight = 30;
                areaIndex = 33;
                cellHeight = 90;
                break;
            case 16:
                attackReach = 25;
                attackHeight = 10;
                areaIndex = 14;
                cellHeight = 30;
                break;
            case 19:
                attackReach = 25;
                attackHeight = 10;
                areaIndex = 31;
                cellHeight = 40;
                break;
            case 20:
                attackReach = 320;
                attackHeight = 40;
                areaIndex = 33;
                cellHeight = 1000;
                break;
            case 21:
                attackReach = 25;
                attackHeight = 16;
                areaIndex = 31;
                cellHeight = 15;
                break;
            case 22:
                attackReach = 24;
                attackHeight = 10;
                areaIndex = 31;
                cellHeight = 40;
                break;
            case 23:
                attackReach = 25;
                attackHeight = 10;
                areaIndex = 33;
                cellHeight = 70;
                break;
            case 25:
                attackReach = 32;
                attackHeight = 10;
                areaIndex = 14;
                cellHeight = 120;
                break;
            case 27:
                attackReach = 240;
                attackHeight = 30;
                areaIndex = 33;
                cellHeight = 250;
                break;
            case 28:
                attackReach = 10;
                attackHeight = 5;
                areaIndex = 31;
                cellHeight = 10;
                break;
            case 29:
                attackReach = 20;
                attackHeight = 10;
                areaIndex = 31;
                cellHeight = 20;
                break;
            case 30:
                attackReach = 25;
                attackHeight = 15;
                areaIndex = 14;
                cellHeight = 30;
                break;
            case 39:
                attackReach = -25;
                attackHeight = 10;
                areaIndex = 33;
                cellHeight = 55;
                break;
            case 40:
                attackReach = 25;
                attackHeight = 30;
                areaIndex = 33;
                cellHeight = 90;
                break;
            case 41:
                attackReach = 28;
                attackHeight = 10;
                areaIndex = 33;
                cellHeight = 80;
                break;
            case 45:
                attackReach = 40;
                attackHeight = 10;
                areaIndex = 32;
                cellHeight = 80;
                break;
            case 46:
                attackReach = 240;
                attackHeight = 10;
                areaIndex = 33;
                cellHeight = 300;
                break;
            case 47:
                attackReach = 25;
                attackHeight = 20;
                areaIndex = 31;
                cellHeight = 40;
                break;
            case 48:
                attackReach = 35;
                attackHeight = 15;
                areaIndex = 14;
                cellHeight = 80;
                break;
            case 49:
                attackReach = 25;
                attackHeight = 10;
                areaIndex = 50;
                cellHeight = 100;
                break;
            default:
                break;
        }
        
        // Applied after the switch, so it overrides every move, including the difficulty 1 value,
        // for both player and enemy attacks.
        if (difficulty == 2) {
            cellHeight = 500;
        }
        // Player branch. hitDone is cleared first so a charge-consuming move spends at most one
        // charge per call, however many enemies it hits.
        if (attacker == 0) {
            actors[0].hitDone = 0;
            if (bonusFlag == 1) {
                // Integer arithmetic: a damage of 50 becomes 250 / 4 = 62, and the difficulty 2
                // value 500 becomes 625.
                cellHeight = cellHeight * 5 / 4;
            }
            //<editor-fold desc="ヒーローが敵にダメージを与える">
            for (buttonState = 4; buttonState > 0; buttonState--) {
                // For moves with value 10 or 11, enemies with a smaller posY than the player are
                // skipped.
                if (((getActorHp(0) == 10) || (getActorHp(0) == 11)) && (actors[0].posY > actors[buttonState].posY)) {
                    continue;
                }
                // Type 0 marks an empty slot, as clearUnits leaves it.
                if (actors[buttonState].type == 0) {
                    continue;
                }
                // Targets whose value is 15 or 42 cannot be hit.
                if (getActorHp(buttonState) == 15) {
                    continue;
                }
                if (getActorHp(buttonState) == 42) {
                    continue;
                }
                if (isNear(0, buttonState, attackReach, attackHeight)) {
                    // For moves 25, 45 and 34, the first hit in this sweep takes one from charges;
                    // the hitDone flag stops later hits from doing so.
                    if ((actors[0].hitDone == 0) && ((getActorHp(0) == 25)
                            || (getActorHp(0) == 45) || (getActorHp(0) == 34))) {
                        actors[0].charges--;
                        actors[0].hitDone = 1;
                    }
                    // The hit reaction is set without force, so a locked enemy keeps its current
                    // state; the knockdown below does use force.
                    setState(buttonState, areaIndex, 0);
                    // The target gets facing 1 when the attacker is at a lower posX, and 0
                    // otherwise.
                    if (actors[attacker].posX < actors[buttonState].posX) {
                        setFacing(buttonState, 1);
                    } else {
                        setFacing(buttonState, 0);
                    }
                    // A target within 13 pixels is pushed 8 pixels through moveUnitX. That call
                    // flips the sign for actors whose getActorMp value is 1 and stops at bounds
                    // and raised cells.
                    if (isNear(0, buttonState, 13, attackHeight)) {
                        moveUnitX(buttonState, -8);
                    }
                    actors[buttonState].hp -= cellHeight;
                    
                    // Hp is clamped at zero and the actor is forced into state 14, bypassing the
                    // lock that setState otherwise honors.
                    if (actors[buttonState].hp <= 0) {
                        // An enemy defeated while the player is in state 20 gets aiMode 10.
                        if (actors[0].state == 20) {
                            actors[buttonState].aiMode = 10;
                        }
                        actors[buttonState].hp = 0;
                        setState(buttonState, 14, 1);
                    }
                    randomBetween(0, 2);
                    // Records the slot of the last enemy hit.
                    animStep = buttonState;
                }
            }
            //</editor-fold>
            return;
        }
        
        // Enemy branch: while freezeTimer is positive, nothing below runs.
        if (freezeTimer > 0) {
            return;
        }
        
        //<editor-fold desc="敵がヒーローにダメージを与える">
        if ((getActorHp(attacker) != 15) && (getActorHp(attacker) != 42)
                && (getActorHp(attacker) != 37)) {
            if (isNear(attacker, 0, attackReach, attackHeight)) {
                // damage user
                if (bossFlag == 0) {
                }
                setState(0, areaIndex, 0);
                if (actors[attacker].posX < actors[0].posX) {
                    setFacing(0, 1);
                } else {
                    setFacing(0, 0);
                }
                if (isNear(attacker, 0, 13, attackHeight)) {
                    moveUnitX(0, -8);
                }
                // Each hit adds 6/5 of the damage to the player's power, clamped to 0 to 1000.
                // Damage 40 adds 48, and damage 500 at difficulty 2 adds 600 before the clamp.
                // When bonusFlag is 1 this step is skipped.
                if (bonusFlag == 0) {
                    actors[0].power += cellHeight * 6 / 5;
                    if (actors[0].power > 1000) {
                        actors[0].power = 1000;
                    }
                    if (actors[0].power < 0) {
                        actors[0].power = 0;
                    }
                }
                // The player loses three quarters of the damage: 40 costs 30 and 500 costs 375.
                actors[0].hp -= cellHeight * 3 / 4;
                if (actors[0].hp <= 0) {
                    if (bossFlag == 0) {
                    }
                    actors[0].hp = 0;
                    setState(0, 14, 1);
                }
                randomBetween(0, 2);
            }
        }
        //</editor-fold>
    }
    
    /**
     * Returns true when actorB passes withinDistance on both axes from actorA, on the side chosen
     * by actorA's getActorMp value. Both reaches are first multiplied by scale. A getActorMp value
     * other than 0 or 1 always gives false.
     */
    private boolean isNear(int actorA, int actorB, int reachX, int reachY) {
        boolean ret = false;
        reachX = reachX * scale;
        reachY = reachY * scale;
        // With a positive reach, value 0 accepts targets whose posX is at or above actorA's, and
        // value 1 accepts those at or below.
        if (reachX > 0) {
            switch (getActorMp(actorA)) {
                case 0:
                    if (actors[actorA].posX <= actors[actorB].posX) {
                        if (withinDistance(actors[actorA].posX, actors[actorB].posX, reachX)
                                && withinDistance(actors[actorA].posY, actors[actorB].posY, reachY)) {
                            ret = true;
                        }
                    }
                    break;
                case 1:
                    if (actors[actorA].posX >= actors[actorB].posX) {
                        if (withinDistance(actors[actorA].posX, actors[actorB].posX, reachX)
                                && withinDistance(actors[actorA].posY, actors[actorB].posY, reachY)) {
                            ret = true;
                        }
                    }
                    // With value 1, a target whose posX is exactly 4, 6 or 8 above actorA's is
                    // also accepted if it passes the same distance checks.
                    if ((actors[actorB].posX - actors[actorA].posX == 4)
                            || (actors[actorB].posX - actors[actorA].posX == 6)
                            || (actors[actorB].posX - actors[actorA].posX == 8)) {
                        if (withinDistance(actors[actorA].posX, actors[actorB].posX, reachX)
                                && withinDistance(actors[actorA].posY, actors[actorB].posY, reachY)) {
                            ret = true;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (getActorMp(actorA)) {
                case 0:
                    if (actors[actorA].posX >= actors[actorB].posX) {
                        if (withinDistance(actors[actorA].posX, actors[actorB].posX, -reachX)
                                && withinDistance(actors[actorA].posY, actors[actorB].posY, reachY)) {
                            ret = true;
                        }
                    }
                    break;
                case 1:
                    if (actors[actorA].posX <= actors[actorB].posX) {
                        if (withinDistance(actors[actorA].posX, actors[actorB].posX, -reachX)
                                && withinDistance(actors[actorA].posY, actors[actorB].posY, reachY)) {
                            ret = true;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return ret;
    }
    
    /**
     * Sets damage for effect num from its kind, then hits every eligible enemy it touches. Kinds
     * other than 12 and 34 keep the previous move's values in the shared fields.
     */
    private void fireShot(int num) {
        switch (effects[num].kind) {
            case 12:
                attackReach = 24;
                attackHeight = 20;
                // Variant 0 deals 150 and gives state 31; any other variant deals 200 and gives
                // state 33.
                if (effects[num].variant == 0) {
                    areaIndex = 31;
                    cellHeight = 150;
                } else {
                    areaIndex = 33;
                    cellHeight = 200;
                }
                break;
            case 34:
                attackReach = 18;
                attackHeight = 25;
                areaIndex = 14;
                cellHeight = 100;
                break;
            default:
                break;
        }
        // Enemies already in one of the reaction states this code assigns (14, 31, 32, 33, 50), or
        // in 15 or 42, are skipped. An enemy a shot has just put into state 31 or 33 is therefore
        // not hit again while it holds that state.
        for (buttonState = 1; buttonState < 5; buttonState++) {
            if (actors[buttonState].type == 0) {
                continue;
            }
            if (getActorHp(buttonState) == 15) {
                continue;
            }
            if (getActorHp(buttonState) == 42) {
                continue;
            }
            if (getActorHp(buttonState) == 31) {
                continue;
            }
            if (getActorHp(buttonState) == 32) {
                continue;
            }
            if (getActorHp(buttonState) == 33) {
                continue;
            }
            if (getActorHp(buttonState) == 14) {
                continue;
            }
            if (getActorHp(buttonState) == 50) {
                continue;
            }
            if (shotHits(num, buttonState, attackReach, attackHeight)) {
                setState(buttonState, areaIndex, 0);
                if (effects[num].posX < actors[buttonState].posX) {
                    setFacing(buttonState, 1);
                } else {
                    setFacing(buttonState, 0);
                }
                if (shotHits(num, buttonState, 13, attackHeight)) {
                    moveUnitX(buttonState, -8);
                }
                actors[buttonState].hp -= cellHeight;
                if (actors[buttonState].hp <= 0) {
                    actors[buttonState].hp = 0;
                    setState(buttonState, 14, 1);
                }
                // Variant 0 shots stop at their first hit by clearing active; other variants carry
                // on through the remaining enemies in this loop.
                if (effects[num].variant == 0) {
                    effects[num].active = 0;
                }
                randomBetween(0, 2);
                animStep = buttonState;
            }
        }
    }
    
    /**
     * Unlike isNear, the reaches are not multiplied by scale, and the side tests are strict.
     * Direction 0 needs the actor's posX above the effect's, direction 1 needs it below, and an
     * equal posX or any other direction value never hits.
     */
    private boolean shotHits(int num, int actor, int reachX, int reachY) {
        switch (effects[num].direction) {
            case 0:
                if (effects[num].posX < actors[actor].posX) {
                    if (withinDistance(effects[num].posX, actors[actor].posX, reachX)
                            && withinDistance(effects[num].posY, actors[actor].posY, reachY)) {
                        return true;
                    }
                }
                break;
            case 1:
                if (effects[num].posX > actors[actor].posX) {
                    if (withinDistance(effects[num].posX, actors[actor].posX, reachX)
                            && withinDistance(effects[num].posY, actors[actor].posY, reachY)) {
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }
    
    /**
     * Runs one AI step for each live enemy, choosing its state through setState. Nothing happens
     * while the player is in state 37 or 42.
     */
    private void updateEnemies() {
        if (actors[0].state == 37) {
            return;
        }
        if (actors[0].state == 42) {
            return;
        }
        // Enemies in excluded states (15, 31, 32, 33, 14, 50, 42) are left to finish their current
        // state.
        for (row = 1; row < 5; row++) {
            if (actors[row].type == 0) {
                continue;
            }
            if (getActorHp(row) == 15) {
                continue;
            }
            if ((getActorHp(row) == 31) || (getActorHp(row) == 32)
                    || (getActorHp(row) == 33)) {
                continue;
            }
            if ((getActorHp(row) == 14) || (getActorHp(row) == 50)) {
                continue;
            }
            if (getActorHp(row) == 42) {
                continue;
            }
            
            //<editor-fold desc="プレイヤーとの距離に応じて攻撃">
            if (isNear(row, 0, 20, 10) && randomBetween(0, 10) == 1) {
                baseY = randomBetween(0, 100);
                switch (getActorExp(row)) {
                    case 1:
                        if (baseY < 50) {
                            setState(row, 3, 0);
                        } else {
                            setState(row, 4, 0);
                        }
                        break;
                    case 2:
                        if (baseY < 50) {
                            setState(row, 22, 0);
                        } else {
                            setState(row, 5, 0);
                        }
                        break;
                    case 3:
                        // The first two bands both give state 3, so in this tier any roll below 50
                        // gives state 3.
                        if (baseY < 25) {
                            setState(row, 3, 0);
                        } else {
                            if (baseY < 50) {
                                setState(row, 3, 0);
                            } else {
                                if (baseY < 75) {
                                    setState(row, 22, 0);
                                } else {
                                    setState(row, 5, 0);
                                }
                            }
                        }
                        break;
                    case 4:
                        if (baseY < 30) {
                            setState(row, 3, 0);
                        } else {
                            if (baseY < 60) {
                                setState(row, 4, 0);
                            } else {
                                setState(row, 23, 0);
                            }
                        }
                        break;
                    case 5:
                        if (baseY < 30) {
                            setState(row, 3, 0);
                        } else {
                            if (baseY < 60) {
                                setState(row, 4, 0);
                            } else {
                                setState(row, 8, 0);
                            }
                        }
                        break;
                    case 6:
                        if (baseY < 30) {
                            setState(row, 22, 0);
                        } else {
                            if (baseY < 60) {
                                setState(row, 5, 0);
                            } else {
                                setState(row, 8, 0);
                            }
                        }
                        break;
                    case 7:
                        if (baseY < 30) {
                            setState(row, 22, 0);
                        } else {
                            if (baseY < 60) {
                                setState(row, 5, 0);
                            } else {
                                setState(row, 23, 0);
                            }
                        }
                        break;
                    case 8:
                        if (baseY < 30) {
                            setState(row, 3, 0);
                        } else {
                            if (baseY < 60) {
                                setState(row, 4, 0);
                            } else {
                                setState(row, 13, 0);
                            }
                        }
                        break;
                    case 9:
                        if (baseY < 30) {
                            setState(row, 3, 0);
                        } else {
                            if (baseY < 60) {
                                setState(row, 16, 0);
                            } else {
                                setState(row, 13, 0);
                            }
                        }
                        break;
                    case 10:
                        if (baseY < 25) {
                            setState(row, 3, 0);
                        } else {
                            if (baseY < 50) {
                                setState(row, 16, 0);
                            } else {
                                if (baseY < 75) {
                                    setState(row, 23, 0);
                                } else {
                                    setState(row, 13, 0);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else if (actors[row].aiMode == 1) {
                //<editor-fold desc="プレイヤーへ走って行く">
                if (actors[row].posX < (actors[0].posX - 13)) {
                    setFacing(row, 0);
                    // moveUnitX raises stuckCount each time a raised cell blocks this actor; past
                    // 10 the enemy switches to state 6 and the count restarts. setState writes the
                    // current state into prevState whenever it switches, so the 1 written just
                    // before is kept only when setState returns without switching.
                    if (actors[row].stuckCount > 10) {
                        actors[row].prevState = 1;
                        setState(row, 6, 0);
                        actors[row].stuckCount = 0;
                    } else {
                        setState(row, 1, 0);
                    }
                } else if (actors[row].posX > (actors[0].posX + 13)) {
                    setFacing(row, 1);
                    if (actors[row].stuckCount > 10) {
                        actors[row].prevState = 1;
                        setState(row, 6, 0);
                        actors[row].stuckCount = 0;
                    } else {
                        setState(row, 1, 0);
                    }
                } else if (getActorMp(row) == 1 && actors[row].posX < (actors[0].posX - 2)) {
                    setFacing(row, 0);
                } else if (getActorMp(row) == 0 && actors[row].posX > (actors[0].posX + 2)) {
                    setFacing(row, 1);
                } else if (++actors[row].stuckCount == 8) {
                    actors[row].stuckCount = 0;
                    switch (randomBetween(0, 3)) {
                        case 0:
                            setState(row, 0, 0);
                            break;
                        case 1:
                            setState(row, 1, 0);
                            break;
                        case 2:
                            setState(row, 2, 0);
                            break;
                        default:
                            break;
                    }
                } else {
                    setState(row, 0, 0);
                }
                //</editor-fold>
            } else {
                //<editor-fold desc="プレイヤーに気付いたら追跡開始">
                if (getActorExp(row) > 2) {
                    if (actors[row].turnDelay == 0) {
                        if (randomBetween(0, 6) == 1) {
                            setFacing(row, 1);
                            actors[row].turnDelay = 3;
                        }
                        if (randomBetween(0, 6) == 2) {
                            setFacing(row, 0);
                            actors[row].turnDelay = 3;
                        }
                    } else if (actors[row].turnDelay > 0) {
                        actors[row].turnDelay = 0;
                        setState(row, 1, 0);
                    }
                }
                // Sight range comes from reachTable by tier at offset 10, so tier 1 reads entry
                // 10. Passing either test sets aiMode 1, which starts the chase on the next step.
                if (isNear(row, 0, TileBase.reachTable[getActorExp(row) - 1 + 10], 20)) {
                    actors[row].turnDelay = 0;
                    actors[row].aiMode = 1;
                }
                // The second test runs with facing inverted and vertical reach 10. The flip after
                // it restores facing, so the field ends unchanged.
                if (actors[row].facing == 0) {
                    actors[row].facing = 1;
                } else {
                    actors[row].facing = 0;
                }
                if (isNear(row, 0, TileBase.reachTable[getActorExp(row) - 1 + 10], 10)) {
                    actors[row].turnDelay = 0;
                    actors[row].aiMode = 1;
                }
                if (actors[row].facing == 0) {
                    actors[row].facing = 1;
                } else {
                    actors[row].facing = 0;
                }
                //</editor-fold>
            }
            //</editor-fold>
        }
    }
    
    /**
     * Moves an actor by dir times scale, with the sign flipped when its getActorMp value is 1, and
     * clamps the result between bounds[1] and bounds[0]. The column is newX / cellScale added to
     * tileBase, or slot 22 once the column passes 10; for example, cellScale 20 and newX 130 read
     * column 6. A raised cell (code 40 to 49) blocks the move while posY is greater than groundY
     * minus 15 times scale. With groundY 100 and scale 1, posY 90 is above 85 and is blocked.
     */
    private void moveUnitX(int actor, int dir) {
        boolean stop = false;
        dir = dir * scale;
        if (getActorMp(actor) == 1) {
            dir = -dir;
        }
        // An actor already at a limit and pushed further out returns at once, leaving stuckCount
        // untouched.
        if ((actors[actor].posX == bounds[0]) && (dir > 0)) {
            return;
        }
        if ((actors[actor].posX == bounds[1]) && (dir < 0)) {
            return;
        }
        newX = actors[actor].posX + dir;
        if (newX > bounds[0]) {
            newX = bounds[0];
        }
        if (newX < bounds[1]) {
            newX = bounds[1];
        }
        if ((column = newX / cellScale) > 10) {
            cellIndex2 = 22;
        } else {
            cellIndex2 = actors[actor].tileBase + column;
        }
        if ((cellData[cellIndex2] >= 40)
                && (cellData[cellIndex2] < 50)) {
            if (actors[actor].posY > (actors[actor].groundY - 15 * scale)) {
                actors[actor].stuckCount++;
                stop = true;
            } else {
                actors[actor].stuckCount = 0;
            }
        }
        // When blocked, posX stays where it was, so repeated pushes into a raised cell only grow
        // stuckCount, which updateEnemies acts on past 10.
        if (!stop) {
            actors[actor].posX = newX;
        }
    }
    
    /**
     * Adds dir times scale to posY with no bounds or cell checks.
     */
    private static void moveUnitY(int actor, int dir) {
        dir = dir * scale;
        actors[actor].posY += dir;
    }
    
    /**
     * Changes an actor's state and restarts its animation at frame 1, using the first stateFrames
     * timing of the new state. Setting the current state again does nothing, and a locked actor
     * only changes when forced is nonzero. Only states 0, 1, 2, 9, 15, 24, 26 and 36 leave the
     * actor unlocked; every other state locks it, so unforced calls are ignored while that lock
     * holds.
     */
    final void setState(int actor, int state, int forced) {
        if (actors[actor].state == state) {
            return;
        }
        if ((actors[actor].locked == 1) && (forced == 0)) {
            return;
        }
        // State 6 is never stored as prevState, so leaving state 6 keeps the state recorded before
        // it.
        if (actors[actor].state != 6) {
            actors[actor].prevState = actors[actor].state;
        }
        actors[actor].state = state;
        actors[actor].frameIndex = 1;
        actors[actor].frameTime = TileBase.stateFrames[state][0];
        if ((state == 1) || (state == 2)
                || (state == 0) || (state == 9)
                || (state == 15) || (state == 24)
                || (state == 26) || (state == 36)) {
            actors[actor].locked = 0;
        } else {
            actors[actor].locked = 1; // disable state change from this state
        }
    }
    
    private static void setFacing(int actor, int dir) {
        actors[actor].facing = dir;
    }
    
    /**
     * Puts an actor into a freshly spawned condition: both hp fields set to hp, state 0, unlocked
     * and visible. tileIndex is set to the cell under pos, so peq 3, pos 50 and cellScale 20 give
     * 3 + 2 = 5. groundY is not set here.
     */
    private void resetUnit(int actor, int type, int pos, int base, int dir, int hp, int xpos, int ypos, int peq) {
        actors[actor].type = type;
        actors[actor].posX = pos;
        actors[actor].posY = base;
        actors[actor].facing = dir;
        actors[actor].maxHp = hp;
        actors[actor].hp = hp;
        actors[actor].spawnX = xpos;
        actors[actor].spawnY = ypos;
        actors[actor].tileBase = peq;
        actors[actor].charges = 0;
        actors[actor].velocityX = 0;
        actors[actor].velocityY = 0;
        actors[actor].tileIndex = peq + pos / cellScale;
        actors[actor].counter = 0;
        actors[actor].power = 0;
        actors[actor].delay = 0;
        actors[actor].state = 0;
        actors[actor].prevState = 0;
        actors[actor].frameIndex = 1;
        actors[actor].frameTime = TileBase.stateFrames[0][0];
        actors[actor].locked = 0;
        actors[actor].status = 0;
        actors[actor].aiMode = 0;
        actors[actor].hitDone = 0;
        actors[actor].visible = 1;
        actors[actor].turnDelay = 0;
        actors[actor].stuckCount = 0;
    }
    
    /**
     * Empties enemy slots 1 to 4 by zeroing every field; type 0 is what the other loops test to
     * skip a slot. Slot 0, the player, is not touched.
     */
    private static void clearUnits() {
        for (int i = 1; i < 5; i++) {
            actors[i].type = 0;
            actors[i].posX = 0;
            actors[i].posY = 0;
            actors[i].groundY = 0;
            actors[i].state = 0;
            actors[i].prevState = 0;
            actors[i].frameIndex = 0;
            actors[i].frameTime = 0;
            actors[i].facing = 0;
            actors[i].hp = 0;
            actors[i].maxHp = 0;
            actors[i].counter = 0;
            actors[i].power = 0;
            actors[i].delay = 0;
            actors[i].locked = 0;
            actors[i].spawnX = 0;
            actors[i].spawnY = 0;
            actors[i].status = 0;
            actors[i].aiMode = 0;
            actors[i].charges = 0;
            actors[i].velocityX = 0;
            actors[i].velocityY = 0;
            actors[i].hitDone = 0;
            actors[i].tileBase = 0;
            actors[i].visible = 0;
            actors[i].tileIndex = 0;
            actors[i].turnDelay = 0;
            actors[i].stuckCount = 0;
        }
    }
    
    /**
     * Deactivates and zeroes all five effect slots.
     */
    private static void clearShots() {
        for (int i = 0; i < 5; i++) {
            effects[i].active = 0;
            effects[i].posX = 0;
            effects[i].posY = 0;
            effects[i].kind = 0;
            effects[i].frame = 0;
            effects[i].timer = 0;
            effects[i].direction = 0;
            effects[i].life = 0;
            effects[i].variant = 0;
        }
    }
    
    /**
     * Draws one icon per cell for layoutMode layers of columns cells each. Each layer sits 60
     * scaled pixels above the one before, and raised cells (cellData 40 to 49) sit another 15
     * scaled pixels higher. The x centre is row * cellScale + 7 * scale, so row 3, cellScale 20
     * and scale 1 give 67.
     */
    private void drawCells(Graphics g) {
        int tx;
        int texIndex;
        for (buttonState = 0; buttonState < layoutMode; buttonState++) {
            for (row = 0; row < columns; row++) {
                // raised cells are drawn higher
                if ((cellData[row + buttonState * 11] >= 40)
                        && (cellData[row + buttonState * 11] < 50)) {
                    drawY = baseOffset - 15 * scale - buttonState * 60 * scale;
                } else {
                    drawY = baseOffset - buttonState * 60 * scale;
                }
                tx = 0 + row * cellScale + (14 * scale) / 2;
                texIndex = -1;
                // Maps the cell type to an icon index; types with no case keep -1 and draw
                // nothing. Type 28 adds blinkFlag to 14, so its icon changes with that flag.
                switch (cellTypes[row + buttonState * 11]) {
                    case 25:
                        texIndex = 2;
                        break;
                    case 28:
                        texIndex = 14 + blinkFlag;
                        break;
                    case 31:
                        texIndex = 1;
                        break;
                    case 32:
                        texIndex = 5;
                        break;
                    case 33:
                        texIndex = 7;
                        break;
                    case 34:
                        texIndex = 11;
                        break;
                    case 35:
                        texIndex = 12;
                        break;
                    case 36:
                        texIndex = 13;
                        break;
                    case 37:
                        texIndex = 3;
                        break;
                    case 38:
                        texIndex = 0;
                        break;
                    case 39:
                        texIndex = 9;
                        break;
                    case 40:
                        texIndex = 8;
                        break;
                    case 41:
                        texIndex = 10;
                        break;
                    case 42:
                        texIndex = 4;
                        break;
                    case 43:
                        texIndex = 6;
                        break;
                    default:
                        break;
                }
                if (texIndex >= 0) {
                    // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the icon's bottom centre
                    // sits at tx, 7 pixels above drawY.
                    g.drawImage(iconImages[texIndex], tx, drawY + 2 - 9, 33);
                }
            }
        }
    }

}
