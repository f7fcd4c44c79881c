/*
 * Runs the game as a state machine on the display thread. Each call to run performs one frame. It
 * calls update, repaints the canvas, sleeps out the rest of frameDelay and queues itself again
 * with callSerially. update turns the raw key fields into ok and back flags, handles the pause,
 * then dispatches on screenState to the update method for that screen. Those methods change state
 * through setScreen or direct writes to screenState. loadResources frees and loads images
 * according to the state current at the moment it is called, so several callers set screenState
 * first to choose what it loads. All game data lives in static fields shared with the canvas: the
 * 29-slot sprites array (slots 0..4 are the soldiers, slot 28 the thrown item), tileMap, money and
 * progress. persistGame stores progress as one fixed-layout record, and setDelay with delayElapsed
 * provides the timed waits used across screens.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The constructor stores the single engine in instance, and start must run once before the frame
 * loop exists. Nearly all state is static, so the canvas and the screen methods read and write the
 * same fields without passing references.
 */
public class GameEngine implements Runnable {

    /**
     * Gates the second difficulty entry (menuIndex 1) in updateDifficulty. It is saved and loaded
     * with progress.
     */
    static boolean specialOpsUnlocked = false;
    /**
     * Set by resetGame and cleared by updateGameEnd, both followed by a save. While false,
     * handleMenuInput skips the Load Game entry and updateMainMenu ignores it.
     */
    static boolean savedGameExists = false;
    public static GameEngine instance = null;
    boolean running = false;
    /**
     * Target frame length in ms. The constructor sets it to 200, and run sleeps only the part of
     * it a frame did not use.
     */
    static long frameDelay = 100;
    static boolean hasNewLevels = false;
    /**
     * When not empty, start appends this text to the main menu as entry 6 each time it starts the
     * loop, and updateMainMenu treats that entry as quitting through the midlet.
     */
    static String extraMenuEntry = "";
    static boolean paused = false;
    Thread thread;
    static Image rsmallRotatedImage;
    /**
     * Milliseconds of unpaused play since startTime. run freezes it during a pause by sliding
     * startTime forward, and the time-limit objective compares against it.
     */
    static long elapsedTime = 0;
    static long startTime;
    static Image rsmallImage;
    static boolean specialOpsJustUnlocked = false;
    /**
     * Pixels per frame for the selected soldier. With frameDelay 200 that is 25 px per second,
     * about 1.4 cells of 18 px.
     */
    static int moveSpeed = 5;
    static boolean musicEnabled = true;
    static boolean vibrationEnabled = true;
    static Image battleBackground;
    static Image itemsImage;
    static Image specialImage;
    static Image spritesImage;
    static Image weaponsImage;
    /**
     * Key currently held, read every frame for movement. pendingKey, when non-zero, replaces it
     * for exactly one frame.
     */
    static int lastKey = 0;
    static Image silentImage;
    static Image ctBattleImage;
    static int pendingKey = 0;
    /**
     * One-frame press event, cleared at the end of update. Codes used here: -6 ok, -7 back, -1 up,
     * -2 down, -3 left, -4 right, and the character codes 48 ('0'), 53 ('5'), 42 ('*') and 35
     * ('#').
     */
    static int keyPressed = 0;
    static long lastTime;
    static Image tileSetImage;
    static ST6MIDlet midlet;
    static Image titleImage;
    static boolean backPressed;
    static boolean okPressed;
    /**
     * Absolute time set by setDelay. delayElapsed is the current time minus this value, so it is
     * negative until the wait is over.
     */
    static long delayUntil;
    static long keyShownTime = 0;
    static int levelCount = 0;
    static int currentLevel = 0;
    static int difficulty = 0;
    static long delayElapsed;
    boolean spritesReady = false;
    static int extraCounter = 0;
    static int pendingAction = 0;
    /**
     * Draw order of sprite slots, rebuilt every gameplay frame as 0..spriteCount-1 and then sorted
     * by y. It has 29 entries, one for each slot of sprites.
     */
    static int[] spriteOrder = new int[29];
    /**
     * Number of slots in sprites taken part in the gameplay loops, the objective checks and the
     * draw-order sort.
     */
    static int spriteCount = 0;
    /**
     * Text of the message most recently picked up. While it is not empty, moveSprite refuses all
     * movement and the pause screen cannot open. A '%' in it sets alarmRaised.
     */
    static String pickupName = "";
    /**
     * Half-size in pixels of the square around the flashbang burst in which enemies are stunned.
     */
    static int alertRange = 45;
    static SpriteState[] sprites = new SpriteState[29];
    static LevelMap tileMap = new LevelMap();
    /**
     * State of the pause screen. update and run check it to skip game input and to stop the play
     * clock.
     */
    static final int pauseScreenState = 22;
    static Image vendorImage;
    static int screenState = 0;
    /**
     * menuIndex is the cursor of whichever list screen is active. Screens reset or restore it when
     * they switch.
     */
    static int levelTotal = 10, menuIndex = 0;
    /**
     * Cleared on each mission load. While false, moveSprite treats the tileMap gate cell as
     * blocked and raises popup 16.
     */
    static boolean hasKeycard;
    static int patrolSpeed = 2;
    /**
     * Reused as a distance in pixels: a touch radius of attackRange - 6 (14) for role-0 targets,
     * the escort follow band of 20..30, and the tolerance around the escort goal.
     */
    static int attackRange = 20;
    static Vector levelTexts = new Vector();
    static String stateArg1 = "", stateArg2 = "";
    static Image fontImage;
    /**
     * One flag for each of the two mission modes in tileMap.modes, recalculated during gameplay
     * and read when the level ends.
     */
    static boolean[] objectiveDone = {false, false};
    static int reactionBase = 1350;
    static int reactionSpread = 100;
    static int reactionLevelStep = 50;
    static int reactionMinimum = 700;
    static String controlsText = "arrow keys - move\n5 - switch SEAL\n* - show equipment\n0 - use equipment\n# - show minimap\nSoftkey - pause";
    /**
     * alarmRaised is set when a picked message contains '%'. playerCaught turns true once the
     * selected soldier reaches the escorted sprite and then keeps it following.
     */
    static boolean alarmRaised, playerCaught;
    static Random random = new Random();
    static int selectedSprite = 0;
    /**
     * A value of 0 or more means a duel is running, so resuming from pause returns to state 20
     * instead of 18. updateDuel waits in phase 2 and moves to phase 4 on the right key.
     */
    static int duelPhase = -1;
    static int spareIndex;
    static boolean showEquipment = false;
    /**
     * Charge built while '0' is held with flashbangs equipped, capped at 19. A throw needs at
     * least 8.
     */
    static int throwCharge = 0;
    static int reactionTime;
    static int countdown, reactionLimit, earnedPoints = 0;
    static final String[] soldierNames = {"Dawson", "Yamada", "Sanchez", "Strik", "McBride"};
    /**
     * Digit the duel expects. updateDuel compares it with the held key minus 48, so key '7' (55)
     * matches 7.
     */
    static int duelKey;
    static int duelGuard = -1;
    static final int[] rowOffsets = {0, 16, 32, 53, 66, 80, 93};
    static final int[] upgradeLevels = {0, 4, 2, 0, 0, 0};
    static String[] optionLabels = {"Sound ", "Vibration "};
    /**
     * 0 for equipment, 1 for weapons. It is the row index into shopItemNames, shopItemDescriptions
     * and itemPrices.
     */
    static int shopCategory = 0;
    static String[] levelNames;
    static int selectedItem = 0;
    static String[] shopTabs = {"Equipment", "Weapons"};
    /**
     * Row 0 is the main menu and row 1 the difficulty list, whose index becomes difficulty.
     */
    static String[][] menuItems = {{"New Game", "Load Game", "Controls", "About", "Options", "Quit"},
        {"Standard Ops", "Special Ops"}};
    static final String[][] creditsText = {{"Northwind Games", "Directed by", "Executive Producer", "Programming", "Design",
        "Art", "Quality Assurance", "Original Concept", "", "Visit"},
        {"Credits", "Alex Morgan", "Sam Carter", "Jordan Lee",
            "Alex Morgan\nJordan Lee", "Pixel Forge Ltd\nRobin Vale", "Casey Hill", "Alex Morgan",
            "SEAL Team 6\nis a product of\nNorthwind Games LLC.\nCopyrights 2004\nAll rights reserved",
            "www.northwind.example"}};
    /**
     * Indexed by weapon: 0 is the starting weapon, 1..5 the shop weapons.
     */
    static final int[] magazineSizes = {7, 8, 12, 12, 15, 18};
    /**
     * Number of level texts found by the last level-list load. It is compared with the new count
     * to set hasNewLevels.
     */
    static int levelCountLoaded = 0;
    static String[][] shopItemNames = {{"Ammunition", "Medi-kit", "Kevlar Vest", "Th. Goggles", "Flashbang"},
        {"MP5 Navy", "MP7-PDW", "M4 Carbine", "FAMAS G2", "G36K"}};
    static String[][] shopItemDescriptions = {{"Refill Ammo", "Restore all HP", "Prevent 3 Hits", "Thermal Vision", "Stun Enemies"},
        {"2 dmg\nammo", "2 dmg\nammo", "3 dmg\nammo", "3 dmg\nammo", "3 dmg\nammo"}};
    /**
     * Indexed [shopCategory][item]. Weapon item i gives weapon i + 1, so buying item 2 (3200)
     * gives weapon 3 and a magazine of magazineSizes[3] = 12.
     */
    static final int[][] itemPrices = {{500, 1000, 1200, 2500, 1500}, {2000, 2600, 3200, 3600, 5000}};
    /**
     * Direction index used by facing: 0 right, 1 up, 2 left, 3 down.
     */
    static final int[] dirX = new int[]{1, 0, -1, 0};
    static final int[] dirY = new int[]{0, -1, 0, 1};
    static Image tBattleImage;
    static Image titleScreenImage;
    /**
     * Title melody player. It is created only by loadMusic and released when music is switched off
     * or a mission loads.
     */
    static SoundPlayer music;

