/*
 * Holds one level's isometric tile map and moves the game pieces across it. loadLevel reads a
 * resource of stacked byte grids: ground codes, occupant and sprite codes, road directions, and a
 * fourth grid that the loader leaves zero and paintMap reads as a sprite variant index. It then
 * walks the direction grid from a start cell to build the closed road loop and its airport list.
 * During a turn, startMove arms a move, update calls advanceMove each frame to scroll the map half
 * a tile and commit steps, and on arrival update dispatches on the landing cell's ground code to
 * the GameCanvas whose state it shares. paintMap draws the grids row by row, so cells lower on
 * screen are drawn over those above them.
 */
import java.io.InputStream;
import java.util.Vector;

/**
 * The price and sprite offset tables used below, such as roadValues, chrOffsets and
 * buildingOffsets, are read from CardData.
 */
public final class CityMap implements CardData {
    public GameCanvas game;

    /**
     * Margins for the ground pass of paintMap: a tile is drawn only when x > -cullLeft and y >
     * game.topY - cullTop.
     */
    public int cullLeft = 0;
    public int cullTop = 0;
    public int tileW = 0;
    public int tileH = 0;
    public int mapPixelHeight = 0;
    public int originX;
    public int originY;
    int level = 0;
    public int mapHeight = 0;
    public int mapWidth = 0;
    /**
     * Indexed [layer][row][col]. Layer 0 holds ground codes (lots 21 to 24, airport 4, unit 9 and
     * others), layer 1 the occupant drawn on the cell (pieces 1 to 3, sprites from 71 up, NPCs 101
     * and 102), layer 2 road directions 0 to 3 that index dirOffsets, and layer 3 a sprite
     * variant. Layer 1 codes above 127 are stored as negative bytes, so readers mask them with
     * 255.
     */
    public byte[][][] layers = null;
    /**
     * Cell of the last ground tile with code 6 found while loading; returnHome moves the current
     * piece there.
     */
    public int[] homePos = null;
    /**
     * Three cells derived from the last layer-1 code 74 found while loading, tried in order by
     * gotoHospital.
     */
    public int[][] hospitalPos = null;
    /**
     * Cells of up to three ground tiles with code 9, shuffled after loading. update treats slot n
     * as character n's. unitStart holds each cell moved up four rows and left one column, and the
     * shuffle keeps it paired with its unitPos entry.
     */
    public int[][] unitPos = new int[3][2];
    public int[][] unitStart = new int[3][2];
    /**
     * Road cells as int pairs in travel order, starting at the loader's start cell; prevRoadCell
     * and NPC placement index into it.
     */
    public Vector road = new Vector();
    /**
     * Road cells whose ground code is 4, in road order, which gotoNextAirport cycles through.
     */
    public Vector airports = new Vector();
    /**
     * Lot faced by the current piece as returned by getBuildingAt. computeBuildCost, countChain,
     * claimBuilding and setBuildingImage all read it, so it must be set before they are called.
     */
    public Cursor pendingBuild = null;
    /**
     * Pixel offset of map cell (0,0); cell (row, col) is drawn at screenX + (col - row) * tileW,
     * screenY + (col + row) * tileH.
     */
    public int screenX = 0;
    public int screenY = 0;
    /**
     * Copy of the offset computed by the last setPosition.
     */
    public int savedX = 0;
    public int savedY = 0;
    /**
     * Cell of the moving piece. advanceMove sets nextRow and nextCol, and update copies them here
     * once stepped is set.
     */
    int curRow = 0;
    int curCol = 0;
    int nextRow = 0;
    int nextCol = 0;
    /**
     * Cell of each of the three pieces; setPosition, startMove and gotoHospital rewrite layer 1
     * from these.
     */
    public int[][] piecePos = new int[3][2];
    /**
     * Row and column deltas for direction codes 0 to 3 (up a row, right a column, down a row, left
     * a column), matching the switch in advanceMove.
     */
    public int[][] dirOffsets = {{-1, 0}, {0, 1}, {1, 0}, {0, -1}};
    public int stepsLeft = 0;
    /**
     * Counts frames of the current move. Two frames make one step, and its parity picks the
     * walking frame in paintMap.
     */
    public int moveTick = 0;
    /**
     * Raised by advanceMove when a step is taken, and cleared by update after it commits the step.
     */
    boolean stepped = false;
    /**
     * Set on the final step so that update can resolve the landing once pendingAction reaches 7.
     */
    boolean arrived = false;
    public boolean moving = false;
    /**
     * Walking-frame offsets added to direction * 3 on even and odd ticks.
     */
    int[] frameOffsets = {1, 2};
    public int cost = 0;
    public int ownerIdx = 0;
    int chainLength = 0;
    /**
     * Relocation delay for NPC types 1 and 2, indexed by type - 1.
     */
    public int[] npcDelays = {3, 2};
    /**
     * NPC types per level index: two NPCs on level 0, four on level 1, eight on level 2. Type t is
     * stamped as layer-1 code 100 + t.
     */
    public int[][] npcTypes = {{1, 2}, {1, 1, 2, 2}, {1, 1, 1, 1, 2, 2, 2, 2}};
    public int[] npcTimers = null;
    public int[][] npcPos = null;
    /**
     * Piece code (1 to 3) that paintMap erases from layer 1 instead of drawing.
     */
    public int clearId = 0;

    public CityMap(GameCanvas game) {
        this.game = game;
    }

    /**
     * lvl is one-based. level is stored zero-based and indexes npcTypes, so only 1 to 3 fit.
     * mapPixelHeight is tileH times rows plus columns; a 20 by 30 map with tileH 8 gives 400.
     */
    public final void loadLevel(int lvl) {
        level = lvl - 1;
        loadMapData(new StringBuffer().append("L").append(lvl).append(".dat").toString());
        mapPixelHeight = tileH * (mapHeight + mapWidth);
    }

