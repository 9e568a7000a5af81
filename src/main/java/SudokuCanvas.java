/*
 * Runs one Sudoku game on a MIDP canvas. It picks or resumes a puzzle, loads that puzzle's
 * solution and given cells from bundled resource files, draws the grid from digit images, moves a
 * cursor that skips given cells, and takes digit keys. A thread started at the end of init ticks
 * about once a second, rebuilds the mm:ss text, repaints, and ends the game as timed out at 60
 * minutes. saveGame writes progress to the RMS store "sudoku" as eight records in a fixed order
 * (difficulty, total solve time, solved count, puzzle number, board, time, check-pending flag,
 * cursor), and loadGame reads them back; saveStats recreates the store with only the first three.
 * The flags solved, checkPending, solutionShown and timedOut are shared with the timer thread and
 * decide which commands show, whether keys are taken and which screen paint draws.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Acts as its own timer Runnable and its own command listener, so the canvas, the timer thread and
 * the soft keys all work on the same fields.
 */
public class SudokuCanvas extends Canvas implements Runnable, CommandListener {

    //Commands
    private Command optionsCmd = new Command("Options", Command.OK, 1);
    /**
     * Not added in the code shown; exitCmd and okCmd take the soft keys when the game ends or a
     * full grid is wrong.
     */
    private Command backCmd = new Command("Back", Command.BACK, 1);
    /**
     * Does two jobs: while checkPending is set it dismisses the wrong-grid alert, otherwise it
     * returns to the menu.
     */
    private Command okCmd = new Command("Ok", Command.OK, 1);
    /**
     * Added only when time runs out; it closes the MIDlet without saving.
     */
    private Command exitCmd = new Command("Exit", Command.BACK, 1);

    //Font
    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    //Input field and cell size
    TextField inputField = null;
    /**
     * Cells sit cellSize + 1 pixels apart in drawBoard, because each index also adds one pixel for
     * the grid line.
     */
    static final int cellSize = 13;

    /**
     * Every board array is sized from this, but loadSolution reads 81 bytes and updateFilledCount
     * tests for 81, so the code works for a 9x9 grid.
     */
    static byte gridSize = 9;

    //Number generator
    private Random random = new Random();

    //Board
    byte[][] solution = new byte[gridSize][gridSize];
    /**
     * Player entries as digits 1-9 with 0 for empty; givens are copied in for a new game, and
     * saved boards rely on each cell being one character.
     */
    byte[][] board = new byte[gridSize][gridSize];
    /**
     * Nonzero only at given cells, holding the given digit; it blocks cursor moves onto those
     * cells and is drawn with the X images.
     */
    byte[][] givens = new byte[gridSize][gridSize];
    /**
     * Index d-1 holds the image for digit d, which is why drawBoard subtracts one from a cell
     * value.
     */
    Image[] digitImages = new Image[gridSize];
    Image[] givenDigitImages = new Image[gridSize];

    //Images
    Image background = null;
    Image pointerImage = null;
    Image timeoutImage = null;
    Image resultImage = null;

    //Screen dimensions
    int screenWidth = this.getWidth();
    /**
     * Read once when the object is built, so a later size change is not seen by the layout.
     */
    int screenHeight = this.getHeight();

    //Timer
    Thread timerThread = null;

    //Positioning
    int offsetX = 0;
    /**
     * Top-left of the background image, which the board, pointer and text are placed from; on
     * small screens handleKey can make offsetY negative to scroll the board.
     */
    int offsetY = 0;
    /**
     * Cursor position is 1-based (1-9); every array access subtracts one, and saveGame writes each
     * value as a single character.
     */
    private byte cursorCol = 1;
    private byte cursorRow = 1;

    //Strings
    StringBuffer buffer = new StringBuffer();

    //Solved boolean
    boolean solved = false;

    //Help and difficulty strings
    String[] hints = {"Press 1-9", "key to fill.", "* or #", "to delete"};
    String[] difficultyNames = {"EASY", "MED", "HARD"};

    //Show solution
    boolean solutionShown = false;
    /**
     * Static, so it outlives one canvas; 0, 1 and 2 choose the easy, medium and hard files and
     * index difficultyNames.
     */
    static int difficulty = 0;

    //Puzzle
    int puzzleNumber = 1;

    //Storage
    RecordStore store = null;

    //Resume mode
    boolean resuming = false;

    //Timer time
    int minutes = 0;
    /**
     * Counted by the timer thread; seconds goes up after the text is built and is carried into
     * minutes once it reaches 60.
     */
    int seconds = 0;

    //Timer running and Stringbuffer
    boolean timerRunning = true;
    /**
     * The mm:ss text shown on screen and saved as record 6; run replaces it every tick.
     */
    StringBuffer elapsedText = null;

    //Display
    Display display = null;

    //Timed-out boolean
    boolean timedOut = false;