    public GameEngine(ST6MIDlet m) {
        try {
            // A failed load leaves the image null. loadResources loads it again for missions.
            rsmallRotatedImage = Image.createImage("/art/rsmall_0-90.png");
        } catch (IOException ex) {
        }
        spritesReady = false;
        running = false;

        // Static access point for code that has no reference to the engine.
        instance = this;

        //set midlet
        midlet = m;

        screenState = 0;

        //delay per frame in milliseconds (5 frames per second)
        frameDelay = 1000 / 5;

        // Replaces the default help text set in its declaration.
        controlsText = "Joystick - move\n5 - switch SEAL\n* - show equipment\n0 - use equipment\n# - show minimap\nSoftkey - pause";
    }

    public void start() {
        // The first start creates the 29 sprite objects and loads the assets for the current
        // screen (state 0 loads the vendor image). Later starts skip this.
        if (!spritesReady) {
            //setup minimap target position
            tileMap.frameDelay = ((Canvas) midlet.canvas).getHeight() - 18;

            int i = 0;
            //fill sprites array
            for (i = 0; i < sprites.length; i++) {
                sprites[i] = new SpriteState();
            }

            loadResources();
            spritesReady = true;
        }
        if (!running) {
            // The thread runs run once, and from then on each frame is queued on the display with
            // callSerially, so frames run in order on the display thread.
            thread = new Thread(this);

            if (thread != null) {
                thread.start();
            }
            // Timers start at the current time, so the first frame measures its length from here.
            startTime = System.currentTimeMillis();
            lastTime = startTime;
            elapsedTime = startTime;

            // Copies the main menu into an array one entry longer and puts extraMenuEntry last.
            // Example: six entries become seven, and the new one is index 6.
            if (!extraMenuEntry.equals("")) {
                int i = 0;
                String[] s2 = new String[menuItems[0].length + 1];
                for (i = 0; i < menuItems[0].length; i++) {
                    s2[i] = new String(menuItems[0][i]);
                }
                s2[s2.length - 1] = extraMenuEntry;
                menuItems[0] = s2;
            }

            running = true;
        }
    }

    public void stop() {
        if (running) {
            // Clearing running lets the next start create a thread and reset the timers.
            running = false;
            thread = null;
        }
    }

    /**
     * Sets when delayElapsed turns positive. Example: setDelay(1500) makes waits like
     * "delayElapsed > 0" pass 1.5 s from now. delayElapsed follows at once, so a paint that runs
     * before the next frame does not act on the old delay again.
     */
    static void setDelay(int d) {
        delayUntil = System.currentTimeMillis() + d;
        delayElapsed = -d;
    }

    public void run() {
        // Game logic runs before painting, so each paint shows the state this frame produced.
        update();

        //redraw
        if (midlet != null && !midlet.paused && midlet.canvas != null) {
            ((Canvas) midlet.canvas).serviceRepaints();
            ((Canvas) midlet.canvas).repaint();
        }

        Vibration.vibrateNoop(0, 100);
        // Refreshed after painting, so the next frame's waits see time that passed during the
        // repaint.
        delayElapsed = System.currentTimeMillis() - delayUntil;

        lastTime = elapsedTime;
        // While paused, startTime moves forward so elapsedTime stays put. Example: paused at
        // elapsedTime 5000 for 3 s, play resumes at 5000, not 8000.
        if (screenState != pauseScreenState && !paused) {
            elapsedTime = System.currentTimeMillis() - startTime;
        } else {
            startTime = System.currentTimeMillis() - elapsedTime;
        }

        //get elapsed time
        long elapsed = elapsedTime - lastTime;

        try {
            // Sleeps only the unused part of the frame. Example: a 60 ms frame with frameDelay 200
            // sleeps 140 ms. A frame longer than 200 ms does not sleep.
            if (elapsed < frameDelay && elapsed > 0) {
                Thread.sleep(frameDelay - elapsed);
            }
        } catch (Exception ex) {
        }

        //call run again
        if (midlet != null && midlet.display != null) {
            // The loop runs by re-queuing itself on the display thread, one frame per call,
            // instead of looping inside the thread, until destroyApp clears the display.
            midlet.display.callSerially(this);
        }
    }

    public void update() {
        int i;

        try {
            // Recomputed first, so every screen method this frame sees the same wait value.
            delayElapsed = System.currentTimeMillis() - delayUntil;

            //key pressed
            okPressed = keyPressed == -6;
            backPressed = keyPressed == -7;

            if (paused) {
                keyPressed = 0; // the key that resumes acts only here
                // delayElapsed += now - delayElapsed leaves it equal to the current time in ms, a
                // large positive value, so any pending wait counts as over once play resumes.
                delayElapsed += (System.currentTimeMillis() - delayElapsed);
                if (!okPressed) {
                    return;
                }
                // Only ok resumes. It returns to the duel (20) if a duel is running, otherwise to
                // gameplay (18), and the frame ends so the resuming press does nothing else.
                paused = false;
                if (screenState == pauseScreenState) {
                    if (duelPhase >= 0) {
                        setScreen(20, "", "");
                    } else {
                        setScreen(18, "", "");
                    }
                }
                return;
            }

            // The held key drives movement. A pendingKey is used once, then cleared.
            i = lastKey;

            if (pendingKey != 0) {
                i = pendingKey;
                pendingKey = 0;
            }

            //open pause screen
            if ((okPressed || backPressed) && (screenState == 18 || screenState == 20)) {
                // The pause screen opens only while no pickup text and no popup is showing, so a
                // press that closes a popup does not also pause.
                if (pickupName == "" && GameCanvas.popupType == -1) {
                    setScreen(22, GameCanvas.continueLabel, GameCanvas.exitLabel);
                    // Restores the minimap scale to full, so movement is allowed again on resume.
                    tileMap.shakeY = tileMap.frameDelay;
                    // The press is used up here. Otherwise updatePause would see ok or back in
                    // this same frame and close the screen at once.
                    backPressed = false;
                    okPressed = false;
                }
            }
            handleMenuInput();
            updateScreen(i);
        } catch (Exception ex) {
            System.out.println("Exception in update!");
        }

        // Press events last exactly one frame, whichever screen handled them.
        backPressed = false;
        okPressed = false;
        pendingAction = 0;
        keyPressed = 0;
    }

    /**
     * Starts at the soldier after the current one and wraps from 4 to 0, stopping at the first
     * with health > 0. If none is alive, it ends back on the starting index. The zero move
     * re-centres the camera.
     */
    static void selectNextSprite() {
        int j;
        // Clears the thermal-view scroll so the camera follows the new soldier with no offset.
        GameCanvas.scrollY = GameCanvas.scrollX = 0;

        //check next living sprite
        for (j = 0; j < 5; j++) {
            // Example: selectedSprite 4 wraps to 0. If soldier 0 is dead the loop goes on to 1,
            // and so on for at most five steps.
            selectedSprite++;
            selectedSprite = selectedSprite >= 5 ? 0 : selectedSprite;
            if (sprites[selectedSprite].health > 0) {
                break;
            }
        }

        // A move of zero only re-centres the camera on the chosen soldier.
        moveSprite(sprites[selectedSprite], 0, 0, true);
        GameCanvas.thermalView = false;
    }

