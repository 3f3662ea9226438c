/*
 * Drives the menu and form screens of a MIDP card-game client. Every screen built here registers
 * this object as its CommandListener. commandAction dispatches each command first on the numeric
 * screenState recorded when a screen was shown, then on which reusable Displayable is current.
 * Network work is started by setting MauMau.instance.runState and running MauMau.instance on a new
 * Thread while the shared wait form shows a gauge. Game start runs prepareGame, then playRound,
 * then launchGame, which runs a CardGameEngine on its own thread. The constructor must run first,
 * because it builds the shared commands, input fields and wait form and publishes the static
 * instance.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import navigation.ScreenNavigator;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * One listener serves all screens. Commands are told apart by object identity for the shared
 * Command fields and by label for commands created on the fly, such as "Add", "Remove", "Accept"
 * and "Next".
 */
public final class MenuController implements CommandListener {

  /**
   * Set when the main menu's online entry starts an update check. While UpdateChecker.state is
   * still 0, the next press of that entry goes to startOnlineLogin instead of starting a second
   * check.
   */
  public boolean updateRequested;
  /**
   * Set to true only by setSessionActive(false).
   */
  public boolean sessionEnded;
  /**
   * Holds the form most recently built by showScreen. A new form replaces it on each visit, but
   * the input fields placed on it are the shared ones from initComponents.
   */
  public Form currentForm;
  /**
   * Is 1 while the register form is up and 0 for the login form. commandAction honours
   * registerCommand only when it is 1.
   */
  private int registerMode;
  public Display display;
  public int retryCount;
  public MenuList2 mainMenu;
  public Form updateForm;
  public Form trophyForm;
  /**
   * Key used by commandAction for dispatch. It is -1 for the reusable menus and the wait form, the
   * screen number passed to showScreen for built forms, 12 for the error form, 16 for an
   * invitation and 17 for the hall of fame.
   */
  public byte screenState;
  /**
   * Screen number that a login validation error returns to. showScreen stores 2 for both the login
   * and register forms, and startOnlineLogin overwrites it with the saved account type.
   */
  public byte lastScreen;
  /**
   * Allows exactly one automatic login with saved credentials. startOnlineLogin clears it after
   * that first attempt, so later visits show the login menu instead.
   */
  public boolean autoLoginPending;
  public boolean loggedIn;
  public boolean registering;
  public int roundCounter;
  /**
   * Three icons loaded once per class from /bst0.png to /bst2.png and shared by every controller.
   * The buddy list picks one per buddy from that buddy's flag bits.
   */
  private static Image[] rankIcons;
  public MenuList2 arenaMenu;
  public MenuList2 listMenu;
  public MenuList2 loginMenu;
  public InputField usernameField;
  public InputField passwordField;
  public InputField phoneField;
  public ChoiceGroup rememberMeBox;
  public String ownUserId;
  public Form waitForm;
  public ProgressGauge progressGauge;
  /**
   * Two empty vectors are created by the constructor.
   */
  public Vector[] pendingLists;
  /**
   * Account fields. Index 1 holds the phone number that is shown and saved by the My Account
   * screen (screen 18).
   */
  public String[] serverArgs;
  /**
   * The most recently constructed controller. Other methods here reach themselves through it as
   * well as through this.
   */
  public static MenuController instance;
  /**
   * When true, the main menu's online entry opens the arena menu directly, and the arena title
   * shows the user name. setSessionActive clears it.
   */
  public boolean inArena;
  public byte avatarIndex;
  public int selectedIndex;
  public String[] hallOfFameTop;
  public String[] hallOfFameExtra;
  /**
   * Index into rulesCodes for the score table being shown. Its value 0, 1 or otherwise also picks
   * the German, Brazilian or Tournament label.
   */
  public byte rulesIndex;
  public String[] rulesCodes;
  /**
   * Together with the two fields below, this records where to go after an error form (returnState
   * only) or a declined invitation (state and screen).
   */
  private byte returnState;
  private String invitingTableId;
  private Displayable returnScreen;
  /**
   * buddyNames, buddyIds, buddyTitles and buddyFlags are parallel by index. The buddy list menu is
   * built in buddyNames order, so a selected row indexes buddyIds and buddyFlags directly.
   */
  public String[] buddyNames;
  public String[] buddyIds;
  public String[] buddyTitles;
  /**
   * Bit 16 set means the buddy can be invited. Bit 2 only chooses between the two icons used for
   * such buddies.
   */
  public byte[] buddyFlags;
  /**
   * Names offered on the Add Players screen (19). They are cleared after the user answers either
   * way.
   */
  public String[] pendingBuddies;
  /**
   * Read only when it has more than four entries. Index 4 and index 3 fill the subscription offer
   * text.
   */
  public String[] subscriptionInfo;
  public Command backCommand;
  public Command loginCommand;
  public Command registerCommand;
  public Command cancelCommand;
  public Command saveCommand;
  public Command yesCommand;
  public Command noCommand;
  /**
   * Engine built by prepareGame and started by launchGame. It is static, so it survives replacing
   * the controller.
   */
  public static CardGameEngine currentGame;
  public int turnMoveCount;
  public int[] turnData;
  /**
   * Starting seat for the next game, drawn at random by playRound or startPregame and handed to
   * the engine.
   */
  public int playerIndex;
  /**
   * Random id in 1..9999999 chosen by playRound. It is sent in the PREGAME message and stored as
   * the engine's startTimeMillis.
   */
  public long gameId;
  /**
   * Number of seats: 2 for code 98, 4 for code 99, 0 for online games.
   */
  public int playerCount;

  public MenuController(Display display) {
    updateRequested = false;
    // lastScreen starts at 2, the login form, so an early validation error returns there.
    lastScreen = 2;
    registerMode = 0;
    autoLoginPending = true;
    loggedIn = false;
    inArena = false;
    ownUserId = "";

    invitingTableId = null;
    returnScreen = null;
    yesCommand = new Command("Yes", Command.ITEM, 1);
    noCommand = new Command("No", Command.BACK, 1);
    retryCount = 0;
    sessionEnded = false;
    registering = false;
    screenState = 0;
    rememberMeBox = null;
    waitForm = null;
    progressGauge = null;
    pendingLists = new Vector[2];
    pendingLists[0] = new Vector();
    pendingLists[1] = new Vector();
    roundCounter = 0;
    selectedIndex = -1;

    // Must run before the listener and gauge setup below, because it creates currentForm, waitForm
    // and progressGauge; without it the following lines would dereference null.
    initComponents();
    this.display = display;
    instance = this;

    currentForm.setCommandListener(this);
    waitForm.setCommandListener(this);
    // The gauge is added to the wait form only once here. showMessage afterwards just relabels it
    // and sets its value.
    waitForm.addItem(progressGauge);
    waitForm.addCommand(cancelCommand);
    waitForm.setCommandListener(this);

    try {
      // An exception stops the loop and leaves the later icons null. Because the array already
      // exists, a later constructor does not retry the load.
      if (rankIcons == null) {
        rankIcons = new Image[3];
        for (byte elem = 0; elem < rankIcons.length; ++elem) {
          rankIcons[elem] = MauMau.loadImage("/bst" + elem + ".png");
        } //for

      } //if

    } //try

    catch (Exception exc) {
      exc.printStackTrace();
    } //catch Exception exc

  } //MenuController(Display)

