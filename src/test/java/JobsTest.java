/*
 * Drives the built game through Phone, which runs the MIDlet headless in MicroEmulator. Each test
 * builds a fresh Phone in p and walks the screens by tapping key codes. Tests read and write game
 * statics through "Class.field" paths, then assert screen states, field values, pixel colours,
 * Player states or the vibration count. end() closes p after every test. Tests that call
 * p.launch() restart the MIDlet in the same emulator, so its record stores carry saved games and
 * options across the restart. Many tests move GameEngine.delayUntil into the past so that timed
 * screens accept keys at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job of shared/JOBS.md, through the game as MicroEmulator runs it. */
public class JobsTest {
    /**
     * The Phone of the running test; it stays null if the constructor throws, and end() checks for
     * that.
     */
    Phone p;

    /**
     * Phone.close() calls destroyApp only while the MIDlet's destroyed flag is false, so tests
     * that already ended the MIDlet can still pass through here.
     */
    @After
    public void end() throws Exception {
        if (p != null)
            p.close();
    }

    /**
     * Read afresh on each call because SoundPlayer.currentPlayer changes hands: job24 sees it
     * switch to a sampled-audio player and back.
     */
    Player melody() throws Exception {
        return (Player) p.get("SoundPlayer.currentPlayer");
    }

    @Test
    public void job01StartShowsLogoThenMenuWithMelody() throws Exception {
        // Taken before the Phone exists, so the later elapsed time counts the whole launch, logo
        // included.
        long start = System.currentTimeMillis();
        p = new Phone();
        // State 0 with vendorImage loaded marks the logo as painted.
        p.waitFor("the vendor logo", 3000, () -> p.state() == 0 && p.get("GameEngine.vendorImage") != null);
        p.waitState(2);
        // 2900 rather than 3000 leaves 100 ms for timer granularity in a logo shown for about 3 s.
        assertTrue(System.currentTimeMillis() - start >= 2900);
        assertEquals(Player.STARTED, melody().getState());
        // A player that stopped at its end would no longer report STARTED after this sleep, so the
        // second assert separates looping from a single play.
        Thread.sleep(2000); // longer than the melody: it loops
        assertEquals(Player.STARTED, melody().getState());
    }

    @Test
    public void job02JadVersionAndTitleScreen() throws Exception {
        // Phone drops each built JAD line whose key, up to and including the colon, matches a
        // given line, then appends the given lines; so these replace the built values.
        p = new Phone("MIDlet-Version: 2.5", "TitleScreenName: title.png");
        // near() accepts up to 8 per channel of difference because the screen has a 16-bit depth;
        // exact equality would fail on rounded colours.
        p.waitFor("the title art", 3000, () -> Phone.near(p.pixel(88, 80), 0x283C5A));
        long shown = System.currentTimeMillis();
        p.waitFor("the vendor logo", 5000, () -> Phone.near(p.pixel(88, 80), 0xC8C8C8));
        // The bound of 2800 ms leaves slack for the 20 ms polling in waitFor.
        assertTrue(System.currentTimeMillis() - shown > 2800); // the title art for its 3 s
        p.waitState(2);
        // The version string "2.5" from the JAD shows up as the watermark "v2.5".
        assertEquals("v2.5", p.get("GameCanvas.watermark"));
    }

    @Test
    public void job03CheatOpensEveryStageAndFreeShop() throws Exception {
        p = new Phone("MIDlet-Cheat: GOD");
        p.newGame();
        // A delayUntil of 0 lies far in the past, so the stage list takes the next key
        // immediately.
        p.set("GameEngine.delayUntil", 0L);
        p.tap(Phone.SOFT_RIGHT); // back to the title, which loads the game
        p.toMenu();
        p.menu(1);
        p.waitState(9);
        // Ten level names means every stage is listed, against the one of a fresh standard game in
        // job10.
        assertEquals(10, ((String[]) p.get("GameEngine.levelNames")).length);
        assertTrue(p.is("GameEngine.specialOpsUnlocked"));
        assertEquals(1, p.num("GameEngine.money"));
        // Three SOFT_LEFT taps pass the stage list, briefing and objectives; a non-zero money of 1
        // is enough to route into the shop.
        p.throughBriefing();
        assertEquals(13, p.state()); // money 1 opens the shop
        p.tap(Phone.SOFT_LEFT);
        p.tap(Phone.DOWN);
        p.tap(Phone.SOFT_LEFT); // Weapons
        // Setting the index directly reaches the fifth weapon without tapping DOWN four times.
        p.set("GameEngine.menuIndex", 4);
        p.tap(Phone.SOFT_LEFT); // G36K, $5000
        p.tap(Phone.SOFT_LEFT);
        // Weapon 5 is fitted while money stays at 1, so the cheat makes the purchase free.
        assertEquals(5, p.sprite(0, "weapon"));
        assertEquals(1, p.num("GameEngine.money"));
    }

