/**
 * Keeps the square board as cells packing a type, a multiple of 1<<24, in the top byte and a value
 * in the low 24 bits. create fills the board, marks the start cell as a corner and, on the 20 by
 * 20 board, sets value 2 on a band and a corner region. markNeighbors records a placed cell and
 * retypes its neighbours, collectCorners lists corner cells with a shape code in positions, and
 * drawPiece draws a marker where a Unit fits. configure must precede create, as the constructor
 * sizes cells from rows and cols.
 */
public final class CellGrid {
   private int[][] cells;
   public int[] positions;
   public int cornerCount;
   public int[] untriedCorners;
   public static int rows = 20;
   public static int cols = 20;
   public static int offsetX = 13;
   public static int offsetY = 1;

   /**
    * positions holds three ints per piece, x, y and a shape code, so 300 entries fit 100 pieces,
    * matching untriedCorners.
    */
   private CellGrid() {
      this.cells = new int[rows][cols];
      this.cornerCount = 1;
      this.positions = new int[300];
      this.untriedCorners = new int[100];
   }

   public static CellGrid create(int startX, int startY) {
      CellGrid board = new CellGrid();

      int x;
      int y;
      for(x = 0; x < rows; ++x) {
         for(y = 0; y < cols; ++y) {
            // Each cell starts as type 0 with value 1, because setCell stores type plus one.
            board.setCell(x, y, 0, 1);
         }
      }

      // The start cell gets type 3<<24, the type collectCorners lists.
      board.setCell(startX, startY, 50331648, 1);
      if(rows == 20) {
         x = startX;
         y = startY;
         // halfCols is half the width, so the band runs ten steps from the corner.
         int halfCols = cols >> 1;
         int halfRows = rows >> 1;
         int step;
         // Each axis steps towards the centre: a start below half steps +1, otherwise -1, so
         // (19,0) walks with x falling and y rising.
         if(startX < halfCols) {
            step = 1;
         } else {
            step = -1;
         }

         int stepX = step;
         if(startY < halfRows) {
            step = 1;
         } else {
            step = -1;
         }

         int stepY = step;

         // Mark a three-cell wide diagonal band from the start towards the centre
         int deltaX;
         for(deltaX = 0; deltaX < halfCols; ++deltaX) {
            // Only x needs a check: y starts below half and rises, or at half or above and falls,
            // for ten cells, so it stays in 0..19.
            for(int i = -1; i <= 1; ++i) {
               if(x + i >= 0 && x + i < cols) {
                  board.setValue(x + i, y, 2);
               }
            }

            x += stepX;
            y += stepY;
         }

         int l;
         int k;
         // From start (0,0), row 0 fills x 18..19, row 1 x 17..19, and rows 18 and 19 fill whole;
         // only the value changes, the type is kept.
         if(startY == 0 && startX == 0) {
            deltaX = cols - 2;

            for(k = 0; k < rows; ++k) {
               for(l = deltaX; l < cols; ++l) {
                  board.setValue(l, k, 2);
               }

               if(deltaX > 0) {
                  --deltaX;
               }
            }
         }

         // Rows 0 to 2 fill fully, then the left limit grows by one per row, reaching x 17 at row
         // 19.
         if(startY == 19 && startX == 0) {
            deltaX = 0;

            for(k = 0; k < rows; ++k) {
               for(l = deltaX; l < cols; ++l) {
                  board.setValue(l, k, 2);
               }

               if(k > 1) {
                  ++deltaX;
               }
            }
         }

         if(startY == 0 && startX == 19) {
            deltaX = 2;

            for(k = 0; k < rows; ++k) {
               for(l = deltaX; l >= 0; --l) {
                  board.setValue(l, k, 2);
               }

               if(k > 1) {
                  ++deltaX;
               }
            }
         }

         if(startY == 19 && startX == 19) {
            deltaX = cols - 2;

            for(k = 0; k < rows; ++k) {
               for(l = deltaX; l >= 0; --l) {
                  board.setValue(l, k, 2);
               }

               if(deltaX > 0) {
                  --deltaX;
               }
            }
         }
      }

      // Overwritten straight away by collectCorners, which refills positions from the board.
      board.positions[0] = startX;
      board.positions[1] = startY;
      board.collectCorners();
      return board;
   }