  /**
   * Builds the main menu once and reuses it. screenState -1 makes commandAction fall through to
   * the identity check on mainMenu. The item order of MauMau.mainMenuItems must match the index
   * mapping in handleMainMenuCommand.
   */
  public Displayable getMainMenu(boolean displayNow) {
    screenState = -1;
    if (mainMenu == null) {
      mainMenu = new MenuList2("", 3);
      mainMenu.setCommandListener(this);
      // Exit is matched by its label in handleMainMenuCommand, not by identity, because this
      // command is not kept in a field.
      mainMenu.addCommand(new Command("Exit", Command.BACK, 3));
      for (int elem = 0; elem < MauMau.mainMenuItems.length; ++elem) {
        mainMenu.append(MauMau.mainMenuItems[elem], null);
      } //for

    } //if

    // The selection is reset to the first entry on each visit, so the menu never opens on the last
    // item chosen.
    mainMenu.setSelectedIndex(0, true);
    if (displayNow) {
      switchTo(mainMenu);
    } //if

    return mainMenu;
  } //getMainMenu(boolean)

  /**
   * Same lazy build as the main menu. Items come from MauMau.lobbyMenuItems, whose order must
   * match the cases in handleArenaCommand.
   */
  public void showArenaMenu(boolean displayNow) {
    screenState = -1;
    if (arenaMenu == null) {
      arenaMenu = new MenuList2("", 3, FormStyles.listWithTitleStyle);
      arenaMenu.setCommandListener(this);
      arenaMenu.addCommand(backCommand);
      for (int elem = 0; elem < MauMau.lobbyMenuItems.length; ++elem) {
        arenaMenu.append(MauMau.lobbyMenuItems[elem], null);
      } //for

    } //if

    // When not in the arena, the title set on an earlier visit stays, starting as empty.
    if (inArena) {
      arenaMenu.setTitle(MauMau.instance.networkClient.userName + "'s arena");
    } //if

    arenaMenu.setSelectedIndex(0, true);
    if (displayNow) {
      switchTo(arenaMenu);
    } //if

  } //showArenaMenu(boolean)

  /**
   * screenState is left unchanged here. The main menu that opens this list has already set it to
   * -1, which lets commandAction route the selection to handleListCommand.
   */
  public Displayable showListMenu(boolean displayNow) {
    if (listMenu == null) {
      listMenu = new MenuList2("", 3);
      listMenu.setCommandListener(this);
      listMenu.addCommand(backCommand);
      for (int elem = 0; elem < MauMau.playerCountItems.length; ++elem) {
        listMenu.append(MauMau.playerCountItems[elem], null);
      } //for

    } //if

    listMenu.setSelectedIndex(0, true);
    if (displayNow) {
      switchTo(listMenu);
    } //if

    return listMenu;
  } //showListMenu(boolean)

  /**
   * Chooses one of three login paths: the login form when login-only mode is on, an automatic
   * login with saved credentials once, or the login/register menu.
   */
  public void startOnlineLogin() {
    // Any value of the wacko-loginonly property other than "off" skips the menu and opens the
    // login form (screen 2) directly.
    if (!MauMau.instance.getAppProperty("wacko-loginonly").equals("off")) {
      showScreen((byte) 2);
    } //if

    else if ((MauMau.instance.accountType >= 0) && autoLoginPending) {
      // A saved account type of 0 or more together with the one-shot flag fills the shared fields
      // from the saved values and starts connecting without user input.
      lastScreen = MauMau.instance.accountType;
      if (MauMau.instance.userName.length() > 0) {
        usernameField.setText(MauMau.instance.userName);
      } //if

      passwordField.setText(MauMau.instance.password);
      rememberMeBox.setSelectedIndex(0, true);
      autoLoginPending = false;
      // runState 1 is the same value the Login command uses. Registration uses 0 and disconnect
      // uses 2, and MauMau.instance runs on the new thread with that state.
      MauMau.instance.runState = 1;
      showMessage("Connecting...", 4);
      Thread netThread = new Thread(MauMau.instance);
      netThread.start();
    } //else if

    else {
      // The login menu is built once. Index 0 opens the login form and index 1 opens the register
      // form, as handled in handleLoginMenuCommand.
      if (loginMenu == null) {
        loginMenu = new MenuList2("", 3);
        loginMenu.setCommandListener(this);
        loginMenu.addCommand(backCommand);
        for (int elem = 0; elem < MauMau.loginItems.length; ++elem) {
          loginMenu.append(MauMau.loginItems[elem], null);
        } //for

      } //if

      loginMenu.setSelectedIndex(0, true);
      switchTo(loginMenu);
    } //else

  } //startOnlineLogin()

  /**
   * Maps main menu indices: 0 player-count list, 2 options, 3 help menu, 4 about. Index 1 and any
   * other index take the online path.
   */
  private void handleMainMenuCommand(Command command) {
    if (command.getLabel().equals("Exit")) {
      MauMau.instance.stopGame();
      ScreenNavigator.exitApp();
    } //if

    else {
      switch ((byte) mainMenu.getSelectedIndex()) {
        case 0:
          showListMenu(true);
          break;
        case 2:
          showScreen((byte) 6);
          break;
        case 3:
          showScreen((byte) 7);
          break;
        case 4:
          showScreen((byte) 4);
          break;
        default:
          // Online path. The arena opens if already in it, otherwise an available update result is
          // shown. Otherwise the first press with UpdateChecker.state 0 starts a check and shows
          // the wait form, and a later press with state still 0 goes to login.
          if (inArena) {
            showArenaMenu(true);
          } //if

          else if (UpdateChecker.state != 0) {
            UpdateChecker.showResult();
          } //else if

          else if (!updateRequested) {
            updateRequested = true;
            UpdateChecker.check(MauMau.instance.getAppProperty("wacko-update-url"),
                (byte) 0);

            showMessage("Connecting...", 4);
          } //else if

          else {
            startOnlineLogin();
          } //else

          break;
      } //switch

    } //else

  } //handleMainMenuCommand(Command)

  /**
   * Each arena item first clears CardGameEngine.instance, so no earlier engine stays referenced
   * while a new table or screen is set up.
   */
  private void handleArenaCommand(Command command) {
    if (command == backCommand) {
      getMainMenu(true);
    } //if

    else {
      byte menuItem = (byte) arenaMenu.getSelectedIndex();
      CardGameEngine.instance = null;
      switch (menuItem) {
        case 0:
          showMessage("Finding server...", 6);
          // Auto match asks the server for a random table with arguments 4 and 2, tagged with
          // "RANDOM " and the device locale.
          MauMau.instance.networkClient.requestRandomTable(4, 2,
              "RANDOM " + MauMau.instance.getLocale());

          break;
        case 1:
          // Nulling the names makes showScreen(14) fetch a fresh list from the server instead of
          // showing the cached one.
          buddyNames = null;
          showScreen((byte) 14);
          break;
        case 2:
          int scoreTable;
          // Picks the starting score table. Three rules codes start at index 2; otherwise region 0
          // picks 0 and any other region picks 1. For example, two codes and region 1 give table
          // 1.
          if (rulesCodes.length == 3) {
            scoreTable = 2;
          } //if

          else if (MauMau.instance.region == 0) {
            scoreTable = 0;
          } //else if

          else {
            scoreTable = 1;
          } //else

          requestScores((byte) scoreTable);
          break;
        case 3:
          // TableScreen(true) here, while the single-player list path uses TableScreen(false).
          // State 5 is set before the canvas is shown.
          MauMau.instance.gameState.tableScreen = new TableScreen(true);
          MauMau.instance.gameState.tableScreen.select((byte) 0, true);
          MauMau.instance.gameState.setState((byte) 5);
          switchTo(MauMau.instance.gameState);
          break;
        case 4:
          showScreen((byte) 18);
          break;
        case 5:
          // runState 2 makes the network thread disconnect. The wait form stays up until another
          // screen is shown.
          showMessage("Disconnecting...", 9);
          MauMau.instance.runState = 2;
          Thread netThread = new Thread(MauMau.instance);
          netThread.start();
          break;
        default:
          break;
      } //switch

    } //else

  } //handleArenaCommand(Command)