    @Test
    public void job04JumpMenuEntryEndsTheGame() throws Exception {
        p = new Phone("JumpMenuHook: Enable", "JumpMenuItemText: More games");
        p.toMenu();
        // menuItems[0] holds the title menu entries; the jump entry is expected last.
        String[] items = ((String[][]) p.get("GameEngine.menuItems"))[0];
        assertEquals("More games", items[items.length - 1]);
        // Index 6 is that last entry, since the menu then has seven entries (job22 asserts the
        // same count).
        p.set("GameEngine.menuIndex", 6);
        // Press and release are sent without tap's two frame waits, and the end is then polled by
        // waitFor.
        p.press(Phone.SOFT_LEFT);
        p.release(Phone.SOFT_LEFT);
        // Phone.of reads the MIDlet's own destroyed field by reflection.
        p.waitFor("the MIDlet to end", 3000, () -> (Boolean) Phone.of(p.midlet, "destroyed"));
    }

    @Test
    public void job05TitleMenuWrapsAndSkipsLoadGame() throws Exception {
        p = new Phone();
        p.toMenu();
        // From New Game (0), one DOWN lands on 2: Load Game is skipped while no saved game exists.
        p.tap(Phone.DOWN);
        assertEquals(2, p.num("GameEngine.menuIndex"));
        p.tap(Phone.UP);
        assertEquals(0, p.num("GameEngine.menuIndex"));
        p.tap(Phone.UP);
        // UP from 0 wraps to the last entry, Quit at 5; the wrap is polled rather than read at
        // once.
        p.waitFor("the wrap to Quit", 2000, () -> p.num("GameEngine.menuIndex") == 5);
        p.tap(Phone.DOWN);
        p.waitFor("the wrap to New Game", 2000, () -> p.num("GameEngine.menuIndex") == 0);
        p.menu(4);
        // DOWN inside Options moves to the second option; SOFT_RIGHT then leaves Options.
        p.tap(Phone.DOWN); // Vibration
        p.tap(Phone.SOFT_RIGHT);
        assertEquals(1, p.num("GameEngine.menuIndex")); // the grey Load Game
        // Moving delayUntil 2100 ms into the past lets the title menu accept the next key, the
        // same shift toMenu() applies.
        p.set("GameEngine.delayUntil", System.currentTimeMillis() - 2100);
        p.tap(Phone.SOFT_LEFT);
        assertEquals(2, p.state()); // chosen, it does nothing
        p.set("GameEngine.savedGameExists", true); // a game exists
        // With savedGameExists set, UP from 1 and DOWN back stop at 1 instead of skipping it.
        p.tap(Phone.UP);
        p.tap(Phone.DOWN);
        assertEquals(1, p.num("GameEngine.menuIndex"));
    }

    @Test
    public void job06ControlsAndBack() throws Exception {
        p = new Phone();
        p.toMenu();
        // Entry 2 opens screen 6; SOFT_RIGHT returns straight to the title menu (2).
        p.menu(2);
        assertEquals(6, p.state());
        p.tap(Phone.SOFT_RIGHT);
        assertEquals(2, p.state());
    }

    @Test
    public void job07AboutSlidesPagesThenReturns() throws Exception {
        p = new Phone();
        p.toMenu();
        p.menu(3);
        assertEquals(7, p.state());
        // A fadeOffset of 0 means the first page has finished sliding in.
        p.waitFor("the first page to slide in", 3000, () -> p.num("GameCanvas.fadeOffset") == 0);
        // Backdating delayUntil by 3100 ms makes the page start sliding out; the later 4600 ms
        // shift moves on to the next page.
        p.set("GameEngine.delayUntil", System.currentTimeMillis() - 3100);
        p.waitFor("the page to slide out", 2000, () -> p.num("GameCanvas.fadeOffset") > 1);
        p.set("GameEngine.delayUntil", System.currentTimeMillis() - 4600);
        p.waitFor("the next page", 2000, () -> p.num("GameCanvas.stageIndex") == 1);
        // Jumping stageIndex to 9 skips the middle pages, so one more push ends the About screen
        // at the title menu.
        p.set("GameCanvas.stageIndex", 9);
        p.set("GameEngine.delayUntil", System.currentTimeMillis() - 4600);
        p.waitState(2);
        // The menu needs its input delay cleared again after coming back from About.
        p.set("GameEngine.delayUntil", System.currentTimeMillis() - 2100);
        p.menu(3);
        // SOFT_RIGHT leaves About at once, without waiting for the pages to run out.
        p.tap(Phone.SOFT_RIGHT);
        assertEquals(2, p.state());
    }