    /**
     * Scratch counters for the cursor moves: shiftCount counts steps scanned, and scanIndex is the
     * 0-based first row or column scanned.
     */
    byte shiftCount = 0;
    byte scanIndex = 0;
    /**
     * leftTextX and rightTextX centre the difficulty and time labels at one third and two thirds
     * of the width; infoY is their shared top.
     */
    int leftTextX = 0;
    int bottomY = 0;
    int rightTextX = 0;
    int infoY = 0;
    /**
     * Set by init from the screen height (under 61 and under 73 pixels); they turn on vertical
     * scrolling in handleKey and moveUp.
     */
    boolean smallScreen = false;
    boolean mediumScreen = false;
    /**
     * Recounted after each digit; at 81 with a wrong board it raises checkPending.
     */
    int filledCells = 0;
    /**
     * Set when all 81 cells are filled but do not match the solution; it stops the timer, blocks
     * keys and shows the alert until Ok clears it.
     */
    boolean checkPending = false;
    Image alertImage = null;
    /**
     * -1 means no solve has been recorded yet; completePuzzle chooses between first-solve and
     * average handling on it, and it is stored as record 2.
     */
    static int totalSolveTime = -1;
    static int finalTime = 0;
    /**
     * Number of solved puzzles, saved as record 3 and the divisor for the average solve time.
     */
    static int solvedCount = 0;
    MenuCanvas menu = null;
    /**
     * Cleared when a digit key fills a cell, so the movement switch below is skipped for that key.
     */
    boolean keyUnhandled = true;
    String resultText = "";
    /**
     * Set true for the plain result and false when the solve beat the previous average.
     */
    boolean timeOk = false;
    /**
     * Cursor value before a move, used to detect that the scan found no free cell.
     */
    int lastPos = 0;

    /**
     * resume must be stored before init, because init and loadGame read it to choose between a new
     * puzzle and a saved one.
     */
    public SudokuCanvas(boolean resume, Display dis) {
        resuming = resume;
        display = dis;
        addCommand(optionsCmd);
        setCommandListener(this);
        init();
        menu = null;
        System.gc();
    }

    /**
     * Dropping timerThread and clearing timerRunning makes the run loop stop counting and exit at
     * its next check.
     */
    public void releaseResources() {
        inputField = null;
        random = null;
        solution = null;
        givens = null;
        digitImages = null;
        givenDigitImages = null;
        background = null;
        pointerImage = null;
        timeoutImage = null;
        resultImage = null;
        buffer = null;
        solved = false;
        hints = null;
        difficultyNames = null;
        solutionShown = false;
        store = null;
        timerRunning = false;
        elapsedText = null;
        display = null;
        timedOut = false;
        smallScreen = false;
        mediumScreen = false;
        checkPending = false;
        alertImage = null;
        menu = null;
        timerThread = null;
    }

    /**
     * Any exception ends init silently, so a missing resource also skips the later steps,
     * including starting the timer.
     */
    public void init() {
        try {
            // pickRandomNumber returns -1 for a rejected draw, so a new game keeps drawing until
            // it gets a puzzle number.
            if (resuming == false) {
                puzzleNumber = pickRandomNumber();
                while (puzzleNumber == -1) {
                    puzzleNumber = pickRandomNumber();
                }
            }
            // Must exist before loadGame, which appends the saved time to it when resuming.
            elapsedText = new StringBuffer();
            loadGame(resuming);
            // Each solution takes 81 bytes and each given-cell block 64 bytes, so puzzle 3 starts
            // at byte 162 of the solution file and byte 128 of the cell file; loadSolution must
            // come first because loadPuzzleCells copies given values out of solution.
            switch (difficulty) {
                case 0:
                    //Load solution
                    loadSolution("/easy.dat", (puzzleNumber - 1) * 81, puzzleNumber * 81);

                    //Load puzzle position and give value in each cell
                    loadPuzzleCells("/easycpu.dat", (puzzleNumber - 1) * 64, puzzleNumber * 64);
                    break;
                case 1:
                    //Load solution
                    loadSolution("/medium.dat", (puzzleNumber - 1) * 81, puzzleNumber * 81);

                    //Load puzzle position and give value in each cell
                    loadPuzzleCells("/mediumcpu.dat", (puzzleNumber - 1) * 64, puzzleNumber * 64);
                    break;
                case 2:
                    //Load solution
                    loadSolution("/hard.dat", (puzzleNumber - 1) * 81, puzzleNumber * 81);

                    //Load puzzle position and give value in each cell
                    loadPuzzleCells("/hardcpu.dat", (puzzleNumber - 1) * 64, puzzleNumber * 64);
                    break;
            }
            //Load images
            background = Image.createImage("/base.png");
            pointerImage = Image.createImage("/pointer1.png");
            alertImage = Image.createImage("/alert2.png");
            // Needs background already loaded, since the offsets are computed from its size.
            centerBoard();
            for (int i = 0; i < gridSize; i++) {
                digitImages[i] = Image.createImage("/" + (i + 1) + ".png");
                givenDigitImages[i] = Image.createImage("/" + (i + 1) + "X.png");
            }
            // For a 128-pixel-wide screen this gives 42 and 85.
            leftTextX = screenWidth / 3;
            rightTextX = screenWidth * 2 / 3;
            // Heights below 61 count as small and 61-72 as medium; these sizes scroll the board as
            // the cursor moves.
            if (screenHeight < 61) {
                smallScreen = true;
            } else if (screenHeight < 73) {
                mediumScreen = true;
            }
            // Started last so the first tick sees a loaded board and restored time.
            startTimer();
        } catch (Exception e) {
        }
    }