  /**
   * Any selection on the player-count list opens the table screen. The selected index is not read
   * here.
   */
  private void handleListCommand(Command command) {
    if (command == backCommand) {
      getMainMenu(true);
    } //if

    else {
      CardGameEngine.instance = null;
      MauMau.instance.gameState.tableScreen = new TableScreen(false);
      MauMau.instance.gameState.tableScreen.select((byte) 0, true);
      MauMau.instance.gameState.setState((byte) 5);
      switchTo(MauMau.instance.gameState);
    } //else

  } //handleListCommand(Command)

  private void handleLoginMenuCommand(Command command) {
    if (command == backCommand) {
      getMainMenu(true);
    } //if

    else {
      switch (loginMenu.getSelectedIndex()) {
        case 0:
          showScreen((byte) 2);
          break;
        case 1:
          // Register starts from empty username and password, unlike the login form, which may be
          // prefilled by checkCredentials.
          usernameField.setText("");
          passwordField.setText("");
          showScreen((byte) 3);
          break;
        default:
          break;
      } //switch

    } //else

  } //handleLoginMenuCommand(Command)

  /**
   * Any engine still referenced is stopped before a MainCanvas is shown. This is done before the
   * display changes.
   */
  public void switchTo(Displayable current) {
    // MainCanvas is the only type that triggers the stop; other screens leave a running engine
    // alone.
    if ((current instanceof MainCanvas) &&
        (CardGameEngine.instance != null)) {
      CardGameEngine.instance.running = false;
    } //if

    // All screen changes in this class go through this method, so the engine check above always
    // runs.
    ScreenNavigator.setCurrent(display, current);
  } //switchTo(Displayable)

  /**
   * inArena is cleared for both values of active. Only false also drops the engine and marks the
   * session ended.
   */
  public void setSessionActive(boolean active) {
    if (!active) {
      if (CardGameEngine.instance != null) {
        CardGameEngine.instance = null;
      } //if

      sessionEnded = true;
    } //if

    inArena = false;
  } //setSessionActive(boolean)

  /**
   * The name and password stored come from the shared input fields, trimmed by MauMau.trimRtl, not
   * from the two string parameters. Only loginMethod is taken from the arguments.
   */
  public void saveCredentials(byte loginMethod, String gameUsername,
                              String password) {
    MauMau.instance.accountType = loginMethod;
    MauMau.instance.userName = MauMau.trimRtl(usernameField.
                                              getText());
    MauMau.instance.password = MauMau.trimRtl(passwordField.getText());
    MauMau.syncSettings(true);
  } //saveCredentials(byte, String, String)

  /**
   * Fills the login fields from the saved account when client equals the saved accountType. It
   * returns true only if both the saved name and password are non-empty.
   */
  private boolean checkCredentials(byte client) {
    boolean filled = false;
    String usrName = "";
    String password = "";
    if (client == MauMau.instance.accountType) {
      usrName = MauMau.instance.userName;
      password = MauMau.instance.password;
      if ((usrName.length() > 0) && (password.length() > 0)) {
        filled = true;
      } //if

    } //if

    // The username field keeps whatever it held when there is no saved name. The password field is
    // always overwritten, which clears it when client does not match. For example, client 2 and
    // saved type 1 clear the password, leave the username and return false.
    if (usrName.length() > 0) {
      usernameField.setText(usrName);
    } //if

    passwordField.setText(password);
    // Remember me is ticked only on a full match. A partial match leaves it as showScreen set it.
    if (filled) {
      rememberMeBox.setSelectedIndex(0, true);
      filled = true;
    } //if

    return filled;
  } //checkCredentials(byte)

  public void startGameMode(int code) {
    tryStartGame(code);
  } //startGameMode(int)

  /**
   * Any exception from setup or the round drops the engine reference, so a failed start leaves no
   * engine behind.
   */
  public void tryStartGame(int code) {
    try {
      prepareGame();
      playRound(code);
    } //try

    catch (Exception exc) {
      clearCurrentGame();
    } //catch Exception exc

  } //tryStartGame(int)

  public void clearCurrentGame() {
    if (CardGameEngine.instance != null) {
      CardGameEngine.instance = null;
    } //if

  } //clearCurrentGame()

  /**
   * Reuses the single wait form. screenState -1 makes its Cancel command reach the waitForm branch
   * of commandAction instead of a screen-specific one.
   */
  public void showMessage(String message, int progress) {
    screenState = -1;
    progressGauge.setLabel(message);
    progressGauge.setValue(progress);
    switchTo(waitForm);
  } //showMessage(String, int)

