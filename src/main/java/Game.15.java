import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas runs its own loop thread. Nearly all state is static and shared, and the single
 * instance is kept in instance. Each screen is a handler that receives numbered events.
 */
public final class Game extends Canvas implements GameConstants, HudConstants, Runnable, Layout, Metrics {
   private static int previousState;
   private static int currentMode;
   private static int nextMode;
   private static boolean modeChanged;
   private static boolean firstFrame;
   public static int subMode;
   public static int frameCounter;
   private static int tickCount;
   private static int selectTimer;
   private static int stateValue;
   private static int stateStep;
   private static int stateTimer;
   private static int cursor;
   public static boolean gameActive;
   public static boolean levelStarted;
   private static boolean introDone;
   private static boolean showPrompt;
   private static int gameMode;
   private static int targetState;
   private static int[] keyBuffer;
   private static int transitionType;
   private static int[] worldValues;
   private static int[] levelValues;
   private static boolean paused;
   private static String statusText;
   private static int savedSetting;
   private static int currentSetting;
   private static int redrawFlags;
   private static Image backBuffer;
   protected static Graphics backGraphics;
   private static int worldOffset;
   private static boolean wasInterrupted;
   public static Renderer[] sprites;
   private static String textBuffer;
   private static String secondaryText;
   private static int textSpeed;
   private static long textTimer;
   private static short[] lineBreaks;
   private static boolean needsRepaint;
   public static int levelScore;
   public static int levelTime;
   public static int levelType;
   public static int difficulty;
   private static int timeLimit;
   private static boolean confirmedBySoftKey;
   private static boolean backPressed;
   private static int[][] levelTable;
   private static int playCount;
   private static String promptText;
   private static int newWorldsMask;
   private static int newRecordIndex;
   public static int selectedWorld;
   public static int selectedLevel;
   private static int[] levelBestScores;
   public static Graphics graphics = null;
   static boolean suspended;
   private static int threadState;
   private static long lastFrameTime;
   private static boolean resumed;
   private static int screenWidth = 128;
   private static int screenHeight = 160;
   private static Display display;
   private static boolean skipRepaint;
   private static MIDlet midlet;
   private long lastTickTime;
   private static long startTime;
   private static Game instance;
   private static byte[] keyDown;
   private static byte[] keyHits;
   private static Hashtable keyCodeMap;
   private static Hashtable gameActionMap;
   private static Random random;

