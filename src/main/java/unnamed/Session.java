package unnamed;

import java.util.Random;

import javax.microedition.midlet.MIDlet;

/**
 * Client session state. It builds outgoing HTTP requests and appends them to the shared
 * pending-request queue.
 */
public class Session
{
    private final String tag;
    public static String sharedText;
    public String serial;
    public String userName;
    public String password;
    public String extraData;
    public String upsubId;
    public String clientInfo;
    public static String deviceToken;
    public String comment;
    public static boolean enabled;
    public PlayerTable playerTable;
    public boolean newUser;
    public byte[] sessionData;
    public static byte[] emptyData;
    public String serverUrl;
    public String roomId;
    public String appInfo;
    public String userId;
    private String clientKey;
    public String version;
    
    public void setServerUrl(final String serverUrl) {
        this.serverUrl = serverUrl;
        // Keeps the already-created exchange pointed at the same URL.
        if (MessageKinds.outgoingMessage != null) {
            MessageKinds.outgoingMessage.url = this.serverUrl;
        }
    }
    
    public Session(final MIDlet midlet, final String appInfo, final String clientKey, final MessageHandler callback) {
        this.tag = "{Footprint.Client.Session}";
        this.serial = "";
        this.comment = "";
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
        if (this.upsubId == null) {
            this.upsubId = midlet.getAppProperty("UPSUBID");
        }
        this.userId = MessageKinds.loadFromStore();
        // The identity comparison with "" only matches when the stored ID is the same interned
        // literal; an equal string built at runtime does not.
        this.newUser = (this.userId == "");
        // Seeds the shared sequence counter with a random 16-bit value for this session.
        MessageKinds.sequenceNumber = (short)new Random().nextInt();
        MessageKinds.outgoingMessage = new HttpExchange(this.serverUrl, this.sessionData, (byte)22);
        this.clientKey = clientKey;
        this.appInfo = appInfo;
    }
    
    public boolean isLoggedIn() {
        return this.userId != "";
    }
    
    public final void connect(final String userName, final String password, final String token) {
        this.userName = userName;
        this.password = password;
        // A null token is sent as "-".
        Session.deviceToken = ((token == null) ? "-" : token);
        MessageKinds.currentGame = null;
        MessageKinds.state = -1;
        this.sendOperation((byte)47);
    }
    
    public void createGame(final String userName, final String password, final String token) {
        this.userName = userName;
        this.password = password;
        Session.deviceToken = ((token == null) ? "-" : token);
        this.sendOperation((byte)62);
    }
    