    /**
     * Positions are in pixels, and a cell is 18 px on a map 32 cells wide, so the cell index is x
     * + y * 32. Example: position (100, 40) is cell (5, 2), index 69. Sprites that are stunned
     * (stunTimer > 0) or dead do not move, nor does anything while the thermal view, a popup or a
     * pickup text is showing.
     */
    static void moveSprite(SpriteState result, int moveX, int moveY, boolean updateCamera) {
        int cellX, cellY;
        int offsetX, offsetY;

        //can't move
        if (result.stunTimer > 0 || result.health <= 0) {
            return;
        }
        if (GameCanvas.thermalView) {
            return;
        }
        if (GameCanvas.popupType != -1) {
            return;
        }
        if (pickupName.compareTo("") != 0) {
            return;
        }

        //left/right
        if (moveX != 0) {
            // Horizontal input wins for facing. Both axes are still added below when both are
            // non-zero.
            result.facing = moveX > 0 ? 0 : 2;
        } //up/down
        else if (moveY != 0) {
            result.facing = moveY > 0 ? 3 : 1;
        }
        if (moveX != 0 || moveY != 0) {
            // state becomes 1 only on an actual move request. A call with zero movement leaves it
            // unchanged.
            result.state = 1;
        }

        // The target cell is tested before moving. When it is blocked, enemies (role 2) and the
        // thrown item (role -1) turn around: (facing + 2) % 4 swaps right (0) and left (2), or up
        // (1) and down (3).
        result.fidgeting = false;

        //blocked
        if (tileMap.cellCode((result.posX + moveX) / 18, (result.posY + moveY) / 18, false) > 0) {
            //check type
            if (result.role == 2 || result.role == -1) {
                //rotate direction
                result.facing = (result.facing + 2) % 4;
                if (result.role == -1) {
                    // A bounce halves the remaining flight of the thrown item. Example: value 12
                    // becomes 6, so the rest of the throw is shorter and slower.
                    result.value >>= 1;
                }
            }
        } //not blocked
        else {
            result.posX += moveX;
            result.posY += moveY;

            //current cell
            cellX = result.posX / 18;
            cellY = result.posY / 18;

            //increase value 0..7
            if (tileMap.cells[cellX + cellY * 32] < 8 && ((int) tileMap.cells[cellX + cellY * 32]) % 2 == 0) {
                boolean canPass = false;

                //check gate
                if (tileMap.gateX == cellX && tileMap.gateY == cellY && !hasKeycard) {
                    // The gate cell blocks movement while hasKeycard is false. The step is undone,
                    // and popup 16 shows once the current delay has passed.
                    if (delayElapsed > 0) {
                        GameCanvas.popupType = 16;
                    }
                    result.posX -= moveX;
                    result.posY -= moveY;

                    // Set when the gate undoes the step, so walls are not revealed from a cell the
                    // sprite never entered.
                    canPass = true;
                } else {
                    tileMap.cells[cellX + cellY * 32]++;
                }

                //buildup walls
                if ((result.role == 0 || result.role == -1) && !canPass) {
                    // Soldiers and the thrown item reveal from the cell ahead in their facing
                    // direction. Example: facing 3 (down) from cell (5, 2) reveals from (5, 3).
                    tileMap.revealFrom(cellX + dirX[result.facing], cellY + dirY[result.facing]);
                    tileMap.buildWalls();
                }
            }

            //check pickups
            if (result.role == 0) {
                // Pickup radius of 36 px, two cells, on each axis.
                int i = 18 << 1;

                for (int j = 0; j < tileMap.messages.size(); j++) {
                    String pickupInfo;
                    pickupInfo = (String) tileMap.messages.elementAt(j);

                    //cell position packed in the first character
                    offsetX = (((int) pickupInfo.charAt(0) & 0xff00) >> 8) * 18 + 5;
                    offsetY = ((int) pickupInfo.charAt(0) & 0xff) * 18 + 5;

                    offsetX = Math.abs(offsetX - result.posX);
                    offsetY = Math.abs(offsetY - result.posY);

                    //pick up
                    if (offsetX <= i && offsetY <= i) {
                        // The rest of the entry after the first character is the text shown.
                        pickupName = pickupInfo.substring(1, pickupInfo.length());
                        if (pickupName.indexOf("%") >= 0) {
                            alarmRaised = true;
                        }
                        // The message is removed and the loop stops, so each step picks up at most
                        // one message and the removal cannot skip an entry.
                        tileMap.messages.removeElementAt(j);
                        // A 1.5 s wait. Before it ends, clearPendingInput does not dismiss the
                        // text, so a held key cannot close it at once.
                        setDelay(1500);

                        break;
                    }
                }
            }
        }

        //update camera
        if (updateCamera) {
            // Map width and height in pixels: 32 cells of 18 px, 576.
            int i = 32 * 18;

            // Centres the view on the sprite, then clamps it at the map edges.
            GameCanvas.cameraX = result.posX - ((Canvas) GameCanvas.instance).getWidth() / 2;
            GameCanvas.cameraY = result.posY - ((Canvas) GameCanvas.instance).getHeight() / 2;

            if (GameCanvas.cameraX < 0) {
                GameCanvas.cameraX = 0;
            } else if (GameCanvas.cameraX >= i) {
                // Past the far edge the view is set to 575 minus half the screen. Example: a
                // screen 176 px wide gives cameraX 487.
                GameCanvas.cameraX = i - 1 - ((Canvas) GameCanvas.instance).getWidth() / 2;
            }
            if (GameCanvas.cameraY < 0) {
                GameCanvas.cameraY = 0;
            } else if (GameCanvas.cameraY >= i) {
                GameCanvas.cameraY = i - 1 - ((Canvas) GameCanvas.instance).getHeight() / 2;
            }
        }
    }

    static void resetGame() {
        //reset game values
        selectedSprite = 0;
        currentLevel = 0;
        levelCountLoaded = 0;
        levelCount = 1;
        money = 0;
        // Every slot, not only the five soldiers, starts as role 0 with 3 health, a full magazine
        // of the starting weapon (7) and no equipment (-1).
        for (int i = 0; i < 29; i++) {
            sprites[i].role = 0;
            sprites[i].health = 3;
            sprites[i].ammo = magazineSizes[0];
            sprites[i].weapon = 0;
            sprites[i].equipment = -1;
        }
        // Saved at once, so Load Game is enabled and the old progress is overwritten.
        savedGameExists = true;
        persistGame(true);
    }

    static boolean pointInPolygon(int x, int y, int[] cornersX, int[] cornersY, int pointCount) {
        int i, k;
        boolean inside = false;

        // Even-odd test: each edge crossed by a horizontal ray to the right of the point flips
        // inside. Edges use a half-open y range, so a shared vertex counts once and horizontal
        // edges are skipped, which keeps the division below from dividing by zero.
        for (i = 0; i < pointCount; i++) {
            k = (i + 1) % pointCount;
            if ((((cornersY[i] <= y) && (y < cornersY[k])) || ((cornersY[k] <= y) && (y < cornersY[i])))) {
                // x of the edge at height y, in integer arithmetic. Example: for square
                // (0,0),(10,0),(10,10),(0,10) and point (5,5), only the edge at x 10 lies to the
                // right, so the result is true.
                if (x < ((cornersX[k] - cornersX[i]) * (y - cornersY[i])) / (cornersY[k] - cornersY[i]) + cornersX[i]) {
                    inside = !inside;
                }
            }
        }

        return inside;
    }

