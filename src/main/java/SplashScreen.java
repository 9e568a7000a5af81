import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The splash screen canvas for the Sudoku game.
 * displays a splash image and then shows a set of
 * further images one after another.
 */

public class SplashScreen
    extends Canvas
    implements Runnable
{
	Image splashImage = null;
	Image[] splashFrames = new Image[5];

	boolean running = true;
	Display display = null;

	static Image instructionsImage = null;
	static int[] usedPuzzles = new int[15];
	static byte nextPuzzleSlot = 1;
	private RecordStore recordStore = null;

	static Image[] hintImages = new Image[3];
	int originY = 0;
	int originX = 0;
	static String text = "";
	Thread thread = null;

	// variables used to control the animation
	int step = -1;
	boolean shown[] =
	{
	    false, false, false, false, false
	};
	boolean animating = true;
	/**
	 * splashFrames[i] holds Splash_<order[i]>.png, so revealing the slots in index order shows the
	 * files 1, 4, 2, 5, 3.
	 */
	byte[] order =
	{
	    1, 4, 2, 5, 3
	}; //the order in which the images appear.

	public SplashScreen()
	{
		init();
	}

	public void init()
	{
		try
		{
			//load all the images
			splashImage = Image.createImage("/splash.png");
			instructionsImage = Image.createImage("/instructions-page.png");
			for (int i = 0; i < 5; i++)
				splashFrames[i] = Image.createImage("/Splash_" + order[i]
				        + ".png");
			// Any failed load jumps to the empty catch before the thread starts, so neither the
			// animation nor the menu follows.
			centerSplash();
			thread = new Thread(this);
			thread.start();
		}
		catch (Exception e)
		{
		}
	}

	/*
	 * Stops the execution of this thread for given delay/amount of milliseconds.
	 * @param delay	thread will sleep for this specified milliseconds
	 */
	private void sleepFor(int delay)
	{
		try
		{
			Thread.sleep(delay);
		}
		catch (InterruptedException exc)
		{
		}
	}

	/*
	 * run method that performs the animating as soon as the game/this thread starts. 
	 */
	public void run()
	{
		try
		{
			if (thread != null)
				while (thread.isAlive())
				{
					if (animating)
					{
						// Each 600 ms tick reveals one frame as step goes 0 to 4; the sixth tick,
						// about 3 s after start, opens the menu.
						if (step < 4)
						{
							step++;
							shown[step] = true;
						}
						else
						{
							shown[step] = true;

							startGame();
							animating = false;
							// With thread null, the next isAlive check throws and the catch below
							// ends the loop.
							thread = null;

							//make all object null
							splashImage = null;
							splashFrames = null;
							order = null;
							shown = null;
						}
						repaint();
					}
					sleepFor(600);

				}
		}
		catch (Exception e)
		{
		}
	}

	/*
	 * Method to center the images both vertically and horizontally on the screen.
	 */
	public void centerSplash()
	{
		// Example: a 176-pixel-wide screen and a 120-pixel image give 88 - 60 = 28; negatives are
		// clamped so an oversized image keeps its top-left edge visible.
		originX = (getWidth() >> 1) - (splashImage.getWidth() >> 1);
		originY = (getHeight() >> 1) - (splashImage.getHeight() >> 1);

		originX = originX < 0 ? 0: originX;
		originY = originY < 0 ? 0: originY;
	}

	/**
	 * Method that displays the animated images on the screen 
	 */
	public void paint(Graphics g)
	{
		try
		{
			g.setColor(189, 61, 147);
			g.fillRect(0, 0, getWidth(), getHeight());

			//paint the splash image onto the screen
			g.drawImage(splashImage, originX, originY, 0);

			//display each of this image animating.
			for (int i = 0; i < 5; i++)
			{
				if (shown[i])
					g.drawImage(splashFrames[i], originX, originY + 43,
					        0);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * When animation is over starts creates an instance of the MenuCanvas and 
	 * sets current to it for proceeding with the beginning of the actual game.
	 */
	public void startGame()
	{
		//release the splash image
		splashImage = null;

		//display a MenuCanvas screen.
		if (hasSavedGame())
		{
			MenuCanvas menu = new MenuCanvas("Sudoku", 1, null, display);
			display.setCurrent(menu);
		}
		else
		{

			MenuCanvas menu = new MenuCanvas("Sudoku", 0, null, display);
			display.setCurrent(menu);
		}
		recordStore = null;
	}

	/**
	 * Checks whether or not a saved game is present.
	 * @return true if a previous saved game is present
	 */
	public boolean hasSavedGame()
	{
		try
		{
			recordStore = RecordStore.openRecordStore("sudoku", true);

			//check whether record store has enough records.
			if (recordStore.getNumRecords() >= 6)
				return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			try
			{
				recordStore.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
		return false;
	}
}
