/**
 * Board keeps one player's 21 units, the doubly linked order they are cycled in, the record of
 * placed units, the running score and a CellGrid of candidate positions. createBoards builds two
 * or four boards and seats each one at a corner from the seat tables. On each turn, reset must
 * come before runAi. runAi then picks a unit, position, direction and frame, either from
 * pieceTable for the opening move or by scoring units at grid positions, and writes the choice
 * into the unit. placeUnit writes a placed unit into the grid and unlinks it. checkFinished and
 * checkCell test whether any remaining unit still fits. Much of the behaviour depends on Game
 * statics such as gameMode, missionMode, players and currentPlayer.
 */
final class Board {
    /**
     * Units from Unit.loadUnitTypes. current, placedTypes and the cellIds values are all used as
     * indexes into this array.
     */
    Unit[] cells;
    /**
     * After createBoards, head is cells[0] and tail is the last unit. Following previousUnit from
     * head walks forward through the array to tail, and nextUnit points back toward head.
     */
    Unit head;
    Unit tail;
    /**
     * Type of the selected unit, used as an index into cells. It is -1 when nothing is selected,
     * and getSelectedUnit then returns null.
     */
    int current;
    /**
     * Number of entries used in placedTypes, which holds the types of placed units in placement
     * order. It never exceeds 21.
     */
    int placedCount;
    int[] placedTypes;
    /**
     * Snapshot of each array slot's unit type, filled once in createBoards. selectNextFree reads
     * it to find a unit's slot and the bounds of its search range.
     */
    int[] cellIds;
    int index;
    /**
     * Seat corner taken from twoBoardSeats or fourBoardSeats. isHuman and drawPiece compare these
     * against the seat tables, and runAi uses them as the opening position.
     */
    int seatX;
    int seatY;
    /**
     * Sum of the pointCount of every unit this board placed, plus the completion bonus added in
     * placeUnit.
     */
    int totalScore;
    int dropRow;
    boolean finished;
    int fivesInHand;
    private int foursInHand;
    private int threesInHand;
    private int twosInHand;
    int onesInHand;
    /**
     * Chooses how runAi moves past a candidate position with a negative grid value: 0 random, 1
     * sequential with a threshold, 2 via advanceCandidate.
     */
    private int aiMode;
    /**
     * Best choice found so far. These fields survive across runAi loop passes and are cleared only
     * by reset.
     */
    private int bestScore;
    private int bestIndex;
    private Unit bestUnit;
    private int bestDirection;
    private int bestFrame;
    /**
     * Index of the position being examined. grid.positions stores three ints per position, so its
     * x is at candidateIndex * 3 and its y at candidateIndex * 3 + 1.
     */
    private int candidateIndex;
    /**
     * Unit currently being scored in runAi. It walks from head toward tail along previousUnit and
     * goes back to head whenever a new candidate position is taken.
     */
    private Unit scanUnit;
    /**
     * Number of random picks made by aiMode 0 since the last reset.
     */
    private int tries;
    private int spare;
    /**
     * Smallest pointCount a unit needs before runAi scores it: 5 for the first three placements, 0
     * after.
     */
    private int minPointCount;
    CellGrid grid;
    private boolean locked;
    int dropTarget;
    /**
     * Set when runAi has made its choice. Later runAi calls return straight away while it stays
     * set. reset does not clear it.
     */
    boolean decided;
    // pieces that fit somewhere, counted by the Game after each placement
    int playableCount;
    // score of an unfinished computer player at an early end, set by the Game's score update
    int pendingScore;
    int bonus;
    /**
     * Five opening pieces with four rotations each. Every entry is {unit type, direction, frame},
     * and all entries in a row share the same type. runAi picks a row at random and a rotation
     * from the board index.
     */
    private static final int[][][] pieceTable = {
            {{2, 1, 3}, {2, 7, 3}, {2, 6, 1}, {2, 2, 1}},
            {{11, 3, 1}, {11, 2, 2}, {11, 1, 1}, {11, 2, 1}},
            {{12, 0, 4}, {12, 1, 1}, {12, 3, 4}, {12, 2, 1}},
            {{13, 2, 1}, {13, 1, 1}, {13, 0, 1}, {13, 3, 3}},
            {{14, 4, 1}, {14, 5, 1}, {14, 6, 1}, {14, 7, 1}}
    };
    /**
     * These are seat coordinates for four-board modes. isHuman and drawPiece compare seatX and seatY
     * column against these exact pairs, so changing a value moves a board off its recognised seat.
     */
    private static int[][] fourBoardSeats = {{0, 19}, {0, 0}, {19, 0}, {19, 19}};
    /**
     * Seat corners for two-board mode. Board index 4 or 5 is seated from here.
     */
    public static final int[][] twoBoardSeats = {{4, 9}, {9, 4}};

    /**
     * The unit list and the cells array start empty. createBoards fills them in after
     * construction.
     */
    private Board(int index, int aiMode, int row, int column) {
        this.index = index;
        this.seatX = row;
        this.seatY = column;
        this.aiMode = aiMode;
        this.placedCount = 0;
        this.placedTypes = new int[21];
        this.cellIds = new int[21];
        this.head = null;
        this.tail = null;
        this.current = 0;
    }

