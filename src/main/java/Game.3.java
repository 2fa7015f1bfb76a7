import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements GameConstants, HudConstants, Runnable, Layout, Metrics {

    //<editor-fold defaultstate="collapsed" desc="Variables">
    public static Graphics screenGraphics2 = null;
    private static int screenWidth2 = 128;
    private static int screenHeight2 = 160;
    private static boolean exiting;
    private static boolean alternateRoute;
    private static int dirtyFlags;
    private static int transOffsetX;
    private static int transOffsetY;
    public static Board[] players;
    public static int activePlayer;
    public static int[] scoreTable;
    public static int boardColor;
    private static boolean audioFlag;
    private static boolean paused2;
    public static int currentLevel;
    private static boolean firstMove;
    private static long lastTime;
    static int frameDelta;
    private static int boardX, cellSize;
    private static int loadStepCount;
    public static int gameMode;
    private static String titleText;
    public static Renderer[] fonts;
    private static int focusA, focusB;
    private static AnimationPlayer[] menus;
    private static AnimationPlayer[] menuArrayCopy;
    private static String currentScreen;
    private static int[] itemData;
    private static int[] itemCodes;
    private static int itemCount;
    private static int[] pageStarts;
    public static int difficulty;
    public static boolean autoPlay2;
    private static int[] keyCodesVolume;
    private static short[] shortTable;
    private static int[] keyCodesAlt2;
    private static int[] scores;
    private static int[] columnCounts;
    private static int[][] levelGrid;
    private static int[][] tableData;
    private static String messageText;
    private static String[] labelsC;
    private static String[] defaultLabels;
    private static String[] buttonIcons;
    private static String finalLabel;
    private static int selectedIndex2;
    private static int scrollOffset2;
    private static int visibleRows;
    private static int animTimer;
    private static int mode2; // 1 - fade in, -1 - fade out, 0 - no animation
    private static int screenState;
    private static int menuDelay;
    private static boolean flagR;
    private static Image[] iconImages;
    private static int nextState;
    private static boolean soundOn;
    private static String currentPath;
    private static Game instance;
    private static boolean needsRedraw;
    static boolean firstShow;
    private static boolean softKeysEnabled;

    //</editor-fold>
    protected final void initialize() {
        //Stops the playback of all sounds.
        SoundPlayer.requestStopAll();

        // AnimationPlayer.validate runs only on the first initialize; later calls only stop the
        // sounds.
        if (!firstShow) {
            firstShow = true;
            AnimationPlayer.validate();
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Loading">
    /**
     * Performs one step of the staged loading of the current phase.
     */
    private static void loadNextStep() {
        // Any exception in a step is only printed, and the counter below still advances, so a
        // failing step is skipped rather than retried.
        try {
            switch (boardX) {
                case 0:
                    switch (cellSize) {
                        case 0:
                            loadDataBlocks("/9");
                            // createSprite reads currentPath, so each loadDataBlocks call must
                            // come before the sprites built after it.
                            fonts[3] = createSprite(0, 1, true, true);
                            releaseResources();
                            break;
                        case 1:
                            loadDataBlocks("/3");
                            fonts[2] = Game.createSprite(1, 1, false, false);
                            break;
                        case 2:
                            fonts[2] = Game.createSprite(1, 7, false, false);
                            if (fonts[2] != null) {
                                fonts[2].setPalette(0);
                            }
                            if (fonts[2] != null) {
                                fonts[2].setPalette(0);
                            }
                            break;
                        case 3:
                            short[] shapeData = (short[]) readObject(0);
                            // This relies on fonts[2] having been created in step 2.
                            fonts[2].loadShapes(shapeData);
                            fonts[2].loadShapes(shapeData);
                            fonts[2].setFrame(0);
                            break;
                        case 4:
                            releaseResources();
                            break;
                        // A missing image is ignored and leaves its slot null.
                        case 7: // Create background images
                            
                            try {
                                iconImages[0] = Image.createImage("/splash.png");
                                iconImages[1] = Image.createImage("/new.png");
                            } catch (Exception e2) {
                            }
                            break;
                        case 8: // Loads string table

                            loadStringTable(titleText, 0);

                            // keyCodesVolume, keyCodesAlt2 and scores must be filled, and
                            // defaultLabels must have at least 6 slots. Only labelsC is allocated
                            // here.
                            labelsC = new String[4];
                            for (int i = 0; i < 4; i++) {
                                labelsC[i] = Game.getString(keyCodesVolume[i]);
                                defaultLabels[i] = Game.getString(keyCodesAlt2[i]);
                                buttonIcons[i] = Game.getString(222 + i);
                            }
                            defaultLabels[4] = Game.getString(scores[0]);
                            defaultLabels[5] = Game.getString(scores[1]);
                            finalLabel = Game.getString(40);

                            break;
                        case 9:
                            loadDataBlocks("/9");
                            fonts[19] = createSprite(3, 255, true, true);
                            break;
                        case 10:
                            fonts[22] = createSprite(1, 1, false, true);
                            menus[22] = new AnimationPlayer(fonts[22], 0, 0);

                            fonts[29] = createSprite(2, 1, false, true, true);
                            menus[29] = new AnimationPlayer(fonts[29], 0, 0);
                            releaseResources();
                            break;
                        case 11:
                            loadDataBlocks("/10");
                            fonts[27] = createSprite(11, 1, false, true);

                            fonts[6] = createSprite(2, 1, false, true);
                            fonts[36] = createSprite(15, 255, false, true);
                            fonts[17] = createSprite(10, 1, true, true);
                            menus[17] = new AnimationPlayer(fonts[17], 0, 0);
                            fonts[18] = createSprite(0, 1, false, true);
                            fonts[30] = createSprite(12, 1, false, true);
                            releaseResources();
                            break;
                        case 12:
                            // Sound failures are ignored; the 17 sounds load by index 0 to 16.
                            try {
                                loadSoundData("/0");
                                SoundPlayer.init(17);
                                for (int i = 0; i < 17; i++) {
                                    SoundPlayer.loadSound("/7", i);
                                }
                            } catch (Exception e) {
                            }
                            break;
                        case 14: // Shows the menu screen.
                            MenuScreen.show(GloftBLOK.instance, Game.instance, Game.screenWidth2, Game.screenHeight2);
                            break;
                    }
                    break;
                case 2:
                    switch (cellSize) {
                        case 1:
                            // This drops the splash-phase sprite, image and sound 0; phase 3 step
                            // 3 loads the same three back.
                            fonts[19] = null;
                            iconImages[1] = null;

                            SoundPlayer.clearSound(0);

                            Renderer.reserveSlot(1, 20);
                            Renderer.reserveSlot(3, 10);
                            Renderer.reserveSlot(5, 10);
                            Renderer.reserveSlot(4, 20);

                            try {
                                loadStringTable(titleText, 1);
                            } catch (Exception e3) {
                            }
                            break;
                        case 2:
                            // difficulty must be a valid index into levelGrid.
                            players = Board.createBoards(boardColor, gameMode, levelGrid[difficulty]);
                            Renderer.reserveSlot(1, 20);
                            break;
                        case 3:
                            loadDataBlocks("/10");
                            fonts[15] = createSprite(9, 1, false, false);
                            fonts[15].setPalette(1);

                            fonts[35] = createSprite(13, 1, false, true);
                            break;
                        case 4:
                            fonts[38] = createSprite(16, 1, false, true, true);
                            menus[38] = new AnimationPlayer(fonts[38], 0, 0);

                            fonts[39] = createSprite(14, 1, false, true, true);
                            menus[39] = new AnimationPlayer(fonts[39], 0, 0);
                            break;
                        case 5:
                            fonts[11] = createSprite(5, 1, false, true);
                            if (gameMode == 1) {
                                // fonts[12] and fonts[14] exist only when gameMode is 1, which is
                                // why phase 3 checks them for null.
                                fonts[12] = createSprite(6, 1, true, true);
                            }
                            fonts[23] = createSprite(18, 1, false, true);
                            break;
                        case 6:
                            for (int i = 0; i < 3; i++) {
                                // These share fonts[22], created in phase 0 step 10, so that phase
                                // must have run first.
                                menuArrayCopy[i] = new AnimationPlayer(fonts[22], 0, 0);
                            }
                            fonts[40] = createSprite(17, 255, false, true, true);
                            menus[40] = new AnimationPlayer(fonts[40], 0, 0);
                            break;
                        case 7:
                            // fonts[6] comes from phase 0 step 11.
                            menus[6] = new AnimationPlayer(fonts[6], 0, 0);
                            menus[6].setPosition(36, 30);
                            menus[6].setSequence(2, 1);
                            break;
                        case 8:
                            fonts[13] = createSprite(7, 1, false, false);
                            fonts[13].setPalette(1);
                            menus[13] = new AnimationPlayer(fonts[13], 0, 0);

                            fonts[24] = createSprite(19, 1, false, false);
                            fonts[24].setPalette(3);

                            if (gameMode == 1) {
                                fonts[14] = createSprite(8, 0xffff, true, true);
                                menus[14] = new AnimationPlayer(fonts[14], 0, 0);
                            }
                            break;
                        case 9:
                            fonts[5] = createSprite(1, 1, true, true);
                            fonts[5].setPalette(4);
                            fonts[5].addPoint(0, 10);
                            fonts[5].addPoint(0, 11);
                            fonts[5].addPoint(0, 1);
                            fonts[5].addPoint(0, 12);
                            fonts[5].addPoint(0, 2);
                            fonts[5].addPoint(0, 3);
                            fonts[5].addPoint(0, 14);
                            fonts[5].addPoint(0, 15);
                            fonts[5].addPoint(0, 16);
                            // Commit is called only after all the points have been added.
                            fonts[5].commit();
                            
                            Renderer.reserveSlot(2, 30);

                            fonts[8] = createSprite(4, 1, false, false);
                            fonts[8].setPalette(3);

                            releaseResources();
                            break;
                        case 10:
                            if (autoPlay2) {
                                if (audioFlag) {
                                    // In autoplay, dirty bits 4 and 8 are set only when audioFlag
                                    // is on, and the game goes straight to screen 10.
                                    dirtyFlags |= 4;
                                    dirtyFlags |= 8;
                                }
                                alternateRoute = false;
                                Game.changeScreen(10);
                            } else {
                                Game.changeScreen(0);
                            }

                            break;
                    }
                    break;
                case 3:
                    switch (cellSize) {
                        case 0:
                            activePlayer = 0;
                            firstMove = true;
                            scoreTable = null;
                            break;
                        case 1:
                            Renderer.freeSlot(1);
                            Renderer.freeSlot(2);
                            // Sprites still referenced are released before their slots are dropped
                            // to null below.
                            fonts[13].release();
                            fonts[15].release();
                            fonts[8].release();
                            Renderer.freeSlot(5);
                            Renderer.freeSlot(4);
                            fonts[24].release();
                            fonts[24] = null;
                            fonts[5] = null;
                            fonts[8] = null;
                            fonts[11] = null;
                            if (fonts[12] != null) {
                                fonts[12] = null;
                            }
                            fonts[13] = null;
                            fonts[23] = null;
                            if (fonts[14] != null) {
                                fonts[14] = null;
                            }
                            fonts[15] = null;
                            break;
                        case 2: // Destroy Board
                            players = null;
                            scoreTable = null;
                            // gc runs after the boards and score table are unreferenced, so their
                            // memory can be reclaimed before phase 3 reloads the menu data.
                            System.gc();
                            break;
                        case 3:
                            loadStringTable(titleText, 0);
                            loadDataBlocks("/9");
                            fonts[19] = createSprite(3, 255, true, true);
                            releaseResources();
                            try {
                                iconImages[1] = Image.createImage("/new.png");
                            } catch (Exception e4) {
                            }
                            SoundPlayer.loadSound("/7", 0);
                            break;
                    }
                    break;
            }
        } catch (Exception e) {
            new StringBuffer().append("Exception during loading at step ").append(cellSize);
            e.printStackTrace();
        }


        // boardX picks the phase and cellSize the step inside it; each call runs one step. Step
        // numbers with no case, such as 5, 6 and 13 in phase 0, still use up a call. Once cellSize
        // reaches loadStepCount, flagR stops further advancing.
        if (!flagR) {
            if (++cellSize >= loadStepCount) {
                flagR = true;
                soundOn = true;
            }
        }
    }

    // The flags passed here are ignored; the sprite is always created with fixed settings.
    private static Renderer createSprite(int index, int layered, boolean quick, boolean hasPolygons11, boolean pix) {
        // quick is always false here, so no layers are added and commit is skipped; pix is always
        // true, so the sprite is made visible.
        return createSprite(index, layered, 0, 0, false, true, true);
    }

    private static Renderer createSprite(int index, int layered, boolean quick, boolean hasPolygons11) {
        return createSprite(index, layered, 0, 0, quick, hasPolygons11, false);
    }

    private static Renderer createSprite(int index, int layered, int x, int y, boolean quick, boolean hasPolygons11, boolean pix) {
        Renderer r = new Renderer();
        r.load(decodeLzma(index), 0);
        if (pix) {
            r.setVisible(true);
        }
        // Pack "/10" overrides the caller's flags: indices 5 and 0 never get layers, and index 18
        // gets neither layers nor a commit but always palette 3.
        if (currentPath.equals("/10") && (index == 5 || index == 0)) {
            quick = false;
        }
        if (currentPath.equals("/10") && (index == 18)) {
            hasPolygons11 = false;
            quick = false;
            r.setPalette(3);
        }
        // layered is a bit mask of layer indices, bounded by r.count. For example, 5 (binary 101)
        // adds layers 0 and 2, 255 adds up to layers 0 to 7, and 0xffff adds up to 16 layers.
        // Layers are added only when quick is set.
        for (int i = 0; ((layered >> i) != 0x0) && (i < r.count); ++i) {
            if (((((layered >> i) & 0x1) != 0) && quick)) {
                r.addLayer(i, 0, -1, -1);
            }
        }
        // Commit only runs when both flags survive the overrides above.
        if (quick && hasPolygons11) {
            r.commit();
        }
        return r;
    }
    private static int bitCount, loaderState, readCount;
    private static byte[] recordBuffer;
    private static short recordCount, entryCount;
    private static InputStream dataStream;
    private static short[] entries;

    /**
     * Opens the given resource pack unless it is already the open one.
     */
    public static void loadDataBlocks(String screenName) {
        currentPath = screenName;

        loaderState = 1;
        String level1 = screenName;
        // The pack is reopened only when the name changes; asking for the open pack again keeps
        // its stream and tables. currentPath above is set either way, because createSprite reads
        // it.
        if (currentScreen == null || level1 == null || level1.compareTo(currentScreen) != 0) {
            releaseResources();
            currentScreen = level1;
            recordBuffer = null;
            readCount = 0;
            dataStream = openResource(currentScreen);
            // Pack header: a record count, an entry count, then that many shorts, then the segment
            // table. All must be read in this order before any record.
            recordCount = (short) readShort();
            entries = new short[entryCount = (short) readShort()];
            int i = 0;
            while (i < entryCount) {
                entries[i] = (short) readShort();
                ++i;
            }
            bitCount = 0;
            readSegmentTable();
        }
    }

    /**
     * Frees all resources allocated for the loading.
     */
    public static void releaseResources() {
        closeStream();
        // recordBuffer survives a release unless loaderState is 3; loadDataBlocks sets it to 1, so
        // the buffer is kept after an ordinary reopen.
        if (loaderState == 3) {
            recordBuffer = null;
        }
        System.gc();
    }
// End loading

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Screen stuff">
    private static void setSoftKeys(int left, int right, boolean enabled) {
        focusA = left;
        focusB = right;
        softKeysEnabled = enabled;
    }

    private static void paintSoftKeys() {
        // Soft keys are skipped until the loader has created fonts[2].
        if (fonts == null || fonts[2] == null) {
            return;
        }
        fonts[2].setFrame(0);
        fonts[2].setFrame(0);
        // -1 hides the key, -2 draws a down arrow, -8 to -13 draw icon frames from fonts[17], -15
        // shows string 5, and any other value is a string id.
        if (focusA != -1) {
            if (focusA == -2) {
                screenGraphics2.setColor(0xffffff);
                // The arrow is 10 pixels wide and fills the bottom rows. With a height of 160 it
                // spans y 151 to 159.
                fillTriangleCurrent(0, screenHeight2 - 10 + 1, 10, screenHeight2 - 10 + 1, 5, screenHeight2 - 1);
            } else if (focusA == -8) {
                fonts[17].drawFrame(screenGraphics2, 30, 0, screenHeight2 - 2 - 6, 0);
            } else if (focusA == -9) {
                fonts[17].drawFrame(screenGraphics2, 31, 0, screenHeight2 - 2 - 6, 0);
            } else if (focusA == -10) {
                fonts[17].drawFrame(screenGraphics2, 23, 12, screenHeight2 - 2 - 6, 0);
            } else if (focusA == -11) {
                fonts[17].drawFrame(screenGraphics2, 29, 0, screenHeight2 - 2 - 6, 0);
            } else if (focusA == -12) {
                fonts[17].drawFrame(screenGraphics2, 28, 0, screenHeight2 - 2 - 6, 0);
            } else if (focusA == -13) {
                fonts[17].drawFrame(screenGraphics2, 32, 0, screenHeight2 - 2 - 6, 0);
            } else if (focusA == -15) {
                if (fonts[17] != null) {
                    fonts[17].drawFrame(screenGraphics2, 49, 2, screenHeight2 - 2 - 12, 0);
                }
                fonts[2].drawText(screenGraphics2, Game.getString(5).toUpperCase(), 21, screenHeight2 - 2 + 2, 0x21);
            } else {
                if (fonts[17] != null) {
                    fonts[17].drawFrame(screenGraphics2, 49, 2, screenHeight2 - 2 - 12, 0);
                }
                if (fonts[2] != null) {
                    // The label is centred over frame 49, which is drawn from x 2, so its centre
                    // is 2 plus half the frame width.
                    fonts[2].drawText(screenGraphics2, Game.getString(focusA).toUpperCase(), 2 + (fonts[17].getWidth(49) >> 1), screenHeight2 - 2 + 2, 0x21);
                }
            }
        }

        if (focusB != -1) {
            if (focusB == -2) {
                // right arrow
                screenGraphics2.setColor(0xffffff);
                fillTriangleCurrent(119, screenHeight2 - 10 + 1, 127, screenHeight2 - 10 + 1, 124, screenHeight2 - 1);
            } else if (focusB == -8) {
                fonts[17].drawFrame(screenGraphics2, 30, screenWidth2 - 2 - 17, screenHeight2 - 2 - 6, 0);
            } else if (focusB == -9) {
                fonts[17].drawFrame(screenGraphics2, 31, screenWidth2 - 2 - 17, screenHeight2 - 2 - 6, 0);
            } else if (focusB == -10) {
                fonts[17].drawFrame(screenGraphics2, 23, screenWidth2 - 2 - 17, screenHeight2 - 2 - 6, 0);
            } else if (focusB == -11) {
                fonts[17].drawFrame(screenGraphics2, 29, screenWidth2 - 2 - 17, screenHeight2 - 2 - 6, 0);
            } else if (focusB == -12) {
                fonts[17].drawFrame(screenGraphics2, 28, screenWidth2 - 2 - 17, screenHeight2 - 2 - 6, 0);
            } else if (focusB == -13) {
                fonts[17].drawFrame(screenGraphics2, 32, 109, screenHeight2 - 2 - 6 - 2, 0);
            } else if (focusB == -15) {
                if (fonts[17] != null) {
                    // On the right, frame 49 ends at x 126 and the label is centred over it.
                    fonts[17].drawFrame(screenGraphics2, 49, 126 - fonts[17].getWidth(49), screenHeight2 - 2 - 12, 0);
                }
                fonts[2].drawText(screenGraphics2, Game.getString(5).toUpperCase(), 107, screenHeight2 - 2 + 2, 0x21);
            } else {
                if (fonts[17] != null) {
                    fonts[17].drawFrame(screenGraphics2, 49, 126 - fonts[17].getWidth(49), screenHeight2 - 2 - 12, 0);
                }
                if (fonts[2] != null) {
                    fonts[2].drawText(screenGraphics2, Game.getString(focusB).toUpperCase(), 125 - (fonts[17].getWidth(49) >> 1), screenHeight2 - 2 + 2, 0x21);
                }
            }
        }
    }

    private static void setItems(int selected, int[] items, int pio) {
        itemData = items;
        itemCount = items.length;

        for (int i = 0; i < itemCount; i++) {
            // itemCodes is a working copy that removeItem and replacePlaceholder edit; it must
            // hold at least items.length entries.
            itemCodes[i] = items[i];
        }
        scrollOffset2 = 0;
        visibleRows = pio;
        // selected indexes pageStarts, not the item list; a negative value starts at the first
        // item.
        selectedIndex2 = selected < 0 ? 0 : pageStarts[selected];

        if (selectedIndex2 > itemCount) {
            selectedIndex2 = 0;
        }
        // Scroll so the selected row is the last visible one. For example, with visibleRows 4 and
        // selectedIndex2 6, scrollOffset2 becomes 3 and rows 3 to 6 are shown.
        if (selectedIndex2 > visibleRows - 1) {
            scrollOffset2 = selectedIndex2 - (visibleRows - 1);
        }

    }

    private static void removeItem(int code, boolean param) {


        boolean removed = false;
        for (int i = 0; i < itemCount; i++) {
            if (itemCodes[i] == code) {
                // The high bit marks an entry that moveSelection skips. paintItems masks it off
                // with 0xfffffff before looking up the string.
                itemCodes[i] |= 0x80000000;
                removed = true;
            }
            if (removed) {
                // Once the match is found, every later code shifts one place left, so the list
                // stays packed.
                itemCodes[i] = itemCodes[i + 1];
            }
        }


        if (removed) {
            --itemCount;

            // After shrinking, selection and scroll are clamped the same way setItems does it.
            if (selectedIndex2 > itemCount) {
                selectedIndex2 = 0;
            }

            if (selectedIndex2 > visibleRows - 1) {
                scrollOffset2 = selectedIndex2 - (visibleRows - 1);
            }

        }
    }

    // Replaces the first item with code 85; the first argument is not used.
    private static void replacePlaceholder(int oldValue, int newValue) {
        for (int i = 0; i < itemCount; i++) {
            if (itemCodes[i] == 85) {
                itemCodes[i] = newValue;
                break;
            }
        }

    }

    private static void moveSelection() {
        needsRedraw = true;
        int key = findPressedKey();
        if (key == 1 || key == 8) {
            playTone(1, -1, false);
            // -1 means nothing is selected; the first key press only selects item 0.
            if (selectedIndex2 == -1) {
                selectedIndex2 = 0;
            } else {
                do {
                    --selectedIndex2;
                    if (selectedIndex2 < scrollOffset2) {
                        scrollOffset2--;
                    }
                    if (selectedIndex2 < 0) {
                        // Wrapping up from the top selects the last item and scrolls to the last
                        // page. For example, 7 items with 4 rows visible give scrollOffset2 3.
                        selectedIndex2 = itemCount - 1;
                        scrollOffset2 = (itemCount - visibleRows < 0) ? 0 : itemCount - visibleRows;
                    }
                } while ((itemCodes[selectedIndex2] & 0x80000000) == 0x80000000);

            }
            needsRedraw = true;
        }
        if (key == 2 || key == 14) {
            playTone(1, -1, false);
            if (selectedIndex2 == -1) {
                selectedIndex2 = 0;
            } else {
                do {
                    ++selectedIndex2;
                    if (selectedIndex2 > scrollOffset2 + visibleRows - 1) {
                        scrollOffset2++;
                    }
                    // Wrapping down from the bottom returns to item 0 and the first page.
                    if (selectedIndex2 == itemCount) {
                        selectedIndex2 = 0;
                        scrollOffset2 = 0;
                    }
                } while ((itemCodes[selectedIndex2] & 0x80000000) == 0x80000000);
            }
            needsRedraw = true;
        }
    }

    private static boolean updateTransition(boolean hasTouchEvent) {
        // A pending menuDelay action first needs a fade out, so it starts one when nothing is
        // animating.
        if (menuDelay != 0 && mode2 == 0) {
            mode2 = -1;
        }

        if (mode2 > 0) {
            lastTime += frameDelta;
            needsRedraw = true;

            // A fade in counts lastTime up to 300 and returns true on the frame it finishes.
            if (lastTime > 300L) {
                lastTime = 300L;
                mode2 = 0;
                return true;
            }

        } else if (mode2 < 0) {
            lastTime -= frameDelta;

            if (menuDelay != 4) {
                needsRedraw = true;
            }
            // On screenState 4 the fade out ends on this frame.
            if (screenState == 4) {
                lastTime = -1; // immediately hide the transition
            }

            if (lastTime <= 0) {
                lastTime = 0;
                mode2 = 0;
                // menuDelay chooses what happens when the fade out ends: 4 switches to nextState,
                // 1 to mode 5, and 2 and 3 set exiting and start a fade in. It is then cleared, so
                // the action runs once.
                if (menuDelay == 4) {
                    setMode(nextState);
                } else if (menuDelay == 1) {
                    setMode(5);
                } else if (menuDelay == 2) {
                    exiting = true;
                    mode2 = 1;
                } else if (menuDelay == 3) {
                    exiting = false;
                    mode2 = 1;
                }

                menuDelay = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the visible menu items.
     * @param top
     */
    private static void paintItems(int top) {
        int i;
        int index;
        String label = null;
        // Rows are 20 apart and the first is placed so the block is centred on top. For example, 3
        // rows with top 80 are drawn at 60, 80 and 100.
        int y = top - (min(itemCount, visibleRows) - 1) * 10;
        // Dirty bit 1 draws only the row backgrounds (frame 11 in style 2), without text or
        // highlight.
        if ((dirtyFlags & 0x1) != 0) {
            for (i = 0; i < min(itemCount, visibleRows); ++i) {
                // itemCount is never 0 here, because min above would stop the loop first.
                index = (i + scrollOffset2) % itemCount;
                if (index >= 0) {
                    // Without itemData, rows are labelled with string 0 followed by the row number
                    // counted from 1.
                    label = itemData != null ? Game.getString(itemCodes[index] & 0xfffffff) : new StringBuffer().append(Game.getString(0)).append(" ").append(index + 1).toString();
                    fonts[30].setFrame(2);
                    fonts[30].drawFrame(screenGraphics2, 11, 8, y - 15, 0);
                }
                y += 20;
            }
        } else {
            for (i = 0; i < min(itemCount, visibleRows); ++i) {
                index = (i + scrollOffset2) % itemCount;
                if (index >= 0) {
                    label = itemData != null ? Game.getString(itemCodes[index] & 0xfffffff) : new StringBuffer().append(Game.getString(0)).append(" ").append(index + 1).toString();
                    if (i + scrollOffset2 == selectedIndex2) {
                        // For animTimer 0 to 6, animTimer/2%2 gives 0,0,1,1,0,0,1, so the selected
                        // label flashes between fonts 0 and 1. Outside that range it stays on 0.
                        if (animTimer < 0 || animTimer > 6) {
                            fonts[2].setFrame(0);
                        } else {
                            fonts[2].setFrame(animTimer / 2 % 2);
                        }
                        fonts[30].setFrame(0);
                        fonts[30].drawFrame(screenGraphics2, 9, 8, y - 15, 0);
                    } else {
                        fonts[2].setFrame(1);
                    }
                    fonts[2].drawText(screenGraphics2, label, screenWidth2 >> 1, y - 5, 0x3);
                }
                y += 20;
            }
        }
    }
}
//</editor-fold>
