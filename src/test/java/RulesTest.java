import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** The rules the jobs rest on, run in the game as MicroEmulator loads it. */
public class RulesTest {
    Phone p;

    @After
    public void end() throws Exception {
        if (p != null)
            p.close();
    }

    /** A game at its title menu. */
    Phone title() throws Exception {
        p = new Phone();
        p.toMenu();
        return p;
    }

    void load(int stage, boolean specialOps) throws Exception {
        p.call("LevelMap", "loadLevel", "/m" + stage + ".st6", specialOps);
    }

    int code(int x, int y, boolean hiddenAsWalls) throws Exception {
        return ((Number) p.call("LevelMap", "cellCode", x, y, hiddenAsWalls)).intValue();
    }

    boolean hidden(int x, int y) throws Exception {
        return ((boolean[]) p.get("LevelMap.hidden"))[x + y * 32];
    }

    @Test
    public void levelLoadingReadsEveryStageInOrder() throws Exception {
        title();
        String[] titles = {"Embassy", "Harbour", "Refinery", "Jungle Camp", "Airport", "Consulate", "Bank", "Dam",
                "Fortress", "Headquarters"};
        for (int n = 0; n < 10; n++) {
            load(n, false);
            assertTrue(new String((char[]) p.get("LevelMap.labels")).startsWith(titles[n] + "\n"));
        }
        load(0, false);
        assertEquals(8, p.num("GameEngine.spriteCount"));
        assertEquals(0, ((int[]) p.get("LevelMap.modes"))[0]);
        assertEquals(1, ((int[]) p.get("LevelMap.modes"))[1]);
        assertEquals(6, p.num("LevelMap.gateX")); // the gate
        Vector<?> messages = (Vector<?>) p.get("LevelMap.messages");
        assertEquals("Radio\nTeam, the hostages are held in the east wing.", ((String) messages.elementAt(0)).substring(1));
        assertEquals(2 << 8 | 2, ((String) messages.elementAt(0)).charAt(0)); // its cell
        assertEquals(1, p.sprite(5, "role")); // hostage
        assertEquals(1, p.sprite(5, "value")); // the keycard flag
        assertEquals(2, p.sprite(7, "role")); // guard
        assertEquals(8 * 18 + 5, p.sprite(5, "posX")); // placed in its cell
        load(0, true);
        assertEquals(9, p.num("GameEngine.spriteCount")); // the locked guard too
        load(3, false);
        assertEquals(5, p.num("LevelMap.lockedIndex")); // the operative to escort
        assertEquals(0, p.sprite(5, "role"));
        try {
            load(10, false);
            fail("a missing stage loads");
        } catch (InvocationTargetException e) {
        }
    }

    @Test
    public void cellCodesRevealAndMovement() throws Exception {
        title();
        load(0, false);
        assertEquals(1, code(-1, 0, false));
        assertEquals(-1, code(32, 0, true));
        assertEquals(2, code(0, 0, false)); // wall
        assertEquals(-1, code(2, 2, false)); // floor
        assertEquals(0, code(5, 3, false)); // closed door
        assertEquals(-1, code(7, 3, true)); // hidden
        char[] cells = (char[]) p.get("LevelMap.cells");
        cells[2 + 2 * 32] = (char) (0xC000 | 40);
        assertEquals(1, code(2, 2, false)); // object, direction bits masked
        cells[2 + 2 * 32] = 70;
        assertEquals(-1, code(2, 2, false));
        cells[2 + 2 * 32] = 0xFFFF;

        assertFalse(hidden(4, 3));
        assertFalse(hidden(5, 3)); // the door shows, the room behind it not
        assertTrue(hidden(6, 3));
        Object soldier = p.sprite(0);
        p.sprite(0, "health", 3);
        p.place(0, 1, 3);
        p.call("GameEngine", "moveSprite", soldier, -10, 0, false);
        assertEquals(27, p.sprite(0, "posX")); // the wall blocks
        p.place(0, 4, 3);
        p.sprite(0, "posX", 4 * 18 + 14);
        p.call("GameEngine", "moveSprite", soldier, 5, 0, false);
        assertEquals(1, cells[5 + 3 * 32] % 2); // the door opens
        assertFalse(hidden(8, 3)); // and the next room shows
        assertTrue(hidden(8, 7)); // up to the closed gate

        Object guard = p.sprite(7);
        p.place(7, 12, 4);
        p.sprite(7, "facing", 0);
        p.call("GameEngine", "moveSprite", guard, 10, 0, false);
        assertEquals(2, p.sprite(7, "facing")); // a guard turns at the wall
        Object thrown = p.sprite(28);
        p.sprite(28, "role", -1);
        p.sprite(28, "health", 3);
        p.sprite(28, "value", 10);
        p.place(28, 12, 4);
        p.call("GameEngine", "moveSprite", thrown, 10, 0, false);
        assertEquals(5, p.sprite(28, "value")); // a bounce halves the flight
    }

