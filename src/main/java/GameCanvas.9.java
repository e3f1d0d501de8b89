/*
 * Advances and draws one frame of the actors and short-lived effects on a Nokia full-screen
 * canvas. paintScene2 visits actor slots 4 down to 0. For each actor it applies a per-state
 * movement step, clamps it to the ground, draws its sprite and overlay, fires attacks or skill
 * visuals on chosen action frames, and resolves what happens when the actor's frame counter
 * reaches its limit. After that it moves up to five effects, counts down input timers, and updates
 * the player's rage, charge and level. All state lives in static fields shared across these steps,
 * so the order of the blocks matters.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in static fields, so every call to paintScene2 reads and writes the same
 * values.
 */
public final class GameCanvas extends FullCanvas implements TileData, TileBase, MapData, Runnable {

	/**
	 * Static cursor used by both loops in paintScene2: actor slots from 4 down to 0, then effect
	 * slots 0 to 4.
	 */
	private static int actorIndex;
	private static int meeleCounter;
	private static int attackState3;
	private static int entryIndex;
	/**
	 * Horizontal sprite offset read from byte 0 of the current frame entry; raw values above 90
	 * stand for negatives, so a stored 95 becomes -5.
	 */
	private static int attackReach;
	/**
	 * Vertical sprite offset from byte 1 of the frame entry, decoded the same way as attackReach.
	 */
	private static int attackHeight;
	private static int areaIndex;
	public static int gameMode = 0;
	public static int gameState = 0;
	public static int screenWidth;
	private static int screenHeight;
	public static int coins = 0;
	public static int timer = 0;
	private static int bossFlag = 0;
	private static int pauseFlag = 0;
	private static int cooldown = 0;
	private static int actionType2;
	/**
	 * +1 when getActorMp returns 0, otherwise -1; it flips every horizontal offset so the drawing
	 * follows the actor's facing.
	 */
	private static int facingSign;
	/**
	 * Entries 0, 1, 4 and 6 count down once per frame; entries 5 and 7 are cleared once 4 and 6
	 * reach zero.
	 */
	private static int[] inputs = new int[8];
	private static int baseOffset = 0;
	private static int allEnemiesDefeated = 0;
	/**
	 * Indexed by actor slot (23 slots); values 40 to 49 hold an actor 15*scale above its ground
	 * line.
	 */
	private static int[] attackState2 = new int[23];
	/**
	 * Item or effect id per actor slot, read and cleared when an actor in state 44 finishes its
	 * frame.
	 */
	private static int[] attackState = new int[23];
	public static int level = 0;
	private static int[] itemCounts = new int[4];
	/**
	 * Five popup rows of {value, x, y}; rows 0-2 are filled by item pickups, row 3 when rage fills
	 * and row 4 on level-up.
	 */
	private static int[][] effectPositions = new int[5][3];
	private static int actionType = 0;
	private static int goldHundreds = 0;
	private static int highScore = 0;
	public static int exp = 0;
	private static int comboTimer = 0;
	private static int bonusFlag = 0;
	private static int cellY;
	private static int blinkFlag;
	private static int stageIndex = 0;
	/**
	 * Multiplier applied to almost every pixel offset and sprite size in this class.
	 */
	private static int scale = 1;
	/**
	 * Set to 300 by item 25 and lowered by one per paintScene2 call; while it is positive the
	 * player gets a blinking marker.
	 */
	private static int freezeTimer = 0;
	public static int dialogId = 0;
	private static int bonusCount = 0;
	private static int bonusKills = 0;
	public static GamePlayer[] actors;
	private static Effect[] effects;
	private Image[] actorSprites;
	private Image[] extraSprites;
	private Image[] effectImages;
	private Image[] effectSprites;
	private static int blinkCounter;
	/**
	 * Scratch coordinates reused by several drawing steps, so their value is only meaningful just
	 * after they are set.
	 */
	private static int x0;
	private static int y0;
	private Graphics g;
	private Image crosshairImage;
	private Image arrowImage;

