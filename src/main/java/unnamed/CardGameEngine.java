/*
 * Runs one card game, from dealing to the result screen, for a single player against computer
 * seats or for an online table. startGame builds the seats and shuffles, and then switches to
 * phase 4. In that phase paintPhase deals one card per paint and turns up the first card. tickGame
 * then drives pollTurn and runTurnStateMachine: each turn waits, takes its move from keys, from
 * the AI plan or from received playback data, and then resolves. Every play, suit choice, draw and
 * pass goes through applyMove, which pushes to moveHistory so that undoMove can take dry runs
 * back. Local online moves are recorded into the static op buffers and sent when the turn ends;
 * showGameOver scores the round for phase 3.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Listens to the yes/no dialog through commandAction, and implements Runnable so that run can
 * start a game from the fields stored beforehand.
 */
public class CardGameEngine implements CommandListener, Runnable
{
  /**
   * Counts ticks in turn step 6. From 0 it is raised on eight calls, and the ninth call resets it
   * and builds the AI plan, so the computer waits nine ticks before it moves.
   */
  private byte tickCounter;
  /**
   * Set at the end of the constructor; resetReplayState and switchBackground reach the running
   * game through it.
   */
  public static CardGameEngine instance;
  public static Image leftArrowImage;
  public static Image rightArrowImage;
  public static Image blankCardImage;
  public static Image stifaImage;
  public static Image backgroundImage;
  public static Image directionImage;
  public static Image suitsImage;
  public static Image arrowImage;
  public static Image cardCursorImage;
  /**
   * Tells commandAction what a yes answer means: 0 leaves the game, 1 restarts a single-player
   * game.
   */
  public byte commandMode;

  // Replay buffer state
  private static int pendingSteps;
  /**
   * Each move takes two ints, type then argument, so both cursors advance by two per move, and a
   * 64-int buffer holds 32 moves.
   */
  private static int playbackPos;
  private static int recordPos;
  private static int[] playbackOps = new int[64];
  private static int[] recordedOps = new int[64];


  /**
   * 1 draws the loading screen, 2 is play, 3 is the game-over screen and 4 is dealing, as
   * paintPhase switches on it.
   */
  public byte phase;
  /**
   * handleKey acts only while this is false, and tickGame polls when it is false or the game is
   * online. The quit dialog sets it to true, and commandAction sets it back to false on return to
   * the game.
   */
  public volatile boolean running;
  public int currentPlayer;
  private byte menuSelection;
  /**
   * Direction of play. advanceTurn moves to the next higher seat when this is true and to the next
   * lower seat when it is false; dealing sets it to true and each reverse card flips it.
   */
  private boolean reversed;
  /**
   * Pending rule state: 0 is free play; 1 follows a wild and waits for chooseSuit; 2 follows a
   * suit choice made outside state 1; 4 and 7 mean cards are owed in pendingDraws; 6 makes the
   * next turn a forced pass.
   */
  public int pendingAction;
  /**
   * Cards the current player still owes. A draw two adds 2, rank 13 sets 5 and a draw-one card
   * sets 1; each draw in applyMove takes one off.
   */
  public int pendingDraws;
  /**
   * Set by dealing and by startNextTurn; pollTurn runs handleTurnStart once for it and then clears
   * it.
   */
  private boolean turnPending;
  /**
   * Row 0 carries turn prompts and row 1 sits beside the chat icon; drawBoard renders each row
   * into an image.
   */
  public String[] statusMessages;
  /**
   * Text last rendered per row, so drawBoard builds a new row image only when the string changes.
   */
  private String[] renderedMessages;
  private Image[] messageImages;
  public CardDeck table;
  public Player2[] players;
  /**
   * Step of runTurnStateMachine: 0 short wait, 1 wait for a move, 2 pause after a move, 3 resolve,
   * 5 wait for playback data, 6 build the AI plan, 7 forced pass.
   */
  private int turnStep;
  /**
   * stepStartTime times the short pauses of steps 0 and 2, and turnStartTime times the 30-second
   * turn limit online.
   */
  private long stepStartTime;
  private long turnStartTime;
  public boolean multiplayer;
  public int secondsLeft;
  /**
   * Seat index of this device's player; it is 0 in single-player games.
   */
  public int localPlayer;
  /**
   * Number of human seats: the names received online, or 1 for the single local player.
   */
  public int remotePlayerCount;
  /**
   * Seat count the game was started with (2 or 4); the draw and play animations use it to find a
   * seat's screen slot.
   */
  public int playerCount;
  /**
   * Stack of HistoryEntry objects for moves that returned 2 or 3. undoMove pops them to restore
   * state, and rewindHistory drains the stack into the send buffer.
   */
  public Stack moveHistory;
  /**
   * Counts moves applied in the current turn. undoMove lowers it, advanceTurn resets it to 0, and
   * canDraw and noNestedMoves test it for zero.
   */
  public int moveDepth;
  /**
   * True with more than two seats. A skip card then makes the next seat pass; with two seats the
   * skipping player simply moves again.
   */
  public boolean manyPlayers;
  /**
   * Raised once per turn change in advanceTurn. A seat whose lastTurn equals it is getting its
   * turn handed straight back.
   */
  private int turnCounter;
  /**
   * While pendingAction is 2, UP sets it and DOWN clears it; when it is set, FIRE passes instead
   * of playing the selected card.
   */
  public boolean playPending;
  public AiPlayer ai;
  /**
   * Type and argument of the move last read by readAiMove or readPlaybackMove; playMove applies
   * them.
   */
  public int moveType;
  public int moveArg;
  /**
   * Set by requestReplay when a remote turn's data arrives; turn step 5 waits for it.
   */
  public boolean replaying;
  public boolean paused;
  /**
   * playbackIndex is the next index into the AI plan and aiLimit is the plan's length; turn step 3
   * ends an AI turn when they are equal.
   */
  public int playbackIndex;
  public int aiLimit;
  /**
   * Marks a player who emptied the hand while a draw two was pending with 2 owed. skippedPlayers
   * keeps up to four such seats, and startNextTurn decides the winner from them.
   */
  public boolean skipNext;
  public int skippedCount;
  public int[] skippedPlayers;
  /**
   * Winning seat; it is -1 until a game ends and is used to pick the winner image and the score.
   */
  public int finishedPlayer;
  /**
   * Result of the last move: 0 rejected, 2 applied and the turn goes on, 3 applied and the turn is
   * over. It is -1 from the start of each turn.
   */
  public int lastResult;
  /**
   * Set once a player starts drawing owed cards, so a draw two can no longer be added to the stack
   * mid-draw.
   */
  public boolean drawStacked;
  public byte lastSuit;
  /**
   * Suit named after a wild card. It is set to 4 when a suit choice is undone, and drawBoard
   * passes it to the deck painter.
   */
  public byte chosenSuit;
  /**
   * True while the local seat plays a plan from runAiTurn after the timer ran out; endCurrentTurn
   * clears it.
   */
  public boolean autoPlaying;
  public boolean inputEnabled;
  /**
   * Seat whose suit choice started pendingAction 2. When play comes round to it again,
   * startNextTurn clears both values.
   */
  public int pendingPlayer;
  /**
   * True at the start of each turn. It is cleared after a draw that leaves a playable card, which
   * lets canPass and canDraw tell a turn before its draw from one after it.
   */
  public boolean mayDraw;
  /**
   * Rounds dealt so far; dealing stops after 5 rounds, one card per seat per round.
   */
  private int dealCount;
  /**
   * These six values are copied into startGame by run.
   */
  public long startTimeMillis;
  public int startPlayer;
  public int playerTotal;
  public int localIndex;
  public String[] playerNames;
  public byte[] playerAvatars;
  /**
   * Animation frame 0 to 4 of the suit arrow; frames 3 and 4 show the second half of the arrow
   * image.
   */
  private byte arrowFrame;
  private Image winnerImage;
  private Image resultImage;
  /**
   * Y position of the sliding winner image, raised each paint until it reaches the screen centre.
   */
  private int resultY;
  private boolean sfxPlayed;

  /**
   * The dialog's yes and no answers arrive in commandAction, whose meaning depends on commandMode.
   */
  public Form createQuitDialog() {
    Form form = new Form("");
    form.addText("This will terminate the current game. Are you sure?");
    form.addCommand(MenuController.instance.yesCommand);
    form.addCommand(MenuController.instance.noCommand);
    form.setCommandListener(this);
    return form;
  }

  /**
   * Clears both op buffers, the playback cursors and the move history. It reaches the history
   * through instance, so it needs a constructed engine.
   */
  public static void resetReplayState() {
    pendingSteps = 0;
    playbackPos = 0;
    recordPos = 0;
    playbackOps = new int[64];
    recordedOps = new int[64];
    instance.moveHistory.removeAllElements();
  }

  /**
   * Images are loaded before instance is set, and phase 1 makes paintPhase show the loading screen
   * until startGame runs.
   */
  public CardGameEngine() {
    this.tickCounter = 0;
    this.commandMode = 0;
    this.replaying = false;
    this.paused = false;
    this.manyPlayers = true;
    this.skipNext = false;
    this.skippedCount = 0;
    this.skippedPlayers = new int[4];
    this.autoPlaying = false;
    this.inputEnabled = true;
    this.pendingPlayer = -1;
    this.mayDraw = false;
    this.arrowFrame = 0;
    this.moveType = -1;
    this.moveArg = -1;
    this.renderedMessages = new String[2];
    this.messageImages = new Image[2];
    this.lastResult = -1;
    this.moveHistory = new Stack();
    this.moveDepth = 0;
    loadImages();
    this.running = true;
    this.phase = 1;
    instance = this;
  }