  /**
   * Order matters. screenState checks run before the identity checks, so a built form's commands
   * are handled by its state even though those forms share backCommand and cancelCommand with the
   * reusable menus.
   */
  public void commandAction(Command command, Displayable display) {
    // Screen 21, the free-subscription notice, continues to login on any command.
    if (screenState == 21) {
      startOnlineLogin();
    } //if

    else if (screenState == 20) {
      if (command.equals(yesCommand)) {
        showMessage("Connecting...", 4);
      } //if

      else {
        getMainMenu(true);
      } //else

    } //else if

    else if (screenState == 22) {
      // Answering No to the sound question turns sound off and zeroes the volume before the game
      // canvas starts in state 2 on its own thread.
      if (command.equals(noCommand)) {
        MauMau.instance.soundEnabled = false;
        MauMau.instance.volume = 0;
      } //if

      MauMau.instance.gameState.setState((byte) 2);
      switchTo(MauMau.instance.gameState);
      Thread mainThread = new Thread(MauMau.instance.gameState);
      mainThread.start();
    } //else if

    else if (screenState == 16) {
      // Accept joins the inviting table. Decline restores the state and screen saved by
      // showInvitation. Either way the pending invitations are requested again.
      if (command.getLabel().equals("Accept")) {
        MauMau.instance.networkClient.acceptInvitation(invitingTableId);
        showMessage("Connecting...", 4);
      } //if

      else {
        MauMau.instance.networkClient.declineInvitation(invitingTableId);
        screenState = returnState;
        switchTo(returnScreen);
      } //else

      MauMau.instance.networkClient.requestInvitations(
          "{a}$${gs}$${d}$${p}");
    } //else if

    else if (screenState == 18) {
      // Saves the phone number only after MauMau.validateInput returns null for it. Otherwise an
      // error form returns to screen 18, which refills the field from serverArgs[1].
      if (command.equals(saveCommand)) {
        String errorMessage = null;
        String cellNumber = MauMau.trimRtl(phoneField.getText());
        if ((errorMessage = MauMau.validateInput(cellNumber, 1)) != null) {
          errorMessage = "Phone number: " + errorMessage;
        } //if

        if (errorMessage == null) {
          instance.showMessage("Connecting...", 4);
          serverArgs[1] = MauMau.trimRtl(phoneField.getText());
          MauMau.instance.networkClient.saveAccountFields(serverArgs);
        } //if

        else {
          showErrorMessage(errorMessage, (byte) 18);
        } //else

      } //if

      else {
        showArenaMenu(true);
      } //else

    } //else if

    else if (screenState == 19) {
      if (command.equals(yesCommand)) {
        showMessage("Connecting...", 4);
        for (int elem = 0; elem < pendingBuddies.length; ++elem) {
          // Each pending name is sent with '@' appended, the same form used by the single Add
          // buddy path below.
          MauMau.instance.networkClient.sendBuddyChange(pendingBuddies[elem] + '@',
                                                         MessageKinds.BUDDY_ADD);
        } //for

      } //if

      else {
        showArenaMenu(true);
      } //else

      pendingBuddies = null;
    } //else if

    else if (screenState == 14) {
      if (command.equals(backCommand)) {
        // Back returns to the game canvas when a chat exists there, so a buddy list opened from a
        // game returns to the game.
        if (MauMau.instance.gameState.chat != null) {
          switchTo(MauMau.instance.gameState);
        } //if

        else {
          showArenaMenu(true);
        } //else

      } //if

      else if (command.getLabel().equals("Add")) {
        showScreen((byte) 15);
      } //else if

      else if (command.getLabel().equals("Remove")) {
        showMessage("Connecting...", 6);
        // The buddy list form holds its MenuList as item 0. Its selected row indexes the parallel
        // buddy arrays.
        MenuList list = (MenuList)((Form)display).
            getItem(0);
        MauMau.instance.networkClient.sendBuddyChange(buddyIds[list.findSelectedIndex()],
                                                       MessageKinds.BUDDY_REMOVE);
      } //else if

      else if (command.getLabel().equals("Invite to game")) {
        MenuList list = (MenuList)((Form)display).
            getItem(0);
        String[] player = new String[1];
        player[0] = buddyIds[list.findSelectedIndex()];
        String nameStatus = null;
        // Checks run in order: the buddy must have flag 16, must not be the user, compared
        // case-insensitively, and must not already hold a seat at the current table.
        if ((buddyFlags[list.findSelectedIndex()] & 16) != 16) {
          nameStatus = "Chosen player does not have MauMau.";
        } //if

        else if (player[0].toLowerCase().
                 equals(MauMau.instance.networkClient.userName.toLowerCase())) {
          nameStatus = "You cannot invite yourself!";
        } //else if

        else if (MauMau.instance.networkClient.playerTable != null) {
          int internalIndex = 0;
          PlayerTable table = MauMau.instance.networkClient.playerTable;
          int slotCount = table.slotCount;
          // Walks slotCount ids starting after 0 through nextIdAfter and compares each seat name
          // with the chosen buddy id. A match anywhere sets the error, and the loop still
          // finishes.
          for (byte elem = 0; elem < slotCount; ++elem) {
            internalIndex = table.nextIdAfter(
                internalIndex);
            if (table.getName(internalIndex).equals(player[0])) {
              nameStatus = "Player is already at the table!";
            } //if

          } //for

        } //else if

        if (nameStatus == null) {
          showMessage("Connecting...", 6);
          // With a table already open, the buddy is invited to it. Otherwise a private table is
          // requested with the same 4 and 2 arguments as auto match and a "PRIVATE " tag.
          if (MauMau.instance.networkClient.playerTable != null) {
            MauMau.instance.networkClient.playerTable.inviteToTable(player, true);
          } //if

          else {
            MauMau.instance.networkClient.requestPrivateTable(player, 4, 2,
                "PRIVATE " + MauMau.instance.getLocale());

          } //else

        } //if

        else {
          showErrorMessage(nameStatus, (byte) 14);
        } //else

      } //else if

    } //else if

    else if (screenState == 15) {
      if (command.equals(cancelCommand)) {
        showScreen((byte) 14);
      } //if

      else {
        String player = null;
        // The TextBox text is trimmed and sent with '@' appended as a buddy add, with no local
        // validation.
        player = MauMau.trimRtl((
            (TextBox)display).getString());

        showMessage("Connecting...", 4);
        MauMau.instance.networkClient.sendBuddyChange(player + '@',
                                                       MessageKinds.BUDDY_ADD);
      } //else

    } //else if

    else if (display == waitForm) {
      // Cancel, the wait form's only command, leaves the wait for the main menu.
      getMainMenu(true);
    } //else if

    else if (!command.equals(cancelCommand)) {
      if (screenState == 13) {
        getMainMenu(true);
      } //if

      else if (screenState == 12) {
        if (returnState == -1) {
          showArenaMenu(true);
        } //if

        else {
          showScreen(returnState);
        } //else

      } //else if

      else if ((screenState == 9) ||
               (screenState == 10) ||
               (screenState == 11) ||
               (screenState == 8)) {
        showScreen((byte) 7);
      } //else if

      else if (screenState == 7) {
        if (command.equals(backCommand)) {
          getMainMenu(true);
        } //if

        else {
          // Help menu rows map to pages in the order showScreen(7) appends them: 0 German rules
          // (9), 1 Brazilian rules (10), 2 online help (11), 3 scores (8).
          switch (((MenuList2)display).getSelectedIndex()) {
            case 0:
              showScreen((byte) 9);
              break;
            case 1:
              showScreen((byte) 10);
              break;
            case 2:
              showScreen((byte) 11);
              break;
            case 3:
              showScreen((byte) 8);
              break;
            default:
              break;
          } //switch

        } //else

      } //else if

      else if (screenState == 17) {
        if (command.equals(backCommand)) {
          showArenaMenu(true);
        } //if

        else {
          // Next cycles through rulesCodes. For example, with three codes and index 2, the index
          // becomes 3 and wraps to 0 before the scores are requested.
          instance.rulesIndex++;
          if (instance.rulesIndex >= instance.rulesCodes.length) {
            instance.rulesIndex = 0;
          } //if

          instance.requestScores(instance.rulesIndex);
        } //else

      } //else if

      else if (display == mainMenu) {
        handleMainMenuCommand(command);
      } //else if

      else if (display == arenaMenu) {
        handleArenaCommand(command);
      } //else if

      else if (display == listMenu) {
        handleListCommand(command);
      } //else if

      else if (display == loginMenu) {
        handleLoginMenuCommand(command);
      } //else if

      else if (display == updateForm) {
        handleUpdateCommand(command);
      } //else if

      else if (display == trophyForm) {
        // Dropping the trophy form reference makes the next trophy message build a fresh form, and
        // login continues.
        trophyForm = null;
        startOnlineLogin();
      } //else if

      else if (command == backCommand) {
        if (screenState == 6) {
          // The options form holds the sound selector as item 0 and the rules selector as item 1.
          // Their indices become volume and region before the settings are synced.
          MauMau.instance.volume = (byte)((ChoiceItem)
              ((Form)display).getItem(0)).selectedIndex;
          MauMau.instance.region = (byte)((ChoiceItem)((Form)
              display).getItem(1)).selectedIndex;
          MauMau.syncSettings(true);

          getMainMenu(true);
        } //if

        else if (screenState == 4) {
          getMainMenu(true);
        } //else if

        else if (MauMau.instance.getAppProperty(
            "wacko-loginonly").
                 equals("off")) {
          startOnlineLogin();
        } //else if

        else {
          getMainMenu(true);
        } //else

      } //else if

      else if (command.getCommandType() == Command.SCREEN) {
        if (command == loginCommand) {
          String errorMessage = null;
          String username = MauMau.trimRtl(usernameField.
                                           getText());
          String password = MauMau.trimRtl(passwordField.
                                           getText());
          // MauMau.validateInput returns null for acceptable input. Otherwise its message is
          // prefixed with the field name, and the username is checked before the password.
          if (MauMau.validateInput(username, 1) !=
              null) {

            errorMessage = "Username: " +
                MauMau.validateInput(username, 1);
          } //if

          else if (MauMau.validateInput(password, 1) !=
                   null) {

            errorMessage = "Password: " +
                MauMau.validateInput(password, 1);
          } //else if

          if (errorMessage != null) {
            // The error form returns to lastScreen, which rebuilds the login form.
            showErrorMessage(errorMessage, lastScreen);
          } //if

          else {
            MauMau.instance.runState = 1;
            showMessage("Connecting...", 4);
            Thread netThread = new Thread(MauMau.instance);
            netThread.start();
          } //else

        } //if

        else if (command.equals(registerCommand) &&
                 (registerMode == 1)) {
          // Registration limits: the username must be 6 to 14 characters, the password 4 to 10 and
          // different from the username, and the phone must pass validateInput. For example, the
          // username "abc" fails with the length message before the password is checked.
          String username = MauMau.trimRtl(usernameField.
                                           getText());
          String password = MauMau.trimRtl(passwordField.
                                           getText());
          String errorMessage = null;
          if ((errorMessage = MauMau.validateInput(username, 1)) != null) {
            errorMessage = "Username: " + errorMessage;
          } //if

          else if ((username.length() < 6) ||
                   (username.length() > 14)) {
            errorMessage = "Username has to be between 6 and 14 characters.";
          } //else if

          else if ((errorMessage = MauMau.validateInput(password, 1)) != null) {
            errorMessage = "Password: " + errorMessage;
          } //else if

          else if ((password.length() < 4) ||
                   (password.length() > 10) ||
                   password.equals(username)) {
            errorMessage = "Password has to be between 4 and 10 characters and be different " +
                "of the username.";
          } //else if

          else if ((errorMessage = MauMau.validateInput(
              MauMau.trimRtl(phoneField.getText()), 1)) != null) {
            errorMessage = "Phone number: " + errorMessage;
          } //else if

          if (errorMessage != null) {
            // Return to screen 3 rebuilds the register form, which clears the phone field but
            // keeps the username and password text.
            showErrorMessage(errorMessage, (byte) 3);
          } //if

          else {
            // runState 0 makes the network thread register instead of log in.
            MauMau.instance.runState = 0;
            showMessage("Connecting...", 4);
            Thread netThread = new Thread(MauMau.instance);
            netThread.start();
          } //else

        } //else if

      } //else if

    } //else if

  } //commandAction(Command, Displayable)

