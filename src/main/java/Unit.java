import javax.microedition.lcdui.Graphics;

/**
 * One piece of a board's set. Cells are kept per orientation (direction) and measured from an
 * anchor cell (frame): x, y is the board cell under the anchor, screenX, screenY the cell under
 * the pivot cell, which stays under the cursor when the piece is turned.
 */
final class Unit {
    /** Cell coordinates of the 21 pieces, {x, y} pairs, by id; 89 squares in all. */
    private static final int[][] SHAPES = {
            {0, 0, 1, 0, 2, 0, 3, 0},           // 0: I4
            {1, 0, 0, 1, 1, 1, 1, 2, 1, 3},     // 1: Y5
            {0, 0, 0, 1, 0, 2, 0, 3, 1, 3},     // 2: L5
            {1, 0, 1, 1, 0, 2, 1, 2, 0, 3},     // 3: N5
            {0, 0, 1, 0, 0, 1, 1, 1, 0, 2},     // 4: P5
            {0, 0, 1, 0, 2, 0, 1, 1, 1, 2},     // 5: T5
            {0, 0, 2, 0, 0, 1, 1, 1, 2, 1},     // 6: U5
            {0, 0, 1, 0, 2, 0},                 // 7: I3
            {0, 0, 0, 1, 1, 1},                 // 8: V3
            {0, 0, 1, 0},                       // 9: domino
            {1, 0, 0, 1, 1, 1, 2, 1, 1, 2},     // 10: X5
            {0, 1, 0, 0, 2, 2, 1, 1, 1, 2},     // 11: W5
            {0, 0, 0, 1, 0, 2, 0, 3, 0, 4},     // 12: I5
            {0, 0, 0, 1, 0, 2, 1, 2, 2, 2},     // 13: V5
            {2, 1, 2, 2, 1, 0, 1, 1, 0, 1},     // 14: F5
            {0, 0, 1, 0, 1, 1, 1, 2, 2, 2},     // 15: Z5
            {0, 0, 1, 0, 0, 1, 1, 1},           // 16: O4
            {0, 0, 1, 0, 2, 0, 1, 1},           // 17: T4
            {0, 0, 0, 1, 0, 2, 1, 2},           // 18: L4
            {0, 0},                             // 19: monomino
            {1, 0, 2, 0, 0, 1, 1, 1}            // 20: S4
    };

    int type;
    int pointCount;
    /** 0 in hand, 1 placed. */
    int placedState;
    /** The piece fits somewhere on its board (set by Board.checkCell). */
    boolean active;
    Unit nextUnit;
    Unit previousUnit;
    int directionCount;
    int frameCount;
    int direction;
    int frame;
    int x;
    int y;
    int screenX;
    int screenY;
    int pivotCell;
    /** offsets[direction][frame * 2n + 2i]: cell i measured from anchor cell frame. */
    int[][] offsets;
    /** Pivot cell measured from each anchor in direction 0, {x, y} per frame. */
    int[] anchorOffsets;
    /** Four per direction: the direction after key * (flip across), # (flip down), 0 (rotate), itself. */
    int[] transforms;

    static Unit[] loadUnitTypes() {
        Unit[] units = new Unit[21];
        for (int i = 0; i < 21; i++) {
            units[i] = new Unit(i);
        }
        return units;
    }

