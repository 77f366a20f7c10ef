/*
 * Runs one seat of a board game and makes its computer moves, holding that seat's money, energy,
 * card hand and timed card effects. reset() prepares the seat for a level, and aiTurn() takes an
 * action code to end the turn, buy cards or play one, using helpers that scan the hand, the
 * players in game.chars and the map in mapView. Timed effects live in slotCards and slotCounts:
 * playCard() stores a card with a turn count, applyEffects() acts on it or clears it, and
 * decrementEffects() counts it down. activeEffects is rebuilt from those arrays as a list of {card
 * index, turns} pairs. Most methods swallow exceptions, so a failure leaves partly updated state
 * instead of propagating.
 */
import java.util.Vector;

public final class AiPlayer
  implements CardData
{
  GameCanvas game;
  CityMap mapView;
  public int seat;
  public int money;
  public int energy;
  /**
   * Rows are picked by level minus one. Column 0 is the starting money read in reset(), and column
   * 1 is not read in this class.
   */
  public int[][] stageConfig = { { 6000, 3 }, { 8000, 4 }, { 10000, 5 } };
  public Vector hand = new Vector();
  public int maxHand = 12;

  /**
   * This class sets phase to 0, 1, 3 or 4. chooseTarget() treats another player with phase 1 or
   * less as a valid target.
   */
  public int phase;
  /**
   * Set to 4 when a card use ends or is skipped, and to 7 by applyEffects() while the map marker
   * has arrived.
   */
  public int pendingAction;
  public int[] slots;
  public Vector placed = new Vector();


  /**
   * Each of the five slots holds a card id, with 0 meaning empty. slotCounts holds remaining turns
   * by card id minus one, so two slots holding the same card share one counter.
   */
  public int[] slotCards = new int[5];
  public int[] slotCounts = new int[11];
  public Vector activeEffects = new Vector();

  public int stepCounter = 0;
  public int cooldown;
  public int roundCount;
  public int mark;
  int lastChoice;
  /**
   * Entries are int[] whose element 1 is an energy cost, used by findAffordableIndex(). The vector
   * is null until reset() runs.
   */
  public java.util.Vector freeCells;
  /**
   * Flag 6 lowers every cost in findAffordableIndex() by one. reset() and clearRound() clear all
   * ten flags.
   */
  public boolean[] usedFlags;
  public boolean cardPlayed = false;

  /**
   * game.mapView is captured here, so it must already be set. reset() must still run before
   * freeCount() or findAffordableIndex(), which need freeCells.
   */
  public AiPlayer(GameCanvas game, int seat){
    this.slots = new int[3];
    this.lastChoice = -1;
    this.usedFlags = new boolean[10];

    this.game = game;
    this.mapView = game.mapView;
    this.seat = seat;
  }

  public final void reset() {
    this.freeCells=new java.util.Vector();
    this.usedFlags = new boolean[10];
    this.hand = new Vector();
    this.maxHand = 12;
    // levelNumber is 1-based and indexes stageConfig, so it must be 1..3; level 2, for example,
    // starts with 8000.
    this.money = this.stageConfig[this.game.levelNumber - 1][0];
    this.energy = 4;
    this.cooldown = 0;
    this.phase = 0;
    this.pendingAction = 0;
    this.clearSlots();

    this.placed=new java.util.Vector();
    this.slots = new int[3];
    this.mark = 0;
    this.roundCount = 0;
    this.cardPlayed = false;
    // Only the seat equal to gameStore.stats[1] is dealt starting cards.
    if (this.seat ==this.game.gameStore.stats[1]){
      // this player starts with three random cards (never card 19)
      try
      {
        java.util.Random random = new java.util.Random();
        for (int j = 0; j < 3; j++){
          int cardId;
          // A draw of 19 is thrown away and redrawn. If a sleep is interrupted, the catch below
          // ends dealing and keeps the cards dealt so far.
          for (cardId = Math.abs(random.nextInt()) % 28 + 1; cardId == 19; Thread.sleep(1L)) cardId = Math.abs(random.nextInt()) % 28 + 1;
          this.hand.addElement(new Integer(cardId));
          Thread.sleep(1L);
        }
      }
      catch (Exception e) {
      }
    }
  }
  /**
   * With 3 entries in freeCells, this returns 7.
   */
  public final int freeCount(){ return 10 - freeCells.size(); }

  /**
   * Energy is clamped at zero, so 2 minus 5 leaves 0.
   */
  public final void reduceEnergy(int amount){
    this.energy -= amount;
    if (this.energy < 0) this.energy = 0;
  }

  /**
   * Empties all five slots, every per-card counter and the derived list. phase is left unchanged.
   */
  public final void clearSlots(){
    for (int i = 0; i < this.slotCards.length; i++) this.slotCards[i] = 0;
    for (int j = 0; j < this.slotCounts.length; j++) this.slotCounts[j] = 0;
    this.activeEffects.removeAllElements();
  }

  /**
   * Stores cardId in the given slot with a turn count, after the special handling for cards 10 and
   * 1, then rebuilds activeEffects.
   */
  public final void playCard(int slot, int cardId, int turns){
    try{
      // Cases 10 and 1 break out of the switch only. Every card still goes on to be stored in its
      // slot below.
      switch (cardId)
      {
      case 10:
        this.stepCounter = 0;
        this.phase = 1;
        break;
      case 1:
        // Card 1 checks the hand for card 28. If it is there, card 28 is discarded and cardPlayed
        // is set, and applyEffects() later shows a different message depending on cardPlayed.
        int heldCard = findFirstIn(new int[] { 28 });
        this.cardPlayed = heldCard != -1;
        if (this.cardPlayed){
          discardCard(heldCard);
          if (this.game.targetChar == this.game.gameStore.stats[1]) { this.money += 500; }
        } else if (this.game.targetChar == this.game.gameStore.stats[1]) this.game.chargeCurrent(400);
        this.phase = 3;
        this.stepCounter = 0;
        // The slots are cleared before card 1 is stored below, so card 1 ends up as the only
        // active effect.
        this.clearSlots();
        break;
      }

      // Reusing a slot zeroes the outgoing card's counter. Because counters are kept per card id,
      // this also zeroes it for any other slot holding that same card.
      if (this.slotCards[slot] != 0) this.slotCounts[(this.slotCards[slot] - 1)] = 0;
      this.slotCards[slot] = cardId;
      // slotCounts is indexed by card id minus 1 and has 11 entries, so cardId must be 1..11. Anything
      // else throws and is swallowed by the catch, leaving the slot half-updated.
      this.slotCounts[(cardId - 1)] = turns;
      this.rebuildEffects();
    }
    catch (Exception e){
    }
  }

  /**
   * Produces one pair per occupied slot. For example, slot 2 holding card 3 with 2 turns left adds
   * {2, 2}.
   */
  public final void rebuildEffects(){
    this.activeEffects.removeAllElements();
    for (int i = 0; i < this.slotCards.length; i++) if (this.slotCards[i] > 0) this.activeEffects.addElement(new int[] { this.slotCards[i] - 1, this.slotCounts[(this.slotCards[i] - 1)] });

  }

  public final void applyEffects(){
    for (int i = 0; i < this.slotCards.length; i++) {
      if (this.slotCards[i] > 0) {
        // A slot whose counter has reached zero is expired: it is cleared here, and an expiring
        // card 1 first sends the map marker home and resets the phase.
        if (this.slotCounts[(this.slotCards[i] - 1)] == 0) {
          switch (this.slotCards[i]){
          case 1:
            this.mapView.returnHome();
            this.cardPlayed = false;
            this.phase = 0;
          }
          this.slotCards[i] = 0;
        } else{
          switch (this.slotCards[i])
          {
          // While card 3 is active, stepsLeft is zeroed and arrived is set, so the end of this
          // method sets pendingAction to 7.
          case 3:
            this.mapView.stepsLeft = 0;
            this.mapView.arrived = true;
            break;
          case 1:
            // The message shown depends on whether card 1 consumed a card 28 when it was played.
            if (this.cardPlayed) this.game.showMessage(6, 22);

            else this.game.showMessage(0, 5);
            break;
          }
        }
      }
    }
    // pendingAction is recomputed on every call, so it only stays 7 while mapView.arrived remains
    // set.
    if (this.mapView.arrived) this.pendingAction = 7; else
      this.pendingAction = 0;
  }

  /**
   * Subtracts one from each occupied slot's counter and relists only those still above zero. A
   * slot that reaches 0 stays filled until applyEffects() clears it. Shared counters mean two
   * slots with one card lose two per call.
   */
  public final void decrementEffects(){
    this.activeEffects.removeAllElements();
    for (int i = 0; i < this.slotCards.length; i++) {
      if (this.slotCards[i] > 0) {
        this.slotCounts[(this.slotCards[i] - 1)] -= 1;
        if (this.slotCounts[(this.slotCards[i] - 1)] > 0) this.activeEffects.addElement(new int[] { this.slotCards[i] - 1, this.slotCounts[(this.slotCards[i] - 1)] });

      }
    }
  }

  /**
   * Action 1 queues the turn end, 3 buys cards and 2 uses a card, and any other value does
   * nothing. When the use branch does not hand a card to showMessage, it ends the action by
   * bumping game.actionCounter and setting pendingAction to 4.
   */
  public final void aiTurn(int action) {
    try {
      switch (action) {
      case 1:
        this.game.queueTurnEnd();
        break;
      case 3:/* 买卡*/
        // Buying needs money above 2000 and at least three free hand places. With maxHand 12, a
        // hand of 9 passes but a hand of 10 skips.
        if ((this.money <= 2000) || (this.hand.size() > this.maxHand - 3)) break;
        int buyNum = this.game.randRange(2, this.maxHand - this.hand.size());
        if (buyNum > 6) buyNum = 5;
        System.out.println("==================   AI buyCard: buyNum=" + buyNum);
        int boughtCount = 0;
        int[] boughtIds = new int[buyNum];
        int c_id = 0;
        while (boughtCount < buyNum) {
          boolean cardOn = false;
          // pickText(1) must leave a candidate in game.selectedCardId, and each loop pass examines
          // one candidate.
          this.game.pickText(1);
          c_id = this.game.selectedCardId;
          // A card already bought this turn is rejected unless it is 14 or 21. Unfilled boughtIds
          // entries are 0, which matches no card id.
          for (int i = 0; i < buyNum; i++) { if ((c_id == boughtIds[i]) && (c_id != 14) && (c_id != 21)) { cardOn = true; break; } }

          if (!cardOn) {
            // The first two candidates are always bought. Later ones need a positive column-1 rate
            // in cardRates and money above the card's price.
            if ((boughtCount < 2) || ((0 < CardData.cardRates[(c_id - 1)][1]) && (this.money > CardData.cardPrices[(c_id - 1)]))) {
              System.out.println("AI buyCard ok~~~~~~~~~~~~~~~~~~~~~~~: c_id=" + c_id);
              this.game.chargeCurrent(CardData.cardPrices[(c_id - 1)]);
              boughtIds[boughtCount] = c_id;
              this.addCard(c_id);
              boughtCount++;
              if (this.money <= 1000) break;
            }
          }
        }
        break;
      case 2:/* 使用卡*/
        try { int useCard_id = 0;
          int targetPlayer = 0;

          // When money is below 2000 and card 16 or 23 is held, it is aimed at the richest player
          // unless that is this seat. The method returns either way, and if every player has 0 or
          // less money the -1 result also counts as another seat.
          if ((this.money < 2000) && ((useCard_id = findFirstIn(new int[] { 16, 23 })) != -1)) {
            targetPlayer = findRichestPlayer();
            if (targetPlayer != this.seat) {
              this.game.selectedCardId = useCard_id;
              this.game.showMessage(6, 0);
            }
            return;
          }

          if (this.hand.size() > 0) {
            int foundIndex = -1;
            int i = 0;
            // The first id found in this order wins. For example, a hand holding 22 and 15 plays
            // 15; with none of these ids in hand, a random card is picked.
            int[] preferred = { 21, 20, 14, 15, 22, 23, 26, 27 };
            while ((foundIndex == -1) && (i < preferred.length))
            {
              if ((foundIndex = this.hand.indexOf(new Integer(preferred[i]))) != -1)
                break;
              i++;
            }

            if (foundIndex != -1)
              useCard_id = preferred[i];
            else {
              useCard_id = ((Integer)this.hand.elementAt(this.game.randRange(0, this.hand.size() - 1))).intValue();
            }
            System.out.println("AI useCard_id:" + useCard_id);
            switch (useCard_id)
            {
            // Cards 17 and 18 are removed from the hand and the action ends with no further
            // effect.
            case 17:
            case 18:
              this.hand.removeElement(new Integer(useCard_id));
              this.game.actionCounter += 1;
              this.pendingAction = 4;
              return;
            case 14:
              ////////放路障的AI//////////////////////////////////////////////
              if (this.findBarrierPos()) {
                this.game.selectedCardId = useCard_id;
                this.game.showMessage(6, 0);
              } else {
                this.game.actionCounter += 1;
                this.pendingAction = 4;
              }
              return;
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
              this.game.selectedCardId = useCard_id;
              this.game.showMessage(6, 0);
              break;
            case 15:
            case 20:
            case 21:
            case 24:
              this.game.selectedCardId = useCard_id;
              // targetChar is overwritten with the chosen target, and -1 means no target, in
              // which case the card is skipped.
              this.game.targetChar = chooseTarget();
              if (this.game.targetChar == -1) {
                this.game.actionCounter += 1;
                this.pendingAction = 4;
              } else {
                this.game.showMessage(6, 1);
              }
              break;
            // These ids, and any id not listed, are removed from the hand and the action ends.
            case 16:
            case 19:
            case 22:
            case 23:
            default:
              this.hand.removeElement(new Integer(useCard_id));
              this.game.actionCounter += 1;
              this.pendingAction = 4; } return;
          } else {
            this.game.actionCounter += 1;
            this.pendingAction = 4;
          }
        } catch (Exception e) {
          this.game.actionCounter += 1;
          this.pendingAction = 4;
        }
        break;
      }
    } catch (Exception e) {
      System.out.println("AI err:" + e.toString());
    }
  }
  /**
   * Returns the card id itself, not its position, for the first listed value present in the hand,
   * or -1. With a hand of [5, 23] and values {16, 23}, it returns 23.
   */
  public final int findFirstIn(int[] values) { int idx = -1; int i = 0;
    while ((idx == -1) && (i < values.length) && (
      (idx = this.hand.indexOf(new Integer(values[i]))) == -1)) i++;

    if (idx != -1) idx = values[i]; return idx; }

  /**
   * The strict comparison keeps the lower index on ties. Players with 0 or less money are never
   * returned, so all such players give -1.
   */
  public final int findRichestPlayer() {
    int max = 0; int richest = -1;
    for (int i = 0; i < this.game.chars.length; i++) { if (max < this.game.chars[i].money) { richest = i; max = this.game.chars[i].money; } }
    return richest;
  }
  /**
   * The first pass runs only with two or fewer cards in hand and money of at least 1500. It checks
   * up to three road cells ahead for a layer-0 value of 3 with an empty layer 1. An exception ends
   * the search and returns the current result.
   */
  public final boolean findBarrierPos() {
    System.out.println("------------findBarrierPos:");
    boolean find=false;
    try{
      int i = 1;
      int row = this.mapView.curRow; int col = this.mapView.curCol;
      if ((this.hand.size() <= 2) && (this.money >= 1500)) {
        int cell[] = this.mapView.nextRoadCell(row, col);
        for (; i <= 3; i++, cell = this.mapView.nextRoadCell(cell[0], cell[1])) {
          if ((this.mapView.layers[0][cell[0]][cell[1]] == 3) && 
            (this.mapView.layers[1][cell[0]][cell[1]] == 0)) { find=true; this.game.selectedMapX = cell[0]; this.game.selectedMapY = cell[1]; break; } 
        } }
      if (!find) {
        int cell[];
        // Up to turn 10, the fallback looks ahead for a selected building with owner -1. Later
        // turns look behind for one whose owner is this seat.
        if (this.game.dayCount <= 10) {
          cell = this.mapView.nextRoadCell(row, col);
          // i advances only on a miss, so at most three cells are examined.
          for (i = 1; i <= 3; cell = this.mapView.nextRoadCell(cell[0], cell[1]))
          {
            Cursor building;
            if (((building = this.mapView.getBuildingAt(cell)).selected) && (building.owner == -1) && (this.mapView.layers[1][cell[0]][cell[1]] == 0))
            {
              this.game.selectedMapX = cell[0]; this.game.selectedMapY = cell[1]; find=true; break;
            }    i++;
          }
        } else
          //在自己领地上放路障
        {
          cell = this.mapView.prevRoadCell(row, col);
          for (i = 1; i <= 3; cell = this.mapView.prevRoadCell(cell[0], cell[1]))
          {
            Cursor building;
            if (((building = this.mapView.getBuildingAt(cell)).selected) && (building.owner == this.seat) && (this.mapView.layers[1][cell[0]][cell[1]] == 0))
            {
              this.game.selectedMapX = cell[0]; this.game.selectedMapY = cell[1]; find=true; break;
            }    i++;
          }
        }
      } } catch (Exception e) {
    }
    return find;
  }
  /**
   * Scans every entry once in circular order, starting just after a random position. With four
   * entries and start 2, it checks 3, 0, 1, 2. It returns the first entry whose cost is at most
   * energy, or -1.
   */
  public final int findAffordableIndex() { int index = -1;
    if (this.freeCells.size() == 0) return -1;
    int start = this.game.randRange(0, this.freeCells.size() - 1); int k = 0;
    for (k = 0; k < this.freeCells.size(); k++) {
      start++;
      start %= this.freeCells.size();
      int[] val = (int[])this.freeCells.elementAt(start);
      if (this.energy < val[1] - (this.usedFlags[6] ? 1 : 0)) continue;
      index = start;
      break;
    }
    return index;
  }
  public final int chooseTarget() { int count = 0; int i = 0; int lucky = 0;
    // Returns -1 when two or more other players have phase above 1.
    for (i = 0; i < this.game.chars.length; i++) { if (i == this.seat) continue; if (this.game.chars[i].phase <= 1) continue; count++;
    }

    if (count >= 2) {
      System.out.println("no one can use card:");
      return -1;
    }
    int max = 0; int richest = -1;

    if ((this.game.selectedCardId == 15) || (this.game.selectedCardId == 20) || (this.game.selectedCardId == 21))
    {
      // Cards 15, 20 and 21 look for the richest eligible other player, returned when randRange(1,
      // 10) is below 6 and it is not the stats[1] seat. Otherwise the stats[1] seat is returned if
      // it is eligible, and -1 if not.
      for (i = 0; i < this.game.chars.length; i++) { if (i == this.seat) continue; if ((this.game.chars[i].phase <= 1) && (max < this.game.chars[i].money)) {
          richest = i; max = this.game.chars[i].money; }
      }
      if ((richest != -1) && (richest != this.game.gameStore.stats[1]) && (this.game.randRange(1, 10) < 6)) return richest;

      if (this.game.chars[this.game.gameStore.stats[1]].phase <= 1) return this.game.gameStore.stats[1];
    } else {
      // The threshold rises with the level: at level 2, a roll below 60 picks the stats[1] seat if
      // it is eligible.
      lucky = this.game.randRange(1, 100);
      if ((lucky < 40 + this.game.levelNumber * 10) && (this.game.chars[this.game.gameStore.stats[1]].phase <= 1))
      {
        return this.game.gameStore.stats[1];
      }

      // Otherwise the first seat among 0..2 that is neither this seat nor stats[1] is returned if
      // eligible, and stats[1] is returned if not.
      for (i = 0; i < 3; i++) { if (i == this.seat) continue; if (i == this.game.gameStore.stats[1]) continue; if (this.game.chars[i].phase <= 1) return i; return this.game.gameStore.stats[1]; } 
      return this.game.gameStore.stats[1];
    }
    return -1; }

  /**
   * Stops with message (1, 2) once the hand is full. Each draw is accepted by its cardRates
   * column, 0 for the stats[1] seat and 1 for others, and after six draws the last one is kept.
   */
  public final void drawRandomCards(int count){
    for (int i = 0; i < count; i++) {
      if (isHandFull()) {
        this.game.showMessage(1, 2);
        return;
      } else {
        int cardId = 0; int tries = 0;
        do {
          tries++;
          cardId = CardData.cardIds[this.game.randRange(0, CardData.cardIds.length - 1)];
        }
        while (this.game.randRange(1, 100) >= CardData.cardRates[(cardId - 1)][(this.seat == this.game.gameStore.stats[1] ? 0 : 1)] && (tries <= 5));
        this.hand.addElement(new Integer(cardId));
      }
    }
  }
  public final boolean isHandFull() {
    if (this.hand.size() >= this.maxHand) return true;
    return false;
  }

  /**
   * Silently ignores the card when the hand is full.
   */
  public final void addCard(int c_id) { if (this.hand.size() >= this.maxHand) return;
    this.hand.addElement(new Integer(c_id));
  }

  public final void discardRandom(int count) {
    for (int j = 0; j < count; j++) {
      if (this.hand.size() < 1) return;
      this.hand.removeElementAt(this.game.randRange(0, this.hand.size() - 1));
    }
  }

  /**
   * Removes only the first matching card, and frees its image when debugOverlay is set.
   */
  public final void discardCard(int cardId) {
    try { this.hand.removeElement(new Integer(cardId));
      if (this.game.debugOverlay) this.game.releaseImages(new String[]{"card_" + cardId});
    }
    catch (Exception e) {
    }
  }

  /**
   * Every placed {row, col} cell is reset to 21 in layer 0 and emptied in layer 1. The 4-by-5
   * layer-1 block at this seat's unitStart is also cleared, and money and energy drop to zero.
   */
  public final void clearRound()
  {
    try {
      this.phase = 4;
      this.clearSlots();
      int[] val = null;
      for (int i = 0; i < this.placed.size(); i++) {
        val = (int[])this.placed.elementAt(i);
        this.mapView.layers[0][val[0]][val[1]] = 21;
        this.mapView.layers[1][val[0]][val[1]] = 0;
      }
      this.placed.removeAllElements();
      this.slots = new int[3];
      for (int j = 0; j < 4; j++)
        for (int k = 0; k < 5; k++)
          this.mapView.layers[1][(this.mapView.unitStart[this.seat][0] + j)][(this.mapView.unitStart[this.seat][1] + k)] = 0;
      this.usedFlags = new boolean[10];
      this.money = 0;
      this.energy = 0;
    } catch (Exception e) {
    }
  }
}