    static void loadResources() {
        int i;

        //cleanup
        System.gc();
        try {
            // Which branch runs depends on screenState at the moment of the call. Callers set it
            // first to pick a branch.
            if (screenState == 0) {
                if (vendorImage == null) {
                    System.gc();
                    vendorImage = Image.createImage("/art/vendor.png");
                    // The wait ends immediately, so the screen showing the vendor image is not
                    // held back.
                    setDelay(0);
                }
            } else if (screenState == 1) {
                // Title assets load only when titleImage is null. Everything else, including the
                // level map arrays and level texts, is freed first to make room.
                if (titleImage == null) {
                    silentImage = battleBackground = ctBattleImage = null;
                    titleImage = vendorImage = weaponsImage = rsmallImage = null;
                    rsmallRotatedImage = itemsImage = fontImage = specialImage = spritesImage = tileSetImage = tBattleImage = null;
                    tileMap.tileInfo = null;
                    tileMap.hidden = null;
                    tileMap.cells = null;
                    tileMap.labels = null;
                    tileMap.messages.removeAllElements();
                    levelTexts.removeAllElements();
                    levelNames = null;
                    System.gc();

                    //title
                    titleImage = Image.createImage("/art/title.png");
                    itemsImage = Image.createImage("/art/items.png");

                    // Melody loading runs last. If it throws, the outer catch only skips the
                    // melody.
                    loadMusic();
                }
            } else if (screenState == 17) {
                // Mission load: music and menu art are released before the map art is loaded.
                if (music != null) {
                    music.release();
                }
                music = null;
                silentImage = battleBackground = ctBattleImage = null;
                titleImage = vendorImage = weaponsImage = null;
                fontImage = specialImage = spritesImage = tBattleImage = null;
                itemsImage = null;

                if (levelTexts.size() > currentLevel) {
                    String s = (String) levelTexts.elementAt(currentLevel);
                    // Keeps the first line with its newline, plus the text from after the first
                    // '@' to two characters before "@@". Example: "Op\nx@Reach exit.@@" gives
                    // "Op\nReach exit".
                    tileMap.statusText = s.substring(0, s.indexOf("\n") + 1)
                            + s.substring(s.indexOf("@") + 1, s.indexOf("@@") - 1);
                }
                levelTexts.removeAllElements();
                levelNames = null;
                System.gc();

                // The tile set is kept if already loaded. The states 20 and 26 branches and the
                // title load free it.
                if (tileSetImage == null) {
                    tileSetImage = Image.createImage("/art/TileSet.png");
                }

                //cleanup
                System.gc();

                //images
                spritesImage = Image.createImage("/art/sprites.png");
                specialImage = Image.createImage("/art/special.png");
                silentImage = Image.createImage("/art/silent.png");
                fontImage = Image.createImage("/art/bfont.png");
                rsmallImage = Image.createImage("/art/rsmall_0.png");
                rsmallRotatedImage = Image.createImage("/art/rsmall_0-90.png");

                System.gc();
            } else if (screenState == 20) {
                // Duel: map art is freed and the four duel images are loaded.
                silentImage = battleBackground = ctBattleImage = null;
                titleImage = weaponsImage = rsmallImage = null;
                rsmallRotatedImage = itemsImage = spritesImage = tBattleImage = tileSetImage = null;
                System.gc();

                //battle image
                ctBattleImage = Image.createImage("/art/ct_battle.png");
                tBattleImage = Image.createImage("/art/t_battle.png");
                weaponsImage = Image.createImage("/art/weapons.png");
                battleBackground = Image.createImage("/art/bbg.png");

            } else if (screenState == 8) {
                levelTexts.removeAllElements();
                String levelData;
                String levelFile;
                int j, levelIndex = 0;
                // Loads each unlocked level file only to read its labels. A file that fails to
                // load is skipped, so the list can be shorter than levelCount.
                for (levelIndex = 0; levelIndex < levelCount; levelIndex++) {
                    levelFile = "/m" + levelIndex + ".st6";
                    try {
                        //load level file
                        tileMap.loadLevel(levelFile, false);
                    } catch (Exception ex) {
                        continue;
                    }
                    levelData = "";

                    //update labels
                    for (j = 0; j < tileMap.labels.length; j++) {
                        levelData += tileMap.labels[j];
                    }
                    levelTexts.addElement(levelData);
                }
                levelTexts.trimToSize();

                levelNames = null;
                System.gc();
                levelNames = new String[levelTexts.size()];
                for (levelIndex = 0; levelIndex < levelNames.length; levelIndex++) {
                    levelNames[levelIndex] = (String) levelTexts.elementAt(levelIndex);
                    // The menu name of a level is the first line of its concatenated labels.
                    levelNames[levelIndex] = levelNames[levelIndex].substring(0, levelNames[levelIndex].indexOf('\n'));
                }
                // A list longer than the one loaded last time flags new levels. updatePause
                // lowers levelCountLoaded to force this flag on the next load.
                hasNewLevels = levelTexts.size() > levelCountLoaded;
                levelCountLoaded = levelTexts.size();
            } else if (screenState == 26) {
                //clear resources
                silentImage = battleBackground = ctBattleImage = null;
                titleImage = vendorImage = weaponsImage = rsmallImage = null;
                rsmallRotatedImage = itemsImage = fontImage = specialImage = spritesImage = tBattleImage = tileSetImage = null;

                for (i = 0; i < 29; i++) {
                    sprites[i] = null;
                }
                sprites = null;
                random = null;
                spriteOrder = null;
                levelTexts.removeAllElements();
                levelTexts = null;
                for (i = 0; i < levelNames.length; i++) {
                    levelNames[i] = null;
                }
                levelNames = null;

                tileMap.messages.removeAllElements();
                tileMap.messages = null;
                System.gc();
                tileMap.hidden = null;
                tileMap.tileInfo = null;
                tileMap.tileSheet = null;
                tileMap.cells = null;
                tileMap.labels = null;
                tileMap = null;
            }
        } catch (Exception ex) {
        }

        System.gc();
    }

    /**
     * loads the title melody if music is enabled.
     */
    public static void loadMusic() throws Exception {
        if (!musicEnabled) {
            return;
        }

        // The melody bytes come from the jar. readResource returns null if the resource is
        // missing.
        byte[] tmp = readResource("/melody.ott");
        music = new SoundPlayer(tmp, SoundPlayer.LOOP_ONCE);

        // Prepares playback from the start.
        music.reset(0);
        System.gc();
    }

    public static String loadLocalizedString(String resName, int resID) {

        String text = "";
        InputStream in = null;

        try {
            byte[] data;

            in = resName.getClass().getResourceAsStream(resName);
            if (in == null) {
                throw new Exception("InputStream is null!");
            }
            byte[] xbuffer;
            // Resource texts are read into a fixed 3096-byte buffer, and one read fills as much of
            // it as the stream returns.
            xbuffer = new byte[3096];

            in.read(xbuffer, 0, xbuffer.length);

            int iDataLength = xbuffer.length;

            //prefix the length so the buffer can be read as UTF
            data = new byte[iDataLength + 2];

            // Prefixes the buffer length as a big-endian 16-bit count, 3096 as bytes 0x0C and
            // 0x18, so readUTF decodes the whole buffer as one modified UTF-8 string.
            data[0] = (byte) (0xff & (iDataLength >>> 8));
            data[1] = (byte) (0xff & iDataLength);

            System.arraycopy(xbuffer, 0, data, 2, xbuffer.length);
            ByteArrayInputStream basis = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(basis);
            text = dataIn.readUTF();
            // The first character of the decoded text is dropped.
            text = text.substring(1);

            //cleanup
            basis.close();
            dataIn.close();
            in.close();

            System.gc();

            int lineStart = -1;
            int lineEnd = 0;
            int line = 0;
            // A trailing newline gives the last line an end marker for the loop.
            text = text + "\n";

            //find the line with index resID
            for (int i = 0; i < text.length(); i++) {
                // Lines are counted from 0 by '\n'. lineStart marks where line resID starts and
                // lineEnd marks the newline that ends it. The "\n" appended above makes the last
                // line end too.
                if (line == resID && lineStart < 0) {
                    lineStart = i;
                } else if (text.charAt(i) == '\n') {
                    line++;
                    if (lineStart >= 0) {
                        lineEnd = i;
                        break;
                    }
                }
            }

            // If resID is beyond the last line, lineStart stays -1 and substring throws. The catch
            // then leaves the whole text read so far in place.
            text = text.substring(lineStart, lineEnd);
            //replace % with \n
            text = text.replace('%', '\n');

            System.gc();

        } catch (Exception ex) {
            System.out.println("LoadLocalizedString: " + ex.getMessage());
            try {
                in.close();
            } catch (Exception e) {
            }
        }

        System.gc();

        // Everything from the first '§' on is cut off. Example: "Hello§rest" becomes "Hello".
        int i2 = text.indexOf("\u00a7");
        if (i2 >= 0) {
            StringBuffer sb = new StringBuffer(text);

            sb.delete(i2, text.length());
            text = sb.toString();
        }

        return text;
    }