    /**
     * Four-board modes are 0, 2, 3 and 4, and every other mode gives two boards. The base value
     * rotates the seating, so the board list begins at a seat chosen from base instead of always
     * at seat 0.
     */
    public static Board[] createBoards(int base, int mode, int[] aiModes) {
        int count = 2;
        int[][] offsets = twoBoardSeats;

        if (mode == 0 || mode == 2 || mode == 3 || mode == 4) {
            count = 4;
            offsets = fourBoardSeats;
        }

        CellGrid.configure(mode);
        Board[] boards = new Board[count];
        int start = base;
        if (mode == 1) {
            start = base - 4;
        }
        if (Game.missionMode) {
            start = 0;
        }
        // Example: four boards with base 1 give (-1 + 4) % 4 = 3, so board 0 sits at
        // fourBoardSeats[3] and board 1 at fourBoardSeats[0]. In mode 1, base 5 gives start 1 and
        // offsetIndex 1.
        int offsetIndex = (-start + count) % count;

        for (int bi = 0; bi < count; bi++) {
            // Boards in a two-board game get indexes 4 and 5, while four-board games use 0 to 3.
            // aiModes may be null, which gives every board aiMode 0.
            boards[bi] = new Board(bi + (count == 2 ? 4 : 0), aiModes == null ? 0 : aiModes[bi], offsets[offsetIndex][0], offsets[offsetIndex][1]);
            (boards[bi]).cells = Unit.loadUnitTypes();
            Board b = boards[bi];
            b.fivesInHand = 0;
            b.foursInHand = 0;
            b.threesInHand = 0;
            b.twosInHand = 0;
            b.onesInHand = 0;
            // Each loaded unit is appended as the new tail. Its nextUnit points at the old tail,
            // and the old tail's previousUnit points at it, so the list runs head to tail in array
            // order.
            for (int k = 0; k < b.cells.length; k++) {
                Unit u = b.cells[k];
                u.nextUnit = b.tail;
                u.previousUnit = null;
                if (b.head == null) b.head = u;
                if (b.tail != null) b.tail.previousUnit = u;
                b.tail = u;
            }
            // The grid is built for this board's seat. It relies on the dimensions set by
            // CellGrid.configure earlier in this method.
            b.grid = CellGrid.create(b.seatX, b.seatY);
            offsetIndex = (offsetIndex + 1) % count;

            // This reads 21 slots, so loadUnitTypes has to supply at least 21 units.
            for (int k = 0; k < 21; k++) {
                boards[bi].cellIds[k] = boards[bi].cells[k].type;
            }
        }
        // In a mission the index is worked out again from base and overwrites the one given
        // in the constructor. In mode 1 it stays in the range 4 to 5, and otherwise in 0 to 3.
        if (Game.missionMode) {
            // Example for mode 1: base 5 gives (1 + 0) % 2 + 4 = 5 for board 0 and 4 for board 1.
            if (Game.gameMode == 1) {
                for (int bi = 0; bi < boards.length; bi++) {
                    boards[bi + 0].index = (base % 4 + bi) % 2 + 4;
                }
            } else {
                // Example: base 2 gives the indexes 2, 3, 0 and 1 to boards 0 to 3.
                for (int bi = 0; bi < boards.length; bi++) {
                    boards[bi + 0].index = (base + bi) % 4;
                }
            }
        }
        // The scratch buffer is sized to CellGrid's dimensions. Those are set by
        // CellGrid.configure(mode) earlier in this method, so this line has to come after that call.
        Game.gridCopy = new int[CellGrid.rows * CellGrid.cols];
        CellGrid.clearBuffer();
        return boards;
    }

    /**
     * Draws the placed units in the order they were placed, so later placements are drawn over
     * earlier ones.
     */
    public final void drawPlaced() {
        for (int i = 0; i < this.placedCount; i++) {
            this.cells[this.placedTypes[i]].draw();
        }
    }

    public final void drawPlacedZoomed() {
        for (int i = 0; i < this.placedCount; i++) {
            this.cells[this.placedTypes[i]].drawZoomed();
        }
    }