	/**
	 * Everything below is drawn shifted up 9 pixels; the shift is undone on the last line.
	 */
	private void paintScene2(Graphics graphics) {
		graphics.translate(0, -9);
		// Slots run from 4 down to 0, so the player in slot 0 is drawn last, on top of the others.
		for (actorIndex = 4; actorIndex >= 0; actorIndex--) {
			if (actors[actorIndex].active == 0) {
				continue;
			}
			// The action index picks entries from the per-kind tables and parameter arrays below.
			actionType2 = getActorAtk(actorIndex);
			if (getActorMp(actorIndex) == 0) {
				facingSign = 1;
			} else {
				facingSign = -1;
			}

			// --- 1. MOVIMENTO ---
			switch (getActorHp(actorIndex)) {
				// The value from getActorHp selects the movement rule. Many cases take their step
				// from TileBase.actionParams at a fixed base plus actionType2; for example, state
				// 16 at action 3 moves by actionParams[14] horizontally and by 50 vertically.
				case 8:
					if (actionType2 == 2) {
					}
					break;
				case 14:
					if (actionType2 == 5) {
						moveUnitY(actorIndex, 50);
					}
					moveUnitX(actorIndex, -2);
					break;
				case 16:
					moveUnitX(actorIndex, TileBase.actionParams[(11 + actionType2)]);
					moveUnitY(actorIndex, 50);
					break;
				case 13:
					if (actionType2 > 2) {
						moveUnitX(actorIndex, 2);
						moveUnitY(actorIndex, TileBase.actionParams[(4 + actionType2)]);
					}
					break;
				// The player always moves 4. Other actors move 2 or 3 plus randomBetween(0, 2)
				// while getActorExp is below 5 or 8, and a flat 4 after that.
				case 1:
					if (actorIndex > 0) {
						if (getActorExp(actorIndex) < 5) {
							moveUnitX(actorIndex, 2 + randomBetween(0, 2));
						} else if (getActorExp(actorIndex) < 8) {
							moveUnitX(actorIndex, 3 + randomBetween(0, 2));
						} else {
							moveUnitX(actorIndex, 4);
						}
					} else {
						moveUnitX(actorIndex, 4);
					}
					break;
				case 2:
					if (actorIndex > 0) {
						moveUnitX(actorIndex, 6);
					} else {
						moveUnitX(actorIndex, 8);
					}
					break;
				case 17:
					moveUnitX(actorIndex, TileBase.actionParams[(17 + actionType2)]);
					moveUnitY(actorIndex, TileBase.actionParams[(25 + actionType2)]);
					break;
				// The actor rises 5 per frame until action 8, then snaps into place. With scale 1
				// and baseOffset 200 it lands on y 150 at action 8 and on 140 at action 9.
				case 18:
					if (actionType2 < 8) {
						moveUnitY(actorIndex, -5);
					}
					if (actionType2 == 8) {
						actors[actorIndex].posY = baseOffset - 60 * scale + 10 * scale;
					}
					if (actionType2 == 9) {
						actors[actorIndex].posY = baseOffset - 60 * scale;
					}
					break;
				case 50:
					moveUnitX(actorIndex, TileBase.actionParams[103 + actionType2]);
					break;
				case 40:
					if (actionType2 > 1) {
						moveUnitX(actorIndex, TileBase.actionParams[(80 + actionType2)]);
						moveUnitY(actorIndex, TileBase.actionParams[(88 + actionType2)]);
					}
					break;
				case 30:
					moveUnitX(actorIndex, TileBase.actionParams[(61 + actionType2)]);
					moveUnitY(actorIndex, TileBase.actionParams[(71 + actionType2)]);
					break;
				case 33:
					moveUnitX(actorIndex, TileBase.actionParams[(41 + actionType2)]);
					moveUnitY(actorIndex, TileBase.actionParams[(48 + actionType2)]);
					break;
				case 31:
					moveUnitX(actorIndex, -1);
					break;
				case 32:
					moveUnitX(actorIndex, -2);
					break;
				// Horizontal speed depends on phase: 7 for phase 2, 5 for phase 1, and no
				// horizontal move otherwise.
				case 6:
					if (actors[actorIndex].phase == 2) {
						moveUnitX(actorIndex, 7);
					} else if (actors[actorIndex].phase == 1) {
						moveUnitX(actorIndex, 5);
					}
					moveUnitY(actorIndex, TileBase.actionParams[actionType2]);
					break;
				case 7:
					if (actionType2 == 4) {
						moveUnitY(actorIndex, 50);
					} else if (actors[actorIndex].phase == 2) {
						moveUnitX(actorIndex, 7);
					} else {
						moveUnitX(actorIndex, 3);
					}
					break;
				case 47:
					if (actionType2 == 7) {
						moveUnitY(actorIndex, 50);
					} else {
						if (actionType2 != 2 && actionType2 != 4) {
							int currentAction = actionType2;
						}
						if (actors[actorIndex].phase == 2) {
							moveUnitX(actorIndex, 8);
						} else {
							moveUnitX(actorIndex, 5);
						}
					}
					break;
				case 48:
					if (actionType2 >= 6) {
						moveUnitX(actorIndex, 12);
					}
					if (actionType2 == 6) {
						moveUnitY(actorIndex, -12);
					}
					break;
				case 49:
					if (actionType2 > 0 && actionType2 <= 5) {
						moveUnitX(actorIndex, TileBase.actionParams[(97 + actionType2)]);
					}
					break;
				// At action 2 the actor is held at baseOffset - 45*scale, unless it is in mode 0
				// and allEnemiesDefeated is 1. Later actions descend by 5 per frame.
				case 43:
					if (actionType2 == 2 && (actors[actorIndex].mode != 0 || allEnemiesDefeated != 1)) {
						actors[actorIndex].posY = baseOffset - 60 * scale + 15 * scale;
					} else {
						if (actionType2 > 2) {
							moveUnitY(actorIndex, 5);
						}
					}
					break;
				default:
					break;
			}

			// --- 2. DESENHO DO INIMIGO ---
			switch (getActorHp(actorIndex)) {
				// From action 6 on, one strip of extraSprites[11] is drawn. For actions 3 to 5,
				// extraSprites[10] is drawn 0x30 pixels to each side, and the right-hand copy is
				// mirrored.
				case 48:
					if ((actionType2) >= 6) {
						drawImageStrip(graphics, actors[actorIndex].posX, actors[actorIndex].posY, extraSprites[11],
								getActorMp(actorIndex), 0x72, 0x42, 0x4c, 0x20);
					} else {
						if ((actionType2) >= 3) {
							drawImageFull(graphics, actors[actorIndex].posX - 0x30,
									actors[actorIndex].posY + 5 - 0x34 * scale, extraSprites[10]);
							drawImageStrip(graphics, actors[actorIndex].posX + 0x30,
									actors[actorIndex].posY + 5 - 0x34 * scale, extraSprites[10], 1, 0x30, 0x6a, 0, 0);
						}
					}
					break;
				default:
					break;
			}

			updateActorFrame(actorIndex);

			// Item 27 sob o jogador parado no chão
			if (actorIndex == 0 && actors[0].posY == actors[0].groundY
					&& attackState[actors[actorIndex].slot] == 27) {
				setState(actorIndex, 38, 1);
				addActorHp(actorIndex, -15);
				attackState[actors[actorIndex].slot] = 0;
			}

			// Slots marked 40-49 in attackState2 only cap how low the actor may go. Otherwise the
			// actor snaps to groundY in two cases: when it is beyond groundY and is not kind 43,
			// or when it is at or above groundY in states 0, 1, 2, 24 or 26.
			if (attackState2[actors[actorIndex].slot] >= 40 && attackState2[actors[actorIndex].slot] < 50) {
				if (actors[actorIndex].posY > actors[actorIndex].groundY - 15 * scale) {
					actors[actorIndex].posY = actors[actorIndex].groundY - 15 * scale;
				}
			} else if (actors[actorIndex].posY > actors[actorIndex].groundY
					? actors[actorIndex].kind != 43
					: getActorHp(actorIndex) == 1 || getActorHp(actorIndex) == 2 || getActorHp(actorIndex) == 0
							|| getActorHp(actorIndex) == 24 || getActorHp(actorIndex) == 26) {
				actors[actorIndex].posY = actors[actorIndex].groundY;
			}

			// The kind and action select a frame entry. Bytes 0 and 1 give signed drawing offsets,
			// and byte 2 gives the overlay index.
			entryIndex = TileBase.entryIndex[actors[actorIndex].kind][actionType2];

			byte[] frameData = TileBase.frameBytes[entryIndex];
			if ((attackReach = frameData[0]) > 90) {
				attackReach -= 100;
			}

			frameData = TileBase.frameBytes[entryIndex];
			if ((attackHeight = frameData[1]) > 90) {
				attackHeight -= 100;
			}

			frameData = TileBase.frameBytes[entryIndex];
			areaIndex = frameData[2];

			// While freezeTimer runs, outside modes 16 and 17, the player gets a marker.
			// blinkCounter toggles each frame, so the 15x17 clip alternates between two adjacent
			// cells of arrowImage.
			if ((gameMode != 16) && (gameMode != 17) && (freezeTimer > 0) && (actorIndex == 0)) {
				if ((entryIndex != 53) && (entryIndex != 54) && (entryIndex != 109) && (entryIndex != 110)
						&& (entryIndex != 111)) {
					if (blinkCounter == 0) {
						blinkCounter = 1;
					} else {
						blinkCounter = 0;
					}

					int clipX = ((actors[actorIndex].posX - attackReach * facingSign * scale) + 12 * facingSign - 7);
					int clipY = (actors[actorIndex].posY - attackHeight * scale - 0x13);

					graphics.setClip(clipX, clipY, 15, 17);
					// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the negative x shift chooses
					// which part of the image shows through the clip.
					graphics.drawImage(arrowImage, clipX - 67 - blinkCounter * 15, clipY, 20);
					graphics.setClip(0, 0, screenWidth, screenHeight);
				}
			}
			drawImageStrip(graphics, actors[actorIndex].posX, actors[actorIndex].posY, actorSprites[entryIndex],
					getActorMp(actorIndex), actorSprites[entryIndex].getWidth(),
					actorSprites[entryIndex].getHeight(), TileBase.spriteWidths[entryIndex],
					TileBase.spriteHeights[entryIndex]);

			// Overlay for non-player actors. Level 10 draws from effectImages. Otherwise the sheet
			// is areaIndex / 7 + (rank - 1) * 4 with a column of areaIndex % 7 * 23; for example,
			// areaIndex 9 at rank 2 uses sheet 5 at x 46.
			if (actorIndex > 0) {
				int actorLevel = actors[actorIndex].level;
				x0 = actors[actorIndex].posX - attackReach * facingSign * scale;
				y0 = actors[actorIndex].posY - attackHeight * scale;

				if (actors[actorIndex].level == 0xa) {
					drawImageStrip(graphics, x0, y0, effectImages[areaIndex], getActorMp(actorIndex), 12 * scale,
							12 * scale, 0, 0);
				} else {
					drawImageRepeated(graphics, x0, y0,
							effectSprites[areaIndex / 7 + (actors[actorIndex].rank - 1 << 2)],
							getActorMp(actorIndex), 12 * scale, 12 * scale, areaIndex % 7 * 0x17, 0);
				}

				graphics.setClip(0, 0, screenWidth, screenHeight);
			} else {
				// For the player, while bonusFlag is set and areaIndex is not 28, an extra overlay
				// is drawn at size 9 (area 29) or 12. The overlay below is always drawn 2 pixels
				// lower, sized 18x14 for area 28 and 12 otherwise.
				if ((bonusFlag == 1) && (areaIndex != 28)) {
					if (areaIndex == 29) {
						y0 = x0 = 9 * scale;
					} else {
						y0 = x0 = 12 * scale;
					}

					drawImageStrip(graphics, actors[actorIndex].posX - attackReach * facingSign * scale,
							actors[actorIndex].posY - attackHeight * scale,
							effectImages[areaIndex], getActorMp(actorIndex), x0, y0, 0, 0);
				} else {
					if (areaIndex == 28) {
						x0 = 18 * scale;
						y0 = 14 * scale;
					} else {
						y0 = x0 = 12 * scale;
					}
				}
				drawImageStrip(graphics, actors[actorIndex].posX - attackReach * facingSign * scale,
						actors[actorIndex].posY - attackHeight * scale + 2, effectImages[areaIndex],
						getActorMp(actorIndex), x0, y0, 0, 0);
			}

			// --- 3. EFEITOS DE SKILL POR ID ---
			switch (getActorHp(actorIndex)) {
				// Skill visuals keyed by the same state value. In state 12 at action 3, each frame
				// drains 130 from the player's power and spawns an effect; the last spawn argument
				// is 1 when randomBetween(0, 3) returns 1.
				case 12:
					if (actionType2 == 3) {
						actors[0].power -= 130;
						if (randomBetween(0, 3) == 1) {
							spawnEffect(actorIndex, actors[actorIndex].posX + 2 * facingSign * scale,
									actors[actorIndex].posY - 5 * scale, 1, 8 * scale, 200, 1, 1);
						} else {
							spawnEffect(actorIndex, actors[actorIndex].posX + 2 * facingSign * scale,
									actors[actorIndex].posY - 5 * scale, 1, 8 * scale, 200, 1, 0);
						}
					}
					break;
				case 34:
					if (actionType2 == 2) {
						spawnEffect(actorIndex, actors[actorIndex].posX - 6 * facingSign * scale,
								actors[actorIndex].posY - 13 * scale, 4, 10 * scale, 200, 1, 1);
					}
					// In state 34, hitTimer is zeroed on every frame.
					actors[actorIndex].hitTimer = 0;
					break;
				case 20:
					if (actionType2 != 1 && actionType2 != 3 && actionType2 != 5 || bossFlag == 0) {
					}
					if (actionType2 >= 6 && actionType2 <= 9) {
						if (actionType2 != 7) {
							int currentAction = actionType2;
						}
						// At action 6, the player's power is set to 250 before the attack. Actions
						// 6 to 9 draw 40 segments 6 pixels wide, a 240-pixel strip running in the
						// facing direction.
						if (actionType2 == 6) {
							actors[0].power = 250;
							attackFrom(actorIndex);
						}
						for (meeleCounter = 0; meeleCounter < 40; meeleCounter++) {
							drawImageRepeated(graphics, ((actors[actorIndex].posX + 28 * facingSign * scale) + 6
									* meeleCounter * facingSign), (actors[actorIndex].posY - 10 * scale - 10),
									crosshairImage, getActorMp(actorIndex), 6, 20, 164, 25);
						}
						drawImageRepeated(graphics, (actors[actorIndex].posX + 11 * facingSign * scale),
								(actors[actorIndex].posY - 10 * scale - 8 * scale), crosshairImage,
								getActorMp(actorIndex), 38, 32, 139, 49);
					}
					break;
				case 13:
					drawActorSprite(graphics, 3, 4, 3, 0x21, 3);
					break;
				case 23:
					drawActorSprite(graphics, 3, 3, 12, 0x1b, 1);
					break;
				case 41:
					drawActorSprite(graphics, 4, 5, 3, 0x1d, 7);
					break;
				case 47:
					drawActorSprite(graphics, 2, 5, 2, 12, 4);
					break;
				case 39:
					drawActorSprite(graphics, 2, 3, -12, 28, 2);
					break;
				case 40:
					int ii = actionType2;
					drawActorSprite(graphics, 3, 3, 10, 30, 6);
					drawActorSprite(graphics, 4, 4, -10, 35, 5);
					break;
				case 11:
					drawActorSprite(graphics, 2, 2, 3, 11, 0);
					break;
				case 14:
				case 31:
				case 32:
				case 33:
				case 50:
				{
					if (actionType2 != 1 && actionType2 != 1) {
						break;
					}
					// States 14, 31, 32, 33 and 50 draw a 24x24 cell of crosshairImage above the
					// actor only at action 1.
					x0 = actors[actorIndex].posX - 6 * scale;
					y0 = actors[actorIndex].posY - 20 * scale - 6 * scale;

					graphics.setClip(x0, y0, 24, 24);
					graphics.drawImage(crosshairImage, x0 - 139, y0 - 12, 20);
					graphics.setClip(0, 0, screenWidth, screenHeight);
				}
					break;
				case 42:
					x0 = actors[actorIndex].posX - 13 * facingSign * scale - 10;
					y0 = actors[actorIndex].posY - 12 * scale;
					graphics.setClip(x0, y0, 20, 6);
					graphics.drawImage(crosshairImage, x0 - 139, y0 - 37, 20);

					// The first six entries are x shifts and the entries from index 6 are y
					// shifts, both picked by actionType2 - 1. For example, action 1 moves the
					// second cell by +8 in x and -4 in y. This assumes actionType2 is between 1
					// and 6.
					byte[] offsets = new byte[12];
					offsets[0] = 8;
					offsets[1] = 0x10;
					offsets[2] = 8;
					offsets[3] = -2;
					offsets[4] = 8;
					offsets[5] = 0x10;
					offsets[6] = -4;
					offsets[8] = 4;
					offsets[10] = -4;

					x0 += offsets[actionType2 - 1];
					y0 += offsets[actionType2 + 6 - 1];
					graphics.setClip(x0, y0, 6, 6);
					graphics.drawImage(crosshairImage, x0 - 15, y0 - 73, 20);

					graphics.setClip(0, 0, screenWidth, screenHeight);
					break;
				case 46:
					if (actionType2 == 3) {
						attackFrom(actorIndex);
					}
					break;
				case 48:
					if (actionType2 == 4) {
						actors[0].power -= 500;
					}
					break;
				default:
					break;
			}

			// attackFrom runs on each frame where the state's listed action is current, so the hit
			// lands on chosen animation frames rather than on every frame.
			switch (getActorHp(actorIndex)) {
				case 3:
					if (actionType2 == 1) {
						attackFrom(actorIndex);
					}
					break;
				case 21:
				case 39:
				case 4:
				case 5:
				case 11:
				case 10:
				case 7:
				case 22:
				case 45:
				case 25:
				case 27:
					if (actionType2 == 2) {
						attackFrom(actorIndex);
					}
					break;
				case 23:
				case 41:
				case 28:
				case 13:
				case 8:
					if (actionType2 == 3) {
						attackFrom(actorIndex);
					}
					break;
				case 16:
					if ((actionType2 == 2) || (actionType2 == 3)) {
						attackFrom(actorIndex);
					}
					break;
				case 29:
					if ((actionType2 == 1) || (actionType2 == 3) || (actionType2 == 5) || (actionType2 == 7)) {
						attackFrom(actorIndex);
					}
					break;
				case 40:
					if ((actionType2 == 3) || (actionType2 == 4)) {
						attackFrom(actorIndex);
					}
					break;
				case 49:
				case 30:
					if ((actionType2 == 3) || (actionType2 == 4) || (actionType2 == 5)) {
						attackFrom(actorIndex);
					}
					break;
				case 48:
					if (actionType2 >= 3 && actionType2 < 14) {
						attackFrom(actorIndex);
					}
					break;
				case 47:
					if ((actionType2 >= 2 && actionType2 <= 5)) {
						attackFrom(actorIndex);
					}
					break;
				default:
					break;
			}
			// The post-increment compares the old count with frameLimit, so this block runs on the
			// frame the limit is reached. Looping states restart by setting frameCount back to 1.
			if (actors[actorIndex].frameLimit == actors[actorIndex].frameCount++) {
				switch (getActorHp(actorIndex)) {
					case 0:
					case 9:
					case 24:
					case 26:
					case 36:
					case 37:
						actors[actorIndex].frameCount = 1;
						break;
					case 10:
					case 11:
					case 21:
						setState(actorIndex, 9, 1);
						break;
					case 14:
					case 33:
					case 50:
						// An actor with shots left goes to state 15; otherwise it goes to 42.
						if (actors[actorIndex].shots > 0) {
							setState(actorIndex, 15, 1);
						} else {
							setState(actorIndex, 42, 1);
						}
						break;
					// State 15 replays its last frame 8 times and then returns the actor to state
					// 0.
					case 15:
						actors[actorIndex].frameCount = 1;
						actors[actorIndex].animStep++;
						if (actors[actorIndex].animStep == 8) {
							actors[actorIndex].animStep = 0;
							setState(actorIndex, 0, 0);
						}
						break;
					// State 42 counts down a per-actor counter. When it reaches zero, the player
					// either ends the bonus round or enters state 37 with gameState 11, and any
					// other actor is removed.
					case 42:
						if (actors[actorIndex].counter > 0) {
							actors[actorIndex].counter--;
						}
						if (actors[actorIndex].counter == 0) {
							if (actorIndex == 0) {
								// Ending a bonus round stores goldHundreds as the high score only
								// when it is beaten. It then switches to mode 13 and returns,
								// which skips the remaining actors and the effect update for this
								// frame.
								if (bonusCount > 0) {
									bonusCount = 0;
									comboTimer = 0;

									if (goldHundreds > highScore) {
										beginScoreUpdate();
										actorIndex = 0;
										while (actorIndex < 31) {
											actorIndex++;
										}
										highScore = goldHundreds;
										saveGameState();
									}

									changeMode(g, 13);
									return;
								} else {
									setState(0, 37, 1);
									cooldown = 0;
									gameState = 11;
								}
							} else {
								actors[actorIndex].active = 0;
								resetActorState(actorIndex);
								if (bonusCount > 0) {
									goldHundreds += actors[actorIndex].level;
								}
							}
						} else {
							// With counter left, the actor restarts in state 46 with full shots
							// and 500 power, while the player's rage, charge and bonusFlag are
							// cleared.
							setState(actorIndex, 46, 1);
							actors[actorIndex].shots = actors[actorIndex].maxShots;
							actors[actorIndex].power = 500;
							actors[0].rage = 0;
							actors[0].charge = 0;
							bonusFlag = 0;
						}

						// Reward for a defeated actor of level L: gauge + L*10 + 30, and charge +
						// L*3 + 5 while the player is below level 9. For example, level 3 gives 60
						// gauge and 14 charge.
						if (actorIndex > 0) {
							addActorGauge(0, actors[actorIndex].level * 10 + 30);

							if (actors[0].level < 9) {
								actors[0].charge += actors[actorIndex].level * 3 + 5;
								if (actors[0].charge < 0) {
									actors[0].charge = 0;
								}
							}

							// Drop roll for kind group 10 with an empty slot: 6 in 10 by
							// randomBetween(0, 10). A second roll from 0 to 99 then picks the
							// item: under 30 gives 31, under 50 gives 33, under 65 gives 43, under
							// 75 gives 32, under 95 gives 34, and the rest give 35.
							if ((actors[actorIndex].kindGroup == 0xa)
									&& (attackState[actors[actorIndex].slot] == 0)
									&& (attackState2[actors[actorIndex].slot] == 0)
									&& (randomBetween(0, 0xa) < 6)) {
								entryIndex = randomBetween(0, 0x64);
								if (entryIndex < 30) {
									attackState3 = 31;
								} else if (entryIndex < 50) {
									attackState3 = 33;
								} else if (entryIndex < 65) {
									attackState3 = 43;
								} else if (entryIndex < 75) {
									attackState3 = 32;
								} else if (entryIndex < 95) {
									attackState3 = 34;
								} else {
									attackState3 = 35;
								}

								// In mode 10 only rolls below 75 (items 31, 33, 43, 32) are
								// stored. Other modes store any item, but only for slots below 22.
								if (gameMode == 10) {
									if (entryIndex < 75) {
										attackState[actors[actorIndex].slot] = attackState3;
									}
								} else {
									if (actors[actorIndex].slot < 22) {
										attackState[actors[actorIndex].slot] = attackState3;
									}
								}
							}
						}
						break;
					case 1:
					case 2:
						// While pauseFlag is 1, states 1 and 2 hold on their frame instead of
						// resetting.
						if (pauseFlag == 1) {
							actors[actorIndex].frameCount = 1;
							break;
						} else {
							resetActorState(actorIndex);
						}
						break;
					case 18:
						actors[actorIndex].mode = 11;
						actors[actorIndex].groundY = baseOffset - 60 * scale;
						updateActorFrame(actorIndex);
						cellY--;
						resetActorState(actorIndex);
						break;
					case 43:
					{
						actors[actorIndex].mode = 0;
						actors[actorIndex].groundY = baseOffset;
						updateActorFrame(actorIndex);
						cellY++;
						resetActorState(actorIndex);
					}
						break;
					case 44:
						// The item id in the actor's slot decides the pickup effect.
						switch (attackState[actors[actorIndex].slot]) {
							case 21:
								setActorTarget(actorIndex, 25, 24, 4);
								break;
							case 22:
								setActorTarget(actorIndex, 45, 24, 5);
								break;
							case 23:
								setActorTarget(actorIndex, 34, 24, 1);
								break;
							case 24:
								setActorTarget(actorIndex, 27, 26, 3);
								break;
							case 25:
								resetActorState(actorIndex);
								freezeTimer = 300;
								break;
							case 26:
								resetActorState(actorIndex);
								break;
							case 27:
								break;
							case 28:
								if ((blinkFlag == 0)) {
									blinkFlag = 1;
								} else {
									blinkFlag = 0;
								}
								resetActorState(actorIndex);
								break;
							case 31:
								addActorGauge(actorIndex, 130);
								resetActorState(actorIndex);
								break;
							case 32:
								addActorHp(actorIndex, 280);
								resetActorState(actorIndex);
								break;
							case 33:
								addActorHp(actorIndex, 100);
								resetActorState(actorIndex);
								break;
							case 34:
								addGold(10);
								// The popup x comes from the slot, and slots above 10 wrap by
								// subtracting 11; for example, slot 14 gives 3.
								effectPositions[0][0] = 4;
								effectPositions[0][1] = actors[actorIndex].slot;
								effectPositions[0][2] = (actors[actorIndex].groundY - 10 * scale);
								if (effectPositions[0][1] > 10) {
									effectPositions[0][1] -= 11;
								}
								resetActorState(actorIndex);
								break;
							case 35:
								addGold(50);
								effectPositions[1][0] = 4;
								effectPositions[1][1] = actors[actorIndex].slot;
								effectPositions[1][2] = (actors[actorIndex].groundY - 10 * scale);
								if (effectPositions[1][1] > 10) {
									effectPositions[1][1] -= 11;
								}
								resetActorState(actorIndex);
								break;
							case 36:
								resetActorState(actorIndex);
								effectPositions[2][0] = 4;
								effectPositions[2][1] = actors[actorIndex].slot;
								effectPositions[2][2] = (actors[actorIndex].groundY - 10 * scale);
								if (effectPositions[2][1] > 10) {
									effectPositions[2][1] -= 11;
								}
								break;
							case 37:
								actors[actorIndex].shots = actors[actorIndex].maxShots;
								actors[actorIndex].power = 1000;
								resetActorState(actorIndex);
								break;
							// Items 38 to 41 open dialogs 2, 0, 4 and 6, set gameState 5 and
							// advance stageIndex.
							case 38:
								dialogId = 2;
								gameState = 5;
								stageIndex++;
								resetActorState(actorIndex);
								break;
							case 39:
								dialogId = 0;
								gameState = 5;
								stageIndex++;
								resetActorState(actorIndex);
								break;
							case 40:
								dialogId = 4;
								gameState = 5;
								stageIndex++;
								resetActorState(actorIndex);
								break;
							case 41:
								dialogId = 6;
								gameState = 5;
								stageIndex++;
								resetActorState(actorIndex);
								break;
							case 42:
								// During a bonus round, item 42 adds 20 to goldHundreds and counts
								// a kill; otherwise it opens dialog 8 like the stage items.
								if (bonusCount > 0) {
									goldHundreds += 20;
									resetActorState(actorIndex);
									bonusKills++;
								} else {
									dialogId = 8;
									gameState = 5;
									stageIndex++;
									resetActorState(actorIndex);
								}
								break;
							case 43:
								addActorHp(actorIndex, 180);
								resetActorState(actorIndex);
								break;
							default:
								resetActorState(actorIndex);
								break;
						}
						// Every item except 28 is removed from the slot after handling.
						if (attackState[actors[actorIndex].slot] != 28) {
							attackState[actors[actorIndex].slot] = 0;
						}
						break;
					case 51:
						resetActorState(actorIndex);

						// The action type is chosen from the player's mode and the matching item
						// count, and allEnemiesDefeated moves to 2.
						if ((actors[0].mode == 11)) {
							if (itemCounts[2] != 0) {
								actionType = 2;
							}
						}
						if ((actors[0].mode == 0)) {
							if (itemCounts[3] != 0) {
								actionType = 1;
							}
						}
						allEnemiesDefeated = 2;
						break;
					case 52:
						resetActorState(actorIndex);
						break;
					default:
						resetActorState(actorIndex);
						break;
				}
			}
		}

		// Effects move by their speed, left when direction is 1 and right otherwise, and are
		// switched off once x leaves 0 to screenWidth. Only kind 12 is drawn here, and fireShot
		// runs for every effect still on screen.
		for (actorIndex = 0; actorIndex < 5; actorIndex++) {
			if (effects[actorIndex].active == 0) {
				continue;
			}

			if (effects[actorIndex].direction == 1) {
				effects[actorIndex].x -= effects[actorIndex].speed;
			} else {
				effects[actorIndex].x += effects[actorIndex].speed;
			}
			if ((effects[actorIndex].x > screenWidth) || (effects[actorIndex].x < 0)) {
				effects[actorIndex].active = 0;
			} else {
				if (effects[actorIndex].kind == 34) {
				} else {
					if (effects[actorIndex].kind == 12) {
						drawImageStrip(graphics, effects[actorIndex].x, effects[actorIndex].y,
								extraSprites[8 + effects[actorIndex].variant], effects[actorIndex].direction, 0x30,
								0x20, 0, 0x1d);
					}
				}

				// frameIndex wraps back to 0 when it reaches frameCount.
				effects[actorIndex].frameIndex++;
				if (effects[actorIndex].frameIndex == effects[actorIndex].frameCount) {
					effects[actorIndex].frameIndex = 0;
				}

				fireShot(actorIndex);
			}
		}
		// Input timers count down to zero. Entries 5 and 7 stay set only while their timers (4 and
		// 6) are running.
		if (inputs[1] > 0) {
			inputs[1]--;
		}
		if (inputs[0] > 0) {
			inputs[0]--;
		}
		if (inputs[4] > 0) {
			inputs[4]--;
		}
		if (inputs[6] > 0) {
			inputs[6]--;
		}
		if (inputs[4] == 0) {
			inputs[5] = 0;
		}
		if (inputs[6] == 0) {
			inputs[7] = 0;
		}

		// Full rage is capped at 1000, turns on bonusFlag and fills popup row 3 near the player.
		if (actors[0].rage >= 1000) {
			actors[0].rage = 1000;
			effectPositions[3][0] = 5;
			effectPositions[3][1] = actors[0].posX - 11;
			effectPositions[3][2] = actors[0].groundY - 45;
			bonusFlag = 1;
		}

		// Levels 1 to 8 compare charge / 10 against levelLimits[level - 1]; for example, charge
		// 450 counts as 45. Leveling up clears charge, refills shots, sets power to 1000 and adds
		// 100 to level.
		if ((actors[0].level < 9) && ((actors[0].charge / 10) >= TileBase.levelLimits[actors[0].level - 1])) {
			{
				effectPositions[4][0] = 8;
				effectPositions[4][1] = actors[0].posX - 15;
				effectPositions[4][2] = actors[0].groundY - 45;
				actors[0].charge = 0;
				actors[0].level++;
				actors[0].shots = actors[0].maxShots;
				actors[0].power = 1000;
				level += 100;
			}
		}
		// The bonus drains rage by 3 per frame outside modes 16 to 19, so a full 1000 runs out
		// after 334 frames.
		if ((bonusFlag == 1) && (gameMode != 16) && (gameMode != 17) && (gameMode != 18) && (gameMode != 19)) {
			{
				actors[0].rage -= 3;
				if (actors[0].rage <= 0) {
					bonusFlag = 0;
					actors[0].rage = 0;
				}
			}
		}
		if (freezeTimer > 0) {
			freezeTimer--;
		}
		// Undoes the 9-pixel shift applied at the start.
		graphics.translate(0, 9);
	}
}