    /**
     * Centres the background by halving the spare space with a shift, e.g. screen 128 wide and
     * image 120 wide gives offsetX 4.
     */
    public void centerBoard() {
        offsetX = (screenWidth - background.getWidth()) >> 1;
        offsetY = (screenHeight - background.getHeight()) >> 1;
        // When the image is larger than the screen the offset would go negative, so it is clamped
        // and the board's top-left stays in view.
        offsetX = offsetX < 0 ? 0 : offsetX;
        offsetY = offsetY < 0 ? 0 : offsetY;

        // Puts the status text 130 pixels below the board's top edge; handleKey and moveUp move it
        // when the board scrolls.
        bottomY = offsetY + 117 + 13;
        infoY = offsetY + 117 + 13;
    }

    /**
     * Only clears the flag; the thread keeps looping and repainting.
     */
    private void stopTimer() {
        timerRunning = false;
    }

    /**
     * Interruption just shortens the wait, and run's loop carries on.
     */
    private void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Runs on the timer thread; the loop ends only when timerThread is set to null.
     */
    public void run() {
        long startTime = 0;
        try {
            // The loop keeps repainting while paused, so the screen still changes when state
            // changes elsewhere.
            while (timerThread != null) {
                startTime = System.currentTimeMillis();
                // Time counts only while running and before the solution is shown, so menus, the
                // wrong-grid alert and hidden periods do not add time.
                if (timerRunning == true && solutionShown == false) {
                    //Update values
                    elapsedText = new StringBuffer();
                    // The carry happens before formatting: after a tick shows 00:59, seconds is
                    // 60, so the next tick shows 01:00.
                    if (seconds >= 60) {
                        minutes += 1;
                        seconds = 0;
                    }

                    // Pads to two digits, e.g. minutes 5 becomes "05:" and seconds 7 becomes "07".
                    if (Integer.toString(minutes).length() == 1) {
                        elapsedText.append("0").append(minutes).append(":");
                    } else {
                        elapsedText.append(Integer.toString(minutes)).append(":");
                    }

                    if (Integer.toString(seconds).length() == 1) {
                        elapsedText.append("0").append(seconds);
                    } else {
                        elapsedText.append(Integer.toString(seconds));
                    }

                    // At 60 minutes the game ends: the commands change, and timerRunning goes
                    // false so this block runs only once.
                    if (minutes >= 60) {
                        //Time has run out
                        removeCommand(optionsCmd);
                        addCommand(okCmd);
                        addCommand(exitCmd);
                        timedOut = true;
                        timerRunning = false;
                        // Loaded on first need, since it is shown only after a time-out.
                        if (timeoutImage == null) {
                            timeoutImage = Image.createImage("/time-out.png");
                        }
                        saveGame();
                        saveStats();
                    }
                    // Counted after building the text, so the displayed time lags the counter by
                    // one tick.
                    seconds += 1;
                }
                //Redraw full canvas
                if (board != null) {
                    repaint();
                    serviceRepaints();
                }
                // Subtracts the time spent this tick so ticks stay about one second apart.
                pause(1000 - (int) (System.currentTimeMillis() - startTime));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rewrites the store with only the three statistics records, so records 4-8 (puzzle, board,
     * time, flag, cursor) are gone afterwards.
     */
    public void saveStats() {
        try {
            store = RecordStore.openRecordStore("sudoku", true);
            // Stored values replace the in-memory ones here, so anything not yet written to
            // records 1-3 is lost; if a record is missing, the exception skips the rewrite and the
            // store stays as it was.
            difficulty = Integer.parseInt(new String(store.getRecord(1)));
            totalSolveTime = Integer.parseInt(new String(store.getRecord(2)));
            solvedCount = Integer.parseInt(new String(store.getRecord(3)));
            store.closeRecordStore();
            // Deleting and recreating the store makes the three added records get IDs 1-3 again.
            RecordStore.deleteRecordStore("sudoku");
            store = RecordStore.openRecordStore("sudoku", true);

            //Save difficulty number
            byte[] data = Integer.toString(difficulty).getBytes();
            store.addRecord(data, 0, data.length);


            //Save total solve time (in seconds)
            byte[] data2 = Integer.toString(totalSolveTime).getBytes();
            store.addRecord(data2, 0, data2.length);

            //Save solved count
            byte[] data3 = Integer.toString(solvedCount).getBytes();
            store.addRecord(data3, 0, data3.length);

        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Call once per thread; starting the same Thread a second time throws
     * IllegalThreadStateException.
     */
    public void startTimer() {
        if (timerThread == null) {
            timerThread = new Thread(this);
        }
        timerThread.start();
    }

    /**
     * Writes the full game state; with six or more records it overwrites IDs 1-8 in place,
     * otherwise it appends the same eight records in order.
     */
    public void saveGame() {
        try {
            if (board != null) {
                store = RecordStore.openRecordStore("sudoku", true);
                // The board becomes 81 digits row by row, one character per cell, which is the
                // layout loadGame reads back.
                buffer = new StringBuffer();
                for (byte i = 0; i < gridSize; i++) {
                    for (byte j = 0; j < gridSize; j++) {
                        buffer.append(board[i][j]);
                    }
                }
                if (store.getNumRecords() >= 6) {
                    //Save difficulty number
                    byte[] data = Integer.toString(difficulty).getBytes();
                    store.setRecord(1, data, 0, data.length);


                    //Save total solve time (in seconds)
                    byte[] data2 = Integer.toString(totalSolveTime).getBytes();
                    store.setRecord(2, data2, 0, data2.length);

                    //Save solved count
                    byte[] data3 = Integer.toString(solvedCount).getBytes();
                    store.setRecord(3, data3, 0, data3.length);

                    //Save puzzle number
                    byte[] data4 = Integer.toString(puzzleNumber).getBytes();
                    store.setRecord(4, data4, 0, data4.length);

                    //Save puzzle
                    store.setRecord(5, buffer.toString().getBytes(), 0, buffer.toString().getBytes().length);

                    //Save time
                    store.setRecord(6, elapsedText.toString().getBytes(), 0, elapsedText.toString().getBytes().length);

                    //Check pending
                    byte[] pendingData;
                    if (checkPending == true) {
                        pendingData = Integer.toString(1).getBytes();
                    } else {
                        pendingData = Integer.toString(0).getBytes();
                    }
                    store.setRecord(7, pendingData, 0, pendingData.length);

                    //Save cursor position
                    buffer = new StringBuffer();
                    // Cursor is saved as two characters, column then row, which works only because
                    // both stay between 1 and 9.
                    buffer.append(cursorCol);
                    buffer.append(cursorRow);
                    store.setRecord(8, buffer.toString().getBytes(), 0, buffer.toString().getBytes().length);

                } else {
                    // A failure partway through stops the appends and leaves only the records
                    // added so far.
                    try {

                        //Save difficulty number
                        byte[] data = Integer.toString(difficulty).getBytes();
                        store.addRecord(data, 0, data.length);


                        //Save total solve time (in seconds)
                        byte[] data2 = Integer.toString(totalSolveTime).getBytes();
                        store.addRecord(data2, 0, data2.length);

                        //Save solved count
                        byte[] data3 = Integer.toString(solvedCount).getBytes();
                        store.addRecord(data3, 0, data3.length);

                        //Save puzzle number
                        byte[] data4 = Integer.toString(puzzleNumber).getBytes();
                        store.addRecord(data4, 0, data4.length);
                        //Save puzzle
                        store.addRecord(buffer.toString().getBytes(), 0, buffer.toString().getBytes().length);

                        //Save time
                        store.addRecord(elapsedText.toString().getBytes(), 0, elapsedText.toString().getBytes().length);

                        //Save check pending
                        byte[] pendingData;
                        if (checkPending == true) {
                            pendingData = Integer.toString(1).getBytes();
                        } else {
                            pendingData = Integer.toString(0).getBytes();
                        }
                        store.addRecord(pendingData, 0, pendingData.length);

                        //Save cursor position
                        buffer = new StringBuffer();
                        buffer.append(cursorCol);
                        buffer.append(cursorRow);
                        store.addRecord(buffer.toString().getBytes(), 0, buffer.toString().getBytes().length);

                    } catch (Exception e2) {
                    }
                }
                // Dropped so the string buffer can be collected; it is rebuilt on the next save.
                buffer = null;
            }
        } catch (Exception e) {
            System.out.println("Exception Comming Here");
            e.printStackTrace();
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e3) {
            }
        }
    }

    /**
     * Called when the canvas becomes visible; time resumes unless the wrong-grid alert is still
     * up.
     */
    public void showNotify() {
        if (checkPending == true) {
            timerRunning = false;
        } else {
            timerRunning = true;
        }
    }

    /**
     * Pauses the clock whenever another screen, such as the menu, covers the canvas.
     */
    public void hideNotify() {
        timerRunning = false;
    }

    /**
     * Reads records 1-8 only when resuming; any parse error leaves the rest at their defaults and
     * the store is still closed in finally.
     */
    public void loadGame(boolean isResume) {
        try {
            store = RecordStore.openRecordStore("sudoku", true);
            // Record IDs follow saveGame's order: 1 difficulty, 2 total time, 3 solved count, 4
            // puzzle number, 5 board, 6 time, 7 pending flag, 8 cursor.
            if (isResume == true) {
                difficulty = Integer.parseInt(new String(store.getRecord(1)));
                totalSolveTime = Integer.parseInt(new String(store.getRecord(2)));
                solvedCount = Integer.parseInt(new String(store.getRecord(3)));
                puzzleNumber = Integer.parseInt(new String(store.getRecord(4)));

                //Load saved board values
                char[] savedBoard = new String(store.getRecord(5)).toCharArray();
                // At most 80, so a byte index is large enough.
                byte cellIndex = 0;
                for (byte i = 0; i < gridSize; i++) {
                    for (byte j = 0; j < gridSize; j++) {
                        board[i][j] = Byte.parseByte(String.valueOf(savedBoard[cellIndex]));
                        cellIndex++;
                    }
                }

                //Get time
                char[] savedTime = new String(store.getRecord(6)).toCharArray();
                elapsedText.append(savedTime);
                if (savedTime[0] == '0') {
                    minutes = Integer.parseInt(String.valueOf(savedTime[1]));
                } else {
                    minutes = Integer.parseInt(String.valueOf(savedTime[0]) + String.valueOf(savedTime[1]));
                }
                if (savedTime[2] == '0') {
                    seconds = Integer.parseInt(String.valueOf(savedTime[3]));
                } else {
                    seconds = Integer.parseInt(String.valueOf(savedTime[3]) + String.valueOf(savedTime[4]));
                }

                //Get check pending state
                char[] savedPending = new String(store.getRecord(7)).toCharArray();
                // A saved wrong-grid alert comes back with the timer stopped and Ok in place of
                // Options.
                if (savedPending[0] == '1') {
                    checkPending = true;
                    timerRunning = false;
                    removeCommand(optionsCmd);
                    addCommand(okCmd);
                } else {
                    checkPending = false;
                    timerRunning = true;
                    addCommand(optionsCmd);
                    removeCommand(okCmd);
                }

                //Get cursor position
                char[] savedCursor = new String(store.getRecord(8)).toCharArray();
                cursorCol = Byte.parseByte(String.valueOf(savedCursor[0]));
                cursorRow = Byte.parseByte(String.valueOf(savedCursor[1]));
            }
        } catch (Exception e4) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e5) {
            }
        }
    }

    /**
     * abs(nextInt() % 15) gives 0-14; 0 or a number already in SplashScreen.usedPuzzles returns
     * -1, so init's loop retries and picks from 1-14 without repeats.
     */
    public int pickRandomNumber() {
        int randomInt = Math.abs((random.nextInt() % 15));
        // The history lives in SplashScreen so it lasts across games; when the slot counter
        // reaches 15 it is cleared and reuse starts again.
        if (SplashScreen.nextPuzzleSlot == 15) {
            SplashScreen.nextPuzzleSlot = 1;
            SplashScreen.usedPuzzles = new int[15];
        }
        // Returns -1 on the first pass when the draw is 0; e.g. a draw of 7 already stored
        // anywhere in the list is rejected.
        for (int i = 0; i < SplashScreen.usedPuzzles.length; i++) {
            if (randomInt != 0) {
                if (randomInt == SplashScreen.usedPuzzles[i]) {
                    return -1;
                }
            } else {
                return -1;
            }
        }
        // nextPuzzleSlot is 1-based, so slot 1 writes index 0.
        SplashScreen.usedPuzzles[SplashScreen.nextPuzzleSlot - 1] = randomInt;
        SplashScreen.nextPuzzleSlot++;
        return randomInt;
    }

    /**
     * The board now refers to the solution array itself; keys are ignored while solutionShown is
     * set, so the solution is not edited.
     */
    public void showSolution() {
        board = solution;
        // Rewrites the store with only the statistics, so the partly played board is no longer
        // stored.
        saveStats();
        solutionShown = true;
        removeCommand(optionsCmd);
        addCommand(okCmd);
    }

    /**
     * All command work runs inside one catch, so a failing menu or save leaves the canvas as it
     * is.
     */
    public void commandAction(Command cmd, Displayable disp) {
        try {
            if (cmd == optionsCmd) {
                // The timer stops before the menu opens; showNotify restarts it on return.
                timerRunning = false;
                if (solutionShown == false && solved == false && timedOut == false) {
                    // Opens the menu with mode 2 while a game is in play, and the "Sudoku" menu
                    // with mode 0 once it is solved, shown or timed out.
                    menu = new MenuCanvas("Options", 2, this, display);
                    display.setCurrent(menu);

                } else {
                    menu = new MenuCanvas("Sudoku", 0, this, display);
                    display.setCurrent(menu);
                }
                // Only an unfinished game is saved, so the result of a finished game is not
                // overwritten.
                if (timedOut == false && solved == false && solutionShown == false) {
                    saveGame();
                }

            } else if (cmd == okCmd) {
                // Digit keys write to the cursor cell without moving the cursor, so this clears
                // the cell whose entry filled the grid, letting the player try again.
                if (checkPending == true) {
                    timerRunning = true;
                    checkPending = false;
                    board[cursorRow - 1][cursorCol - 1] = 0;
                    removeCommand(okCmd);
                    addCommand(optionsCmd);
                    repaint();
                } else {
                    menu = new MenuCanvas("Sudoku", 0, this, display);
                    display.setCurrent(menu);
                }
            } else if (cmd == exitCmd) {
                // Closes the MIDlet straight away, without calling saveGame.
                SudokuMIDlet.instance.notifyDestroyed();
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Draws one of three screens: play (not solved, not timed out), result (solved), or the
     * time-out image; a missing background also falls to the time-out branch.
     */
    public void paint(Graphics g) {
        try {
            //Draw the active background
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, screenWidth, screenHeight);

            if (background != null && timedOut == false) {
                if (solved == false) {
                    //Draw play screen
                    g.drawImage(background, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
                    g.setFont(smallFont);

                    g.setColor(177, 117, 147);
                    g.drawString(difficultyNames[difficulty], leftTextX, infoY, Graphics.HCENTER | Graphics.TOP);

                    g.drawString(elapsedText.toString(), rightTextX, infoY, Graphics.HCENTER | Graphics.TOP);

                    //Draw numbers on the board
                    drawBoard(g);

                    if (checkPending == true) {
                        // The alert is drawn on top of the grid, centred on the screen.
                        g.drawImage(alertImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else {
                    //Draw result screen
                    g.setColor(189, 61, 147);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // The result screen uses the menu's shared background image rather than this
                    // canvas's own.
                    g.drawImage(MenuCanvas.background, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(resultImage, offsetX + (screenWidth / 2), offsetY + 15, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(0xfff73f);
                    // Anchor 0 is treated as TOP | LEFT, so the average time starts at two thirds
                    // of the width and height.
                    g.drawString(resultText, offsetX + (2 * screenWidth / 3), offsetY + (2 * screenHeight / 3), 0);
                }
            } else {
                //Show timed-out screen
                g.setColor(189, 61, 147);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(timeoutImage, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Cells are spaced cellSize + 1 = 14 pixels, e.g. column 8 is drawn at offsetX + 23 + 104 + 8
     * = offsetX + 135.
     */
    public void drawBoard(Graphics g) {
        try {
            //Draw pointer
            if (solutionShown == false) { 
                // Uses the 1-based cursor, so the pointer for column 1, row 1 sits at x offsetX +
                // 24, y offsetY - 6.
                g.drawImage(pointerImage, offsetX + 23 + ((cursorCol - 1) * cellSize) + cursorCol, offsetY - 7 + ((cursorRow - 1) * cellSize) + cursorRow, Graphics.LEFT | Graphics.TOP);
            }
            // Givens are checked first and win over board values, so a given cell always shows its
            // fixed digit in the X style.
            for (byte row = 0; row < gridSize; row++) {
                for (byte col = 0; col < gridSize; col++) {
                    if (givens[row][col] != 0) {
                        // A given at 0-based row 2, column 3 lands at x offsetX + 65, y offsetY +
                        // 29.
                        g.drawImage(givenDigitImages[givens[row][col] - 1], offsetX + 23 + (col * cellSize) + col, offsetY + 1 + (row * cellSize) + row, Graphics.LEFT | Graphics.TOP);
                    } else if (board[row][col] != 0) {
                        // Player digits are drawn one pixel further right than givens.
                        g.drawImage(digitImages[board[row][col] - 1], offsetX + 24 + (col * cellSize) + col, offsetY + 1 + (row * cellSize) + row, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * keyPressed and keyRepeated share one handler, so holding a direction key keeps moving the
     * cursor.
     */
    public void keyPressed(int keyCode) {
        handleKey(keyCode);
    }

    public void keyRepeated(int keyCode) {
        handleKey(keyCode);
    }

    /**
     * Keys are ignored once solved, while the wrong-grid alert is up, or after the solution is
     * shown.
     */
    protected void handleKey(int keyCode) {
        try {
            if (solved == false && checkPending == false && solutionShown == false) {
                keyUnhandled = true;
                // KEY_NUM1 to KEY_NUM9 fill the cursor cell with the digit parsed from the key
                // name; KEY_NUM0 is left out.
                if (keyCode > KEY_NUM0 && keyCode <= KEY_NUM9) {
                    board[cursorRow - 1][cursorCol - 1] = (byte) Integer.parseInt(this.getKeyName(keyCode));
                    // Recounting after each entry is what detects a full but wrong grid.
                    updateFilledCount();
                    keyUnhandled = false;
                }
                if (keyUnhandled == true) {
                    // Codes -1 to -4 move up, down, left and right.
                    switch (keyCode) {
                        case -4:
                        case KEY_NUM9:
                            moveRight();
                            break;
                        case -3:
                        case KEY_NUM7:
                            moveLeft();
                            break;
                        case -1:
                        case KEY_NUM8:
                            moveUp();
                            // Near the top on a scrolled board, centerBoard brings the top rows
                            // back into view.
                            if (smallScreen == true || mediumScreen == true) {
                                if (cursorRow - 1 <= 2) {
                                    if (offsetY < 0) {
                                        centerBoard();
                                    }
                                }
                            }
                            break;
                        case -2:
                            moveDown();
                            // Past row 5 on small screens (row 6 on medium) the board moves up by
                            // the image height minus the screen height, so the lower rows show;
                            // the offsetY test stops it from moving twice.
                            if (smallScreen == true) {
                                if ((cursorRow - 1) >= 4) {
                                    if (offsetY > -(background.getHeight() - screenHeight)) {
                                        offsetY -= (background.getHeight() - screenHeight);
                                        bottomY = offsetY + 117 + 4;
                                        infoY = offsetY + 117 + 13 + 4;
                                    }
                                }
                            } else if (mediumScreen == true) {
                                if ((cursorRow - 1) >= 5) {
                                    if (offsetY > -(background.getHeight() - screenHeight)) {
                                        offsetY -= (background.getHeight() - screenHeight);
                                        bottomY = offsetY + 117 + 4;
                                        infoY = offsetY + 117 + 4;
                                    }
                                }
                            }
                            break;
                        case KEY_POUND:
                            // Pound clears the cursor cell.
                            board[cursorRow - 1][cursorCol - 1] = 0;
                            break;
                    }
                }

                // Checked after each key, so a correct last digit ends the game at once.
                if (solutionShown == false && solved == false && timedOut == false) {
                    solved = isSolved();
                }
                // Runs only once, because later keys are ignored while solved is set.
                if (solved == true) {
                    timerRunning = false;
                    // Saves the finished board while the store still holds all eight records,
                    // before completePuzzle and saveStats rewrite the statistics.
                    saveGame();
                    addCommand(okCmd);
                    removeCommand(optionsCmd);
                    completePuzzle();
                }

                if (board != null) {
                    repaint();
                    serviceRepaints();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Works out the result text and image and writes the new total and solved count into records 2
     * and 3; saveStats then reads them back, which is how the in-memory totalSolveTime gets
     * updated.
     */
    public void completePuzzle() {
        try {
            store = RecordStore.openRecordStore("sudoku", true);
            stopTimer();
            solvedCount++;
            // Total seconds, e.g. 12:30 becomes 750.
            finalTime = (minutes * 60) + seconds;
            timeOk = true;
            resultImage = Image.createImage("/well-done.png");
            // On the first solve the total is just this time, and the result shows the solve time
            // itself.
            if (totalSolveTime == -1) {
                resultText = elapsedText.toString();
                //Save total solve time (in seconds)
                store.setRecord(2, Integer.toString(finalTime).getBytes(), 0, Integer.toString(finalTime).getBytes().length);

                //Save solved count
                store.setRecord(3, Integer.toString(solvedCount).getBytes(), 0, Integer.toString(solvedCount).getBytes().length);

            } else {
                // solvedCount was already incremented, so subtracting one gives the previous
                // count; e.g. total 1200 over 2 solves gives an average of 600.
                int currentAverage = totalSolveTime / (solvedCount - 1);
                // Continuing the example, a 500-second solve makes (500 + 1200) / 3 = 566, shown
                // as 09:26.
                int averageTime = (finalTime + totalSolveTime) / solvedCount;
                int averageMinutes = averageTime / 60;
                int averageSeconds = averageTime % 60;
                // Beating the previous average (500 < 600) swaps in the "Great" image.
                if (finalTime < currentAverage) {
                    timeOk = false;
                    resultImage = Image.createImage("/Great.png");
                }

                //Save total solve time (in seconds)
                store.setRecord(2, Integer.toString(finalTime + totalSolveTime).getBytes(), 0, Integer.toString(finalTime + totalSolveTime).getBytes().length);

                //Save solved count
                store.setRecord(3, Integer.toString(solvedCount).getBytes(), 0, Integer.toString(solvedCount).getBytes().length);

                // Pads minutes and seconds to two digits to match the timer's mm:ss text.
                resultText = (Integer.toString(averageMinutes).length() > 1 ? Integer.toString(averageMinutes) : "0" + averageMinutes) + ":" + (Integer.toString(averageSeconds).length() > 1 ? Integer.toString(averageSeconds) : "0" + averageSeconds);

            }
        } catch (Exception e3) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e4) {
            }
        }
        // Called after the store is closed, because saveStats opens and deletes it.
        saveStats();
    }

    /**
     * Counts nonempty cells; a full grid that differs from the solution raises the wrong-grid
     * alert instead of ending the game.
     */
    public void updateFilledCount() {
        try {
            filledCells = 0;
            for (byte row = 0; row < gridSize; row++) {
                for (byte col = 0; col < gridSize; col++) {
                    if (board[row][col] != 0) {
                        filledCells++;
                    }
                }
            }
            // isSolved also removes Options when it returns true.
            if (filledCells == 81 && isSolved() == false) {
                timerRunning = false;
                checkPending = true;

                removeCommand(optionsCmd);
                addCommand(okCmd);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Moves up to the nearest non-given cell in the column; from row 1 it sets row 10, so the scan
     * starts at row 9 and wraps.
     */
    public void moveUp() {
        shiftCount = 0;
        if (cursorRow <= 1) {
            cursorRow = 10;
            // Wrapping to the bottom scrolls small and medium boards up so the lower rows show.
            if (smallScreen == true || mediumScreen == true) {
                offsetY -= (background.getHeight() - screenHeight);
                bottomY = offsetY + 117 + 4;
                infoY = offsetY + 117 + 4;
            }
        }

        lastPos = cursorRow;
        // cursorRow - 2 is the 0-based index of the row above the cursor.
        scanIndex = (byte) (cursorRow - 2);
        // Counts one step per row scanned and jumps by that count at the first free cell; e.g.
        // from row 5 with givens in rows 4 and 3, row 2 is reached after 3 steps.
        for (byte row = scanIndex; row >= 0; row--) {
            if (givens[row][cursorCol - 1] == 0) {
                shiftCount++;
                cursorRow = (byte) (cursorRow - shiftCount);
                break;
            } else {
                shiftCount++;
            }
        }
        // No free cell above leaves the row unchanged, so the cursor is set to row 1 and the call
        // repeats, wrapping to the bottom.
        if (lastPos == cursorRow) {
            cursorRow = 1;
            moveUp();
        }
    }

    /**
     * Mirror of moveUp; from row 9 it restarts at 0 and recentres the board, since the wrap
     * returns to the top.
     */
    public void moveDown() {
        shiftCount = 0;
        if (cursorRow >= gridSize) {
            cursorRow = 0;
            centerBoard();
        }
        lastPos = cursorRow;
        // The 1-based row equals the 0-based index of the row below, e.g. from row 3 with row 4
        // given and row 5 free, 2 steps reach row 5.
        for (byte row = cursorRow; row < gridSize; row++) {
            if (givens[row][cursorCol - 1] == 0) {
                shiftCount++;
                cursorRow = (byte) (cursorRow + shiftCount);
                break;
            } else {
                shiftCount++;
            }
        }
        // No free cell below makes the next call start from the bottom and wrap to the top.
        if (lastPos == cursorRow) {
            cursorRow = gridSize;
            moveDown();
        }
    }

    /**
     * Same scan as moveUp but along the cursor's row; from column 1 it wraps to the right end.
     */
    public void moveLeft() {
        shiftCount = 0;
        if (cursorCol <= 1) {
            cursorCol = 10;
        }
        lastPos = cursorCol;
        // 0-based index of the column left of the cursor.
        scanIndex = (byte) (cursorCol - 2);
        for (byte col = scanIndex; col >= 0; col--) {
            if (givens[cursorRow - 1][col] == 0) {
                shiftCount++;
                cursorCol = (byte) (cursorCol - shiftCount);
                break;
            } else {
                shiftCount++;
            }
        }
        // No free cell to the left restarts the scan from column 1, which wraps.
        if (lastPos == cursorCol) {
            cursorCol = 1;
            moveLeft();
        }
    }

    /**
     * Same scan rightward; from column 9 it restarts at 0 so the scan begins at column 1.
     */
    public void moveRight() {
        shiftCount = 0;
        if (cursorCol >= gridSize) {
            cursorCol = 0;
        }
        lastPos = cursorCol;
        // The 1-based column is the 0-based index of the column to the right.
        scanIndex = cursorCol;
        for (byte col = scanIndex; col < gridSize; col++) {
            if (givens[cursorRow - 1][col] == 0) {
                shiftCount++;
                cursorCol = (byte) (cursorCol + shiftCount);
                break;
            } else {
                shiftCount++;
            }
        }
        // No free cell to the right restarts the scan from the last column, which wraps.
        if (lastPos == cursorCol) {
            cursorCol = gridSize;
            moveRight();
        }
    }

    /**
     * True only when every cell equals the solution, givens included.
     */
    public boolean isSolved() {
        for (byte row = 0; row < gridSize; row++) {
            for (byte col = 0; col < gridSize; col++) {
                if (board[row][col] != solution[row][col]) {
                    return false;
                }
            }
        }
        // Removing Options here means any caller that gets true also drops that command.
        removeCommand(optionsCmd);
        return true;
    }

    /**
     * Reads 32 (row, col) byte pairs, 64 bytes per puzzle, from the puzzle's offset; loadSolution
     * must run first, because each given's value is taken from solution.
     */
    public final void loadPuzzleCells(String fName, int start, int end) {
        try {
            // String.class resolves the absolute path from the root of the application's
            // resources.
            InputStream is = fName.getClass().getResourceAsStream(fName);

            // Skip required elements
            is.skip(start);
            // skip has already moved the stream to this puzzle's block.
            DataInputStream fs = new DataInputStream(is);

            //Read given cell positions
            byte givenRow;
            byte givenCol;
            // A new game gets a fresh board with the givens filled in; when resuming, the board
            // restored by loadGame is kept.
            if (resuming == false) {
                board = new byte[gridSize][gridSize];
            }
            int sqrOffset = 0;
            int offset = 0;
            // Rebuilt for every load so no givens from an earlier puzzle remain.
            givens = new byte[gridSize][gridSize];

            for (int k = 0; k < 32; k++) {
                givenRow = fs.readByte();
                givenCol = fs.readByte();
                // Pairs holding -1 are ignored, so a puzzle can have fewer than 32 givens.
                if (givenRow != -1 && givenCol != -1) {
                    if (resuming == false) {
                        board[givenRow][givenCol] = solution[givenRow][givenCol];
                    }
                    // givens is always filled, even when resuming, because it drives drawing and
                    // cursor moves.
                    givens[givenRow][givenCol] = solution[givenRow][givenCol];
                }
            }
            // Moves the cursor down its column until it leaves given cells, so the game does not
            // start with the cursor on a fixed digit.
            while (givens[cursorRow - 1][cursorCol - 1] != 0) {
                cursorRow++;
            }
            fs = null;
            is.close();
            is = null;
        } catch (Exception e) {
            System.out.println("Read  1  " + e);
        }
    }

    /**
     * Reads 81 bytes row by row from the puzzle's offset; a read error is swallowed and leaves the
     * array partly filled.
     */
    public final void loadSolution(String fName, int start, int end) {
        try {
            // The absolute path is resolved from the root of the application's resources.
            InputStream is = fName.getClass().getResourceAsStream(fName);

            // Skip required elements
            is.skip(start);
            DataInputStream fs = new DataInputStream(is);
            // A new array each load, so a solution referenced by board from showSolution is left
            // as it was.
            solution = new byte[gridSize][gridSize];

            // Row-major order: byte r*9 + c of the block is cell (r, c).
            for (int i = 0; i < gridSize; i++) {
                for (int j = 0; j < gridSize; j++) {
                    solution[i][j] = fs.readByte();
                }
            }

                fs = null;
                is.close();
                is = null;
        } catch (Exception e) {
        }
    }
}