    @Test
    public void job08OptionsToggleAndPersist() throws Exception {
        p = new Phone();
        p.toMenu();
        p.menu(4);
        assertEquals(27, p.state());
        // The first SOFT_LEFT turns music off and closes the player; the second starts it again;
        // the third turns it off for the persistence check.
        p.tap(Phone.SOFT_LEFT);
        assertFalse(p.is("GameEngine.musicEnabled"));
        assertEquals(Player.CLOSED, melody().getState());
        p.tap(Phone.SOFT_LEFT);
        assertEquals(Player.STARTED, melody().getState());
        p.tap(Phone.SOFT_LEFT);
        p.tap(Phone.DOWN);
        p.tap(Phone.SOFT_LEFT);
        assertFalse(p.is("GameEngine.vibrationEnabled"));
        p.tap(Phone.SOFT_RIGHT);
        assertEquals(2, p.state());
        // launch() restarts the MIDlet in the same emulator, so only what the game saved in its
        // record store survives.
        p.launch();
        p.toMenu();
        assertFalse(p.is("GameEngine.musicEnabled"));
        assertFalse(p.is("GameEngine.vibrationEnabled"));
        // With music off after the restart, no music object is created.
        assertNull(p.get("GameEngine.music"));
    }

    @Test
    public void job09QuitAsksThenEnds() throws Exception {
        p = new Phone();
        p.toMenu();
        // Entry 5 opens the quit question (5); SOFT_LEFT answers No and SOFT_RIGHT answers Yes.
        p.menu(5);
        assertEquals(5, p.state());
        p.tap(Phone.SOFT_LEFT); // No
        assertEquals(2, p.state());
        p.set("GameEngine.delayUntil", System.currentTimeMillis() - 2100);
        p.menu(5);
        p.press(Phone.SOFT_RIGHT); // Yes
        p.release(Phone.SOFT_RIGHT);
        // MIDletBridge stops reporting this MIDlet as current once it ends, which is polled before
        // the destroyed flag is checked.
        p.waitFor("the MIDlet to end", 3000, () -> MIDletBridge.getCurrentMIDlet() != p.midlet);
        assertTrue((Boolean) Phone.of(p.midlet, "destroyed"));
    }

    @Test
    public void job10NewGameRefusesSpecialOpsThenWarnsBeforeOverwrite() throws Exception {
        p = new Phone();
        p.toMenu();
        p.menu(0);
        assertEquals(3, p.state());
        // vibrations is a static shared by all tests, so the check compares against the count just
        // before the key rather than a fixed number.
        int before = Phone.VibratingDevice.vibrations;
        // DOWN picks Special Ops, which is refused with one vibration and no change of screen.
        p.tap(Phone.DOWN);
        p.tap(Phone.SOFT_LEFT);
        assertEquals(3, p.state());
        assertEquals(before + 1, Phone.VibratingDevice.vibrations);
        p.tap(Phone.UP);
        p.tap(Phone.SOFT_LEFT);
        p.waitState(9);
        // A fresh standard game lists one stage.
        assertEquals(1, ((String[]) p.get("GameEngine.levelNames")).length);
        p.launch();
        p.toMenu();
        // After the restart levelCount is 1, read back from the record store.
        assertEquals(1, p.num("GameEngine.levelCount")); // the new game was saved
        p.menu(0);
        p.tap(Phone.SOFT_LEFT);
        // With a saved game present, New Game first shows the overwrite warning (4); SOFT_LEFT
        // accepts it.
        assertEquals(4, p.state()); // overwrite warning
        p.tap(Phone.SOFT_LEFT);
        p.waitState(9);
    }

    @Test
    public void job11LoadGameRestoresProgress() throws Exception {
        p = new Phone();
        p.newGame();
        p.set("GameEngine.levelCount", 3);
        p.set("GameEngine.money", 1234);
        p.sprite(2, "weapon", 4);
        p.sprite(3, "health", -50);
        // persistGame(true) stores the values set above; job13 and job21 show persistGame(false)
        // reading the stored values back.
        p.call("GameEngine", "persistGame", true);
        p.launch();
        p.toMenu();
        p.menu(1);
        p.waitState(9);
        // Three level names come from the saved levelCount of 3, and the sprite fields come back
        // with the values set before saving.
        assertEquals(3, ((String[]) p.get("GameEngine.levelNames")).length);
        assertEquals(1234, p.num("GameEngine.money"));
        assertEquals(4, p.sprite(2, "weapon"));
        assertEquals(-50, p.sprite(3, "health"));
    }