    @Test
    public void pointInPolygonCountsCrossings() throws Exception {
        title();
        int[] xs = {0, 40, 0, 0}, ys = {0, 20, 40, 0};
        assertEquals(true, p.call("GameEngine", "pointInPolygon", 10, 20, xs, ys, 4));
        assertEquals(false, p.call("GameEngine", "pointInPolygon", 30, 5, xs, ys, 4));
        assertEquals(false, p.call("GameEngine", "pointInPolygon", 10, 20, xs, ys, 0));
    }

    @Test
    public void detectAudioTypeByFirstBytes() throws Exception {
        title();
        String[][] cases = {{"RIFF....WAVE", "audio/x-wav"}, {"RIFF....QLCM", "audio/vnd.qcelp"},
                {"RIFF....RMID", "audio/midi"}, {"MThd", "audio/midi"}, {"#!AMR", "audio/amr"},
                {"MMMD...........\u0002..MTR", "audio/adpmc"}, {"MMMD...........\u0000ATR", "audio/adpmc"},
                {"MMMD...........\u0000MMM", "audio/smaf-phrase"}, {"\u00ff\u00fb", "audio/mp3"}, {"xyz", "audio/midi"}};
        for (String[] c : cases) {
            byte[] data = new byte[32];
            for (int i = 0; i < c[0].length(); i++)
                data[i] = (byte) c[0].charAt(i);
            assertEquals(c[0], c[1], p.call("GameConstants", "detectAudioType", (Object) data));
        }
        byte[] data = new byte[160];
        data[0] = data[1] = data[144] = 'M';
        data[15] = (byte) 128; // its chunk at 16 + 128
        data[145] = 'T';
        data[146] = 'R';
        assertEquals("audio/adpmc", p.call("GameConstants", "detectAudioType", (Object) data));
    }

    @Test
    public void loadLocalizedStringPicksOneEntry() throws Exception {
        title();
        assertEquals("Embassy\nEnter the embassy and find the hostages.@Reach the exit.\n@@Rescue all hostages.",
                p.call("GameEngine", "loadLocalizedString", "/maptext.txt", 0));
        // the last entry: the whole file came in its one read
        assertEquals("Crate\nAmmunition crates, all empty.", p.call("GameEngine", "loadLocalizedString", "/maptext.txt", 11));
        // past the last line: the text read so far, cut at the first entry's end
        assertEquals("Embassy%Enter the embassy and find the hostages.@Reach the exit.%@@Rescue all hostages.",
                p.call("GameEngine", "loadLocalizedString", "/maptext.txt", 40));
    }

    @Test
    public void saveRoundTripAndCheatOnLoad() throws Exception {
        title();
        p.set("GameEngine.levelCount", 4);
        p.set("GameEngine.money", 70000);
        p.set("GameEngine.difficulty", 1);
        p.sprite(4, "health", -50);
        p.sprite(4, "equipment", 2);
        p.sprite(4, "equipmentCount", 3);
        p.set("GameEngine.vibrationEnabled", false);
        p.call("GameEngine", "persistGame", true);
        p.set("GameEngine.levelCount", 0);
        p.set("GameEngine.money", 0);
        p.sprite(4, "health", 3);
        p.set("GameEngine.vibrationEnabled", true);
        p.call("GameEngine", "persistGame", false);
        assertEquals(4, p.num("GameEngine.levelCount"));
        assertEquals(70000, p.num("GameEngine.money"));
        assertEquals(1, p.num("GameEngine.difficulty"));
        assertEquals(-50, p.sprite(4, "health"));
        assertEquals(3, p.sprite(4, "equipmentCount"));
        assertFalse(p.is("GameEngine.vibrationEnabled"));
        p.set("GameEngine.cheatMode", true);
        p.call("GameEngine", "persistGame", false);
        assertEquals(10, p.num("GameEngine.levelCount"));
        assertEquals(3, p.sprite(4, "health"));
    }