   // World selection screen; event 0 enters, 1 updates, 2 paints, 3 and 4 reset
   private void worldSelectState(int event) {
      if (event == 0) {
         setSoftKeys(-1, -1, false);
         if (previousState == 7 || previousState == 44) {
            selectedWorld = 0;
         }

         selectedLevel = 0;
         selectTimer = -1;
         if (previousState != 7 && previousState != 44) {
            if (previousState == 42) {
               cursor = selectedWorld;
            } else {
               playEffect(0, 0, true);
            }
         } else {
            worldOffset = 0;
            cursor = 0;
         }

         // Worlds 2 and 5 appear only when the grid is shifted by one, and world 3 only when it is
         // not; the two checks below pick the shift that keeps the restored cursor on screen.
         if (cursor == 2 || cursor == 5) {
            worldOffset = 1;
         }

         if (cursor == 3) {
            worldOffset = 0;
         }

         selectedWorld = cursor;
         textSpeed = 1;
         textTimer = 0L;
         needsRepaint = true;
         redrawFlags |= 1;
      }

      if (event == 4) {
         playEffect(0, 0, true);
      }

      if (event == 3) {
         selectTimer = -1;
         showPrompt = false;
      }

      if (event == 1) {
         setSoftKeys(1, 2, false);
         int key = pollKey();
         needsRepaint = true;
         // selectTimer is -1 while idle. Confirming sets it to 0, and it then counts update ticks;
         // navigation is only read while it is -1.
         if (selectTimer >= 0) {
            ++selectTimer;
         }

         if (key == 18 || key == 5 || key == 11) {
            if (selectTimer < 0) {
               playEffect(1, 4, false);
               selectTimer = 0;
            }

            if (key == 18) {
               confirmedBySoftKey = true;
            }
         }

         // The transition starts six ticks after confirmation, giving the highlight time to blink.
         if (selectTimer == 6) {
            transitionType = 4;
            targetState = 42;
            int world = selectedWorld;
            // Entering a world clears its "new" marker bit, so the badge is not drawn again. The
            // subtraction only runs when the bit is set, so it cannot borrow from other bits.
            if ((newWorldsMask & 1 << world) != 0) {
               newWorldsMask -= 1 << world;
            }

            startTransition();
            needsRepaint = false;
         }

         if (selectTimer == -1) {
            if (key == 19) {
               backPressed = true;
               playEffect(1, -1, false);
               transitionType = 4;
               targetState = 7;
            } else if (key != 1 && key != 2 && key != 8 && key != 14) {
               if (key != 3 && key != 10) {
                  if (key == 4 || key == 12) {
                     // Moving right past world 5 wraps to world 0, but only if world 0 is open. A
                     // locked neighbour steps the cursor back, so it stays where it was.
                     ++cursor;
                     if (cursor > 5) {
                        cursor = 0;
                        if (!isWorldLocked(0)) {
                           worldOffset = 0;
                           selectedWorld = cursor;
                        } else {
                           cursor = 5;
                        }
                     } else if (cursor != 2 && cursor != 5) {
                        if (!isWorldLocked(cursor)) {
                           worldOffset = 0;
                           selectedWorld = cursor;
                        } else {
                           --cursor;
                        }
                     } else if (!isWorldLocked(cursor)) {
                        worldOffset = 1;
                        selectedWorld = cursor;
                     } else {
                        --cursor;
                     }

                     redrawFlags |= 1;
                     playEffect(1, -1, false);
                  }
               } else {
                  // This mirrors the right-move logic: below 0 wraps to world 5 if it is open, and
                  // a locked world pushes the cursor back up.
                  --cursor;
                  if (cursor < 0) {
                     cursor = 5;
                     if (!isWorldLocked(5)) {
                        worldOffset = 1;
                        selectedWorld = cursor;
                     } else {
                        cursor = 0;
                     }
                  }

                  if (cursor == 3 || cursor == 0) {
                     if (!isWorldLocked(cursor)) {
                        worldOffset = 0;
                        selectedWorld = cursor;
                     } else {
                        ++cursor;
                     }
                  } else if (!isWorldLocked(cursor)) {
                     worldOffset = 1;
                     selectedWorld = cursor;
                  } else {
                     ++cursor;
                  }

                  redrawFlags |= 1;
                  playEffect(1, -1, false);
               }
            } else {
               // Up and down jump between the two rows of three worlds: 0↔3, 1↔4, 2↔5, for example
               // (4 + 3) % 6 = 1.
               cursor = (cursor + 3) % 6;
               if (cursor < 0) {
                  cursor = 5;
                  worldOffset = 1;
               }

               if (cursor < 2) {
                  worldOffset = 0;
               }

               redrawFlags |= 1;
               // A locked target puts the cursor back on the selected world, so vertical moves
               // never land on a locked world.
               if (!isWorldLocked(cursor)) {
                  selectedWorld = cursor;
               } else {
                  cursor = selectedWorld;
               }

               playEffect(1, -1, false);
            }
         }

         updateInput(true);
      }

      if (event == 2) {
         setClip(0, 0, screenWidth, screenHeight);
         if (!paused) {
            // Static parts of the screen are drawn into the back buffer only when bit 0 of
            // redrawFlags is set. Each frame then copies the buffer and draws only the moving
            // parts on top.
            if ((redrawFlags & 1) != 0) {
               // The current target is saved so that drawing after the cached part goes back to
               // the screen graphics.
               Graphics previous = graphics;
               setTarget(backGraphics);
               sprites[3].drawFrame(graphics, 0, 0, 0, 0);
               sprites[18].drawFrame(graphics, 0, 6, 23, 0);
               sprites[18].drawFrame(graphics, 13, 1, 8, 0);
               sprites[18].drawFrame(graphics, 9, 6, 123, 0);
               sprites[2].setFont(0);
               sprites[2].drawString(graphics, getString(105), 25, 14, 4);

               for (int slot = 0; slot < 4; ++slot) {
                  // Slots map to worlds as offset, offset+1, offset+3, offset+4. Offset 0 shows
                  // worlds 0, 1, 3, 4 and offset 1 shows worlds 1, 2, 4, 5.
                  int world = slot + worldOffset;
                  if (slot >= 2) {
                     ++world;
                  }

                  // The grid is 2x2. Columns sit at x 21 and 81, and rows at y 31 and 76.
                  int x = 21 + slot % 2 * 60;
                  int y = 31 + slot / 2 * 45;
                  if (isWorldLocked(world)) {
                     sprites[29].drawFrame(graphics, world + 6, x, y, 0);
                  } else {
                     sprites[29].drawFrame(graphics, world + 0, x, y, 0);
                     textBuffer = sprites[2].fitString(getString(198 + world), 45);
                     sprites[2].setAlignment(-1);
                     sprites[2].drawStringAligned(graphics, textBuffer, x + 15, y + 37, 3);
                     sprites[2].resetAlignment();
                     if ((newWorldsMask & 1 << world) != 0) {
                        sprites[29].drawFrame(graphics, 16, x, y, 0);
                     }
                  }
               }

               // -2 is ~1; this clears bit 0 alone and keeps the other redraw flags.
               redrawFlags &= -2;
               setTarget(previous);
            }

            graphics.drawImage(backBuffer, 0, 0, 0);

            for (int slot = 0; slot < 4; ++slot) {
               int world = slot + worldOffset;
               if (slot >= 2) {
                  ++world;
               }

               int x = 21 + slot % 2 * 60;
               int y = 31 + slot / 2 * 45;
               if (!isWorldLocked(world) && world == cursor) {
                  // highlight blinks once the selection is confirmed
                  if (selectTimer < 0) {
                     sprites[29].drawFrame(graphics, 67, x, y, 0);
                  } else if (selectTimer / 2 % 2 == 0) {
                     sprites[29].drawFrame(graphics, 67, x, y, 0);
                  }

                  sprites[19].drawFrame(graphics, 3, x - 15, y + 10, 0);
               }
            }

            sprites[2].setFont(0);
            drawTextBox(2, getString(204 + selectedWorld), 10, 128, 110, 10, true, 4);
            sprites[17].drawAnimationFrame(graphics, 1, frameCounter % 3, 15, 75, 0);
            sprites[17].drawAnimationFrame(graphics, 0, frameCounter % 3, screenWidth - 15, 75, 0);
            if (showPrompt && frameCounter == 80) {
               showPrompt = false;
            }

            setClip(0, 0, screenWidth, screenHeight);
            needsRepaint = false;
         }
      }

   }

