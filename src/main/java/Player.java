/*
 * Tracks one participant: their 21 pieces, a doubly linked list of pieces still available, the ids
 * of placed pieces, the score, and a per-player Board of candidate cells. create builds every
 * player for a mode, links the pieces, hands out start cells and palettes, then sets up the shared
 * board data. During play, refreshPiece and isPlaceable test fits at the board's candidate cells,
 * and moveToNext, unlinkEnds, moveToPrev and moveCursor change the selected piece. autoPlace, run
 * after reset, picks a piece and orientation for computer play, and removePiece commits or frees a
 * piece on the board and updates the list, the count and the score. The paint and draw methods
 * render placed pieces and the player's start-cell marker each frame.
 */
import javax.microedition.lcdui.Graphics;

final class Player {

    // Player state flags (bitmask)
    public int flags = 0;
    // Piece id from last placement awaiting sprite repaint
    private int pendingIndex = -1;

    // Pieces owned by this player
    PlayerPiece[] pieces;
    // Ends of the linked list of pieces not yet placed
    PlayerPiece head, tail;
    // Id of the currently selected piece
    int currentIndex;
    // Indices of pieces already placed
    int count, activeIndices[];

    /**
     * Filled by create with pieces[j].id for each of the 21 slots; piece ids double as indices
     * into pieces throughout this class.
     */
    int indexValues[];
    // Visual palette index
    int palette;
    // Start corner position on board
    int cellX, cellY;
    // Accumulated score
    int score, totalMoves;
    // True when no further moves are possible
    boolean finished;
    // Number of unplaced pieces of each size
    int type5Count, type4Count, type3Count, type2Count, type1Count;
    // Auto-play AI state
    private int aiMode,
        bestValue,
        bestStep;
    /**
     * Piece that produced bestValue; it stays null until a candidate scores above zero, and a null
     * here when the search ends marks the player finished.
     */
    private PlayerPiece bestPiece;
    /**
     * Row and column indices of the best orientation, later copied into the chosen piece's row and
     * column; stepIndex is the index of the candidate cell being examined, read as the triple at
     * stepIndex * 3 in board.positions.
     */
    private int bestEntryX,
        bestEntryY,
        stepIndex;
    /**
     * Piece being scored during the search; it returns to head each time a new candidate cell is
     * chosen.
     */
    private PlayerPiece cursor;
    /**
     * visitedCount counts cells drawn at random in aiMode 0, so that loop stops once all but one
     * have been used; minType is the smallest piece type the search scores, 5 for the first three
     * placements and 0 after.
     */
    private int visitedCount,
        tempCounter,
        minType;
    // Board state for this player
    Board board;
    // Per-player search mode flag
    private boolean searching;
    int pendingCount;
    // True once automatic placement has been completed
    boolean solved;
    /**
     * Opening choices for autoPlace: each entry holds four triples that share the piece id in
     * their first value, and the triple chosen by palette rotation supplies the row and column
     * indices in its second and third values.
     */
    private static final int[][][] ROUTE_TABLE = {
        {
            { 2, 1, 3},
            { 2, 7, 3},
            { 2, 6, 1},
            { 2, 2, 1}
        },
        {
            {11, 3, 1},
            {11, 2, 2},
            {11, 1, 1},
            {11, 2, 1}
        },
        {
            {12, 0, 4},
            {12, 1, 1},
            {12, 3, 4},
            {12, 2, 1}
        },
        {
            {13, 2, 1},
            {13, 1, 1},
            {13, 0, 1},
            {13, 3, 3}
        },
        {
            {14, 4, 1},
            {14, 5, 1},
            {14, 6, 1},
            {14, 7, 1}
        }
    };
    // Starting corner/edge cell for each player slot
    private static int[][] CORNER_CELLS = { {0, 19}, {0, 0}, {19, 0}, {19, 19}};
    /**
     * Two-player start cells, used by create and the draw code whenever the mode is not one of the
     * four-player modes.
     */
    public static final int[][] EDGE_CELLS = { {4, 9}, {9, 4}};

    /**
     * Sets only identity, start cell and empty placed-piece storage; pieces, board and the
     * available list are filled in by create, so a Player is only usable after create returns.
     */
    private Player(int palette, int aiMode, int startX, int startY) {
        this.palette = palette;  // Visual color index
        cellX = startX;  // Start corner tile position on board
        cellY = startY;
        this.aiMode = aiMode;     // Auto-play algorithm type
        count = 0;
        activeIndices = new int[21];  // Indices of placed pieces (max 21)
        indexValues = new int[21];    // Parallel slot -> piece id map
        head = null;
        tail = null;
        currentIndex = 0;
    }