    /**
     * This reports whether a person plays this board in the given game mode (the computer plays
     * the others). It always returns false once the game is over. For types outside 0 to 4, offsets
     * stays null and reading it would throw.
     */
    public final boolean isHuman(int type) {
        if (Game.spectating) {
            return false;
        }
        if (Game.multiplayerMode) {
            int[][] offsets = null;
            if (type == 1) {
                offsets = Board.twoBoardSeats;
            } else if (type == 0) {
                offsets = fourBoardSeats;
            } else if (type == 2) {
                offsets = fourBoardSeats;
            } else if (type == 3) {
                offsets = fourBoardSeats;
            }
            // When multiplayer uses type 2, every one of the four seats counts as human.
            if (type == 2) {
                if ((this.seatX == offsets[3][0] && this.seatY == offsets[3][1]) || (this.seatX == offsets[0][0] && this.seatY == offsets[0][1]) || (this.seatX == offsets[1][0] && this.seatY == offsets[1][1]) || (this.seatX == offsets[2][0] && this.seatY == offsets[2][1])) {
                    return true;
                }
                return false;
            } else if (type == 1) {
                if ((this.seatX == offsets[0][0] && this.seatY == offsets[0][1]) || (this.seatX == offsets[1][0] && this.seatY == offsets[1][1])) {
                    return true;
                }
                return false;
            } else {
                // In multiplayer, types other than 0 to 3 end here as computer boards, before
                // offsets is read.
                if (type != 0 && type != 3) {
                    return false;
                }
                // With three active players, every board except the last flagged index counts as
                // human.
                if (Game.humanPlayers == 3) {
                    int computerSeat = 0;
                    for (int seat = 0; seat < 4; seat++) {
                        if (Game.computerSeats[seat] == 1) {
                            computerSeat = seat;
                        }
                    }
                    if (this.index == computerSeat) {
                        return false;
                    }
                    return true;
                }
                // With two active players, every board except the last two flagged indices counts
                // as human.
                if (Game.humanPlayers == 2) {
                    int computerSeat = 0;
                    int otherComputerSeat = 0;
                    for (int seat = 0; seat < 4; seat++) {
                        if (Game.computerSeats[seat] == 1) {
                            computerSeat = seat;
                        }
                    }
                    for (int seat = 0; seat < 4; seat++) {
                        if (Game.computerSeats[seat] == 1 && seat != computerSeat) {
                            otherComputerSeat = seat;
                        }
                    }
                    if (this.index == computerSeat || this.index == otherComputerSeat) {
                        return false;
                    }
                    return true;
                }
                if ((this.seatX == offsets[3][0] && this.seatY == offsets[3][1]) || (this.seatX == offsets[0][0] && this.seatY == offsets[0][1]) || (this.seatX == offsets[1][0] && this.seatY == offsets[1][1]) || (this.seatX == offsets[2][0] && this.seatY == offsets[2][1])) {
                    return true;
                }
                return false;
            }
        } else {
            int[][] offsets = null;
            if (type == 1) {
                offsets = Board.twoBoardSeats;
            } else if (type == 0) {
                offsets = fourBoardSeats;
            } else if (type == 2) {
                offsets = fourBoardSeats;
            } else if (type == 3) {
                offsets = fourBoardSeats;
            } else if (type == 4) {
                offsets = fourBoardSeats;
            }
            // Outside multiplayer, type 2 has people on seats 0 and 2 of fourBoardSeats. Every
            // other type has a person only on seat 0 of its table, which for type 1 is {4, 9}.
            if (type == 2) {
                if ((this.seatX == offsets[0][0] && this.seatY == offsets[0][1]) || (this.seatX == offsets[2][0] && this.seatY == offsets[2][1])) {
                    return true;
                }
                return false;
            } else if (this.seatX == offsets[0][0] && this.seatY == offsets[0][1]) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The board is finished either once it has no piece positions left after more than one
     * placement, or when no usable unit fits at any position. Both paths set finished.
     */
    public final boolean checkFinished() {
        // Fewer than two placements never finish the board on this path, even with no positions
        // left. The check then falls through to the fit search below.
        if (this.grid.cornerCount <= 0 && this.placedCount > 1) {
            for (int i = 0; i < 21; i++) {
                this.cells[i].active = false;
            }
            this.finished = true;
            return true;
        } else {
            // The method returns false as soon as one unit that is still in hand fits at one
            // position in any direction and frame. Only when nothing fits does it mark the board
            // finished.
            for (int i = 0; i < this.grid.cornerCount; i++) {
                int cornerX = this.grid.positions[i * 3];
                int cornerY = this.grid.positions[i * 3 + 1];
                for (int i3 = 0; i3 < 21; i3++) {
                    Unit u = cells[i3];
                    // Example: cursorRow 4 and column 1 give 4 * 5 + 1 = 21, a level that excludes
                    // both one-point and two-point units.
                    int missionLevel = Game.cursorRow * 5 + Game.column;
                    // In a mission, small units are skipped at certain cursor positions, so
                    // they cannot keep the board alive. The same conditions appear in checkCell
                    // and must stay in step with this test.
                    if ((!isHuman(Game.gameMode) || !Game.missionMode || u.pointCount != 1 || missionLevel != 21 && missionLevel != 24 && missionLevel != 28 && (missionLevel != 27 || this.index / 2 != 0))
                            && (!isHuman(Game.gameMode) || !Game.missionMode || u.pointCount != 2 || missionLevel != 21)) {
                        // Only units whose placedState is 0 can still be placed.
                        if (u.placedState == 0) {
                            for (int direction = 0; direction < u.directionCount; direction++) {
                                for (int frame = 0; frame < u.frameCount; frame++) {
                                    if (u.canStandAt(cornerX, cornerY, direction, frame, this.grid)) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            this.finished = true;
            return true;
        }
    }

    /**
     * Sets cell.active to whether this one unit fits anywhere on the grid. The mission exclusions
     * are the same ones checkFinished applies. With no positions left, the active flag keeps its
     * old value.
     */
    public final void checkCell(Unit cell) {
        int missionLevel = Game.cursorRow * 5 + Game.column;
        if (isHuman(Game.gameMode) && Game.missionMode && cell.pointCount == 1 && (missionLevel == 21 || missionLevel == 24 || missionLevel == 28 || (missionLevel == 27 && this.index / 2 == 0))) {
            cell.active = false;
        } else if (isHuman(Game.gameMode) && Game.missionMode && cell.pointCount == 2 && missionLevel == 21) {
            cell.active = false;
        } else if (this.grid.cornerCount <= 0) {
            return;
        } else {
            // On the first fit, the unit is set active and the method returns. Corners are tried
            // in positions order, each with every direction and frame.
            for (int corner = 0; corner < this.grid.cornerCount; corner++) {
                int cornerX = this.grid.positions[corner * 3];
                int cornerY = this.grid.positions[corner * 3 + 1];
                for (int direction = 0; direction < cell.directionCount; direction++) {
                    for (int frame = 0; frame < cell.frameCount; frame++) {
                        if (cell.canStandAt(cornerX, cornerY, direction, frame, this.grid)) {
                            cell.active = true;
                            return;
                        }
                    }
                }
                // Reached after a corner with no fit. A later corner can still set active to true
                // and return, so the unit ends inactive only when no corner fits.
                cell.active = false;
            }
        }
    }

    /**
     * Draws this board's side panel. The frame and screen spot are chosen by matching the seat
     * against the seat table for the current mode.
     */
    public final void drawPiece() {
        Game.spriteSheets[13].setPalette(index);
        if (Game.gameMode == 1) {
            Game.spriteSheets[14].setPalette(index - 4);
        }
        int[][] offsets = Game.gameMode == 1 ? Board.twoBoardSeats : fourBoardSeats;
        int frame;
        int x;
        int y;
        if (Game.gameMode == 1) {
            if (this.seatX == offsets[0][0] && this.seatY == offsets[0][1]) {
                frame = 64;
                x = 0;
                y = 7;
            } else {
                frame = 0;
                x = 61;
                y = 8;
            }
        } else if (this.seatX == offsets[3][0] && this.seatY == offsets[3][1]) {
            frame = 64;
            x = 61;
            y = 3;
        } else if (this.seatX == offsets[0][0] && this.seatY == offsets[0][1]) {
            frame = 0;
            x = 61;
            y = 2;
        } else if (this.seatX == offsets[1][0] && this.seatY == offsets[1][1]) {
            frame = 0;
            x = 0;
            y = 0;
        } else {
            frame = 64;
            x = 0;
            y = 1;
        }
        Game.spriteSheets[8].setPalette(index);
        // A finished board is drawn with palette 6 and does not count toward drawnPanelCount.
        if (this.finished) {
            Game.spriteSheets[8].setPalette(6);
            Game.spriteSheets[8].drawFrame(Game.currentGraphics, y, frame, x, 0);
        } else if (Game.drawnPanelCount < 2 && Game.gameMode == 1 || Game.drawnPanelCount < 4 && Game.gameMode != 1) {
            Game.spriteSheets[8].drawFrame(Game.currentGraphics, y, frame, x, 0);
            Game.drawnPanelCount++;
        }
        // Once every board's panel has been counted (2 in mode 1, otherwise 4), the turn indicator
        // is drawn on top.
        if (Game.drawnPanelCount == 2 && Game.gameMode == 1 || Game.drawnPanelCount == 4 && Game.gameMode != 1) {
            Game.drawBufferedTurnIndicator();
        }
    }

    /**
     * Draws the selected unit with its edges at column 0 and row y. Nothing is drawn when no unit
     * is selected.
     */
    public final void dropCell(int x, int y) {
        Game.spriteSheets[13].setPalette(index);
        if (this.current >= 0) {
            this.cells[this.current].drawWithEdges(0, y, this.grid);
        }
    }

    /**
     * Draws the selected unit's frame, then redraws the most recently placed unit.
     */
    public final void drawLastPlaced() {
        Unit u;
        if ((u = this.getSelectedUnit()) != null) {
            u.drawFrame();
        }
        if (this.placedCount > 0) {
            this.cells[this.placedTypes[this.placedCount - 1]].draw();
        }
    }

    public final Unit getSelectedUnit() {
        if (this.current == -1) {
            return null;
        }
        return this.cells[this.current];
    }

    /**
     * Selects head. At difficulty 1 or lower, it walks along previousUnit past inactive units, and
     * reaching an inactive tail leaves nothing selected (-1). At higher difficulty, head is
     * selected even when inactive.
     */
    public final void moveToFirst() {
        if (this.head != null) {
            this.current = this.head.type;
            while (Game.difficulty <= 1 && !this.cells[this.current].active) {
                if (this.current == this.tail.type) {
                    this.current = -1;
                    return;
                }
                if (this.cells[this.current].previousUnit != null) {
                    this.current = this.cells[this.current].previousUnit.type;
                }
            }
        } else {
            this.current = -1;
        }
    }

    /**
     * Moves head one link along nextUnit and tail one link along previousUnit where those links
     * exist. If cells[current] held head or tail, that slot is overwritten with the new end unit.
     */
    public final void removeCurrent() {
        if (this.head.nextUnit != null) {
            if (this.cells[this.current] == this.head) {
                this.cells[this.current] = this.head.nextUnit;
            }
            this.head = this.head.nextUnit;
        }
        if (this.tail.previousUnit != null) {
            if (this.cells[this.current] == this.tail) {
                this.cells[this.current] = this.tail.previousUnit;
            }
            this.tail = this.tail.previousUnit;
        }
        // The next selection comes from cells[current]. If that slot holds head, the tail's type
        // is taken. Otherwise the type of its nextUnit is taken, so that link must exist.
        if (this.cells[this.current] == this.head) {
            if (this.tail == null) {
                this.current = -1;
            } else {
                this.current = this.tail.type;
            }
        } else {
            this.current = this.cells[this.current].nextUnit.type;
        }
    }

    /**
     * Mirror of removeCurrent with the ends moved in the other order. Selection then steps along
     * previousUnit, or restarts through moveToFirst when cells[current] is the tail.
     */
    public final void moveToNext() {
        if (this.tail.previousUnit != null) {
            if (this.cells[this.current] == this.tail) {
                this.cells[this.current] = this.tail.previousUnit;
            }
            this.tail = this.tail.previousUnit;
        }
        if (this.head.nextUnit != null) {
            if (this.cells[this.current] == this.head) {
                this.cells[this.current] = this.head.nextUnit;
            }
            this.head = this.head.nextUnit;
        }
        if (this.cells[this.current] == this.tail) {
            this.moveToFirst();
        } else {
            this.current = this.cells[this.current].previousUnit.type;
        }
    }

    /**
     * This looks for a unit with placedState 0 near the current one. It first jumps to the
     * matching slot in the opposite half of the 21 cellIds. The split point depends on whether slot 10 of the
     * active board holds type 10.
     */
    public final void selectNextFree() {
        // Finds which slot of cellIds holds the current type. Slot 0 is used when no slot matches.
        int current = this.current;
        int slot = 0;
        for (int k = 0; k < 21; k++) {
            if (this.cellIds[k] == current) {
                slot = k;
                break;
            }
        }
        // Example: the active board has type 10 in cellIds[10] and the current unit is in slot 3.
        // The search then starts from cellIds[14], if that is positive, and stays between
        // cellIds[11] and cellIds[20].
        int start;
        int end;
        if (Game.players[Game.currentPlayer].cellIds[10] == 10) {
            if (slot <= 9) {
                if (this.cellIds[slot + 11] > 0) {
                    current = this.cellIds[slot + 11];
                }
                start = 11;
                end = 20;
            } else {
                if (slot >= 11) {
                    current = this.cellIds[slot - 11];
                }
                start = 0;
                end = 10;
            }
        } else {
            if (slot <= 9) {
                if (this.cellIds[slot + 10] > 0) {
                    current = this.cellIds[slot + 10];
                }
                start = 10;
                end = 19;
            } else {
                if (slot >= 10) {
                    current = this.cellIds[slot - 10];
                }
                start = 0;
                end = 9;
            }
        }
        // search outwards from the current cell in both directions for a free one
        int lower = current;
        int higher = current;
        // Both sides are tested on each step, lower first, so a free unit at equal distance below
        // wins. If no free unit is found, the selection is left unchanged.
        while (lower >= this.cellIds[start] || higher <= this.cellIds[end]) {
            if (lower >= this.cellIds[start] && this.cells[lower].placedState == 0) {
                this.current = lower;
                break;
            }
            if (higher <= this.cellIds[end] && this.cells[higher].placedState == 0) {
                this.current = higher;
                return;
            }
            lower--;
            higher++;
        }
    }

    /**
     * Clears the search state before a new runAi decision. scanUnit starts at head again. decided
     * and the grid's untriedCorners flags are not touched here.
     */
    public final void reset() {
        this.bestScore = 0;
        this.bestIndex = 0;
        this.bestUnit = null;
        this.bestDirection = 0;
        this.bestFrame = 0;
        locked = false;
        this.candidateIndex = 0;
        this.tries = 0;
        this.scanUnit = this.head;
        this.spare = 0;
        this.minPointCount = 0;
        this.dropRow = 0;
    }

    /**
     * Each pass of the loop does one step of the search and sets done only when a choice is
     * complete. The choice is written into the chosen unit's x, y, direction and frame, and
     * current is set to its type. When the board is already decided, finished or out of units, the
     * method returns at once. It always returns true.
     */
    public final boolean runAi() {
        if (this.decided) {
            return true;
        } else if (this.grid.cornerCount <= 0 || this.head == null) {
            this.finished = true;
            this.current = -1;
            return true;
        } else {
            boolean done = false;
            while (!done) {
                // Opening move in four-board games. A human seat keeps its selected unit and puts
                // it on the seat corner, and computer seats take a random piece from pieceTable.
                if (this.placedCount == 0 && Game.players.length == 4) {
                    if (this.isHuman(Game.gameMode) && this.getSelectedUnit() != null && (this.getSelectedUnit()).active) {
                        int row = this.seatX;
                        int column = this.seatY;
                        Unit cell = this.getSelectedUnit();
                        // The loops do not stop at the first fit, so the last direction and frame
                        // that stand on the seat are the ones kept.
                        for (int direction = 0; direction < cell.directionCount; direction++) {
                            for (int frame = 0; frame < cell.frameCount; frame++) {
                                if (cell.canStandAt(row, column, direction, frame, this.grid)) {
                                    this.cells[this.current].x = this.seatX;
                                    this.cells[this.current].y = this.seatY;
                                    this.cells[this.current].direction = direction;
                                    this.cells[this.current].frame = frame;
                                }
                            }
                        }
                    } else {
                        int piece = Game.randomInt(0, Board.pieceTable.length);
                        this.current = Board.pieceTable[piece][0][0];
                        this.cells[this.current].x = this.seatX;
                        this.cells[this.current].y = this.seatY;
                        // Example: board index 2 with boardColor 1 gives (2 - 1 + 4) % 4 = 3, so
                        // the fourth rotation of the chosen row supplies direction and frame.
                        int rotation = (this.index - Game.boardColor + 4) % 4;
                        this.cells[this.current].direction = Board.pieceTable[piece][rotation][1];
                        this.cells[this.current].frame = Board.pieceTable[piece][rotation][2];
                        // The table's orientation may not stand on this seat with these shapes:
                        // then the first orientation that stands there is taken.
                        Unit fallback = this.cells[this.current];
                        if (!fallback.canStandAt(this.seatX, this.seatY, fallback.direction, fallback.frame, this.grid)) {
                            search:
                            for (int d = 0; d < fallback.directionCount; d++) {
                                for (int f = 0; f < fallback.frameCount; f++) {
                                    if (fallback.canStandAt(this.seatX, this.seatY, d, f, this.grid)) {
                                        fallback.direction = d;
                                        fallback.frame = f;
                                        break search;
                                    }
                                }
                            }
                        }
                    }
                    done = true;
                } else {
                    // The first three placements allow only units with at least 5 points. After that,
                    // any size is allowed.
                    if (this.placedCount < 3) {
                        this.minPointCount = 5;
                    } else {
                        this.minPointCount = 0;
                    }
                    int mode = Game.gameMode;
                    int candX = this.grid.positions[this.candidateIndex * 3];
                    int candY = this.grid.positions[this.candidateIndex * 3 + 1];
                    // A negative value at the current candidate makes the search move on to
                    // another position, as aiMode decides, before any unit is scored there.
                    int value = this.grid.getValue(candX, candY);
                    int pointCount = this.scanUnit.pointCount;
                    boolean result = false;
                    // On a human seat, the first fitting position is taken right away. No
                    // scoring pass is made.
                    if (this.isHuman(mode) && this.getSelectedUnit() != null) {
                        this.scanUnit = this.getSelectedUnit();
                        search:
                        for (int corner = 0; corner < this.grid.cornerCount; corner++) {
                            int cornerX = this.grid.positions[corner * 3];
                            int cornerY = this.grid.positions[corner * 3 + 1];
                            for (int direction = 0; direction < this.scanUnit.directionCount; direction++) {
                                for (int frame = 0; frame < this.scanUnit.frameCount; frame++) {
                                    if (this.scanUnit.canStandAt(cornerX, cornerY, direction, frame, this.grid)) {
                                        this.bestScore = this.scanUnit.scoreAt(candX, candY, direction, frame, this.grid);
                                        this.bestIndex = corner;
                                        this.bestUnit = this.scanUnit;
                                        this.bestDirection = direction;
                                        this.bestFrame = frame;
                                        result = true;
                                        break search;
                                    } else {
                                        // Selection is cleared while no fit has been found. Once a
                                        // fit is found, the result block below selects bestUnit.
                                        this.current = -1;
                                    }
                                }
                            }
                        }
                    } else {
                        boolean exhausted = false;
                        if (value < 0) {
                            // These branches only move candidateIndex and scanUnit, or report with
                            // exhausted that no position is left. The scoring step comes after
                            // them.
                            switch (this.aiMode) {
                                case 0: {
                                    while (true) {
                                        // This tries random positions still flagged in untriedCorners
                                        // and clears each flag after use, so no position is picked
                                        // twice. It gives up after cornerCount - 1 tries.
                                        if (this.tries >= this.grid.cornerCount - 1) {
                                            exhausted = true;
                                            break;
                                        }
                                        do {
                                            this.candidateIndex = Game.randomInt(0, this.grid.cornerCount);
                                        } while (this.grid.untriedCorners[this.candidateIndex] != 1);
                                        this.grid.untriedCorners[this.candidateIndex] = 0;
                                        this.tries++;
                                        int nextX = this.grid.positions[this.candidateIndex * 3];
                                        int nextY = this.grid.positions[this.candidateIndex * 3 + 1];
                                        // With 8 or fewer positions, only non-negative values are
                                        // accepted. With more, any pick beyond the first third is
                                        // accepted whatever its value. Example: 12 positions
                                        // accept any index above 12 / 3 = 4 outright.
                                        if (this.grid.cornerCount <= 8) {
                                            if (this.grid.getValue(nextX, nextY) >= 0) {
                                                this.scanUnit = this.head;
                                                exhausted = false;
                                                break;
                                            }
                                        } else if ((this.grid.getValue(nextX, nextY) >= 0 && this.candidateIndex <= this.grid.cornerCount / 3)
                                                || this.candidateIndex > this.grid.cornerCount / 3) {
                                            this.scanUnit = this.head;
                                            exhausted = false;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 1: {
                                    while (true) {
                                        // Walks forward one position at a time from
                                        // candidateIndex. Example: with 12 positions, the
                                        // threshold is (12 << 1) / 3 = 8.
                                        if (this.candidateIndex >= this.grid.cornerCount - 1) {
                                            exhausted = true;
                                            break;
                                        }
                                        this.candidateIndex++;
                                        int nextX = this.grid.positions[this.candidateIndex * 3];
                                        int nextY = this.grid.positions[this.candidateIndex * 3 + 1];
                                        if (this.grid.cornerCount <= 8) {
                                            if (this.grid.getValue(nextX, nextY) >= 0) {
                                                this.scanUnit = this.head;
                                                exhausted = false;
                                                break;
                                            }
                                        } else if ((this.grid.getValue(nextX, nextY) >= 0 && this.candidateIndex <= (this.grid.cornerCount << 1) / 3)
                                                || this.candidateIndex > (this.grid.cornerCount << 1) / 3) {
                                            this.scanUnit = this.head;
                                            exhausted = false;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    exhausted = this.advanceCandidate();
                                    break;
                                }
                            }
                            // The head unit is scored at the new candidate position.
                            candX = this.grid.positions[this.candidateIndex * 3];
                            candY = this.grid.positions[this.candidateIndex * 3 + 1];
                            pointCount = this.scanUnit.pointCount;
                        }
                        // With no position left, result is set so that the best choice found so
                        // far is applied.
                        if (exhausted) {
                            result = true;
                        } else {
                            // Every direction and frame of the unit is scored at the candidate.
                            // Only a strictly higher score replaces the best, so the first maximum
                            // found is kept. Because bestScore starts at 0, a choice needs a
                            // positive score.
                            if (pointCount >= this.minPointCount && (this.scanUnit).active) {
                                for (int direction = 0; direction < this.scanUnit.directionCount; direction++) {
                                    for (int frame = 0; frame < this.scanUnit.frameCount; frame++) {
                                        int score;
                                        if ((score = this.scanUnit.scoreAt(candX, candY, direction, frame, this.grid)) > this.bestScore) {
                                            this.bestScore = score;
                                            this.bestIndex = this.candidateIndex;
                                            this.bestUnit = this.scanUnit;
                                            this.bestDirection = direction;
                                            this.bestFrame = frame;
                                        }
                                    }
                                }
                            }
                            // Once the last unit has been tried, the search moves to the next
                            // candidate position. Otherwise it steps to the next unit that meets
                            // minPointCount.
                            if (this.scanUnit == this.tail) {
                                result = this.advanceCandidate();
                            } else {
                                // Steps to the next unit that reaches minPointCount. It stops at
                                // tail whatever that unit's size.
                                do {
                                    this.scanUnit = this.scanUnit.previousUnit;
                                } while (this.scanUnit != this.tail && this.scanUnit.pointCount < this.minPointCount);
                            }
                        }
                    }
                    // With no unit ever scoring above 0, the board is marked finished and nothing
                    // is selected.
                    if (result) {
                        if (this.bestUnit != null) {
                            this.current = this.bestUnit.type;
                            (this.bestUnit).x = this.grid.positions[this.bestIndex * 3];
                            (this.bestUnit).y = this.grid.positions[this.bestIndex * 3 + 1];
                            (this.bestUnit).direction = this.bestDirection;
                            (this.bestUnit).frame = this.bestFrame;
                        } else {
                            this.finished = true;
                            this.current = -1;
                        }
                        done = true;
                    }
                }
            }
            // Marks the decision as made, so repeated calls return the same choice until decided
            // is cleared.
            this.decided = true;
            return true;
        }
    }

    // moves to the next candidate position with a non-negative value; true when none is left
    private boolean advanceCandidate() {
        // When it returns true, candidateIndex is left at the last position. When it returns
        // false, scanUnit is back at head so every unit is scored at the new position.
        while (candidateIndex < grid.cornerCount - 1) {
            ++candidateIndex;
            int x = grid.positions[candidateIndex * 3];
            int y = grid.positions[candidateIndex * 3 + 1];
            if ((grid.getValue(x, y) >= 0)) {
                scanUnit = head;
                return false;
            }
        }
        return true;
    }

    /**
     * This puts a placed unit's cells on the grid: the board's own current unit marks its
     * neighbours, another board's unit marks its cells blocked. Only the current unit is also
     * unlinked from the list and recorded as placed.
     */
    public final void placeUnit(Unit u) {
        if (u == null) {
            return;
        }
        // Each of the unit's points is written to the grid. The point coordinates come from the
        // unit's own x, y, direction and frame.
        for (int i = 0; i < u.pointCount; i++) {
            int x = u.getPointX(i);
            int y = u.getPointY(i);
            if (u == this.getSelectedUnit()) {
                this.grid.markNeighbors(x, y);
            } else {
                this.grid.markBlocked(x, y);
            }
        }
        // Positions are gathered again after the marks, so cornerCount and positions match the new
        // grid before anyone reads them.
        this.grid.collectCorners();
        if (u == this.getSelectedUnit()) {
            // Only this board's own selected unit adds its points to the score and leaves the
            // list.
            this.totalScore += u.pointCount;
            if (u != null) {
                // nextUnit points toward head, so a unit with no nextUnit is the head, and its
                // previousUnit becomes the new head. A unit with no previousUnit is the tail,
                // handled the same way.
                if (u.nextUnit != null) {
                    u.nextUnit.previousUnit = u.previousUnit;
                } else {
                    this.head = u.previousUnit;
                }
                if (u.previousUnit != null) {
                    u.previousUnit.nextUnit = u.nextUnit;
                } else {
                    this.tail = u.nextUnit;
                }
                u.previousUnit = null;
                u.nextUnit = null;
                // This guard keeps placedTypes within its 21 slots.
                if (this.placedCount <= 20) {
                    this.placedTypes[this.placedCount] = u.type;
                    this.placedCount += 1;
                }
            }
            // Placing all 21 units earns a 15-point bonus, plus 5 more when the unit selected at
            // that moment is type 19.
            if (this.placedCount == 21) {
                // Example: the 21st placement made while unit 19 is selected adds 15 + 5 = 20
                // points.
                this.totalScore = this.totalScore + 15;
                if (this.current == 19) {
                    this.totalScore = this.totalScore + 5;
                }
            }
        }
    }

    /**
     * Reads count triples from moves and writes 4 at each (x, y). The third value of each triple
     * is skipped, and moves needs at least count * 3 entries.
     */
    public final void markCorners(int[] moves, int count) {
        for (int i1 = 0; i1 < count * 3; i1 += 3) {
            int i2 = moves[i1];
            int i3 = moves[i1 + 1];
            this.grid.setValue(i2, i3, 4);
        }
    }

    /**
     * A unit must be selected, because u is used without a null check.
     */
    public final void snapToDrop() {
        Unit u = getSelectedUnit();
        int bestDistX = CellGrid.cols / 2;
        int bestDistY = CellGrid.rows / 2;
        int centerX = CellGrid.cols / 2;
        int centerY = CellGrid.rows / 2;
        // For the first three placements, the unit is placed at the position nearest the grid centre.
        // The first frame that stands there is used.
        if (placedCount < 3) {
            int bestX = 0;
            int bestY = 0;
            for (int i6 = 0; i6 < this.grid.cornerCount; i6++) {
                int i7 = this.grid.positions[i6 * 3];
                int i8 = this.grid.positions[i6 * 3 + 1];
                // A position becomes the new best when it is closer to the centre on either axis,
                // and both distances are then replaced. Example: on a 20 by 20 grid, position (8,
                // 15) beats the starting distances because |8 - 10| = 2 < 10.
                if (Math.abs(i7 - centerX) < bestDistX || Math.abs(i8 - centerY) < bestDistY) {
                    bestDistX = Math.abs(i7 - centerX);
                    bestDistY = Math.abs(i8 - centerY);
                    bestX = i7;
                    bestY = i8;
                }
            }
            // Only direction 0 is tried. The first frame that stands at the chosen position fixes
            // the unit there, and its screen spot comes from that frame's pair in anchorOffsets.
            for (int i6 = 0; i6 < u.frameCount; i6++) {
                if (u.canStandAt(bestX, bestY, 0, i6, grid)) {
                    u.direction = 0;
                    u.frame = i6;
                    u.x = bestX;
                    u.y = bestY;
                    u.screenX = bestX + u.anchorOffsets[i6 << 1];
                    u.screenY = bestY + u.anchorOffsets[(i6 << 1) + 1];
                    return;
                }
                // When a frame does not stand, the unit is pushed toward its seat edge: down to 0
                // when the seat coordinate is 0, otherwise until its far edge reaches the seat
                // coordinate.
                if (seatX == 0) {
                    while (u.getMinX() > 0) {
                        u.x--;
                    }
                } else {
                    while (u.getMaxX() < seatX) {
                        u.x++;
                    }
                }
                if (seatY == 0) {
                    while (u.getMinY() > 0) {
                        u.y--;
                    }
                } else {
                    while (u.getMaxY() < seatY) {
                        u.y++;
                    }
                }
                // anchorOffsets holds two ints per frame. Example: frame 3 reads anchorOffsets[6]
                // for x and anchorOffsets[7] for y.
                u.screenX = u.x + u.anchorOffsets[u.frame << 1];
                u.screenY = u.y + u.anchorOffsets[(u.frame << 1) + 1];
            }
        }
    }

    public final void markFinished() {
        this.finished = true;
    }

    /**
     * Gives the unit's point count, not its type field.
     */
    public static int typeOf(Unit u) {
        return u.pointCount;
    }

    /**
     * This counts the units still in hand by size. The counters are never reset here, so calling it again
     * adds onto the earlier totals.
     */
    public final void countByType() {
        // Only units whose placedState is 0 are counted. Units with a point count outside 1 to 5
        // are left out of every counter.
        for (int i = 0; i < 21; i++) {
            if (cells[i].placedState == 0) {
                Unit u = cells[i];
                if (u.pointCount == 5) {
                    fivesInHand += 1;
                } else if (u.pointCount == 4) {
                    foursInHand += 1;
                } else if (u.pointCount == 3) {
                    threesInHand += 1;
                } else if (u.pointCount == 2) {
                    twosInHand += 1;
                } else if (u.pointCount == 1) {
                    onesInHand += 1;
                }
            }
        }
    }
}