    @Test
    public void job12StageListBriefingObjectivesThenMission() throws Exception {
        p = new Phone();
        p.newGame();
        assertFalse(p.is("GameEngine.hasNewLevels"));
        // A negative delayElapsed means the delay is still running, here while the notice shows.
        assertTrue(p.num("GameEngine.delayElapsed") < 0); // "New Floor Available" shows
        p.waitFor("the notice to end", 3000, () -> p.num("GameEngine.delayElapsed") > 0);
        p.tap(Phone.SOFT_LEFT);
        assertEquals(10, p.state());
        p.tap(Phone.SOFT_RIGHT);
        assertEquals(9, p.state());
        // Coming back from the briefing (10) leaves delayElapsed positive, so the notice is not
        // restarted.
        assertTrue(p.num("GameEngine.delayElapsed") > 0); // only once
        p.tap(Phone.SOFT_LEFT);
        p.tap(Phone.SOFT_LEFT);
        assertEquals(11, p.state());
        p.tap(Phone.SOFT_LEFT);
        // Briefing, then objectives (11), then the mission screen 18.
        p.waitState(18);
        // A 500 ms limit makes the map appear promptly, with no delay before the first paint.
        p.waitFor("the map at once", 500, () -> Phone.near(p.pixel(88, 110), 0x6E6E64));
        // statusText joins the stage name and its objective with a newline.
        assertEquals("Embassy\nReach the exit.", p.get("LevelMap.statusText"));
    }

    @Test
    public void job13ShopSellsAndSaves() throws Exception {
        p = new Phone();
        p.newGame();
        p.set("GameEngine.money", 4000);
        // Health -50 marks soldier 1 dead, which the shop's soldier list then skips.
        p.sprite(1, "health", -50);
        p.throughBriefing();
        assertEquals(13, p.state());
        p.tap(Phone.DOWN);
        // DOWN from soldier 0 lands on 2, past dead soldier 1.
        assertEquals(2, p.num("GameEngine.menuIndex")); // the dead soldier is skipped
        p.tap(Phone.SOFT_LEFT);
        p.tap(Phone.SOFT_LEFT); // Equipment
        assertEquals(15, p.state());
        int before = Phone.VibratingDevice.vibrations;
        // The first equipment item is refused with one vibration while ammunition is full, and the
        // screen stays 15.
        p.tap(Phone.SOFT_LEFT); // ammunition is full
        assertEquals(15, p.state());
        assertEquals(before + 1, Phone.VibratingDevice.vibrations);
        p.tap(Phone.DOWN);
        p.tap(Phone.DOWN);
        p.tap(Phone.SOFT_LEFT); // Kevlar Vest
        assertEquals(16, p.state());
        p.tap(Phone.SOFT_LEFT);
        assertEquals(13, p.state());
        // 4000 less the vest's price gives 2800; soldier 2 now holds equipment 2 with a count of
        // 3.
        assertEquals(2800, p.num("GameEngine.money"));
        assertEquals(2, p.sprite(2, "equipment"));
        assertEquals(3, p.sprite(2, "equipmentCount"));
        // Zeroing money and calling persistGame(false) reloads the stored value, so reading 2800
        // proves the purchase was written to the store.
        p.set("GameEngine.money", 0);
        p.call("GameEngine", "persistGame", false); // the purchase was saved
        assertEquals(2800, p.num("GameEngine.money"));
        p.tap(Phone.SOFT_LEFT);
        p.tap(Phone.DOWN);
        p.tap(Phone.SOFT_LEFT); // Weapons
        p.tap(Phone.SOFT_LEFT); // MP5 Navy
        p.tap(Phone.SOFT_LEFT);
        assertEquals(1, p.sprite(2, "weapon"));
        // The MP5 sets weapon 1 with 8 rounds and takes 2000, leaving 800.
        assertEquals(8, p.sprite(2, "ammo"));
        assertEquals(800, p.num("GameEngine.money"));
        p.tap(Phone.SOFT_RIGHT);
        // SOFT_RIGHT asks before leaving the shop (12); SOFT_LEFT confirms and starts the mission.
        assertEquals(12, p.state()); // leave the shop?
        p.tap(Phone.SOFT_LEFT);
        p.waitState(18);
    }

