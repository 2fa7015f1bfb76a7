final class Board {
    Unit[] cells;
    Unit head;
    Unit tail;
    int current;
    int clearedCount;
    int[] clearedIndices;
    int[] cellIds;
    int index;
    int row;
    int column;
    int lineCount;
    int dropRow;
    boolean finished;
    int count5;
    private int count4;
    private int count3;
    private int count2;
    int count1;
    private int aiMode;
    private int bestScore;
    private int bestIndex;
    private Unit bestCell;
    private int bestX;
    private int bestY;
    private int candidateIndex;
    private Unit currentCell;
    private int tries;
    private int spare;
    private int minLevel;
    CellGrid grid;
    private boolean locked;
    int dropTarget;
    boolean decided;
    // pieces that fit somewhere, counted by the Game after each placement
    int playableCount;
    // score of an unfinished computer player at an early end, set by the Game's score update
    int pendingScore;
    int bonus;
    /**
     * Each row is one fallback piece. It gives a {type, direction, frame} entry for each of the
     * four rotations, indexed by (index - rotation) mod 4. runAi reads only the type from entry 0.
     */
    private static final int[][][] pieceTable = {
            {{2, 1, 3}, {2, 7, 3}, {2, 6, 1}, {2, 2, 1}},
            {{11, 3, 1}, {11, 2, 2}, {11, 1, 1}, {11, 2, 1}},
            {{12, 0, 4}, {12, 1, 1}, {12, 3, 4}, {12, 2, 1}},
            {{13, 2, 1}, {13, 1, 1}, {13, 0, 1}, {13, 3, 3}},
            {{14, 4, 1}, {14, 5, 1}, {14, 6, 1}, {14, 7, 1}}
    };
    /**
     * These are seat coordinates for four-board modes. isSpecialCell and drawPiece compare row and
     * column against these exact pairs, so changing a value moves a board off its recognised seat.
     */
    private static int[][] kickOffsets = {{0, 19}, {0, 0}, {19, 0}, {19, 19}};
    /**
     * These are seat coordinates for two-board modes, with two seats.
     */
    public static final int[][] startOffsets = {{4, 9}, {9, 4}};

    private Board(int index, int aiMode, int row, int column) {
        this.index = index;
        this.row = row;
        this.column = column;
        this.aiMode = aiMode;
        this.clearedCount = 0;
        this.clearedIndices = new int[21];
        this.cellIds = new int[21];
        this.head = null;
        this.tail = null;
        this.current = 0;
    }

    public static Board[] createBoards(int base, int mode, int[] aiModes) {
        int count = 2;
        int[][] offsets = startOffsets;

        if (mode == 0 || mode == 2 || mode == 3 || mode == 4) {
            count = 4;
            offsets = kickOffsets;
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
        // This picks the seat this board starts from. For example, with count 4 and start 1 it
        // gives (-1 + 4) % 4 = 3, so board 0 takes offsets[3] and the later boards wrap round from
        // there.
        int offsetIndex = (-start + count) % count;

        for (int bi = 0; bi < count; bi++) {
            // In two-board layouts the board index is moved up to 4 and 5, so 0 to 3 and 4 to 5
            // never overlap. drawPiece relies on this when it subtracts 4 for renderer 14.
            boards[bi] = new Board(bi + (count == 2 ? 4 : 0), aiModes == null ? 0 : aiModes[bi], offsets[offsetIndex][0], offsets[offsetIndex][1]);
            (boards[bi]).cells = Unit.loadUnitTypes();
            Board b = boards[bi];
            b.count5 = 0;
            b.count4 = 0;
            b.count3 = 0;
            b.count2 = 0;
            b.count1 = 0;
            for (int k = 0; k < b.cells.length; k++) {
                Unit u = b.cells[k];
                // Units are chained tail-first: each new unit points back at the old tail, and
                // head stays the first loaded unit. So head-to-tail runs through previousUnit and
                // tail-to-head runs through nextUnit.
                u.nextUnit = b.tail;
                u.previousUnit = null;
                if (b.head == null) b.head = u;
                if (b.tail != null) b.tail.previousUnit = u;
                b.tail = u;
            }
            b.grid = CellGrid.create(b.row, b.column);
            offsetIndex = (offsetIndex + 1) % count;

            // This assumes loadUnitTypes returns at least 21 units. cellIds keeps each slot's type
            // so it can still be read after the list links change.
            for (int k = 0; k < 21; k++) {
                boards[bi].cellIds[k] = boards[bi].cells[k].type;
            }
        }
        // Under special rules the index is worked out again from base and overwrites the one given
        // in the constructor. In mode 1 it stays in the range 4 to 5, and otherwise in 0 to 3.
        if (Game.missionMode) {
            if (Game.gameMode == 1) {
                for (int bi = 0; bi < boards.length; bi++) {
                    boards[bi + 0].index = (base % 4 + bi) % 2 + 4;
                }
            } else {
                for (int bi = 0; bi < boards.length; bi++) {
                    boards[bi + 0].index = (base + bi) % 4;
                }
            }
        }
        // The scratch buffer is sized to CellGrid's dimensions. Those are set by
        // CellGrid.configure(mode) earlier in this method, so this line has to come after that call.
        Game.scoreTable = new int[CellGrid.rows * CellGrid.cols];
        CellGrid.clearBuffer();
        return boards;
    }

    public final void drawCleared() {
        for (int i = 0; i < this.clearedCount; i++) {
            this.cells[this.clearedIndices[i]].draw();
        }
    }

    public final void eraseCleared() {
        for (int i = 0; i < this.clearedCount; i++) {
            this.cells[this.clearedIndices[i]].drawSelection();
        }
    }

    /**
     * This reports whether this board sits on a seat that gets special treatment for the given
     * game mode. It always returns false once the game is over. For types outside 0 to 4, offsets
     * stays null and reading it would throw.
     */
    public final boolean isSpecialCell(int type) {
        if (Game.gameOver) {
            return false;
        }
        if (Game.multiplayerMode) {
            int[][] offsets = null;
            if (type == 1) {
                offsets = Board.startOffsets;
            } else if (type == 0) {
                offsets = kickOffsets;
            } else if (type == 2) {
                offsets = kickOffsets;
            } else if (type == 3) {
                offsets = kickOffsets;
            }
            if (type == 2) {
                if ((this.row == offsets[3][0] && this.column == offsets[3][1]) || (this.row == offsets[0][0] && this.column == offsets[0][1]) || (this.row == offsets[1][0] && this.column == offsets[1][1]) || (this.row == offsets[2][0] && this.column == offsets[2][1])) {
                    return true;
                }
                return false;
            } else if (type == 1) {
                if ((this.row == offsets[0][0] && this.column == offsets[0][1]) || (this.row == offsets[1][0] && this.column == offsets[1][1])) {
                    return true;
                }
                return false;
            } else {
                if (type != 0 && type != 3) {
                    return false;
                }
                // With three active players, every board except the last flagged index counts as
                // special.
                if (Game.humanPlayers == 3) {
                    int i1 = 0;
                    for (int i2 = 0; i2 < 4; i2++) {
                        if (Game.computerSeats[i2] == 1) {
                            i1 = i2;
                        }
                    }
                    if (this.index == i1) {
                        return false;
                    }
                    return true;
                }
                // With two active players, every board except the last two flagged indices counts
                // as special.
                if (Game.humanPlayers == 2) {
                    int i1 = 0;
                    int i2 = 0;
                    for (int i3 = 0; i3 < 4; i3++) {
                        if (Game.computerSeats[i3] == 1) {
                            i1 = i3;
                        }
                    }
                    for (int i3 = 0; i3 < 4; i3++) {
                        if (Game.computerSeats[i3] == 1 && i3 != i1) {
                            i2 = i3;
                        }
                    }
                    if (this.index == i1 || this.index == i2) {
                        return false;
                    }
                    return true;
                }
                if ((this.row == offsets[3][0] && this.column == offsets[3][1]) || (this.row == offsets[0][0] && this.column == offsets[0][1]) || (this.row == offsets[1][0] && this.column == offsets[1][1]) || (this.row == offsets[2][0] && this.column == offsets[2][1])) {
                    return true;
                }
                return false;
            }
        } else {
            int[][] offsets = null;
            if (type == 1) {
                offsets = Board.startOffsets;
            } else if (type == 0) {
                offsets = kickOffsets;
            } else if (type == 2) {
                offsets = kickOffsets;
            } else if (type == 3) {
                offsets = kickOffsets;
            } else if (type == 4) {
                offsets = kickOffsets;
            }
            if (type == 2) {
                if ((this.row == offsets[0][0] && this.column == offsets[0][1]) || (this.row == offsets[2][0] && this.column == offsets[2][1])) {
                    return true;
                }
                return false;
            } else if (this.row == offsets[0][0] && this.column == offsets[0][1]) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The board is finished either once it has no piece positions left after more than one clear,
     * or when no usable unit fits at any position. Both paths set finished.
     */
    public final boolean checkFinished() {
        if (this.grid.pieceCount <= 0 && this.clearedCount > 1) {
            for (int i = 0; i < 21; i++) {
                this.cells[i].active = false;
            }
            this.finished = true;
            return true;
        } else {
            for (int i = 0; i < this.grid.pieceCount; i++) {
                int i1 = this.grid.positions[i * 3];
                int i2 = this.grid.positions[i * 3 + 1];
                for (int i3 = 0; i3 < 21; i3++) {
                    Unit u = cells[i3];
                    int i4 = Game.cursorRow * 5 + Game.column;
                    // Under special rules, small units are skipped at certain cursor positions, so
                    // they cannot keep the board alive. The same conditions appear in checkCell
                    // and must stay in step with this test.
                    if ((!isSpecialCell(Game.gameMode) || !Game.missionMode || u.pointCount != 1 || i4 != 21 && i4 != 24 && i4 != 28 && (i4 != 27 || this.index / 2 != 0))
                            && (!isSpecialCell(Game.gameMode) || !Game.missionMode || u.pointCount != 2 || i4 != 21)) {
                        // Only units whose timer is 0 can still be placed.
                        if (u.timer == 0) {
                            for (int i5 = 0; i5 < u.directionCount; i5++) {
                                for (int i6 = 0; i6 < u.frameCount; i6++) {
                                    if (u.canStandAt(i1, i2, i5, i6, this.grid)) {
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
     * This marks a unit active only if it fits at some position. When there are no positions, the
     * active flag is left as it was.
     */
    public final void checkCell(Unit cell) {
        int i = Game.cursorRow * 5 + Game.column;
        if (isSpecialCell(Game.gameMode) && Game.missionMode && cell.pointCount == 1 && (i == 21 || i == 24 || i == 28 || (i == 27 && this.index / 2 == 0))) {
            cell.active = false;
        } else if (isSpecialCell(Game.gameMode) && Game.missionMode && cell.pointCount == 2 && i == 21) {
            cell.active = false;
        } else if (this.grid.pieceCount <= 0) {
            return;
        } else {
            for (int i1 = 0; i1 < this.grid.pieceCount; i1++) {
                int i2 = this.grid.positions[i1 * 3];
                int i3 = this.grid.positions[i1 * 3 + 1];
                for (int i4 = 0; i4 < cell.directionCount; i4++) {
                    for (int i5 = 0; i5 < cell.frameCount; i5++) {
                        if (cell.canStandAt(i2, i3, i4, i5, this.grid)) {
                            cell.active = true;
                            return;
                        }
                    }
                }
                // This runs after each position that fails, so the unit stays inactive only if no
                // position fits it.
                cell.active = false;
            }
        }
    }

    public final void drawPiece() {
        Game.fonts[13].setPalette(index);
        if (Game.gameMode == 1) {
            Game.fonts[14].setPalette(index - 4);
        }
        int[][] offsets = Game.gameMode == 1 ? Board.startOffsets : kickOffsets;
        int frame;
        int x;
        int y;
        // The sprite frame and screen slot depend on which seat the board occupies.
        if (Game.gameMode == 1) {
            if (this.row == offsets[0][0] && this.column == offsets[0][1]) {
                frame = 64;
                x = 0;
                y = 7;
            } else {
                frame = 0;
                x = 61;
                y = 8;
            }
        } else if (this.row == offsets[3][0] && this.column == offsets[3][1]) {
            frame = 64;
            x = 61;
            y = 3;
        } else if (this.row == offsets[0][0] && this.column == offsets[0][1]) {
            frame = 0;
            x = 61;
            y = 2;
        } else if (this.row == offsets[1][0] && this.column == offsets[1][1]) {
            frame = 0;
            x = 0;
            y = 0;
        } else {
            frame = 64;
            x = 0;
            y = 1;
        }
        Game.fonts[8].setPalette(index);
        if (this.finished) {
            Game.fonts[8].setPalette(6);
            Game.fonts[8].drawFrame(Game.currentGraphics, y, frame, x, 0);
        } else if (Game.activePlayer < 2 && Game.gameMode == 1 || Game.activePlayer < 4 && Game.gameMode != 1) {
            Game.fonts[8].drawFrame(Game.currentGraphics, y, frame, x, 0);
            Game.activePlayer++;
        }
        if (Game.activePlayer == 2 && Game.gameMode == 1 || Game.activePlayer == 4 && Game.gameMode != 1) {
            Game.renderFrame();
        }
    }

    public final void dropCell(int x, int y) {
        Game.fonts[13].setPalette(index);
        if (this.current >= 0) {
            this.cells[this.current].drawWithEdges(0, y, this.grid);
        }
    }

    public final void undoLast() {
        Unit u;
        if ((u = this.getCurrentCell()) != null) {
            u.drawFrame();
        }
        if (this.clearedCount > 0) {
            this.cells[this.clearedIndices[this.clearedCount - 1]].draw();
        }
    }

    /**
     * This returns null when no unit is selected, which is marked by current == -1.
     */
    public final Unit getCurrentCell() {
        if (this.current == -1) {
            return null;
        }
        return this.cells[this.current];
    }

    public final void moveToFirst() {
        if (this.head != null) {
            this.current = this.head.type;
            // Skipping inactive units is done only while stage is at most 1. If the walk reaches
            // the tail without finding an active unit, the selection is cleared to -1.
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
     * This assumes current is valid and that head and tail are non-null.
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
        if (this.cells[this.current] == this.head) {
            Board self = this;
            if (this.tail == null) {
                self.current = -1;
            } else {
                self.current = self.tail.type;
            }
        } else {
            this.current = this.cells[this.current].nextUnit.type;
        }
    }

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
     * This looks for a unit with timer 0 near the current one. It first jumps to the matching slot
     * in the opposite half of the 21 cellIds. The split point depends on whether slot 10 of the
     * active board holds type 10.
     */
    public final void selectNextFree() {
        int current = this.current;
        int i = 0;
        for (int i1 = 0; i1 < 21; i1++) {
            if (this.cellIds[i1] == current) {
                i = i1;
                break;
            }
        }
        int start;
        int end;
        if (Game.players[Game.currentPlayer].cellIds[10] == 10) {
            if (i <= 9) {
                if (this.cellIds[i + 11] > 0) {
                    current = this.cellIds[i + 11];
                }
                start = 11;
                end = 20;
            } else {
                if (i >= 11) {
                    current = this.cellIds[i - 11];
                }
                start = 0;
                end = 10;
            }
        } else {
            if (i <= 9) {
                if (this.cellIds[i + 10] > 0) {
                    current = this.cellIds[i + 10];
                }
                start = 10;
                end = 19;
            } else {
                if (i >= 10) {
                    current = this.cellIds[i - 10];
                }
                start = 0;
                end = 9;
            }
        }
        // search outwards from the current cell in both directions for a free one
        int i2 = current;
        int i3 = current;
        // This searches outwards, lower and higher, one step at a time. The lower side is checked
        // first at each distance, and the loop stops once both sides run past the half's bounds.
        while (i2 >= this.cellIds[start] || i3 <= this.cellIds[end]) {
            if (i2 >= this.cellIds[start] && this.cells[i2].timer == 0) {
                this.current = i2;
                break;
            }
            if (i3 <= this.cellIds[end] && this.cells[i3].timer == 0) {
                this.current = i3;
                return;
            }
            i2--;
            i3++;
        }
    }

    /**
     * This must be called before a new runAi decision. It sets the search back to the first
     * candidate and the head unit.
     */
    public final void reset() {
        this.bestScore = 0;
        this.bestIndex = 0;
        this.bestCell = null;
        this.bestX = 0;
        this.bestY = 0;
        locked = false;
        this.candidateIndex = 0;
        this.tries = 0;
        this.currentCell = this.head;
        this.spare = 0;
        this.minLevel = 0;
        this.dropRow = 0;
    }

    /**
     * This is a step-wise AI choice. Each call may keep searching until done, then caches the
     * result through decided, so later calls return at once.
     */
    public final boolean runAi() {
        if (this.decided) {
            return true;
        } else if (this.grid.pieceCount <= 0 || (this.head == null ? 1 : 0) != 0) {
            this.finished = true;
            this.current = -1;
            return true;
        } else {
            boolean done = false;
            while (!done) {
                Board self = this;
                // On a board's first move in a four-board game, it either places the current unit
                // at the board's own seat or falls back to a random fixed piece.
                if (this.clearedCount == 0 && Game.players.length == 4) {
                    if (self.isSpecialCell(Game.gameMode) && self.getCurrentCell() != null && (self.getCurrentCell()).active) {
                        int row = self.row;
                        int column = self.column;
                        Unit cell = self.getCurrentCell();
                        for (int i2 = 0; i2 < cell.directionCount; i2++) {
                            for (int i3 = 0; i3 < cell.frameCount; i3++) {
                                if (cell.canStandAt(row, column, i2, i3, self.grid)) {
                                    self.cells[self.current].x = self.row;
                                    self.cells[self.current].y = self.column;
                                    self.cells[self.current].direction = i2;
                                    self.cells[self.current].frame = i3;
                                }
                            }
                        }
                    } else {
                        int piece = Game.randomInt(0, Board.pieceTable.length);
                        self.current = Board.pieceTable[piece][0][0];
                        self.cells[self.current].x = self.row;
                        self.cells[self.current].y = self.column;
                        // This rotation index is kept in 0 to 3 by adding 4 before the mod. For
                        // example, index 1 with rotation 3 gives (1 - 3 + 4) % 4 = 2.
                        int i2 = (self.index - Game.boardColor + 4) % 4;
                        self.cells[self.current].direction = Board.pieceTable[piece][i2][1];
                        self.cells[self.current].frame = Board.pieceTable[piece][i2][2];
                        // The table's orientation may not stand on this seat with these shapes:
                        // then the first orientation that stands there is taken.
                        Unit fallback = self.cells[self.current];
                        if (!fallback.canStandAt(self.row, self.column, fallback.direction, fallback.frame, self.grid)) {
                            search:
                            for (int d = 0; d < fallback.directionCount; d++) {
                                for (int f = 0; f < fallback.frameCount; f++) {
                                    if (fallback.canStandAt(self.row, self.column, d, f, self.grid)) {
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
                    Board b1 = self;
                    // The first three clears allow only units with at least 5 points. After that,
                    // any size is allowed.
                    if (b1.clearedCount < 3) {
                        b1.minLevel = 5;
                    } else {
                        b1.minLevel = 0;
                    }
                    int mode = Game.gameMode;
                    int i2 = b1.grid.positions[b1.candidateIndex * 3];
                    int i3 = b1.grid.positions[b1.candidateIndex * 3 + 1];
                    int value = b1.grid.getValue(i2, i3);
                    int pointCount = b1.currentCell.pointCount;
                    boolean result = false;
                    // On a special seat, the first fitting position is taken right away. No
                    // scoring pass is made.
                    if (b1.isSpecialCell(mode) && b1.getCurrentCell() != null) {
                        b1.currentCell = b1.getCurrentCell();
                        search:
                        for (int i4 = 0; i4 < b1.grid.pieceCount; i4++) {
                            int i5 = b1.grid.positions[i4 * 3];
                            int i6 = b1.grid.positions[i4 * 3 + 1];
                            for (int i7 = 0; i7 < b1.currentCell.directionCount; i7++) {
                                for (int i8 = 0; i8 < b1.currentCell.frameCount; i8++) {
                                    if (b1.currentCell.canStandAt(i5, i6, i7, i8, b1.grid)) {
                                        b1.bestScore = b1.currentCell.scoreAt(i2, i3, i7, i8, b1.grid);
                                        b1.bestIndex = i4;
                                        b1.bestCell = b1.currentCell;
                                        b1.bestX = i7;
                                        b1.bestY = i8;
                                        result = true;
                                        break search;
                                    } else {
                                        b1.current = -1;
                                    }
                                }
                            }
                        }
                    } else {
                        boolean exhausted = false;
                        // A negative grid value means the current candidate position is unusable.
                        // The next candidate is then picked according to aiMode.
                        if (value < 0) {
                            switch (b1.aiMode) {
                                case 0: {
                                    Board board = b1;
                                    while (true) {
                                        // This tries random positions still flagged in groupFlags
                                        // and clears each flag after use, so no position is picked
                                        // twice. It gives up after pieceCount - 1 tries.
                                        if (board.tries >= board.grid.pieceCount - 1) {
                                            exhausted = true;
                                            break;
                                        }
                                        do {
                                            board.candidateIndex = Game.randomInt(0, board.grid.pieceCount);
                                        } while (board.grid.groupFlags[board.candidateIndex] != 1);
                                        board.grid.groupFlags[board.candidateIndex] = 0;
                                        board.tries++;
                                        int i4 = board.grid.positions[board.candidateIndex * 3];
                                        int i5 = board.grid.positions[board.candidateIndex * 3 + 1];
                                        // On larger grids, only the first third of candidates has
                                        // to hold a non-negative value. Later candidates are
                                        // accepted anyway.
                                        if (b1.grid.pieceCount <= 8) {
                                            if (b1.grid.getValue(i4, i5) >= 0) {
                                                b1.currentCell = b1.head;
                                                exhausted = false;
                                                break;
                                            }
                                        } else if ((b1.grid.getValue(i4, i5) >= 0 && b1.candidateIndex <= b1.grid.pieceCount / 3)
                                                || b1.candidateIndex > b1.grid.pieceCount / 3) {
                                            b1.currentCell = b1.head;
                                            exhausted = false;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 1: {
                                    Board board = b1;
                                    while (true) {
                                        // This is a linear scan. On larger grids, candidates
                                        // beyond two thirds are accepted whatever their value.
                                        if (board.candidateIndex >= board.grid.pieceCount - 1) {
                                            exhausted = true;
                                            break;
                                        }
                                        board.candidateIndex++;
                                        int i4 = board.grid.positions[board.candidateIndex * 3];
                                        int i5 = board.grid.positions[board.candidateIndex * 3 + 1];
                                        if (b1.grid.pieceCount <= 8) {
                                            if (b1.grid.getValue(i4, i5) >= 0) {
                                                b1.currentCell = b1.head;
                                                exhausted = false;
                                                break;
                                            }
                                        } else if ((b1.grid.getValue(i4, i5) >= 0 && b1.candidateIndex <= (b1.grid.pieceCount << 1) / 3)
                                                || b1.candidateIndex > (b1.grid.pieceCount << 1) / 3) {
                                            b1.currentCell = b1.head;
                                            exhausted = false;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    exhausted = b1.advanceCandidate();
                                    break;
                                }
                            }
                            // The head unit is scored at the new candidate position.
                            i2 = b1.grid.positions[b1.candidateIndex * 3];
                            i3 = b1.grid.positions[b1.candidateIndex * 3 + 1];
                            pointCount = b1.currentCell.pointCount;
                        }
                        if (exhausted) {
                            result = true;
                        } else {
                            if (pointCount >= b1.minLevel && (b1.currentCell).active) {
                                for (int i4 = 0; i4 < b1.currentCell.directionCount; i4++) {
                                    for (int i5 = 0; i5 < b1.currentCell.frameCount; i5++) {
                                        int score;
                                        // Only a strictly higher score replaces the best, so ties
                                        // keep the earliest one found.
                                        if ((score = b1.currentCell.scoreAt(i2, i3, i4, i5, b1.grid)) > b1.bestScore) {
                                            b1.bestScore = score;
                                            b1.bestIndex = b1.candidateIndex;
                                            b1.bestCell = b1.currentCell;
                                            b1.bestX = i4;
                                            b1.bestY = i5;
                                        }
                                    }
                                }
                            }
                            // Once the last unit has been tried, the search moves to the next
                            // candidate position. Otherwise it steps to the next unit that meets
                            // minLevel.
                            if (b1.currentCell == b1.tail) {
                                result = b1.advanceCandidate();
                            } else {
                                do {
                                    b1.currentCell = b1.currentCell.previousUnit;
                                } while (b1.currentCell != b1.tail && b1.currentCell.pointCount < b1.minLevel);
                            }
                        }
                    }
                    if (result) {
                        // If no unit ever scored, the board has no move and is marked finished.
                        if (b1.bestCell != null) {
                            b1.current = b1.bestCell.type;
                            (b1.bestCell).x = b1.grid.positions[b1.bestIndex * 3];
                            (b1.bestCell).y = b1.grid.positions[b1.bestIndex * 3 + 1];
                            (b1.bestCell).direction = b1.bestX;
                            (b1.bestCell).frame = b1.bestY;
                        } else {
                            b1.finished = true;
                            b1.current = -1;
                        }
                        done = true;
                    }
                }
            }
            this.decided = true;
            return true;
        }
    }

    // moves to the next candidate position with a non-negative value; true when none is left
    private boolean advanceCandidate() {
        while (candidateIndex < grid.pieceCount - 1) {
            ++candidateIndex;
            int i = grid.positions[candidateIndex * 3];
            int i1 = grid.positions[candidateIndex * 3 + 1];
            if ((grid.getValue(i, i1) >= 0)) {
                currentCell = head;
                return false;
            }
        }
        return true;
    }

    /**
     * This clears the unit's cells from the grid. Only the current unit is also unlinked from the
     * list and recorded as cleared.
     */
    public final void removeBlock(Unit u) {
        if (u == null) {
            return;
        }
        for (int i = 0; i < u.pointCount; i++) {
            int x = u.getPointX(i);
            int y = u.getPointY(i);
            if (u == this.getCurrentCell()) {
                this.grid.markNeighbors(x, y);
            } else {
                this.grid.markSelected(x, y);
            }
        }
        this.grid.buildGroups();
        if (u == this.getCurrentCell()) {
            this.lineCount += u.pointCount;
            Unit u1 = u;
            Board b1 = this;
            if (u1 != null) {
                if (u1.nextUnit != null) {
                    u1.nextUnit.previousUnit = u1.previousUnit;
                } else {
                    b1.head = u1.previousUnit;
                }
                if (u1.previousUnit != null) {
                    u1.previousUnit.nextUnit = u1.nextUnit;
                } else {
                    b1.tail = u1.nextUnit;
                }
                u1.previousUnit = null;
                u1.nextUnit = null;
                // This guard keeps clearedIndices within its 21 slots.
                if (b1.clearedCount <= 20) {
                    b1.clearedIndices[b1.clearedCount] = u1.type;
                    b1.clearedCount += 1;
                }
            }
            // Clearing all 21 units earns a 15-point bonus, plus 5 more when the unit selected at
            // that moment is type 19.
            if (this.clearedCount == 21) {
                this.lineCount = this.lineCount + 15;
                if (this.current == 19) {
                    this.lineCount = this.lineCount + 5;
                }
            }
        }
    }

    public final void applyMoves(int[] moves, int count) {
        // Moves are stored as triples, and only the first two values of each triple are used as
        // coordinates.
        for (int i1 = 0; i1 < count * 3; i1 += 3) {
            int i2 = moves[i1];
            int i3 = moves[i1 + 1];
            this.grid.setValue(i2, i3, 4);
        }
    }

    public final void snapToDrop() {
        Unit u = getCurrentCell();
        int bestDistX = CellGrid.cols / 2;
        int bestDistY = CellGrid.rows / 2;
        int centerX = CellGrid.cols / 2;
        int centerY = CellGrid.rows / 2;
        // For the first three clears, the unit is placed at the position nearest the grid centre.
        // The first frame that stands there is used.
        if (clearedCount < 3) {
            int bestX = 0;
            int bestY = 0;
            for (int i6 = 0; i6 < this.grid.pieceCount; i6++) {
                int i7 = this.grid.positions[i6 * 3];
                int i8 = this.grid.positions[i6 * 3 + 1];
                if (Math.abs(i7 - centerX) < bestDistX || Math.abs(i8 - centerY) < bestDistY) {
                    bestDistX = Math.abs(i7 - centerX);
                    bestDistY = Math.abs(i8 - centerY);
                    bestX = i7;
                    bestY = i8;
                }
            }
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
                // When the frame does not fit, the unit is pushed toward this board's edge, which
                // is chosen by its seat row and column.
                if (row == 0) {
                    while (u.getMinX() > 0) {
                        u.x--;
                    }
                } else {
                    while (u.getMaxX() < row) {
                        u.x++;
                    }
                }
                if (column == 0) {
                    while (u.getMinY() > 0) {
                        u.y--;
                    }
                } else {
                    while (u.getMaxY() < column) {
                        u.y++;
                    }
                }
                u.screenX = u.x + u.anchorOffsets[u.frame << 1];
                u.screenY = u.y + u.anchorOffsets[(u.frame << 1) + 1];
            }
        }
    }

    public final void markFinished() {
        this.finished = true;
    }

    public static int typeOf(Unit u) {
        return u.pointCount;
    }

    /**
     * This counts placeable units by size. The counters are never reset here, so calling it again
     * adds onto the earlier totals.
     */
    public final void countByType() {
        for (int i = 0; i < 21; i++) {
            if (cells[i].timer == 0) {
                Unit u = cells[i];
                if (u.pointCount == 5) {
                    count5 += 1;
                } else if (u.pointCount == 4) {
                    count4 += 1;
                } else if (u.pointCount == 3) {
                    count3 += 1;
                } else if (u.pointCount == 2) {
                    count2 += 1;
                } else if (u.pointCount == 1) {
                    count1 += 1;
                }
            }
        }
    }
}