   // Level selection screen inside the chosen world
   private void levelSelectState(int event) {
      if (event == 0) {
         setSoftKeys(-1, -1, false);
         // Difficulty runs 0 for worlds 0-1, 1 for worlds 2-4 and 2 for world 5. It drives the
         // star row drawn under the level details.
         difficulty = selectedWorld <= 1 ? 0 : (selectedWorld <= 4 ? 1 : 2);
         // This value is replaced from LevelData.types when a level is actually started.
         levelType = (playCount - 1) % 4;
         timeLimit = 70;
         selectTimer = -1;
         if (previousState == 41) {
            cursor = 0;
         } else {
            playEffect(0, 0, true);
         }

         textSpeed = 1;
         textTimer = 0L;
         needsRepaint = true;
         redrawFlags |= 1;
      }

      if (event == 4) {
         playEffect(0, 0, true);
      }

      if (event == 3) {
         selectTimer = -1;
         showPrompt = false;
      }

      if (event == 1) {
         setSoftKeys(1, 2, false);
         if (pollKey() != -1) {
            handleAnyKey();
         }

         int key = pollKey();
         if (selectTimer >= 0) {
            ++selectTimer;
         }

         if (key == 18 || key == 5 || key == 11 && selectTimer == -1) {
            if (selectTimer < 0) {
               playEffect(1, 4, false);
               selectTimer = 0;
            }

            if (key == 18) {
               confirmedBySoftKey = true;
            }
         }

         if (selectTimer == 6) {
            levelTime = 0;
            levelScore = 0;
            levelType = LevelData.types[selectedWorld][selectedLevel];
            levelStarted = true;
            transitionType = 1;
            targetState = 16;
            gameMode = 2;
            if (isLevelNew(selectedWorld, selectedLevel)) {
               newRecordIndex = -1;
            }

            // Levels are numbered world * 5 + level. Index 19 (world 3, level 4) and index 22
            // (world 4, level 2) get a limit of 20 instead of 70.
            if (selectedWorld * 5 + selectedLevel == 19 || selectedWorld * 5 + selectedLevel == 22) {
               timeLimit = 20;
            }

            startTransition();
         }

         if (selectTimer == -1) {
            if (key == 19) {
               backPressed = true;
               playEffect(1, -1, false);
               transitionType = 4;
               targetState = 41;
            } else if (key != 3 && key != 10) {
               if (key == 4 || key == 12) {
                  // A cursor of -1 means no level is highlighted yet; the first move in either
                  // direction lands on level 0.
                  if (cursor == -1) {
                     cursor = 0;
                  } else {
                     cursor = (cursor + 1) % 5;
                  }

                  if (!isLevelLocked(selectedWorld, cursor)) {
                     selectedLevel = cursor;
                     playEffect(1, -1, false);
                  } else {
                     // A locked level sends the cursor back to the selected level, so the cursor
                     // never skips past a locked level.
                     cursor = selectedLevel;
                  }
               }
            } else {
               if (cursor == -1) {
                  cursor = 0;
               } else {
                  // Adding 5 before the remainder keeps the result non-negative: (0 - 1 + 5) % 5 =
                  // 4.
                  cursor = (cursor - 1 + 5) % 5;
               }

               if (!isLevelLocked(selectedWorld, cursor)) {
                  selectedLevel = cursor;
                  playEffect(1, -1, false);
               } else {
                  cursor = selectedLevel;
               }
            }
         }

         updateInput(true);
      }

      if (event == 2) {
         setClip(0, 0, screenWidth, screenHeight);
         if (!paused) {
            if ((redrawFlags & 1) != 0) {
               Graphics previous = graphics;
               setTarget(backGraphics);
               sprites[3].drawFrame(graphics, 0, 0, 0, 0);
               sprites[18].drawFrame(graphics, 0, 6, 8, 0);
               sprites[18].drawFrame(graphics, 13, 1, 8, 0);
               sprites[18].drawFrame(graphics, 9, 6, 123, 0);
               sprites[18].drawFrame(graphics, 9, 6, 108, 0);
               sprites[2].setFont(0);
               sprites[2].drawString(graphics, getString(106), 15, 14, 4);

               // paths between the level icons
               for (int level = 0; level < 5; ++level) {
                  // The path pass places levels 3 and 4 at x 79 and 47, not at the icon positions
                  // 56 and 24, so path starts are offset from the icons.
                  int x = 15 + (level << 5);
                  int y = 35 + level / 3 * 37;
                  if (level == 3) {
                     x = 79;
                  }

                  if (level == 4) {
                     x = 47;
                  }

                  if (level > 0) {
                     int pathFrame;
                     if (isLevelLocked(selectedWorld, level)) {
                        pathFrame = 53;
                     } else {
                        pathFrame = 54;
                     }

                     if (level == 3) {
                        drawPath(x + 15, y + 15, pathFrame, -6, false, true, 7);
                        drawPath(x + 15 - 10, y + 15, pathFrame, 6, true, false, 2);
                     } else if (level == 4) {
                        drawPath(x + 15 - 4, y + 15, pathFrame, 6, true, false, 3);
                     } else {
                        drawPath(x + 2, y + 15, pathFrame, -6, true, false, 3);
                     }
                  }
               }

               // Levels 0-2 sit on the top row at x 15, 47, 79. Levels 3 and 4 sit on the lower
               // row at x 56 and 24, so the route runs back leftwards. The icons are drawn after
               // the paths so they cover the path ends.
               for (int level = 0; level < 5; ++level) {
                  int x = 15 + (level << 5);
                  if (level > 3) {
                     x = 15 + (level - 2 << 5);
                  }

                  int y = 35 + level / 3 * 37;
                  if (level == 3) {
                     x = 56;
                  }

                  if (level == 4) {
                     x = 24;
                  }

                  // These tables are indexed by level type, so LevelData.types entries must lie in
                  // 0-3.
                  int[] openFrames = new int[]{12, 15, 13, 14};
                  int[] lockedFrames = new int[]{20, 23, 21, 22};
                  int[] spareFrames = new int[]{38, 41, 39, 40};
                  if (isLevelLocked(selectedWorld, level)) {
                     // Locked icons are drawn 3 pixels lower than open ones.
                     sprites[29].drawFrame(graphics, lockedFrames[LevelData.types[selectedWorld][level]], x + 5, y + 3, 0);
                  } else {
                     sprites[29].drawFrame(graphics, openFrames[LevelData.types[selectedWorld][level]], x + 5, y, 0);
                     if (isLevelNew(selectedWorld, level)) {
                        sprites[29].drawFrame(graphics, 16, x + 6, y + 4, 0);
                     }
                  }
               }

               redrawFlags &= -2;
               setTarget(previous);
            }

            graphics.drawImage(backBuffer, 0, 0, 0);
            if (cursor != -1) {
               sprites[2].drawString(graphics, "" + getString(12) + ": " + getString(222 + LevelData.types[selectedWorld][selectedLevel]), 8, 110, 4);
               // Best scores use the same world * 5 + level index, so six worlds need at least 30
               // entries.
               sprites[2].drawString(graphics, "" + getString(107) + ": " + levelBestScores[selectedWorld * 5 + selectedLevel], 8, 120, 4);
               sprites[2].drawString(graphics, "" + getString(47) + ": ", 8, 129, 4);
               int starX = 8 + Renderer.getLineHeight();

               for (int star = 0; star < 3; ++star) {
                  // Stars up to the difficulty are filled: difficulty 1 gives two filled stars and
                  // one empty star.
                  if (star <= difficulty) {
                     sprites[29].drawFrame(graphics, 55, starX + star * 12, 129, 0);
                  } else {
                     sprites[29].drawFrame(graphics, 56, starX + star * 12, 129, 0);
                  }
               }
            }

            for (int level = 0; level < 5; ++level) {
               int x = 15 + (level << 5);
               if (level > 3) {
                  x = 15 + (level - 2 << 5);
               }

               int y = 35 + level / 3 * 37;
               if (level == 3) {
                  x = 56;
               }

               if (level == 4) {
                  x = 24;
               }

               int[] openFrames = new int[]{12, 15, 13, 14};
               int[] lockedFrames = new int[]{20, 23, 21, 22};
               int[] spareFrames = new int[]{38, 41, 39, 40};
               if (!isLevelLocked(selectedWorld, level) && level == cursor) {
                  if (selectTimer < 0) {
                     sprites[29].drawFrame(graphics, 67, x + 1 + 4, y - 4 + 4, 0);
                  } else if (selectTimer / 2 % 2 == 0) {
                     sprites[29].drawFrame(graphics, 67, x + 1 + 4, y - 4 + 4, 0);
                  }
               }
            }

            for (int level = 0; level < 5; ++level) {
               int x = 15 + (level << 5);
               int y = 35 + level / 3 * 37;
               if (level == 3) {
                  x = 56;
               }

               if (level == 4) {
                  x = 24;
               }

               if (level == cursor) {
                  sprites[19].drawFrame(graphics, 3, x - 15, y + 10, 0);
               }
            }

            setClip(0, 0, screenWidth, screenHeight);
            needsRepaint = false;
         }

         setClip(0, 0, screenWidth, screenHeight);
         needsRepaint = false;
      }

   }