   public final void applyPattern(Unit pattern) {
      if(pattern == null) {
         return;
      }
      // Each point gets type 5<<24 with its value kept; a null pattern changes nothing.
      for(int i = 0; i < pattern.pointCount; ++i) {
         this.setType(pattern.getPointX(i), pattern.getPointY(i), 83886080);
      }
   }

   public static void clearBuffer() {
      for(int i = 0; i < Game.gridCopy.length; ++i) {
         Game.gridCopy[i] = 0;
      }
   }

   public final void markNeighbors(int x, int y) {
      // Setting the centre first means the i = j = 0 pass, which counts as diagonal, finds it
      // non-empty and leaves it.
      this.setType(x, y, 16777216);

      for(int i = -1; i <= 1; ++i) {
         for(int j = -1; j <= 1; ++j) {
            int cx = x + i;
            int cy = y + j;
            if(cx >= 0 && cy >= 0 && cx < cols && cy < rows) {
               // Empty diagonals become corners (3<<24); edge neighbours that are empty or corners
               // become 4<<24, so an edge-touching cell cannot stay a corner.
               if(Math.abs(i) == Math.abs(j)) {
                  if(this.getType(cx, cy) == 0) {
                     this.setType(cx, cy, 50331648);
                  }
               } else if(this.getType(cx, cy) == 0 || this.getType(cx, cy) == 50331648) {
                  this.setType(cx, cy, 67108864);
               }
            }
         }
      }

   }

   public final void markBlocked(int x, int y) {
      this.setType(x, y, 33554432);
   }

   public final void collectCorners() {
      this.cornerCount = 0;

      int x;
      int y;
      for(x = 0; x < this.untriedCorners.length; ++x) {
         this.untriedCorners[x] = 0;
      }

      // Scanning x outer, y inner lists corners column by column; positions has room for 100, and
      // a 101st would throw ArrayIndexOutOfBoundsException.
      for(x = 0; x < cols; ++x) {
         for(y = 0; y < rows; ++y) {
            if(this.getType(x, y) == 50331648) {
               this.positions[this.cornerCount * 3] = x;
               this.positions[this.cornerCount * 3 + 1] = y;
               int[] pos = this.positions;
               int idx = this.cornerCount * 3 + 2;
               int type = -1;
               // Diagonal neighbours that are already occupied
               int upLeft = 0;
               int upRight = 0;
               int downLeft = 0;
               int downRight = 0;
               int neighbourY = y - 1;
               int neighbourX = x - 1;
               if(neighbourX >= 0 && neighbourY >= 0 && neighbourX < cols && neighbourY < rows && this.getType(neighbourX, neighbourY) == 16777216) {
                  upLeft = 1;
               }

               neighbourY = y + 1;
               if(neighbourX >= 0 && neighbourY >= 0 && neighbourX < cols && neighbourY < rows && this.getType(neighbourX, neighbourY) == 16777216) {
                  downLeft = 1;
               }

               neighbourX = x + 1;
               if(neighbourX >= 0 && neighbourY >= 0 && neighbourX < cols && neighbourY < rows && this.getType(neighbourX, neighbourY) == 16777216) {
                  downRight = 1;
               }

               neighbourY = y - 1;
               if(neighbourX >= 0 && neighbourY >= 0 && neighbourX < cols && neighbourY < rows && this.getType(neighbourX, neighbourY) == 16777216) {
                  upRight = 1;
               }

               // One occupied diagonal gives 4, 2, 0 or 6, an adjacent pair 5, 7, 1 or 3, an
               // opposite pair, three or four give 8, none gives -1; only the lower-right occupied
               // gives 0.
               if(upLeft + downLeft + downRight + upRight == 1) {
                  if(upLeft == 1) {
                     type = 4;
                  } else if(downLeft == 1) {
                     type = 2;
                  } else if(downRight == 1) {
                     type = 0;
                  } else if(upRight == 1) {
                     type = 6;
                  }
               } else if(upLeft + downLeft + downRight + upRight == 2) {
                  if(upLeft == 1 && upRight == 1) {
                     type = 5;
                  } else if(downRight == 1 && upRight == 1) {
                     type = 7;
                  } else if(downRight == 1 && downLeft == 1) {
                     type = 1;
                  } else if(upLeft == 1 && downLeft == 1) {
                     type = 3;
                  } else {
                     type = 8;
                  }
               } else if(upLeft + downLeft + downRight + upRight != 3 && upLeft + downLeft + downRight + upRight != 4) {
                  type = -1;
               } else {
                  type = 8;
               }

               pos[idx] = type;
               this.untriedCorners[this.cornerCount] = 1;
               ++this.cornerCount;
            }
         }
      }

   }