    @Test
    public void purchaseRefusedWhenOwnedOrUnaffordableUnlessCheat() throws Exception {
        p = new Phone();
        p.newGame();
        p.set("GameEngine.money", 2500);
        p.sprite(0, "weapon", 1); // owns the MP5
        p.throughBriefing();
        p.tap(Phone.SOFT_LEFT); // the first soldier
        p.tap(Phone.DOWN);
        p.tap(Phone.SOFT_LEFT); // Weapons
        assertEquals(15, p.state());
        int before = Phone.VibratingDevice.vibrations;
        p.tap(Phone.SOFT_LEFT); // the MP5 is owned
        p.tap(Phone.DOWN);
        p.tap(Phone.SOFT_LEFT); // the MP7 costs 2600
        assertEquals(15, p.state());
        assertEquals(before + 2, Phone.VibratingDevice.vibrations);
        p.set("GameEngine.cheatMode", true);
        p.tap(Phone.SOFT_LEFT);
        p.tap(Phone.SOFT_LEFT);
        assertEquals(2, p.sprite(0, "weapon"));
        assertEquals(2500, p.num("GameEngine.money"));
    }

    @Test
    public void duelKevlarAbsorbsAndDamageIsCapped() throws Exception {
        p = new Phone();
        p.newGame();
        p.openStages(3);
        p.mission(2);
        p.sprite(0, "equipment", 2); // Kevlar with one hit left
        p.sprite(0, "equipmentCount", 1);
        p.sprite(0, "weapon", 3); // M4: 3 damage for 3 ammo
        p.sprite(0, "ammo", 12);
        p.place(0, 8, 5);
        p.waitState(20);
        int guard = p.num("GameEngine.duelGuard");
        p.waitFor("the guard's hit", 10000, () -> p.sprite(0, "equipment") == -1);
        assertEquals(2, p.sprite(0, "health")); // 2 damage, 1 taken by the Kevlar
        assertEquals(0, p.sprite(0, "equipmentCount"));
        p.waitFor("the digit", 5000, () -> p.num("GameEngine.duelPhase") == 2
                && p.num("GameEngine.delayElapsed") >= p.num("GameCanvas.keyDelay"));
        p.tap('0' + p.num("GameEngine.duelKey"));
        p.waitState(18);
        assertEquals(0, p.sprite(guard, "health")); // 3 of its 3
        assertEquals(9, p.sprite(0, "ammo"));
    }

    interface Setup {
        void run() throws Exception;
    }

    /** Plays stage n: the setup, then the objectives screen with the primary done or not. */
    void finish(int stage, boolean done, Setup setup) throws Exception {
        p.set("GameEngine.money", 0); // no shop on the way
        p.mission(stage);
        setup.run();
        p.waitState(23);
        assertEquals("stage " + stage, done, ((boolean[]) p.get("GameEngine.objectiveDone"))[0]);
        p.tap(Phone.SOFT_LEFT);
        p.tap(Phone.SOFT_RIGHT);
        p.waitState(9);
    }

    @Test
    public void objectiveModes() throws Exception {
        p = new Phone();
        p.newGame();
        p.openStages(10);
        finish(7, true, () -> { // rescue all hostages
            p.sprite(5, "health", 0);
            p.sprite(6, "health", 0);
        });
        finish(1, true, () -> { // eliminate all guards
            for (int i = 5; i < 9; i++)
                p.sprite(i, "health", 0);
        });
        finish(2, true, () -> { // stand still on the extraction point
            p.place(0, 11, 4);
            p.set("GameEngine.delayUntil", System.currentTimeMillis() - 2500);
            p.waitState(21);
        });
        finish(3, true, () -> { // the operative brought to the goal
            p.sprite(5, "posX", 18);
            p.sprite(5, "posY", 3 * 18);
        });
        finish(4, false, () -> p.set("GameEngine.startTime", System.currentTimeMillis() - 100000)); // out of time
        finish(5, true, () -> p.place(0, 1, 4)); // unseen to the exit
        finish(5, false, () -> { // seen: the duel fails it
            p.press(Phone.RIGHT);
            p.waitFor("the way down", 10000, () -> p.sprite(0, "posX") / 18 == 12);
            p.release(Phone.RIGHT);
            p.waitFor("the guard to come", 30000, () -> p.state() != 18
                    || p.sprite(5, "facing") == 0 && p.sprite(5, "posX") / 18 == 7);
            p.hold(Phone.DOWN, 1000); // into its corridor
        });
    }

    /** A short 8 kHz mono 8-bit WAV tone. */
    static byte[] wav() throws Exception {
        int n = 4000;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("RIFF");
        d.writeInt(Integer.reverseBytes(36 + n));
        d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 8));
        d.writeBytes("data");
        d.writeInt(Integer.reverseBytes(n));
        for (int i = 0; i < n; i++)
            d.writeByte((i / 8) % 2 == 0 ? 100 : 156);
        return b.toByteArray();
    }
}