   // Story text screen shown before play
   private static void storyState(int event) {
      if (event == 0) {
         setSoftKeys(-1, -1, false);
         textBuffer = getString(231);
         // The story text is wrapped to 68 pixels once on entry. Painting reuses the stored line
         // breaks.
         lineBreaks = sprites[2].wrapLines(textBuffer, 68, 0);
         textSpeed = 1;
         textTimer = 0L;
         needsRepaint = true;
         redrawFlags |= 1;
      }

      if (event == 1) {
         int key;
         // Confirming switches mode directly through setMode, without the fade used by the
         // selection screens.
         if ((key = pollKey()) == 5 || key == 11) {
            playEffect(1, 4, false);
            introDone = true;
            showPrompt = false;
            gameMode = 3;
            targetState = 21;
            needsRepaint = false;
            setMode(5);
         }

         updateInput(true);
      }

      if (event == 2) {
         if ((redrawFlags & 1) != 0) {
            Graphics previous = graphics;
            setTarget(backGraphics);
            sprites[3].drawFrame(graphics, 0, 0, 0, 0);
            sprites[18].drawFrame(graphics, 0, 6, 23, 0);
            sprites[18].drawFrame(graphics, 13, 1, 8, 0);
            sprites[2].setFont(0);
            sprites[2].drawString(graphics, getString(164), 25, 14, 4);
            sprites[29].drawFrame(graphics, 37, 98, 97, 0);
            sprites[2].drawWrapped(graphics, textBuffer, lineBreaks, screenWidth >> 1, 44, 0, 20, 1);
            redrawFlags &= -2;
            setTarget(previous);
         }

         graphics.drawImage(backBuffer, 0, 0, 0);
         // The blinking prompt is drawn after the cached buffer is copied, so the blink never gets
         // baked into the back buffer.
         if (!paused && isBlinkOn()) {
            setClip(0, 0, screenWidth, screenHeight);
            drawText(2, 0, promptText, screenWidth >> 1, 148, 3);
         }

         setClip(0, 0, screenWidth, screenHeight);
         needsRepaint = false;
      }

   }

