import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

final class GameCanvas extends Csv implements Runnable {
	/**
	 * Screen that the tick loop and renderFrame dispatch on: 0 title, 1 splash and loading, 2
	 * menu, 3 play, 4 about panel. It is static, so every instance shares it, and setState writes
	 * it only after the new screen's images and layout are ready.
	 */
	public static int state = 0;
	/**
	 * The running game loop. run keeps looping only while this static field still refers to its
	 * own thread, and the constructor starts a thread only when none is stored yet.
	 */
	public static Thread gameThread = null;
	/**
	 * Frame counter, incremented once per loop pass. setState, initLevel, advanceLevel and
	 * setGameOver reset it to 0, so screen timers such as roundTicks(1500) measure the time since
	 * those events.
	 */
	public static int tickCount = 0;
	/**
	 * Milliseconds left until the next scheduled frame, computed at the end of each pass; it
	 * becomes the sleep time, with a floor of 1 ms.
	 */
	public static long frameDelta = 0L;
	/**
	 * Gate checked by keyPressed after the message-panel routing. Computer turns, animations and
	 * pending builds clear it, so keys are ignored until the game flow sets it again.
	 */
	public boolean inputEnabled = true;
	public boolean drawEnabled = true;
	public int topY;
	public int bottomY;
	public int leftX;
	public int rightX;
	public int topBarHeight = 0;
	public int bottomBarY = 0;
	public int boardHeight = 0;
	public int buttonRowY = 0;
	public int softKeyLeft;
	public int softKeyMid;
	public int softKeyRight;
	public String[] menuStrings = null;
	public int bottomBarHeight = 18;
	public boolean inCardMode = false;
	public ScrollText cardPanel = null;
	public ScrollText[] textBoxes = new ScrollText[3];
	/**
	 * Category and index of the last message passed to showMessage. handleMessage switches on the
	 * same pair, so a showMessage call made from inside handleMessage replaces what the next reply
	 * will act on.
	 */
	int[] messageIndex = new int[2];
	/**
	 * Start of each message category within menuStrings; showMessage adds the index, so category 2
	 * with index 3 reads menuStrings[22 + 3], menuStrings[25]. Category -1 bypasses this table.
	 */
	int[] messageOffsets = {3, 16, 22, 29, 37, 47, 49};
	public boolean splashShown = false;
	public int subState = 0;
	public int cursor = 0;
	/**
	 * Entry counts per menu subState. Slot [0] is overwritten with menuOrder.length, [1] sets the
	 * character count on the pick screen and the save list height, [2] is the save slot count and
	 * [4] the number of building styles cycled in subState 4.
	 */
	int[] menuSizes = {5, 3, 3, 1, 4};
	int mapWidth = 0;
	int mapHeight = 0;
	int menuSelection;
	/**
	 * Menu entry ids in carousel order; menuSelection is menuOrder[cursor]. Entry 6 resumes play
	 * and appears only after a game has been started or loaded; the game-over and all-clear paths
	 * in run restore the list without it.
	 */
	public static int[] menuOrder = null;
	int storeX = 0;
	int storeY = 0;
	int storeWidth = 0;
	int storeHeight = 0;
	int cardX = 0;
	int cardY = 0;
	int cardWidth = 0;
	int rowHeight = 0;
	int charBoardX;
	int charBoardY;
	int charBoardWidth;
	int charBoardHeight;
	int charWidth = 0;
	int charHeight = 0;
	int charTextY = 0;
	int infoHeight = 0;
	int buildX;
	int buildY;
	int buildWidth;
	int buildHeight;
	int buildTextY = 0;
	int buildInfoHeight = 0;
	boolean gameStarted;
	/**
	 * Play sub-mode read by handlePlayKey and drawPlayScreen: 0 board and action bar, 1 map tile
	 * pick, 2 player pick, 3 hand list, 4 card store, 5 status board, 6 free map scroll, 7 home
	 * build, 8 road build, 9 pause after a computer's bankruptcy, 10 save slots.
	 */
	int playMode = 0;
	/**
	 * Highlighted entry of the five-slot action bar in play mode 0. Slot 0 rolls, 1 opens the
	 * hand, 2 opens home building, 3 starts free map scroll and 4 opens the save slots.
	 */
	int selectedSlot = 0;
	int actionBarY;
	int actionBarY2;
	int dieY;
	public boolean gameOver = false;
	public boolean playerTurn = false;
	public boolean endgameActive = false;
	public Random random = new Random(System.currentTimeMillis());
	public int levelNumber = 1;
	/**
	 * Offset within a character's three face frames, used by drawPlayScreen; nextTurn and the end
	 * of the end-turn delay reset it to 0.
	 */
	public int emotion = 0;
	int turnDelay = 0;
	int diceChoice = 0;
	/**
	 * Dice-roll counter. Any value above 0 starts the roll animation in the tick loop, which keeps
	 * incrementing it, so handlers that raise it from 0 hand the turn on to the roll. The tick
	 * loop sets it back to 0 when the move starts.
	 */
	int actionCounter = 0;
	int rollA = 0;
	int rollB = 0;
	/**
	 * Dice thrown per roll, 1 or 2; moveSteps adds the second die only when this is 2. Each die
	 * face is randRange(minRandom, maxRandom), and the +1 in the step count turns faces 0 to 5
	 * into 1 to 6 steps.
	 */
	public int diceCount = 2;
	public int minRandom = 0;
	public int maxRandom = 5;
	int moveSteps = 0;
	public int selectedCardId = 0;
	/**
	 * Card rows of the store screen. Row [0] holds the store's random offer, and row [1] is the
	 * current character's hand Vector itself, so removing from [1] removes the card from the hand.
	 */
	Vector[] cardLists = new Vector[2];
	/**
	 * Per row, cardIndex is the highlighted card, cardScroll the first of at most five visible
	 * cards, and cardOffset the highlight's place in that window. The move and remove code keeps
	 * cardIndex equal to cardScroll + cardOffset.
	 */
	int[] cardIndex = new int[2];
	int[] cardScroll = new int[2];
	int[] cardOffset = new int[2];
	/**
	 * Card texts read in setState. Entry (id - 1) * 2 is card id's name and the next entry its
	 * description; the last entry is the price template that showCardData fills.
	 */
	String[] storeTexts = null;
	int cardWidthPx = 0;
	int cardHeightPx = 0;
	int cardBoxWidth = 0;
	int cardBoxHeight = 0;
	int cardBoxX = 0;
	int cardBoxY = 0;
	int cardNameX;
	int cardBoxTextY = 0;
	int spacing = 0;
	int cardInfoHeight = 0;
	int storeBoxWidth = 0;
	int storeBoxHeight = 0;
	int storeBoxX = 0;
	int storeBoxY = 0;
	int storeSide = 0;
	int storeTextY = 0;
	int cardPrice;
	/**
	 * Home texts in the same pair layout, indexed by building type instead of card id, with the
	 * cost template as the last entry.
	 */
	String[] homeTexts = null;
	int homeWidth = 0;
	int homeHeight = 0;
	int homeX;
	int homeY;
	int homeBuildX;
	int homeBuildY;
	int homeTextX;
	int homeTextY = 0;
	int homeSpacing;
	int homeInfoHeight = 0;
	int[] homeArrowX = new int[2];
	int homeArrowY;
	int selectedHome = 0;
	int homeBuildingId = 0;
	int homeBuildingType = 0;
	int homeBuildCost;
	public int homeBuildTileX;
	public int homeBuildTileY;
	String[] roadNames;
	int selectedRoad = 0;
	int roadWidth = 0;
	int roadHeight = 0;
	int roadBaseY;
	int[] roadArrowX = new int[2];
	int roadArrowY;
	int roadX;
	int roadY;
	int roadBuildingId = 0;
	int roadNameX;
	int roadNameY;
	String roadText;
	int roadTextX;
	int roadTextY;
	int roadCost;
	int roadBonus;
	/**
	 * Build animation timer. A confirmed road build sets it to 1; play mode 0 counts it up and
	 * clears it after one second, when the building image is placed and the turn ends.
	 */
	int buildTimer = 0;
	/**
	 * Shared tick counter with two uses: during play it is a three-tick delay before character 2
	 * moves, and on the character pick screen it is the animation frame of the third character.
	 */
	public int waveCount = 0;
	/**
	 * Play order of character indices. initLevel shuffles it, and nextTurn reads
	 * turnOrder[turnIndex] into currentChar.
	 */
	public int[] turnOrder = {0, 1, 2};
	public int turnIndex = 0;
	public int currentChar = 0;
	public int dayCount = 0;
	/**
	 * End-of-turn delay counter, started when pendingAction 8 is handled; nextTurn runs once it
	 * exceeds roundTicks(turnDelay).
	 */
	int endTurnCounter = 0;
	public CityMap mapView = null;
	public String[] charNames;
	public AiPlayer[] chars = new AiPlayer[3];
	public AiPlayer currentCharState = null;
	int boardX;
	int boardY;
	public boolean selectingMapTile = false;
	public int selectedMapX = 0;
	public int selectedMapY = 0;
	/**
	 * The last money transfer. transferMoney reads these fields rather than its arguments and
	 * lowers transferAmount to what was actually paid, so message texts built afterwards show the
	 * real amount.
	 */
	public int transferFrom = 0;
	public int transferTo = 0;
	public int transferAmount = 0;
	int targetChar = 0;
	String[] charStateNames = null;
	/**
	 * Counter decremented on each turn step in nextTurn; road event 2 sets it to 3.
	 */
	int waitTurns = 0;
	/**
	 * Timer driven by the tick loop. While above 0 it counts ticks; once it passes
	 * roundTicks(timerLimit) it returns to 0 and runs the timedActionMode action.
	 */
	public int timerCount = 0;
	public int timerLimit = 0;
	public int timedActionMode = 0;
	int pauseTicks;
	public int pickedIndex;
	/**
	 * Map cell {row, col} of the building that road event 6 takes from the current character's
	 * placed list.
	 */
	public int[] pickedCell;
	public boolean fireVisible;
	/**
	 * Step of the level-end sequence drawn while endgameActive: 0 and 1 are timed screens and 2 is
	 * the building style choice. While it is 2, handlePlayKey sends every key to
	 * handleHomePickKey.
	 */
	int endgameStage;
	int winPanelX;
	int winPanelY;
	int winPanelWidth;
	int winPanelHeight;
	int faceX;
	int faceY;
	int endX;
	int endY;
	/**
	 * Press counters for the four debug toggles. They are static, so presses carry over between
	 * instances; each one flips its flag on the sixth press and restarts from 0.
	 */
	public static int debugOverlayPresses = 0;
	public static int debugTimingPresses = 0;
	public static int debugBonusPresses = 0;
	public static int debugEventsPresses = 0;
	public boolean debugOverlay = false;
	public boolean debugTiming = false;
	public boolean debugBonus = false;
	public boolean debugEvents = false;
	String debugStateText = "ai:";
	String debugHomeText = "user:";
	String debugText = "d";
	String debugText2 = "aa";
	/**
	 * Whether the canvas was visible on the previous loop pass. A change from hidden to shown
	 * restarts the music for the menu or play state.
	 */
	private boolean wasShown = true;

