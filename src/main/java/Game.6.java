import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements GameConstants, HudConstants, Runnable, Layout, Metrics {
   private static boolean started;
   private static boolean paused;
   public static int gameState;
   private static boolean soundPending;
   public static int frameCount;
   private static int selectedOption;
   private static long startTime;
   private static long lastTime;
   private static int flashTimer;
   private static int animTimer;
   private static int cursorColumn;
   private static int cursorRow;
   public static boolean storyMode;
   public static boolean fixedSeats;
   private static boolean inputLocked;
   private static boolean fullRedraw;
   private static String[] messages;
   private static boolean soundOn;
   private static int[] rowBuffer;
   private static int[] colorTable;
   private static int[] keyTable;
   private static int[] scoreTable;
   private static int[] teamNameIds;
   private static int[] duelNameIds;
   private static int dirtyFlags;
   public static int difficulty;
   private static boolean landSoundPlayed;
   private static boolean moveSoundPlayed;
   private static boolean components1;
   static boolean active;
   private static Image backBuffer;
   protected static Graphics bufferGraphics;
   private static Image[] images;
   public static Renderer[] sprites;
   private static AnimationPlayer[] animations;
   private static String angleText3;
   private static boolean componentsBelye;
   public static Board[] boards;
   public static int currentPlayer;
   public static int humanPlayer;
   public static int gameSubMode;
   public static int inputMode;
   private static int transitionStep;
   private static String[] playerTitles;
   private static String[] playerNames;
   private static String ownName;
   private static int[][] lookupTable;
   private static boolean teamWon;
   private static boolean drawResult;
   private static int winnerIndex;
   public static boolean tutorialMode;
   private static int tutorialStep;
   public static Graphics screenGraphics = null;
   private static int screenHeight = 160;

   /**
    * This draws one frame. Outside state 6 it first refreshes the back-buffer layers selected by
    * dirtyFlags and components1, then copies the buffer to the screen. The per-state overlay comes
    * next and the tutorial overlay last, so the tutorial always sits on top.
    */
   private void renderScreen() {
      // The clip starts as the whole 128-wide screen, down to screenHeight.
      setClipArea(0, 0, 128, screenHeight);
      int frameIndex = 1;
      String[] names = playerNames;
      if (tutorialMode) {
         names = playerTitles;
      }

      if (gameState != 6) {
         // dirty flag 1: board layer
         if ((dirtyFlags & 1) != 0) {
            // screenGraphics is kept so it can be handed back at 141. Inside this block every draw
            // goes through screenGraphics, which now points at the back buffer, so the board is
            // composed off screen and only copied at 209 or 222.
            Graphics saved = screenGraphics;
            this.setGraphics(bufferGraphics);
            setClipArea(0, 0, 128, screenHeight);
            if (gameSubMode == 1) {
               // frameIndex stays 1 in every state but duel mode. This block never runs in state
               // 6, so drawBackdrop at 522 always gets 1.
               frameIndex = 0;
            }

            if (gameSubMode == 1) {
               sprites[12].drawFrame(screenGraphics, 0, 13, frameIndex, 0);
            } else {
               sprites[11].drawFrame(screenGraphics, 0, 13, frameIndex, 0);
            }

            if (gameSubMode == 1) {
               sprites[11].drawFrame(screenGraphics, 9, 1, 122, 0);
            } else {
               sprites[11].drawFrame(screenGraphics, 2, 1, 122, 0);
            }

            if (gameSubMode != 1) {
               for(int player = 0; player < 4; ++player) {
                  // Here row feeds the x position and column feeds the y position. For row 2, x is
                  // (2+3)*5-2 = 23. For column 4, y is (4+3)*5-14 = 21. The marker is drawn only
                  // while the board has cleared nothing.
                  int cellX = boards[player].row + 3;
                  int cellY = boards[player].column + 3;
                  if (boards[player].clearedCount == 0) {
                     sprites[13].drawFrame(screenGraphics, 175 + boards[player].index, cellX * 5 - 2, cellY * 5 - 14, 0);
                  }
               }
            } else {
               // firstSeat ends as the last of the two duel boards where isSpecialCell is true. If
               // neither is, it stays 0, and story mode forces it to 0.
               int firstSeat = 0;

               for(int player = 0; player < 2; ++player) {
                  if (boards[player].isSpecialCell(gameSubMode)) {
                     firstSeat = player;
                  }
               }

               if (storyMode) {
                  firstSeat = 0;
               }

               for(int player = 0; player < 2; ++player) {
                  int cellX = Board.duelCells[player][0];
                  int cellY = Board.duelCells[player][1];
                  // Duel boards use index 4 and up, so index 4 maps to colour 0, which is frame
                  // 178. With fixedSeats the colour follows the board itself rather than the
                  // rotated seat.
                  int colorIndex = boards[(firstSeat + player) % 2].index - 4;
                  if (fixedSeats) {
                     colorIndex = boards[player].index - 4;
                  }

                  if (boards[player].clearedCount == 0) {
                     // "- -15" adds 15, so cellX 2 is drawn at x 29 and cellY 3 at y 23.
                     sprites[14].drawFrame(screenGraphics, colorIndex + 178, cellX * 7 - -15, cellY * 7 - -2, 0);
                  }
               }
            }

            for(int player = 0; player < boards.length; ++player) {
               if (gameSubMode == 1) {
                  sprites[14].setFrame(boards[player].index - 4);
               } else {
                  sprites[13].setFrame(boards[player].index);
               }

               boards[player].drawCleared();
            }

            for(int player = 0; player < boards.length; ++player) {
               boards[player].drawPiece();
            }

            this.setGraphics(saved);
            // Only bit 1 is cleared, and only after the board and the pieces are drawn. The layer
            // is then reused unchanged until something sets the bit again.
            dirtyFlags &= ~1;
         }

         if (components1) {
            String[] labels = names;
            sprites[2].setFrame(2);
            Graphics saved = screenGraphics;
            this.setGraphics(bufferGraphics);
            if (gameSubMode == 1) {
               for(int seat = 0; seat < boards.length; ++seat) {
                  // Seat 0 is always the player whose turn it is, and the other duel board is
                  // (currentPlayer+1)%2. seat<<6 is seat*64. Seat 1 draws its icon at x 64, its
                  // label at 66 and its score at 118. Seat 0's name is drawn every frame at 225
                  // instead.
                  sprites[8].setFrame(boards[(currentPlayer + seat) % 2].index);
                  sprites[8].drawFrame(screenGraphics, 4, seat * 64, 103, 0);
                  if (seat > 0) {
                     sprites[2].drawString(screenGraphics, labels[boards[(currentPlayer + seat) % 2].index], 18 + (seat << 6) - 16, 106, 0);
                  }

                  sprites[2].drawString(screenGraphics, "" + boards[(currentPlayer + seat) % 2].score, 54 + (seat << 6), 106, 1);
               }
            } else {
               sprites[8].setFrame(boards[currentPlayer].index);
               sprites[8].drawFrame(screenGraphics, 4, 0, 103, 0);
               sprites[2].drawString(screenGraphics, "" + boards[currentPlayer].score, 54, 106, 1);

               for(int seat = 1; seat < boards.length; ++seat) {
                  // Opponents are counted back from the right. With 4 boards, seat 1 gets slot 3
                  // and sits at x 65+2*21 = 107. Seat 3 gets slot 1 at x 65. So the next player to
                  // move is rightmost.
                  int slot = boards.length - seat;
                  sprites[8].setFrame(boards[(currentPlayer + seat) % boards.length].index);
                  sprites[8].drawFrame(screenGraphics, 5, 65 + (slot - 1) * 21, 103, 0);
                  sprites[2].drawString(screenGraphics, " " + boards[(currentPlayer + seat) % boards.length].score, 73 + (slot - 1) * 21, 106, 1);
               }
            }

            this.setGraphics(saved);
            sprites[2].setFrame(0);
         }

         // State 2 is left out so that components1 is still set when case 2 runs. That case
         // redraws a narrower clipped panel and clears the flag itself. Clearing it here at 205
         // would stop that redraw.
         if (components1 && gameState != 2) {
            if (boards[currentPlayer].isSpecialCell(gameSubMode)) {
               if (gameSubMode == 1) {
                  sprites[11].drawFrame(bufferGraphics, 9, 1, 122, 0);
               } else {
                  sprites[11].drawFrame(bufferGraphics, 2, 1, 122, 0);
               }

               // The back-buffer clip is reset to the full 128x160 screen before the score list is
               // drawn.
               bufferGraphics.setClip(0, 0, 128, 160);
               this.drawScoreList(0);
            } else if (!boards[currentPlayer].isSpecialCell(gameSubMode)) {
               Graphics target = bufferGraphics;
               if (gameSubMode == 1) {
                  sprites[11].drawFrame(target, 9, 1, 122, 0);
               } else {
                  sprites[11].drawFrame(target, 2, 1, 122, 0);
               }

               // In team mode 3 the partner of the human is index (humanPlayer+2)%4. Message 159
               // replaces 160 only on the partner's turn.
               if (gameSubMode == 3 && boards[currentPlayer].index == (humanPlayer + 2) % 4) {
                  sprites[2].drawString(target, getText(159), 64, 121, 17);
               } else {
                  sprites[2].drawString(target, getText(160), 64, 121, 17);
               }

               sprites[2].drawString(target, getText(161), 64, 130, 17);
            }

            this.drawTurnIndicator(bufferGraphics);
            components1 = false;
         }

         // With dirty bit 8 set, the countdown is drawn into the back buffer before the copy, and
         // bit 8 is cleared. Without it, the countdown goes straight onto the screen after the
         // copy. A transitionStep of 70 hides it in both paths.
         if ((dirtyFlags & 8) == 0) {
            screenGraphics.drawImage(backBuffer, 0, 0, 0);
            if (transitionStep != 70) {
               this.drawCountdown();
            }
         } else {
            Graphics saved = screenGraphics;
            this.setGraphics(bufferGraphics);
            if (transitionStep != 70) {
               this.drawCountdown();
            }

            this.setGraphics(saved);
            dirtyFlags &= ~8;
            screenGraphics.drawImage(backBuffer, 0, 0, 0);
         }

         // The name is drawn straight onto the screen after the back buffer is copied, so it is
         // redrawn every frame over the HUD.
         drawClippedText(2, playerNames[boards[currentPlayer].index], 18, 106, 30, 10, true, 4);
         this.drawTurnIndicator(screenGraphics);
      }

      switch(gameState) {
      case 0: {
         int introFrames = 30;
         // Story mode sets the intro length to 0, which skips the title card and goes directly to
         // the animation.
         if (storyMode) {
            introFrames = 0;
         }

         if (frameCount < introFrames && (gameSubMode == 2 || gameSubMode == 3)) {
            sprites[17].drawFrame(screenGraphics, 8, 3, 31, 0);
            sprites[18].drawFrame(screenGraphics, 13, 5, 20, 0);
            sprites[2].setFrame(0);
            sprites[2].drawString(screenGraphics, getText(42), 64, 31, 3);
            String title = "";
            if (gameSubMode == 2) {
               if (soundPending) {
                  playSound(1, -1, false);
               }

               title = getText(78);
            } else if (gameSubMode == 3) {
               if (soundPending) {
                  playSound(1, -1, false);
               }

               title = getText(79);
            }

            // The teammate is two seats on, so human 1 is shown with partner 3.
            String teams = playerTitles[humanPlayer] + " " + getText(165) + " " + playerTitles[(humanPlayer + 2) % 4];
            sprites[2].setFrame(0);
            sprites[2].drawString(screenGraphics, title, 64, 65, 3);
            sprites[2].drawString(screenGraphics, teams, 64, 80, 3);
         } else if (frameCount < introFrames && (gameSubMode == 0 || gameSubMode == 1)) {
            sprites[8].setFrame(humanPlayer);
            if (gameSubMode == 1) {
               if (soundPending) {
                  playSound(1, -1, false);
               }
            } else if (soundPending) {
               playSound(1, -1, false);
            }

            sprites[18].drawFrame(screenGraphics, 7, 6, 31, 0);
            sprites[2].setFrame(0);
            sprites[2].drawString(screenGraphics, getText(42), 64, 48, 3);
            String title = getText(77);
            String name = playerTitles[humanPlayer];
            sprites[2].setFrame(0);
            sprites[2].drawString(screenGraphics, title, 64, 65, 3);
            sprites[2].drawString(screenGraphics, name, 64, 80, 3);
         } else {
            if (soundPending && storyMode) {
               playSound(1, -1, false);
            }

            animations[6].draw();
         }

         // soundPending is consumed whichever branch ran, so the cue plays at most once per intro.
         soundPending = false;
         break;
      }
      case 1:
         if (inputMode == 0 || inputMode == 1) {
            int lineCount = boards[currentPlayer].grid.lineCount;
            int pieceIndex = boards[currentPlayer].currentPiece;
            Unit piece = null;
            // A currentPiece of -1 means no piece is active, and then the line update is skipped.
            if (pieceIndex != -1) {
               piece = boards[currentPlayer].pieces[pieceIndex];
            }

            if (piece != null) {
               for(int line = 0; line < lineCount; ++line) {
                  boards[currentPlayer].grid.updateLine(line, piece);
               }
            }
         }

         // This draws the score list only once, and only when currentPiece is in 0..20. The clip
         // covers y 51 to 160.
         for(int pieceIndex = 0; pieceIndex < 21; ++pieceIndex) {
            if (boards[currentPlayer].currentPiece == pieceIndex) {
               setClipArea(0, 51, 128, 109);
               this.drawScoreList(pieceIndex);
            }
         }

         sprites[13].setFrame(boards[currentPlayer].index);
         if (gameSubMode == 1) {
            sprites[14].setFrame(boards[currentPlayer].index - 4);
         }

         if (animTimer < 16 && boards[currentPlayer].clearedCount >= 1) {
            // The value flips every 4 frames: frames 0–3 give 0 and frames 4–7 give 1. Layer 1
            // therefore alternates between 0 and 2, and layer 2 between 0 and 1.
            int blink = frameCount / 4 % 2;

            for(int cleared = 0; cleared < boards[currentPlayer].clearedCount; ++cleared) {
               boards[currentPlayer].pieces[boards[currentPlayer].clearedPieces[cleared]].render(1, blink << 1, boards[currentPlayer].grid);
               boards[currentPlayer].pieces[boards[currentPlayer].clearedPieces[cleared]].render(2, blink, boards[currentPlayer].grid);
            }
         }
         break;
      case 2: {
         if (inputMode == 0 || inputMode == 1) {
            int lineCount = boards[currentPlayer].grid.lineCount;
            int pieceIndex = boards[currentPlayer].currentPiece;
            Unit piece = boards[currentPlayer].pieces[pieceIndex];

            for(int line = 0; line < lineCount; ++line) {
               boards[currentPlayer].grid.updateLine(line, piece);
            }
         }

         Unit piece;
         if ((piece = boards[currentPlayer].getCurrentCell()) != null) {
            if (gameSubMode == 1) {
               sprites[14].setFrame(boards[currentPlayer].index - 4);
            } else {
               sprites[13].setFrame(boards[currentPlayer].index);
            }

            piece.render(1, 2, boards[currentPlayer].grid);
            if (piece.isBlocked(boards[currentPlayer].grid)) {
               piece.render(0, 1, boards[currentPlayer].grid);
               Unit current = boards[currentPlayer].pieces[boards[currentPlayer].currentPiece];
               int block = 0;

               while(true) {
                  if (block >= current.blockCount) {
                     break;
                  }

                  // Each entry of offsets holds blockCount x,y pairs per rotation, stored one
                  // rotation after another. For blockCount 4, rotation 1 and block 2, x is at
                  // 1*8+4 = 12 and y is at 13.
                  int cellX = current.x + current.offsets[current.state][current.rotation * (current.blockCount << 1) + (block << 1)];
                  int cellY = current.y + current.offsets[current.state][current.rotation * (current.blockCount << 1) + (block << 1) + 1];
                  // The first block that lands on a cell with this value plays the landing sound.
                  // The sound plays only once, because landSoundPlayed stays set until the piece
                  // is unblocked at 370. Setting moveSoundPlayed as well keeps the move sound at
                  // 372 silent while it stays set.
                  if (boards[currentPlayer].grid.cellAt(cellX, cellY) == 50331648) {
                     if (!landSoundPlayed) {
                        playSound(1, 9, false);
                        landSoundPlayed = true;
                        moveSoundPlayed = true;
                     }
                     break;
                  }

                  ++block;
               }
            } else {
               landSoundPlayed = false;
               if (!moveSoundPlayed) {
                  playSound(1, 7, false);
                  moveSoundPlayed = true;
               }

               sprites[13].setFrame(boards[currentPlayer].index);
               if (gameSubMode == 1) {
                  sprites[14].setFrame(boards[currentPlayer].index - 4);
               }

               if (flashTimer > 0) {
                  if (gameSubMode == 1) {
                     piece.render(27, 0, boards[currentPlayer].grid);
                  } else {
                     piece.render(4, 0, boards[currentPlayer].grid);
                  }
               } else if (gameSubMode == 1) {
                  // In duel mode the outline is shown for 10 frames out of every 20, while the
                  // body at 392 stays steady.
                  if (frameCount % 20 < 10) {
                     piece.render(1, 2, boards[currentPlayer].grid);
                  }

                  piece.render(0, 1, boards[currentPlayer].grid);
               } else {
                  piece.render(1, 2, boards[currentPlayer].grid);
                  piece.render(0, 1, boards[currentPlayer].grid);
               }
            }
         }

         // && binds tighter than ||. Outside the tutorial the preview always shows. Inside it, the
         // preview is hidden on steps 5, 9, 16 and 17.
         if (!tutorialMode || tutorialStep != 5 && tutorialStep != 9 && tutorialStep != 16 && tutorialStep != 17) {
            sprites[13].setFrame(boards[currentPlayer].index);
            // The preview frame is shape*8+state, so each shape owns 8 consecutive frames. Shape 2
            // in state 3 gives frame 19. A state of 8 or more would run into the next shape's
            // frames.
            int previewFrame = (piece.shape << 3) + piece.state;
            sprites[13].drawFrame(screenGraphics, previewFrame, Metrics.PREVIEW_X, 136, 0);
            if (isKeyDown(17)) {
               sprites[5].drawFrame(screenGraphics, 3, 6, 138, 0);
            }

            if (isKeyDown(16)) {
               sprites[5].drawFrame(screenGraphics, 1, 6, 136, 0);
            }

            if (isKeyDown(6)) {
               sprites[5].drawFrame(screenGraphics, 2, 6, 133, 0);
            }
         }

         if (components1) {
            // The clip is limited to the bottom strip from x 1..127 and y 122..160, so the panel
            // redraw cannot touch the board. The full clip is restored afterwards.
            bufferGraphics.setClip(1, 122, 126, 38);
            sprites[11].drawFrame(bufferGraphics, 2, 1, 122, 0);
            this.drawTurnIndicator(bufferGraphics);
            bufferGraphics.setClip(0, 0, 128, 160);
            components1 = false;
         }

         // The control legend is drawn into the back buffer once and then the flag is cleared. It
         // is not redrawn per frame.
         if (componentsBelye) {
            sprites[5].drawFrame(bufferGraphics, 11, 6, 138, 0);
            sprites[5].drawFrame(bufferGraphics, 10, 6, 136, 0);
            sprites[5].drawFrame(bufferGraphics, 12, 6, 133, 0);
            sprites[2].setFrame(2);
            sprites[2].drawString(bufferGraphics, getText(179), 21, 122, 0);
            sprites[2].drawString(bufferGraphics, getText(180), 21, 132, 0);
            sprites[2].drawString(bufferGraphics, getText(181), 21, 142, 0);
            sprites[2].setFrame(0);
            componentsBelye = false;
         }
         break;
      }
      case 3:
         sprites[13].setFrame(boards[currentPlayer].index);
         if (gameSubMode == 1) {
            sprites[14].setFrame(boards[currentPlayer].index - 4);
         }

         if (gameSubMode == 1) {
            sprites[14].setFrame(boards[currentPlayer].index - 4);
         }

         if (animTimer < 16 && boards[currentPlayer].clearedCount >= 1) {
            int blink = frameCount / 4 % 2;

            for(int cleared = 0; cleared < boards[currentPlayer].clearedCount; ++cleared) {
               boards[currentPlayer].pieces[boards[currentPlayer].clearedPieces[cleared]].render(1, blink << 1, boards[currentPlayer].grid);
               boards[currentPlayer].pieces[boards[currentPlayer].clearedPieces[cleared]].render(2, blink, boards[currentPlayer].grid);
            }
         }
         break;
      case 4:
         sprites[13].setFrame(boards[currentPlayer].index);
         if (gameSubMode == 1) {
            sprites[14].setFrame(boards[currentPlayer].index - 4);
         }

         if (!boards[currentPlayer].isSpecialCell(gameSubMode)) {
            // The cursor moves in 16 px columns and 32 px rows, so column 3, row 2 is drawn at
            // (48, 64). Its style depends on isSpecialCell.
            this.drawSelection(10, 0, 16 * cursorColumn, 32 * cursorRow);
            break;
         }

         this.drawSelection(5, 0, 16 * cursorColumn, 32 * cursorRow);
         break;
      case 5: {
         sprites[18].drawFrame(screenGraphics, 8, 4, 31, 0);
         animations[38].setPosition(Metrics.RESULT_ANIM_X, 65);
         // The result animation plays through once. After that a looping sequence is chosen: 0 for
         // a team win, 4 for a draw, and 2 otherwise. Mode 3 always uses 2.
         if (!animations[38].isDone()) {
            animations[38].update();
            animations[38].draw();
         } else if (gameSubMode != 3) {
            if (teamWon) {
               animations[38].setSequence(0, -1);
            } else if (drawResult) {
               animations[38].setSequence(4, -1);
            } else {
               animations[38].setSequence(2, -1);
            }
         } else {
            animations[38].setSequence(2, -1);
         }

         String resultText;
         if (storyMode) {
            if (gameSubMode == 3) {
               resultText = playerNames[boards[winnerIndex].index] + "/" + playerNames[(boards[winnerIndex].index + 2) % 4];
            } else {
               resultText = playerNames[boards[winnerIndex].index];
            }
         } else if (teamWon) {
            if (gameSubMode == 3) {
               // Boards with even index form team 1 and odd ones team 2. Index 2 gives team 1 and
               // index 3 gives team 2.
               int team = boards[winnerIndex].index % 2 == 0 ? 1 : 2;
               resultText = getText(188) + " " + team;
            } else {
               resultText = "";
            }
         } else if (gameSubMode == 2) {
            resultText = getText(teamNameIds[boards[winnerIndex].index]) + "/" + getText(teamNameIds[(boards[winnerIndex].index + 2) % 4]);
         } else if (gameSubMode == 3) {
            int team = boards[winnerIndex].index % 2 == 0 ? 1 : 2;
            resultText = getText(188) + " " + team;
         } else {
            // Duel names are indexed from board index minus 4, matching the colour offset at 116.
            resultText = getText(gameSubMode == 1 ? duelNameIds[boards[winnerIndex].index - 4] : teamNameIds[boards[winnerIndex].index]);
         }

         // A draw always blanks the winner text, overriding every branch above.
         if (drawResult) {
            resultText = "";
         }

         sprites[2].drawString(screenGraphics, resultText, 64, 82, 3);
         if (isPromptVisible()) {
            sprites[2].drawString(screenGraphics, getText(39), Metrics.PROMPT_X, 90, 17);
         }
         break;
      }
      case 6:
         drawBackdrop(13, frameIndex);
         screenGraphics.setClip(0, 0, 128, 160);
         if (transitionStep != 70) {
            this.drawCountdown();
         }

         componentsBelye = false;
         break;
      case 7: {
         String name = playerNames[boards[currentPlayer].index];
         if (!storyMode && boards[currentPlayer].isSpecialCell(gameSubMode)) {
            name = ownName;
         }

         if (storyMode) {
            name = " " + playerNames[boards[currentPlayer].index] + "\n" + playerTitles[boards[currentPlayer].index];
         }

         this.drawResultScreen(getText(104), name, 6, 30, 30);
         break;
      }
      case 8:
         if (!storyMode && boards[currentPlayer].isSpecialCell(gameSubMode)) {
            String name = ownName;
            this.drawResultScreen(getText(94), name, 6, 30, 30);
         }

         if (storyMode) {
            String name = playerNames[boards[currentPlayer].index];
            String title = playerTitles[boards[currentPlayer].index];
            this.drawResultScreen(getText(94), name, 6, 30, 25);
            sprites[2].drawString(screenGraphics, title, 64, 86, 3);
         }
         break;
      case 9: {
         String name = playerNames[boards[currentPlayer].index];
         if (!storyMode && boards[currentPlayer].isSpecialCell(gameSubMode)) {
            name = ownName;
         }

         this.drawPromptScreen(name, 162, 6, 30);
         break;
      }
      case 10: {
         boolean firstSelected = false;
         boolean thirdSelected = false;
         boolean fourthSelected = false;
         boolean secondSelected = false;
         // Dirty bit 4 composes the static help page into the back buffer only once. The selection
         // highlight below is drawn over the copied page every frame.
         if ((dirtyFlags & 4) != 0) {
            Graphics saved = screenGraphics;
            this.setGraphics(bufferGraphics);
            sprites[18].drawFrame(screenGraphics, 11, 6, 15, 0);
            sprites[18].drawFrame(screenGraphics, 13, 4, 13, 0);
            sprites[2].drawString(screenGraphics, getText(15), 12, 25, 6);
            String help = getText(16);
            if (gameSubMode == 2) {
               help = getText(17);
            }

            angleText3 = sprites[2].wrapText(help, 112);
            sprites[2].drawWrapped(screenGraphics, angleText3, 64, 50, 3);
            if (gameSubMode == 1) {
               sprites[6].drawFrame(screenGraphics, 13, 35, 63, 0);
            } else if (gameSubMode == 2) {
               sprites[6].drawFrame(screenGraphics, 14, 35, 63, 0);
            } else {
               sprites[6].drawFrame(screenGraphics, 12, 35, 63, 0);
            }

            dirtyFlags &= ~4;
            this.setGraphics(saved);
         }

         screenGraphics.drawImage(backBuffer, 0, 0, 0);
         // Options 0 to 3 map to frames 22, 23, 24 and 21. Any other value draws no highlight.
         if (selectedOption == 0) {
            firstSelected = true;
         } else if (selectedOption == 1) {
            secondSelected = true;
         } else if (selectedOption == 2) {
            thirdSelected = true;
         } else if (selectedOption == 3) {
            fourthSelected = true;
         }

         if (firstSelected) {
            sprites[6].drawFrame(screenGraphics, 22, 35, 63, 0);
         }

         if (thirdSelected) {
            sprites[6].drawFrame(screenGraphics, 24, 35, 63, 0);
         }

         if (fourthSelected) {
            sprites[6].drawFrame(screenGraphics, 21, 35, 63, 0);
         }

         if (secondSelected) {
            sprites[6].drawFrame(screenGraphics, 23, 35, 63, 0);
         }
         break;
      }
      case 11:
         if (gameSubMode == 2) {
            if (soundPending) {
               playSound(1, -1, false);
            }
         } else if (gameSubMode == 3) {
            if (soundPending) {
               playSound(1, -1, false);
            }
         } else if (gameSubMode == 1) {
            if (soundPending) {
               playSound(1, -1, false);
            }
         } else if (gameSubMode == 0 && soundPending) {
            playSound(1, -1, false);
         }

         this.drawMenu();
         // The pending sound is played for every sub-mode 0–3 and then consumed, so the menu cue
         // plays only once.
         soundPending = false;
         break;
      case 12:
         this.drawPromptScreen(getText(233), 230, 6, 30);
         break;
      default:
         break;
      }

      // tutorial overlay on the human player's turn
      if (tutorialMode && gameState != 4) {
         // The overlay only appears while the human's own board is current, and never in state 4.
         // The font colour is saved here and restored at 752, because several steps change it.
         int player = boards[currentPlayer].index;
         if (player == humanPlayer) {
            // This value is passed to setColor as a 0xRRGGBB colour for the message panels.
            int background = 2713021;
            screenGraphics.setColor(background);
            int savedColor = sprites[2].getColor();
            sprites[2].setColor(-1);
            if (tutorialStep == 1) {
               setClipArea(0, 0, 128, screenHeight);
               screenGraphics.fillRect(2, 0, 124, 100);
               sprites[2].setFrame(0);
               sprites[2].drawString(screenGraphics, getText(166), 64, 10, 3);
               angleText3 = sprites[2].wrapText(getText(167), 108);
               sprites[2].drawWrapped(screenGraphics, angleText3, 64, 57, 3);
               // frameCount/5%n cycles through n frames, holding each one for 5 ticks. With n 2
               // the frames are 0,0,0,0,0,1,1,1,1,1.
               sprites[40].drawAnimFrame(screenGraphics, 0, frameCount / 5 % 2, 107, 87, 0);
            } else if (tutorialStep == 2) {
               setClipArea(0, 0, 128, screenHeight);
               screenGraphics.fillRect(2, 0, 124, 75);
               angleText3 = sprites[2].wrapText(getText(168) + getText(169), 108);
               sprites[2].drawWrapped(screenGraphics, angleText3, 64, 40, 3);
               sprites[40].drawAnimFrame(screenGraphics, 16, frameCount / 5 % 3, 11, 120, 0);
               sprites[40].drawAnimFrame(screenGraphics, 18, frameCount / 5 % 3, 0, 131, 0);
               sprites[40].drawAnimFrame(screenGraphics, 19, frameCount / 5 % 3, 21, 131, 0);
               sprites[40].drawAnimFrame(screenGraphics, 17, frameCount / 5 % 3, 11, 141, 0);
            } else if (tutorialStep == 3) {
               setClipArea(0, 0, 128, screenHeight);
               screenGraphics.fillRect(2, 0, 124, 75);
               angleText3 = sprites[2].wrapText(getText(168) + getText(169), 108);
               sprites[2].drawWrapped(screenGraphics, angleText3, 64, 40, 3);
            } else if (tutorialStep != 4) {
               if (tutorialStep == 5) {
                  this.drawMessage(170, 2, true);
                  if (gameSubMode == 1) {
                     sprites[40].drawAnimFrame(screenGraphics, 2, frameCount / 5 % 3, 48, 93, 3);
                  } else {
                     sprites[40].drawAnimFrame(screenGraphics, 2, frameCount / 5 % 3, 25, 70, 0);
                  }
               } else if (tutorialStep == 6) {
                  this.drawMessage(171, 2, false);
                  sprites[40].drawAnimFrame(screenGraphics, 3, frameCount / 5 % 4, 60, 47, 0);
                  sprites[40].drawAnimFrame(screenGraphics, 4, frameCount / 5 % 4, 36, 70, 0);
                  sprites[40].drawAnimFrame(screenGraphics, 5, frameCount / 5 % 4, 82, 70, 0);
                  sprites[40].drawAnimFrame(screenGraphics, 6, frameCount / 5 % 4, 60, 89, 0);
                  sprites[40].drawAnimFrame(screenGraphics, 7, frameCount / 5 % 4, 39, 50, 0);
                  sprites[40].drawAnimFrame(screenGraphics, 8, frameCount / 5 % 4, 79, 50, 0);
                  sprites[40].drawAnimFrame(screenGraphics, 9, frameCount / 5 % 4, 39, 86, 0);
                  sprites[40].drawAnimFrame(screenGraphics, 10, frameCount / 5 % 4, 79, 86, 0);
               } else if (tutorialStep == 7) {
                  this.drawMessage(171, 2, false);
               } else if (tutorialStep == 8) {
                  screenGraphics.setColor(background);
                  setClipArea(0, 0, 128, screenHeight);
                  angleText3 = sprites[2].wrapText(getText(171), 108);
               } else if (tutorialStep == 9) {
                  this.drawMessage(172, 2, false);
                  sprites[40].drawAnimFrame(screenGraphics, 1, frameCount / 5 % 2, 55, 80, 0);
               } else if (tutorialStep == 10) {
                  screenGraphics.setColor(2713021);
                  angleText3 = sprites[2].wrapText(getText(173), 108);
                  setClipArea(0, 0, 128, screenHeight);
                  screenGraphics.fillRect(2, 0, 124, 56);
                  screenGraphics.fillRect(2, 15, 124, 114);
                  sprites[2].setColor(-1);
                  sprites[2].drawWrapped(screenGraphics, angleText3, 64, 42, 3);
                  sprites[2].resetStyle();
                  if (isPromptVisible()) {
                     sprites[40].drawAnimFrame(screenGraphics, 0, frameCount / 5 % 2, 107, 127, 0);
                  }

                  sprites[2].setFrame(2);
                  // The two choices take turns animating, each for 15 of every 30 frames. The idle
                  // one is held on frame 2.
                  if (frameCount % 30 < 15) {
                     sprites[40].drawAnimFrame(screenGraphics, 11, frameCount / 5 % 3, 25, 63, 0);
                     sprites[2].drawString(screenGraphics, getText(229), 35, 123, 3);
                     sprites[40].drawAnimFrame(screenGraphics, 12, 2, 80, 63, 0);
                     sprites[2].drawString(screenGraphics, getText(228), 90, 123, 3);
                  } else {
                     sprites[40].drawAnimFrame(screenGraphics, 11, 2, 25, 63, 0);
                     sprites[2].drawString(screenGraphics, getText(229), 35, 123, 3);
                     sprites[40].drawAnimFrame(screenGraphics, 12, frameCount / 5 % 3, 80, 63, 0);
                     sprites[2].drawString(screenGraphics, getText(228), 90, 123, 3);
                  }

                  sprites[2].setFrame(0);
               } else if (tutorialStep == 11) {
                  this.drawMessage(174, 2, false);
               } else if (tutorialStep == 12) {
                  this.drawMessage(174, 2, false);
               } else if (tutorialStep == 13) {
                  this.drawMessage(175, 2, false);
                  sprites[40].drawAnimFrame(screenGraphics, 13, frameCount / 5 % 2, 45, 75, 0);
               } else if (tutorialStep == 14) {
                  this.drawMessage(176, 2, false);
                  sprites[40].drawAnimFrame(screenGraphics, 14, frameCount / 5 % 2, 45, 75, 0);
               } else if (tutorialStep == 15) {
                  this.drawMessage(177, 2, false);
                  sprites[40].drawAnimFrame(screenGraphics, 15, frameCount / 5 % 2, 45, 75, 0);
               } else if (tutorialStep == 16) {
                  this.drawMessage(178, 2, true);
               }
            }

            sprites[2].setColor(savedColor);
         }
      }
   }
}
