import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements GameConstants,HudConstants,Runnable,Layout,Metrics
{
    private static boolean stateFlag;
    public  static int frameCounter2;
    private static int animTimer;
    private static int blinkCounter;
    private static int promptTimer;
    private static boolean canContinue;
    public static boolean autoPlay=false;
    private static String[] menuStrings;
    private static int[] menuIds;
    private static int[] itemData;
    private static int selectedIndex2;
    private static int scrollOffset;
    private static int itemCount;
    private static int itemCount_1;

//  menu
    private static String[] labels;
    private static int[] keyCodesVolume;
    private static int[] keyCodesRight;
    private static int[] choiceIds;
    private static int[] choiceIdsExtra;
    private static int dialogMode;
    private static int moveUsed;
    private static String lastMessage;
    private static int counterA;
    private static boolean isActive;
    private static int aiLevel;
    private static int aiDepth;
    private static boolean resumeAvailable;
    private static int dirtyFlags;
    private static boolean firstMove;
    static boolean optionFlag;
    private static Image background;
    protected static Graphics screenGraphics;
    private static int flashTarget;
    private static Image[] iconImages;
    public static Renderer[] fonts;
    private static String currentText;
    private static boolean needsRedraw;
    private static boolean hasIcon;
    public static Players[] players;
    public  static int currentPlayer;
    public static int boardColor;
    public static int gameMode;
    public static int backgroundIndex;
    private static int timerSetting;
    private static boolean isTransitioning;
    private static String[] labels2;
    public static int[] checked;
    public static int creditLines;
    private static int[][] valueTable;
    public static Graphics  screenGraphics2 = null;  // замена screenGraphics
    private static int screenWidth=128;
    private static Game instance;

private static void drawList(int y) {
        // The blink frame cycles over 15 ticks: remainders 0 to 5 give frame 0, 6 to 10 give frame
        // 1, and 11 to 14 give frame 2. For example, frameCounter2 = 37 gives 37 % 15 = 7, which
        // is frame 1.
        fonts[17].drawSprite(screenGraphics2, 3, (frameCounter2 % 15 > 5) ? ((frameCounter2 % 15 > 10) ? 2 : 1) : 0, 73, 47, 0);
        fonts[17].drawSprite(screenGraphics2, 2, (frameCounter2 % 15 > 5) ? ((frameCounter2 % 15 > 10) ? 2 : 1) : 0, 73, 136, 0);
        fonts[2].setStyle(0);
        // The subtraction binds before the shift, so this is (rows - 1) * 8. With 4 visible rows
        // the first row starts 24 px above y, which centres the list on y.
        int y1 = y - (min(itemCount, itemCount_1) - 1 << 3);
        for (int i = 0; i < min(itemCount, itemCount_1); i++)
        {
            // The scroll position wraps modulo itemCount. The loop runs only when itemCount is
            // positive, so the modulo never divides by zero. A negative scrollOffset can still
            // give a negative yy, which the next test skips.
            int yy = (scrollOffset+ i) % itemCount;
            if (yy >= 0) {
            String label;
            if (menuIds != null) {
                // The low 28 bits of an itemData entry hold the string id. Bit 30 selects frame 3
                // and the icon, and the sign bit is tested separately in drawScreen.
                label = getString(itemData[yy] & 0x0FFFFFFF);

            } else {
                label = getString(0) + " " + (yy + 1);
            }
             
            // The selection is matched against the unwrapped index i + scrollOffset, not against
            // yy.
            if ((i +scrollOffset) == selectedIndex2) {
                 if ((itemData[yy] & 0x40000000) == 0x40000000 || (itemData[yy] & 0x0FFFFFFF) == 233) fonts[2].setFrame(3);
                 else fonts[2].setFrame(0);
                 // While animTimer is between 0 and 6 it overrides the frame set above. (animTimer
                 // / 2) % 2 gives 0,0,1,1,0,0,1, which makes the row blink.
                 if(animTimer>=0 && animTimer<=6) fonts[2].setFrame((animTimer/2)%2);
                
                 
                if (label.compareTo(getString(98)) == 0) {
                    fonts[19].drawSprite(screenGraphics2, 2, 25, y1 - 1, 0);
                } else {
                         fonts[30].setFrame((yy - 1) % 4);
                   fonts[30].drawSprite(screenGraphics2, (yy - 1)%4+5, 35, y1, 0);
                }
                // The label tests that use == compare references. They match only while getString
                // returns the same String object for an id.
                if (label == getString(98)) {fonts[19].drawSprite(screenGraphics2, 3,5, y1 + 2, 0);}
                else fonts[19].drawSprite(screenGraphics2, 3, 15, y1 + 2, 0);
                if (label == getString(98)) {
                    fonts[2].drawString(screenGraphics2, label,30, y1 + 1 + 4, 4 );
                    fonts[2].drawString(screenGraphics2, ""  + getVolumePercent() + "%", 92, y1 + 1 + 4, 4);
                } else {
                    drawText(2,label, 50, y1 + 4, 60, 10, true, 4);
                }
            } else {
                fonts[2].setFrame(0);
              if ((itemData[yy] & 0x40000000) == 0x40000000 || (itemData[yy] & 0x0FFFFFFF) == 233) fonts[2].setFrame(3);
                if (label.compareTo(getString(98)) == 0) {
                    fonts[19].drawSprite(screenGraphics2, 1, 30, y1 - 1, 0);
                } else {
                         fonts[30].setFrame((yy - 1) % 4);
                   fonts[30].drawSprite(screenGraphics2, (yy - 1)%4, 40, y1, 0);
                }
                if (label == getString(98)) {
                    fonts[2].drawString(screenGraphics2, label,35, y1 + 1 + 4, 4 );
                    fonts[2].drawString(screenGraphics2, ""  + getVolumePercent() + "%", 97, y1 + 1 + 4, 4
                    );
                } else {
                    drawText(2,label, 55, y1 + 4, 60, 10, true, 4);
                }
            }
            // Only rows with bit 30 set draw iconImages[1]. The result is kept in hasIcon.
            if((itemData[yy] & 0x40000000) == 0x40000000){
            hasIcon=MenuScreen.drawIcon(screenGraphics2, iconImages[1], 1, y1+4, 20);
            }
            // строка громкости занимает больше места
            if (label == getString(98)) y1 += 5;
            }
            
            // Rows are 17 px apart, and the row named by getString(98) takes 5 px more.
            y1 += 17;
         }

    }

    private static void drawScreen(int screen_1) {
            for (int i = 0; i < (itemData.length - 1); i++) {
                // The value labels are rebuilt on every call, so changes to gameMode, boardColor,
                // timerSetting and the other settings show up without extra bookkeeping.
                if (itemData[i] == 54) {
                    labels[i] = getString(keyCodesRight[gameMode]);
                }
                if (itemData[i] == 101) {
                     // In gameMode 1 the index is boardColor - 4, so boardColor must be at least 4
                     // there. Mode 2 pairs a colour with the one two steps on: boardColor 1 gives
                     // 1 and 3, and 3 gives 3 and 1.
                     if(gameMode==1) labels[i]= getString(choiceIdsExtra[boardColor-4]);
                     else if(gameMode==2){ labels[i] = getString(choiceIds[boardColor])+" "+getString(choiceIds[(boardColor+2)%4]);}
                     else labels[i] = getString(choiceIds[boardColor]);                   
                }
                 if (itemData[i] == 47) {
                        labels[i] = getString(keyCodesVolume[backgroundIndex]);
                    
                }
                
                if (itemData[i] == 102) {
                    // A timerSetting of exactly 70 shows the text getString(68) instead of a
                    // number.
                    if(timerSetting==70) labels[i] = getString(68);
                    else labels[i] = "" + timerSetting+" "+getString(217); 
                }
                if (itemData[i] == 100|| itemData[i] == 4) {
                    labels[i] = "";
                }
                if(itemData[i] == 72){
                     labels[i] = formatNumber(creditLines, flashTarget);
                    
                }
                
                if (itemData[i] == 61||itemData[i] == 64||itemData[i] == 63||itemData[i] == 62) {
                    // A checked row shows getString(215). Mode 2 takes its text from labels2 by i
                    // % 2, and other modes index labels2 by i directly.
                    if(checked[i]==1) labels[i] = getString(215);
                    else{ if(gameMode==2) labels[i]=labels2[i%2];
                          else labels[i]=labels2[i];
                     }
                }
                if(itemData[i]== 65) labels[i]=labels2[4];
                if(itemData[i]== 66) labels[i]=labels2[5];
                
                 // Integer.MIN_VALUE has only the sign bit set and no id bits. Such rows show "_".
                 if(itemData[i]==Integer.MIN_VALUE) labels[i]= "_";
            }
            
            // The first row sits at 124 - (rows - 1) * 10, and rows follow 20 px apart. For
            // example, 5 visible rows start at 84.
            int menuStartY = 170 - (min(itemCount,itemCount_1) - 1) * 10 - 46;
            // фон меню рисуется в буфер только при установленном флаге
            if((dirtyFlags & 1) != 0){
                // The current target is saved here and handed back to setGraphics at the end. The
                // drawing in between goes to screenGraphics, the buffer that holds the static menu
                // background.
                Graphics tmp=screenGraphics2;
                setGraphics(screenGraphics);
                fonts[3].drawSprite(screenGraphics2, 0, 0, 0, 0);
                fonts[17].drawSprite(screenGraphics2, 48, 0, 0, 0);
                fonts[18].drawSprite(screenGraphics2, 11, 7, 25, 0);
                fonts[17].drawSprite(screenGraphics2, 9, 98, 0, 0);

                fonts[2].setFrame(0);
                String title = getString(99);
                // The title text depends on canContinue: getString(97) when it is set,
                // getString(99) otherwise.
                if (canContinue) {
                    title = getString(97);
                }
                fonts[2].drawString(screenGraphics2, title, 4, 4, 4);
                for (int i = 0; i < min(itemCount, itemCount_1); i++)
                {
                    int yy = (scrollOffset+i) % itemCount;
                    String label;
                    if (menuIds != null) {
                        label = getString(itemData[yy] & 0x0FFFFFFF);
                    } else {
                        label = getString(0) + " " + (yy + 1);
                    }
                    if (yy >= 0) {
                    fonts[2].setFrame(1);
                           int imgRow;
                           if (label == getString(100) || label== getString(4)) imgRow = 3;
                           else imgRow = 2;
                           fonts[30].setFrame(imgRow);
                        // In gameMode 1, the rows at wrapped positions 2 and 3 are left out of the
                        // cached background.
                        if (!(gameMode == 1 && (yy==2|| yy==3)))
                        {
                                fonts[30].drawSprite(screenGraphics2,imgRow+9, 8, menuStartY-54+2, 0);
                            if (label == getString(100) ||label == getString(4)) {
                                fonts[2].drawString(screenGraphics2, label, screenWidth >> 1, menuStartY-46 - (-4) , 3);
                            } else {
                                if (gameMode != 3) {
                                    fonts[2].drawString(screenGraphics2, label, 11, menuStartY-46- (-4), 6);
                                } else {
                                    fonts[2].drawString(screenGraphics2, label, 11, menuStartY-46 - (-4), 6);
                                }
                            }
                         }
                    }
                   menuStartY=menuStartY+20;
                }
               setGraphics(tmp);
               dirtyFlags &= ~1; // снимаем флаг перерисовки фона после отрисовки
            }
            
            // The cached background is drawn on every call. Only the selected row, the values and
            // the arrows are drawn over it, so the names of unselected rows come from the cache.
            screenGraphics2.drawImage(background, 0, 0, 0);
            menuStartY = 170 - (min(itemCount, itemCount_1) - 1) * 10 - 46;
            // Scroll arrows appear only when there are more items than visible rows.
            if (itemCount > itemCount_1) {
                fonts[17].drawSprite(screenGraphics2, 3, (frameCounter2 % 15 > 5) ? ((frameCounter2 % 15 > 10) ? 2 : 1) : 0, 90, 43, 0);
                fonts[17].drawSprite(screenGraphics2, 2, (frameCounter2 % 15 > 5) ? ((frameCounter2 % 15 > 10) ? 2 : 1) : 0, 90, 120, 0);
            }
                for (int i = 0; i < min(itemCount, itemCount_1); i++){
                  // Leaving this block with break row still reaches the menuStartY step below, so
                  // the row spacing stays the same.
                  row: {
                    int yy = (scrollOffset+i) % itemCount;
                    String label;
                if (yy >= 0) {
                        if (menuIds != null) {
                            label = getString(itemData[yy] & 0x0FFFFFFF);
                        } else {
                            label = getString(0) + " " + (yy + 1);
                        }
                     // Rows with the sign bit set use frame 2 and never get their value text
                     // drawn.
                     if ((itemData[yy] & 0x80000000) == 0x80000000) {
                                 fonts[2].setFrame(2);
                        } else if ((i +scrollOffset) == selectedIndex2) {
                                 fonts[2].setFrame(0);
                          fonts[2].setFrame(0);
                          int fr;
                          if (label == getString(100) || label== getString(4)){ 
                              fr= 0;
                          }
                           else if(label==( getString(47))&&autoPlay){
                              // setSoftKeys is called during drawing, so the soft keys change on
                              // every frame in which this row is shown selected in this state.
                              if(gameMode!=0&&gameMode!=3||creditLines>=4){fr=4;setSoftKeys(-1, 2, false);}
                               else fr=0;}
                           else if(label==getString(72)){
                                 if (gameMode==1||gameMode==2) fr=4;
                                   else fr=0;
                        }
                           else fr=0;
                        fonts[30].setFrame(fr);
                        fonts[30].drawSprite(screenGraphics2, fr+9, 8, menuStartY-54+2, 0);
                        if (label == getString(100)||label==getString(4)) { }
                          else if(label==getString(47)){
                               // The arrows for the getString(47) row appear whenever autoPlay is
                               // off. With autoPlay on, they appear only in modes 0 and 3 with
                               // fewer than 4 creditLines.
                               if(((gameMode==0||gameMode==3)&&creditLines<4&&autoPlay)||(gameMode==0||gameMode==2||gameMode==3||gameMode==1)&&!autoPlay){
                                   fonts[17].drawSprite(screenGraphics2, 0, (frameCounter2 % 15 > 5) ? ((frameCounter2 % 15 > 10) ? 2 : 1) : 0, 114, menuStartY-46-54+51, 0);
                           fonts[17].drawSprite(screenGraphics2, 1, (frameCounter2 % 15 > 5) ? ((frameCounter2 % 15 > 10) ? 2 : 1) : 0, 73, menuStartY-46-54+51, 0);
                               }

                              }
                        else if(label==getString(72)){
                                  if(gameMode==1||gameMode==2) setSoftKeys(-1, 2, false);
                                  else{  fonts[17].drawSprite(screenGraphics2, 0, (frameCounter2 % 15 > 5) ? ((frameCounter2 % 15 > 10) ? 2 : 1) : 0, 114, menuStartY-46-54+51, 0);
                           fonts[17].drawSprite(screenGraphics2, 1, (frameCounter2 % 15 > 5) ? ((frameCounter2 % 15 > 10) ? 2 : 1) : 0, 73, menuStartY-46-54+51, 0);}
                                }
                        else {
                            // для этих пунктов стрелки выбора не рисуются
                            if(label== getString(65)|| label == getString(66)||
                             (gameMode==2&&label!=getString(101)&&label!=getString(54)&&label!=getString(102))||
                             (gameMode==3&&creditLines==2&&checked[yy]==0&&(label==getString(61)||label== getString(62)||label== getString(63)||label== getString(64)))||
                             (gameMode==0&&creditLines==2&&checked[yy]==0&&(label==getString(61)||label== getString(62)||label== getString(63)||label== getString(64)))
                                ){}
                              else if( gameMode==3&&(label==getString(61)||label== getString(63)||label== getString(64)||label== getString(62)))
                              {
                                  fonts[17].drawSprite(screenGraphics2, 0, (frameCounter2 % 15 > 5) ? ((frameCounter2 % 15 > 10) ? 2 : 1) : 0, 114, menuStartY-46-54+51, 0);
                                  fonts[17].drawSprite(screenGraphics2, 1, (frameCounter2 % 15 > 5) ? ((frameCounter2 % 15 > 10) ? 2 : 1) : 0, 88, menuStartY-46-54+51, 0);
                              }
                             else{fonts[17].drawSprite(screenGraphics2, 0, (frameCounter2 % 15 > 5) ? ((frameCounter2 % 15 > 10) ? 2 : 1) : 0, 114, menuStartY-46-54+51, 0);
                           fonts[17].drawSprite(screenGraphics2, 1, (frameCounter2 % 15 > 5) ? ((frameCounter2 % 15 > 10) ? 2 : 1) : 0, 73, menuStartY-46-54+51, 0);
                            }
                             if(label==getString(102)){
                        // The timer bar starts further left when autoPlay is on.
                        if(autoPlay) drawTimerBar(96);
                        else drawTimerBar(116);
                    }
                        }
                         } else {
                             // An unselected row is redrawn here only when it gets frame 4. Its
                             // name otherwise stays as drawn in the cached background.
                             fonts[2].setFrame(3);
                             int fr = 2;
                             if (label == getString(47) && autoPlay) {
                                 if (gameMode != 0 && gameMode != 3 || creditLines >= 4) fr = 4;
                             } else if (label == getString(72) && (gameMode == 1 || gameMode == 2)) {
                                 fr = 4;
                             }
                             // недоступный пункт рисуется отдельной иконкой
                             if (fr == 4) {
                                 fonts[30].setFrame(4);
                                 fonts[30].drawSprite(screenGraphics2, 13, 8, menuStartY-54+2, 0);
                                 fonts[2].setFrame(1);
                                 fonts[2].drawString(screenGraphics2, label, 11, menuStartY-46-(-4), 6);
                             }
                         }
                    
                          // In gameMode 3 these rows are labelled with a side number: 1 for ids 61
                          // and 63, 2 for ids 62 and 64.
                          if (gameMode==3){
                        if (label == (getString(61)) || label == (getString(63))){
                            fonts[2].drawString(screenGraphics2, getString(210)+" 1", 52,menuStartY-1-41, 6);
                                  }
                            if (label == (getString(64)) ||label==(getString(62))){
                            fonts[2].drawString(screenGraphics2, getString(210)+" 2", 52,menuStartY-1-41, 6);
                       }
                           }
                        if((i + scrollOffset)==selectedIndex2){
                      if(label==getString(100)||label==getString(4)){
                            fonts[2].drawString(screenGraphics2, label,screenWidth>>1,menuStartY-46-(-4), 3);
                            // Centred rows show only their name, so the value text is skipped.
                            break row;
                        }
                        }
                        if ((itemData[yy] & 0x80000000) != 0x80000000) {
                            if ((i + scrollOffset) == selectedIndex2) {
                                if(gameMode==3&&(label== (getString(61))||label== (getString(63))||label== (getString(64))||label==(getString(62)))){
                                    fonts[2].drawString(screenGraphics2, label, 11,menuStartY-46-(-4), 6);
                                }
                                else fonts[2].drawString(screenGraphics2, label, 11,menuStartY-46-(-4), 6);
                            }if (gameMode==3){
                                if (label == (getString(61)) || label == (getString(63))||
                                        label == (getString(64)) ||label==(getString(62))){
                                drawText(2,labels[i], 102, menuStartY-46-1, 26, 10, true, 1);
                                  }
                            else  drawText(2,labels[i], 95, menuStartY-46-1, 37, 10, true, 1);
                             } else {
                                     drawText(2,labels[i], 95, menuStartY-46-1, 37, 10, true, 1);
                            }
                            
                        }
                }
                  }
                        menuStartY += 20;
                    }
    }

    private static void showHelpTitle(int charX) {
        dialogMode = 0;
        dirtyFlags |= 2;
        // moveUsed records the id of the text being shown. showMessage stores -1 because its text
        // has no id.
        moveUsed = 234;
        lastMessage = getString(234);
        // The text is wrapped 20 px narrower than the screen before it is handed to the renderer.
        currentText = fonts[2].wrapText(lastMessage, Layout.SCREEN_WIDTH - 20);
        fonts[2].setText(currentText);
        // The tick of this call is recorded in aiLevel.
        aiLevel = Renderer.nextTick();
        needsRedraw = true;
    }
private static void showMessage(String label) {    
        dialogMode = 0;
        dirtyFlags |= 2;
        moveUsed = -1;
        lastMessage = label;
        currentText = fonts[2].wrapText(lastMessage, Layout.SCREEN_WIDTH - 20);
        fonts[2].setText(currentText);
        aiLevel = Renderer.nextTick();
        needsRedraw = true;

    }
private static void showTitleById(int id, int charX, boolean showTitleArg) {
        // Dialog mode 1 starts from a clean state: the blink and prompt timers are set to -1 and
        // both counters to 0.
        dialogMode = 1;
        blinkCounter = -1;
        promptTimer=-1;
        isActive = showTitleArg;
        moveUsed = id;
        lastMessage = getString(id);
        counterA = 0;
        aiDepth = 0;
        currentText = fonts[2].wrapText(lastMessage, Layout.SCREEN_WIDTH - 20);
        fonts[2].setText(currentText);
        aiLevel = Renderer.nextTick();
        needsRedraw = true;
        dirtyFlags |= 2;
    }

    private static void selectScreen(int screen_1) {
        // Under autoPlay, choosing a screen clears resumeAvailable.
        if(autoPlay==true){resumeAvailable=false;}
        currentPlayer=screen_1;
        isTransitioning = true;
        // currentPlayer must index into players. Both branches reset the player first, and only
        // the special-cell branch sets firstMove and goes to screen 1.
        if(players[currentPlayer].isSpecialCell(gameMode))
        {        
            players[currentPlayer].reset();
            firstMove = true;
            changeScreen(1);
        }
        else {
            players[currentPlayer].reset();
            changeScreen(3);
        }
         // Groups are rebuilt after reset and after the screen change on both paths.
         players[currentPlayer].grid.buildGroups();

    }
}
