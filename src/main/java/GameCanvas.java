/*
 * Draws every screen of the game on a MIDP canvas and passes key events and visibility changes
 * into the shared static state of GameEngine. paint reads GameEngine.screenState to pick one
 * drawing routine, then draws the timer dial, the HUD bar, the pickup banner and the soft keys
 * over it. Several drawing routines also move the screen flow forward by writing screenState,
 * delays and counters, so painting has side effects. run steps the engine and recomputes
 * delayElapsed from delayUntil, and the screens read that value to time their transitions. All
 * layout values are static fields filled by the constructor, so the static drawing helpers depend
 * on a canvas having been built first.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Extends KeyCanvas and runs as the game's Runnable tick. run does the engine work, and paint does
 * the drawing, including the state changes tied to what is on screen.
 */
public class GameCanvas extends KeyCanvas implements Runnable {

    /**
     * Set by the constructor, so it refers to the most recently built canvas.
     */
    public static GameCanvas instance;

    /**
     * Screen positions are world positions minus cameraX and cameraY. centerX and centerY are half
     * the screen size and are computed once, in the constructor.
     */
    static int cameraX, cameraY, screenWidth, screenHeight, centerX, centerY;
    /**
     * When true, drawGameplay draws the thermal overview instead of the map, the vision cones and
     * the sprites.
     */
    static boolean thermalView = false;
    /**
     * scrollX and scrollY are added only in the thermal view and to the marker over the selected
     * operative. fadeOffset, fadeDirection and stageIndex drive the sliding pages of the credits.
     */
    static int scrollX = 0, scrollY = 0,
            fadeOffset = 0, fadeDirection = 1, stageIndex = 0;
    /**
     * smallFont is the default for HUD, menu and wrapped text. largeFont is used for headings and
     * is the font that sets the credit title spacing.
     */
    static Font smallFont, largeFont;
    /**
     * Fixed row step for wrapped text, menus and box heights. It is not taken from the font, so a
     * taller font would overlap its rows.
     */
    static int lineHeight = 12;
    /**
     * Set to 0 by the constructor. It makes the soft key bar shorter and moves the mission summary
     * heading down by the same amount.
     */
    static int titleOffset;
    /**
     * Drawn twice in drawDialogs, black and then white 2 px up and left, to give a shadowed label
     * above the HUD bar area.
     */
    static String watermark = "";
    static String backLabel = "Back",
            continueLabel = "Continue",
            exitLabel = "Exit",
            waitingText = "Please wait...";
    static String selectLabel = "Select", leaveLabel = "Leave";
    static String controlsLabel = "Controls", confirmLabel = "Confirm";
    static String cancelLabel = "Cancel", okLabel = "OK", doneLabel = "Done";
    /**
     * The leading newline puts the cost on its own row when drawWrappedText lays out the purchase
     * confirmation.
     */
    static String costPrefix = "\nCost: ";
    static String specialOpsLockedText =
            "Complete all missions to open Special Ops.";
    static String quitConfirmText = "Do you really want to quit?";
    static String yesLabel = "Yes", noLabel = "No";
    static String specialOpsUnlockedText =
            "Congratulations! You unlocked Special Ops!";
    /**
     * Replaced by a single-save version of the message in the constructor, so this initial text is
     * only seen before a canvas exists.
     */
    static String newGameWarning =
            "Creating a new game will delete all\npreviously saved games!\n\nDo you really want to continue?";
    static String objectivesText =
            "Primary Objective\n\nSecondary Objective";
    /**
     * Each label is followed by one number, in this order: objective points, rescue points, defeat
     * points and total. The embedded newlines put each entry on its own row.
     */
    static String[] missionResultLabels =
            {"Objectives: $", "\nRescued: $", "\nDefeated: $", "\n-------------------\nTotal: $"};
    static String missionCompletedText = "Mission Completed!";
    static String missionFailedText = "Mission Failed!";
    static String completedWord = "completed", incompleteWord = "incomplete";
    static String leaveShopText = "Leave the shop and start the mission?";
    /**
     * The leading newlines move the hint below the confirmation text, because both are drawn in
     * the same box from the same origin.
     */
    static String useKeysHint =
            "\n\n\n\n (Press 0 to use, Move with direction keys)";
    static String holdKeysHint = "\n\n\n\n (Press and hold 0 to use)";
    static String selectStageTitle = "Select Stage",
            loadingText = "Loading...";
    static String newFloorText = "New Floor Available";
    static String confirmPrefix = "Please confirm\n";
    static String lowAmmoText = "LOW AMMO!",
            outOfAmmoText = "OUT OF AMMO!";
    static String keycardText = "You got the Keycard!\n";
    static String doorLockedText = "Door Locked!",
            hostageFoundText = "Hostage found! ",
            operativeFoundText = "Operative Found!";
    static String pausedText =
            "-- PAUSED --\nContinue mission?\n Mission will fail if you Quit.";
    static String pauseLabel = "Pause",
            defusingText = "Defusing",
            redCellLabel = "Red Cell";
    static String allTerminatedText = "All Members terminated!",
            ammoPrefix = "Ammo ", pleaseWaitText = "Please wait...";
    static String onLabel = "On", offLabel = "Off", toggleLabel = "Toggle";

    /**
     * popupType -1 means no popup. Otherwise drawPopup reads it as flags: 1, 4 or 8 give the
     * hostage message, 4 adds the keycard, 8 raises the alarm, 0x10 means a locked door, exactly 2
     * shows the silent image and exactly 0 means an operative was found.
     */
    static int pendingCounter = 0, popupType = -1;

