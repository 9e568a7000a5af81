/*
 * JUnit tests that start SudokuMIDlet in a headless MicroEmulator and drive it as a user would.
 * Each test gets a fresh emulator from createEmulator and uses the helpers below to send key codes
 * or soft-key commands through the emulator's DisplayAccess. After every input, settle or
 * awaitScreen waits for the display thread to catch up. The game's fields and the RMS store
 * "sudoku" are then read back and checked. Timing-sensitive checks use Thread.sleep around the
 * game's one-second clock.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs SudokuMIDlet in MicroEmulator (headless, record store in memory) and
 * plays it through the emulator's keys and soft-key commands. The game's
 * classes live in the emulator's MIDlet class loader, so their state is read
 * by reflection.
 */
public class SudokuMIDletTest {
    /**
     * Negative codes are the device codes these tests send for the arrows and fire; 35 is the
     * character code of '#', which clears a cell. Digit keys are sent as their character codes,
     * such as '7'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, POUND = 35;

    /**
     * Replaced before every test, so no emulator state carries from one test to the next.
     */
    Common emulator;

    @Before
    public void createEmulator() throws Exception {
        // The Common instance is read from a new Headless object's private field, not built
        // directly.
        emulator = (Common) field(new Headless(), "emulator");
        // The last argument names the MIDlet class; initMIDlet later loads and starts it.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "SudokuMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    @After
    public void endMIDlet() {
        // Ends whatever MIDlet is current once the test has finished.
        MIDletBridge.notifyDestroyed();
    }

    // ---- one test a job ----

    @Test
    public void startShowsSplashThenMainMenu() throws Exception {
        emulator.initMIDlet(true);
        awaitScreen("SplashScreen");
        boolean[] shown = (boolean[]) field(current(), "shown");
        // After 1.5 s the first two splash flags must be set and the fifth not yet.
        Thread.sleep(1500);
        assertTrue(shown[0] && shown[1] && !shown[4]);
        awaitScreen("MenuCanvas");
        assertMenu(0, 4);
        assertEquals(Arrays.asList("Select", "Exit"), commandLabels());
    }

    @Test
    public void menuMovesAndWrapsThenFireRunsTheItem() throws Exception {
        // The main menu starts at index 0 of 4. UP wraps to 3, then DOWN three times runs 3→0→1→2,
        // and UP moves to 1, the Instructions item.
        startMIDlet();
        press(UP);
        assertEquals(3, field(current(), "selectedIndex"));
        press(DOWN, DOWN, DOWN);
        assertEquals(2, field(current(), "selectedIndex"));
        press(UP, FIRE);
        assertEquals("Instructions", ((Form) current()).getTitle());
    }

    @Test
    public void newGameLoadsAPuzzleOfTheLevelAndRunsTheTimer() throws Exception {
        Object game = newGame();
        int puzzle = (Integer) field(game, "puzzleNumber");
        assertTrue(puzzle >= 1 && puzzle <= 14);
        byte[][] solution = (byte[][]) field(game, "solution");
        byte[][] givens = (byte[][]) field(game, "givens");
        // Each puzzle takes 81 solution bytes in row-major order and 64 given-cell bytes, so
        // puzzle 3 starts at offsets 162 and 128.
        byte[] sol = read("/easy.dat", (puzzle - 1) * 81, 81), cells = read("/easycpu.dat", (puzzle - 1) * 64, 64);
        for (int i = 0; i < 81; i++) assertEquals(sol[i], solution[i / 9][i % 9]);
        int given = 0;
        // Given cells are stored as zero-based (row, col) byte pairs, ended by -1 or by the
        // 64-byte limit, so a puzzle has at most 32 givens.
        for (int k = 0; k < 64 && cells[k] != -1; k += 2, given++)
            assertEquals(sol[cells[k] * 9 + cells[k + 1]], givens[cells[k]][cells[k + 1]]);
        assertEquals(given, count(givens));
        assertArrayEquals(givens, (byte[][]) field(game, "board"));
        // The cursor must start on a cell with no given.
        assertEquals(0, cursorCell(game, givens));
        assertEquals("EASY", ((String[]) field(game, "difficultyNames"))[(Integer) staticField("SudokuCanvas", "difficulty")]);
        String time = field(game, "elapsedText").toString();
        Thread.sleep(2100);
        // After 2.1 s the clock must show between one and nine seconds and differ from its first
        // reading.
        assertTrue(field(game, "elapsedText").toString().matches("00:0[1-9]") && !time.equals(field(game, "elapsedText").toString()));
    }

    @Test
    public void keysWriteMoveSkippingGivensAndClear() throws Exception {
        Object game = newGame();
        byte[][] givens = (byte[][]) field(game, "givens"), board = (byte[][]) field(game, "board");
        // Cursor coordinates are 1-based, hence the -1 when indexing the grids.
        int row = (Byte) field(game, "cursorRow"), col = (Byte) field(game, "cursorCol");
        press('7');
        assertEquals(7, board[row - 1][col - 1]);
        press(POUND);
        assertEquals(0, board[row - 1][col - 1]);
        int free = 0;
        for (int c = 0; c < 9; c++) if (givens[row - 1][c] == 0) free++;
        Set<Object> visited = new HashSet<Object>();
        // Pressing RIGHT once per empty cell of the row must land only on empty cells, visit each
        // one once and wrap back to the starting column.
        for (int i = 0; i < free; i++) {
            press(RIGHT);
            assertEquals(0, cursorCell(game, givens));
            visited.add(field(game, "cursorCol"));
        }
        assertEquals(free, visited.size());
        assertEquals(col, (int) (Byte) field(game, "cursorCol"));
        // UP followed by DOWN must return to the same row, again on an empty cell.
        press(LEFT, UP, DOWN);
        assertEquals(0, cursorCell(game, givens));
        assertEquals(row, (int) (Byte) field(game, "cursorRow"));
    }

    @Test
    public void fullButWrongBoardShowsTheAlertUntilOk() throws Exception {
        Object game = newGame();
        int digit = fillAllButCursor(game);
        // '1' + d % 9 gives a digit one above the correct one, with 9 wrapping to 1 (d = 3 presses
        // '4', d = 9 presses '1'), so the full board is always wrong.
        press('1' + digit % 9);
        assertTrue((Boolean) field(game, "checkPending"));
        assertFalse((Boolean) field(game, "timerRunning"));
        assertEquals(Arrays.asList("Ok"), commandLabels());
        String time = field(game, "elapsedText").toString();
        Thread.sleep(1100);
        // While the check is pending the clock is frozen.
        assertEquals(time, field(game, "elapsedText").toString());
        command("Ok");
        // After Ok the cursor cell is empty again and the clock resumes.
        assertEquals(0, cursorCell(game, (byte[][]) field(game, "board")));
        assertEquals(Arrays.asList("Options"), commandLabels());
        assertTrue((Boolean) field(game, "timerRunning"));
        Thread.sleep(2100);
        assertFalse(time.equals(field(game, "elapsedText").toString()));
    }

    @Test
    public void solvingKeepsTheStatsAndShowsTheResult() throws Exception {
        Object game = solveNewGame(0);
        assertTrue((Boolean) field(game, "solved"));
        assertFalse((Boolean) field(game, "timerRunning"));
        assertTrue((Boolean) field(game, "timeOk"));
        assertEquals(field(game, "elapsedText").toString(), field(game, "resultText"));
        // After the first solve at 0:00, the store holds these three records.
        assertEquals(Arrays.asList("0", "0", "1"), records());
        command("Ok");
        awaitScreen("MenuCanvas");
        assertMenu(0, 4);
    }

    @Test
    public void optionsSavesTheGameAndBackResumesIt() throws Exception {
        Object game = newGame();
        press('4', RIGHT);
        byte[][] board = copy((byte[][]) field(game, "board"));
        command("Options");
        awaitScreen("MenuCanvas");
        // Options opens menu type 2 with five items and saves the game in eight records.
        assertMenu(2, 5);
        assertFalse((Boolean) field(game, "timerRunning"));
        assertEquals(8, records().size());
        Thread timer = (Thread) field(game, "timerThread");
        command("Back");
        awaitScreen("SudokuCanvas");
        // Back builds a new SudokuCanvas from the saved game, and the old canvas's timer thread
        // must stop within 2 s.
        assertNotSame(game, current());
        timer.join(2000);
        assertFalse(timer.isAlive());
        assertArrayEquals(board, (byte[][]) field(current(), "board"));
        assertEquals(field(game, "cursorCol"), field(current(), "cursorCol"));
    }

    @Test
    public void solutionShowsTheWholeGridThenOkGoesToTheMainMenu() throws Exception {
        newGame();
        command("Options");
        awaitScreen("MenuCanvas");
        // The second item of the options menu shows the solution.
        press(DOWN, FIRE);
        awaitScreen("SudokuCanvas");
        Object game = current();
        assertTrue((Boolean) field(game, "solutionShown"));
        assertArrayEquals((byte[][]) field(game, "solution"), (byte[][]) field(game, "board"));
        command("Ok");
        awaitScreen("MenuCanvas");
        assertMenu(0, 4);
    }

    @Test
    public void instructionsAndAboutReturnToTheMenuThatOpenedThem() throws Exception {
        startMIDlet();
        Object menu = current();
        // From index 0, UP wraps to the last item, which opens a one-item form.
        press(UP, FIRE);
        assertEquals("Acme Mobile", ((Form) current()).getTitle());
        assertEquals(1, ((Form) current()).size());
        command("Ok");
        assertSame(menu, current());
        assertMenu(0, 4);
        press(DOWN);
        newGame();
        command("Options");
        awaitScreen("MenuCanvas");
        menu = current();
        // In the options menu the third item is Instructions, and Back returns to the same menu
        // object.
        press(DOWN, DOWN, FIRE);
        assertEquals("Instructions", ((Form) current()).getTitle());
        assertEquals(1, ((Form) current()).size());
        command("Back");
        assertSame(menu, current());
        assertMenu(2, 5);
    }

    @Test
    public void difficultyBackReturnsAndChoosingStartsThatLevel() throws Exception {
        startMIDlet();
        // The third main-menu item opens the three-item difficulty menu (type 3).
        press(DOWN, DOWN, FIRE);
        assertMenu(3, 3);
        command("Back");
        assertMenu(0, 4);
        assertEquals(Arrays.asList("Select", "Exit"), commandLabels());
        // DOWN DOWN FIRE reopens the difficulty menu, and DOWN DOWN selects its third level,
        // difficulty 2, whose puzzles have 24 givens.
        press(DOWN, DOWN, FIRE, DOWN, DOWN);
        command("Select");
        awaitScreen("SudokuCanvas");
        Object game = current();
        assertEquals(2, staticField("SudokuCanvas", "difficulty"));
        assertEquals(24, count((byte[][]) field(game, "givens")));
        int puzzle = (Integer) field(game, "puzzleNumber");
        // The last solution byte of that puzzle's record must be cell (8, 8).
        assertEquals(read("/hard.dat", (puzzle - 1) * 81, 81)[80], ((byte[][]) field(game, "solution"))[8][8]);
    }

    @Test
    public void leavingMidGameSavesAndContinueRestoresIt() throws Exception {
        startMIDlet();
        // Difficulty index 1 is chosen, and the 1.1 s sleep makes the saved seconds at least 1.
        press(DOWN, DOWN, FIRE, DOWN, FIRE);
        awaitScreen("SudokuCanvas");
        Object game = current();
        press('3', DOWN, '8');
        Thread.sleep(1100);
        byte[][] board = copy((byte[][]) field(game, "board"));
        // Restarting the MIDlet mid-game must save the game, then show menu type 1 whose selected
        // item continues it.
        startMIDlet();
        assertMenu(1, 5);
        command("Select");
        awaitScreen("SudokuCanvas");
        Object resumed = current();
        assertEquals(1, staticField("SudokuCanvas", "difficulty"));
        assertEquals(field(game, "puzzleNumber"), field(resumed, "puzzleNumber"));
        assertArrayEquals(board, (byte[][]) field(resumed, "board"));
        assertEquals(field(game, "cursorRow"), field(resumed, "cursorRow"));
        assertEquals(field(game, "cursorCol"), field(resumed, "cursorCol"));
        assertTrue((Integer) field(resumed, "seconds") >= 1);
    }

    @Test
    public void timeOutReplacesTheBoardAndOkGoesToTheMainMenu() throws Exception {
        Object game = newGame();
        // One tick after the clock reaches 60 minutes, the game times out.
        setField(game, "minutes", 60);
        Thread.sleep(1100);
        assertTrue((Boolean) field(game, "timedOut"));
        assertNotNull(field(game, "timeoutImage"));
        assertEquals(Arrays.asList("Ok", "Exit"), commandLabels());
        command("Ok");
        awaitScreen("MenuCanvas");
        assertMenu(0, 4);
        assertEquals(Arrays.asList("0", "-1", "0"), records());
    }

    @Test
    public void exitEndsTheMIDletFromTheMainMenuOptionsAndTimeOut() throws Exception {
        startMIDlet();
        command("Exit");
        assertEnded();
        newGame();
        command("Options");
        awaitScreen("MenuCanvas");
        press(UP);
        // Sent without settle, since the MIDlet ends; assertEnded does the waiting.
        display().keyPressed(FIRE);
        assertEnded();
        // newGame restarts the MIDlet, because after an exit SudokuMIDlet is no longer showing.
        setField(newGame(), "minutes", 60);
        Thread.sleep(1100);
        command("Exit");
        assertEnded();
    }

    // ---- the rules the jobs rest on ----

    @Test(timeout = 30000)
    public void puzzlePickRepeatsNoneOfTheFourteenUntilAllWerePlayed() throws Throwable {
        Object game = newGame();
        // pickRandomNumber is invoked directly through a public method handle.
        MethodHandle pick = MethodHandles.publicLookup().unreflect(game.getClass().getMethod("pickRandomNumber"));
        Set<Integer> all = new HashSet<Integer>();
        for (int i = 1; i <= 14; i++) all.add(i);
        // The first round must yield the 13 puzzles other than the current one; later rounds, with
        // the current puzzle added back, all 14. A result of -1 is skipped, and the timeout bounds
        // the loop.
        all.remove(field(game, "puzzleNumber"));
        for (int round = 0; round < 100; round++) {
            Set<Integer> played = new HashSet<Integer>();
            while (played.size() < all.size()) {
                int n = (Integer) pick.invoke(game);
                if (n != -1) assertTrue("puzzle " + n + " again or out of range", all.contains(n) && played.add(n));
            }
            all.add((Integer) field(game, "puzzleNumber"));
        }
    }

    @Test
    public void continueRestoresAPendingCheckAndALongTimeTwice() throws Exception {
        Object game = newGame();
        setField(game, "minutes", 12);
        Thread.sleep(1100);
        press('1' + fillAllButCursor(game) % 9);
        // Leaving and continuing twice checks that a restored game saves the pending check and the
        // 12-minute clock again.
        for (int leave = 0; leave < 2; leave++) {
            startMIDlet();
            command("Select");
            awaitScreen("SudokuCanvas");
        }
        Object resumed = current();
        assertTrue((Boolean) field(resumed, "checkPending"));
        assertEquals(Arrays.asList("Ok"), commandLabels());
        Object seconds = field(resumed, "seconds");
        Thread.sleep(1100);
        // The restored check keeps the clock frozen until Ok.
        assertEquals(seconds, field(resumed, "seconds"));
        assertEquals(12, field(resumed, "minutes"));
        command("Ok");
        assertEquals(0, cursorCell(resumed, (byte[][]) field(resumed, "board")));
        assertEquals(Arrays.asList("Options"), commandLabels());
        Thread.sleep(1100);
        assertTrue(field(resumed, "elapsedText").toString().startsWith("12:"));
    }

    @Test
    public void laterSolvesShowTheAverageAndGreatWhenFaster() throws Exception {
        solveNewGame(2);
        command("Ok");
        awaitScreen("MenuCanvas");
        Object game = solveNewGame(4);
        assertTrue((Boolean) field(game, "timeOk"));
        assertEquals("03:00", field(game, "resultText"));
        // 360 is the 120 + 240 seconds of the two solves, and 03:00 is their average, 360 / 2 =
        // 180 s.
        assertEquals(Arrays.asList("0", "360", "2"), records());
        command("Ok");
        awaitScreen("MenuCanvas");
        game = solveNewGame(0);
        assertFalse((Boolean) field(game, "timeOk"));
        assertEquals("02:00", field(game, "resultText"));
        // A third solve at 0:00 leaves the total at 360 over 3 solves, so the average is 120 s,
        // shown as 02:00.
        assertEquals(Arrays.asList("0", "360", "3"), records());
    }

    // ---- helpers ----

    void startMIDlet() throws Exception {
        emulator.initMIDlet(true);
        awaitScreen("MenuCanvas");
    }

    /** Starts the MIDlet when needed and runs New Game from the main menu. */
    Object newGame() throws Exception {
        // Select runs the main menu's current item, which is New Game at index 0 after a fresh
        // start.
        if (!showing("MenuCanvas"))
            startMIDlet();
        command("Select");
        awaitScreen("SudokuCanvas");
        return current();
    }

    /** Fills every cell but the cursor's with the solution; returns the cursor cell's solution digit. */
    int fillAllButCursor(Object game) throws Exception {
        byte[][] board = (byte[][]) field(game, "board"), solution = (byte[][]) field(game, "solution");
        // Writes straight into the game's own board array, then clears the cursor cell through the
        // game's key handling.
        for (int i = 0; i < 81; i++) board[i / 9][i % 9] = solution[i / 9][i % 9];
        int digit = cursorCell(game, solution);
        press(POUND);
        return digit;
    }

    /** Plays a new game to its end, its clock stopped at the given minutes. */
    Object solveNewGame(int minutes) throws Exception {
        Object game = newGame();
        // The short sleep gives the timer thread time to see the cleared flag before the clock
        // fields are set.
        setField(game, "timerRunning", false);
        Thread.sleep(50);
        setField(game, "minutes", minutes);
        setField(game, "seconds", 0);
        // Entering the correct digit into the one empty cell completes and solves the board.
        press('0' + fillAllButCursor(game));
        return game;
    }

    void assertMenu(int type, int items) throws Exception {
        assertEquals("MenuCanvas", current().getClass().getName());
        assertEquals(type, staticField("MenuCanvas", "menuType"));
        // itemCount is a byte field, so the expected value is cast to match the boxed Byte.
        assertEquals((byte) items, field(current(), "itemCount"));
        assertEquals(items, ((Object[]) field(current(), "selectedImages")).length);
    }

    void assertEnded() throws Exception {
        // Polls for at most 50 × 100 ms = 5 s for the emulator to leave SudokuMIDlet, then expects
        // its launcher.
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("SudokuMIDlet"); i++)
            Thread.sleep(100);
        assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    void press(int... keys) throws Exception {
        for (int key : keys) {
            display().keyPressed(key);
            settle();
        }
    }

    /** Waits until the events queued so far, and those they queue, have run. */
    void settle() throws Exception {
        // Two rounds are run so that events queued by events still pending at the first round have
        // also run before returning. Each round fails if its marker has not run within 5 s.
        for (int i = 0; i < 2; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            display().getDisplay().callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }

    /** Whether SudokuMIDlet runs and shows a screen of that class. */
    boolean showing(String className) {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Null checks cover the moments while a MIDlet starts or ends.
        return midlet != null && midlet.getClass().getName().equals("SudokuMIDlet")
                && current() != null && current().getClass().getName().equals(className);
    }

    void awaitScreen(String className) throws Exception {
        // Waits at most 100 × 100 ms = 10 s, then fails with the screen actually shown.
        for (int i = 0; i < 100 && !showing(className); i++)
            Thread.sleep(100);
        assertEquals(className, current().getClass().getName());
    }

    Vector<?> commands() throws Exception {
        // getCommands is not part of the public MIDP API, so it is reached by reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector<?>) m.invoke(current());
    }

    ArrayList<String> commandLabels() throws Exception {
        ArrayList<String> labels = new ArrayList<String>();
        for (Object c : commands()) labels.add(((Command) c).getLabel());
        return labels;
    }

    void command(String label) throws Exception {
        // The screen is captured before dispatch, because the command may replace it.
        Displayable screen = current();
        for (Object c : commands())
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, screen);
                settle();
                return;
            }
        fail("no command " + label + " in " + commandLabels());
    }