  /**
   * Creates the shared commands and widgets. Login, register and My Account all reuse the same
   * input fields, so text typed on one form is still there on the next.
   */
  private void initComponents() {
    backCommand = new Command("Back", Command.BACK, 1);
    loginCommand = new Command("Login", Command.SCREEN, 1);
    registerCommand = new Command("Register", Command.SCREEN, 1);
    // Cancel has type BACK, so it is not caught by the SCREEN-type branch of commandAction.
    cancelCommand = new Command("Cancel", Command.BACK, 3);
    saveCommand = new Command("Save", Command.SCREEN, 1);

    usernameField = new InputField(
        "Username:", "", 30, TextField.ANY, FormStyles.formItemStyle);

    passwordField = new InputField(
        "Password:", "", 30, TextField.ANY, FormStyles.formItemStyle);

    phoneField = new InputField(
        "Phone number:", "", 30, TextField.ANY, FormStyles.formItemStyle);

    rememberMeBox = new ChoiceGroup(
        null, 2, FormStyles.choiceGroupStyle);

    rememberMeBox.append("Remember me", null,
                         FormStyles.formItemStyle);

    waitForm = new Form("Please Wait...",
                        FormStyles.formWithTitleStyle);

    // This gauge is the only item on the wait form. Every showMessage call changes only its label
    // and value.
    progressGauge = new ProgressGauge("Please Wait...", false, 10, 5);
    currentForm = new Form("Login");
    currentForm.setCommandListener(this);
  } //initComponents()

  /**
   * Requires hallOfFameTop and hallOfFameExtra to be non-null, and each must hold entries in
   * groups of three. requestScores nulls both before a new request.
   */
  public void showHallOfFame() {
    Form output = new Form("Hall of Fame",
                           FormStyles.formWithoutHeaderStyle);
    output.setCommandListener(this);
    output.addCommand(new Command("Next", Command.SCREEN, 1));
    output.addCommand(backCommand);
    // Only the third rules index shows the trophy banner. An image failure is ignored, so the
    // scores still appear.
    if (rulesIndex == 2) {
      try {
        output.addImage(createTrophyImage(), FormStyles.choiceGroupStyle);
      } //try

      catch (Exception ignore) {
      } //catch Exception ignore

    } //if

    String currentRules = null;
    if (rulesIndex == 0) {
      currentRules = "Rules: German";
    } //if

    else if (rulesIndex == 1) {
      currentRules = "Rules: Brazilian";
    } //else if

    else {
      currentRules = "Tournament";
    } //else

    output.addText(currentRules, FormStyles.formItemHighlightStyle);
    // An empty top list shows a notice and skips the extra list. The extra list follows a "..."
    // line only when the top list is non-empty.
    if (hallOfFameTop.length == 0) {
      output.addText("No scores on this table!",
                     FormStyles.formItemStyle);
    } //if

    else {
      addScoreLines(output, hallOfFameTop);
      if (hallOfFameExtra.length > 0) {
        output.addText("...", FormStyles.formItemStyle);
        addScoreLines(output, hallOfFameExtra);
      } //if

    } //else

    // State 17 routes Next to the rules cycle and Back to the arena in commandAction.
    screenState = 17;
    switchTo(output);
  } //showHallOfFame()

  /**
   * Reads entries three at a time into one line each. For example, {"1", "x", "500"} gives "1 - x
   * 500". A length that is not a multiple of 3 reads past the end of the array.
   */
  private void addScoreLines(Form formSlot,
                             String[] entries) {
    for (int elem = 0; elem < entries.length; elem += 3) {
      formSlot.addText(entries[elem] + " - " + entries[elem + 1] + " " +
                       entries[elem + 2], FormStyles.formItemStyle);

    } //for

  } //addScoreLines(Form, String[])

  /**
   * A non-null text is shown alone with Back. Null shows the update notice and adds an Update
   * command. Its commands reach handleUpdateCommand through the updateForm identity check.
   */
  public void showUpdateScreen(String localized) {
    updateForm = new Form("");
    updateForm.setCommandListener(this);
    updateForm.addCommand(backCommand);
    if (localized != null) {
      updateForm.addText(localized);
    } //if

    else {
      updateForm.addText("You have to update the game in order to play online.");
      updateForm.addCommand(new Command("Update", Command.ITEM, 1));
    } //else

    switchTo(updateForm);
  } //showUpdateScreen(String)