    /**
     * Computes all layout metrics from the canvas size and fonts. The static drawing helpers below
     * read these values.
     */
    public GameCanvas() {
        instance = this;
        cameraY = cameraX = 0;
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        titleOffset = 0;
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                Font.SIZE_MEDIUM);
        // -1 until an intro runs. drawIntro sets it to 0, and duel phase 1 then sets it to the
        // random wait before the key appears.
        keyDelay = -1;
        // maxRange is both the vision distance of a guard and the distance at which an operative
        // is near, for example 90 px on a 240 px wide screen. rangeLimit keeps the sideways spread
        // of a cone 14 px inside that, here 76 px.
        maxRange = screenWidth * 3 / 8;
        rangeLimit = maxRange - 14;
        // Replaces the default of 27 with the small font height plus 8 px of padding. The HUD bar,
        // the intro bars and several bottom margins use this value.
        hudBarHeight = smallFont.getHeight() + 8;
        newGameWarning =
                "Creating a new game will delete\nlast saved game!\n\nDo you really want to continue?";
    }

    /**
     * Builds one frame. It clears the screen only for the pause state, calls the routine for the
     * current screenState, then draws the overlays for the timed-mission dial, the HUD, the pickup
     * banner and the soft keys. Any exception ends the frame early.
     */
    public void paint(Graphics g) {
        // The pause screen draws only a box and the HUD over it, so the frame is filled black
        // first to hide the previous gameplay frame.
        if (GameEngine.screenState == 22) {
            g.setColor(0xFF000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        try {
            // Created again on every frame around the current Graphics. Only gameplay and the
            // intro use it, for alpha fills and the rotated vision cones.
            RegionDrawer rd = DrawerFactory.createDrawer(g);
            g.setFont(smallFont);
            // States 9 to 16, 23 and 24 share one routine that draws the stage select, the
            // briefing, the squad list, the shop and the mission summary screens.
            if ((GameEngine.screenState >= 9
                    && GameEngine.screenState <= 16)
                    || GameEngine.screenState == 23
                    || GameEngine.screenState == 24) {
                drawMenuScreens(g);
            } else {
                // A state missing from this switch, such as 26, draws nothing here but still gets
                // the overlays below.
                switch (GameEngine.screenState) {
                    case 0:
                        drawSplash(g);
                        break;

                    case 1:
                        // fall through
                    case 8:
                        drawWaitScreen(g);
                        break;

                    case 2:
                        // fall through
                    case 3:
                        // fall through
                    case 5:
                        drawDialogs(g);
                        break;

                    case 4:
                        drawNewGameWarning(g);
                        break;

                    case 6:
                        drawControls(g);
                        break;

                    case 7:
                        drawCredits(g);
                        break;

                    case 17:
                        drawLoadingScreen(g);
                        break;

                    case 18:
                        drawGameplay(g, rd);
                        break;

                    case 19:
                        drawIntro(g, rd);
                        break;

                    case 20:
                        drawDuel(g);
                        break;

                    case 21:
                        drawDefusingScreen(g);
                        break;

                    case 22:
                        drawPauseMenu(g);
                        break;

                    case 25:
                        drawMissionFailed(g);
                        break;

                    case 27:
                        drawOptions(g);
                        break;
                }
            }
            // timer dial for timed missions
            if (LevelMap.modes[0] == 5 || LevelMap.modes[1] == 5) {
                if (GameEngine.screenState >= 18
                        && GameEngine.screenState <= 21) {
                    // The red sector grows with elapsed time and is full at about timeLimit *
                    // 10000 ms, for example 600000 ms for 60. timeLimit must be at least 1, or factor
                    // is 0 and the division throws.
                    int factor = LevelMap.timeLimit * 1000 / 36;
                    // For example, timeLimit 60 gives factor 1666, and 300000 ms elapsed gives a
                    // 180 degree red half disc.
                    int degrees = (int) (GameEngine.elapsedTime / factor);
                    // Reset because the screen routines often leave a narrow clip in place, which
                    // would hide the dial.
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0xFFFFFF);
                    // The white disc is filled first, then the red sector from 0 degrees
                    // counterclockwise over the elapsed share, then a black outline around both.
                    g.fillArc(5, 5, 16, 16, 0, 360);
                    g.setColor(0xB00000);
                    g.fillArc(5, 5, 16, 16, 0, degrees);
                    g.setColor(0xFF000000);
                    g.drawArc(5, 5, 16, 16, 0, 360);
                }
            }
            // Covers gameplay (18), the intro (19), the duel (20) and pause (22). The defusing
            // screen (21) gets no HUD.
            if (GameEngine.screenState >= 18
                    && GameEngine.screenState <= 22
                    && GameEngine.screenState != 21) {
                // Both showNotify and drawIntro set shakeY equal to frameDelay. That hides the
                // LevelMap HUD until shakeY drops below frameDelay again.
                if (LevelMap.shakeY < LevelMap.frameDelay) {
                    LevelMap.drawHud(g);
                }
                // In a duel, drawDuel has already drawn the guard's bar at the top, so this adds
                // the operative's bar at the bottom.
                drawHudBar(g, GameEngine.soldierNames[GameEngine.selectedSprite],
                        GameEngine.sprites[GameEngine.selectedSprite].health,
                        GameEngine.sprites[GameEngine.selectedSprite].ammo);
                // The banner text needs a newline: the part before it is the right-aligned title
                // and the rest is the body. Without one, indexOf returns -1, substring throws, and
                // the catch in paint ends the frame.
                if (GameEngine.pickupName.compareTo("") != 0) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0xFAB445);
                    g.fillRect(5, 5, screenWidth - 10, lineHeight + 4);
                    g.setColor(0);
                    g.drawRect(5, 5, screenWidth - 10, lineHeight + 4);
                    int splitIdx = GameEngine.pickupName.indexOf("\n");
                    // Anchor 24 is TOP | RIGHT, so the title's right edge sits at screenWidth -
                    // 10.
                    g.drawString(GameEngine.pickupName.substring(0, splitIdx),
                            screenWidth - 10, 10, 24);
                    // Mode 2 draws the body left-aligned with an OK soft key, below the two-row
                    // title strip.
                    drawWrappedText(g, GameEngine.pickupName.substring(splitIdx + 1,
                            GameEngine.pickupName.length()), 5,
                            lineHeight * 2 + 5, screenWidth - 10,
                            screenHeight - (lineHeight * 2 + 10),
                            0, 2);
                }
            }

            // Drawn whenever either label is non-empty, on top of whatever the screen routine
            // drew, so the labels are always visible.
            if (GameEngine.stateArg1.equals("") == false ||
                    GameEngine.stateArg2.equals("") == false) {
                drawSoftKeys(g, GameEngine.stateArg1, GameEngine.stateArg2);
            }

        } catch (Exception e) {
            // Any exception drops the rest of this frame after a console message. The next paint
            // starts again from the top.
            System.out.println("Exception in paint!");
        }
    }

    /**
     * Draws the black status bar: the name, then unless it is the Red Cell bar an ammo icon and
     * count, then three HP pips. In gameplay with showEquipment on, it also draws a white panel
     * above the bar with equipment and weapon labels. The bar sits at the bottom for operatives
     * and at the top for redCellLabel.
     */
    public static void drawHudBar(Graphics g, String name,
                                  int health, int ammo) {
        int barH = hudBarHeight;
        g.translate(0, LevelMap.shakeY - LevelMap.frameDelay);

        int y = 0;
        // Only the Red Cell bar keeps y at 0. Every other name puts the bar along the bottom edge.
        if (name.compareTo(redCellLabel) != 0)
            y = screenHeight - barH;

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(smallFont);
        if (GameEngine.showEquipment &&
                GameEngine.screenState == 18) {
            g.setColor(0xFFFFFFFF);
            // The panel starts one bar height above the bar and is 100 px tall. The bar is painted
            // afterwards and covers its lower part, so only a strip shows above the bar.
            g.fillRoundRect(0, y - barH, screenWidth - 1, 100, 10, 10);
            g.setColor(0xFF000000);
            g.drawRoundRect(0, y - barH, screenWidth - 1,
                    100, 10, 10);

            g.setFont(smallFont);
            int eqType =
                    GameEngine.sprites[GameEngine.selectedSprite].equipment;
            if (eqType != -1) {
                // Equipment names come from shop category 0, indexed directly by the equipment
                // type.
                String eqLabel = GameEngine.shopItemNames[0][eqType];
                // Equipment type 2 shows as Kevlar, and types 2 and 4 append their remaining
                // count, kept in equipmentCount.
                if (eqType == 2)
                    eqLabel = "Kevlar";
                if (eqType == 2 || eqType == 4)
                    eqLabel = eqLabel + "(" +
                            GameEngine.sprites[GameEngine.selectedSprite].equipmentCount + ")";
                g.drawString(eqLabel, screenWidth - 5, y - barH + 5, 24);
            }

            int wpType =
                    GameEngine.sprites[GameEngine.selectedSprite].weapon;
            String wpLabel = "";
            if (wpType != -1) {
                // Weapon 0 has no shop entry, so shop names are indexed by weapon - 1; the shop
                // screen uses the same offset.
                if (wpType == 0) {
                    wpLabel = "Socom";
                } else {
                    wpLabel = GameEngine.shopItemNames[1][wpType - 1];
                    if (wpType == 3) wpLabel = "M4A1";
                }
            }
            // Anchor 20 is TOP | LEFT. Weapon type -1 leaves the label empty, so nothing visible
            // is drawn.
            g.drawString(wpLabel, 5, y - barH + 5, 20);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, y, screenWidth, barH);
        // On the pause screen only the empty black bar is drawn, with no text or pips.
        if (GameEngine.screenState != 22) {
            g.setColor(0xFFFFFFFF);
            int textY = y + 2;
            g.drawString(name, 5, textY + 2, 20);
            if (name.compareTo(redCellLabel) != 0) {
                // Sprite sheets are shown through a clip window: the image is drawn shifted so
                // that only one cell lands inside the clip. Here the 14 by 13 window shows the
                // cell that starts 26 px down in specialImage.
                g.setClip(centerX - 14, textY + 1, 14, 13);
                g.drawImage(GameEngine.specialImage,
                        centerX - 14, textY - 25, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawString("" + ammo, centerX + 4,
                        textY + 2, Graphics.TOP | Graphics.LEFT);
            }
            g.drawString("HP", screenWidth - 40,
                    textY + 2, Graphics.TOP | Graphics.LEFT);
            // Pip i is red while health is above i and white otherwise. Health 2 gives two red
            // pips and one white, and health above 3 still shows three.
            for (int i = 0; i < 3; i++) {
                g.setColor(0xFFFFFFFF);
                if (health > i)
                    g.setColor(0xB00000);
                g.fillRect(screenWidth - 22 + i * 7, textY + 2, 4, 8);
            }
        }
        // Cancels the current translation entirely, whatever it is, so later drawing starts from
        // the origin.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }


    /**
     * keyDelay is -1 after construction, 0 once the intro runs, and the random wait in ms from
     * phase 1 on.
     */
    static int keyDelay, maxRange, rangeLimit;

    /**
     * Draws the two duel cards. The left card comes from tBattleImage at x and the right from
     * ctBattleImage at y, each with a weapon overlay from weaponsImage. rowOffsets gives each
     * weapon row its horizontal span, and upgradeLevels gives the vertical offset used for it. The
     * result marks of phase 4 are drawn with them.
     */
    public static void drawUnitCard(Graphics g, int x, int y) {
        // Centres the background vertically. drawDuel computes the same top for the background, so
        // the cards line up with it.
        int top = (screenHeight - GameEngine.battleBackground.getHeight()) >> 1;
        int offsetA = 0, dimW = 0;
        // In phase 4, while reactionLimit is above the measured reactionTime, the left card
        // shows its frame 33 px along and drops its weapon overlay.
        if (GameEngine.duelPhase == 4 &&
                GameEngine.reactionLimit > GameEngine.reactionTime) {
            offsetA = 33;
            dimW = 15;
        }
        g.setClip(x, top + 4, 32 + dimW, 100);
        g.drawImage(GameEngine.tBattleImage, x - offsetA,
                top + 4, Graphics.TOP | Graphics.LEFT);

        // The guard's value picks the weapon row. rowOffsets[w] and rowOffsets[w + 1] bound its
        // span, so value + 1 must still be an index in rowOffsets.
        int wIndex =
                GameEngine.sprites[GameEngine.duelGuard].value;
        int mX = GameEngine.rowOffsets[wIndex];
        int mW = GameEngine.rowOffsets[wIndex + 1] - mX;
        int mY = GameEngine.upgradeLevels[wIndex];
        // The weapon overlay is drawn only when the left card has not switched to its shifted
        // frame.
        if (offsetA == 0) {
            g.setClip(22 + x, top + 14 + mY, mW, 15);
            g.drawImage(GameEngine.weaponsImage, 22 - mX + x,
                    top + 14 + mY, Graphics.TOP | Graphics.LEFT);
        }

        int cardX = 0, cardW = 0;
        if (GameEngine.duelPhase == 4) {
            // Time above the limit: the right card switches to its frame 45 px along and a mark is
            // drawn by the left card. The mark moves 5 px down and right when the opponent's
            // value is above 0.
            if (GameEngine.reactionLimit < GameEngine.reactionTime) {
                cardX = 45;
                cardW = 5;
                int startX = 40, startY = top + 15 - cardW;
                if (GameEngine.sprites[GameEngine.duelGuard].value > 0) {
                    startX += 5;
                    startY += 5;
                }
                g.setClip(startX - offsetA, startY, 13, 14);
                g.drawImage(GameEngine.specialImage, startX - offsetA,
                        startY - 39, Graphics.TOP | Graphics.LEFT);
            } else {
                int markY = top + 30;
                g.setClip(screenWidth - 50, markY, 13, 14);
                g.drawImage(GameEngine.specialImage, screenWidth - 50,
                        markY - 39, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The right card's clip widens by cardW, 5 px, when it shows the switched frame.
        g.setClip(y, top + 11, 45 + cardW, 100);
        g.drawImage(GameEngine.ctBattleImage, y - cardX,
                top + 11, Graphics.TOP | Graphics.LEFT);

        // Maps the weapon to weapon rows 3 to 5: -1 and 0 give 3, 1 and 2 give 4, 3 and above give 5.
        // The cap keeps the three-entry offB table in range.
        int wpIdx =
                (GameEngine.sprites[GameEngine.selectedSprite].weapon + 1 >> 1) + 3;
        if (wpIdx > 5) wpIdx = 5;
        mX = GameEngine.rowOffsets[wpIdx];
        mW = GameEngine.rowOffsets[wpIdx + 1] - mX;
        mY = GameEngine.upgradeLevels[wpIdx];
        // Picks a horizontal nudge for the overlay of each weapon row: 3 px for row 3, 1 px for
        // row 4 and 2 px for row 5.
        byte offB =
                new byte[]{
                        3, 1, 2
                }[wpIdx - 3];
        // The operative's weapon is drawn only while the right card shows its normal frame.
        if (cardX == 0) {
            g.setClip(y + offB, top + 34 + mY, mW, 15);
            g.drawImage(GameEngine.weaponsImage, y - mX + offB,
                    top + 35 + mY, 20);
        }
    }

    /**
     * Word-wraps text into a box and draws one row per lineHeight. Mode 0 gives Confirm and Cancel
     * soft keys, mode 1 Yes and No, mode 2 a left-aligned body with OK, and mode 3 text only, with
     * no box and no soft keys. Null or empty text draws nothing. Rows stop once the next row would
     * start more than areaH below the first.
     */
    public static void drawWrappedText(Graphics g, String text, int x, int y,
                                       int areaW, int areaH, int color, int mode) {
        if (text == null || text.compareTo("") == 0)
            return;
        // The box is one pixel narrower and shorter than the area, so its outline stays inside the
        // given width and height.
        if (mode != 3) {
            g.setColor(0xFAB445);
            g.fillRect(x, y, areaW - 1, areaH - 1);
            g.setColor(0);
            g.drawRect(x, y, areaW - 1, areaH - 1);
        }

        String okText = "", cancelText = "";
        if (mode == 0) {
            okText = confirmLabel;
            cancelText = cancelLabel;
        } else if (mode == 2) {
            okText = okLabel;
        } else if (mode == 1) {
            // On the quit prompt (state 5) the labels are swapped and No goes on the left key,
            // which matches the No and Yes labels drawDialogs uses there.
            if (GameEngine.screenState == 5) {
                okText = noLabel;
                cancelText = yesLabel;
            } else {
                okText = yesLabel;
                cancelText = noLabel;
            }
        }

        // Soft keys are drawn only when no popup is showing and the screen is not 9, 2 or 21.
        // Those screens draw their own bar or need none.
        if (mode != 3 && popupType == -1)
            if (GameEngine.screenState != 9 &&
                    GameEngine.screenState != 2 &&
                    GameEngine.screenState != 21)
                drawSoftKeys(g, okText, cancelText);

        // The credits screen (7) keeps the caller's font, so its titles can be drawn in the large
        // font.
        if (GameEngine.screenState != 7)
            g.setFont(smallFont);
        g.setColor(color);
        // Rows are wrapped to 20 px less than the area width, which leaves a 10 px margin on each
        // side of centred text.
        int spaceIdx = 0, startIdx = 0, lineIdx, maxW = areaW - 20, row = 0;
        int anchor = Graphics.TOP | Graphics.HCENTER;
        // Text is centred on the middle of the area by default. Mode 2 anchors it on the left, 10
        // px in from x.
        int cx = areaW / 2;
        if (mode == 2) {
            anchor = Graphics.TOP | Graphics.LEFT;
            cx = 10;
        }
        // The added space makes the end of the last word a break point. For "aa bb" the loop finds
        // breaks at 2 and 5, and the final row becomes "aa bb" rather than losing the last word.
        String wrapText = text + " ";
        // 8 px of top padding inside the box.
        y += 8;
        // Each pass moves spaceIdx to the next space. A newline at or before that space forces a
        // break just after the newline. No more spaces means a break at the end. If the text up to
        // the space still fits, the pass continues to widen the row. Otherwise the row is drawn up
        // to lineIdx, the previous break. For "aa bb cc", when "aa bb cc" is too wide, this gives
        // "aa bb" and then "cc".
        while (true) {
            // lineIdx is the last break point that still fits the width
            lineIdx = spaceIdx;
            int nextNL = wrapText.indexOf('\n', spaceIdx);
            spaceIdx = wrapText.indexOf(' ', spaceIdx + 1);
            // The break includes the newline itself, and the newline is then turned into a space
            // in the drawn segment.
            if (nextNL <= spaceIdx && nextNL >= 0) {
                spaceIdx = nextNL + 1;
                lineIdx = spaceIdx;
            } else if (spaceIdx < 0) {
                spaceIdx = wrapText.length();
            } else if (smallFont.stringWidth(wrapText.substring(startIdx,
                    spaceIdx)) < maxW) {
                continue;
            }

            // Skips the single space left at the start of a row that follows a break at a space.
            if (wrapText.charAt(startIdx) == ' ')
                startIdx++;
            // Stops when no text is left after the previous break.
            if (lineIdx >= wrapText.length() || startIdx >= wrapText.length())
                break;
            String segment = wrapText.substring(startIdx, lineIdx);
            // Newlines, tabs and carriage returns inside a row show as spaces, because drawString
            // does not lay out control characters.
            segment = segment.replace('\n', ' ');
            segment = segment.replace('\t', ' ');
            segment = segment.replace('\r', ' ');
            // Rows that would start past areaH are dropped. This return also skips the clip reset
            // at the end of the method.
            if (row * lineHeight > areaH)
                return;
            g.drawString(segment, x + cx, y + row * lineHeight,
                    anchor);
            row++;
            startIdx = lineIdx;
            if (spaceIdx >= wrapText.length())
                break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a vertical list with a highlighted row and writes GameEngine.menuIndex back within
     * range, which makes up and down navigation wrap. Rows scroll so the selection stays in view.
     * Some rows are greyed depending on the screen.
     */
    public static void drawMenu(Graphics g, int x, int y, int rowW, int rowH,
                                String[] options, int anchor) {
        int itemH, drawAnchor;
        // Clips to the list area so rows scrolled out of view are cut off at its edges.
        g.setClip(0, y - 2, screenWidth, rowH);
        int total = options.length;
        // On stage select (9) only the first levelCount entries are offered, which hides levels
        // not yet reached.
        if (GameEngine.screenState == 9 &&
                GameEngine.levelCount <= options.length)
            total = GameEngine.levelCount;
        // An index past the end becomes 0, and one below 0 becomes the last entry. For example,
        // pressing up on row 0 of 4 selects row 3.
        GameEngine.menuIndex =
                (GameEngine.menuIndex >= total) ? 0 : GameEngine.menuIndex;
        GameEngine.menuIndex =
                (GameEngine.menuIndex < 0) ? total - 1 : GameEngine.menuIndex;
        itemH = lineHeight + 3;
        drawAnchor = Graphics.TOP | Graphics.HCENTER;
        // Stage select draws left-aligned text at x = 10. Doubling rowW makes the highlight,
        // centred on x, still cover the full screen width.
        if (GameEngine.screenState == 9) {
            drawAnchor = Graphics.TOP | Graphics.LEFT;
            x = 10;
            rowW = rowW * 2;
        }
        // With rowH 80 and itemH 15, 5 rows fit. For 12 options, menuIndex 5 shows rows 1 to 5.
        // menuIndex 7 reaches total - 5 and the view jumps to rows 7 to 11.
        int itemsPerScreen = rowH / itemH;
        int scrollTop = Math.max(0, GameEngine.menuIndex - itemsPerScreen + 1);
        if (GameEngine.menuIndex >= total - itemsPerScreen)
            scrollTop = total - itemsPerScreen;
        if (scrollTop < 0)
            scrollTop = 0;
        int scrollBottom = Math.min(scrollTop + itemsPerScreen, total);
        int selDrawIdx = GameEngine.menuIndex - scrollTop;
        for (int i = scrollTop; i < scrollBottom; i++) {
            if (i == GameEngine.menuIndex) {
                g.setColor(0xB00000);
                // The highlight is lineHeight tall and starts 1 px above the text row.
                g.fillRect(x - rowW / 2, y + selDrawIdx * itemH - 1,
                        rowW, lineHeight);
                g.setColor(0xFFFFFFFF);
            } else {
                g.setColor(0);
                // Greyed entries are dead operatives in the squad list (13), the second title
                // entry until a game is saved, and the second entry of screen 3 until Special Ops
                // is unlocked. Greying changes only the colour; each screen decides what choosing a
                // grey entry does.
                if ((GameEngine.screenState == 13 &&
                        (GameEngine.sprites[i]).health <= 0) ||
                        (
                                GameEngine.screenState == 2 && i == 1 &&
                                        !
                                                GameEngine.savedGameExists)
                        || (GameEngine.screenState == 3 && i == 1 &&
                        !GameEngine.specialOpsUnlocked))
                    g.setColor(0xFF707070);
            }

            // Rows are placed by their offset from scrollTop, so the first visible option is
            // always at y.
            g.drawString(options[i], x, y + (i - scrollTop) * itemH,
                    drawAnchor);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the red bar along the bottom with the left label at the bottom-left and the right
     * label at the bottom-right. Empty labels just leave that side blank.
     */
    public static void drawSoftKeys(Graphics g, String left, String right) {
        int barH = lineHeight + 3 - titleOffset;
        g.setColor(0xB00000);
        g.fillRect(0, screenHeight - barH - 1, screenWidth - 1, barH);
        g.setColor(0);
        g.drawRect(0, screenHeight - barH - 1, screenWidth - 1, barH);
        g.setFont(smallFont);
        g.setColor(0xFFFFFF);
        g.drawString(left, 5, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(right, screenWidth - 5, screenHeight - 2,
                Graphics.BOTTOM | Graphics.RIGHT);
    }


    /**
     * Folds key -5 into -6 so both codes act as the same key. lastKey holds the key that is down,
     * and pendingKey records the press for the engine to consume.
     */
    protected void setPressedKey(int keyCode) {
        if (keyCode == -5)
            keyCode = -6;
        GameEngine.lastKey = keyCode;
        GameEngine.pendingKey = keyCode;
    }

    /**
     * Clears the held key and stores the released code in GameEngine.keyPressed, with the same -5
     * to -6 folding as for presses.
     */
    protected void setReleasedKey(int keyCode) {
        if (keyCode == -5)
            keyCode = -6;
        GameEngine.lastKey = 0;
        GameEngine.keyPressed = keyCode;
    }

    /**
     * When the canvas becomes visible again, input and updates resume. If play (states 18 to 21)
     * was interrupted with no pickup banner up, the game goes to the pause prompt, and the
     * LevelMap HUD is hidden while a tile map is loaded.
     */
    protected void showNotify() {
        GameEngine.paused = false;
        if (GameEngine.screenState >= 18
                && GameEngine.screenState <= 21
                && GameEngine.pickupName.equals("")) {
            GameEngine.setScreen(22, continueLabel, exitLabel);
            if (GameEngine.tileMap != null)
                LevelMap.shakeY = LevelMap.frameDelay;
        }
    }


    /**
     * While paused, run skips both the engine update and the delayElapsed refresh.
     */
    protected void hideNotify() {
        GameEngine.paused = true;
    }

    /**
     * Once the vendor image is loaded, titleScreenImage is drawn for one frame, then dropped, and the
     * 3000 ms delay is set. Afterwards the vendor image shows while delayElapsed is between 0 and
     * 3000 ms; past 3000 ms the flow moves to state 1.
     */
    void drawSplash(Graphics g) {
        // Both images must be loaded before this first-frame branch runs. Clearing
        // titleScreenImage makes it run once only.
        if (GameEngine.titleScreenImage != null && GameEngine.vendorImage != null) {
            g.drawImage(GameEngine.titleScreenImage, centerX, centerY,
                    Graphics.VCENTER | Graphics.HCENTER);
            GameEngine.setDelay(3000);
            GameEngine.titleScreenImage = null;
            return;
        }
        // At exactly 0 or 3000 ms, and before the delay starts, nothing is drawn by this routine
        // on that frame.
        if (GameEngine.delayElapsed > 0L &&
                GameEngine.delayElapsed < 3000L) {
            g.setGrayScale(255);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (GameEngine.vendorImage != null)
                g.drawImage(GameEngine.vendorImage, centerX,
                        screenHeight / 3, Graphics.HCENTER | Graphics.TOP);
        } else if (GameEngine.delayElapsed > 3000L) {
            // Restarts the delay and moves to the wait screen with level 0 selected.
            GameEngine.setDelay(0);
            GameEngine.screenState = 1;
            GameEngine.currentLevel = 0;
        }
    }

    /**
     * Shows a black "please wait" screen. In state 1 it moves to the title menu (2) after one
     * frame. State 8 stays here until something else changes the state.
     */
    void drawWaitScreen(Graphics g) {
        g.setColor(0xFF000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFFFF);
        g.setFont(smallFont);
        g.drawString(pleaseWaitText,
                centerX, centerY - lineHeight, Graphics.TOP | Graphics.HCENTER);
        if (GameEngine.screenState == 1) {
            GameEngine.setScreen(2, selectLabel, "");
        }
    }

    /**
     * Draws the title image and watermark, then a menu box on the title screen (2) once 2000 ms
     * have passed, or at once on screen 3. It adds the locked Special Ops note, the quit prompt on
     * screen 5, and the unlock message.
     */
    void drawDialogs(Graphics g) {
        if (GameEngine.titleImage != null)
            g.drawImage(GameEngine.titleImage, getWidth() >> 1, getHeight() >> 1,
                    Graphics.VCENTER | Graphics.HCENTER);
        g.setGrayScale(0);
        g.drawString(watermark, screenWidth - 2, screenHeight - hudBarHeight - 2,
                Graphics.BOTTOM | Graphics.RIGHT);
        g.setGrayScale(255);
        g.drawString(watermark, screenWidth - 4, screenHeight - hudBarHeight - 4,
                Graphics.BOTTOM | Graphics.RIGHT);
        String softLeft = selectLabel, softRight = "";
        if ((GameEngine.delayElapsed > 2000L &&
                GameEngine.screenState == 2) ||
                GameEngine.screenState == 3) {
            // The box height fits the title menu items plus three extra rows and 16 px. For
            // example, 3 items with a 13 px font give 94 px, centred vertically.
            int dialogH = smallFont.getHeight() * ((GameEngine.menuItems[0]).length + 3) + 16;
            int offY = (screenHeight - dialogH) / 2;
            // Screen 3 uses a fixed two-row box near the top instead.
            if (GameEngine.screenState == 3) {
                dialogH = lineHeight * 2 + 16;
                offY = 20;
            }
            g.setColor(0xFAB445);
            g.fillRect(20, offY - 5, screenWidth - 40, dialogH);
            g.setColor(0);
            g.drawRect(20, offY - 5, screenWidth - 40, dialogH);
            // menuItems is indexed by screenState - 2, so the title screen uses list 0 and screen
            // 3 uses list 1.
            drawMenu(g, centerX, offY, screenWidth - 41, dialogH,
                    GameEngine.menuItems[GameEngine.screenState - 2], -1);
            if (GameEngine.screenState == 3) {
                softLeft = backLabel;
                if (GameEngine.specialOpsUnlocked == false) {
                    int warnH = lineHeight * 3;
                    int topY = screenHeight - hudBarHeight - 5 - warnH;
                    drawWrappedText(g, specialOpsLockedText, 0, topY,
                            screenWidth, warnH + 10, 0, 0);
                }
            }
        }

        // The quit prompt is drawn with mode 1, which on state 5 puts No on the left key.
        if (GameEngine.screenState == 5) {
            drawWrappedText(g, quitConfirmText, 10, 30, screenWidth - 20,
                    lineHeight * 2 + 20, 0xFF000000, 1);
            softLeft = noLabel;
            softRight = yesLabel;
        }

        // delayElapsed is the time since delayUntil, as computed in run, so it is negative while
        // that moment is still ahead. The unlock message shows while it is more than 1000 ms away.
        if (GameEngine.delayElapsed < -1000L && GameEngine.specialOpsJustUnlocked) {
            drawWrappedText(g, specialOpsUnlockedText, 10,
                    20, screenWidth - 20, 60, 0, 0);
        }
    }

    /**
     * Shows the two toggles, music and vibration, each label followed by On or Off. drawMenu
     * handles the selection.
     */
    void drawOptions(Graphics g) {
        g.drawImage(GameEngine.titleImage, 0, 0,
                Graphics.TOP | Graphics.LEFT);
        String[] optsText = {"", ""};
        int boxH = smallFont.getHeight() * 4;
        g.setColor(0xFAB445);
        g.fillRect(20, 20, screenWidth - 40, boxH);
        g.setColor(0);
        g.drawRect(20, 20, screenWidth - 40, boxH);
        optsText[0] = GameEngine.optionLabels[0] +
                (GameEngine.musicEnabled ? onLabel : offLabel);
        optsText[1] = GameEngine.optionLabels[1] +
                (GameEngine.vibrationEnabled ? onLabel : offLabel);
        drawMenu(g, screenWidth >> 1, 25, screenWidth - 41,
                screenHeight - 40, optsText, 0);
    }

    /**
     * Draws the new-game warning as a full-screen confirm box and asks the VM to collect garbage
     * on every frame this screen is up.
     */
    void drawNewGameWarning(Graphics g) {
        drawWrappedText(g, newGameWarning, 0, 0, screenWidth, screenHeight,
                0, 0);
        System.gc();
    }

    /**
     * Draws the controls heading in the large font and the controls text below it, in white with
     * mode 3, on a dark fill.
     */
    void drawControls(Graphics g) {
        g.setColor(0x05000020);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(largeFont);
        g.setColor(0xFED459);
        g.drawString(controlsLabel, centerX, 2,
                Graphics.TOP | Graphics.HCENTER);
        drawWrappedText(g, GameEngine.controlsText, 0,
                largeFont.getHeight() + 5, screenWidth, screenHeight,
                0xFFFFFF, 3);
    }

    /**
     * Shows one credits page at a time. The title slides in from the right and the body from the
     * left, each halving its offset per frame. After 3000 ms they slide back out, doubling from 1
     * up to 1024, and at 4500 ms the next page starts from 1024. After the last page the game
     * returns to the title menu.
     */
    void drawCredits(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // fadeOffset reaches 0 by halving. Setting it to 1 and reversing the direction starts the
        // slide out.
        if (GameEngine.delayElapsed > 3000L && fadeOffset == 0) {
            fadeOffset = 1;
            fadeDirection = -fadeDirection;
        }
        // Advances the page and restarts at offset 1024 with the direction reversed again, so the
        // new page slides in.
        if (GameEngine.delayElapsed > 4500L) {
            stageIndex++;
            GameEngine.setDelay(0);
            fadeOffset = 1024;
            fadeDirection = -fadeDirection;
        }
        // Returns to the title screen. A 6000 ms delay is set when Special Ops was just unlocked,
        // which drawDialogs uses to time the unlock message.
        if (stageIndex >= (GameEngine.creditsText[0]).length) {
            GameEngine.setScreen(2, selectLabel,
                    "");
            if (GameEngine.specialOpsJustUnlocked)
                GameEngine.setDelay(6000);
            return;
        }
        g.setFont(largeFont);
        drawWrappedText(g, GameEngine.creditsText[0][stageIndex],
                fadeOffset, 20, screenWidth, screenHeight,
                0xB00000, 3);
        g.setFont(smallFont);
        int offY = 25 + largeFont.getHeight();
        // The body of page 8 starts near the top instead of below the title.
        if (stageIndex == 8)
            offY = 5;
        drawWrappedText(g, GameEngine.creditsText[1][stageIndex],
                -fadeOffset, offY, screenWidth, screenHeight,
                0xFFFFFF, 3);
        if (fadeDirection > 0) {
            fadeOffset >>= 1;
        } else {
            fadeOffset <<= 1;
        }
        // Caps the slide at 1024 px either way, which also clamps the 4096 starting offset on the
        // first frame.
        if (fadeOffset > 1024) {
            fadeOffset = 1024;
        } else if (fadeOffset < -1024) {
            fadeOffset = -1024;
        }
        g.setGrayScale(255);
        g.drawString("support@studio.example", screenWidth >> 1,
                screenHeight - hudBarHeight - 5,
                Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Scratch polygon for the vision cone of a guard, in the order apex, corner, corner or tip,
     * and last point. It is rebuilt for each guard. The ray fields hold that guard's bounding box
     * in world pixels.
     */
    static int[] pathXs = {0, 0, 0, 0}, pathYs = {0, 0, 0, 0};
    static int rayTop, rayLeft, rayBottom, rayRight;

    /**
     * Draws the stage select (9), the briefing (10, 11), the shop and squad screens (12 to 16),
     * and the mission summaries (23, 24). It first handles the end of all levels by moving to the
     * credits and saving.
     */
    void drawMenuScreens(Graphics g) {
        // All levels done: switch to the credits with the slide reset, step levelCount back by
        // one, unlock Special Ops (showing its message the first time), and save.
        if (GameEngine.levelCount > GameEngine.levelTotal) {
            GameEngine.screenState = 1;
            GameEngine.loadResources();
            GameEngine.setScreen(7, "",
                    backLabel);
            stageIndex = 0;
            GameEngine.setDelay(0);
            // 4096 starts the first credits page off screen. drawCredits clamps it to 1024 and
            // halves it down to 0 from there.
            fadeOffset = 4096;
            fadeDirection = 1;
            // Brings levelCount back to the last level after it ran past levelTotal.
            GameEngine.levelCount--;
            if (GameEngine.specialOpsUnlocked == false)
                GameEngine.specialOpsJustUnlocked = true;
            GameEngine.specialOpsUnlocked = true;
            GameEngine.persistGame(true);
            return;
        }

        g.setColor(0xFED459);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(smallFont);
        String missionSummary = "";
        int total = 0;
        // Screen 23 lists the objective headings. Screen 24 computes the score.
        if (GameEngine.screenState == 23) {
            missionSummary = objectivesText;
        } else if (GameEngine.screenState == 24) {
            // Primary is worth 1000 and secondary 500, each hostage 200 and each defeated guard
            // 300. For example, primary only, 2 hostages and 3 guards give 1000 + 400 + 900 =
            // 2300. earnedPoints is set again from scratch on every frame, so redrawing does not
            // add up.
            if (GameEngine.objectiveDone[0])
                total += 1000;
            if (GameEngine.objectiveDone[1])
                total += 500;
            GameEngine.earnedPoints = total;
            missionSummary = missionResultLabels[0] + total;
            int rescued = 0;
            // Sprites from 5 on hold hostageCount hostages followed by guardCount guards;
            // health 0 or less counts as done.
            for (int i = 0; i < LevelMap.hostageCount; i++)
                if ((GameEngine.sprites[5 + i]).health <= 0)
                    rescued++;
            rescued *= 200;
            GameEngine.earnedPoints += rescued;
            missionSummary = missionSummary +
                    missionResultLabels[1] + rescued;
            int defeated = 0;
            for (int i = 0; i < LevelMap.guardCount; i++)
                if ((GameEngine.sprites[5 + LevelMap.hostageCount + i]).health <= 0)
                    defeated++;
            defeated *= 300;
            GameEngine.earnedPoints += defeated;
            missionSummary = missionSummary +
                    missionResultLabels[2] + defeated;
            missionSummary = missionSummary +
                    missionResultLabels[3] + GameEngine.earnedPoints;
        }

        // Every screen except the two summaries takes this branch and returns before the summary
        // drawing.
        if (GameEngine.screenState != 23 &&
                GameEngine.screenState != 24) {
            if (GameEngine.screenState >= 10) {
                g.setColor(0);
                // The shop, squad and confirm screens (12 and above) get a yellow right half split
                // by a line. The briefing screens get a rule under the heading.
                if (GameEngine.screenState > 11) {
                    g.setColor(0xFAB445);
                    g.fillRect(centerX, 0, centerX, screenHeight);
                    g.setColor(0);
                    g.drawLine(centerX, 0, centerX, screenHeight);
                } else {
                    g.drawLine(0, lineHeight + 4, screenWidth,
                            lineHeight + 4);
                }
                String softRight = backLabel;
                if (GameEngine.screenState == 13)
                    softRight = leaveLabel;
                drawSoftKeys(g, selectLabel, softRight);
                g.setColor(0);
                // Screens 12 and 13 draw the squad list in the else branch. The others draw their
                // own layout here.
                if (GameEngine.screenState != 13 &&
                        GameEngine.screenState != 12) {
                    if (GameEngine.screenState == 14) {
                        drawMenu(g, screenWidth / 4, 7, centerX, lineHeight * 2 + 10,
                                GameEngine.shopTabs, 0xFF000000);
                    } else if (GameEngine.screenState == 15) {
                        drawMenu(g, screenWidth / 4, 7, centerX, 80,
                                GameEngine.shopItemNames[GameEngine.shopCategory], 0xFF000000);
                        // Clips a 16 px icon window at three quarters of the screen width for the
                        // highlighted item.
                        g.setClip(screenWidth * 3 / 4 - 6, 10, 16, 16);
                        String iDesc =
                                GameEngine.shopItemDescriptions[GameEngine.shopCategory][GameEngine.menuIndex];
                        int y, x = 0;
                        // Equipment icons sit one 16 px row apart by menuIndex. Weapon icons use
                        // row 1 for the first two weapons and row 2 after that, one column (16 px)
                        // along. Weapon descriptions add the magazine size, indexed by menuIndex +
                        // 1 because the weapon ids start at 1.
                        if (GameEngine.shopCategory == 0) {
                            y = GameEngine.menuIndex * 16;
                        } else {
                            y = ((GameEngine.menuIndex > 1) ? 2 : 1) * 16;
                            x = 10;
                            iDesc = iDesc + " " +
                                    GameEngine.magazineSizes[GameEngine.menuIndex + 1];
                        }
                        g.drawImage(GameEngine.itemsImage,
                                screenWidth * 3 / 4 - 6 - GameEngine.shopCategory * 16,
                                10 - y, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        drawWrappedText(g, iDesc, centerX - x,
                                35, centerX + x * 2, 45, 0,
                                3);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // Only the colour of the price depends on canBuy: black when buyable, red
                        // otherwise. The purchase itself is handled elsewhere.
                        boolean canBuy = true;
                        // Equipment is unavailable when that item already has 3 charges. Item 0 is
                        // unavailable when ammo equals the weapon's magazine size, and
                        // item 1 when health is 3.
                        if (GameEngine.shopCategory == 0) {
                            if ((GameEngine.sprites[GameEngine.selectedSprite]).equipment ==
                                    GameEngine.menuIndex &&
                                    (GameEngine.sprites[GameEngine.selectedSprite]).equipmentCount ==
                                            3 || (
                                    GameEngine.menuIndex == 0 &&
                                            (GameEngine.sprites[GameEngine.selectedSprite]).ammo ==
                                                    GameEngine.magazineSizes[
                                                            (GameEngine.sprites[GameEngine.selectedSprite]).weapon]
                            ) || (GameEngine.menuIndex == 1 &&
                                    (GameEngine.sprites[GameEngine.selectedSprite]).health
                                            == 3))
                                canBuy = false;
                        } else if (GameEngine.shopCategory == 1 &&
                                (GameEngine.sprites[GameEngine.selectedSprite]).weapon ==
                                        GameEngine.menuIndex + 1) {
                            canBuy = false;
                        }
                        // Lack of money also turns the price red, whatever the other checks gave.
                        if (GameEngine.money <
                                GameEngine.itemPrices[GameEngine.shopCategory][GameEngine.menuIndex])
                            canBuy = false;
                        if (canBuy) {
                            g.setColor(0xFF000000);
                        } else {
                            g.setColor(0xB00000);
                        }
                        g.drawString("$" +
                                        GameEngine.itemPrices[GameEngine.shopCategory][GameEngine.menuIndex],
                                screenWidth * 3 / 4, screenHeight - hudBarHeight - lineHeight - 12,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        g.setColor(0);
                    } else if (GameEngine.screenState == 16) {
                        // The confirm box is 62 px tall. For equipment items 3 and 4 it grows by 3
                        // or 2 rows so the red usage hint, drawn from the same origin, fits below
                        // the text.
                        int h = 62;
                        String shopText =
                                confirmPrefix +
                                        GameEngine.shopItemNames[
                                        GameEngine.shopCategory][GameEngine.selectedItem] +
                                        costPrefix + "$" + GameEngine.itemPrices[
                                        GameEngine.shopCategory][GameEngine.selectedItem]
                                        + "\n" + GameEngine.soldierNames[GameEngine.selectedSprite];
                        if (GameEngine.shopCategory == 0) {
                            if (GameEngine.menuIndex == 3) {
                                h += 3 * lineHeight;
                            } else if (GameEngine.menuIndex == 4) {
                                h += 2 * lineHeight;
                            }
                        }
                        drawWrappedText(g, shopText, 10, 15, screenWidth - 20, h,
                                0xFF000000, 0);
                        if (GameEngine.shopCategory == 0) {
                            if (GameEngine.menuIndex == 3) {
                                drawWrappedText(g, useKeysHint, 10, 15, screenWidth
                                        - 20, h, 0xB00000, 3);
                            } else if (GameEngine.menuIndex == 4) {
                                drawWrappedText(g, holdKeysHint, 10, 15, screenWidth
                                        - 20, h, 0xB00000, 3);
                            }
                        }
                    } else if (GameEngine.screenState == 10) {
                        // The level text runs up to the first '@' and is the briefing shown on
                        // screen 10.
                        String stageText = (String) GameEngine.levelTexts.elementAt(
                                GameEngine.currentLevel);
                        drawWrappedText(g, stageText.substring(0, stageText.indexOf("@")),
                                15, -4, screenWidth - 30, screenHeight, 0, 3);
                    } else if (GameEngine.screenState == 11) {
                        String stageText = (String) GameEngine.levelTexts.elementAt(
                                GameEngine.currentLevel);
                        // Screen 11 splits the level text: the title up to the first newline,
                        // info0 between '@' and '@@', and info1 after '@@'. Each marker must be
                        // present, or substring throws and paint ends the frame.
                        int sI0 = stageText.indexOf("@"),
                                sI1 = stageText.indexOf("@@");
                        String info0 = stageText.substring(sI0 + 1, sI1);
                        String info1 = stageText.substring(sI1 + 2, stageText.length());
                        String levelTitle = stageText.substring(0, stageText.indexOf("\n"));
                        g.setColor(0);
                        g.drawString(levelTitle, centerX, 5, Graphics.TOP |
                                Graphics.HCENTER);
                        drawWrappedText(g, objectivesText, 0, lineHeight + 4,
                                screenWidth, screenHeight, 0, 3);
                        // The leading newline drops the first info line one row below the heading,
                        // in red, over objectivesText drawn from the same origin.
                        drawWrappedText(g, "\n" + info0 + "\n" + info1, 0, lineHeight +
                                4, screenWidth, screenHeight, 0xB00000, 3);
                    }
                } else {
                    // Squad view: names on the left, and on the right the HP, ammo, weapon icon
                    // and equipment icon of the highlighted operative.
                    drawMenu(g, screenWidth / 4, 7, centerX, 80,
                            GameEngine.soldierNames, 0);
                    int x = centerX + 10, y = 30;
                    g.setColor(0);
                    g.drawString("HP", x, y - 10, Graphics.TOP | Graphics.LEFT);
                    // Each pip is drawn grey first and then red 2 px up and left, so it looks like
                    // a shadowed pip.
                    for (int i = 0; i < (GameEngine.sprites[GameEngine.menuIndex]).health; i++) {
                        g.setColor(0xFF656565);
                        g.fillRect(centerX + 42 + i * 7, y - 10, 4, 8);
                        g.setColor(0xB00000);
                        g.fillRect(centerX + 40 + i * 7, y - 12, 4, 8);
                    }

                    g.setColor(0);
                    g.drawString(ammoPrefix +
                            (GameEngine.sprites[GameEngine.menuIndex]).ammo, x, y + 5,
                            Graphics.TOP | Graphics.LEFT);
                    // Moves to the icon row near the bottom of the screen.
                    y = screenHeight - lineHeight - 25;
                    if ((GameEngine.sprites[GameEngine.menuIndex]).weapon
                            != -1) {
                        g.setClip(x, y, 16, 16);
                        int wIndex =
                                (GameEngine.sprites[GameEngine.menuIndex]).weapon;
                        // Weapon 0 uses icon row 0, weapons 1 to 2 row 16 and weapons 3 and up row
                        // 32, the same grouping as in the shop.
                        if (wIndex > 0 && wIndex <= 2) {
                            wIndex = 16;
                        } else if (wIndex > 2) {
                            wIndex = 32;
                        }
                        g.drawImage(GameEngine.itemsImage, x - 16, y - wIndex,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    if ((GameEngine.sprites[GameEngine.menuIndex]).equipment
                            != -1) {
                        g.setClip(screenWidth - 25, y, 16, 16);
                        g.drawImage(GameEngine.itemsImage, screenWidth - 25,
                                y - (GameEngine.sprites[GameEngine.menuIndex]).equipment * 16,
                                Graphics.TOP | Graphics.LEFT);
                        // Only equipment 2 and 4 show their remaining count beside the icon.
                        if ((GameEngine.sprites[GameEngine.menuIndex]).equipment == 4 ||
                                (GameEngine.sprites[GameEngine.menuIndex]).equipment == 2) {
                            g.setColor(0xB00000);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.drawString(
                                    "" + (GameEngine.sprites[GameEngine.menuIndex]).equipmentCount,
                                    screenWidth - 10, y + 10,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // The leave-shop prompt is a yes/no box drawn over the squad view.
                    if (GameEngine.screenState == 12) {
                        drawWrappedText(g, leaveShopText, 15, 40, screenWidth - 30,
                                lineHeight * 2 + 30, 0xFF000000, 1);
                    }
                }
            } else {
                // Stage select (9): a heading, a rule and the level list, with its own soft keys.
                g.setColor(0);
                g.drawString(selectStageTitle, centerX, 5, Graphics.TOP |
                        Graphics.HCENTER);
                g.drawLine(0, lineHeight + 4, screenWidth, lineHeight + 4);
                drawMenu(g, centerX, lineHeight + 10, screenWidth,
                        screenHeight - 2 * hudBarHeight, GameEngine.levelNames, 0xFF000000);
                drawSoftKeys(g, selectLabel, backLabel);
                g.setClip(0, 0, screenWidth, screenHeight);
                // Starts a 2000 ms delay and clears the flag, so the new-floor message shows once
                // while delayElapsed is still negative.
                if (GameEngine.hasNewLevels) {
                    GameEngine.setDelay(2000);
                    GameEngine.hasNewLevels = false;
                }
                if (GameEngine.delayElapsed < 0L)
                    drawWrappedText(g, newFloorText,
                            20, 40, screenWidth - 40, 40, 0,
                            0);
            }
            // Both shop screens show the player's money below a rule on the right half.
            if (GameEngine.screenState == 14 || GameEngine.screenState == 15) {
                g.setColor(0);
                g.drawLine(centerX, screenHeight - hudBarHeight - lineHeight - 8,
                        screenWidth, screenHeight - hudBarHeight - lineHeight - 8);
                g.drawString("$" + GameEngine.money, screenWidth * 3 / 4,
                        screenHeight - hudBarHeight - 4,
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
            return;
        }

        // The summary heading depends only on the primary objective.
        String summaryText;
        if (GameEngine.objectiveDone[0]) {
            summaryText = missionCompletedText;
        } else {
            summaryText = missionFailedText;
        }
        g.setColor(0);
        g.drawLine(0, lineHeight + 4, screenWidth, lineHeight + 4);
        g.drawString(summaryText, centerX, titleOffset + 2, Graphics.TOP |
                Graphics.HCENTER);
        drawWrappedText(g, missionSummary, 0, lineHeight + titleOffset + 15,
                screenWidth, screenHeight, 0, 3);
        // Overlays the status words in red from the same origin. Their leading newlines put each
        // word on the row just under its heading, rows 1 and 3 under "Primary Objective" and
        // "Secondary Objective".
        if (GameEngine.screenState == 23) {
            String statusText = "\n " + incompleteWord;
            if (GameEngine.objectiveDone[0])
                statusText = "\n " + completedWord;
            if (GameEngine.objectiveDone[1]) {
                statusText = statusText + "\n\n " + completedWord;
            } else {
                statusText = statusText + "\n\n " + incompleteWord;
            }
            drawWrappedText(g, statusText, 0, lineHeight + titleOffset + 15,
                    screenWidth, screenHeight, 0xB00000, 3);
        }
        drawSoftKeys(g, GameEngine.stateArg1, GameEngine.stateArg2);
    }

    void drawLoadingScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.setFont(smallFont);
        g.drawString(loadingText, centerX, centerY, Graphics.BOTTOM |
                Graphics.HCENTER);
    }

    /**
     * Draws one gameplay frame: the tiles, the throw-charge bar, an airborne sprite 28, and the
     * vision cone of each guard, which can also move play to the intro when an operative is seen.
     * Then the sprites in spriteOrder, the marker over the selected operative, the ammo warning,
     * the fade-in and the popup. The thermal view replaces the map, the cones and the sprites.
     */
    void drawGameplay(Graphics g, RegionDrawer drawer) {
        // Thermal view: a blue fill, a marker for each live sprite (and for role-1 sprites even
        // when down), corner brackets and the camera position. Positions include the scroll
        // offset.
        if (thermalView) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xFF0000FF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            SpriteState s;
            for (int i = 0; i < GameEngine.spriteCount; i++) {
                s = GameEngine.sprites[GameEngine.spriteOrder[i]];
                // The markers are drawn in spriteOrder. Role-1 sprites keep their marker even at
                // health 0 or less.
                if (s.health > 0 || s.role == 1) {
                    g.setClip(
                            s.posX - cameraX - 6 - scrollX,
                            s.posY - cameraY - scrollY - 18,
                            13, 18);
                    g.drawImage(GameEngine.specialImage,
                            s.posX - cameraX - scrollX,
                            s.posY - 67 - cameraY - scrollY - 18,
                            Graphics.TOP | Graphics.HCENTER);
                }

            }

            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xFF00FF00);
            g.drawLine(10, 10, 20, 10);
            g.drawLine(screenWidth - 20, 10, screenWidth - 10, 10);
            g.drawLine(10, screenHeight - 30, 20, screenHeight - 30);
            g.drawLine(
                    screenWidth - 20, screenHeight - 30, screenWidth - 10,
                    screenHeight - 30);
            g.drawLine(10, 10, 10, 20);
            g.drawLine(screenWidth - 10, 10, screenWidth - 10, 20);
            g.drawLine(
                    screenWidth - 10, screenHeight - 30, screenWidth - 10,
                    screenHeight - 40);
            g.drawLine(10, screenHeight - 30, 10, screenHeight - 40);

            g.setFont(smallFont);
            // Shows the camera position plus the scroll offset in the corner readout.
            g.drawString(
                    "X: " + (cameraX + scrollX) + " Y: " +
                            (cameraY + scrollY),
                    12, screenHeight - 32, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("THERMAL", centerX, 5, Graphics.TOP |
                    Graphics.HCENTER);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.setClip(0, 0, screenWidth, screenHeight);
            // The tiles go first so everything after them draws on top.
            LevelMap.drawTiles(g);
            g.setClip(0, 0, screenWidth, screenHeight);
            // The throw-charge bar is an outline 20 px wide under the selected operative, filled
            // throwCharge px wide from 1 px inside its left edge.
            if (GameEngine.throwCharge > 0) {
                g.setColor(0);
                g.drawRect(
                        GameEngine.sprites[GameEngine.selectedSprite].posX -
                                cameraX - 10,
                        GameEngine.sprites[GameEngine.selectedSprite].posY -
                                cameraY + 5, 20, 6);
                g.setColor(0xFF0000);
                g.fillRect(
                        GameEngine.sprites[GameEngine.selectedSprite].posX -
                                cameraX - 9,
                        GameEngine.sprites[GameEngine.selectedSprite].posY -
                                cameraY + 6,
                        GameEngine.throwCharge, 5);
            }

            // Sprite 28 is airborne while value is positive. Above 20 it is lifted by
            // value - 20 and casts a shadow at its ground position.
            if ((GameEngine.sprites[28]).value > 0) {
                SpriteState bomb = GameEngine.sprites[28];
                int offY = bomb.value - 20;
                if (offY < 0)
                    offY = 0;
                // The shadow is drawn only while the sprite is raised above the ground, value
                // above 20.
                if (offY > 0) {
                    g.setGrayScale(0);
                    g.fillArc(bomb.posX - cameraX - 5,
                            bomb.posY - cameraY, 10, 6, 0, 360);
                }
                g.setClip(bomb.posX - cameraX - 2,
                        bomb.posY - cameraY - offY, 7, 5);
                g.drawImage(GameEngine.specialImage,
                        bomb.posX - cameraX - 2,
                        bomb.posY - cameraY - 62 - offY,
                        Graphics.TOP | Graphics.LEFT);
            }

            SpriteState s;
            for (int i = 0; i < GameEngine.spriteCount; i++) {
                s = GameEngine.sprites[i];
                // Cones are built only for live role-2 sprites whose kind is not 0 and whose stunTimer
                // is at most 0.
                if (s.health != -50 && s.role == 2 && s.kind != 0 &&
                        s.health > 0 && s.stunTimer <= 0) {
                    // Cones are worked out in world pixels, relative to the guard's position.
                    int baseX = s.posX;
                    int baseY = s.posY;

                    // hidden guards only scan when an operative is near
                    if (s.visible == false) {
                        boolean onlyMe = true;
                        // Checks only the first five sprites, the operatives, that are alive. Near
                        // means within maxRange on both axes.
                        for (int j = 0; j < 5; j++) {
                            if ((GameEngine.sprites[j]).health <= 0)
                                continue;
                            int dx = Math.abs(baseX - (GameEngine.sprites[j]).posX);
                            int dy = Math.abs(baseY - (GameEngine.sprites[j]).posY);
                            if (dx < maxRange && dy < maxRange) {
                                onlyMe = false;
                                break;
                            }
                        }

                        if (onlyMe)
                            continue;
                    }

                    // facing: 1 up, 3 down, 0 right, 2 left. Every ray except the one
                    // behind is marched in 4 px steps over 18 px cells. A ray stops at a cell of
                    // code 0 or 2, or at maxRange.
                    int dir = s.facing;
                    // Each ray starts at the guard, and the box grows outward from there.
                    g.setClip(0, 0, screenWidth, screenHeight);
                    rayLeft = baseX;
                    rayTop = baseY;
                    rayBottom = baseY;
                    rayRight = baseX;
                    // The column and row stay fixed, so vertical rays walk the guard's column and
                    // horizontal rays walk its row.
                    int curCol = baseX / 18;
                    int curRow = baseY / 18;
                    if (dir != 3) {
                        while (true) {
                            byte cell = LevelMap.cellCode(curCol, rayTop / 18, false);
                            if (cell == 0 || cell == 2 || rayTop <= baseY - maxRange)
                                break;
                            rayTop -= 4;
                        }
                    }
                    if (dir != 1) {
                        while (true) {
                            byte cell = LevelMap.cellCode(curCol, rayBottom / 18, false);
                            if (cell == 0 || cell == 2 || rayBottom >= baseY + maxRange)
                                break;
                            rayBottom += 4;
                        }
                    }

                    if (dir != 0) {
                        while (true) {
                            byte cell = LevelMap.cellCode(rayLeft / 18, curRow, false);
                            if (cell == 0 || cell == 2 || rayLeft <= baseX - maxRange)
                                break;
                            rayLeft -= 4;
                        }
                    }

                    if (dir != 2) {
                        while (true) {
                            byte cell = LevelMap.cellCode(rayRight / 18, curRow, false);
                            if (cell == 0 || cell == 2 || rayRight >= baseX + maxRange)
                                break;
                            rayRight += 4;
                        }
                    }

                    // For up or down facing, the ray behind is pulled back to the guard. The
                    // sideways spread is limited to rangeLimit and to the cone's length, so the
                    // cone is never wider on each side than it is long. For example, facing down
                    // with a wall 60 px away, each side is cut to 60 px.
                    if (dir == 3 || dir == 1) {
                        if (dir == 3) {
                            rayTop = baseY;
                        } else {
                            rayBottom = baseY;
                        }
                        if (rayRight > baseX + rangeLimit)
                            rayRight = baseX + rangeLimit;
                        if (rayLeft < baseX - rangeLimit)
                            rayLeft = baseX - rangeLimit;
                        if (rayLeft < baseX - (rayBottom - rayTop))
                            rayLeft = baseX - (rayBottom - rayTop);
                        if (rayRight > baseX + (rayBottom - rayTop))
                            rayRight = baseX + (rayBottom - rayTop);
                    } else if (dir == 0 || dir == 2) {
                        if (dir == 0) {
                            rayLeft = baseX;
                        } else {
                            rayRight = baseX;
                        }
                        if (rayBottom > baseY + rangeLimit) {
                            rayBottom = baseY + rangeLimit;
                        }
                        if (rayTop < baseY - rangeLimit) {
                            rayTop = baseY - rangeLimit;
                        }
                        if (rayTop < baseY - (rayRight - rayLeft)) {
                            rayTop = baseY - (rayRight - rayLeft);
                        }
                        if (rayBottom > baseY + (rayRight - rayLeft)) {
                            rayBottom = baseY + (rayRight - rayLeft);
                        }
                    }

                    // Scans the box in 18 px steps. Each blocking cell (code 0 or 2) trims the
                    // box: for left or right facing the top or bottom edge moves to that row; for
                    // up or down facing the left or right edge moves to 2 px inside that sample.
                    // Because the bounds change during the scan, later passes see the smaller box.
                    for (int rY = rayTop; rY < rayBottom; rY += 18) {
                        for (int rX = rayLeft; rX < rayRight; rX += 18) {
                            byte cell = LevelMap.cellCode(rX / 18, rY / 18, false);
                            if (cell != 0 && cell != 2)
                                continue;
                            if ((dir != 1 && dir != 3)) {
                                if (rY < baseY) {
                                    rayTop = rY;
                                } else {
                                    rayBottom = rY;
                                }
                            } else if (rX < baseX) {
                                rayLeft = rX + 2;
                            } else {
                                rayRight = rX - 2;
                            }
                        }

                    }

                    // Widens the box by 6 px on each side so the cone covers the edges of a cell.
                    int halfS = 18 >> 1;
                    rayLeft -= halfS - 3;
                    rayRight += halfS - 3;
                    // The polygon starts at the guard, and its next two points are the far corners
                    // of the cone.
                    pathXs[0] = baseX;
                    pathYs[0] = baseY;
                    if (dir == 3 || dir == 1) {
                        pathXs[1] = rayLeft;
                        pathXs[2] = rayRight;
                        // A cone that reaches maxRange has its corners pulled back by a quarter of
                        // its length, and the tip is added below. For example, facing down with a
                        // reach of 90 and maxRange 90, the corners are 22 px short of rayBottom.
                        // Shorter cones keep their corners at the far edge.
                        int offset = rayBottom - rayTop;
                        if (offset >= maxRange) {
                            offset >>= 2;
                        } else {
                            offset = 0;
                        }
                        if (dir == 3) {
                            pathYs[1] = pathYs[2] = rayBottom - offset;
                        } else {
                            pathYs[1] = pathYs[2] = rayTop + offset;
                        }
                    } else if (dir == 2 || dir == 0) {
                        pathYs[1] = rayTop;
                        pathYs[2] = rayBottom;
                        int offset = rayRight - rayLeft;
                        if (offset >= maxRange) {
                            offset >>= 2;
                        } else {
                            offset = 0;
                        }
                        if (dir == 2) {
                            pathXs[1] = pathXs[2] = rayLeft + offset;
                        } else {
                            pathXs[1] = pathXs[2] = rayRight - offset;
                        }
                    }

                    pathXs[3] = baseX;
                    pathYs[3] = baseY;

                    // A full-length cone gets a tip point at the far edge. Swapping it into slot 2
                    // gives the order apex, corner, tip, corner, a pointed shape. Shorter cones
                    // stay a triangle, with the last point repeating the apex.
                    boolean offsetDiag = false;
                    if (dir == 3 || dir == 1) {
                        if (rayBottom - rayTop >= maxRange) {
                            pathXs[3] = baseX;
                            pathYs[3] = (dir == 3) ? rayBottom : rayTop;
                            offsetDiag = true;
                        }
                    } else if (rayRight - rayLeft >= maxRange) {
                        pathXs[3] = (dir == 2) ? rayLeft : rayRight;
                        pathYs[3] = baseY;
                        offsetDiag = true;
                    }

                    if (offsetDiag) {
                        int tmpX = pathXs[2];
                        pathXs[2] = pathXs[3];
                        pathXs[3] = tmpX;

                        int tmpY = pathYs[2];
                        pathYs[2] = pathYs[3];
                        pathYs[3] = tmpY;
                    }


                    // Any live operative inside the polygon starts the intro against this guard.
                    // The loop does not stop at the first hit, so the highest-numbered operative
                    // inside is the one selected.
                    for (int j = 0; j < 5; j++) {
                        int baseX2 = (GameEngine.sprites[j]).posX;
                        int baseY2 = (GameEngine.sprites[j]).posY;
                        if ((GameEngine.sprites[j]).health <= 0 ||
                                GameEngine.pointInPolygon(baseX2, baseY2,
                                        pathXs, pathYs, 4) == false)
                            continue;
                        GameEngine.selectedSprite = j;
                        GameEngine.screenState = 19;
                        GameEngine.duelGuard = i;
                        introProgress = 0;
                        GameEngine.setDelay(0);
                    }

                    // Only visible guards draw a cone: the matching cone image is drawn through
                    // drawTransformed, clipped to the box. The polygon is then moved into screen
                    // coordinates, and the next guard rebuilds it from world positions.
                    if (s.visible == true) {
                        g.setClip(rayLeft - cameraX, rayTop - cameraY,
                                rayRight - rayLeft, rayBottom - rayTop);
                        // offsetTable is indexed by facing, so facing must be 0 to 3 here.
                        int offsetVal = offsetTable[(GameEngine.sprites[i]).facing];
                        // Facing 1 uses the rotated image at 0 degrees, 2 the plain image at 180,
                        // 3 the rotated image at 180, and 0 the plain image at 0.
                        if (90 * (GameEngine.sprites[i]).facing == 90) {
                            drawer.drawTransformed(GameEngine.rsmallRotatedImage,
                                    baseX - cameraX, baseY - cameraY,
                                    offsetVal, 0);
                        } else if (90 *
                                (GameEngine.sprites[i]).facing == 180) {
                            drawer.drawTransformed(GameEngine.rsmallImage,
                                    baseX - cameraX, baseY - cameraY,
                                    offsetVal, 180);
                        } else if (90 *
                                (GameEngine.sprites[i]).facing == 270) {
                            drawer.drawTransformed(GameEngine.rsmallRotatedImage,
                                    baseX - cameraX, baseY - cameraY,
                                    offsetVal, 180);
                        } else {
                            drawer.drawTransformed(GameEngine.rsmallImage,
                                    baseX - cameraX, baseY - cameraY,
                                    offsetVal, 90 *
                                            (GameEngine.sprites[i]).facing);
                        }

                        g.setClip(0, 0, screenWidth, screenHeight);
                        for (int j = 0; j < 4; j++) {
                            pathXs[j] -= cameraX;
                            pathYs[j] -= cameraY;
                        }
                    }
                }
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            int animTick = 0, spriteRow = 0, hi = 0, hx = 0, hy = 0;
            // Sprites are drawn in spriteOrder. Each picks a column (animTick) and a row
            // (spriteRow) in spritesImage from its state, facing, role and health.
            for (int i = 0; i < GameEngine.spriteCount; i++) {
                s = GameEngine.sprites[GameEngine.spriteOrder[i]];
                if (s.visible && s.health != -50) {
                    if (s.role != 1) {
                        if (s.health > 0) {
                            // Walking (state 1) switches between two columns every two ticks. The
                            // rows count down from 5 by facing, so facing 0 uses row 5 and facing
                            // 3 row 2.
                            if (s.state == 1) {
                                s.ticks++;
                                animTick = (s.ticks >> 1) & 1;
                                spriteRow = 5 - s.facing;
                            } else if (s.state == 0) {
                                animTick = 0;
                                spriteRow = 5 - s.facing;
                                // Idle sprites facing 3 fidget: ticks advance on random frames,
                                // and after 120 a 20-tick animation plays. Role-2 sprites with kind
                                // 0 always animate.
                                if (s.facing == 3 && s.role != 1) {
                                    if (GameEngine.random.nextInt() > 0)
                                        s.ticks++;
                                    if (s.ticks >= 120) {
                                        s.fidgeting = true;
                                        s.ticks = 0;
                                    }
                                    if (s.fidgeting && s.ticks > 20)
                                        s.fidgeting = false;
                                    if (s.role == 2 && s.kind == 0)
                                        s.fidgeting = true;
                                    if (s.fidgeting)
                                        animTick = 1;
                                    spriteRow = 6;
                                }
                            }

                        } else {
                            animTick = 0;
                            spriteRow = 0;
                        }
                    } else {
                        animTick = 0;
                        spriteRow = 0;
                        if (s.health > 0)
                            spriteRow = 1;
                    }
                    // Role-2 rows start 6 rows down and role-1 rows 13 rows down.
                    if (s.role == 2) {
                        // For example, a walking role-2 guard facing 0 ends on row 11, which is
                        // 198 px once scaled to pixels below.
                        spriteRow += 6;
                    } else if (s.role == 1) {
                        spriteRow += 13;
                    }
                    // Cells are 11 px wide and 18 px tall, so the indices become pixel offsets
                    // into the sheet.
                    animTick *= 11;
                    spriteRow *= 18;
                    int sw = 11, sh = 18, yOffset = 0;
                    // The clip origin puts the top-left of the cell 5 px left of posX and 18 px
                    // above posY, so the sprite's feet rest on posY.
                    hi = s.posX - 5 - cameraX;
                    hx = s.posY - 18 - cameraY;
                    // Fallen sprites use a double-width cell; role-2 ones also sit a row further
                    // down and 10 px lower.
                    if (s.health <= 0) {
                        sw *= 2;
                        if (s.role != 1) {
                            yOffset = 10;
                            spriteRow += 18;
                        }
                    }
                    // Every sprite is drawn 3 px lower inside its clip.
                    yOffset += 3;
                    g.setClip(hi, hx + yOffset, sw, sh);
                    // The -18 and +18 cancel, so the sheet is shifted up by spriteRow and the
                    // chosen row lands in the clip.
                    g.drawImage(GameEngine.spritesImage,
                            s.posX - cameraX - animTick - 5,
                            s.posY - cameraY - 18 + yOffset - spriteRow + 18,
                            Graphics.TOP | Graphics.LEFT);
                    // Overlay above a live role-2 sprite: kind 0 uses the cell at offset 0 and
                    // stunTimer above 0 the one 14 px lower in the sheet. Other sprites get none.
                    if (s.role == 2 && s.health > 0) {
                        yOffset = 1;
                        if (s.kind == 0) {
                            yOffset = 0;
                        } else if (s.stunTimer > 0) {
                            yOffset = -14;
                        }
                        // An overlay is drawn only when the guard has kind 0 or a running
                        // stunTimer.
                        if (yOffset <= 0) {
                            g.setClip(s.posX - cameraX - 6,
                                    s.posY - cameraY - 18 - 15, 15, 13);
                            g.drawImage(GameEngine.specialImage,
                                    s.posX - cameraX - 6,
                                    s.posY - cameraY - 18 - 15 + yOffset,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Live sprites fall back to idle (state 0) after being drawn, so the walking
                    // frame shows only while state 1 is set again before each draw.
                    if (s.health > 0)
                        s.state = 0;
                }

            }

        }
        // The marker over the selected operative is a 7 by 4 window in specialImage. Like the
        // thermal markers, it includes the scroll offset.
        g.setClip(
                GameEngine.sprites[GameEngine.selectedSprite].posX -
                        cameraX - scrollX - 3,
                GameEngine.sprites[GameEngine.selectedSprite].posY -
                        cameraY - scrollY - 18 - 6, 7, 4);
        g.drawImage(GameEngine.specialImage,
                GameEngine.sprites[GameEngine.selectedSprite].posX -
                        cameraX - scrollX - 3,
                GameEngine.sprites[GameEngine.selectedSprite].posY -
                        cameraY - scrollY - 18 - 68,
                Graphics.TOP | Graphics.HCENTER);
        // Bit 9 of delayElapsed flips every 512 ms, which makes the ammo warning blink at 2 ammo
        // or less.
        if (GameEngine.sprites[GameEngine.selectedSprite].ammo <= 2 &&
                (GameEngine.delayElapsed >> 9 & 1L) > 0L) {
            String aText = lowAmmoText;
            if (GameEngine.sprites[GameEngine.selectedSprite].ammo <= 0)
                aText = outOfAmmoText;
            g.setColor(0xB00000);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setFont(smallFont);
            g.drawString(aText,
                    screenWidth / 2, 20,
                    Graphics.TOP | Graphics.HCENTER);
        }

        // A white fade covers the screen while the delay is still ahead. Its alpha is the
        // remaining time in ms, capped at 255; for example, 100 ms ahead gives alpha 100. It is
        // skipped while sprite 28 is airborne, during a popup, on the intro screen or with a
        // pickup banner up.
        if ((GameEngine.sprites[28]).value <= 0 &&
                GameEngine.delayElapsed < 1000L && popupType == -1 &&
                GameEngine.screenState != 19 &&
                GameEngine.pickupName.compareTo("") == 0) {
            g.setClip(0, 0, screenWidth, screenHeight);
            int val = (int) ((GameEngine.delayElapsed < 0L) ? (-GameEngine.delayElapsed) : 0L);
            drawer.setColor((val > 255 ? 255 : val) << 24 | 0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        // The popup is drawn last so it sits on top of everything else.
        drawPopup(g);
    }

    /**
     * The pause prompt is a yes/no box over the blacked-out frame that paint prepared.
     */
    void drawPauseMenu(Graphics g) {
        drawWrappedText(g, pausedText, 10, 20, screenWidth - 20, 60,
                0xFF000000, 1);
    }

    void drawDefusingScreen(Graphics g) {
        drawWrappedText(g, defusingText, 20, 30, screenWidth - 40, 40, 0,
                0);
        String defText = "";
        // One dot for every 512 ms still to wait, less one. For example, 2048 ms ahead gives 3
        // dots, and from 1024 ms ahead on no dots are left.
        int c = (int) (-GameEngine.delayElapsed / 512L) - 1;
        for (int i = 0; i < c; i++)
            defText = defText + ". ";
        g.setColor(0);
        g.drawString(defText, centerX - 10, 60,
                Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * introProgress counts the fade of the intro and then the slide-in of the duel cards, and it
     * is reset when each ends. hudBarHeight is replaced by the constructor.
     */
    static int introProgress = 0, hudBarHeight = 27;
    /**
     * Per-facing values passed to drawTransformed, indexed by facing.
     */
    static final int[] offsetTable = {6, 33, 10, 17};

    /**
     * Resets the duel counters and throwCharge on every frame and shows a banner cell from
     * fontImage. After 800 ms, each frame adds 4 to introProgress: the white fade gets 10 alpha
     * per step, capped at 255, and black bars grow from the top and bottom up to hudBarHeight. At
     * 40, about 10 frames, the duel screen starts at phase 0.
     */
    void drawIntro(Graphics g, RegionDrawer drawer) {
        GameEngine.reactionLimit = 0;
        GameEngine.spareIndex = 0;
        GameEngine.reactionTime = 0;
        GameEngine.countdown = 0;
        keyDelay = 0;
        GameEngine.throwCharge = 0;
        LevelMap.shakeY = LevelMap.frameDelay;
        int x = (screenWidth - GameEngine.fontImage.getWidth()) / 2;
        int y = centerY - 22;
        g.setClip(x, y, GameEngine.fontImage.getWidth(), 44);
        g.drawImage(GameEngine.fontImage, x, y - 110, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Nothing moves during the first 800 ms, so the banner is shown on its own.
        if (GameEngine.delayElapsed > 800L) {
            introProgress += 4;
            int val = introProgress * 10;
            drawer.setColor((val > 255 ? 255 : val) << 24 | 0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setClip(0, 0, screenWidth, screenHeight);
            val = (introProgress > hudBarHeight) ? hudBarHeight : introProgress;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, val);
            g.fillRect(0, screenHeight - val, screenWidth, hudBarHeight);
            // Resets introProgress so that drawDuel can reuse it for the card slide.
            if (introProgress >= 40) {
                GameEngine.screenState = 20;
                GameEngine.loadResources();
                GameEngine.setDelay(0);
                GameEngine.duelPhase = 0;
                GameEngine.countdown = 0;
                GameEngine.reactionTime = 0;
                introProgress = 0;
            }
        }
    }

    /**
     * Duel screen, by duelPhase: 0 shows the fontImage cell picked by countdown for
     * 1000 ms, 1 shows the ready prompt for 800 ms, 2 waits and then shows the key, and 4 applies
     * the result.
     */
    void drawDuel(Graphics g) {
        // reactionTime is capped at this value when a phase 2 round times out.
        final int reactionTimeout = 2000;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // When the primary objective is of mode 6, any duel fails it and leaves at once for the
        // objectives screen (23). When the secondary is of that mode, it is only marked failed and
        // the duel goes on.
        if (LevelMap.modes[0] == 6) {
            GameEngine.objectiveDone[0] = false;
            GameEngine.setScreen(1, "", "");
            GameEngine.loadResources();
            GameEngine.setScreen(23,
                    continueLabel, "");
            return;
        }
        if (LevelMap.modes[1] == 6) {
            GameEngine.objectiveDone[1] = false;
        }
        // Subtraction binds tighter than the shift, so this is (screenHeight - height) / 2, the
        // same top as in drawUnitCard.
        int offY =
                screenHeight - GameEngine.battleBackground.getHeight() >> 1;
        g.drawImage(GameEngine.battleBackground, 0, offY,
                Graphics.TOP | Graphics.LEFT);
        int x = (screenWidth - GameEngine.fontImage.getWidth()) / 2,
                y = centerY - 22;
        // The cards slide in 3 px per frame for 10 frames. The left card stops at x = 10 and the
        // right card at screenWidth - 45.
        if (introProgress < 30)
            introProgress += 3;
        drawUnitCard(g, -20 + introProgress, screenWidth - 15 - introProgress);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, hudBarHeight);
        g.fillRect(0, screenHeight - hudBarHeight, screenWidth,
                hudBarHeight);
        // The guard's Red Cell bar goes at the top. paint then adds the operative's bar at the
        // bottom.
        drawHudBar(g, redCellLabel, GameEngine.sprites[GameEngine.duelGuard].health,
                (GameEngine.sprites[GameEngine.duelGuard]).ammo);

        // Phase 0 shows the round banner and the countdown number for 1000 ms, then counts up and
        // moves to phase 1. It waits until delayElapsed is positive.
        if (GameEngine.duelPhase == 0 && GameEngine.delayElapsed > 0L) {
            if (GameEngine.delayElapsed < 1000L) {
                g.setClip(x, y,
                        GameEngine.fontImage.getWidth(), 22);
                g.drawImage(GameEngine.fontImage, x, y - 88,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(centerX - 11, y + 22, 26, 22);
                // The digit cell is picked by column countdown % 3, 27 px wide, and by row from
                // countdown / 3, 22 px tall. For example, countdown 4 gives dx 27 and dy 22.
                int dx = GameEngine.countdown % 3 * 27,
                        dy = (GameEngine.countdown / 3 - 1) * 22;
                g.drawImage(GameEngine.fontImage, centerX - 11 - dx, y - dy,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                GameEngine.countdown++;
                GameEngine.setDelay(0);
                GameEngine.duelPhase++;
                GameEngine.reactionTime = 0;
            }

        } else if (GameEngine.duelPhase == 1) {
            // Phase 1 shows the ready banner for 800 ms, then sets up the round with the key, the
            // delay and the time limit.
            if (GameEngine.delayElapsed < 800L) {
                g.setClip(x, y, GameEngine.fontImage.getWidth(),
                        22);
                g.drawImage(GameEngine.fontImage, x, y - 66,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                GameEngine.setDelay(0);
                GameEngine.duelPhase++;
                // Java's % keeps the sign, so the wait is 551 to 1049 ms.
                keyDelay = 800 + GameEngine.random.nextInt() % 250;
                // The absolute value of -8 to 8, plus one, gives a key from 1 to 9.
                int midTime = GameEngine.random.nextInt() % 9;
                GameEngine.duelKey = ((midTime < 0) ? -midTime : midTime) + 1;
                // Time limit: a random offset within plus or minus reactionSpread, added to
                // reactionBase. It drops by reactionLevelStep per level and by 220 per difficulty
                // step, and never goes below reactionMinimum.
                GameEngine.reactionLimit =
                        GameEngine.random.nextInt() % (GameEngine.reactionSpread) + GameEngine.reactionBase -
                                GameEngine.currentLevel * GameEngine.reactionLevelStep - GameEngine.difficulty * 220;
                // For example, base 1200, spread 200, level 2 with step 50 and difficulty 1 give
                // 880 plus or minus 199 ms, raised to reactionMinimum if lower.
                if (GameEngine.reactionLimit < GameEngine.reactionMinimum)
                    GameEngine.reactionLimit =
                            GameEngine.reactionMinimum;
                // keyShownTime is now plus keyDelay, the moment the key is due.
                GameEngine.keyShownTime =
                        System.currentTimeMillis() + keyDelay;
            }
        } else if (GameEngine.duelPhase == 2 && GameEngine.delayElapsed >= keyDelay) {
            // Once the wait has passed, the key's digit cell is shown, chosen the same way as the
            // countdown digit from duelKey - 1. Before that nothing is drawn, and phases other
            // than 0, 1, 2 and 4 draw only the cards and bars.
            int dx = (GameEngine.duelKey - 1) % 3 * 27,
                    dy = ((GameEngine.duelKey - 1) / 3 - 1) * 22;
            g.setClip(centerX - 11, y + 22, 26, 22);
            g.drawImage(GameEngine.fontImage, centerX - 11 - dx, y - dy,
                    Graphics.TOP | Graphics.LEFT);
            // Once reactionTime reaches the timeout, the phase moves to 4 with the time fixed at
            // the timeout.
            if (GameEngine.reactionTime >= reactionTimeout) {
                GameEngine.duelPhase = 4;
                GameEngine.setDelay(0);
                GameEngine.reactionTime = reactionTimeout;
            }
        } else if (GameEngine.duelPhase == 4) {
            // Over the limit: vibrates during the first 100 ms of phase 4, only with vibration
            // enabled. Any exception from the vibration call is ignored.
            if (GameEngine.delayElapsed < 100L && GameEngine.reactionTime >
                    GameEngine.reactionLimit) {
                if (GameEngine.vibrationEnabled)
                    try {
                        Vibration.vibrate(100, 400L);
                    } catch (Exception vibException) {
                    }
                // Moves delayElapsed past the 100 ms window for the rest of this paint. run
                // recomputes it from the clock.
                GameEngine.delayElapsed += 100L;
            }
            g.setColor(0xB00000);
            g.setFont(smallFont);
            // The reaction time is shown near the bottom and the limit near the top, in red.
            g.drawString("r: " + GameEngine.reactionTime, centerX,
                    screenHeight - offY - 2 + 20, Graphics.BOTTOM |
                            Graphics.HCENTER);
            g.drawString("r: " + GameEngine.reactionLimit, centerX,
                    offY + 2 + -20, Graphics.TOP | Graphics.HCENTER);
            // After 700 ms the result is applied once, and the duel returns to phase 0 for another
            // round with the countdown carried on.
            if (GameEngine.delayElapsed > 700L) {
                boolean isMiss = true;
                if (GameEngine.reactionTime <= GameEngine.reactionLimit) {
                    // Within the limit the opponent loses ((weapon + 1) >> 1) + 1 HP, capped at
                    // 3. The weapon spends 1, 2 or 3 ammo (weapon 0 or none, 1 to 2, 3 and up),
                    // never going below 0. For example, weapon 0 costs 1 HP and 1 ammo; weapon 3
                    // costs 3 HP and 3 ammo.
                    int dmg =
                            (GameEngine.sprites[GameEngine.selectedSprite].weapon + 1 >> 1) + 1;
                    if (dmg > 3)
                        dmg = 3;
                    // In cheat mode a hit defeats the guard outright and, below, spends no ammo.
                    if (GameEngine.cheatMode) {
                        GameEngine.sprites[GameEngine.duelGuard].health = 0;
                    } else {
                        GameEngine.sprites[GameEngine.duelGuard].health -= dmg;
                    }
                    int weapon = (GameEngine.sprites[GameEngine.selectedSprite]).weapon;
                    int ammoCost = 0;
                    if (!GameEngine.cheatMode) {
                        ammoCost = 1;
                        if (weapon > 0 && weapon <= 2) {
                            ammoCost = 2;
                        } else if (weapon > 2) {
                            ammoCost = 3;
                        }
                    }
                    GameEngine.sprites[GameEngine.selectedSprite].ammo -= ammoCost;
                    if ((GameEngine.sprites[GameEngine.selectedSprite]).ammo < 0)
                        GameEngine.sprites[GameEngine.selectedSprite].ammo = 0;
                } else {
                    // Over the limit the operative takes value + 1. With Kevlar (equipment 2),
                    // the armour count in equipmentCount absorbs that much first, and the Kevlar is
                    // removed at 0. For example, armour 1 against damage 3 loses 2 HP and the
                    // Kevlar.
                    int dmg = GameEngine.sprites[GameEngine.duelGuard].value + 1;
                    if ((GameEngine.sprites[GameEngine.selectedSprite]).equipment == 2) {
                        int reduced = dmg - GameEngine.sprites[GameEngine.selectedSprite].equipmentCount;
                        dmg = (reduced < 0) ? 0 : reduced;
                        GameEngine.sprites[GameEngine.selectedSprite].equipmentCount -= GameEngine.sprites[GameEngine.duelGuard].value + 1;
                        if ((GameEngine.sprites[GameEngine.selectedSprite]).equipmentCount <= 0) {
                            GameEngine.sprites[GameEngine.selectedSprite].equipment = -1;
                            GameEngine.sprites[GameEngine.selectedSprite].equipmentCount = 0;
                        }
                    }
                    // In cheat mode the operative takes no damage, but Kevlar is still worn down.
                    if (!GameEngine.cheatMode) {
                        GameEngine.sprites[GameEngine.selectedSprite].health -= dmg;
                    }
                }
                GameEngine.setDelay(0);
                GameEngine.duelPhase = 0;
            }
        }
        // The duel ends when either side reaches 0 HP.
        if (GameEngine.sprites[GameEngine.selectedSprite].health <= 0 ||
                GameEngine.sprites[GameEngine.duelGuard].health <= 0) {
            if (GameEngine.sprites[GameEngine.selectedSprite].health <= 0) {
                int c;
                // The empty loop stops at the first live operative among the five. c reaches 5
                // only when all of them are down.
                for (c = 0; c < 5 && (GameEngine.sprites[c]).health <=
                        0; c++) ;
                if (c == 5) {
                    GameEngine.setDelay(0);
                    GameEngine.setScreen(25, "", "");
                    return;
                }
                // If another operative is alive, the selection moves on and play goes back to the
                // map.
                GameEngine.selectNextSprite();
            }
            // Goes through the loading state before gameplay, and duelPhase -1 marks that no duel
            // is in progress.
            GameEngine.screenState = 17;
            GameEngine.loadResources();
            GameEngine.setScreen(18, "", "");
            GameEngine.duelPhase = -1;
        }
    }

    /**
     * Draws the mission failed screen and resets levelCount to 0 on every frame it is shown.
     */
    void drawMissionFailed(Graphics g) {
        g.setColor(0xFF000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFFFF);
        g.setFont(largeFont);
        g.drawString("MISSION", centerX, 30,
                Graphics.TOP | Graphics.HCENTER);
        g.drawString("FAILED!", centerX, 30 + largeFont.getHeight(),
                Graphics.TOP | Graphics.HCENTER);
        g.setFont(smallFont);
        g.drawString(allTerminatedText,
                centerX, 30 + largeFont.getHeight() * 2 + 10, Graphics.TOP |
                        Graphics.HCENTER);
        GameEngine.levelCount = 0;
    }

    /**
     * Draws the current popup as a box from its flags, or the silent image for type 2, then clears
     * it once its time is up. Flags 8 and 4 also set alarmRaised and hasKeycard on each frame the
     * popup shows. For example, type 5 gives the keycard line and the hostage count in a box 51 px
     * tall with a 12 px lineHeight.
     */
    void drawPopup(Graphics g) {
        String msg;
        if (popupType == -1)
            return;
        g.setClip(0, 0, screenWidth, screenHeight);
        int y = centerY;
        if (popupType == 2) {
            g.drawImage(GameEngine.silentImage, centerX, y + 20,
                    Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            msg = "";
            int h = 2 * lineHeight + 15, w = screenWidth - 30;
            if ((popupType & 1) > 0 || (popupType & 4) >
                    0 || (popupType & 8) > 0) {
                if ((popupType & 8) > 0) {
                    GameEngine.alarmRaised = true;
                    h += 3 * lineHeight;
                    w += 10;
                }
                if ((popupType & 4) > 0) {
                    msg = msg + keycardText;
                    GameEngine.hasKeycard = true;
                    h += lineHeight;
                    w += 25;
                }
                int t = 0;
                // Counts sprites from index 5 that have role 1 and health of 0 or less, and shows
                // that count against hostageCount.
                for (int i = 0; i <= LevelMap.hostageCount; i++)
                    if ((GameEngine.sprites[5 + i]).role == 1 &&
                            (GameEngine.sprites[5 + i]).health <= 0)
                        t++;
                msg = msg + hostageFoundText + t + "/" +
                        LevelMap.hostageCount;
            }
            // A locked door replaces any message built above, and type 0 alone shows the operative
            // found message.
            if ((popupType & 0x10) > 0) msg = doorLockedText;
            if (popupType == 0) msg = operativeFoundText;
            // The extra width is capped so the box stays within the screen.
            if (w > screenWidth - 1) w = screenWidth - 1;
            drawWrappedText(g, msg, (screenWidth - w) / 2, (screenHeight - h) / 2,
                    w, h, 0, 0);
        }

        updatePopup();
    }

    /**
     * Clears the popup once delayElapsed passes 1000 ms, so a popup lasts until then.
     */
    void updatePopup() {
        if (GameEngine.delayElapsed > 1000L) popupType = -1;
    }

    /**
     * One tick: while not paused, it steps the engine and then sets delayElapsed to the time since
     * delayUntil, which every screen timer reads. Any exception is dropped, so a failed update
     * just skips that tick.
     */
    public void run() {
        try {
            if (!GameEngine.paused) {
                GameEngine.instance.update();
                GameEngine.delayElapsed = System.currentTimeMillis() - GameEngine.delayUntil;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Translates a raw key code into the game's codes before recording the press. -12 is first
     * treated as -4, which the switch turns into -7. -62 to -59 become -4 to -1, -11 becomes -10
     * and -1 becomes -6. For example, raw -62 gives -4, but raw -4 gives -7.
     */
    protected void keyPressed(int key) {
        if (key == -12) {
            key = -4;
        }

        int mapped = mapKeyCode(key);
        switch (mapped) {
            case -62:
                mapped = -4;
                break;

            case -61:
                mapped = -3;
                break;

            case -60:
                mapped = -2;
                break;

            case -59:
                mapped = -1;
                break;

            case -26:
                mapped = -10;
                break;

            case -12:
                mapped = -666;
                break;

            case -11:
                mapped = -10;
                break;

            case -4:
                mapped = -7;
                break;

            case -1:
                mapped = -6;
                break;
        }

        setPressedKey(mapped);
    }

    /**
     * Uses the same translation as keyPressed, so a key releases under the same code it was
     * pressed with.
     */
    protected void keyReleased(int key) {
        if (key == -12) {
            key = -4;
        }

        int mapped = mapKeyCode(key);
        switch (mapped) {
            case -62:
                mapped = -4;
                break;

            case -61:
                mapped = -3;
                break;

            case -60:
                mapped = -2;
                break;

            case -59:
                mapped = -1;
                break;

            case -26:
                mapped = -10;
                break;

            case -12:
                mapped = -666;
                break;

            case -11:
                mapped = -10;
                break;

            case -4:
                mapped = -7;
                break;

            case -1:
                mapped = -6;
                break;
        }

        setReleasedKey(mapped);
    }

    /**
     * Turns -26 into -5. setPressedKey and setReleasedKey then fold -5 into -6.
     */
    private int mapKeyCode(int key) {
        if (key == -26) {
            return -5;
        }
        return key;
    }
}