   private static void popupState(int event) {
      if (event == 0) {
         setSoftKeys(-1, -1, false);
         Popup.show(getString(38), 0);
      }

      if (event == 1) {
         clearInput();
         int key = pollKey();
         int action = 0;
         // Each direction has two key indices (for example 1 and 8 for up) and both are accepted.
         // Confirm is 5, 11 or 18 and back is 19.
         switch (key) {
         case 1:
         case 8:
            action = 21;
            break;
         case 2:
         case 14:
            action = 32;
            break;
         case 3:
         case 10:
            action = 23;
            break;
         case 4:
         case 12:
            action = 24;
            break;
         case 5:
         case 11:
         case 18:
            action = 25;
            break;
         case 19:
            playEffect(1, -1, false);
            action = 26;
            break;
         default:
            break;
         }

         // Once the popup reports it has finished, control moves to mode 7.
         if (Popup.handleKey(action)) {
            setMode(7);
         }
      }

      if (event == 2) {
         Popup.draw(graphics);
      }

      if (event == 4) {
         Popup.setActive(false);
      }

      if (event == 5) {
         Popup.setActive(true);
      }

   }

   /**
    * This handles keys the same way as popupState, but it resets the popup on entry instead of
    * showing a new message.
    */
   private static void dialogState(int event) {
      if (event == 0) {
         setSoftKeys(-1, -1, false);
         clearInput();
         Popup.reset();
      }

      if (event == 1) {
         int key = pollKey();
         int action = 0;
         switch (key) {
         case 1:
         case 8:
            action = 21;
            break;
         case 2:
         case 14:
            action = 32;
            break;
         case 3:
         case 10:
            action = 23;
            break;
         case 4:
         case 12:
            action = 24;
            break;
         case 5:
         case 11:
         case 18:
            action = 25;
            break;
         case 19:
            playEffect(1, -1, false);
            action = 26;
            break;
         default:
            break;
         }

         if (Popup.handleKey(action)) {
            setMode(7);
         }
      }

      if (event == 2) {
         Popup.draw(graphics);
      }

      if (event == 4) {
         Popup.setActive(false);
      }

      if (event == 5) {
         Popup.setActive(true);
      }

   }

