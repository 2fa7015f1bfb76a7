import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements GameConstants, HudConstants, Runnable, Layout, Metrics
{
	public static Graphics screenGraphics2 = null;
	private static int screenWidth = 128;
	private static int screenHeight = 160;
	protected static Graphics screenGraphics;

	private static int playerScore;
	private static byte[] cellFlags;
	private static int animTimer;
	public static boolean autoPlay;
	private static String currentText;
	public static boolean autoPlay2;
	public static int gameMode;
	private static int mode2;
	public static int selectedIndex;
	private static int nextState;
	private static String[] labels2;
	private static int[] levelTitleIds;
	private static int linePosition;
	public static Renderer[] fonts;
	private static int[] altNameIds;
	private static int[] normalNameIds;
	public static Board[] players;
	private static boolean hasWinner;
	public static int column;
	private static boolean msgVisible;
	private static boolean endRequested;
	private static boolean msgFlag;
	private static boolean contentReady;
	private static boolean keyboardEnabled;
	private static int focusedPlayer;
	private static boolean needsRedraw;
	private static int dirtyFlags;
	private static boolean forceRedraw;
	private static boolean blinkOn;
	private static String statusText;
	private static String colorName;
	public static int cursorRow;
	private static Image background;
	private static boolean paused;
	private static String finalLabel;
	private static boolean dirty;
	private static boolean isDownHeld;
	private static int selectedSlot;
	private static String[] buttonLabels;
	private static boolean pendingResult;
	private static int[][] roundBets;
	private static int[][] levelGrid;
	private static int msgH;
	private static int msgIndex;
	private static int focusB;
	private static int focusA;
	private static int boardX;
	private static int menuDelay;
	private static int moveUsed;
	private static int blinkCounter;
	private static int clearedRows;
	private static long lastTime;
	private static int counterA;
	private static int[] scores;

	/**
	 * Runs one step of the end-of-round results screen. State 0 sets it up, 1 handles input and
	 * timing, 2 draws, and 3 clears the new-item flags. animTimer drives the phases: ticks 0 to 31
	 * count the scores up. Then each cleared row gets its own 32-tick slot. In autoPlay2, when
	 * msgIndex is above 0, a 23-tick message follows. After that the two-option menu appears. For
	 * example, clearedRows = 2 gives row slots 32 to 95 and the message from 96 to 118.
	 */
	private void runState(int state)
	{

        if (state == 0)
        {
            setSoftKeys( 1, -1, false);

            // Restarts the score count-up from zero.
            animTimer = 0;
            boardX = 4;

            selectedSlot = 0;

            saveGame();

            msgVisible = false;
            msgIndex = 0;
            msgFlag = false;
            if (autoPlay2)
            {
                setSoftKeys( -1, -1, false);

                // whether the goal of the current level was reached
                boolean flag = false;
            	// The level number is cursorRow * 5 + column, so row 2, column 3 is level 13.
            	// Cases 0 to 29 cover six rows of five. These checks read players by fixed
            	// position, so they must run before the sort below reorders the array.
            	switch(cursorRow * 5 + column)
            	{
            	case 0: for(int i = 1; i < players.length; i++)
            				if(players[0].lineCount > players[i].lineCount)
            				{
            					flag = true;
            					break;
            				}

            		break;
            	case 1: flag = players[0].lineCount >= 60;
            		break;
            	case 2: for(int i = 0; i < players.length; i++)
            				if(!players[i].isSpecialCell(gameMode) && players[i].lineCount <= 75)
            				{
            					flag = true;
            					break;
            				}

            			break;
            	case 3: flag = players[0].lineCount >= 60;
       		break;
            	case 4: flag = hasWinner;
       		break;
            	case 5: flag = hasWinner && players[0].lineCount >= 70;
            		break;
            	case 6: flag = hasWinner && players[0].lineCount >= 75;
            		break;
            	case 7:	flag = hasWinner;
            		break;
            	case 8:	flag = (players[0].count5 == 0 && hasWinner);
            		break;
            	case 9: flag = players[0].lineCount > 80;
            		break;
            	case 10: flag = players[0].lineCount >= 60;
            		break;
            	case 11: for(int i = 1; i < players.length; i++)
    				if(players[0].lineCount > players[i].lineCount)
    				{
    					flag = true;
    					break;
    				}
    					break;
            	case 12: flag = players[0].lineCount + players[2].lineCount >= 130;
            		break;
            	case 13: flag = players[1].lineCount <= 75 || players[3].lineCount <= 75;
            		break;
            	case 14: flag = players[0].lineCount >= 70;
            		break;
            	case 15: flag = hasWinner && players[0].lineCount >= 70;
            		break;
            	case 16: flag = hasWinner;
            		break;
            	case 17: flag = players[1].lineCount <= 65 || players[3].lineCount <= 65;
            		break;
            	case 18: flag = hasWinner;
            		break;
            	case 19: flag = hasWinner;
            		break;
            	case 20: flag = hasWinner && players[0].lineCount >= 80;
            		break;
            	case 21: flag = hasWinner;
            		break;
            	case 22: flag = hasWinner;
            		break;
            	case 23: flag = players[0].count5 == 0;
            		break;
            	case 24: flag = players[0].count1 == 1 && hasWinner;
	        		break;
            	case 25: flag = players[0].lineCount + players[2].lineCount >= 130;
        			break;
            	case 26: flag = hasWinner;
            		break;
            	case 27: flag = hasWinner;
            		break;
            	case 28: flag = players[0].count1 == 1 && hasWinner;
            		break;
            	case 29: flag = hasWinner;
            		break;
            	}
	           if(flag || endRequested)
	           {
	        	   // The next cell is only set when it is still clear. If it was already set,
	        	   // msgFlag is raised instead, and both paths later lead to mode 38.
	        	   if(isCellClear(cursorRow, column + 1))
	        	   {
	        		  msgVisible = true;
	        		  msgH = -1;
	        		  if(cursorRow * 5 + column <= 29)
	        		  {
	        			  setPendingCell(cursorRow, column + 1);
	    	              setCellBit(cursorRow, column + 1);
	        		  }

	                  // Column 4 is the last level in a row. Finishing it awards row cursorRow +
	                  // 1, but only once, because the award bit is checked first.
	                  if(column == 4 && isAwardBitClear(cursorRow + 1) && cursorRow <= 4)
	                	{
	                  	setRoundBit(cursorRow + 1);
	                    setAwardBit(cursorRow + 1);
	                	}
	                	if(column == 4)
	            		{
	            			cellFlags[3+cursorRow] = 1;
	                  		// msgIndex is 3 + cursorRow, so row 0 gives 3. Any value above 0 turns
	                  		// on the 23-tick message phase, which also uses it as the frame to
	                  		// draw.
	                  		msgIndex = 3 + cursorRow;
	            		}

	        	   }else
	        	   {
	        		   msgFlag = true;
	        	   }
	                  saveGame();
	           }
	           // Cleared here so a single end request counts toward only one result.
	           endRequested = false;
            }
            for (int k = 0; k < players.length; k++)
            {
                // Modes 2 and 3 are left unsorted. Their team totals pair players[i] with
                // players[(i + 2) % 4] by position, and a sort would break those pairs. Other
                // modes are bubble-sorted by lineCount, highest first.
                if(gameMode != 2 && gameMode != 3)
                {
                    for (int i = 0; i < players.length - k - 1; i++)
                    {
                        if (players[i].lineCount < players[i + 1].lineCount)
                        {
                            Board swap = players[i];
                            players[i] = players[i + 1];
                            players[i + 1] = swap;
                        }
                    }
                }
                // roundBets needs at least players.length rows of 5.
                for (int m = 0; m < 5; m++)
                    roundBets[k][m] = 0;

            }
            // Bit 0 asks state 2 to redraw the header once.
            dirtyFlags |= 1;
        }
        if (state == 1)
        {
        	// On the first tick after a result, the timer is reset and the header is marked for
        	// redraw.
        	if(pendingResult)
        	{
                pendingResult = false;
                dirtyFlags |= 1;
                lastTime = 0L;
                mode2 = 1;
                // This same condition makes state 2 return early, so nothing is drawn over the
                // switch to mode 5.
                if(moveUsed == 32 && counterA == 1)
                {
                    boardX = 3;
                    nextState = 7;
                    setMode(5);
                    return;
                }
        	}else
        	{
                needsRedraw = true;

                int key = findReleasedKey();

                if(animTimer >= 0 && animTimer < 32)
                {
                	if(animTimer < 31)
                		playTone(1, 15, false);
                	// Key 5 or 11 skips the rest of the count-up and jumps straight to the first
                	// row slot.
                	if(key == 5 || key == 11)
                	{
                		playTone(1, 4, false);
                		animTimer = 32;
                		if(32 >= 32 && animTimer < 32 + 32 * clearedRows)
                		{
                			playTone(1, 16, false);
                		}else
                		{
                			playTone(1, 4, false);
                		}
                	}

                    setSoftKeys( -1, -1, false);

                }else if(animTimer >= 32 && animTimer < 32 + 32 * clearedRows)
                {
                	// n is 0 only on the first tick of a row slot. Only then can a key press skip
                	// ahead by one slot of 32.
                	int n = (animTimer - 32) % 32;
                	if(n == 0)
                	{
                    	if(key == 5 || key == 11)
                    	{
                    		animTimer += 32;
                    		if(animTimer >= 32 && animTimer < 32 + 32 * clearedRows)
                    		{
                    			playTone(1, 16, false);
                    		}else
                    		{
                    			playTone(1, 4, false);
                    		}
                    	}

                    	// Clamped so a skip never runs past the end of the row phase.
                    	if(animTimer >= 32 + 32 * clearedRows)
                    		animTimer = 32 + 32 * clearedRows;
                	}else
                	{
                		// The tone stops during the last three ticks of each slot, 29 to 31.
                		if(animTimer % 32 >= 29)
                		stopTone(1);
                	}

                    setSoftKeys( -1, -1, false);

                }else if(autoPlay2 && msgIndex > 0 && animTimer >= 32 + 32 * clearedRows && animTimer < 32 + 32 * clearedRows + 23)
	            {

	            	if(key == 5 || key == 11)
	            	{
	            		playTone(1, 4, false);
	            		animTimer = 32 + 32 * clearedRows + 23;
	            	}
                }else
                {

                    setSoftKeys( 1, -1, false);

	                if(autoPlay2)
	                {
	                	setSoftKeys( -1, -1, false);
	                }

	                if(key == 1 || key == 8)
	                {
	                    // The two menu options wrap around: 0, 1, 0, and so on.
	                    if(++selectedSlot >= 2)
	                        selectedSlot = 0;
	                } else
	                if((key == 2 || key == 14) && --selectedSlot < 0)
	                    selectedSlot = 1;
	                if(key == 18 || key == 5 || key == 11)
		            {
		            	playTone(1, 4, false);

		                clearedRows = 0;

		            	if(autoPlay2)
		            	{
		            		if(msgVisible || endRequested)
		            			setMode(38);
		            		else if(msgFlag)
		            			setMode(38);
		            		else
		            			setMode(37);

		            		msgVisible = false;
		            		endRequested = false;
		            	}
		            }
	                if(key == 18 || key == 5 || key == 11)
	                {
	                	playTone(1, 4, false);

	                	if(key == 5 || key == 11)
	                		blinkOn = true;
	                	if(!autoPlay2)
	                	{
		                    clearedRows = 0;

		                    resetGame();

	                	if(selectedSlot == 0)
	                	{
	                        blinkCounter = 0;
	                        blinkOn = true;
	                	}else
	                	if(selectedSlot == 1)
	                    {
	                        blinkOn = true;
	                        blinkCounter = 0;
	                    }
	                	}
	                }
	                // Acts once blinkCounter reaches 3, then sets it to -1 so the action does not
	                // run again. Slot 0 builds new boards and goes to mode 16. Slot 1 leaves for
	                // title 32 after a menuDelay of 2.
	                if(blinkCounter == 3)
	                {
	                    if(selectedSlot == 0)
	                    {
	                        confirmPending();
	                        players = Board.createBoards(selectedIndex, gameMode, null);
	                        this.setMode(16);
	                        selectScreen(0);
	                        this.changeScreen(0);
	                        clearCounters();
	                        stopTimer();
	                        needsRedraw = false;
	                        blinkOn = false;
	                    } else
	                    if(selectedSlot == 1)
	                    {
	                        stopTimer();
	                        clearCounters();
	                        menuDelay = 2;
	                        showTitleById(32, 0, false);
	                    }
	                    blinkCounter = -1;
	                }
            	}
                updateTransition(true);
        	}
        }

        if (state == 2)
        {

        	if(moveUsed == 32 && counterA == 1)
            {
            	return;
            }

    	    // In autoPlay2 the table is redrawn only until the row phase starts.
    	    if(needsRedraw && (autoPlay2 && animTimer <= 32 || !autoPlay2))
    	    {
	            fonts[2].setStyle(0);
	            // The header is drawn with a different graphics target, and the previous one is
	            // restored afterwards. "&= -2" clears only bit 0.
	            if((dirtyFlags & 1) != 0)
	            {
	                Graphics graphics1 = screenGraphics2;
	                setGraphics(screenGraphics);

	                setClipRect(0, 0, 128, screenHeight);

                    fonts[3].drawSprite(screenGraphics2, 0, 0, 0, 0);
	                fonts[17].drawSprite(screenGraphics2, 48, 0, 0, 0);
	                fonts[18].drawSprite(screenGraphics2, 2+9, 0+5, 23, 0);
	                fonts[17].drawSprite(screenGraphics2, 9, 98, 0, 0);
	                fonts[2].setStyle(0);

                    fonts[2].drawText(screenGraphics2, getString(189), 4, 4, 4);

	                setGraphics(graphics1);
	                dirtyFlags &= -2;
	            }

                screenGraphics2.drawImage(background, 0, 0, 0);

                fonts[2].drawText(screenGraphics2, getString(105), 20, 33, 20);
                fonts[2].drawText(screenGraphics2, getString(106), Metrics.SCORE_X, 33, 24);

	            if(autoPlay)
	            {
		            if(gameMode == 0 || gameMode == 1)
		            {

		            for (int k = 0; k < players.length; k++)
		            {

		            	// labels2 is indexed by the board's own index, not by its rank after
		            	// sorting.
		            	fonts[2].drawText(screenGraphics2, "" + (k + 1) + ".  " + labels2[players[k].index], 10, 48 + k * 15, 20);
		            	fonts[2].setStyle(1);
		                if(animTimer < 31)
		                {
		                	// The displayed score grows with the timer. For example, 60 lines at
		                	// animTimer 16 shows 60 * 16 / 32 = 30.
		                	fonts[2].drawText(screenGraphics2, "" + players[k].lineCount * animTimer / 32, Metrics.SCORE_X, 48 + k * 15, 24);
		                	animTimer++;
		                }else
		                	fonts[2].drawText(screenGraphics2, "" + players[k].lineCount, Metrics.SCORE_X, 48 + k * 15, 24);
		                fonts[2].setStyle(0);
		            }

		            }

		            if(gameMode == 2 || gameMode == 3)
		            {

			            for (int k = 0; k < 2; k++)
			            {
			            	// Team number is (focusedPlayer + k) % 2 + 1. Mode 2 replaces it with
			            	// the player's label.
			            	String label = getString(188) + " " + ((focusedPlayer + k) % 2 + 1);

			            	if(gameMode == 2)
			            		label = labels2[focusedPlayer + k];

			            	fonts[2].drawText(screenGraphics2, "" + (k + 1) + ". " + label, 10, 48 + k * 15, 20);
			            	fonts[2].setStyle(1);
			                if(animTimer < 31)
			                {
                            	// A team score is the sum of two partners seated two apart, such
                            	// as 1 and 3. This needs at least four boards.
                            	fonts[2].drawText(screenGraphics2, "" + ((players[focusedPlayer + k].lineCount + players[(focusedPlayer + k + 2) % 4].lineCount) * animTimer / 32), Metrics.SCORE_X, 48 + k * 15, 24);
                            	animTimer++;
			                }else
                            	fonts[2].drawText(screenGraphics2, "" + (players[focusedPlayer + k].lineCount + players[(focusedPlayer + k + 2) % 4].lineCount), Metrics.SCORE_X, 48 + k * 15, 24);
			                fonts[2].setStyle(0);

			            }

		            }

	            }else
	            {
		            if(gameMode == 0 || gameMode == 1)
		            {

		            for (int k = 0; k < players.length; k++)
		            {
		            	int buffer[];

		            	buffer = normalNameIds;

		            	if(gameMode == 0)
		            		buffer = normalNameIds;
		            	if(gameMode == 1)
		            		buffer = altNameIds;
		            	// The selected player's row shows colorName instead of a looked-up name.
		            	if(selectedIndex == players[k].index)
		            		fonts[2].drawText(screenGraphics2, "" + (k + 1) + ". " + colorName, 10, 48 + k * 15, 20);
		            	else
		            		fonts[2].drawText(screenGraphics2, "" + (k + 1) + ". " + getString(buffer[players[k].index - (gameMode == 1 ? 4 : 0)]), 10, 48 + k * 15, 20);
		            	fonts[2].setStyle(1);
		                if(animTimer < 31)
		                {
		                	fonts[2].drawText(screenGraphics2, "" + players[k].lineCount * animTimer / 32, Metrics.SCORE_X, 48 + k * 15, 24);
		                	animTimer++;
		                }else
		                	fonts[2].drawText(screenGraphics2, "" + players[k].lineCount, Metrics.SCORE_X, 48 + k * 15, 24);
		                fonts[2].setStyle(0);
		            }

		            }

		            if(gameMode == 2 || gameMode == 3)
		            {

			            for (int k = 0; k < 2; k++)
			            {

			            if(focusedPlayer == k)
			            {
			            	String label = "";
			            	// The focused team's row reads colorName in mode 2 only when hasWinner
			            	// is set. The other team's row uses the opposite test, so colorName
			            	// goes on the other row when there is no winner.
			            	if(hasWinner)
			            	{
			            		if(gameMode == 2)
					            	label = colorName;
			            		else
			            		{
			            			// An even board index is team 1 and an odd one is team 2.
			            			int num = players[focusedPlayer].index % 2 == 0 ? 1 : 2;
					            	label = getString(188) + " " + num;
			            		}
			            	}else
			            	{
			            		if(gameMode == 2)
			            			label = getString(235);
			            		else
			            		{
			            			int num = players[focusedPlayer].index % 2 == 0 ? 1 : 2;
					            	label = getString(188) + " " + num;
			            		}
			            	}
			            	fonts[2].drawText(screenGraphics2, "1. " + label, 10, 48, 20);
			            	fonts[2].setStyle(1);
			                if(animTimer < 31)
			                {
                            	fonts[2].drawText(screenGraphics2, "" + ((players[k].lineCount + players[(k + 2) % 4].lineCount) * animTimer / 32), Metrics.SCORE_X, 48, 24);
                            	animTimer++;
			                }else
                            	fonts[2].drawText(screenGraphics2, "" + (players[k].lineCount + players[(k + 2) % 4].lineCount), Metrics.SCORE_X, 48, 24);
			                fonts[2].setStyle(0);
			            }else
			            {
			            	String label = "";
			            	if(!hasWinner)
			            	{
			            		if(gameMode == 2)
					            	label = colorName;
			            		else
			            		{
			            			int num = players[focusedPlayer + 1].index % 2 == 0 ? 1 : 2;
					            	label = getString(188) + " " + num;
			            		}
			            	}else
			            	{
			            		if(gameMode == 2)
			            			label = getString(235);
			            		else
			            		{
			            			int num = players[focusedPlayer + 1].index % 2 == 0 ? 1 : 2;
					            	label = getString(188) + " " + num;
			            		}
			            	}
			            	fonts[2].drawText(screenGraphics2, "2. " + label, 10, 48 + 15, 20);
			            	fonts[2].setStyle(1);
			                if(animTimer < 31)
			                {
                            	fonts[2].drawText(screenGraphics2, "" + ((players[k].lineCount + players[(k + 2) % 4].lineCount) * animTimer / 32), Metrics.SCORE_X, 48 + 15, 24);
                            	animTimer++;
			                }else
                            	fonts[2].drawText(screenGraphics2, "" + (players[k].lineCount + players[(k + 2) % 4].lineCount), Metrics.SCORE_X, 48 + 15, 24);
			                fonts[2].setStyle(0);
			            }
			            }

		            }

	            }
    	    }

    	    if(animTimer >= 32)
	            if(animTimer >= 32 && animTimer < 32 + 32 * clearedRows)
	            {
	            	needsRedraw = true;
	            	// Index of the row being animated. For example, animTimer 70 gives (70 - 32) /
	            	// 32 = 1.
	            	int i = (animTimer - 32) / 32;
	            	// forceRedraw repaints the whole background. Otherwise only the soft-key bar
	            	// strip is restored, using the clip.
	            	if(forceRedraw)
	            	{
	            		screenGraphics2.drawImage(background, 0, 0, 0);
	            	}else
	            	{
		            	screenGraphics2.setClip(0, screenHeight - Metrics.SOFTKEY_BAR_HEIGHT, screenWidth, Metrics.SOFTKEY_BAR_HEIGHT);
		            	screenGraphics2.drawImage(background, 0, 0, 0);
	            	}
	            	drawRowAnimation(i);
	            }else
	            if(autoPlay2 && msgIndex > 0 && animTimer >= 32 + 32 * clearedRows && animTimer < 32 + 32 * clearedRows + 23)
	            {
	            	needsRedraw = true;

	            	if(forceRedraw)
	            	{
	            		screenGraphics2.drawImage(background, 0, 0, 0);
	            	}else
	            	{
		            	screenGraphics2.setClip(0, screenHeight - Metrics.SOFTKEY_BAR_HEIGHT, screenWidth, Metrics.SOFTKEY_BAR_HEIGHT);
		            	screenGraphics2.drawImage(background, 0, 0, 0);
	            	}
	            	int j = msgIndex;

		            setClipRect(0, 0, 128, screenHeight);

                    fonts[18].drawSprite(screenGraphics2, 2+9, 1+5, 22, 0);
                    fonts[18].drawSprite(screenGraphics2, 4+9, -3+5, 15, 0);
                    fonts[17].drawSprite(screenGraphics2, 9, 98, 0, 0);
                    fonts[2].drawText(screenGraphics2, getString(164), 53, 26, 3);
                    currentText = fonts[2].wrapText(getString(222), 108);
                    fonts[2].drawTextAligned(screenGraphics2, currentText, 64, 60, 3);

                    fonts[36].drawFrame(screenGraphics2, j, 57, 95, 0);
	            }else
	            if(!autoPlay2)
	            {
	            	if(needsRedraw)
	            	{
                        // The highlight moves 13 pixels per slot, matching the option rows at 115
                        // and 128.
                        fonts[18].drawSprite(screenGraphics2, 2+12, 19+16, 108 + selectedSlot * 13, 0);
                        fonts[2].drawText(screenGraphics2, getString(54), Metrics.OPTION1_X, 115, 3);
                        fonts[2].drawText(screenGraphics2, getString(31), Metrics.OPTION2_X, 128, 3);
	            	}
	            }else
	            {
	            	// In autoPlay2, once every phase has passed, the screen goes to mode 38 if a
	            	// result message is pending, or to mode 37 if not. The flags are cleared so
	            	// the next round starts fresh.
	            	if(msgVisible)
            			setMode(38);
	            	else if(msgFlag)
            			setMode(38);
            		else
            			setMode(37);

            		msgVisible = false;
            		endRequested = false;
            		msgFlag = false;
	            }

            // The blinking label is drawn only when neither focus value is 1. It is clipped to the
            // bottom 30 pixels.
            if(focusA != 1 && focusB != 1)
            {
	            setClipRect(0, screenHeight - 20 - 10, screenWidth, 20 + 10);

                if (isBlinkOn())
                {
                    drawMessage(2, 0, finalLabel, screenWidth >> 1, Metrics.SOFTKEY_BAR_HEIGHT, 3);
                }

            }
        }

	    if(state == 3)
	    {
	        clearNewFlags();
	    }
	}
}
