/*
 * Keeps a client's account and connection state and turns each request into an HttpExchange
 * appended to MessageKinds.pendingRequests, rather than doing any network work itself. The
 * constructor registers this session and the callback in static MessageKinds fields, reads
 * application properties, restores the stored user id and creates the shared outgoing message.
 * Each request method creates an exchange with a channel byte, adds its parameters under
 * MessageKinds keys and queues it. handleResponse stores a new user id from a reply with result
 * code 0.
 */
package unnamed;

import java.util.Random;

import javax.microedition.midlet.MIDlet;

public class Session
{
    private final String tag;
    public static String sharedText;
    /**
     * Taken from the "Serial" application property, or "" when that property is absent. It is sent
     * with login and subscription requests.
     */
    public String serial;
    public String userName;
    public String password;
    public String extraData;
    /**
     * Sent with login requests only when non-null.
     */
    public String upsubId;
    public String clientInfo;
    /**
     * Static and shared by all sessions. connect, createAccount and requestSubscriptions set it,
     * turning a null token into "-".
     */
    public static String deviceToken;
    /**
     * Table name sent under playersKey by both score list requests. setScoreTable sets it.
     */
    public String scoreTable;
    public static boolean enabled;
    /**
     * Cleared at the start of every sendOperation.
     */
    public PlayerTable playerTable;
    /**
     * Set at construction from whether the stored id is empty, and cleared when a successful reply
     * brings a different id.
     */
    public boolean newUser;
    /**
     * Payload passed to most request exchanges; the login-style requests pass null instead.
     */
    public byte[] sessionData;
    public static byte[] emptyData;
    /**
     * Target of every request created after it is set.
     */
    public String serverUrl;
    public String roomId;
    public String appInfo;
    public String userId;
    /**
     * Sent only with login and subscription requests.
     */
    private String clientKey;
    public String version;
    
    /**
     * Requests created before this call were given the old URL string. Only the shared outgoing
     * message is retargeted here.
     */
    public void setServerUrl(final String serverUrl) {
        this.serverUrl = serverUrl;
        if (MessageKinds.outgoingMessage != null) {
            MessageKinds.outgoingMessage.url = this.serverUrl;
        }
    }
    
    public Session(final MIDlet midlet, final String appInfo, final String clientKey, final MessageHandler callback) {
        this.tag = "{Footprint.Client.Session}";
        this.serial = "";
        this.scoreTable = "";
        this.serverUrl = "http://neutron.exitgames.com/router/";
        this.userId = "";
        MessageKinds.session = this;
        MessageKinds.listener = callback;
        if (midlet.getAppProperty("Serial") != null) {
            this.serial = midlet.getAppProperty("Serial");
        }
        if (midlet.getAppProperty("MIDlet-Version") != null) {
            this.version = midlet.getAppProperty("MIDlet-Version");
        }
        // No assignment to upsubId comes before this check in the constructor, so the property is
        // always read here.
        if (this.upsubId == null) {
            this.upsubId = midlet.getAppProperty("UPSUBID");
        }
        // Replaces the empty id set above with the id held in the store.
        this.userId = MessageKinds.loadFromStore();
        this.newUser = (this.userId == "");
        // Seeds the shared sequence counter with a random 16-bit value for this session.
        MessageKinds.sequenceNumber = (short)new Random().nextInt();
        // Created with the URL and session data current at construction. setServerUrl keeps its
        // URL in step afterward.
        MessageKinds.outgoingMessage = new HttpExchange(this.serverUrl, this.sessionData, (byte)22);
        this.clientKey = clientKey;
        this.appInfo = appInfo;
    }
    
    public boolean isLoggedIn() {
        return this.userId != "";
    }
    
    /**
     * Resets MessageKinds' current game to null and its state to -1, then queues the login
     * operation. createAccount queues the same request without this reset.
     */
    public final void connect(final String userName, final String password, final String token) {
        this.userName = userName;
        this.password = password;
        Session.deviceToken = ((token == null) ? "-" : token);
        MessageKinds.currentGame = null;
        MessageKinds.state = -1;
        this.sendOperation((byte)47);
    }
    
    public void createAccount(final String userName, final String password, final String token) {
        this.userName = userName;
        this.password = password;
        Session.deviceToken = ((token == null) ? "-" : token);
        this.sendOperation((byte)62);
    }
    
