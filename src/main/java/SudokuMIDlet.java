import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * A MIDlet for the classic puzzle Sudoku. 
 *
 * The application starts with a splash screen, 
 * followed by the menu screen. 
 */

public class SudokuMIDlet
    extends MIDlet
{
	private SplashScreen canvas = null;
	static SudokuMIDlet instance=null;
	
	public SudokuMIDlet()
	{
		instance = this;
	}

	/**
	 * Called when MIDlet is started.
	 * Creates and displays instance of SplashScreen canvas
	 */
	public void startApp() 
	{
        canvas = new SplashScreen();
        // startGame uses display after the sixth animation tick, so it must be set here, before
        // that.
        canvas.display = Display.getDisplay(this);
        canvas.display.setCurrent(canvas);
	}

	/**
	 * Called when MIDlet has to be paused
	 */
	public void pauseApp()
	{
	}

	/**
	 * Called before the MIDlet is terminated.
	 */
	public void destroyApp(boolean unconditional)
	{
		if (MenuCanvas.currentScreen != null)
		{
			// Only an unfinished game is saved: one not solved, not timed out and without its
			// solution shown.
			if (!MenuCanvas.currentScreen.solutionShown 
					&& !MenuCanvas.currentScreen.timedOut && !MenuCanvas.currentScreen.solved)
			{
				MenuCanvas.currentScreen.saveGame();
			}
			MenuCanvas.currentScreen = null;
		}
		SudokuCanvas.difficulty = 1;
		canvas.display.setCurrent(null);
	}
}
