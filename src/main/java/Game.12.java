import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas
        implements GameConstants, HudConstants, Runnable, MenuConstants, KeyConstants
{
  private static boolean paused2;
  private static int animFrame;
  public static int frameCounter2;
  private static int animTimer;
  private static int selectedSlot;
  private static boolean canContinue;
  public static boolean autoPlay;
  public static boolean autoPlay2;
  private static boolean pendingLoad;
  private static int nextState;
  private static boolean soundOn;
  private static boolean dirty;
  private static String[] copyrightTexts;
  private static String currentPath;
  private static int[] pageStarts;
  private static int menuDelay;
  private static int[] columnOffsets;
  private static int[] choiceIdsExtra;
  private static int[] bufferB;
  private static boolean exiting;
  private static int dirtyFlags;
  public static int drawCount;
  private static Image background;
  protected static Graphics screenGraphics;
  public static Renderer[] fonts;
  private static String statusText;
  private static int mode2;
  private static long lastTime;
  private static boolean needsRedraw;
  public static int gameMode;
  private static boolean blinkOn;
  private static boolean cancelRequested;
  private static String[] labels2;
  private static String colorName;
  private static int[] colorBase;
  private static String creditText;
  private static int charIndex2;
  private static int dlgX;
  private static int chosenIndex;
  private static int[][] levelGrid;
  private static String[] charSet;
  private static boolean extendedMode;
  private static int baseSymbol;
  private static int[] counters;
  public static Graphics screenGraphics2 = null;
  private static boolean forceRedraw;
  private static int screenWidth = 128;
  private static int screenHeight = 160;

  // phase 0 sets up the screen, 1 handles input, 2 draws, 3 resets the key state
  private void handleNameInput(int phase) {
    if (phase == 0) {
      boolean wasAutoPlay = autoPlay;

      setSoftKeys(1, 2, false);

      mode2 = 1;

      lastTime = 0L;
      dlgX = 0;
      playTone(0, 0, true);

      if (autoPlay)
      {
        creditText = labels2[chosenIndex];
      } else if ((pendingLoad) && (!extendedMode))
      {
        creditText = colorName;
      } else if ((dirty) || (extendedMode)) {
        creditText = "";
      }
      animTimer = -1;

      needsRedraw = true;

      dirtyFlags |= 1;
    }

    // Resetting animTimer here drops any pending delayed action.
    if (phase == 3) {
      pageStarts[10] = 0;
      animTimer = -1;
    }
    if (phase == 1)
    {
      if (isBlank(creditText))
        setSoftKeys(-1, 2, false);
      else {
        setSoftKeys(1, 2, false);
      }

      int key = findReleasedKey();

      // animTimer is -1 while idle. A press sets it to 0 without counting that tick, so the chosen
      // key acts six ticks after the press. Every move branch below checks for -1, so input is
      // ignored during that delay.
      if (animTimer >= 0)
        animTimer += 1;

      if ((animTimer == -1) && (
              (key == 5) || (key == 11)))
      {
        animTimer = 0;
      }

      // Entries 45 and 46 move the cursor, 47 confirms, 48 deletes, and every other index inserts
      // the first character of charSet at that index.
      if (animTimer == 6) {
        animTimer = -1;
        if (charIndex2 == 45) {
          dlgX -= 1;
          playTone(1, -1, false);
        } else if (charIndex2 == 46) {
          dlgX += 1;
          playTone(1, -1, false);
        } else if (charIndex2 == 48)
        {
          // Delete removes the character at the cursor. If the cursor is at or past the last
          // character, it trims the end instead. A middle delete also steps the cursor back one.
          if (creditText.length() == 0)
          {
          }
          else if (creditText.length() == 1) {
            creditText = "";
            dlgX = 0;
          }
          else if (dlgX >= creditText.length() - 1) {
            creditText = creditText.substring(0, creditText.length() - 1);
          }
          else if (dlgX == 0) {
            creditText = creditText.substring(1);
          } else {
            creditText = creditText.substring(0, dlgX) + 
              creditText.substring(dlgX + 1);

            dlgX -= 1;
          }
          playTone(1, -1, false);
        }
        else if (charIndex2 == 47) {
          playTone(1, 4, false);
          if (autoPlay)
          {
            if (!isBlank(creditText))
            {
              labels2[chosenIndex] = creditText;

              // In mode 2, entries 0 and 2 and entries 1 and 3 are paired, and a name given to one
              // is copied to its partner.
              if (gameMode == 2)
              {
                if (chosenIndex == 0) labels2[2] = creditText;
                if (chosenIndex == 2) labels2[0] = creditText;
                if (chosenIndex == 1) labels2[3] = creditText;
                if (chosenIndex == 3) labels2[1] = creditText;

              }

              menuDelay = 4;
              nextState = 44;
              
            }
          }
          else if (!isBlank(creditText))
          {
            colorName = creditText;

            menuDelay = 4;

            nextState = 44;
            extendedMode = false;
            saveGame();
          }

        }
        else
        {
          playTone(1, -1, false);
          // With the cursor at the end, a character is appended only below six. The cursor
          // advances only while the text is still shorter than six, so once full it stays on the
          // last position.
          if (dlgX == creditText.length()) {
            char ch = charSet[charIndex2].charAt(0);

            if (creditText.length() < 6) {
              creditText += ch;
            }

            if (creditText.length() < 6)
              dlgX += 1;
          }
          else
          {
            // With the cursor inside the text, the character at the cursor is overwritten rather
            // than inserted, so the length does not change.
            int oldCursor = dlgX;

            char ch = charSet[charIndex2].charAt(0);
            int cursor = oldCursor;

            if (creditText.length() == 0)
            {
              creditText = "" + ch;
              dlgX += 1;
            }
            else if (creditText.length() == 1) {
              if (cursor == 0)
              {
                creditText = "" + ch;
                dlgX += 1;
              }
              else if (cursor == 1)
              {
                creditText += ch;
                dlgX += 1;
              }
            }
            else if (creditText.length() == 2)
            {
              if (cursor == 0) {
                creditText = (ch + creditText.substring(1));
              }

              if (cursor == 1) {
                creditText = (creditText.substring(0, 1) + ch);
              }
              dlgX += 1;
            }
            else
            {
              if (dlgX == 0) {
                creditText = (ch + creditText.substring(1));
              }
              else if (dlgX == creditText.length() - 1)
              {
                creditText = (creditText.substring(0, dlgX) + ch);
              } else {
                creditText = (creditText.substring(0, dlgX) + ch + creditText.substring(dlgX + 1));
              }

              dlgX += 1;
            }
          }
        }

      }
      else if ((key == 18) && (animTimer == -1))
      {
        if (key == 18) {
          blinkOn = true;
        }
        if (!isBlank(creditText)) {
          playTone(1, 4, false);
        }
        if (autoPlay)
        {
          if (!isBlank(creditText))
          {
            labels2[chosenIndex] = creditText;

            if (gameMode == 2)
            {
              if (chosenIndex == 0) {
                labels2[2] = creditText;
              }
              if (chosenIndex == 2) {
                labels2[0] = creditText;
              }
              if (chosenIndex == 1) {
                labels2[3] = creditText;
              }
              if (chosenIndex == 3) {
                labels2[1] = creditText;
              }
            }
            menuDelay = 4;
            nextState = 44;
            
          }
        }
        else if (!isBlank(creditText))
        {
          colorName = creditText;

          menuDelay = 4;

          nextState = 44;
          extendedMode = false;
          saveGame();
        }

      }
      else if (((isPlaced(4)) || (isPlaced(12))) && (animTimer == -1)) {
        // The character index wraps through 0..48, 49 entries in all.
        if (++charIndex2 > 48)
          charIndex2 = 0;
        playTone(1, -1, false);
      }
      else if (((isPlaced(3)) || (isPlaced(10))) && (animTimer == -1)) {
        if (--charIndex2 < 0) {
          charIndex2 = 48;
        }
        playTone(1, -1, false);
      }
      else if (((isPlaced(1)) || (isPlaced(8))) && (animTimer == -1)) {
        // The compound assignment has already moved charIndex2 up one row of ten before the tests
        // run. Slots 0-4 land on 47 (e.g. 3-10=-7) and 5-9 on 48 (e.g. 7-10=-3). From 47 and 48,
        // which sit under the last row, the moves go to 42 and 46; any other negative index wraps
        // by +50.
        if ((charIndex2 -= 10) >= -10 && charIndex2 <= -6) {
          charIndex2 = 47;
        }
        else if (charIndex2 >= -5 && charIndex2 <= -1) {
          charIndex2 = 48;
        }
        else if (charIndex2 == 37) {
          charIndex2 = 42;
        } else if (charIndex2 == 38) {
          charIndex2 = 46;
        } else if (charIndex2 < 0) {
          charIndex2 += 50;
        }
        playTone(1, -1, false);
      }
      else if (((isPlaced(2)) || (isPlaced(14))) && (animTimer == -1)) {
        // This is the inverse of the upward map. 37-39 become 47-49 and go to 7-9, 47 goes to 57
        // and then 2, and 48 goes to 58 and then 5. Row 40-44 drops onto 47, 45-46 onto 48, and
        // anything else past 48 wraps by -50.
        if ((charIndex2 += 10) >= 47 && charIndex2 <= 49) {
          charIndex2 -= 40;
        }
        else if (charIndex2 == 57) {
          charIndex2 = 2;
        } else if (charIndex2 == 58) {
          charIndex2 = 5;
        }
        else if (charIndex2 >= 50 && charIndex2 <= 54) {
          charIndex2 = 47;
        }
        else if (charIndex2 >= 55 && charIndex2 <= 56) {
          charIndex2 = 48;
        } else if (charIndex2 > 48) {
          charIndex2 -= 50;
        }
        playTone(1, -1, false);
      }
      else if ((isPlaced(7)) && (animTimer == -1))
      {
        // This is the diagonal step of eleven. It reuses the upward wrap table, so both special
        // keys and the row wrap behave exactly as on a plain up move.
        if ((charIndex2 -= 11) >= -10 && charIndex2 <= -6) {
          charIndex2 = 47;
        }
        else if (charIndex2 >= -5 && charIndex2 <= -1) {
          charIndex2 = 48;
        }
        else if (charIndex2 == 37) {
          charIndex2 = 42;
        } else if (charIndex2 == 38) {
          charIndex2 = 46;
        } else if (charIndex2 < 0) {
          charIndex2 += 50;
        }
        playTone(1, -1, false);
      }
      else if ((isPlaced(9)) && (animTimer == -1))
      {
        if ((charIndex2 -= 9) >= -10 && charIndex2 <= -6) {
          charIndex2 = 47;
        }
        else if (charIndex2 >= -5 && charIndex2 <= -1) {
          charIndex2 = 48;
        }
        else if (charIndex2 == 37) {
          charIndex2 = 42;
        } else if (charIndex2 == 38) {
          charIndex2 = 46;
        } else if (charIndex2 < 0) {
          charIndex2 += 50;
        }
        playTone(1, -1, false);
      }
      else if ((isPlaced(13)) && (animTimer == -1)) {
        if ((charIndex2 += 9) >= 47 && charIndex2 <= 49) {
          charIndex2 -= 40;
        }
        else if (charIndex2 == 57) {
          charIndex2 = 2;
        } else if (charIndex2 == 58) {
          charIndex2 = 5;
        }
        else if (charIndex2 >= 50 && charIndex2 <= 54) {
          charIndex2 = 47;
        }
        else if (charIndex2 >= 55 && charIndex2 <= 56) {
          charIndex2 = 48;
        } else if (charIndex2 > 48) {
          charIndex2 -= 50;
        }
        playTone(1, -1, false);
      }
      else if ((isPlaced(15)) && (animTimer == -1)) {
        if ((charIndex2 += 11) >= 47 && charIndex2 <= 49) {
          charIndex2 -= 40;
        }
        else if (charIndex2 == 57) {
          charIndex2 = 2;
        } else if (charIndex2 == 58) {
          charIndex2 = 5;
        }
        else if (charIndex2 >= 50 && charIndex2 <= 54) {
          charIndex2 = 47;
        }
        else if (charIndex2 >= 55 && charIndex2 <= 56) {
          charIndex2 = 48;
        } else if (charIndex2 > 48) {
          charIndex2 -= 50;
        }
        playTone(1, -1, false);
      }
      else if ((key == 19) && (animTimer == -1)) {
        cancelRequested = true;
        playTone(1, -1, false);
        if (pendingLoad)
        {
          menuDelay = 4;
          nextState = 8;
        }
        else if (autoPlay)
        {
          menuDelay = 4;
          nextState = 31;
        }
        else if ((extendedMode) || (canContinue) || (autoPlay2))
        {
          menuDelay = 4;
          nextState = 7;
        }

      }

      // These lines clamp the cursor to 0..min(5, length), so later substring calls stay in range.
      if (dlgX <= 0) {
        dlgX = 0;
      }
      if (dlgX > 5) {
        dlgX = 5;
      }

      if (dlgX > creditText.length())
        dlgX = creditText.length();

      needsRedraw = true;

      updateTransition(true);
    }

    if (phase == 2) {
      if ((needsRedraw) || (forceRedraw)) {
        setClipRect(0, 0, screenWidth, screenHeight);

        if (!exiting)
        {
          drawMainMenu(charIndex2);

          setClipRect(0, 0, screenWidth, screenHeight);
        }
      }

      // The flag is cleared even when nothing was drawn because of exiting.
      needsRedraw = false;
    }
  }

  private static void handleSlotSelect(int phase) {
    if (phase == 0) {
      setSoftKeys(1, 2, false);

      if (pendingLoad) {
        selectedSlot = baseSymbol;
      }
      else if (autoPlay)
      {
        if (gameMode != 1)
        {
          // A zero in colorBase means no slot has been stored yet for this entry, so the selection
          // starts at slot 0.
          if (colorBase[chosenIndex] != 0)
          {
            selectedSlot = counters[chosenIndex];
          }
          else
          {
            selectedSlot = 0;
          }
        }
        else if (gameMode == 1)
        {
          // In mode 1, chosenIndex is offset by 4 before indexing colorBase and counters, so it
          // must be at least 4 here.
          if (colorBase[(chosenIndex - 4)] != 0)
          {
            selectedSlot = counters[(chosenIndex - 4)];
          }
          else
          {
            selectedSlot = 0;
          }
        }

      }
      else
      {
        selectedSlot = 0;
      }

      mode2 = 1;

      lastTime = 0L;
      animTimer = -1;

      needsRedraw = true;

      dirtyFlags |= 1;
    }

    if (phase == 3) {
      pageStarts[10] = 0;
      animTimer = -1;
    }

    if (phase == 1) {
      int key;
      if (((key = findReleasedKey()) == 5) || (key == 11) || (key == 18))
      {
        if (animTimer < 0) {
          // The tone plays when the press is accepted and again when the action fires six ticks
          // later. Repeat presses during the delay do not restart it.
          playTone(1, 4, false);
          animTimer = 0;
        }
        if (key == 18) {
          blinkOn = true;
        }
      }
      if (animTimer >= 0) {
        animTimer += 1;
      }
      if (animTimer == 6) {
        animTimer = -1;
        playTone(1, 4, false);
        if (pendingLoad) {
          setMode(8);
          extendedMode = false;
        }
        else if (canContinue)
        {
          extendedMode = false;
          setMode(30);
        }
        else if (autoPlay) {
          if (gameMode == 1) {
            counters[(chosenIndex - 4)] = selectedSlot;
          }
          else {
            counters[chosenIndex] = selectedSlot;
          }

          if (gameMode == 2) {
            if (chosenIndex == 0) counters[2] = selectedSlot;
            if (chosenIndex == 2) counters[0] = selectedSlot;
            if (chosenIndex == 1) counters[3] = selectedSlot;
            if (chosenIndex == 3) counters[1] = selectedSlot;
            
          }

          if (gameMode == 1) {
            colorBase[(chosenIndex - 4)] = 1;
          }
          else {
            colorBase[chosenIndex] = 1;
          }

          setMode(31);
        }
        else
        {
          setMode(41);
          extendedMode = false;
        }
        // Every confirm path records the slot in baseSymbol and saves, whatever mode it switches
        // to.
        baseSymbol = selectedSlot;
        saveGame();
      }
      else if ((key == 19) && (animTimer == -1)) {
        cancelRequested = true;
        playTone(1, -1, false);
        setMode(32);
      }
      // the nine slots form a 3x3 grid that wraps around
      else if (((key == 1) || (key == 8)) && (animTimer == -1)) {
        // Adding 9 keeps the operand non-negative before %. For example, slot 1 moving up goes to
        // (1-3+9)%9=7. A move onto a locked slot is refused, not skipped past.
        if (!isNotUnlocked((selectedSlot - 3 + 9) % 9))
        {
          selectedSlot = ((selectedSlot - 3 + 9) % 9);
          playTone(1, -1, false);
        }
      }
      else if (((key == 2) || (key == 14)) && (animTimer == -1)) {
        if (!isNotUnlocked((selectedSlot + 3) % 9))
        {
          selectedSlot = ((selectedSlot + 3) % 9);
          playTone(1, -1, false);
        }
      }
      else if (((key == 3) || (key == 10)) && (animTimer == -1)) {
        // The left and right steps wrap through the whole sequence, so slot 0 goes left to 8 and
        // not to the end of its own row.
        if (!isNotUnlocked((selectedSlot - 1 + 9) % 9))
        {
          selectedSlot = ((selectedSlot - 1 + 9) % 9);
          playTone(1, -1, false);
        }
      }
      else if (((key == 4) || (key == 12)) && (animTimer == -1) && 
        (!isNotUnlocked((selectedSlot + 1) % 9)))
      {
        selectedSlot = ((selectedSlot + 1) % 9);
        playTone(1, -1, false);
      }

      needsRedraw = true;

      updateTransition(true);
    }

    if (phase == 2) {
      setClipRect(0, 0, screenWidth, screenHeight);

      if (!exiting)
      {
        // The header is drawn into screenGraphics only when bit 0 is set, and the bit is cleared
        // afterwards. Phase 0 sets it so the header is rebuilt once per entry.
        if ((dirtyFlags & 1) != 0) {
          // The drawing target is swapped to screenGraphics and restored afterwards. Without the
          // restore, later draws would go to the wrong surface.
          Graphics savedGraphics = screenGraphics2;
          setGraphics(screenGraphics);

          fonts[3].draw(screenGraphics2, 0, 0, 0, 0);
          fonts[18].draw(screenGraphics2, 11, 8, 25, 0);

          fonts[18].draw(screenGraphics2, 13, 3, 15, 0);

          fonts[2].setFrame(0);

          Renderer font = fonts[2];
          Graphics drawTarget = screenGraphics2;
          int stringId = 218;
          // Half the width centres the title. At a width of 128 that is x=64.
          font.draw(drawTarget, getString(218), screenWidth >> 1, 21, 1);

          dirtyFlags &= ~1;

          setGraphics(savedGraphics);
        }

        screenGraphics2.drawImage(background, 0, 0, 0);

        for (int slot = 0; slot < 9; slot++)
        {
          if (selectedSlot == slot) {
            // During the six-tick confirm, the selected cell switches frame 0/1 on every tick.
            if ((animTimer != -1) && (animTimer <= 6))
            {
              fonts[36].setFrame(animTimer % 2);
              // Cells sit 43 pixels apart across and 32 down (<<5). Slot 5 is column 2, row 1, so
              // it is drawn at x=101 and y=38+32+3=73.
              fonts[36].drawCell(screenGraphics2, slot, 15 + slot % 3 * 43, 38 + (slot / 3 << 5) + 3, 0);
            }
            else
            {
              fonts[36].setFrame(1);

              fonts[36].drawCell(screenGraphics2, slot, 15 + slot % 3 * 43, 38 + (slot / 3 << 5) + 3, 0);

              fonts[36].setFrame(2);

              // Otherwise the raised frame bobs by 0-2 pixels, changing every five frames, above
              // its shadow drawn at +3.
              fonts[36].drawCell(screenGraphics2, slot, 15 + slot % 3 * 43, 38 + (slot / 3 << 5) + frameCounter2 / 5 % 3, 0);
            }

          }
          else if (isNotUnlocked(slot)) {
            fonts[36].setFrame(1);

            // Locked slots draw cell 9 in place of their own cell.
            fonts[36].drawCell(screenGraphics2, 9, 15 + slot % 3 * 43, 38 + (slot / 3 << 5) + 3, 0);

            fonts[36].setFrame(0);

            fonts[36].drawCell(screenGraphics2, 9, 15 + slot % 3 * 43, 38 + (slot / 3 << 5), 0);
          }
          else {
            fonts[36].setFrame(1);

            fonts[36].drawCell(screenGraphics2, slot, 15 + slot % 3 * 43, 38 + (slot / 3 << 5) + 3, 0);

            fonts[36].setFrame(0);

            fonts[36].drawCell(screenGraphics2, slot, 15 + slot % 3 * 43, 38 + (slot / 3 << 5), 0);
          }
        }

        setClipRect(0, 0, screenWidth, screenHeight);
      }
    }
  }

  private static void clearCounters() {
    for (int i = 0; i < columnOffsets.length; i++)
      columnOffsets[i] = 0;
  }
}