    public void sendOperation(final byte b) {
        // Clears player data so it is not reused after the next login or game creation.
        this.playerTable = null;
        final String property = System.getProperty("microedition.platform");
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, null, b);
        httpExchange.putOutgoing(MessageKinds.appVersionInfoKey, this.appInfo);
        httpExchange.putOutgoing(MessageKinds.userIdKey, this.userId);
        httpExchange.putOutgoing(MessageKinds.clientKeyKey, this.clientKey);
        httpExchange.putOutgoing(MessageKinds.serialKey, this.serial);
        httpExchange.putOutgoing(MessageKinds.protocolKey, "4.0.1.J2ME");
        httpExchange.putOutgoing(MessageKinds.deviceTokenKey, Session.deviceToken);
        httpExchange.putOutgoing(MessageKinds.commandKey, this.userName);
        httpExchange.putOutgoing(MessageKinds.passwordKey, this.password);
        // Optional fields are added only when set, so absent values are never sent as null.
        if (this.extraData != null) {
            httpExchange.putOutgoing(MessageKinds.extraDataKey, this.extraData);
        }
        if (this.upsubId != null) {
            httpExchange.putOutgoing(MessageKinds.upsubIdKey, this.upsubId);
        }
        if (this.clientInfo != null) {
            httpExchange.putOutgoing(MessageKinds.clientInfoKey, this.clientInfo);
        }
        if (property != null) {
            httpExchange.putOutgoing(MessageKinds.platformKey, property);
        }
        if (this.version != null) {
            httpExchange.putOutgoing(MessageKinds.versionKey, this.version);
        }
        MessageKinds.pendingRequests.addElement(httpExchange);
    }
    
    public void handleResponse(final HttpExchange httpExchange) {
        final Integer n = (Integer)httpExchange.getIncoming(MessageKinds.resultCodeKey);
        // Only a result code of 0 updates and stores the user ID, and only when it differs from
        // the current one.
        if (n != null && n.intValue() == 0) {
            final String s = (String)httpExchange.getIncoming(MessageKinds.userIdKey);
            if (!this.userId.equals(s)) {
                this.userId = s;
                MessageKinds.saveToStore(this.userId);
                this.newUser = false;
            }
        }
    }
    
    public void sendPing() {
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, this.sessionData, (byte)20);
        MessageKinds.pendingRequests.addElement(httpExchange);
    }
    
    public void sendLeave() {
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, this.sessionData, (byte)44);
        MessageKinds.pendingRequests.addElement(httpExchange);
    }
    
    public void sendChat(final String s, final Byte b) {
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, this.sessionData, (byte)45);
        httpExchange.putOutgoing(MessageKinds.commandKey, s);
        httpExchange.putOutgoing(MessageKinds.chatTypeKey, b);
        MessageKinds.pendingRequests.addElement(httpExchange);
    }
    
    public void sendRaise(final String s) {
        this.sendNamed((byte)16, s);
    }
    
    private void sendNamed(final byte b, String s) {
        // A null or empty template falls back to the default format.
        if (s == null || s.length() == 0) {
            s = "{a}$${n}$${d}$${p}";
        }
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, this.sessionData, b);
        httpExchange.putOutgoing(MessageKinds.messageKey, s);
        MessageKinds.pendingRequests.addElement(httpExchange);
    }
    
    public void sendJoin(final String s) {
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, this.sessionData, (byte)31);
        httpExchange.putOutgoing(MessageKinds.nameKey, s);
        MessageKinds.pendingRequests.addElement(httpExchange);
    }
    
    public void sendLeaveRoom(final String s) {
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, this.sessionData, (byte)18);
        httpExchange.putOutgoing(MessageKinds.nameKey, s);
        httpExchange.putOutgoing(MessageKinds.messageKey, "{n}$${un}$${s}$${k}$${ui}$${ul}");
        MessageKinds.pendingRequests.addElement(httpExchange);
    }
    
    public void sendMove(final String[] array, final int n, final int n2, final String s, final int n3, final byte b) {
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, this.sessionData, (byte)65);
        if (array != null) {
            httpExchange.putOutgoing(MessageKinds.listKey, array);
        }
        httpExchange.putOutgoing(MessageKinds.moveIndexKey, new Integer(n));
        httpExchange.putOutgoing(MessageKinds.moveCountKey, new Integer(n2));
        httpExchange.putOutgoing(MessageKinds.moveDataKey, s);
        httpExchange.putOutgoing(MessageKinds.moveFlagKey, new Integer(n3));
        httpExchange.putOutgoing(MessageKinds.moveTypeKey, new Byte(b));
        httpExchange.putOutgoing(MessageKinds.messageKey, "{n}$${un}$${s}$${k}$${ui}$${ul}");
        MessageKinds.pendingRequests.addElement(httpExchange);
    }
    
    public void sendMoveSimple(final String[] array, final int n, final int n2, final String s) {
        // A simple move is a move with flag 0 and type 0.
        this.sendMove(array, n, n2, s, 0, (byte)0);
    }
    
    public void sendRequest(final int n, final int n2, final String s) {
        // A request is a move with no list, flag 0 and type 2.
        this.sendMove(null, n, n2, s, 0, (byte)2);
    }
    
    public void sendList(final String[] array) {
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, this.sessionData, (byte)41);
        httpExchange.putOutgoing(MessageKinds.namesKey, array);
        MessageKinds.pendingRequests.addElement(httpExchange);
    }
    
    public void setComment(final String comment) {
        this.comment = comment;
    }
    
    public void sendState(final String[] array, final long n, final byte b, final String[] array2, final String s) {
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, this.sessionData, (byte)53);
        httpExchange.putOutgoing(MessageKinds.stateKey, new Long(n));
        httpExchange.putOutgoing(MessageKinds.playersKey, array);
        httpExchange.putOutgoing(MessageKinds.stateFlagKey, new Byte(b));
        httpExchange.putOutgoing(MessageKinds.namesKey, array2);
        httpExchange.putOutgoing(MessageKinds.messageKey, s);
        MessageKinds.pendingRequests.addElement(httpExchange);
    }
    
    public void sendEvent(final int n, final int n2, final String s, final String s2, final String s3) {
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, this.sessionData, (byte)8);
        httpExchange.putOutgoing(MessageKinds.eventIdKey, new Integer(n));
        httpExchange.putOutgoing(MessageKinds.playersKey, this.comment);
        this.queueListRequest(httpExchange, n2, s, s2, s3);
    }
    
    public void sendTarget(final String s, final int n, final int n2, final String s2, final String s3, final String s4) {
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, this.sessionData, (byte)10);
        httpExchange.putOutgoing(MessageKinds.commandKey, s);
        httpExchange.putOutgoing(MessageKinds.playersKey, this.comment);
        httpExchange.putOutgoing(MessageKinds.indexKey, new Integer(n));
        this.queueListRequest(httpExchange, n2, s2, s3, s4);
    }
    
    private void queueListRequest(final HttpExchange httpExchange, final int n, String s, final String s2, String s3) {
        // A null or empty format falls back to the default; a null extra value is sent as "".
        if (s == null || s.length() == 0) {
            s = "{i}$${p,2}. {un} ({s})$${ui}";
        }
        if (s3 == null) {
            s3 = "";
        }
        httpExchange.putOutgoing(MessageKinds.countKey, new Integer(n));
        httpExchange.putOutgoing(MessageKinds.messageKey, s);
        httpExchange.putOutgoing(MessageKinds.extra1Key, s2);
        httpExchange.putOutgoing(MessageKinds.extra2Key, s3);
        MessageKinds.pendingRequests.addElement(httpExchange);
    }
    
    public void setRoomId(final String roomId) {
        this.roomId = roomId;
    }
    
    public void sendScore(String s, final String token) {
        if (s == null) {
            s = "{i}$${pp}$${mp}$${t} {p:0.00} {d}";
        }
        Session.deviceToken = ((token == null) ? "-" : token);
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, this.sessionData, (byte)48);
        httpExchange.putOutgoing(MessageKinds.appVersionInfoKey, this.appInfo);
        httpExchange.putOutgoing(MessageKinds.clientKeyKey, this.clientKey);
        httpExchange.putOutgoing(MessageKinds.userIdKey, this.userId);
        httpExchange.putOutgoing(MessageKinds.messageKey, s);
        httpExchange.putOutgoing(MessageKinds.serialKey, this.serial);
        httpExchange.putOutgoing(MessageKinds.deviceTokenKey, Session.deviceToken);
        MessageKinds.pendingRequests.addElement(httpExchange);
    }
    
    public void sendNote(final String s, final String s2) {
        final HttpExchange httpExchange = new HttpExchange(this.serverUrl, this.sessionData, (byte)58);
        httpExchange.putOutgoing(MessageKinds.messageKey, s2);
        httpExchange.putOutgoing(MessageKinds.commandKey, s);
        MessageKinds.pendingRequests.addElement(httpExchange);
    }
    
    static {
        Session.enabled = true;
        Session.emptyData = new byte[0];
    }
}