    @Test
    public void job14MissionMovesDoorsHostagesAndGate() throws Exception {
        p = new Phone();
        p.newGame();
        p.mission(0);
        int count = p.num("GameEngine.spriteCount");
        int[] order = (int[]) p.get("GameEngine.spriteOrder");
        long[] drawn = new long[10];
        // Each frame's check is queued through onDisplay, so it runs between game frames and sees
        // a complete spriteOrder.
        for (int f = 0; f < 10; f++) { // frame by frame, as the sprites are drawn
            // The lambda needs an effectively final copy of f to index drawn.
            int n = f;
            p.onDisplay(() -> drawn[n] = Arrays.stream(order, 0, count).distinct().count());
        }
        // An order filled with zeros counts as one distinct value, which explains the allowed 1.
        assertTrue(Arrays.stream(drawn).allMatch(d -> d == count || d == 1)); // each once (1: not yet set)
        int x = p.sprite(0, "posX");
        p.hold(Phone.LEFT, 600);
        // posX unchanged after 600 ms of LEFT means a wall stopped the soldier.
        assertEquals(x, p.sprite(0, "posX")); // the wall blocks
        p.hold(Phone.UP, 1200);
        p.waitFor("the pickup message", 3000, () -> !"".equals(p.get("GameEngine.pickupName")));
        assertTrue(((String) p.get("GameEngine.pickupName")).startsWith("Radio\n"));
        // Clearing the delay lets the '1' key close the pickup message immediately.
        p.set("GameEngine.delayUntil", 0L);
        p.tap('1'); // closes the message
        // place() puts a sprite at cell*18+9 on each axis: cell (4,3) becomes pixel (81,63), the
        // middle of an 18-pixel cell.
        p.place(0, 4, 3);
        boolean[] hidden = (boolean[]) p.get("LevelMap.hidden");
        // hidden is indexed x + y*32, so cell (7,3) is index 103.
        assertTrue(hidden[7 + 3 * 32]);
        p.hold(Phone.RIGHT, 800);
        assertFalse(hidden[7 + 3 * 32]); // the door opened on the next room
        p.press(Phone.POUND);
        p.frames(3);
        // Holding POUND for three frames must leave shakeY below frameDelay.
        assertTrue(p.num("LevelMap.shakeY") < p.num("LevelMap.frameDelay")); // minimap
        p.release(Phone.POUND);
        p.tap(Phone.STAR);
        assertTrue(p.is("GameEngine.showEquipment"));
        p.hold('5', 300);
        // 300 ms of '5' moves the selection from 0 to 1 once, not once per frame.
        assertEquals(1, p.num("GameEngine.selectedSprite")); // once for the whole press
        p.place(1, 6, 5);
        p.press(Phone.DOWN);
        p.waitFor("Door Locked!", 2000, () -> p.pixel(88, 110) == 0xFAB445);
        p.release(Phone.DOWN);
        // posY/18 gives the cell row; row 5 means the locked door kept soldier 1 in place.
        assertEquals(5, p.sprite(1, "posY") / 18);
        p.waitFor("the popup to close", 3000, () -> p.num("GameCanvas.popupType") == -1);
        p.place(1, 8, 3); // the keycard hostage is one cell up
        p.press(Phone.UP);
        // popupType 5 is the popup shown when moving up into the hostage's cell; -1 means no popup
        // is open.
        p.waitFor("Hostage found!", 2000, () -> p.num("GameCanvas.popupType") == 5);
        p.release(Phone.UP);
        p.waitFor("the keycard", 2000, () -> p.is("GameEngine.hasKeycard"));
        p.waitFor("the popup to close", 3000, () -> p.num("GameCanvas.popupType") == -1);
        p.place(1, 6, 5);
        p.hold(Phone.DOWN, 1000);
        // With the keycard, holding DOWN carries soldier 1 past row 5 through the gate.
        assertTrue(p.sprite(1, "posY") / 18 >= 6); // through the gate
    }

    @Test
    public void job15GogglesAndFlashbang() throws Exception {
        p = new Phone();
        p.newGame();
        p.mission(0);
        // Equipment 3 makes '0' toggle the thermal view, during which RIGHT scrolls scrollX.
        p.sprite(0, "equipment", 3);
        p.tap('0');
        assertTrue(p.is("GameCanvas.thermalView"));
        p.press(Phone.RIGHT);
        p.waitFor("the view to scroll", 2000, () -> p.num("GameCanvas.scrollX") > 0);
        p.release(Phone.RIGHT);
        p.tap('0');
        assertFalse(p.is("GameCanvas.thermalView"));
        // Equipment 4 with a count of 3 is used for the throw below; one throw leaves 2.
        p.sprite(0, "equipment", 4);
        p.sprite(0, "equipmentCount", 3);
        p.place(6, 12, 12); // the second hostage out of the way
        p.place(0, 6, 4);
        p.place(7, 9, 4); // the sleeping guard three cells to the right
        // Facing 0, with soldier 0 at (6,4) and the guard at (9,4), aims the throw at the guard
        // three cells away.
        p.sprite(0, "facing", 0);
        p.press('0');
        // Holding '0' builds throwCharge; release at 10 or more throws.
        p.waitFor("the charge", 3000, () -> p.num("GameEngine.throwCharge") >= 10);
        p.release('0');
        // Sprite slot 28's value turns positive when the throw starts and negative when it
        // explodes.
        p.waitFor("the throw", 1000, () -> p.sprite(28, "value") > 0);
        p.waitFor("the explosion", 5000, () -> p.sprite(28, "value") < 0);
        assertTrue(p.sprite(7, "stunTimer") > 0); // stunned
        assertEquals(2, p.sprite(0, "equipmentCount"));
        p.waitFor("the white flash", 1000, () -> p.pixel(88, 100) == 0xFFFFFF);
        p.waitFor("the flash to fade", 3000, () -> p.pixel(88, 100) != 0xFFFFFF);
    }