    /**
     * Builds all players for a mode. Difficulty 0, 2, 3 or 4 gives four players starting at
     * CORNER_CELLS; any other value gives two at EDGE_CELLS. aiModes may be null, which gives mode
     * 0 to every player, otherwise it must hold an entry per player.
     */
    public static Player[] create(int startColor, int difficulty, int[] aiModes) {
        // Determine player count and corner/edge cell positions based on mode
        int playerCount = 2;
        int[][] startCells = EDGE_CELLS;

        if (difficulty == 0 || difficulty == 2 || difficulty == 3 || difficulty == 4) {
            playerCount = 4;
            startCells = CORNER_CELLS;
        }

        // Runs before any player's Board.create call below.
        Board.prepare(difficulty);

        Player[] result = new Player[playerCount];
        // Slot of the start cell given to the first player
        int cellSlot = startColor;

        if (difficulty == 1) {
            // In mode 1 the colour numbers handed in start at 4, so subtracting 4 turns them into
            // a slot of 0 or 1.
            cellSlot -= 4;
        }

        if (GameCanvas.soundEnabled) {
            cellSlot = 0;
        }

        // Mirrors the slot: with four players, a cellSlot of 1 gives (4 - 1) % 4 = 3, so player 0
        // starts at CORNER_CELLS[3] and player 1 at slot 0; a cellSlot of 0 stays 0. The result is
        // a valid index only when cellSlot lies between 0 and playerCount.
        cellSlot = (playerCount - cellSlot) % playerCount;

        // Palettes default to i, or i + 4 in a two-player game, and start cells step forward one
        // slot per player from the mirrored slot.
        for (int i = 0; i < playerCount; ++i) {
            // Create player with assigned color palette and start corner
            result[i] = new Player(i + (playerCount == 2 ? 4 : 0), aiModes == null ? 0 : aiModes[i], startCells[cellSlot][0], startCells[cellSlot][1]);
            // Initialize piece array via PlayerPiece factory
            result[i].pieces = PlayerPiece.createAll();
            // Zeroed here because countTypes only ever adds to these counters.
            result[i].type5Count = 0;
            result[i].type4Count = 0;
            result[i].type3Count = 0;
            result[i].type2Count = 0;
            result[i].type1Count = 0;
            // Link all pieces into the doubly-linked available list (head/tail)
            for (int j = 0; j < result[i].pieces.length; ++j) {
                // Appends each piece in array order: its prev is the old tail and the old tail's
                // next points back to it, so head ends as pieces[0] and tail as pieces[20].
                result[i].pieces[j].prev = result[i].tail;
                result[i].pieces[j].next = null;
                if (result[i].head == null) {
                    result[i].head = result[i].pieces[j];
                }

                if (result[i].tail != null) {
                    result[i].tail.next = result[i].pieces[j];
                }

                result[i].tail = result[i].pieces[j];
            }

            // Create personal board from this player's start corner position
            result[i].board = Board.create(result[i].cellX, result[i].cellY);
            // Advance to next starting cell
            cellSlot = (cellSlot + 1) % playerCount;
            // Remember the id of each piece slot
            for (int j = 0; j < 21; ++j) {
                // The piece array must hold at least 21 entries, since this loop and the rest of
                // the class index slots 0 to 20 directly.
                result[i].indexValues[j] = result[i].pieces[j].id;
            }
        }

        // When soundEnabled is set the default palettes are replaced; this test reads
        // GameCanvas.difficulty rather than the difficulty argument.
        if (GameCanvas.soundEnabled) {
            // Reassign palettes relative to the starting color
            if (GameCanvas.difficulty == 1) {
                for (int i = 0; i < result.length; ++i) {
                    // Two-player palettes alternate between 4 and 5: startColor 5 gives (1 + 0) %
                    // 2 + 4 = 5 for player 0 and (1 + 1) % 2 + 4 = 4 for player 1.
                    result[i + 0].palette = (startColor % 4 + i) % 2 + 4;
                }
            } else {
                // Each player gets the next palette in rotation
                for (int i = 0; i < result.length; ++i) {
                    // Example: startColor 2 gives palettes 2, 3, 0 and 1 to players 0 to 3.
                    result[i + 0].palette = (startColor + i) % 4;
                }
            }
        }

        // Allocate one entry per board cell
        GameCanvas.palette = new int[Board.width * Board.height];
        // GameCanvas.palette is sized from Board.width and Board.height after the players' boards
        // exist and before Board.initialize runs.
        Board.initialize();
        return result;
    }

    /**
     * Walks activeIndices[0..count-1] in placement order, using each entry as an index into
     * pieces.
     */
    public final void paintActive() {
        // Paint all placed pieces
        for (int i = 0; i < this.count; ++i) {
            this.pieces[this.activeIndices[i]].paint(0, this.board, this.palette);
        }
    }

    /**
     * Same traversal as paintActive, but each placed piece is drawn with paintShadow.
     */
    public final void paintShadow() {
        for (int i = 0; i < this.count; ++i) {
            this.pieces[this.activeIndices[i]].paintShadow(0, this.board, this.palette);
        }
    }