  /**
   * The null test on directionImage lets the loads run once per process. Any exception is
   * swallowed, so images after a failing load stay null.
   */
  public static void loadImages() {
    try {
      if (directionImage == null) {
        arrowImage = MauMau.loadImage("/arrow.png");
        suitsImage = MauMau.loadImage("/suits.png");
        Card.stackImage = MauMau.loadImage("/suitsbig.png");
        directionImage = MauMau.loadImage("/direction.png");
        leftArrowImage = MauMau.loadImage("/left_arrow.png");
        rightArrowImage = MauMau.loadImage("/right_arrow.png");
        Card.loadImages();
        Player2.diamondsHandImage = MauMau.loadImage("/hw.png");
        Player2.blackHandImage = MauMau.loadImage("/hb.png");
        Player2.midHandImage = MauMau.loadImage("/hm.png");
        Player2.handFrameHeight = Player2.diamondsHandImage.getHeight() / 4;
        cardCursorImage = MauMau.loadImage("/card_cursor.png");
        // A 7x10 image filled with near-white for use as a blank card.
        blankCardImage = Image.createImage(7, 10);
        Graphics graphics = blankCardImage.getGraphics();
        graphics.setColor(0xFEFEFE);
        graphics.fillRect(0, 0, blankCardImage.getWidth(), blankCardImage.getHeight());
        stifaImage = MauMau.loadImage("/stifa.png");
      }
    } catch (Exception ex) {}
  }

  public void requestReplay() {
    this.replaying = true;
  }

  /**
   * Turns elapsed time into seconds left on a 30-second clock. For example, 12,500 ms gives 12 and
   * then |30 - 12| = 18; 30,000 ms gives 0, and 35,000 ms gives 5 again because of the absolute
   * value.
   */
  public void updateTimer(long elapsedMillis) {
    this.secondsLeft = (int)(elapsedMillis / 1000L);
    this.secondsLeft = Math.abs(30 - this.secondsLeft);
  }

  /**
   * Appends the move type and then its color field to recordedOps and counts one step.
   */
  public void recordMove(GameMove move) {
    pendingSteps++;
    recordedOps[recordPos] = move.type;
    recordPos++;
    recordedOps[recordPos] = move.color;
    recordPos++;
  }

  /**
   * Switches the playback buffer to the turn data MenuController received. Clearing replaying
   * first keeps turn step 5 from starting this again.
   */
  public void beginReplay() {
    this.replaying = false;
    pendingSteps = MenuController.instance.turnMoveCount;
    playbackOps = MenuController.instance.turnData;
    playbackPos = 0;
  }

  /**
   * Reads the next type and argument pair. A play (type 0) selects the card index it names, and a
   * draw (type 2) clears the selection, so the seat's drawing matches the move.
   */
  public void readPlaybackMove() {
    pendingSteps--;
    moveType = playbackOps[playbackPos];
    playbackPos++;
    moveArg = playbackOps[playbackPos];
    playbackPos++;
    if (moveType == 0) {
      players[currentPlayer].selectedCard = moveArg;
    } else if (moveType == 2) {
      players[currentPlayer].selectedCard = -1;
    }
  }

  /**
   * Takes the next move of the current AI plan and advances playbackIndex.
   */
  public void readAiMove() {
    GameMove move = ai.moveAt(playbackIndex++);
    this.moveType = move.type;
    this.moveArg = move.color;
  }

  /**
   * Copies only the used part of the buffer: for 3 moves that is the first 6 ints.
   */
  public void submitMoves(int count, int[] ops) {
    int[] moves = new int[count * 2];
    for (int idx = 0; idx < count * 2; idx++) {
      moves[idx] = ops[idx];
    }
    MenuController.instance.sendTurnMoves(count, moves);
  }

