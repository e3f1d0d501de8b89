/*
 * Handles every key press for a full-screen game canvas by switching first on the static gameMode
 * and then, in modes 2, 3 and 22, on gameState. Most branches only move shared static cursors
 * (cooldown, timer, coins, cellIndex) or switch screens through changeMode. In active play, recent
 * presses are packed into cheatCode, and later tests on that value or on the counters array pick
 * special player states through setState. All of these statics are shared with the rest of the
 * class, so any value left here stays in effect after the key handler returns.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements TileData, TileBase, MapData, Runnable {

	/**
	 * Compared with the key argument in addition to the MIDP keypad digit codes (48 to 57), so a
	 * navigation key and its digit usually run the same branch.
	 */
	private static byte keyUp;

	private static byte keyLeft;

	private static byte keyRight;

	private static byte keyDown;

	private static byte keyFire;

	private static byte keySoftLeft;

	private static byte keyBack;

	private static int centerY;

	/**
	 * The first switch in keyPressed selects its handler from this value; modes without a case
	 * ignore keys.
	 */
	public static int gameMode = 0;

	/**
	 * Screen that modes 5 and 6 return to when Back is pressed.
	 */
	private static int lastMode = 0;

	/**
	 * Sub-screen inside modes 2, 3 and 22; in mode 3, value 3 is live play and 4 to 11 and 20 are
	 * the item, message and menu screens handled below.
	 */
	public static int gameState = 0;

	private static int centerX;

	/**
	 * Reused as a small step counter: the shop panel state 0 to 5, a confirm-press count in modes
	 * 16, 17 and 19, and a gate on the item screen, which only takes keys while it is 0.
	 */
	public static int coins = 0;

	/**
	 * Selected slot 0 to 5 on the item and shop grids, which the code navigates as two rows of
	 * three.
	 */
	public static int timer = 0;

	/**
	 * Used in keyPressed as the highlighted row of whichever menu is open; each menu wraps it to
	 * its own row count.
	 */
	private static int cooldown = 0;

	private static int actionIndex = 0;

	/**
	 * Combo bookkeeping: slots 0 to 3 track repeated left and right presses, slots 5 and 7 are the
	 * step of the fire and 7/9 combos, and slots 4 and 6 are set to 6 and 7 after those steps.
	 */
	private static int[] counters = new int[8];

	private static int cellIndex = 0;

	private static int currentMap = 0;

	private static int baseOffset = 0;

	private static int allEnemiesDefeated = 0;

	/**
	 * Both arrays are indexed by the player's tileIndex; specific values in them decide which
	 * special state an Up or Down press starts.
	 */
	private static int[] animFrames = new int[23];

	private static int[] attackState = new int[23];

	private static int cellScale = 0;

	private static int difficulty = 0;

	public static int level = 0;

	private static int actionType = 0;

	private static int goldHundreds = 0;

	/**
	 * In the start sub-menu a nonzero value sends row 1 to mode 12 instead of mode 11.
	 */
	public static int bonus = 0;

	/**
	 * When 1, the fire key starts a random state instead of the regular combo.
	 */
	private static int bonusFlag = 0;

	private static int cellX;

	private static int cellY;

	private static int loadIndex;

	private static int mapLevel;

	/**
	 * Progress counter for the sequence shown in mode 14; the values 6 and 11 trigger jumps there.
	 */
	private static int unlockedLevels;

	/**
	 * Read when a new game starts (0 goes to mode 14) and in mode 15 (4 or 6 load an entry and
	 * enter play).
	 */
	private static int hintCount;

	private static int worldId;

	private static int distance;

	private static int bossIndex = 0;

	private static int scriptStep;

	private static int scale = 1;

	/**
	 * Set to 300 by the sixth item slot.
	 */
	private static int freezeTimer = 0;

	/**
	 * Selects the message in gameState 5: 99 asks to save, 98 follows a save, and 1 and 3 grant a
	 * reward on confirm.
	 */
	public static int moveCount = 0;

	private static int questType;

	private static int hasItems;

	/**
	 * Six item stacks; the shop and reward code stop each stack at 9.
	 */
	private static int[] itemCounts2 = new int[6];

	private static int storyMode = 0;

	/**
	 * Nonzero cuts the pause menu down to two rows and is set to 300 when mode 12 starts a run.
	 */
	private static int bonusCount = 0;

	private static int bonusKills = 0;

	private static int flashCounter = 0;

	public static GamePlayer[] actors;

	private static Zol midlet;

	private static boolean finished;

	private static int drawX;

	/**
	 * Set to null each time keyPressed leaves or switches a menu screen.
	 */
	private String[] menuLabels;

	private Graphics graphics;

	/**
	 * Receives every key in mode 77 while it is not null.
	 */
	private IntroAnimation dialog;

	// Cheat code system: the last key codes pressed are packed into cheatCode
	private int cheatCode = 0;
	/**
	 * Counts key presses in play; from the tenth press onward cheatCode is cleared before the new
	 * input is added.
	 */
	private int cheatTimer = 0;
	private boolean deferSwitch;

	// ========================================
	// Key pressed handler
	// ========================================

	public final void keyPressed(int key) {

		// No key is handled at all while getActorHp(0) returns 31, 32, 33, 14 or 50.
		if(getActorHp(0)!=31&&getActorHp(0)!=32&&getActorHp(0)!=33&&getActorHp(0)!=14&&getActorHp(0)!=50){
			
		
		switch (gameMode) {

			case 1:
				// 53 is the MIDP keypad 5 code; in mode 1 it stops audio and opens the main menu.
				if (key == 53) {
					stopAudio();
					deferSwitch = true;
					changeMode(graphics, 2);
				}
				break;

			case 2:
				if (gameState == 0) {
					// Menu selection
					if (key == keyUp || key == 50) {
						// The post-decrement compares the old value, so Up from row 0 wraps to row
						// 6; the main menu has rows 0 to 6.
						if (cooldown-- == 0) {
							cooldown = 6;
							flashCounter = 0;
						}
					} else if (key == keyDown || key == 56) {
						// Down from row 6 wraps back to row 0 in the same way.
						if (cooldown++ == 6) {
							cooldown = 0;
							flashCounter = 0;
						}
					} else if (key == keySoftLeft || key == keyFire || key == 53) {
						actionIndex = 0;
						// The confirmed row picks the action: 0 opens the start sub-menu, 1 hands
						// a URL to the platform and exits, and 2 to 6 open other screens.
						switch (cooldown) {
							case 0:
								cooldown = 0;
								gameState = 1;
								break;
							case 1:
								// platformRequest asks the device to open the address and
								// notifyDestroyed then ends the MIDlet; if either throws,
								// keyPressed returns without exiting.
								try {
									midlet.platformRequest("http://wap.portal.example/gamecms/go/jpgd?cpId=CP_ID&contentID=CONTENT_ID");
									midlet.notifyDestroyed();
								}
								catch (Exception e) {
									e.printStackTrace();
									return;
								}
								break;
							case 2:
								loadConfig();
								changeMode(graphics, 6);
								break;
							case 3:
								changeMode(graphics, 5);
								break;
							case 4:
								changeMode(graphics, 9);
								break;
							case 5:
								drawX = 0;
								changeMode(graphics, 23);
								break;
							case 6:
								changeMode(graphics, 8);
								break;
						}
					}
				} else { // Sub-menu handling
					// Both sub-menus have two rows, so any vertical key simply toggles between 0
					// and 1.
					if (key == keyUp || key == 50 || key == keyDown || key == 56) {
						if (cooldown == 0) {
							cooldown = 1;
						} else {
							cooldown = 0;
						}
					} else if (key == keySoftLeft || key == keyFire || key == 53) {
						if (gameState == 1) {
							// With hintCount 0, row 0 plays the mode 14 sequence from step 6;
							// otherwise it opens gameState 2 with row 1 preselected.
							if (cooldown == 0) {
								if (hintCount == 0) {
									applyMenuKey(22);
									actors[1].aiStep = 0;
									unlockedLevels = 6;
									changeMode(graphics, 14);
								} else {
									cooldown = 0;
									gameState = 2;
									cooldown = 1;
								}
							} else if (bonus == 0) {
								changeMode(graphics, 11);
							} else {
								changeMode(graphics, 12);
							}
						} else if (cooldown == 1) {
							// Row 1 of gameState 2 resets unit 0, then loads the saved game and
							// config before it enters play mode 3.
							resetUnit(0, 1, 0, 0, 0, 1000, 0, 0, 0);
							loadGame();
							loadConfig();
							deferSwitch = true;
							changeMode(graphics, 3);
						} else {
							changeMode(graphics, 7);
						}
					} else if (key == keyBack || key == -11) {
						cooldown = 0;
						gameState -= 1;
					}
				}
				break;

			case 3:
				if (gameState == 3) {
					// Game control
					// Cheat code processing
					int cheatInput = 0;
					// Once cheatTimer reaches 10 the buffer is cleared on every press, so only the
					// newest input survives the shift below.
					if (++cheatTimer >= 10) {
						cheatCode = 0;
					}

					if (key == 53 || key == keySoftLeft || key == keyFire) {
						// Fire adds 53 unless the last three inputs were already 53, 53, 53; in
						// that case the buffer is cleared and a fourth press does not extend the
						// run.
						if ((cheatCode & 0xFFFFFF) != 0x353535) {
							cheatInput = 53;
						} else {
							cheatCode = 0;
						}
					} else if (key == 55 || key == 57) {
						cheatInput = 55;
					} else if (key == 50 || key == keyUp) {
						cheatInput = 50;
					} else if (key == 52 || key == keyLeft) {
						// Left is recorded only while the player's facing is 1 and right only
						// while it is 0; a press the other way clears the buffer.
						if (getActorFacing(0) != 1) {
							cheatCode = 0;
						} else {
							cheatInput = 52;
						}
					} else if (key == 54 || key == keyRight) {
						if (getActorFacing(0) == 0) {
							cheatInput = 54;
						} else {
							cheatCode = 0;
						}
					}

					// The & -256 keeps all bytes but the low one, which receives the new code.
					// Example: inputs 53, 53, 50 leave 0x353532 in the low three bytes. A key that
					// matches no branch pushes 0.
					cheatCode = cheatInput | (cheatCode << 8 & -256);

					// Player actions
					if (key == 49) {
						if (getActorHp(0) == 6) {
							if (getActorAtk(0) == 3 || getActorAtk(0) == 4) {
								setState(0, 17, 1);
							}
						} else {
							if (getActorHp(0) == 0 || getActorHp(0) == 9 || getActorHp(0) == 24 || getActorHp(0) == 26) {
								setState(0, 1, 0);
							}
							setState(0, 6, 0);
						}
						setFacing(0, 1);
					} else if (key == 51) {
						if (getActorHp(0) == 6) {
							if (getActorAtk(0) == 3 || getActorAtk(0) == 4) {
								setState(0, 17, 1);
							}
						} else {
							if (getActorHp(0) == 0 || getActorHp(0) == 9 || getActorHp(0) == 24 || getActorHp(0) == 26) {
								setState(0, 1, 0);
							}
							setState(0, 6, 0);
						}
						setFacing(0, 0);
					} else {
						// Direction keys
						if (key == keyUp || key == 50) {
							// With difficulty 1 the direction keys skip the state logic and pass a
							// single bit (up 2, down 1, left 4, right 8) to updatePlayer.
							if (difficulty == 1) {
								actionType = 2;
								updatePlayer();
								return;
							}

							// Inputs 53, 53, 50, or fire combo step 2 or 3, turn Up into state 41.
							if ((cheatCode & 0xFFFFFF) == 0x353532 || counters[5] == 2 || counters[5] == 3) {
								setState(0, 41, 0);
								return;
							}

							if ((cheatCode & 0xFFFFFF) == 0x373732 || counters[7] == 2) {
								setState(0, 40, 0);
								return;
							}

							// Tile value 50 starts state 18; in area 11 this also needs
							// allEnemiesDefeated to be 1.
							if (actors[0].areaType == 0 && animFrames[actors[0].tileIndex] == 50 ||
									actors[0].areaType == 11 && animFrames[actors[0].tileIndex] == 50 && allEnemiesDefeated == 1) {
								setState(0, 18, 0);
								// Rounds posX down to a cell boundary, then adds 8*scale. Example:
								// cellScale 16, scale 1, posX 37 gives 32 + 8 = 40.
								actors[0].posX = actors[0].posX / cellScale * cellScale + 8 * scale;
								return;
							}

							if (getActorHp(0) == 15 || getActorHp(0) == 9) {
								setState(0, 0, 0);
								return;
							}

							setState(0, 6, 0);
						} else if (key == keyDown || key == 56) {
							if (difficulty == 1) {
								actionType = 1;
								updatePlayer();
								return;
							}

							// Down checks special tiles only when the current tile has a nonzero
							// value in either array; otherwise it goes straight to state 9.
							if (attackState[actors[0].tileIndex] != 0 || animFrames[actors[0].tileIndex] != 0) {
								if (allEnemiesDefeated == 1) {
									if (animFrames[actors[0].tileIndex] == 10) {
										setState(0, 51, 0);
										actors[0].posX = actors[0].posX / cellScale * cellScale + 8 * scale;
										return;
									}

									if (animFrames[actors[0].tileIndex] == 11 && mapLevel == 1) {
										setState(0, 52, 0);
										actors[0].posX = actors[0].posX / cellScale * cellScale + 8 * scale;
										return;
									}
								}

								// Tile value 51 in area 11 always starts state 43; in area 0 it
								// needs allEnemiesDefeated, and any other positive attackState
								// value other than 27 starts state 44.
								if (actors[0].areaType != 11 || animFrames[actors[0].tileIndex] != 51) {
									if (actors[0].areaType == 0 && animFrames[actors[0].tileIndex] == 51 && allEnemiesDefeated == 1) {
										setState(0, 43, 0);
										actors[0].posX = actors[0].posX / cellScale * cellScale + 8 * scale;
										return;
									}

									if (attackState[actors[0].tileIndex] > 0 && attackState[actors[0].tileIndex] != 27) {
										setState(0, 44, 0);
										return;
									}
								} else {
									setState(0, 43, 0);
									actors[0].posX = actors[0].posX / cellScale * cellScale + 8 * scale;
									return;
								}
							}

							setState(0, 9, 0);
						} else if (key == keyLeft || key == 52) {
							if (difficulty == 1) {
								actionType = 4;
								updatePlayer();
								return;
							}

							// 0x35353536 is the inputs 53, 53, 53, 54 packed into all four bytes,
							// so this test needs exactly that four-press sequence.
							if (cheatCode == 0x35353536 || counters[5] == 3 && getActorFacing(0) == 0) {
								setState(0, 49, 0);
								return;
							}

							if (counters[7] >= 2 && getActorFacing(0) == 1) {
								setState(0, 39, 0);
								return;
							}

							// The first left press sets counters[0] to 5; a second one while it is
							// still nonzero sets counters[3], which turns state 1 into state 2
							// while facing 0.
							if (counters[0] == 0) {
								counters[0] = 5;
							} else {
								counters[3] = 1;
							}

							if (actors[0].facing == 0) {
								if (counters[3] == 1) {
									setState(0, 2, 0);
								} else {
									setState(0, 1, 0);
								}
							} else {
								// Pressing left while facing the other way clears the right-side
								// counters so a pending right double-tap is dropped.
								setState(0, 1, 0);
								counters[2] = 0;
								counters[1] = 0;
							}

							// A nonzero turnLock keeps the current facing.
							if (actors[0].turnLock != 0) {
								return;
							}

							setFacing(0, 0);
						} else if (key == keyRight || key == 54) {
							if (difficulty == 1) {
								actionType = 8;
								updatePlayer();
								return;
							}

							if (cheatCode == 0x35353534 || counters[5] == 3 && getActorFacing(0) == 1) {
								setState(0, 49, 0);
								return;
							}

							if (counters[7] >= 2 && getActorFacing(0) == 0) {
								setState(0, 39, 0);
								return;
							}

							// Mirror of the left logic, using counters 1 and 2 and facing 1.
							if (counters[1] == 0) {
								counters[1] = 5;
							} else {
								counters[2] = 1;
							}

							if (actors[0].facing == 1) {
								if (counters[2] == 1) {
									setState(0, 2, 0);
								} else {
									setState(0, 1, 0);
								}
							} else {
								setState(0, 1, 0);
								counters[3] = 0;
								counters[0] = 0;
							}

							if (actors[0].turnLock != 0) {
								return;
							}

							setFacing(0, 1);
						} else if (key == keyFire || key == 53) {
							switch (getActorHp(0)) {
								case 0:
								case 1:
									// A positive queuedTime replays queuedState instead of
									// starting a new attack.
									if (actors[0].queuedTime > 0) {
										setState(0, actors[0].queuedState, 0);
										return;
									}

									if (bonusFlag == 1) {
										// Results 0 to 10 each map to a state; any other result
										// reaches default and nothing starts.
										switch (randomBetween(0, 11)) {
											case 0:
												setState(0, 8, 0);
												return;
											case 1:
											case 2:
												setState(0, 49, 0);
												return;
											case 3:
												setState(0, 13, 0);
												return;
											case 4:
												setState(0, 5, 0);
												return;
											case 5:
												setState(0, 23, 0);
												return;
											case 6:
												setState(0, 29, 0);
												return;
											case 7:
												setState(0, 40, 0);
												return;
											case 8:
												setState(0, 41, 0);
												return;
											case 9:
												setState(0, 47, 0);
												return;
											case 10:
												setState(0, 40, 0);
												return;
											default:
												return;
										}
									} else {
										// Combo steps 0, 1, 2 and 3 start states 3, 3, 4 and 8;
										// after state 8 the step wraps back to 0. Example: four
										// presses give 3, 3, 4, 8.
										if (counters[5] == 0) {
											setState(0, 3, 0);
										} else if (counters[5] == 1) {
											setState(0, 3, 0);
										} else if (counters[5] == 2) {
											setState(0, 4, 0);
										} else {
											setState(0, 8, 0);
										}

										if (++counters[5] == 4) {
											counters[5] = 0;
										}

										counters[4] = 6;
										return;
									}
								// Every path in cases 0 and 1 returns, so nothing falls through
								// into case 2.
								case 2:
									if (actors[0].queuedTime > 0) {
										setState(0, actors[0].queuedState, 0);
										return;
									}

									setState(0, 16, 0);
									return;
								default:
									return;
								// Order of the case labels has no effect; case 6 only acts when
								// getActorAtk(0) is 2, 3 or 4, and otherwise breaks without a
								// state.
								case 6:
									if (getActorAtk(0) > 1 && getActorAtk(0) < 5) {
										setState(0, 7, 1);
										return;
									}
									break;
								case 9:
									setState(0, 10, 0);
									return;
								case 15:
									actors[0].stateTimer = 0;
									setState(0, 29, 0);
									return;
								case 24:
								case 26:
									setState(0, actors[0].queuedState, 0);
									return;
							}
						} else if (key == 55 || key == 57) {
							switch (getActorHp(0)) {
								case 0:
								case 1:
									if (actors[0].queuedTime > 0) {
										setState(0, actors[0].queuedState, 0);
										return;
									}

									// Steps 0, 1 and 2 of the 7/9 combo start states 22, 5 and 23;
									// four-byte input 53, 53, 53, 55 or fire step 3 starts state
									// 13 and resets the fire combo.
									if (cheatCode != 0x35353537 && counters[5] != 3) {
										if (counters[7] == 0) {
											setState(0, 22, 0);
										} else if (counters[7] == 1) {
											setState(0, 5, 0);
										} else {
											setState(0, 23, 0);
										}

										if (++counters[7] == 3) {
											counters[7] = 0;
										}

										counters[6] = 7;
										return;
									}

									setState(0, 13, 0);
									counters[5] = 0;
									return;
								case 2:
									setState(0, 30, 0);
									return;
								case 6:
									if (getActorAtk(0) > 1 && getActorAtk(0) < 5) {
										setState(0, 47, 1);
										return;
									}
									break;
								case 9:
									setState(0, 11, 0);
									return;
								case 24:
								case 26:
									setState(0, actors[0].queuedState, 0);
									return;
								default:
									return;
							}
						} else if (key == 48) {
							// Key 0 picks by power: exactly 1000 gives 20, above 500 gives 48,
							// above 130 gives 12, and 130 or less does nothing. Example: power 600
							// gives 48.
							if (actors[0].power == 1000) {
								setState(0, 20, 0);
							} else if (actors[0].power > 500) {
								setState(0, 48, 0);
							} else if (actors[0].power > 130) {
								setState(0, 12, 0);
							}
						} else if (key == keySoftLeft) {
							cooldown = 0;
							actionIndex = 0;
							gameState = 7;
							menuLabels = null;
						} else if (key == keyBack) {
							cooldown = 0;
							actionIndex = 0;
							gameState = 20;
							menuLabels = null;
						}
					}
				} else if (gameState == 4) {
					// Item usage
					if (hasItems == 0) {
						if (key == keyBack || key == -11) {
							gameState = 20;
						}
					} else {
						// Only coins value 0 is handled, so the item grid ignores keys while it is
						// anything else.
						switch (coins) {
							case 0:
								// The six slots form two rows of three: left and right step by one
								// and wrap between 0 and 5, up and down move by 3 modulo 6.
								// Example: slot 4 plus Down gives 7, minus 6, so slot 1.
								if (key != keyLeft && key != 52) {
									if (key != keyRight && key != 54) {
										if (key != keyUp && key != 50) {
											if (key != keyDown && key != 56) {
												if (key == keySoftLeft || key == keyFire || key == 53) {
													// An empty slot uses nothing, but coins is still
													// reset to 0.
													if (itemCounts2[timer] > 0) {
														itemCounts2[timer]--;
														switch (timer) {
															case 0:
																addActorHp(0, 100);
																break;
															case 1:
																addActorHp(0, 180);
																break;
															case 2:
																addActorGauge(0, 130);
																break;
															case 3:
																addActorHp(0, 280);
																break;
															case 4:
																// Slot 4 restores hp to maxHp and sets power to its
																// 1000 top.
																actors[0].hp = actors[0].maxHp;
																actors[0].power = 1000;
																break;
															case 5:
																freezeTimer = 300;
																break;
														}
													}

													coins = 0;
												} else if (key == keyBack || key == -11) {
													coins = 0;
													timer = 0;
													gameState = 20;
												}
											} else {
												if ((timer += 3) > 5) {
													timer -= 6;
												}
											}
										} else {
											if ((timer -= 3) < 0) {
												timer += 6;
											}
										}
									} else {
										if (timer++ == 5) {
											timer = 0;
										}
									}
								} else {
									if (timer-- == 0) {
										timer = 5;
									}
								}
								break;
						}
					}
				} else if (gameState == 5) {
					// moveCount 99 saves state and config on confirm and switches to the 98
					// message; Back returns to play unsaved.
					if (moveCount == 99) {
						if (key == keySoftLeft || key == keyFire) {
							saveGameState();
							saveConfig();
							moveCount = 98;
						} else if (key == keyBack) {
							gameState = 3;
						}
					} else if (moveCount == 98) {
						if (key == keySoftLeft || key == keyFire) {
							gameState = 3;
						}
					} else if (key == keySoftLeft || key == keyFire) {
						menuLabels = null;
						gameState = 3;

						// Confirm on reward 1 adds 300 gold; reward 3 adds two to slot 3, stopping
						// at 9.
						switch (moveCount) {
							case 1:
								addGold(300);
								break;
							case 3:
								itemCounts2[3] += 2;
								if (itemCounts2[3] > 9) {
									itemCounts2[3] = 9;
								}
								break;
						}
					}
				} else if (gameState == 6) {
					if (key == keyBack || key == -11) {
						menuLabels = null;
						// Asks the VM to collect after the labels are dropped.
						System.gc();
						gameState = 20;
					}
				} else if (gameState == 7) {
					handleMenuSelect(key);
					if (key == keyBack) {
						gameState = 3;
						menuLabels = null;
					}
				} else if (gameState == 20) {
					if (key == keyUp || key == 50) {
						if (bonusCount == 0) {
							// Row count depends on state: 4 rows when bossIndex is 0 to 2 and
							// distance is below 5, otherwise 3, and 2 whenever bonusCount is
							// nonzero.
							if (bossIndex >= 0 && bossIndex < 3 && distance < 5) {
								if (cooldown-- == 0) {
									cooldown = 3;
								}
							} else if (cooldown-- == 0) {
								cooldown = 2;
							}
						} else if (cooldown-- == 0) {
							cooldown = 1;
						}
					} else if (key == keyDown || key == 56) {
						if (bonusCount == 0) {
							if (bossIndex >= 0 && bossIndex < 3 && distance < 5) {
								if (cooldown++ == 3) {
									cooldown = 0;
								}
							} else if (cooldown++ == 2) {
								cooldown = 0;
							}
						} else if (cooldown++ == 1) {
							cooldown = 0;
						}
					} else if (key == keySoftLeft || key == keyFire || key == 53) {
						menuLabels = null;
						actionIndex = 0;

						switch (cooldown) {
							case 0:
							case 1:
								timer = 0;
								// Rows 0 and 1 open the item screen, with hasItems 1 for row 0 and
								// 0 for row 1; rows 2 and 3 open gameState 6 with questType 0 or
								// 1.
								hasItems = 1 - cooldown;
								gameState = 4;
								break;
							case 2:
							case 3:
								menuLabels = null;
								questType = cooldown - 2;
								gameState = 6;
								break;
						}
					} else if (key == keyBack || key == -11) {
						gameState = 3;
						menuLabels = null;
					}
				} else if (gameState == 8) {
					if (key == keyBack || key == -11) {
						saveConfig();
						gameState = 7;
						menuLabels = null;
					} else {
						handleKeyPress(key);
					}
				} else if (gameState == 9) {
					if (key == keyBack || key == -11) {
						menuLabels = null;
						gameState = 7;
					} else {
						moveMenuCursor(key);
					}
				} else if (gameState == 10) {
					handleSoftKey(key);
				} else if (gameState == 11) {
					// Rows 0 and 1 form a yes/no choice; row 0 reloads the saved game and row 1
					// sets cooldown to 2, after which confirm returns to the main menu.
					if (cooldown < 2) {
						if (key == keyUp || key == 50 || key == keyDown || key == 56) {
							if (cooldown == 0) {
								cooldown = 1;
							} else {
								cooldown = 0;
							}
						} else if (key == keySoftLeft || key == keyFire || key == 53) {
							if (cooldown == 0) {
								resetUnit(0, 1, 0, 0, 0, 1000, 0, 0, 0);
								loadGame();
								loadConfig();
								deferSwitch = true;
								changeMode(graphics, 3);
							} else {
								cooldown = 2;
							}
						} else if (key == keyBack || key == -11) {
							cooldown = 1;
						}
					} else if (key == keySoftLeft || key == keyFire) {
						cooldown = 0;
						bonusFlag = 0;
						deferSwitch = true;
						changeMode(graphics, 2);
					} else if (key == keyBack || key == -11) {
						cooldown = 1;
					}
				}
				break;

			case 4:
				// Back leaves mode 4 only while cellIndex is below 10.
				if (key == keyBack && cellIndex < 10) {
					changeMode(graphics, 20);
				}
				break;

			case 5:
				moveMenuCursor(key);
				if (key == keyBack || key == -11) {
					changeMode(graphics, lastMode);
				}
				break;

			case 6:
				if (key == keyBack || key == -11) {
					saveConfig();
					changeMode(graphics, lastMode);
				} else {
					handleKeyPress(key);
				}
				break;

			case 7:
				if (key == keyBack || key == -11) {
					changeMode(graphics, 2);
					gameState = 2;
				} else if (key == keySoftLeft || key == keyFire) {
					applyMenuKey(22);
					actors[1].aiStep = 0;
					unlockedLevels = 6;
					changeMode(graphics, 14);
				}
				break;

			case 8:
				if (key == keyBack || key == -11) {
					changeMode(graphics, 2);
					gameState = 0;
				} else if (key == keySoftLeft) {
					midlet.destroyApp(true);
				}
				break;

			case 9:
			case 23:
				if (key == keyBack || key == -11) {
					changeMode(graphics, 2);
					gameState = 0;
				}
				break;

			case 11:
				if (key == keyBack || key == -11) {
					changeMode(graphics, 2);
					gameState = 1;
				}
				break;

			case 12:
				if (key == keySoftLeft || key == keyFire) {
					// Starts a fresh run: unit 0 is reset with hp 1000, power 500 and no exp, gold
					// and all item stacks are zeroed, and bonusCount is set to 300 before mode 22
					// opens.
					resetUnit(0, 1, 0, 0, 0, 1000, 0, 1, 0);
					actors[0].hp = 1000;
					actors[0].power = 500;
					actors[0].exp = 0;
					goldHundreds = 0;

					for (int i = 0; i < 6; i++) {
						itemCounts2[i] = 0;
					}

					bonusCount = 300;
					bonusKills = 0;
					cellX = 0;
					cellY = 0;
					cellIndex = 1;
					gameState = 3;
					changeMode(graphics, 22);
				}

				if (key == keyBack || key == -11) {
					changeMode(graphics, 2);
					gameState = 1;
				}
				break;

			case 13:
				if (key == keySoftLeft || key == keyFire) {
					cooldown = 0;
					deferSwitch = true;
					changeMode(graphics, 2);
					gameState = 0;
				}
				break;

			case 14:
				if (key == keySoftLeft || key == keyFire) {
					// Confirm advances by 10 each press.
					coins += 10;
				} else if (key == keyBack) {
					coins = 0;
					timer = 0;
					// Trace from the value 6 set by a new game: each Back adds one, 9 places the
					// player and 11 opens mode 15 and resets to 0. From below 6, a step that
					// reaches 6 jumps to 11 and restarts mode 14; Back at 11 returns to the main
					// menu.
					if (unlockedLevels < 6) {
						stopAudio();
						if (unlockedLevels < 5) {
							loadEntry();
						}

						++unlockedLevels;
						if (unlockedLevels == 6) {
							unlockedLevels = 11;
							changeMode(graphics, 14);
							return;
						}

						deferSwitch = true;
						changeMode(graphics, 3);
					} else if (unlockedLevels == 11) {
						stopAudio();
						deferSwitch = true;
						cooldown = 0;
						changeMode(graphics, 2);
					} else {
						menuLabels = null;
						finished = true;

						++unlockedLevels;
						if (unlockedLevels == 9) {
							// Places unit 0 120 pixels left of centre and 50 below, and uses the
							// same y as its groundY.
							resetUnit(0, 1, centerX - 120, centerY + 50, 0, 1000, 1, 1, 0);
							baseOffset = centerY + 50;
							actors[0].groundY = baseOffset;
							setState(0, 0, 0);
						}

						if (unlockedLevels == 11) {
							stopAudio();
							unlockedLevels = 0;
							changeMode(graphics, 15);
						}
					}
				}
				break;

			case 15:
				if (key == keySoftLeft || key == keyFire) {
					if (hintCount == 4 || hintCount == 6) {
						loadEntry();
						deferSwitch = true;
						changeMode(graphics, 3);
					} else {
						changeMode(graphics, 14);
					}
				}
				break;

			case 16:
				if (key == keySoftLeft || key == keyFire) {
					coins++;

					// In some worlds a given count of confirm presses changes actor 1: worlds 20,
					// 25 and 29 set state 14 with stateTimer -30000.
					switch (worldId) {
						case 19:
							if (coins == 4) {
								scriptStep = 11;
								actors[1].aiMode = 3;
								actors[1].aiTarget = 9;
							}
							break;
						case 20:
							if (coins == 6) {
								setState(1, 14, 0);
								actors[1].stateTimer = -30000;
							}
							break;
						case 25:
						case 29:
							if (coins == 2) {
								setState(1, 14, 0);
								actors[1].stateTimer = -30000;
							}
							break;
					}
				}
				break;

			case 17:
				if (key == keySoftLeft || key == keyFire) {
					coins++;
				}
				break;

			// Shop panels: 0 greets, 4 browses the grid, 2 and 3 report a failed buy, 5 confirms a
			// purchase and 1 is the goodbye that returns to play.
			case 18: // Shop
				if (coins == 0) {
					if (key == keySoftLeft || key == keyFire) {
						coins = 4;
						timer = 0;
					} else if (key == keyBack || key == -11) {
						changeMode(graphics, 3);
					}
				} else if (coins == 1) {
					if (key == keySoftLeft || key == keyFire) {
						changeMode(graphics, 3);
					}
				} else if (coins == 2 || coins == 3) {
					if (key == keySoftLeft || key == keyFire) {
						coins = 4;
					}
				} else if (coins == 4) {
					if (key != keyLeft && key != 52) {
						if (key != keyRight && key != 54) {
							if (key != keyUp && key != 50) {
								if (key != keyDown && key != 56) {
									if (key == keySoftLeft || key == keyFire || key == 53) {
										// VALUES[48 + slot] is the price checked against level;
										// too little gives panel 2, a full stack of 9 gives panel
										// 3, otherwise panel 5 asks to confirm.
										if (level < TileBase.VALUES[timer + 48]) {
											coins = 2;
										} else if (itemCounts2[timer] >= 9) {
											coins = 3;
										} else {
											coins = 5;
										}
									} else if (key == keyBack || key == -11) {
										coins = 1;
									}
								} else {
									if ((timer += 3) > 5) {
										timer -= 6;
									}
								}
							} else {
								if ((timer -= 3) < 0) {
									timer += 6;
								}
							}
						} else {
							if (timer++ == 5) {
								timer = 0;
							}
						}
					} else {
						if (timer-- == 0) {
							timer = 5;
						}
					}
				} else if (coins == 5) {
					if (key == keySoftLeft || key == keyFire) {
						// Adds one to the stack and takes the price from level, then returns to
						// browsing.
						itemCounts2[timer]++;
						level -= TileBase.VALUES[timer + 48];
						coins = 4;
					} else if (key == keyBack || key == -11) {
						coins = 4;
					}
				}
				break;

			case 19:
				if (key == keySoftLeft || key == keyFire) {
					// In story mode the first confirm returns to play.
					if (storyMode == 1) {
						if (++coins == 1) {
							changeMode(graphics, 3);
						}
					} else if (coins < 3 && ++coins == 4) {
						timer = 0;
					}
				}
				break;

			case 88:
				// Any key in mode 88 sets coins to 2.
				coins = 2;
				break;

			case 22:
				if (gameState == 7) {
					handleMenuSelect(key);
					if (key == keyBack) {
						gameState = 3;
						menuLabels = null;
					}
				} else if (gameState == 8) {
					if (key == keyBack || key == -11) {
						saveConfig();
						gameState = 7;
						menuLabels = null;
					} else {
						handleKeyPress(key);
					}
				} else if (gameState == 9) {
					moveMenuCursor(key);
					if (key == keyBack || key == -11) {
						gameState = 7;
						menuLabels = null;
					}
				} else if (gameState == 10) {
					handleSoftKey(key);
				} else {
					// cellIndex cycles through 1 to 7 with wrap in both directions.
					if (key == keyLeft || key == 52) {
						if (--cellIndex == 0) {
							cellIndex = 7;
						}
					} else if (key == keyRight || key == 54) {
						if (++cellIndex == 8) {
							cellIndex = 1;
						}
					} else if (key == 53) {
						// Defaults are map 1 with action 4; cell 3 switches to map 4 at cell (3,
						// 2) with action 2 and load index 1, and cell 2 starts at cell (0, 6).
						currentMap = 1;
						actionType = 4;
						if (cellIndex == 3) {
							cellX = 3;
							cellY = 2;
							currentMap = 4;
							actionType = 2;
							loadIndex = 1;
						} else if (cellIndex == 2) {
							cellX = 0;
							cellY = 6;
						}
						deferSwitch = true;
						changeMode(graphics, 3);
					} else if (key == keySoftLeft) {
						cooldown = 0;
						gameState = 7;
					}
				}
				break;

			case 77:
				if (dialog != null) {
					dialog.onStageEvent(key);
				}
				break;

			// Same shop logic as mode 18, panel for panel.
			case 101: // Shop
				if (coins == 0) {
					if (key == keySoftLeft || key == keyFire) {
						coins = 4;
						timer = 0;
					} else if (key == keyBack || key == -11) {
						changeMode(graphics, 3);
					}
				} else if (coins == 1) {
					if (key == keySoftLeft || key == keyFire) {
						changeMode(graphics, 3);
					}
				} else if (coins == 2 || coins == 3) {
					if (key == keySoftLeft || key == keyFire) {
						coins = 4;
					}
				} else if (coins == 4) {
					if (key != keyLeft && key != 52) {
						if (key != keyRight && key != 54) {
							if (key != keyUp && key != 50) {
								if (key != keyDown && key != 56) {
									if (key == keySoftLeft || key == keyFire || key == 53) {
										if (level < TileBase.VALUES[timer + 48]) {
											coins = 2;
										} else if (itemCounts2[timer] >= 9) {
											coins = 3;
										} else {
											coins = 5;
										}
									} else if (key == keyBack || key == -11) {
										coins = 1;
									}
								} else {
									if ((timer += 3) > 5) {
										timer -= 6;
									}
								}
							} else {
								if ((timer -= 3) < 0) {
									timer += 6;
								}
							}
						} else {
							if (timer++ == 5) {
								timer = 0;
							}
						}
					} else {
						if (timer-- == 0) {
							timer = 5;
						}
					}
				} else if (coins == 5) {
					if (key == keySoftLeft || key == keyFire) {
						itemCounts2[timer]++;
						level -= TileBase.VALUES[timer + 48];
						coins = 4;
					} else if (key == keyBack || key == -11) {
						coins = 4;
					}
				}
				break;
		}
		
	}

}
	
}