    @Test
    public void job16GuardsPatrolAndSee() throws Exception {
        p = new Phone();
        p.newGame();
        // openStages(3) sets levelCount to 3 and screenState to 8, which reloads the stage list
        // with three stages open.
        p.openStages(3);
        p.mission(1);
        // Both guards are waited on until they turn, so their patrols move; the limit of 15 s
        // covers a full patrol leg.
        p.waitFor("the row guard to turn", 15000, () -> p.sprite(5, "facing") == 2);
        p.waitFor("the column guard to turn", 15000, () -> p.sprite(6, "facing") == 3);
        // A positive stunTimer keeps a guard from seeing the soldier, so the soldier can be placed
        // in front of guard 5 without being caught.
        p.sprite(6, "stunTimer", 3400); // the column guard sees nothing for now
        p.sprite(5, "stunTimer", 3400); // stunned: sees nothing
        p.place(5, 8, 3);
        p.sprite(5, "facing", 2);
        p.place(0, 6, 3); // two cells in front of it
        p.frames(5);
        // After five frames in the stunned guard's sight the mission screen (18) still holds.
        assertEquals(18, p.state());
        p.sprite(5, "stunTimer", -1);
        // With the stun cleared, being seen leads to screen 19, tested by a white pixel at (2,110)
        // and a black one at (88,1).
        p.waitFor("the intro: white, a black bar on top", 3000, () -> p.state() == 19
                && p.pixel(2, 110) == 0xFFFFFF && p.pixel(88, 1) == 0);
    }

    /**
     * From a new game, opens three stages, starts the given mission and places the soldier at cell
     * (8,5) under a guard, then waits for the duel screen 20.
     */
    void duel(int stage) throws Exception {
        p.newGame();
        p.openStages(3);
        p.mission(stage);
        p.place(0, 8, 5); // below the guard that faces down
        p.waitState(20);
    }

    @Test
    public void job17DuelHitsAndMisses() throws Exception {
        p = new Phone();
        duel(2);
        // The digit counts as shown once duelPhase is 2 and delayElapsed has reached keyDelay; a
        // key sent earlier could come before the game accepts it.
        p.waitFor("the digit", 5000, () -> p.num("GameEngine.duelPhase") == 2
                && p.num("GameEngine.delayElapsed") >= p.num("GameCanvas.keyDelay"));
        // '0' plus duelKey gives the key code of the wanted digit, since digit key codes equal
        // their characters.
        p.tap('0' + p.num("GameEngine.duelKey"));
        p.waitFor("the round to end", 3000, () -> p.num("GameEngine.duelPhase") == 0);
        // One hit leaves the duel guard at 2 health and uses one round, leaving 6.
        assertEquals(2, p.sprite(p.num("GameEngine.duelGuard"), "health"));
        assertEquals(6, p.sprite(0, "ammo"));
        int before = Phone.VibratingDevice.vibrations;
        // With no key pressed, the guard fires: health drops to 1 and the device vibrates.
        p.waitFor("the guard to hit", 8000, () -> p.sprite(0, "health") < 3); // too slow
        assertEquals(1, p.sprite(0, "health"));
        assertTrue(Phone.VibratingDevice.vibrations > before);
        // Zeroing the health of sprites 1 to 4 lets the game reach screen 25; '1' there returns to
        // the title menu.
        for (int i = 1; i < 5; i++)
            p.sprite(i, "health", 0);
        p.waitState(25);
        p.tap('1');
        p.waitState(2);
    }

    @Test
    public void job18ExitObjectiveScoreAndNextStage() throws Exception {
        p = new Phone();
        p.newGame();
        p.mission(0);
        // Cell (8,7) is this stage's exit; reaching it shows screen 23 with the first objective
        // done.
        p.place(0, 8, 7);
        p.waitState(23);
        assertTrue(((boolean[]) p.get("GameEngine.objectiveDone"))[0]);
        p.tap(Phone.SOFT_LEFT);
        assertEquals(24, p.state());
        p.frames(2);
        // Two frames let the score screen (24) count the points to 1000.
        assertEquals(1000, p.num("GameEngine.earnedPoints"));
        p.tap(Phone.SOFT_RIGHT);
        p.waitState(9);
        // Back at the stage list the second stage is open and the points have become money.
        assertEquals(2, p.num("GameEngine.levelCount"));
        assertEquals(1000, p.num("GameEngine.money"));
    }