    /**
     * Builds the request used by connect and createAccount, with no session data. It always
     * carries app info, user id, client key, serial, protocol, device token, user name and
     * password. Extra data, upsub id, client info, platform and version are added only when
     * non-null.
     */
    public void sendOperation(final byte channel) {
        this.playerTable = null;
        // The platform property may be null, so it is added only when present.
        final String platform = System.getProperty("microedition.platform");
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, null, channel);
        httpExchange.putOutgoing(MessageKinds.appVersionInfoKey, this.appInfo);
        httpExchange.putOutgoing(MessageKinds.userIdKey, this.userId);
        httpExchange.putOutgoing(MessageKinds.clientKeyKey, this.clientKey);
        httpExchange.putOutgoing(MessageKinds.serialKey, this.serial);
        httpExchange.putOutgoing(MessageKinds.protocolKey, "4.0.1.J2ME");
        httpExchange.putOutgoing(MessageKinds.deviceTokenKey, Session.deviceToken);
        httpExchange.putOutgoing(MessageKinds.commandKey, this.userName);
        httpExchange.putOutgoing(MessageKinds.passwordKey, this.password);
        if (this.extraData != null) {
            httpExchange.putOutgoing(MessageKinds.extraDataKey, this.extraData);
        }
        if (this.upsubId != null) {
            httpExchange.putOutgoing(MessageKinds.upsubIdKey, this.upsubId);
        }
        if (this.clientInfo != null) {
            httpExchange.putOutgoing(MessageKinds.clientInfoKey, this.clientInfo);
        }
        if (platform != null) {
            httpExchange.putOutgoing(MessageKinds.platformKey, platform);
        }
        if (this.version != null) {
            httpExchange.putOutgoing(MessageKinds.versionKey, this.version);
        }
        MessageKinds.pendingRequests.addElement(httpExchange);
    }
    
    /**
     * Only a reply whose result code is present and equal to 0 is used. A user id that differs
     * from the current one is adopted, persisted to the store and clears newUser. Any other reply
     * changes nothing.
     */
    public void handleResponse(final HttpExchange httpExchange) {
        final Integer resultCode = (Integer)httpExchange.getIncoming(MessageKinds.resultCodeKey);
        if (resultCode != null && resultCode.intValue() == 0) {
            final String newUserId = (String)httpExchange.getIncoming(MessageKinds.userIdKey);
            if (!this.userId.equals(newUserId)) {
                this.userId = newUserId;
                MessageKinds.saveToStore(this.userId);
                this.newUser = false;
            }
        }
    }
    
    public void sendLogout() {
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, this.sessionData, (byte)20);
        MessageKinds.pendingRequests.addElement(httpExchange);
    }
    
    public void requestBuddyList() {
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, this.sessionData, (byte)44);
        MessageKinds.pendingRequests.addElement(httpExchange);
    }
    
    /**
     * The buddy id goes under commandKey and the command byte under chatTypeKey.
     */
    public void sendBuddyChange(final String buddyId, final Byte command) {
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, this.sessionData, (byte)45);
        httpExchange.putOutgoing(MessageKinds.commandKey, buddyId);
        httpExchange.putOutgoing(MessageKinds.chatTypeKey, command);
        MessageKinds.pendingRequests.addElement(httpExchange);
    }
    
    /**
     * Shares sendNamed, so a null or empty format is replaced by its default.
     */
    public void requestInvitations(final String format) {
        this.sendNamed((byte)16, format);
    }
    
    private void sendNamed(final byte channel, String format) {
        // A null or empty template falls back to the default format.
        if (format == null || format.length() == 0) {
            format = "{a}$${n}$${d}$${p}";
        }
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, this.sessionData, channel);
        httpExchange.putOutgoing(MessageKinds.messageKey, format);
        MessageKinds.pendingRequests.addElement(httpExchange);
    }
    
    public void declineInvitation(final String tableId) {
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, this.sessionData, (byte)31);
        httpExchange.putOutgoing(MessageKinds.nameKey, tableId);
        MessageKinds.pendingRequests.addElement(httpExchange);
    }
    
    /**
     * Unlike declining, accepting also sends the reply format template that requestTable uses.
     */
    public void acceptInvitation(final String tableId) {
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, this.sessionData, (byte)18);
        httpExchange.putOutgoing(MessageKinds.nameKey, tableId);
        httpExchange.putOutgoing(MessageKinds.messageKey, "{n}$${un}$${s}$${k}$${ui}$${ul}");
        MessageKinds.pendingRequests.addElement(httpExchange);
    }
    
    /**
     * Invitees are added only when non-null, so requestRandomTable sends none. The counts and flag
     * are boxed as Integer and the type as Byte before being stored in the exchange.
     */
    public void requestTable(final String[] invitees, final int slots, final int minPlayers, final String tableName, final int flag, final byte type) {
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, this.sessionData, (byte)65);
        if (invitees != null) {
            httpExchange.putOutgoing(MessageKinds.listKey, invitees);
        }
        httpExchange.putOutgoing(MessageKinds.moveIndexKey, new Integer(slots));
        httpExchange.putOutgoing(MessageKinds.moveCountKey, new Integer(minPlayers));
        httpExchange.putOutgoing(MessageKinds.moveDataKey, tableName);
        httpExchange.putOutgoing(MessageKinds.moveFlagKey, new Integer(flag));
        httpExchange.putOutgoing(MessageKinds.moveTypeKey, new Byte(type));
        httpExchange.putOutgoing(MessageKinds.messageKey, "{n}$${un}$${s}$${k}$${ui}$${ul}");
        MessageKinds.pendingRequests.addElement(httpExchange);
    }
    
    public void requestPrivateTable(final String[] invitees, final int slots, final int minPlayers, final String tableName) {
        // A private table is a table request with flag 0 and type 0.
        this.requestTable(invitees, slots, minPlayers, tableName, 0, (byte)0);
    }
    
    public void requestRandomTable(final int slots, final int minPlayers, final String tableName) {
        // An auto match is a table request with no invitees, flag 0 and type 2.
        this.requestTable(null, slots, minPlayers, tableName, 0, (byte)2);
    }
    
    public void saveAccountFields(final String[] fields) {
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, this.sessionData, (byte)41);
        httpExchange.putOutgoing(MessageKinds.namesKey, fields);
        MessageKinds.pendingRequests.addElement(httpExchange);
    }
    
    public void setScoreTable(final String scoreTable) {
        this.scoreTable = scoreTable;
    }
    
    /**
     * Here several table names go under playersKey, whereas the list requests send the single
     * scoreTable under that same key.
     */
    public void submitScore(final String[] scoreTables, final long points, final byte flag, final String[] labels, final String format) {
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, this.sessionData, (byte)53);
        httpExchange.putOutgoing(MessageKinds.stateKey, new Long(points));
        httpExchange.putOutgoing(MessageKinds.playersKey, scoreTables);
        httpExchange.putOutgoing(MessageKinds.stateFlagKey, new Byte(flag));
        httpExchange.putOutgoing(MessageKinds.namesKey, labels);
        httpExchange.putOutgoing(MessageKinds.messageKey, format);
        MessageKinds.pendingRequests.addElement(httpExchange);
    }
    
    /**
     * The starting position goes under eventIdKey and the stored scoreTable under playersKey.
     * queueListRequest adds the count, format and extras and queues the request.
     */
    public void requestTopScores(final int first, final int count, final String format, final String extra1, final String extra2) {
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, this.sessionData, (byte)8);
        httpExchange.putOutgoing(MessageKinds.eventIdKey, new Integer(first));
        httpExchange.putOutgoing(MessageKinds.playersKey, this.scoreTable);
        this.queueListRequest(httpExchange, count, format, extra1, extra2);
    }
    
    /**
     * The user id goes under commandKey and the offset under indexKey. The rest is shared with
     * requestTopScores through queueListRequest.
     */
    public void requestScoresAround(final String userId, final int offset, final int count, final String format, final String extra1, final String extra2) {
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, this.sessionData, (byte)10);
        httpExchange.putOutgoing(MessageKinds.commandKey, userId);
        httpExchange.putOutgoing(MessageKinds.playersKey, this.scoreTable);
        httpExchange.putOutgoing(MessageKinds.indexKey, new Integer(offset));
        this.queueListRequest(httpExchange, count, format, extra1, extra2);
    }
    
    private void queueListRequest(final HttpExchange httpExchange, final int count, String format, final String extra1, String extra2) {
        // A null or empty format falls back to the default; a null extra value is sent as "".
        if (format == null || format.length() == 0) {
            format = "{i}$${p,2}. {un} ({s})$${ui}";
        }
        if (extra2 == null) {
            extra2 = "";
        }
        httpExchange.putOutgoing(MessageKinds.countKey, new Integer(count));
        httpExchange.putOutgoing(MessageKinds.messageKey, format);
        // extra1 is passed through unchanged, so a null extra1 is stored as null, unlike extra2.
        httpExchange.putOutgoing(MessageKinds.extra1Key, extra1);
        httpExchange.putOutgoing(MessageKinds.extra2Key, extra2);
        MessageKinds.pendingRequests.addElement(httpExchange);
    }
    
    public void setRoomId(final String roomId) {
        this.roomId = roomId;
    }
    
    /**
     * Only a null format gets the default here; an empty one is sent as is. The token follows the
     * same rule as connect, with null turned into "-".
     */
    public void requestSubscriptions(String format, final String token) {
        if (format == null) {
            format = "{i}$${pp}$${mp}$${t} {p:0.00} {d}";
        }
        Session.deviceToken = ((token == null) ? "-" : token);
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, this.sessionData, (byte)48);
        httpExchange.putOutgoing(MessageKinds.appVersionInfoKey, this.appInfo);
        httpExchange.putOutgoing(MessageKinds.clientKeyKey, this.clientKey);
        httpExchange.putOutgoing(MessageKinds.userIdKey, this.userId);
        httpExchange.putOutgoing(MessageKinds.messageKey, format);
        httpExchange.putOutgoing(MessageKinds.serialKey, this.serial);
        httpExchange.putOutgoing(MessageKinds.deviceTokenKey, Session.deviceToken);
        MessageKinds.pendingRequests.addElement(httpExchange);
    }
    
    /**
     * The format is sent exactly as given, with no default.
     */
    public void requestAccountFields(final String userId, final String format) {
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, this.sessionData, (byte)58);
        httpExchange.putOutgoing(MessageKinds.messageKey, format);
        httpExchange.putOutgoing(MessageKinds.commandKey, userId);
        MessageKinds.pendingRequests.addElement(httpExchange);
    }
    
    static {
        Session.enabled = true;
        Session.emptyData = new byte[0];
    }
}