	/**
	 * Builds the menu without the resume entry, opens the save store, creates the message panel
	 * and the three text boxes, and starts the game thread. A thread is started only while the
	 * static gameThread is still null, and any exception from starting it is swallowed.
	 */
	public GameCanvas(Game game) {
		super(game);
		menuOrder = new int[]{0, 1, 2, 3, 5, 4};
		this.menuSizes[0] = menuOrder.length;
		this.menuSelection = 0;
		this.gameStore = new SaveStore(this, 2, 3, 3, 3);
		this.gameStore.open();
		this.cardPanel = new ScrollText(this);

		for(int i = 0; i < this.textBoxes.length; ++i) {
			this.textBoxes[i] = new ScrollText(this);
			this.textBoxes[i].boardVisible = false;
			this.textBoxes[i].padding = CardData.boxPadding;
		}

		this.mapView = new CityMap(this);

		try {
			if(gameThread == null) {
				gameThread = new Thread(this);
				gameThread.start();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Converts milliseconds to ticks of frameMillis, rounding up when the remainder is more than
	 * half a frame. With frameMillis 50, 1500 gives 30, 1520 gives 30 (a remainder of 20 is not
	 * above 25) and 1530 gives 31.
	 */
	public final int roundTicks(int milliseconds) {
		int frame = (int)frameMillis;
		return milliseconds / frame + (milliseconds % frame > frame / 2 ? 1 : 0);
	}

	/**
	 * Plays selectedCardId for the current character. The card leaves the hand and pendingAction
	 * becomes 3; the card then starts a move at once, asks for a map tile or a target player, or
	 * opens a confirmation message whose reply handleMessage turns into the effect. For the
	 * computer the choice step is skipped: the key handler is called directly with keySelect and
	 * uses whatever selectedMapX/selectedMapY or targetChar already hold.
	 */
	public final void activateCard() {
		this.currentCharState.pendingAction = 3;
		this.playMode = 0;
		this.currentCharState.discardCard(this.selectedCardId);
		switch(this.selectedCardId) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
				this.inputEnabled = false;
				// Cards 1 to 12 move that many steps; card 13 moves 15 steps.
				this.mapView.startMove(this.selectedCardId == 13 ? 15 : this.selectedCardId);
				return;
			case 14:
			case 17:
			case 18:
				// The player picks a tile starting from the map's current row and column; the
				// computer goes straight to the confirm branch of handleMapSelectKey.
				if(this.playerTurn) {
					this.selectingMapTile = true;
					this.selectedMapX = this.mapView.curRow;
					this.selectedMapY = this.mapView.curCol;
					this.softKeyLeft = 0;
					this.softKeyMid = -1;
					this.softKeyRight = 2;
					this.playMode = 1;
					return;
				}
				this.handleMapSelectKey(this.keySelect);
				return;
			case 15:
			case 20:
			case 21:
			case 24:
			case 25:
				if(this.playerTurn) {
					// The player picks from the three characters, starting at the first row.
					this.cursor = 0;
					this.playMode = 2;
					return;
				}
				this.cursor = this.targetChar;
				this.handlePlayerPickKey(this.keySelect);
				return;
			case 16:
				// These cards need no target; the reply to the message applies the effect in
				// handleMessage category 6.
				this.showMessage(6, 10);
				return;
			case 22:
				this.showMessage(6, 16);
				return;
			case 23:
				this.showMessage(6, 17);
				return;
			case 26:
				this.showMessage(6, 20);
				return;
			case 27:
				this.showMessage(6, 21);
				break;
			default:
				break;
		}
	}

	/**
	 * Collects the cards of all hands into one array, shuffles it and deals the cards back so each
	 * character keeps its hand size. For example, hands of 2, 0 and 3 cards give a 5-card array;
	 * after shuffling, character 0 gets the first two cards and character 2 the last three.
	 */
	public final void shuffleHands() {
		int[] handCounts = new int[this.chars.length];
		int total = 0;

		for(int i = 0; i < this.chars.length; ++i) {
			handCounts[i] = this.chars[i].hand.size();
			total += handCounts[i];
		}

		// Cards are copied out hand by hand in character order and each hand is emptied, so the
		// deal below can refill the same Vectors.
		int[] cards = new int[total];
		int cardIndex = -1;

		for(int i = 0; i < this.chars.length; ++i) {
			for(int j = 0; j < handCounts[i]; ++j) {
				++cardIndex;
				cards[cardIndex] = ((Integer)this.chars[i].hand.elementAt(j)).intValue();
			}

			this.chars[i].hand.removeAllElements();
		}

		// Swaps from the end of the array toward the front. The partner index comes from
		// randRange(0, total - i - 1), so a card may also stay where it is.
		for(int i = 0; i < total - 1; ++i) {
			int swap = this.randRange(0, total - i - 1);
			int card = cards[total - i - 1];
			cards[total - i - 1] = cards[swap];
			cards[swap] = card;
		}

		cardIndex = -1;

		// The deal walks the array in the same order the copy used, which keeps every hand count
		// unchanged.
		for(int i = 0; i < this.chars.length; ++i) {
			for(int j = 0; j < handCounts[i]; ++j) {
				++cardIndex;
				this.chars[i].addCard(cards[cardIndex]);
			}
		}

	}

	/**
	 * Game loop of the single game thread. It loads the canvas, then on each frame updates the
	 * current state, repaints and sleeps until the next frame time. Exceptions within a pass are
	 * swallowed and the loop carries on; it ends only when gameThread no longer refers to this
	 * thread.
	 */
	public final void run() {
		this.initCanvas();
		long nextTime = System.currentTimeMillis();
		Thread thread = Thread.currentThread();

		while(thread == gameThread) {
			// While the canvas is hidden there is no update, no drawing and no tick counting.
			if(!this.isShown()) {
				this.wasShown = false;
				continue;
			}

			// restart the music after the canvas was hidden
			if(!this.wasShown) {
				// Play restarts the track of the player's character style, 1 + lastChoice; the
				// menu uses track 5.
				if(state == 3) {
					this.playSound(1 + this.chars[this.gameStore.stats[1]].lastChoice, -1);
				} else if(state == 2) {
					this.playSound(5, -1);
				}
			}

			this.wasShown = true;

			try {
				switch(state) {
					case 0:
						// The title screen stays for at least 1.5 s. On a fresh store it waits for
						// the sound choice on the title screen instead, and handleTitleKey moves
						// on.
						if(tickCount >= this.roundTicks(1500) && !this.gameStore.freshlyCreated) {
							this.setState(1);
						}
						break;
					case 1:
						// Loading starts once, after drawSplash has shown the splash image, with
						// drawing stopped while the loader runs. The splash stays up for at least
						// 7 s even when loading finishes sooner.
						if(!this.loadStarted && this.splashShown) {
							this.drawEnabled = false;
							this.startLoading();
						}

						if(this.loadFinished && tickCount >= this.roundTicks(7000)) {
							this.setState(2);
							this.drawEnabled = true;
						}
						break;
					case 2:
						// Repeats a held direction key on the menu every third tick.
						if(this.keyHeld && tickCount - this.keyHeldTick > 2) {
							this.handleMenuKey(this.heldKey);
							this.keyHeldTick = tickCount;
						}
						break;
					case 3:
						// The map updates on every tick before any turn logic, including during
						// game over and the level end.
						this.mapView.update();
						// Three seconds after tickCount was reset (setGameOver does this), the
						// game-over images are freed and the menu returns without the resume
						// entry.
						if(this.gameOver) {
							if(tickCount >= this.roundTicks(3000)) {
								this.releaseImages(new String[]{"end_w", "gameover"});
								menuOrder = new int[]{0, 1, 2, 3, 5, 4};
								this.menuSizes[0] = menuOrder.length;
								this.menuSelection = 0;
								this.subState = 0;
								this.cursor = 0;
								this.gameOver = false;
								this.setState(2);
							}
						} else if(this.endgameActive) {
							// After the last level the win screen stays for 5 s; then the menu
							// returns, again without the resume entry.
							if(this.levelNumber > 3) {
								if(tickCount >= this.roundTicks(5000)) {
									this.releaseImages(new String[]{"end_w", "win1", "win2"});
									menuOrder = new int[]{0, 1, 2, 3, 5, 4};
									this.menuSizes[0] = menuOrder.length;
									this.menuSelection = 0;
									this.subState = 0;
									this.cursor = 0;
									this.gameOver = false;
									this.inputEnabled = true;
									this.inCardMode = false;
									this.endgameActive = false;
									this.setState(2);
								}
							} else {
								this.inCardMode = false;
								// Between levels: the win screen shows for 4 s and the second
								// screen until 8 s. Then comes stage 2 with input on, so
								// handleHomePickKey can take the building style choice.
								if(tickCount <= this.roundTicks(4000)) {
									this.endgameStage = 0;
								} else if(tickCount <= this.roundTicks(8000)) {
									this.endgameStage = 1;
								} else {
									this.inputEnabled = true;
									this.endgameStage = 2;
								}
							}
						} else if(!this.gameStarted) {
							// Holds back play logic for the first five ticks after initLevel reset
							// tickCount.
							if(tickCount > 5) {
								this.gameStarted = true;
							}
						} else {
							// A one-shot timer. Something else sets timerCount to 1 to start it,
							// and when timerLimit ms have passed the timedActionMode action runs once.
							if(this.timerCount > 0) {
								++this.timerCount;
								if(this.timerCount > this.roundTicks(this.timerLimit)) {
									this.timerCount = 0;
									// Modes 0 and 2 hand the turn on to the dice roll; mode 1
									// clears the fire tile set by road event 6 and ends the turn.
									switch(this.timedActionMode) {
										case 0:
										case 2:
											++this.actionCounter;
											break;
										case 1:
											if(this.fireVisible) {
												this.mapView.setHomeTile();
												this.fireVisible = false;
											}
											this.queueTurnEnd();
											break;
										default:
											break;
									}
								}
							}

							switch(this.playMode) {
								case 0:
									// nextTurn sets pendingAction to -1, so applyEffects runs at
									// the start of the character's turn, before it decides.
									if(this.currentCharState.pendingAction == -1) {
										this.debugStateText = this.debugStateText + "b/";
										this.currentCharState.applyEffects();
									}

									// Not while a message panel is open. A character whose phase
									// is above 1 gets no choice and its turn ends at once;
									// otherwise it waits in state 1 for the player's action bar or
									// for the computer branch below.
									if(this.currentCharState.pendingAction == 0 && !this.inCardMode) {
										this.debugStateText = this.debugStateText + "c/";
										if(this.currentCharState.phase <= 1) {
											this.currentCharState.pendingAction = 1;
										} else {
											this.queueTurnEnd();
										}
									}

									// computer player decides its action
									if(!this.playerTurn && this.currentCharState.pendingAction == 1) {
										this.debugStateText = this.debugStateText + "e/";
										// With home flag 7 the computer picks one or two dice
										// depending on the day. Up to day 15 one die has a chance
										// of 6 in 10 (randRange(1, 10) < 7); days 16 to 30 give 4
										// in 10 and later days 2 in 10.
										if(this.currentCharState.usedFlags[7]) {
											int chance;
											if(this.dayCount <= 15) {
												chance = 7;
											} else if(this.dayCount > 15 && this.dayCount <= 30) {
												chance = 5;
											} else {
												chance = 3;
											}

											this.diceCount = this.randRange(1, 10) < chance ? 1 : 2;
										}

										// A computer with less than 1200 money plays a card with a
										// chance of 7 in 10 when it holds one and slot card 3 is
										// empty; otherwise it rolls.
										if(this.currentCharState.money < 1200) {
											this.debugStateText = this.debugStateText + "f/";
											if(this.currentCharState.slotCards[3] == 0 && this.currentCharState.hand.size() >= 1 && this.randRange(1, 10) < 8) {
												this.currentCharState.aiTurn(2);
												this.currentCharState.pendingAction = 3;
											} else {
												// mark counts consecutive plain rolls; on the third
												// one it resets cooldown and itself to 0.
												++this.currentCharState.mark;
												if(this.currentCharState.mark >= 3) {
													this.currentCharState.cooldown = 0;
													this.currentCharState.mark = 0;
												}

												++this.actionCounter;
												this.currentCharState.pendingAction = 4;
											}
										} else {
											this.debugStateText = this.debugStateText + "g/";
											// A set slot card 3 forces a roll. The player is held
											// to the same rule: message 0/8 appears on trying to
											// play a card or build in that case.
											if(this.currentCharState.slotCards[3] != 0) {
												++this.actionCounter;
												this.currentCharState.pendingAction = 4;
											} else {
												int homeIndex;
												// Builds a home, when one is affordable, with a
												// chance of (4 - cooldown + energy) in 10; cooldown
												// 0 and energy 2 give randRange(1, 10) < 7, so 6 in
												// 10. Message 0/10 makes handleMessage call
												// handleHomeBuildKey as if select had been pressed.
												if((homeIndex = this.currentCharState.findAffordableIndex()) != -1 && this.randRange(1, 10) < 5 - this.currentCharState.cooldown + this.currentCharState.energy) {
													this.setHomeData(homeIndex);
													this.showMessage(0, 10);
													this.currentCharState.cooldown++;
													if(this.currentCharState.roundCount >= 1) {
														this.currentCharState.cooldown = 0;
													}
												} else if(this.currentCharState.hand.size() >= 1 && this.randRange(1, 10) < 7 - this.currentCharState.roundCount + this.currentCharState.hand.size() / 2) {
													this.currentCharState.aiTurn(2);
													this.currentCharState.pendingAction = 3;
													if(this.currentCharState.cooldown >= 2) {
														this.currentCharState.roundCount = 0;
													}
												} else {
													++this.currentCharState.mark;
													if(this.currentCharState.mark >= 3) {
														this.currentCharState.cooldown = 0;
														this.currentCharState.mark = 0;
													}

													++this.actionCounter;
													this.currentCharState.pendingAction = 4;
												}
											}
										}
									}

									// dice roll animation, then move
									if(this.currentCharState.pendingAction <= 4 && this.actionCounter > 0) {
										// The view snaps back to savedX/savedY, so a scrolled map
										// returns to the current piece while the dice show.
										this.inputEnabled = false;
										this.mapView.screenX = this.mapView.savedX;
										this.mapView.screenY = this.mapView.savedY;
										// While slot card 1 is set the roll is held: actionCounter
										// stays where it is.
										if(this.currentCharState.slotCards[1] <= 0) {
											++this.actionCounter;
											// Faces change on every tick for the first 2.5 s, then
											// stay fixed until 4 s, when the last faces become the
											// move.
											if(this.actionCounter < this.roundTicks(2500)) {
												this.rollA = this.randRange(this.minRandom, this.maxRandom);
												this.rollB = this.randRange(this.minRandom, this.maxRandom);
											}

											if(this.actionCounter >= this.roundTicks(4000)) {
												this.debugStateText = this.debugStateText + "h/";
												this.moveSteps = 0;
												this.actionCounter = 0;
												// Example: two dice with rollA 3 and rollB 4 give (3
												// + 1) + (4 + 1) = 9 steps; one die uses only rollA
												// + 1.
												this.moveSteps = this.rollA + 1 + (this.diceCount == 2 ? this.rollB + 1 : 0);
												// Character 2 starts moving after the waveCount
												// delay below rather than at once.
												if(this.currentChar != 2) {
													this.mapView.startMove(this.moveSteps);
												} else {
													++this.waveCount;
												}
											}
										}
									}

									// waveCount counts 1, 2, 3, 4 over three ticks before the move
									// starts.
									if(this.waveCount > 0) {
										++this.waveCount;
										if(this.waveCount >= 4) {
											this.waveCount = 0;
											this.mapView.startMove(this.moveSteps);
										}
									}

									if(this.buildTimer > 0) {
										++this.buildTimer;
										// Half a second in, a cell that the road confirmation
										// marked -65 is changed to -64; the building image
										// replaces it at one second.
										if(this.buildTimer > this.roundTicks(500) && this.mapView.layers[1][this.mapView.pendingBuild.row][this.mapView.pendingBuild.col] == -65) {
											this.mapView.layers[1][this.mapView.pendingBuild.row][this.mapView.pendingBuild.col] = -64;
										}

										if(this.buildTimer > this.roundTicks(1000)) {
											this.buildTimer = 0;
											this.mapView.setBuildingImage(this.selectedRoad);
											// With home flag 0 the new building also gains one
											// floor through changeBuildTile.
											if(this.currentCharState.usedFlags[0]) {
												System.out.println("currChar.isHomeBuilded[0]:" + this.currentCharState.usedFlags[0]);
												this.mapView.changeBuildTile(this.mapView.pendingBuild.row, this.mapView.pendingBuild.col, 1, 1);
											}

											this.queueTurnEnd();
										}
									}

									// Handles the turn end that queueTurnEnd queued; pendingAction
									// moves on to 10, so this runs only once. A character with no
									// money gets the bankruptcy message, whose reply ends the game
									// or starts the play mode 9 pause. Otherwise the end-turn
									// delay starts and timed effects count down.
									if(this.currentCharState.pendingAction == 8) {
										this.inputEnabled = false;
										if(this.currentCharState.money <= 0) {
											this.mapView.clearId = this.currentChar + 1;
											this.showMessage(0, 1);
											this.currentCharState.pendingAction = 10;
										} else {
											this.inCardMode = false;
											++this.endTurnCounter;
											this.currentCharState.pendingAction = 10;
											this.currentCharState.decrementEffects();
										}
									}

									// Waits turnDelay ms (800, set by nextTurn) before passing the
									// turn.
									if(this.endTurnCounter > 0) {
										++this.endTurnCounter;
										if(this.endTurnCounter > this.roundTicks(this.turnDelay)) {
											this.nextTurn();
											this.emotion = 0;
											this.endTurnCounter = 0;
										}
									}
									break;
								case 6:
									// In free map scroll a held direction repeats on every tick.
									if(this.keyHeld && tickCount - this.keyHeldTick > 0) {
										this.handleMapScrollKey(this.heldKey);
										this.keyHeldTick = tickCount;
									}
									break;
								case 9:
									// Two-second pause after a computer's bankruptcy before the
									// next turn.
									++this.pauseTicks;
									if(this.pauseTicks >= this.roundTicks(2000)) {
										this.pauseTicks = 0;
										this.playMode = 0;
										this.nextTurn();
									}
									break;
								default:
									break;
							}
						}
						break;
					default:
						break;
				}

				// setState and the loading step turn drawEnabled off, so no frame is painted while
				// images are being swapped.
				if(this.drawEnabled) {
					this.redraw();
				}

				++tickCount;
				// Keeps fixed frame times: nextTime advances by frameMillis on each pass and the
				// sleep is whatever time is left. If the loop falls more than a frame behind or
				// ahead, the schedule restarts from now instead of catching up with short sleeps.
				frameDelta = (nextTime += frameMillis) - System.currentTimeMillis();
				if(Math.abs(frameDelta) > frameMillis) {
					nextTime = System.currentTimeMillis();
				}

				Thread.sleep(Math.max(1L, frameDelta));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Picks a weighted event for message category 3. A random index is kept when randRange(1, 100)
	 * is below eventRates[index], so a rate of 30 keeps it with a chance of 29 in 100. After five
	 * rejections the sixth draw is kept whatever its rate.
	 */
	public final void rollEvent() {
		int tries = 0;
		int index;

		do {
			++tries;
			index = this.randRange(0, CardData.eventRates.length - 1);
		} while(this.randRange(1, 100) >= CardData.eventRates[index] && tries <= 5);

		this.showMessage(3, index);
	}

	/**
	 * The same weighted pick over roadEventRates, shown as a category 4 message.
	 */
	public final void rollRoadEvent() {
		int tries = 0;
		int index;

		do {
			++tries;
			index = this.randRange(0, CardData.roadEventRates.length - 1);
		} while(this.randRange(1, 100) >= CardData.roadEventRates[index] && tries <= 5);

		this.showMessage(4, index);
	}

	/**
	 * Clears the screen and draws the current state's screen, then the message panel on top while
	 * inCardMode, then any debug text. Exceptions are swallowed, so a failing call only leaves
	 * this frame partly drawn.
	 */
	public final void renderFrame() {
		try {
			this.setColor(0);
			this.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
			switch(state) {
				case 0:
					this.drawTitle();
					break;
				case 1:
					this.drawSplash();
					break;
				case 2:
					this.drawMenuScreen();
					break;
				case 3:
					this.drawPlayScreen();
					break;
				case 4:
					this.drawAbout();
					break;
				default:
					break;
			}

			if(this.inCardMode) {
				this.cardPanel.paint();
			}

			// Debug overlay showing the current character's counters and the step trail collected
			// in debugStateText.
			if(this.debugOverlay) {
				this.drawOutlinedText("test1:" + this.currentCharState.freeCount() + " " + this.currentCharState.freeCells.size(), 0, this.topBarHeight, 16711680, 16777215);
				this.drawOutlinedText("go_state:" + this.currentCharState.pendingAction, 0, this.topBarHeight + this.fontHeight, 16777215, 0);
				this.drawOutlinedText(this.debugStateText, 0, this.topBarHeight + 2 * this.fontHeight, 16777215, 0);
				this.drawOutlinedText("card_id:" + this.selectedCardId, 0, this.topBarHeight + 3 * this.fontHeight, 16777215, 0);
				this.drawOutlinedText(this.debugHomeText, 0, this.topBarHeight + 4 * this.fontHeight, 16777215, 0);
				this.drawOutlinedText(this.debugText, 0, this.topBarHeight + 5 * this.fontHeight, 16777215, 0);
				this.drawOutlinedText(this.debugText2, 0, this.topBarHeight + 6 * this.fontHeight, 16777215, 0);
			}

			if(this.debugTiming) {
				this.drawOutlinedText("test2 : " + frameMillis, 0, this.fontHeight, 255, 16777215);
			}

			if(this.debugEvents) {
				this.drawOutlinedText("test4", this.font.stringWidth("testMode1") + 10, 0, 0, 16777215);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Draws the logo centred, or a loading text while the logo image is not in the cache. On a
	 * freshly created store the logo moves up to y 50 and the sound choice box is drawn beneath
	 * it, with a rectangle marking the current option.
	 */
	public final void drawTitle() {
		if(this.images.get("0logo.png") != null) {
			int[] logoPos = new int[]{(this.getWidth() - this.imageWidth("0logo")) / 2, this.gameStore.freshlyCreated ? 50 : (this.getHeight() - this.imageHeight("0logo")) / 2};
			int[] soundPos = new int[]{logoPos[0] + (this.imageWidth("0logo") - this.imageWidth("0sound")) / 2, logoPos[1] + this.imageHeight("0logo") + 30};
			this.drawImage("0logo", logoPos[0], logoPos[1]);
			if(this.gameStore.freshlyCreated) {
				this.drawImage("0sound", soundPos[0], soundPos[1]);
				this.setColor(65535);
				// stats[0] equal to 1 puts the marker on the first option; 0 shifts it 55 px to
				// the right.
				this.graphics.drawRect(soundPos[0] + CardData.soundBoxPos[0] + (this.gameStore.stats[0] + 1) % 2 * 55, soundPos[1] + CardData.soundBoxPos[1], CardData.soundBoxSize[0], CardData.soundBoxSize[1]);
			}
		} else {
			// Fixed text, drawn centred at four fifths of the screen height on a filled background
			// until the logo image is loaded.
			String loading = "\u8cc7\u6599\u8f09\u5165\u4e2d\uff0c\u8acb\u7a0d\u5019...";
			int width = this.textWidth(loading) + 2;
			this.setColor(26265);
			this.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
			this.drawColoredString(loading, (this.getWidth() - width) / 2, this.getHeight() * 4 / 5, 16777215);
		}

	}

	/**
	 * Draws the about image over the splash background, inside a border panel that is 5 px larger
	 * on each side.
	 */
	public final void drawAbout() {
		this.drawBackground("1splash");
		this.drawPanel("board", (this.getWidth() - this.imageWidth("about")) / 2 - 5, (this.getHeight() - this.imageHeight("about")) / 2 - 5, this.imageWidth("about") + 10, this.imageHeight("about") + 10, 0);
		this.drawBackground("about");
	}

	/**
	 * Draws the splash once its image is loaded; splashShown then lets run start loading.
	 */
	public final void drawSplash() {
		if(this.images.get("1splash.png") != null) {
			this.drawBackground("1splash");
			this.splashShown = true;
		}

	}

	/**
	 * Draws the play screen: the map, then the status bar with money, hand size and energy, then
	 * the active effect list, then the overlay for the current playMode. The whole body is inside
	 * a try, so an exception skips the remaining layers for this frame only.
	 */
	protected final void drawPlayScreen() {
		try {
			this.mapView.paintMap();
			// During a move (pendingAction 5) the remaining steps are drawn at the map origin.
			if(this.currentCharState.pendingAction == 5) {
				this.drawNumber("no", this.mapView.stepsLeft, this.mapView.originX, this.mapView.originY, 0, false);
			}

			this.drawImage("bar1", 0, 0);
			this.drawNumber("no2", this.currentCharState.money, CardData.statusX[0], 3, 0, false);
			// A computer's hand size is hidden behind frame 10 unless the debug overlay is on.
			if(!this.playerTurn && !this.debugOverlay) {
				this.drawFrame("no2", CardData.statusX[1], 3, 10);
			} else {
				this.drawNumberPair("no2", this.currentCharState.hand.size(), this.currentCharState.maxHand, CardData.statusX[1], 3);
			}

			this.drawNumber("no2", this.currentCharState.energy, CardData.statusX[2], 3, 0, false);
			this.graphics.setColor(0);
			this.graphics.fillRect(0, this.getHeight() - this.bottomBarHeight, this.getWidth(), this.bottomBarHeight);
			if(this.playerTurn) {
				this.drawKeyHints(0, 1);
			}

			Vector effects = this.currentCharState.activeEffects;
			int effectCount;
			// Each effect entry is {index into charStateNames, remaining count}, drawn one text
			// line apart below the top bar.
			if((effectCount = this.currentCharState.activeEffects.size()) > 0) {
				for(int i = 0; i < effectCount; ++i) {
					int[] effect = (int[])effects.elementAt(i);
					this.drawOutlinedText(this.charStateNames[effect[0]] + " X" + effect[1], 0, this.topBarHeight + 10 + this.fontHeight * i, 0, 16777215);
				}
			}

			switch(this.playMode) {
				case 0:
					// The dice show from the second animation tick on: one die is centred on
					// screen, two dice are centred in the left and right halves.
					if(this.actionCounter > 1) {
						if(this.diceCount == 1) {
							this.drawFrame("die", (this.getWidth() - this.frameWidth("die")) / 2, (this.getHeight() - this.frameHeight("die")) / 2, this.rollA);
						} else {
							this.drawFrame("die", (this.getWidth() / 2 - this.frameWidth("die")) / 2, (this.getHeight() - this.frameHeight("die")) / 2, this.rollA);
							this.drawFrame("die", this.getWidth() / 2 + (this.getWidth() / 2 - this.frameWidth("die")) / 2, (this.getHeight() - this.frameHeight("die")) / 2, this.rollB);
						}
					}

					if(this.playerTurn && !this.endgameActive) {
						this.drawImage("bar3", 0, this.actionBarY);
						// The die-count chooser shows only for the player, with home flag 7, while
						// the player is choosing and the roll slot is selected.
						if(this.currentCharState.pendingAction == 1 && this.currentCharState.usedFlags[7] && this.selectedSlot == 0) {
							this.drawImage("die2", CardData.actionBarPos[0], this.dieY);
							this.setColor(16711680);
							this.graphics.drawRect(CardData.actionBarPos[0], this.dieY + this.diceChoice * this.frameHeight("die2"), this.frameWidth("die2"), this.frameHeight("die2"));
							this.graphics.drawRect(CardData.actionBarPos[0] + 1, this.dieY + this.diceChoice * this.frameHeight("die2") + 1, this.frameWidth("die2") - 2, this.frameHeight("die2") - 2);
						}

						// bar4 frame i, drawn at slot i's x, highlights the selected action slot.
						this.drawFrame("bar4", CardData.actionBarPos[0] + this.selectedSlot * this.frameWidth("bar4"), this.actionBarY2, this.selectedSlot);
					}

					if(!this.endgameActive && !this.gameOver) {
						// Face frames come in groups of three per character: 0 normal, 1 happy, 2
						// sad. emotion picks within the group.
						this.drawFrame("face", 112, this.getHeight() - this.bottomBarHeight - this.frameHeight("face"), this.currentChar * 3 + this.emotion);
					}

					if(this.gameOver) {
						// Game over shows the current character's third face frame and its own end
						// text frame.
						this.drawFrame("face", CardData.gameOverFacePos[0], CardData.gameOverFacePos[1], this.currentChar * 3 + 2);
						this.drawFrame("end_w", CardData.gameOverTextPos[0], CardData.gameOverTextPos[1], this.currentChar);
						this.drawImage("gameover", CardData.gameOverPos[0], CardData.gameOverPos[1]);
					}

					if(this.endgameActive) {
						switch(this.endgameStage) {
							case 0:
								this.drawImage("rainbow", CardData.rainbowPos[0], CardData.rainbowPos[1]);
								this.drawFrame("face", CardData.winFacePos[0], CardData.winFacePos[1], this.currentChar * 3 + 1);
								this.drawFrame("end_w", CardData.winTextPos[0], CardData.winTextPos[1], this.currentChar + 3);
								if(this.levelNumber > 3) {
									// After the last level the all-clear image alternates between
									// its two frames on every tick.
									this.drawFrame("win2", CardData.allClearPos[0], CardData.allClearPos[1], tickCount % 2);
								} else {
									this.drawImage("win1", CardData.nextLevelPos[0], CardData.nextLevelPos[1]);
								}
								break;
							case 1: {
								this.setColor(0);
								this.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
								this.drawPanel("board", this.winPanelX, this.winPanelY, this.winPanelWidth, this.winPanelHeight, 2);
								// The current character's face alternates between frames 0 and 1
								// every two ticks, and the rivals' faces between frames 0 and 2.
								this.drawFrame("face", this.faceX, this.faceY, this.currentChar * 3 + tickCount / 2 % 2);
								this.drawFrame("end_w", this.endX, this.endY, 7);
								int rival = 0;

								for(int i = 0; i < 3; ++i) {
									if(this.turnOrder[i] != this.currentChar) {
										// rival places the two other characters at the first two
										// rivalFaceX positions; the end text frame 8 goes at the
										// third position.
										this.drawFrame("face", CardData.rivalFaceX[rival], this.getHeight() - this.frameHeight("face"), this.turnOrder[i] * 3 + tickCount / 2 % 2 * 2);
										++rival;
									}

									this.drawFrame("end_w", CardData.rivalFaceX[2], this.getHeight() - this.frameHeight("end_w") - 25, 8);
								}
								break;
							}
							case 2: {
								// Stage 2 shows the building style chooser in the same layout as
								// menu subState 4, with the chosen style in stats[2].
								this.drawPanel("board", this.buildX, this.buildY, this.buildWidth, this.buildHeight, 2);
								this.drawFrame("s_building", (this.getWidth() - this.frameWidth("s_building")) / 2, this.buildY + 14 + 20, this.gameStore.stats[2]);
								int leftArrowX = this.buildX + 14;
								int rightArrowX = this.buildX + this.buildWidth - 14 - this.imageWidth("arrow1");
								int arrowY = this.buildY + 14 + 20 + (this.frameHeight("s_building") - this.imageHeight("arrow1")) / 2;
								this.drawImage("arrow1", leftArrowX, arrowY);
								this.drawImage("arrow2", rightArrowX, arrowY);
								this.textBoxes[0].paint();
								this.setAllSoftKeys(0, -1, -1);
								break;
							}
							default:
								break;
						}
					}
					break;
				case 1:
					this.setSoftKeys(0, 2);
					break;
				case 2:
					this.drawPanel("board", this.storeX, this.storeY, this.storeWidth, this.storeHeight, 1);

					for(int i = 0; i < 3; ++i) {
						int rowY = this.storeY + 20 + i * (this.rowHeight + 1);
						// Characters in phase 3 or 4 get symbol frame 0 or 1 to the left of their
						// row.
						if(this.chars[i].phase == 3) {
							this.drawFrame("symbol", this.cardX - this.frameWidth("symbol"), rowY + (this.rowHeight - this.frameHeight("symbol")) / 2, 0);
						} else if(this.chars[i].phase == 4) {
							this.drawFrame("symbol", this.cardX - this.frameWidth("symbol"), rowY + (this.rowHeight - this.frameHeight("symbol")) / 2, 1);
						}

						this.drawItemBox("board", this.cardX, rowY, this.cardWidth);
						// Row i shows name frame i, so the rows list the characters by index, not
						// in turn order.
						this.drawFrame("name", this.cardX + 10 + this.imageWidth("arrow1"), rowY + (this.rowHeight - this.frameHeight("name")) / 2, i);
						if(i == this.cursor) {
							this.drawImage("arrow2", this.cardX + 10, rowY + (this.rowHeight - this.imageHeight("arrow1")) / 2);
							this.drawImage("arrow1", this.cardX + 10 + this.imageWidth("arrow1") + this.imageWidth("name"), rowY + (this.rowHeight - this.imageHeight("arrow1")) / 2);
						}
					}

					this.setSoftKeys(0, -1);
					break;
				case 3:
					this.drawCardBox();
					break;
				case 4:
					this.drawStoreScreen();
					break;
				case 5:
					// Status board: three rows in turn order, each with face, name, money, energy,
					// free home count and the three slot counts.
					for(int i = 0; i < 3; ++i) {
						this.drawImage("board4", this.boardX, this.boardY + this.imageHeight("board4") * i);
						this.drawFrame("face", this.boardX + CardData.statusFacePos[0], this.boardY + this.imageHeight("board4") * i + CardData.statusFacePos[1], this.turnOrder[i] * 3);
						this.drawFrame("name", this.boardX + CardData.statusNamePos[0], this.boardY + this.imageHeight("board4") * i + CardData.statusNamePos[1], this.turnOrder[i]);
						this.drawNumber("no1", this.chars[this.turnOrder[i]].money, this.boardX + CardData.statusNumberPos[0][0], this.boardY + CardData.statusNumberPos[0][1] + this.imageHeight("board4") * i, 0, false);
						this.drawNumber("no1", this.chars[this.turnOrder[i]].energy, this.boardX + CardData.statusNumberPos[1][0], this.boardY + CardData.statusNumberPos[1][1] + this.imageHeight("board4") * i, 0, false);
						this.drawNumber("no1", this.chars[this.turnOrder[i]].freeCount(), this.boardX + CardData.statusNumberPos[2][0], this.boardY + CardData.statusNumberPos[2][1] + this.imageHeight("board4") * i, 0, false);
						this.drawNumber("no1", this.chars[this.turnOrder[i]].slots[0], this.boardX + CardData.statusNumberPos[3][0], this.boardY + CardData.statusNumberPos[3][1] + this.imageHeight("board4") * i, 0, false);
						this.drawNumber("no1", this.chars[this.turnOrder[i]].slots[1], this.boardX + CardData.statusNumberPos[4][0], this.boardY + CardData.statusNumberPos[4][1] + this.imageHeight("board4") * i, 0, false);
						this.drawNumber("no1", this.chars[this.turnOrder[i]].slots[2], this.boardX + CardData.statusNumberPos[5][0], this.boardY + CardData.statusNumberPos[5][1] + this.imageHeight("board4") * i, 0, false);
					}
					break;
				case 6:
					this.setColor(16711680);
					// A double rectangle inside the map area marks free scroll mode.
					this.graphics.drawRect(7, this.topBarHeight + 7, this.getWidth() - 14, this.boardHeight - 14);
					this.graphics.drawRect(8, this.topBarHeight + 7 + 1, this.getWidth() - 14 - 2, this.boardHeight - 14 - 2);
					break;
				case 7:
					this.drawHomeBuildScreen();
					break;
				case 8:
					this.drawRoadScreen();
					break;
				case 9:
					this.drawFrame("face", CardData.loseFacePos[0], CardData.loseFacePos[1], this.currentChar * 3 + 2);
					this.drawFrame("end_w", CardData.loseTextPos[0], CardData.loseTextPos[1], this.currentChar);
					break;
				case 10:
					this.drawSaveSlots();
					break;
				default:
					break;
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Draws the home build dialog for the entry that setHomeData prepared; the arrows show only
	 * when more than one free home is available to cycle through.
	 */
	public final void drawHomeBuildScreen() {
		this.drawPanel("board", this.homeX, this.homeY, this.homeWidth, this.homeHeight, 0);
		this.drawImage("building_" + this.homeBuildingId, this.homeBuildX, this.homeBuildY);
		this.setColor(16711680);
		this.drawString(this.homeTexts[(this.homeBuildingType - 1) * 2], this.homeTextX, this.homeTextY);
		this.textBoxes[0].paint();
		if(this.currentCharState.freeCells.size() > 1) {
			this.drawImage("arrow1", this.homeArrowX[0], this.homeArrowY);
			this.drawImage("arrow2", this.homeArrowX[1], this.homeArrowY);
		}

		this.drawSoftKeys();
	}

	/**
	 * Draws the road build dialog with the values setRoadData computed for selectedRoad.
	 */
	public final void drawRoadScreen() {
		this.drawPanel("board", 0, this.roadBaseY, this.roadWidth, this.roadHeight, 0);
		this.drawImage("arrow1", this.roadArrowX[0], this.roadArrowY);
		this.drawImage("arrow2", this.roadArrowX[1], this.roadArrowY);
		this.drawImage("building_" + this.roadBuildingId, this.roadX, this.roadY);
		this.setColor(16711680);
		this.drawString(this.roadNames[this.selectedRoad], this.roadNameX, this.roadNameY);
		this.setColor(0);
		this.drawString(this.roadText, this.roadTextX, this.roadTextY);
		this.drawSoftKeys();
	}

	/**
	 * Save slot list for play mode 10, in the same layout as the menu's load list.
	 */
	public final void drawSaveSlots() {
		this.drawPanel("board", this.storeX, this.storeY, this.storeWidth, this.storeHeight, 1);

		for(int i = 0; i < 3; ++i) {
			int rowY = this.storeY + 20 + i * (this.rowHeight + 1);
			this.drawItemBox("board", this.cardX, rowY, this.cardWidth);
			// A slot for which hasLongRecord is true is labelled with wordm frame 7 + i, any other
			// slot with frame 10 + i.
			int label = this.gameStore.hasLongRecord(i) ? i + 7 : i + 10;
			this.drawFrame("wordm", this.cardX + 10 + this.imageWidth("arrow1"), rowY + (this.rowHeight - this.frameHeight("wordm")) / 2, label);
			if(i == this.cursor) {
				this.drawImage("arrow2", this.cardX + 10, rowY + (this.rowHeight - this.imageHeight("arrow1")) / 2);
				this.drawImage("arrow1", this.cardX + 10 + this.imageWidth("arrow1") + this.imageWidth("wordm"), rowY + (this.rowHeight - this.imageHeight("arrow1")) / 2);
			}
		}

		this.drawSoftKeys();
	}

	/**
	 * Draws the store: the count line of the active row, the offer row and the hand row of up to
	 * five cards each, a double frame around each row's highlighted card, and the selected card's
	 * name and description. The board2 or board3 background marks which row is active.
	 */
	public final void drawStoreScreen() {
		try {
			this.drawPanel("board", this.storeBoxX, this.storeBoxY, this.storeBoxWidth, this.storeBoxHeight, 0);
			int x = this.storeBoxX + 14;
			int countY = this.storeBoxY + 14;
			// Rows stack from the top: the count line, then the offer row, then the hand row one
			// board2 height lower.
			int storeRowY = countY + this.frameHeight("no1");
			if(this.storeSide == 0) {
				this.drawImage("board2", x, storeRowY);
			}

			if(this.cardLists[this.storeSide].size() > 0) {
				this.drawCenteredNumber("no1", this.cardIndex[this.storeSide] + 1, this.cardLists[this.storeSide].size(), countY);
			}

			if(this.cardLists[0].size() > 0) {
				int visible = this.cardLists[0].size() >= 5 ? 5 : this.cardLists[0].size();

				for(int i = 0; i < visible; ++i) {
					// The visible cards start at cardScroll, and each one overlaps the previous
					// card by 3 px.
					int cardId = ((Integer)this.cardLists[0].elementAt(this.cardScroll[0] + i)).intValue();
					this.drawImage("card_" + cardId, x + i * (this.cardWidthPx - 3) + CardData.storeRowOffset[0], storeRowY + CardData.storeRowOffset[1]);
				}

				this.setColor(16711680);
				// The highlight sits at cardOffset within the visible window, not at cardIndex.
				this.graphics.drawRect(x + this.cardOffset[0] * (this.cardWidthPx - 3) + CardData.storeRowOffset[0], storeRowY + CardData.storeRowOffset[1], this.cardWidthPx - 1, this.cardHeightPx - 1);
				this.graphics.drawRect(x + this.cardOffset[0] * (this.cardWidthPx - 3) - 1 + CardData.storeRowOffset[0], storeRowY - 1 + CardData.storeRowOffset[1], this.cardWidthPx + 1, this.cardHeightPx + 1);
			}

			int handRowY = storeRowY + this.imageHeight("board2");
			if(this.storeSide == 1) {
				this.drawImage("board3", x, handRowY);
			}

			if(this.cardLists[1].size() > 0) {
				int visible = this.cardLists[1].size() >= 5 ? 5 : this.cardLists[1].size();

				for(int i = 0; i < visible; ++i) {
					int cardId = ((Integer)this.cardLists[1].elementAt(this.cardScroll[1] + i)).intValue();
					this.drawImage("card_" + cardId, x + i * (this.cardWidthPx - 3) + CardData.handRowOffset[0], handRowY + CardData.handRowOffset[1]);
				}

				this.setColor(16711680);
				this.graphics.drawRect(x + this.cardOffset[1] * (this.cardWidthPx - 3) + CardData.handRowOffset[0], handRowY + CardData.handRowOffset[1], this.cardWidthPx - 1, this.cardHeightPx - 1);
				this.graphics.drawRect(x + this.cardOffset[1] * (this.cardWidthPx - 3) - 1 + CardData.handRowOffset[0], handRowY - 1 + CardData.handRowOffset[1], this.cardWidthPx + 1, this.cardHeightPx + 1);
			}

			if(this.cardLists[this.storeSide].size() > 0) {
				this.drawString(this.storeTexts[(this.selectedCardId - 1) * 2], this.cardNameX, this.storeTextY);
				// The scroll markers appear only when the description runs over more than one
				// page.
				if(this.textBoxes[0].pageCount > 1) {
					this.drawFrame("info5", this.textBoxes[0].scrollBarX, this.textBoxes[0].scrollBarY - this.frameHeight("info5"), 0);
					this.drawFrame("info5", this.textBoxes[0].scrollBarX, this.textBoxes[0].scrollBarY + this.textBoxes[0].contentHeight, 1);
				}

				this.textBoxes[0].paint();
			}

			this.drawSoftKeys();
		} catch (Exception e) {
			System.out.println("paintStore err:" + e.toString());
		}

	}

	/**
	 * Hand list for play mode 3: a counter of position and hand size, up to five cards from
	 * cardScroll, the highlight and the selected card's text.
	 */
	public final void drawCardBox() {
		this.drawPanel("board", this.cardBoxX, this.cardBoxY, this.cardBoxWidth, this.cardBoxHeight, 0);
		int x = this.cardBoxX + 14;
		int y = this.cardBoxY + 14;
		this.drawCenteredNumber("no1", this.cardIndex[1] + 1, this.currentCharState.hand.size(), y - 1);
		int cardsY = y - 2 + this.frameHeight("no1");
		int visible = this.cardLists[1].size() >= 5 ? 5 : this.cardLists[1].size();

		for(int i = 0; i < visible; ++i) {
			int cardId = ((Integer)this.cardLists[1].elementAt(this.cardScroll[1] + i)).intValue();
			this.drawImage("card_" + cardId, x + i * (this.cardWidthPx - 3), cardsY);
		}

		if(this.cardLists[1].size() > 0) {
			this.setColor(16711680);
			this.graphics.drawRect(x + this.cardOffset[1] * (this.cardWidthPx - 3), cardsY, this.cardWidthPx - 1, this.cardHeightPx - 1);
			this.graphics.drawRect(x + this.cardOffset[1] * (this.cardWidthPx - 3) - 1, cardsY - 1, this.cardWidthPx + 1, this.cardHeightPx + 1);
		}

		if(this.cardLists[1].size() != 0) {
			this.drawString(this.storeTexts[(this.selectedCardId - 1) * 2], this.cardNameX, this.cardBoxTextY);
			this.textBoxes[0].paint();
		}

		this.drawSoftKeys();
	}

	/**
	 * Draws the menu over the splash: the carousel entry (subState 0), the character pick (1), the
	 * load slots (2), the help panel (3) or the building style pick (4). Afterwards the bottom key
	 * hints are drawn for subStates 1, 2 and 4.
	 */
	protected final void drawMenuScreen() {
		this.drawBackground("1splash");
		switch(this.subState) {
			case 0:
				this.drawItemBox("board", this.cardX, this.cardY, this.cardWidth);
				this.drawFrame("wordm", this.cardX + 10 + this.imageWidth("arrow1"), this.cardY + (this.rowHeight - this.frameHeight("wordm")) / 2 - 1, this.menuSelection);
				this.drawImage("arrow1", this.cardX + 10, this.cardY + (this.rowHeight - this.imageHeight("arrow1")) / 2);
				this.drawImage("arrow2", this.cardX + 10 + this.imageWidth("arrow1") + this.frameWidth("wordm"), this.cardY + (this.rowHeight - this.imageHeight("arrow1")) / 2);
				// When entry 2 is shown and stats[0] is 0, an off marker is drawn over it.
				if(this.menuSelection == 2 && this.gameStore.stats[0] == 0) {
					this.drawImage("wordm_off", (this.getWidth() - this.frameWidth("wordm")) / 2 + CardData.soundOffPos[0], this.cardY + (this.rowHeight - this.frameHeight("wordm")) / 2 + CardData.soundOffPos[1]);
				}
				break;
			case 1:
				this.drawPanel("board", this.charBoardX, this.charBoardY, this.charBoardWidth, this.charBoardHeight, 2);

				for(int i = 0; i < this.menuSizes[1]; ++i) {
					if(i == this.gameStore.stats[1]) {
						this.drawPanel("board", this.charBoardX + 14 + i * this.charWidth, this.charBoardY + 14, this.charWidth, this.charHeight, 0);
					}

					if(i != 2) {
						// The selected character animates between frames 4 and 5 every two ticks,
						// and the others show frame 3. Character 2 uses its own strip: frames 5 to
						// 9 driven by waveCount, which this draw call advances.
						this.drawFrame("char" + (i + 1), this.charBoardX + 14 + i * this.charWidth + 10, this.charBoardY + 14 + 10, i == this.gameStore.stats[1] ? 4 + tickCount / 2 % 2 : 3);
					} else {
						this.drawFrame("char3", this.charBoardX + 14 + i * this.charWidth + 10, this.charBoardY + 14 + 10, i == this.gameStore.stats[1] ? 5 + this.waveCount % 5 : 5);
						++this.waveCount;
					}

					if(i == this.gameStore.stats[1]) {
						this.drawFrame("name", this.charBoardX + 14 + i * this.charWidth + (this.charWidth - this.frameWidth("name")) / 2, this.charBoardY + 14 + this.charHeight + 2, i);
					}
				}

				this.textBoxes[0].paint();
				break;
			case 2:
				this.drawPanel("board", this.storeX, this.storeY, this.storeWidth, this.storeHeight, 1);

				for(int i = 0; i < 3; ++i) {
					int rowY = this.storeY + 20 + i * (this.rowHeight + 1);
					this.drawItemBox("board", this.cardX, rowY, this.cardWidth);
					int label = this.gameStore.hasLongRecord(i) ? i + 7 : i + 10;
					this.drawFrame("wordm", this.cardX + 10 + this.imageWidth("arrow1"), rowY + (this.rowHeight - this.frameHeight("wordm")) / 2, label);
					if(i == this.cursor) {
						this.drawImage("arrow2", this.cardX + 10, rowY + (this.rowHeight - this.imageHeight("arrow1")) / 2);
						this.drawImage("arrow1", this.cardX + 10 + this.imageWidth("arrow1") + this.imageWidth("wordm"), rowY + (this.rowHeight - this.imageHeight("arrow1")) / 2);
					}
				}
				break;
			case 3:
				this.cardPanel.paint();
				break;
			case 4: {
				this.drawPanel("board", this.buildX, this.buildY, this.buildWidth, this.buildHeight, 2);
				this.drawFrame("s_building", (this.getWidth() - this.frameWidth("s_building")) / 2, this.buildY + 14 + 20, this.gameStore.stats[2]);
				int leftArrowX = this.buildX + 14;
				int rightArrowX = this.buildX + this.buildWidth - 14 - this.imageWidth("arrow1");
				int arrowY = this.buildY + 14 + 20 + (this.frameHeight("s_building") - this.imageHeight("arrow1")) / 2;
				this.drawImage("arrow1", leftArrowX, arrowY);
				this.drawImage("arrow2", rightArrowX, arrowY);
				this.textBoxes[0].paint();
				break;
			}
			default:
				break;
		}

		// subStates 1 and 4 show only a left hint; subState 2 shows both a left and a right hint.
		if(this.subState != 0 && this.subState != 3) {
			this.graphics.setColor(0);
			this.graphics.fillRect(0, this.getHeight() - this.bottomBarHeight, this.getWidth(), this.bottomBarHeight);
			if(this.subState == 1 || this.subState == 4) {
				this.drawKeyHints(3, -1);
				return;
			}

			if(this.subState != 0) {
				this.drawKeyHints(3, 2);
			}
		}

	}

	/**
	 * Centres a number pair. The width counts the digits of both numbers plus one separator frame,
	 * so 3 and 12 take 1 + 1 + 2 = 4 frames.
	 */
	public final void drawCenteredNumber(String sprite, int left, int right, int y) {
		int length = ("" + left).length() + 1 + ("" + right).length();
		this.drawNumberPair(sprite, left, right, (this.getWidth() - length * this.frameWidth(sprite)) / 2, y);
	}

	/**
	 * Draws leftNum, a separator frame, then rightNum, each starting one frame width after the
	 * previous part. The separator is frame 11 for "no2" and frame 12 for any other sprite.
	 */
	public final void drawNumberPair(String sprite, int leftNum, int rightNum, int x, int y) {
		int length = ("" + leftNum).length();
		this.drawNumber(sprite, leftNum, x, y, 0, false);
		this.drawFrame(sprite, x + length * this.frameWidth(sprite), y, sprite.equals("no2") ? 11 : 12);
		this.drawNumber(sprite, rightNum, x + (length + 1) * this.frameWidth(sprite), y, 0, false);
	}

	/**
	 * Draws a number from digit frames 0 to 9. With alignment 0, x is the left edge; otherwise x
	 * is the right edge of the digits. A sign frame is added when showSign is set or the value is
	 * negative: frame 11 for negative values, frame 10 otherwise.
	 */
	public final void drawNumber(String spriteName, int value, int x, int y, int alignment, boolean showSign) {
		int remaining = Math.abs(value);
		int length = ("" + remaining).length();
		if(showSign || value < 0) {
			int signX = alignment == 0 ? x : x - (length + 1) * this.frameWidth(spriteName);
			if(value < 0) {
				this.drawFrame(spriteName, signX, y, 11);
			} else {
				this.drawFrame(spriteName, signX, y, 10);
			}
		}

		int endX = alignment == 0 ? x + length * this.frameWidth(spriteName) : x;
		// With a sign and left alignment the digits shift one frame right. Example: -42 at x with
		// frame width w puts the sign at x; remaining 42 has length 2, so endX = x + 2w and
		// digitsEndX = x + 3w, which puts 4 at x + w and 2 at x + 2w.
		int digitsEndX = !showSign && value >= 0 || alignment != 0 ? endX : endX + this.frameWidth(spriteName);

		// digits are drawn from the right
		for(int i = 0; i < length; ++i) {
			int digit = remaining % 10;
			remaining /= 10;
			this.drawFrame(spriteName, digitsEndX - (i + 1) * this.frameWidth(spriteName), y, digit);
		}

	}

	/**
	 * Draws text with a one-pixel outline: the text is drawn in outlineColor at the eight
	 * neighbouring offsets, then once in textColor on top.
	 */
	private final void drawOutlinedText(String text, int x, int y, int outlineColor, int textColor) {
		this.setColor(outlineColor);
		this.drawString(text, x - 1, y - 1);
		this.drawString(text, x + 1, y - 1);
		this.drawString(text, x - 1, y + 1);
		this.drawString(text, x + 1, y + 1);
		this.drawString(text, x - 1, y);
		this.drawString(text, x + 1, y);
		this.drawString(text, x, y - 1);
		this.drawString(text, x, y + 1);
		this.setColor(textColor);
		this.drawString(text, x, y);
	}

	// nine-part frame: 0-2 top row, 3/5 sides, 6-8 bottom row
	public final void drawPanel(String sprite, int x, int y, int width, int height, int style) {
		// The sprite is split into 3 by 3 equal tiles. When the size is not a multiple of the
		// tile, one extra column or row is added and the last edge tiles are pulled back by the
		// gap, so the border ends exactly at the width and height. Example: width 50 with tile 12
		// gives rest 2, gap 10 and 5 columns, and the right edge at x + 48 - 10 = x + 38.
		int tileW = this.imageWidth(sprite) / 3;
		int tileH = this.imageHeight(sprite) / 3;
		int restW = width % tileW;
		int restH = height % tileH;
		int gapW = tileW - restW;
		int gapH = tileH - restH;
		int cols = restW == 0 ? width / tileW : width / tileW + 1;
		int rows = restH == 0 ? height / tileH : height / tileH + 1;
		// Panels smaller than two tiles are laid out as two, which draws the corners only.
		if(cols < 2) {
			cols = 2;
		}

		if(rows < 2) {
			rows = 2;
		}

		// These are the tiles between the corners. The loop places top edges at columns 1 to
		// innerCols - 1 and left edges at rows 1 to innerRows - 1; the last top and left edge
		// tiles are placed after the loop, with the gap shift.
		int innerCols = cols < 3 ? cols - 1 : cols - 2;
		int innerRows = rows < 3 ? rows - 1 : rows - 2;
		// Styles 0 and 2 fill the inside before the border is drawn, so the border tiles cover the
		// fill's 2 px margin; style 1 paints a rounded inner area after the border instead.
		if(style == 0) {
			this.setColor(14206069);
			this.graphics.fillRect(x + tileW - 2, y + tileH - 2, width - 2 * tileW + 4, height - 2 * tileH + 4);
		}

		if(style == 2) {
			this.setColor(14206069);
			this.graphics.fillRect(x + tileW - 2, y + tileH - 2, width - 2 * tileW + 4, height - 2 * tileH + 4);
		}

		for(int i = 0; i < innerCols; ++i) {
			for(int j = 0; j < innerRows; ++j) {
				if(i != 0 && j == 0) {
					this.drawFrame(sprite, x + i * tileW, y, 1);
				} else if(i == 0 && j != 0) {
					this.drawFrame(sprite, x, y + j * tileH, 3);
				}
			}
		}

		if(cols > 3) {
			this.drawFrame(sprite, x + tileW * innerCols - (restW != 0 ? gapW : 0), y, 1);
		} else if(cols == 3) {
			// With exactly three columns the single middle tile is centred.
			this.drawFrame(sprite, x + (width - tileW) / 2, y, 1);
		}

		if(rows > 3) {
			this.drawFrame(sprite, x, y + tileH * innerRows - (restH != 0 ? gapH : 0), 3);
		} else if(rows == 3) {
			this.drawFrame(sprite, x, y + (height - tileH) / 2, 3);
		}

		// The bottom row and the right column are shifted back by the gap in the same way.
		int bottomEdgeY = y + tileH * (rows - 1) - (restH != 0 ? gapH : 0);
		if(cols > 3) {
			for(int i = 1; i < cols - 1; ++i) {
				if(restW == 0) {
					this.drawFrame(sprite, x + i * tileW, bottomEdgeY, 7);
				} else {
					this.drawFrame(sprite, x + i * tileW - (i == cols - 2 ? gapW : 0), bottomEdgeY, 7);
				}
			}
		} else if(cols == 3) {
			this.drawFrame(sprite, x + (width - tileW) / 2, bottomEdgeY, 7);
		}

		int rightEdgeX = x + tileW * (cols - 1) - (restW != 0 ? gapW : 0);
		if(rows > 3) {
			for(int j = 1; j < rows - 1; ++j) {
				if(restH == 0) {
					this.drawFrame(sprite, rightEdgeX, y + j * tileH, 5);
				} else {
					this.drawFrame(sprite, rightEdgeX, y + j * tileH - (j == rows - 2 ? gapH : 0), 5);
				}
			}
		} else if(rows == 3) {
			this.drawFrame(sprite, rightEdgeX, y + (height - tileH) / 2, 5);
		}

		this.drawFrame(sprite, rightEdgeX, bottomEdgeY, 8);
		this.drawFrame(sprite, x, bottomEdgeY, 6);
		this.drawFrame(sprite, rightEdgeX, y, 2);
		this.drawFrame(sprite, x, y, 0);
		if(style == 1) {
			this.setColor(0);
			this.graphics.fillRoundRect(x + tileW - 3, y + tileH - 3, width - 2 * tileW + 6, height - 2 * tileH + 6, 10, 10);
			this.setColor(14206069);
			this.graphics.fillRoundRect(x + tileW + 2, y + tileH + 2, width - 2 * tileW - 4, height - 2 * tileH - 4, 10, 10);
		}

	}

	/**
	 * Draws a box of fixed height, 2.5 tiles: two full tile rows, with the bottom row starting
	 * half a tile up. The width is pieced together as in drawPanel, with the last column pulled
	 * back by the gap.
	 */
	public final void drawItemBox(String sprite, int x, int y, int width) {
		int tileW = this.imageWidth(sprite) / 3;
		int tileH = this.imageHeight(sprite) / 3;
		int rest = width % tileW;
		int gap = tileW - rest;
		int cols = rest == 0 ? width / tileW : width / tileW + 1;

		for(int i = 0; i < cols - 2; ++i) {
			for(int j = 0; j < 2; ++j) {
				if(i == 0 && j == 0) {
					this.drawFrame(sprite, x, y, 0);
				} else if(i != 0 && j == 0) {
					this.drawFrame(sprite, x + i * tileW, y + 0, 1);
				} else if(i == 0 && j != 0) {
					this.drawFrame(sprite, x, y + j * tileH, 3);
				} else if(i != 0 && j != 0) {
					this.drawFrame(sprite, x + i * tileW, y + j * tileH, 4);
				}
			}
		}

		int secondRowY = y + tileH;
		// lastX places the final top tile and middle tile against the right edge column.
		int lastX = x + tileW * (cols - 2) - (rest != 0 ? gap : 0);
		this.drawFrame(sprite, lastX, y + 0, 1);
		this.drawFrame(sprite, lastX, secondRowY, 4);
		int bottomRowY = y + tileH + tileH / 2;

		for(int i = 0; i < cols - 1; ++i) {
			if(rest == 0) {
				this.drawFrame(sprite, x + i * tileW, bottomRowY, i == 0 ? 6 : 7);
			} else {
				this.drawFrame(sprite, x + i * tileW - (i == cols - 2 ? gap : 0), bottomRowY, i == 0 ? 6 : 7);
			}
		}

		int rightEdgeX = x + tileW * (cols - 1) - (rest != 0 ? gap : 0);
		this.drawFrame(sprite, rightEdgeX, y, 2);
		this.drawFrame(sprite, rightEdgeX, secondRowY, 5);
		this.drawFrame(sprite, rightEdgeX, bottomRowY, 8);
	}

	/**
	 * Redraws the soft keys stored in softKeyLeft/Mid/Right, so a mode can set them once and have
	 * them painted on every frame.
	 */
	public final void drawSoftKeys() {
		this.setAllSoftKeys(this.softKeyLeft, this.softKeyMid, this.softKeyRight);
	}

	public final void setSoftKeys(int left, int right) {
		this.setAllSoftKeys(left, -1, right);
	}

	/**
	 * Stores and draws the three soft keys, where -1 leaves a position empty. Each shown key draws
	 * the btn1 background and the given word3 frame.
	 */
	public final void setAllSoftKeys(int left, int middle, int right) {
		this.softKeyLeft = left;
		this.softKeyMid = middle;
		this.softKeyRight = right;
		if(left != -1) {
			this.drawImage("btn1", 0, this.buttonRowY);
			this.drawFrame("word3", 0, this.getHeight() - this.frameHeight("word3"), left);
		}

		if(this.softKeyMid != -1) {
			this.drawImage("btn1", (this.getWidth() - this.imageWidth("btn1")) / 2, this.buttonRowY);
			this.drawFrame("word3", (this.getWidth() - this.imageWidth("btn1")) / 2, this.getHeight() - this.frameHeight("word3"), this.softKeyMid);
		}

		if(right != -1) {
			this.drawImage("btn1", this.getWidth() - this.imageWidth("btn1"), this.buttonRowY);
			this.drawFrame("word3", this.getWidth() - this.frameWidth("word3"), this.getHeight() - this.frameHeight("word3"), right);
		}

	}

	/**
	 * Draws word2 frames as bottom corner hints; -1 skips a side.
	 */
	public final void drawKeyHints(int leftHint, int rightHint) {
		if(leftHint != -1) {
			this.drawFrame("word2", 0, this.getHeight() - this.frameHeight("word2"), leftHint);
		}

		if(rightHint != -1) {
			this.drawFrame("word2", this.getWidth() - this.frameWidth("word2"), this.getHeight() - this.frameHeight("word2"), rightHint);
		}

	}

	/**
	 * Opens the store for the current character. The offer is 15 random cards (25 with home flag
	 * 4), the hand row is the hand itself, both rows go back to their first card, and the
	 * description box is laid out under the rows.
	 */
	public final void showStoreCards() {
		try {
			this.playMode = 4;
			this.cardLists[0] = new Vector();
			int tries = 0;
			int count = this.currentCharState.usedFlags[4] ? 25 : 15;

			while(this.cardLists[0].size() < count) {
				int cardId = CardData.cardIds[this.randRange(0, CardData.cardIds.length - 1)];
				int roll = this.randRange(1, 100);
				++tries;
				// A candidate is kept when randRange(1, 100) is below its player rate; after four
				// rejections in a row the fifth candidate is kept regardless. The same id can be
				// offered more than once.
				if(roll >= CardData.cardRates[cardId - 1][0] && tries < 5) {
					continue;
				}

				tries = 0;
				this.cardLists[0].addElement(new Integer(cardId));
			}

			this.cardLists[1] = this.currentCharState.hand;
			this.cardIndex[1] = 0;
			this.cardIndex[0] = 0;
			this.cardScroll[1] = 0;
			this.cardScroll[0] = 0;
			this.cardOffset[1] = 0;
			this.cardOffset[0] = 0;
			this.textBoxes[0].showArrows = false;
			this.textBoxes[0].layout("", this.storeBoxX, this.storeTextY + this.spacing, this.storeBoxWidth, this.cardInfoHeight, this.textFont);
			this.softKeyLeft = 3;
			this.softKeyMid = -1;
			this.softKeyRight = 2;
			this.showCardData(0, this.cardIndex[0]);
		} catch (Exception e) {
			System.out.println("setStoreCard err:" + e.toString());
		}

	}

	/**
	 * Opens the hand list with the given soft keys. An empty hand shows only a right key and
	 * leaves the list state as it was.
	 */
	public final void showHandCards(int leftKey, int middleKey, int rightKey) {
		try {
			this.playMode = 3;
			if(this.chars[this.currentChar].hand.size() == 0) {
				this.softKeyLeft = -1;
				this.softKeyMid = -1;
				this.softKeyRight = 1;
			} else {
				this.softKeyLeft = leftKey;
				this.softKeyMid = middleKey;
				this.softKeyRight = rightKey;
				this.cardLists[1] = this.currentCharState.hand;
				this.cardIndex[1] = 0;
				this.cardScroll[1] = 0;
				this.cardOffset[1] = 0;
				this.textBoxes[0].layout("", this.cardBoxX, this.cardBoxTextY + this.spacing, this.cardBoxWidth, this.cardInfoHeight, this.textFont);
				this.showCardData(1, this.cardIndex[1]);
			}
		} catch (Exception e) {
			System.out.println("setCardVector err:" + e.toString());
		}

	}

	/**
	 * Makes the card at cardSlot of row sideIndex current: its id goes into selectedCardId, its
	 * name is centred, and its description box gets the price line followed by the card text. An
	 * empty row or a slot out of range sets selectedCardId to 0.
	 */
	public final void showCardData(int sideIndex, int cardSlot) {
		try {
			if(this.cardLists[sideIndex].size() > 0 && cardSlot >= 0 && cardSlot <= this.cardLists[sideIndex].size() - 1) {
				this.selectedCardId = ((Integer)this.cardLists[sideIndex].elementAt(cardSlot)).intValue();
				this.cardNameX = this.centeredX(0, this.getWidth(), this.textWidth(this.storeTexts[(this.selectedCardId - 1) * 2]));
				this.cardPrice = CardData.cardPrices[this.selectedCardId - 1];
				String description = this.fillPlaceholders(this.storeTexts[this.storeTexts.length - 1], new String[]{"" + this.cardPrice}) + this.storeTexts[(this.selectedCardId - 1) * 2 + 1];
				this.textBoxes[0].setText(description);
			} else {
				this.selectedCardId = 0;
			}
		} catch (Exception e) {
			System.out.println("setCardData err:" + e.toString());
		}

	}

	/**
	 * Prepares the home build dialog for freeCells entry homeSlot: building id, type, energy cost,
	 * the positions of image, name and arrows, and the description. pendingAction becomes 2 even
	 * when the slot is out of range.
	 */
	public final void setHomeData(int homeSlot) {
		this.selectedHome = homeSlot;

		try {
			this.currentCharState.pendingAction = 2;
			if(this.currentCharState.freeCells.size() > 0 && homeSlot >= 0 && homeSlot <= this.currentCharState.freeCells.size() - 1) {
				int[] home = (int[])this.currentCharState.freeCells.elementAt(homeSlot);
				System.out.println("HomeData[0] HomeData[1]:" + home[0] + " " + home[1]);
				this.homeBuildingId = home[0];
				// homeTypes is indexed from building id 121, hence id - 121.
				this.homeBuildingType = CardData.homeTypes[this.homeBuildingId - 121];
				this.homeBuildCost = home[1];
				// Home flag 6 lowers the cost by 1; the stored freeCells entry keeps its value.
				if(this.currentCharState.usedFlags[6]) {
					--this.homeBuildCost;
				}

				this.debugHomeText = "hb:" + this.selectedHome + ":" + home[0] + "/" + home[1];
				if(home[1] <= 0 && this.debugText.length() < 3) {
					this.debugText = this.currentChar + " " + this.selectedHome + "  " + home[0] + " " + home[1];
				}

				System.out.println("exp_Point_Cost:" + this.homeBuildCost);
				this.homeTextX = this.centeredX(0, this.getWidth(), this.textWidth(this.homeTexts[(this.homeBuildingType - 1) * 2]));
				this.homeBuildX = this.centeredX(0, this.getWidth(), this.imageWidth("building_" + this.homeBuildingId));
				// Subtracting -1 adds 1, so the building image ends one pixel below homeTextY
				// minus its height, sitting on the name line.
				this.homeBuildY = this.homeTextY - -1 - this.imageHeight("building_" + this.homeBuildingId);
				this.homeArrowX[0] = this.homeBuildX - this.imageWidth("arrow1") - 10;
				this.homeArrowX[1] = this.homeBuildX + this.imageWidth("building_" + this.homeBuildingId) + 10;
				this.homeArrowY = this.homeBuildY + (this.imageHeight("building_" + this.homeBuildingId) - this.imageHeight("arrow1")) / 2;
				// The last entry of homeTexts is the cost template; the type's description follows
				// it.
				String description = this.fillPlaceholders(this.homeTexts[this.homeTexts.length - 1], new String[]{"" + this.homeBuildCost}) + this.homeTexts[(this.homeBuildingType - 1) * 2 + 1];
				this.textBoxes[0].layout(description, this.homeX, this.homeTextY + this.homeSpacing, this.homeWidth, this.homeInfoHeight, this.textFont);
			}
		} catch (Exception e) {
			this.debugText = this.debugText + e.toString();
		}

	}

	/**
	 * Prepares the road build dialog for road 0 to 2. The building id is one of three base ids
	 * plus currentChar, and the layout is centred against building_211, so the arrows stay put
	 * when building widths differ. Cost and bonus come from CardData, with home flag 9
	 * adjustments. For the player it also switches to play mode 8 with input on.
	 */
	public final void setRoadData(int road) {
		try {
			this.selectedRoad = road;
			this.roadBuildingId = (new int[]{193, 202, 211})[road] + this.currentChar;
			this.roadX = (this.getWidth() - this.imageWidth("building_" + this.roadBuildingId)) / 2;
			this.roadY = this.roadBaseY + 14 + this.imageHeight("building_211") - this.imageHeight("building_" + this.roadBuildingId);
			this.roadArrowX[0] = (this.getWidth() - this.imageWidth("building_211")) / 2 - this.imageWidth("arrow1");
			this.roadArrowX[1] = this.roadArrowX[0] + this.imageWidth("arrow1") + this.imageWidth("building_211");
			this.roadArrowY = this.roadBaseY + 14 + (this.imageHeight("building_211") - this.imageHeight("arrow1")) / 2;
			this.roadTextX = 14;
			this.roadTextY = this.roadBaseY + 14 + this.imageHeight("building_211") - 1 + this.fontHeight;
			this.roadNameX = (this.getWidth() - this.textWidth(this.roadNames[road])) / 2;
			this.roadNameY = this.roadBaseY + 14 + this.imageHeight("building_211") - 1;
			this.roadCost = CardData.roadCosts[road];
			this.roadBonus = CardData.roadBonuses[road][0];
			if(this.currentCharState.usedFlags[9]) {
				switch(this.currentCharState.lastChoice) {
					case 0:
						// Integer halving: a cost of 1500 becomes 750 and a cost of 999 becomes
						// 499.
						this.roadCost = this.roadCost * 5 / 10;
						break;
					case 3:
						++this.roadBonus;
						break;
					default:
						break;
				}
			}

			// menuStrings[2] takes three values: the cost, roadValues[road][0] and the bonus.
			this.roadText = this.fillPlaceholders(this.menuStrings[2], new String[]{"" + this.roadCost, "" + CardData.roadValues[road][0], "" + this.roadBonus});
			if(this.playerTurn) {
				this.inputEnabled = true;
				this.softKeyLeft = 3;
				this.softKeyMid = -1;
				this.softKeyRight = 2;
				this.playMode = 8;
			}
		} catch (Exception e) {
			System.out.println("setRoadData err:" + e.toString());
		}

	}

	/**
	 * Releasing any key stops the held-key repeat.
	 */
	protected final void keyReleased(int keyCode) {
		this.keyHeld = false;
	}

	/**
	 * Key entry point on the event thread. Debug combinations are checked first; then an open
	 * message panel takes the key; then the inputEnabled and keyBusy gates apply; finally the key
	 * goes to the handler for the current state.
	 */
	protected final synchronized void keyPressed(int keyCode) {
		try {
			// With the overlay on, key codes 49 to 52 force game over or one of the level-end
			// stages.
			if(this.debugKeyEnabled && this.debugOverlay) {
				switch(keyCode) {
					case 49:
						this.gameOver = true;
						break;
					case 50:
						this.endgameActive = true;
						this.endgameStage = 0;
						break;
					case 51:
						this.endgameActive = true;
						this.endgameStage = 1;
						break;
					case 52:
						this.endgameActive = true;
						this.endgameStage = 2;
						break;
					default:
						break;
				}
			}

			// Key codes 55, 57, 49 and 51 each flip their debug flag on every sixth press. Turning
			// the bonus on gives the player 1000 money and 4 energy, and each toggle of the events
			// flag takes 1000 from each of the other two characters.
			if(this.debugKeyEnabled && keyCode == 55) {
				++debugOverlayPresses;
				if(debugOverlayPresses == 6) {
					debugOverlayPresses = 0;
					this.debugOverlay = !this.debugOverlay;
				}
			}

			if(this.debugKeyEnabled && keyCode == 57) {
				++debugTimingPresses;
				if(debugTimingPresses == 6) {
					debugTimingPresses = 0;
					this.debugTiming = !this.debugTiming;
				}
			}

			if(this.debugKeyEnabled && keyCode == 49) {
				++debugBonusPresses;
				if(debugBonusPresses == 6) {
					debugBonusPresses = 0;
					this.debugBonus = !this.debugBonus;
					if(this.debugBonus) {
						this.chars[this.gameStore.stats[1]].money += 1000;
						this.chars[this.gameStore.stats[1]].energy += 4;
					}
				}
			}

			if(this.debugKeyEnabled && keyCode == 51) {
				++debugEventsPresses;
				if(debugEventsPresses == 6) {
					debugEventsPresses = 0;
					this.debugEvents = !this.debugEvents;

					for(int i = 0; i < 3; ++i) {
						if(i != this.gameStore.stats[1]) {
							this.chars[i].money -= 1000;
						}
					}
				}
			}

			// While a message panel is open it receives every key, even when inputEnabled is off.
			if(this.inCardMode) {
				this.cardPanel.onKey(keyCode);
				return;
			}

			if(!this.inputEnabled) {
				return;
			}

			// keyBusy drops keys that arrive while a previous key is still being handled.
			if(this.keyBusy) {
				return;
			}

			this.keyBusy = true;
			int gameAction = this.getGameAction(keyCode);
			// Direction game actions 1, 2, 5 and 6 are remembered for repeat, unless keyLock is
			// set or the key is the select or back key; run replays heldKey while keyHeld stays
			// true.
			if(!this.keyLock && Math.abs(keyCode) != this.keyBack && Math.abs(keyCode) != this.keySelect && (gameAction == 1 || gameAction == 2 || gameAction == 5 || gameAction == 6)) {
				this.heldKey = keyCode;
				this.keyHeld = true;
				this.keyHeldTick = tickCount;
			}

			switch(state) {
				case 0:
					this.handleTitleKey(keyCode);
					break;
				case 2:
					this.handleMenuKey(keyCode);
					break;
				case 3:
					this.handlePlayKey(keyCode);
					break;
				case 4:
					this.handleAboutKey(keyCode);
					break;
				default:
					break;
			}

			this.keyBusy = false;
		} catch (Exception e) {
		}

	}

	/**
	 * Title keys count only on a freshly created store: game actions 2 and 5 flip stats[0] and
	 * store it, and game action 8 moves on to the splash.
	 */
	protected final void handleTitleKey(int keyCode) {
		if(!this.gameStore.freshlyCreated) {
			return;
		}

		switch(this.getGameAction(keyCode)) {
			case 2:
			case 5:
				this.gameStore.stats[0]++;
				this.gameStore.stats[0] %= 2;
				this.gameStore.setStat(0, this.gameStore.stats[0]);
				return;
			case 8:
				this.setState(1);
				break;
			default:
				break;
		}
	}

	/**
	 * Every handled key returns to the menu.
	 */
	protected final void handleAboutKey(int keyCode) {
		if(Math.abs(keyCode) == this.keySelect) {
			this.setState(2);
			return;
		}

		if(Math.abs(keyCode) == this.keyBack) {
			this.setState(2);
			return;
		}

		switch(this.getGameAction(keyCode)) {
			case 1:
			case 2:
			case 5:
			case 6:
				this.setState(2);
				return;
			case 8:
				this.setState(2);
				break;
			default:
				break;
		}
	}

	/**
	 * Routes a play key by playMode, except at level-end stage 2, which sends every key to the
	 * building style choice. After handling, the event thread sleeps for one frame.
	 */
	protected final void handlePlayKey(int keyCode) {
		if(this.endgameStage == 2) {
			System.out.println("lv_state == 2");
			this.handleHomePickKey(keyCode);
			return;
		}

		switch(this.playMode) {
			case 0: {
				// In mode 0, select opens the status board and back returns to the menu with the
				// resume entry selected. Other keys act only while the current character waits for
				// its choice (pendingAction 1).
				if(Math.abs(keyCode) == this.keySelect) {
					this.playMode = 5;
					return;
				}

				if(Math.abs(keyCode) == this.keyBack) {
					this.cursor = 0;
					this.menuSelection = 6;
					this.subState = 0;
					this.setState(2);
					return;
				}

				int gameAction = this.getGameAction(keyCode);
				if(this.currentCharState.pendingAction == 1) {
					switch(gameAction) {
						case 1:
						case 6:
							if(this.currentCharState.pendingAction == 1 && this.currentCharState.usedFlags[7] && this.selectedSlot == 0) {
								// Flips diceChoice between 0 and 1, where 0 means one die.
								this.diceChoice = this.wrapIndex(this.diceChoice, 1, 2);
								this.diceCount = this.diceChoice == 0 ? 1 : 2;
							}
							break;
						case 2:
							// The five action slots wrap around at both ends.
							this.selectedSlot = this.wrapIndex(this.selectedSlot, -1, 5);
							break;
						case 5:
							this.selectedSlot = this.wrapIndex(this.selectedSlot, 1, 5);
							break;
						case 8:
							switch(this.selectedSlot) {
								case 0:
									// actionCounter above 0 makes the tick loop start the dice
									// animation.
									++this.actionCounter;
									this.currentCharState.pendingAction = 4;
									break;
								case 1:
									// A set slot card 3 blocks playing cards and building, with
									// message 0/8.
									if(this.currentCharState.slotCards[3] != 0) {
										this.showMessage(0, 8);
										return;
									}

									if(this.currentCharState.hand.size() == 0) {
										this.showMessage(1, 3);
										break;
									}

									this.showHandCards(4, 6, 2);
									break;
								case 2:
									if(this.currentCharState.slotCards[3] != 0) {
										this.showMessage(0, 8);
										return;
									}

									if(this.currentCharState.freeCells.size() > 0) {
										this.selectedHome = 0;
										this.softKeyRight = 2;
										this.softKeyMid = -1;
										this.softKeyLeft = 3;
										this.setHomeData(0);
										this.playMode = 7;
										break;
									}

									this.showMessage(0, 7);
									break;
								case 3:
									this.playMode = 6;
									break;
								case 4:
									this.softKeyLeft = 0;
									this.softKeyMid = -1;
									this.softKeyRight = 2;
									// The save list reuses the cursor field shared with the other
									// lists.
									this.playMode = 10;
									break;
								default:
									break;
							}
							break;
						default:
							break;
					}
				}
				break;
			}
			case 1:
				this.handleMapSelectKey(keyCode);
				break;
			case 2:
				this.handlePlayerPickKey(keyCode);
				break;
			case 3:
				this.handleCardListKey(keyCode);
				break;
			case 4:
				this.handleStoreKey(keyCode);
				break;
			case 5:
				this.playMode = 0;
				break;
			case 6:
				this.handleMapScrollKey(keyCode);
				break;
			case 7:
				this.handleHomeBuildKey(keyCode);
				break;
			case 8:
				this.handleRoadKey(keyCode);
				break;
			case 10:
				this.handleSaveKey(keyCode);
				break;
			default:
				break;
		}

		try {
			Thread.sleep(frameMillis);
		} catch (Exception e) {
		}
	}

	/**
	 * Road build dialog keys. Select marks the pending cell -65, starts buildTimer, counts the
	 * road type in slots, pays roadCost and adds roadBonus to energy; with flag 9 and style 1 it
	 * also draws one card. The tick loop then finishes the build and ends the turn. Back ends the
	 * turn without building.
	 */
	protected final void handleRoadKey(int keyCode) {
		if(Math.abs(keyCode) == this.keySelect) {
			this.inputEnabled = false;
			this.mapView.layers[1][this.mapView.pendingBuild.row][this.mapView.pendingBuild.col] = -65;
			++this.buildTimer;
			this.currentCharState.slots[this.selectedRoad]++;
			this.chargeCurrent(this.roadCost);
			this.currentCharState.energy += this.roadBonus;
			if(this.currentCharState.lastChoice == 1 && this.currentCharState.usedFlags[9]) {
				this.giveCards(1, this.currentChar);
			}

			this.playMode = 0;
			return;
		}

		if(Math.abs(keyCode) == this.keyBack) {
			this.playMode = 0;
			this.queueTurnEnd();
			return;
		}

		switch(this.getGameAction(keyCode)) {
			case 2:
				this.selectedRoad = this.wrapIndex(this.selectedRoad, -1, 3);
				break;
			case 5:
				this.selectedRoad = this.wrapIndex(this.selectedRoad, 1, 3);
				break;
			default:
				break;
		}

		// Recomputed after every key that does not return earlier, so cost and layout follow the
		// selection.
		this.setRoadData(this.selectedRoad);
	}

	/**
	 * Store keys. Select on the offer row buys the highlighted card; on the hand row it removes
	 * the highlighted card from the hand without payment. Back closes the store and ends the turn.
	 * Game actions 1 and 6 switch rows, 2 and 5 move the highlight, and key codes 51 and 57 scroll
	 * the description.
	 */
	protected final void handleStoreKey(int keyCode) {
		try {
			if(Math.abs(keyCode) == this.keySelect) {
				if(this.storeSide == 0) {
					// cardLists[1] is the hand, so this compares the hand size with maxHand.
					if(this.cardLists[1].size() >= this.currentCharState.maxHand) {
						this.showMessage(1, 0);
						return;
					}

					if(this.cardLists[0].size() <= 0) {
						return;
					}

					// Money must be greater than the price; with equal money message 1/4 appears.
					if(this.currentCharState.money > this.cardPrice) {
						this.cardLists[0].removeElementAt(this.cardIndex[0]);
						if(this.cardLists[0].size() == 0) {
							this.softKeyLeft = -1;
							this.softKeyMid = -1;
							this.softKeyRight = 2;
						}

						this.currentCharState.addCard(this.selectedCardId);
						this.chargeCurrent(this.cardPrice);
						// After a removal the highlight steps back one card, and a scrolled window
						// moves one card left, which keeps cardIndex = cardScroll + cardOffset.
						// Example: scroll 3, offset 2, index 5 become scroll 2, offset 2, index 4.
						if(this.cardIndex[0] > 0) {
							--this.cardIndex[0];
						}

						if(this.cardScroll[0] > 0) {
							--this.cardScroll[0];
						} else if(this.cardOffset[0] > 0) {
							--this.cardOffset[0];
						}

						this.showCardData(0, this.cardIndex[0]);
						return;
					}

					this.showMessage(1, 4);
					return;
				}

				if(this.cardLists[1].size() != 0) {
					this.cardLists[1].removeElementAt(this.cardIndex[1]);
					if(this.cardIndex[1] > 0) {
						--this.cardIndex[1];
					}

					if(this.cardScroll[1] > 0) {
						--this.cardScroll[1];
					} else if(this.cardOffset[1] > 0) {
						--this.cardOffset[1];
					}

					if(this.cardLists[1].size() != 0) {
						this.showCardData(1, this.cardIndex[1]);
						return;
					}

					this.softKeyLeft = -1;
					this.softKeyMid = -1;
					this.softKeyRight = 2;
				}

				return;
			}

			if(Math.abs(keyCode) == this.keyBack) {
				this.playMode = 0;
				this.textBoxes[0].showArrows = true;
				this.queueTurnEnd();
				return;
			}

			if(keyCode == 51) {
				this.textBoxes[0].scrollUp();
			}

			if(keyCode == 57) {
				this.textBoxes[0].scrollDown();
			}

			switch(this.getGameAction(keyCode)) {
				case 1:
				case 6:
					// Switching rows restores that row's own highlight; an empty row clears the
					// left key.
					++this.storeSide;
					this.storeSide %= 2;
					if(this.storeSide == 0) {
						this.softKeyLeft = 3;
					} else {
						this.softKeyLeft = 4;
					}

					this.showCardData(this.storeSide, this.cardIndex[this.storeSide]);
					if(this.cardLists[this.storeSide].size() == 0) {
						this.softKeyLeft = -1;
						this.softKeyMid = -1;
						this.softKeyRight = 2;
					}
					break;
				case 2:
					if(this.cardLists[this.storeSide].size() == 0) {
						return;
					}

					if(this.cardIndex[this.storeSide] == 0) {
						return;
					}

					// Moving left keeps the highlight at window position 2 while the window can
					// still scroll; only near the start of the list does the highlight itself
					// move.
					if(this.cardOffset[this.storeSide] > 2) {
						--this.cardOffset[this.storeSide];
						--this.cardIndex[this.storeSide];
					} else if(this.cardScroll[this.storeSide] > 0) {
						--this.cardScroll[this.storeSide];
						--this.cardIndex[this.storeSide];
					} else {
						--this.cardOffset[this.storeSide];
						--this.cardIndex[this.storeSide];
					}
					break;
				case 5:
					if(this.cardLists[this.storeSide].size() == 0) {
						return;
					}

					if(this.cardIndex[this.storeSide] == this.cardLists[this.storeSide].size() - 1) {
						return;
					}

					// Moving right moves the highlight up to position 2, then scrolls the window,
					// and once the window shows the last five cards moves the highlight again.
					// With 8 cards, indexes 3 to 5 scroll the window to 3, and indexes 6 and 7
					// move the highlight to positions 3 and 4. With fewer than five cards the
					// window never scrolls.
					if(this.cardOffset[this.storeSide] < 2) {
						++this.cardOffset[this.storeSide];
						++this.cardIndex[this.storeSide];
					} else if(this.cardScroll[this.storeSide] >= this.cardLists[this.storeSide].size() - 5) {
						++this.cardOffset[this.storeSide];
						++this.cardIndex[this.storeSide];
					} else {
						++this.cardScroll[this.storeSide];
						++this.cardIndex[this.storeSide];
					}
					break;
				default:
					break;
			}

			// Refreshes the selected card after any key that did not return, which also picks up
			// the new row after a switch.
			this.showCardData(this.storeSide, this.cardIndex[this.storeSide]);
		} catch (Exception e) {
		}
	}

	/**
	 * Save slot keys: select or game action 8 writes the game into slot cursor and closes the
	 * list, and back closes it without saving.
	 */
	protected final void handleSaveKey(int keyCode) {
		if(Math.abs(keyCode) == this.keySelect) {
			this.saveGame();
			this.playMode = 0;
			return;
		}

		if(Math.abs(keyCode) == this.keyBack) {
			this.playMode = 0;
			return;
		}

		switch(this.getGameAction(keyCode)) {
			case 1:
				this.cursor = this.wrapIndex(this.cursor, -1, 3);
				return;
			case 6:
				this.cursor = this.wrapIndex(this.cursor, 1, 3);
				return;
			case 8:
				this.saveGame();
				this.playMode = 0;
				break;
			default:
				break;
		}
	}

	/**
	 * Free map scroll. Each direction moves the view by one tile and clamps it to the map edges;
	 * in debug timing mode the same keys change frameMillis by 5 or 50 ms instead. Game action 8
	 * restores the saved view and returns to the action bar.
	 */
	protected final void handleMapScrollKey(int keyCode) {
		switch(this.getGameAction(keyCode)) {
			case 1:
				if(this.debugTiming) {
					frameMillis -= 5L;
					return;
				}

				this.mapView.screenY += this.mapView.tileH;
				// screenY may not exceed topBarHeight, so the top of the map never moves down past
				// the status bar.
				if(this.mapView.screenY > this.topBarHeight) {
					this.mapView.screenY = this.topBarHeight;
					return;
				}
				break;
			case 2:
				if(this.debugTiming) {
					frameMillis -= 50L;
					return;
				}

				this.mapView.screenX += this.mapView.tileW;
				if(this.mapView.screenX > (this.mapView.mapHeight - 1) * this.mapView.tileW) {
					this.mapView.screenX = (this.mapView.mapHeight - 1) * this.mapView.tileW;
					return;
				}
				break;
			case 5:
				if(this.debugTiming) {
					frameMillis += 50L;
					return;
				}

				this.mapView.screenX -= this.mapView.tileW;
				if(this.mapView.screenX + (this.mapView.mapWidth + 1) * this.mapView.tileW < this.getWidth()) {
					this.mapView.screenX = this.getWidth() - (this.mapView.mapWidth + 1) * this.mapView.tileW;
					return;
				}
				break;
			case 6:
				if(this.debugTiming) {
					frameMillis += 5L;
					return;
				}

				this.mapView.screenY -= this.mapView.tileH;
				// This lower bound keeps the bottom of the map at or below bottomBarY.
				if(this.mapView.screenY < this.bottomBarY - this.mapView.mapPixelHeight) {
					this.mapView.screenY = this.bottomBarY - this.mapView.mapPixelHeight;
					return;
				}
				break;
			case 8:
				this.selectedSlot = 0;
				this.playMode = 0;
				this.mapView.screenX = this.mapView.savedX;
				this.mapView.screenY = this.mapView.savedY;
				break;
			default:
				break;
		}
	}

	/**
	 * Building style choice after a level. Game actions 2 and 5 cycle stats[2] over four styles
	 * and show that style's text, and 1 and 6 scroll the text. Select stores the style as the
	 * player's and starts the next level, whose number advanceLevel has already raised.
	 */
	protected final void handleHomePickKey(int keyCode) {
		System.out.println("keyPressedSelectHome:" + keyCode);
		if(Math.abs(keyCode) == this.keySelect) {
			this.gameStore.setStat(2, this.gameStore.stats[2]);
			this.chars[this.gameStore.stats[1]].lastChoice = this.gameStore.stats[2];
			this.endgameActive = false;
			this.endgameStage = 0;
			this.initLevel();
			return;
		}

		switch(this.getGameAction(keyCode)) {
			case 1:
				this.textBoxes[0].scrollUp();
				return;
			case 2:
				this.gameStore.stats[2] = this.wrapIndex(this.gameStore.stats[2], -1, 4);
				this.textBoxes[0].setText(this.menuStrings[76 + this.gameStore.stats[2]]);
				return;
			case 5:
				this.gameStore.stats[2] = this.wrapIndex(this.gameStore.stats[2], 1, 4);
				this.textBoxes[0].setText(this.menuStrings[76 + this.gameStore.stats[2]]);
				return;
			case 6:
				this.textBoxes[0].scrollDown();
				break;
			default:
				break;
		}
	}

	/**
	 * Target player choice. Select records the cursor as targetChar and applies the card, while
	 * game actions 1 and 6 move the cursor around the three characters. A target in phase 2 or
	 * higher gets message 0/4 instead.
	 */
	protected final void handlePlayerPickKey(int keyCode) {
		if(Math.abs(keyCode) == this.keySelect) {
			this.inputEnabled = false;
			this.targetChar = this.cursor;
			this.playMode = 0;
			if(this.chars[this.targetChar].phase >= 2) {
				this.showMessage(0, 4);
				return;
			}

			switch(this.selectedCardId) {
				// Card 15 takes a random card from the target's hand. The player then sees message
				// 6/9 with the card's name, while the computer goes straight to the roll. An empty
				// target hand gives the player message 6/23 and the computer a roll.
				case 15:
					if(this.chars[this.targetChar].hand.size() > 0) {
						Vector targetHand = this.chars[this.targetChar].hand;
						int pick = this.randRange(0, targetHand.size() - 1);
						this.selectedCardId = ((Integer)targetHand.elementAt(pick)).intValue();
						targetHand.removeElementAt(pick);
						this.currentCharState.addCard(this.selectedCardId);
						if(this.currentChar == this.gameStore.stats[1]) {
							this.showMessage(6, 9);
							break;
						}
						++this.actionCounter;
						break;
					}

					if(this.currentChar == this.gameStore.stats[1]) {
						this.showMessage(6, 23);
						break;
					}
					++this.actionCounter;
					break;
				case 20:
					this.chars[this.targetChar].playCard(3, 10, 3);
					this.showMessage(6, 14);
					break;
				case 21:
					this.showMessage(6, 15);
					break;
				case 24:
					this.showMessage(6, 18);
					break;
				case 25:
					// Card 25 played on oneself ends the current move where the piece stands.
					if(this.cursor == this.currentChar) {
						this.mapView.stepsLeft = 0;
						this.mapView.arrived = true;
						this.currentCharState.pendingAction = 7;
						break;
					}

					this.chars[this.targetChar].playCard(1, 3, 1);
					this.showMessage(6, 19);
					break;
				default:
					break;
			}
		}

		// This also runs after select, once the card is applied; the cursor wraps from 0 to 2 and
		// from 2 to 0.
		switch(this.getGameAction(keyCode)) {
			case 1:
				--this.cursor;
				if(this.cursor < 0) {
					this.cursor = 2;
					return;
				}
				break;
			case 6:
				++this.cursor;
				if(this.cursor >= 3) {
					this.cursor = 0;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Map tile choice for cards 14, 17 and 18. Select checks the tile; if it qualifies, the card
	 * is applied, selection ends and the roll starts, and otherwise a message explains the
	 * refusal. Direction keys move the cursor one cell when the new cell is on screen.
	 */
	protected final void handleMapSelectKey(int keyCode) {
		if(Math.abs(keyCode) == this.keySelect) {
			switch(this.selectedCardId) {
				case 14:
					System.out.println("------------keyPressedSelectMap:" + this.selectedMapX + " " + this.selectedMapY);
					// Card 14 needs an empty building layer and a ground value of at most 20, and
					// writes 91 into layer 1.
					if(this.mapView.layers[1][this.selectedMapX][this.selectedMapY] == 0 && this.mapView.layers[0][this.selectedMapX][this.selectedMapY] <= 20) {
						this.mapView.layers[1][this.selectedMapX][this.selectedMapY] = 91;
						this.selectingMapTile = false;
						this.playMode = 0;
						++this.actionCounter;
						this.inputEnabled = false;
						return;
					}

					this.showMessage(6, 24);
					return;
				case 17: {
					Cursor tile;
					// Card 17 raises one of the current character's own buildings with floor 1 or
					// 2 by one floor; card 18 lowers any building with a floor of at least 1.
					if((tile = this.mapView.readBuildingData(this.selectedMapX, this.selectedMapY)).owner == this.currentChar && tile.floor >= 1 && tile.floor < 3) {
						this.mapView.changeBuildTile(this.selectedMapX, this.selectedMapY, 1, 1);
						this.selectingMapTile = false;
						this.playMode = 0;
						++this.actionCounter;
						this.inputEnabled = false;
						return;
					}

					this.showMessage(6, 26);
					return;
				}
				case 18: {
					Cursor tile;
					if((tile = this.mapView.readBuildingData(this.selectedMapX, this.selectedMapY)).floor >= 1) {
						this.mapView.changeBuildTile(this.selectedMapX, this.selectedMapY, -1, 1);
						this.selectingMapTile = false;
						this.playMode = 0;
						++this.actionCounter;
						this.inputEnabled = false;
						return;
					}

					this.showMessage(6, 24);
					break;
				}
				default:
					break;
			}
			return;
		}

		// Back also raises actionCounter, so the card stays spent and the turn goes on to the
		// roll.
		if(Math.abs(keyCode) == this.keyBack) {
			this.selectingMapTile = false;
			this.playMode = 0;
			++this.actionCounter;
		}

		switch(this.getGameAction(keyCode)) {
			case 1:
				if(!this.mapView.isOffScreen(this.selectedMapX - 1, this.selectedMapY)) {
					--this.selectedMapX;
				}
				break;
			case 2:
				if(!this.mapView.isOffScreen(this.selectedMapX, this.selectedMapY - 1)) {
					--this.selectedMapY;
				}
				break;
			case 5:
				if(!this.mapView.isOffScreen(this.selectedMapX, this.selectedMapY + 1)) {
					++this.selectedMapY;
				}
				break;
			case 6:
				if(!this.mapView.isOffScreen(this.selectedMapX + 1, this.selectedMapY)) {
					++this.selectedMapX;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Home build dialog keys. Select builds the shown home if energy covers its cost; back returns
	 * to choice state 1; game actions 2 and 5 cycle through freeCells and 1 and 6 scroll the
	 * description. The dialog is refreshed after each key that does not return earlier.
	 */
	protected final void handleHomeBuildKey(int keyCode) {
		System.out.println("keyPressedHomeBuild");
		if(Math.abs(keyCode) == this.keySelect) {
			try {
				if(this.currentCharState.energy >= this.homeBuildCost) {
					this.inputEnabled = false;
					// The cell is the character's start cell plus the offset for this building and
					// style: offset entry 3 is added to the first map index and entry 2 to the
					// second.
					this.homeBuildTileX = this.mapView.unitStart[this.currentChar][0] + CardData.homeOffsets[this.homeBuildingId - 121][this.currentCharState.lastChoice][3];
					this.homeBuildTileY = this.mapView.unitStart[this.currentChar][1] + CardData.homeOffsets[this.homeBuildingId - 121][this.currentCharState.lastChoice][2];
					// Layer 1 receives the building id and layer 3 the style, both as bytes.
					this.mapView.layers[1][this.homeBuildTileX][this.homeBuildTileY] = (byte)this.homeBuildingId;
					this.mapView.layers[3][this.homeBuildTileX][this.homeBuildTileY] = (byte)this.currentCharState.lastChoice;
					this.currentCharState.energy -= this.homeBuildCost;
					// Looks up which of the ten layout entries this building is and sets
					// usedFlags[entry - 1]; these are the home flags tested elsewhere. Entry 3
					// raises maxHand to 20, and entry 9 costs each other character 2 energy.
					int layoutIndex = 1;

					// mark which home building of the layout has been built
					while(layoutIndex < 11) {
						if(CardData.homeLayouts[this.currentCharState.lastChoice][layoutIndex][0] != this.homeBuildingId) {
							++layoutIndex;
							continue;
						}

						this.currentCharState.usedFlags[layoutIndex - 1] = true;
						if(layoutIndex == 3) {
							this.currentCharState.maxHand = 20;
						}

						if(layoutIndex == 9) {
							for(int i = 0; i < 3; ++i) {
								// seat is compared with currentChar to skip the builder.
								if(this.chars[i].seat != this.currentChar) {
									this.chars[i].reduceEnergy(2);
								}
							}
						}
						break;
					}

					// The built home leaves freeCells, and a 2 s timed action with mode 2 starts
					// the roll afterwards.
					this.currentCharState.freeCells.removeElementAt(this.selectedHome);
					this.selectedSlot = 0;
					this.playMode = 0;
					this.mapView.startTimedAction(this.homeBuildTileX, this.homeBuildTileY, 2000, 2);
					return;
				}

				this.showMessage(2, 3);
			} catch (Exception e) {
				System.out.println("keyPressedHomeBuild err:" + e.toString());
			}

			return;
		}

		if(Math.abs(keyCode) == this.keyBack) {
			this.currentCharState.pendingAction = 1;
			this.playMode = 0;
			return;
		}

		switch(this.getGameAction(keyCode)) {
			case 1:
				this.textBoxes[0].scrollUp();
				break;
			case 2:
				this.selectedHome = this.wrapIndex(this.selectedHome, -1, this.currentCharState.freeCells.size());
				break;
			case 5:
				this.selectedHome = this.wrapIndex(this.selectedHome, 1, this.currentCharState.freeCells.size());
				break;
			case 6:
				this.textBoxes[0].scrollDown();
				break;
			default:
				break;
		}

		this.setHomeData(this.selectedHome);
	}

	/**
	 * Hand list keys. With an empty hand any key closes the list. Select removes the highlighted
	 * card from the hand, and game action 8 plays it through activateCard unless it is card 28.
	 * Game actions 2 and 5 move the highlight by the same window rules as the store, and 1 and 6
	 * scroll the text.
	 */
	protected final void handleCardListKey(int keyCode) {
		if(this.currentCharState.hand.size() == 0) {
			this.playMode = 0;
			this.cursor = 0;
			return;
		}

		if(Math.abs(keyCode) == this.keySelect) {
			this.cursor = 0;
			if(this.cardLists[1].size() != 0) {
				this.cardLists[1].removeElementAt(this.cardIndex[1]);
				if(this.cardIndex[1] > 0) {
					--this.cardIndex[1];
				}

				if(this.cardScroll[1] > 0) {
					--this.cardScroll[1];
				} else if(this.cardOffset[1] > 0) {
					--this.cardOffset[1];
				}

				if(this.cardLists[1].size() != 0) {
					this.showCardData(1, this.cardIndex[1]);
					return;
				}

				// Once the last card is gone, the index becomes -1 and only the middle soft key
				// remains.
				this.cardIndex[1] = -1;
				this.softKeyRight = -1;
				this.softKeyLeft = -1;
				this.softKeyMid = 2;
			}
			return;
		}

		if(Math.abs(keyCode) == this.keyBack) {
			this.playMode = 0;
			this.cursor = 0;
			return;
		}

		try {
			switch(this.getGameAction(keyCode)) {
				case 1:
					this.textBoxes[0].scrollUp();
					return;
				case 2:
					if(this.cardIndex[1] == 0) {
						break;
					}

					if(this.cardOffset[1] > 2) {
						--this.cardOffset[1];
						--this.cardIndex[1];
					} else if(this.cardScroll[1] <= 0) {
						--this.cardOffset[1];
						--this.cardIndex[1];
					} else {
						--this.cardScroll[1];
						--this.cardIndex[1];
					}

					this.showCardData(1, this.cardIndex[1]);
					return;
				case 5:
					if(this.cardIndex[1] == this.cardLists[1].size() - 1) {
						return;
					}

					if(this.cardOffset[1] < 2) {
						++this.cardOffset[1];
						++this.cardIndex[1];
					} else if(this.cardScroll[1] >= this.cardLists[1].size() - 5) {
						++this.cardOffset[1];
						++this.cardIndex[1];
					} else {
						++this.cardScroll[1];
						++this.cardIndex[1];
					}

					this.showCardData(1, this.cardIndex[1]);
					return;
				case 6:
					this.textBoxes[0].scrollDown();
					return;
				case 8:
					if(this.selectedCardId == 28) {
						this.showMessage(6, 25);
						return;
					}

					// The view returns to the piece before the card acts.
					this.mapView.screenX = this.mapView.savedX;
					this.mapView.screenY = this.mapView.savedY;
					this.activateCard();
					return;
				default:
					return;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Menu keys by subState. subState 0 moves through menuOrder and opens the chosen entry.
	 * subStates 1 and 4 cycle the character and the building style, with select moving on.
	 * subState 2 picks a save slot to load. subState 3 scrolls the help text until game action 8
	 * closes it.
	 */
	protected final void handleMenuKey(int keyCode) {
		try {
			switch(this.subState) {
				case 0:
					switch(this.getGameAction(keyCode)) {
						case 2:
							this.cursor = this.wrapIndex(this.cursor, -1, this.menuSizes[this.subState]);
							this.menuSelection = menuOrder[this.cursor];
							return;
						case 5:
							this.cursor = this.wrapIndex(this.cursor, 1, this.menuSizes[this.subState]);
							this.menuSelection = menuOrder[this.cursor];
							return;
						case 8:
							this.menuSelection = menuOrder[this.cursor];
							switch(this.menuSelection) {
								case 0:
									this.stopSound();
									// Entry 0 stops the menu music and opens the character pick,
									// showing the text of the currently chosen character.
									this.textBoxes[0].layout(this.menuStrings[2 + this.gameStore.stats[1]], this.charBoardX, this.charTextY, this.charBoardWidth, this.infoHeight, this.textFont);
									this.subState = 1;
									this.cursor = 0;
									return;
								case 1:
									this.stopSound();
									this.subState = 2;
									this.cursor = 0;
									return;
								case 2:
									// Flips stats[0] between 0 and 1 and stores it; 0 stops the
									// music and 1 starts track 5.
									this.gameStore.stats[0] = this.wrapIndex(this.gameStore.stats[0], -1, 2);
									this.gameStore.setStat(0, this.gameStore.stats[0]);
									if(this.gameStore.stats[0] == 0) {
										this.stopSound();
										return;
									}

									this.playSound(5, -1);
									return;
								case 3:
									this.subState = 3;
									this.cardPanel.layout(this.menuStrings[1], this.storeX, this.storeY, this.storeWidth, this.storeHeight, this.textFont);
									return;
								// Closes the store before ending the application.
								case 4:
									this.gameStore.close();
									this.midlet.destroyApp(true);
									return;
								case 5:
									this.setState(4);
									return;
								// Resumes the game held in the fields, with the player's style
								// track.
								case 6:
									this.stopSound();
									this.playSound(1 + this.chars[this.gameStore.stats[1]].lastChoice, -1);
									this.setState(3);
									return;
								default:
									return;
							}
						default:
							return;
					}
				case 1:
				case 4: {
					// Select on the character pick stores the character and moves to the style
					// pick. Select on the style pick stores the style, sets the player's
					// lastChoice and starts level 1, with the resume entry added to the menu.
					if(Math.abs(keyCode) == this.keySelect) {
						if(this.subState == 1) {
							this.gameStore.setStat(1, this.gameStore.stats[1]);
							this.cursor = 0;
							this.textBoxes[0].layout(this.menuStrings[5 + this.gameStore.stats[2]], this.buildX, this.buildTextY, this.buildWidth, this.buildInfoHeight, this.textFont);
							this.waveCount = 0;
							this.subState = 4;
							return;
						}

						this.waveCount = 0;
						this.gameStore.setStat(2, this.gameStore.stats[2]);
						this.chars[this.gameStore.stats[1]].lastChoice = this.gameStore.stats[2];
						menuOrder = new int[]{6, 0, 1, 2, 3, 5, 4};
						this.menuSizes[0] = menuOrder.length;
						this.startNewGame();
						return;
					}

					// One handler serves both pickers: subState 1 edits stats[1] with texts from
					// menuStrings[2], and subState 4 edits stats[2] with texts from
					// menuStrings[5].
					int statIndex = this.subState == 1 ? 1 : 2;
					int textBase = this.subState == 1 ? 2 : 5;
					switch(this.getGameAction(keyCode)) {
						case 1:
							this.textBoxes[0].scrollUp();
							return;
						case 2:
							this.gameStore.stats[statIndex] = this.wrapIndex(this.gameStore.stats[statIndex], -1, this.menuSizes[this.subState]);
							this.textBoxes[0].setText(this.menuStrings[textBase + this.gameStore.stats[statIndex]]);
							// Restarts the third character's animation whenever the chosen
							// character is 2.
							if(this.gameStore.stats[1] == 2) {
								this.waveCount = 0;
							}
							return;
						case 5:
							this.gameStore.stats[statIndex] = this.wrapIndex(this.gameStore.stats[statIndex], 1, this.menuSizes[this.subState]);
							this.textBoxes[0].setText(this.menuStrings[textBase + this.gameStore.stats[statIndex]]);
							if(this.gameStore.stats[1] == 2) {
								this.waveCount = 0;
							}
							return;
						case 6:
							this.textBoxes[0].scrollDown();
							return;
						default:
							return;
					}
				}
				case 2: {
					if(Math.abs(keyCode) == this.keySelect) {
						// An empty slot shows message -1 (menuStrings[0]) instead of loading.
						if(!this.gameStore.hasLongRecord(this.cursor)) {
							this.showMessage(-1, 0);
							return;
						}

						this.loadGame();
						return;
					}

					if(Math.abs(keyCode) == this.keyBack) {
						this.cursor = 0;
						this.menuSelection = 0;
						this.subState = 0;
						break;
					}

					switch(this.getGameAction(keyCode)) {
						case 1:
							this.cursor = this.wrapIndex(this.cursor, -1, this.menuSizes[this.subState]);
							return;
						case 6:
							this.cursor = this.wrapIndex(this.cursor, 1, this.menuSizes[this.subState]);
							return;
						default:
							return;
					}
				}
				case 3:
					switch(this.getGameAction(keyCode)) {
						case 1:
							this.cardPanel.scrollUp();
							return;
						case 6:
							this.cardPanel.scrollDown();
							return;
						case 8:
							this.cursor = 0;
							this.menuSelection = 0;
							this.subState = 0;
							return;
						default:
							return;
					}
				default:
					return;
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Moves value by delta within 0 to size - 1, wrapping around. Adding size first keeps the sum
	 * non-negative for any delta down to -size. Example: 0 with -1 in 5 gives (0 + 4) % 5 = 4, and
	 * 4 with +1 gives 0.
	 */
	public final int wrapIndex(int value, int delta, int size) {
		return (value + (size + delta)) % size;
	}

	/**
	 * Serializes the game into slot cursor with DataOutputStream, in this order: level, day,
	 * player index, turn position and order, the start and current cells of the three units, view
	 * and cursor positions, the bytes of map layers 0, 1 and 3, then one block per character.
	 * loadGame reads the same fields in the same order, so any change here has to be mirrored
	 * there. Input is off during the write and comes back on only when it succeeds.
	 */
	public final void saveGame() {
		System.out.println("Save==========================================:" + this.cursor);
		this.inputEnabled = false;

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(this.levelNumber);
			out.writeInt(this.dayCount);
			out.writeInt(this.gameStore.stats[1]);
			out.writeInt(this.currentChar);
			out.writeInt(this.turnIndex);

			for(int i = 0; i < this.turnOrder.length; ++i) {
				out.writeInt(this.turnOrder[i]);
			}

			for(int i = 0; i < 3; ++i) {
				out.writeInt(this.mapView.unitStart[i][0]);
				out.writeInt(this.mapView.unitStart[i][1]);
				out.writeInt(this.mapView.unitPos[i][0]);
				out.writeInt(this.mapView.unitPos[i][1]);
			}

			out.writeInt(this.mapView.screenX);
			out.writeInt(this.mapView.screenY);
			out.writeInt(this.mapView.savedX);
			out.writeInt(this.mapView.savedY);
			out.writeInt(this.mapView.curRow);
			out.writeInt(this.mapView.curCol);
			out.writeInt(this.mapView.nextRow);
			out.writeInt(this.mapView.nextCol);

			// Cells are written row by row, mapHeight rows of mapWidth cells, three bytes per
			// cell.
			for(int i = 0; i < this.mapView.mapHeight; ++i) {
				for(int j = 0; j < this.mapView.mapWidth; ++j) {
					out.writeByte(this.mapView.layers[0][i][j]);
					out.writeByte(this.mapView.layers[1][i][j]);
					out.writeByte(this.mapView.layers[3][i][j]);
				}
			}

			// Per character: phase, pendingAction, slot cards and counts, cardPlayed, piece cell,
			// style, freeCells as a count plus {id, cost} pairs, usedFlags, placed as a count plus
			// cell pairs, three slot counts, maxHand, the hand as a count plus ids, then money and
			// energy.
			for(int i = 0; i < this.chars.length; ++i) {
				out.writeInt(this.chars[i].phase);
				out.writeInt(this.chars[i].pendingAction);

				for(int j = 0; j < this.chars[i].slotCards.length; ++j) {
					out.writeInt(this.chars[i].slotCards[j]);
				}

				for(int j = 0; j < this.chars[i].slotCounts.length; ++j) {
					out.writeInt(this.chars[i].slotCounts[j]);
				}

				out.writeBoolean(this.chars[i].cardPlayed);
				out.writeInt(this.mapView.piecePos[i][0]);
				out.writeInt(this.mapView.piecePos[i][1]);
				out.writeInt(this.chars[i].lastChoice);
				out.writeInt(this.chars[i].freeCells.size());

				for(int j = 0; j < this.chars[i].freeCells.size(); ++j) {
					int[] home = (int[])this.chars[i].freeCells.elementAt(j);
					out.writeInt(home[0]);
					out.writeInt(home[1]);
				}

				// The reader expects exactly ten flags here, so usedFlags has to keep ten entries.
				for(int j = 0; j < this.chars[i].usedFlags.length; ++j) {
					out.writeBoolean(this.chars[i].usedFlags[j]);
				}

				out.writeInt(this.chars[i].placed.size());

				for(int j = 0; j < this.chars[i].placed.size(); ++j) {
					int[] cell = (int[])this.chars[i].placed.elementAt(j);
					out.writeInt(cell[0]);
					out.writeInt(cell[1]);
				}

				for(int j = 0; j < 3; ++j) {
					out.writeInt(this.chars[i].slots[j]);
				}

				out.writeInt(this.chars[i].maxHand);
				out.writeInt(this.chars[i].hand.size());

				for(int j = 0; j < this.chars[i].hand.size(); ++j) {
					out.writeInt(((Integer)this.chars[i].hand.elementAt(j)).intValue());
				}

				out.writeInt(this.chars[i].money);
				out.writeInt(this.chars[i].energy);
			}

			this.gameStore.writeRecord(this.cursor, bytes.toByteArray());
			bytes.close();
			out.close();
			this.inputEnabled = true;
		} catch (Exception e) {
			System.out.println("Save err:" + e.toString());
		}

	}

	/**
	 * Rebuilds the game from slot cursor. Fresh characters replace the old ones, the level map is
	 * loaded and then overwritten cell by cell, and fields are read in saveGame's order. Play
	 * resumes with the player in control, new random NPC timers and the player's style track.
	 * Records shorter than 20 bytes are ignored.
	 */
	public final synchronized void loadGame() {
		try {
			for(int i = 0; i < this.chars.length; ++i) {
				this.chars[i] = new AiPlayer(this, i);
			}

			byte[] data;
			if((data = this.gameStore.readRecord(this.cursor)).length >= 20) {
				menuOrder = new int[]{6, 0, 1, 2, 3, 5, 4};
				this.menuSizes[0] = menuOrder.length;
				ByteArrayInputStream bytes = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(bytes);
				this.levelNumber = in.readInt();
				// loadLevel runs before the map bytes are read, so the layer arrays and the map
				// size match the saved level.
				this.mapView.loadLevel(this.levelNumber);
				this.dayCount = in.readInt();
				this.gameStore.stats[1] = in.readInt();
				this.currentChar = in.readInt();
				this.turnIndex = in.readInt();

				for(int i = 0; i < this.turnOrder.length; ++i) {
					this.turnOrder[i] = in.readInt();
				}

				for(int i = 0; i < 3; ++i) {
					this.mapView.unitStart[i][0] = in.readInt();
					this.mapView.unitStart[i][1] = in.readInt();
					this.mapView.unitPos[i][0] = in.readInt();
					this.mapView.unitPos[i][1] = in.readInt();
				}

				this.mapView.screenX = in.readInt();
				this.mapView.screenY = in.readInt();
				this.mapView.savedX = in.readInt();
				this.mapView.savedY = in.readInt();
				this.mapView.curRow = in.readInt();
				this.mapView.curCol = in.readInt();
				this.mapView.nextRow = in.readInt();
				this.mapView.nextCol = in.readInt();

				for(int i = 0; i < this.mapView.mapHeight; ++i) {
					for(int j = 0; j < this.mapView.mapWidth; ++j) {
						this.mapView.layers[0][i][j] = in.readByte();
						this.mapView.layers[1][i][j] = in.readByte();
						this.mapView.layers[3][i][j] = in.readByte();
					}
				}

				// clearId is recomputed from the characters: the last character read with phase 4
				// sets it to its index + 1.
				this.mapView.clearId = 0;

				for(int i = 0; i < this.chars.length; ++i) {
					this.chars[i].phase = in.readInt();
					this.chars[i].pendingAction = in.readInt();
					if(this.chars[i].phase == 4) {
						this.mapView.clearId = i + 1;
					}

					for(int j = 0; j < this.chars[i].slotCards.length; ++j) {
						this.chars[i].slotCards[j] = in.readInt();
					}

					for(int j = 0; j < this.chars[i].slotCounts.length; ++j) {
						this.chars[i].slotCounts[j] = in.readInt();
					}

					// Effects are rebuilt only for the player's character, after its slot cards
					// and counts have been read.
					if(i == this.gameStore.stats[1]) {
						this.chars[i].rebuildEffects();
					}

					this.chars[i].cardPlayed = in.readBoolean();
					this.mapView.piecePos[i][0] = in.readInt();
					this.mapView.piecePos[i][1] = in.readInt();
					this.chars[i].lastChoice = in.readInt();
					if(i == this.gameStore.stats[1]) {
						this.playSound(1 + this.chars[i].lastChoice, -1);
					}

					this.chars[i].freeCells = new Vector();
					int homeCount = in.readInt();

					for(int j = 0; j < homeCount; ++j) {
						int buildingId = in.readInt();
						int cost = in.readInt();
						this.chars[i].freeCells.addElement(new int[]{buildingId, cost});
					}

					this.chars[i].usedFlags = new boolean[10];

					for(int j = 0; j < 10; ++j) {
						this.chars[i].usedFlags[j] = in.readBoolean();
					}

					int placedCount = in.readInt();

					for(int j = 0; j < placedCount; ++j) {
						int[] cell = new int[]{in.readInt(), in.readInt()};
						this.chars[i].placed.addElement(cell);
					}

					for(int j = 0; j < 3; ++j) {
						this.chars[i].slots[j] = in.readInt();
					}

					this.chars[i].maxHand = in.readInt();
					int handCount = in.readInt();

					for(int j = 0; j < handCount; ++j) {
						int cardId = in.readInt();
						this.chars[i].hand.addElement(new Integer(cardId));
					}

					this.chars[i].money = in.readInt();
					this.chars[i].energy = in.readInt();
				}

				this.inputEnabled = true;
				this.playerTurn = true;
				// NPC timers are not saved; each one gets randRange(2, 6).
				int npcCount = this.mapView.npcTypes[this.levelNumber - 1].length;
				this.mapView.npcTimers = new int[npcCount];

				for(int i = 0; i < npcCount; ++i) {
					this.mapView.npcTimers[i] = this.randRange(2, 6);
				}

				this.currentCharState = this.chars[this.currentChar];
				this.setState(3);
			}
		} catch (Exception e) {
			System.out.println("Load err:" + e.toString());
		}

	}

	/**
	 * Starts a new game from level 1.
	 */
	private final void startNewGame() {
		this.levelNumber = 1;
		this.initLevel();
		this.setState(3);
	}

	/**
	 * Sets up the level in levelNumber. It loads the map, randomises the turn order, moves the
	 * pieces to their starting cells and resets the characters. Computers get random styles; each
	 * character's main building and free homes are placed and its home area is marked on the
	 * ground layer. Finally the first turn starts.
	 */
	public final void initLevel() {
		try {
			this.emotion = 0;
			this.dayCount = 0;
			this.gameStarted = false;
			this.mapView.loadLevel(this.levelNumber);
			this.mapView.clearId = 0;
			this.turnOrder = new int[]{0, 1, 2};

			// Two swaps of the first place with a random place, each of which can be a swap with
			// itself.
			for(int i = 0; i < 2; ++i) {
				int swap = this.randRange(0, 2);
				int first = this.turnOrder[0];
				this.turnOrder[0] = this.turnOrder[swap];
				this.turnOrder[swap] = first;
			}

			for(int i = 0; i < 3; ++i) {
				this.mapView.piecePos[i][0] = this.mapView.unitPos[i][0];
				this.mapView.piecePos[i][1] = this.mapView.unitPos[i][1];
			}

			this.mapView.setPosition(this.mapView.piecePos[this.turnOrder[0]][0], this.mapView.piecePos[this.turnOrder[0]][1]);

			for(int i = 0; i < this.chars.length; ++i) {
				this.chars[i].reset();
			}

			// Only computer characters get a random style from 0 to 3; the player's style comes
			// from the menu or from handleHomePickKey.
			for(int i = 0; i < this.chars.length; ++i) {
				if(this.chars[i].seat != this.gameStore.stats[1]) {
					this.chars[i].lastChoice = this.randRange(0, 3);
				} else {
					this.playSound(1 + this.chars[i].lastChoice, -1);
				}
			}

			for(int i = 0; i < this.chars.length; ++i) {
				// Entry 0 of the style's layout is the building at the start cell, and entries 1
				// to 10 become the free homes. The freeCells entries are the layout's own arrays
				// from CardData.
				this.mapView.layers[1][this.mapView.unitStart[i][0]][this.mapView.unitStart[i][1]] = (byte)CardData.homeLayouts[this.chars[i].lastChoice][0][0];

				for(int j = 1; j <= 10; ++j) {
					this.chars[i].freeCells.addElement(CardData.homeLayouts[this.chars[i].lastChoice][j]);
				}

				// tag the home area with the owner index
				for(int j = 0; j < 4; ++j) {
					for(int k = 0; k < 5; ++k) {
						// A 4 by 5 block from the start cell gets the owner index added to its
						// ground value; for character 0 this changes nothing.
						this.mapView.layers[0][this.mapView.unitStart[i][0] + j][this.mapView.unitStart[i][1] + k] += i;
					}
				}
			}

			// Set to -1 so that nextTurn's increment lands on place 0 and counts day 1, which
			// deploys the NPCs.
			this.turnIndex = -1;
			this.nextTurn();
			// Resetting tickCount holds turn logic back for five ticks through gameStarted.
			tickCount = 0;
		} catch (Exception e) {
			System.out.println("initLevel err:" + e.toString());
		}

	}

	/**
	 * Ends a level: raises levelNumber, starts the level-end screens from tick 0 with input off,
	 * and lays out the style text shown at stage 2.
	 */
	public final void advanceLevel() {
		this.inputEnabled = false;
		tickCount = 0;
		this.endgameActive = true;
		++this.levelNumber;
		this.endgameStage = 0;
		this.textBoxes[0].layout(this.menuStrings[76 + this.gameStore.stats[2]], this.buildX, this.buildTextY, this.buildWidth, this.buildInfoHeight, this.textFont);
	}

	/**
	 * Ends the game for the player: input and soft keys go off, and run returns to the menu 3 s
	 * later because tickCount restarts here.
	 */
	private final void setGameOver() {
		this.inputEnabled = false;
		this.softKeyRight = -1;
		this.softKeyMid = -1;
		this.softKeyLeft = -1;
		this.gameOver = true;
		this.playerTurn = false;
		tickCount = 0;
	}

	/**
	 * Switches screens; asking for the current state returns at once. Otherwise the image cache is
	 * emptied and drawing pauses for two frames. The old state's images are released and the new
	 * state's loaded, except for play, which manages its own. Then tickCount restarts,
	 * state-specific setup runs, and state changes last. Layout for the menu and for play is
	 * computed on first entry only.
	 */
	public final void setState(int newState) {
		if(state == newState) {
			return;
		}

		this.keyHeld = false;

		try {
			this.images.clear();
			System.gc();
			this.drawEnabled = false;
			Thread.sleep(frameMillis * 2L);
			// state still holds the old value here, because it is assigned only at the end.
			if(state != 3) {
				this.releaseImages(CardData.stateImages[state]);
			}

			if(newState != 3) {
				this.loadImages(CardData.stateImages[newState]);
			}

			tickCount = 0;
			switch(newState) {
				case 1:
					this.startSplash(0);
					break;
				case 2:
					this.stopSound();
					this.playSound(5, -1);
					this.menuStrings = this.loadStrings("//MENU");
					// layout is computed once
					if(this.bottomBarY == 0) {
						// The play layout computed below uses buttonRowY and topBarHeight from
						// this block.
						this.topBarHeight = this.imageHeight("bar1");
						this.bottomBarY = this.getHeight() - this.bottomBarHeight;
						this.boardHeight = this.bottomBarY - this.topBarHeight;
						this.buttonRowY = this.getHeight() - this.imageHeight("btn1");
						this.topY = this.topBarHeight;
						this.bottomY = this.bottomBarY;
						this.leftX = 0;
						this.rightX = this.getWidth();
						// The menu row height is two and a half board frame widths.
						this.rowHeight = this.frameWidth("board") * 2 + this.frameWidth("board") / 2;
						this.cardWidth = this.imageWidth("wordm") + 2 * this.imageWidth("arrow1") + 20;
						this.cardX = (this.getWidth() - this.cardWidth) / 2;
						this.cardY = this.getHeight() - 20 - this.rowHeight;
						this.storeWidth = this.cardWidth + 60;
						// Save list height: three rows with 1 px between them and 20 px of margin
						// at top and bottom, matching rowY = storeY + 20 + i * (rowHeight + 1) in
						// the draw code.
						this.storeHeight = this.menuSizes[1] * this.rowHeight + (this.menuSizes[1] - 1) * 1 + 40;
						this.storeX = this.cardX - 30;
						this.storeY = (this.getHeight() - this.storeHeight) / 2;
						this.charWidth = this.frameWidth("char1") + 20;
						this.charHeight = this.frameHeight("char1") + 20;
						this.infoHeight = this.textBoxes[0].linesHeight(this.textFont, 3);
						this.charBoardWidth = 28 + this.charWidth * this.menuSizes[1] + 0 * (this.menuSizes[1] - 1);
						this.charBoardHeight = 28 + this.charHeight + 27 + this.infoHeight;
						this.charBoardX = (this.getWidth() - this.charBoardWidth) / 2;
						this.charBoardY = (this.buttonRowY - this.charBoardHeight) / 2;
						this.charTextY = this.charBoardY + 14 + this.charHeight + 27;
						this.buildInfoHeight = this.textBoxes[0].linesHeight(this.textFont, 3);
						this.buildWidth = 28 + this.frameWidth("s_building");
						this.buildHeight = 68 + this.frameHeight("s_building") + this.buildInfoHeight;
						this.buildX = (this.getWidth() - this.buildWidth) / 2;
						this.buildY = (this.buttonRowY - this.buildHeight) / 2;
						this.buildTextY = this.buildY + 14 + 40 + this.frameHeight("s_building");
						this.mapWidth = this.imageWidth("map_1");
						this.mapHeight = this.imageHeight("map_1");

						// The characters are created here, once, before any game; loadGame
						// replaces them again.
						for(int i = 0; i < this.chars.length; ++i) {
							this.chars[i] = new AiPlayer(this, i);
						}

						// Map tiles are half the size of the map_1 image, and the origin centres
						// one such image on screen.
						this.mapView.cullLeft = this.mapWidth;
						this.mapView.cullTop = this.mapHeight;
						this.mapView.tileW = this.mapView.cullLeft / 2;
						this.mapView.tileH = this.mapView.cullTop / 2;
						this.mapView.originX = (this.getWidth() - this.mapView.cullLeft) / 2;
						this.mapView.originY = (this.getHeight() - this.mapView.cullTop) / 2;
					}

					this.inputEnabled = true;
					break;
				case 3:
					// Play loads its string tables on every entry.
					this.menuStrings = this.loadStrings("//PLAY");
					this.storeTexts = this.loadStrings("//GAME_CARD");
					this.homeTexts = this.loadStrings("//HOME");
					this.roadNames = this.loadStrings("//ROAD_BUILDING");
					this.charStateNames = this.loadStrings("//CHAR_STATE");
					this.charNames = this.loadStrings("//CHAR_NAME");
					this.bottomY = this.buttonRowY;
					this.topY = this.topBarHeight;
					// The play layout is computed once, while cardWidthPx is still 0. Panel sizes
					// add 28 for a 14 px border on each side.
					if(this.cardWidthPx == 0) {
						this.actionBarY = this.getHeight() - this.bottomBarHeight - this.imageHeight("bar3");
						this.actionBarY2 = this.getHeight() - this.bottomBarHeight - this.imageHeight("bar4");
						this.dieY = this.actionBarY2 - this.imageHeight("die2");
						this.cardWidthPx = this.imageWidth("card_1");
						this.cardHeightPx = this.imageHeight("card_1");
						this.spacing = this.fontHeight;
						this.cardInfoHeight = this.textBoxes[0].linesHeight(this.textFont, 2);
						// Room for five cards that overlap by 3 px: 5 * cardWidthPx - 12 removes
						// the four 3 px overlaps.
						this.cardBoxWidth = 28 + (this.cardWidthPx * 5 - 12);
						this.cardBoxHeight = 28 + (-4 + this.frameHeight("no1") + this.cardHeightPx + this.spacing + this.cardInfoHeight);
						this.cardBoxX = (this.getWidth() - this.cardBoxWidth) / 2;
						this.cardBoxY = (this.getHeight() - this.cardBoxHeight) / 2;
						this.cardBoxTextY = this.cardBoxY + 14 + (-3 + this.frameHeight("no1") + this.cardHeightPx);
						this.storeBoxWidth = 28 + this.imageWidth("board2");
						this.storeBoxHeight = 28 + (-1 + 2 * this.frameHeight("no1") + 2 * this.imageHeight("board2") + this.spacing + this.cardInfoHeight);
						this.storeBoxX = (this.getWidth() - this.storeBoxWidth) / 2;
						this.storeBoxY = (this.buttonRowY - this.storeBoxHeight) / 2;
						this.storeTextY = this.storeBoxY + 14 - 1 + 2 * this.imageHeight("board2") + this.frameHeight("no1");
						this.boardX = (this.getWidth() - this.imageWidth("board4")) / 2;
						this.boardY = (this.buttonRowY - 3 * this.imageHeight("board4")) / 2;
						this.homeSpacing = this.fontHeight;
						this.homeInfoHeight = this.textBoxes[0].linesHeight(this.textFont, 3);
						this.homeWidth = 68 + this.imageWidth("building_123");
						this.homeHeight = 28 + (-3 + this.imageHeight("building_123") + this.homeSpacing + this.homeInfoHeight);
						this.homeX = (this.getWidth() - this.homeWidth) / 2;
						this.homeY = this.topBarHeight + (this.buttonRowY - this.topBarHeight - this.homeHeight - this.imageHeight("btn1")) / 2;
						this.homeTextY = this.homeY + 14 + (-2 + this.imageHeight("building_123"));
						this.roadWidth = this.getWidth();
						this.roadHeight = 28 + this.imageHeight("building_211") - 1 + 4 * this.fontHeight;
						this.roadBaseY = (this.buttonRowY - this.roadHeight) / 2;
						this.winPanelWidth = 28 + this.frameWidth("face") + this.frameWidth("end_w");
						this.winPanelHeight = 28 + this.frameHeight("face");
						this.winPanelX = (this.getWidth() - this.winPanelWidth) / 2;
						this.winPanelY = (this.getHeight() - this.winPanelHeight) / 2;
						this.faceX = this.winPanelX + 14;
						this.faceY = this.winPanelY + 14;
						this.endX = this.faceX + this.frameWidth("face");
						this.endY = this.faceY + (this.frameHeight("face") - this.frameHeight("end_w")) / 2;
					}
					break;
				default:
					break;
			}

			this.drawEnabled = true;
			// This is the last step, so the tick loop keeps running the old state's logic until
			// everything for the new state is ready.
			state = newState;
		} catch (Exception e) {
			System.out.println("setState:" + e.toString());
		}

	}

	/**
	 * Returns a uniform int from lowerBound to upperBound inclusive. The remainder of nextInt lies
	 * strictly between -range and range, and Math.abs folds it into 0 to range - 1. Example:
	 * randRange(1, 6) has range 6 and returns 1 to 6.
	 */
	public final int randRange(int lowerBound, int upperBound) {
		return Math.abs(this.random.nextInt() % (upperBound + 1 - lowerBound)) + lowerBound;
	}

	/**
	 * Draws count random cards for one character, or for every character when targetChar is -1.
	 */
	public final void giveCards(int count, int targetChar) {
		if(targetChar == -1) {
			for(int i = 0; i < this.chars.length; ++i) {
				this.chars[i].drawRandomCards(count);
			}
		} else {
			this.chars[targetChar].drawRandomCards(count);
		}

	}

	public final String pickText(int messageId) {
		return this.pickRandomText(messageId, this.playerTurn);
	}

	/**
	 * Picks a weighted random card id, using rate column 0 for the player and column 1 for the
	 * computer, by the same rule as rollEvent (at most six draws). It then builds the current
	 * message's text around that card.
	 */
	public final String pickRandomText(int messageId, boolean forPlayer) {
		int tries = 0;
		int cardId;

		do {
			++tries;
			cardId = CardData.cardIds[this.randRange(0, CardData.cardIds.length - 1)];
		} while(this.randRange(1, 100) >= CardData.cardRates[cardId - 1][forPlayer ? 0 : 1] && tries <= 5);

		return this.buildCardText(messageId, cardId, forPlayer);
	}

	/**
	 * Fills the template of the current messageIndex with the card's icon name (empty without an
	 * icon) and the card's name. It also sets selectedCardId, so later code reading that field
	 * sees this card. Returns null when the template lookup fails.
	 */
	public final String buildCardText(int messageId, int cardId, boolean withIcon) {
		String cardName = this.storeTexts[cardId * 2 - 2];

		try {
			this.selectedCardId = cardId;
			return this.fillPlaceholders(this.menuStrings[this.messageIndex[0] + this.messageIndex[1]], new String[]{withIcon ? "card_" + cardId : "", cardName});
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Passes the turn to the next character in turnOrder that is not bankrupt (phase 4), counting
	 * a new day each time place 0 comes round. It sets up input and dice for the player or the
	 * computer, sets pendingAction to -1 so the tick loop starts the turn, and starts the level
	 * end when two characters are bankrupt.
	 */
	public final void nextTurn() {
		System.gc();
		// Every turn ends with an 800 ms pause before the next one.
		this.turnDelay = 800;
		this.selectedSlot = 0;
		this.emotion = 0;
		this.debugStateText = "a/";

		// skip bankrupt characters
		do {
			++this.turnIndex;
			this.turnIndex %= 3;
			if(this.waitTurns > 0) {
				--this.waitTurns;
			}

			// Day 1 deploys the NPCs, and each later day moves them on.
			if(this.turnIndex == 0) {
				++this.dayCount;
				if(this.dayCount == 1) {
					this.mapView.deployNpcs();
				}

				if(this.dayCount > 1) {
					this.mapView.tickNpcs();
				}
			}

			this.currentChar = this.turnOrder[this.turnIndex];
			this.currentCharState = this.chars[this.currentChar];
			// The view follows each candidate in turn; it ends on the character whose turn it is.
			this.mapView.setPosition(this.mapView.piecePos[this.currentChar][0], this.mapView.piecePos[this.currentChar][1]);
		} while(this.currentCharState.phase == 4);

		this.debugText2 = "a:";

		// Debug text listing free homes whose cost is 0 or less.
		for(int i = 0; i < this.currentCharState.freeCells.size(); ++i) {
			int[] home;
			if((home = (int[])this.currentCharState.freeCells.elementAt(i))[1] <= 0 && this.debugText2.length() <= 3) {
				System.out.println(home[0] + "/" + home[1]);
				this.debugText2 = this.debugText2 + home[0] + "/" + home[1] + "    ";
			}
		}

		// For the player, the die count follows the last diceChoice when flag 7 allows choosing.
		// The computer starts with two dice and can change that while deciding.
		if(this.currentChar == this.gameStore.stats[1]) {
			this.inputEnabled = true;
			this.playerTurn = true;
			if(this.currentCharState.usedFlags[7]) {
				this.diceCount = this.diceChoice == 0 ? 1 : 2;
			} else {
				this.diceCount = 2;
			}
		} else {
			this.diceCount = 2;
			this.inputEnabled = false;
			this.playerTurn = false;
			this.softKeyRight = -1;
			this.softKeyLeft = -1;
		}

		this.currentCharState.pendingAction = -1;
		int bankrupt = 0;

		for(int i = 0; i < 3; ++i) {
			if(this.chars[i].phase == 4) {
				++bankrupt;
			}
		}

		// Two bankrupt characters leave only one in play, and advanceLevel starts the level-end
		// sequence.
		if(bankrupt == 2) {
			this.advanceLevel();
		}

	}

	/**
	 * Opens a message panel. It stores the category and index for handleMessage and takes the text
	 * at messageOffsets[category] + index in menuStrings. For messages that have placeholders, it
	 * fills in names, amounts or card names. The bankruptcy message 0/1 uses showText; every other
	 * message uses showAt with the character board's size.
	 */
	public final void showMessage(int category, int index) {
		try {
			System.out.println("===setMsg: whosTurn category  index x y ==" + this.currentChar + " " + category + " " + index + " " + this.mapView.curCol + " " + this.mapView.curRow);
			int boxType = 1;
			int textIndex = 0;
			this.messageIndex[0] = category;
			this.messageIndex[1] = index;
			this.cardPanel.linesHeight(this.textFont, 2);
			this.frameHeight("face");
			this.getHeight();
			this.imageHeight("btn1");
			if(category != -1) {
				textIndex = this.messageOffsets[category] + index;
			}

			String text;
			switch(category) {
				case -1:
					text = this.menuStrings[0];
					break;
				case 0:
					switch(this.messageIndex[1]) {
						case 1:
							boxType = 2;
							text = this.fillPlaceholders(this.menuStrings[textIndex], new String[]{this.charNames[this.currentChar]});
							break;
						case 2:
							text = this.fillPlaceholders(this.menuStrings[textIndex], new String[]{this.charNames[this.transferFrom], this.charNames[this.transferTo], "" + this.transferAmount});
							break;
						case 10:
							text = this.fillPlaceholders(this.menuStrings[textIndex], new String[]{this.charNames[this.currentChar], this.homeTexts[(this.homeBuildingType - 1) * 2]});
							break;
						case 11:
							text = this.fillPlaceholders(this.menuStrings[textIndex], new String[]{this.charNames[this.currentChar]});
							break;
						default:
							text = this.menuStrings[textIndex];
							break;
					}
					break;
				case 1:
					switch(this.messageIndex[1]) {
						case 5:
							text = this.fillPlaceholders(this.menuStrings[textIndex], new String[]{this.charNames[this.currentChar]});
							// For message 1/5 this also runs the computer's aiTurn(3) while the
							// text is built.
							this.currentCharState.aiTurn(3);
							break;
						default:
							text = this.menuStrings[textIndex];
							break;
					}
					break;
				case 2:
					switch(this.messageIndex[1]) {
						case 1:
							// The upgrade cost and bonus depend on the pending building's type and
							// floor.
							this.roadCost = CardData.roadCosts[this.mapView.pendingBuild.type - 1];
							this.roadBonus = CardData.roadBonuses[this.mapView.pendingBuild.type - 1][this.mapView.pendingBuild.floor];
							text = this.fillPlaceholders(this.menuStrings[textIndex], new String[]{"" + this.roadCost, "" + this.roadBonus});
							break;
						case 4:
							text = this.fillPlaceholders(this.menuStrings[textIndex], new String[]{this.charNames[this.currentChar]});
							break;
						case 5:
						case 6:
							text = this.fillPlaceholders(this.menuStrings[textIndex], new String[]{this.charNames[this.currentChar]});
							break;
						default:
							text = this.menuStrings[textIndex];
							break;
					}
					break;
				case 3:
					text = this.menuStrings[textIndex];
					break;
				case 4:
					text = this.menuStrings[textIndex];
					break;
				case 6:
					switch(this.messageIndex[1]) {
						case 0:
							text = this.fillPlaceholders(this.menuStrings[textIndex], new String[]{this.charNames[this.currentChar], this.storeTexts[(this.selectedCardId - 1) * 2]});
							break;
						case 1:
							text = this.fillPlaceholders(this.menuStrings[textIndex], new String[]{this.charNames[this.currentChar], this.charNames[this.targetChar], this.storeTexts[(this.selectedCardId - 1) * 2]});
							break;
						case 9:
							text = this.fillPlaceholders(this.menuStrings[textIndex], new String[]{this.storeTexts[(this.selectedCardId - 1) * 2]});
							break;
						case 10: {
							// average money of the characters still playing
							int totalMoney = 0;
							int players = 0;

							for(int i = 0; i < this.chars.length; ++i) {
								if(this.chars[i].phase != 4) {
									totalMoney += this.chars[i].money;
									++players;
								}
							}

							// Integer average over the characters not bankrupt: 3000 and 1500 give
							// 2250. handleMessage 6/10 then gives every remaining character that
							// amount.
							this.transferAmount = totalMoney / players;
							text = this.fillPlaceholders(this.menuStrings[textIndex], new String[]{"" + this.transferAmount});
							break;
						}
						default:
							text = this.menuStrings[textIndex];
							break;
					}
					break;
				default:
					text = this.menuStrings[textIndex];
					break;
			}

			if(boxType == 1) {
				this.cardPanel.showAt(text, this.charBoardWidth, this.infoHeight, this.textFont);
			} else {
				this.cardPanel.showText(text, this.textFont);
			}
		} catch (Exception e) {
			System.out.println("setMsg err:" + e.toString());
		}
	}

	/**
	 * Applies the reply to the message opened by showMessage: messageIndex says which message it
	 * was, and choice says which option was picked, 0 being the first. Many branches end the turn
	 * with queueTurnEnd or hand it to the roll by raising actionCounter; a few only re-enable
	 * input so the player can choose again.
	 */
	public final synchronized void handleMessage(int choice) {
		System.out.println("doMsg: whosTurn msg_Index[0] msg_Index[1] ==" + this.currentChar + " " + this.messageIndex[0] + " " + this.messageIndex[1]);

		try {
			switch(this.messageIndex[0]) {
				case 0:
					switch(this.messageIndex[1]) {
						// Bankruptcy: the character's round state and its piece cell are cleared.
						// The player gets game over; the computer gets a 2 s pause in play mode 9
						// before the next turn.
						case 1:
							this.currentCharState.clearRound();
							this.mapView.layers[1][this.mapView.curRow][this.mapView.curCol] = 0;
							if(this.playerTurn) {
								this.setGameOver();
								break;
							}

							this.inputEnabled = false;
							++this.pauseTicks;
							this.playMode = 9;
							break;
						case 2:
							// Pays the transfer stored by setTransfer, then ends the turn.
							this.repeatTransfer();
							this.queueTurnEnd();
							break;
						case 4:
							++this.actionCounter;
							break;
						case 5:
							// A fee of 300; if it empties the character's money, the bankruptcy
							// message follows.
							this.chargeCurrent(300);
							if(this.currentCharState.money <= 0) {
								this.mapView.clearId = this.currentChar + 1;
								this.showMessage(0, 1);
								this.currentCharState.pendingAction = 10;
							}
							break;
						case 7:
						case 8:
							this.inputEnabled = true;
							break;
						case 9:
							if(choice == 0) {
								this.mapView.gotoNextAirport();
								this.queueTurnEnd();
								break;
							}

							this.queueTurnEnd();
							break;
						case 10:
							// A computer's home build is confirmed here by the same path as the
							// player's select key.
							this.handleHomeBuildKey(this.keySelect);
							break;
						case 11:
							this.mapView.gotoNextAirport();
							this.queueTurnEnd();
							break;
						case 12:
							this.currentCharState.money += 3000;
							this.queueTurnEnd();
							break;
						default:
							break;
					}
					break;
				case 1:
					switch(this.messageIndex[1]) {
						case 0:
							this.inputEnabled = true;
							break;
						case 4:
							this.inputEnabled = true;
							break;
						case 5:
							this.queueTurnEnd();
							break;
						default:
							break;
					}
					break;
				case 2:
					switch(this.messageIndex[1]) {
						case 0:
							// Choice 0 claims the empty building for 300, which requires more than
							// 300 money; choice 1 ends the turn. Any other choice leaves the turn
							// open.
							if(choice == 0) {
								if(this.currentCharState.money <= 300) {
									this.showMessage(2, 2);
									break;
								}

								this.mapView.claimBuilding();
								this.currentCharState.placed.addElement(new int[]{this.mapView.pendingBuild.row, this.mapView.pendingBuild.col});
								this.chargeCurrent(300);
								this.queueTurnEnd();
								break;
							}

							if(choice == 1) {
								this.queueTurnEnd();
							}
							break;
						case 1:
							if(choice == 0) {
								// Upgrades the building for roadCost when money is greater than
								// the cost; otherwise message 2/2 appears.
								if(this.currentCharState.money > this.roadCost) {
									this.chargeCurrent(this.roadCost);
									this.currentCharState.energy += this.roadBonus;
									this.mapView.changeBuildTile(this.mapView.pendingBuild.row, this.mapView.pendingBuild.col, 1, 1);
									this.queueTurnEnd();
									break;
								}

								this.showMessage(2, 2);
								break;
							}

							this.queueTurnEnd();
							break;
						case 2:
							this.queueTurnEnd();
							break;
						case 3:
							this.inputEnabled = true;
							break;
						case 4:
							this.mapView.claimBuilding();
							this.currentCharState.placed.addElement(new int[]{this.mapView.pendingBuild.row, this.mapView.pendingBuild.col});
							this.chargeCurrent(300);
							this.queueTurnEnd();
							break;
						case 5:
							// A computer's road build takes the same steps as handleRoadKey's
							// select, and the tick loop finishes it.
							this.mapView.layers[1][this.mapView.pendingBuild.row][this.mapView.pendingBuild.col] = -65;
							++this.buildTimer;
							this.currentCharState.slots[this.selectedRoad]++;
							this.chargeCurrent(this.roadCost);
							this.currentCharState.energy += this.roadBonus;
							break;
						case 6:
							this.roadCost = CardData.roadCosts[this.mapView.pendingBuild.type - 1];
							this.roadBonus = CardData.roadBonuses[this.mapView.pendingBuild.type - 1][this.mapView.pendingBuild.floor];
							this.chargeCurrent(this.roadCost);
							this.currentCharState.energy += this.roadBonus;
							this.mapView.changeBuildTile(this.mapView.pendingBuild.row, this.mapView.pendingBuild.col, 1, 1);
							this.queueTurnEnd();
							break;
						default:
							break;
					}
					break;
				case 3:
					switch(this.messageIndex[1]) {
						// Category 3 events change money, cards or energy, and every one of them
						// then ends the turn.
						case 0:
							this.currentCharState.money += 10000;
							break;
						case 1:
							this.currentCharState.money = this.currentCharState.money / 2;
							break;
						case 2:
							this.currentCharState.money += 3000;
							break;
						case 3:
							this.currentCharState.money += 1000;
							break;
						case 4:
							// Discards half the hand, rounded down.
							this.currentCharState.discardRandom(this.currentCharState.hand.size() / 2);
							break;
						case 5:
							this.giveCards(1, -1);
							break;
						case 6:
							++this.currentCharState.energy;
							break;
						case 7:
							++this.currentCharState.energy;
							break;
						default:
							break;
					}

					this.queueTurnEnd();
					break;
				case 4:
					switch(this.messageIndex[1]) {
						case 0:
							// Event 0 sends the character to hospital and does not end the turn
							// here.
							this.chars[this.currentChar].playCard(0, 1, 3);
							this.mapView.gotoHospital(this.currentChar, 1);
							break;
						case 1:
							this.giveCards(2, this.currentChar);
							this.queueTurnEnd();
							break;
						case 2:
							// Sets the shared waitTurns to 3; nextTurn counts it down.
							this.waitTurns = 3;
							this.queueTurnEnd();
							break;
						case 3:
							this.currentCharState.reduceEnergy(1);
							this.queueTurnEnd();
							break;
						case 4:
							this.chargeCurrent(5000);
							this.queueTurnEnd();
							break;
						case 5:
							this.currentCharState.energy += 2;
							this.queueTurnEnd();
							break;
						case 6: {
							// With no placed buildings, event 9 is shown instead. Otherwise one
							// building is removed at random and the count in slots for its type
							// drops by one, but not below 0. The fire then shows for 1.5 s before
							// the timed action ends the turn.
							if(this.currentCharState.placed.size() == 0) {
								this.showMessage(4, 9);
								break;
							}

							this.pickedIndex = this.randRange(0, this.currentCharState.placed.size() - 1);
							this.pickedCell = (int[])this.currentCharState.placed.elementAt(this.pickedIndex);
							this.currentCharState.placed.removeElementAt(this.pickedIndex);
							Cursor tile;
							if((tile = this.mapView.readBuildingData(this.pickedCell[0], this.pickedCell[1])).type >= 1) {
								this.currentCharState.slots[tile.type - 1]--;
								if(this.currentCharState.slots[tile.type - 1] < 0) {
									this.currentCharState.slots[tile.type - 1] = 0;
								}
							}

							this.fireVisible = true;
							this.mapView.startTimedAction(this.pickedCell[0], this.pickedCell[1], 1500, 1);
							break;
						}
						case 7:
							this.currentCharState.money += 1000;
							this.queueTurnEnd();
							break;
						case 8:
						case 9:
							this.queueTurnEnd();
							break;
						default:
							break;
					}
					break;
				case 5:
					switch(this.messageIndex[1]) {
						case 0:
							++this.currentCharState.energy;
							break;
						case 1:
							this.currentCharState.reduceEnergy(1);
							break;
						default:
							break;
					}

					// Category 5 replies adjust energy and then mark arrival with pendingAction 7.
					this.currentCharState.pendingAction = 7;
					break;
				case 6:
					switch(this.messageIndex[1]) {
						// Card confirmations 6/0 and 6/1 run activateCard.
						case 0:
						case 1:
							this.activateCard();
							break;
						case 10:
							// Every character still in play gets the average that showMessage 6/10
							// computed.
							for(int i = 0; i < this.chars.length; ++i) {
								if(this.chars[i].phase != 4) {
									this.chars[i].money = this.transferAmount;
								}
							}

							++this.actionCounter;
							break;
						case 15:
							// Card 15 sends the target to hospital; the last argument differs
							// between targeting oneself and another character.
							if(this.targetChar == this.currentChar) {
								this.chars[this.targetChar].playCard(0, 1, 3);
								this.mapView.gotoHospital(this.currentChar, 1);
								break;
							}

							this.chars[this.targetChar].playCard(0, 1, 3);
							this.mapView.gotoHospital(this.targetChar, 0);
							break;
						case 16:
							this.shuffleHands();
							++this.actionCounter;
							break;
						case 17: {
							// swap the money of the richest and the poorest character
							int richest = 0;
							int poorest = 0;
							int maxMoney = 0;
							// Starting minMoney at Integer.MAX_VALUE lets any amount count as the
							// lowest. Example with 5000, 800 and 2000: character 0 gets 800 and
							// character 1 gets 5000. When all amounts are equal, nothing changes.
							int minMoney = Integer.MAX_VALUE;

							for(int i = 0; i < 3; ++i) {
								if(this.chars[i].phase != 4) {
									if(this.chars[i].money > maxMoney) {
										richest = i;
										maxMoney = this.chars[i].money;
									}

									if(this.chars[i].money < minMoney) {
										poorest = i;
										minMoney = this.chars[i].money;
									}
								}
							}

							this.chars[richest].money = minMoney;
							this.chars[poorest].money = maxMoney;
							++this.actionCounter;
							break;
						}
						case 18:
							this.mapView.swapPieces(this.currentChar, this.targetChar);
							++this.actionCounter;
							break;
						case 20:
							// Fills every hand up to its maxHand.
							for(int i = 0; i < 3; ++i) {
								this.giveCards(this.chars[i].maxHand - this.chars[i].hand.size(), i);
							}

							++this.actionCounter;
							break;
						case 21:
							this.mapView.clearCollectedItems();
							++this.actionCounter;
							break;
						case 22:
							this.currentCharState.money += 500;
							break;
						case 24:
						case 25:
						case 26:
							this.inputEnabled = true;
							break;
						default:
							++this.actionCounter;
							break;
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
			System.out.println("doMsg err:" + e.toString());
		}

	}

	// replaces each "[...]" in the text with the next value
	public final String fillPlaceholders(String text, String[] values) {
		// Values are used in order, and each one replaces the first "[" and the next "]" of the
		// remaining text. Example: "Pay [n] now" with {"300"} gives "Pay 300 now". Once no "["
		// remains, further values are skipped and any leftover text is kept.
		String result = "";

		for(int i = 0; i < values.length; ++i) {
			int open = text.indexOf("[");
			int close = text.indexOf("]");
			if(open != -1) {
				result = result + text.substring(0, open);
				result = result + values[i];
				text = text.substring(close + 1);
			}
		}

		if(text.length() != 0) {
			result = result + text;
		}

		return result;
	}

	/**
	 * Left edge that centres width between left and right, rounding down.
	 */
	public final int centeredX(int left, int right, int width) {
		return left + (right - left - width) / 2;
	}

	public final void setTransfer(int from, int to, int amount) {
		this.transferFrom = from;
		this.transferTo = to;
		this.transferAmount = amount;
	}

	/**
	 * Pays the stored transfer again.
	 */
	public final void repeatTransfer() {
		this.transferMoney(this.transferFrom, this.transferTo, this.transferAmount);
	}

	/**
	 * The current character pays amount to the bank (-1); the bank side receives nothing.
	 */
	public final void chargeCurrent(int amount) {
		this.transferFrom = this.currentChar;
		this.transferTo = -1;
		this.transferAmount = amount;
		this.transferMoney(this.transferFrom, this.transferTo, this.transferAmount);
	}

	// works on the stored transfer fields; -1 stands for the bank
	public final void transferMoney(int from, int to, int amount) {
		// When the payer has no more than the amount, it pays everything it has and transferAmount
		// is lowered to that sum. Example: a payer with 200 asked for 300 leaves the receiver 200
		// richer, the payer at 0 and transferAmount at 200. A payer of -1 means the bank pays the
		// full amount.
		try {
			if(this.transferFrom != -1) {
				if(this.transferAmount >= this.chars[this.transferFrom].money) {
					this.transferAmount = this.chars[this.transferFrom].money;
					if(this.transferTo != -1) {
						this.chars[this.transferTo].money += this.chars[this.transferFrom].money;
					}

					this.chars[this.transferFrom].money = 0;
				} else {
					if(this.transferTo != -1) {
						this.chars[this.transferTo].money += this.transferAmount;
					}

					this.chars[this.transferFrom].money -= this.transferAmount;
				}
			} else {
				this.chars[this.transferTo].money += this.transferAmount;
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Ends the current turn on the next tick: play mode 0 sees pendingAction 8, checks for
	 * bankruptcy and starts the end-turn delay.
	 */
	public final void queueTurnEnd() {
		this.inputEnabled = false;
		this.currentCharState.pendingAction = 8;
	}
}