    @Test
    public void job19PauseContinueLeaveAndHide() throws Exception {
        p = new Phone();
        p.newGame();
        p.mission(0);
        // SOFT_LEFT pauses (22) and SOFT_LEFT again continues the mission (18).
        p.tap(Phone.SOFT_LEFT);
        assertEquals(22, p.state());
        p.tap(Phone.SOFT_LEFT);
        assertEquals(18, p.state());
        Display display = Display.getDisplay(p.midlet);
        Displayable canvas = (Displayable) p.canvas();
        // Showing another Displayable hides the canvas, which sets GameEngine.paused; showing the
        // canvas again leads to the pause screen.
        display.setCurrent(new Form("call"));
        p.waitFor("the game to hide", 2000, () -> p.is("GameEngine.paused"));
        display.setCurrent(canvas);
        p.waitState(22);
        p.tap(Phone.SOFT_RIGHT);
        p.waitState(9);
    }

    @Test
    public void job20CampaignEndUnlocksSpecialOps() throws Exception {
        p = new Phone();
        p.newGame();
        p.openStages(10);
        p.mission(9);
        // Cell (12,3) is the exit of the last stage, whose end leads on to the credits (7).
        p.place(0, 12, 3);
        p.waitState(23);
        p.tap(Phone.SOFT_LEFT);
        p.tap(Phone.SOFT_RIGHT);
        p.waitState(7); // the credits
        assertTrue(p.is("GameEngine.specialOpsJustUnlocked"));
        assertTrue(p.is("GameEngine.specialOpsUnlocked"));
        // Setting stageIndex to 10 skips to the end of the credits, which then return to the
        // title.
        p.set("GameCanvas.stageIndex", 10);
        p.waitState(2);
        // A delayElapsed below -1000 means more than a second of the unlock message remains.
        assertTrue(p.num("GameEngine.delayElapsed") < -1000); // the unlocked message shows
        p.set("GameEngine.delayUntil", System.currentTimeMillis() - 2100);
        p.menu(0);
        p.tap(Phone.DOWN);
        // Special Ops is now accepted and, with a saved game present, first shows the overwrite
        // warning.
        p.tap(Phone.SOFT_LEFT);
        assertEquals(4, p.state());
        p.tap(Phone.SOFT_LEFT);
        p.waitState(9);
        assertEquals(1, p.num("GameEngine.difficulty"));
        p.mission(0);
        // At difficulty 1, stage 0 holds 9 sprites, counting a guard placed there in this mode.
        assertEquals(9, p.num("GameEngine.spriteCount")); // the locked guard is placed too
    }

    @Test
    public void job21SaveAtLevelStartAndEnd() throws Exception {
        p = new Phone();
        p.newGame();
        p.set("GameEngine.money", 0);
        p.mission(0);
        // Changing money after the mission starts and reloading with persistGame(false) brings
        // back 0, the value saved when the level began.
        p.set("GameEngine.money", 77);
        p.call("GameEngine", "persistGame", false);
        assertEquals(0, p.num("GameEngine.money")); // saved when the level started
        p.place(0, 8, 7);
        p.waitState(23);
        p.tap(Phone.SOFT_LEFT);
        p.tap(Phone.SOFT_RIGHT);
        p.waitState(9);
        p.launch();
        p.toMenu();
        p.menu(1);
        p.waitState(9);
        assertEquals(2, ((String[]) p.get("GameEngine.levelNames")).length);
        // After finishing the level and restarting, Load Game shows two stages and the 1000
        // earned, so the level end was saved too.
        assertEquals(1000, p.num("GameEngine.money"));
    }