    ArrayList<String> records() throws Exception {
        RecordStore store = RecordStore.openRecordStore("sudoku", false);
        ArrayList<String> values = new ArrayList<String>();
        // Record IDs are read as 1..n, which matches a store whose records were only ever added.
        // Each record is decoded as text with the platform charset.
        for (int id = 1; id <= store.getNumRecords(); id++) values.add(new String(store.getRecord(id)));
        store.closeRecordStore();
        return values;
    }

    int cursorCell(Object game, byte[][] grid) throws Exception {
        // Cursor fields are 1-based Byte values.
        return grid[(Byte) field(game, "cursorRow") - 1][(Byte) field(game, "cursorCol") - 1];
    }

    static int count(byte[][] grid) {
        int n = 0;
        for (byte[] row : grid) for (byte b : row) if (b != 0) n++;
        return n;
    }

    static byte[][] copy(byte[][] grid) {
        byte[][] c = new byte[grid.length][];
        // Each row is cloned, because the game changes its arrays in place.
        for (int i = 0; i < grid.length; i++) c[i] = grid[i].clone();
        return c;
    }

    byte[] read(String resource, int offset, int length) throws Exception {
        // Reads from the test class path; readFully throws if fewer than length bytes remain after
        // the skip.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resource));
        byte[] data = new byte[length];
        in.skipBytes(offset);
        in.readFully(data);
        in.close();
        return data;
    }

    Object staticField(String className, String name) throws Exception {
        // Loads the class through the current screen's loader, so static values come from the
        // running MIDlet's copy of the class.
        return field(current().getClass().getClassLoader().loadClass(className), null, name);
    }

    static Object field(Object target, String name) throws Exception {
        return field(target.getClass(), target, name);
    }

    static Object field(Class<?> type, Object target, String name) throws Exception {
        // getDeclaredField looks only at the exact runtime class, not its superclasses.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static void setField(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // Field.set unboxes Integer and Boolean values into int and boolean fields.
        f.set(target, value);
    }
}
