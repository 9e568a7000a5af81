import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Draws one of four menus chosen by the static menuType, moves the highlight with UP/DOWN and acts
 * on FIRE or Select. Menu images are dropped whenever a sub-screen or the game is shown, and
 * reloaded on return.
 */
public class MenuCanvas extends Canvas implements CommandListener {

  private Command selectCommand; 
  private Command backCommand;
  private Command exitCommand;
  private Command okCommand; 

  /**
   * Indexes itemCounts: 0 is the main menu, 1 the continue menu, 2 the solution menu and 3 the
   * difficulty menu. It is static, so every instance shares it.
   */
  static int menuType = 0; //Main Menu, Menu-1 and solution menu
  static int savedMenuType=0;

  SudokuCanvas game; 

  byte[] itemCounts; 
  int[] anchors; //item descriptions anchors
  String[] mainMenuPaths; 
  String[] continueMenuPaths;
  String[] solutionMenuPaths;
  String[] difficultyPaths;

  String backgroundPath;
  String[] titlePaths;

  int canvasWidth;
  int canvasHeight;

  Form form;
  Displayable returnScreen;

  RecordStore recordStore;

  Display display;

  // stores the currently selected items index.
  int selectedIndex;
  // images for both selected and deselected items.
  Image[] normalImages, selectedImages;

  // stores the title, background images.
  static Image background;
  Image title;

  // used for drawing the menuitems.
  int originX, originY;

  // maintains the current screen of the menu.
 static  SudokuCanvas currentScreen;


 Image aboutImage;

 int textX, textY;

  // number of items in the current menu.
  byte itemCount;

  int itemY; // y position of the next menu item to draw.

  String displayText;

  /**
   * MenuCanvas Constructor
   *
   * @param title     the menu title (not used)
   * @param type      the menu type to show
   * @param game      the game screen whose resources are released on leaving
   * @param display   the display
   */
  public MenuCanvas(String title, int type, SudokuCanvas game,
                    Display display) {
    selectCommand = new Command("Select", Command.OK, 1);
    backCommand = new Command("Back", Command.BACK, 1);
    exitCommand = new Command("Exit", Command.BACK, 1);
    okCommand = new Command("Ok", Command.OK, 1);

    this.game = null;

      // Item count per menuType. Each entry must equal the length of that menu's path array, or
      // loadImages reads past the end.
      itemCounts = new byte[] {
      4, 5, 5, 3
    };
    anchors = new int[] {
      Graphics.TOP | Graphics.HCENTER,
      Graphics.TOP | Graphics.HCENTER, Graphics.TOP | Graphics.HCENTER,
      Graphics.VCENTER
    };
    mainMenuPaths = new String[] {
      "/NewGame", "/Instructions", "/Difficulty",
      "/About"
    };
    continueMenuPaths = new String[] {
      "/Continue", "/NewGame", "/Instructions",
      "/Difficulty", "/About"
    };
    solutionMenuPaths = new String[] {
      "/NewGame", "/Solution", "/Instructions", "/Difficulty", "/Exit"
    };
    difficultyPaths = new String[] {
      "/easy", "/medium", "/hard"
    };

    backgroundPath = "/background.png";
    titlePaths = new String[] {
      "/menu-title.png",
      "/options-title.png", "/difficulty-title.png"
    };

    canvasWidth = getWidth();
    canvasHeight = getHeight();

   form= null;
    returnScreen = null;
    recordStore = null;

    this.display = null;

    // stores the currently selected items index.
    selectedIndex = 0;
    // images for both selected and deselected items.
    normalImages = null;
    selectedImages = null;

    title = null;

    // used for drawing the menuitems.
    originX = 0;
    originY = 0;

    // used for drawing the description of icons in menus.
    textX = 0;
    textY = 0;

    // store the number of items in the menu.
    itemCount = 0;
    itemY = 0;
    aboutImage = null;
    displayText = "";

      try {
        // menuType has to be set before loadImages, which picks the item count and paths by it.
        menuType = type;
        this.game = game;
        this.display = display;

        loadImages();
        // Needs the background loaded first. If it failed to load, this throws and the catch below
        // skips adding the commands.
        computeLayout();

        // set commnads as per the menutype.
        switch (menuType) {
          // The main and continue menus offer Exit. The solution menu offers Back.
          case 0:
            addCommand(selectCommand);
            addCommand(exitCommand);
            break;

          case 1:
            addCommand(selectCommand);
            addCommand(exitCommand);
            break;

          case 2:
            addCommand(selectCommand);
            addCommand(backCommand);
            break;
        }

        setCommandListener(this);
      } catch (Exception e) {
      }
    }