    /**
     * Returns true when this player's start cell or palette belongs to the set picked out by the
     * mode and menu state; the result gates autoPlace's fixed-piece branches and the type 1 and
     * type 2 bans in isPlaceable and refreshPiece. It is always false while gameEnding is set, and
     * under autoPlay difficulty 4 never matches.
     */
    public final boolean matchesSpot(int difficulty) {
        if (GameCanvas.gameEnding) {
            return false;
        }

        if (GameCanvas.autoPlay) {
            int[][] cells = null;
            if (difficulty == 1) {
                cells = EDGE_CELLS;
            } else if (difficulty == 0) {
                cells = CORNER_CELLS;
            } else if (difficulty == 2) {
                cells = CORNER_CELLS;
            } else if (difficulty == 3) {
                cells = CORNER_CELLS;
            }

            if (difficulty == 2) {
                // Under autoPlay, difficulty 2 matches every corner, so all four players answer
                // true; difficulty 1 likewise matches both edge cells.
                if (this.cellX == cells[3][0] && this.cellY == cells[3][1] || this.cellX == cells[0][0] && this.cellY == cells[0][1] || this.cellX == cells[1][0] && this.cellY == cells[1][1] || this.cellX == cells[2][0] && this.cellY == cells[2][1]) {
                    return true;
                }
            } else if (difficulty == 1) {
                if (this.cellX == cells[0][0] && this.cellY == cells[0][1] || this.cellX == cells[1][0] && this.cellY == cells[1][1]) {
                    return true;
                }
            } else if (difficulty == 0 || difficulty == 3) {
                // For difficulty 0 or 3 the answer depends on menuRow: row 3 excludes the palette
                // of the highest flagged slot, row 2 excludes the two highest flagged slots, and
                // any other row matches every corner.
                int lastFlagged;
                if (GameCanvas.menuRow == 3) {
                    lastFlagged = 0;

                    // Example: flags {1, 0, 1, 0} give lastFlagged 2, so every player whose
                    // palette is not 2 matches; with no flag set, lastFlagged stays 0.
                    for (int slot = 0; slot < 4; ++slot) {
                        if (GameCanvas.flags[slot] == 1) {
                            lastFlagged = slot;
                        }
                    }

                    if (this.palette != lastFlagged) {
                        return true;
                    }
                } else if (GameCanvas.menuRow == 2) {
                    lastFlagged = 0;
                    int otherFlagged = 0;

                    for (int slot = 0; slot < 4; ++slot) {
                        if (GameCanvas.flags[slot] == 1) {
                            lastFlagged = slot;
                        }
                    }

                    // otherFlagged is the highest flagged slot other than lastFlagged: flags {1,
                    // 1, 0, 1} give lastFlagged 3 and otherFlagged 1, so palettes 0 and 2 match;
                    // with only slot 2 flagged, otherFlagged stays 0, excluding palettes 0 and 2.
                    for (int slot = 0; slot < 4; ++slot) {
                        if (GameCanvas.flags[slot] == 1 && slot != lastFlagged) {
                            otherFlagged = slot;
                        }
                    }

                    if (this.palette != lastFlagged && this.palette != otherFlagged) {
                        return true;
                    }
                } else if (this.cellX == cells[3][0] && this.cellY == cells[3][1] || this.cellX == cells[0][0] && this.cellY == cells[0][1] || this.cellX == cells[1][0] && this.cellY == cells[1][1] || this.cellX == cells[2][0] && this.cellY == cells[2][1]) {
                    return true;
                }
            }
        } else {
            // Without autoPlay only the player on cells[0] matches, plus the one on cells[2] in
            // difficulty 2.
            int[][] cells = null;
            if (difficulty == 1) {
                cells = EDGE_CELLS;
            } else if (difficulty == 0) {
                cells = CORNER_CELLS;
            } else if (difficulty == 2) {
                cells = CORNER_CELLS;
            } else if (difficulty == 3) {
                cells = CORNER_CELLS;
            } else if (difficulty == 4) {
                cells = CORNER_CELLS;
            }

            if (difficulty == 2) {
                if (this.cellX == cells[0][0] && this.cellY == cells[0][1] || this.cellX == cells[2][0] && this.cellY == cells[2][1]) {
                    return true;
                }
            } else if (this.cellX == cells[0][0] && this.cellY == cells[0][1]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false as soon as any unbanned status-0 piece fits at any candidate cell; otherwise
     * marks the player finished, sets bit 16 of flags and returns true. With no candidate cells
     * after more than one placement it also clears placeable on every piece; with no cells and
     * count 0 or 1 the scan runs zero times and reaches the same finished result.
     */
    public final boolean isPlaceable() {
        if (this.board.cellCount <= 0 && this.count > 1) {
            for (int i = 0; i < 21; ++i) {
                this.pieces[i].placeable = false;
            }

            this.finished = true;
            this.flags |= 16;
            return true;
        } else {
            int x;
            int cell;
            for (cell = 0; cell < this.board.cellCount; ++cell) {
                // board.positions holds a triple per candidate cell, and only the first two
                // values, x and y, are read.
                x = this.board.positions[cell * 3];
                int y = this.board.positions[cell * 3 + 1];

                for (int p = 0; p < 21; ++p) {
                    PlayerPiece piece = this.pieces[p];
                    // Combined slot and cell index
                    int slotCell = GameCanvas.currentSlot * 5 + GameCanvas.cellIndex;
                    // A piece is skipped when matchesSpot and soundEnabled both hold and it is
                    // type 1 at slotCell 21, 24 or 28 (or 27 for palettes 0 and 1), or type 2 at
                    // slotCell 21; refreshPiece applies the same bans. Only status-0 pieces are
                    // tested.
                    if ((!this.matchesSpot(GameCanvas.difficulty) || !GameCanvas.soundEnabled || piece.type != 1 || slotCell != 21 && slotCell != 24 && slotCell != 28 && (slotCell != 27 || this.palette / 2 != 0)) && (!this.matchesSpot(GameCanvas.difficulty) || !GameCanvas.soundEnabled || piece.type != 2 || slotCell != 21) && piece.status == 0) {
                        // Iterate all rows and columns of this piece
                        for (int row = 0; row < piece.rows; ++row) {
                            for (int col = 0; col < piece.cols; ++col) {
                                // Test whether this piece orientation fits at the given board position
                                if (piece.fits(x, y, row, col, this.board)) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }

            this.finished = true;
            this.flags |= 16;
            return true;
        }
    }

    /**
     * Recomputes piece.placeable: the banned type 1 and type 2 cases become false, no candidate
     * cells leaves the flag as it was, and otherwise it becomes true at the first fit found.
     */
    public final void refreshPiece(PlayerPiece piece) {
        int slotCell = GameCanvas.currentSlot * 5 + GameCanvas.cellIndex;
        if (this.matchesSpot(GameCanvas.difficulty) && GameCanvas.soundEnabled && piece.type == 1 && (slotCell == 21 || slotCell == 24 || slotCell == 28 || slotCell == 27 && this.palette / 2 == 0)) {
            piece.placeable = false;
        } else if (this.matchesSpot(GameCanvas.difficulty) && GameCanvas.soundEnabled && piece.type == 2 && slotCell == 21) {
            piece.placeable = false;
        } else {
            if (this.board.cellCount <= 0) {
                return;
            }

            // Test every available cell; mark piece placeable if fits at any position
            for (int cell = 0; cell < this.board.cellCount; ++cell) {
                int x = this.board.positions[cell * 3];
                int y = this.board.positions[cell * 3 + 1];

                for (int row = 0; row < piece.rows; ++row) {
                    for (int col = 0; col < piece.cols; ++col) {
                        if (piece.fits(x, y, row, col, this.board)) {
                            piece.placeable = true;
                            return;
                        }
                    }
                }

                // Written after each cell with no fit; a later cell that fits overwrites it with
                // true, so the final value is false only when no cell fits.
                piece.placeable = false;
            }
        }
    }

    /**
     * Draws the player's per-frame decorations: it repaints the piece just placed, chooses a
     * marker frame and an animation position from the start cell, then draws the turn animation or
     * a marker depending on bit 16 of flags.
     */
    public final void drawPieces() {
        GameCanvas.sprites[23].setPalette(this.palette);
        if (GameCanvas.difficulty == 1) {
            GameCanvas.sprites[24].setPalette(this.palette - 4);
        }

        // pendingIndex is set by removePiece and cleared after one repaint, so each newly placed
        // piece is painted here exactly once.
        if (this.pendingIndex != -1) {
            this.pieces[this.pendingIndex].paint(0, this.board, this.palette);
            this.pendingIndex = -1;
        }

        int[][] cells = GameCanvas.difficulty == 1 ? EDGE_CELLS : CORNER_CELLS;
        int animId;
        int markX;
        int markY;
        int animX;
        int animY;
        int markFrame;

        // In mode 1 the first edge cell gets one set of values and the other edge cell the second;
        // otherwise corners 3, 0 and 1 are tested in turn and the remaining corner takes the last
        // branch.
        if (GameCanvas.difficulty == 1) {
            if (this.cellX == cells[0][0] && this.cellY == cells[0][1]) {
                animId = 5;
                markX = 1;
                markY = 0;
                animX = 256;
                animY = 258;
                markFrame = 8;
            } else {
                animId = 1;
                markX = 1;
                markY = 0;
                animX = 1;
                animY = 0;
                markFrame = 7;
            }
        } else if (this.cellX == cells[3][0] && this.cellY == cells[3][1]) {
            animId = 3;
            markX = 120;
            markY = 115;
            animX = 117;
            animY = 112;
            markFrame = 3;
        } else if (this.cellX == cells[0][0] && this.cellY == cells[0][1]) {
            animId = 4;
            markX = 0;
            markY = 115;
            animX = -1;
            animY = 111;
            markFrame = 2;
        } else if (this.cellX == cells[1][0] && this.cellY == cells[1][1]) {
            animId = 2;
            markX = 0;
            markY = 0;
            animX = -1;
            animY = -1;
            markFrame = 0;
        } else {
            animId = 0;
            markX = 120;
            markY = 0;
            animX = 118;
            animY = -1;
            markFrame = 1;
        }

        GameCanvas.sprites[18].setPalette(this.palette);
        GameCanvas.sprites[45].setPalette(this.palette);
        (new StringBuffer()).append(".............. _palette = ").append(this.palette);
        (new StringBuffer()).append(".............. cGame.s_actors[cGame.s_curActorID]._palette = ").append(GameCanvas.players[GameCanvas.currentPlayer].palette);

        // Palettes identify whose turn it is. Nothing turn-related is drawn while gameState is 0.
        if (GameCanvas.gameState != 0 && GameCanvas.players[GameCanvas.currentPlayer].palette == this.palette) {
            // Bit 16 of flags is set by isPlaceable and autoPlace when the player has no moves
            // left.
            if ((this.flags & 16) != 0 && !this.finished) {
                GameCanvas.sprites[18].draw(GameCanvas.screenGraphics2, markFrame, markX, markY, 0);
            }

            // frameCounter2 / 4 % 6 cycles frames 0 to 5, advancing every fourth tick; a counter
            // of 27 gives 6 % 6 = 0.
            if ((GameCanvas.dirtyFlags & 8) == 0 && (this.flags & 16) == 0) {
                if (GameCanvas.gameState == 1) {
                    GameCanvas.sprites[45].drawFrame(GameCanvas.screenGraphics2, animId, GameCanvas.frameCounter2 / 4 % 6, animX, animY, 0);
                } else if (GameCanvas.gameState == 2) {
                    GameCanvas.sprites[45].drawFrame(GameCanvas.screenGraphics2, animId, GameCanvas.frameCounter2 / 4 % 6, animX, animY, 0);
                }
            }
        } else if ((this.flags & 16) != 0) {
            // For a player not on turn with bit 16 set, the marker is drawn once onto
            // screenGraphics, and the previous target is restored so the rest of the frame keeps
            // drawing where it was; a finished player's marker uses palette 6.
            Graphics savedGraphics = GameCanvas.screenGraphics2;
            GameCanvas.setGraphics(GameCanvas.screenGraphics);
            if (this.finished) {
                GameCanvas.sprites[18].setPalette(6);
            }

            GameCanvas.sprites[18].draw(GameCanvas.screenGraphics2, markFrame, markX, markY, 0);
            GameCanvas.setGraphics(savedGraphics);
            // -17 has every bit set except 16, so this clears only that flag and stops the marker
            // being drawn again on later frames.
            this.flags &= -17;
        }

        if (GameCanvas.difficulty == 1) {
            GameCanvas.sprites[18].draw(GameCanvas.screenGraphics2, 9, 0, 0, 0);
        }
    }

    /**
     * Paints only the most recently placed piece, activeIndices[count - 1], through paintTop, and
     * nothing when no piece has been placed.
     */
    public final void drawTop() {
        GameCanvas.sprites[23].setPalette(this.palette);
        if (GameCanvas.difficulty == 1) {
            GameCanvas.sprites[24].setPalette(this.palette - 4);
        }

        if (this.count >= 1) {
            this.pieces[this.activeIndices[this.count - 1]].paintTop(5, this.board, this.palette);
        }

    }

    /**
     * Same single-piece choice as drawTop, drawn with paintShadow after setting the palette of
     * sprite 37.
     */
    public final void drawHighlight() {
        GameCanvas.sprites[37].setPalette(this.palette);
        if (this.count >= 1) {
            this.pieces[this.activeIndices[this.count - 1]].paintShadow(5, this.board, this.palette);
        }

    }

    /**
     * A currentIndex of -1 means no selection and yields null; removePiece and autoPlace compare
     * against this result.
     */
    public final PlayerPiece getCurrentPiece() {
        return this.currentIndex == -1 ? null : this.pieces[this.currentIndex];
    }

    /**
     * Starts at head; only while GameCanvas.mode is 1 or less does it walk next links past pieces
     * whose placeable is false, ending at -1 if it reaches the tail without a placeable piece. In
     * other modes head is selected whatever its flag, and an empty list gives -1.
     */
    public final void moveToNext() {
        if (this.head != null) {
            this.currentIndex = this.head.id;

            // Skip pieces that cannot be placed; give up at the tail
            while (GameCanvas.mode <= 1 && !this.pieces[this.currentIndex].placeable) {
                if (this.currentIndex == this.tail.id) {
                    this.currentIndex = -1;
                    return;
                }
                if (this.pieces[this.currentIndex].next != null) {
                    this.currentIndex = this.pieces[this.currentIndex].next.id;
                }
            }
        } else {
            this.currentIndex = -1;
        }

    }

    /**
     * Requires non-null head and tail and a valid currentIndex, since all three are dereferenced
     * before any null check.
     */
    public final void unlinkEnds() {
        // Widen both list ends, then select the previous piece (wrapping to the tail)
        if (this.head.prev != null) {
            if (this.pieces[this.currentIndex] == this.head) {
                this.pieces[this.currentIndex] = this.head.prev;
            }

            this.head = this.head.prev;
        }

        if (this.tail.next != null) {
            if (this.pieces[this.currentIndex] == this.tail) {
                this.pieces[this.currentIndex] = this.tail.next;
            }

            this.tail = this.tail.next;
        }

        // Example, with no widening: available ids 3, 7 and 9 with 3 selected wrap the selection
        // to 9, and with 7 selected it moves to 3.
        if (this.pieces[this.currentIndex] == this.head) {
            if (this.tail == null) {
                this.currentIndex = -1;
                return;
            }

            this.currentIndex = this.tail.id;
        } else {
            this.currentIndex = this.pieces[this.currentIndex].prev.id;
        }

    }

    /**
     * Same preconditions as unlinkEnds: head, tail and currentIndex must all be valid on entry.
     */
    public final void moveToPrev() {
        // Widen both list ends, then select the next piece (wrapping to the head)
        if (this.tail.next != null) {
            if (this.pieces[this.currentIndex] == this.tail) {
                this.pieces[this.currentIndex] = this.tail.next;
            }

            this.tail = this.tail.next;
        }

        if (this.head.prev != null) {
            if (this.pieces[this.currentIndex] == this.head) {
                this.pieces[this.currentIndex] = this.head.prev;
            }

            this.head = this.head.prev;
        }

        // At the tail it restarts from head through moveToNext, which can skip unplaceable pieces;
        // elsewhere it steps to next whatever that piece's placeable flag. With ids 3, 7 and 9,
        // selecting 9 goes back to 3.
        if (this.pieces[this.currentIndex] == this.tail) {
            this.moveToNext();
        } else {
            this.currentIndex = this.pieces[this.currentIndex].next.id;
        }

    }

    /**
     * Moves the selection vertically in a two-column grid: entry i of GameListener.pieceList sits
     * at row i / 2 and column i % 2. direction 0 moves up and any other value down, and both wrap
     * around.
     */
    public final void moveCursor(int direction, int extra) {
        int selected = this.currentIndex;
        int column = 0;
        int row = 0;
        int listed = 0;
        int target = 0;

        // Collect pieces not yet placed, laid out two per row
        for (int i = 0; i < 21; ++i) {
            if (this.pieces[i].status != 1) {
                GameListener.pieceList[listed++] = this.pieces[i];
            }
        }

        // lastRow is the index of the last grid row: 7 listed pieces give 7 / 2 = 3 (rows 0 to 3,
        // the last holding one piece), and 8 give 4 - 1 = 3.
        int lastRow = listed / 2;
        if (listed % 2 == 0) {
            --lastRow;
        }

        // Finds the selected piece's grid position; if it is not listed, row and column stay 0.
        for (int i = 0; i < 21; ++i) {
            if (this.pieces[selected] == GameListener.pieceList[i]) {
                row = i / 2;
                column = i % 2;
                break;
            }
        }

        int newRow;
        if (direction == 0) {
            if (row == 0) {
                newRow = lastRow;
            } else {
                newRow = row - 1;
            }
        } else if (row == lastRow) {
            newRow = 0;
        } else {
            newRow = row + 1;
        }

        // Converts grid cell newRow * 2 + column back to an index in pieces; target stays 0 when
        // no piece matches.
        for (int i = 0; i < 21; ++i) {
            if (GameListener.pieceList[(newRow << 1) + column] == this.pieces[i]) {
                target = i;
                break;
            }
        }

        // The move takes effect only when the target piece has status 0; otherwise the selection
        // is unchanged.
        if (this.pieces[target].status == 0) {
            this.currentIndex = target;
        }

    }

    /**
     * solved is not touched here, so a player whose solved flag is already true still returns
     * straight away from autoPlace.
     */
    public final void reset() {
        // Reset all AI search state to start a new auto-placement search
        this.bestValue = 0;
        this.bestStep = 0;
        this.bestPiece = null;
        this.bestEntryX = 0;
        this.bestEntryY = 0;
        this.searching = false;
        this.stepIndex = 0;
        this.visitedCount = 0;
        // autoPlace reads cursor.type on its first pass, so the cursor must start on a real piece.
        this.cursor = this.head;
        this.tempCounter = 0;
        this.minType = 0;
        this.totalMoves = 0;
    }

    /**
     * Chooses the next piece, its anchor cell and its row and column indices for a computer move,
     * looping until one choice is made, and does not touch the board. Once solved is true every
     * call returns true without work. The first move of a four-player game uses either the
     * start-cell fit of the selected piece or a random ROUTE_TABLE opening; every other move runs
     * the scored search.
     */
    public final boolean autoPlace() {
        if (this.solved) {
            return true;
        }

        // No cells left means no placement possible
        if (this.board.cellCount <= 0 || this.head == null) {
            this.finished = true;
            this.flags |= 16;
            this.currentIndex = -1;
            return true;
        }

        boolean placed = false;

        while (!placed) {
            // Opening move in a four-player game
            if (this.count != 0 || GameCanvas.players.length != 4) {
                if (this.count < 3) {
                    this.minType = 5;  // Early placement: prefer pentominoes (type 5)
                } else {
                    this.minType = 0;  // Mid-game: unrestricted
                }

                int difficulty = GameCanvas.difficulty;
                // This pass scores against these coordinates even if stepIndex is moved further
                // down.
                int stepX = this.board.positions[this.stepIndex * 3];
                int stepY = this.board.positions[this.stepIndex * 3 + 1];
                // A new cell is chosen only when indexOf returns a negative value for the current
                // one.
                int stepCell = this.board.indexOf(stepX, stepY);
                int cursorType = this.cursor.type;
                boolean found;
                search: {
                    // For a matchesSpot player with a selection, the first fitting (cell, row,
                    // col) is taken as the result without comparing scores, and the search ends.
                    if (this.matchesSpot(difficulty) && this.getCurrentPiece() != null) {
                        // Take the first fitting spot for the selected piece
                        this.cursor = this.getCurrentPiece();
                        for (int cell = 0; cell < this.board.cellCount; ++cell) {
                            int x = this.board.positions[cell * 3];
                            int y = this.board.positions[cell * 3 + 1];

                            for (int row = 0; row < this.cursor.rows; ++row) {
                                for (int col = 0; col < this.cursor.cols; ++col) {
                                    if (this.cursor.fits(x, y, row, col, this.board)) {
                                        this.bestValue = this.cursor.evaluate(stepX, stepY, row, col, this.board);
                                        this.bestStep = cell;
                                        this.bestPiece = this.cursor;
                                        this.bestEntryX = row;
                                        this.bestEntryY = col;
                                        found = true;
                                        break search;
                                    }

                                    // A fit found later restores the selection from bestPiece; if
                                    // nothing fits, the next pass no longer sees a current piece
                                    // and falls to the scored search.
                                    this.currentIndex = -1;
                                }
                            }
                        }

                        found = false;
                    } else {
                        if (stepCell < 0) {
                            // Pick the next cell to try according to the AI mode
                            boolean exhausted = false;
                            // aiMode 0 draws random unvisited cells, 1 steps through the cells in
                            // order, and 2 uses advanceSearch; any other mode keeps the current
                            // cell.
                            switch (this.aiMode) {
                                case 0:
                                    while (true) {
                                        if (this.visitedCount >= this.board.cellCount - 1) {
                                            exhausted = true;
                                            break;
                                        }

                                        do {
                                            // Redraws until the cell's unvisited entry is 1, then
                                            // clears it so each cell is drawn at most once.
                                            this.stepIndex = GameCanvas.randomRange(0, this.board.cellCount);
                                        } while (this.board.unvisited[this.stepIndex] != 1);

                                        this.board.unvisited[this.stepIndex] = 0;
                                        this.visitedCount++;
                                        int x = this.board.positions[this.stepIndex * 3];
                                        int y = this.board.positions[this.stepIndex * 3 + 1];
                                        // With more than 8 cells, a cell is rejected only when it
                                        // is in the first third by index and indexOf is negative:
                                        // with 30 cells the bound is 10, so index 12 is kept even
                                        // if indexOf is negative.
                                        if (this.board.cellCount <= 8) {
                                            if (this.board.indexOf(x, y) < 0) {
                                                continue;
                                            }
                                        } else if ((this.board.indexOf(x, y) < 0 || this.stepIndex > this.board.cellCount / 3) && this.stepIndex <= this.board.cellCount / 3) {
                                            continue;
                                        }

                                        this.cursor = this.head;
                                        break;
                                    }
                                    break;
                                case 1:
                                    while (true) {
                                        if (this.stepIndex >= this.board.cellCount - 1) {
                                            exhausted = true;
                                            break;
                                        }

                                        this.stepIndex++;
                                        int x = this.board.positions[this.stepIndex * 3];
                                        int y = this.board.positions[this.stepIndex * 3 + 1];
                                        if (this.board.cellCount <= 8) {
                                            if (this.board.indexOf(x, y) < 0) {
                                                continue;
                                            }
                                        } else if ((this.board.indexOf(x, y) < 0 || this.stepIndex > (this.board.cellCount << 1) / 3) && this.stepIndex <= (this.board.cellCount << 1) / 3) {
                                            continue;
                                        }

                                        this.cursor = this.head;
                                        break;
                                    }
                                    break;
                                case 2:
                                    exhausted = this.advanceSearch();
                                    break;
                                default:
                                    break;
                            }

                            // Running out of cells ends the search with whatever best candidate
                            // has been recorded.
                            if (exhausted) {
                                found = true;
                                break search;
                            }
                        }

                        // Keep the best-scoring orientation of the cursor piece
                        if (cursorType >= this.minType && this.cursor.placeable) {
                            for (int row = 0; row < this.cursor.rows; ++row) {
                                for (int col = 0; col < this.cursor.cols; ++col) {
                                    int value = this.cursor.evaluate(stepX, stepY, row, col, this.board);
                                    if (value > this.bestValue) {
                                        this.bestValue = value;
                                        this.bestStep = this.stepIndex;
                                        this.bestPiece = this.cursor;
                                        this.bestEntryX = row;
                                        this.bestEntryY = col;
                                    }
                                }
                            }
                        }

                        // After the tail the next cell is taken with advanceSearch whatever the
                        // aiMode; otherwise the cursor moves along next links, skipping pieces
                        // below minType but stopping at the tail.
                        if (this.cursor == this.tail) {
                            found = this.advanceSearch();
                        } else {
                            do {
                                this.cursor = this.cursor.next;
                            } while (this.cursor != this.tail && this.cursor.type < this.minType);

                            found = false;
                        }
                    }
                }

                // found with no bestPiece means nothing scored above zero, so the player is
                // finished with no selection.
                if (found) {
                    if (this.bestPiece != null) {
                        this.currentIndex = this.bestPiece.id;
                        // The chosen piece gets the best cell's coordinates and its best row and
                        // column indices; placing it on the board is left to the caller.
                        this.bestPiece.anchorX = this.board.positions[this.bestStep * 3];
                        this.bestPiece.anchorY = this.board.positions[this.bestStep * 3 + 1];
                        this.bestPiece.row = this.bestEntryX;
                        this.bestPiece.column = this.bestEntryY;
                    } else {
                        this.finished = true;
                        this.currentIndex = -1;
                    }

                    placed = true;
                } else {
                    placed = false;
                }
            } else if (this.matchesSpot(GameCanvas.difficulty) && this.getCurrentPiece() != null && this.getCurrentPiece().placeable) {
                // Every fitting orientation at the start cell overwrites the one before, so the
                // last fit in row-then-column order is kept; if none fits, the piece keeps its old
                // anchor.
                int startX = this.cellX;
                int startY = this.cellY;
                PlayerPiece piece = this.getCurrentPiece();

                for (int row = 0; row < piece.rows; ++row) {
                    for (int col = 0; col < piece.cols; ++col) {
                        if (piece.fits(startX, startY, row, col, this.board)) {
                            this.pieces[this.currentIndex].anchorX = this.cellX;
                            this.pieces[this.currentIndex].anchorY = this.cellY;
                            this.pieces[this.currentIndex].row = row;
                            this.pieces[this.currentIndex].column = col;
                        }
                    }
                }

                placed = true;
            } else {
                // turn rotates the triple by palette and attemptCount: palette 1 with attemptCount
                // 3 picks (1 - 3 + 4) % 4 = 2. The +4 keeps the result non-negative while
                // attemptCount is at most palette + 4.
                int route = GameCanvas.randomRange(0, ROUTE_TABLE.length);
                this.currentIndex = ROUTE_TABLE[route][0][0];
                this.pieces[this.currentIndex].anchorX = this.cellX;
                this.pieces[this.currentIndex].anchorY = this.cellY;
                int turn = (this.palette - GameCanvas.attemptCount + 4) % 4;
                this.pieces[this.currentIndex].row = ROUTE_TABLE[route][turn][1];
                this.pieces[this.currentIndex].column = ROUTE_TABLE[route][turn][2];
                placed = true;
            }
        }

        // Set on every path that leaves the loop, so later calls return at once until solved is
        // set to false.
        this.solved = true;
        return true;
    }

    /**
     * Returns false after moving stepIndex to the next cell whose indexOf is non-negative and
     * putting the cursor back at head, or true once stepIndex has reached cellCount - 1 with no
     * such cell.
     */
    private boolean advanceSearch() {
        // Scan forward through cells to find the next one with a valid board index
        while (this.stepIndex < this.board.cellCount - 1) {
            this.stepIndex++;
            int x = this.board.positions[this.stepIndex * 3];
            int y = this.board.positions[this.stepIndex * 3 + 1];
            if (this.board.indexOf(x, y) >= 0) {
                this.cursor = this.head;
                return false;  // Found a cell, not done yet
            }
        }
        // Scanned all remaining cells — done
        return true;
    }

    /**
     * If piece is the current selection, its cells are occupied, it is unlinked from the available
     * list, recorded in activeIndices, queued in pendingIndex for drawPieces and scored; any other
     * piece only has its cells freed. board.refresh runs after the cell changes so the candidate
     * cells follow the new occupancy.
     */
    public final void removePiece(PlayerPiece piece) {
        // Guard against null
        if (piece == null) {
            return;
        } else {
            int i;
            // Occupy the piece's cells if it is the current one, otherwise free them
            for (i = 0; i < piece.type; ++i) {
                int x = piece.cellXAt(i);
                int y = piece.cellYAt(i);
                if (piece == this.getCurrentPiece()) {
                    this.board.occupy(x, y);
                } else {
                    this.board.free(x, y);
                }
            }

            this.board.refresh();
            // If current piece, finalize placement (add score, move to placed list)
            if (piece == this.getCurrentPiece()) {
                // One point per covered cell, so a type 5 piece adds 5.
                this.score += piece.type;
                // Remove piece from the linked list of available pieces
                if (piece != null) {
                    // Doubly linked removal: a null prev means the piece was head and a null next
                    // means it was tail, and both of its own links are cleared afterwards.
                    if (piece.prev != null) {
                        piece.prev.next = piece.next;
                    } else {
                        this.head = piece.next;
                    }

                    if (piece.next != null) {
                        piece.next.prev = piece.prev;
                    } else {
                        this.tail = piece.prev;
                    }

                    piece.next = null;
                    piece.prev = null;
                    // Record piece index in active indices (max 21)
                    if (this.count <= 20) {
                        this.activeIndices[this.count] = piece.id;
                        this.count++;
                        this.pendingIndex = piece.id;
                    }
                }

                // Bonus for using all 21 pieces
                if (this.count == 21) {
                    this.score += 15;  // Base bonus
                    if (this.currentIndex == 19) {
                        this.score += 5;  // Extra bonus when piece 19 is the current one
                    }
                }

            }
        }
    }

    /**
     * Reads cellCount triples from cells, using the first two values of each as x and y, and marks
     * each of those board cells with 4; cells must hold at least cellCount * 3 values.
     */
    public final void markCells(int[] cells, int cellCount) {
        for (int i = 0; i < cellCount * 3; i += 3) {
            int x = cells[i];
            int y = cells[i + 1];
            this.board.mark(x, y, 4);
        }

    }

    /**
     * During the first three placements it anchors the current piece at a candidate cell near the
     * board centre, using the first column index that fits, and sets drawX and drawY from that
     * column's offsets. Requires a current piece.
     */
    public final void fitPieces() {
        PlayerPiece piece = this.getCurrentPiece();
        // x is compared with Board.height / 2 and y with Board.width / 2. The running bests start
        // at those half sizes, and a cell replaces the target when it is closer than the current
        // best on either axis.
        int nearestX = Board.height / 2;
        int nearestY = Board.width / 2;
        int midX = Board.height / 2;
        int midY = Board.width / 2;
        // Early in the game, reposition the current piece near the board center
        if (this.count < 3) {
            int targetX = 0;
            int targetY = 0;

            for (int cell = 0; cell < this.board.cellCount; ++cell) {
                int x = this.board.positions[cell * 3];
                int y = this.board.positions[cell * 3 + 1];
                if (GameCanvas.absoluteValue(x - midX) < nearestX || GameCanvas.absoluteValue(y - midY) < nearestY) {
                    nearestX = GameCanvas.absoluteValue(x - midX);
                    nearestY = GameCanvas.absoluteValue(y - midY);
                    targetX = x;
                    targetY = y;
                }
            }

            for (int col = 0; col < piece.cols; ++col) {
                if (piece.fits(targetX, targetY, 0, col, this.board)) {
                    piece.column = col;
                    piece.anchorX = targetX;
                    piece.anchorY = targetY;
                    // offsets holds an x,y pair per column index, so column 2 reads entries 4 and
                    // 5.
                    piece.drawX = targetX + piece.offsets[col << 1];
                    piece.drawY = targetY + piece.offsets[(col << 1) + 1];
                    // Cleared only when a fit is found, just before returning.
                    GameCanvas.initialized2 = false;
                    return;
                }

                // For a column that does not fit, the anchor is moved toward the player's start
                // side until spaceLeft or spaceUp reach 0, or until spaceRight or spaceDown reach
                // cellX or cellY. The draw position is then updated before the next column is
                // tried.
                if (this.cellX == 0) {
                    while (piece.spaceLeft() > 0) {
                        piece.anchorX--;
                    }
                } else {
                    while (piece.spaceRight() < this.cellX) {
                        piece.anchorX++;
                    }
                }

                if (this.cellY == 0) {
                    while (piece.spaceUp() > 0) {
                        piece.anchorY--;
                    }
                } else {
                    while (piece.spaceDown() < this.cellY) {
                        piece.anchorY++;
                    }
                }

                piece.drawX = targetX + piece.offsets[col << 1];
                piece.drawY = targetY + piece.offsets[(col << 1) + 1];
            }
        }

    }

    public static int typeOf(PlayerPiece piece) {
        return piece.type;
    }

    /**
     * Adds the number of status-0 pieces of each size to the counters; as they are only added to,
     * the counts are exact only when the counters are zero beforehand, as create leaves them.
     */
    public final void countTypes() {
        // Count how many pieces of each type (1-5) this player has remaining
        for (int i = 0; i < 21; ++i) {
            if (this.pieces[i].status == 0) {
                if (this.pieces[i].type == 5) {
                    this.type5Count++;
                } else if (this.pieces[i].type == 4) {
                    this.type4Count++;
                } else if (this.pieces[i].type == 3) {
                    this.type3Count++;
                } else if (this.pieces[i].type == 2) {
                    this.type2Count++;
                } else if (this.pieces[i].type == 1) {
                    this.type1Count++;
                }
            }
        }
    }
}