   public final void copyToBuffer() {
      for(int x = 0; x < cols; ++x) {
         for(int y = 0; y < rows; ++y) {
            // Only the type byte is copied, row-major at y times cols plus x.
            Game.gridCopy[y * cols + x] = this.getType(x, y);
         }
      }

   }

   public final boolean drawPiece(int positionIndex, Unit pattern) {
      Game.spriteSheets[13].setPalette(Game.players[Game.currentPlayer].index);
      if(Game.gameMode == 1) {
         Game.spriteSheets[14].setPalette(Game.players[Game.currentPlayer].index - 4);
      }

      int scanX = this.positions[positionIndex * 3];
      int scanY = this.positions[positionIndex * 3 + 1];
      // Only -1 matters below; the marker frame depends on the player, not on this code.
      int frame = this.positions[positionIndex * 3 + 2];

      // The first direction and frame where the pattern can stand returns true, even when the code
      // is -1 and nothing is drawn.
      for(int i = 0; i < pattern.directionCount; ++i) {
         for(int j = 0; j < pattern.frameCount; ++j) {
            if(pattern.canStandAt(scanX, scanY, i, j, this)) {
               // Cells are 5 pixels apart, or 7 in mode 1, so cell (2,3) lands at (23,16) with the
               // default offsets.
               int x = offsetX + scanX * 5;
               int y = offsetY + scanY * 5;
               if(Game.gameMode == 1) {
                  x = offsetX + scanX * 7;
                  y = offsetY + scanY * 7;
               }

               if(Game.gameMode == 1) {
                  if(frame != -1) {
                     Game.spriteSheets[14].drawFrame(Game.currentGraphics, 174 + (Game.players[Game.currentPlayer].index - 4), x, y, 0);
                  }
               } else if(frame != -1) {
                  Game.spriteSheets[13].drawFrame(Game.currentGraphics, 169 + Game.players[Game.currentPlayer].index, x, y, 0);
               }

               return true;
            }
         }
      }

      return false;
   }

   // The top byte of a cell holds its type, the lower 24 bits its value
   public final int getType(int x, int y) {
      return this.cells[x][y] & -16777216;
   }

   private void setType(int x, int y, int type) {
      // type must be a multiple of 1<<24, since it is added to the kept low 24 bits and anything
      // else would spill into the value.
      this.cells[x][y] = type + (this.cells[x][y] & 16777215);
   }

   public final int getValue(int x, int y) {
      return this.cells[x][y] & 16777215;
   }

   public final void setValue(int x, int y, int value) {
      // Bits above 24 in value are dropped, so a 3<<24 cell with value 1 given 2 becomes 3<<24
      // plus 2.
      this.cells[x][y] = (this.cells[x][y] & -16777216) + (value & 16777215);
   }

   private void setCell(int x, int y, int type, int count) {
      // count is not used, so the value is always 1.
      this.cells[x][y] = type + 1;
   }

   public static void configure(int mode) {
      // All four fields reset first, so mode 1 gives 14 by 14 at offsets 15,2 and any other mode
      // 20 by 20 at 13,1.
      rows = 20;
      cols = 20;
      offsetX = 13;
      offsetY = 1;
      if(mode == 1) {
         rows = 14;
         cols = 14;
         offsetX = 15;
         offsetY = 2;
      }

   }
}