    @Test
    public void job22PauseResumeAndDestroyOnce() throws Exception {
        p = new Phone("JumpMenuHook: Enable", "JumpMenuItemText: More games");
        p.toMenu();
        long clock = ((Number) p.get("GameEngine.elapsedTime")).longValue();
        for (int i = 0; i < 2; i++) {
            // pauseApp and startApp are called twice so a second resume can be checked for doubled
            // menu entries and a reset clock.
            MIDletBridge.getMIDletAccess(p.midlet).pauseApp();
            assertTrue((Boolean) Phone.of(p.midlet, "paused"));
            MIDletBridge.getMIDletAccess(p.midlet).startApp();
            assertFalse((Boolean) Phone.of(p.midlet, "paused"));
        }
        p.frames(2);
        // elapsedTime not below the earlier value shows the clock was kept through the resumes.
        assertTrue(((Number) p.get("GameEngine.elapsedTime")).longValue() >= clock); // not reset
        assertEquals(7, ((String[][]) p.get("GameEngine.menuItems"))[0].length); // one jump entry
        // After a resume the game comes back paused; SOFT_LEFT then clears that without opening
        // the highlighted entry.
        assertTrue(p.is("GameEngine.paused")); // as the canvas is shown again
        p.set("GameEngine.delayUntil", System.currentTimeMillis() - 2100);
        p.tap(Phone.SOFT_LEFT);
        assertFalse(p.is("GameEngine.paused"));
        assertEquals(2, p.state()); // the OK only resumed
        p.close();
        assertTrue((Boolean) Phone.of(p.midlet, "destroyed"));
        assertNull(p.get("GameEngine.sprites"));
        // A second destroyApp must return without throwing; an exception would fail the test
        // through invoke.
        p.midlet.getClass().getMethod("destroyApp", boolean.class).invoke(p.midlet, true);
    }

    @Test
    public void job23SoftKeyCommandsPulseKeys() throws Exception {
        p = new Phone();
        p.toMenu();
        Displayable canvas = (Displayable) p.canvas();
        // getCommandListener and getCommands are non-public methods of the emulator's Displayable,
        // reached by reflection.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        listener.setAccessible(true);
        commands.setAccessible(true);
        Vector<?> list = (Vector<?>) commands.invoke(canvas);
        assertEquals(2, list.size());
        javax.microedition.lcdui.CommandListener l = (javax.microedition.lcdui.CommandListener) listener.invoke(canvas);
        assertNotNull(l);
        // The second command acts like the OK key and opens screen 3; the first acts as back to
        // the title.
        l.commandAction((Command) list.elementAt(1), canvas); // right: OK
        p.waitState(3);
        l.commandAction((Command) list.elementAt(0), canvas); // left: back
        p.waitState(2);
    }

    @Test
    public void job24SoundPlayerOnePlayerAtATime() throws Exception {
        p = new Phone();
        p.toMenu();
        Player midi = melody();
        Class<?> type = p.type("SoundPlayer");
        // A SoundPlayer built from RulesTest.wav() with a second argument of 1; reset(0) on it
        // makes a sampled-audio player current and stops the melody.
        Object wav = type.getConstructor(byte[].class, int.class).newInstance(RulesTest.wav(), 1);
        type.getMethod("reset", int.class).invoke(wav, 0);
        assertEquals("SampledAudioPlayer", melody().getClass().getSimpleName());
        assertNotEquals(Player.STARTED, midi.getState()); // one player at a time
        Object music = p.get("GameEngine.music");
        // reset(0) on the game's music object makes the melody current again and, past its length,
        // it keeps playing.
        type.getMethod("reset", int.class).invoke(music, 0);
        assertEquals(midi, melody());
        assertEquals(Player.STARTED, midi.getState());
        Thread.sleep(2000); // longer than the melody: reset(0) loops
        assertEquals(Player.STARTED, midi.getState());
        type.getMethod("stop").invoke(music);
        assertNotEquals(Player.STARTED, midi.getState());
        // stop() leaves the player not started; release() closes it, after which initialized reads
        // 3.
        type.getMethod("release").invoke(music);
        assertEquals(Player.CLOSED, midi.getState());
        assertEquals(3, Phone.of(music, "initialized"));
        // readResource runs on the display thread through call(); the second constructor argument
        // of 2 makes the melody play twice.
        Object twice = type.getConstructor(byte[].class, int.class)
                .newInstance(p.call("GameEngine", "readResource", "/melody.ott"), 2);
        type.getMethod("play").invoke(twice);
        // At 2200 ms, past one play of about 1.5 s, the player still reports STARTED.
        Thread.sleep(2200); // the melody plays for 1.5 s: now in its second play
        assertEquals(Player.STARTED, melody().getState());
    }

    @Test
    public void job25VibrationFollowsTheOption() throws Exception {
        p = new Phone();
        p.toMenu();
        p.menu(0);
        int before = Phone.VibratingDevice.vibrations;
        p.tap(Phone.DOWN);
        p.tap(Phone.SOFT_LEFT); // Special Ops refused
        assertEquals(before + 1, Phone.VibratingDevice.vibrations);
        // With vibrationEnabled false, a second refused Special Ops choice leaves the count
        // unchanged.
        p.set("GameEngine.vibrationEnabled", false); // Vibration off
        p.tap(Phone.SOFT_LEFT);
        assertEquals(before + 1, Phone.VibratingDevice.vibrations);
    }
}