  /**
   * Update hands UpdateChecker.updateUrl to platformRequest and exits. If the request throws, the
   * main menu is shown instead.
   */
  private void handleUpdateCommand(Command command) {
    if (command == backCommand) {
      getMainMenu(true);
    } //if

    else {
      showMessage("Connecting...", 4);
      try {
        MauMau.instance.platformRequest(UpdateChecker.updateUrl);
        ScreenNavigator.exitApp();
      } //try

      catch (Exception exc) {
        getMainMenu(true);
      } //catch Exception exc

    } //else

  } //handleUpdateCommand(Command)

  /**
   * Records parentScreen so that Back on this form, handled under state 12, rebuilds that screen.
   * A parentScreen of -1 returns to the arena.
   */
  public void showErrorMessage(String text, byte parentScreen) {
    Form errorForm = new Form("");
    errorForm.setCommandListener(this);
    errorForm.addCommand(backCommand);
    errorForm.addText(text, FormStyles.formItemStyle);
    returnState = parentScreen;
    screenState = 12;
    switchTo(errorForm);
  } //showErrorMessage(String, byte)

  /**
   * Makes a banner at least as wide as the trophy image, using the screen width minus 56 when that
   * is wider. For example, a screen width of 176 gives 120, but a trophy 150 pixels wide raises it
   * to 150. The trophy is drawn top-centred over a filled background.
   */
  private Image createTrophyImage() throws IOException {
    Image trophy = MauMau.loadImage("/trophy.png");
    int imageWidth = MauMau.screenWidth - 56;
    if (imageWidth < trophy.getWidth()) {
      imageWidth = trophy.getWidth();
    } //if

    Image image = Image.createImage(imageWidth, trophy.getHeight());
    Graphics drawLayer = image.getGraphics();
    drawLayer.setColor(0x14044E);
    drawLayer.fillRect(0, 0, image.getWidth(), image.getHeight());
    drawLayer.drawImage(trophy, image.getWidth() / 2, 0,
                        Graphics.TOP | Graphics.HCENTER);
    return image;
  } //createTrophyImage()

  /**
   * If the image fails, only the stack trace is printed, and the text is still shown. Any command
   * on this form clears trophyForm and continues to login.
   */
  public void showTrophyMessage(String trophy) {
    trophyForm = new Form("");
    trophyForm.setCommandListener(this);
    trophyForm.addCommand(backCommand);
    try {
      trophyForm.addImage(createTrophyImage(), FormStyles.choiceGroupStyle);
    } //try

    catch (Exception exc) {
      exc.printStackTrace();
    } //catch Exception exc

    trophyForm.addText(trophy);
    switchTo(trophyForm);
  } //showTrophyMessage(String)

  public void showInvitation(String tableId, String inviterName) {
    invitingTableId = tableId;
    Form invitationForm = new Form("Invitation for game",
                                   FormStyles.formWithTitleStyle);

    invitationForm.setCommandListener(this);
    invitationForm.addCommand(new Command("Accept", Command.ITEM, 1));
    invitationForm.addCommand(new Command("Decline", Command.BACK, 1));
    invitationForm.addText(inviterName +
                           " has invited you to play MauMau. Will you accept?",
                           FormStyles.formItemStyle);

    // The loop blocks the calling thread, checking every 20 ms, so the invitation is not covered
    // by the wait form and the screen saved below is the one behind it.
    Displayable currentDisplayable = null;
    // wait until the "Please Wait..." screen is no longer shown
    for (currentDisplayable = ScreenNavigator.getCurrent(Display.
        getDisplay(MauMau.instance));

         currentDisplayable == waitForm;
         currentDisplayable = ScreenNavigator.getCurrent(Display.getDisplay(MauMau.instance))) {

      try {
        Thread.sleep(20);
      } //try

      catch (Exception exc) {
      } //catch Exception exc

    } //for

    // Saved so that Decline in commandAction can restore both the dispatch state and the exact
    // screen that was showing.
    returnState = screenState;
    returnScreen = currentDisplayable;
    screenState = 16;
    switchTo(invitationForm);
  } //showInvitation(String, String)