   Game(Object midletObject, Object displayObject) {
      super();
      instance = this;
      // -1 marks the loop thread as not started; startLoop refuses to run once this is 0 or more.
      threadState = -1;
      skipRepaint = true;
      midlet = (MIDlet) midletObject;
      display = (Display) displayObject;
      initDisplay();
      gameActionMap = new Hashtable();
      // numeric and soft key codes mapped to internal key indices
      keyCodeMap = new Hashtable();
      keyCodeMap.put(new Integer(48), new Integer(6));
      keyCodeMap.put(new Integer(49), new Integer(7));
      keyCodeMap.put(new Integer(50), new Integer(1));
      keyCodeMap.put(new Integer(51), new Integer(9));
      keyCodeMap.put(new Integer(52), new Integer(3));
      keyCodeMap.put(new Integer(53), new Integer(5));
      keyCodeMap.put(new Integer(54), new Integer(4));
      keyCodeMap.put(new Integer(55), new Integer(13));
      keyCodeMap.put(new Integer(56), new Integer(2));
      keyCodeMap.put(new Integer(57), new Integer(15));
      keyCodeMap.put(new Integer(35), new Integer(17));
      keyCodeMap.put(new Integer(42), new Integer(16));
      keyCodeMap.put(new Integer(7), new Integer(19));
      keyCodeMap.put(new Integer(6), new Integer(18));
      gameActionMap.put(new Integer(5), new Integer(5));
      gameActionMap.put(new Integer(1), new Integer(1));
      gameActionMap.put(new Integer(2), new Integer(2));
      gameActionMap.put(new Integer(3), new Integer(3));
      gameActionMap.put(new Integer(4), new Integer(4));
      startTime = System.currentTimeMillis();
      lastTickTime = startTime;
      // These bindings give the numeric keys 2, 4, 6, 8 and 5 a second index each. This is why
      // screens test pairs such as 1/8 and 5/11.
      bindKey(false, 50, 8);
      bindKey(false, 52, 10);
      bindKey(false, 54, 12);
      bindKey(false, 56, 14);
      bindKey(false, 53, 11);
      currentMode = 1;
      previousState = -1;
      nextMode = -1;
      subMode = -1;
      modeChanged = false;
      firstFrame = true;
      frameCounter = 0;
      tickCount = 0;
   }