    static void persistGame(boolean write) {
        int j = 0;

        try {
            //load file if possible
            RecordStore r = RecordStore.openRecordStore("rec.dat", write);
            int index = r.getNumRecords();

            // Record layout, 35 bytes: levelCount byte, money int, difficulty byte, specialOpsUnlocked
            // boolean, then five bytes per soldier (health, ammo, equipment, weapon, equipmentCount),
            // then savedGameExists, musicEnabled and vibrationEnabled. The read and write orders must
            // stay identical.
            if (!write) {
                //read data
                ByteArrayInputStream xIn = new ByteArrayInputStream(r.getRecord(index));

                DataInputStream data = new DataInputStream(xIn);
                try {
                    // Fields are single signed bytes, so values must stay in -128..127. This
                    // covers equipment -1 and the dead marker -50 that updateRestart uses.
                    levelCount = data.readByte();
                    money = data.readInt();
                    difficulty = data.readByte();
                    specialOpsUnlocked = data.readBoolean();

                    //read health, ammo, equipment, weapon and equipment count of the 5 soldiers
                    for (j = 0; j < 5; j++) {
                        sprites[j].health = data.readByte();
                        sprites[j].ammo = data.readByte();
                        sprites[j].equipment = data.readByte();
                        sprites[j].weapon = data.readByte();
                        sprites[j].equipmentCount = data.readByte();
                    }

                    savedGameExists = data.readBoolean();
                    musicEnabled = data.readBoolean();
                    vibrationEnabled = data.readBoolean();

                    data.close();
                } catch (IOException e) {
                }
                r.closeRecordStore();

                // In cheat mode, the loaded values are replaced: ten levels open, money 1, special
                // ops unlocked and the five soldiers restored.
                if (cheatMode) {
                    levelCount = 10;
                    money = 1;
                    specialOpsUnlocked = true;
                    for (j = 0; j < 5; j++) {
                        sprites[j].health = 3;
                        sprites[j].ammo = 10;
                    }
                    savedGameExists = true;
                }
            } else {
                ByteArrayOutputStream xOut = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(xOut);

                try {
                    data.writeByte(levelCount);
                    data.writeInt(money);
                    data.writeByte(difficulty);
                    data.writeBoolean(specialOpsUnlocked);

                    //write data
                    for (j = 0; j < 5; j++) {
                        data.writeByte(sprites[j].health);
                        data.writeByte(sprites[j].ammo);
                        data.writeByte(sprites[j].equipment);

                        data.writeByte(sprites[j].weapon);
                        data.writeByte(sprites[j].equipmentCount);
                    }

                    //write data
                    data.writeBoolean(savedGameExists);
                    data.writeBoolean(musicEnabled);
                    data.writeBoolean(vibrationEnabled);
                    data.close();
                } catch (Exception e) {
                }
                byte[] bytesOut = xOut.toByteArray();

                //write or append
                if (index == 0) {
                    r.addRecord(bytesOut, 0, bytesOut.length);
                } else {
                    r.setRecord(1, bytesOut, 0, bytesOut.length);
                }
                r.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }

        System.gc();
    }

    public static void setScreen(int index, String s1, String s2) {
        // The two strings are kept with the new state for whatever the canvas shows with it.
        screenState = index;
        stateArg1 = s1;
        stateArg2 = s2;
    }

    void handleMenuInput() {
        // List navigation runs for states 2..15 except 6, and for options (27). Every other state
        // returns.
        if ((screenState >= 2 && screenState <= 15) && screenState != 6) {
        } else if (screenState != 27) {
            return;
        }

        //move down
        if (keyPressed == -2) {
            menuIndex++;
            if (screenState == 13) {
                // Soldier list: the cursor wraps at five and skips soldiers with health 0 or
                // below. Example: at 3 with soldier 4 dead, down lands on 0.
                menuIndex = menuIndex >= soldierNames.length ? 0 : menuIndex;
                while (sprites[menuIndex].health <= 0) {
                    menuIndex++;
                    menuIndex = menuIndex >= soldierNames.length ? 0 : menuIndex;
                }
            } else if (screenState == 2 && menuIndex == 1 && !savedGameExists) {
                // Load Game (index 1) is skipped while savedGameExists is false.
                menuIndex++;
            }
        } else //move up
        if (keyPressed == -1) {
            menuIndex--;
            if (screenState == 13) {
                menuIndex = menuIndex < 0 ? soldierNames.length - 1 : menuIndex;
                while (sprites[menuIndex].health <= 0) {
                    menuIndex--;
                    menuIndex = menuIndex < 0 ? soldierNames.length - 1 : menuIndex;
                }
            } else if (screenState == 2 && menuIndex == 1 && !savedGameExists) {
                // Moving up onto a disabled Load Game steps past it to New Game.
                menuIndex--;
            }
        }
    }

    void updateScreen(int key) {
        //start screen
        switch (screenState) {
            case 0:
                updateSplash();
                break;
            case 1:
                updateLoadScreen();
                break;
            case 2:
                updateMainMenu();
                break;
            case 3:
                updateDifficulty();
                break;
            case 4:
                updateNewGame();
                break;
            case 5:
                updateQuit();
                break;
            case 6:
            case 7:
                updateControls(key);
                break;
            case 8:
                updateLevelSelect();
                break;
            case 9:
                updateLevelText();
                break;
            case 10:
                updateLevelMenu();
                break;
            case 11:
                updateObjectives();
                break;
            case 12:
                updateSpriteSelect();
                break;
            case 13:
                updateSpriteChoice();
                break;
            case 14:
                updateWeaponCategory();
                break;
            case 15:
                updateBuyItem();
                break;
            case 16:
                updateBuyConfirm();
                break;
            case 17:
                updateMissionLoad();
                break;
            case 18:
                updateGameplay(key);
                break;
            case 20:
                updateDuel(key);
                break;
            case 21:
                updateTransition();
                break;
            case pauseScreenState:
                updatePause();
                break;
            case 23:
                updateNextLevel();
                break;
            case 24:
                updateRestart();
                break;
            case 25:
                updateGameEnd();
                break;
            case 27:
                updateOptions();
                break;
        }
    }

    void updateSplash() {
        //load resources
        loadResources();
    }

    void updateLoadScreen() {
        // The save is read before the title art loads, so the menu knows savedGameExists.
        persistGame(false);
        loadResources();
    }

    void updateMainMenu() {
        // Coming back with freed title art, the load screen's update was passed over (its paint
        // opens the menu), so its work is done here: the saved game, the title images and music.
        if (titleImage == null) {
            screenState = 1;
            updateLoadScreen();
            screenState = 2;
        }
        //ignore keys shortly after entering the menu
        if (keyPressed != 0) {
            // The check uses this frame's delayElapsed, and the new delayUntil counts for the next
            // frame. While a long wait is pending, the first key is swallowed, and from the next
            // frame keys act. Example: after setDelay(6000), one press is lost.
            delayUntil = System.currentTimeMillis() - 2100;
            if (delayElapsed < 2000) {
                pendingAction = 0;
                keyPressed = 0;
                return;
            }
        }
        if (!okPressed) {
            return;
        }
        //new game
        if (menuIndex == 0) {
            // New Game opens difficulty selection with the cursor reset to the first entry.
            setScreen(3, GameCanvas.waitingText, GameCanvas.selectLabel);
            menuIndex = 0;
        } else //load game, only while it is not grey
        if (menuIndex == 1 && savedGameExists) {

            // Load Game reads the save again, then shows the level list.
            persistGame(false);

            menuIndex = 0;
            screenState = 8;
        } else //controls
        if (menuIndex == 2) {
            setScreen(6, "", GameCanvas.selectLabel);
        } else //about
        if (menuIndex == 3) {
            setScreen(7, "", GameCanvas.selectLabel);
            // About resets the canvas credit sequence and starts its wait at once.
            GameCanvas.stageIndex = 0;
            setDelay(0);
            GameCanvas.fadeOffset = 1024;
            GameCanvas.fadeDirection = 1;
        } else if (menuIndex == 4) {
            setScreen(27, GameCanvas.toggleLabel, GameCanvas.selectLabel);
        } else //quit
        if (menuIndex == 5) {
            setScreen(5, GameCanvas.noLabel, GameCanvas.yesLabel);
        } else if (menuIndex == 6) {
            // Entry 6 exists only when start appended extraMenuEntry.
            ST6MIDlet.quitGame(midlet);
        }
    }

    void updateDifficulty() {
        if (okPressed) {
            //special ops not unlocked
            if (menuIndex == 1 && !specialOpsUnlocked) {
                //vibrate
                if (vibrationEnabled) {
                    try {
                        Vibration.vibrate(100, 100);
                    } catch (Exception ex) {
                    }
                }
            } else {
                //store difficulty
                difficulty = menuIndex;
                // Existing progress asks for confirmation in state 4 first, because resetGame
                // overwrites the save.
                if (levelCount > 0) {
                    setScreen(4, GameCanvas.confirmLabel, GameCanvas.cancelLabel);
                } else //start new game
                {
                    resetGame();
                    screenState = 8;
                }
            }
        } else if (backPressed) {
            setScreen(2, GameCanvas.waitingText, "");
        }
    }

    void updateNewGame() {
        if (okPressed) {
            resetGame();
            screenState = 8;

            //cleanup
            titleImage = null;
            System.gc();
        } else if (backPressed) {
            setScreen(2, GameCanvas.waitingText, "");
        }
    }

    void updateQuit() {
        if (okPressed) {
            // The labels were set as (no, yes), so ok means "no" and returns to the menu, while
            // back confirms quitting.
            setScreen(2, GameCanvas.waitingText, "");
        } else if (backPressed) {
            midlet.destroyApp(true);
        }
    }

    void updateControls(int key) {
        if (backPressed) {
            // After an unlock, the menu waits 6 s, which updateMainMenu uses to swallow the first
            // key.
            if (specialOpsJustUnlocked) {
                setDelay(6000);
            }
            setScreen(2, GameCanvas.waitingText, "");
        }

        // Clears all input, so keys pressed on the help and credits screens do nothing else.
        keyPressed = 0;
        backPressed = okPressed = false;
    }

    void updateOptions() {
        if (okPressed) {
            if (menuIndex == 0) {
                musicEnabled = !musicEnabled;
                // Switching music off releases the player. Switching it on loads a new one.
                if (music != null && !musicEnabled) {
                    music.release();

                }
                if (musicEnabled) {
                    try {
                        loadMusic();
                    } catch (Exception ex) {
                    }
                }
            } else //vibration
            {
                vibrationEnabled = !vibrationEnabled;
            }
        } else if (backPressed) {
            // Options are saved when leaving the screen, with the other saved fields.
            persistGame(true);
            setScreen(2, GameCanvas.waitingText, "");
        }
    }

    void updateLevelSelect() {
        loadResources();
        setScreen(9, GameCanvas.waitingText, GameCanvas.selectLabel);
        // The cursor starts on the highest unlocked level. Example: levelCount 3 selects index 2.
        menuIndex = levelCount - 1;
    }

    void updateLevelText() {
        // Input counts only after the current wait has ended.
        if (delayElapsed > 0) {
            if (okPressed) {
                setScreen(10, GameCanvas.waitingText, GameCanvas.selectLabel);
                currentLevel = menuIndex;
            } else if (backPressed) {
                menuIndex = 0;
                // Back returns to state 1, whose update reloads the save and the title art.
                screenState = 1;
            }
        }
    }

    void updateLevelMenu() {
        if (okPressed) {
            setScreen(11, GameCanvas.waitingText, GameCanvas.selectLabel);
        } else if (backPressed) {
            setScreen(9, GameCanvas.waitingText, GameCanvas.selectLabel);
            menuIndex = levelCount - 1;
        }
    }

    void updateObjectives() {
        if (okPressed) {
            //money available
            if (money > 0) {
                setScreen(13, GameCanvas.waitingText, GameCanvas.doneLabel);
                selectedSprite = 4;

                //select next sprite
                selectNextSprite();
                menuIndex = selectedSprite;
            } else //no shop
            {
                screenState = 17;
            }
        } else if (backPressed) {
            screenState = 9;
            menuIndex = levelCount - 1;
        }
    }

    void updateSpriteSelect() {
        if (okPressed) {
            // Leaves the shop. The mission starts with soldier 0 selected.
            setScreen(17, "", "");
            selectedSprite = 0;
        } else if (backPressed) {
            setScreen(13, GameCanvas.waitingText, GameCanvas.doneLabel);
        }
    }

    void updateSpriteChoice() {
        if (okPressed) {
            // A dead soldier cannot be chosen to shop for.
            if (sprites[menuIndex].health > 0) {
                selectedSprite = menuIndex;
                setScreen(14, GameCanvas.waitingText, GameCanvas.selectLabel);
                menuIndex = 0;
            }
        } else if (backPressed) {
            setScreen(12, GameCanvas.yesLabel, GameCanvas.noLabel);
            GameCanvas.popupType = -1;
        }
    }

    void updateWeaponCategory() {
        //confirm
        if (okPressed) {
            shopCategory = menuIndex;
            menuIndex = 0;
            setScreen(15, GameCanvas.waitingText, GameCanvas.selectLabel);
        } else //cancel
        if (backPressed) {
            setScreen(13, GameCanvas.waitingText, GameCanvas.doneLabel);
            menuIndex = selectedSprite;
        }
    }

    void updateBuyItem() {
        if (okPressed) {
            boolean purchase = true;

            //equipment already owned or not needed
            if (shopCategory == 0) {
                // A purchase is refused when it would change nothing: the same equipment already
                // at count 3, ammo already at full magazine, or health already at 3. Example:
                // weapon 2 with 12 rounds cannot buy ammo.
                if (sprites[selectedSprite].equipment == menuIndex && sprites[selectedSprite].equipmentCount == 3 || menuIndex == 0 && sprites[selectedSprite].ammo == magazineSizes[sprites[selectedSprite].weapon] || menuIndex == 1 && sprites[selectedSprite].health == 3) {
                    purchase = false;
                }
            } //weapon already owned
            else if (shopCategory == 1 && sprites[selectedSprite].weapon == menuIndex + 1) {
                purchase = false;
            }

            //not enough money
            if (money < itemPrices[shopCategory][menuIndex]) {
                purchase = false;
            }

            if (cheatMode) {
                purchase = true;
            }

            //can buy
            if (purchase) {
                selectedItem = menuIndex;
                setScreen(16, GameCanvas.confirmLabel, GameCanvas.cancelLabel);
            } else //vibrate
            {
                if (vibrationEnabled) {
                    try {
                        Vibration.vibrate(100, 100);
                    } catch (Exception ex) {
                    }
                }
            }
        } else if (backPressed) {
            screenState = 14;
        }
    }

    void updateBuyConfirm() {
        if (okPressed) {
            setScreen(13, GameCanvas.waitingText, GameCanvas.doneLabel);
            menuIndex = selectedSprite;

            //equipment
            if (shopCategory == 0) {
                // Item 0 fills the magazine of the current weapon and item 1 restores full health.
                // Items 2 and 4 set a count of 3. Item 3 sets its equipment only.
                if (selectedItem == 0) {
                    sprites[selectedSprite].ammo = magazineSizes[sprites[selectedSprite].weapon];
                } else if (selectedItem == 1) {
                    sprites[selectedSprite].health = 3;
                } else if (selectedItem >= 2) {
                    if (selectedItem == 2) {
                        sprites[selectedSprite].equipmentCount = 3;
                    } else if (selectedItem == 4) {
                        sprites[selectedSprite].equipmentCount = 3;
                    }
                    sprites[selectedSprite].equipment = selectedItem;
                }
            } //weapons
            else {
                // Weapon items are offset by one, because weapon 0 is the starting weapon.
                int weapon = selectedItem + 1;

                //enable weapon
                sprites[selectedSprite].weapon = weapon;
                sprites[selectedSprite].ammo = magazineSizes[weapon];
            }

            //reduce money
            if (!cheatMode) {
                money -= itemPrices[shopCategory][selectedItem];
            }
            // Each purchase is saved at once, including the lower money.
            persistGame(true);
        } else if (backPressed) {
            setScreen(15, GameCanvas.waitingText, GameCanvas.selectLabel);
        }
    }

    void updateMissionLoad() {
        objectiveDone[0] = false;
        objectiveDone[1] = false;
        hasKeycard = false;

        try {
            // Level files are named "/m" plus the index plus ".st6". The second argument is true
            // for any difficulty above 0.
            tileMap.loadLevel(new StringBuffer().append("/m").append(currentLevel).append(".st6").toString(), difficulty > 0);
        } catch (Exception ex) {
            // A level that fails to load returns to the level list.
            screenState = 8;
            return;
        }

        // screenState is 17 here, so this loads the mission art and frees the menu art.
        loadResources();

        //reset timers
        startTime = System.currentTimeMillis();

        pickupName = "";
        setDelay(0);
        earnedPoints = 0;
        showEquipment = false;

        //reset thrown item
        sprites[28].posY = -100;
        sprites[28].posX = -100;
        sprites[28].value = -1;
        playerCaught = hasKeycard = alarmRaised = false;

        //select another sprite if the first one is dead
        if (sprites[0].health <= 0) {
            selectNextSprite();
        }

        // The play clock starts near 0 for the time-limit objective.
        elapsedTime = System.currentTimeMillis() - startTime;

        //set screen
        setScreen(18, "", "");

        GameCanvas.popupType = -1;
        // Full minimap scale allows movement from the first frame.
        tileMap.shakeY = tileMap.frameDelay;

        // Saved at the start of each mission.
        persistGame(true);

        specialOpsJustUnlocked = false;
    }

    void updateGameplay(int key) {
        int i = 0, j = 0, moveX, moveY, x, y, width, height, direction;

        // Runs first, so the key that dismisses a pickup text is cleared before the other handlers
        // see it.
        clearPendingInput();
        toggleEquipmentView();
        updateMinimap(key);

        //select next sprite (key 5)
        if (keyPressed == 53) {
            selectNextSprite();
        }

        // Walking is allowed only in normal view with the minimap scale at full, so holding '#'
        // freezes the soldier.
        if (!GameCanvas.thermalView && tileMap.shakeY >= tileMap.frameDelay) {
            moveX = 0;
            moveY = 0;
            if (lastKey == -3) {
                moveX = -moveSpeed;
            } else if (lastKey == -4) {
                moveX = moveSpeed;

            } else if (lastKey == -1) {
                moveY = -moveSpeed;
            } else if (lastKey == -2) {
                moveY = moveSpeed;

            }
            moveSprite(sprites[selectedSprite], moveX, moveY, true);
        } else //thermal view
        {
            if (GameCanvas.thermalView) {
                //fast movement
                GameCanvas.scrollX >>= 1;
                GameCanvas.scrollY >>= 1;
                if (lastKey == -3) {
                    GameCanvas.scrollX = -((Canvas) GameCanvas.instance).getWidth() / 3;
                } else if (lastKey == -4) {
                    GameCanvas.scrollX = ((Canvas) GameCanvas.instance).getWidth() / 3;
                } else if (lastKey == -1) {
                    GameCanvas.scrollY = -((Canvas) GameCanvas.instance).getHeight() / 3;
                } else if (lastKey == -2) {
                    GameCanvas.scrollY = ((Canvas) GameCanvas.instance).getHeight() / 3;
                }
            }
        }

        //charge flashbang while key 0 is held
        if (key == 48 && sprites[selectedSprite].equipment == 4 && throwCharge < 19) {
            throwCharge++;
        }


        //check use action (key 0 pressed)
        if (keyPressed == 48) {
            //thermal goggles
            if (sprites[selectedSprite].equipment == 3) {
                //toggle view
                GameCanvas.thermalView = !GameCanvas.thermalView;
                //reset scrolling
                if (!GameCanvas.thermalView) {
                    GameCanvas.scrollY = GameCanvas.scrollX = 0;
                }
            } //flashbang
            else if (sprites[selectedSprite].equipment == 4) {
                //not charged enough
                if (throwCharge < 8) {
                    throwCharge = 0;
                } else {
                    // Flight length is twice the charge, and each frame moves value >> 2 px. Example:
                    // charge 10 gives value 20 and a first step of 5 px, shrinking as y falls.
                    sprites[28].value = throwCharge << 1;
                    //reset charge
                    throwCharge = 0;

                    //setup item for throw
                    sprites[28].facing = sprites[selectedSprite].facing;
                    sprites[28].role = -1;
                    sprites[28].posX = sprites[selectedSprite].posX;
                    sprites[28].posY = sprites[selectedSprite].posY;

                    //update flashbangs
                    sprites[selectedSprite].equipmentCount--;
                    if (sprites[selectedSprite].equipmentCount <= 0) {
                        sprites[selectedSprite].equipment = -1;
                    }
                }
            }
        }

        //update thrown item
        if (sprites[28].value >= 0) {
            //get direction
            direction = sprites[28].facing;

            //move sprite
            moveX = dirX[direction] * (sprites[28].value >> 2);
            // sprites[28].value counts down the flight. It reaches 0 on the explosion frame and -1
            // after it, which stops all further handling.
            moveY = dirY[direction] * (sprites[28].value >> 2);

            //enable thrown item
            sprites[28].health = 3;

            //decrease remaining flight
            sprites[28].value--;

            //if not out of range
            if (sprites[28].value > 0) {
                moveSprite(sprites[28], moveX, moveY, true);
            }

            //explode
            if (sprites[28].value == 0) {
                setDelay(0);

                //vibrate
                if (vibrationEnabled) {
                    try {
                        Vibration.vibrate(100, 75);
                    } catch (Exception ex) {
                    }
                }

                //update camera
                moveSprite(sprites[selectedSprite], 0, 0, true);

                //stun every enemy in range
                for (i = 0; i < spriteCount; i++) {
                    if (sprites[i].role == 2) {
                        x = sprites[i].posX - sprites[28].posX;
                        y = sprites[i].posY - sprites[28].posY;

                        //check if in range
                        if (Math.abs(x) < alertRange && Math.abs(y) < alertRange) {
                            // At 40 per frame, 3400 means 85 frames stunned, and the thrower's 600
                            // below means 15.
                            sprites[i].stunTimer = 3400;
                        }
                    }
                }

                setDelay(1200);

                sprites[selectedSprite].stunTimer = 600;
            }
        }

        //enemies & items
        moveY = moveX = 0;
        for (i = 0; i < spriteCount; i++) {
            //draw order
            spriteOrder[i] = (byte) i;

            //stun timer
            if (sprites[i].stunTimer >= 0) {
                // moveSprite checks the stun timer.
                sprites[i].stunTimer -= 40;
            }

            //enemies
            if (sprites[i].role == 2) {
                //movement type
                x = sprites[i].kind;
                direction = sprites[i].facing;

                //column move
                if (x == 6) {
                    //move up
                    if (direction == 1) {
                        moveSprite(sprites[i], 0, -patrolSpeed, false);
                    } else //down
                    {
                        moveSprite(sprites[i], 0, patrolSpeed, false);
                    }
                } //row move
                else if (x == 5) {
                    //move left
                    if (direction == 2) {
                        moveSprite(sprites[i], -patrolSpeed, 0, false);
                    } else //right
                    {
                        moveSprite(sprites[i], patrolSpeed, 0, false);
                    }
                }
            }

            //sprite position
            x = sprites[i].posX;
            y = sprites[i].posY;

            //visible if its cell is revealed and it is on screen
            if (!tileMap.hidden[x / 18 + (y / 18) * 32] && y <= GameCanvas.cameraY + ((Canvas) GameCanvas.instance).getHeight() && y + 18 >= GameCanvas.cameraY && x <= GameCanvas.cameraX + ((Canvas) GameCanvas.instance).getWidth() && x + 11 >= GameCanvas.cameraX) {
                // visible marks sprites whose cell is revealed and whose 11x18 box overlaps the
                // screen. Only these can be touched.
                sprites[i].visible = true;
            } //not visible
            else {
                sprites[i].visible = false;
            }

            //check interaction
            for (j = 5; j < spriteCount; j++) {
                if (sprites[j].visible) {
                    //check item & not equal
                    if (i != j && sprites[i].health > 0 && sprites[j].health > 0 && (sprites[j].role != sprites[i].role || sprites[i].role != 2)) {
                        moveX = Math.abs(sprites[j].posX - x);
                        moveY = Math.abs(sprites[j].posY - y);
                        width = sprites[j].role;
                        // A role-0 target is touched within 14 px on each axis, any other within
                        // 10.
                        height = width == 0 ? attackRange - 6 : 10;

                        //collision
                        if (moveX <= height && moveY <= height) {
                            //soldier takes the item or kills the enemy
                            if (width != 0 && i < 5) {
                                sprites[j].health = 0;
                            }

                            //item flags
                            direction = sprites[j].value;

                            //item
                            if (width == 1) {
                                GameCanvas.popupType = width;
                                setDelay(0);
                                // Bits 1 and 4 of the item value add flags 4 and 8 to the popup,
                                // and each bit is cleared once shown. Example: value 5 gives popup
                                // 1 | 4 | 8 = 13 and a 2.5 s wait.
                                if ((direction & 1) > 0) {
                                    sprites[j].value &= 0xfe;
                                    GameCanvas.popupType |= 4;
                                }
                                if ((direction & 4) > 0) {
                                    sprites[j].value &= 0xfb;
                                    GameCanvas.popupType |= 8;
                                    setDelay(2500);
                                }
                            } //enemy
                            else if (width == 2 && i < 5) {
                                GameCanvas.popupType = 2;
                                setDelay(0);
                            }
                        }
                    }
                }
            }

            //escort mission
            if (tileMap.modes[0] == 4 || tileMap.modes[1] == 4) {
                //distance to escorted sprite
                moveX = sprites[selectedSprite].posX - sprites[tileMap.lockedIndex].posX;
                moveY = sprites[selectedSprite].posY - sprites[tileMap.lockedIndex].posY;

                x = Math.abs(moveX);
                y = Math.abs(moveY);
                direction = attackRange + 10;

                width = x + y;

                //reached escorted sprite
                if (!playerCaught && x < 10 && y < 10 && sprites[tileMap.lockedIndex].visible) {
                    GameCanvas.popupType = 0;
                    setDelay(0);
                    playerCaught = true;
                    moveSprite(sprites[tileMap.lockedIndex], moveX >> 1, moveY >> 1, false);
                }

                //follow the soldier
                if (playerCaught && width < direction && width > attackRange) {
                    moveX = moveX >> 2;
                    moveY = moveY >> 2;

                    if (x < y) {
                        moveX <<= 1;
                    } else {
                        moveY <<= 1;
                    }

                    moveSprite(sprites[tileMap.lockedIndex], moveX, moveY, false);
                }
            }
        }

        //sort draw order by y
        sortSpritesByY();

        //clear pending input
        pendingAction = keyPressed = 0;

        //mission objectives
        for (i = 0; i < 2; i++) {
            //current mode
            switch (tileMap.modes[i]) {
                //exit
                case 0:
                //extraction point
                case 3:
                    for (j = 0; j < 5; j++) {
                        //soldier on goal cell
                        if (sprites[selectedSprite].posX / 18 == tileMap.goalX && (sprites[selectedSprite].posY / 18) == tileMap.goalY) {
                            //normal exit
                            if (tileMap.modes[i] == 0) {
                                objectiveDone[i] = true;

                                // If the main mode is 6, reaching the goal ends the level at once
                                // with both objectives done.
                                if (tileMap.modes[0] == 6) {
                                    objectiveDone[0] = objectiveDone[1] = true;
                                    screenState = 1;
                                    loadResources();

                                    setScreen(23, GameCanvas.continueLabel, "");
                                }

                            } //wait at extraction point
                            else if (delayElapsed > 2000 && lastKey == 0) {
                                screenState = 21;
                                setDelay(3000);
                            }
                        }
                    }
                    break;

                //kill all enemies
                case 2:
                    objectiveDone[i] = true;
                    for (j = 0; j < spriteCount; j++) {
                        if (sprites[j].role == 2 && sprites[j].health > 0) {
                            objectiveDone[i] = false;
                            break;
                        }
                    }
                    break;

                //collect all items
                case 1:
                    objectiveDone[i] = true;
                    for (j = 0; j < spriteCount; j++) {
                        if (sprites[j].role == 1 && sprites[j].health > 0) {
                            objectiveDone[i] = false;
                            break;
                        }
                    }
                    break;

                //escort to location
                case 4:
                    // Escort succeeds when the escorted sprite is within attackRange px, on each
                    // axis, of the top-left pixel of the goal cell.
                    if (Math.abs(sprites[tileMap.lockedIndex].posX - tileMap.goalX * 18) <= attackRange && Math.abs(sprites[tileMap.lockedIndex].posY - tileMap.goalY * 18) <= attackRange) {
                        objectiveDone[i] = true;
                    }
                    break;

                //time limit
                case 5:
                    // The time limit is timeLimit * 10000 ms; 9 gives 90 s. If the main
                    // objective runs out of time, the level ends.
                    if (!cheatMode && elapsedTime > tileMap.timeLimit * 10000) {
                        objectiveDone[i] = false;

                        //main objective failed
                        if (i == 0) {
                            screenState = 1;
                            loadResources();

                            setScreen(23, GameCanvas.continueLabel, "");
                        }
                    }
                    break;

            }

            //objective completed?
            if (objectiveDone[0] || (objectiveDone[1] && tileMap.modes[0] == 5)) {
                if (tileMap.modes[0] == 5 && objectiveDone[1]) {
                    objectiveDone[0] = true;
                }
                // Switching to state 1 before loadResources frees the mission data and reloads the
                // title art for the result screens.
                screenState = 1;
                loadResources();

                setScreen(23, GameCanvas.continueLabel, "");
            }
        }
    }

    void updateDuel(int key) {
        // The right digit during phase 2, with ammo left, ends the wait and resets the delay.
        if (key - 48 == duelKey && duelPhase == 2 && sprites[selectedSprite].ammo > 0) {
            duelPhase = 4;
            setDelay(0);
        }

        //update elapsed time
        if (duelPhase == 2 && delayElapsed > GameCanvas.keyDelay) {
            // Reaction time is measured from keyShownTime once the key prompt's delay has passed.
            reactionTime = (int) (System.currentTimeMillis() - keyShownTime);
        }

        // Clearing the held key means one press cannot count across several frames.
        lastKey = keyPressed = 0;
    }

    void updateTransition() {
        //alternate mission mode
        if (tileMap.modes[0] != 3) {
            objectiveDone[1] = objectiveDone[0] = true;
        } else //main objective complete
        {
            objectiveDone[0] = true;
        }

        // The result screen waits for the 3 s delay set when the transition began.
        if (delayElapsed > 0) {
            screenState = 1;
            loadResources();

            setScreen(23, GameCanvas.continueLabel, "");
        }
    }

    void updatePause() {
        if (backPressed) {
            // Abandoning a level lowers levelCountLoaded, so the next list load flags new levels.
            // No points are added.
            levelCountLoaded--;
            persistGame(true);
            // Loading with state 1 frees the mission and reloads the title art, then the level
            // list is shown.
            screenState = 1;
            loadResources();

            //level list
            screenState = 8;
        } else if (okPressed) {
            if (duelPhase >= 0) {
                setScreen(20, "", "");
            } else {
                setScreen(18, "", "");
            }
        }
    }

    void updateNextLevel() {
        if (okPressed) {
            setScreen(24, "", GameCanvas.doneLabel);
        }
    }

    void updateRestart() {
        if (backPressed) {
            //increase money
            money += earnedPoints;

            //unlock next level
            if (objectiveDone[0] && currentLevel == levelCount - 1) {
                levelCount++;
            }

            for (int i = 0; i < 5; i++) {
                if (sprites[i].health <= 0) {
                    // Dead soldiers are saved with health -50, which fits in the signed byte the
                    // save uses. The menus skip any health of 0 or below.
                    sprites[i].health = -50;
                }
            }

            persistGame(true);
            screenState = 1;
            loadResources();

            //level list
            screenState = 8;
        }
    }

    /**
     * Any key clears savedGameExists, saves, and goes to the title load screen.
     */
    void updateGameEnd() {
        if (keyPressed != 0) {
            savedGameExists = false;
            persistGame(true);
            screenState = 1;
            loadResources();
        }
    }

    void clearPendingInput() {
        //dismiss pickup message
        if (keyPressed != 0 && delayElapsed > 0) {
            // A key that closes a pickup text ends the text. If it is '5', it is also consumed, so
            // it does not switch soldiers in the same frame.
            if (keyPressed == 53 && pickupName.compareTo("") != 0) {
                keyPressed = 0;
            }
            pickupName = "";
        }
    }

    void toggleEquipmentView() {
        //toggle equipment display (key *)
        if (keyPressed == 42) {
            showEquipment = !showEquipment;
        }

    }

    void updateMinimap(int key) {
        boolean fastMove = false;

        //holding #
        if (key == 35) {
            // Holding '#' halves shakeY each frame.
            tileMap.shakeY >>= 1;
            fastMove = true;
        } //released #
        else if (keyPressed == 35) {
            // Setting the lowest bit on release keeps a value that reached 0 from staying there,
            // because 0 doubled stays 0.
            tileMap.shakeY |= 1;

        }

        //not held and not max
        if (tileMap.shakeY < tileMap.frameDelay && fastMove == false) {
            //grow back up to max
            tileMap.shakeY <<= 1;
            if (tileMap.shakeY > tileMap.frameDelay) {
                tileMap.shakeY = tileMap.frameDelay;
            }
        }
    }

    /**
     * bubble sorts the draw order of the sprites by y.
     */
    static void sortSpritesByY() {
        // Bubble sort of spriteOrder by y, so lower sprites are drawn later. Index i + 1 stays
        // below spriteCount.
        int i, temp;
        boolean swap = false;

        do {
            i = 0;
            swap = false;
            do {
                if (sprites[spriteOrder[i]].posY > sprites[spriteOrder[i + 1]].posY) {
                    temp = spriteOrder[i];
                    spriteOrder[i] = spriteOrder[i + 1];
                    spriteOrder[i + 1] = temp;
                    swap = true;
                }
                i++;
            } while (i + 1 < spriteCount);
        } while (swap);

        System.out.println("numSprites: " + spriteCount);
    }

    /**
     * reads a binary resource file from the jar
     */
    public static byte[] readResource(String name) {
        // The resource is read in 1 KB chunks until read returns 0 or less. A missing resource or
        // an IOException leaves the result null.
        InputStream is = Thread.currentThread().getClass().getResourceAsStream(name);
        byte[] output = null;

        if (is != null) {
            try {
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int length = 0;
                while ((length = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, length);
                }
                output = baos.toByteArray();
                baos.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return output;
    }
    /**
     * Saved as a full int. Shop purchases subtract from it and finished missions add earnedPoints.
     */
    static int money = 0;
    /**
     * When true, loading grants full progress, purchases skip the money check and price, and the
     * time limit is ignored.
     */
    public static boolean cheatMode = false;
}