  /**
   * Builds and shows the screen for the given number and sets screenState to match, except that 2
   * and 3 share state 2. Numbers with no case are ignored.
   */
  public void showScreen(byte screen) {
    switch (screen) {
      case 2:
      case 3:
        if (screen == 3) {
          // Both the login and register forms set lastScreen to 2, so a login validation error
          // always rebuilds the login form.
          lastScreen = 2;
        } //if

        else {
          lastScreen = screen;
        } //else

        screenState = 2;
        String labelValue = "Login";
        if (screen == 3) {
          labelValue = "Register User";
        } //if

        currentForm = new Form(labelValue, FormStyles.formWithTitleStyle);
        currentForm.setCommandListener(this);
        currentForm.addItem(usernameField, FormStyles.formItemStyle);
        currentForm.addItem(passwordField, FormStyles.formItemStyle);
        rememberMeBox.setItem(0, "Remember me", null);
        // Remember me starts ticked whenever any account type is saved, that is, not -1.
        rememberMeBox.setSelectedIndex(0,
                                       MauMau.instance.accountType != -1);

        currentForm.addItem(rememberMeBox);
        if (screen == 3) {
          phoneField.setText("");
          currentForm.addItem(phoneField, FormStyles.formItemStyle);
          currentForm.addText("Your phone will not be visible to other users.", FormStyles.formItemSmallStyle);
        } //if

        if (screen != 3) {
          // Only the login form is prefilled. It passes 2 as the account type, so saved
          // credentials appear only when accountType is 2.
          checkCredentials(screen);
        } //if

        currentForm.addCommand(backCommand);
        if (screen == 3) {
          currentForm.addCommand(registerCommand);
          registerMode = 1;
        } //if

        else {
          currentForm.addCommand(loginCommand);
          registerMode = 0;
        } //else

        switchTo(currentForm);
        break;
      case 4:
        currentForm = new Form("About",
                               FormStyles.formWithTitleStyle);

        currentForm.setCommandListener(this);
        currentForm.addText("Developed by");
        currentForm.addText("Example Studio");
        currentForm.addText("");
        currentForm.addText("2007");
        // The version text comes from the MIDlet-Version application property.
        currentForm.addText("V. " +
                            MauMau.instance.getAppProperty("MIDlet-Version"));
        currentForm.addCommand(backCommand);
        screenState = screen;
        switchTo(currentForm);
        break;
      case 6:
        currentForm = new Form("Options", FormStyles.formWithTitleStyle);
        currentForm.setCommandListener(this);
        String[] soundLevels = {"Off", "Low", "Medium", "High"};
        ChoiceItem soundSelector = new ChoiceItem("Sound:", soundLevels,
            16777215, 65280);
        // volume indexes the four sound labels 0 to 3, and region indexes the two rules names.
        // Back on this form writes the chosen indices back.
        soundSelector.selectedIndex = MauMau.instance.volume;
        currentForm.addItem(soundSelector);
        String[] rulesNames = {"German", "Brazilian"};
        ChoiceItem rulesSelector = new ChoiceItem("Rules:", rulesNames,
            16777215, 65280);
        rulesSelector.selectedIndex = MauMau.instance.region;
        currentForm.addItem(rulesSelector);
        currentForm.addCommand(backCommand);
        screenState = 6;
        switchTo(currentForm);
        break;
      case 7:
        // A new menu is built on each visit. Its row order must match the mapping under
        // screenState 7 in commandAction.
        MenuList2 menu = new MenuList2("", 3);
        menu.setCommandListener(this);
        menu.append("German Rules", null);
        menu.append("Brazilian Rules", null);
        menu.append("Playing Online", null);
        menu.append("Scores", null);
        menu.addCommand(backCommand);
        screenState = screen;
        switchTo(menu);
        break;
      case 8:
        currentForm = new Form(
            "Scores", FormStyles.formWithoutHeaderStyle);

        currentForm.setCommandListener(this);
        currentForm.addText("When the game ends, points are given to the winner according to the cards left on the loser players' hands, as follows:",
                            FormStyles.formItemStyle);

        currentForm.addText("J, Q and K - 20 points", FormStyles.formItemStyle);
        currentForm.addText("A - 11 points", FormStyles.formItemStyle);
        currentForm.addText("Numeric cards - card's value", FormStyles.formItemStyle);
        currentForm.addText("Joker (Brazilian) - 50 points", FormStyles.formItemStyle);
        currentForm.addText("If the last card played was a J, the score is multiplied by 2.",
                            FormStyles.formItemStyle);

        currentForm.addCommand(backCommand);
        screenState = screen;
        switchTo(currentForm);
        break;
      case 9:
        currentForm = new Form(
            "German Rules", FormStyles.formWithoutHeaderStyle);

        currentForm.setCommandListener(this);
        currentForm.addText("The first player who gets rid of all cards wins.",
                            FormStyles.formItemStyle);

        currentForm.addText("The special cards are:", FormStyles.formItemStyle);
        currentForm.addText("J - changes color", FormStyles.formItemStyle);
        currentForm.addText("8 - skips next player", FormStyles.formItemStyle);
        currentForm.addText("7 - next player draws 2. The penalized player can play another 7 and the next player will have to draw 4, and so on (even if it was the last card).",
                            FormStyles.formItemStyle);

        currentForm.addText("J can be played in any situation", FormStyles.formItemStyle);
        currentForm.addCommand(backCommand);
        screenState = screen;
        switchTo(currentForm);
        break;
      case 10:
        currentForm = new Form(
            "Brazilian Rules", FormStyles.formWithoutHeaderStyle);

        currentForm.setCommandListener(this);
        currentForm.addText("The first player who gets rid of all cards wins.",
                            FormStyles.formItemStyle);

        currentForm.addText("The special cards are:", FormStyles.formItemStyle);
        currentForm.addText("Joker - next player draws 5", FormStyles.formItemStyle);
        currentForm.addText("J - changes color", FormStyles.formItemStyle);
        currentForm.addText("A - skips next player", FormStyles.formItemStyle);
        currentForm.addText("Q - flip direction", FormStyles.formItemStyle);
        currentForm.addText("9 - previous player draws 1 card", FormStyles.formItemStyle);
        currentForm.addText("7 - next player draws 2. The penalized player can play another 7 and the next player will have to draw 4, and so on (even if it was the last card).",
                            FormStyles.formItemStyle);

        currentForm.addText("J can be played in any situation", FormStyles.formItemStyle);
        currentForm.addCommand(backCommand);
        screenState = screen;
        switchTo(currentForm);
        break;
      case 11:
        currentForm = new Form(
            "Playing Online", FormStyles.formWithoutHeaderStyle);

        currentForm.setCommandListener(this);
        currentForm.addText("The Multiplayer option allows playing the game over the internet with other people.",
                            FormStyles.formItemStyle);

        String loginOnly = MauMau.instance.getAppProperty("wacko-loginonly");
        if (loginOnly.equals("off")) {
          currentForm.addText("You should create a new user or login with an existing one to be able to play.",
                              FormStyles.formItemStyle);

        } //if

        else {
          String text = "You should login with your existing % user name to be able to play.";

          // replace the '%' placeholder with the login-only property value
          int delimiterIndex = text.indexOf('%');
          // For example, a property value of X gives "You should login with your existing X user
          // name to be able to play."
          text = new StringBuffer().append(text.substring(0, delimiterIndex)).
              append(loginOnly).append(text.substring(delimiterIndex + 1, text.length())).
              toString();
          currentForm.addText(text, FormStyles.formItemStyle);
        } //else

        currentForm.addText("The Auto Match option will allow an automatic match according to the rules selected on Options.",
                            FormStyles.formItemStyle);

        currentForm.addText("On the Buddy List you can add your friends and invite them to games.",
                            FormStyles.formItemStyle);

        currentForm.addCommand(backCommand);
        screenState = screen;
        switchTo(currentForm);
        break;
      case 14:
        // A cached list is shown directly. Null, as set by the arena, asks the server instead and
        // shows the wait form.
        if (buddyNames != null) {
          Form buddyForm = new Form(
              "Buddy List", FormStyles.formWithTitleStyle);

          Vector items = new Vector();
          for (int elem = 0; elem < buddyNames.length; ++elem) {
            Image imageIcon = null;
            // Icon choice: no flag 16 uses icon 2, flag 16 with flag 2 uses icon 0, and flag 16
            // alone uses icon 1.
            if ((buddyFlags[elem] & 16) != 16) {
              imageIcon = rankIcons[2];
            } //if

            else if ((buddyFlags[elem] & 2) == 2) {
              imageIcon = rankIcons[0];
            } //else if

            else {
              imageIcon = rankIcons[1];
            } //else

            items.addElement(new MenuItem( -1,
                buddyNames[elem], imageIcon));
          } //for

          MenuItem[] buddiesArray = new MenuItem[buddyNames.length];
          items.copyInto(buddiesArray);
          // The list item gets its own Invite command. The form-level Invite and Remove commands
          // are added only when there is at least one buddy.
          buddyForm.addItem(new MenuList(
              "", buddiesArray, this, -1, -1,
              new Command("Invite to game", Command.ITEM, 1),
              FormStyles.formItemStyle));

          buddyForm.setCommandListener(this);
          if (buddiesArray.length > 0) {
            buddyForm.addCommand(new Command("Invite to game",
                                             Command.ITEM, 1));
          } //if

          buddyForm.addCommand(new Command("Add", Command.ITEM, 2));
          if (buddiesArray.length > 0) {
            buddyForm.addCommand(new Command("Remove",
                                             Command.ITEM, 3));

          } //if

          buddyForm.addCommand(backCommand);
          screenState = screen;
          switchTo(buddyForm);
        } //if

        else {
          showMessage("Finding server...", 6);
          MauMau.instance.networkClient.requestBuddyList();
        } //else

        break;
      case 15:
        // The entered text is read back from this TextBox under screenState 15 in commandAction.
        TextBox addBuddy = new TextBox("Add", "", 30, TextField.ANY);
        addBuddy.addCommand(new Command("Add", Command.ITEM, 1));
        addBuddy.addCommand(cancelCommand);
        addBuddy.setCommandListener(this);
        screenState = screen;
        switchTo(addBuddy);
        break;
      case 18:
        currentForm = new Form("My Account", FormStyles.formWithTitleStyle);
        currentForm.setCommandListener(this);
        // Prefilled from serverArgs[1], so serverArgs must be set before this screen opens.
        phoneField.setText(serverArgs[1]);
        currentForm.addItem(phoneField, FormStyles.formItemStyle);
        currentForm.addText("Your phone will not be visible to other users.", FormStyles.formItemSmallStyle);
        currentForm.addCommand(saveCommand);
        currentForm.addCommand(cancelCommand);
        screenState = screen;
        switchTo(currentForm);
        break;
      case 19:
        currentForm = new Form("Add Players", FormStyles.formWithTitleStyle);
        currentForm.setCommandListener(this);
        currentForm.addText("Do you want to add these players to your buddy list?");
        for (int elem = 0; elem < pendingBuddies.length; ++elem) {
          currentForm.addText(pendingBuddies[elem]);
        } //for

        currentForm.addCommand(yesCommand);
        currentForm.addCommand(noCommand);
        screenState = screen;
        switchTo(currentForm);
        break;
      case 20:
        // With four or fewer entries there is no offer to show, so login continues.
        if (subscriptionInfo.length <= 4) {
          startOnlineLogin();
        } //if

        else {
          currentForm = new Form("Subscription", FormStyles.formWithTitleStyle);
          currentForm.setCommandListener(this);
          currentForm.addText("Your subscription has expired! Would you like to subscribe to the following?");
          String[] parameters = new String[2];
          // For example, an entry 4 of "A" and an entry 3 of "30" produce "A for 30 days".
          parameters[0] = subscriptionInfo[4];
          parameters[1] = subscriptionInfo[3];
          // The prepared parameters fill the "{0} for {1} days" template.
          String message = parameters[0] + " for " + parameters[1] + " days";
          currentForm.addText(message);
          currentForm.addCommand(yesCommand);
          currentForm.addCommand(noCommand);
          screenState = screen;
          switchTo(currentForm);
        } //else

        break;
      case 21:
        currentForm = new Form("Subscription", FormStyles.formWithTitleStyle);
        currentForm.setCommandListener(this);
        // With the current getSubscriptionDays this reads "3 days". A value of 1 would switch to
        // the singular "day".
        byte days = getSubscriptionDays();
        currentForm.addText("You have a free subscription to play online! It will expire in " + days + (days == 1 ? " day" : " days"));
        currentForm.addCommand(new Command("Next", Command.SCREEN, 1));
        screenState = screen;
        switchTo(currentForm);
        break;
      case 22:
        currentForm = new Form("", FormStyles.formWithTitleStyle);
        currentForm.setCommandListener(this);
        currentForm.addText("Enable sound?");
        currentForm.addCommand(yesCommand);
        currentForm.addCommand(noCommand);
        screenState = screen;
        switchTo(currentForm);
        break;
      default:
        break;
    } //switch

  } //showScreen(byte)