   public final void hideNotify() {
      pause();
      Sound.stopAll();
      // Hiding sends event 5 to the current state and showing sends event 4. The popup screens use
      // these to toggle whether the popup is active.
      dispatchEvent(5);
      savedSetting = currentSetting;
      // Play in mode 16 is only interrupted outside sub-modes 9 and 12 and when not already
      // paused. wasInterrupted records that the switch to mode 11 came from the device hiding the
      // canvas.
      if (currentMode == 16 && subMode != 9 && subMode != 12 && !paused) {
         wasInterrupted = true;
         setMode(11);
      }

   }

   public final void showNotify() {
      resume();
      dispatchEvent(4);
   }

   protected final void startLoop() {
      // Repeated calls start no second thread, because threadState becomes 0 before the thread is
      // launched.
      if (threadState >= 0) {
         return;
      }

      // Any size stored earlier by sizeChanged is overwritten here with 128x160.
      screenWidth = 128;
      screenHeight = 160;
      // Both key arrays hold 24 entries, enough for every index up to 19 produced by the key maps.
      keyDown = new byte[24];
      keyHits = new byte[24];
      long currentTimeMillis = System.currentTimeMillis();
      if (random == null) {
         random = new Random(currentTimeMillis);
      } else {
         random.setSeed(currentTimeMillis);
      }

      threadState = 0;
      Thread thread = new Thread(this);
      thread.start();
   }

   protected final void resume() {
      if (suspended) {
         long currentTimeMillis;
         // All reference times restart from now when returning from suspension.
         lastFrameTime = currentTimeMillis = System.currentTimeMillis();
         startTime = currentTimeMillis;
         lastTickTime = currentTimeMillis;
         suspended = false;
         initDisplay();
         resumed = true;
         // No repaint is requested while skipRepaint is set; the constructor sets it.
         if (!skipRepaint) {
            repaint();
         }

         resumeSounds();
      }

   }

   public final void sizeChanged(int width, int height) {
      screenWidth = width;
      screenHeight = height;
   }
}
