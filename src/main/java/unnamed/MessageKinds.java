/*
 * Runs the client side of a request and reply protocol on a Java ME device. pump sends the request
 * at the head of pendingRequests, keeps at most one in flight, and resends it on timeout.
 * processResponse handles each reply by channel and passes results to the static listener. Pushed
 * messages are queued and drained through processNextMessage. When nothing is pending, pump queues
 * outgoingMessage again on a timer that backs off while replies bring no messages. All state is
 * static and shared. The lower half encodes and decodes tagged values with DataOutputStream and
 * DataInputStream, and two helpers keep one string in a record store.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MessageKinds
{
  private final String clientTag = "{Footprint.Client.Neutron}";
  public static byte state = -1;
  public static String sessionKey = "";
  public static String authToken = "";
  public static String serverUrl;
  /**
   * Shared boxed codes used as Hashtable keys. Byte.equals and hashCode compare the numeric value,
   * so any Byte holding the same number finds the same entry.
   */
  public static final Byte codeZero = new Byte((byte) 0);
  public static final Byte codeOne = new Byte((byte) 1);
  public static final Byte codeTwo = new Byte((byte) 2);
  public static final Byte codeThree = new Byte((byte) 3);
  public static final Byte codeFour = new Byte((byte) 4);
  public static final Byte codeFive = new Byte((byte) 5);
  public static final Byte codeSix = new Byte((byte) 6);
  public static final Byte codeEight = new Byte((byte) 8);
  public static final Byte codeNine = new Byte((byte) 9);
  public static final Byte codeTen = new Byte((byte) 10);
  public static final Byte codeEleven = new Byte((byte) 11);
  public static final Byte codeTwelve = new Byte((byte) 12);
  public static final Byte codeThirteen = new Byte((byte) 13);
  public static final Byte codeSixteen = new Byte((byte) 16);
  public static final Byte codeSeventeen = new Byte((byte) 17);
  public static final Byte codeEighteen = new Byte((byte) 18);
  public static final Byte codeNineteen = new Byte((byte) 19);
  public static final Byte codeTwenty = new Byte((byte) 20);
  public static final Byte codeTwentyOne = new Byte((byte) 21);
  public static final Byte codeTwentyTwo = new Byte((byte) 22);
  public static final Byte codeTwentyThree = new Byte((byte) 23);
  public static final Byte codeTwentyFour = new Byte((byte) 24);
  public static final Byte codeTwentyFive = new Byte((byte) 25);
  public static final Byte codeTwentySix = new Byte((byte) 26);
  public static final Byte codeTwentySeven = new Byte((byte) 27);
  public static final Byte codeTwentyEight = new Byte((byte) 28);
  public static final Byte codeTwentyNine = new Byte((byte) 29);
  public static final Byte codeThirty = new Byte((byte) 30);
  public static final Byte codeThirtyOne = new Byte((byte) 31);
  public static final Byte codeThirtyTwo = new Byte((byte) 32);
  public static final Byte codeThirtyThree = new Byte((byte) 33);
  public static final Byte codeThirtyFour = new Byte((byte) 34);
  public static final Byte codeThirtyFive = new Byte((byte) 35);
  public static final Byte codeThirtyEight = new Byte((byte) 38);
  public static final Byte codeThirtyNine = new Byte((byte) 39);
  public static final Byte codeForty = new Byte((byte) 40);
  public static final Byte codeFortyOne = new Byte((byte) 41);
  public static final Byte codeFortyTwo = new Byte((byte) 42);
  public static final Byte codeFortyThree = new Byte((byte) 43);
  public static final Byte codeFortyFour = new Byte((byte) 44);
  public static final Byte codeFortyFive = new Byte((byte) 45);
  public static final Byte codeFortySix = new Byte((byte) 46);
  public static final Byte codeFortySeven = new Byte((byte) 47);
  public static final Byte codeFortyEight = new Byte((byte) 48);
  public static final Byte codeFortyNine = new Byte((byte) 49);
  public static final Byte codeFiftyOne = new Byte((byte) 51);
  public static final Byte codeFiftyTwo = new Byte((byte) 52);
  public static final Byte codeFiftyThree = new Byte((byte) 53);
  public static final Byte codeFiftyFour = new Byte((byte) 54);
  public static final Byte codeFiftyFive = new Byte((byte) 55);
  public static final Byte codeFiftySix = new Byte((byte) 56);
  public static final Byte codeFiftySeven = new Byte((byte) 57);
  public static final Byte codeFiftyEight = new Byte((byte) 58);
  public static final Byte codeFiftyNine = new Byte((byte) 59);
  public static final Byte codeSixty = new Byte((byte) 60);
  public static final Byte codeSixtyOne = new Byte((byte) 61);
  public static final Byte codeSixtyTwo = new Byte((byte) 62);
  public static final Byte codeSixtyThree = new Byte((byte) 63);
  public static final Byte codeHundred = new Byte((byte) 100);
  public static final Byte codeHundredOne = new Byte((byte) 101);
  public static final Byte codeSixtySix = new Byte((byte) 66);
  public static final Byte codeSixtySeven = new Byte((byte) 67);
  public static final Byte codeSixtyEight = new Byte((byte) 68);
  public static final Byte codeSixtyNine = new Byte((byte) 69);
  public static final Byte codeSeventy = new Byte((byte) 70);
  public static final Byte codeSeventyOne = new Byte((byte) 71);
  public static final Byte codeSeventyTwo = new Byte((byte) 72);
  public static final Byte codeSeventyThree = new Byte((byte) 73);
  public static final Byte codeSeventyFour = new Byte((byte) 74);
  public static final Byte codeSeventyFive = new Byte((byte) 75);
  public static final Byte codeSeventyNine = new Byte((byte) 79);
  public static final Byte codeEightyOne = new Byte((byte) 81);
  public static final Byte codeEightyTwo = new Byte((byte) 82);
  public static final Byte codeEightyThree = new Byte((byte) 83);
  public static final Byte codeEightyFour = new Byte((byte) 84);
  public static final Byte codeEightySeven = new Byte((byte) 87);
  public static final Byte codeEightyEight = new Byte((byte) 88);
  public static final Byte codeEightyNine = new Byte((byte) 89);
  public static final Byte codeNinety = new Byte((byte) 90);
  public static final Byte codeNinetyOne = new Byte((byte) 91);
  /**
   * Equal to codeZero under equals, and the same holds for codeOneAlt and codeOne, so each pair
   * names one Hashtable entry.
   */
  public static final Byte codeZeroAlt = new Byte((byte) 0);
  public static final Byte codeOneAlt = new Byte((byte) 1);
  // Named request and reply keys; the game server uses the same numbers.
  public static final Byte statusKey = codeZero;
  /**
   * Same key as statusKey, because both hold 0.
   */
  public static final Byte resultCodeKey = codeZeroAlt;
  public static final Byte userIdKey = codeOne;
  public static final Byte dataKey = codeThree;
  public static final Byte keyClientId = codeFour;
  public static final Byte commandKey = codeFive;
  public static final Byte passwordKey = codeSix;
  public static final Byte keyLobby = codeEight;
  public static final Byte appVersionInfoKey = codeNine;
  public static final Byte clientKeyKey = codeTen;
  public static final Byte serialKey = codeTwelve;
  public static final Byte protocolKey = codeSixteen;
  public static final Byte deviceTokenKey = codeSeventeen;
  public static final Byte extraDataKey = codeEighteen;
  public static final Byte upsubIdKey = codeNineteen;
  public static final Byte clientInfoKey = codeTwenty;
  public static final Byte platformKey = codeTwentyOne;
  public static final Byte versionKey = codeTwentyTwo;
  public static final Byte messageKey = codeTwentyThree;
  public static final Byte chatTypeKey = codeTwentyFive;
  public static final Byte nameKey = codeTwentySeven;
  public static final Byte listKey = codeTwentyEight;
  public static final Byte moveIndexKey = codeTwentyNine;
  public static final Byte moveCountKey = codeThirtyOne;
  public static final Byte moveDataKey = codeThirtyTwo;
  public static final Byte moveFlagKey = codeThirtyFour;
  public static final Byte moveTypeKey = codeThirtyEight;
  public static final Byte namesKey = codeThirtyNine;
  public static final Byte stateKey = codeForty;
  public static final Byte playersKey = codeFortyTwo;
  public static final Byte stateFlagKey = codeFortyThree;
  public static final Byte eventIdKey = codeFortySeven;
  public static final Byte indexKey = codeFortyEight;
  public static final Byte countKey = codeFortyNine;
  public static final Byte extra1Key = codeFiftyOne;
  public static final Byte extra2Key = codeFiftyTwo;
  public static final Byte keyStatus = codeFiftyNine;
  public static final Byte keyMode = codeSixty;
  public static final Byte keySlotCount = codeSixtyTwo;
  public static final Byte keyMinPlayers = codeSixtySix;
  public static final Byte keyWaitTime = codeSixtySeven;
  public static final Byte keyFlag = codeSixtyEight;
  public static final Byte keyAction = codeSixtyNine;
  // Buddy commands; the reply echoes the flag, and the top bit marks a removal.
  public static final Byte BUDDY_ADD = new Byte((byte) 0x7F);
  /**
   * (byte)0x80 is -128, the only value among these constants with the sign bit set; 0x7F is 127.
   */
  public static final Byte BUDDY_REMOVE = new Byte((byte) 0x80);
  /**
   * Element 0 is the request in flight. dispatchHead sends it, and processResponse removes it once
   * its reply is handled. Later elements wait their turn.
   */
  public static Vector pendingRequests = new Vector();
  /**
   * Replaced by a new TransportSender in dispatchHead when it is null or has stopped; otherwise it
   * is reused for each send.
   */
  public static TransportSender currentConnection = null;
  /**
   * Must be set before pump runs, because timeouts, polling and replies all dereference session
   * and listener.
   */
  public static Session session = null;
  public static MessageHandler listener;
  /**
   * Counts timed-out attempts for the head request. It is reset to 0 when a send starts from idle,
   * and reaching 3 closes the client.
   */
  public static int retryCount;
  /**
   * Post-incremented for each queued or requeued request. Being a short, it wraps from 32767 to
   * -32768.
   */
  public static short sequenceNumber;
  public static long elapsedMillis;
  public static short flagBits;
  public static short protocolVersion;
  public static boolean enabled = true;
  public static long sendStartTime;
  /**
   * True from dispatchHead until processResponse finishes a reply whose mode is not 5, or until a
   * status-129 reply; while it is true, pump neither sends nor polls.
   */
  public static boolean awaitingReply;
  /**
   * Once set by the third timeout, pump returns at once on every call, and no method here clears
   * it.
   */
  public static boolean closed;
  /**
   * Poll intervals in milliseconds. currentTimeoutMs starts at normalTimeoutMs, drops to
   * shortTimeoutMs after channel 65 with a nonzero flag, and channels 17, 31, 38, 47, 62, 68 and
   * 70 restore it.
   */
  public static int normalTimeoutMs = 30000;
  public static int shortTimeoutMs = 8000;
  public static int retryDelayMs = 4000;
  /**
   * Zero turns off backoff, so the multiplier stays at its current value, 1 unless changed
   * elsewhere.
   */
  public static int backoffStep = 0;
  public static int maxBackoffMultiplier = 3;
  public static int currentTimeoutMs = normalTimeoutMs;
  /**
   * Gates both the timed poll in pump and the backoff arithmetic in enqueueResponses.
   */
  public static boolean autoRetry = true;
  /**
   * When false, enqueueResponses queues incoming messages without handling them;
   * processNextMessage can still drain them one at a time.
   */
  public static boolean processing = true;
  public static int backoffMultiplier = 1;
  /**
   * Number of consecutive replies that carried no messages; backoffMultiplier is derived from it.
   */
  public static int idleCount;
  /**
   * Absolute time in milliseconds after which an idle pump queues another poll; enqueueResponses
   * sets it after every reply.
   */
  public static long nextRetryTime;
  /**
   * Set by channels 47, 62, 68 and 70 when their flag is 1, making the next poll wait
   * retryDelayMs. It is cleared by a message with code 70 and restores normal timing.
   */
  public static boolean expedited;
  public static Hashtable currentMessage;
  public static int currentCode;
  /**
   * One object reused as the poll request. enqueueOutgoing refills and re-adds it each time, so it
   * must be non-null whenever sessionData is set.
   */
  public static HttpExchange outgoingMessage;
  /**
   * Vector of Hashtables, each carrying a Byte under the string key "Code". It is handled front
   * first by processNextMessage.
   */
  public static Vector messageQueue = new Vector();
  public static Object tempValue;
  // Only written: reply latency and send duration (ms) as statistics, and the game reset at login.
  public static short lastLatency;
  public static short lastSendDuration;
  public static Object currentGame;

  public static void pump()
  {
    // After the third failed attempt, nothing more is sent.
    if (closed) {
      return;
    }
    if (!awaitingReply)
    {
      synchronized (pendingRequests)
      {
        // The lock covers only the idle branch. processResponse and enqueueOutgoing change
        // pendingRequests without it.
        if (pendingRequests.size() > 0)
        {
          // A fresh dispatch starts its own retry count. Resends below go straight to dispatchHead
          // and keep counting.
          retryCount = 0;
          dispatchHead();
        }
        else
        {
          if (autoRetry) {
            // Polls only when the queue is empty and the interval set by enqueueResponses has
            // passed.
            if (nextRetryTime < System.currentTimeMillis()) {
              enqueueOutgoing();
            }
          }
        }
      }
    }
    else if ((awaitingReply) && (currentConnection.lastResult == -1))
    {
      // no reply yet: resend after 20 seconds, give up after the third attempt
      elapsedMillis = (System.currentTimeMillis() - sendStartTime);
      // dispatchHead resets sendStartTime on each resend, so every attempt gets its own 20-second
      // window. Attempts 1 and 2 resend, and attempt 3 gives up, roughly 60 seconds after the
      // first send.
      if (elapsedMillis > 20000L)
      {
        retryCount += 1;
        if (retryCount >= 3)
        {
          // Clearing awaitingReply and setting closed stops any further send or poll.
          awaitingReply = false;
          closed = true;
          if (currentConnection.busy) {
            currentConnection.stop();
          }
          // Reports 202 when no sessionData is held and 200 otherwise, passing the attempt count,
          // here 3.
          if (session.sessionData == null) {
            listener.onIntUpdate(202, retryCount);
          } else {
            listener.onIntUpdate(200, retryCount);
          }
          return;
        }
        // A send still running is stopped before the same head request is handed over again.
        if (currentConnection.busy) {
          currentConnection.stop();
        }
        dispatchHead();
        // Event 0 tells the listener a resend happened, with the attempt number, 1 or 2.
        listener.onIntUpdate(0, retryCount);
      }
    }
  }

  private static void dispatchHead()
  {
    // Marks the head as in flight and starts its timeout clock before anything is handed to the
    // connection.
    awaitingReply = true;
    sendStartTime = System.currentTimeMillis();
    // Pending Session.emptyData is attached to the head under key 61 once, then replaced by an
    // empty array, so a resend does not attach it again.
    if (Session.emptyData.length > 0)
    {
      ((HttpExchange)pendingRequests.elementAt(0)).putOutgoing(codeSixtyOne, Session.emptyData);
      Session.emptyData = new byte[0];
    }
    // A stopped sender is never reused; a new one is made instead.
    if ((currentConnection == null) || (currentConnection.stopped)) {
      currentConnection = new TransportSender();
    }
    // The head stays in pendingRequests; only processResponse removes it.
    currentConnection.setPendingRequest((HttpExchange)pendingRequests.elementAt(0));
  }

  public static void enqueueOutgoing()
  {
    // With no sessionData nothing is queued; channel 20 in processResponse clears them, which
    // stops polling.
    if (session.sessionData == null) {
      return;
    }
    // Sends an empty client id while there is no playerTable.
    outgoingMessage.putOutgoing(codeFour, session.playerTable == null ? "" : session.playerTable.getClientId());
    outgoingMessage.putOutgoing(codeThree, session.sessionData);
    // The same outgoingMessage object is queued every time, so a key 61 that dispatchHead attached
    // to it on an earlier send would otherwise go out again.
    outgoingMessage.outgoing.remove(codeSixtyOne);
    outgoingMessage.sequence = (sequenceNumber++);
    pendingRequests.addElement(outgoingMessage);
  }

  public static void enqueueResponses(Vector responses)
  {
    // Example: with currentTimeoutMs 30000 and backoffMultiplier 2, the next poll is due 60000 ms
    // from now. When expedited is set, it is due after retryDelayMs, 4000 ms.
    nextRetryTime = (System.currentTimeMillis() + currentTimeoutMs * backoffMultiplier);
    if (expedited) {
      nextRetryTime = (System.currentTimeMillis() + retryDelayMs);
    }
    // The multiplier is recomputed after nextRetryTime is set, so a change affects the interval
    // chosen on the next reply, not this one.
    if ((backoffStep > 0) && (autoRetry)) {
      if ((responses == null) || (responses.size() == 0))
      {
        idleCount += 1;
        // Example with backoffStep 2: idleCount 1 gives 1/2+1 = 1, 2 gives 2, 4 gives 3, and 6
        // gives 4, which is capped to maxBackoffMultiplier 3. A reply with messages resets both
        // values.
        backoffMultiplier = (idleCount / backoffStep + 1);
        backoffMultiplier = Math.min(backoffMultiplier, maxBackoffMultiplier);
      }
      else
      {
        idleCount = 0;
        backoffMultiplier = 1;
      }
    }
    if ((responses != null) && (responses.size() > 0))
    {
      if (messageQueue.size() == 0)
      {
        // An empty queue adopts the caller's Vector itself rather than copying it.
        messageQueue = responses;
      }
      else
      {
        int size = responses.size();

        // When messages are already waiting, the new ones are appended after them in order, and
        // the caller's Vector is then emptied.
        for (int i = 0; i < size; i++) {
          messageQueue.addElement(responses.elementAt(i));
        }
        responses.removeAllElements();
        responses = null;
      }
    }
    // Drains the whole queue in arrival order unless processing is false.
    while ((processing) && (messageQueue.size() > 0))
    {
      processNextMessage();
    }
  }

  public static boolean processNextMessage()
  {
    if (messageQueue.size() == 0) {
      return false;
    }
    currentMessage = ((Hashtable)messageQueue.elementAt(0));
    // Each message must hold a Byte under the string key "Code".
    currentCode = ((Byte)currentMessage.get("Code")).byteValue();
    // Code 71 always restores the normal interval, while code 70 does so only when a short retry
    // was pending.
    if (((expedited) && (currentCode == 70)) || (currentCode == 71))
    {
      currentTimeoutMs = normalTimeoutMs;
      expedited = false;
    }
    // The playerTable sees each message before the listener does, and only while a table exists.
    if (session.playerTable != null) {
      session.playerTable.onEvent(currentCode, currentMessage);
    }
    listener.onTableUpdate(currentCode, currentMessage);
    // Removal waits until after both callbacks, so handlers still find the message at index 0.
    if (messageQueue.size() > 0) {
      messageQueue.removeElementAt(0);
    }
    return messageQueue.size() > 0;
  }

  public static void processResponse(HttpExchange exchange)
  {
    // Key 3 replaces sessionData whenever present, before any channel handling, so later polls
    // from enqueueOutgoing carry the newest value.
    tempValue = exchange.getIncoming(codeThree);
    if (tempValue != null) {
      session.sessionData = ((byte[])tempValue);
    }
    tempValue = exchange.getIncoming(codeTwo);
    // A string under key 2 becomes the room id for mode-6 requests and the server URL otherwise;
    // it is also stored on the exchange's url.
    if (tempValue != null)
    {
      if (exchange.requestMode == 6) {
        session.setRoomId((String)tempValue);
      } else {
        session.setServerUrl((String)tempValue);
      }
      exchange.url = ((String)tempValue);
    }
    // status 129: requeue the same request under the next sequence number
    if (exchange.status == 129)
    {
      // The exchange stays at the head of pendingRequests and awaitingReply is cleared, so the
      // next pump resends it; returning here skips the listener and enqueueResponses. The exchange
      // takes the counter's current value and the counter moves on.
      exchange.sequence = (sequenceNumber++);
      exchange.incoming.clear();
      exchange.status = 0;
      awaitingReply = false;
      return;
    }
    // Status 503 raises an extra event, but the reply is still handled normally below.
    if (exchange.status == 503) {
      listener.onIntUpdate(503, 0);
    }
    // Mode-6 replies skip the channel switch and hand status, channel and raw incoming table to
    // one callback.
    if (exchange.requestMode == 6)
    {
      listener.onTableByteUpdate(exchange.status, exchange.channel, exchange.incoming);
    }
    else
    {
      switch (exchange.channel) {
      case 0:
        listener.onClose(exchange.status);
        break;
      case 5:
        listener.onBytesUpdate(exchange.status, (byte[])exchange.getIncoming(codeTwentyFour));
        break;
      case 31:
      case 17:
        // Only a successful reply drops playerTable and restores the normal timeout; onReset is
        // called either way.
        if (exchange.status == 0)
        {
          session.playerTable = null;
          currentTimeoutMs = normalTimeoutMs;
        }
        listener.onReset(exchange.status);
        break;
      case 20:
        session.playerTable = null;
        // Clearing sessionData stops enqueueOutgoing from queuing further polls.
        session.sessionData = null;
        listener.onClear(exchange.status);
        break;
      case 2:
      case 6:
        listener.onNamedStringUpdate(exchange.status, (String)exchange.getIncoming(codeThirteen));
        break;
      case 47:
      case 62:
      case 68:
      case 70:
        session.handleResponse(exchange);
        // The flag comes from key 56 and defaults to 0 when absent.
        byte nB = exchange.getIncoming(codeFiftySix) != null ? ((Byte)exchange.getIncoming(codeFiftySix)).byteValue() : 0;

        // Channel 62 always counts as flag 1, so its replies always make the next poll wait only
        // retryDelayMs.
        if (exchange.channel == 62) {
          nB = 1;
        }
        // The normal interval is restored first; expedited then shortens only the next wait.
        currentTimeoutMs = normalTimeoutMs;
        if (nB == 1) {
          expedited = true;
        }
        listener.onByteUpdate(exchange.status, nB);
        break;
      case 45:
        // On status 0, key 56 must hold a Byte; on failure, 0 is passed instead.
        listener.onEntryUpdate(exchange.status, (String)exchange.getIncoming(codeFortyFour), exchange.status == 0 ? ((Byte)exchange.getIncoming(codeFiftySix)).byteValue() : 0, (String)exchange.getIncoming(codeSeventyThree), (String)exchange.getIncoming(codeSeventyFour), (String[])exchange.getIncoming(codeSixtyThree));
        break;
      case 44:
        // Counts are read only on success. Without key 57, accessLevels becomes nB zeros, which is
        // an empty array on failure.
        nB = 0;
        byte oldIndex = 0;

        if (exchange.status == 0)
        {
          nB = ((Byte)exchange.getIncoming(codeFiftyFour)).byteValue();
          oldIndex = ((Byte)exchange.getIncoming(codeFiftyFive)).byteValue();
        }
        int[] accessLevels = (int[])exchange.getIncoming(codeFiftySeven);
        if (accessLevels == null) {
          accessLevels = new int[nB];
        }
        listener.onFullSnapshot(exchange.status, nB, oldIndex, (String[])exchange.getIncoming(codeEleven), (byte[])exchange.getIncoming(codeFiftySix), (String[])exchange.getIncoming(codeSeventyThree), (String[])exchange.getIncoming(codeSeventyFour), accessLevels);
        break;
      case 27:
        // Needs session.playerTable to be non-null; mode is set whatever the status, unlike
        // channel 30 which sets it only on status 0.
        session.playerTable.mode = 3;
        listener.onRefresh(exchange.status);
        break;
      case 30:
        if (exchange.status == 0) {
          session.playerTable.mode = 2;
        }
        listener.onRefresh(exchange.status);
        break;
      case 41:
        listener.onFinish(exchange.status);
        break;
      case 42:
        tempValue = exchange.getIncoming(codeThirty);
        // Example with a limit of 20: a successful reply carrying 20 or more messages re-appends
        // the same exchange under a new sequence number instead of calling onPause. The head
        // removal at the end then drops only its front copy.
        if ((exchange.status == 0) && (((Vector)tempValue).size() >= PlayerTable.defaultLimit.intValue()))
        {
          exchange.sequence = (sequenceNumber++);
          pendingRequests.addElement(exchange);
        }
        else {
          listener.onPause(exchange.status);
        }
        break;
      case 54:
      case 29:
      case 28:
      case 21:
        listener.onResume(exchange.status);
        break;
      case 22:
        // Only statuses 113 and 108 reach the listener; every other status on channel 22 gives no
        // callback.
        if ((exchange.status == 113) || (exchange.status == 108)) {
          listener.onResume(exchange.status);
        }
        break;
      case 103:
        listener.onStop(exchange.status);
        break;
      case 72:
        listener.onStart(exchange.status);
        break;
      case 69:
        listener.onStringUpdate(exchange.status, (String)exchange.getIncoming(codeFortyFive));
        break;
      case 58:
        if (exchange.status == 0) {
          listener.onStringListSet(exchange.status, (String[])exchange.getIncoming(codeFiftyEight));
        } else {
          listener.onStringListSet(exchange.status, null);
        }
        break;
      case 73:
        listener.onStringListRemoved(exchange.status, (String[])exchange.getIncoming(codeSixtyThree));
        break;
      case 53:
        listener.onStringListWithIndexes(exchange.status, (String[])exchange.getIncoming(codeThirteen), (int[])exchange.getIncoming(codeSixtyThree));
        break;
      case 48:
        listener.onStringListReplaced(exchange.status, (String[])exchange.getIncoming(codeFortySix));
        break;
      case 52:
      case 51:
      case 12:
        listener.onResume(exchange.status);
        break;
      case 16:
      case 15:
        listener.onStringListUpdate(exchange.status, (String[])exchange.getIncoming(codeThirtyThree));
        break;
      case 8:
      case 9:
      case 10:
        listener.onStringListAdded(exchange.status, (String[])exchange.getIncoming(codeFortyOne));
        break;
      case 36:
      case 37:
        int count;
        // On failure, count is 0 and key 57 is not read.
        if (exchange.status == 0) {
          count = ((Integer)exchange.getIncoming(codeFiftySeven)).intValue();
        } else {
          count = 0;
        }
        listener.onIntPairUpdate(exchange.status, count);
        break;
      case 18:
        if (exchange.status == 0) {
          // A successful reply builds a new PlayerTable from the exchange; the listener gets fixed
          // zeros for the byte and short.
          session.playerTable = new PlayerTable(exchange, session);
        }
        listener.onCompoundUpdate(exchange.status, (byte) 0, (short) 0, (String[])exchange.getIncoming(codeSixtyThree));
        break;
      case 59:
        listener.onCancel(exchange.status);
        break;
      case 11:
        listener.onIntAdded(exchange.status, exchange.status == 0 ? ((Integer)exchange.getIncoming(codeThirtyFive)).intValue() : 0);
        break;
      case 63:
        nB = exchange.getIncoming(codeFiftySix) != null ? ((Byte)exchange.getIncoming(codeFiftySix)).byteValue() : 0;

        listener.onByteFlagUpdate(exchange.status, nB);
        break;
      case 38:
        currentTimeoutMs = normalTimeoutMs;
        listener.onBoolUpdate(exchange.status, exchange.status == 0 ? ((Boolean)exchange.getIncoming(codeTwentySix)).booleanValue() : false);
        break;
      case 14:
        // Needs a non-null playerTable; the lobby name is taken from key 8 whatever the status.
        session.playerTable.lobbyName = ((String)exchange.getIncoming(codeEight));
        listener.onResume(exchange.status);
        break;
      case 65:
        nB = 0;
        short code = 0;

        if (exchange.status == 0)
        {
          code = ((Short)exchange.getIncoming(codeFiftyThree)).shortValue();
          nB = ((Byte)exchange.getIncoming(codeFiftySix)).byteValue();

          // Flag 0 builds a new PlayerTable. Any other flag keeps the table and shortens the poll
          // interval to shortTimeoutMs, for example 8000 ms times the backoff multiplier.
          if (nB == 0) {
            session.playerTable = new PlayerTable(exchange, session);
          } else {
            currentTimeoutMs = shortTimeoutMs;
          }
        }
        listener.onCompoundUpdate(exchange.status, nB, code, (String[])exchange.getIncoming(codeSixtyThree));
      }
    }

    // Messages pushed under key 30 are handled for every reply except status 129, including mode-6
    // replies.
    enqueueResponses((Vector)exchange.getIncoming(codeThirty));

    // A mode-5 reply leaves its request at the head and awaitingReply set.
    if (exchange.requestMode != 5)
    {
      if (pendingRequests.size() > 0) {
        pendingRequests.removeElementAt(0);
      }
      awaitingReply = false;
    }
  }

  // the store holds a single record
  public static void saveToStore(String data) {
    try
    {
      // Record IDs in a RecordStore start at 1, so record 1 is the one added on the first save and
      // later saves overwrite it. A RecordStoreException is swallowed, leaving earlier content;
      // the store is closed either way. Bytes use the platform default encoding, as loadFromStore
      // does.
      RecordStore store = RecordStore.openRecordStore("Neutron.Client.Lib", true);
      try
      {
        int numRecords = store.getNumRecords();
        // data must be non-null.
        byte[] bytes = data.getBytes();

        if (numRecords > 0) {
          store.setRecord(1, bytes, 0, bytes.length);
        } else {
          store.addRecord(bytes, 0, bytes.length);
        }
      } finally {
        store.closeRecordStore();
      }
    } catch (RecordStoreException e) {
    }
  }

  public static String loadFromStore() {
    // Returns an empty string when the store has no record or opening or reading fails.
    String data = "";
    try
    {
      // Passing true creates the store if it does not exist yet, so a first load leaves an empty
      // store behind.
      RecordStore store = RecordStore.openRecordStore("Neutron.Client.Lib", true);

      if (store.getNumRecords() > 0) {
        // Decodes record 1, the one saveToStore writes, with the platform default encoding.
        data = new String(store.getRecord(1));
      }
      store.closeRecordStore();
    } catch (RecordStoreException e) {
    }
    return data;
  }

  public static byte[] serializeMessage(Hashtable table, boolean closingPacket, byte packetType, short seq) {
    try
    {
      // A normal packet is headerBytes, a short protocolVersion, the byte 4, a short seq, the byte
      // 255, then packetType. A closing packet is closePacket, packetType and a 0 byte. Both then
      // give a short entry count and entries of a raw key byte followed by a tagged value.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(baos);

      if (!closingPacket)
      {
        out.write(HttpExchange.headerBytes);
        out.writeShort(protocolVersion);
        out.write(4);
        out.writeShort(seq);
        // DataOutputStream.write keeps the low 8 bits, so 255 goes out as one 0xFF byte.
        out.write(255);
      }
      else {
        out.write(HttpExchange.closePacket);
      }out.write(packetType);
      if (closingPacket) {
        out.write(0);
      }out.writeShort(table.size());
      // Hashtable enumeration order is unspecified, so entries may appear in any order; readers
      // look values up by key. Each key must be a Byte, or the cast fails and null is returned.
      Enumeration enumeration = table.keys();

      while (enumeration.hasMoreElements())
      {
        Byte key = (Byte)enumeration.nextElement();
        out.write(key.byteValue());

        // Example: key 5 with value "ab" takes 6 bytes: the key, the tag, a 2-byte UTF length of
        // 2, then the 2 characters.
        writeValue(out, table.get(key), true);
      }

      out.close();
      baos.close();
      return baos.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    }return null;
  }

  // each value is preceded by a one-character type tag when writeType is set
  public static void writeValue(DataOutputStream dStream, Object object, boolean writeType) throws IOException {
    // The tag, when written, is one byte before the payload. String arrays give their count as a
    // short, while byte and int arrays give theirs as an int.
    if ((object instanceof String)) {
      if (writeType) {
        dStream.writeByte(115);
      }
      dStream.writeUTF((String)object);
    } else if ((object instanceof String[])) {
      if (writeType) {
        dStream.writeByte(97);
      }
      dStream.writeShort(((String[])object).length);

      for (int temp = 0; temp < ((String[])object).length; temp++)
        dStream.writeUTF(((String[])object)[temp]);
    }
    else if ((object instanceof byte[])) {
      if (writeType) {
        dStream.writeByte(120);
      }
      // Raw bytes follow their int length without per-element tags.
      dStream.writeInt(((byte[])object).length);
      dStream.write((byte[])object, 0, ((byte[])object).length);
    }
    else if ((object instanceof int[])) {
      if (writeType) {
        dStream.writeByte(110);
      }
      // Each int is written as 4 big-endian bytes, which the 'n' branch of readValue reassembles.
      dStream.writeInt(((int[])object).length);

      for (int temp = 0; temp < ((int[])object).length; temp++)
        dStream.writeInt(((int[])object)[temp]);
    }
    else if ((object instanceof Hashtable))
    {
      writeHashtable(dStream, (Hashtable)object, writeType);
    } else if ((object instanceof Vector))
    {
      writeVector(dStream, (Vector)object, writeType);
    } else if ((object instanceof Boolean)) {
      if (writeType) {
        dStream.writeByte(111);
      }
      dStream.writeBoolean(((Boolean)object).booleanValue());
    } else if ((object instanceof Byte)) {
      if (writeType) {
        dStream.writeByte(98);
      }
      dStream.writeByte(((Byte)object).byteValue());
    } else if ((object instanceof Short)) {
      if (writeType) {
        dStream.writeByte(107);
      }
      dStream.writeShort(((Short)object).shortValue());
    } else if ((object instanceof Integer)) {
      if (writeType) {
        dStream.writeByte(105);
      }
      dStream.writeInt(((Integer)object).intValue());
    } else if ((object instanceof Long)) {
      if (writeType) {
        dStream.writeByte(108);
      }
      dStream.writeLong(((Long)object).longValue());
    } else {
      // Any other type, such as Character or Object[], throws IllegalStateException.
      throw new IllegalStateException("cannot serialize(): " + object.getClass());
    }
  }

  public static void writeHashtable(DataOutputStream out, Hashtable table, boolean writeType)
    throws IOException
  {
    // Keys and values inside a nested table are both tagged, unlike the top level in
    // serializeMessage, where keys are raw bytes.
    if (writeType) {
      out.writeByte(104);
    }
    out.writeShort(table.size());

    Enumeration e = table.keys();

    while (e.hasMoreElements())
    {
      Object o = e.nextElement();

      writeValue(out, o, true);
      writeValue(out, table.get(o), true);
    }
  }

  // only the first element carries the type tag; the rest share it
  public static void writeVector(DataOutputStream out, Vector vector, boolean writeType)
    throws IOException
  {
    boolean first = true;

    if (writeType) {
      out.writeByte(118);
    }
    out.writeShort(vector.size());

    Enumeration e = vector.elements();

    while (e.hasMoreElements())
    {
      Object o = e.nextElement();

      // Because later elements are untagged, every element must have the first element's type. For
      // example, two Strings give a tag, count 2, then two UTF strings. An empty Vector writes its
      // count and no element tag.
      writeValue(out, o, first);
      first = false;
    }
  }

  public static void readHashtableInto(InputStream inputStream, Hashtable table, boolean containsNull)
    throws IOException
  {
    // Reads a top-level body: an optional boolean that, when true, means no entries, then a short
    // count and entries of key byte, tag byte and value. Entries are added into the given table,
    // replacing equal keys.
    DataInputStream data = new DataInputStream(inputStream);
    boolean nullEntry = false;

    if (containsNull) {
      nullEntry = data.readBoolean();
    }
    if (!nullEntry)
    {
      short size = data.readShort();

      // A negative count reads no entries.
      for (int i = 0; i < size; i++)
      {
        byte key = data.readByte();
        char valueType = (char)data.readByte();
        Object value = readValue(data, valueType);
        if (value != null) table.put(new Byte(key), value);

      }

    }

    // Closing the DataInputStream closes the stream that was passed in as well.
    data.close();
  }

  public static Object readValue(DataInputStream data, char valueType) throws IOException {
    // Each case reads the payload that writeValue wrote for the same tag. An unknown tag throws
    // IllegalStateException, not IOException.
    switch (valueType)
    {
    case 's':
      return data.readUTF();
    case 'a':
      // The count is a signed short, so a value of 0x8000 or more reads as negative and is
      // rejected.
      int j = data.readShort();
      if (j < 0) {
        throw new IOException("deserialize(): negative length " + j);
      }
      String[] s = new String[j];

      for (int i = 0; i < j; i++) {
        s[i] = data.readUTF();
      }
      return s;
    case 'x':
      // The length is checked and read in bounded chunks by readBytes.
      int length = data.readInt();
      byte[] b = readBytes(data, length);

      return b;
    case 'b':
      return new Byte(data.readByte());
    case 'n':
      int l = data.readInt();
      // The bound keeps l * 4 from overflowing; for example, l = 3 reads 12 bytes.
      if ((l < 0) || (l > Integer.MAX_VALUE / 4)) {
        throw new IOException("deserialize(): invalid length " + l);
      }
      byte[] raw = readBytes(data, l * 4);
      int[] a = new int[l];

      for (int i = 0; i < a.length; i++) {
        int p = i * 4;
        // Big-endian rebuild: bytes 0, 0, 1, 2 give 258. Masking with 0xff stops sign extension of
        // negative bytes.
        a[i] = ((raw[p] & 0xff) << 24) | ((raw[p + 1] & 0xff) << 16) | ((raw[p + 2] & 0xff) << 8) | (raw[p + 3] & 0xff);
      }
      return a;
    case 'h':
      return readHashtable(data);
    case 'v':
      return readVector(data);
    case 'k':
      return new Short(data.readShort());
    case 'o':
      return new Boolean(data.readBoolean());
    case 'i':
      return new Integer(data.readInt());
    case 'l':
      return new Long(data.readLong());
    }
    throw new IllegalStateException("deserialize(): " + valueType);
  }

  /**
   * Reads in chunks of at most 4096 bytes, so a large claimed length does not allocate it all up
   * front. readFully throws EOFException if the stream ends early.
   */
  private static byte[] readBytes(DataInputStream data, int length) throws IOException {
    if (length < 0) {
      throw new IOException("deserialize(): negative length " + length);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
    byte[] buffer = new byte[Math.min(length, 4096)];
    int remaining = length;

    // Example: length 10000 reads 4096, 4096, then 1808. Length 0 skips the loop and returns an
    // empty array.
    while (remaining > 0) {
      int n = Math.min(remaining, buffer.length);
      data.readFully(buffer, 0, n);
      out.write(buffer, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  public static Hashtable readHashtable(DataInputStream dis) throws IOException {
    short size = dis.readShort();
    if (size < 0) {
      throw new IOException("deserialize(): negative size " + size);
    }
    Hashtable table = new Hashtable(size);

    for (int i = 0; i < size; i++) {
      // The key is read fully, tag and value, before the value's tag, matching writeHashtable. A
      // repeated key keeps the later value.
      table.put(readValue(dis, (char)dis.readByte()), readValue(dis, (char)dis.readByte()));
    }
    return table;
  }

  public static Vector readVector(DataInputStream dis) throws IOException {
    short size = dis.readShort();
    if (size < 0) {
      throw new IOException("deserialize(): negative size " + size);
    }
    Vector vector = new Vector(size);
    char valueType = ' ';

    // One tag is read only for a non-empty Vector, and every element is decoded with it.
    if (size > 0) {
      valueType = (char)dis.readByte();
    }
    for (int i = 0; i < size; i++) {
      vector.addElement(readValue(dis, valueType));
    }
    return vector;
  }
}