    /**
     * Centers the view on a cell: the offsets make that cell project exactly to (originX,
     * originY). With tileW 16, row 2 and col 5, screenX is originX - 48, and painting adds 80 - 32
     * = 48 back. The loop then re-stamps into layer 1 the code of every character not in phase 4,
     * visiting the turn slots after turnIndex, so the current slot's piece is written last and
     * wins a shared cell. Errors are printed and swallowed.
     */
    public final void setPosition(int row, int col) {
        try {
            nextRow = row;
            curRow = row;
            nextCol = col;
            curCol = col;
            screenX = -col * tileW + row * tileW + originX;
            screenY = -col * tileH - row * tileH + originY;
            savedX = screenX;
            savedY = screenY;
            for (int step = 1; step <= game.chars.length; step++) {
                int slot = (game.turnIndex + step) % 3;
                int charIdx = game.turnOrder[slot];
                if (game.chars[charIdx].phase != 4) {
                    layers[1][piecePos[charIdx][0]][piecePos[charIdx][1]] = (byte) (charIdx + 1);
                }
            }
            return;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("setPosition err:").append(ex.toString()).toString());
            return;
        }
    }

    /**
     * Arms a move of the given number of tiles, which update and advanceMove then play out.
     * stepCounter counts consecutive one-step moves made in phase 0 and is reset by any other
     * move. pendingAction 5 tells update to resolve the landing when stepsLeft reaches 0.
     */
    public final void startMove(int steps) {
        System.out.println(new StringBuffer().append("Move s:").append(steps).toString());
        game.inputEnabled = false;
        moving = true;
        moveTick = 0;
        stepsLeft = steps;
        if (steps == 1 && game.currentCharState.phase == 0) {
            game.currentCharState.stepCounter++;
        } else {
            game.currentCharState.stepCounter = 0;
        }
        game.currentCharState.pendingAction = 5;
        // The mover leaves layer 1 because paintMap draws it at the origin while it moves. The
        // other pieces are re-stamped so that one sharing this cell is not lost.
        layers[1][curRow][curCol] = 0;
        for (int n = 0; n < 3; n++) {
            if (n != game.currentChar && game.chars[n].phase != 4) {
                layers[1][piecePos[n][0]][piecePos[n][1]] = (byte) (n + 1);
            }
        }
    }

    /**
     * Centers the view on a cell like setPosition but moves no piece. It then starts a game timer:
     * each call adds one to timerCount and sets the limit and mode that paintMap's building
     * animation reads.
     */
    public final void startTimedAction(int row, int col, int limit, int mode) {
        screenX = -col * tileW + row * tileW + originX;
        screenY = -col * tileH - row * tileH + originY;
        game.timerCount++;
        game.timerLimit = limit;
        game.timedActionMode = mode;
    }

    /**
     * Each cell gets the other piece's code, the position arrays are exchanged by reference, and
     * the view then centers on pieceA's new cell.
     */
    public final void swapPieces(int pieceA, int pieceB) {
        layers[1][piecePos[pieceA][0]][piecePos[pieceA][1]] = (byte) (pieceB + 1);
        layers[1][piecePos[pieceB][0]][piecePos[pieceB][1]] = (byte) (pieceA + 1);
        int[] tmp = piecePos[pieceA];
        piecePos[pieceA] = piecePos[pieceB];
        piecePos[pieceB] = tmp;
        setPosition(piecePos[pieceA][0], piecePos[pieceA][1]);
    }

    /**
     * Runs one frame of a move. On even ticks a step is taken: stepsLeft drops, the next cell is
     * chosen from the current cell's direction, and stepped is raised for update. On every tick
     * the map scrolls half a tile against that direction so the mover stays at the origin. For
     * direction 1, two ticks move screenX by -tileW and screenY by -tileH, which brings cell (row,
     * col+1) to the origin. Because update commits the step after this call, both half-tiles use
     * the departing cell's direction.
     */
    public final void advanceMove() {
        moveTick++;
        if (moveTick % 2 == 0) {
            stepsLeft--;
            if (stepsLeft == 0) {
                moving = false;
            }
            switch (layers[2][curRow][curCol]) {
                case 0:
                    nextRow--;
                    break;
                case 1:
                    nextCol++;
                    break;
                case 2:
                    nextRow++;
                    break;
                case 3:
                    nextCol--;
                    break;
                default:
                    break;
            }
            stepped = true;
        }
        switch (layers[2][curRow][curCol]) {
            case 0:
                screenX -= tileW / 2;
                screenY += tileH / 2;
                return;
            case 1:
                screenX -= tileW / 2;
                screenY -= tileH / 2;
                return;
            case 2:
                screenX += tileW / 2;
                screenY -= tileH / 2;
                return;
            case 3:
                screenX += tileW / 2;
                screenY += tileH / 2;
                break;
            default:
                break;
        }
    }

    /**
     * Reads the map resource whose path is built from level; fileName is only printed. The format
     * is one byte of width, one of height, then three grids of height*width bytes in row-major
     * order for layers 0 to 2. While reading, it records the road start, unit, home and hospital
     * cells and converts the direction bytes. Any exception, such as a null stream for a missing
     * resource, is printed and ends loading early.
     */
    private final void loadMapData(String fileName) {
        System.out.println(new StringBuffer().append("readMapData:").append(fileName).toString());
        try {
            String path = new StringBuffer().append("/L").append(level + 1).append(".MAP").toString();
            InputStream stream = getClass().getResourceAsStream(path);
            mapWidth = stream.read();
            mapHeight = stream.read();
            layers = new byte[4][mapHeight][mapWidth];
            // The road walk starts from the first cell in reading order with ground code 1 to 19
            // and a nonzero column. A match in column 0 is recorded but replaced by the next
            // match.
            int firstRow = 0;
            int firstCol = 0;
            int unitCount = 0;
            for (int layer = 0; layer < 3; layer++) {
                for (int row = 0; row < layers[0].length; row++) {
                    for (int col = 0; col < layers[0][0].length; col++) {
                        layers[layer][row][col] = (byte) stream.read();
                        switch (layer) {
                            case 0:
                                if (firstCol == 0 && layers[0][row][col] > 0 && layers[0][row][col] < 20) {
                                    firstRow = row;
                                    firstCol = col;
                                }
                                // Only the first three code-9 cells are kept.
                                if (unitCount < 3 && layers[0][row][col] == 9) {
                                    unitPos[unitCount][0] = row;
                                    unitPos[unitCount][1] = col;
                                    unitStart[unitCount][0] = row - 4;
                                    unitStart[unitCount][1] = col - 1;
                                    unitCount++;
                                }
                                if (layers[0][row][col] == 6) {
                                    homePos = new int[]{row, col};
                                }
                                break;
                            case 1:
                                if (layers[1][row][col] == 74) {
                                    // Each later code 74 replaces the list, so the last one in the
                                    // map wins.
                                    hospitalPos = new int[][]{{row + 1, col + 2}, {row, col + 2}, {row + 1, col + 1}};
                                    for (int n = 0; n < 3; n++) {
                                        System.out.println(new StringBuffer().append("k hospital:").append(n)
                                                .append(" ").append(hospitalPos[n][0]).append(" ").append(hospitalPos[n][1]).toString());
                                    }
                                }
                                break;
                            case 2:
                                // direction codes are stored offset by 220
                                layers[2][row][col] = (byte) ((layers[2][row][col] & 255) - 220);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            stream.close();
            // Two random swaps of slot 0 with a slot picked by game.randRange(0, 2) shuffle which
            // unit cell goes to which character. unitPos and unitStart are swapped together so
            // their pairing holds. With fewer than three code-9 cells, the unfilled slots keep
            // whatever they held before.
            for (int swapNo = 0; swapNo < 2; swapNo++) {
                int swap = game.randRange(0, 2);
                int[] savedPos = unitPos[0];
                int[] savedStart = unitStart[0];
                unitPos[0] = unitPos[swap];
                unitStart[0] = unitStart[swap];
                unitPos[swap] = savedPos;
                unitStart[swap] = savedStart;
            }
            // New vectors, so loading another level does not append to the previous road.
            road = new Vector();
            airports = new Vector();
            road.addElement(new int[]{firstRow, firstCol});
            if (layers[0][firstRow][firstCol] == 4) {
                airports.addElement(new int[]{firstRow, firstCol});
            }
            // Follows the direction grid from the start cell until it returns there, so the
            // direction layer must form one closed loop through the start. A path that never
            // returns keeps looping, and one that leaves the grid throws and is caught below.
            for (int[] roadCell = nextRoadCell(firstRow, firstCol); roadCell[0] != firstRow || roadCell[1] != firstCol; roadCell = nextRoadCell(roadCell[0], roadCell[1])) {
                if (layers[0][roadCell[0]][roadCell[1]] == 4) {
                    airports.addElement(new int[]{roadCell[0], roadCell[1]});
                }
                road.addElement(roadCell);
            }
            // NPC state is sized by this level's entry in npcTypes.
            npcTimers = new int[npcTypes[level].length];
            npcPos = new int[npcTypes[level].length][2];
            return;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("readMapData err:").append(ex.toString()).toString());
            return;
        }
    }

    /**
     * Returns a new pair for the cell one step along this cell's direction; direction 2 at (4,7)
     * gives (5,7). A direction byte outside 0 to 3 throws.
     */
    public final int[] nextRoadCell(int row, int col) {
        return new int[]{row + dirOffsets[layers[2][row][col]][0], col + dirOffsets[layers[2][row][col]][1]};
    }

    /**
     * Finds the cell's index in road by linear search and returns the element before it, wrapping:
     * index 0 of a 40-cell road gives 39. A cell not on the road counts as index 0, so the last
     * road cell is returned. An empty road throws on the modulo.
     */
    public final int[] prevRoadCell(int row, int col) {
        int foundIdx = 0;
        for (int k = 0; k < road.size(); k++) {
            int[] cell;
            if ((cell = (int[]) road.elementAt(k))[0] == row && cell[1] == col) {
                foundIdx = k;
                break;
            }
        }
        int prevIdx = (foundIdx + road.size() - 1) % road.size();
        System.out.println(new StringBuffer().append("/////////////////////prevRoad_Arr:now_index prev_index=")
                .append(foundIdx).append(" ").append(prevIdx).toString());
        return (int[]) road.elementAt(prevIdx);
    }

    /**
     * Places each of the level's NPCs on a random road cell whose layer-1 code is 0, stamping 101
     * for type 1 or 102 for type 2, and draws its first delay from game.randRange(2, 6). The retry
     * loop has no limit, so an empty road cell must remain for each NPC.
     */
    public final void deployNpcs() {
        System.out.println(new StringBuffer().append("deployNPC: lv=").append(level).toString());
        for (int n = 0; n < npcTypes[level].length; n++) {
            int done = 0;
            while (done == 0) {
                int[] cell = (int[]) road.elementAt(game.randRange(0, road.size() - 1));
                if (layers[1][cell[0]][cell[1]] == 0) {
                    layers[1][cell[0]][cell[1]] = (byte) (101 + npcTypes[level][n] - 1);
                    npcPos[n][0] = cell[0];
                    npcPos[n][1] = cell[1];
                    npcTimers[n] = game.randRange(2, 6);
                    done = 1;
                }
            }
        }
    }

    /**
     * Counts each NPC down once per call. When its timer expires, the NPC moves to a random empty
     * road cell and its timer is reset from npcDelays, e.g. 3 for type 1. The new cell is stamped
     * first. The old one is cleared only if it still shows this NPC's code, so a piece that landed
     * there is not erased. As in deployNpcs, an empty road cell is needed to finish.
     */
    public final void tickNpcs() {
        for (int n = 0; n < npcTimers.length; n++) {
            npcTimers[n]--;
            if (npcTimers[n] <= 0) {
                int done = 0;
                while (done == 0) {
                    int[] cell = (int[]) road.elementAt(game.randRange(0, road.size() - 1));
                    if (layers[1][cell[0]][cell[1]] == 0) {
                        layers[1][cell[0]][cell[1]] = (byte) (101 + npcTypes[level][n] - 1);
                        npcTimers[n] = npcDelays[npcTypes[level][n] - 1];
                        if (layers[1][npcPos[n][0]][npcPos[n][1]] == (byte) (101 + npcTypes[level][n] - 1)) {
                            layers[1][npcPos[n][0]][npcPos[n][1]] = 0;
                        }
                        npcPos[n][0] = cell[0];
                        npcPos[n][1] = cell[1];
                        done = 1;
                    }
                }
            }
        }
    }

    /**
     * Sets ownerIdx and chainLength from pendingBuild and derives cost. The surcharges stack in
     * order: flag 9 with lastChoice 2 scales by 150/100 in integer math after any doubling, so 600
     * doubled to 1200 becomes 1800. A lot with floor above 0 needs type 1 to 3 to index
     * roadValues.
     */
    public final void computeBuildCost() {
        ownerIdx = pendingBuild.owner;
        chainLength = countChain();
        // Base cost comes from the type/floor table, or 100 for an empty lot, and is multiplied
        // by the chain length; for example, a base of 200 with a chain of 3 gives 600, or 1200
        // with owner flag 1 set.
        cost = (pendingBuild.floor > 0 ? CardData.roadValues[pendingBuild.type - 1][pendingBuild.floor - 1] : 100) * chainLength;
        if (game.chars[ownerIdx].usedFlags[1]) {
            cost *= 2;
        }
        if (game.chars[ownerIdx].usedFlags[9] && game.chars[ownerIdx].lastChoice == 2) {
            cost = cost * 150 / 100;
        }
    }

    /**
     * Counts the lot itself plus the unbroken runs of ground code ownerIdx + 22 on both sides of
     * it. The axis comes from the direction of the piece's cell, not the lot's: codes other than 1
     * and 3 walk along rows, and 1 and 3 walk along columns. Owner 1 (code 23) with two matching
     * lots above and one below gives 4. Each run must meet a different tile before the grid edge,
     * or the index throws. ownerIdx must already be set, as computeBuildCost does.
     */
    public final int countChain() {
        int chain = 1;
        int row = pendingBuild.row;
        int col = pendingBuild.col;
        // count neighbouring lots of the same owner along the road's cross axis
        if (layers[2][curRow][curCol] != 1 && layers[2][curRow][curCol] != 3) {
            int r1 = row;
            int c1 = col;
            while (layers[0][--r1][c1] == ownerIdx + 22) {
                chain++;
            }
            int r2 = row;
            int c2 = col;
            while (layers[0][++r2][c2] == ownerIdx + 22) {
                chain++;
            }
        } else {
            int r1 = row;
            int c1 = col;
            while (layers[0][r1][--c1] == ownerIdx + 22) {
                chain++;
            }
            int r2 = row;
            int c2 = col;
            while (layers[0][r2][++c2] == ownerIdx + 22) {
                chain++;
            }
        }
        return chain;
    }

    /**
     * When the current cell is on the airport list, moves the current piece to the next airport in
     * road order and centers the view there. The last airport wraps to the first, so with three
     * airports index 2 goes to 0. From any other cell it does nothing.
     */
    public final void gotoNextAirport() {
        System.out.println(new StringBuffer().append("goto_Next_AirPort:").append(curRow).append(" ").append(curCol).toString());
        for (int k = 0; k < airports.size(); k++) {
            int[] cell;
            if ((cell = (int[]) airports.elementAt(k))[0] == curRow && cell[1] == curCol) {
                k++;
                int nextIdx = k % airports.size();
                int[] target = (int[]) airports.elementAt(nextIdx);
                // The old cell is cleared before the new one is stamped, so with a single airport
                // the piece stays stamped on its own cell.
                layers[1][curRow][curCol] = 0;
                layers[1][target[0]][target[1]] = (byte) (game.currentChar + 1);
                piecePos[game.currentChar][0] = curRow = target[0];
                piecePos[game.currentChar][1] = curCol = target[1];
                setPosition(target[0], target[1]);
                return;
            }
        }
    }

    /**
     * Sends a piece to the first hospital cell with an empty layer 1 and starts a timed action
     * there with limit 1000 and the given mode. Phase 3 is set first, so it stays set even if
     * hospitalPos is null and the rest is skipped by the silent catch.
     */
    public final void gotoHospital(int charIdx, int mode) {
        try {
            game.chars[charIdx].phase = 3;
            // If all three cells are occupied, these stay 0 and the piece goes to cell (0,0).
            int hosRow = 0;
            int hosCol = 0;
            for (int n = 0; n < 3; n++) {
                if (layers[1][hospitalPos[n][0]][hospitalPos[n][1]] == 0) {
                    hosRow = hospitalPos[n][0];
                    hosCol = hospitalPos[n][1];
                    break;
                }
            }
            layers[1][piecePos[charIdx][0]][piecePos[charIdx][1]] = 0;
            piecePos[charIdx][0] = hosRow;
            piecePos[charIdx][1] = hosCol;
            // Unlike setPosition, this re-stamps all three pieces whatever their phase.
            for (int n = 0; n < piecePos.length; n++) {
                layers[1][piecePos[n][0]][piecePos[n][1]] = (byte) (n + 1);
            }
            System.out.println(new StringBuffer().append("gotoHospital:hos_0,hos_1=").append(hosRow).append(" ").append(hosCol)
                    .toString());
            startTimedAction(hosRow, hosCol, 1000, mode);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Resets the current character to phase 0 with no pending action, then moves its piece to
     * homePos, where setPosition centers the view and re-stamps the pieces. If the map has no
     * code-6 tile, homePos is null and the move is skipped by the catch after the reset.
     */
    public final void returnHome() {
        game.currentCharState.phase = 0;
        game.currentCharState.pendingAction = -1;
        try {
            layers[1][curRow][curCol] = 0;
            piecePos[game.currentChar][0] = curRow = homePos[0];
            piecePos[game.currentChar][1] = curCol = homePos[1];
            setPosition(curRow, curCol);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Maps a landing cell to the lot it faces. Ground code 12 means the lot is one column to the
     * left; any other code (13 in update) means one row up.
     */
    public final Cursor getBuildingAt(int[] pos) {
        int[] probe = {-1, -1};
        if (layers[0][pos[0]][pos[1]] == 12) {
            probe[0] = pos[0];
            probe[1] = pos[1] - 1;
        } else {
            probe[0] = pos[0] - 1;
            probe[1] = pos[1];
        }
        return readBuildingData(probe[0], probe[1]);
    }

    /**
     * Builds a Cursor for the lot at a cell. A row of -1 returns a new Cursor unchanged. An
     * out-of-range cell leaves tile at -1 and is reported as not selected. For a lot, an anchor of
     * 0 is an empty lot of type 0, floor 0. Image ranges 193 to 201, 202 to 210 and 211 to 219
     * give types 1 to 3; anchor 207 for owner 2 is type 2, floor (207-199-2)/3 = 2. Other anchors
     * leave type and floor at their Cursor defaults.
     */
    public final Cursor readBuildingData(int row, int col) {
        System.out.println(new StringBuffer().append("getBuildData bu0 bu1:").append(row).append(" ").append(col)
                .toString());
        Cursor data = new Cursor();
        if (row != -1) {
            data.row = row;
            data.col = col;
            byte tile = -1;
            try {
                tile = layers[0][data.row][data.col];
            } catch (ArrayIndexOutOfBoundsException ex) {
            }
            System.out.println(new StringBuffer().append("getBuildData bData.bu0 bData.bu1:").append(data.row).append(", ")
                    .append(data.col).append(", ").append(tile).toString());
            // Codes 21 to 24 are lots. Code 21 is unowned and leaves owner at its Cursor default,
            // while 22 to 24 map to owners 0 to 2.
            if (tile >= 21 && tile <= 24 && tile != -1) {
                System.out.println("isBuilding = true: ");
                data.selected = true;
                if (tile >= 22 && tile <= 24) {
                    data.owner = tile - 22;
                }
                data.anchor = layers[1][data.row][data.col] & 255;
                System.out.println(new StringBuffer().append("getBuildData bData.imgId:").append(data.anchor).toString());
                if (data.anchor == 0) {
                    data.type = 0;
                    data.floor = 0;
                } else if (data.anchor >= 193 && data.anchor <= 201) {
                    data.type = 1;
                    // Image codes are laid out as base, plus 3 for each floor, plus the owner. For
                    // example, code 199 for owner 0 gives a floor of (199-190-0)/3 = 3.
                    data.floor = (data.anchor - 190 - data.owner) / 3;
                } else if (data.anchor >= 202 && data.anchor <= 210) {
                    data.type = 2;
                    data.floor = (data.anchor - 199 - data.owner) / 3;
                } else if (data.anchor >= 211 && data.anchor <= 219) {
                    data.type = 3;
                    data.floor = (data.anchor - 208 - data.owner) / 3;
                }
                System.out.println(new StringBuffer().append("bData.buType bData.buFloor:").append(data.type).append(" ")
                        .append(data.floor).toString());
            } else {
                System.out.println("isBuilding = false:");
                data.selected = false;
            }
        }
        return data;
    }

    /**
     * Clears every layer-1 code above 3 on road cells, keeping empty cells and the three piece
     * codes. Codes stored as negative bytes are included because of the mask.
     */
    public final void clearCollectedItems() {
        for (int k = 0; k < road.size(); k++) {
            int[] cell = (int[]) road.elementAt(k);
            if ((layers[1][cell[0]][cell[1]] & 255) > 3) {
                layers[1][cell[0]][cell[1]] = 0;
            }
        }
    }

    /**
     * Makes the picked cell an unowned lot (code 21) and removes whatever layer 1 drew on it.
     */
    public final void setHomeTile() {
        layers[0][game.pickedCell[0]][game.pickedCell[1]] = 21;
        layers[1][game.pickedCell[0]][game.pickedCell[1]] = 0;
    }

    /**
     * Projects the cell with the current offsets. Returns false only when x lies between
     * -game.mapWidth and the canvas width and y lies between game.topY - game.mapHeight and
     * game.bottomY, all bounds exclusive.
     */
    public final boolean isOffScreen(int row, int col) {
        int x = screenX + col * tileW - row * tileW;
        int y = screenY + col * tileH + row * tileH;
        if (x > -game.mapWidth && x < game.getWidth() && y > game.topY - game.mapHeight && y < game.bottomY) {
            return false;
        }
        return true;
    }

    /**
     * Returns the unit slot whose cell is the current cell, or -1; update uses the result as a
     * character index.
     */
    public final int findUnitIndex() {
        for (int n = 0; n < 3; n++) {
            if (unitPos[n][0] == curRow && unitPos[n][1] == curCol) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Changes a building image by floors. floorIdx is (code - 193) / 3, which is 3 * (type - 1) +
     * floor - 1 for the codes readBuildingData decodes; the remainder mod 3 is the owner offset,
     * kept through every change. Mode 0 jumps straight to the top floor (grow 1) or removes the
     * building. Other modes add or remove one floor. Compound byte assignment wraps, so the masked
     * code stays correct: 203 stored as -53 plus 3 reads back as 206.
     */
    public final void changeBuildTile(int row, int col, int grow, int mode) {
        int tileVal;
        int floorIdx;
        if ((floorIdx = ((tileVal = layers[1][row][col] & 255) - 193) / 3) >= 0 && floorIdx <= 8) {
            int[] bases = {199, 208, 217};
            if (mode == 0) {
                // Code 203 (type 2, floor 1, owner 1) has floorIdx 3 and becomes 208 + 1 = 209,
                // which decodes as type 2, floor 3.
                if (grow == 1) {
                    // The type (floorIdx / 3) picks the top-floor base and (tileVal-193)%3, the
                    // seat, the offset.
                    layers[1][row][col] = (byte) (bases[floorIdx / 3] + (tileVal - 193) % 3);
                    return;
                }
                layers[1][row][col] = 0;
                return;
            }
            // Floor indices 2, 5 and 8 are top floors, so growing leaves them unchanged.
            if (grow == 1) {
                switch (floorIdx) {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                    case 6:
                    case 7:
                        layers[1][row][col] += 3;
                        break;
                    default:
                        break;
                }
                return;
            }
            // Shrinking a first floor (index 0, 3 or 6) removes the building; higher floors drop
            // by one.
            switch (floorIdx) {
                case 0:
                case 3:
                case 6:
                    layers[1][row][col] = 0;
                    return;
                case 1:
                case 2:
                case 4:
                case 5:
                case 7:
                case 8:
                    layers[1][row][col] -= 3;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Marks the pending lot as owned by the current character, codes 22 to 24 for characters 0 to
     * 2.
     */
    public final void claimBuilding() {
        layers[0][pendingBuild.row][pendingBuild.col] = (byte) (22 + game.currentChar);
    }

    /**
     * Places a first-floor building of type typeIdx + 1 with the owner offset. typeIdx 1 for
     * character 2 gives 204, which readBuildingData decodes as floor (204-199-2)/3 = 1.
     */
    public final void setBuildingImage(int typeIdx) {
        int[] bases = {193, 202, 211};
        layers[1][pendingBuild.row][pendingBuild.col] = (byte) (bases[typeIdx] + game.currentChar);
    }

    /**
     * Per-frame driver for movement and landing. It advances the move, commits any step into
     * curRow, curCol and piecePos, and on the last step stamps the mover back into layer 1. It
     * then decides whether a message must be answered first (pendingAction 6) or the landing can
     * be resolved now (7). The resolving switch runs in the same call when 7 was set, otherwise on
     * a later call once pendingAction is 7. Any exception is swallowed silently.
     */
    public final void update() {
        try {
            if (moving) {
                advanceMove();
            }
            if (stepped) {
                curRow = nextRow;
                curCol = nextCol;
                piecePos[game.currentChar][0] = curRow;
                piecePos[game.currentChar][1] = curCol;
                // An occupant code of 91 on the entered cell ends the move there, which then
                // triggers the landing below.
                if (layers[1][curRow][curCol] == 91) {
                    stepsLeft = 0;
                    moving = false;
                }
                // Entering the character's own unit cell pays 1500 on every pass, not only when
                // the move ends there.
                if (unitPos[game.currentChar][0] == curRow && unitPos[game.currentChar][1] == curCol) {
                    game.currentCharState.money += 1500;
                    game.showMessage(0, 0);
                }
                if (stepsLeft == 0 && game.currentCharState.pendingAction == 5) {
                    arrived = true;
                    // The occupant is read before the mover's code overwrites it. Codes 101 and
                    // 102 are NPCs, whose message (index landedCode - 101) is shown before the
                    // landing resolves.
                    byte landedCode = layers[1][curRow][curCol];
                    layers[1][curRow][curCol] = (byte) (game.currentChar + 1);
                    game.currentCharState.pendingAction = 6;
                    game.inputEnabled = false;
                    switch (landedCode) {
                        case 101:
                        case 102:
                            game.showMessage(5, landedCode - 101);
                            break;
                        default:
                            game.currentCharState.pendingAction = 7;
                            break;
                    }
                }
                stepped = false;
            }
            if (arrived && game.currentCharState.pendingAction == 7) {
                arrived = false;
                // Resolves the landing by ground code: 1 and 2 roll events, 3 and 4 check card and
                // flag state, 9 is a unit cell, and 12 and 13 face a lot. Every other code ends
                // the turn.
                switch (layers[0][curRow][curCol]) {
                    case 1:
                        game.rollEvent();
                        break;
                    case 2:
                        game.rollRoadEvent();
                        break;
                    case 3:
                        // A nonzero slotCards[3] ends the turn here. Otherwise a human player gets
                        // the store with input back on, and a computer player gets message 5 of
                        // group 1.
                        if (game.currentCharState.slotCards[3] != 0) {
                            game.queueTurnEnd();
                            break;
                        }
                        if (game.playerTurn) {
                            game.inputEnabled = true;
                            game.showStoreCards();
                            break;
                        }
                        game.showMessage(1, 5);
                        break;
                    case 4:
                        // Without flag 5 this ends the turn. With it, a human gets message 9; a
                        // computer gets message 11 when game.randRange(1, 10) is 5 or less, and
                        // otherwise ends the turn.
                        if (game.currentCharState.usedFlags[5]) {
                            if (game.playerTurn) {
                                game.showMessage(0, 9);
                                break;
                            }
                            if (game.randRange(1, 10) <= 5) {
                                game.showMessage(0, 11);
                                break;
                            }
                            game.queueTurnEnd();
                            break;
                        }
                        game.queueTurnEnd();
                        break;
                    case 9:
                        int unitIdx;
                        // On another character's unit with flag 3, the mover pays that character
                        // 400 per freeCount, so 3 gives 1200.
                        if ((unitIdx = findUnitIndex()) == game.currentChar) {
                            game.showMessage(0, 12);
                            break;
                        }
                        if (game.chars[unitIdx].usedFlags[3]) {
                            cost = game.chars[unitIdx].freeCount() * 400;
                            game.setTransfer(game.currentChar, unitIdx, cost);
                            game.showMessage(0, 2);
                            break;
                        }
                        game.queueTurnEnd();
                        break;
                    case 12:
                    case 13:
                        // With slotCards[3] nonzero, the only charge is the transfer to another
                        // owner. Otherwise a human player gets message group 2 or setRoadData
                        // depending on ownership and floor, or the transfer. A computer player
                        // needs over 300 on an unowned lot, over 600 and over game.roadCost on its
                        // own empty lot, and over roadCosts for the type to go on upgrading.
                        // Positive waitTurns replaces any transfer with message 8 of group 4.
                        pendingBuild = getBuildingAt(new int[]{curRow, curCol});
                        if (pendingBuild.selected) {
                            if (game.currentCharState.slotCards[3] != 0) {
                                if (pendingBuild.owner != -1 && pendingBuild.owner != game.currentChar) {
                                    computeBuildCost();
                                    if (game.waitTurns > 0) {
                                        game.showMessage(4, 8);
                                        break;
                                    }
                                    game.setTransfer(game.currentChar, ownerIdx, cost);
                                    game.showMessage(0, 2);
                                    break;
                                }
                                game.queueTurnEnd();
                                break;
                            }
                            if (game.playerTurn) {
                                if (pendingBuild.owner == -1) {
                                    game.showMessage(2, 0);
                                    break;
                                }
                                if (pendingBuild.owner == game.currentChar) {
                                    if (pendingBuild.floor == 0) {
                                        game.setRoadData(0);
                                        break;
                                    }
                                    if (pendingBuild.floor > 2) {
                                        game.queueTurnEnd();
                                        break;
                                    }
                                    game.showMessage(2, 1);
                                    break;
                                }
                                computeBuildCost();
                                if (game.waitTurns > 0) {
                                    game.showMessage(4, 8);
                                    break;
                                }
                                game.setTransfer(game.currentChar, ownerIdx, cost);
                                game.showMessage(0, 2);
                                break;
                            }
                            if (pendingBuild.owner == -1) {
                                if (game.currentCharState.money > 300) {
                                    game.showMessage(2, 4);
                                    break;
                                }
                                game.queueTurnEnd();
                                break;
                            }
                            if (pendingBuild.owner == game.currentChar) {
                                if (pendingBuild.floor == 0) {
                                    if (game.currentCharState.money > 600) {
                                        // setRoadData is called with a random type 0 to 2 before
                                        // game.roadCost is compared.
                                        game.setRoadData(game.randRange(0, 2));
                                        if (game.currentCharState.money > game.roadCost) {
                                            game.showMessage(2, 5);
                                            break;
                                        }
                                        game.queueTurnEnd();
                                        break;
                                    }
                                    game.queueTurnEnd();
                                    break;
                                }
                                // A building with a floor above 2 is at the top floor and cannot
                                // be upgraded.
                                if (pendingBuild.floor > 2) {
                                    game.queueTurnEnd();
                                    break;
                                }
                                if (game.currentCharState.money > CardData.roadCosts[pendingBuild.type - 1]) {
                                    game.showMessage(2, 6);
                                    break;
                                }
                                game.queueTurnEnd();
                                break;
                            }
                            computeBuildCost();
                            if (game.waitTurns > 0) {
                                game.showMessage(4, 8);
                                break;
                            }
                            game.setTransfer(game.currentChar, ownerIdx, cost);
                            game.showMessage(0, 2);
                            break;
                        }
                        game.queueTurnEnd();
                        break;
                    default:
                        game.queueTurnEnd();
                        break;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws in two passes. The ground pass draws layer 0 with tight culling and the selection
     * marker. The occupant pass draws layer 1 pieces and sprites, the fire overlay and the moving
     * piece, with wide margins of 300 by 150. Both go row by row, so later cells overlap earlier
     * ones. Errors are printed and the rest of the frame is skipped.
     */
    public final void paintMap() {
        try {
            for (int row = 0; row < layers[0].length; row++) {
                for (int col = 0; col < layers[0][0].length; col++) {
                    int x = screenX + col * tileW - row * tileW;
                    int y = screenY + col * tileH + row * tileH;
                    // With positive tile sizes, x and y only grow with the column within a row, so
                    // once a cell is past the right or bottom edge the rest of the row is too.
                    if (x >= game.getWidth()) {
                        break;
                    }
                    if (y >= game.bottomY) {
                        break;
                    }
                    if (x > -cullLeft && y > game.topY - cullTop) {
                        if (layers[0][row][col] > 0) {
                            // Codes 17 and 18 reuse the images of 12 and 13.
                            game.drawImage(new StringBuffer().append("map_")
                                    .append(layers[0][row][col] != 17 && layers[0][row][col] != 18 ? layers[0][row][col]
                                    : layers[0][row][col] - 5).toString(), x, y);
                        }
                        // selectedMapX is compared with the row and selectedMapY with the column.
                        if (game.selectingMapTile && row == game.selectedMapX && col == game.selectedMapY) {
                            game.drawImage("select", x, y);
                        }
                    }
                }
            }
            // flip persists across cells, so a sprite on the last row reuses the value set by the
            // previous sprite.
            int flip = 0;
            for (int row = 0; row < layers[0].length; row++) {
                for (int col = 0; col < layers[0][0].length; col++) {
                    int x = screenX + col * tileW - row * tileW;
                    int y = screenY + col * tileH + row * tileH;
                    if (x >= game.getWidth() + 300) {
                        break;
                    }
                    if (y >= game.getHeight() + 150) {
                        break;
                    }
                    if (x > -300 && y > -150) {
                        int code;
                        if ((code = layers[1][row][col] & 255) > 0 && code <= 3) {
                            // The piece named by clearId is erased here instead of drawn. Pieces 1
                            // and 2 use frame direction * 3 of their cell, and piece 3 uses
                            // direction * 5.
                            if (code == clearId) {
                                layers[1][row][col] = 0;
                            } else if (code != 3) {
                                game.drawFrame(new StringBuffer().append("char").append(layers[1][row][col]).toString(),
                                        x + CardData.chrOffsets[code - 1][0] - 256, y + CardData.chrOffsets[code - 1][1] - 256, layers[2][row][col] * 3);
                            } else {
                                game.drawFrame("char3", x + CardData.chrOffsets[code - 1][0] - 256, y + CardData.chrOffsets[code - 1][1] - 256, layers[2][row][col] * 5);
                            }
                        } else if (code >= 71 && code < 101) {
                            int k = code - 71;
                            int sx = x + CardData.viewOffsets[k][0] - 256;
                            int sy = y + CardData.viewOffsets[k][1] - 256;
                            if (isSpriteVisible(sx, sy, new StringBuffer().append("view_").append(code).toString())) {
                                if (row + 1 < layers[0].length) {
                                    // Sprites are mirrored when the cell below runs along columns
                                    // (direction 1 or 3).
                                    flip = layers[2][row + 1][col] != 1 && layers[2][row + 1][col] != 3 ? 0 : 1;
                                }
                                game.drawSpriteDir(new StringBuffer().append("view_").append(code).toString(), sx, sy, flip);
                            }
                        } else if (code >= 101 && code < 121) {
                            int k = code - 101;
                            int sx = x + CardData.npcOffsets[k][0] - 256;
                            int sy = y + CardData.npcOffsets[k][1] - 256;
                            if (isSpriteVisible(sx, sy, new StringBuffer().append("npc_").append(code).toString())) {
                                game.drawSpriteDir(new StringBuffer().append("npc_").append(code).toString(), sx, sy, 0);
                            }
                        } else if (code >= 121 && code < 191) {
                            int k = code - 121;
                            // Layer 3 selects which offset variant a home sprite uses. Code 138's
                            // bob is tickCount / 3 % 3 * 5, cycling through 0, 5 and 10 pixels and
                            // changing every third tick.
                            int sx = x + CardData.homeOffsets[k][layers[3][row][col]][0];
                            // building 138 bobs up and down with the animation tick
                            int sy = y + CardData.homeOffsets[k][layers[3][row][col]][1] + (code == 138 ? GameCanvas.tickCount / 3 % 3 * 5 : 0);
                            // While timerCount is below roundTicks(timerLimit - 500), the building
                            // is shifted up by (sy + height) / roundTicks(timerLimit - 500) for
                            // each tick left until roundTicks(timerLimit). The shift shrinks as
                            // the timer runs; from that threshold on it is 0 and the building is
                            // drawn in place.
                            if (row == game.homeBuildTileX && col == game.homeBuildTileY && game.timedActionMode == 2 && game.timerCount > 0) {
                                sy -= (sy + game.imageHeight(new StringBuffer().append("building_").append(code).toString()))
                                        / game.roundTicks(game.timerLimit - 500) * (game.roundTicks(game.timerLimit - 500) - game.timerCount > 0 ? game.roundTicks(game.timerLimit) - game.timerCount : 0);
                            }
                            if (isSpriteVisible(sx, sy, new StringBuffer().append("building_").append(code).toString())) {
                                game.drawSpriteDir(new StringBuffer().append("building_").append(code).toString(), sx, sy, 0);
                            }
                        } else if (code >= 191 && code < 220) {
                            int k = code - 191;
                            int sx = x + CardData.buildingOffsets[k][0] - 256;
                            int sy = y + CardData.buildingOffsets[k][1] - 256;
                            if (isSpriteVisible(sx, sy, new StringBuffer().append("building_").append(code).toString())) {
                                if (row + 1 < layers[0].length) {
                                    flip = layers[2][row + 1][col] != 1 && layers[2][row + 1][col] != 3 ? 0 : 1;
                                }
                                game.drawSpriteDir(new StringBuffer().append("building_").append(code).toString(), sx, sy, flip);
                            }
                        }
                        // The fire overlay is drawn over whatever the picked cell holds while
                        // fireVisible is set.
                        if (game.fireVisible && row == game.pickedCell[0] && col == game.pickedCell[1]) {
                            game.drawImage("fire", x + CardData.fireOffset[0] - 256, y + CardData.fireOffset[1] - 256);
                        }
                        // The mover is drawn when the loop reaches its cell, so it sits at that
                        // depth, but at the origin because the map scrolls under it. Its frame
                        // adds 1 or 2 to direction * 3 by tick parity. Piece index 2 is not drawn
                        // here while moving; when waveCount is above 0, char3 is drawn with frame
                        // direction * 5 + waveCount.
                        if (row == curRow && col == curCol) {
                            if (moving && game.currentChar != 2) {
                                game.drawFrame(new StringBuffer().append("char").append(game.currentChar + 1).toString(),
                                        originX + CardData.chrOffsets[game.currentChar][0] - 256, originY + CardData.chrOffsets[game.currentChar][1] - 256, layers[2][curRow][curCol] * 3 + frameOffsets[moveTick % 2]);
                            }
                            if (game.waveCount > 0) {
                                game.drawFrame("char3",
                                        originX + CardData.chrOffsets[game.currentChar][0] - 256, originY + CardData.chrOffsets[game.currentChar][1] - 256, layers[2][curRow][curCol] * 5 + game.waveCount);
                            }
                        }
                    }
                }
            }
            return;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("bg paint err:").append(ex.toString()).toString());
            return;
        }
    }

    /**
     * True when the named image's box, starting at (x, y), overlaps the canvas horizontally and
     * the band between topY and bottomY vertically.
     */
    protected final boolean isSpriteVisible(int x, int y, String name) {
        if (x < game.getWidth() && 0 < x + game.imageWidth(name) && y < game.bottomY && game.topY < y + game.imageHeight(name)) {
            return true;
        }
        return false;
    }
}