    private Unit(int type) {
        this.type = type;
        int[] s = SHAPES[type];
        int n = s.length / 2;
        this.pointCount = n;
        this.frameCount = n;
        // the 8 raw orientations: d < 4 turns d quarters clockwise, d >= 4 mirrors x first
        int[][] raw = new int[8][];
        for (int d = 0; d < 8; d++) {
            raw[d] = new int[n * 2];
            for (int i = 0; i < n; i++) {
                int px = s[i * 2];
                int py = s[i * 2 + 1];
                if (d >= 4) {
                    px = -px;
                }
                for (int k = 0; k < (d & 3); k++) {
                    int t = px;
                    px = -py;
                    py = t;
                }
                raw[d][i * 2] = px;
                raw[d][i * 2 + 1] = py;
            }
        }
        // keep the distinct ones, in raw order
        int[] dirOf = new int[8];
        int[][] kept = new int[8][];
        int count = 0;
        for (int d = 0; d < 8; d++) {
            int found = -1;
            for (int k = 0; k < count; k++) {
                if (sameCells(raw[d], kept[k], n)) {
                    found = k;
                    break;
                }
            }
            if (found < 0) {
                kept[count] = raw[d];
                found = count++;
            }
            dirOf[d] = found;
        }
        this.directionCount = count;
        this.offsets = new int[count][n * n * 2];
        for (int d = 0; d < count; d++) {
            for (int f = 0; f < n; f++) {
                for (int i = 0; i < n; i++) {
                    this.offsets[d][f * 2 * n + i * 2] = kept[d][i * 2] - kept[d][f * 2];
                    this.offsets[d][f * 2 * n + i * 2 + 1] = kept[d][i * 2 + 1] - kept[d][f * 2 + 1];
                }
            }
        }
        // the pivot is the cell nearest the middle of the piece
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            int dist = 0;
            for (int j = 0; j < n; j++) {
                int dx = s[i * 2] * n - s[j * 2] * n;
                int dy = s[i * 2 + 1] * n - s[j * 2 + 1] * n;
                dist += dx * dx + dy * dy;
            }
            if (dist < best) {
                best = dist;
                this.pivotCell = i;
            }
        }
        this.anchorOffsets = new int[n * 2];
        for (int f = 0; f < n; f++) {
            this.anchorOffsets[f * 2] = this.offsets[0][f * 2 * n + this.pivotCell * 2];
            this.anchorOffsets[f * 2 + 1] = this.offsets[0][f * 2 * n + this.pivotCell * 2 + 1];
        }
        // turning a kept orientation: find the raw one it came from, turn that, look it up
        this.transforms = new int[count * 4];
        for (int d = 0; d < count; d++) {
            int r = 0;
            while (dirOf[r] != d) {
                r++;
            }
            int mirrored = r & 4;
            int quarter = r & 3;
            // flipping x of a mirrored-then-turned shape: mirror(turn^q(m)) = turn^(4-q)(mirror m);
            // flipping y is flipping x, then turning twice
            this.transforms[d * 4] = dirOf[(mirrored ^ 4) | ((4 - quarter) & 3)];
            this.transforms[d * 4 + 1] = dirOf[(mirrored ^ 4) | ((6 - quarter) & 3)];
            this.transforms[d * 4 + 2] = dirOf[mirrored | ((quarter + 1) & 3)];
            this.transforms[d * 4 + 3] = d;
        }
    }

    private static boolean sameCells(int[] a, int[] b, int n) {
        int ax = Integer.MAX_VALUE;
        int ay = Integer.MAX_VALUE;
        int bx = Integer.MAX_VALUE;
        int by = Integer.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            ax = Math.min(ax, a[i * 2]);
            ay = Math.min(ay, a[i * 2 + 1]);
            bx = Math.min(bx, b[i * 2]);
            by = Math.min(by, b[i * 2 + 1]);
        }
        for (int i = 0; i < n; i++) {
            boolean hit = false;
            for (int j = 0; j < n && !hit; j++) {
                hit = a[i * 2] - ax == b[j * 2] - bx && a[i * 2 + 1] - ay == b[j * 2 + 1] - by;
            }
            if (!hit) {
                return false;
            }
        }
        return true;
    }

    final int getPointX(int i) {
        return this.x + this.offsets[this.direction][this.frame * 2 * this.pointCount + i * 2];
    }

    final int getPointY(int i) {
        return this.y + this.offsets[this.direction][this.frame * 2 * this.pointCount + i * 2 + 1];
    }

    final int getMinX() {
        int v = getPointX(0);
        for (int i = 1; i < this.pointCount; i++) {
            v = Math.min(v, getPointX(i));
        }
        return v;
    }

    final int getMaxX() {
        int v = getPointX(0);
        for (int i = 1; i < this.pointCount; i++) {
            v = Math.max(v, getPointX(i));
        }
        return v;
    }

    final int getMinY() {
        int v = getPointY(0);
        for (int i = 1; i < this.pointCount; i++) {
            v = Math.min(v, getPointY(i));
        }
        return v;
    }

    final int getMaxY() {
        int v = getPointY(0);
        for (int i = 1; i < this.pointCount; i++) {
            v = Math.max(v, getPointY(i));
        }
        return v;
    }

    /**
     * Anchor cell frame on (px, py) in direction d: every cell inside the grid, none on a placed
     * square (types 1, 2, 5) or beside one of the own colour (4), and at least one on a corner of
     * the own colour or the start cell (3).
     */
    final boolean canStandAt(int px, int py, int d, int f, CellGrid grid) {
        if (d < 0 || d >= this.directionCount || f < 0 || f >= this.frameCount) {
            return false;
        }
        int[] o = this.offsets[d];
        int base = f * 2 * this.pointCount;
        boolean corner = false;
        for (int i = 0; i < this.pointCount; i++) {
            int cx = px + o[base + i * 2];
            int cy = py + o[base + i * 2 + 1];
            if (cx < 0 || cy < 0 || cx >= CellGrid.cols || cy >= CellGrid.rows) {
                return false;
            }
            int t = grid.getType(cx, cy);
            if (t == 50331648) {
                corner = true;
            } else if (t != 0) {
                return false;
            }
        }
        return corner;
    }

    /** The current placement stands. */
    final boolean fits(CellGrid grid) {
        return canStandAt(this.x, this.y, this.direction, this.frame, grid);
    }

    /**
     * The computer's worth of a placement, 0 when it cannot stand: size first, then cells on
     * the band towards the centre (value 2) and on a human's corners (value 4), then nearness to
     * the middle.
     */
    final int scoreAt(int px, int py, int d, int f, CellGrid grid) {
        if (!canStandAt(px, py, d, f, grid)) {
            return 0;
        }
        int[] o = this.offsets[d];
        int base = f * 2 * this.pointCount;
        int score = this.pointCount * 40;
        for (int i = 0; i < this.pointCount; i++) {
            int cx = px + o[base + i * 2];
            int cy = py + o[base + i * 2 + 1];
            int v = grid.getValue(cx, cy);
            if (v == 2) {
                score += 6;
            } else if (v == 4) {
                score += 10;
            }
            score -= (Math.abs(cx * 2 + 1 - CellGrid.cols) + Math.abs(cy * 2 + 1 - CellGrid.rows)) / 4;
        }
        return score > 0 ? score : 1;
    }

    /** Puts a piece picked for placing in direction 0, its pivot at the middle of the grid. */
    final void resetToStart() {
        this.direction = 0;
        this.frame = this.pivotCell;
        this.x = CellGrid.cols / 2;
        this.y = CellGrid.rows / 2;
        this.screenX = this.x;
        this.screenY = this.y;
        keepInside();
    }

    /** k: 0 flip across (*), 1 flip down (#), 2 rotate (0); the caller has moved x, y already. */
    final void transform(int k) {
        this.direction = this.transforms[this.direction * 4 + k];
        keepInside();
    }

    private void keepInside() {
        while (getMinX() < 0) {
            this.x++;
            this.screenX++;
        }
        while (getMaxX() > CellGrid.cols - 1) {
            this.x--;
            this.screenX--;
        }
        while (getMinY() < 0) {
            this.y++;
            this.screenY++;
        }
        while (getMaxY() > CellGrid.rows - 1) {
            this.y--;
            this.screenY--;
        }
    }

    private static Renderer boardSprite() {
        return Game.spriteSheets[Game.gameMode == 1 ? 14 : 13];
    }

    private static int cellSize() {
        return Game.gameMode == 1 ? 7 : 5;
    }

    /** The placed piece on the board layer (the back buffer), where it stays. */
    final void draw() {
        Renderer r = boardSprite();
        Graphics g = Game.screenGraphics;
        int size = cellSize();
        for (int i = 0; i < this.pointCount; i++) {
            r.drawFrame(g, 168, CellGrid.offsetX + getPointX(i) * size, CellGrid.offsetY + getPointY(i) * size, 0);
        }
    }

    /** The placed piece in the zoomed board view, 10 px cells (Game.drawBoard). */
    final void drawZoomed() {
        Renderer r = Game.spriteSheets[24];
        Graphics g = Game.currentGraphics;
        int left = 13 - Game.scrollX;
        int top = 1 - Game.scrollY;
        if (Game.gameMode == 1) {
            left += 4;
            top += 2;
        }
        for (int i = 0; i < this.pointCount; i++) {
            // the cell of the board's colour: frames 2.. by board index, whose palette drawBoard set
            r.drawFrame(g, 2 + r.getPalette(), left + getPointX(i) * 10, top + getPointY(i) * 10, 0);
        }
    }

    /** The piece at rest: Board.drawLastPlaced lays the piece just placed onto the board layer. */
    final void drawFrame() {
        draw();
    }

    /**
     * The piece on the board through sequence style, frame phase of the board sprite; cells off
     * the grid are left out.
     */
    final void drawWithEdges(int style, int phase, CellGrid grid) {
        Renderer r = boardSprite();
        Graphics g = Game.currentGraphics;
        int size = cellSize();
        for (int i = 0; i < this.pointCount; i++) {
            int cx = getPointX(i);
            int cy = getPointY(i);
            if (cx < 0 || cy < 0 || cx >= CellGrid.cols || cy >= CellGrid.rows) {
                continue;
            }
            r.drawFrame(g, 168, CellGrid.offsetX + cx * size, CellGrid.offsetY + cy * size, 0);
        }
    }
}