  /**
   * Starts a game from the stored fields; the online player table is passed only when the network
   * client has one.
   */
  public void run() {
    try {
      PlayerTable table = null;
      if (MauMau.instance.networkClient != null && MauMau.instance.networkClient.playerTable != null) {
        table = MauMau.instance.networkClient.playerTable;
      }
      startGame(this.startTimeMillis, this.startPlayer, this.playerTotal, this.localIndex, this.playerNames, this.playerAvatars, table);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Resets per-game state, builds or resets the seats and shuffles, then hands over to phase 4
   * dealing.
   */
  public void startGame(
    long startTime,
    int startIndex,
    int count,
    int localSeat,
    String[] names,
    byte[] avatars,
    PlayerTable table
  ) {
    this.turnPending = false;
    this.finishedPlayer = -1;
    this.phase = 1;
    this.mayDraw = true;
    System.out.println(
      new StringBuffer()
        .append("Game: void startGame(")
        .append(startTime)
        .append(",")
        .append(startIndex)
        .append(",")
        .append(count)
        .append(",")
        .append(localSeat)
        .append(",")
        .append(names)
        .append(",")
        .append(avatars)
        .append(")")
        .toString()
    );
    // An online table picks the theme from its lobby name (suffix "BR" gives 1); offline games use
    // the device region.
    byte regionCode;
    if (table != null) {
      if (table.lobbyName.endsWith("BR")) {
        regionCode = 1;
      } else {
        regionCode = 0;
      }
    } else {
      regionCode = MauMau.instance.region;
    }
    Card.setTheme(regionCode);
    this.table = new CardDeck();
    this.statusMessages = new String[2];
    // A count of 0 marks an online game: more than two names give a 4-seat table and otherwise a
    // 2-seat one, and every seat is a named human.
    if (count == 0) {
      if (names.length > 2) {
        this.playerCount = 4;
      } else {
        this.playerCount = 2;
      }
      this.localPlayer = localSeat;
      this.multiplayer = true;
      this.remotePlayerCount = names.length;
    } else {
      this.playerCount = count;
      this.localPlayer = 0;
      this.multiplayer = false;
      this.remotePlayerCount = 1;
    }

    // Seats are built on the first game only; a later game resets the same Player2 objects and
    // keeps the same seating.
    if (this.players == null) {
      int aiSlots = 0;
      if (!this.multiplayer) {
        aiSlots = this.playerCount - 1;
      }
      this.players = new Player2[this.remotePlayerCount + aiSlots];
      if (!this.multiplayer) {
        // The single-player local seat gets state 0 and id -1, and the others are filled with
        // computer seats below.
        this.players[0] = new Player2("Me", 0, -1);
        this.players[0].setPortrait(MenuController.instance.avatarIndex, (byte)2);
      } else {
        for (int idx = 0; idx < this.remotePlayerCount; idx++) {
          // Online seats get state 0 for the local name and 2 for the others, with the id the
          // table has for each name.
          this.players[idx] =
            new Player2(
              names[idx],
              this.localPlayer == idx ? 0 : 2,
              table.getIdByName(names[idx])
            );
          this.players[idx].setPortrait(
            this.localPlayer == idx ? MenuController.instance.avatarIndex : avatars[idx],
            (byte)2
          );
        }
      }
      // Each computer seat takes the lowest portrait number not yet used by any seat, and its name
      // follows from that number. The inner scan restarts after every match. For example, with
      // portraits 0 and 1 taken, nameIndex climbs 0 to 1 to 2, and the seat becomes "Bruce".
      for (int idx = 0; idx < aiSlots; idx++) {
        byte nameIndex = 0;
        for (int seat = 0; seat < this.players.length; seat++) {
          if (this.players[seat] != null && nameIndex == this.players[seat].portraitIndex) {
            nameIndex++;
            seat = -1;
          }
        }
        String aiName;
        switch (nameIndex) {
          case 0:
            aiName = "Peter";
            break;
          case 1:
            aiName = "Jenny";
            break;
          case 2:
            aiName = "Bruce";
            break;
          default:
            aiName = "Sarah";
        }
        this.players[this.remotePlayerCount + idx] = new Player2(aiName, 1, -1);
        this.players[this.remotePlayerCount + idx].setPortrait(nameIndex, (byte)2);
      }
    } else {
      for (int idx = 0; idx < this.players.length; idx++) {
        this.players[idx].reset();
      }
      this.turnStep = 0;
    }

    this.manyPlayers = this.players.length > 2;
    this.turnCounter = 0;
    this.startPlayer = startIndex;
    // The deck is shuffled from startTime.
    this.table.shuffleDeck(startTime);
    resetReplayState();
    // Dealing runs in phase 4 from paintPhase and starts at seat 0; startPlayer takes the first
    // turn once it is done.
    this.phase = 4;
    this.inputEnabled = false;
    this.statusMessages[0] = "Dealing cards...";
    this.dealCount = 0;
    this.currentPlayer = 0;
    this.pendingAction = 0;
    this.pendingDraws = 0;
    this.skippedCount = 0;
    this.skipNext = false;
  }

  /**
   * Called every tick in phases 2 and 4. A held card is animated first; while the local player has
   * drawn cards queued, each one starts from the hand position once the last has landed. Only with
   * nothing held does a pending turn start, or else the step machine runs.
   */
  private void pollTurn() {
    if (this.table.getHeldCard() != null) {
      try {
        this.table.updateDrag();
        if (this.table.getHeldCard() == null && this.players[this.localPlayer].pendingCards.size() > 0) {
          this.table.startDrag(0x25, 0xCA, 2);
          this.table.setHeldCard((Card)this.players[this.localPlayer].pendingCards.pop());
        }
      } catch (Exception ex) {
        // An animation failure only sets running; the tick goes on.
        this.running = true;
      }
    } else if (this.turnPending) {
      handleTurnStart(this.players[this.currentPlayer]);
      this.turnPending = false;
    } else {
      try {
        runTurnStateMachine();
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Called from pollTurn each tick while no card is animating; each case handles one turnStep and
   * names the next.
   */
  public void runTurnStateMachine() {
    switch (this.turnStep) {
      case 0:
        // Short pause before the turn accepts a move.
        if (System.currentTimeMillis() - this.stepStartTime > 200L) {
          this.turnStep = 1;
        }
        break;
      case 1:
        if (this.phase == 4) {
          this.statusMessages[0] = "Dealing cards...";
          break;
        } else if (this.players[this.currentPlayer].state == 1) {
          playMove();
          break;
        } else if (this.players[this.currentPlayer].state == 2) {
          playMove();
          break;
        } else if (this.players[this.currentPlayer].state == 0 && this.autoPlaying) {
          playMove();
          break;
        } else if (
          this.multiplayer &&
          System.currentTimeMillis() - this.turnStartTime > 20000L &&
          System.currentTimeMillis() - this.turnStartTime < 30000L
        ) {
          String hurry = new StringBuffer()
              .append(this.players[this.currentPlayer].name)
              .append(", hurry up! 10 secs to play!")
              .toString();
          if (!this.statusMessages[0].equals(hurry)) {
            MauMau.playSound((byte)9);
            this.statusMessages[0] = hurry;
          }
        } else if (
          this.multiplayer &&
          System.currentTimeMillis() - this.turnStartTime > 30000L &&
          this.lastResult != 3
        ) {
          this.statusMessages[0] = "Timer over!";
          try {
            runAiTurn();
          } catch (Exception ex) {
            System.out.println(
              new StringBuffer().append("dummie: ").append(ex).toString()
            );
          }
        }

        updateTimer(System.currentTimeMillis() - this.turnStartTime);
        break;
      case 2:
        // Pause after a move: 500 ms normally, but 100 ms while owed cards are being drawn, so
        // forced draws run faster.
        if (System.currentTimeMillis() - this.stepStartTime > 500L) {
          this.turnStep = 3;
        } else if (
          System.currentTimeMillis() - this.stepStartTime > 100L &&
          (this.pendingAction == 4 || this.pendingAction == 7)
        ) {
          this.turnStep = 3;
        }
        break;
      case 3:
        // Resolving sets the clock to 0, since 30,000 ms gives |30 - 30| = 0.
        updateTimer(30000L);
        this.players[this.currentPlayer].updateTurn(this.turnCounter);
        try {
          // An AI turn ends when its plan is used up and a remote turn when its playback steps
          // reach zero. A local turn ends on result 3 or an empty hand; otherwise a card is
          // selected again for the next move.
          if (
            this.players[this.currentPlayer].state == 1 ||
            this.players[this.currentPlayer].state == 0 && this.autoPlaying
          ) {
            if (this.playbackIndex == this.aiLimit) {
              endCurrentTurn();
            }
          } else if (this.players[this.currentPlayer].state == 2) {
            if (pendingSteps == 0) {
              endCurrentTurn();
            }
          } else if (
            this.lastResult == 3 ||
            this.players[this.currentPlayer].getHandSize() == 0
          ) {
            endCurrentTurn();
          } else if (
            this.localPlayer == this.currentPlayer && this.pendingAction != 1
          ) {
            selectPlayableCard(true);
          } else {
            selectPlayableCard(false);
          }
        } catch (Exception ex) {
        }
        // Back to the pause and then step 1, so an AI or playback turn plays its next move.
        this.turnStep = 0;
        break;
      case 4:
      default:
        break;
      case 5:
        // A remote turn waits here until requestReplay sets the flag; then the buffers are cleared
        // and the received moves are loaded.
        if (this.replaying) {
          resetReplayState();
          beginReplay();
          this.turnStep = 1;
        }
        break;
      case 6:
        // A computer turn waits nine ticks, then builds the plan and reads its size before step 1
        // plays it.
        if (this.tickCounter < 8) {
          this.tickCounter++;
        } else {
          this.tickCounter = 0;
          this.ai = new AiPlayer(this.players[this.currentPlayer], this.table.peekCard(), this);
          this.ai.restart();
          this.aiLimit = this.ai.moveCount();
          this.playbackIndex = 0;
          this.turnStep = 1;
        }
        break;
      case 7:
        // A skipped player passes at once, and the turn moves on.
        applyMove(new GameMove(3, 0), true, true);
        endCurrentTurn();
    }
  }

  /**
   * Starts the clocks and clears the result, then picks the first step from the seat's state.
   */
  public void handleTurnStart(Player2 player) {
    this.stepStartTime = System.currentTimeMillis();
    this.turnStartTime = System.currentTimeMillis();
    this.lastResult = -1;
    switch (player.state) {
      case 0:
        // pendingAction 6, left by a skip card, makes this turn a forced pass through step 7.
        if (this.pendingAction == 6) {
          this.turnStep = 7;
        } else {
          this.turnStep = 1;
          // turnCounter equal to the player's lastTurn seems to mark a turn handed back to the same
          // player, in which case the prompt is not repeated.
          if (this.turnCounter != player.getLastTurn()) {
            this.statusMessages[0] = "Your turn - play...";
            MauMau.playSound((byte)8);
          }
          // Preselects a playable card, or posts the take-cards or no-card message.
          selectPlayableCard(true);
        }
        break;
      case 1:
        this.turnStep = 6;
        if (this.turnCounter != player.getLastTurn()) {
          this.statusMessages[0] = new StringBuffer()
              .append(player.name)
              .append("'s turn")
              .toString();
        }
        break;
      case 2:
        // A remote seat moves to step 5 only on a fresh turn; a turn handed back keeps its current
        // step.
        if (this.turnCounter != player.getLastTurn()) {
          this.turnStep = 5;
          this.statusMessages[0] = new StringBuffer()
              .append(player.name)
              .append("'s turn")
              .toString();
        }
    }
  }

  /**
   * Paints the current phase. Phase 4 also does the dealing here, one card per paint, and phases 2
   * to 4 end by drawing the board.
   */
  public void paintPhase(Graphics g) {
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    switch (this.phase) {
      case 1:
        g.setColor(0x5829AB);
        g.fillRect(0, 0, MauMau.screenWidth, MauMau.screenHeight);
        TextLayout text = MauMau.whiteFont.layout("Loading...");
        text.draw(
          MauMau.screenWidth / 2 - text.getWidth() / 2,
          MauMau.screenHeight / 2 - text.getHeight() / 2,
          g
        );
        return;
      case 2:
        break;
      case 3:
        // The end message changes only when remote players remain online, or always offline.
        if (countActivePlayers() > 0 || !this.multiplayer) {
          if (this.multiplayer) {
            if (ChatCanvas.isSessionHost(MauMau.instance.networkClient)) {
              this.statusMessages[0] = "Press New Game to start a new game.";
            } else {
              this.statusMessages[0] = "Wait for host to start a new game";
            }
          } else {
            this.statusMessages[0] = "End of game!";
          }
        }
        try {
          drawBoard(g);
        } catch (Exception ex) {
          ex.printStackTrace();
        }

        // The winner image hangs from resultY, and the name and score image is drawn 115 px below
        // the winner image's top.
        g.drawImage(this.winnerImage, MauMau.screenWidth / 2, this.resultY, 0x21);
        g.drawImage(this.resultImage, MauMau.screenWidth / 2, this.resultY - this.winnerImage.getHeight() + 115, 0x11);
        // Slides down by a sixteenth of the screen per paint until past the centre; with a 320 px
        // screen that is 20 px per step. The closing sound plays once after that.
        if (this.resultY < MauMau.screenHeight / 2 + this.winnerImage.getHeight() / 2) {
          this.resultY += MauMau.screenHeight / 16;
          return;
        }
        if (!this.sfxPlayed) {
          this.sfxPlayed = true;
          MauMau.playSound((byte)10);
        }
        return;
      case 4:
        // With no card in flight, the next seat gets one card; after the last seat a round is
        // counted and seat 0 is dealt again. Four seats thus take 20 deal paints plus 5 wrap
        // paints for five cards each.
        if (this.dealCount < 5) {
          if (this.table.getHeldCard() == null) {
            if (this.currentPlayer < this.players.length) {
              applyMove(new GameMove(2, 0), true, false);
              this.currentPlayer++;
            } else {
              this.dealCount++;
              this.currentPlayer = 0;
            }
          }
        } else {
          Card topCard;
          // Turns up cards until one is neither suit 4 nor an action rank; each rejected card is
          // played to (100,160), and the accepted one to (124,161) with the flag set.
          for (
            this.pendingPlayer = -1, this.reversed = true, topCard = this.table.drawCard(0, 0, false);
            topCard.suit == 4
              || topCard.rank == Card.RANK_REVERSE
              || topCard.rank == Card.RANK_SKIP
              || topCard.rank == Card.RANK_DRAW_TWO
              || topCard.rank == 13
              || topCard.rank == Card.RANK_WILD
              || topCard.rank == Card.RANK_DRAW_ONE;
            topCard = this.table.drawCard(0, 0, false)
          )  {
            this.table.playCard(topCard, 100, 160, false, null);
          }
          this.table.playCard(topCard, 124, 161, true, null);
          for (int idx = 0; idx < this.players.length; idx++) {
            System.out.println(this.players[idx].toString());
          }
          System.out.println(
            new StringBuffer()
              .append("Game started - first card is ")
              .append(topCard)
              .append("\n")
              .toString()
          );
          // Buffers and history are cleared, so the first turn records only its own moves.
          resetReplayState();
          this.currentPlayer = this.startPlayer;
          // Step 1 was reached while dealing; no key counts before handleTurnStart.
          this.turnStep = 0;
          this.turnPending = true;
          this.phase = 2;
          this.inputEnabled = true;
          break;
        }
        break;
      default:
        return;
    }
    try {
      drawBoard(g);
    } catch (Exception ex) {
      System.out.println(
        new StringBuffer().append("paintGame: ").append(ex).toString()
      );
    }
  }

  /**
   * Swaps between menu images (0) and game images (1), freeing the other side's images so both
   * sets are not held at once. It is static and synchronized, so calls from different threads run
   * one at a time.
   */
  public static synchronized void switchBackground(byte kind) {
    switch (kind) {
      case 0:
        // Menu mode frees the splash, the game background, the card images and each seat's
        // portraits before loading the menu background.
        if (Drawable.image == null) {
          try {
            MauMau.instance.gameState.splashImage = null;
            backgroundImage = null;
            Card.releaseImages();
            if (instance != null) {
              for (int idx = 0; idx < instance.players.length; idx++) {
                instance.players[idx].portrait = null;
                instance.players[idx].avatarImage = null;
              }
              instance.winnerImage = null;
            }
            Drawable.image = MauMau.loadImage("/menubg.png");
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
        break;
      case 1:
        // Game mode drops the menu screens, copies the menu background into a full-width image 136
        // px tall and reloads the cards. After a finished game it also reloads the winner image
        // that menu mode freed.
        if (backgroundImage == null) {
          MauMau.instance.gameState.splashImage = null;
          Drawable.image = null;
          MenuController.instance.mainMenu = null;
          MenuController.instance.arenaMenu = null;
          MenuController.instance.listMenu = null;
          MenuController.instance.loginMenu = null;
          try {
            Image image = MauMau.loadImage("/menubg.png");
            backgroundImage = Image.createImage(MauMau.screenWidth, 136);
            backgroundImage.getGraphics().drawImage(image, 0, 0, 20);
            Card.loadImages();
            if (instance.finishedPlayer != -1) {
              instance.winnerImage =
              MauMau.loadImage(
                new StringBuffer()
                  .append("/w")
                  .append(instance.players[instance.finishedPlayer].portraitIndex)
                  .append(".png")
                  .toString()
              );
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
    }
  }

  /**
   * Draws the table top (background, 136 px tall), the seats, the status rows under the line at y
   * 250, the suit chooser, the direction marker, the deck and the soft keys.
   */
  private void drawBoard(Graphics g) {
    switchBackground((byte)1);
    g.drawImage(backgroundImage, 0, 0, 20);
    g.setColor(0x14044D);
    g.fillRect(0, 137, MauMau.screenWidth, MauMau.screenHeight - 136);
    g.setColor(0x35158D);
    g.drawLine(0, 136, MauMau.screenWidth, 136);
    int divider = 250;
    g.drawLine(0, divider, MauMau.screenWidth, divider);
    g.drawLine(
      0,
      divider + 3 + MauMau.lineHeight * 2,
      MauMau.screenWidth,
      divider + 3 + MauMau.lineHeight * 2
    );
    g.setColor(0x070024);
    g.fillRect(0, divider + 1, MauMau.screenWidth, MauMau.lineHeight * 2 + 2);

    for (byte row = 0; row < this.statusMessages.length; row++) {
      if (this.statusMessages[row] != null && this.statusMessages[row].length() > 0) {
        // A row image is rebuilt only when its text differs from the last rendered one. Its width
        // is capped at the screen width minus 20, and row 1 leaves extra room for the chat icon.
        int changed = 1;
        if (this.renderedMessages[row] != null && this.renderedMessages[row].equals(this.statusMessages[row])) {
          changed = 0;
        }
        int maxTextWidth = MauMau.screenWidth - 20;
        if (row == 1) {
          maxTextWidth -= ChatCanvas.chatIcon.getWidth() / 2 + 1;
        }
        if (changed != 0) {
          this.messageImages[row] = null;
          TextLayout text = MauMau.whiteFont.layout(this.statusMessages[row]);
          int textWidth = text.getWidth();
          if (textWidth > maxTextWidth) {
            textWidth = maxTextWidth;
          }
          this.messageImages[row] = Image.createImage(textWidth, text.getHeight());
          Graphics rowGraphics = this.messageImages[row].getGraphics();
          rowGraphics.setColor(0x070024);
          rowGraphics.fillRect(0, 0, this.messageImages[row].getWidth(),
          this.messageImages[row].getHeight());
          text.draw(0, 0, rowGraphics);
          this.renderedMessages[row] = this.statusMessages[row];
        }
        int iconX = 10;
        int rowY = 252 + this.messageImages[row].getHeight() * row;
        if (row == 1) {
          // The chat icon shows while blinkTimer % 6 is below 3, so it blinks as the timer counts
          // down to 0.
          if (ChatCanvas.blinkTimer % 6 < 3) {
            g.drawImage(ChatCanvas.chatIcon, 10, rowY, 0x11);
          }
          if (ChatCanvas.blinkTimer > 0) {
            ChatCanvas.blinkTimer--;
          }
          iconX += ChatCanvas.chatIcon.getWidth() / 2 + 1;
        }
        g.drawImage(this.messageImages[row], iconX, rowY, 0x14);
      }
    }

    // The seat drawn top-centre is two seats on with four players and the next seat with two. For
    // example, local seat 1 of 4 gives seat 3.
    int topSeat = (this.localPlayer + 2) % this.players.length;
    if (this.players.length == 2) {
      topSeat = (this.localPlayer + 1) % this.players.length;
    }
    if (this.players[topSeat] != null) {
      this.players[topSeat]
          .draw(
            g,
            MauMau.screenWidth / 3 / 2 + MauMau.screenWidth / 3,
            136,
            this.pendingAction,
            this.turnStep,
            this.currentPlayer == topSeat,
            this.table.getHeldCard() != null,
            this.mayDraw,
            1
          );
    }
    // The other seats are visited in seat order from the local player and placed in slots 0 (left)
    // to 2 (right); the top seat is skipped because it was drawn already. With local seat 0 of 4:
    // seat 1 goes to slot 0, seat 2 is skipped at slot 1, and seat 3 goes to slot 2.
    int nextSeat = (this.localPlayer + 1) % this.players.length;

    int slot = 0;
    while (nextSeat != this.localPlayer) {
      if (nextSeat != topSeat) {
        if (this.players.length == 2) {
          slot = 1;
        }
        if (this.players[nextSeat] != null) {
          this.players[nextSeat]
              .draw(
                g,
                MauMau.screenWidth / 3 / 2 + slot * (MauMau.screenWidth / 3),
                136,
                this.pendingAction,
                this.turnStep,
                this.currentPlayer == nextSeat,
                this.table.getHeldCard() != null,
                this.mayDraw,
                slot
              );
        }
      }
      nextSeat = (nextSeat + 1) % this.players.length;
      slot++;
    }
    try {
      this.players[this.localPlayer]
          .draw(
            g,
            0x25,
            0xCA,
            this.pendingAction,
            this.turnStep,
            this.currentPlayer == this.localPlayer,
            this.table.getHeldCard() != null,
            this.mayDraw,
            -1
          );
    } catch (Exception ex) {
      System.out.println(
        new StringBuffer()
          .append("ppaint[")
          .append(this.localPlayer)
          .append("] ")
          .append(ex)
          .toString()
      );
    }

    // The suit chooser shows only on the local turn while a suit is due, with no card in flight
    // and cards still in hand.
    if ((this.pendingAction == 1 || this.pendingAction == 3)
        && this.currentPlayer == this.localPlayer
        && this.phase != 3
        && this.table.heldCard == null
        && this.players[this.localPlayer].getHandSize() > 0) {
      drawDirectionArrow(g);
    }
    if (this.phase != 4) {
      // The direction marker is drawn with transform 2 when reversed is false and 0 when it is
      // true, and only once status row 0 has an image.
      int transform = 2;
      if (this.reversed) {
        transform = 0;
      }
      if (this.messageImages[0] != null) {
        MauMau.drawRegion(
          g,
          directionImage,
          0,
          0,
          directionImage.getWidth(),
          directionImage.getHeight(),
          transform,
          MauMau.screenWidth / 2,
          136 + MauMau.lineHeight,
          0x11
        );
      }
    }

    try {
      this.table.paint(g, this.chosenSuit);
    } catch (Exception ex) {
      System.out.println(
        new StringBuffer().append("pdeck: ").append(ex).toString()
      );
    }

    // The left soft key reads "New Game" offline, "Chat" online during play and "New Game" for the
    // host at game end; at game end it is otherwise blank.
    String rightLabel = "Leave";
    String leftLabel;
    if (this.phase == 3) {
      leftLabel = " ";
      if (countActivePlayers() > 0 || !this.multiplayer) {
        if (this.multiplayer) {
          if (MauMau.instance.networkClient.playerTable != null
              && ChatCanvas.isSessionHost(MauMau.instance.networkClient)) {
            leftLabel = "New Game";
          }
        } else {
          leftLabel = "New Game";
        }
      }
    } else if (!this.multiplayer) {
      leftLabel = "New Game";
    } else {
      leftLabel = "Chat";
    }
    MauMau.drawSoftKeys(g, leftLabel, rightLabel, 0x8000FF);
  }

  /**
   * Draws the suit strip at (22,161) and an arrow over the chosen suit, 8, 23, 37 or 51 px from
   * the strip's left edge. The arrow image holds two frames side by side and the clip shows one
   * half. arrowFrame cycles 0 to 4, so the first frame shows for three paints and the second for
   * two.
   */
  public void drawDirectionArrow(Graphics g) {
    g.drawImage(suitsImage, 22, 161, 20);
    int x = 22;
    int y = 161 - arrowImage.getHeight() / 2;
    switch (this.menuSelection) {
      case 0:
        x += 8;
        break;
      case 1:
        x += 23;
        break;
      case 2:
        x += 37;
        break;
      case 3:
        x += 51;
    }
    g.setClip(x, y, arrowImage.getWidth() / 2, arrowImage.getHeight());
    if (this.arrowFrame > 2) {
      x -= arrowImage.getWidth() / 2;
    }
    g.drawImage(arrowImage, x, y, 20);
    g.setClip(0, 0, MauMau.screenWidth, MauMau.screenHeight);
    this.arrowFrame++;
    if (this.arrowFrame > 4) {
      this.arrowFrame = 0;
    }
  }

  /**
   * The right soft key offers the quit dialog, or leaves at once at game end. The left soft key
   * starts or asks for a new game, or opens chat online. Other keys reach the game only while
   * inputEnabled is true.
   */
  public void handleKey(int keyCode) {
    if (!this.running) {
      if (keyCode == MauMau.rightSoftKey) {
        this.commandMode = 0;
        if (this.phase != 3) {
          this.running = true;
          MenuController.instance.switchTo(createQuitDialog());
        } else {
          this.commandMode = 0;
          commandAction(MenuController.instance.yesCommand, null);
        }
      } else if (keyCode == MauMau.leftSoftKey) {
        if (this.phase == 3) {
          if (countActivePlayers() > 0 || !this.multiplayer) {
            if (this.multiplayer) {
              if (ChatCanvas.isSessionHost(MauMau.instance.networkClient)) {
                MenuController.instance.tryStartGame(-1);
              }
            } else {
              this.commandMode = 1;
              commandAction(MenuController.instance.yesCommand, null);
            }
          }
        } else if (!this.multiplayer) {
          this.commandMode = 1;
          this.running = true;
          MenuController.instance.switchTo(createQuitDialog());
        } else {
          MauMau.instance.gameState.chat =
              new ChatCanvas(
                MauMau.instance.networkClient.playerTable,
                "Chat",
                true
              );
          MauMau.instance.gameState.setState((byte)3);
        }
      } else if (this.inputEnabled) {
        if ((this.pendingAction == 1 || this.pendingAction == 3)
            && this.currentPlayer == this.localPlayer
            && this.phase != 3) {
          // Choosing the suit after a wild card
          switch (MauMau.instance.gameState.getGameAction(keyCode)) {
            case Canvas.LEFT:
              // Decrementing below 0 wraps to 3, and the right key wraps 3 to 0 by the modulo, so
              // the selection stays within the four suits.
              this.menuSelection--;
              if (this.menuSelection < 0) {
                this.menuSelection = 3;
              }
              break;
            case Canvas.RIGHT:
              this.menuSelection++;
              this.menuSelection %= 4;
              break;
            case Canvas.FIRE:
              this.turnStep = 0;
              chooseSuit(this.menuSelection);
          }
        } else {
          // Card keys act only in step 1 of the local player's own turn.
          if (this.turnStep == 1 && this.currentPlayer == this.localPlayer) {
            switch (MauMau.instance.gameState.getGameAction(keyCode)) {
              // During an extra play (pendingAction 2), UP and DOWN toggle between passing and
              // playing. Otherwise UP clears the selection, which makes FIRE draw, and DOWN jumps
              // to the first playable card.
              case Canvas.UP:
                if (this.pendingAction == 2) {
                  this.playPending = true;
                } else {
                  this.players[this.currentPlayer].selectedCard = -1;
                }
                break;
              case Canvas.LEFT:
                this.players[this.currentPlayer].selectPrevious();
                break;
              case Canvas.RIGHT:
                this.players[this.currentPlayer].selectNext();
                break;
              case Canvas.DOWN:
                if (this.pendingAction == 2) {
                  this.playPending = false;
                } else {
                  System.out.println("#find 4");
                  selectPlayableCard(false);
                }
                break;
              case Canvas.FIRE:
                // FIRE passes when a pass is chosen, or when no card is selected after this turn's
                // draw; otherwise it plays or draws through performPlayerAction.
                if (this.currentPlayer == this.localPlayer) {
                  if (this.playPending) {
                    this.playPending = false;
                    this.lastResult =
                    applyMove(new GameMove(3, 0), true, true);
                    this.turnStep = 3;
                  } else {
                    if (this.players[this.currentPlayer].selectedCard == -1
                          && !this.mayDraw) {
                      this.lastResult =
                      applyMove(new GameMove(3, 0), true, true);
                      this.turnStep = 3;
                    } else {
                      performPlayerAction();
                    }
                  }
                }
            }
          }
        }
      }
    }
  }

  /**
   * Hands the seat with this player id to the computer: its state becomes 1 and its name is cut to
   * 5 characters with "-AUTO" added, so "Player7" becomes "Playe-AUTO". If that seat is on turn,
   * the turn restarts as an AI turn.
   */
  public void autoPlayFor(int playerId) {
    Player2 player = null;
    int index = -1;
    for (int idx = 0; idx < this.players.length && player == null; idx++) {
      if (this.players[idx].id == playerId) {
        player = this.players[idx];
        index = idx;
      }
    }
    player.state = 1;
    if (player.name.length() > 5) {
      player.name = player.name.substring(0, 5);
    }
    player.name =
        new StringBuffer().append(player.name).append("-AUTO").toString();
    if (this.currentPlayer == index) {
      handleTurnStart(this.players[this.currentPlayer]);
    }
  }

  /**
   * Writes the suit onto the top card and applies it as a type 1 move, so it is recorded and
   * resolved like any other move.
   */
  public void chooseSuit(byte suit) {
    this.chosenSuit = suit;
    this.table.peekCard().variant = this.chosenSuit;
    this.lastResult = applyMove(new GameMove(1, this.chosenSuit), true, true);
  }

  /**
   * Moves are type 0 play (color is a hand index), 1 suit choice, 2 draw and 3 pass, and the
   * return is 0, 2 or 3 as in lastResult. With apply false nothing is played or animated, which
   * lets the AI test moves and take them back through undoMove.
   */
  public int applyMove(GameMove move, boolean apply, boolean record) {
    if (apply && record) {
      players[this.currentPlayer].recordMoveAt(move, this.pendingAction);
    }
    int prevAction = this.pendingAction;
    this.lastResult = 0;
    // beginTurn runs on the current seat before every move.
    this.players[this.currentPlayer].beginTurn();

    switch (move.type) {
      case 0:
        this.lastResult = tryPlayCard(move.color, true, apply);
        break;
      case 1:
        this.turnStep = 2;
        this.chosenSuit = (byte)move.color;
        if (apply) {
          this.table.peekCard().variant = this.chosenSuit;
        }
        // A suit named for the player's own wild ends the turn and clears the pending state. Any
        // other suit choice starts pendingAction 2 and lets the player go on.
        this.lastResult = this.pendingAction == 1 ? 3 : 2;
        if (this.pendingAction == 1) {
          this.pendingAction = 0;
        } else {
          this.pendingAction = 2;
        }
        break;
      case 2:
        Card drawn;
        // A local draw animates to the hand position (0x25,0xCA). The card stays hidden until it
        // lands, and the queue in pendingCards feeds pollTurn one card at a time; a held
        // placeholder of rank -1 counts as free.
        if (this.localPlayer == this.currentPlayer) {
          drawn =
            this.table.drawCard(
              0x25,
              0xCA,
              this.table.getHeldCard() == null && apply);
          if (apply) {
            this.players[this.localPlayer].pendingCards.push(drawn);
          }
          this.players[this.localPlayer].addCard(drawn);
          drawn.visible = false;
          if (apply) {
            Card held = this.table.getHeldCard();
              if (held != null && held.rank == -1) {
                held = null;
              }
            if (held == null) {
              this.table.setHeldCard(
                (Card)this.players[this.currentPlayer].pendingCards.pop()
              );
            }
          }
        } else {
          // A drawn card flies to the drawer's top slot. For example, with 4 seats, local seat 0
          // and current seat 3, (3 - 0 + 4) % 4 - 1 = 2 gives the right slot and the -20 px
          // offset. The held rank -1 placeholder marks the animation for remote draws.
          int target = 1;
          if (this.playerCount == 4) {
            target = (this.currentPlayer - this.localPlayer + this.players.length) % this.players.length - 1;
          }
          drawn =
            this.table.drawCard(
              MauMau.screenWidth / 3 / 2
                  + MauMau.screenWidth / 3 * target
                  + (target != 2 ? 10 : -20),
              136 - Player2.diamondsHandImage.getHeight(),
              apply
            );
          this.players[this.currentPlayer].pendingCards.push(drawn);
          this.players[this.currentPlayer].addCard(drawn);
          if (apply) {
            this.table.setHeldCard(Card.create((byte)-1, (byte)0));
          }
        }
        // Each owed draw counts down pendingDraws, and the last one ends the turn with result 3.
        // For a draw two, 2 becomes 1 (result 2) and then 0 (result 3). After a draw-one card with
        // more than two seats, pendingAction 6 makes the next seat pass.
        if (this.pendingAction == 4 || this.pendingAction == 7) {
          this.drawStacked = true;
          this.pendingDraws--;
          if (this.pendingDraws == 0) {
            this.drawStacked = false;
            if (this.pendingAction == 7 && this.players.length > 2) {
              this.pendingAction = 6;
            } else {
              this.pendingAction = 0;
            }
            this.lastResult = 3;
          } else {
            this.lastResult = 2;
          }
        } else if (this.pendingAction == 2) {
          this.pendingAction = 0;
          this.players[this.currentPlayer].noteSuit(this.table.peekCard().suit);
          this.lastResult = 3;
        } else if (this.pendingAction == 0) {
          // Only real draws are noted; the computer's look-ahead does not undo notes.
          if (apply && this.table.peekCard() != null) {
            this.players[this.currentPlayer].noteSuit(this.table.peekCard().suit);
          }
          this.lastResult = 2;
        }
        break;
      case 3:
        this.lastResult = clearPendingAction();
        break;
      default:
        return 0;
    }

    // Only applied moves go onto the stack, so undoMove pairs with them; rejected plays leave no
    // entry.
    if (this.lastResult == 2 || this.lastResult == 3) {
      this.moveHistory.push(
        new HistoryEntry(move.type, move.color, prevAction, this.lastSuit)
      );
    }
    this.moveDepth++;
    return this.lastResult;
  }

  /**
   * Pops the last entry and restores pendingAction, then reverses the move's side effects by type;
   * the computer's look-ahead uses it to back out moves made with apply false.
   */
  public HistoryEntry undoMove() {
    HistoryEntry entry = (HistoryEntry)this.moveHistory.pop();
    int prevAction = entry.getPendingAction();
    this.pendingAction = prevAction;

    switch (entry.type) {
      case 0:
        Card played = this.table.popCard();
        // When the card now on top is a wild or rank 13, the suit stored in the entry is chosen
        // again.
        if (this.table.peekCard().rank == Card.RANK_WILD
            || this.table.peekCard().rank == 13) {
          this.chosenSuit = entry.getSuit();
        }
        // Takes back the owed cards each card added: 2 for a draw two, 1 for a draw-one card, 5
        // for rank 13. A reverse flips the direction back.
        if (played.rank == Card.RANK_DRAW_TWO) {
          this.pendingDraws -= 2;
        } else if (played.rank == Card.RANK_REVERSE) {
          this.reversed = !this.reversed;
        }
        if (played.rank == Card.RANK_DRAW_ONE) {
          this.pendingDraws--;
        } else if (played.rank == 13) {
          this.pendingDraws -= 5;
        }
        // Back at its old index, so the hand is exactly as before the play.
        this.players[this.currentPlayer].hand.insertElementAt(played, entry.color);
        break;
      case 1:
        this.chosenSuit = 4;
        break;
      case 2:
        // A draw is undone on the table and in the hand, and an owed draw counts toward
        // pendingDraws again.
        this.table.releaseDraw();
        this.players[this.currentPlayer].undoDraw();
        if (prevAction == 4 || prevAction == 7) {
          this.pendingDraws++;
        }
    }
    this.moveDepth--;
    return entry;
  }

  /**
   * Tests or plays hand card index: 0 illegal, 2 played with the turn continuing, 3 played with
   * the turn over. With apply false nothing changes, which is how canPlayCard dry-runs a card. The
   * start point of the animation comes from selectedCard: local card 10 starts at 0x25 + 10 % 8 *
   * 17 = 71.
   */
  public int tryPlayCard(int index, boolean apply, boolean record) {
    int cardX;
    int cardY;
    if (this.localPlayer == this.currentPlayer) {
      cardX = 0x25 + this.players[this.currentPlayer].selectedCard % 8 * 17;
      cardY = 0xCA;
    } else {
      cardY = 136 - Player2.diamondsHandImage.getHeight();
      int slot = 1;
      if (this.playerCount == 4) {
        slot = (this.currentPlayer - this.localPlayer + this.players.length) % this.players.length - 1;
      }
      cardX =
      MauMau.screenWidth / 3 / 2
          + (MauMau.screenWidth / 3) * slot
          + (slot != 2 ? 10 : -20);
    }

    Card card = this.players[this.currentPlayer].getCardAt(index);
    Card top = this.table.peekCard();
    // In free play a wild is always legal; it waits for a suit with pendingAction 1 and returns 2.
    if (this.pendingAction == 0 && card.rank == Card.RANK_WILD) {
      if (apply) {
        this.table.playCard(
          this.players[this.currentPlayer].getCardAt(index),
          cardX,
          cardY,
          record,
          this.players[this.currentPlayer]
        );
        this.players[this.currentPlayer].removeCardAt(index);
        this.pendingAction = 1;
        this.menuSelection = 0;
      }
      return 2;
    }
    // In free play a card is legal when it matches the top card's suit (unless the top is a wild),
    // matches the chosen suit on a wild, is rank 13 or a wild, lies on a suit-4 top card, or
    // matches the top card's rank.
    if (this.pendingAction == 0) {
      if (card.suit != top.suit || top.rank == Card.RANK_WILD) {
        if (top.rank != Card.RANK_WILD || card.suit != this.chosenSuit) {
          if (card.rank != 13
              && card.rank != Card.RANK_WILD
              && top.suit != 4
              && (this.pendingAction != 0 || card.rank != top.rank)) {
            return 0;
          }
        }
      }
    } else if (this.pendingAction != 4 && this.pendingAction != 7) {
      return 0;
    }

    int result;
    if (this.pendingAction != 0 && this.pendingAction != 5) {
      if (this.pendingAction == 4 || this.pendingAction == 7) {
        // With draws owed, only a draw two on a draw two may answer, and only before drawing
        // starts. It adds 2, so an answered draw two leaves 4 owed for the next seat.
        if (card.rank != top.rank
            || this.drawStacked
            || card.rank != Card.RANK_DRAW_TWO) {
          return 0;
        }
        if (apply) {
          this.table.playCard(
            this.players[this.currentPlayer].getCardAt(index),
            cardX,
            cardY,
            record,
            this.players[this.currentPlayer]
          );
          this.players[this.currentPlayer].removeCardAt(index);
          this.pendingDraws += 2;
        }
        return 3;
      }
      if (apply) {
        if (card.rank == Card.RANK_REVERSE) {
          this.reversed = !this.reversed;
        }
        this.table.playCard(
          this.players[this.currentPlayer].getCardAt(index),
          cardX,
          cardY,
          record,
          this.players[this.currentPlayer]
        );
        this.players[this.currentPlayer].removeCardAt(index);
      }
      return 2;
    }
      // From free play, rank 13 makes the next seat owe 5, a draw-one card 1 and a draw two 2, and
      // a reverse flips the direction. A skip makes the next seat pass when there are more than
      // two seats; with two it returns 2, so the same player goes on.
      if (card.rank == 13) {
        if (apply) {
          this.table.playCard(
            this.players[this.currentPlayer].getCardAt(index),
            cardX,
            cardY,
            record,
            this.players[this.currentPlayer]
          );
          this.players[this.currentPlayer].removeCardAt(index);
          this.pendingAction = 4;
          this.pendingDraws = 5;
        }
        result = 3;
      } else if (card.rank == Card.RANK_DRAW_ONE) {
        if (apply) {
          this.table.playCard(
            this.players[this.currentPlayer].getCardAt(index),
            cardX,
            cardY,
            record,
            this.players[this.currentPlayer]
          );
          this.players[this.currentPlayer].removeCardAt(index);
          this.pendingAction = 7;
          this.pendingDraws = 1;
        }
        result = 3;
      } else if (card.rank == Card.RANK_DRAW_TWO) {
        if (apply) {
          this.table.playCard(
            this.players[this.currentPlayer].getCardAt(index),
            cardX,
            cardY,
            record,
            this.players[this.currentPlayer]
          );
          this.players[this.currentPlayer].removeCardAt(index);
          this.pendingAction = 4;
          this.pendingDraws = 2;
        }
        result = 3;
      } else if (card.rank == Card.RANK_REVERSE) {
        if (apply) {
          this.table.playCard(
            this.players[this.currentPlayer].getCardAt(index),
            cardX,
            cardY,
            record,
            this.players[this.currentPlayer]
          );
          this.players[this.currentPlayer].removeCardAt(index);
          this.pendingAction = 0;
          this.reversed = !this.reversed;
        }
        result = 3;
      } else if (card.rank == Card.RANK_SKIP) {
        if (apply) {
          this.table.playCard(
            this.players[this.currentPlayer].getCardAt(index),
            cardX,
            cardY,
            record,
            this.players[this.currentPlayer]
          );
          this.players[this.currentPlayer].removeCardAt(index);
          this.pendingAction = this.manyPlayers ? 6 : 0;
        }
        result = this.manyPlayers ? 3 : 2;
      } else {
        if (apply) {
          this.table.playCard(
            this.players[this.currentPlayer].getCardAt(index),
            cardX,
            cardY,
            record,
            this.players[this.currentPlayer]
          );
          this.players[this.currentPlayer].removeCardAt(index);
          this.pendingAction = 0;
        }
        result = 3;
      }
    return result;
  }

  /**
   * A pass clears any pending rule state and always ends the turn with 3.
   */
  public int clearPendingAction() {
    int result = 3;
    this.pendingAction = 0;
    return result;
  }

  public boolean isFinalResult(int result) {
    return result == 2 || result == 3;
  }

  /**
   * Dry-runs the card with apply false, so nothing changes.
   */
  public boolean canPlayCard(int index) {
    return isFinalResult(tryPlayCard(index, false, false));
  }

  /**
   * Passing is allowed while skipped, after the one draw of a normal turn when nothing fits, or
   * during an extra play.
   */
  public boolean canPass() {
    return this.pendingAction == 6
        || this.pendingAction == 0
          && !this.mayDraw
          && !hasPlayableCard()
        || this.pendingAction == 2
          && (hasPlayableCard() || !noNestedMoves());
  }

  /**
   * Drawing is allowed once in free play, while cards are owed, or during an extra play when
   * nothing fits and no move has been made this turn.
   */
  public boolean canDraw() {
    return this.pendingAction == 0 && this.mayDraw
        || this.pendingAction == 4
        || this.pendingAction == 7
        || this.pendingAction == 2
          && !hasPlayableCard()
          && this.moveDepth == 0;
  }

  /**
   * Dry-runs each card in the current hand and stops at the first legal one.
   */
  public boolean hasPlayableCard() {
    for (int idx = 0; idx < this.players[this.currentPlayer].getHandSize(); idx++) {
      if (canPlayCard(idx)) {
        return true;
      }
    }
    return false;
  }

  public boolean noNestedMoves() {
    return this.moveDepth == 0;
  }

  /**
   * Pops the history newest-first into an array, then records it from the end, so recordedOps
   * holds the turn's moves oldest-first. The stack is left empty.
   */
  public int rewindHistory() {
    GameMove[] moves = new GameMove[this.moveHistory.size()];
    int size = this.moveHistory.size();
    for (int idx = 0; idx < size; idx++) {
      GameMove old = (GameMove)this.moveHistory.pop();
      moves[idx] = new GameMove();
      moves[idx].type = old.type;
      moves[idx].color = old.color;
    }
    for (int idx = moves.length - 1; idx >= 0; idx--) {
      recordMove(moves[idx]);
    }
    return this.moveHistory.size();
  }

  /**
   * Stamps the leaving seat's lastTurn with the counter before raising it, and keeps or clears the
   * extra-play owner. A pending draw-one card turns the step the other way, so with reversed true
   * the owed card goes to the next lower seat. With 4 seats, seat 0 and reversed false, play moves
   * to seat 3.
   */
  private void advanceTurn() {
    this.players[this.currentPlayer].updateTurn(this.turnCounter++);
    if (this.pendingAction == 2) {
      if (this.pendingPlayer == -1) {
        this.pendingPlayer = this.currentPlayer;
      }
    } else {
      this.pendingPlayer = -1;
    }
    boolean forward = this.reversed;
    if (this.pendingAction == 7) {
      forward = !forward;
    }
    if (forward) {
      this.currentPlayer++;
      this.currentPlayer %= this.players.length;
    } else {
      this.currentPlayer--;
      if (this.currentPlayer < 0) {
        this.currentPlayer = this.players.length - 1;
      }
    }
    this.moveDepth = 0;
  }

  /**
   * An online local turn first sends its moves. The buffers are then cleared and turn flags reset
   * before the game looks for a winner or moves on.
   */
  public void endCurrentTurn() {
    this.mayDraw = true;
    if (this.currentPlayer == this.localPlayer && this.multiplayer) {
      rewindHistory();
      submitMoves(pendingSteps, recordedOps);
    }
    resetReplayState();
    this.playbackIndex = 0;
    this.autoPlaying = false;
    this.inputEnabled = true;
    if (this.players[this.currentPlayer].getHandSize() == 0) {
      // Going out with a draw two still owing 2 does not win yet: the seat is noted in
      // skippedPlayers, and the next player must answer first.
      if (this.pendingAction == 4 && this.pendingDraws == 2) {
        this.skipNext = true;
        if (this.skippedCount < 4) {
          this.skippedPlayers[this.skippedCount++] = this.currentPlayer;
        }
        advanceTurn();
        startNextTurn();
      } else {
        this.finishedPlayer = this.currentPlayer;
        showGameOver();
      }
    } else {
      // Whoever went out on the +2 wins once it is answered (startNextTurn); only if it comes round
      // to him and he takes the cards is he back in the game.
      if (this.skippedPlayers[0] == this.currentPlayer) {
        this.skipNext = false;
        this.skippedCount = 0;
      }
      advanceTurn();
      startNextTurn();
    }
  }

  /**
   * Decides whether the seat now on turn ends the game or plays. An empty hand with no draw two
   * pending wins. A noted seat wins once the draw two is settled; when play is back at that seat,
   * the second noted seat is taken.
   */
  public void startNextTurn() {
    if (this.players[this.currentPlayer].getHandSize() == 0 && this.pendingAction != 4) {
      this.finishedPlayer = this.currentPlayer;
      showGameOver();
    } else if (this.skipNext && this.pendingAction != 4) {
      if (this.skippedPlayers[0] == this.currentPlayer) {
        this.finishedPlayer = this.skippedPlayers[1];
      } else {
        this.finishedPlayer = this.skippedPlayers[0];
      }
      showGameOver();
    } else {
      // An extra play ends when play comes back to the seat that started it.
      if (this.pendingAction == 2 && this.pendingPlayer == this.currentPlayer) {
        this.pendingAction = 0;
        this.pendingPlayer = -1;
      }
      this.turnPending = true;
    }
  }

  /**
   * Selects the first legal non-wild card and falls back to a legal wild only when no other card
   * fits. For example, a hand of [wild, legal 7] selects index 1. When nothing fits and forceLocal
   * is set, it tells the player how many cards to take or that no card fits.
   */
  public void selectPlayableCard(boolean forceLocal) {
    if (this.players[this.currentPlayer].state == 0) {
      this.players[this.currentPlayer].selectedCard = 0;
    }
    int chosen = -1;
    boolean found = false;
    for (int idx = 0; idx < this.players[this.currentPlayer].getHandSize() && !found; idx++) {
      if (canPlayCard(idx)) {
        if (((Card)this.players[this.currentPlayer].hand.elementAt(idx)).rank
            == Card.RANK_WILD) {
          chosen = idx;
        } else {
          this.players[this.currentPlayer].selectedCard = idx;
          found = true;
        }
      }
    }
    if (!found && chosen != -1) {
      this.players[this.currentPlayer].selectedCard = chosen;
      found = true;
    }
    if (!found) {
      if (this.pendingAction != 1 && this.pendingAction != 3) {
        this.players[this.currentPlayer].selectedCard = -1;
        if (forceLocal && this.pendingAction != 2) {
          if (this.pendingDraws > 0) {
            this.statusMessages[0] =
            new StringBuffer()
                .append("Take ")
                .append(this.pendingDraws)
                .append(" ")
                .append(this.pendingDraws >= 2 ? "cards" : "card")
                .toString();
          } else {
            this.statusMessages[0] = "You don't have a proper card";
          }
        }
      }
    }
    // On a handed-back local turn during an extra play, pass becomes the default choice.
    if (this.players[this.currentPlayer].state == 0
        && this.pendingAction == 2
        && this.turnCounter == this.players[this.currentPlayer].getLastTurn()) {
      this.playPending = true;
      this.players[this.currentPlayer].selectedCard = 0;
    }
  }

  /**
   * Plans the local seat's move after the timer runs out. autoPlaying makes step 1 play the plan
   * and step 3 end the turn when the plan is used up, and key input stays off meanwhile.
   */
  private void runAiTurn() {
    this.inputEnabled = false;
    System.out.println(
      new StringBuffer()
        .append("AI: ")
        .append(this.currentPlayer)
        .append(" ")
        .append(this.players[this.currentPlayer])
        .append(" ")
        .append(this.table.peekCard())
        .toString()
    );
    this.ai =
    new AiPlayer(this.players[this.currentPlayer], this.table.peekCard(), this);
    this.ai.reset();
    System.out.println("BARK");
    this.ai.search();
    this.aiLimit = this.ai.moveCount();
    this.autoPlaying = true;
    System.out.println("--- --- -- -- --");
  }

  /**
   * Carries out FIRE on the local turn. With no card selected it draws, or passes if a handed-back
   * extra play has nothing left to draw. With a selected card it plays the card or reports it as
   * illegal.
   */
  public void performPlayerAction() {
    if (this.players[this.currentPlayer].selectedCard == -1) {
      if (this.pendingAction != 2
            || this.players[this.currentPlayer].getLastTurn() != this.turnCounter) {
        GameMove move = new GameMove(2, 0);
        // Draws one card after another while cards are owed and each draw returns 2. Owing 2, the
        // first draw returns 2 with 1 left and the second returns 3.
        do {
          this.lastResult = applyMove(move, true, true);
        } while (this.pendingDraws > 0 && this.lastResult == 2);
        boolean finish = false;
        // After an ordinary draw the turn goes on only if a card now fits; otherwise the turn ends
        // and the next player may draw again.
        if (this.lastResult == 2) {
          this.mayDraw = false;
          selectPlayableCard(true);
          if (this.players[this.currentPlayer].selectedCard == -1) {
            finish = true;
          }
        } else {
          finish = true;
        }
        if (finish) {
          this.mayDraw = true;
          this.turnStep = 3;
          this.lastResult = 3;
        }
        return;
      }
      this.turnStep = 0;
      this.lastResult = applyMove(new GameMove(3, 0), true, true);
    } else {
      this.players[this.currentPlayer]
          .stageCard(
            this.players[this.currentPlayer].getCardAt(
              this.players[this.currentPlayer].selectedCard
            )
          );
      if (!canPlayCard(this.players[this.currentPlayer].selectedCard)) {
        this.statusMessages[0] = "Illegal card";
        selectPlayableCard(false);
      } else {
        GameMove move = new GameMove(0, this.players[this.currentPlayer].selectedCard);
        // After a skip the player may draw again, since with two seats the same player moves next.
        if (((Card)this.players[this.currentPlayer].hand.elementAt(this.players[this.currentPlayer].selectedCard)).rank
            == Card.RANK_SKIP) {
          this.mayDraw = true;
        }
        this.lastResult = applyMove(move, true, true);
        this.turnStep = 3;
      }
    }
  }

  /**
   * Reads the next move from the AI plan (states 1 and 0) or from playback (state 2), applies it
   * and moves to the pause step.
   */
  public void playMove() {
    System.out.println("Game: void playMove()");
    if (this.players[this.currentPlayer].state != 1
          && this.players[this.currentPlayer].state != 0) {
      if (this.players[this.currentPlayer].state == 2) {
        readPlaybackMove();
      }
    } else {
      readAiMove();
    }
    if (this.moveType == 0) {
      this.players[this.currentPlayer].selectedCard = this.moveArg;
    } else if (this.moveType == 2) {
      this.players[this.currentPlayer].selectedCard = -1;
    }
    this.lastResult = applyMove(new GameMove(this.moveType, this.moveArg), true, true);
    System.out.println(
      new StringBuffer()
          .append("Retorno do game_move: ")
          .append(this.lastResult)
          .toString()
    );
    this.turnStep = 2;
  }

  /**
   * Handles the dialog answer. In mode 0, yes leaves the game and no returns to it; in mode 1, yes
   * restarts a single-player game with the same seat count, seeded with the current time.
   */
  public void commandAction(Command command, Displayable displayable) {
    switch (this.commandMode) {
      case 0:
        if (command.equals(MenuController.instance.yesCommand)) {
          if (!this.multiplayer) {
            leaveGame(this.multiplayer);
            MenuController.instance.getMainMenu(true);
          } else {
            // The account names of all seats are kept in pendingBuddies before an online game is
            // left.
            Vector vector = new Vector();
            for (int idx = 0; idx < this.players.length; idx++) {
              if (this.players[idx] != null && this.players[idx].accountName != null) {
                vector.addElement(this.players[idx].accountName);
              }
            }
            MenuController.instance.pendingBuddies = new String[vector.size()];
            vector.copyInto(MenuController.instance.pendingBuddies);
            leaveGame(this.multiplayer);
          }
        } else {
          MenuController.instance.switchTo(MauMau.instance.gameState);
          this.running = false;
        }
        break;
      case 1:
        if (command.equals(MenuController.instance.yesCommand)) {
          startGame(System.currentTimeMillis(), 0, this.playerCount, this.localPlayer, null, null, null);
          MenuController.instance.switchTo(MauMau.instance.gameState);
          this.running = false;
        } else {
          MenuController.instance.switchTo(MauMau.instance.gameState);
          this.running = false;
        }
    }
  }

  /**
   * Ticks the turn logic during play and dealing, when running is false or the game is online.
   */
  public void tickGame() {
    if (!this.running || this.multiplayer) {
      switch (this.phase) {
        case 2:
        case 4:
          try {
            pollTurn();
          } catch (Exception ex) {
            this.running = true;
            System.out.println(
              new StringBuffer().append("tickGame ").append(ex).toString()
            );
          }
      }
    }
  }

  /**
   * The winner scores the sum of every other hand's card values, doubled when the top card is a
   * wild; 12 + 8 gives 40. The return value reports the doubling. Online, the local winner submits
   * the score under rule codes picked by theme; a third code is added when the theme matches the
   * device region.
   */
  private boolean computeRoundScore() {
    boolean result = false;
    int total = 0;
    for (int idx = 0; idx < this.players.length; idx++) {
      if (this.players[idx] != null && idx != this.finishedPlayer) {
        for (int card = 0; card < this.players[idx].hand.size(); card++) {
          total += ((Card)this.players[idx].hand.elementAt(card)).getValue();
        }
      }
    }
    Card top = this.table.peekCard();
    if (top != null && top.rank == Card.RANK_WILD) {
      total *= 2;
      result = true;
    }
    this.players[this.finishedPlayer].score = total;
    if (this.multiplayer && MauMau.instance.networkClient != null) {
      if (this.localPlayer == this.finishedPlayer) {
        System.out.println(
          new StringBuffer().append("SALVANDO PONTOS ").append(total).toString()
        );
        MenuController menu = MenuController.instance;
        Vector vector = new Vector();
        if (Card.theme == 0) {
          vector.addElement(menu.rulesCodes[0]);
        } else {
          vector.addElement(menu.rulesCodes[1]);
        }
        if (menu.rulesCodes.length == 3 && Card.theme == MauMau.instance.region) {
          vector.addElement(menu.rulesCodes[2]);
        }

        String[] scores = new String[vector.size()];
        vector.copyInto(scores);
        String pattern = "{cs0}";
        String[] labels = { menu.serverArgs[1] };
        MauMau.instance.networkClient.submitScore(scores, total, (byte)3, labels, pattern);
      }
    }
    return result;
  }

  /**
   * Sends a leave message only online and with a player table, then clears the game in
   * MenuController.
   */
  public void leaveGame(boolean leave) {
    if (leave && MauMau.instance.networkClient != null) {
      if (MauMau.instance.networkClient.playerTable != null) {
        MauMau.instance.networkClient.playerTable.sendLeave();
      }
    }
    MenuController.instance.clearCurrentGame();
  }

  /**
   * The phase guard lets a game end only once. It scores the round, loads the winner image and
   * renders the name above "N pts", centred in an image as wide as the wider line.
   */
  public void showGameOver() {
    if (this.phase != 3) {
      this.phase = 3;
      this.sfxPlayed = false;
      computeRoundScore();
      countActivePlayers();
      if (this.multiplayer) {
        ChatCanvas.isSessionHost(MauMau.instance.networkClient);
      }

      try {
        this.winnerImage =
        MauMau.loadImage(
          new StringBuffer()
              .append("/w")
              .append(this.players[this.finishedPlayer].portraitIndex)
              .append(".png")
              .toString()
        );
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      this.resultY = 0;
      TextLayout text = MauMau.whiteFont.layout(this.players[this.finishedPlayer].name);
      int width = text.getWidth();
      TextLayout scoreText =
      MauMau.whiteFont.layout(
        new StringBuffer()
            .append(this.players[this.finishedPlayer].score)
            .append(" ")
            .append("pts")
            .toString()
      );
      if (width < scoreText.getWidth()) {
        width = scoreText.getWidth();
      }
      this.resultImage = Image.createImage(width, text.getLineHeight() * 2);
      Graphics graphics = this.resultImage.getGraphics();
      graphics.setColor(0x080125);
      graphics.fillRect(0, 0, width, this.resultImage.getHeight());
      text.draw(width / 2 - text.getWidth() / 2, 0, graphics);
      scoreText.draw(width / 2 - scoreText.getWidth() / 2, text.getLineHeight(), graphics);
    }
  }

  /**
   * Counts seats with state 2, the remote humans; the game-over screen offers a new game online
   * only while at least one remains.
   */
  public byte countActivePlayers() {
    byte active = 0;
    for (byte idx = 0; idx < this.players.length; idx++) {
      if (this.players[idx] != null && this.players[idx].state == 2) {
        active++;
      }
    }
    return active;
  }
}