  /**
   * Method to create and deploy images for both unselected and selected items
   * in the menu along with the title. Backgound image is also created.
   */
  //All menu items will have an equivalent selected image with 1 appended to its
  //deselected image name.
  public void loadImages() {
    try {
      background = Image.createImage(backgroundPath);
      itemCount = itemCounts[menuType];

      switch (menuType) {

        case 0:
          normalImages = new Image[itemCount];
          selectedImages = new Image[itemCount];

          for (int i = 0; i < itemCount; i++) {
            normalImages[i] = Image.createImage(mainMenuPaths[i] + ".png");
            selectedImages[i] = Image.createImage(mainMenuPaths[i] + "1.png");
          }

          // Create the title.
          title = Image.createImage(titlePaths[0]);

          break;

        case 1:
          normalImages = new Image[itemCount];
          selectedImages = new Image[itemCount];

          for (int i = 0; i < itemCount; i++) {
            normalImages[i] = Image.createImage(continueMenuPaths[i] + ".png");
            selectedImages[i] = Image.createImage(continueMenuPaths[i] +
                "1.png");
          }

          title = Image.createImage(titlePaths[0]);

          break;

        case 2:
          normalImages = new Image[itemCount];
          selectedImages = new Image[itemCount];

          for (int i = 0; i < itemCount; i++) {
            normalImages[i] = Image.createImage(solutionMenuPaths[i] + ".png");
            selectedImages[i] = Image.createImage(solutionMenuPaths[i] +
                "1.png");
          }

          title = Image.createImage(titlePaths[1]);

          break;

        case 3:
          normalImages = new Image[itemCount];
          selectedImages = new Image[itemCount];
          for (int i = 0; i < itemCount; i++) {
            normalImages[i] = Image.createImage(difficultyPaths[i] + ".png");
            selectedImages[i] = Image.createImage(difficultyPaths[i] + "1.png");
          }

          title = Image.createImage(titlePaths[2]);

          break;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Method for deciding the origin of the background and first menu item.
   */
  public void computeLayout() {
    // Centres the background, e.g. canvas 240 and image 176 give (240 - 176) >> 1 = 32. A canvas
    // smaller than the image gives a negative value, which is clamped to 0.
    originX = (canvasWidth - background.getWidth()) >> 1;
    originY = (canvasHeight - background.getHeight()) >> 1;

    originX = (originX < 0) ? 0 : originX;
    originY = (originY < 0) ? 0 : originY;

    textX = originX + 6;
    textY = originY + 4;
    itemY = originY;
  }


  // Returns the index of currently selected item.
  /**
   * @return the index of the currently selected item
   */
  public int getSelectedIndex() {
    return selectedIndex;
  }

  /**
   * Method for displaying the unselected items in the menu at the appropriate
   * positions.
   *
   * @param g The Graphics object
   */
  //paint() method to draw the unselected and selected images of menu.
  public void paint(Graphics g) {

    try {

        g.setColor(189,61,147);
        g.fillRect(0,0,canvasWidth,canvasHeight);

      // draw the background.
      g.drawImage(background, originX, originY, 0);


      // itemY is used to draw the menu items sequentially.
      itemY = originY + ( (3 * (canvasHeight / itemCount)) / 4);

      // For drawing each image, appropriate y is used.
      for (int i = 0; i < itemCount; i++) {

        if (i != selectedIndex) {
          g.drawImage(normalImages[i], originX + 70, itemY, 0);
        }
        else {
          g.drawImage(selectedImages[i], originX + 70, itemY, 0);
        }
        // Items are stacked 16 pixels apart with no bound check against the canvas height.
        itemY += 16;

      }

      // draw the title over the background.
      g.drawImage(title, originX, originY, 0);
    } catch (Exception e) {

    }
  }


  /**
   * Method for activating menu item with the action type in question.
   *
   * @param key The key pressed
   */
  public void keyPressed(int key) {

    int action = getGameAction(key);

    switch (action) {

      case Canvas.UP:

        // Selection wraps around at both ends.
        if (selectedIndex == 0) {

          selectedIndex = itemCount - 1;
        } else {
          selectedIndex--;
        }

        repaint();
        serviceRepaints();

        break;

      case Canvas.DOWN:

        if (selectedIndex == itemCount - 1) {
          selectedIndex = 0;
        } else {
          selectedIndex++;
        }

        repaint();

        serviceRepaints();

        break;

      case Canvas.FIRE:

        activateSelection();

        break;
    }
  }

  /**
   * Performs the action of the currently selected item.
   */
  public void activateSelection() {

    // activate the currently selected item.

    try {

      switch (menuType) {

        case 0:

          switch (getSelectedIndex()) {

            case 0:

              startNewGame();

              break;

            case 1:

              showInstructions();

              break;

            case 2:

              showDifficulty();

              break;

            case 3:

              showAbout();

              break;
          }

          break;

        case 1:

          switch (getSelectedIndex()) {

            case 0:

              resumeGame();

              break;

            case 1:
              startNewGame();

              break;

            case 2:
              showInstructions();

              break;

            case 3:
              showDifficulty();
              break;

            case 4:
              showAbout();

              break;
                  }

                  break;

        case 2:

          switch (getSelectedIndex()) {
            case 0:
              startNewGame();
              break;

            case 1:
              releaseScreen();
              showSolution();
              break;

            case 2:
              showInstructions();

              break;

            case 3:
              showDifficulty();
              break;

            case 4:
        SudokuMIDlet.instance.notifyDestroyed();

              break;
                  }

                  break;

        case 3:
          // The index follows the difficultyPaths order: 0 easy, 1 medium, 2 hard. It and the
          // puzzle bookkeeping must be set before the new game is built.
          SudokuCanvas.difficulty = getSelectedIndex();
          SplashScreen.nextPuzzleSlot = 1;
          SplashScreen.usedPuzzles = new int[15];
          startNewGameAtDifficulty();

          break;
      }
    } catch (Exception e) {

    }
  }

  /**
   * This method handles the all the command events within the menu.
   *
   * @param command The command
   * @param s       The displayable the command came from
   */
  //If Back is pressed while a sub screen is shown, the previous menu comes
  // back since savedMenuType has the respective value.

  //If Back or OK is pressed with no sub screen shown, a new game is started.

  //If Exit is pressed, the app exits.

  public void commandAction(Command command, Displayable s) {

    try {
      // after selecting activate the selected item.
      if (command == selectCommand) {
        activateSelection();

      }

      else if (command == backCommand) {

        // A null returnScreen means no sub-screen is open, so Back returns to the game.
        if (returnScreen == null) {
          releaseScreen();

          resumeGame();

        }

       else {
          if (form != null) {
            form = null;
          }

          menuType = savedMenuType;
          // Swaps Back out for Exit, the reverse of what showDifficulty did.
          if (menuType == 1 || menuType == 0) {
            removeCommand(backCommand);
            addCommand(exitCommand);
          }
          // Images were dropped when the sub-screen opened, so they are rebuilt before the menu is
          // shown again.
          loadImages();
          display.setCurrent(returnScreen);
          repaint();
          // Cleared so that a later Back returns to the game.
          returnScreen = null;
        }
      }

      else if (command == exitCommand) {

        game = null;
        normalImages = null;
        title = null;
              SudokuCanvas.difficulty = 0;

      SudokuMIDlet.instance.notifyDestroyed();
      }

      else if (command == okCommand) {
        if (returnScreen == null) {
          releaseScreen();
          resumeGame();
        }

       else {
          if (form != null) {
            form = null;
          }
          loadImages();
          display.setCurrent(returnScreen);
          returnScreen = null;
        }
      }

    } catch (Exception e) {
    }

    System.gc();

  }

  // to read all the data required from the record stre and appy it to the game.
  public void startNewGameAtDifficulty() {
    try {
      recordStore = RecordStore.openRecordStore("sudoku", true);

      if (recordStore.getNumRecords() > 1) {
        SudokuCanvas.totalSolveTime = Integer.parseInt(new String(recordStore.getRecord(2)));
        SudokuCanvas.solvedCount = Integer.parseInt(new String(recordStore.getRecord(3)));
        recordStore.closeRecordStore();
        // Deleting the store after reading means the next game starts without the saved data.
        RecordStore.deleteRecordStore("sudoku");
      }

     else {
        try {
          recordStore.closeRecordStore();
        } catch (Exception r) {
        }
      }
    }

   catch (Exception e) {
      try {
        recordStore.closeRecordStore();
      } catch (Exception w) {
      }
    }

    // Frees the menu and old game images before the new game allocates its own.
    releaseScreen();

    currentScreen = new SudokuCanvas(false, display);
    display.setCurrent(currentScreen);
  }

  /*
   * Screen to display information about the developer
   */
  public void showAbout() {
    try {

      normalImages = null;
      title = null;

      // OK and Back come back to this canvas with the menu type in force now.
      savedMenuType = menuType;
    returnScreen = this;
    form = new Form("Acme Mobile");
 aboutImage= Image.createImage("/about-verity.png");
    form.append(aboutImage);
    form.addCommand(okCommand);
    form.addCommand(backCommand);
    form.setCommandListener(this);
    display.setCurrent(form);

    }
    catch(Exception e){}


  }

  // Method for drawing the instructions screen.
  public void showInstructions() {

    normalImages = null;
    title = null;

    savedMenuType = menuType;
    returnScreen = this;
    form = new Form("Instructions");
    form.append(SplashScreen.instructionsImage);
    form.addCommand(okCommand);
    form.addCommand(backCommand);
    form.setCommandListener(this);
    display.setCurrent(form);
  }

  //to show the user the solution for a puzzle.
  public void showSolution() {

    currentScreen = new SudokuCanvas(true, display);
    currentScreen.showSolution();
    display.setCurrent(currentScreen);
  }

  public void resumeGame() {
    releaseScreen();

    currentScreen = new SudokuCanvas(true, display);

    display.setCurrent(currentScreen);
  }

  public void startNewGame() {
    try {
      recordStore = RecordStore.openRecordStore("sudoku", true);

      if (recordStore.getNumRecords() > 1) {
        SudokuCanvas.difficulty = Integer.parseInt(new String(recordStore.getRecord(1)));
        SudokuCanvas.totalSolveTime = Integer.parseInt(new String(recordStore.getRecord(2)));
        SudokuCanvas.solvedCount = Integer.parseInt(new String(recordStore.getRecord(3)));
        recordStore.closeRecordStore();
        RecordStore.deleteRecordStore("sudoku");
      }

     else {
        try {
          recordStore.closeRecordStore();
        } catch (Exception r) {
        }
      }
    }

   catch (Exception e) {
      try {
        recordStore.closeRecordStore();
      } catch (Exception w) {
      }
    }

    releaseScreen();

    currentScreen = new SudokuCanvas(false, display);

    display.setCurrent(currentScreen);
  }

  // Method to show difficulty levels.
  public void showDifficulty() {
    normalImages = null;
    selectedImages = null;
    //note the current menuType and the screen from where it was called.
    returnScreen = this;
    savedMenuType = menuType;
    if (menuType == 1 || menuType == 0) {
      removeCommand(exitCommand);
      addCommand(backCommand);
    }

    title = null;

    // The difficulty menu replaces the current menu on this same canvas. Back restores
    // savedMenuType.
    menuType = 3;

    // load the images for the new menu items.
    loadImages();

    // prompt for a repaint.

    repaint();

    // after showing the levels screen, set the selected index to zero.
    selectedIndex = 0;
    serviceRepaints();
  }

  // Releases the resources held by the menu and the game screen.
  public void releaseScreen() {
    // Game resources are released only once, because game is nulled afterwards.
    if (game != null) {
      game.releaseResources();
      game = null;
    }

    normalImages = null;
    selectedImages = null;

    title = null;

    returnScreen = null;

    System.gc();
  }
}