  /**
   * Drops the old results, selects the table by its rules code, then requests the top 5 entries
   * from position 0 with a field template. showHallOfFame later reads the two arrays.
   */
  public void requestScores(byte choice) {
    hallOfFameTop = null;
    hallOfFameExtra = null;
    rulesIndex = choice;
    MauMau.instance.networkClient.setScoreTable(
        rulesCodes[rulesIndex]);

    MauMau.instance.networkClient.requestTopScores(0, 5,
        "{p}$${un}$${s}", "o", "");

    showMessage("Loading score...", 9);
  } //requestScores(byte)

  public void prepareGame() {
    if (currentGame != null) {
      // An earlier game first moves the game canvas to state 6 and drops the engine reference.
      // Then a new, not yet running engine is created and the canvas is shown in state 4.
      MauMau.instance.gameState.setState((byte) 6);
      CardGameEngine.instance = null;
    } //if

    currentGame = new CardGameEngine();
    currentGame.running = false;
    MauMau.instance.gameState.setState((byte) 4);
    instance.switchTo(MauMau.instance.gameState);
  } //prepareGame()

  public void playRound(int gameCode) {
    // A new game id is drawn for every round. Code 98 plays 2 seats, code 99 plays 4, and any
    // other code is an online round.
    gameId = MauMau.randomInt(1, 9999999);
    switch (gameCode) {
      case 98:
        playerCount = 2;
        try {
          // The starting player is a random seat in the range 0..playerCount-1. For example, code
          // 98 gives 2 seats, so the result is 0 or 1. A negative nextRandom would make this
          // result negative.
          playerIndex = CardDeck.nextRandom() % playerCount;
          // prepareGame runs here again after tryStartGame's own call, replacing the engine before
          // launchGame starts it.
          prepareGame();
          launchGame();
        }
        catch (Exception exc) {
        }
        break;
      case 99:
        playerCount = 4;
        try {
          playerIndex = CardDeck.nextRandom() % playerCount;
          prepareGame();
          launchGame();
        }
        catch (Exception exc) {
        }
        break;
      default:
        try {
          // Online rounds set no seat count here. Only the session host runs the pregame setup;
          // other clients do nothing in this method.
          playerCount = 0;
          if (ChatCanvas.isSessionHost(MauMau.instance.networkClient)) {
            startPregame();
          }
        }
        catch (Exception exc) {
        }
    } //switch
  } //playRound(int)

  /**
   * Needs networkClient.playerTable to be non-null, because the message goes to the current table.
   */
  public void sendMessage(String outgoingMessage) {
    MauMau.instance.networkClient.playerTable.sendAction(outgoingMessage);
  } //sendMessage(String)

  /**
   * Builds one comma-separated message. Even positions are sent as decimal numbers and odd
   * positions as a single character of value plus '0'. For example, count 2 with {12, 3, 5, 1}
   * gives "1TURNMOVES,2,12,3,5,1".
   */
  public void sendTurnMoves(int moveCount, int[] movesList) {
    String message = "1TURNMOVES," + moveCount;
    for (int elem = 0; elem < movesList.length; ++elem) {
      if (elem % 2 == 0) {
        message += "," + Integer.toString(movesList[elem]);
      } //if

      else {
        message += "," + (new Character((char)(movesList[elem] + '0')).
                          toString());
      } //else

    } //for

    sendMessage(message);
  } //sendTurnMoves(int, int[])

  /**
   * Host-side setup. It builds the engine, takes the session's player names, draws the starting
   * seat and announces it together with the game id before the avatar array is sized.
   */
  private void startPregame() {
    prepareGame();
    currentGame.playerNames = ServerEventHandler.getPlayerNames();
    // For example, three players and a nextRandom of 7 give seat 1. A negative nextRandom would
    // give a negative seat.
    playerIndex = CardDeck.nextRandom() % currentGame.
                                          playerNames.length;

    sendMessage("1PREGAME," + gameId + "," + playerIndex);
    currentGame.playerAvatars = new byte[currentGame.playerNames.
        length];

    // Player selection starts from index 0 after the PREGAME message is sent.
    ServerEventHandler.instance.selectPlayer(0);
  } //startPregame()

  /**
   * Requires currentGame to exist with playerNames set. The local seat falls back to 0 when the
   * player is not found among the names.
   */
  public void launchGame() {
    int localIndex = ServerEventHandler.findCurrentPlayerIndex(
        currentGame.playerNames);

    if (localIndex == -1) {
      localIndex = 0;
    } //if

    // The engine receives the game id, starting seat, seat count and local seat before its thread
    // starts, because it reads them when it runs.
    currentGame.startTimeMillis = gameId;
    currentGame.startPlayer = playerIndex;
    currentGame.playerTotal = playerCount;
    currentGame.localIndex = localIndex;
    Thread playThread = new Thread(currentGame);
    playThread.start();
  } //launchGame()

  /**
   * Returns the fixed value 3, which the free-subscription screen (21) shows as the days left.
   */
  public byte getSubscriptionDays() {
    return 3;
  } //getSubscriptionDays()

} //MenuController
